/*
 * Pairs a new texture object with a shader program that samples it. TEXTURE_2D uses sampler2D on
 * GL_TEXTURE_2D, and TEXTURE_EXT uses samplerExternalOES on GL_TEXTURE_EXTERNAL_OES.
 * GlRenderer.draw reads target, program and the three locations to bind the texture, set the
 * matrix and feed the vertices. The vertex shader is the same for both types; only the fragment
 * shader differs.
 */
package sg.zennetra.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * A texture of the given type together with the shader program that samples that type.
 * Must be created and released on a thread with a current GL context.
 */
public class GlTexture {

    public enum TextureType {
        TEXTURE_2D, TEXTURE_EXT
    }

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * aPosition;\n"
            + "    vTextureCoord = aTextureCoord;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform %s sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    final int target;
    final int program;
    final int mvpMatrixLoc;
    final int positionLoc;
    final int textureCoordLoc;
    private final int textureId;

    /**
     * The texture is made with the same target that GlRenderer later binds, so the sampler type
     * and the binding always agree.
     */
    public GlTexture(TextureType type) {
        boolean ext = type == TextureType.TEXTURE_EXT;
        target = ext ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        // %s becomes the sampler type, so the same fragment source serves both texture types.
        String fragment = String.format(FRAGMENT_SHADER, ext ? "samplerExternalOES" : "sampler2D");
        if (ext) {
            // The extension directive is placed ahead of every other statement in the shader.
            fragment = "#extension GL_OES_EGL_image_external : require\n" + fragment;
        }
        // createProgram returns 0 when linking fails, and the failure is only logged.
        program = GlUtils.createProgram(VERTEX_SHADER, fragment);
        mvpMatrixLoc = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        textureCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
        textureId = GlUtils.createTexture(target);
    }

    public int getTextureId() {
        return textureId;
    }

    /** Deletes the texture and the program. */
    public void release() {
        // This needs the same current GL context that created the texture and the program.
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        GLES20.glDeleteProgram(program);
    }
}
