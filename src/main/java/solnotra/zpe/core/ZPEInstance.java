package solnotra.zpe.core;

import java.nio.file.Path;

/**
 * Where this ZPE installation keeps its files: folders under the user's home.
 */
public final class ZPEInstance {
    private ZPEInstance() {
    }

    public static String getInstallPath() {
        // With user.home set to /home/u this is /home/u/.zpe. The property is read again on every
        // call.
        return Path.of(System.getProperty("user.home"), ".zpe").toString();
    }

    static String getIconDirectory() {
        return Path.of(getInstallPath(), "icons").toString();
    }
}
