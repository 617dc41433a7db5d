package sg.zennetra.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Vertex and texture coordinates of a quad drawn as a 4-vertex triangle strip (2 floats each).
 */
public class ShapeDrawer {

    public enum ShapeType {
        /** Unit quad centred on the origin, scaled and placed by GlRenderer. */
        RECTANGLE,
        /** The whole clip space (-1..1), for full-frame filter passes. */
        FULL_RECTANGLE
    }

    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    private static final float[] FLIPPED_TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private final FloatBuffer vertexBuffer;
    private final FloatBuffer texCoordBuffer = floatBuffer(TEX_COORDS);

    public ShapeDrawer(ShapeType type) {
        float h = type == ShapeType.RECTANGLE ? 0.5f : 1f;
        vertexBuffer = floatBuffer(new float[]{-h, -h, h, -h, -h, h, h, h});
    }

    /** With true the texture is mirrored top to bottom (t becomes 1 - t). */
    public void setFlip(boolean flip) {
        texCoordBuffer.clear();
        texCoordBuffer.put(flip ? FLIPPED_TEX_COORDS : TEX_COORDS).position(0);
    }

    public FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    public FloatBuffer getTexCoordBuffer() {
        return texCoordBuffer;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
