package viewpoint.render;

import org.lwjgl.opengl.GL33;

/**
 * Stand-in for Viewpoint's world renderer: the frame being drawn and the target it draws into,
 * here the window's default framebuffer.
 */
public final class WorldRenderer {
    public static FrameContext frame;
    public static boolean irisDrawn;

    private WorldRenderer() {}

    public static void bindTarget() {
        GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, 0);
        GL33.glViewport(0, 0, frame.width, frame.height);
    }
}
