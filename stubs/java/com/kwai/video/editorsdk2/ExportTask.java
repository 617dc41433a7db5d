package com.kwai.video.editorsdk2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kwai.video.editorsdk2.a.a.a_2.g;
import com.kwai.video.editorsdk2.a.a.a_2.q;
import com.kwai.video.editorsdk2.a.a.a_2.x;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the video editor SDK (an outside renderer that can't be had): exports a project to
 * a video file. With no renderer the output is a copy of the file of the project's first video
 * track. The work runs in the background; the listener hears of it on the main thread.
 */
public class ExportTask {

    private final File source;
    private final File output;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile a_2 listener;
    private volatile boolean cancelled;

    public ExportTask(Context context, x project, String outputPath, g options) throws IOException {
        if (project == null || project.c == null || project.c.length == 0) {
            throw new IOException("project has no video track");
        }
        source = new File(project.c[0].c);
        output = new File(outputPath);
    }

    /** Sets the listener; null for none. */
    public void a(a_2 listener) {
        this.listener = listener;
    }

    /** Starts the export in the background. */
    public void a() {
        new Thread(this::export, "ExportTask").start();
    }

    /** Cancels a running export; its output file is deleted. */
    public void b() {
        cancelled = true;
    }

    /** Releases the task: drops the listener and stops a running export. */
    public void c() {
        listener = null;
        cancelled = true;
    }

    private void export() {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(output)) {
            long total = source.length();
            long done = 0;
            byte[] buffer = new byte[64 * 1024];
            for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                long percent = done * 100 / total;
                done += n;
                if (done * 100 / total > percent) {
                    double progress = (double) done / total;
                    post(l -> l.a(this, progress));
                }
            }
        } catch (IOException e) {
            output.delete();
            post(l -> l.a(this));
            return;
        }
        if (cancelled) {
            output.delete();
            post(l -> l.b(this));
        } else {
            post(l -> l.a(this, new q[0]));
        }
    }

    private interface Event {
        void send(a_2 listener);
    }

    /** Sends event to the listener of the moment, on the main thread. */
    private void post(Event event) {
        handler.post(() -> {
            a_2 l = listener;
            if (l != null) {
                event.send(l);
            }
        });
    }
}
