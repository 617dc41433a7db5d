/*
 * Wraps the legacy android.hardware.Camera API behind CameraInterface. open picks a camera by
 * facing and configures preview size, NV21 format, white balance, stabilization and display
 * orientation, then registers a preview callback that forwards each frame to the PreviewListener.
 * The caller must call setSurfaceTexture and open before startPreview, or startPreview throws
 * IllegalStateException. Flash, focus and preview state live in fields that close resets, and open
 * refuses to run while a camera is held, so switching cameras means close then open. The chosen
 * preview size sits in a static field, so all instances share it and it outlives close.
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

import java.util.LinkedList;
import java.util.List;

import sg.zennetra.JoyoApp;
import sg.zennetra.util.Tools;

public class CameraController implements CameraInterface {
    private static final String TAG = CameraController.class.getName();
    /**
     * Set on each successful open to the size the camera reports after configuration; null until
     * the first open, and static, so every instance sees the last opened camera's size.
     */
    private static Size previewSize;
    /**
     * current facing of the camera
     */
    private boolean backFacing = false;
    /**
     * Non-null from a successful open until close; isOpen reports on this field.
     */
    private Camera camera;
    /**
     * Stays at 90 until open recomputes it from the current screen rotation through
     * calculateDisplayOrientation.
     */
    private int displayOrientation = 90;
    /**
     * the orientation of the camera image. The value is the angle that the camera image
     * needs to be rotated clockwise so it shows correctly on the display in its natural
     * orientation.  It should be 0, 90, 180, or 270.
     * <p>
     * reference {@link android.hardware.Camera.Parameters#setRotation(int)}
     */
    private int cameraOrientation;
    /**
     * Preview target, set through setSurfaceTexture; it must be non-null before startPreview. It
     * is package-private, so same-package code can also read it directly.
     */
    SurfaceTexture surfaceTexture;
    private PreviewListener previewListener;
    /**
     * Reads previewListener on every frame, so a listener set after open still receives frames;
     * listeners get this controller rather than the raw Camera.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            if (previewListener != null) {
                previewListener.onPreviewFrame(data, CameraController.this);
            }
        }
    };
    /**
     * True only after camera.startPreview returned without an exception; stopPreview clears it,
     * and onTouchFocus refuses to run while it is false.
     */
    private boolean previewing;
    /**
     * Records the torch state requested through toggleFlash, because the flash mode is never read
     * back from the camera; close resets it to false.
     */
    private boolean flashOn;


    CameraController() {
    }

    @Override
    public int getCameraOrientation() {
        return cameraOrientation;
    }

    /**
     * Switches between torch and off. flashOn changes only after setParameters succeeds, so a
     * failure logged in the catch leaves the recorded state as it was. It does nothing when no
     * camera is open.
     */
    @Override
    public void toggleFlash() {
        final Camera cam = camera;
        try {
            if (cam != null) {
                final boolean newFlashOn = !flashOn;
                final Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(newFlashOn ?
                        Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                flashOn = newFlashOn;
            }
        } catch (Exception e) {
            Log.e(TAG, "toggleCameraFlash failed ", e);
        }
    }

    /**
     * Cancels any running autofocus, reapplies the preferred focus mode and starts one autofocus
     * pass with no callback when auto mode is supported. It returns true even when auto is
     * unsupported, and false when the camera is closed, not previewing, or throws a
     * RuntimeException.
     */
    @Override
    public boolean onTouchFocus(MotionEvent me, int vw, int vh) {
        Log.d(TAG, "onTouchFocus() called with: me = [" + me + "], vw = [" +
                vw + "], vh = [" + vh + "]");
        final Camera cam = camera;
        if (cam == null || !previewing) {
            return false;
        }
        try {
            // Stops any autofocus pass still in progress before the parameters are changed and a
            // new pass starts.
            cam.cancelAutoFocus();

            Camera.Parameters parameters = cam.getParameters();
            applyFocusMode(parameters);
            cam.setParameters(parameters);

            List<String> modes = parameters.getSupportedFocusModes();

            if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                cam.autoFocus(null);
            } else {
                Log.e(TAG, "onTouchFocus does not support autoFocus()");
            }
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "onTouchFocus: ", e);
        }
        return false;
    }

    /**
     * Picks the first supported mode in the order auto, continuous video, fixed; when none of
     * those is listed it sets infinity without checking support. For example, a list of
     * {continuous-video, infinity} yields continuous video. It only changes the passed Parameters,
     * so the caller must hand them back with setParameters.
     */
    public void applyFocusMode(Camera.Parameters parameters) {
        List<String> supportFocusModes = parameters.getSupportedFocusModes();
        String focusMode;
        if (supportFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        } else if (supportFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        } else if (supportFocusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
            focusMode = Camera.Parameters.FOCUS_MODE_FIXED;
        } else {
            focusMode = Camera.Parameters.FOCUS_MODE_INFINITY;
        }
        Log.w(TAG, "onTouchFocus: set focus " + focusMode);
        parameters.setFocusMode(focusMode);
    }

    //调用close之后必须重新open才能获得一个新的Camera实例。

    @Override
    public boolean isOpen() {
        return camera != null;
    }

    /**
     * Stops the preview and detaches the frame callback before releasing the camera. The listener
     * and surface texture are kept, so a later open followed by startPreview reuses them.
     */
    @Override
    public void close() {
        if (camera != null) {
            Tools.logWarn(TAG, "close() called");
            stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            flashOn = false;
        }
    }

    /**
     * Calls into the camera only while previewing is true; its only caller is close, which has
     * already checked that camera is non-null.
     */
    private void stopPreview() {
        // camera maybe not open
        Log.w(TAG, "stopPreview() called");
        if (previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    @Override
    public Size getPreviewSize() {
        return previewSize;
    }

    /**
     * Calling this while already previewing does nothing. If attaching the texture or starting
     * fails, the error is logged and previewing stays false, so a later call retries.
     */
    @Override
    public void startPreview() {
        Log.d(TAG, "startCameraPreview() called ");
        if (surfaceTexture == null) {
            throw new IllegalStateException("mSurfaceTexture is null");
        }
        if (!isOpen()) {
            throw new IllegalStateException("call open in advance.");
        }

        if (!previewing) {
            try {
                camera.setPreviewTexture(surfaceTexture);
                Tools.logWarn(TAG, "starting camera preview");
                camera.startPreview();
            } catch (Exception e) {
                Log.e(TAG, "startCameraPreview: failed", e);
                return;
            }
            previewing = true;
        }
    }

    /**
     * Inject a callback for camera preview.
     */
    @Override
    public void setPreviewListener(PreviewListener previewListener) {
        this.previewListener = previewListener;
    }

    @Override
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    @Override
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    /**
     * Returns false without changes when a camera is already held. backFacing is stored before
     * opening because calculateDisplayOrientation reads it at the end of this method.
     */
    @Override
    public boolean open(boolean backFacing) {
        Tools.logWarn(TAG, "open() called with: camera back = [" + backFacing + "]");
        if (camera != null) {
            return false;
        }
        this.backFacing = backFacing;
        int openedId = 0;

        try {
            // Facing values follow Camera.CameraInfo, where 0 is back and 1 is front. If no camera
            // has the requested facing, findCameraId returns -1 and camera id 0 is opened instead.
            int info = this.backFacing ? 0 : 1;
            int id = findCameraId(info);

            openedId = id == -1 ? 0 : id;
            camera = Camera.open(openedId);
        } catch (RuntimeException e) {
            Log.e(TAG, "open: cant open camera ", e);
            return false;
        }
        //Open the default i.e. the first rear-facing camera
        if (camera == null) {
            Log.e(TAG, "No back-facing camera found; opening default");
            camera = Camera.open();
        }

        if (camera != null) {
            // Acquire the latest Camera info
            // Get the clockwise rotation angle relative to the orientation of the device's screen
            // to correct the camera image orientation in its native pose.
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // Orientation is read for the id that was actually opened, so a fallback to id 0
            // reports that camera's orientation. If the info cannot be read, the camera is
            // released and open fails.
            int cameraId = openedId;
            try {
                Camera.getCameraInfo(cameraId, cameraInfo);
            } catch (RuntimeException e) {
                camera.release();
                camera = null;
                return false;
            }
            cameraOrientation = cameraInfo.orientation;
            Log.d(TAG, "open() camera orientation = " + cameraOrientation);

            // init preview preview width / height
            Camera.Parameters cameraParams = camera.getParameters();
            // The requested size comes from getPreferredPreviewSize. A failed setParameters is
            // only logged, and the size is then read back because the camera may keep a different
            // one.
            List<Camera.Size> support = cameraParams.getSupportedPreviewSizes();
            previewSize = getPreferredPreviewSize(support);
            cameraParams.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());

            try {
                camera.setParameters(cameraParams);
            } catch (RuntimeException e) {
                Log.e(TAG, "open: setPreviewSize failed ", e);
            }
            // Logging検証用に再度取得
            Camera.Parameters p = camera.getParameters();
            // previewSize is overwritten with what the camera reports, so getPreviewSize returns
            // the real frame size even when the request above was rejected.
            Camera.Size size = p.getPreviewSize();
            Log.d(TAG, "final preview pw=" + size.width + " ph=" + size.height);
            previewSize = new Size(size.width, size.height);

            // Preview callback frames are requested as NV21; the parameters are resent only when
            // the current format differs.
            if (p.getPreviewFormat() != ImageFormat.NV21) {
                p.setPreviewFormat(ImageFormat.NV21);
                try {
                    camera.setParameters(p);
                } catch (RuntimeException e) {
                    Log.e(TAG, "open: setPreviewFormat failed ", e);
                }
            }
            // Parameters are fetched again so the white balance and stabilization request starts
            // from what the camera accepted, not from a rejected set.
            p = camera.getParameters();

            // Each optional setting is applied only when the camera lists support for it, and a
            // failure of the single combined setParameters is logged without failing open.
            List<String> wb = p.getSupportedWhiteBalance();
            if (wb != null && wb.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
                p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            }

            if (p.isVideoStabilizationSupported()) {
                p.setVideoStabilization(true);
            }
            try {
                camera.setParameters(p);
            } catch (RuntimeException e) {
                Log.e(TAG, "open: setWhiteBalance or setVideoStabilization failed ", e);
            }

            // Must run after cameraOrientation is set, since the calculation combines it with the
            // screen rotation; a result of 0 skips the call and leaves the camera's default of no
            // rotation.
            displayOrientation = calculateDisplayOrientation();
            if (displayOrientation != 0) {
                // the setDisplayOrientation only change Surface Preview output,not change recordVideo
                camera.setDisplayOrientation(displayOrientation);
            }
            // close clears the callback, so it is attached again on every open; the listener is
            // then told the camera is ready.
            camera.setPreviewCallback(previewCallback);
            // notify callback opened
            if (previewListener != null) {
                previewListener.onCameraOpened(this);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the lowest camera id whose facing equals cameraFacing, or -1 when none matches,
     * including when the device reports zero cameras.
     */
    private int findCameraId(int cameraFacing) {
        int cameraId = -1;
        Camera.CameraInfo camInfo = new Camera.CameraInfo();

        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, camInfo);
            if (camInfo.facing == cameraFacing) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Display orientation to align with a device in the supplied rotation.
     */
    public int calculateDisplayOrientation() {
        WindowManager windowManager = (WindowManager) JoyoApp.getInstance().
                getSystemService(Context.WINDOW_SERVICE);

        int rotation = windowManager.getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        if (!backFacing) {
            result = (degrees + cameraOrientation) % 360; // compensate the mirror
        } else {
            // Adding 360 before the modulo keeps the result in 0..359 when degrees exceeds
            // cameraOrientation, e.g. 0 - 270 + 360 = 90.
            result = (cameraOrientation - degrees + 360) % 360;
        }
        Log.w(TAG, "getCameraDisplayOrientation: get result=" + result);
        return result;
    }

    @Override
    public boolean isFlashOn() {
        return flashOn;
    }

    private static void logPreviewSizes(List<Camera.Size> sizes) {
    }

    /**
     * Two listed device model strings always get 640x480. Otherwise an exact 960x540 entry wins,
     * then the match from findBestPreviewSize, and finally the first supported size when that
     * search returns null, for example when no listed width lies between 640 and 1080.
     */
    private Size getPreferredPreviewSize(List<Camera.Size> sizes) {
        Tools.logWarn(TAG, "getPreferredPreviewSize() called with: sizes = [" +
                sizes.size() + "]");
        logPreviewSizes(sizes);

        if ("SM-A5000".equals(Build.MODEL)) {
            return new Size(640, 480);
        }

        if ("HUAWEI CAM-L21".equals(Build.MODEL)
                || "CAM-L21".equals(Build.MODEL)) {
            return new Size(640, 480);
        }

        for (Camera.Size size : sizes) {
            if (size.width == 960 && size.height == 540) {
                Tools.logWarn(TAG, "getPreferredPreviewSize() using default pw = 960 ph = 540");
                return new Size(size.width, size.height);
            }
        }

        Camera.Size bestPreviewSize = CameraController.findBestPreviewSize(960, 540, sizes);
        if (bestPreviewSize == null) {
            bestPreviewSize = sizes.get(0);
        }
        Tools.logWarn(TAG, "getPreferredPreviewSize() called with:" +
                " pw= [" + bestPreviewSize.width + "]" +
                " ph= [" + bestPreviewSize.height + "]" +
                " " + Build.MODEL);
        return new Size(bestPreviewSize.width, bestPreviewSize.height);
    }

    /**
     * Chooses a size near width x height in up to three passes over the sizes whose width is 640
     * to 1080; it returns null for a null or empty list. Example for 960x540 with {1280x720,
     * 1024x576, 800x480}: 1280 is outside the width range, 1024x576 has the right ratio but a
     * longer side above 960, and 800x480 is more than 0.1 off in ratio, so the last pass picks
     * 1024x576 as the height closest to 540.
     */
    public static Camera.Size findBestPreviewSize(int width, int height, List<Camera.Size> supportedPreviewSizes) {
        if (supportedPreviewSizes == null || supportedPreviewSizes.size() < 1) {
            return null;
        }
        List<Camera.Size> possibleSizes = new LinkedList<Camera.Size>();
        for (Camera.Size size : supportedPreviewSizes) {
            if (size.width <= 1080 && size.width >= 640) {
                possibleSizes.add(size);
            }
        }
        Camera.Size optimalSize = null;
        int minDiffHeight = Integer.MAX_VALUE;

        final double targetRatio = (double) width / height;

        // Holds the longer target side; the first pass rejects any candidate whose longer side
        // exceeds it.
        int targetHeight = Math.max(width, height);

        for (Camera.Size size : possibleSizes) {
            // First pass: both sides divisible by 8, aspect ratio within 0.1 of the target and the
            // longer side in bounds. Among these, the height closest to the target wins, stopping
            // early on an exact height.
            if (size.width % 8 == 0 && size.height % 8 == 0
                    && Math.abs((double) size.width / size.height - targetRatio) <= 0.1
                    && Math.max(size.width, size.height) <= targetHeight) {
                if (Math.abs(size.height - height) < minDiffHeight) {
                    optimalSize = size;
                    minDiffHeight = Math.abs(size.height - height);
                    if (minDiffHeight == 0) {
                        // No diff size available
                        break;
                    }
                }
            }
        }
        // When the first pass found nothing, or a result smaller than the target in either
        // dimension, this pass takes the first size that is wider than the target and has exactly
        // the target height.
        boolean hasMore = optimalSize == null || optimalSize.width < width || optimalSize.height < height;
        if (hasMore) {
            // take the first wider size with the exact height
            for (Camera.Size size : possibleSizes) {
                if (size.width % 8 == 0 && size.height % 8 == 0 && size.height == height && size.width > width
                        && (optimalSize == null || optimalSize.height != height || size.width < optimalSize.width)) {
                    optimalSize = size;
                    break;
                }
            }
        }
        // The last resort ignores ratio and divisibility and takes the nearest height; it still
        // yields null when no size passed the width filter.
        if (optimalSize == null) {
            // Cannot find one with same ratio. Just find one with same height (albeit different ratio)
            minDiffHeight = Integer.MAX_VALUE;
            for (Camera.Size size : possibleSizes) {
                if (Math.abs(size.height - height) < minDiffHeight) {
                    optimalSize = size;
                    minDiffHeight = Math.abs(size.height - height);
                    if (minDiffHeight == 0) {
                        // No diff size available
                        break;
                    }
                }
            }
        }
        return optimalSize;
    }
}
