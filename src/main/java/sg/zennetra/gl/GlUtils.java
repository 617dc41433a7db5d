/*
 * Shared GL helpers that compile and link programs, make textures and drain the GL error queue.
 * Failures are logged through Tools.logWarn and are not thrown. createProgram reports a failure by
 * returning 0, so callers have to check for that value.
 */
package sg.zennetra.gl;

import android.opengl.GLES20;

import sg.zennetra.util.Tools;

/**
 * GL helpers.
 */
public class GlUtils {

    /** Logs every pending GL error after op. */
    public static void checkGlError(String op) {
        int error;
        // glGetError gives back one pending flag per call, so the loop runs until GL_NO_ERROR.
        // This keeps old errors from showing up under a later op name.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Tools.logWarn("GlUtils", op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /** Compiles and links a program from the two shader sources; 0 when either step fails. */
    static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        // loadShader hands back the shader even when it did not compile. That failure then shows
        // up as a failed link below.
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The shaders are deleted right after linking. While still attached they are only flagged
        // for deletion, and they are freed together with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // When linking fails, the program is deleted before 0 is returned, so nothing is left
        // behind.
        if (status[0] != GLES20.GL_TRUE) {
            Tools.logWarn("GlUtils", "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A compile status of 0 (GL_FALSE) is logged together with the info log, and the shader is
        // still returned.
        if (status[0] == 0) {
            Tools.logWarn("GlUtils", "compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /** A new texture of the given target with linear filtering and edge clamping. */
    static int createTexture(int target) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        // Texture parameters apply to the bound texture, so it is bound first and unbound
        // afterwards, which leaves the target bound to 0.
        GLES20.glBindTexture(target, ids[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(target, 0);
        return ids[0];
    }
}
