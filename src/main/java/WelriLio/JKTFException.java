/*
 * Unchecked exception raised when the native crypto core cannot start.
 */
package WelriLio;

public class JKTFException extends RuntimeException {
	
	public JKTFException() {
		super ("JKTFException Undefined");
	}
	
	public JKTFException(String message) {
		super(message);
	}
	
}
