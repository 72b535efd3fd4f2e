package solnotra.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Small static utilities shared across the project.
 */
public final class HelperFunctions {

   /**
    * Static methods only; no instances.
    */
   private HelperFunctions() {
   }

   /**
    * True when running as a GraalVM native image, which sets this property while the image runs.
    */
   public static boolean isNativeImage() {
      return System.getProperty("org.graalvm.nativeimage.imagecode") != null;
   }

   public static boolean isMac() {
      // The "" default makes a missing os.name answer false. Locale.ROOT keeps the lowercasing the
      // same under every default locale.
      return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
   }

   /**
    * The global AppleInterfaceStyle default is "Dark" in dark mode and absent in light mode.
    */
   public static boolean isDarkModeEnabledMac() {
      // An absent key makes defaults fail, so commandOutput gives "" and the answer is false.
      return commandOutput("defaults", "read", "-g", "AppleInterfaceStyle").trim().equalsIgnoreCase("dark");
   }

   /**
    * Windows keeps AppsUseLightTheme at 0 while the apps use the dark theme.
    */
   public static boolean isDarkModeEnabledWindows() {
      String output = commandOutput("reg", "query",
            "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize", "/v", "AppsUseLightTheme");
      // The value line ends with the DWORD in hex, as in "AppsUseLightTheme    REG_DWORD    0x0".
      // trim drops the trailing newline first.
      return output.contains("AppsUseLightTheme") && output.trim().endsWith("0x0");
   }

   public static boolean isDarkModeEnabledGnome() {
      // gsettings prints the value quoted, as 'prefer-dark', so contains is used rather than
      // equals.
      return commandOutput("gsettings", "get", "org.gnome.desktop.interface", "color-scheme").contains("prefer-dark");
   }

   /**
    * The whole number a text holds, such as "42"; any other text is a NumberFormatException.
    */
   public static int stringToInteger(String text) {
      // Surrounding whitespace is dropped first, so " 42\n" gives 42. Null text is a
      // NullPointerException.
      return Integer.parseInt(text.trim());
   }

   /**
    * The number a text holds, such as "2.5" or "42".
    */
   public static double stringToDouble(String text) {
      // Double.parseDouble already ignores surrounding whitespace and also accepts forms such as
      // "1e3", "NaN" and "Infinity".
      return Double.parseDouble(text);
   }

   /**
    * The output of a command that finished with status 0, or "" when it cannot run or fails, so each
    * check answers false where it cannot tell.
    */
   private static String commandOutput(String... command) {
      try {
         // Standard error is merged into the output, so one read drains both and the child cannot
         // stall on a full error pipe.
         Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
         String output;
         try (InputStream input = process.getInputStream()) {
            // All output is read before waitFor, since waiting first could stall a child whose
            // output fills the pipe.
            output = new String(input.readAllBytes(), StandardCharsets.UTF_8);
         }
         return process.waitFor() == 0 ? output : "";
      } catch (IOException error) {
         return "";
      } catch (InterruptedException error) {
         // The interrupt flag is set again so callers can still see it.
         Thread.currentThread().interrupt();
         return "";
      }
   }
}
