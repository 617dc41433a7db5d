package sg.zennetra.pickmusic;

/**
 * Json object model for music files
 */
class FileUrl {
    /**
     * Music detail lists hold these; their getters read only url.
     */
    public String url;
    public String cdn;
}
