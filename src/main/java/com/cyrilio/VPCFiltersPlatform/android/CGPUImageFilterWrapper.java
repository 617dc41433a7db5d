/*
 * Bridges GPUImage's filter lifecycle to a native filter object identified by a long handle. Class
 * loading loads the native library and initializes it once, and each instance gets its handle from
 * the subclass's allocateHandle() during construction. onInit() finds the EGL context current on
 * the calling thread and binds this filter to one native context per EGL context, creating that
 * native context only the first time and caching it in a shared map. Only after that binding do
 * init, draw, resize and destroy reach the native side.
 */
package com.cyrilio.VPCFiltersPlatform.android;

import android.util.Log;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public abstract class CGPUImageFilterWrapper extends GPUImageFilter {
    /**
     * The EGL context this filter bound to on its first successful onInit(); null means not yet
     * bound.
     */
    private EGLContext context = null;
    /**
     * Shared by every filter instance and guarded by synchronizing on the map itself, so two
     * filters on the same EGL context reuse one native context.
     */
    static Map<EGLContext, Long> contextHandles = null;

    private static native void destroy(long handle);
    private static native void draw(long handle, int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer);
    private static native void init(long handle);
    private static native void setInputSize(long handle, int width, int height);
    /**
     * Runs inside the base constructor, before subclass field initializers, so implementations
     * must not rely on instance fields.
     */
    protected abstract long allocateHandle();

    protected long handle;

    private static native void initCGPUImage();
    private static native long createContext();
    private static native void setContext(long handle);

    static {
        // The library has to load before initCGPUImage() or any other native method is called.
        System.loadLibrary("ksimage");
        initCGPUImage();
        contextHandles = new HashMap();
    }

    public CGPUImageFilterWrapper() {
        handle = allocateHandle();
    }

    public void onInit() {
        // A filter that is already bound keeps its first context, even if onInit() later runs with
        // another context current.
        if (context == null) {
            synchronized(contextHandles) {
                // Reads the context current on this thread, so onInit() must run on the GL thread
                // while that context is current.
                EGLContext currentContext = ((EGL10)EGLContext.getEGL()).eglGetCurrentContext();
                Long contextHandle = contextHandles.get(currentContext);
                if (contextHandle == null) {
                    contextHandles.put(currentContext, createContext());
                    contextHandle = contextHandles.get(currentContext);
                }
                // Selected natively each time a filter binds, whether its native context was just
                // created or reused.
                setContext(contextHandle);
                context = currentContext;
            }
        }
        if (context == null) {
            return;
        }
        init(handle);
    }

    public void onDestroy() {
        // Until onInit() has bound a context, onDestroy(), onDraw() and onOutputSizeChanged() do nothing.
        if (context == null) {
            return;
        }
        destroy(handle);
        Log.e("jdoe", "cfilter destroied!");
    }

    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (context == null) {
            return;
        }
        draw(handle, textureId, cubeBuffer, textureBuffer);
    }

    public void onOutputSizeChanged(int width, int height) {
        // The super call runs first so that the mOutputWidth and mOutputHeight checks below read
        // the new size.
        super.onOutputSizeChanged(width, height);
        if (context == null) {
            return;
        }
        // The native input size is set only once mOutputWidth and mOutputHeight are both positive.
        if (mOutputWidth > 0 && mOutputHeight > 0) {
            setInputSize(handle, width, height);
        }
    }
}
