package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A number. Whole numbers are kept as longs and the rest as doubles, so 3 and 3.0 stay apart where
 * that matters (the binary plugin boundary); they compare equal.
 */
public class ZPENumber implements ZPEType {
    private static final long serialVersionUID = 1L;
    /**
     * Always a Long or a Double, as the two constructors allow.
     */
    private final Number value;

    public ZPENumber(long value) {
        this.value = value;
    }

    public ZPENumber(double value) {
        this.value = value;
    }

    public Number currentValue() {
        return value;
    }

    /**
     * Only a number made from a long is whole. new ZPENumber(3.0) is not, though it has no
     * fraction.
     */
    public boolean isWhole() {
        return value instanceof Long;
    }

    /**
     * Drops any fraction. A long out of int range wraps, and a double out of range is clamped, as
     * Java's casts do.
     */
    public int intValue() {
        return value.intValue();
    }

    public long longValue() {
        return value.longValue();
    }

    public double doubleValue() {
        return value.doubleValue();
    }

    @Override
    public byte getTypeCode() {
        return 120;
    }

    @Override
    public boolean equals(Object other) {
        // Compares as doubles, so 3 equals 3.0. hashCode uses the same double, so equal numbers
        // hash alike.
        return other instanceof ZPENumber && ((ZPENumber) other).doubleValue() == doubleValue();
    }

    @Override
    public int hashCode() {
        return Double.hashCode(doubleValue());
    }

    /**
     * A double with no fraction prints without one, so 10 / 2 prints 5.
     */
    @Override
    public String toString() {
        double d = value.doubleValue();
        // A whole double below 1e15 prints as a long: 5.0 prints 5, but 1e15 prints 1.0E15. NaN
        // and Infinity fall through to Double.toString.
        if (value instanceof Long || (d == Math.rint(d) && Math.abs(d) < 1e15)) {
            return Long.toString(value.longValue());
        }
        return Double.toString(d);
    }
}
