/*
 * Exposes a PNG-backed RGBA image to scripts through a fixed table of native commands, each a
 * small nested class that reads named parameters from a map, acts on the pixelImage field of the
 * parent object, and returns either that parent for chaining or a boolean, number, string, list or
 * map. The buffer starts out null and is filled by _construct with a source, by new_image or by
 * open. Until then most commands throw IllegalStateException, get_width and get_height report 0,
 * and save and base64_encode return false. The transform commands assign the field whatever
 * RGBAImage the operation returns, while set_pixel writes into the current buffer. PNG decoding
 * and encoding go through RGBAImagePngCodec, working from a file path or from the bytes of a
 * ByteStreamObject.
 */
package solnotra.zpe.core.objects;

import solnotra.generic.RGBAImage;
import solnotra.generic.RGBAImagePngCodec;
import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.NativeUIKit;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Image handling PNG objects.
 *
 */
public class ImageObject extends ZPEStructure {

    private static final long serialVersionUID = -3166986266726386568L;

    /**
     * Built once when the class loads and shared by every ImageObject, so the command objects hold
     * no per-image state and reach the image only through the parent argument of run. A new script
     * command needs its class added to this list.
     */
    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(
            new construct_Command(),
            new new_image_Command(),
            new open_Command(),
            new save_Command(),
            new transform_greyscale_Command(),
            new transform_sepia_Command(),
            new transform_invert_color_Command(),
            new transform_resize_Command(),
            new transform_rotate_Command(),
            new get_width_Command(),
            new get_height_Command(),
            new get_pixel_Command(),
            new set_pixel_Command(),
            new base64_encode_Command(),
            new darken_Command(),
            new compare_Command(),
            new display_Command()
    );

    /**
     * The RGBA pixel buffer.
     */
    RGBAImage pixelImage;

    /**
     * A constructor that initialises the super.
     * 
     * @param runtimeEnvironment The runtime environment.
     * @param propertyWrapper    The property wrapper.
     * @throws ZPERuntimeException Startup error.
     */
    public ImageObject(ZPERuntimeEnvironment runtimeEnvironment, ZPEPropertyWrapper propertyWrapper)
            throws ZPERuntimeException {
        // No pixel buffer is created here, so pixelImage stays null until a loading or new_image
        // command runs.
        super(runtimeEnvironment, propertyWrapper, "ImageObject");
    }

