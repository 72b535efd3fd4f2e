/*
 * Installs the application for the current user without administrator rights. install locates the
 * running JAR, picks the first existing, writable PATH directory inside the home directory, copies
 * the JAR to .zmessage/ZMessage.jar under the home directory, and writes a launcher script into
 * that PATH directory. The launcher runs the copied JAR with the user's arguments.
 */
package solnotra.zmessage;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Installs ZMessage for the current user.
 *
 * <p>The executable JAR is copied to a user-owned directory
 * and a small command is placed in a writable directory that is already on PATH.
 * No administrator privileges are required.</p>
 */
public final class ZMessageInstaller {
  private ZMessageInstaller() {
  }

  /**
   * Installs the running JAR and its launch command.
   *
   * @throws IOException when the JAR or launcher cannot be written
   */
  public static void install() throws IOException {
    Path sourceJar = getRunningJar();
    boolean windows = isWindows();
    Path home = Paths.get(System.getProperty("user.home"));
    Path configDirectory = home.resolve(".zmessage");
    Path commandDirectory = findCommandDirectory(windows);

    Files.createDirectories(configDirectory);
    Files.createDirectories(commandDirectory);

    Path installedJar = configDirectory.resolve("ZMessage.jar");
    // Both sides are absolute and normalized, so running the already installed copy is recognised
    // and the copy step is skipped.
    if (!sourceJar.equals(installedJar.toAbsolutePath().normalize())) {
      Files.copy(sourceJar, installedJar, StandardCopyOption.REPLACE_EXISTING);
    }

    Path launcher = commandDirectory.resolve(windows ? "zmessage.cmd" : "zmessage");
    // The JAR path is quoted so a home directory with spaces still works, and %* or "$@" forwards
    // every argument to the JAR; on Unix, exec replaces the shell with the Java process.
    String script = windows
            ? "@echo off\r\njava -jar \"" + installedJar + "\" %*\r\n"
            : "#!/bin/sh\nexec java -jar \"" + installedJar + "\" \"$@\"\n";
    Files.write(launcher, script.getBytes(StandardCharsets.UTF_8));

    if (!windows) {
      try {
        // The permissions give the owner rwx and everyone else read and execute. File systems
        // without POSIX attributes fall back to setExecutable with ownerOnly false.
        Files.setPosixFilePermissions(launcher, PosixFilePermissions.fromString("rwxr-xr-x"));
      } catch (UnsupportedOperationException e) {
        launcher.toFile().setExecutable(true, false);
      }
    }

    System.out.println("Installed ZMessage to " + installedJar);
    System.out.println("Installed command to " + launcher);
  }

  private static Path getRunningJar() throws IOException {
    try {
      Path location = Paths.get(ZMessageMain.class.getProtectionDomain().getCodeSource().getLocation().toURI())
              .toAbsolutePath()
              .normalize();
      // Running from a class directory, as an IDE does, gives a directory rather than a .jar file
      // and is refused here.
      if (!Files.isRegularFile(location) || !location.toString().toLowerCase(Locale.ROOT).endsWith(".jar")) {
        throw new IOException("Run the installer with: java -jar ZMessage.jar --install");
      }
      return location;
    } catch (URISyntaxException e) {
      throw new IOException("Could not locate ZMessage.jar.", e);
    }
  }

  private static Path findCommandDirectory(boolean windows) throws IOException {
    String pathValue = System.getenv("PATH");
    if (pathValue == null || pathValue.isBlank()) {
      throw new IOException("PATH is empty.");
    }
    String separator = windows ? ";" : ":";
    Path home = Paths.get(System.getProperty("user.home")).toAbsolutePath().normalize();
    for (String entry : pathValue.split(Pattern.quote(separator))) {
      // An empty PATH entry becomes the working directory after toAbsolutePath, so it can be
      // chosen if it lies under the home directory.
      Path directory = Paths.get(entry).toAbsolutePath().normalize();
      // Path.startsWith compares whole name elements, so /home/user2/bin is not treated as inside
      // /home/user.
      if (Files.isDirectory(directory) && Files.isWritable(directory) && directory.startsWith(home)) {
        return directory;
      }
    }
    throw new IOException("No writable user directory was found on PATH.");
  }

  private static boolean isWindows() {
    return System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win");
  }
}
