/*
 * Describes one plugin object type: its name, constructor parameters, properties and methods.
 */
package solnotra.zpe.core.plugins;

import java.util.List;

public record ZPEBinaryObjectDescriptor(String name, List<ZPEBinaryParameterDescriptor> constructorParameters,
                                        List<ZPEBinaryPropertyDescriptor> properties,
                                        List<ZPEBinaryMethodDescriptor> methods) {
    /**
     * Returns the same field as the record's own name() accessor.
     */
    public String getName() {
        return name;
    }
}
