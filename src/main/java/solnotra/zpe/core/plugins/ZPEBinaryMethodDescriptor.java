/*
 * One plugin object method: its name, parameter descriptors and return type.
 */
package solnotra.zpe.core.plugins;

import java.util.List;

public record ZPEBinaryMethodDescriptor(String name, List<ZPEBinaryParameterDescriptor> parameters,
                                        ZPEBinaryTypeDescriptor returnType) {
}
