/*
 * Runs the Image script object through YASS: it builds a picture, sets and reads pixels, applies
 * transforms, and saves and reopens a PNG, which ImageIO then checks again. Transforms change the
 * image they are called on and return it, so each printed pixel carries every transform before it.
 * The second test checks which paths open and save succeed, and how out-of-range pixels fail.
 */
package solnotra.zpe.core.objects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.Scripts;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Image through YASS scripts; display is in UIObjectTest, with the UI loop.
 */
class ImageObjectTest {

    @TempDir
    Path dir;

    @Test
    void pixelsTransformsAndAPngSavedAndOpenedAgain() throws Exception {
        // A pixel given as three numbers gets alpha 255. get_pixel(x, y, true) gives a labelled
        // map, and false gives the plain list.
        String[] printed = Scripts.run("""
                $image = new Image()
                $image->new_image(4, 2)
                $image->set_pixel(1, 0, [200, 100, 50])
                $image->set_pixel(1, 1, [0, 0, 255, 128])
                print ($image->get_pixel(1, 0) & " " & $image->get_pixel(1, 1, true) & " " & $image->get_pixel(1, 1, false))
                print ($image->transform_greyscale()->get_pixel(1, 0))
                print ($image->transform_sepia()->get_pixel(1, 0))
                print ($image->transform_invert_color()->get_pixel(1, 0))
                print ($image->darken()->get_pixel(1, 0))
                $image->transform_resize(8, 4)
                print ($image->get_pixel(2, 1) & " " & $image->get_pixel(3, 3))
                $image->transform_rotate(90)
                print ($image->get_width() & "x" & $image->get_height() & " " & $image->get_pixel(3, 3))
                print ($image->save("%1$s/image.png"))
                $copy = new Image("%1$s/image.png")
                print ($copy->compare($image) & " " & $copy->set_pixel(0, 0, [1, 2, 3])->compare($image))
                print ($image->base64_encode())
                """.formatted(dir)).split("\n");
        assertEquals("[200, 100, 50, 255] [red: 0, green: 0, blue: 255, alpha: 128] [0, 0, 255, 128]", printed[0]);
        assertEquals("[124, 124, 124, 255]", printed[1]);
        assertEquals("[167, 149, 116, 255]", printed[2]);
        // Invert works on the sepia result: 255 - 167 = 88, 255 - 149 = 106, 255 - 116 = 139.
        assertEquals("[88, 106, 139, 255]", printed[3]);
        assertEquals("[61, 74, 97, 255]", printed[4]);
        // Resizing 4x2 to 8x4 doubles both axes, so (2, 1) shows the old (1, 0) and (3, 3) shows
        // the old (1, 1), with its alpha of 128 kept.
        assertEquals("[61, 74, 97, 255] [151, 154, 159, 128]", printed[5]);
        // Rotating by 90 swaps width and height, turning 8x4 into 4x8.
        assertEquals("4x8 [61, 74, 97, 255]", printed[6]);
        assertEquals("true", printed[7]);
        // set_pixel returns the image, so the second compare runs on the copy after its pixel
        // changed.
        assertEquals("true false", printed[8]);
        BufferedImage saved = ImageIO.read(dir.resolve("image.png").toFile());
        assertEquals(4, saved.getWidth());
        assertEquals(8, saved.getHeight());
        // getRGB packs alpha, red, green and blue into one int, here the same [61, 74, 97, 255]
        // that the script printed.
        assertEquals(0xFF3D4A61, saved.getRGB(3, 3));
        // base64_encode must give exactly the bytes of the saved PNG.
        assertArrayEquals(Files.readAllBytes(dir.resolve("image.png")), Base64.getDecoder().decode(printed[9]));
    }

    @Test
    void onlyPngPathsAreOpenedOrSavedAndPixelsMustBeInsideTheImage() throws Exception {
        Files.writeString(dir.resolve("notes.txt"), "not an image");
        // A text file does not open as an image, an Image made from it prints false, and saving to
        // a .jpg path fails. Column 4 and row 2 are each one past the last index of a 4x2 image,
        // and get and set report them with different messages.
        assertEquals("""
                false false false
                Pixel outside image: 4, 0
                IndexOutOfBoundsException
                """, Scripts.run("""
                $image = new Image()
                $image->new_image(4, 2)
                print ($image->open("%1$s/notes.txt") & " " & new Image("%1$s/notes.txt") & " " & $image->save("%1$s/image.jpg"))
                try
                  $image->get_pixel(4, 0)
                catch ($e)
                  print ($e)
                end try
                try
                  $image->set_pixel(0, 2, [1, 2, 3])
                catch ($e)
                  print ($e)
                end try
                """.formatted(dir)));
    }
}
