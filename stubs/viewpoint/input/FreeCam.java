package viewpoint.input;

/**
 * Stand-in for Viewpoint's free camera switch.
 */
public final class FreeCam {
    public static boolean active;

    private FreeCam() {}
}
