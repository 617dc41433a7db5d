/*
 * Callbacks for SurfaceTexture updates and for whether a camera switch succeeded.
 */
package sg.zennetra.camera;

import android.graphics.SurfaceTexture;

interface SurfaceListener {

    void onSurfaceTextureUpdated(SurfaceTexture texture);

    void onCameraSwitched(boolean success);
}
