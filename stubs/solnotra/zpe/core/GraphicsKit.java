package solnotra.zpe.core;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native renderer that GraphicsModule draws through, written in plain Java2D
 * with only the members GraphicsModule calls.
 *
 * <p>Each window, known by a handle that is never 0, draws into a frame image of its size. The
 * visible horizontal range -1 to 1 spans the width, with the same scale upward from the centre,
 * so positive y is up. endFrame keeps a copy of the frame as the most recent frame, which
 * touchesColour reads. Where a display exists the most recent frame is also shown in an AWT
 * window, whose held keys isKeyDown reports; the drawing does not depend on it.</p>
 */
public final class GraphicsKit {
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, Window> WINDOWS = new ConcurrentHashMap<>();

    private GraphicsKit() {
    }

    private static final class Window {
        final BufferedImage frame;
        volatile BufferedImage presented;
        final Map<String, BufferedImage> sprites = new ConcurrentHashMap<>();
        final Set<String> keys = ConcurrentHashMap.newKeySet();
        volatile boolean open = true;
        Frame display;
        Canvas canvas;

        Window(int width, int height) {
            frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        }

        double scale() {
            return frame.getWidth() / 2.0;
        }

        double pixelX(double x) {
            return (x + 1.0) * scale();
        }

        double pixelY(double y) {
            return frame.getHeight() / 2.0 - y * scale();
        }
    }

    public static long createWindow(String title, int width, int height) {
        if (width <= 0 || height <= 0) {
            return 0L;
        }
        long handle = NEXT_HANDLE.getAndIncrement();
        Window window = new Window(width, height);
        if (!GraphicsEnvironment.isHeadless()) {
            try {
                EventQueue.invokeAndWait(() -> show(window, title));
            } catch (Exception e) {
                return 0L;
            }
        }
        WINDOWS.put(handle, window);
        return handle;
    }

    private static void show(Window window, String title) {
        Canvas canvas = new Canvas() {
            @Override
            public void paint(Graphics graphics) {
                graphics.drawImage(window.presented != null ? window.presented : window.frame, 0, 0, null);
            }

            @Override
            public void update(Graphics graphics) {
                paint(graphics);
            }
        };
        canvas.setSize(window.frame.getWidth(), window.frame.getHeight());
        canvas.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                window.keys.add(KeyEvent.getKeyText(event.getKeyCode()).toLowerCase());
            }

