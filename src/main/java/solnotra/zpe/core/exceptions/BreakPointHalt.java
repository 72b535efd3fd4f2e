package solnotra.zpe.core.exceptions;

/**
 * Ends a script that the debugger stopped at a breakpoint or watchpoint.
 */
public class BreakPointHalt extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Thrown when the debugger answers 2; the message names the current line.
     */
    public BreakPointHalt(String message) {
        super(message);
    }
}
