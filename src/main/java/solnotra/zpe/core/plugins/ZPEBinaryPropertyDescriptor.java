/*
 * A plugin object type's property, with its readable and writable flags.
 */
package solnotra.zpe.core.plugins;

public record ZPEBinaryPropertyDescriptor(String name, ZPEBinaryTypeDescriptor type, boolean readable, boolean writable) {
}
