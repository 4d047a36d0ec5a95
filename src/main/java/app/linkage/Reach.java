package app.linkage;

/** Angles and distances between entities and places. */
public final class Reach {

    private Reach() {
    }

    /** Whether {@code target} lies within {@code angle} degrees to either side of where {@code viewer} faces. */
    public static boolean isInView(Entity viewer, Entity target, double angle) {
        double yawTo = Math.toDegrees(Math.atan2(target.getZ() - viewer.getZ(), target.getX() - viewer.getX())) - 90.0;
        double difference = ((yawTo - viewer.getYaw()) % 360.0 + 540.0) % 360.0 - 180.0;
        return Math.abs(difference) <= angle;
    }

    public static double distance(Entity entity, int x, int y, int z) {
        return Vec3Source.of(x, y, z).distanceTo(Vec3Source.of(entity.getX(), entity.getY(), entity.getZ()));
    }
}
