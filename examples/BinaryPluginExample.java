/*
 * Loads a binary plugin's descriptor, creates a Counter object inside the plugin, calls its add
 * method, sets and reads its value property, calls the plugin's multiply function, and then
 * destroys the object. Every call after create passes the plugin path, the long handle that create
 * returned and the type name. After destroy, the example expects a read through the same handle to
 * throw a ZPERuntimeException, and it prints that exception's message.
 */
import java.nio.file.Path;
import java.util.List;

import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.plugins.ZPEBinaryPluginDescriptor;
import solnotra.zpe.core.plugins.ZPEJNIBinaryPluginRuntime;
import solnotra.zpe.core.types.ZPENumber;

/**
 * Loads a binary plugin through ZPEJNIBinaryPluginRuntime and uses the Counter object and the
 * multiply function of the stand-in plugin in stubs/: java ... BinaryPluginExample.java [plugin].
 */
public class BinaryPluginExample {
    public static void main(String[] args) {
        // With no argument, the plugin path target/libzpe_stand_in_plugin.so is resolved against
        // the working folder.
        Path plugin = Path.of(args.length > 0 ? args[0] : "target/libzpe_stand_in_plugin.so");
        ZPEJNIBinaryPluginRuntime runtime = new ZPEJNIBinaryPluginRuntime();

        ZPEBinaryPluginDescriptor descriptor = runtime.loadDescriptor(plugin);
        System.out.println("Plugin " + descriptor.name() + " " + descriptor.version() + ": "
                + descriptor.objects().size() + " object type(s), " + descriptor.functions().size() + " function(s)");

        // The handle is a plain long that each later call uses to name this object until destroy.
        long counter = runtime.create(plugin, "Counter", List.of(new ZPENumber(5)));
        System.out.println("new Counter(5)->add(3) = "
                + runtime.invoke(plugin, counter, "Counter", "add", List.of(new ZPENumber(3))).value());
        runtime.setProperty(plugin, counter, "Counter", "value", new ZPENumber(40.5));
        System.out.println("value after setting 40.5 = " + runtime.getProperty(plugin, counter, "Counter", "value").value());
        System.out.println("multiply(6, 7) = "
                + runtime.invokeFunction(plugin, "multiply", List.of(new ZPENumber(6), new ZPENumber(7))).value());

        runtime.destroy(plugin, counter, "Counter");
        // The catch prints the runtime's message for the read after destroy instead of letting
        // main end with the exception.
        try {
            runtime.getProperty(plugin, counter, "Counter", "value");
        } catch (ZPERuntimeException destroyed) {
            System.out.println("After destroy: " + destroyed.getMessage());
        }
    }
}
