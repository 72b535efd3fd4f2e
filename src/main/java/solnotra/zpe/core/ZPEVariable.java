package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEType;

import java.io.Serializable;

/**
 * A named slot of an object: a property with its access level, or a native method.
 */
public final class ZPEVariable implements Serializable {
    private static final long serialVersionUID = 1L;
    private ZPEType value;
    /**
     * Fixed at creation; a new access level needs a new variable through addProperty.
     */
    private final int access;

    ZPEVariable(ZPEType value, int access) {
        this.value = value;
        this.access = access;
    }

    ZPEType getValue() {
        return value;
    }

    void setValue(ZPEType value) {
        this.value = value;
    }

    boolean isPublic() {
        // Only exactly 2 counts, so 1 and 0 are both non-public.
        return access == ZPEObject.PUBLIC;
    }
}
