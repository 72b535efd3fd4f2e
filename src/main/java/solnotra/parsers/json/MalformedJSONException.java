package solnotra.parsers.json;

/**
 * Text that is not one well-formed JSON value; the message says what is wrong and where.
 */
public class MalformedJSONException extends RuntimeException {
    /**
     * RuntimeException is Serializable, and a fixed id keeps the serial form stable.
     */
    private static final long serialVersionUID = 1L;

    public MalformedJSONException(String message) {
        super(message);
    }
}
