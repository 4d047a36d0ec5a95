package app.linkage;

/** Stand-in for the game's camera: where the world is drawn from this frame. */
public class GameCamera {
    double x, y, z;

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
