package solnotra.zpe.core.plugins;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * An object of a plugin that a plugin answered inside a value: its type and handle.
 */
public record ZPEBinaryObjectReference(String objectType, long handle) implements ZPEType {
    /**
     * Unlike ZPEBinaryPluginObject, this holds only a type and a handle, with no descriptor.
     */
    @Override
    public byte getTypeCode() {
        return 125;
    }
}
