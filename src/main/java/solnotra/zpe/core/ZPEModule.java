package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEType;

import java.util.HashMap;
import java.util.Map;

/**
 * A module of functions that scripts call as Module::function(...), with submodules called as
 * Module::Sub::function(...).
 */
public class ZPEModule {
    private final String name;
    private final Map<String, ZPEModuleMethod> methods = new HashMap<>();
    private final Map<String, ZPEModule> submodules = new HashMap<>();

    public ZPEModule(String name) {
        this.name = name;
    }

    public String getModuleDescription() {
        return name;
    }

    /**
     * This fills the given module's table, which may be another module such as a submodule. A
     * repeated name replaces the earlier method.
     */
    protected void addMethod(ZPEModule module, String methodName, ZPEModuleMethod method) {
        module.methods.put(methodName, method);
    }

    protected void addSubmodule(String submoduleName, ZPEModule module) {
        submodules.put(submoduleName, module);
    }

    /**
     * Returns null when the method is absent; the caller turns that into a script error.
     */
    ZPEModuleMethod getMethod(String methodName) {
        return methods.get(methodName);
    }

    ZPEModule getSubmodule(String submoduleName) {
        return submodules.get(submoduleName);
    }

    /**
     * A function of a module. The interpreter refuses it when permissionLevel() is above the
     * environment's level.
     */
    public interface ZPEModuleMethod {
        /**
         * A null result becomes the null value for the script.
         */
        ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env);

        /**
         * A level equal to the environment's is allowed.
         */
        int permissionLevel();

        String version();

        String manualHeader();

        String manualEntry();

        byte[] returnTypes();
    }
}
