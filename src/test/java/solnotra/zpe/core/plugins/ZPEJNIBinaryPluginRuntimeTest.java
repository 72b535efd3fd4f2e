/*
 * Tests ZPEJNIBinaryPluginRuntime against native libraries: a prebuilt one whose path comes from a
 * system property, and small ones that tinyPlugin writes in C and builds with gcc. The runtime
 * loads a descriptor listing a plugin's objects and functions. It creates objects known only by
 * long handles, calls their methods, reads and writes their properties, and destroys them. Each
 * call names the library path and, for objects, the type name. Arguments reach the plugin as JSON
 * text, which the echo function sends straight back so the round trip can be checked.
 */
package solnotra.zpe.core.plugins;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENull;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ZPEJNIBinaryPluginRuntimeTest {
    /**
     * The library path must be set as a system property for the test run; Path.of throws if it is
     * missing.
     */
    private static final Path PLUGIN = Path.of(System.getProperty("zpe.stand.in.plugin"));
    /**
     * JUnit makes a new instance for each test, so each test gets its own runtime.
     */
    private final ZPEJNIBinaryPluginRuntime runtime = new ZPEJNIBinaryPluginRuntime();

    /**
     * A plugin with the given ABI whose descriptor has no objects; its function "echo" answers its
     * arguments as a list, and any other function answers a result of the kind "event".
     */
    private static Path tinyPlugin(Path folder, int abi) throws Exception {
        Path source = folder.resolve("tiny" + abi + ".c");
        // The ABI number goes only into zpe_plugin_abi_version; the descriptor text always says
        // abiVersion 1 and has no objects field. %%s comes out of formatted as %s, where sprintf
        // places the argument JSON array as the value of a list. Each \\" becomes a \" escape
        // inside the C strings.
        Files.writeString(source, """
                #include <stdio.h>
                #include <stdlib.h>
                #include <string.h>
                int zpe_plugin_abi_version(void) { return %d; }
                char *zpe_plugin_descriptor(void) { return strdup("{\\"abiVersion\\":1,\\"name\\":\\"tiny\\",\\"version\\":\\"1\\"}"); }
                char *zpe_plugin_invoke_function(const char *function, const char *arguments) {
                    char *answer = malloc(strlen(arguments) + 64);
                    if (strcmp(function, "echo") == 0) sprintf(answer, "{\\"kind\\":\\"value\\",\\"value\\":{\\"type\\":\\"list\\",\\"value\\":%%s}}", arguments);
                    else strcpy(answer, "{\\"kind\\":\\"event\\"}");
                    return answer;
                }
                """.formatted(abi));
        Path library = folder.resolve("libtiny" + abi + ".so");
        // gcc must be on the PATH. inheritIO shows its messages in the test output, and the test
        // fails unless it exits with 0.
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", library.toString(), source.toString())
                .inheritIO().start();
        assertEquals(0, gcc.waitFor());
        return library;
    }

    @Test
    void loadsTheDescriptorAndUsesObjectsAndFunctionsOfAPlugin() {
        ZPEBinaryPluginDescriptor descriptor = runtime.loadDescriptor(PLUGIN);
        assertEquals("stand-in", descriptor.name());
        ZPEBinaryObjectDescriptor counterType = descriptor.objects().get(0);
        assertEquals("Counter", counterType.getName());
        assertEquals(new ZPEBinaryPropertyDescriptor("value", new ZPEBinaryTypeDescriptor(ZPEBinaryValueType.NUMBER), true, true),
                counterType.properties().get(0));
        assertEquals(new ZPEBinaryTypeDescriptor(ZPEBinaryValueType.OBJECT, "Counter"), counterType.methods().get(1).returnType());
        assertEquals("multiply", descriptor.functions().get(0).name());

        // create returns the handle of a Counter started at 5, so adding 3 gives 8.
        long counter = runtime.create(PLUGIN, "Counter", List.of(new ZPENumber(5)));
        assertEquals(new ZPENumber(8), runtime.invoke(PLUGIN, counter, "Counter", "add", List.of(new ZPENumber(3))).value());
        runtime.setProperty(PLUGIN, counter, "Counter", "value", new ZPENumber(2.5));
        // copy returns an object result with a handle of its own. Setting 2.5 before the copy and
        // adding 1 after it shows the two are separate: the original reaches 3.5 while the copy
        // stays at 2.5.
        ZPEBinaryCallResult copy = runtime.invoke(PLUGIN, counter, "Counter", "copy", List.of());
        assertEquals("Counter", copy.objectType());
        assertNotEquals(counter, copy.handle());
        runtime.invoke(PLUGIN, counter, "Counter", "add", List.of(new ZPENumber(1)));
        assertEquals(new ZPENumber(3.5), runtime.getProperty(PLUGIN, counter, "Counter", "value").value());
        assertEquals(new ZPENumber(2.5), runtime.getProperty(PLUGIN, copy.handle(), "Counter", "value").value());
        assertEquals(new ZPENumber(42), runtime.invokeFunction(PLUGIN, "multiply", List.of(new ZPENumber(6), new ZPENumber(7))).value());

        runtime.destroy(PLUGIN, counter, "Counter");
        // Once destroyed, the handle gives no reply, and the runtime turns the empty reply into
        // this error.
        assertEquals("The native plugin returned no result.", assertThrows(ZPERuntimeException.class,
                () -> runtime.getProperty(PLUGIN, counter, "Counter", "value")).getMessage());
    }

    @Test
    void valuesCrossToThePluginAndBackWithTheirTags(@TempDir Path folder) throws Exception {
        ZPEBinaryObjectDescriptor counterType = new ZPEBinaryObjectDescriptor("Counter", List.of(), List.of(), List.of());
        // This object only reports a descriptor, handle 7 and type code 125, so only those values
        // can cross to the plugin.
        ZPEBinaryPluginObject counter = new ZPEBinaryPluginObject() {
            public ZPEBinaryObjectDescriptor getObjectDescriptor() { return counterType; }
            public long getNativeHandle() { return 7; }
            public byte getTypeCode() { return 125; }
        };
        ZPEList list = new ZPEList();
        list.add(new ZPENumber(1));
        ZPEMap map = new ZPEMap();
        map.put(new ZPENumber(2), new ZPEString("two"));
        // The string holds a quote and é to test escaping, and 3 sits beside 3.0 to test that
        // whole and fractional numbers keep their kind.
        List<ZPEType> sent = List.of(new ZPEString("say \"hi\" é"), new ZPENumber(3), new ZPENumber(3.0), new ZPEBoolean(true),
                list, map, Undefined.getInstance(), ZPENull.getInstance(), counter);

        ZPEList echoed = (ZPEList) runtime.invokeFunction(tinyPlugin(folder, 1), "echo", sent).value();
        // The first six values, from the string through the map, come back equal to what was sent.
        for (int i = 0; i < 6; i++) {
            assertEquals(sent.get(i), echoed.get(i));
        }
        // 3 comes back held as a Long, and 3.0 as a Double.
        assertInstanceOf(Long.class, ((ZPENumber) echoed.get(1)).currentValue());
        assertInstanceOf(Double.class, ((ZPENumber) echoed.get(2)).currentValue());
        // Undefined keeps its single instance, while ZPENull comes back as Java null. The object
        // comes back only as a reference holding its type name and handle.
        assertSame(Undefined.getInstance(), echoed.get(6));
        assertNull(echoed.get(7));
        assertEquals(new ZPEBinaryObjectReference("Counter", 7), echoed.get(8));
    }

    @Test
    void refusesOtherAbisDescriptorsWithoutObjectsAndUnknownResultKinds(@TempDir Path folder) throws Exception {
        // This library's version function answers 2 while its descriptor text says 1, and the
        // error names 2, so the refusal comes from the function's answer.
        assertEquals("Unsupported binary plugin ABI 2.", assertThrows(ZPERuntimeException.class,
                () -> runtime.loadDescriptor(tinyPlugin(folder, 2))).getMessage());
        Path tiny = tinyPlugin(folder, 1);
        // ABI 1 passes the version check, but the descriptor has no objects field.
        assertEquals("Invalid binary plugin descriptor: Descriptor field 'objects' must be an array.",
                assertThrows(ZPERuntimeException.class, () -> runtime.loadDescriptor(tiny)).getMessage());
        // Any function other than echo answers with kind "event", which the runtime does not
        // accept.
        assertEquals("Unknown native result kind 'event'.", assertThrows(ZPERuntimeException.class,
                () -> runtime.invokeFunction(tiny, "anything", List.of())).getMessage());
    }
}
