package com.kwai.video.editorsdk2;

import com.kwai.video.editorsdk2.a.a.a_2.q;

/**
 * Stand-in for the video editor SDK (an outside renderer that can't be had): listener of an
 * {@link ExportTask}, called on the main thread.
 */
public interface a_2 {

    /** The export finished and the output file is complete. */
    void a(ExportTask task, q[] ranges);

    /** Export progress from 0 to 1. */
    void a(ExportTask task, double progress);

    /** The export failed. */
    void a(ExportTask task);

    /** The export was cancelled. */
    void b(ExportTask task);
}
