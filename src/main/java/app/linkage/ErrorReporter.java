package app.linkage;

/** Reports an error that the mod caught and went on from. */
public final class ErrorReporter {

    private ErrorReporter() {
    }

    public static void logException(Exception e) {
        System.err.println("error: " + e);
        e.printStackTrace();
    }
}
