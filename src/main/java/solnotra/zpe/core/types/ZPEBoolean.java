/*
 * Wraps one boolean as a script value with type code 121; equality and hashing follow the wrapped
 * value.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

public class ZPEBoolean implements ZPEType {
    private static final long serialVersionUID = 1L;
    private final boolean value;

    public ZPEBoolean(boolean value) {
        this.value = value;
    }

    /**
     * Each call builds a new object, so compare results with equals, which matches by value,
     * rather than with ==.
     */
    public static ZPEBoolean TRUE() {
        return new ZPEBoolean(true);
    }

    public static ZPEBoolean FALSE() {
        return new ZPEBoolean(false);
    }

    public boolean getValue() {
        return value;
    }

    /**
     * Returns the same value as getValue.
     */
    public boolean toBoolean() {
        return value;
    }

    @Override
    public byte getTypeCode() {
        return 121;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ZPEBoolean && ((ZPEBoolean) other).value == value;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(value);
    }

    @Override
    public String toString() {
        return Boolean.toString(value);
    }
}
