package solnotra.zpe.core.interfaces;

import java.io.Serializable;

/**
 * A value of the YASS language.
 * <p>
 * Type codes: -4 null, -3 undefined, 119 string, 120 number, 121 boolean, 122 list, 123 map,
 * 124 function, 125 object. They match the codes that native methods list in returnTypes().
 * </p>
 */
public interface ZPEType extends Serializable {
    /**
     * A byte, so every code must lie in -128 to 127.
     */
    byte getTypeCode();
}
