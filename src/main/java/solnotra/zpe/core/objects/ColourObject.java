/*
 * Defines a script colour object whose only native method, _construct, turns a text argument into
 * red, green and blue components between 0 and 255. The argument may be a colour name or a
 * six-digit hex value. The original text is kept and returned by toString. The Java accessors read
 * the parsed fields. Alpha starts at 1, and no shown code changes it.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.HashMap;
import java.util.Map;

public class ColourObject extends ZPEStructure {

    private static final long serialVersionUID = -2752529375666084798L;
    /**
     * The map holds only _construct and is shared by every instance.
     */
    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS =
            createNativeMethods(new _construct_Command());

    public ColourObject(ZPERuntimeEnvironment e, ZPEPropertyWrapper parent) throws ZPERuntimeException {
        super(e, parent, "Colour");
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
        return STATIC_NATIVE_METHODS;
    }
    private int red, green, blue;
    private double alpha = 1;
    /**
     * Keeps the argument untrimmed and in its original case for toString, so it is null until
     * _construct has run.
     */
    String cString;

    public int red() {
        return this.red;
    }

    public int green() {
        return this.green;
    }

    public int blue() {
        return this.blue;
    }

    public double alpha() {
        return this.alpha;
    }

    @Override
    public String toString() {
        return cString;
    }

    private static final class _construct_Command implements ZPEObjectNativeMethod {

        @Override
        public String getName() {
            return "_construct";
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"colourString"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameterValues, ZPEObject parent) {
            // With no colourString argument the components stay 0 and the object is returned
            // unchanged.
            if (parameterValues.containsKey("colourString")) {
                ColourObject col = (ColourObject) parent;
                col.cString = parameterValues.get("colourString").toString();
                // Trimming and lowercasing let inputs such as " Red " or "#FFA500" match the
                // lowercase names and the lowercase hex pattern below.
                String s = col.cString.trim().toLowerCase();
                int rgb; // always in format rrggbb
                
                switch (s) {
                    case "black": rgb = 0x000000; break;
                    case "white": rgb = 0xFFFFFF; break;
                    case "red": rgb = 0xFF0000; break;
                    case "green": rgb = 0x00FF00; break;
                    case "blue": rgb = 0x0000FF; break;
                    case "yellow": rgb = 0xFFFF00; break;
                    case "cyan": rgb = 0x00FFFF; break;
                    case "magenta": rgb = 0xFF00FF; break;
                    case "orange": rgb = 0xFFA500; break;
                    case "gray": case "grey": rgb = 0x808080; break;
                    default:
                        // Handle hex in "rrggbb" or "#rrggbb" format
                        String hex = s.startsWith("#") ? s.substring(1) : s;
                        if (hex.matches("[0-9a-f]{6}")) {
                            rgb = Integer.parseInt(hex, 16);
                        } else {
                            // Any other text, such as "purple" or "#12345", is rejected here.
                            throw new IllegalArgumentException("Invalid colour: " + s);
                        }
                }

                // Example: "#ffa500" parses to 0xFFA500, and shifting right by 16 then masking
                // gives red 255. Shifting right by 8 gives 0xFFA5, which masks to green 165. Blue
                // is 0xFFA500 & 0xFF = 0.
                col.red = (rgb >> 16) & 0xFF;
                col.green = (rgb >> 8) & 0xFF;
                col.blue = rgb & 0xFF;
            }
            // Returns the object itself, so the construct call yields the configured colour.
            return parent;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

    }
}
