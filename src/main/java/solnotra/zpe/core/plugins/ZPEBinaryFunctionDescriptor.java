/*
 * Names one plugin function, its parameter descriptors and its return type.
 */
package solnotra.zpe.core.plugins;

import java.util.List;

public record ZPEBinaryFunctionDescriptor(String name, List<ZPEBinaryParameterDescriptor> parameters,
                                          ZPEBinaryTypeDescriptor returnType) {
}
