package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that keeps its keys in the order they were first put. Plain Java strings given as keys
 * or values are held as ZPEStrings.
 */
public class ZPEMap implements ZPEType {
    private static final long serialVersionUID = 1L;
    /**
     * Putting an existing key again replaces its value but keeps its place in the order.
     */
    private final LinkedHashMap<ZPEType, ZPEType> values = new LinkedHashMap<>();

    /**
     * Keys match by equals, so the number keys 3 and 3.0 are one entry.
     */
    public void put(ZPEType key, ZPEType value) {
        values.put(key, value);
    }

    public void put(String key, ZPEType value) {
        values.put(new ZPEString(key), value);
    }

    public void put(String key, String value) {
        values.put(new ZPEString(key), new ZPEString(value));
    }

    /**
     * A String key finds the entry whose key is the same text.
     */
    public ZPEType get(Object key) {
        // A plain String never equals a ZPEString, hence the wrapping. A missing key gives null.
        return values.get(key instanceof String ? new ZPEString((String) key) : key);
    }

    public int size() {
        return values.size();
    }

    public Set<Map.Entry<ZPEType, ZPEType>> entrySet() {
        return values.entrySet();
    }

    @Override
    public byte getTypeCode() {
        return 123;
    }

    @Override
    public boolean equals(Object other) {
        // This is Map equality, so two maps with the same entries are equal whatever their order.
        return other instanceof ZPEMap && ((ZPEMap) other).values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("[");
        for (Map.Entry<ZPEType, ZPEType> entry : values.entrySet()) {
            // The text holds only "[" until the first entry, so no comma comes before it. Two
            // entries print as [a: 1, b: 2].
            if (text.length() > 1) {
                text.append(", ");
            }
            text.append(entry.getKey()).append(": ").append(entry.getValue());
        }
        return text.append(']').toString();
    }
}
