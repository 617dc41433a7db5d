/*
 * A TextureView that, on every measure pass, sets a transform so the video from the VideoManager's
 * player keeps its aspect ratio while covering the whole screen, cropping the overflow.
 * setVideoManager must be called before the first measure, because configureTransform reads the
 * player's video size through the manager. Attaching to a window forces a measure so the transform
 * is applied straight away.
 */
package sg.zennetra.player;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import sg.zennetra.AppConstants;
import sg.zennetra.JoyoApp;
import sg.zennetra.util.Tools;

public class VideoTextureView extends TextureView {
    private TextureSize textureSize;
    private VideoManager videoManager;

    public VideoTextureView(Context context) {
        super(context);
        initTextureSize();
    }

    public VideoTextureView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initTextureSize();
    }

    public VideoTextureView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTextureSize();
    }

    private void initTextureSize() {
        textureSize = new TextureSize(this);
    }

    public void setVideoManager(VideoManager videoManager) {
        this.videoManager = videoManager;
    }

    /**
     * The transform uses the screen size rather than the measured spec, so the view is taken to
     * fill the screen; rebuilding it on each measure picks up the video size once the player
     * reports one.
     */
    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        Tools.logWarn("VideoTextureView", "onMeasure widthMeasureSpec: " + widthMeasureSpec + " heightMeasureSpec: " + heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        configureTransform(AppConstants.getScreenWidth(JoyoApp.getInstance()), AppConstants.getScreenHeight(JoyoApp.getInstance()), 0);
    }

    private void configureTransform(final int viewWidth, final int viewHeight, final int rotation) {
        int mRatioWidth = videoManager.getPlayer().getVideoWidth();
        int mRatioHeight = videoManager.getPlayer().getVideoHeight();
        Log.w("VideoTextureView", "configureTransform()" + " called with: viewWidth = [" + viewWidth + "], viewHeight = [" + viewHeight + "], mRatioWidth = [" + mRatioWidth + "] mRatioHeight = [" + mRatioHeight + "]");
        // Any zero size, such as a player without a video size yet, leaves the current transform
        // unchanged.
        if (viewWidth == 0 || viewHeight == 0 || mRatioWidth == 0 || mRatioHeight == 0) {
            return;
        }
        final Matrix matrix = new Matrix();
        final RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        final RectF videoRect = new RectF(0, 0, mRatioWidth, mRatioHeight);
        final float centerX = viewRect.centerX();
        final float centerY = viewRect.centerY();

        videoRect.offset(centerX - videoRect.centerX(), centerY - videoRect.centerY());
        // The view rectangle is mapped onto the video rectangle centred in it, scaling x by
        // videoW/viewW and y by videoH/viewH; the post-scale multiplies both by the larger fill
        // ratio plus 0.05. For a 1080x1920 screen and 1280x720 video this gives 1.185 and 0.375
        // times 2.717, a picture about 3478x1956, still 16:9 and just taller than the screen.
        matrix.setRectToRect(viewRect, videoRect, Matrix.ScaleToFit.FILL);
        final float scale = Math.max((float) viewHeight / mRatioHeight, (float) viewWidth / mRatioWidth) + 0.05f;
        Log.w("VideoTextureView", "scale =" + scale + " centerX=" + centerX + " centerY=" + centerY);
        matrix.postScale(scale, scale, centerX, centerY);
        setTransform(matrix);
    }

    public int getSizeH() {
        return textureSize.getHeight();
    }

    public int getSizeW() {
        return textureSize.getWidth();
    }

    @Override
    protected void onAttachedToWindow() {
        try {
            super.onAttachedToWindow();
            Tools.logWarn("VideoTextureView", "onAttachedToWindow");
            // A failure here, including a null manager, is swallowed, while the same failure in a
            // normal layout pass is not.
            measure(MeasureSpec.EXACTLY, MeasureSpec.EXACTLY);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
            Tools.logWarn("VideoTextureView", "onDetachedFromWindow");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
