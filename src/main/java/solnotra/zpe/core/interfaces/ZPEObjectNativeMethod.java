package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPEObject;

import java.util.HashMap;

/**
 * A method of a native object. The interpreter binds the arguments to getParameterNames() in order,
 * checks them against getParameterTypes() and the environment's permission level, then runs it.
 */
public interface ZPEObjectNativeMethod extends ZPEType {
    String getName();

    /**
     * Same length and order as getParameterTypes. The names become the keys of run's map.
     */
    String[] getParameterNames();

    String[] getParameterTypes();

    /**
     * Values are keyed by parameter name. The parent is the object the method was called on.
     */
    ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent);

    /**
     * Compared against the environment's permissionLevel before run is called.
     */
    int getRequiredPermissionLevel();

    byte[] returnTypes();

    /**
     * The name of the object type the method returns, when it returns an object.
     */
    default String getReturnObjectType() {
        return null;
    }

    @Override
    default byte getTypeCode() {
        // 124 is the function code listed in ZPEType.
        return 124;
    }
}
