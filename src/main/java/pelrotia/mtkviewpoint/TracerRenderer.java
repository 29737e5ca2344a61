/*
 * Draws the captured tracer segments with its own OpenGL 3.3 program into Viewpoint's render
 * target after weather. draw reads WorldRenderer's private static frame and irisDrawn fields by
 * reflection, fills one shared vertex buffer through TracerMesh and hands it to drawBuffer.
 * drawBuffer saves the GL state it touches, draws depth-tested, blended triangles and restores
 * that state in a finally block. The program, VAO and VBO are created on first use, and any error
 * sets a flag that stops all later drawing.
 */
package pelrotia.mtkviewpoint;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33;

import viewpoint.render.FrameContext;
import viewpoint.render.SceneData;
import viewpoint.render.WorldRenderer;

public final class TracerRenderer {
    /**
     * Room for LIMIT segments at six vertices of STRIDE floats, so one capture's segments always
     * fit.
     */
    private static final FloatBuffer vertices = BufferUtils.createFloatBuffer(TracerMesh.STRIDE * 6 * ProjectileBridge.LIMIT);
    /**
     * Looked up once and reused; read with get(null) because the fields are static.
     */
    private static Field frameField;
    private static Field irisField;
    /**
     * Stays 0 until init finishes, which drawBuffer uses to trigger init.
     */
    private static int program;
    private static int vao;
    private static int vbo;
    /**
     * Once set it is never cleared, so draw returns at once for the rest of the run; fail logs
     * only the first error.
     */
    private static volatile boolean failed;

    private TracerRenderer() {}

    public static void fail(Throwable error) {
        if (!failed) System.out.println("[MTKViewpointTurrets] 3D tracers disabled after render error: " + error);
        failed = true;
    }

    public static void draw(SceneData scene) {
        if (failed || scene == null) return;
        List<TracerMesh.Segment> segments = ProjectileBridge.segments(scene);
        if (segments.isEmpty()) return;
        try {
            if (frameField == null) {
                frameField = WorldRenderer.class.getDeclaredField("frame");
                frameField.setAccessible(true);
                irisField = WorldRenderer.class.getDeclaredField("irisDrawn");
                irisField.setAccessible(true);
            }
            // Skip tracers when Iris has drawn the world.
            if (irisField.getBoolean(null)) return;
            FrameContext frame = (FrameContext) frameField.get(null);
            // The view-projection must belong to the scene being drawn; another scene's frame is
            // skipped.
            if (frame == null || frame.scene != scene) return;

            // clear before filling and flip after, so the upload covers exactly the floats
            // written; count sums the vertices append returned.
            vertices.clear();
            int count = 0;
            for (TracerMesh.Segment segment : segments) {
                count += TracerMesh.append(vertices, segment, frame.viewProjection, frame.width, frame.height);
            }
            vertices.flip();
            if (count == 0) return;

            drawBuffer(vertices, count, frame.width, frame.height, true);
        } catch (Throwable error) {
            fail(error);
        }
    }

