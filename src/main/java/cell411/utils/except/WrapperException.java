/*
 * Unchecked exception that carries a message and the Throwable it wraps.
 */
package cell411.utils.except;

public class WrapperException extends RuntimeException {
    public WrapperException(String message, Throwable cause) {
        super(message, cause);
    }
}
