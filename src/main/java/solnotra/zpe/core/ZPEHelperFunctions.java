package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPENumber;

/**
 * Conversions that the interpreter and native objects share.
 */
public final class ZPEHelperFunctions {
    private ZPEHelperFunctions() {
    }

    /**
     * A boolean is itself, a number is true when it is not 0, a missing value, null and undefined
     * are false, and anything else is true when its text is "true" in any case.
     */
    public static boolean ToBoolean(ZPEType value) {
        if (value instanceof ZPEBoolean) {
            return ((ZPEBoolean) value).getValue();
        }
        if (value instanceof ZPENumber) {
            // NaN is unequal to 0 and so counts as true; -0.0 equals 0 and counts as false.
            return ((ZPENumber) value).doubleValue() != 0;
        }
        // parseBoolean ignores case only, so " true", "yes" and "1" are all false.
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
