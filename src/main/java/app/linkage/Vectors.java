package app.linkage;

/** Vector measures of modules, taking a module's number settings as a vector. */
public final class Vectors {

    private Vectors() {
    }

    public static double magnitude(Module2 module) {
        double sum = 0.0;
        for (Value value : module.getValues()) {
            if (value.getValue() instanceof Number)
                sum += Math.pow(((Number) value.getValue()).doubleValue(), 2);
        }
        return Math.sqrt(sum);
    }
}