            @Override
            public void keyReleased(KeyEvent event) {
                window.keys.remove(KeyEvent.getKeyText(event.getKeyCode()).toLowerCase());
            }
        });
        Frame display = new Frame(title);
        display.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                window.open = false;
                display.dispose();
            }
        });
        display.add(canvas);
        display.setResizable(false);
        display.pack();
        display.setVisible(true);
        canvas.requestFocus();
        window.display = display;
        window.canvas = canvas;
    }

    private static Window window(long handle) {
        Window window = WINDOWS.get(handle);
        if (window == null) {
            throw new IllegalArgumentException("There is no graphics window " + handle + ".");
        }
        return window;
    }

    public static boolean isOpen(long window) {
        Window found = WINDOWS.get(window);
        return found != null && found.open;
    }

    public static void beginFrame(long window, int rgb) {
        BufferedImage frame = window(window).frame;
        Graphics2D graphics = frame.createGraphics();
        graphics.setColor(new Color(rgb));
        graphics.fillRect(0, 0, frame.getWidth(), frame.getHeight());
        graphics.dispose();
    }

    /**
     * Draws packed shapes, one after another: 1 rectangle (x, y, width, height, with x and y its
     * centre), 2 circle (x, y, radius), 3 line (x1, y1, x2, y2, width), 4 polygon (count, then
     * count x, y pairs) and 5 trail (count, x, y pairs, width), each followed by r, g, b and alpha
     * from 0 to 1. A trail fades in from its first point to its last.
     */
    public static void drawShapes(long window, double[] packed) {
        Window target = window(window);
        double scale = target.scale();
        Graphics2D graphics = target.frame.createGraphics();
        int i = 0;
        while (i < packed.length) {
            int kind = (int) packed[i];
            if (kind == 1) {
                double x = packed[i + 1];
                double y = packed[i + 2];
                double width = packed[i + 3];
                double height = packed[i + 4];
                graphics.setColor(colour(packed, i + 5, 1.0));
                graphics.fill(new Rectangle2D.Double(target.pixelX(x - width / 2.0),
                        target.pixelY(y + height / 2.0), width * scale, height * scale));
                i += 9;
            } else if (kind == 2) {
                double radius = packed[i + 3] * scale;
                graphics.setColor(colour(packed, i + 4, 1.0));
                graphics.fill(new Ellipse2D.Double(target.pixelX(packed[i + 1]) - radius,
                        target.pixelY(packed[i + 2]) - radius, radius * 2.0, radius * 2.0));
                i += 8;
            } else if (kind == 3) {
                graphics.setStroke(new BasicStroke((float) (packed[i + 5] * scale)));
                graphics.setColor(colour(packed, i + 6, 1.0));
                graphics.draw(new Line2D.Double(target.pixelX(packed[i + 1]), target.pixelY(packed[i + 2]),
                        target.pixelX(packed[i + 3]), target.pixelY(packed[i + 4])));
                i += 10;
            } else if (kind == 4) {
                int count = (int) packed[i + 1];
                Path2D.Double polygon = new Path2D.Double();
                for (int point = 0; point < count; point++) {
                    double x = target.pixelX(packed[i + 2 + point * 2]);
                    double y = target.pixelY(packed[i + 3 + point * 2]);
                    if (point == 0) {
                        polygon.moveTo(x, y);
                    } else {
                        polygon.lineTo(x, y);
                    }
                }
                graphics.setColor(colour(packed, i + 2 + count * 2, 1.0));
                if (count > 2) {
                    graphics.fill(polygon);
                }
                i += 2 + count * 2 + 4;
            } else if (kind == 5) {
                int count = (int) packed[i + 1];
                int widthAt = i + 2 + count * 2;
                graphics.setStroke(new BasicStroke((float) (packed[widthAt] * scale),
                        BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                for (int point = 1; point < count; point++) {
                    graphics.setColor(colour(packed, widthAt + 1, point / (double) (count - 1)));
                    graphics.draw(new Line2D.Double(
                            target.pixelX(packed[i + point * 2]), target.pixelY(packed[i + 1 + point * 2]),
                            target.pixelX(packed[i + 2 + point * 2]), target.pixelY(packed[i + 3 + point * 2])));
                }
                i = widthAt + 5;
            } else {
                graphics.dispose();
                throw new IllegalArgumentException("Unknown graphics shape kind " + kind + ".");
            }
        }
        graphics.dispose();
    }

    private static Color colour(double[] packed, int at, double fade) {
        return new Color((float) packed[at], (float) packed[at + 1], (float) packed[at + 2],
                (float) (packed[at + 3] * fade));
    }

    /**
     * Draws the frame of a loaded sprite sheet, counted along the rows of its columns by rows
     * grid, into the rectangle centred on x and y; a source that is not loaded draws as a plain
     * white rectangle.
     */
    public static void drawSprite(long window, String source, double x, double y, double w, double h,
            int frame, int columns, int rows) {
        Window target = window(window);
        double scale = target.scale();
        int left = (int) Math.round(target.pixelX(x - w / 2.0));
        int top = (int) Math.round(target.pixelY(y + h / 2.0));
        int right = (int) Math.round(target.pixelX(x + w / 2.0));
        int bottom = (int) Math.round(target.pixelY(y - h / 2.0));
        Graphics2D graphics = target.frame.createGraphics();
        BufferedImage sheet = target.sprites.get(source);
        if (sheet == null) {
            graphics.setColor(Color.WHITE);
            graphics.fill(new Rectangle2D.Double(target.pixelX(x - w / 2.0), target.pixelY(y + h / 2.0),
                    w * scale, h * scale));
        } else {
            int cellWidth = sheet.getWidth() / columns;
            int cellHeight = sheet.getHeight() / rows;
            int cell = frame % (columns * rows);
            int sourceX = (cell % columns) * cellWidth;
            int sourceY = (cell / columns) * cellHeight;
            graphics.drawImage(sheet, left, top, right, bottom,
                    sourceX, sourceY, sourceX + cellWidth, sourceY + cellHeight, null);
        }
        graphics.dispose();
    }

    /**
     * Loads a raster image (PNG, JPEG, GIF or BMP) as the sprite sheet named by its path; false
     * when it cannot be read. The grid is given again with each drawSprite.
     */
    public static boolean loadSprite(long window, String source, int columns, int rows) {
        Window target = window(window);
        try {
            BufferedImage image = ImageIO.read(new File(source));
            if (image == null) {
                return false;
            }
            target.sprites.put(source, image);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Whether the key is held in the window, by its name such as "w", "space" or "left".
     */
    public static boolean isKeyDown(long window, String key) {
        return window(window).keys.contains(key.trim().toLowerCase());
    }

    /**
     * Whether any pixel of the most recent frame inside the rectangle centred on x and y, the
     * camera's y taken off, has the colour; a rectangle of no size tests the pixel at its centre.
     */
    public static boolean touchesColour(long window, double x, double y, double w, double h, double cameraY,
            int rgb) {
        Window target = window(window);
        BufferedImage frame = target.presented;
        if (frame == null) {
            return false;
        }
        double viewY = y - cameraY;
        int left = (int) Math.floor(target.pixelX(x - w / 2.0));
        int right = Math.max(left + 1, (int) Math.ceil(target.pixelX(x + w / 2.0)));
        int top = (int) Math.floor(target.pixelY(viewY + h / 2.0));
        int bottom = Math.max(top + 1, (int) Math.ceil(target.pixelY(viewY - h / 2.0)));
        for (int row = Math.max(0, top); row < Math.min(frame.getHeight(), bottom); row++) {
            for (int column = Math.max(0, left); column < Math.min(frame.getWidth(), right); column++) {
                if ((frame.getRGB(column, row) & 0xffffff) == (rgb & 0xffffff)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void close(long window) {
        Window closed = WINDOWS.remove(window);
        if (closed != null) {
            closed.open = false;
            if (closed.display != null) {
                EventQueue.invokeLater(closed.display::dispose);
            }
        }
    }

    public static void endFrame(long window) {
        Window target = window(window);
        BufferedImage copy = new BufferedImage(target.frame.getWidth(), target.frame.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = copy.createGraphics();
        graphics.drawImage(target.frame, 0, 0, null);
        graphics.dispose();
        target.presented = copy;
        if (target.canvas != null) {
            target.canvas.repaint();
        }
    }
}
