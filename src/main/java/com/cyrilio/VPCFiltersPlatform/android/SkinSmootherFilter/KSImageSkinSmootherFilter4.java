/*
 * A skin-smoothing filter whose native handle comes from alloc(). Each public setter passes its
 * argument, together with that handle, straight to a matching native method, so no setting is kept
 * in a Java field. A setter can be called once the constructor has stored the handle, even before
 * onInit(), since none of them checks the bound context.
 */
package com.cyrilio.VPCFiltersPlatform.android.SkinSmootherFilter;

import com.cyrilio.VPCFiltersPlatform.android.CGPUImageFilterWrapper;

public class KSImageSkinSmootherFilter4 extends CGPUImageFilterWrapper {
    private static native long alloc();
    private static native void loadLookupFromPath(long handle, String filepath);
    private static native void setBright(long handle, float value);
    private static native void setFastMode(long handle, boolean enabled);
    private static native void setSoften(long handle, float value);
    private static native void setQuality(long handle, float value);

    @Override
    protected long allocateHandle() {
        return alloc();
    }

    public void setBrightness(float value) {
        setBright(handle, value);
    }

    public void setSoftening(float value) {
        setSoften(handle, value);
    }

    public void loadLookup(String lookupPath) {
        loadLookupFromPath(handle, lookupPath);
    }

    public void useFastMode(boolean enabled) {
        setFastMode(handle, enabled);
    }

    public void setQualityLevel(float value) {
        setQuality(handle, value);
    }
}
