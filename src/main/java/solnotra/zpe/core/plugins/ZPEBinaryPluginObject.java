package solnotra.zpe.core.plugins;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A script value that stands for an object living in a plugin; it crosses back to the plugin as
 * its type and handle.
 */
public interface ZPEBinaryPluginObject extends ZPEType {
    /**
     * The descriptor of the object's type, and the handle that names the object to the runtime.
     */
    ZPEBinaryObjectDescriptor getObjectDescriptor();

    long getNativeHandle();
}
