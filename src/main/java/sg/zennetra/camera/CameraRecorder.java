/*
 * Records GL textures to H.264 video. The MediaCodec encoder runs in asynchronous callback mode
 * with a Surface as input, and an EncoderEglSurface wrapping that Surface receives each frame that
 * recordFrame draws. Drawing runs on the Handler created by the constructor, so the constructing
 * thread needs a Looper. Encoded buffers arrive on the codec callback and go to a VideoWriter
 * while recording is true, and FrameCallback receives delay estimates. setEglContext must be
 * called before startRecording, or no GL surface is created and every frame is dropped.
 */
package sg.zennetra.camera;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import sg.zennetra.gl.EglCore;
import sg.zennetra.gl.EncoderEglSurface;
import sg.zennetra.gl.GlRenderer;
import sg.zennetra.gl.GlTexture;
import sg.zennetra.gl.GlUtils;
import sg.zennetra.gl.ShapeDrawer;
import sg.zennetra.util.Tools;

class CameraRecorder {


    /**
     * setOrientation looks these up with displayOrientation as the key. Only keys 0 to 3 exist,
     * and SparseIntArray returns 0 for any other key. cameraOrientationMap serves a camera
     * orientation of 90 and reverseOrientationMap one of 270; for example, key 1 gives 0 and 180
     * respectively.
     */
    private static final SparseIntArray cameraOrientationMap = new SparseIntArray();
    private static final SparseIntArray reverseOrientationMap = new SparseIntArray();

    static {
        cameraOrientationMap.append(0, 90);
        cameraOrientationMap.append(1, 0);
        cameraOrientationMap.append(2, 270);
        cameraOrientationMap.append(3, 180);

        reverseOrientationMap.append(0, 270);
        reverseOrientationMap.append(1, 180);
        reverseOrientationMap.append(2, 90);
        reverseOrientationMap.append(3, 0);
    }

    /**
     * True for two device model strings. For those devices no sync frame is requested;
     * stopRecording instead tears down the encoder, so the next startRecording builds a new one.
     */
    private static final boolean isHuaweiDevice = "HUAWEI CAM-L21".equals(Build.MODEL)
            || "CAM-L21".equals(Build.MODEL);
    private static final boolean requestSyncFrame = !isHuaweiDevice;
    /**
     * Filled by createRecorderGL with an orthographic projection in encoder pixels, so renderer
     * positions and sizes are given in pixels of the encoded frame.
     */
    private float[] mvpMatrix = new float[16];
    /**
     * Rotation of the recorded video, handed to the muxer.
     */
    private int orientation;
    private final ShapeDrawer frameDrawer = new ShapeDrawer(ShapeDrawer.ShapeType.RECTANGLE);
    private final GlRenderer glRenderer = new GlRenderer(frameDrawer);
    private MediaCodec encoder;
    /**
     * Texture id and size of the last drawn frame; the renderer's size is recomputed only when one
     * of these changes.
     */
    private int textureId;
    private int textureWidth;
    private int textureHeight;
    private EncoderEglSurface recorderRenderer;
    private VideoWriter muxer;
    /**
     * Volatile because the codec callback thread reads it while the handler thread writes it in
     * the deferred stop.
     */
    private volatile boolean recording;
    private Handler handler;
    private Surface inputSurface;
    private EglCore eglCore;
    private EGLContext eglContext;
    private GlTexture normalTexture;
    private GlTexture externalTexture;
    private FrameCallback frameCallback;
    /**
     * Estimated encoder latency in milliseconds. It is passed to FrameCallback and also sets the
     * delay before stopRecording tears down; each start resets it to 0.
     */
    private long encoderDelayDuration;
    private MediaFormat outputFormat;
    private int frameCount;
    private long fpsStartTime;
    /**
     * Presentation time of the last buffer for which writeVideoBuffer returned true; it stays 0
     * until then, which holds back FrameCallback.
     */
    private long lastPresentTimeUs;

    /**
     * Binds handler to the calling thread's Looper and centres the renderer in the encoded frame,
     * e.g. at (480, 270) for 960x540, then creates and starts the encoder.
     */
    CameraRecorder(@NonNull FrameCallback frameCallback1) {
        this.frameCallback = frameCallback1;
        handler = new Handler();
        glRenderer.setPosition(getEncodeWidth() / 2, getEncodeHeight() / 2);
        createEncoder();
    }

    /**
     * Three listed model strings encode at 640x480 and every other device at 960x540;
     * getEncodeHeight tests the same list, so the two stay paired.
     */
    public static int getEncodeWidth() {
        return "HUAWEI CAM-L21".equals(Build.MODEL)
                || "CAM-L21".equals(Build.MODEL)
                || "SM-G361H".equals(Build.MODEL)
                ? 640 : 960;
    }

