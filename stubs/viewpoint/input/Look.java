package viewpoint.input;

/**
 * Stand-in for Viewpoint's mouse look: whether it holds the mouse, and its yaw in radians.
 */
public final class Look {
    public static boolean captured;
    public static float yaw;

    private Look() {}
}
