package solnotra.helpers;

/**
 * Small static utilities shared across the project.
 */
public final class HelperFunctions {

   private HelperFunctions() {
   }

   /**
    * True when running as a GraalVM native image, which sets this property while the image runs.
    */
   public static boolean isNativeImage() {
      return System.getProperty("org.graalvm.nativeimage.imagecode") != null;
   }
}
