/*
 * Holds an image as one packed int per pixel in row-major order, alpha in the top byte, then red,
 * green and blue. Per-pixel access goes through index, which bounds-checks coordinates, and set
 * also rejects channels outside 0 to 255. Every filter, rotation and resize returns a new image
 * and leaves this one unchanged, except that a rotation by a multiple of four turns returns this
 * same instance.
 */
package solnotra.generic;

import java.util.Arrays;

/**
 * Image backed by packed 32-bit ARGB pixels.
 */
public final class RGBAImage {
  private final int width;
  private final int height;
  /**
   * Pixel (x, y) sits at y * width + x.
   */
  private final int[] pixels;

  public RGBAImage(int width, int height) {
    if (width < 1 || height < 1) {
      throw new IllegalArgumentException("Image dimensions must be positive.");
    }

    this.width = width;
    this.height = height;
    this.pixels = new int[width * height];
    Arrays.fill(pixels, 0x00000000);
  }

  public RGBAImage(int width, int height, int[] pixels) {
    if (width < 1 || height < 1 || pixels == null || pixels.length != width * height) {
      throw new IllegalArgumentException("Pixel data does not match image dimensions.");
    }

    this.width = width;
    this.height = height;
    // The array is cloned, so later changes to the caller's array do not reach the image.
    this.pixels = pixels.clone();
  }

  public int width() {
    return width;
  }

  public int height() {
    return height;
  }

  public int getPacked(int x, int y) {
    return pixels[index(x, y)];
  }

  public void setPacked(int x, int y, int packed) {
    pixels[index(x, y)] = packed;
  }

  public int red(int x, int y) {
    return getPacked(x, y) >> 16 & 0xff;
  }

  public int green(int x, int y) {
    return getPacked(x, y) >> 8 & 0xff;
  }

  public int blue(int x, int y) {
    return getPacked(x, y) & 0xff;
  }

  public int alpha(int x, int y) {
    // The unsigned shift plus mask yields 0 to 255 even when the top bit makes the int negative.
    return getPacked(x, y) >>> 24 & 0xff;
  }

  public void set(int x, int y, int red, int green, int blue, int alpha) {
    checkChannel(red, "red");
    checkChannel(green, "green");
    checkChannel(blue, "blue");
    checkChannel(alpha, "alpha");

    setPacked(x, y, alpha << 24 | red << 16 | green << 8 | blue);
  }

  public RGBAImage grayscale() {
    RGBAImage result = new RGBAImage(width, height);

    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // The weights sum to 1000, so white stays 255; red 200, green 100, blue 50 gives 124200 /
        // 1000 = 124.
        int grey = (299 * red(x, y) + 587 * green(x, y) + 114 * blue(x, y)) / 1000;
        result.set(x, y, grey, grey, grey, alpha(x, y));
      }
    }

    return result;
  }

  public RGBAImage invert() {
    RGBAImage result = new RGBAImage(width, height);

    for (int i = 0; i < pixels.length; i++) {
      int pixel = pixels[i];
      // Alpha bits pass through unchanged while each colour becomes 255 minus itself, so
      // 0x80102030 becomes 0x80EFDFCF.
      result.pixels[i] = (pixel & 0xff000000)
          | (255 - (pixel >> 16 & 0xff)) << 16
          | (255 - (pixel >> 8 & 0xff)) << 8
          | (255 - (pixel & 0xff));
    }

    return result;
  }

  public RGBAImage sepia() {
    RGBAImage result = new RGBAImage(width, height);

    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int r = red(x, y);
        int g = green(x, y);
        int b = blue(x, y);

        // The weights can exceed 1, so the result is clamped: white gives 255 * 1.351 = 344, cut
        // to 255.
        int nr = Math.min(255, (int) (r * 0.393 + g * 0.769 + b * 0.189));
        int ng = Math.min(255, (int) (r * 0.349 + g * 0.686 + b * 0.168));
        int nb = Math.min(255, (int) (r * 0.272 + g * 0.534 + b * 0.131));

        result.set(x, y, nr, ng, nb, alpha(x, y));
      }
    }

    return result;
  }

  public RGBAImage rotateQuarterTurns(int turns) {
    // Folds any count into 0 to 3, so -1 becomes 3 and 5 becomes 1.
    int normalized = ((turns % 4) + 4) % 4;
    RGBAImage result = this;

    for (int turn = 0; turn < normalized; turn++) {
      RGBAImage next = new RGBAImage(result.height, result.width);
      for (int y = 0; y < result.height; y++) {
        for (int x = 0; x < result.width; x++) {
          // Each pass turns clockwise: in a 3×2 image, top-left (0, 0) lands at (1, 0), the
          // top-right of the 2×3 result.
          next.setPacked(result.height - 1 - y, x, result.getPacked(x, y));
        }
      }
      result = next;
    }

    return result;
  }

  public RGBAImage darken(double factor) {
    // Channels are scaled and truncated, so 0.5 turns 255 into 127.
    if (factor < 0.0 || factor > 1.0) {
      throw new IllegalArgumentException("Darken factor must be between 0 and 1.");
    }

    RGBAImage result = new RGBAImage(width, height);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        result.set(
            x,
            y,
            (int) (red(x, y) * factor),
            (int) (green(x, y) * factor),
            (int) (blue(x, y) * factor),
            alpha(x, y)
        );
      }
    }

    return result;
  }

  /**
   * Nearest-neighbour resize.
   */
  public RGBAImage resize(int newWidth, int newHeight) {
    RGBAImage result = new RGBAImage(newWidth, newHeight);

    for (int y = 0; y < newHeight; y++) {
      for (int x = 0; x < newWidth; x++) {
        // Integer division maps each target column to a source column below width; width 4 to 2
        // sends x = 1 to source 2.
        int sourceX = x * width / newWidth;
        int sourceY = y * height / newHeight;
        result.pixels[y * newWidth + x] = pixels[sourceY * width + sourceX];
      }
    }

    return result;
  }

  public int[] copyPixels() {
    return pixels.clone();
  }

  private int index(int x, int y) {
    if (x < 0 || x >= width || y < 0 || y >= height) {
      throw new IndexOutOfBoundsException("Pixel outside image: " + x + ", " + y);
    }
    return y * width + x;
  }

  private static void checkChannel(int value, String name) {
    if (value < 0 || value > 255) {
      throw new IllegalArgumentException(name + " channel must be between 0 and 255.");
    }
  }
}
