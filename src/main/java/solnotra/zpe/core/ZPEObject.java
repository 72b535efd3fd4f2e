package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.LinkedHashMap;

/**
 * An object value: named properties, each with an access level.
 */
public abstract class ZPEObject implements ZPEType, ZPEPropertyWrapper {
    private static final long serialVersionUID = 1L;
    /**
     * The access level of a property that scripts read and write with ->; 0 is private.
     */
    public static final int PUBLIC = 2;
    /**
     * Insertion order is kept, so getProperties lists names in the order they were first added.
     * Adding an existing name again keeps its place.
     */
    private final LinkedHashMap<String, ZPEVariable> properties = new LinkedHashMap<>();
    private String id;

    /**
     * The name a host program gives the object in scripts, in its variable form such as $colour.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * An existing property of the same name is replaced, access level included.
     */
    public void addProperty(String name, ZPEType value, int access) {
        properties.put(name, new ZPEVariable(value, access));
    }

    /**
     * The access level stays as it was. An unknown name fails here rather than creating a
     * property, so properties come only from addProperty.
     */
    public void setProperty(String name, ZPEType value) {
        ZPEVariable property = properties.get(name);
        if (property == null) {
            throw new ZPERuntimeException("The object has no property '" + name + "'.");
        }
        property.setValue(value);
    }

    /**
     * The value of a property, or null when there is none.
     */
    public ZPEType getVariable(String name) {
        ZPEVariable property = properties.get(name);
        return property == null ? null : property.getValue();
    }

    /**
     * A property's value or a method, or null when the object has neither.
     */
    public ZPEType getProperty(String name) {
        // Here the same as getVariable; subclasses fall back to methods.
        return getVariable(name);
    }

    public Iterable<String> getProperties() {
        return properties.keySet();
    }

    ZPEVariable findProperty(String name) {
        return properties.get(name);
    }

    @Override
    public byte getTypeCode() {
        // 125 is the object code listed in ZPEType.
        return 125;
    }
}
