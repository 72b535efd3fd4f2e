package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * The value of what has none, such as a function that returns nothing.
 */
public final class Undefined implements ZPEType {
    private static final long serialVersionUID = 1L;
    private static final Undefined INSTANCE = new Undefined();

    private Undefined() {
    }

    public static Undefined getInstance() {
        return INSTANCE;
    }

    /**
     * Deserialization would otherwise make a second instance. Returning INSTANCE keeps it the only
     * one, so == still finds it.
     */
    private Object readResolve() {
        return INSTANCE;
    }

    @Override
    public byte getTypeCode() {
        return -3;
    }

    @Override
    public String toString() {
        return "undefined";
    }
}
