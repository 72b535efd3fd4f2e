package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * A named object: a native object with its methods, or an instance of a script structure.
 */
public class ZPEStructure extends ZPEObject {
    private static final long serialVersionUID = 1L;
    /**
     * Transient: null after deserialization, and null for objects made with the name-only
     * constructor.
     */
    protected transient ZPERuntimeEnvironment ownerRuntime;
    private final transient ZPEPropertyWrapper parent;
    private final String name;

    public ZPEStructure(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, String name) {
        this.ownerRuntime = runtime;
        this.parent = parent;
        this.name = name;
    }

    protected ZPEStructure(String name) {
        this(null, null, name);
    }

    /**
     * Unmodifiable, so a map kept as a shared static cannot be changed. With duplicate names the
     * later method wins.
     */
    protected static Map<String, ZPEVariable> createNativeMethods(ZPEObjectNativeMethod... methods) {
        Map<String, ZPEVariable> map = new HashMap<>();
        for (ZPEObjectNativeMethod method : methods) {
            // PUBLIC so scripts call each method with ->.
            map.put(method.getName(), new ZPEVariable(method, PUBLIC));
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * The methods every object of the type shares, by the name scripts call.
     */
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
        return Map.of();
    }

    /**
     * A static value that scripts write as Type::Path, or null when there is none.
     */
    public ZPEType getNativeStaticProperty(String path) {
        return null;
    }

    /**
     * Factories for the object types this one makes, by name.
     */
    public Map<String, BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ? extends ZPEObject>> getInternalObjects() {
        return Map.of();
    }

    public ZPERuntimeEnvironment getRuntime() {
        return ownerRuntime;
    }

    public ZPEPropertyWrapper getParent() {
        return parent;
    }

    String getName() {
        return name;
    }

    ZPEObjectNativeMethod getNativeMethod(String method) {
        ZPEVariable variable = getStaticNativeMethods().get(method);
        // Only values stored by createNativeMethods are methods; any other value fails the cast
        // with ClassCastException.
        return variable == null ? null : (ZPEObjectNativeMethod) variable.getValue();
    }

    @Override
    public ZPEType getProperty(String property) {
        // A property shadows a method of the same name.
        ZPEType value = super.getProperty(property);
        return value != null ? value : getNativeMethod(property);
    }

    @Override
    public Iterable<String> getProperties() {
        // A new list each call. A name that is both a property and a method appears twice.
        List<String> names = new ArrayList<>();
        super.getProperties().forEach(names::add);
        names.addAll(getStaticNativeMethods().keySet());
        return names;
    }

    @Override
    public String toString() {
        return name;
    }
}
