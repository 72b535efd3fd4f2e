/*
 * Wraps a compiled script function's name, parameter names and statement body as a script value;
 * invoking it through ZPECallable passes the runtime and arguments to ZPENode.call, which binds
 * the parameters and runs the body.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPECallable;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.List;

/**
 * A script function. A function reference evaluates to it, so native code calls it back through
 * ZPECallable.
 */
public final class ZPEFunction implements ZPEType, ZPECallable {
    private static final long serialVersionUID = 1L;
    private final String name;
    final List<String> parameters;
    final List<ZPENode.Statement> body;

    ZPEFunction(String name, List<String> parameters, List<ZPENode.Statement> body) {
        this.name = name;
        this.parameters = parameters;
        this.body = body;
    }

    String getName() {
        return name;
    }

    @Override
    public ZPEType invoke(ZPERuntimeEnvironment runtime, ZPEType[] arguments) {
        // Native callers get the same argument binding and return rules as a call written in a
        // script.
        return ZPENode.call(runtime, this, arguments);
    }

    @Override
    public byte getTypeCode() {
        return 124;
    }

    @Override
    public String toString() {
        return name;
    }
}
