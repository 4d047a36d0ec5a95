package app.linkage;

/** A rectangle in screen coordinates. */
public class Rect2 {
    private final double x;
    private final double y;
    private final double width;
    private final double height;

    public Rect2(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    /** True when the point lies inside or on the edge. */
    public boolean contains(IntPair point) {
        return point.column >= getX() && point.column <= getX() + getWidth() && point.row >= getY() && point.row <= getY() + getHeight();
    }
}
