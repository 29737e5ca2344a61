/*
 * Exposes to Lua, as MTKViewpointCamera, read-only checks of whether the Viewpoint camera is on
 * and has the look captured outside free cam, plus the current look heading in degrees.
 */
package pelrotia.mtkviewpoint;

import me.zed_0xff.zombie_buddy.Exposer;

import viewpoint.core.View;
import viewpoint.input.FreeCam;
import viewpoint.input.Look;

@Exposer.LuaClass(name = "MTKViewpointCamera")
public final class CameraBridge {
    private CameraBridge() {}

    public static boolean enabled() {
        return View.enabled;
    }

    public static boolean captured() {
        return View.enabled && Look.captured && !FreeCam.active;
    }

    public static Double heading() {
        float radians = Look.yaw;
        if (!captured() || !Float.isFinite(radians)) return null;
        // Java's % keeps the dividend's sign, so adding 360 and taking % again maps into [0, 360):
        // yaw −π/2 gives −90, then 270, then 270.
        return (Math.toDegrees(radians) % 360.0 + 360.0) % 360.0;
    }
}
