package solnotra.zpe.core.plugins;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * What a plugin call answered: an object of the plugin (its type and handle) or a value.
 */
public record ZPEBinaryCallResult(String objectType, long handle, ZPEType value) {
    /**
     * An object answer has a null value, and a value answer has a null type and handle 0.
     */
    static ZPEBinaryCallResult object(String objectType, long handle) {
        return new ZPEBinaryCallResult(objectType, handle, null);
    }

    static ZPEBinaryCallResult value(ZPEType value) {
        return new ZPEBinaryCallResult(null, 0, value);
    }
}
