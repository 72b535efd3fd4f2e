/*
 * Tests the Graphics module by running scripts through Scripts and comparing what they print.
 * Drawing tests open a 200x100 window and draw one frame between begin_frame and end_frame. They
 * then probe the finished frame with Graphics::Collision::touching_colour. Other tests call the
 * physics, platformer, sprite-overlap and async helpers directly, and one checks the error
 * messages that reach a script's catch.
 */
package solnotra.zpe.core.modules;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.Scripts;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Graphics module from scripts, drawing through GraphicsKit.
 */
class GraphicsModuleTest {
    /**
     * Opens a 200x100 window as $w; each test that uses this prefix closes the window at its end.
     */
    private static final String WINDOW = "$w = Graphics::create_window(\"test\", 200, 100)\n";

    @Test
    void framesShapesAndTouchingColour() throws Exception {
        // Results in order are as follows. Inside the red rectangle gives true, and beside it
        // gives false. The blue circle is found with a colour written as 0x0000ff, and a probe
        // beside it gives false. Black is still found while the green frame is being drawn, and is
        // gone once that frame ends.
        assertEquals("true\nfalse\ntrue\nfalse\ntrue\nfalse\n", Scripts.run(WINDOW
                + "Graphics::begin_frame($w, \"#000000\")\n"
                + "Graphics::draw_rectangle($w, -0.5, 0, 0.4, 0.4, \"#ff0000\")\n"
                + "Graphics::draw_circle($w, 0.5, 0, 0.2, \"#0000ff\")\n"
                + "Graphics::end_frame($w)\n"
                + "print (Graphics::Collision::touching_colour($w, -0.5, 0, 0.1, 0.1, 0, \"#ff0000\"))\n"
                + "print (Graphics::Collision::touching_colour($w, -0.15, 0, 0.1, 0.1, 0, \"#ff0000\"))\n"
                + "print (Graphics::Collision::touching_colour($w, 0.5, 1, 0, 0, 1, \"0x0000ff\"))\n"
                + "print (Graphics::Collision::touching_colour($w, 0.5, 0.3, 0.1, 0.1, 0, \"#0000ff\"))\n"
                // What is drawn after end_frame is not tested until the next end_frame.
                + "Graphics::begin_frame($w, \"#00ff00\")\n"
                + "print (Graphics::Collision::touching_colour($w, 0, 0, 0, 0, 0, \"#000000\"))\n"
                + "Graphics::end_frame($w)\n"
                + "print (Graphics::Collision::touching_colour($w, 0, 0, 0, 0, 0, \"#000000\"))\n"
                + "Graphics::close($w)\n"));
    }

    @Test
    void spriteSheetFrameDrawnThroughCamera(@TempDir Path folder) throws Exception {
        // Two frames side by side: green then yellow.
        BufferedImage sheet = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        sheet.setRGB(0, 0, 0x00ff00);
        sheet.setRGB(1, 0, 0xffff00);
        Path source = folder.resolve("sheet.png");
        ImageIO.write(sheet, "png", source.toFile());
        // In order: the sheet loads; the yellow second frame is seen and the green first frame is
        // not; and the sprite whose file is missing is drawn as white at -0.5.
        assertEquals("true\ntrue\nfalse\ntrue\n", Scripts.run(WINDOW
                + "print (Graphics::Sprite::load($w, \"" + source + "\", 2, 1))\n"
                + "$s = Graphics::create_sprite(\"" + source + "\", 1.5, 0, 0.4, 0.4, 1, 2, 1)\n"
                + "$missing = Graphics::create_sprite(\"none.png\", -0.5, 0, 0.2, 0.2)\n"
                + "Graphics::begin_frame($w, \"#000000\")\n"
                // Seen from x 1 at zoom 2, the sprite's centre is at 1 and it is 0.8 wide.
                + "Graphics::draw_sprite($w, $s, Graphics::create_camera(1, 0, 2))\n"
                + "Graphics::draw_sprite($w, $missing)\n"
                + "Graphics::end_frame($w)\n"
                + "print (Graphics::Collision::touching_colour($w, 0.8, 0, 0.3, 0.3, 0, \"#ffff00\"))\n"
                + "print (Graphics::Collision::touching_colour($w, 0.8, 0, 0.3, 0.3, 0, \"#00ff00\"))\n"
                + "print (Graphics::Collision::touching_colour($w, -0.5, 0, 0, 0, 0, \"#ffffff\"))\n"
                + "Graphics::close($w)\n"));
    }

