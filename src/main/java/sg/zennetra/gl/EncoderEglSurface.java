package sg.zennetra.gl;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface on a video encoder's input Surface.
 */
public class EncoderEglSurface {
    private final EglCore eglCore;
    private final Surface surface;
    private final boolean releaseSurface;
    private EGLSurface eglSurface;

    /** With releaseSurface, release() also releases the Surface. */
    public EncoderEglSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        eglSurface = EGL14.eglCreateWindowSurface(eglCore.display, eglCore.config, surface,
                new int[]{EGL14.EGL_NONE}, 0);
    }

    /** Makes this surface and the core's context current on the calling thread. */
    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(eglCore.display, eglSurface, eglSurface, eglCore.context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /** Timestamp (ns) of the frame the next swapBuffers submits. */
    public void setPresentationTime(long nsecs) {
        EGLExt.eglPresentationTimeANDROID(eglCore.display, eglSurface, nsecs);
    }

    /** Submits the drawn frame to the encoder. */
    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(eglCore.display, eglSurface);
    }

    public void release() {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglCore.display, eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
        }
        if (releaseSurface && surface != null) {
            surface.release();
        }
    }
}
