/*
 * Turns the Lua tables of an existing projectile renderer into 3D tracer segments, one list per
 * scene. legacyRenderer finds the renderer closure among OnPreUIDraw callbacks, and bind takes the
 * projectile table from its single upvalue plus a list of active visuals. capture runs once per
 * captured frame: it walks the visuals, looks up each projectile by id, places a head and tail
 * point along the projectile's start-to-end path, converts both to scene-local coordinates and
 * stores an immutable list under the frame's scene. segments hands that list to the renderer;
 * until bind succeeds, capture only removes entries.
 */
package pelrotia.mtkviewpoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import me.zed_0xff.zombie_buddy.Exposer;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaClosure;

import viewpoint.core.Frame;
import viewpoint.render.SceneData;

import zombie.Lua.Event;
import zombie.Lua.LuaEventManager;

@Exposer.LuaClass(name = "MTKViewpointProjectiles")
public final class ProjectileBridge {
    /**
     * Caps how many visuals one capture reads; TracerRenderer sizes its vertex buffer from this at
     * six vertices per segment.
     */
    static final int LIMIT = 256;
    /**
     * Multiplier on world height in local(), applied before the relief floor is added.
     */
    static final double LEVEL = 2.4494895935058594;
    /**
     * Projectile tables keyed by id, read for distance and start/end fields; replaced only by a
     * successful bind.
     */
    private static KahluaTable physics;
    /**
     * 1-based list of visual entries carrying id, scale and color.
     */
    private static KahluaTable visuals;
    /**
     * Weak keys let a scene that is no longer referenced elsewhere drop out; the synchronized
     * wrapper makes each single get, put or remove atomic.
     */
    private static final Map<SceneData, List<TracerMesh.Segment>> frames =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ProjectileBridge() {}

    /**
     * Matches callbacks whose constant pool holds all five strings; a second match returns null,
     * so an ambiguous result is never used.
     */
    public static LuaClosure legacyRenderer() {
        ArrayList<Event> events = new ArrayList<>();
        LuaEventManager.getEvents(events, new HashMap<>());
        LuaClosure found = null;
        for (Event event : events) {
            if (!"OnPreUIDraw".equals(event.name)) continue;
            for (LuaClosure callback : event.callbacks) {
                if (Arrays.asList(callback.prototype.constants)
                        .containsAll(List.of("renderline", "VisualProjectilePC", "currentDistance", "startHeight", "isCovered"))) {
                    if (found != null) return null;
                    found = callback;
                }
            }
        }
        return found;
    }

    /**
     * Any failed check returns false and leaves the earlier binding as it was; success swaps both
     * tables and clears cached segments built from the old ones.
     */
    public static boolean bind(Object renderer, KahluaTable active) {
        if (!(renderer instanceof LuaClosure closure) || closure.prototype.numParams != 2 || closure.upvalues.length != 1
                || !Arrays.asList(closure.prototype.constants).containsAll(List.of("id", "list", "table", "remove"))
                || closure.upvalues[0] == null || !(closure.upvalues[0].getValue() instanceof KahluaTable table)
                || active == null) return false;
        physics = table;
        visuals = active;
        frames.clear();
        return true;
    }

