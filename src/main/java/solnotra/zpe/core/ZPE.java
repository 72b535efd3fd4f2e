/*
 * Reads a YASS script file, wraps the command-line arguments that follow it as ZPEStrings, and
 * interprets the script in a ZPERuntimeEnvironment at permission level 4. When --debug comes
 * first, the next two arguments give the host:port of the debugger's listening side and a
 * comma-separated list of breakpoint lines; both are set on the environment before interpretation
 * starts. A failure to read the file, a syntax error, a halt or a runtime error each prints a
 * message to standard error and exits with status 1.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEString;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

/**
 * The start of the interpreter: {@code java -jar zpe.jar script.yas [arguments]}.
 */
public final class ZPE {
    public static final ZPEType UNDEFINED = Undefined.getInstance();
    /**
     * The level scripts run at from the start: every command of the project's own objects.
     */
    static final int START_PERMISSION_LEVEL = 4;

    private ZPE() {
    }

    static void log(String message) {
        System.err.println("[ZPE] " + message);
    }

    public static void printWarning(String message) {
        System.err.println("Warning: " + message);
    }

    static String getVersionNumber() {
        return "1.0";
    }

    public static void main(String[] args) {
        // --debug host:port lines: the debugger's listening side, and the lines to stop before.
        int script = args.length > 0 && args[0].equals("--debug") ? 3 : 0;
        if (args.length <= script) {
            System.out.println("Usage: java -jar zpe.jar [--debug <host>:<port> <line>[,<line>...]] <script.yas> [arguments]");
            return;
        }
        String code;
        try {
            code = Files.readString(Path.of(args[script]), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("Could not read " + args[script] + ": " + e.getMessage());
            // The return after System.exit lets the compiler see that code is assigned on every
            // path that continues.
            System.exit(1);
            return;
        }
        // The array holds only the arguments after the script: with five arguments and the script
        // at index 3, it holds args[4] alone.
        ZPEType[] arguments = new ZPEType[args.length - script - 1];
        for (int i = script + 1; i < args.length; i++) {
            arguments[i - script - 1] = new ZPEString(args[i]);
        }
        ZPERuntimeEnvironment environment = new ZPERuntimeEnvironment(START_PERMISSION_LEVEL);
        if (script > 0) {
            try {
                for (String line : args[2].split(",")) {
                    environment.breakpoints.add(Integer.parseInt(line.trim()));
                }
                // The split is at the last colon, so the port is whatever follows it. Without a
                // colon, lastIndexOf gives -1, substring(0, -1) throws, and the catch reports the
                // failure.
                int colon = args[1].lastIndexOf(':');
                environment.debugger = new ZPEDebugger(environment, args[1].substring(0, colon),
                        Integer.parseInt(args[1].substring(colon + 1)));
            } catch (IOException | RuntimeException e) {
                System.err.println("Could not debug at " + args[1] + " " + args[2] + ": " + e.getMessage());
                System.exit(1);
            }
        }
        try {
            ZPEKit.interpret(environment, code, arguments, false, new HashMap<>(), false);
        } catch (CompileException e) {
            System.err.println("Syntax error: " + e.getMessage());
            System.exit(1);
        } catch (BreakPointHalt | ExitHalt e) {
            System.err.println("Halted: " + e.getMessage());
            System.exit(1);
        } catch (RuntimeException e) {
            // The line printed is whatever environment.currentLine holds when the exception
            // reaches this catch.
            System.err.println("Runtime error on line " + environment.currentLine + ": " + ZPENode.message(e));
            System.exit(1);
        }
    }
}
