/*
 * The single null value of scripts, reached through getInstance, with type code -4.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * The null value of scripts.
 */
public final class ZPENull implements ZPEType {
    private static final long serialVersionUID = 1L;
    private static final ZPENull INSTANCE = new ZPENull();

    private ZPENull() {
    }

    public static ZPENull getInstance() {
        return INSTANCE;
    }

    /**
     * Deserialisation returns INSTANCE, so a null read back from a file is the same object.
     */
    private Object readResolve() {
        return INSTANCE;
    }

    @Override
    public byte getTypeCode() {
        return -4;
    }

    @Override
    public String toString() {
        return "null";
    }
}
