/*
 * Runs the mod's entry point, then plays the host around it. It sets the camera switches and
 * prints what the camera bridge reports, builds three projectile tables with their visuals,
 * registers a matching pre-UI-draw callback and binds the tracker closure. It then opens an OpenGL
 * 3.3 core window and points one scene at both the frame and the render context. For four seconds
 * each pass advances every projectile, runs the snapshot advice on the frame, clears, and runs the
 * draw advice on the scene, so each drawn frame uses the segments captured just before it.
 */
import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33;

import pelrotia.mtkviewpoint.CameraBridge;
import pelrotia.mtkviewpoint.Main;
import pelrotia.mtkviewpoint.ProjectileBridge;
import pelrotia.mtkviewpoint.RenderPatches;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;
import se.krka.kahlua.vm.UpValue;

import viewpoint.core.Frame;
import viewpoint.core.View;
import viewpoint.input.FreeCam;
import viewpoint.input.Look;
import viewpoint.render.FrameContext;
import viewpoint.render.SceneData;
import viewpoint.render.WorldRenderer;

import zombie.Lua.LuaEventManager;

/**
 * Plays the host once: ZombieBuddy loads the mod, Lua asks for the camera and binds MTK's
 * projectile tables, and Viewpoint captures and draws a few seconds of frames in a window.
 */
public final class Example {
    private Example() {}

    public static void main(String[] args) {
        Main.main(args);

        // With the view on, the mouse captured and the free camera off, the camera bridge reports
        // a heading; a yaw of -π/2 radians reads as 270 degrees.
        View.enabled = true;
        Look.captured = true;
        FreeCam.active = false;
        Look.yaw = (float) (-Math.PI / 2);
        System.out.println("camera: enabled=" + CameraBridge.enabled() + " captured=" + CameraBridge.captured()
                + " heading=" + CameraBridge.heading());

        // MTK's tables: projectiles by id, and the active visuals that point at them.
        KahluaTable projectiles = new KahluaTable();
        KahluaTable active = new KahluaTable();
        // Ids 1 to 3 give travels 5, 10 and 15 of 20, with startY 198, 200, 202 and endY 202, 200,
        // 198, so all three paths cross world (100, 200) halfway along.
        for (int id = 1; id <= 3; id++) {
            KahluaTable projectile = new KahluaTable();
            projectile.rawset("distance", 20);
            projectile.rawset("currentDistance", id * 5);
            projectile.rawset("startX", 110);
            projectile.rawset("startY", 200 + (id - 2) * 2);
            projectile.rawset("startHeight", 0.5);
            projectile.rawset("endX", 90);
            projectile.rawset("endY", 200 - (id - 2) * 2);
            projectile.rawset("endHeight", 0.2 * id);
            projectiles.rawset(id, projectile);
            // Colours run (1, 0.3, 0.1), (1, 0.6, 0.1), (1, 0.9, 0.1) and scales 0.5, 1.0, 1.5;
            // each visual's id points at the projectile stored under the same key.
            KahluaTable colour = new KahluaTable();
            colour.rawset(1, 1.0);
            colour.rawset(2, 0.3 * id);
            colour.rawset(3, 0.1);
            KahluaTable visual = new KahluaTable();
            visual.rawset("id", id);
            visual.rawset("scale", 0.5 * id);
            visual.rawset("color", colour);
            active.rawset(id, visual);
        }
        // The shape bind accepts: two parameters, these four constants and one upvalue holding the
        // id-to-projectile table.
        LuaClosure tracker = new LuaClosure(new Prototype(2, "id", "list", "table", "remove"), new UpValue(projectiles));
        // legacyRenderer looks for a pre-UI-draw callback with these constants; a second such
        // callback would make it return null.
        LuaEventManager.add("OnPreUIDraw", new LuaClosure(
                new Prototype(0, "renderline", "VisualProjectilePC", "currentDistance", "startHeight", "isCovered")));
        System.out.println("legacyRenderer found: " + (ProjectileBridge.legacyRenderer() != null));
        System.out.println("bind: " + ProjectileBridge.bind(tracker, active));

        GLFW.glfwInit();
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long window = GLFW.glfwCreateWindow(800, 600, "MTK Viewpoint tracers", 0, 0);
        GLFW.glfwMakeContextCurrent(window);
        GLFW.glfwSwapInterval(1);
        GL.createCapabilities();

        // Scene space: world X and Y negated, less the origin, so the paths run across the view.
        SceneData scene = new SceneData();
        // Scene x is -worldX - originX and scene z is -worldY - originZ, so the crossing point
        // (100, 200) lands at the scene origin and each path runs from scene x -10 to 10.
        scene.originX = -100;
        scene.originZ = -200;
        Frame frame = new Frame();
        frame.scene = scene;
        FrameContext context = new FrameContext();
        context.scene = scene;
        context.width = 800;
        context.height = 600;
        context.viewProjection = new Matrix4f().perspective((float) Math.toRadians(60), 800f / 600f, 0.1f, 100f)
                .lookAt(0, 6, 16, 0, 1, 0, 0, 1, 0);
        // bindTarget sizes the viewport from this context's width and height.
        WorldRenderer.frame = context;

        // Four seconds of frames; projectiles fly 12 units a second and start over at the end.
        long start = System.nanoTime();
        for (long last = start, now; (now = System.nanoTime()) - start < 4_000_000_000L
                && !GLFW.glfwWindowShouldClose(window); last = now) {
            for (int id = 1; id <= 3; id++) {
                KahluaTable projectile = (KahluaTable) projectiles.rawget(id);
                // Stored numbers come back as doubles; nanoseconds times 12e-9 is 12 units a
                // second, so a 16.7 ms frame adds about 0.2.
                double travel = (Double) projectile.rawget("currentDistance") + (now - last) * 12e-9;
                // Wraps to 0.1 rather than 0, because the capture skips a projectile whose travel
                // is 0 or equals its distance.
                projectile.rawset("currentDistance", travel < 20 ? travel : 0.1);
            }
            RenderPatches.Snapshot.exit(frame);
            GL33.glClearColor(0.05f, 0.06f, 0.1f, 1);
            GL33.glClear(GL33.GL_COLOR_BUFFER_BIT | GL33.GL_DEPTH_BUFFER_BIT);
            RenderPatches.Draw.exit(scene);
            GLFW.glfwSwapBuffers(window);
            GLFW.glfwPollEvents();
        }
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
    }
}
