/*
 * Shows the camera preview through OpenGL ES 2.0, optionally runs it through a filter chain, draws
 * it to the screen and passes each frame to a recorder. The view's setters run on the caller's
 * thread and hand work to the nested renderer with queueEvent, so all GL calls happen on the GL
 * thread. Listener callbacks go back through a Handler created when the view is constructed. The
 * renderer needs both the view size (onSurfaceChanged) and the preview size (setPreviewSize)
 * before it sizes its framebuffers and draws; until then onDrawFrame only consumes camera frames.
 * release clears the sizes and textures so that a later onSurfaceCreated starts fresh.
 */
package sg.zennetra.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.cyrilio.VPCFiltersPlatform.android.SkinSmootherFilter.KSImageSkinSmootherFilter4;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import sg.zennetra.gl.FrameBuffer;
import sg.zennetra.gl.GlRenderer;
import sg.zennetra.gl.GlTexture;
import sg.zennetra.gl.GlUtils;
import sg.zennetra.gl.ShapeDrawer;
import sg.zennetra.util.Tools;

public class PreviewGLSurfaceView extends GLSurfaceView {

	/**
	 * Written on the GL thread in initGl and release, and read from other threads. It is null
	 * before the surface is created and after release.
	 */
	private volatile EGLContext eglContext;
	private String lookup = "";
	/**
	 * Id of the external camera texture created in initGl, and -1 until then. Read by
	 * updateViewport and onDrawFrame on the GL thread.
	 */
	private int cameraTextureId = -1;
	private CameraRenderer renderer;
	/**
	 * Last value passed to setMakeup. setLookup's queued task reads it when the task runs, not
	 * when setLookup is called.
	 */
	private boolean makeupEnabled;
	private Handler handler;
	/**
	 * Set from other threads and read once per frame in onDrawFrame. While it is null, frames are
	 * shown but not recorded.
	 */
	private volatile CameraRecorder recorder;

	EGLContext getGLSurfaceViewContext() {
		return eglContext;
	}

	public void setRecorder(CameraRecorder recorder) {
		this.recorder = recorder;
	}

	private SurfaceListener listener;

	public PreviewGLSurfaceView(Context context) {
		super(context);
		init();
	}

