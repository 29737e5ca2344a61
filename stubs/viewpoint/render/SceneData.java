package viewpoint.render;

/**
 * Stand-in for Viewpoint's captured scene: its terrain and the origin of its local space.
 */
public final class SceneData {
    /**
     * The terrain: scene(worldX, worldY) gives the floor height there.
     */
    public interface Relief {
        double scene(double worldX, double worldY);
    }

    public Relief relief;
    public double originX;
    public double originY;
    public double originZ;
}
