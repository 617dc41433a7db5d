/*
 * Contract for receiving surface frame updates and switching recording on or off.
 */
package sg.zennetra.camera;

import android.graphics.SurfaceTexture;

interface FrameListener2 {
    void onFrameAvailable(SurfaceTexture surfaceTexture);

    void setRecording(boolean b);
}
