package com.kwai.video.editorsdk2.a.a;

/**
 * Stand-in for the video editor SDK (an outside renderer that can't be had): the project model,
 * plain data holders under the names the app uses.
 */
public final class a_2 {

    /** An editing project. */
    public static class x {
        /** Video tracks, played one after another. */
        public v[] c;
        /** Image overlays. */
        public r[] d;
        /** Audio tracks, mixed under the video. */
        public b_2[] e;
        /** Visual effects; null for none. */
        public z[] g;
        /** Output width in px. */
        public int r_2;
        /** Output height in px. */
        public int s;
        public boolean u;
    }

    /** A video track. */
    public static class v {
        /** Asset id. */
        public long b;
        /** File path. */
        public String c;
        /** The part of the file that is used; null for the whole file. */
        public TimeRange e;
        /** Playback speed. */
        public double f_3;
        /** Volume. */
        public double g;
    }

    /** An audio track. */
    public static class b_2 {
        /** Asset id. */
        public long b;
        /** File path. */
        public String c;
        /** Volume. */
        public double g;
    }

    /** An image overlay. */
    public static class r {
        /** Position on the video. */
        public Transform e = new Transform();
        /** When the image is shown. */
        public TimeRange g;
    }

    /** A visual effect of one type over a time range. */
    public static class z {
        public int type;
        public TimeRange range;
    }

    /** Export options. */
    public static class g {
    }

    /** A rendered range reported when an export finishes. */
    public static class q {
    }

    /** A span of time in seconds. */
    public static class TimeRange {
        public double start;
        public double duration;
    }

    /** Position of an overlay, in percent of the video size. */
    public static class Transform {
        /** Horizontal position. */
        public double d;
        /** Vertical position. */
        public double e;
    }
}
