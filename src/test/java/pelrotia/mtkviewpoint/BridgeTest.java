/*
 * Tests the Java side the mod gives Lua: the load banner, camera state and heading, finding the
 * legacy pre-UI-draw renderer, binding the tracker, and capturing projectiles as scene-space
 * segments. Host helpers build the tables, the tracker closure and a frame tied to this instance's
 * scene. capture runs the snapshot advice and then reads back what it stored for that scene. The
 * camera switches and the bridge's binding are static and outlive a test, so each test sets the
 * switches or binds anew before it checks.
 */
package pelrotia.mtkviewpoint;

import static org.junit.jupiter.api.Assertions.*;
import static pelrotia.mtkviewpoint.Host.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;
import se.krka.kahlua.vm.UpValue;

import viewpoint.core.Frame;
import viewpoint.core.View;
import viewpoint.input.FreeCam;
import viewpoint.input.Look;
import viewpoint.render.SceneData;

import zombie.Lua.LuaEventManager;

/**
 * The banner, the camera and projectile calls from Lua, and the capture advice.
 */
class BridgeTest {
    private static final float LEVEL = (float) ProjectileBridge.LEVEL;
    private final SceneData scene = new SceneData();
    private final Frame frame = frame(scene);

    /**
     * The snapshot must run first; segments returns what the last capture stored for this scene.
     */
    private List<TracerMesh.Segment> capture() {
        RenderPatches.Snapshot.exit(frame);
        return ProjectileBridge.segments(scene);
    }

    /**
     * Flattens head, tail, colour and alpha in the order the expected arrays use.
     */
    private static float[] floats(TracerMesh.Segment s) {
        return new float[] {s.hx(), s.hy(), s.hz(), s.tx(), s.ty(), s.tz(), s.r(), s.g(), s.b(), s.alpha()};
    }

    @Test
    void mainPrintsTheLoadBanner() {
        assertTrue(stdout(() -> Main.main(new String[0])).startsWith("[MTKViewpointTurrets] 0.2.0"));
    }

    @Test
    void cameraGivesStateAndHeadingInDegrees() {
        View.enabled = true;
        Look.captured = true;
        FreeCam.active = false;
        Look.yaw = (float) (-Math.PI / 2);
        assertTrue(CameraBridge.enabled());
        assertTrue(CameraBridge.captured());
        assertEquals(270.0, CameraBridge.heading(), 1e-4);
    }

    /**
     * Each step breaks one condition in turn: a NaN yaw, the free camera, a released mouse, then
     * the view switched off, which also makes captured false.
     */
    @Test
    void headingIsNullUnlessCapturedWithAFiniteYaw() {
        View.enabled = true;
        Look.captured = true;
        FreeCam.active = false;
        Look.yaw = Float.NaN;
        assertNull(CameraBridge.heading());
        Look.yaw = 1;
        FreeCam.active = true;
        assertNull(CameraBridge.heading());
        FreeCam.active = false;
        Look.captured = false;
        assertNull(CameraBridge.heading());
        Look.captured = true;
        View.enabled = false;
        assertFalse(CameraBridge.captured());
        assertNull(CameraBridge.heading());
    }

    /**
     * Only pre-UI-draw callbacks with every constant count: the OnTick copy and the partial match
     * are ignored, and two full matches give null.
     */
    @Test
    void legacyRendererIsTheOneMatchingOnPreUIDrawCallback() {
        Prototype renderer = new Prototype(0, "renderline", "VisualProjectilePC", "currentDistance", "startHeight", "isCovered");
        LuaClosure mtk = new LuaClosure(renderer);
        LuaEventManager.add("OnTick", new LuaClosure(renderer));
        LuaEventManager.add("OnPreUIDraw", new LuaClosure(new Prototype(0, "renderline", "isCovered")));
        LuaEventManager.add("OnPreUIDraw", mtk);
        assertSame(mtk, ProjectileBridge.legacyRenderer());
        LuaEventManager.add("OnPreUIDraw", new LuaClosure(renderer));
        assertNull(ProjectileBridge.legacyRenderer());
    }

    /**
     * line(10, 5) puts the head at world x 5, scene x -5; a second bind replaces the table and
     * empties the stored segments until the next capture.
     */
    @Test
    void bindTakesTheUpvalueTableAndDropsCachedSegments() {
        assertTrue(ProjectileBridge.bind(tracker(table(1, line(10, 5))), table(1, table("id", 1))));
        assertEquals(-5, capture().get(0).hx());
        assertTrue(ProjectileBridge.bind(tracker(table(1, line(10, 2))), table(1, table("id", 1))));
        assertTrue(ProjectileBridge.segments(scene).isEmpty());
        assertEquals(-2, capture().get(0).hx());
    }

