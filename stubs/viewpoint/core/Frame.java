package viewpoint.core;

import viewpoint.render.SceneData;

/**
 * Stand-in for the frame that Viewpoint's FP.captureWorld fills.
 */
public final class Frame {
    public SceneData scene;
}
