package solnotra.zpe.core.plugins;

/**
 * The value types a descriptor names, matching the tags of values that cross to a plugin.
 */
public enum ZPEBinaryValueType {
    /**
     * NULL and UNDEFINED are distinct, as ZPENull and Undefined are.
     */
    STRING, NUMBER, BOOLEAN, LIST, MAP, OBJECT, NULL, UNDEFINED
}