    public static void capture(Frame frame) {
        if (frame == null) return;
        // Unbound: drop this scene's entry so stale tracers are not drawn.
        if (physics == null || visuals == null) {
            frames.remove(frame.scene);
            return;
        }

        ArrayList<TracerMesh.Segment> segments = new ArrayList<>();
        // Entries past LIMIT are ignored.
        int count = Math.min(visuals.len(), LIMIT);
        for (int i = 1; i <= count; i++) {
            // Skips non-table entries and visuals whose id has no projectile table.
            if (!(visuals.rawget(i) instanceof KahluaTable visual)) continue;
            Object id = visual.rawget("id");
            if (!(physics.rawget(id) instanceof KahluaTable projectile)) continue;

            double distance = num(projectile, "distance");
            double currentDistance = num(projectile, "currentDistance");
            double startX = num(projectile, "startX");
            double startY = num(projectile, "startY");
            double startZ = num(projectile, "startHeight");
            double endX = num(projectile, "endX");
            double endY = num(projectile, "endY");
            double endZ = num(projectile, "endHeight");
            // num yields NaN for missing fields, so incomplete projectiles are dropped, as are
            // ones not strictly in flight (0 < currentDistance < distance).
            if (!finite(distance, currentDistance, startX, startY, startZ, endX, endY, endZ)
                    || distance <= 0.0 || currentDistance <= 0.0 || currentDistance >= distance) continue;

            double scale = num(visual, "scale");
            if (!Double.isFinite(scale)) scale = 0.1;
            // Tail is distance × max(0.1, scale) × 0.08, clamped to [0.45, 2.5]: distance 20,
            // scale 0.5 gives 0.8; with no scale, 0.1 gives 0.16, raised to 0.45.
            double tailLength = Math.max(0.45, Math.min(2.5, distance * Math.max(0.1, scale) * 0.08));
            // Fractions of the path for the head and tail ends: distance 20, currentDistance 10,
            // tail 0.8 give front 0.5, back 0.46; back floors at 0 near the start.
            double front = Math.min(1.0, currentDistance / distance);
            double back = Math.max(0.0, (currentDistance - tailLength) / distance);
            double x1 = startX + (endX - startX) * front;
            double y1 = startY + (endY - startY) * front;
            double z1 = startZ + (endZ - startZ) * front;
            double x0 = startX + (endX - startX) * back;
            double y0 = startY + (endY - startY) * back;
            double z0 = startZ + (endZ - startZ) * back;

            float[] head = local(frame.scene, x1, y1, z1);
            float[] tail = local(frame.scene, x0, y0, z0);
            // Missing color channels fall back to 1.0, 0.72 and 0.14; alpha is always 1.
            KahluaTable colour = visual.rawget("color") instanceof KahluaTable t ? t : null;
            segments.add(new TracerMesh.Segment(
                    head[0], head[1], head[2], tail[0], tail[1], tail[2],
                    color(colour, 1, 1.0f), color(colour, 2, 0.72f), color(colour, 3, 0.14f), 1.0f));
        }
        // Stores an immutable snapshot, replacing this scene's earlier list; an empty list is
        // stored too.
        frames.put(frame.scene, List.copyOf(segments));
    }

    static List<TracerMesh.Segment> segments(SceneData scene) {
        // Unknown scenes get an empty list, which draw treats as nothing to do.
        return frames.getOrDefault(scene, List.of());
    }

    static float[] local(SceneData scene, double worldX, double worldY, double worldZ) {
        // Local x is −worldX − originX, y is worldZ × LEVEL + floor − originY, z is −worldY −
        // originZ; with no relief the floor is 0, so world (10, 5, 1) at origin 0 maps to (−10,
        // LEVEL, −5).
        double floor = scene.relief == null ? 0.0 : scene.relief.scene(worldX, worldY);
        return new float[] {
                (float) (-worldX - scene.originX),
                (float) (worldZ * LEVEL + floor - scene.originY),
                (float) (-worldY - scene.originZ)
        };
    }

    private static double num(KahluaTable table, String key) {
        // NaN stands for missing or non-numeric values and is rejected by finite().
        return table.rawget(key) instanceof Number value ? value.doubleValue() : Double.NaN;
    }

    private static float color(KahluaTable colour, int index, float fallback) {
        // Null table, non-number or non-finite values use the fallback; others are clamped to [0,
        // 1].
        if (colour == null || !(colour.rawget(index) instanceof Number number)) return fallback;
        float value = number.floatValue();
        return Float.isFinite(value) ? Math.max(0.0f, Math.min(1.0f, value)) : fallback;
    }

    private static boolean finite(double... values) {
        for (double value : values) if (!Double.isFinite(value)) return false;
        return true;
    }
}
