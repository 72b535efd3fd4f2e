package solnotra.parsers.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENull;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes JSON as the interpreter's values: objects are ZPEMaps, arrays ZPELists, strings
 * ZPEStrings, numbers ZPENumbers (whole numbers kept whole), true and false ZPEBooleans, and null
 * is Java null, so a null field reads as a missing one.
 */
public class ZenithJSONParser {
    /**
     * Without FAIL_ON_TRAILING_TOKENS, text such as "1 2" or "{} x" would read the first value and
     * ignore the rest. One configured ObjectMapper is shared, which Jackson allows across threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    /**
     * @param javaTypes give plain Java values instead (Map, List, String, Number, Boolean, null)
     */
    public Object jsonDecode(String json, boolean javaTypes) throws MalformedJSONException {
        Object value;
        try {
            // Jackson gives LinkedHashMap for objects, ArrayList for arrays, Integer, Long or
            // BigInteger for whole numbers and Double for fractions.
            value = MAPPER.readValue(json, Object.class);
        } catch (JsonProcessingException e) {
            // The original message leaves out Jackson's source snippet, and the offset says where
            // the text went wrong.
            throw new MalformedJSONException(e.getOriginalMessage() + " at " + e.getLocation().offsetDescription());
        }
        // The JSON text null decodes to Java null in both modes.
        return javaTypes ? value : toZPE(value);
    }

    /**
     * Writes the map as a JSON object. Values that JSON has no form for, such as objects and
     * functions, are written as their text.
     */
    public String jsonEncode(ZPEMap map) throws MalformedJSONException {
        try {
            return MAPPER.writeValueAsString(toJava(map));
        } catch (JsonProcessingException e) {
            throw new MalformedJSONException(e.getOriginalMessage());
        }
    }

    private static ZPEType toZPE(Object value) {
        if (value instanceof Map) {
            ZPEMap map = new ZPEMap();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(key.toString(), toZPE(item)));
            return map;
        }
        if (value instanceof List) {
            ZPEList list = new ZPEList();
            ((List<?>) value).forEach(item -> list.add(toZPE(item)));
            return list;
        }
        // Only Integer and Long stay whole. A BigInteger such as 12345678901234567890 falls to the
        // next branch and becomes the double 1.2345678901234567E19.
        if (value instanceof Integer || value instanceof Long) {
            return new ZPENumber(((Number) value).longValue());
        }
        if (value instanceof Number) {
            return new ZPENumber(((Number) value).doubleValue());
        }
        if (value instanceof Boolean) {
            return new ZPEBoolean((Boolean) value);
        }
        // Only strings are left from Jackson; anything else that reaches here is also kept as
        // text.
        return value == null ? null : new ZPEString(value.toString());
    }

    private static Object toJava(ZPEType value) {
        if (value instanceof ZPEMap) {
            // LinkedHashMap keeps the ZPEMap's iteration order in the written object.
            Map<String, Object> map = new LinkedHashMap<>();
            ((ZPEMap) value).entrySet().forEach(entry -> map.put(entry.getKey().toString(), toJava(entry.getValue())));
            return map;
        }
        if (value instanceof ZPEList) {
            List<Object> list = new ArrayList<>();
            ((ZPEList) value).forEach(item -> list.add(toJava(item)));
            return list;
        }
        if (value instanceof ZPENumber) {
            return ((ZPENumber) value).currentValue();
        }
        if (value instanceof ZPEBoolean) {
            return ((ZPEBoolean) value).getValue();
        }
        // ZPENull and Java null both write as JSON null. Any other value, such as an object, is
        // written as its toString.
        return value == null || value instanceof ZPENull ? null : value.toString();
    }
}
