package sg.zennetra.gl;

import android.opengl.GLES20;

/**
 * Off-screen frame buffer rendering into a 2D RGBA texture.
 */
public class FrameBuffer {
    private int framebufferId;
    private int textureId;

    /** (Re)creates the buffer and its texture at width x height. */
    public void setup(int width, int height) {
        release();
        textureId = GlUtils.createTexture(GLES20.GL_TEXTURE_2D);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        framebufferId = ids[0];
        bind();
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
        unbind();
        GlUtils.checkGlError("FrameBuffer setup");
    }

    /** Directs drawing into this buffer. */
    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
    }

    /** Directs drawing back to the window. */
    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getTextureId() {
        return textureId;
    }

    /** Deletes the buffer and its texture; does nothing when none exists. */
    public void release() {
        if (framebufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            framebufferId = 0;
            textureId = 0;
        }
    }
}
