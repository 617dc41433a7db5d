/*
 * Opens one EGL display, picks an 8-bit RGBA config that GLES 2 can render to, and creates a GLES
 * 2 context that can share objects with another context. The constructor throws a RuntimeException
 * at the first step that fails. EncoderEglSurface reads display, config and context directly to
 * build and bind its window surfaces. release leaves the fields at the no-display and no-context
 * values, so calling it a second time does nothing.
 */
package sg.zennetra.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

/**
 * An EGL display and GLES 2 context, sharing textures with sharedContext (may be null).
 */
public class EglCore {
    /** The config must be able to feed a video encoder's input surface. */
    public static final int FLAG_RECORDABLE = 1;
    /**
     * EGL14 has no name for this attribute key, so it is declared here.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    EGLDisplay display;
    EGLContext context;
    EGLConfig config;

    public EglCore(EGLContext sharedContext, int flags) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major version into version[0] and the minor version into
        // version[1].
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        // The list is made of key and value pairs ended by EGL_NONE; without FLAG_RECORDABLE that
        // slot itself becomes EGL_NONE, so the list ends there and the trailing 1 is never read.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                (flags & FLAG_RECORDABLE) != 0 ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // At most one config is asked for, and count[0] == 0 means nothing matched even when the
        // call itself succeeded.
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new RuntimeException("unable to find an EGL config");
        }
        config = configs[0];
        context = EGL14.eglCreateContext(display, config,
                sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("unable to create an EGL context");
        }
    }

    /** Destroys the context and terminates the display. */
    public void release() {
        // The context is released from this thread before it is destroyed, and the display is
        // terminated last.
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
    }
}
