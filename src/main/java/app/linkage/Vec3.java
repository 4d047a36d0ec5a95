package app.linkage;

/**
 * Utility class for 3D vector math operations
 * Provides basic vector manipulation and rotation functions
 */
public class Vec3 {
    /** X-axis component of the vector */
    public double x;
    
    /** Y-axis component of the vector */
    public double y;
    
    /** Z-axis component of the vector */
    public double z;

    /**
     * Set to true by the static block when the class loads, so checkNotInitialized returns false
     * unless setInitialized(false) is called later.
     */
    private static boolean initialized;

    static {
        if (!isInitialized()) {
            setInitialized(true);
        }
    }

    /**
     * Creates a 3D vector with the specified components
     * @param x The X-axis component
     * @param y The Y-axis component
     * @param z The Z-axis component
     */
    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Creates a Vec3 from a Vec3Source
     * @param vector The source Vec3Source
     */
    public Vec3(Vec3Source vector) {
        this.x = vector.getX();
        this.y = vector.getY();
        this.z = vector.getZ();
    }

    /**
     * Creates a Vec3 with zero components
     */
    public Vec3() {
        this.x = 0;
        this.y = 0;
        this.z = 0;
    }

    public double getX() {
        return x;
    }

    public void setZ(double posZ) {
        this.z = posZ;
    }

    /**
     * Rotates in place about the Y axis, leaving y unchanged. Sine and cosine are rounded to float
     * first. For angle pi/2, cos is about 0 and sin is 1, so (1, 0, 0) becomes about (0, 0, -1).
     */
    public void rotateY(float angle) {
        float f = (float) Math.cos(angle);
        float f2 = (float) Math.sin(angle);
        // Results go into temporaries so the new z is computed from the old x, not the already
        // rotated one.
        double d = x * f + z * f2;
        double d2 = y;
        double d3 = z * f - x * f2;

        this.x = d;
        this.y = d2;
        this.z = d3;
    }

    public static void setInitialized(boolean initialized) {
        Vec3.initialized = initialized;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    private static AppException passThrough(AppException exception) {
        return exception;
    }

    public void setX(double posX) {
        this.x = posX;
    }

    /**
     * Rotates in place about the X axis, leaving x unchanged: y' = y*cos + z*sin and z' = z*cos -
     * y*sin.
     */
    public void rotateX(float angle) {
        float f = (float) Math.cos(angle);
        float f2 = (float) Math.sin(angle);
        double d = x;
        double d2 = y * f + z * f2;
        double d3 = z * f - y * f2;

        this.x = d;
        this.y = d2;
        this.z = d3;
    }

    public void setY(double posY) {
        this.y = posY;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public static boolean checkNotInitialized() {
        boolean initialized = isInitialized();

        try {
            if (!initialized) return true;
            return false;
        } catch (AppException e) {
            throw passThrough(e);
        }
    }
}
