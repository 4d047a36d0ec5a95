/*
 * Unchecked exception with a message; the Exception constructor keeps only the given exception's
 * text, not the exception as cause.
 */
package app.linkage;

public class StaticCallException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	public StaticCallException(String msg) {
		super(msg);
	}
	
	public StaticCallException(Exception e) {
		super(e.toString());
	}
}
