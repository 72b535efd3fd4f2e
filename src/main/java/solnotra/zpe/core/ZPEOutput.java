package solnotra.zpe.core;

import java.io.BufferedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Encapsulates the writer used by ZPE's language-level output functions.
 * <p>
 * The default stream is buffered and auto-flushing. When no console is
 * attached, a shutdown hook flushes it before the program exits.
 * </p>
 */
final class ZPEOutput {
    /**
     * The original System.out is captured when the class initialises, so later calls to
     * System.setOut do not redirect the default stream.
     */
    private static final PrintStream ORIGINAL_OUT = System.out;
    private static final boolean INTERACTIVE = System.console() != null;
    private static final PrintStream DEFAULT_OUT = createDefaultStream();

    static {
        // The hook is added only when no console is attached. Its job is to flush whatever is
        // still in the buffer when the JVM exits.
        if (!INTERACTIVE) {
            Runtime.getRuntime().addShutdownHook(new Thread(DEFAULT_OUT::flush, "zpe-output-flush"));
        }
    }

    private ZPEOutput() {
    }

    private static PrintStream createDefaultStream() {
        return createStream(true, ORIGINAL_OUT);
    }

    /**
     * Both variants auto-flush on println and encode as UTF-8. The unbuffered variant wraps base
     * without adding a buffer.
     */
    static PrintStream createStream(boolean buffered, PrintStream base) {
        if (!buffered) {
            return new PrintStream(base, true, StandardCharsets.UTF_8);
        }
        // Writes are collected in a 64 KiB buffer before reaching the base stream.
        return new PrintStream(new BufferedOutputStream(base, 65536), true, StandardCharsets.UTF_8);
    }

    static PrintStream defaultStream() {
        return DEFAULT_OUT;
    }

    static void flushDefault() {
        DEFAULT_OUT.flush();
    }
}
