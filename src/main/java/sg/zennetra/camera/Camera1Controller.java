/*
 * Opens one Android camera through the legacy Camera API, configures it, and routes its preview
 * frames to a FrameListener. Callers supply a SurfaceTexture and a listener, then call open to
 * pick a front or back camera. open applies preview size, NV21 format, white balance,
 * stabilization and display rotation. startPreview then needs both the texture and an open camera,
 * and each preview frame passes from the camera's preview callback to the listener along with this
 * controller. close stops preview, detaches the callback and releases the camera, after which open
 * may be called again.
 */
package sg.zennetra.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import sg.zennetra.JoyoApp;
import sg.zennetra.util.Tools;

/**
 * 针对camera1的操作
 * 控制摄像头及预览
 */

public class Camera1Controller implements CameraController {

    private static final String TAG = Camera1Controller.class.getName();

    /**
     * Set by open; decides which rotation formula getCameraDisplayOrientation uses.
     */
    private boolean mUseBackCamera = false;
    /**
     * Reported by getDisplayOrientation; holds 90 until open replaces it with the computed display
     * rotation.
     */
    private int mDefaultRotation = 90;
    /**
     * Mounting angle of the opened sensor in degrees, read from CameraInfo during open.
     */
    private int mCameraOrientation;
    /**
     * True between a successful startPreview and stopPreview; guards against starting or stopping
     * preview twice.
     */
    private boolean mPreviewing;
    /**
     * Recorded torch state; only changed after the camera accepts the new flash mode, and reset on
     * close.
     */
    private boolean mTorchOn;
    private Camera mCamera;
    /**
     * Static, so shared by every instance; holds the size last confirmed by the camera in open.
     */
    private static Size mPreviewSize;
    private FrameListener mFrameListener;
    SurfaceTexture mSurfaceTexture;

    Camera1Controller() {}

    @Override
    public int getCameraOrientation() {
        return mCameraOrientation;
    }

    @Override
    public void toggleFlash() {
        /* 闪光灯的toggle */
        Camera camera = mCamera;
        // Flips the recorded torch state: if mTorchOn is false, FLASH_MODE_TORCH is requested.
        // mTorchOn is updated only after setParameters returns, so a rejected mode leaves it
        // unchanged and the error is just logged.
        try {
            if (camera != null) {
                boolean torchOn = !mTorchOn;
                Camera.Parameters parameters = mCamera.getParameters();
                String mode = torchOn ? Camera.Parameters.FLASH_MODE_TORCH
                        : Camera.Parameters.FLASH_MODE_OFF;
                parameters.setFlashMode(mode);
                mCamera.setParameters(parameters);
                mTorchOn = torchOn;
            }
        } catch (Exception e) {
            Log.e(TAG, "toggleCameraFlash failed ", e);
        }
    }

    @Override
    public boolean onTouchFocus(MotionEvent me, int vw, int vh) {
        Log.d(TAG, "onTouchFocus() called with: me = [" + me + "], vw = [" + vw + "], vh = [" + vh + "]");
        // The touch position and view size are not used; a touch only restarts focusing, and only
        // while previewing on an open camera.
        if (mCamera == null || !mPreviewing) {
            return false;
        }
        // Cancels any focus run in progress before changing the mode, then starts one autofocus
        // pass with no callback when auto mode is supported; the method returns true even when
        // autofocus is unavailable.
        mCamera.cancelAutoFocus();
        Camera.Parameters params = mCamera.getParameters();
        chooseFocusMode(params);
        mCamera.setParameters(params);
        List<String> modelist = params.getSupportedFocusModes();
        if (modelist != null && modelist.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            mCamera.autoFocus(null);
        } else {
            Log.e(TAG, "onTouchFocus does not support autoFocus()");
        }
        return true;
    }

