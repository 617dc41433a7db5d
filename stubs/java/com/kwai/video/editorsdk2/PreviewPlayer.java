package com.kwai.video.editorsdk2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.kwai.video.editorsdk2.a.a.a_2.x;

import java.io.IOException;

/**
 * Stand-in for the video editor SDK (an outside renderer that can't be had): the preview player of
 * a project. With no renderer it keeps the play position of the project's timeline and reports it
 * to its listener on the main thread.
 */
public class PreviewPlayer {

    private static final long TICK_MILLIS = 50;

    /** The project to play. */
    public x a;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private d listener;
    private double duration;
    private double position;
    private boolean playing;
    private boolean loop;
    private long lastTickMillis;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            position += (now - lastTickMillis) / 1000.0;
            lastTickMillis = now;
            if (position >= duration) {
                if (loop && duration > 0) {
                    position %= duration;
                } else {
                    position = duration;
                    playing = false;
                }
            }
            if (listener != null) {
                listener.a(PreviewPlayer.this, position);
            }
            if (playing) {
                handler.postDelayed(this, TICK_MILLIS);
            }
        }
    };

    public PreviewPlayer(Context context) {
    }

    /** Starts or resumes playing. */
    public void a() {
        if (!playing) {
            playing = true;
            lastTickMillis = SystemClock.uptimeMillis();
            handler.postDelayed(tick, TICK_MILLIS);
        }
    }

    /** Pauses. */
    public void b() {
        playing = false;
        handler.removeCallbacks(tick);
    }

    public boolean c() {
        return playing;
    }

    /** Loads the project; the listener hears of it once loaded. */
    public void d() throws IOException {
        e();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(PreviewPlayer.this);
                }
            }
        });
    }

    /** Takes up changes to the project. */
    public void e() throws IOException {
        if (a == null || a.c == null || a.c.length == 0) {
            throw new IOException("project has no video track");
        }
        duration = EditorSdk2Utils.duration(a);
        position = Math.min(position, duration);
    }

    /** Stops and drops the listener. */
    public void f() {
        b();
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    /** Play position in seconds. */
    public double j() {
        return position;
    }

    /** Moves the play position to timeSec (kept within the project); the listener hears when done. */
    public void a(double timeSec) {
        position = Math.max(0, Math.min(timeSec, duration));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.g(PreviewPlayer.this);
                }
            }
        });
    }

    /** Whether playing starts over at the end. */
    public void a(boolean loop) {
        this.loop = loop;
    }

    public void a(d listener) {
        this.listener = listener;
    }
}