	public PreviewGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		// Handler() binds to the constructing thread's looper, so listener callbacks posted by the
		// renderer arrive on that thread.
		handler = new Handler();
		setEGLContextClientVersion(2);
		renderer = new CameraRenderer();
		setRenderer(renderer);
		// Frames are drawn only when a render is requested, not continuously.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	void setListener(SurfaceListener listener) {
		this.listener = listener;
	}

	void setPreviewSize(final int width, final int height) {
		Tools.logWarn("PreviewGLSurfaceView",
				"setCameraPreviewSize() called with: w = [" + width + "], h = ["
						+ height + "]");
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.setupPreviewSize(width, height);
			}
		});
	}

	@Override
	public void onPause() {
		Tools.logWarn("PreviewGLSurfaceView", "releaseAllResource() called");
		// Drops listener callbacks the renderer has posted but not yet delivered, before teardown
		// is queued.
		handler.removeCallbacksAndMessages(null);
		release();
		super.onPause();
	}

	/**
	 * 设置相机朝向与旋转角度
	 * 
	 * @param backCamera
	 *            true为后置相机, false为前置相机
	 * @param rotation
	 *            旋转角度
	 */
	void setCamera(final boolean backCamera, final int rotation) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				// The renderer receives the complement of the given angle: 90 becomes 270, and 0
				// becomes 360.
				renderer.setCamera(backCamera, 360 - rotation);
			}
		});
	}

	public void release() {

		Tools.logWarn("PreviewGLSurfaceView", "releaseAllResources ");
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.release();
			}
		});
	}

	void setMakeup(final boolean enabled) {
		// The lookup is captured now. Queued tasks run in order, so a setLookup called later still
		// wins with its newer name.
		final String currentLookup = lookup;
		makeupEnabled = enabled;
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.setupFilters(enabled, currentLookup);
			}
		});
	}

	void setLookup(final String lookup) {
		this.lookup = lookup;
		queueEvent(new Runnable() {
			@Override
			public void run() {
				// 使用执行时的美颜开关状态
				renderer.setupFilters(makeupEnabled, lookup);
			}
		});
	}

	/**
	 * Runs on the GL thread. Each frame takes the latest camera image from cameraTexture and
	 * either draws it straight to the screen, or copies it into fbo, filters it into secondFbo and
	 * draws that result.
	 */
	class CameraRenderer implements Renderer {

		private boolean backCamera;
		private SurfaceTexture cameraTexture;
		private final ShapeDrawer rectangleDrawer = new ShapeDrawer(
				ShapeDrawer.ShapeType.RECTANGLE);
		private final ShapeDrawer fullRectangleDrawer = new ShapeDrawer(
				ShapeDrawer.ShapeType.FULL_RECTANGLE);
		/**
		 * cameraDrawer shares rectangleDrawer, so the flip set in setCamera affects only the
		 * on-screen pass. previewDrawer has its own shape and is never flipped.
		 */
		private final GlRenderer cameraDrawer = new GlRenderer(rectangleDrawer);
		private final GlRenderer previewDrawer = new GlRenderer(
				new ShapeDrawer(ShapeDrawer.ShapeType.RECTANGLE));
		private int previewWidth, previewHeight, viewWidth, viewHeight;
		/**
		 * extTexture wraps the camera's external texture. textureInput is a 2D texture object
		 * passed to the screen draw call in the filtered path.
		 */
		private GlTexture extTexture, textureInput;
		// model matrices
		private float[] viewMatrix = new float[16];
		private float[] previewMatrix = new float[16];

		/**
		 * fbo holds the camera frame converted to a 2D texture at preview size. secondFbo holds
		 * the filter chain's output at the same size.
		 */
		private FrameBuffer fbo = new FrameBuffer();
		private FrameBuffer secondFbo = new FrameBuffer();
		private float[] texMatrix = new float[16];

		/**
		 * Called from onSurfaceCreated, so it runs for each new GL context. Creates the camera
		 * SurfaceTexture on the external texture, records the current EGL context for
		 * getGLSurfaceViewContext, and passes the SurfaceTexture to the listener on the handler's
		 * thread.
		 */
		private void initGl() {
			Tools.logWarn("CameraPreviewRender", "CameraPreviewRender init() called");
			// 首先拿到所有EGL相关的资源
			extTexture = new GlTexture(GlTexture.TextureType.TEXTURE_EXT);
			textureInput = new GlTexture(GlTexture.TextureType.TEXTURE_2D);
			cameraTextureId = extTexture.getTextureId();
			eglContext = EGL14.eglGetCurrentContext();
			cameraTexture = new SurfaceTexture(cameraTextureId);
			cameraDrawer.setTextureId(cameraTextureId);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onSurfaceTextureUpdated(cameraTexture);
					}
				}
			});
		}

		private void updateViewport() {
			// Both sizes are needed. setupPreviewSize and onSurfaceChanged both call this, so the
			// layout is built by whichever of them arrives second.
			if (viewWidth == 0 || viewHeight == 0 || previewWidth == 0
					|| previewHeight == 0)
				return;
			Tools.logWarn("CameraPreviewRender", "updatePreviewSize() called");
			// 计算视频预览尺寸
			// update viewport
			GLES20.glViewport(0, 0, previewWidth, previewHeight);
			fbo.setup(previewWidth, previewHeight);
			secondFbo.setup(previewWidth, previewHeight);
			if (filterGroup != null) {
				filterGroup.onOutputSizeChanged(previewWidth, previewHeight);
			}
			// adjust preview to camera texture dimensions
			previewDrawer.setTextureId(cameraTextureId);
			// previewDrawer fills the offscreen target exactly: it is centered at half the preview
			// size, with an orthographic matrix of the same extent, so one preview pixel maps to
			// one framebuffer pixel.
			previewDrawer.setPosition(previewWidth / 2, previewHeight / 2);
			previewDrawer.setSize(previewWidth, previewHeight);
			Matrix.orthoM(previewMatrix, 0, 0f, previewWidth, 0f, previewHeight,
					-1, 1);

			GLES20.glViewport(0, 0, viewWidth, viewHeight);
			// Scale to fill. The preview's width and height are swapped against the view, and the
			// larger ratio is taken so the view is fully covered and any overflow is cropped. For
			// a 1280x720 preview in a 1080x2160 view, the ratios are 1080/720 = 1.5 and 2160/1280
			// = 1.6875. That gives scaled = 1.6875, newWidth = 1215 and newHeight = 2160, so 135
			// pixels of width fall outside the view.
			float scaled = Math.max(viewWidth / (float) previewHeight,
					viewHeight / (float) previewWidth);

			// 按比例换算后的尺寸
			int newWidth = (int) (previewHeight * scaled);
			int newHeight = (int) (previewWidth * scaled);
			Tools.logWarn("CameraPreviewRender", " scaled="+scaled+" pw="+previewWidth+" ph="+previewHeight+" w="+viewWidth+" h="+viewHeight+" newWidth=" + newWidth +
					" newHeight="+newHeight+" device="+Build.MODEL);
			// resize on-screen rendering area:
			// crop if necessary
			cameraDrawer.setSize(newHeight, newWidth);
			cameraDrawer.setPosition(viewWidth / 2, viewHeight / 2);
			Matrix.orthoM(viewMatrix, 0, 0f, viewWidth, 0f, viewHeight, -1, 1);
		}

		void release() {
			Log.d("CameraPreviewRender", "release() called");
			handler.removeCallbacksAndMessages(null);
			// Zeroing the sizes lets the next setupPreviewSize apply even if it repeats the old
			// size. It also keeps updateViewport from running until both sizes arrive again.
			previewHeight = 0;
			previewWidth = 0;
			viewHeight = 0;
			viewWidth = 0;
			releaseFilters();
			if (extTexture != null) {
				extTexture.release();
				extTexture = null;
			}
			if (textureInput != null) {
				textureInput.release();
				textureInput = null;
			}
			fbo.release();
			secondFbo.release();
			if (cameraTexture != null) {
				cameraTexture.release();
			}
			cameraTexture = null;
			// A null context also makes setupFilters do nothing until initGl runs again.
			eglContext = null;
		}

		void setupPreviewSize(int w, int h) {
			// Repeated calls with the same size are ignored, so the framebuffers are not rebuilt.
			if (previewHeight == h && previewWidth == w) {
				return;
			}

			Tools.logWarn("CameraPreviewRender",
					"setupPreviewSize() called with: w = [" + w + "], h = ["
							+ h + "]");
			previewWidth = w;
			previewHeight = h;
			updateViewport();
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			initGl();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			Tools.logWarn("CameraPreviewRender",
					"onSurfaceChanged() called with: w = [" + width + "], h = ["
							+ height + "] thread="
							+ Thread.currentThread().getName() );
			viewWidth = width;
			viewHeight = height;
			updateViewport();
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			if (cameraTexture == null) {
				Tools.logWarn("CameraPreviewRender",
						"onDrawFrame() called with: mCameraTexture is null");
				return;
			}

			// The image is latched before the size check so that camera frames keep being consumed
			// while the preview size is still unknown.
			cameraTexture.updateTexImage();
			if (previewWidth == 0 || previewHeight == 0) {
				Log.w("CameraPreviewRender",
								"onDrawFrame: waiting for preview size.");
				return;
			}
			GlUtils.checkGlError("draw start");

			boolean filtered = false;
			int textureId;
			// The filtered branch runs only when setupFilters built a group, that is, when makeup
			// is on or a lookup name is set.
			if (filterGroup != null) {
				// resize video to preview
				// first draw camera preview to the FBO with desired size
				// (ext -> 2D)
				fbo.bind();

				// The offscreen passes use the preview size. The viewport is set back to the view
				// size before the on-screen draw.
				GLES20.glViewport(0, 0, previewWidth, previewHeight);
				previewDrawer.draw(extTexture, previewMatrix);
				fbo.unbind();
				// then apply filter
				// (2D -> 2D)
				secondFbo.bind();
				filterGroup.onDraw(fbo.getTextureId(), fullRectangleDrawer.getVertexBuffer(),
						fullRectangleDrawer.getTexCoordBuffer());
				// 保存离屏渲染的帧做为录制素材
				secondFbo.unbind();

				GLES20.glViewport(0, 0, viewWidth, viewHeight);
				filtered = true;

				textureId = secondFbo.getTextureId();
				// display to screen
				cameraDrawer.setTextureId(textureId);
				// textureInput is a 2D GlTexture, matching secondFbo's 2D output, whereas the
				// unfiltered branch passes the external extTexture.
				cameraDrawer.draw(textureInput, viewMatrix);

			}else{
				textureId = cameraTextureId;
				cameraDrawer.setTextureId(cameraTextureId);
				cameraDrawer.draw(extTexture, viewMatrix);
			}

			if(recorder != null){
				// The recorder gets the same texture that was shown on screen (the filtered 2D
				// texture, or the raw external camera texture with filtered false), plus the
				// preview size and the camera facing.
				recorder.recordFrame(System.nanoTime(), textureId, filtered,
						previewWidth, previewHeight, backCamera);
			}

			GlUtils.checkGlError("draw done");

		}

		/**
		 * Destroys the whole group, which holds the skin and lookup filters, and drops the
		 * references so onDrawFrame takes the unfiltered path.
		 */
		private void releaseFilters() {
			Log.d("CameraPreviewRender", "releaseFilters() called");
			if (filterGroup != null) {
				filterGroup.destroy();
				filterGroup = null;
				skinFilter = null;
				lookupFilter = null;
			}
		}

		private KSImageSkinSmootherFilter4 createSkinFilter(float brightness,
                                                            float softening,
                                                            float quality) {
			// Each parameter must lie in [0, 1]. Any value outside that range returns null instead
			// of a filter.
			if (brightness < 0 || brightness > 1)
				return null;
			if (softening < 0 || softening > 1)
				return null;
			if (quality < 0 || quality > 1)
				return null;
			KSImageSkinSmootherFilter4 skinFilter = new KSImageSkinSmootherFilter4();
			skinFilter.setBrightness(brightness);
			skinFilter.setSoftening(softening);
			skinFilter.setQualityLevel(quality);
			skinFilter.useFastMode(false);
			skinFilter.loadLookup("SkinSmoothFilter/original.png");
			return skinFilter;
		}

		/**
		 * Rebuilds the filter chain from scratch on the GL thread. When enabled, the skin filter
		 * is added before the lookup filter, so it runs first. With makeup off and an empty
		 * lookup, no group is built and frames go to the screen unfiltered.
		 */
		void setupFilters(final boolean makeupEnabled, final String lookup) {
			if (eglContext == null)
				return;
			Log.d("CameraPreviewRender", "setupFilters() called with: faceEnable = ["
							+ makeupEnabled + "], lookup = [" + lookup + "]");
			releaseFilters();
			if (makeupEnabled) {
				skinFilter = createSkinFilter(1f, 1f, 1f);
				if (filterGroup == null)
					filterGroup = new GPUImageFilterGroup();
				filterGroup.addFilter(skinFilter);
			}

			if (!TextUtils.isEmpty(lookup)) {
				lookupFilter = new GPUImageLookupFilter();
				Bitmap bitmap = VideoFileUtils.loadAssetBitmap(getContext()
						.getAssets(), "ImageFilters/" + lookup);
				lookupFilter.setBitmap(bitmap);
				if (filterGroup == null)
					filterGroup = new GPUImageFilterGroup();
				filterGroup.addFilter(lookupFilter);
			}
			if (filterGroup != null) {
				filterGroup.init();
				// The preview size may still be zero here. updateViewport sends the size again
				// once it is known.
				filterGroup.onOutputSizeChanged(previewWidth, previewHeight);
			}
			// The listener is told the makeup state on the handler's thread once the chain is in
			// place.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null)
						listener.onCameraSwitched(makeupEnabled);
				}
			});
		}

		void setCamera(boolean backCamera, int rotation) {
			Tools.logWarn("CameraPreviewRender",
					"setCamera() called with: backCamera = [" + backCamera
							+ "], rotation = [" + rotation + "]");
			// backCamera is kept so it can be passed to the recorder with every frame.
			this.backCamera = backCamera;
			rectangleDrawer.setFlip(backCamera);
			cameraDrawer.setRotation(rotation);
		}

		/**
		 * Written by setupFilters and releaseFilters, and read by updateViewport and onDrawFrame.
		 */
		private volatile GPUImageFilterGroup filterGroup;

		private KSImageSkinSmootherFilter4 skinFilter;
		private GPUImageLookupFilter lookupFilter;
	}
}
