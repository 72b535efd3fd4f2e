package solnotra.zpe.core.exceptions;

/**
 * Ends a running script at once. A host may throw it from the environment's traverse action; a
 * script's try ... catch does not catch it.
 */
public class ExitHalt extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it passes through native methods without being declared.
     */
    public ExitHalt(String message) {
        super(message);
    }
}
