/*
 * Holds a private byte array that Java code fills and reads through set and get. Scripts reach the
 * same array through three native methods: print_list, length and get(index). These methods are
 * built once into a static map shared by every instance. Each method casts its parent object back
 * to ByteStreamObject and reads the array field directly. That way they always see whatever array
 * set last stored.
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
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPENumber;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a stream of bytes.
 */
public class ByteStreamObject extends ZPEStructure {

    private static final long serialVersionUID = 1L;
    /**
     * Built once when the class loads, so every stream shares these method objects;
     * getStaticNativeMethods hands this map to the base structure when a script calls a method by
     * name.
     */
    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS =
            createNativeMethods(
                    new PrintListCommand(),
                    new LengthCommand(),
                    new GetCommand());
    
    /**
     * Create a new byte stream object
     */
    public ByteStreamObject(ZPERuntimeEnvironment system, ZPEPropertyWrapper parent) throws ZPERuntimeException {
        super(system, parent, "ByteStreamObject");
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
        return STATIC_NATIVE_METHODS;
    }
    /**
     * Starts as an empty array rather than null, so length returns 0 and print_list returns an
     * empty list before set is ever called.
     */
    private byte[] bytes = new byte[0];

    /**
     * Stores a copy, so later writes to the caller's array do not reach the stream, and a null
     * input is turned into an empty array.
     */
    public void set(byte[] input) {
        bytes = input == null ? new byte[0] : input.clone();
    }

    /**
     * Returns a copy, so a caller changing the result cannot alter the stored bytes.
     */
    public byte[] get() {
        return bytes.clone();
    }

    private static final class PrintListCommand implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameterValues, ZPEObject parent) {
            ZPEList list = new ZPEList();
            // Java bytes are signed, so stored values above 0x7F come out negative, e.g. the byte
            // 0xFF becomes -1 in the list.
            for (byte value : ((ByteStreamObject) parent).bytes) {
                list.add(new ZPENumber(value));
            }
            return list;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "print_list";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{122};
        }
    }

    private static final class LengthCommand implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameterValues, ZPEObject parent) {
            // Reports the length of the array currently held, which set replaces as a whole.
            return new ZPENumber(((ByteStreamObject) parent).bytes.length);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "length";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{120};
        }
    }

    private static final class GetCommand implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"index"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameterValues, ZPEObject parent) {
            ByteStreamObject stream = (ByteStreamObject) parent;
            // The index arrives as a ZPENumber and is cut to an int by intValue; the byte at that
            // position is returned signed (0x80 gives -128), and an index outside 0 to length-1
            // makes the array access throw ArrayIndexOutOfBoundsException.
            return new ZPENumber(stream.bytes[((ZPENumber) parameterValues.get("index")).intValue()]);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "get";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{120};
        }
    }
}