    public static int getEncodeHeight() {
        return "HUAWEI CAM-L21".equals(Build.MODEL)
                || "CAM-L21".equals(Build.MODEL)
                || "SM-G361H".equals(Build.MODEL)
                ? 480 : 540;
    }

    /**
     * Only camera orientations 90 and 270 update orientation, and any other value keeps the
     * previous one. The result goes to an active muxer at once; otherwise startRecording applies
     * it to the next muxer it creates.
     */
    void setOrientation(int cameraOrientation, int displayOrientation) {
        switch (cameraOrientation) {
            case 90:
                orientation = cameraOrientationMap.get(displayOrientation);
                break;
            case 270:
                orientation = reverseOrientationMap.get(displayOrientation);
                break;
            default:
                break;
        }
        Tools.logWarn("CameraRecorder", "set up mOrientation =" + orientation +
                " mCameraOrientation=" + cameraOrientation + " mDisplayOrientation=" + displayOrientation);
        if (muxer != null) {
            muxer.setOrientation(orientation);
        }
    }

    /**
     * Throws if an encoder already exists. If the codec cannot be created, the failure is printed
     * and encoder and inputSurface stay null, so createRecorderGL later skips GL setup.
     */
    void createEncoder() {
        if (encoder != null) {
            throw new IllegalStateException("has been inited");
        }
        Tools.logWarn("CameraRecorder", "createEncoder() called");

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                getEncodeWidth(), getEncodeHeight());
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // 2 * 1024 * 1024 is 2,097,152 bits per second, at 20 frames per second with a key frame
        // interval of 5 seconds.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 2 * 1024 * 1024);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 20);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
        format.setInteger(MediaFormat.KEY_CAPTURE_RATE, 20);
        // Request the repeat of the previous frame if next frame is not ready(in async mode).
        format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 50 * 1000L);//50=20fps 100=10fps 200=5fps
        Tools.logWarn("CameraRecorder", "format: " + format);

        try {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }
        // The callback must be installed before configure for asynchronous mode, and
        // createInputSurface must come between configure and start; MediaCodec throws if these
        // calls are reordered.
        encoder.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                Tools.logWarn("CameraRecorder", "onInputBufferAvailable: index=" + index);
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                Tools.logWarn("CameraRecorder", "onOutputBufferAvailable: " +
                        "thread=" + Thread.currentThread().getName());
                // Callbacks from an encoder that has since been released or replaced fail this
                // identity check and are only logged.
                if (encoder == codec && encoder != null) {
                    if (index >= 0) {
                        VideoWriter currentMuxer = muxer;
                        if (isRecording() && currentMuxer != null) {
                            ByteBuffer outputBuffer = codec.getOutputBuffer(index);

                            boolean h264key = currentMuxer.writeVideoBuffer(outputBuffer,
                                    info, outputFormat);
                            if (frameCallback != null) {
                                if (h264key) {
                                    lastPresentTimeUs = info.presentationTimeUs;
                                    // Subtracts the buffer's presentation time from now,
                                    // converting microseconds to milliseconds. The buckets below
                                    // then pad it: 45 ms becomes 80, 100 becomes 160 and 250
                                    // becomes 370, while 30 or less is kept. One listed model
                                    // always adds 120.
                                    encoderDelayDuration = (System.nanoTime() / 1000 -
                                            lastPresentTimeUs) / 1000;

                                    if ("SM-J710F".equals(Build.MODEL)) {
                                        encoderDelayDuration += 120;
                                    } else if (encoderDelayDuration > 30 && encoderDelayDuration <= 60) {
                                        encoderDelayDuration += 35;
                                    } else if (encoderDelayDuration > 60 && encoderDelayDuration < 200) {
                                        encoderDelayDuration += 60;
                                    } else if (encoderDelayDuration >= 200) {
                                        encoderDelayDuration += 120;
                                    }
                                }
                                // Reported only for non-empty buffers after the first true result.
                                // frameDelay is milliseconds since that buffer, e.g. 1,250,000
                                // minus 1,000,000 µs gives 250.
                                if (info.size > 0 && lastPresentTimeUs > 0) {
                                    long frameDelay = (info.presentationTimeUs -
                                            lastPresentTimeUs) / 1000;
                                    frameCallback.onFrameEncoded(h264key, encoderDelayDuration,
                                            frameDelay);
                                }
                            }
                        }
                    }
                    printFrameRate();
                    // Every output buffer is handed back to the codec, recorded or not, so the
                    // encoder does not run out of output buffers.
                    codec.releaseOutputBuffer(index, false);
                } else {
                    Log.e("CameraRecorder", "onOutputBufferAvailable: mEncoder " +
                            "is wrong state mEncoder=" + encoder + " callback codec=" + codec);
                }
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                Tools.logWarn("CameraRecorder", "onError: " +
                        "thread=" + Thread.currentThread().getName());
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                Tools.logWarn("CameraRecorder", "onOutputFormatChanged: " +
                        "thread=" + Thread.currentThread().getName());
                // Kept for writeVideoBuffer; releaseEncoder clears it, so a new encoder starts
                // without a stale format.
                outputFormat = format;
            }
        });
        encoder.configure(format, null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = encoder.createInputSurface();
        encoder.start();
    }

    /**
     * The first call only stamps the start. Later calls count buffers and log the count once more
     * than 1000 ms have passed, then restart the window.
     */
    private void printFrameRate() {
        long cut = System.currentTimeMillis();
        if (fpsStartTime == 0) {
            fpsStartTime = cut;
        } else {
            frameCount++;
            if ((cut - fpsStartTime) > 1000) {
                Tools.logWarn("CameraRecorder", "sync time printFrameRate() " +
                        "frame rate=" + frameCount);
                frameCount = 0;
                fpsStartTime = cut;
            }
        }
    }

    /**
     * flush and stop are guarded separately, so release and the input Surface cleanup still run
     * when the codec is in a state that rejects them.
     */
    private void releaseEncoder() {
        Tools.logWarn("CameraRecorder", "releaseEncoder() called");
        outputFormat = null;
        if (encoder != null) {
            try {
                encoder.flush();
            } catch (Exception e) {
                Log.e("CameraRecorder", "releaseEncoder: flush ", e);
            }
            try {
                encoder.stop();
            } catch (Exception e) {
                Log.e("CameraRecorder", "releaseEncoder: stop ", e);
            }
            encoder.release();
            encoder = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    /**
     * Requests a stop, which takes effect only after the delay, then frees the GL and encoder
     * resources and stops the muxer at once. The deferred stop later finds these fields null and
     * skips them.
     */
    void release() {
        Tools.logWarn("CameraRecorder", "release() called");
        stopRecording();
        releaseRecorderSurface();
        releaseEncoder();
        if (muxer != null) {
            muxer.stop();
            muxer = null;
        }
    }

    boolean isRecording() {
        return recording;
    }

    /**
     * Asks the running encoder to emit a key frame soon, so a new file need not wait up to the
     * 5-second interval for one.
     */
    private void requestSyncFrame() {
        Tools.logWarn("CameraRecorder", "sync time createASyncFrameForEncoder() called "
                + System.currentTimeMillis());
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        encoder.setParameters(params);
    }

    /**
     * Throws IllegalArgumentException for a null or empty path and ignores calls while recording.
     * recording is set first so recordFrame starts queueing frames at once. The encoder is
     * recreated when a previous stop released it, and a fresh VideoWriter receives the current
     * orientation before it starts.
     */
    void startRecording(String recordFile) {
        if (TextUtils.isEmpty(recordFile)) {
            throw new IllegalArgumentException("wrong recordFile");
        }
        if (!isRecording()) {

            Tools.logWarn("CameraRecorder", "start() called ==time " + System.nanoTime());
            recording = true;

            lastPresentTimeUs = 0;
            encoderDelayDuration = 0;
            if (encoder == null) {
                createEncoder();
            }
            createRecorderGL();

            muxer = new VideoWriter();

            muxer.setOrientation(orientation);
            muxer.start(recordFile);

            if (requestSyncFrame && encoder != null) {
                requestSyncFrame();
            }
        }
    }

    /**
     * Teardown is posted encoderDelayDuration milliseconds later so buffers still inside the
     * encoder can reach the muxer; until it runs, recording stays true and frames keep being
     * drawn. The runnable also drops every pending draw on the handler.
     */
    void stopRecording() {
        if (isRecording()) {
            Tools.logWarn("CameraRecorder", "stop() mEncoderDelayDuration=" + encoderDelayDuration);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recording = false;
                    handler.removeCallbacksAndMessages(null);
                    if (!requestSyncFrame) {
                        releaseEncoder();
                        releaseRecorderSurface();
                    }
                    if (muxer != null) {
                        muxer.stop();
                        muxer = null;
                    }
                }
            }, encoderDelayDuration);
        }
    }

    interface FrameCallback {
        /**
         * Called on the encoder callback thread after an output buffer was handed to the muxer.
         *
         * @param frameIsKey       result of writing the buffer to the muxer
         * @param mMuxerDelay      estimated encoder delay in milliseconds
         * @param mMuxerFrameDelay time of this frame after the last written one, in milliseconds
         */
        void onFrameEncoded(boolean frameIsKey, long mMuxerDelay, long mMuxerFrameDelay);
    }

    /**
     * Posts only while recording. GL calls act on the EGL context current on the running thread,
     * so startRecording, which makes the recorder surface current, needs to run on this same
     * handler thread.
     */
    public void recordFrame(final long presentTimeUs, final int textureId,
                            final boolean normalTexture, final int w, final int h,
                            final boolean flip) {
        if (recording) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    drawAndEncodeFrame(presentTimeUs, textureId, normalTexture, w, h, flip);
                }
            });
        }
    }

    /**
     * Drops frames with a zero timestamp or texture id, a side under 200 pixels, or no GL surface
     * yet. It stamps the presentation time on the surface before swapBuffers submits the frame to
     * the encoder.
     */
    private void drawAndEncodeFrame(long presentTime, int textureId, boolean normalTexture,
                                    int w, int h, boolean flip) {

        if (presentTime == 0) {
            Log.e("CameraRecorder", "recording: presentTime is 0");
            return;
        }
        if (textureId == 0) {
            Log.e("CameraRecorder", "recording: textureId is 0");
            return;
        }
        if (w < 200) {
            Log.e("CameraRecorder", "recording: w too small " + w);
            return;
        }
        if (h < 200) {
            Log.e("CameraRecorder", "recording: h too small " + h);
            return;
        }
        if (recorderRenderer == null) {
            Log.e("CameraRecorder", "recording: mRecorderSurfaceTexture is null");
            return;
        }


        Tools.logWarn("CameraRecorder", "recording() called with: presentTime = ["
                + presentTime + "], textureId = ["
                + textureId + "], normalTexture = ["
                + normalTexture
                + "], w = [" + w + "], h = [" + h + "]");

        if (textureId != this.textureId || w != textureWidth || h != textureHeight) {
            // scale the texture so that it covers the whole encoder frame
            float scaleConstant = Math.max((float) getEncodeWidth() / w,
                    (float) getEncodeHeight() / h);

            // The scale is the larger of the two ratios, so the texture covers the encoded frame
            // and the overflow is cropped. Fitting 1280x720 into 960x540 gives 0.75 and 960x540,
            // while 720x1280 gives 1.333 and 960x1706.
            glRenderer.setSize((int) (w * scaleConstant), (int) (h * scaleConstant));
            glRenderer.setTextureId(textureId);
            this.textureId = textureId;
            textureWidth = w;
            textureHeight = h;
        }
        // Flip is applied on every frame, while size and texture id are cached above.
        frameDrawer.setFlip(flip);
        // Chooses between the TEXTURE_2D and TEXTURE_EXT GlTexture objects built in
        // createRecorderGL.
        GlTexture texture = normalTexture ? this.normalTexture : externalTexture;
        glRenderer.draw(texture, mvpMatrix);

        recorderRenderer.setPresentationTime(presentTime);
        recorderRenderer.swapBuffers();
    }

    /**
     * Passed to EglCore only inside createRecorderGL; a change after that has no effect until the
     * GL objects are released and rebuilt.
     */
    void setEglContext(EGLContext eglContext) {
        this.eglContext = eglContext;
    }

    /**
     * Returns early when the shared context or the encoder input Surface is missing, or when GL
     * objects already exist, so repeated starts reuse them. Otherwise it builds an EGL core and
     * surface on the encoder Surface, makes it current and sets the viewport and projection to the
     * encoded size.
     */
    private void createRecorderGL() {
        if (eglContext == null) {
            Tools.logWarn("CameraRecorder", "createRecorderGL: GLSurfaceViewContext is not ready");
            return;
        }
        if (inputSurface == null) {
            Tools.logWarn("CameraRecorder", "createRecorderGL: mRecorderSurface is not ready");
            return;
        }
        if (eglCore != null) {
            return;
        }
        Tools.logWarn("CameraRecorder", "createRecorderGL() called");
        eglCore = new EglCore(eglContext, EglCore.FLAG_RECORDABLE);
        recorderRenderer = new EncoderEglSurface(eglCore, inputSurface, true);
        recorderRenderer.makeCurrent();

        GLES20.glViewport(0, 0, getEncodeWidth(), getEncodeHeight());
        GlUtils.checkGlError("make current");

        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GlUtils.checkGlError("prepare over");

        Matrix.orthoM(mvpMatrix, 0, 0f, getEncodeWidth(), 0.0f,
                getEncodeHeight(), -1.0f, 1.0f);

        normalTexture = new GlTexture(GlTexture.TextureType.TEXTURE_2D);
        externalTexture = new GlTexture(GlTexture.TextureType.TEXTURE_EXT);
    }

    /**
     * Each resource is null-checked and then nulled, so a second call, as release followed by a
     * deferred stop can make, does nothing.
     */
    void releaseRecorderSurface() {
        Tools.logWarn("CameraRecorder", "releaseRecorderSurface() called");
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
        if (normalTexture != null) {
            normalTexture.release();
            normalTexture = null;
        }
        if (externalTexture != null) {
            externalTexture.release();
            externalTexture = null;
        }
        if (recorderRenderer != null) {
            recorderRenderer.release();
            recorderRenderer = null;
        }
    }


}
