/*
 * Contract for a camera source used by this package: open by facing, attach a SurfaceTexture and
 * listener, start the preview, query orientation and preview size, toggle flash or focus, then
 * close.
 */
package sg.zennetra.camera;

import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.MotionEvent;

public interface CameraInterface {

    int getCameraOrientation();


    void setPreviewListener(PreviewListener listener);

    void setSurfaceTexture(SurfaceTexture surfaceTexture);

    void toggleFlash();

    boolean onTouchFocus(MotionEvent me, int vw, int vh);

    //调用close之后必须重新open才能获得一个新的Camera实例。
    boolean isOpen();

    void close();

    Size getPreviewSize();

    void startPreview();


    /**
     * current display orientation of the preview
     */
    int getDisplayOrientation();


    boolean isFlashOn();

    boolean open(boolean backFacing);
}
