/*
 * Checks how append turns one segment into six vertices, two triangles of STRIDE floats each,
 * given a view-projection and viewport size, and returns how many it wrote. With the identity
 * matrix the inputs are already clip space, with w 1.
 */
package pelrotia.mtkviewpoint;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.FloatBuffer;
import java.util.Arrays;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/**
 * How a segment becomes a screen-facing quad in clip space.
 */
class TracerMeshTest {
    /**
     * Room for exactly one quad.
     */
    private final FloatBuffer out = FloatBuffer.allocate(TracerMesh.STRIDE * 6);
    private final Matrix4f identity = new Matrix4f();

    private static TracerMesh.Segment segment(float hx, float hz, float tx, float tz) {
        return new TracerMesh.Segment(hx, 0, hz, tx, 0, tz, 0.1f, 0.2f, 0.3f, 0.4f);
    }

    private float at(int vertex, int field) {
        return out.get(vertex * TracerMesh.STRIDE + field);
    }

    @Test
    void appendWritesSixVerticesAsStrideSays() {
        assertEquals(6, TracerMesh.append(out, segment(0.5f, 0, -0.5f, 0), identity, 100, 100));
        assertEquals(out.capacity(), out.position());
        // A horizontal segment widens by 2.5 / height on each side; along, side, then the colour.
        assertArrayEquals(new float[] {-0.5f, -0.025f, 0, 1, 0, -1, 0.1f, 0.2f, 0.3f, 0.4f},
                Arrays.copyOf(out.array(), TracerMesh.STRIDE), 1e-6f);
        // Along is 0 at the tail and 1 at the head and side is -1 or 1, with both triangles
        // sharing corners (0, -1) and (1, 1).
        float[][] corners = {{0, -1}, {1, -1}, {1, 1}, {0, -1}, {1, 1}, {0, 1}};
        for (int v = 0; v < 6; v++) assertArrayEquals(corners[v], new float[] {at(v, 4), at(v, 5)});
    }

    @Test
    void appendSkipsWithoutWriting() {
        // Both ends have z below -w, so nothing is visible; a zero viewport width also skips.
        assertEquals(0, TracerMesh.append(out, segment(0.5f, -2, -0.5f, -3), identity, 100, 100));
        assertEquals(0, TracerMesh.append(out, segment(0.5f, 0, -0.5f, 0), identity, 0, 100));
        assertEquals(0, out.position());
        // From position 1 only 59 floats remain, one short of a quad, so nothing is written.
        assertEquals(0, TracerMesh.append(out.position(1), segment(0.5f, 0, -0.5f, 0), identity, 100, 100));
        assertEquals(1, out.position());
    }

    @Test
    void endBehindTheNearPlaneIsSlidOntoIt() {
        // The head lies behind the near plane, so vertex 1 ends with z + w at 0 while the tail
        // keeps z 0; swapping the ends moves the slide to vertex 0.
        assertEquals(6, TracerMesh.append(out, segment(0.5f, -3, -0.5f, 0), identity, 100, 100));
        assertEquals(0, at(1, 2) + at(1, 3), 1e-4f);
        assertEquals(0, at(0, 2) + at(0, 3) - 1, 1e-6f);
        out.clear();
        assertEquals(6, TracerMesh.append(out, segment(-0.5f, 0, 0.5f, -3), identity, 100, 100));
        assertEquals(0, at(0, 2) + at(0, 3), 1e-4f);
    }

    @Test
    void shortSegmentIsWidenedToAFixedLength() {
        // A zero-length segment at x 0.2 keeps its head and gets its tail pulled back to 0.16.
        assertEquals(6, TracerMesh.append(out, segment(0.2f, 0, 0.2f, 0), identity, 100, 100));
        assertEquals(0.16f, at(0, 0), 1e-6f);
        assertEquals(0.2f, at(1, 0), 1e-6f);
        assertEquals(-0.025f, at(0, 1), 1e-6f);
    }
}
