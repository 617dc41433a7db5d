/*
 * Plain holder of a tag, its description and a nullable rich flag.
 */
package sg.zennetra.pickmusic;

class Tag {
    public String tag;
    public String desc;
    public Boolean rich;
}
