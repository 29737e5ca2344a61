/*
 * Tests the draw advice in a real hidden 64-pixel OpenGL 3.3 core window opened once for the
 * class. Before each test the shared context gets the shared scene and an identity
 * view-projection, so scene coordinates are clip coordinates, and the window is cleared to black.
 * captureAndDraw binds one projectile, runs the snapshot and then the draw advice, and pixels are
 * read back. The unbound check comes before any bind, and the error test comes last.
 */
package pelrotia.mtkviewpoint;

import static org.junit.jupiter.api.Assertions.*;
import static pelrotia.mtkviewpoint.Host.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.stream.IntStream;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33;

import viewpoint.core.Frame;
import viewpoint.render.FrameContext;
import viewpoint.render.SceneData;
import viewpoint.render.WorldRenderer;

/**
 * The draw advice, in a real OpenGL 3.3 context, after Viewpoint's weather pass. The error
 * test runs last, since a tripped renderer stays off for the JVM.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DrawTest {
    private static final int SIZE = 64;
    private static final SceneData scene = new SceneData();
    /**
     * Static so the frame and context outlive test instances and the static setup can fill them.
     */
    private static final Frame frame = frame(scene);
    private static final FrameContext context = new FrameContext();
    private static long window;

    @BeforeAll
    static void open() {
        assertTrue(GLFW.glfwInit());
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        window = GLFW.glfwCreateWindow(SIZE, SIZE, "tracers", 0, 0);
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        // bindTarget sets the viewport from these, so draws cover the whole window.
        context.width = SIZE;
        context.height = SIZE;
    }

    @AfterAll
    static void close() {
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
    }

    @BeforeEach
    void clear() {
        // Resets what the scene-skipping and error tests change.
        context.scene = scene;
        context.viewProjection = new Matrix4f();
        WorldRenderer.frame = context;
        GL33.glClearColor(0, 0, 0, 1);
        GL33.glClear(GL33.GL_COLOR_BUFFER_BIT | GL33.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * Binds one projectile whose tracer crosses the middle of the window, captures and draws it.
     */
    private static void captureAndDraw() {
        // Travel 1.5 of 2 from x 1 toward x -1 puts the head at world x -0.5, scene x 0.5, with
        // the tail behind it toward scene x -1.
        assertTrue(ProjectileBridge.bind(tracker(table(1, table("distance", 2, "currentDistance", 1.5,
                "startX", 1, "startY", 0, "startHeight", 0, "endX", -1, "endY", 0, "endHeight", 0))),
                table(1, table("id", 1, "scale", 10))));
        RenderPatches.Snapshot.exit(frame);
        RenderPatches.Draw.exit(scene);
    }

    /**
     * glReadPixels counts rows from the bottom; masking turns signed bytes into 0 to 255.
     */
    private static int[] pixel(int x, int y) {
        ByteBuffer rgb = BufferUtils.createByteBuffer(4);
        GL33.glReadPixels(x, y, 1, 1, GL33.GL_RGBA, GL33.GL_UNSIGNED_BYTE, rgb);
        return new int[] {rgb.get(0) & 0xff, rgb.get(1) & 0xff, rgb.get(2) & 0xff};
    }

    @Test
    @Order(1)
    void nothingIsCapturedWhileUnbound() {
        RenderPatches.Snapshot.exit(frame);
        assertTrue(ProjectileBridge.segments(scene).isEmpty());
    }

    @Test
    @Order(2)
    void drawsTheTracerAfterWeather() {
        captureAndDraw();
        int[] middle = pixel(SIZE / 2, SIZE / 2);
        // The middle shows the near-white tracer, while a pixel near the bottom edge keeps the
        // clear colour.
        assertTrue(middle[0] > 240 && middle[1] > 240 && middle[2] > 100, Arrays.toString(middle));
        assertArrayEquals(new int[] {0, 0, 0}, pixel(SIZE / 2, 4));
    }

    @Test
    @Order(3)
    void drawRestoresTheGlState() {
        // Sets non-default state first, so restoring can be told apart from resetting; bindTarget
        // moves the framebuffer and viewport during the draw, yet the earlier values must come
        // back.
        int vao = GL33.glGenVertexArrays();
        GL33.glBindVertexArray(vao);
        GL33.glEnable(GL33.GL_CULL_FACE);
        GL33.glEnable(GL33.GL_SCISSOR_TEST);
        GL33.glDepthFunc(GL33.GL_GREATER);
        GL33.glBlendFuncSeparate(GL33.GL_SRC_ALPHA, GL33.GL_ONE_MINUS_SRC_ALPHA, GL33.GL_ONE, GL33.GL_ZERO);
        GL33.glBlendEquationSeparate(GL33.GL_FUNC_SUBTRACT, GL33.GL_MAX);
        GL33.glViewport(1, 2, 30, 40);
        captureAndDraw();
        int[] viewport = new int[4];
        GL33.glGetIntegerv(GL33.GL_VIEWPORT, viewport);
        assertArrayEquals(new int[] {1, 2, 30, 40}, viewport);
        assertArrayEquals(new int[] {0, vao, 0, 0, GL33.GL_GREATER, GL33.GL_SRC_ALPHA, GL33.GL_ONE_MINUS_SRC_ALPHA,
                        GL33.GL_ONE, GL33.GL_ZERO, GL33.GL_FUNC_SUBTRACT, GL33.GL_MAX},
                IntStream.of(GL33.GL_CURRENT_PROGRAM, GL33.GL_VERTEX_ARRAY_BINDING,
                        GL33.GL_ARRAY_BUFFER_BINDING, GL33.GL_DRAW_FRAMEBUFFER_BINDING, GL33.GL_DEPTH_FUNC,
                        GL33.GL_BLEND_SRC_RGB, GL33.GL_BLEND_DST_RGB, GL33.GL_BLEND_SRC_ALPHA, GL33.GL_BLEND_DST_ALPHA,
                        GL33.GL_BLEND_EQUATION_RGB, GL33.GL_BLEND_EQUATION_ALPHA).map(GL33::glGetInteger).toArray());
        // Cull and scissor stay on, blend and depth test stay off, and depth writes stay on.
        assertTrue(GL33.glIsEnabled(GL33.GL_CULL_FACE) && GL33.glIsEnabled(GL33.GL_SCISSOR_TEST));
        assertFalse(GL33.glIsEnabled(GL33.GL_BLEND) || GL33.glIsEnabled(GL33.GL_DEPTH_TEST));
        assertTrue(GL33.glGetBoolean(GL33.GL_DEPTH_WRITEMASK));
        // Undoes this test's state so later tests draw over the whole window again.
        GL33.glDisable(GL33.GL_CULL_FACE);
        GL33.glDisable(GL33.GL_SCISSOR_TEST);
        GL33.glViewport(0, 0, SIZE, SIZE);
    }

    @Test
    @Order(4)
    void drawSkipsIrisWorldsAndOtherScenes() {
        // With irisDrawn set the draw does nothing, and a draw for a scene other than the
        // context's is skipped, so the middle stays black.
        WorldRenderer.irisDrawn = true;
        captureAndDraw();
        WorldRenderer.irisDrawn = false;
        context.scene = new SceneData();
        RenderPatches.Draw.exit(scene);
        assertArrayEquals(new int[] {0, 0, 0}, pixel(SIZE / 2, SIZE / 2));
    }

    @Test
    @Order(5)
    void firstErrorIsLoggedOnceThenTracersStayOff() {
        // A null view-projection makes the draw fail; that first failure is logged, and afterwards
        // even a capture of a scene-less frame logs nothing and nothing is drawn.
        context.viewProjection = null;
        String log = stdout(DrawTest::captureAndDraw);
        assertTrue(log.startsWith("[MTKViewpointTurrets] 3D tracers disabled after render error"), log);
        context.viewProjection = new Matrix4f();
        assertEquals("", stdout(() -> {
            RenderPatches.Snapshot.exit(new Frame());
            captureAndDraw();
        }));
        assertArrayEquals(new int[] {0, 0, 0}, pixel(SIZE / 2, SIZE / 2));
    }
}
