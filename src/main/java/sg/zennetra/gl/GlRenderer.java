package sg.zennetra.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * Draws a texture on the shape of a ShapeDrawer, placed by a centre position, a size and a
 * rotation in the coordinates of the projection matrix given to draw.
 */
public class GlRenderer {
    private final ShapeDrawer shape;
    private final float[] modelMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private int textureId;
    private float x, y, width = 1f, height = 1f, rotation;

    public GlRenderer(ShapeDrawer shape) {
        this.shape = shape;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    /** Centre of the drawn quad. */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Rotation about the centre, in degrees counter-clockwise. */
    public void setRotation(float degrees) {
        rotation = degrees % 360f;
    }

    /** Draws the texture set by setTextureId with the program of program's texture type. */
    public void draw(GlTexture program, float[] projectionMatrix) {
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, x, y, 0f);
        Matrix.rotateM(modelMatrix, 0, rotation, 0f, 0f, 1f);
        Matrix.scaleM(modelMatrix, 0, width, height, 1f);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);

        GLES20.glUseProgram(program.program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(program.target, textureId);
        GLES20.glUniformMatrix4fv(program.mvpMatrixLoc, 1, false, mvpMatrix, 0);
        GLES20.glEnableVertexAttribArray(program.positionLoc);
        GLES20.glVertexAttribPointer(program.positionLoc, 2, GLES20.GL_FLOAT, false, 8, shape.getVertexBuffer());
        GLES20.glEnableVertexAttribArray(program.textureCoordLoc);
        GLES20.glVertexAttribPointer(program.textureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, shape.getTexCoordBuffer());
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(program.positionLoc);
        GLES20.glDisableVertexAttribArray(program.textureCoordLoc);
        GLES20.glBindTexture(program.target, 0);
        GLES20.glUseProgram(0);
    }
}
