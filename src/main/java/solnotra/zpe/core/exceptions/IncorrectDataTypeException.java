package solnotra.zpe.core.exceptions;

/**
 * A native method received an argument of the wrong type.
 */
public class IncorrectDataTypeException extends ZPERuntimeException {
    private static final long serialVersionUID = 1L;

    public IncorrectDataTypeException(String object, String method, String parameter) {
        // ("Colour", "set", "r") gives "Incorrect data type for parameter r of Colour->set.".
        super("Incorrect data type for parameter " + parameter + " of " + object + "->" + method + ".");
    }
}