    @Test
    void physicsAndPlatformerSteps() throws Exception {
        // With acceleration 2 for 0.5, integrate moves 1 * 0.5 + 0.5 * 2 * 0.25 = 0.75 and raises
        // the speed to 1 + 2 * 0.5 = 2. Gravity 10 for 0.1 gives speed -1 and a drop of 0.5 * 10 *
        // 0.01 = 0.05. bounce puts x = 1.2 back at 1 - 0.1 = 0.9 and turns speed 1 into -1 * 0.5 =
        // -0.5. In the platformer state, the fifth element is true after landing, and the jump
        // sets vertical speed 1 and clears it.
        assertEquals("[0.75, 0, 2, 0]\n[0, -0.05, 0, -1]\n[0.9, 0, -0.5, 0]\n"
                + "[0.1, 0.16, 1, 0, true]\n[0.1, 0.26, 0, 1, false]\n", Scripts.run(
                "print (Graphics::Physics::integrate([0, 0, 1, 0], [2, 0], 0.5))\n"
                + "print (Graphics::Physics::apply_gravity([0, 0, 0, 0], 10, 0.1))\n"
                + "print (Graphics::Physics::bounce([1.2, 0, 1, 0], [-1, 1, -1, 1], 0.5, 0.1))\n"
                // Falls onto the platform whose top is 0.1 and lands, then jumps off it.
                + "$state = Graphics::Platformer::step([0, 0.2, 0, 0, false], 1, false, 0.1, [[0, 0.1, 1]], 10, 1, 2)\n"
                + "print ($state)\n"
                + "print (Graphics::Platformer::step($state, 0, true, 0.1, [[0, 0.1, 1]], 10, 1, 2))\n"));
    }

    @Test
    void touchingSpritesAndRectangles() throws Exception {
        // Sprites at 0, 0 and 0.15, 0.1, both 0.2 wide, overlap until b is hidden. Rectangles are
        // given as centre and size, so 0 ± 0.1 and 0.5 ± 0.4 meet exactly at x 0.1 without
        // overlapping.
        assertEquals("true\nfalse\ntrue\nfalse\n", Scripts.run(
                "$a = Graphics::create_sprite(\"a.png\", 0, 0, 0.2, 0.2)\n"
                + "$b = Graphics::create_sprite(\"b.png\", 0.15, 0.1, 0.2, 0.2)\n"
                + "print (Graphics::Sprite::touching_sprite($a, $b))\n"
                + "$b->visible = false\n"
                + "print (Graphics::Sprite::touching_sprite($a, $b))\n"
                + "print (Graphics::Sprite::touching_rectangles(0, 0, 0.2, 0.2, 0.1, 0, 0.2, 0.2))\n"
                // Edges that only meet do not overlap.
                + "print (Graphics::Sprite::touching_rectangles(0, 0, 0.2, 0.2, 0.5, 0, 0.8, 0.2))\n"));
    }

    @Test
    void asyncRunsFunctionWithItsArguments(@TempDir Path folder) throws Exception {
        Path path = folder.resolve("done");
        // The list's items become the callback's three arguments, so it saves "callback" and 2 + 1
        // = 3.
        Scripts.run("function done($path, $name, $count)\n"
                + "  Storage::save($path, $name & \" \" & ($count + 1))\n"
                + "end function\n"
                + "print (Graphics::Async::run(done, [\"" + path + "\", \"callback\", 2]))\n");
        // The callback runs on the game-event thread; Storage::open fails until it has written.
        String saved = null;
        // Tries up to 100 times, 100 ms apart, about 10 seconds; a RuntimeException from open
        // counts as not written yet.
        for (int tries = 0; saved == null && tries < 100; tries++) {
            try {
                saved = Scripts.run("print (Storage::open(\"" + path + "\"))");
            } catch (RuntimeException notYet) {
                Thread.sleep(100);
            }
        }
        assertEquals("callback 3\n", saved);
    }

    @Test
    void closedWindowIsNotOpen() throws Exception {
        // A new window is both open and drawing, and close turns both off.
        assertEquals("true\ntrue\nfalse\nfalse\n", Scripts.run(WINDOW
                + "print (Graphics::is_open($w))\n"
                + "print (Graphics::is_drawing($w))\n"
                + "Graphics::close($w)\n"
                + "print (Graphics::is_open($w))\n"
                + "print (Graphics::is_drawing($w))\n"));
    }

    @Test
    void errorsReachTheScript() throws Exception {
        // Each error is caught inside the script and printed. They are a colour name instead of
        // #RRGGBB, a zero zoom at creation, and a negative zoom set afterwards that is caught when
        // drawing. The last is draw_circle with too few arguments.
        String output = Scripts.run(WINDOW
                + "try\n  Graphics::begin_frame($w, \"red\")\ncatch ($e)\n  print ($e)\nend try\n"
                + "try\n  Graphics::create_camera(0, 0, 0)\ncatch ($e)\n  print ($e)\nend try\n"
                + "$camera = Graphics::create_camera(0, 0)\n"
                + "$camera->zoom = -1\n"
                + "try\n  Graphics::draw_circle($w, 0, 0, 0.1, \"#ffffff\", $camera)\ncatch ($e)\n  print ($e)\nend try\n"
                + "try\n  Graphics::draw_circle($w, 0, 0)\ncatch ($e)\n  print ($e)\nend try\n"
                + "Graphics::close($w)\n");
        assertEquals("Sprite colour must be #RRGGBB.\n"
                + "Graphics::create_camera requires a positive zoom.\n"
                + "Graphics camera zoom must be positive.\n"
                + "Graphics::draw_circle expects a window and either a circle object or x, y, radius, and colour.\n",
                output);
    }
}