    /**
     * Refused in turn: not a closure, one parameter, two upvalues, a missing constant, a null
     * upvalue, a non-table upvalue and a null active list; the first binding still captures at -5.
     */
    @Test
    void bindRefusesOtherShapesAndKeepsTheOldBinding() {
        KahluaTable active = table(1, table("id", 1));
        assertTrue(ProjectileBridge.bind(tracker(table(1, line(10, 5))), active));
        UpValue other = new UpValue(table(1, line(10, 2)));
        assertFalse(ProjectileBridge.bind("renderer", active));
        assertFalse(ProjectileBridge.bind(new LuaClosure(new Prototype(1, "id", "list", "table", "remove"), other), active));
        assertFalse(ProjectileBridge.bind(new LuaClosure(TRACKER, other, other), active));
        assertFalse(ProjectileBridge.bind(new LuaClosure(new Prototype(2, "id", "list", "table"), other), active));
        assertFalse(ProjectileBridge.bind(new LuaClosure(TRACKER, (UpValue) null), active));
        assertFalse(ProjectileBridge.bind(tracker("not a table"), active));
        assertFalse(ProjectileBridge.bind(new LuaClosure(TRACKER, other), null));
        assertEquals(-5, capture().get(0).hx());
    }

    @Test
    void snapshotCapturesHeadAndTailInSceneSpace() {
        KahluaTable projectile = table("distance", 20, "currentDistance", 10, "startX", 10, "startY", 20,
                "startHeight", 1, "endX", 30, "endY", 40, "endHeight", 1);
        // The visual's id 7.0 finds key 7 because table numbers are stored as doubles.
        assertTrue(ProjectileBridge.bind(tracker(table(7, projectile)), table(1, table("id", 7.0))));
        scene.relief = (x, y) -> x * 0.1;
        // Travel 10 of 20 puts the head at world (20, 30), giving scene x -20 - 1 = -21 and z -30
        // - 3 = -33; with no colour the defaults (1, 0.72, 0.14) and alpha 1 apply.
        scene.originX = 1;
        scene.originY = 2;
        scene.originZ = 3;
        // Tail 0.45 behind the head at world (20, 30); the floor there is a tenth of world X.
        assertArrayEquals(new float[] {-21, LEVEL, -33, -20.55f, LEVEL - 0.045f, -32.55f, 1, 0.72f, 0.14f, 1},
                floats(capture().get(0)), 1e-4f);
    }

    @Test
    void tailIsClampedAndNeverBehindTheStart() {
        // The first tail sits 2.5 behind a head at 50, scene x -47.5; a head at 0.2 would put the
        // tail behind the start, so it stops at scene x 0.
        ProjectileBridge.bind(tracker(table(1, line(100, 50), 2, line(100, 0.2))),
                table(1, table("id", 1, "scale", 1), 2, table("id", 2)));
        List<TracerMesh.Segment> segments = capture();
        assertEquals(-47.5f, segments.get(0).tx(), 1e-4f);
        assertEquals(0, segments.get(1).tx(), 1e-6f);
    }

    @Test
    void colourIsClampedWithFallbacks() {
        // (-1, NaN, 2) becomes (0, 0.72, 1): out-of-range values clamp and NaN takes the default
        // green; the second visual, with no colour, takes every default.
        ProjectileBridge.bind(tracker(table(1, line(10, 5))),
                table(1, table("id", 1, "color", table(1, -1, 2, Double.NaN, 3, 2)), 2, table("id", 1)));
        List<TracerMesh.Segment> segments = capture();
        assertArrayEquals(new float[] {0, 0.72f, 1}, Arrays.copyOfRange(floats(segments.get(0)), 6, 9));
        assertArrayEquals(new float[] {1, 0.72f, 0.14f}, Arrays.copyOfRange(floats(segments.get(1)), 6, 9));
    }

    @Test
    void captureSkipsUnusableProjectilesAndStopsAtLimit() {
        KahluaTable missing = line(10, 5);
        missing.rawset("endY", null);
        KahluaTable text = line(10, 5);
        text.rawset("startX", "0");
        KahluaTable byId = table(1, missing, 2, text, 3, line(10, 0), 4, line(10, 10), 5, line(10, 5));
        KahluaTable active = table(1, "not a table", 2, table("id", 99));
        // Of the seven active entries only the last survives: a string, unknown id 99, a missing
        // endY, a string startX, travel 0, travel equal to distance, then travel 5.
        for (int id = 1; id <= 5; id++) active.rawset(id + 2, table("id", id));
        ProjectileBridge.bind(tracker(byId), active);
        assertEquals(1, capture().size());
        // Every entry from 8 on points at id 5, but only LIMIT entries are examined: one good
        // among the first seven plus LIMIT - 7 more gives LIMIT - 6.
        for (int i = 8; i <= ProjectileBridge.LIMIT + 8; i++) active.rawset(i, table("id", 5));
        assertEquals(ProjectileBridge.LIMIT - 6, capture().size());
    }

    @Test
    void captureErrorDisablesTracers() {
        ProjectileBridge.bind(tracker(table(1, line(10, 5))), table(1, table("id", 1)));
        // A frame with no scene makes the capture hit a NullPointerException, which is logged
        // rather than thrown.
        String log = stdout(() -> RenderPatches.Snapshot.exit(new Frame()));
        assertTrue(log.contains("3D tracers disabled after render error: java.lang.NullPointerException"));
    }
}
