package solnotra.zpe.core.plugins;

import solnotra.zpe.core.interfaces.ZPEType;

import java.nio.file.Path;
import java.util.List;

/**
 * Loads binary plugin libraries and calls into them: their descriptor, their objects (each named
 * by its type and a native handle) and their functions.
 */
public interface ZPEBinaryPluginRuntime {
    ZPEBinaryPluginDescriptor loadDescriptor(Path library);

    /**
     * Every call names its library by path. The handle returned here is passed back, with the type
     * name, to invoke, the property calls and destroy.
     */
    long create(Path library, String objectType, List<ZPEType> arguments);

    ZPEBinaryCallResult invoke(Path library, long handle, String objectType, String method, List<ZPEType> arguments);

    ZPEBinaryCallResult invokeFunction(Path library, String function, List<ZPEType> arguments);

    ZPEBinaryCallResult getProperty(Path library, long handle, String objectType, String property);

    void setProperty(Path library, long handle, String objectType, String property, ZPEType value);

    void destroy(Path library, long handle, String objectType);
}
