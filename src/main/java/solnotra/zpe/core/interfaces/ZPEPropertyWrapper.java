package solnotra.zpe.core.interfaces;

/**
 * Something that owns properties and can be the parent of a native object.
 */
public interface ZPEPropertyWrapper {
}
