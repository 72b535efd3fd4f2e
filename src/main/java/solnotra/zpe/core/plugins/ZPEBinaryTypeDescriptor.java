package solnotra.zpe.core.plugins;

/**
 * A value type; objectType names the plugin object type of an object value, and is null otherwise.
 */
public record ZPEBinaryTypeDescriptor(ZPEBinaryValueType type, String objectType) {
    /**
     * For every type but OBJECT, which also needs the name of an object type.
     */
    ZPEBinaryTypeDescriptor(ZPEBinaryValueType type) {
        this(type, null);
    }
}
