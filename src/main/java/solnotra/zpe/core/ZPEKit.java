package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;

import java.util.List;
import java.util.Map;

/**
 * Compiles and runs YASS code for the start and for host programs.
 */
public final class ZPEKit {
    private ZPEKit() {
    }

    /**
     * True when the code compiles; a syntax error throws a CompileException that names its line.
     */
    public static boolean validateCode(String code) throws CompileException {
        // The compiled program is discarded; only the absence of an error matters.
        ZPECompiler.compile(code);
        return true;
    }

    /**
     * Compiles the code and runs it in the environment. The arguments are the script's
     * $arguments list, and each entry of variables is a script variable named by its key ($name
     * or name).
     *
     * @param async     run on a thread of its own and return at once, printing any error; otherwise
     *                  the script runs on the caller's thread and its errors reach the caller
     * @param keepState keep the variables, functions and structures that earlier runs left in the
     *                  environment; otherwise the run starts clean
     */
    public static void interpret(ZPERuntimeEnvironment environment, String code, ZPEType[] arguments, boolean async,
                                 Map<String, ZPEType> variables, boolean keepState) throws CompileException {
        // Compiling happens before any thread starts, so a CompileException reaches the caller
        // even when async is set.
        List<ZPENode.Statement> program = ZPECompiler.compile(code);
        if (!async) {
            execute(environment, program, arguments, variables, keepState);
            return;
        }
        new Thread(() -> {
            try {
                execute(environment, program, arguments, variables, keepState);
            } catch (RuntimeException e) {
                // Only RuntimeExceptions are printed. The line shown is whatever the environment
                // last recorded.
                System.err.println("Error on line " + environment.currentLine + ": " + ZPENode.message(e));
            }
        }, "zpe-script").start();
    }

    private static void execute(ZPERuntimeEnvironment environment, List<ZPENode.Statement> program,
                                ZPEType[] arguments, Map<String, ZPEType> variables, boolean keepState) {
        if (!keepState) {
            environment.globals.clear();
            environment.functions.clear();
            environment.structures.clear();
        }
        ZPENode.Frame frame = new ZPENode.Frame(environment, environment.globals, null);
        // "$x" and "x" both set x. This frame has no function, so they go straight into the
        // globals.
        variables.forEach((name, value) -> frame.set(name.startsWith("$") ? name.substring(1) : name, value));
        ZPEList list = new ZPEList();
        for (ZPEType argument : arguments) {
            list.add(argument);
        }
        // This is set after the variables, so a variable named arguments is replaced by the list.
        frame.set("arguments", list);
        // Functions and structures can be used before the lines that declare them.
        for (ZPENode.Statement statement : program) {
            if (statement instanceof ZPENode.FunctionDeclaration || statement instanceof ZPENode.StructureDeclaration) {
                // run below executes these again in order, which puts the same objects back.
                statement.execute(frame);
            }
        }
        try {
            ZPENode.run(program, frame);
        } finally {
            if (environment.nativeUIDeferred) {
                environment.runOrDeferNativeUI();
            }
            environment.getOut().flush();
            if (environment.debugger != null) {
                environment.debugger.close();
            }
        }
    }
}
