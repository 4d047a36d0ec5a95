package app.linkage;

import java.math.BigDecimal;

/** Number helpers of the GUI. */
public final class MathUtil {
    private MathUtil() {
    }

    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Smoothstep easing of t between the two edges: slow at both ends. */
    public static double ease(double t, double from, double to) {
        double x = clamp((t - from) / (to - from), 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }

    public static double round(double value, double precision) {
        return BigDecimal.valueOf(Math.round(value / precision)).multiply(BigDecimal.valueOf(precision)).doubleValue();
    }
}
