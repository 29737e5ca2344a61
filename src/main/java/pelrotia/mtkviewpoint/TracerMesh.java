/*
 * Builds one screen-facing quad per tracer segment as two triangles written directly in clip
 * space. append moves both ends into clip space, trims an end that lies behind the near plane,
 * then widens the line perpendicular to its screen direction by a fixed pixel half-width and
 * writes six vertices of STRIDE floats each.
 */
package pelrotia.mtkviewpoint;

import java.nio.FloatBuffer;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class TracerMesh {
    /**
     * 4 clip-position floats, 2 for (along, side) and 4 for color; must match the attribute layout
     * in TracerRenderer.init.
     */
    public static final int STRIDE = 10;
    public record Segment(float hx, float hy, float hz,
                          float tx, float ty, float tz,
                          float r, float g, float b, float alpha) {}
    private TracerMesh() {}

    /**
     * Returns 6 vertices written, or 0 for an empty viewport, too little buffer room, non-finite
     * points, both ends behind the near plane or a w too close to zero.
     */
    public static int append(FloatBuffer out, Segment s, Matrix4f clip, int width, int height) {
        if (width <= 0 || height <= 0 || out.remaining() < STRIDE * 6) return 0;
        Vector4f head = clip.transform(new Vector4f(s.hx, s.hy, s.hz, 1));
        Vector4f tail = clip.transform(new Vector4f(s.tx, s.ty, s.tz, 1));
        if (!head.isFinite() || !tail.isFinite()) return 0;
        // z + w ≤ 0 puts a point behind the near plane; such an end is lerped toward the other to
        // a fraction just past the crossing, t = −near / (nearOther − near) plus a small epsilon.
        float nearHead = head.z + head.w;
        float nearTail = tail.z + tail.w;
        if (nearHead <= 0 && nearTail <= 0) return 0;
        if (nearHead <= 0) head.lerp(tail, (-nearHead + 1.0E-5f) / (nearTail - nearHead));
        else if (nearTail <= 0) tail.lerp(head, (-nearTail + 1.0E-5f) / (nearHead - nearTail));
        if (head.w <= 1.0E-6f || tail.w <= 1.0E-6f) return 0;

        // Screen-scaled difference of the projected ends, used only for direction and the
        // degenerate-length test.
        float screenX = (head.x / head.w - tail.x / tail.w) * width;
        float screenY = (head.y / head.w - tail.y / tail.w) * height;
        float screenLength = (float) Math.hypot(screenX, screenY);
        // Segments under one unit on screen get their tail shifted left and a horizontal
        // direction, so a tiny quad still shows.
        if (screenLength < 1.0f) {
            tail.x -= 4.0f / width * tail.w;
            screenX = 4.0f;
            screenY = 0.0f;
            screenLength = 4.0f;
        }
        float normalX = -screenY / screenLength;
        float normalY = screenX / screenLength;
        float halfWidth = 2.5f;
        // Perpendicular offset in normalized units; vertex multiplies it by w so the width stays
        // fixed on screen after the perspective divide.
        float offsetX = normalX * halfWidth / width;
        float offsetY = normalY * halfWidth / height;

        // Triangles (tail−, head−, head+) and (tail−, head+, tail+); along is 0 at the tail and 1
        // at the head, side ±1 drives the edge fade in the fragment shader.
        vertex(out, tail, offsetX, offsetY, -1, 0, s);
        vertex(out, head, offsetX, offsetY, -1, 1, s);
        vertex(out, head, offsetX, offsetY, 1, 1, s);
        vertex(out, tail, offsetX, offsetY, -1, 0, s);
        vertex(out, head, offsetX, offsetY, 1, 1, s);
        vertex(out, tail, offsetX, offsetY, 1, 0, s);
        return 6;
    }

    private static void vertex(FloatBuffer out, Vector4f clip, float ox, float oy, float side, float along, Segment s) {
        out.put(clip.x + ox * side * clip.w)
                .put(clip.y + oy * side * clip.w)
                .put(clip.z)
                .put(clip.w);
        out.put(along).put(side).put(s.r).put(s.g).put(s.b).put(s.alpha);
    }
}
