package com.kwai.video.editorsdk2;

/**
 * Stand-in for the video editor SDK (an outside renderer that can't be had): listener of a
 * {@link PreviewPlayer}, called on the main thread. This stand-in reports loaded data
 * ({@link #a(PreviewPlayer)}), time updates ({@link #a(PreviewPlayer, double)}) and finished seeks
 * ({@link #g(PreviewPlayer)}); it has no renderer to report the others.
 */
public interface d {

    /** The project is loaded. */
    void a(PreviewPlayer player);

    /** A frame was rendered. */
    void a(PreviewPlayer player, double timeSec, long[] timestampsNs);

    /** The play position moved. */
    void a(PreviewPlayer player, double timeSec);

    void b(PreviewPlayer player);

    void c(PreviewPlayer player);

    void d(PreviewPlayer player);

    void e(PreviewPlayer player);

    void f(PreviewPlayer player);

    /** A seek finished. */
    void g(PreviewPlayer player);

    void h(PreviewPlayer player);

    void i(PreviewPlayer player);
}
