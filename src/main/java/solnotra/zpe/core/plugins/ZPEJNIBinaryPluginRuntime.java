/*
 * Implements the binary plugin runtime over JNI. Class initialisation loads a bridge library, and
 * each plugin library is then loaded once per runtime instance, with its native pointer cached by
 * path. Every call sends its arguments as a JSON array of tagged values and reads back a JSON
 * result tagged either as a value or as an object handle. Descriptors pass an ABI check for
 * version 1 and are then parsed from JSON into descriptor objects. Values are encoded and decoded
 * recursively, native objects cross as a type name plus handle, and malformed replies surface as
 * ZPERuntimeException.
 */
package solnotra.zpe.core.plugins;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import solnotra.zpe.core.ZPEInstaller;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ZPEJNIBinaryPluginRuntime implements ZPEBinaryPluginRuntime {

    /**
     * One mapper shared by all static encoding and decoding helpers.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Keyed by absolute, normalised path so that different spellings of the same file share one
     * native load.
     */
    private final Map<Path, Long> libraries = new ConcurrentHashMap<>();
    /**
     * Read and written only inside the synchronized loader, which stops two threads loading the
     * bridge at once.
     */
    private static boolean bridgeLoaded;

    static {
        // Runs when the class initialises, so a bridge that cannot be loaded makes the class
        // unusable instead of failing later at the first native call.
        ensureBridgeLoaded();
    }

    /**
     * Plugins and objects are identified by long native values, and structured data crosses as
     * JSON strings.
     */
    private static native long nativeLoadPlugin(String path);
    private static native int nativeAbiVersion(long plugin);
    private static native String nativeDescriptor(long plugin);
    private static native long nativeCreate(long plugin, String object, String arguments);
    private static native String nativeInvoke(long plugin, long handle, String object, String method, String arguments);
    private static native String nativeInvokeFunction(long plugin, String function, String arguments);
    private static native String nativeGetProperty(long plugin, long handle, String object, String name);
    private static native void nativeSetProperty(long plugin, long handle, String object, String name, String value);
    private static native void nativeDestroy(long plugin, long handle, String object);

    /** Loads the native bridge library once. */
    public static synchronized void ensureBridgeLoaded() {
        if (bridgeLoaded) {
            return;
        }
        // Search order: an explicit path from either system property, then the installer, then
        // fixed candidate locations, then the library path by name.
        String supplied = System.getProperty("zpe.native.bridge");
        if (supplied == null || supplied.isBlank()) {
            supplied = System.getProperty("zpe.plugin.bridge");
        }
        // An explicit path is loaded without an existence check, so a wrong path throws instead of
        // falling through to the other sources.
        if (supplied != null && !supplied.isBlank()) {
            System.load(Path.of(supplied).toAbsolutePath().toString());
            bridgeLoaded = true;
            return;
        }
        String libraryName = ZPEInstaller.nativeBridgeName();
        Path installRoot = Path.of(ZPEInstance.getInstallPath());
        try {
            Path installed = ZPEInstaller.installNativeBridgeIfMissing(installRoot);
            if (installed != null) {
                System.load(installed.toAbsolutePath().toString());
                bridgeLoaded = true;
                return;
            }
        } catch (IOException exception) {
            System.err.println("Warning: could not install the native ZUI bridge: " + exception.getMessage());
        }
        // Candidates are tried in order: install bin, install root, next to the running executable
        // (bin first), then the working directory (bin first); the first regular file wins.
        java.util.ArrayList<Path> candidates = new java.util.ArrayList<>();
        candidates.add(installRoot.resolve("bin").resolve(libraryName));
        candidates.add(installRoot.resolve(libraryName));
        // When the process command is unavailable, the two executable-relative candidates are
        // simply left out.
        ProcessHandle.current().info().command().ifPresent(command -> {
            Path executable = Path.of(command).toAbsolutePath().normalize();
            if (executable.getParent() != null) {
                candidates.add(executable.getParent().resolve("bin").resolve(libraryName));
                candidates.add(executable.getParent().resolve(libraryName));
            }
        });
        candidates.add(Path.of(System.getProperty("user.dir", "."), "bin", libraryName));
        candidates.add(Path.of(System.getProperty("user.dir", "."), libraryName));
        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate)) {
                System.load(candidate.toAbsolutePath().toString());
                bridgeLoaded = true;
                return;
            }
        }
        // Last resort searches java.library.path by name. If the second name also fails, the error
        // propagates and the flag stays false, so a later call tries again.
        try {
            System.loadLibrary("zpe_native_bridge");
        } catch (UnsatisfiedLinkError error) {
            // Fall back to the alternative bridge library name.
            System.loadLibrary("zpe_plugin_bridge");
        }
        bridgeLoaded = true;
    }

    private long library(Path path) {
        Path absolute = path.toAbsolutePath().normalize();
        // computeIfAbsent calls the native loader at most once per key; "plugins/a.so" and
        // "./plugins/a.so" resolve to one entry. If the loader throws, nothing is cached.
        return libraries.computeIfAbsent(absolute, value -> nativeLoadPlugin(value.toString()));
    }

    @Override
    public ZPEBinaryPluginDescriptor loadDescriptor(Path library) throws ZPERuntimeException {
        long nativeLibrary = library(library);
        // The ABI is checked before the descriptor is requested; any version other than 1, such as
        // 2, is rejected.
        int abi = nativeAbiVersion(nativeLibrary);
        if (abi != 1) {
            throw new ZPERuntimeException("Unsupported binary plugin ABI " + abi + ".");
        }
        String json = nativeDescriptor(nativeLibrary);
        if (json == null) {
            throw new ZPERuntimeException("The plugin returned no descriptor.");
        }
        try {
            return parseDescriptor(JSON.readTree(json));
        } catch (Exception exception) {
            throw new ZPERuntimeException("Invalid binary plugin descriptor: " + exception.getMessage());
        }
    }

    @Override
    public long create(Path library, String objectType, List<ZPEType> arguments) throws ZPERuntimeException {
        // Returns the raw native handle without going through the result decoder.
        return nativeCreate(library(library), objectType, encodeArguments(arguments));
    }

    @Override
    public ZPEBinaryCallResult invoke(Path library, long handle, String objectType, String method, List<ZPEType> arguments) throws ZPERuntimeException {
        return decodeResult(nativeInvoke(library(library), handle, objectType, method, encodeArguments(arguments)));
    }

    @Override
    public ZPEBinaryCallResult invokeFunction(Path library, String function, List<ZPEType> arguments) throws ZPERuntimeException {
        return decodeResult(nativeInvokeFunction(library(library), function, encodeArguments(arguments)));
    }

    @Override
    public ZPEBinaryCallResult getProperty(Path library, long handle, String objectType, String property) throws ZPERuntimeException {
        return decodeResult(nativeGetProperty(library(library), handle, objectType, property));
    }

    @Override
    public void setProperty(Path library, long handle, String objectType, String property, ZPEType value) throws ZPERuntimeException {
        // A single value is sent as one tagged JSON object, not as an argument array.
        nativeSetProperty(library(library), handle, objectType, property, encodeValue(value).toString());
    }

    @Override
    public void destroy(Path library, long handle, String objectType) {
        nativeDestroy(library(library), handle, objectType);
    }

    /**
     * A reply tagged "object" becomes a handle result; a missing handle reads as 0 because
     * path().asLong() defaults it. Runtime exceptions raised while decoding are rethrown unchanged
     * so their messages are not wrapped twice, and any other failure, such as unparsable JSON, is
     * wrapped.
     */
    private static ZPEBinaryCallResult decodeResult(String json) {
        if (json == null) {
            throw new ZPERuntimeException("The native plugin returned no result.");
        }
        try {
            JsonNode root = JSON.readTree(json);
            String kind = requiredText(root, "kind");
            if ("object".equals(kind)) {
                return ZPEBinaryCallResult.object(requiredText(root, "objectType"), root.path("handle").asLong());
            }
            if (!"value".equals(kind)) {
                throw new ZPERuntimeException("Unknown native result kind '" + kind + "'.");
            }
            return ZPEBinaryCallResult.value(decodeValue(root.get("value")));
        } catch (ZPERuntimeException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new ZPERuntimeException("Invalid native result: " + exception.getMessage());
        }
    }

    private static String encodeArguments(List<ZPEType> arguments) {
        ArrayNode array = JSON.createArrayNode();
        for (ZPEType argument : arguments) {
            array.add(encodeValue(argument));
        }
        return array.toString();
    }

    /**
     * Turns each value into {"type": ..., "value": ...}. Integer kinds are sent as JSON integers
     * and every other number as a double: a number holding Integer 5 becomes
     * {"type":"number","value":5}, and 2.5 stays 2.5.
     */
    private static JsonNode encodeValue(ZPEType value) {
        ObjectNode out = JSON.createObjectNode();
        if (value instanceof ZPEString) {
            out.put("type", "string").put("value", value.toString());
        } else if (value instanceof ZPENumber) {
            Number number = ((ZPENumber) value).currentValue();
            out.put("type", "number");
            if (number instanceof Byte || number instanceof Short || number instanceof Integer || number instanceof Long) {
                out.put("value", number.longValue());
            } else {
                out.put("value", number.doubleValue());
            }
        } else if (value instanceof ZPEBoolean) {
            out.put("type", "boolean").put("value", ((ZPEBoolean) value).getValue());
        } else if (value instanceof ZPEList) {
            out.put("type", "list");
            ArrayNode values = out.putArray("value");
            for (ZPEType item : (ZPEList) value) {
                values.add(encodeValue(item));
            }
        } else if (value instanceof ZPEMap) {
            out.put("type", "map");
            // A map is sent as an array of key/value pairs, so keys that are not strings keep
            // their tagged type.
            ArrayNode entries = out.putArray("value");
            for (Map.Entry<ZPEType, ZPEType> entry : ((ZPEMap) value).entrySet()) {
                ObjectNode encoded = entries.addObject();
                encoded.set("key", encodeValue(entry.getKey()));
                encoded.set("value", encodeValue(entry.getValue()));
            }
        } else if (value instanceof ZPEBinaryPluginObject) {
            ZPEBinaryPluginObject object = (ZPEBinaryPluginObject) value;
            out.put("type", "object")
                    .put("objectType", object.getObjectDescriptor().getName())
                    .put("handle", object.getNativeHandle());
        } else if (value == null || value.getTypeCode() == -4) {
            out.put("type", "null");
        } else if (value.getTypeCode() == -3) {
            out.put("type", "undefined");
        } else {
            throw new ZPERuntimeException("The value type cannot cross the binary plugin boundary.");
        }
        return out;
    }

    /**
     * The inverse of encodeValue. Integral JSON numbers come back as longs and others as doubles,
     * so 5 returns as a long and 5.0 as a double.
     */
    private static ZPEType decodeValue(JsonNode node) {
        if (node == null || !node.isObject()) {
            throw new ZPERuntimeException("A tagged ZPE value was expected.");
        }
        String type = requiredText(node, "type");
        JsonNode value = node.get("value");
        switch (type) {
            case "string": return new ZPEString(value.asText());
            case "number": return value.isIntegralNumber() ? new ZPENumber(value.asLong()) : new ZPENumber(value.asDouble());
            case "boolean": return new ZPEBoolean(value.asBoolean());
            case "list":
                ZPEList list = new ZPEList();
                for (JsonNode item : value) list.add(decodeValue(item));
                return list;
            case "map":
                ZPEMap map = new ZPEMap();
                // Each element must be an object with "key" and "value" entries, matching the pair
                // layout that encodeValue produces.
                for (JsonNode entry : value) {
                    map.put(decodeValue(entry.get("key")), decodeValue(entry.get("value")));
                }
                return map;
            case "object":
                // Produces a reference carrying the type name and handle rather than a live plugin
                // object.
                return new ZPEBinaryObjectReference(requiredText(node, "objectType"), node.path("handle").asLong());
            // The null tag decodes to Java null, not to a script null object.
            case "null": return null;
            case "undefined": return Undefined.getInstance();
            default: throw new ZPERuntimeException("Unsupported native value type '" + type + "'.");
        }
    }

    /**
     * "objects", "name" and "version" are required; properties, methods and functions default to
     * empty. Properties are readable and writable unless they say otherwise, and a missing
     * abiVersion reads as 0.
     */
    private static ZPEBinaryPluginDescriptor parseDescriptor(JsonNode root) {
        java.util.ArrayList<ZPEBinaryObjectDescriptor> objects = new java.util.ArrayList<>();
        for (JsonNode object : requiredArray(root, "objects")) {
            java.util.ArrayList<ZPEBinaryPropertyDescriptor> properties = new java.util.ArrayList<>();
            for (JsonNode property : arrayOrEmpty(object.get("properties"))) {
                properties.add(new ZPEBinaryPropertyDescriptor(requiredText(property, "name"), parseType(property.get("type")),
                        property.path("readable").asBoolean(true), property.path("writable").asBoolean(true)));
            }
            java.util.ArrayList<ZPEBinaryMethodDescriptor> methods = new java.util.ArrayList<>();
            for (JsonNode method : arrayOrEmpty(object.get("methods"))) {
                methods.add(new ZPEBinaryMethodDescriptor(requiredText(method, "name"), parseParameters(method.path("parameters")), parseType(method.get("returnType"))));
            }
            objects.add(new ZPEBinaryObjectDescriptor(requiredText(object, "name"), parseParameters(object.path("constructorParameters")), properties, methods));
        }
        java.util.ArrayList<ZPEBinaryFunctionDescriptor> functions = new java.util.ArrayList<>();
        for (JsonNode function : arrayOrEmpty(root.get("functions"))) {
            functions.add(new ZPEBinaryFunctionDescriptor(requiredText(function, "name"), parseParameters(function.path("parameters")), parseType(function.get("returnType"))));
        }
        return new ZPEBinaryPluginDescriptor(root.path("abiVersion").asInt(), requiredText(root, "name"),
                requiredText(root, "version"), objects, functions);
    }

    /**
     * A missing parameters field arrives from path() as a node that is not an array, so it yields
     * an empty list; "optional" defaults to false.
     */
    private static java.util.ArrayList<ZPEBinaryParameterDescriptor> parseParameters(JsonNode node) {
        java.util.ArrayList<ZPEBinaryParameterDescriptor> out = new java.util.ArrayList<>();
        for (JsonNode parameter : arrayOrEmpty(node)) {
            out.add(new ZPEBinaryParameterDescriptor(requiredText(parameter, "name"), parseType(parameter.get("type")), parameter.path("optional").asBoolean(false)));
        }
        return out;
    }

    /**
     * Accepts either a bare name such as "string", upper-cased to an enum constant, or an object
     * with "type" and an optional "objectType", which is null when absent. An unknown name makes
     * valueOf throw IllegalArgumentException.
     */
    private static ZPEBinaryTypeDescriptor parseType(JsonNode node) {
        if (node == null) {
            throw new ZPERuntimeException("A type descriptor is missing.");
        }
        if (node.isTextual()) {
            return new ZPEBinaryTypeDescriptor(ZPEBinaryValueType.valueOf(node.asText().toUpperCase(Locale.ROOT)));
        }
        ZPEBinaryValueType type = ZPEBinaryValueType.valueOf(requiredText(node, "type").toUpperCase(Locale.ROOT));
        return new ZPEBinaryTypeDescriptor(type, node.path("objectType").asText(null));
    }

    /**
     * Unlike arrayOrEmpty, a missing or non-array field is an error here.
     */
    private static Iterable<JsonNode> requiredArray(JsonNode node, String name) {
        JsonNode value = node.get(name);
        if (value == null || !value.isArray()) {
            throw new ZPERuntimeException("Descriptor field '" + name + "' must be an array.");
        }
        return value;
    }

    /**
     * Treats a missing or non-array field as empty instead of raising an error.
     */
    private static Iterable<JsonNode> arrayOrEmpty(JsonNode node) {
        return node == null || !node.isArray() ? java.util.Collections.emptyList() : node;
    }

    /**
     * Rejects a missing field, a non-text field and an empty string, so a numeric name such as 5
     * also fails.
     */
    private static String requiredText(JsonNode node, String name) {
        JsonNode value = node == null ? null : node.get(name);
        if (value == null || !value.isTextual() || value.asText().isEmpty()) {
            throw new ZPERuntimeException("Missing text field '" + name + "'.");
        }
        return value.asText();
    }
}
