/*
 * An empty interface with no members, usable only as a marker.
 */
package sg.zennetra.video;

public interface VideoMarker {
}
