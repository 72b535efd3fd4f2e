package solnotra.parsers.json;

import org.junit.jupiter.api.Test;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ZenithJSONParserTest {
    private final ZenithJSONParser parser = new ZenithJSONParser();

    private ZPEMap decode(String json) {
        return (ZPEMap) parser.jsonDecode(json, false);
    }

    @Test
    void nestedValuesDecodeAndEncodeBack() {
        ZPEMap map = decode("{\"a\": [1, {\"b\": null, \"c\": true}], \"d\": {\"e\": \"f\"}, \"g\": []}");
        ZPEList a = (ZPEList) map.get("a");
        assertEquals(new ZPENumber(1), a.get(0));
        ZPEMap inner = (ZPEMap) a.get(1);
        assertNull(inner.get("b"));
        assertEquals(1, inner.entrySet().stream().filter(entry -> entry.getKey().toString().equals("b")).count());
        assertEquals(new ZPEBoolean(true), inner.get("c"));
        assertEquals(new ZPEString("f"), ((ZPEMap) map.get("d")).get("e"));
        assertEquals(0, ((ZPEList) map.get("g")).size());
        assertEquals(map, decode(parser.jsonEncode(map)));
        assertEquals(Map.of("x", List.of(1, "y")), parser.jsonDecode("{\"x\": [1, \"y\"]}", true));
    }

    @Test
    void escapesAreReadAndWritten() {
        assertEquals("q\"b\\s/n\nt\tu\u00e9", decode("{\"s\": \"q\\\"b\\\\s\\/n\\nt\\tu\\u00e9\"}").get("s").toString());
        ZPEMap map = new ZPEMap();
        map.put("k\"ey", "line\nbreak \"quoted\" \\ \u0001");
        String json = parser.jsonEncode(map);
        assertFalse(json.contains("\n"));
        assertEquals(map, decode(json));
    }

    @Test
    void wholeNumbersStayWhole() {
        ZPEMap map = decode("{\"i\": -42, \"l\": 12345678901234, \"d\": 2.5, \"e\": 1e3, \"z\": 0.0}");
        assertTrue(((ZPENumber) map.get("i")).isWhole());
        assertEquals(12345678901234L, Long.parseLong(map.get("l").toString()));
        assertEquals(2.5, ((ZPENumber) map.get("d")).doubleValue());
        assertFalse(((ZPENumber) map.get("e")).isWhole());
        assertEquals(1000.0, ((ZPENumber) map.get("e")).doubleValue());
        assertEquals(map, decode(parser.jsonEncode(map)));
    }

    @Test
    void malformedTextIsRefusedWithMessage() {
        for (String json : new String[] {"", "{\"a\": }", "{\"a\": 1", "[1, 2,]", "{} x", "{'a': 1}", "{\"a\": 01}",
                "\"unterminated"}) {
            MalformedJSONException error = assertThrows(MalformedJSONException.class, () -> parser.jsonDecode(json, false), json);
            assertFalse(error.getMessage().isBlank());
        }
    }
}
