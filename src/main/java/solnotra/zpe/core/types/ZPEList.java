/*
 * Wraps an ArrayList of script values with type code 122; equality, hashing and printing follow
 * the elements in order.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list, indexed from 0.
 */
public class ZPEList implements ZPEType, Iterable<ZPEType> {
    private static final long serialVersionUID = 1L;
    private final ArrayList<ZPEType> values = new ArrayList<>();

    public void add(ZPEType value) {
        values.add(value);
    }

    /**
     * get and set behave as ArrayList does, throwing IndexOutOfBoundsException for an index below
     * 0 or at or past size.
     */
    public ZPEType get(int index) {
        return values.get(index);
    }

    public void set(int index, ZPEType value) {
        values.set(index, value);
    }

    public int size() {
        return values.size();
    }

    @Override
    public Iterator<ZPEType> iterator() {
        return values.iterator();
    }

    @Override
    public byte getTypeCode() {
        return 122;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ZPEList && ((ZPEList) other).values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        // Each element prints by its own toString, so a list of the strings a and b prints [a, b].
        return values.toString();
    }
}
