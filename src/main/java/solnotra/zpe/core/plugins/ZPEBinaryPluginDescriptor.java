package solnotra.zpe.core.plugins;

import java.util.List;

/**
 * What a plugin library offers, as its descriptor JSON states it.
 */
public record ZPEBinaryPluginDescriptor(int abiVersion, String name, String version,
                                        List<ZPEBinaryObjectDescriptor> objects,
                                        List<ZPEBinaryFunctionDescriptor> functions) {
}
