package viewpoint.render;

import org.joml.Matrix4f;

/**
 * Stand-in for the frame Viewpoint is drawing: its scene, camera and size.
 */
public final class FrameContext {
    public SceneData scene;
    public Matrix4f viewProjection;
    public int width;
    public int height;
}
