/*
 * A single method that takes no arguments and returns nothing.
 */
package sg.zennetra.video;

public interface Callback {
     void invoke();
}