    /**
     * Picks the first supported mode in the order auto, continuous video, fixed, falling back to
     * infinity when none is listed, and writes it into params without applying it; callers must
     * pass params to setParameters.
     */
    public void chooseFocusMode(Camera.Parameters params) {
        String focusMode = Camera.Parameters.FOCUS_MODE_INFINITY;
        List<String> modes = params.getSupportedFocusModes();
        if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        } else if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        } else if (modes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
            focusMode = Camera.Parameters.FOCUS_MODE_FIXED;
        }
        Log.w(TAG, "onTouchFocus: set focus " + focusMode);
        params.setFocusMode(focusMode);
    }

    @Override
    public boolean isOpened() {
        return mCamera != null;
    }

    @Override
    public void close() {
        if (mCamera != null) {
            Tools.logDebug(TAG, "close() called");
            // Preview stops and the frame callback is cleared before release so no frame reaches
            // the listener from a released camera; nulling mCamera lets a later open proceed.
            stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
            mTorchOn = false;
        }
    }

    private void stopPreview() {
        Log.w(TAG, "stopPreview() called");
        // Only stops the camera when a preview was started, so close works on a camera that never
        // previewed.
        if (mPreviewing) {
            mCamera.stopPreview();
            mPreviewing = false;
        }
    }

    @Override
    public Size getPreviewSize() {
        return mPreviewSize;
    }

    @Override
    public void startPreview() {
        Log.d(TAG, "startCameraPreview() called ");
        // Order required: setSurfaceTexture and open must both come before this, otherwise it
        // throws; a second call while previewing does nothing.
        if (mSurfaceTexture == null) {
            throw new IllegalStateException("mSurfaceTexture is null");
        }
        if (!isOpened()) {
            throw new IllegalStateException("call open in advance.");
        }
        if (!mPreviewing) {
            try {
                mCamera.setPreviewTexture(mSurfaceTexture);
            } catch (IOException e) {
                // On a texture error preview is not started and mPreviewing stays false, so a
                // later call retries.
                Log.e(TAG, "startCameraPreview: failed", e);
                return;
            }
            Tools.logDebug(TAG, "starting camera preview");
            mCamera.startPreview();

            mPreviewing = true;
        }
    }

    @Override
    public void setFrameListener(FrameListener listener) {
        mFrameListener = listener;
    }

    @Override
    public void setSurfaceTexture(SurfaceTexture texture) {
        mSurfaceTexture = texture;
    }

    @Override
    public int getDisplayOrientation() {
        return mDefaultRotation;
    }

    @Override
    public boolean open(boolean back) {
        Tools.logDebug(TAG, "open() called with: camera back = [" + back + "]");
        // 已经打开时不再重复打开
        if (mCamera != null) {
            // Returns false rather than reopening, so close must run before switching to the other
            // camera.
            return false;
        }
        mUseBackCamera = back;

        int cameraId;
        try {
            //Get the first camera which have a front or back facing
            cameraId = findCameraId(mUseBackCamera ? Camera.CameraInfo.CAMERA_FACING_BACK
                    : Camera.CameraInfo.CAMERA_FACING_FRONT);
            // findCameraId gives -1 when no camera faces the requested way or no camera exists;
            // index 0 is used instead, and the same index is used below to read the orientation.
            mCamera = Camera.open(cameraId == -1 ? 0: cameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "open: cant open camera ", e);
            return false;
        }

        if (mCamera == null) {
            Log.e(TAG, "No back-facing camera found; opening default");
            mCamera = Camera.open();    // opens first back-facing camera
        }

        if (mCamera == null) {
            return false;
        }

        Camera.CameraInfo userCamera = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId == -1 ? 0 : cameraId, userCamera);
        mCameraOrientation = userCamera.orientation;
        Log.d(TAG, "open() camera orientation = " + mCameraOrientation);

        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> vsizes = parameters.getSupportedPreviewSizes();
        // The chosen size is only a request; the camera may reject it.
        mPreviewSize = getPreferredPreviewSize(vsizes);
        if (mPreviewSize != null) {
            parameters.setPreviewSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        }

        // 设置可能失败，这里捕获异常就不抛出了
        try{
            mCamera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.e(TAG, "open: setPreviewSize failed ", e);
        }
        // Re-reads parameters so mPreviewSize matches the size the camera actually holds, which
        // stays the previous one if setParameters threw above.
        parameters = mCamera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        Log.d(TAG, "final preview pw=" + size.width + " ph=" + size.height);
        mPreviewSize = new Size(size.width, size.height);

        // Preview frames are requested as NV21, the byte layout then handed to
        // FrameListener.onPreviewFrame; a failure is only logged.
        int format = parameters.getPreviewFormat();
        if (format != ImageFormat.NV21) {
            parameters.setPreviewFormat(ImageFormat.NV21);
            try {
                mCamera.setParameters(parameters);
            } catch (RuntimeException e) {
                Log.e(TAG, "open: setPreviewFormat failed ", e);
            }
        }
        // 设置最适应的白平衡
        parameters = mCamera.getParameters();
        // Parameters were read again just above so values the camera rejected earlier are not sent
        // a second time alongside white balance and stabilization.
        List<String> whiteBalanceList = parameters.getSupportedWhiteBalance();
        if (whiteBalanceList != null && whiteBalanceList.contains(Camera.Parameters.WHITE_BALANCE_AUTO)){
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        }

        //设置视频防抖, 是否支持视频防抖
        if (parameters.isVideoStabilizationSupported()) {
            parameters.setVideoStabilization(true);
        }
        try {
            mCamera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.e(TAG, "open: setWhiteBalance or setVideoStabilization failed ", e);
        }

        //摄像头旋转角度
        mDefaultRotation = getCameraDisplayOrientation();
        // Zero is the camera's default display orientation, so the call is skipped then.
        if (mDefaultRotation != 0) {
            mCamera.setDisplayOrientation(mDefaultRotation);
        }
        // The listener is told only after all settings are applied, so onCameraOpened sees the
        // final preview size.
        mCamera.setPreviewCallback(mPreviewCallback); // 以便自定义处理
        if (mFrameListener != null) {
            mFrameListener.onCameraOpened(this);
        }
        return true;
    }

    /**
     * Returns the index of the first camera whose facing matches, or -1 when none does.
     */
    private int findCameraId(int facing) {
        int n = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < n; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Combines display rotation with the sensor orientation. Front camera: (orientation + degrees)
     * % 360, e.g. sensor 270 with the display at 90 gives 0. Back camera: (orientation - degrees +
     * 360) % 360, e.g. sensor 90 with the display at 270 gives (90 - 270 + 360) % 360 = 180;
     * adding 360 keeps the result non-negative.
     */
    public int getCameraDisplayOrientation() {
        WindowManager windowManager = (WindowManager) JoyoApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // Any rotation value outside the four constants leaves degrees at 0.
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;
        if (!mUseBackCamera) {
            result = mCameraOrientation + degrees;
            result %= 360;
        } else {
            result = (mCameraOrientation - degrees + 360) % 360;
        }
        Log.w(TAG, "getCameraDisplayOrientation: get result=" + result);
        return result;
    }

    @Override
    public boolean isTorchOn() {
        return mTorchOn;
    }

    /**
     * Checks the listener on every frame, so setFrameListener can attach or detach at any time;
     * the frame array and this controller are passed on unchanged.
     */
    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (mFrameListener != null) {
                mFrameListener.onPreviewFrame(data, Camera1Controller.this);
            }
        }
    };

    private static void logPreviewSizes(List<Camera.Size> sizes) {
    }

    /**
     * Order of choice: a fixed 640x480 for two device models without checking the supported list,
     * then 960x540 if listed, then findBestPreviewSize for a 960x540 target; null means open keeps
     * the camera's default size.
     */
    private Size getPreferredPreviewSize(List<Camera.Size> sizes) {
        Tools.logDebug(TAG, "getPreferredPreviewSize() called with: sizes = [" + sizes.size() + "]");
        logPreviewSizes(sizes);
        if ("SM-A5000".equals(Build.MODEL)) {
            return new Size(640, 480);
        }
        if ("HUAWEI CAM-L21".equals(Build.MODEL)) {
            return new Size(640, 480);
        }
        for (Camera.Size size : sizes) {
            if (size.width == 960 && size.height == 540) {
                Tools.logDebug(TAG, "getPreferredPreviewSize() using default pw = 960 ph = 540");
                return new Size(size.width, size.height);
            }
        }
        Camera.Size find = findBestPreviewSize(960, 540, sizes);
        if (find == null) {
            return null;
        }
        Tools.logDebug(TAG, "getPreferredPreviewSize() called with: pw= ["
                + find.width + "]"
                + " ph= ["
                + find.height + "] " + Build.MODEL);
        return new Size(find.width, find.height);

    }


    /**
     * Searches only sizes whose width is between 640 and 1080. Pass one keeps sizes with both
     * sides multiples of 8, aspect ratio within 0.1 of pw/ph and longer side no larger than
     * max(pw, ph), choosing the height nearest ph. Example with target 960x540 (ratio about 1.78):
     * 1024x576 has the right ratio but is longer than 960, 800x480 is off by about 0.11, 854x480
     * is not a multiple of 8, so 640x360 wins with height difference 180.
     */
    public static Camera.Size findBestPreviewSize(int pw, int ph, List<Camera.Size> sizes) {
        if (sizes == null || sizes.size() < 1) {
            return null;
        }

        /* 只保留宽度在640到1080之间的尺寸 */
        List<Camera.Size> allowed = new LinkedList<>();
        for (Camera.Size support : sizes) {
            if (support.width <= 1080 && support.width >= 640) {
                allowed.add(support);
            }
        }

        double maxDiff = 0.1;
        double HWRatio = (double) pw / ph;
        Camera.Size bestSize = null;
        int mindiff = Integer.MAX_VALUE;
        /* 第一次遍历，找到和目标高度最接近的选择 */
        int sw = Math.max(pw, ph);

        // 根据 size[rule] 匹配最优的尺寸
        for (Camera.Size support: allowed) {
            if (support.width % 8 != 0 || support.height % 8 != 0) {
                continue;
            }
            double ratio = (double) support.width / support.height;
            if (Math.abs(ratio - HWRatio) > maxDiff) {
                continue;
            }
            if (Math.max(support.width, support.height) > sw) {
                continue;
            }
            // Strict less-than keeps the earliest size among equal height differences.
            if (Math.abs(support.height - ph) < mindiff) {
                mindiff = Math.abs(support.height - ph);
                bestSize = support;
                if (mindiff == 0) { // 有刚好匹配完全的尺寸，提早结束
                    break;
                }
            }
        }

        // 没有找到足够大的尺寸时，找高度相同、宽度更大的尺寸
        if (bestSize == null || bestSize.width < pw || bestSize.height < ph) {
            // Runs when nothing matched or the match is smaller than the target; takes the first
            // aligned size of height exactly ph and width above pw, and keeps an existing
            // same-height choice if the candidate is no narrower.
            for (Camera.Size support : allowed) {
                if (support.width % 8 != 0 || support.height % 8 != 0) {
                    continue;
                }
                if (support.height != ph || support.width <= pw) {
                    continue;
                }
                if (bestSize != null && bestSize.height == ph && support.width >= bestSize.width) {
                    continue;
                }
                bestSize = support;
                break;
            }
        }

        /* 兜底：选择高度最接近的尺寸 */
        if (bestSize == null) {
            // Last resort ignores alignment and ratio, taking the size with height nearest ph; an
            // empty allowed list yields null.
            mindiff = Integer.MAX_VALUE;
            for (Camera.Size support: allowed) {
                if (Math.abs(support.height - ph) < mindiff) {
                    mindiff = Math.abs(support.height - ph);
                    bestSize = support;
                }
            }
        }
        return bestSize;
    }

}
