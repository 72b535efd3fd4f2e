package solnotra.zpe.core.exceptions;

/**
 * A syntax error in YASS source; the message names the line.
 */
public class CompileException extends Exception {
    private static final long serialVersionUID = 1L;

    public CompileException(int line, String message) {
        super("Line " + line + ": " + message);
    }
}