    /**
     * Every piece of state changed below is read first so the finally block can put it back;
     * bindFramebuffer chooses WorldRenderer's target, otherwise only the viewport is set.
     */
    static void drawBuffer(FloatBuffer data, int count, int width, int height, boolean bindFramebuffer) {
        int previousProgram = GL33.glGetInteger(GL33.GL_CURRENT_PROGRAM);
        int previousVao = GL33.glGetInteger(GL33.GL_VERTEX_ARRAY_BINDING);
        int previousBuffer = GL33.glGetInteger(GL33.GL_ARRAY_BUFFER_BINDING);
        int previousDrawFb = GL33.glGetInteger(GL33.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousReadFb = GL33.glGetInteger(GL33.GL_READ_FRAMEBUFFER_BINDING);
        int previousDepthFunc = GL33.glGetInteger(GL33.GL_DEPTH_FUNC);
        int[] previousViewport = new int[4];
        GL33.glGetIntegerv(GL33.GL_VIEWPORT, previousViewport);
        boolean depthTest = GL33.glIsEnabled(GL33.GL_DEPTH_TEST);
        boolean blend = GL33.glIsEnabled(GL33.GL_BLEND);
        boolean cull = GL33.glIsEnabled(GL33.GL_CULL_FACE);
        boolean scissor = GL33.glIsEnabled(GL33.GL_SCISSOR_TEST);
        boolean depthMask = GL33.glGetBoolean(GL33.GL_DEPTH_WRITEMASK);
        int previousSrcRgb = GL33.glGetInteger(GL33.GL_BLEND_SRC_RGB);
        int previousDstRgb = GL33.glGetInteger(GL33.GL_BLEND_DST_RGB);
        int previousSrcAlpha = GL33.glGetInteger(GL33.GL_BLEND_SRC_ALPHA);
        int previousDstAlpha = GL33.glGetInteger(GL33.GL_BLEND_DST_ALPHA);
        int previousEquationRgb = GL33.glGetInteger(GL33.GL_BLEND_EQUATION_RGB);
        int previousEquationAlpha = GL33.glGetInteger(GL33.GL_BLEND_EQUATION_ALPHA);
        try {
            if (program == 0) init();
            if (bindFramebuffer) WorldRenderer.bindTarget();
            else GL33.glViewport(0, 0, width, height);
            GL33.glUseProgram(program);
            GL33.glBindVertexArray(vao);
            GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vbo);
            // Re-uploads the vertices on every draw, from the buffer's position to its limit.
            GL33.glBufferData(GL33.GL_ARRAY_BUFFER, data, GL33.GL_STREAM_DRAW);
            // Depth test with LEQUAL but no depth writes: the world hides tracers, yet tracers
            // never hide each other or later geometry.
            GL33.glEnable(GL33.GL_DEPTH_TEST);
            GL33.glDepthFunc(GL33.GL_LEQUAL);
            GL33.glDepthMask(false);
            GL33.glDisable(GL33.GL_CULL_FACE);
            GL33.glDisable(GL33.GL_SCISSOR_TEST);
            GL33.glEnable(GL33.GL_BLEND);
            GL33.glBlendEquationSeparate(GL33.GL_FUNC_ADD, GL33.GL_FUNC_ADD);
            // Color uses ONE / ONE_MINUS_SRC_ALPHA, matching the shader's premultiplied output;
            // ZERO / ONE leaves destination alpha unchanged.
            GL33.glBlendFuncSeparate(GL33.GL_ONE, GL33.GL_ONE_MINUS_SRC_ALPHA, GL33.GL_ZERO, GL33.GL_ONE);
            GL33.glDrawArrays(GL33.GL_TRIANGLES, 0, count);
        } finally {
            // Runs even when init or drawing throws, so GL state is restored before the error
            // reaches draw.
            GL33.glUseProgram(previousProgram);
            GL33.glBindVertexArray(previousVao);
            GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, previousBuffer);
            GL33.glBlendEquationSeparate(previousEquationRgb, previousEquationAlpha);
            GL33.glBlendFuncSeparate(previousSrcRgb, previousDstRgb, previousSrcAlpha, previousDstAlpha);
            toggle(GL33.GL_BLEND, blend);
            toggle(GL33.GL_DEPTH_TEST, depthTest);
            toggle(GL33.GL_CULL_FACE, cull);
            toggle(GL33.GL_SCISSOR_TEST, scissor);
            GL33.glDepthFunc(previousDepthFunc);
            GL33.glDepthMask(depthMask);
            GL33.glBindFramebuffer(GL33.GL_DRAW_FRAMEBUFFER, previousDrawFb);
            GL33.glBindFramebuffer(GL33.GL_READ_FRAMEBUFFER, previousReadFb);
            GL33.glViewport(previousViewport[0], previousViewport[1], previousViewport[2], previousViewport[3]);
        }
    }

    private static void toggle(int capability, boolean enabled) {
        if (enabled) GL33.glEnable(capability); else GL33.glDisable(capability);
    }

    /**
     * The fragment shader fades alpha as |side| goes from 0.25 to 1 and over the first quarter
     * from the tail (along 0.125 gives 0.5), then scales rgb by 5 times that alpha.
     */
    private static void init() {
        int vs = shader(GL33.GL_VERTEX_SHADER,
                """
                #version 330 core
                layout(location=0) in vec4 clipPosition;
                layout(location=1) in vec2 uv;
                layout(location=2) in vec4 color;
                out vec2 texCoord;
                out vec4 tint;
                void main(){gl_Position=clipPosition; texCoord=uv; tint=color;}
                """);
        int fs;
        try {
            fs = shader(GL33.GL_FRAGMENT_SHADER,
                """
                #version 330 core
                in vec2 texCoord;
                in vec4 tint;
                out vec4 fragColor;
                void main(){
                    float edge=1.0-smoothstep(0.25,1.0,abs(texCoord.y));
                    float a=tint.a*edge*smoothstep(0.0,0.25,texCoord.x);
                    fragColor=vec4(tint.rgb*5.0*a,a);
                }
                """);
        } catch (RuntimeException error) {
            // The vertex shader has compiled, so it is deleted before the error goes on.
            GL33.glDeleteShader(vs);
            throw error;
        }
        // The shaders are deleted in every case; after a successful link they stay attached to the
        // program.
        int linked = GL33.glCreateProgram();
        try {
            GL33.glAttachShader(linked, vs);
            GL33.glAttachShader(linked, fs);
            GL33.glLinkProgram(linked);
            if (GL33.glGetProgrami(linked, GL33.GL_LINK_STATUS) == GL33.GL_FALSE) {
                throw new IllegalStateException(GL33.glGetProgramInfoLog(linked));
            }
        } catch (RuntimeException error) {
            GL33.glDeleteProgram(linked);
            throw error;
        } finally {
            GL33.glDeleteShader(vs);
            GL33.glDeleteShader(fs);
        }

        vao = GL33.glGenVertexArrays();
        vbo = GL33.glGenBuffers();
        GL33.glBindVertexArray(vao);
        GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vbo);
        // Stride is 40 bytes: position at offset 0, (along, side) at 16, color at 24, matching
        // TracerMesh.vertex.
        int bytes = TracerMesh.STRIDE * Float.BYTES;
        GL33.glEnableVertexAttribArray(0);
        GL33.glVertexAttribPointer(0, 4, GL33.GL_FLOAT, false, bytes, 0L);
        GL33.glEnableVertexAttribArray(1);
        GL33.glVertexAttribPointer(1, 2, GL33.GL_FLOAT, false, bytes, 4L * Float.BYTES);
        GL33.glEnableVertexAttribArray(2);
        GL33.glVertexAttribPointer(2, 4, GL33.GL_FLOAT, false, bytes, 6L * Float.BYTES);
        // Set last, so a non-zero program means the VAO and VBO exist as well.
        program = linked;
    }

    private static int shader(int type, String source) {
        int shader = GL33.glCreateShader(type);
        GL33.glShaderSource(shader, source);
        GL33.glCompileShader(shader);
        // A failed compile deletes the shader and throws with its info log.
        if (GL33.glGetShaderi(shader, GL33.GL_COMPILE_STATUS) == GL33.GL_FALSE) {
            String log = GL33.glGetShaderInfoLog(shader);
            GL33.glDeleteShader(shader);
            throw new IllegalStateException(log);
        }
        return shader;
    }
}
