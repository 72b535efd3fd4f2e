package solnotra.zpe.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Installs the parts of ZPE that are packaged with the program into the install folder.
 */
public final class ZPEInstaller {
    private ZPEInstaller() {
    }

    /**
     * The platform's file name of the native bridge library, for example libzpe_native_bridge.so.
     */
    public static String nativeBridgeName() {
        // This gives zpe_native_bridge.dll on Windows and libzpe_native_bridge.dylib on macOS.
        return System.mapLibraryName("zpe_native_bridge");
    }

    /**
     * Copies the bridge packaged at /bin/ in the program to bin/ in the install folder. Returns
     * the installed file, or null when no bridge is packaged or one is already installed there.
     */
    public static Path installNativeBridgeIfMissing(Path installRoot) throws IOException {
        Path destination = installRoot.resolve("bin").resolve(nativeBridgeName());
        // A file already there is kept as it is, whatever its contents.
        if (Files.exists(destination)) {
            return null;
        }
        try (InputStream input = ZPEInstaller.class.getResourceAsStream("/bin/" + nativeBridgeName())) {
            if (input == null) {
                return null;
            }
            Files.createDirectories(destination.getParent());
            // Without options, copy throws if the file appears after the check above.
            Files.copy(input, destination);
            return destination;
        }
    }
}
