package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.modules.MathModule;
import solnotra.zpe.core.modules.StorageModule;
import solnotra.zpe.core.modules.SystemModule;
import solnotra.zpe.core.modules.UtilitiesModule;
import solnotra.zpe.core.objects.ColourObject;
import solnotra.zpe.core.objects.FileObject;
import solnotra.zpe.core.objects.StreamObject;
import solnotra.zpe.core.objects.ZMessageObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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
        REGISTRY.put("Colour", ColourObject::new);
        REGISTRY.put("File", FileObject::new);
        REGISTRY.put("Stream", StreamObject::new);
        REGISTRY.put("ZMessage", ZMessageObject::new);
        REGISTRY.put("Math", (runtime, parent) -> new MathModule());
        REGISTRY.put("Utilities", (runtime, parent) -> new UtilitiesModule());
        REGISTRY.put("System", (runtime, parent) -> new SystemModule());
        REGISTRY.put("Storage", (runtime, parent) -> new StorageModule());
    }

    final int permissionLevel;
    final Map<String, ZPEType> globals = new ConcurrentHashMap<>();
    final Map<String, ZPEFunction> functions = new ConcurrentHashMap<>();
    final Map<String, ZPENode.StructureDeclaration> structures = new ConcurrentHashMap<>();
    volatile int currentLine;
    private volatile ZPEFunction currentFunction;
    private volatile Runnable traverseAction;
    private PrintStream out = ZPEOutput.defaultStream();
    private BufferedReader in;

    public ZPERuntimeEnvironment(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public void setOut(PrintStream out) {
        this.out = out;
    }

    PrintStream getOut() {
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

    void beforeStatement(int line) {
        currentLine = line;
        Runnable action = traverseAction;
        if (action != null) {
            action.run();
        }
    }

    void assign(ZPENode.Frame frame, String name, ZPEType value) {
        frame.set(name, value);
    }

    /**
     * A line from standard input, or null at its end.
     */
    String readLine() {
        try {
            if (in == null) {
                in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            }
            return in.readLine();
        } catch (IOException e) {
            return null;
        }
    }
}
