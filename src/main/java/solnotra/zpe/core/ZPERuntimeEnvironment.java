package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.modules.GraphicsModule;
import solnotra.zpe.core.modules.MathModule;
import solnotra.zpe.core.modules.StorageModule;
import solnotra.zpe.core.modules.SystemModule;
import solnotra.zpe.core.modules.UtilitiesModule;
import solnotra.zpe.core.objects.ColourObject;
import solnotra.zpe.core.objects.ZSyncObject;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.objects.FileObject;
import solnotra.zpe.core.objects.ImageObject;
import solnotra.zpe.core.objects.StreamObject;
import solnotra.zpe.core.objects.UIObject;
import solnotra.zpe.core.objects.ZMessageObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;

/**
 * Where scripts run: the program's variables, functions and structures, its output and input,
 * and the permission level that native methods are checked against.
 */
public class ZPERuntimeEnvironment {
    /**
     * The native objects and modules scripts reach by name, with new Name(...) and Name::....
     */
    private static final Map<String, BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, Object>> REGISTRY = new HashMap<>();

    static {
        // create passes a null parent, so factories reached by name must accept one. Every call
        // builds a new instance.
        REGISTRY.put("Colour", ColourObject::new);
        REGISTRY.put("File", FileObject::new);
        REGISTRY.put("Stream", StreamObject::new);
        REGISTRY.put("ZMessage", ZMessageObject::new);
        REGISTRY.put("Math", (runtime, parent) -> new MathModule());
        REGISTRY.put("Utilities", (runtime, parent) -> new UtilitiesModule());
        REGISTRY.put("System", (runtime, parent) -> new SystemModule());
        REGISTRY.put("Storage", (runtime, parent) -> new StorageModule());
        REGISTRY.put("ZSync", ZSyncObject::new);
        REGISTRY.put("Graphics", (runtime, parent) -> new GraphicsModule());
        REGISTRY.put("UI", UIObject::new);
        REGISTRY.put("Image", ImageObject::new);
    }

    final int permissionLevel;
    /**
     * ConcurrentHashMap rejects null keys and values, so an absent value cannot be stored as null.
     */
    final Map<String, ZPEType> globals = new ConcurrentHashMap<>();
    final Map<String, ZPEFunction> functions = new ConcurrentHashMap<>();
    final Map<String, ZPENode.StructureDeclaration> structures = new ConcurrentHashMap<>();
    volatile int currentLine;
    /**
     * Set by the ZPEDebugger: while isDebugging, the script stops before each statement on a
     * breakpoint line and after a step; while useZPEEvents, watched assignments are reported.
     */
    boolean isDebugging;
    boolean useZPEEvents;
    ZPEDebugger debugger;
    final Set<Integer> breakpoints = ConcurrentHashMap.newKeySet();
    /**
     * True only after the debugger answered 1, so the next statement stops too.
     */
    private boolean stepping;
    private volatile ZPEFunction currentFunction;
    private volatile Runnable traverseAction;
    private PrintStream out = ZPEOutput.defaultStream();
    private BufferedReader in;

    /**
     * The native UI loop is one per program: set while a call holds it.
     */
    private static final AtomicBoolean NATIVE_UI_RUNNING = new AtomicBoolean();
    /**
     * Set when the script asked for the native UI loop while it was already running; ZPEKit hands
     * over to it when the script ends.
     */
    volatile boolean nativeUIDeferred;

    public ZPERuntimeEnvironment(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public void setOut(PrintStream out) {
        this.out = out;
    }

    public PrintStream getOut() {
        return out;
    }

    /**
     * The action runs before each statement of a script.
     */
    public void setTraverseAction(Runnable action) {
        this.traverseAction = action;
    }

    ZPEFunction getCurrentFunction() {
        return currentFunction;
    }

    /**
     * Makes the function the current one and returns the one it replaces.
     */
    ZPEFunction enterFunction(ZPEFunction function) {
        // The caller keeps the returned function and passes it back here on leaving, so nested
        // calls restore the caller's function.
        ZPEFunction previous = currentFunction;
        currentFunction = function;
        return previous;
    }

    Object create(String name) {
        BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, Object> factory = REGISTRY.get(name);
        if (factory == null) {
            throw new ZPERuntimeException("There is no object or module called " + name + ".");
        }
        return factory.apply(this, null);
    }

    void beforeStatement(ZPENode.Frame frame, int line) {
        // Set first so the traverse action, the debugger and a halt message all see the line about
        // to run.
        currentLine = line;
        Runnable action = traverseAction;
        if (action != null) {
            action.run();
        }
        // While stepping, every statement stops whether or not its line has a breakpoint.
        if (isDebugging && (stepping || breakpoints.contains(line))) {
            obey(debugger.onBreakpoint(variables(frame)));
        }
    }

    /**
     * A watchpoint's scope is the name of the function whose variable it is, or "global".
     */
    void assign(ZPENode.Frame frame, String name, ZPEType value) {
        // Read before the write so a watchpoint gets the previous value, which is null for a new
        // variable.
        ZPEType old = frame.variables.get(name);
        frame.set(name, value);
        String scope = frame.function == null ? "global" : frame.function.getName();
        if (useZPEEvents && debugger.matchesWatchPoint(name, scope)) {
            obey(debugger.onWatchpoint(name, scope, old, value, variables(frame)));
        }
    }

    /**
     * The debugger's answer: 1 steps to the next statement, 2 stops the script, anything else
     * continues.
     */
    private void obey(int command) {
        // Every answer but 1 ends stepping, including 2, which also halts.
        stepping = command == 1;
        if (command == 2) {
            throw new BreakPointHalt("The debugger stopped the script on line " + currentLine + ".");
        }
    }

    /**
     * The variables in scope: a function's own over the program's.
     */
    private ZPEMap variables(ZPENode.Frame frame) {
        ZPEMap variables = new ZPEMap();
        if (frame.function != null) {
            // Globals go in first so a function variable of the same name replaces them. At top
            // level only the frame's own variables are listed.
            globals.forEach(variables::put);
        }
        frame.variables.forEach(variables::put);
        return variables;
    }

    /**
     * Runs the native UI loop until stop() or until no shown window is open. While the loop
     * already runs, as for a script function it calls back or a script on another thread, this
     * thread does not own it: the call waits for the end of the script instead.
     */
    public void runOrDeferNativeUI() {
        // Only the caller that flips false to true owns the loop. Every other caller returns at
        // once with nativeUIDeferred set.
        nativeUIDeferred = !NATIVE_UI_RUNNING.compareAndSet(false, true);
        if (!nativeUIDeferred) {
            try {
                NativeUIKit.run();
            } finally {
                // Released even when the loop throws, so a later call can run it again.
                NATIVE_UI_RUNNING.set(false);
            }
        }
    }

    /**
     * A line from standard input, or null at its end.
     */
    String readLine() {
        try {
            // Built once and kept, since a BufferedReader reads ahead and a fresh one per call
            // would drop buffered input.
            if (in == null) {
                in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            }
            return in.readLine();
        } catch (IOException e) {
            // A read error ends input just as end of stream does.
            return null;
        }
    }
}
