/*
 * Wraps one Java string as a script value with type code 119.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

public class ZPEString implements ZPEType {
    private static final long serialVersionUID = 1L;
    private final String value;

    public ZPEString(String value) {
        this.value = value;
    }

    @Override
    public byte getTypeCode() {
        return 119;
    }

    /**
     * Text equality, with a matching hash, lets ZPEMap find an entry using a new ZPEString of the
     * same text.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof ZPEString && ((ZPEString) other).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
