package solnotra.generic;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small PNGJ-backed codec for RGBAImage.
 */
public final class RGBAImagePngCodec {
  private RGBAImagePngCodec() {
  }

  public static RGBAImage read(File file) {
    return read(new PngReader(file));
  }

  public static RGBAImage read(InputStream input) {
    return read(new PngReader(input));
  }

  /**
   * Reads every row in order and converts grey, grey+alpha, RGB and RGBA 8-bit scanlines to ARGB.
   */
  private static RGBAImage read(PngReader reader) {
    ImageInfo info = reader.imgInfo;
    // Only one int per sample at 8 bits is handled; palette and sub-byte packed images are refused
    // and the reader closed.
    if (info.bitDepth != 8 || info.indexed || info.packed || info.channels < 1 || info.channels > 4) {
      reader.close();
      throw new IllegalArgumentException("Only 8-bit PNG colour formats are supported.");
    }

    RGBAImage image = new RGBAImage(info.cols, info.rows);

    for (int y = 0; y < info.rows; y++) {
      ImageLineInt line;
      try {
        line = (ImageLineInt) reader.readRow();
      } catch (RuntimeException e) {
        // A row that fails to decode closes the reader before the exception goes on.
        reader.close();
        throw e;
      }
      int[] values = line.getScanline();

      for (int x = 0; x < info.cols; x++) {
        int offset = x * info.channels;
        int red = values[offset];
        // One or two channels mean grey, optionally with alpha, so grey is copied to all three
        // colour channels.
        int green = info.channels <= 2 ? red : values[offset + 1];
        int blue = info.channels <= 2 ? red : values[offset + 2];
        // Alpha is always the last sample of a pixel when present; otherwise the pixel is opaque.
        int alpha = info.alpha ? values[offset + info.channels - 1] : 255;
        image.set(x, y, red, green, blue, alpha);
      }
    }

    // Only reached after all rows are read; a row that fails to decode has closed the reader.
    reader.end();
    return image;
  }

  public static void write(RGBAImage image, File file) {
    // Always writes 8-bit RGBA, whatever the source format was.
    ImageInfo info = new ImageInfo(image.width(), image.height(), 8, true);
    writeRows(image, new PngWriter(file, info));
  }

  public static void write(RGBAImage image, OutputStream output) {
    ImageInfo info = new ImageInfo(image.width(), image.height(), 8, true);
    writeRows(image, new PngWriter(output, info));
  }

  private static void writeRows(RGBAImage image, PngWriter writer) {
    for (int y = 0; y < image.height(); y++) {
      int[] row = new int[image.width() * 4];
      for (int x = 0; x < image.width(); x++) {
        int offset = x * 4;
        row[offset] = image.red(x, y);
        row[offset + 1] = image.green(x, y);
        row[offset + 2] = image.blue(x, y);
        row[offset + 3] = image.alpha(x, y);
      }
      try {
        writer.writeRowInt(row);
      } catch (RuntimeException e) {
        // A row that fails to write closes the writer and its output before the exception goes on.
        writer.close();
        throw e;
      }
    }
    // Finishes the PNG stream; until this runs the output is incomplete.
    writer.end();
  }
}
