package com.kwai.video.editorsdk2;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for the video editor SDK (an outside renderer that can't be had): the preview view of a
 * {@link PreviewPlayer}. With no renderer it shows a black area of its size.
 */
public class e extends View {

    private PreviewPlayer player;

    public e(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void setPreviewPlayer(PreviewPlayer player) {
        this.player = player;
    }

    public PreviewPlayer getPlayer() {
        return player;
    }

    /** Resumes rendering; nothing to resume without a renderer. */
    public void onResume() {
    }

    /** Pauses rendering; nothing to pause without a renderer. */
    public void onPause() {
    }
}
