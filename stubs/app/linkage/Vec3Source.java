package app.linkage;

/** Stand-in for the game's immutable 3D vector. */
public class Vec3Source {
    final double x, y, z;

    private Vec3Source(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vec3Source of(double x, double y, double z) {
        return new Vec3Source(x, y, z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double distanceTo(Vec3Source other) {
        double dx = other.x - x, dy = other.y - y, dz = other.z - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
