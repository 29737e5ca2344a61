/*
 * Prints a single load message to standard output and does nothing else.
 */
package pelrotia.mtkviewpoint;

public final class Main {
    private Main() {}

    public static void main(String[] args) {
        System.out.println("[MTKViewpointTurrets] 0.2.0 camera bridge and 3D tracers loaded (Viewpoint 0.1.6.1 / B42.21).");
    }
}