    // ============================================================
    // NATIVE METHODS
    // ============================================================
    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
        // Hands back the shared static table instead of building a fresh one for each instance.
        return STATIC_NATIVE_METHODS;
    }

    /**
     * Script constructor: with a source argument it loads a PNG from a path or byte stream, and
     * without one it yields an empty image.
     */
    private static final class construct_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"source"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"mixed"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            // With no source the buffer stays null, and the script can fill it later through
            // new_image or open.
            if (!parameters.containsKey("source")) {
                return parent;
            }

            // On success the script gets the image object back. A failed load yields false instead
            // of the object, and load has already printed a warning for decoding errors.
            return load((ImageObject) parent, parameters.get("source")) ? parent : new ZPEBoolean(false);
        }

        @Override
        public int getRequiredPermissionLevel() {
            // Loading can read from the file system, so this command asks for level 4, the same
            // level as open and save, while the commands that work only in memory ask for 0.
            return 4;
        }

        @Override
        public String getName() {
            return "_construct";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125, 121};
        }
    }

    /**
     * Byte streams are decoded in memory with no extension check. Any other value is treated as a
     * path through its string form and must end in .png, ignoring case, so "photo.PNG" is read
     * while "photo.jpg" returns false without a warning. Any exception from decoding, such as a
     * missing file or corrupt data, is caught, reported as a warning and turned into false. The
     * field is assigned only after read returns, so a failed load leaves the earlier buffer
     * untouched.
     */
    private static boolean load(ImageObject image, ZPEType value) {
        try {
            if (value instanceof ByteStreamObject) {
                image.pixelImage = RGBAImagePngCodec.read(new ByteArrayInputStream(((ByteStreamObject) value).get()));
                return true;
            }

            String source = value.toString();
            if (!source.toLowerCase().endsWith(".png")) {
                return false;
            }
            image.pixelImage = RGBAImagePngCodec.read(new File(source));
            return true;
        } catch (Exception exception) {
            ZPE.printWarning("Image could not be opened. The message was \"" + exception.getMessage() + "\"");
            return false;
        }
    }

    /**
     * Replaces any current buffer with a new RGBAImage of the given size, so pixels loaded earlier
     * are dropped.
     */
    private static final class new_image_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"width", "height"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number", "number"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject parent) {
            // Both sizes are taken from the string form of the script values and parsed with
            // stringToInteger.
            int width = HelperFunctions.stringToInteger(params.get("width").toString()),
                    height = HelperFunctions.stringToInteger(params.get("height").toString());
            ImageObject obj = (ImageObject) parent;
            obj.pixelImage = new RGBAImage(width, height);
            return parent;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "new_image";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }
    }

    /**
     * Script-level open: it rejects non-PNG paths with a warning before loading, so a script can
     * tell a wrong file type apart from a decoding failure by the printed message.
     */
    private static final class open_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"filename"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"mixed"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject parent) throws ZPERuntimeException {
            ZPEType source = params.get("filename");
            // Byte streams skip the extension test. For paths, this check and the one inside load
            // use the same rule, so only paths ending in .png reach the decoder.
            if (!(source instanceof ByteStreamObject) && !source.toString().toLowerCase().endsWith(".png")) {
                ZPE.printWarning("Only PNG images are supported.");
                return new ZPEBoolean(false);
            }

            // Returns the image on success, or false when decoding fails.
            return load((ImageObject) parent, source) ? parent : new ZPEBoolean(false);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }

        @Override
        public String getName() {
            return "open";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125, 121};
        }
    }

    /**
     * Writes the buffer as a PNG file and reports success as a boolean. Unlike load, it prints no
     * warning on failure.
     */
    private static final class save_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"path"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject parent) {
            try {
                String filename = params.get("path").toString();

                ImageObject image = (ImageObject) parent;
                // An image with no buffer, or a path that does not end in .png (ignoring case), is
                // refused before any file is touched.
                if (image.pixelImage == null || !filename.toLowerCase().endsWith(".png")) {
                    return new ZPEBoolean(false);
                }

                RGBAImagePngCodec.write(image.pixelImage, new File(filename));

                // True is returned only after the codec's write call returns without throwing.
                return new ZPEBoolean(true);
            } catch (Exception e) {
                // Any error from the codec or the file system becomes a silent false.
                return new ZPEBoolean(false);
            }
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }

        @Override
        public String getName() {
            return "save";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }
    }

    /**
     * Greyscale transform: the field is replaced by the image that grayscale returns, and the
     * parent is returned so calls can be chained.
     */
    private static final class transform_greyscale_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] {};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject parent) {
            ImageObject image = (ImageObject) parent;
            if (image.pixelImage == null) {
                throw new IllegalStateException("Image has no RGBA pixel buffer.");
            }
            image.pixelImage = image.pixelImage.grayscale();
            return parent;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "transform_greyscale";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] {125};
        }
    }

    /**
     * Sepia transform, following the same pattern as the greyscale command: it requires a buffer,
     * replaces the field and returns the parent.
     */
    private static final class transform_sepia_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] {};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject parent) {
            ImageObject image = (ImageObject) parent;
            if (image.pixelImage == null) {
                throw new IllegalStateException("Image has no RGBA pixel buffer.");
            }
            image.pixelImage = image.pixelImage.sepia();
            return parent;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "transform_sepia";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] {125};
        }
    }

    /**
     * Colour inversion, following the same pattern: it requires a buffer, assigns the result of
     * invert and returns the parent.
     */
    private static final class transform_invert_color_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] {};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject parent) {
            ImageObject image = (ImageObject) parent;
            if (image.pixelImage == null) {
                throw new IllegalStateException("Image has no RGBA pixel buffer.");
            }
            image.pixelImage = image.pixelImage.invert();
            return parent;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "transform_invert_color";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] {125};
        }
    }

    /**
     * Resizes the image to an exact width and height given by the script.
     */
    private static final class transform_resize_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] { "width", "height" };
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject parent) {
            // The parsed double is truncated toward zero by the int cast, so a width of 120.9
            // becomes 120 and -0.5 becomes 0.
            int width = (int) HelperFunctions.stringToDouble(params.get("width").toString());
            int height = (int) HelperFunctions.stringToDouble(params.get("height").toString());

            ImageObject image = (ImageObject) parent;
            if (image.pixelImage == null) {
                throw new IllegalStateException("Image has no RGBA pixel buffer.");
            }
            // The sizes go to resize unchecked, so RGBAImage decides what happens with zero or
            // negative values.
            image.pixelImage = image.pixelImage.resize(width, height);

            return parent;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "transform_resize";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] {125};
        }
    }

    /**
     * Rotates the image by whole quarter turns, with the angle snapped to the nearest multiple of
     * 90.
     */
    private static final class transform_rotate_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] { "degrees" };
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] { "number" };
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject parent) {
            // The angle is first truncated to an int, so 89.9 becomes 89 before the quarter-turn
            // rounding.
            int degrees = (int) HelperFunctions.stringToDouble(params.get("degrees").toString());
            ImageObject image = (ImageObject) parent;
            if (image.pixelImage == null) {
                throw new IllegalStateException("Image has no RGBA pixel buffer.");
            }
            // The angle divided by 90 is rounded with Math.round, which rounds halves upward: 90
            // gives 1 turn, 135 gives 1.5 and so 2, 44 gives about 0.49 and so no turn, and -135
            // gives -1.5 and so -1. The sign is passed through, and rotateQuarterTurns decides the
            // direction.
            image.pixelImage = image.pixelImage.rotateQuarterTurns(Math.round(degrees / 90f));
            return parent;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "transform_rotate";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] {125};
        }
    }

    /**
     * Width in pixels, or 0 when no buffer is loaded, so a script can test for an image without an
     * exception.
     */
    private static final class get_width_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] {};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject parent) {
            ImageObject image = (ImageObject) parent;
            // The null test is what lets this command run before any image exists.
            return new ZPENumber(image.pixelImage == null ? 0 : image.pixelImage.width());
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "get_width";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] {120};
        }
    }

    /**
     * Height in pixels, or 0 with no buffer, mirroring get_width.
     */
    private static final class get_height_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] {};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject parent) {
            ImageObject image = (ImageObject) parent;
            return new ZPENumber(image.pixelImage == null ? 0 : image.pixelImage.height());
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "get_height";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] {120};
        }
    }

    /**
     * Reads one pixel's four channels and returns them as a list, or as a map when asked to.
     */
    private static final class get_pixel_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] { "x_coordinate", "y_coordinate", "associative" };
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] { "number", "number", "boolean" };
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject parent) {
            int x = HelperFunctions.stringToInteger(params.get("x_coordinate").toString()),
                    y = HelperFunctions.stringToInteger(params.get("y_coordinate").toString());

            ImageObject image = (ImageObject) parent;
            if (image.pixelImage == null) {
                throw new IllegalStateException("Image has no RGBA pixel buffer.");
            }

            // The coordinates are passed straight to the channel accessors, four separate reads of
            // the same pixel.
            int r = image.pixelImage.red(x, y),
                    g = image.pixelImage.green(x, y),
                    b = image.pixelImage.blue(x, y),
                    a = image.pixelImage.alpha(x, y);

            // A map is chosen only when the associative argument is present and its string form is
            // "true" in any case, because Boolean.parseBoolean accepts nothing else. A value such
            // as "1" or "yes" therefore gives the list form.
            if (params.containsKey("associative") && Boolean.parseBoolean(params.get("associative").toString())) {
                ZPEMap pixel = new ZPEMap();
                pixel.put(new ZPEString("red"), new ZPENumber(r));
                pixel.put(new ZPEString("green"), new ZPENumber(g));
                pixel.put(new ZPEString("blue"), new ZPENumber(b));
                pixel.put(new ZPEString("alpha"), new ZPENumber(a));
                return pixel;
            }

            // The list order is red, green, blue, alpha, so index 3 is alpha.
            ZPEList pixel = new ZPEList();
            pixel.add(new ZPENumber(r));
            pixel.add(new ZPENumber(g));
            pixel.add(new ZPENumber(b));
            pixel.add(new ZPENumber(a));
            return pixel;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "get_pixel";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] {122, 123};
        }
    }

    /**
     * Writes one pixel into the current buffer from a colour list of red, green, blue and an
     * optional alpha.
     */
    private static final class set_pixel_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] { "x_coordinate", "y_coordinate", "color" };
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] { "number", "number", "list" };
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject parent) throws IncorrectDataTypeException {
            // The colour type is checked before the buffer, so a wrong colour argument is reported
            // even when no image is loaded.
            if (!(params.get("color") instanceof ZPEList)) {
                throw new IncorrectDataTypeException("list", "set_pixel", "1");
            }

            int x = HelperFunctions.stringToInteger(params.get("x_coordinate").toString()),
                    y = HelperFunctions.stringToInteger(params.get("y_coordinate").toString());
            ImageObject image = (ImageObject) parent;

            if (image.pixelImage == null) {
                throw new IllegalStateException("Image has no RGBA pixel buffer.");
            }

            int imageWidth = image.pixelImage.width(),
                    imageHeight = image.pixelImage.height();

            // Coordinates must satisfy 0 <= x < width and 0 <= y < height. For a 100-pixel-wide
            // image, x = 100 throws IndexOutOfBoundsException before the colour list is read.
            if (x >= imageWidth || x < 0 || y >= imageHeight || y < 0) {
                throw new IndexOutOfBoundsException();
            }

            ZPEList pixelObj = (ZPEList) params.get("color");

            // Alpha is read from the fourth entry only when the list has exactly four entries. A
            // three-entry list such as [255, 0, 0] becomes opaque red with alpha 255, and a list
            // with five or more entries also gets 255. Channel values are passed on without
            // clamping here.
            int r = HelperFunctions.stringToInteger(pixelObj.get(0).toString()),
                    g = HelperFunctions.stringToInteger(pixelObj.get(1).toString()),
                    b = HelperFunctions.stringToInteger(pixelObj.get(2).toString()),
                    a = pixelObj.size() == 4
                            ? HelperFunctions.stringToInteger(pixelObj.get(3).toString())
                            : 255;

            // set is called on the existing buffer rather than reassigning the field, so the
            // change is visible to every later command on this image.
            image.pixelImage.set(x, y, r, g, b, a);

            return parent;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "set_pixel";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] {125};
        }
    }

    /**
     * Darkens the image by the fixed factor 0.7. The script cannot choose the amount, so each call
     * applies the same step.
     */
    private static final class darken_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] {};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject parent) {
            ImageObject image = (ImageObject) parent;
            if (image.pixelImage == null) {
                throw new IllegalStateException("Image has no RGBA pixel buffer.");
            }
            image.pixelImage = image.pixelImage.darken(0.7);
            return parent;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "darken";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] {125};
        }
    }

    /**
     * Encodes the buffer as PNG in memory and returns it as a Base64 string, for example to embed
     * the image as text.
     */
    private static final class base64_encode_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] {};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject parent) {
            // An in-memory stream needs no closing, which is why it sits outside the try block
            // without any cleanup.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                ImageObject image = (ImageObject) parent;
                if (image.pixelImage == null) {
                    // An empty image gives false rather than an empty string, so callers can tell
                    // "nothing to encode" apart from real data.
                    return new ZPEBoolean(false);
                }
                RGBAImagePngCodec.write(image.pixelImage, os);
                // The basic Base64 encoder emits a single line with padding and no line breaks.
                return new ZPEString(Base64.getEncoder().encodeToString(os.toByteArray()));
            } catch (Exception e) {
                return new ZPEBoolean(false);
            }
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "base64_encode";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] {119, 121};
        }
    }

    /**
     * Shows the image in a native window and returns the image, or false when no native UI is
     * available or showing fails.
     */
    private static final class display_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] {};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] {};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject parent) {
            ImageObject image = (ImageObject) parent;
            if (image.pixelImage == null) {
                throw new IllegalStateException("Image has no RGBA pixel buffer.");
            }

            // Checked after the buffer test, so an image with no buffer still throws even on
            // systems without native UI.
            if (!NativeUIKit.available()) {
                return new ZPEBoolean(false);
            }

            try {
                int imageWidth = image.pixelImage.width();
                int imageHeight = image.pixelImage.height();
                // The native control is given a file path rather than pixels, so the image is
                // written to a temporary PNG. deleteOnExit keeps the file until the JVM exits
                // instead of removing it while the window may still read it.
                File temporaryPng = File.createTempFile("zpe-image-", ".png");
                temporaryPng.deleteOnExit();
                RGBAImagePngCodec.write(image.pixelImage, temporaryPng);

                // The window is limited to the maximum content size: a 3000x2000 image with a
                // maximum of [1920, 1080] opens a 1920x1080 window, and the scrollable control
                // lets the rest be reached. A null or short array leaves the window at the full
                // image size.
                int[] maximum = NativeUIKit.maximumWindowContentSize();
                int windowWidth = maximum == null || maximum.length < 2 ? imageWidth : Math.min(imageWidth, maximum[0]);
                int windowHeight = maximum == null || maximum.length < 2 ? imageHeight : Math.min(imageHeight, maximum[1]);

                // The order matters: the window must exist before the image control is created
                // inside it, and the control's frame is set to fill the window before the window
                // is shown.
                long window = NativeUIKit.createWindow("Image", windowWidth, windowHeight);
                long imageControl = NativeUIKit.createScrollableImage(window, temporaryPng.getAbsolutePath());
                NativeUIKit.setControlFrame(imageControl, 0, 0, windowWidth, windowHeight);
                NativeUIKit.showWindow(window);
                // runOrDeferNativeUI is called only after the window is shown.
                image.getRuntime().runOrDeferNativeUI();
                return parent;
            } catch (Exception e) {
                // Any failure from writing the temporary file or from the native calls is reported
                // as a warning and turned into false.
                ZPE.printWarning("Image could not be displayed. The message was \"" + e.getMessage() + "\"");
                return new ZPEBoolean(false);
            }
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "display";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] {125, 121};
        }
    }

    /**
     * Tests pixel equality between this image and another ImageObject, giving true or false.
     */
    private static final class compare_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[] { "other_image" };
        }

        @Override
        public String[] getParameterTypes() {
            return new String[] { "object" };
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> params, ZPEObject parent) throws IncorrectDataTypeException {
            ZPEType other = params.get("other_image");

            // These type checks guard the two casts below, throwing IncorrectDataTypeException
            // instead of a ClassCastException.
            if (!(parent instanceof ImageObject)) {
                throw new IncorrectDataTypeException("Image", "compare", "parent");
            } else if (!(other instanceof ImageObject)) {
                throw new IncorrectDataTypeException("Image", "compare", "1");
            }

            RGBAImage firstImage = ((ImageObject) parent).pixelImage,
                    secondImage = ((ImageObject) other).pixelImage;

            // Reference equality comes first: the same buffer object, or both images empty with
            // null buffers, counts as equal without a scan.
            if (firstImage == secondImage) {
                return new ZPEBoolean(true);
            }

            // If only one buffer is null, or the sizes differ, the answer is false before any
            // pixels are read.
            if (firstImage == null || secondImage == null
                    || firstImage.width() != secondImage.width()
                    || firstImage.height() != secondImage.height()) {
                return new ZPEBoolean(false);
            }

            // Scans rows then columns and stops at the first differing packed value, so a mismatch
            // at (0, 0) costs one read while equal images cost width times height reads. Equality
            // here is whatever getPacked encodes for each pixel.
            for (int y = 0; y < firstImage.height(); y++) {
                for (int x = 0; x < firstImage.width(); x++) {
                    if (firstImage.getPacked(x, y) != secondImage.getPacked(x, y)) {
                        return new ZPEBoolean(false);
                    }
                }
            }

            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "compare";
        }

        @Override
        public byte[] returnTypes() {
            return new byte[] {121};
        }
    }
}
