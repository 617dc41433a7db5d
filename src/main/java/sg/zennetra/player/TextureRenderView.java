/*
 * Abstract frame layout that hosts one texture view and hands its drawing surface to the shared
 * video manager. addTextureView replaces any existing children with a new screen-sized, centred
 * texture view and registers this layout as its surface listener. When the texture becomes
 * available, a Surface wrapping it is stored and passed to the manager. When the texture is
 * destroyed, playback stops, the manager's surface is cleared, and both the wrapper and the
 * texture are released.
 */
package sg.zennetra.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import sg.zennetra.AppConfig;
import sg.zennetra.util.Tools;

public abstract class TextureRenderView extends FrameLayout implements TextureView.SurfaceTextureListener {


    protected VideoTextureView textureView;


    protected boolean surfaceAvailable = false;

    public boolean isSurfaceAvailable() {
        return surfaceAvailable;
    }

    public TextureRenderView(Context context) {
        this(context, null, 0);
    }

    public TextureRenderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextureRenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Tools.logDebug("TextureRenderView", "onSurfaceTextureAvailable " + this);
        surfaceAvailable = true;
        // The wrapper is kept in a field so the destroy callback can release it later.
        surface = new Surface(surfaceTexture);
        VideoManager.getInstance().setSurface(surface);

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Tools.logDebug("TextureRenderView", "onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Tools.logDebug("TextureRenderView", "onSurfaceTextureDestroyed " + this);
        // Playback is stopped and the manager's surface cleared before either object is released
        // below.
        VideoManager.getInstance().stop();
        VideoManager.getInstance().setSurface((Surface) null);
        // The parameter shadows the field, so the Surface wrapper is released through this.surface
        // and the SurfaceTexture through the parameter.
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        // Here surface is the callback's SurfaceTexture parameter, not the field cleared just
        // above.
        surface.release();
        // Returning true tells the TextureView that no more rendering into this SurfaceTexture
        // will happen after this callback.
        return true;
    }

    @Override   //由于时时取视频流数据，所以这个函数会不断调用
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    protected Surface surface;

    protected void addTextureView(String url) {
        Tools.logDebug("TextureRenderView", "addTextureView " + url);
        //移除可能原先就有的
        if (getChildCount() > 0) {
            removeAllViews();
        }
        textureView = null;
        // A fresh view is created on every call, so the old view's texture goes through its own
        // destroy callback when removed.
        textureView = new VideoTextureView(getContext());
        int w = AppConfig.getScreenWidth(getContext());
        int h =  AppConfig.getScreenHeight(getContext());
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(w, h);
        // 居中
        layoutParams.gravity = Gravity.CENTER;

        addView(textureView, layoutParams);

        // The listener is attached only after the view is added, so availability may already have
        // been missed.
        textureView.setSurfaceTextureListener(this);

        Tools.logDebug("TextureRenderView", "texture attached " + textureView.isAttachedToWindow());
        Tools.logDebug("TextureRenderView", "texture shown " + textureView.isShown());

        // If the texture already exists, the availability callback is not delivered for it, so it
        // is invoked directly here to hand the surface over.
        if (textureView.isAvailable()) {
            Tools.logDebug("TextureRenderView", "mTextureView.isAvailable");
            onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
        }
    }
}
