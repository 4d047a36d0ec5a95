package app.linkage;

/** A reflective lookup or call on the game's classes failed. */
public class ReflectiveException extends RuntimeException {

    public ReflectiveException(String message) {
        super(message);
    }

    public ReflectiveException(Throwable cause) {
        super(cause);
    }
}
