package viewpoint.core;

/**
 * Stand-in for Viewpoint's view switch.
 */
public final class View {
    public static boolean enabled;

    private View() {}
}
