/*
 * Hosts one video render child, either a SurfaceView or a TextureView, and passes the Surface it
 * produces to a VideoManager that this view creates and owns. Subclasses call addSurfaceView or
 * addTextureView, and the matching surface callbacks then drive the manager. When a surface
 * becomes usable it is handed over. When it is destroyed, a player release is queued, followed by
 * detaching the surface. surfaceReady records whether a surface is currently handed over, on
 * either render path.
 */
package sg.zennetra.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.widget.FrameLayout;

import sg.zennetra.AppConstants;
import sg.zennetra.util.Tools;

public abstract class BaseRenderView extends FrameLayout implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener {

    protected SurfaceView surfaceView;
    protected VideoTextureView textureView;
    /**
     * True from the moment a surface becomes available or changes until it is destroyed, for both
     * render paths.
     */
    protected boolean surfaceReady = false;
    protected Surface surface;
    protected VideoManager videoManager;

    public BaseRenderView(Context context) {
        this(context, null);
    }

    public BaseRenderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseRenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The manager's callback handler binds to this thread's looper, so listener callbacks
        // arrive on the thread that built the view.
        videoManager = new VideoManager(context);
    }

    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Tools.logWarn("TextureRenderView", "onSurfaceTextureAvailable " + this);
        surfaceReady = true;
        // The SurfaceTexture is wrapped in a Surface kept in the field, so the destroy callback
        // can release that wrapper later.
        this.surface = new Surface(surface);
        videoManager.updateSurface(this.surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Tools.logWarn("TextureRenderView", "onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Tools.logWarn("TextureRenderView", "onSurfaceTextureDestroyed " + this);
        // Both messages go to the manager's handler in order, so the player is released before its
        // surface is cleared. Only after queuing them are the texture and its wrapping Surface
        // freed.
        videoManager.release();
        videoManager.updateSurface(null);
        surface.release();
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        surfaceReady = false;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Tools.logWarn("TextureRenderView", "surfaceCreated " + this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Tools.logWarn("TextureRenderView", "surfaceChanged " + this + " surfaceview=" + surfaceView);
        surfaceReady = true;
        // The surface is handed over on change, not on creation, so every format or size change
        // sends it again. The holder used is the surfaceView's own, the only holder this callback
        // is added to.
        Surface surface = surfaceView.getHolder().getSurface();
        this.videoManager.updateSurface(surface);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Tools.logWarn("TextureRenderView", "surfaceDestroyed " + this + " surfaceview=" + surfaceView);
        surfaceReady = false;
        // Any exception thrown while releasing is printed rather than thrown back into the
        // SurfaceHolder callback.
        try {
            videoManager.release();
            videoManager.updateSurface(null);
            holder.getSurface().release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void addSurfaceView(String url) {
        Tools.logWarn("TextureRenderView", "addSurfaceView");
        // The SurfaceView is added only when the frame is empty, so repeated calls keep the first
        // child and its callback.
        if (getChildCount() == 0) {
            surfaceView = new SurfaceView(getContext());
            surfaceView.setBackgroundColor(Color.argb(0, 0, 0, 0));
            // The transparent format and index 0 place the video beneath any later children, sized
            // to the full screen and centred.
            surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            surfaceView.getHolder().addCallback(this);
            int width = AppConstants.getScreenWidth(getContext());
            int height = AppConstants.getScreenHeight(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
            addView(surfaceView, 0, params);
            Tools.logWarn("TextureRenderView", "addView " + this.surfaceView);
        }
    }

    protected void addTextureView(String url) {
        Tools.logWarn("TextureRenderView", "addTextureView " + url);
        // Unlike addSurfaceView, this always replaces whatever child is present with a new
        // TextureView.
        if (getChildCount() > 0) {
            removeAllViews();
        }
        textureView = null;
        textureView = new VideoTextureView(getContext());
        textureView.setVideoManager(videoManager);
        int width = AppConstants.getScreenWidth(getContext());
        int height = AppConstants.getScreenHeight(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER;
        addView(textureView, params);
        // The listener reports only availability that happens later, so a texture that is already
        // available is passed to onSurfaceTextureAvailable directly below.
        textureView.setSurfaceTextureListener(this);
        Tools.logWarn("TextureRenderView", "texture attached " + textureView.isAttachedToWindow());
        Tools.logWarn("TextureRenderView", "texture shown " + textureView.isShown());
        if(textureView.isAvailable()) {
            Tools.logWarn("TextureRenderView", "mTextureView.isAvailable");
            onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
        }
    }
}
