/*
 * Test helper that runs YASS source through ZPEKit.interpret and returns what the script printed,
 * decoded as UTF-8. Output is captured by pointing the environment's out stream at an in-memory
 * buffer. The one-argument form builds a fresh environment at the start permission level for each
 * call.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.interfaces.ZPEType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Runs YASS code through ZPEKit as the zpe start does and returns what it printed.
 */
public final class Scripts {
    private Scripts() {
    }

    public static String run(String code) throws CompileException {
        return run(new ZPERuntimeEnvironment(ZPE.START_PERMISSION_LEVEL), code);
    }

    public static String run(ZPERuntimeEnvironment environment, String code) throws CompileException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush is on, so each print has reached the buffer by the time it is read back.
        environment.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        // No script arguments and an empty variable map; the ByteStream test calls interpret
        // itself so it can pass a map that defines $bytes.
        ZPEKit.interpret(environment, code, new ZPEType[0], false, new HashMap<>(), false);
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
