/*
 * One parameter of a plugin constructor, function or method, possibly optional.
 */
package solnotra.zpe.core.plugins;

public record ZPEBinaryParameterDescriptor(String name, ZPEBinaryTypeDescriptor type, boolean optional) {
}
