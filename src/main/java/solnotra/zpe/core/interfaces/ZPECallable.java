package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPERuntimeEnvironment;

/**
 * A value that native code can call back, such as a script function reference.
 */
public interface ZPECallable {
    /**
     * Arguments arrive in call order; the result is a YASS value.
     */
    ZPEType invoke(ZPERuntimeEnvironment runtime, ZPEType[] arguments);
}
