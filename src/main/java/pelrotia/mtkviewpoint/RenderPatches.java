/*
 * Hooks two Viewpoint methods on exit: after captureWorld, projectile segments are captured for
 * the frame, and after drawWeather, tracers are drawn for the same scene. Capture errors go to
 * TracerRenderer.fail, which switches drawing off for good.
 */
package pelrotia.mtkviewpoint;

import me.zed_0xff.zombie_buddy.Patch;

import viewpoint.core.Frame;
import viewpoint.render.SceneData;

public final class RenderPatches {
    private RenderPatches() {}

    @Patch(className = "viewpoint.FP", methodName = "captureWorld")
    public static class Snapshot {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Frame frame) {
            try { ProjectileBridge.capture(frame); }
            catch (Throwable error) { TracerRenderer.fail(error); }
        }
    }

    @Patch(className = "viewpoint.render.WorldRenderer", methodName = "drawWeather")
    public static class Draw {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) SceneData scene) {
            // draw catches its own errors.
            TracerRenderer.draw(scene);
        }
    }
}
