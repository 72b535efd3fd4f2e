package solnotra.zpe.core.exceptions;

/**
 * An error raised while a script runs. Scripts catch it with try ... catch.
 */
public class ZPERuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ZPERuntimeException(String message) {
        // Unchecked, so native methods throw it without declaring it.
        super(message);
    }
}
