/*
 * Exposes a native graphical toolkit to ZPE scripts as a structure named UI. Its script-callable
 * methods are small command classes that cast their receiver to the expected wrapper and forward
 * the arguments, plus a stored long handle, to static calls on NativeUIKit. Top-level commands
 * create windows and reach application-wide features, and a UIWindow's commands create controls,
 * menus, dialogs and layouts, most wrapped around the handle NativeUIKit returned. Controls share
 * the common methods appended by UIControl.controlMethods, and a UILayout places a control by its
 * mode, falling back on each control's preferred size. Script handlers become callback ids through
 * NativeUIKit.registerCallback before they are bound, except before_navigate, which is kept in
 * Java and run by navigate.
 */
package solnotra.zpe.core.objects;

import solnotra.generic.RGBAImage;
import solnotra.generic.RGBAImagePngCodec;
import solnotra.zpe.core.NativeUIKit;
import solnotra.zpe.core.VideoSourceResolver;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECallable;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Provides UI objects for building graphical applications.
 */
public class UIObject extends ZPEStructure {

    /**
     * Command table for the UI structure itself, built once when the class loads and returned by
     * getStaticNativeMethods, so every UIObject instance shares the same ten commands. Adding a
     * top-level command means creating a Command subclass and listing it here; nothing else
     * registers it.
     */
    private static final Map<String, ZPEVariable> METHODS = createNativeMethods(
            new Available(), new IsDarkModeEnabled(), new Window(), new ScreenScreenshot(), new SetIcon(), new UseNative(),
            new Browser(), new Video(), new Run(), new Stop());

    /**
     * Creates a UI object instance.
     * @param runtime The runtime environment.
     * @param parent The parent property wrapper.
     */
    public UIObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
        // Registers the structure under the name "UI". The commands it exposes come from the
        // static METHODS map, not from anything stored per instance.
        super(runtime, parent, "UI");
    }

    /**
     * Lets a caller choose the structure name while keeping the same command table, because
     * getStaticNativeMethods ignores the name and always returns METHODS.
     */
    public UIObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, String structureName) {
        super(runtime, parent, structureName);
    }

    /**
     * Converts each list element to its toString form, keeping list order, so a list like [1, "a"]
     * becomes {"1", "a"}. An empty list gives an empty array. Used for list view items, set_items
     * and chart labels.
     */
    private static String[] strings(ZPEList items) {
        String[] output = new String[items.size()];
        for (int i = 0; i < output.length; i++) {
            output[i] = items.get(i).toString();
        }
        return output;
    }

    /**
     * Unlike strings, this rejects any element that is not a ZPENumber. A list like [1, "2"] fails
     * at index 1 with a runtime exception before any value reaches the native chart. An empty list
     * gives an empty array.
     */
    private static double[] numbers(ZPEList items) {
        double[] output = new double[items.size()];
        for (int i = 0; i < output.length; i++) {
            ZPEType value = items.get(i);
            if (!(value instanceof ZPENumber)) throw new ZPERuntimeException("Chart values must be numbers.");
            output[i] = ((ZPENumber) value).doubleValue();
        }
        return output;
    }

    /**
     * Reads a named parameter as an int through ZPENumber.intValue. A missing key yields null from
     * the HashMap, so the call then fails with a NullPointerException. A non-number argument fails
     * the cast. Used by Slider, ProgressBar and WindowDimension.
     */
    private static int number(HashMap<String, ZPEType> parameters, String name) {
        return ((ZPENumber) parameters.get(name)).intValue();
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
        return METHODS;
    }

    /**
     * Resolves the constant paths scripts use for action and chart-type names into the plain
     * strings that On and Chart accept. Both "::" and "." are allowed before the last segment, so
     * "Button::Action.click" and "Button::Action::click" both give "click". Any other path returns
     * null.
     */
    @Override
    public ZPEType getNativeStaticProperty(String path) {
        return switch (path) {
            case "Button::Action::click", "Button::Action.click" -> new ZPEString("click");
            case "Button::Action::mouseover", "Button::Action.mouseover" -> new ZPEString("mouseover");
            case "Button::Action::mouseout", "Button::Action.mouseout" -> new ZPEString("mouseout");
            case "Slider::Action::change", "Slider::Action.change" -> new ZPEString("change");
            // List, toggle and tab container actions all map to the same "change" string, because
            // On binds events by action name alone and does not check the control type.
            case "List::Action::change", "Toggle::Action::change", "TabContainer::Action::change",
                    "List::Action.change", "Toggle::Action.change", "TabContainer::Action.change" -> new ZPEString("change");
            case "Chart::Type::line", "Chart::Type.line" -> new ZPEString("line");
            case "Chart::Type::bar", "Chart::Type.bar" -> new ZPEString("bar");
            case "Chart::Type::pie", "Chart::Type.pie" -> new ZPEString("pie");
            case "Control::Action::keypress", "Control::Action.keypress" -> new ZPEString("keypress");
            default -> null;
        };
    }

    /**
     * Private accessor used by the Window, ScreenScreenshot and Run commands after they cast their
     * receiver to UIObject.
     */
    private ZPERuntimeEnvironment runtime() {
        return this.getRuntime();
    }

    /**
     * Builds, on each call, an immutable map from type name to a factory for that wrapper. Every
     * factory passes a handle of 0L instead of one obtained from NativeUIKit. The UIMenu factory
     * also passes a null window, and the UILayout factory builds a constraint-mode layout with
     * zero spacing.
     */
    @Override
    public Map<String, BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ? extends ZPEObject>> getInternalObjects() {
        return Map.ofEntries(
                Map.entry("UIWindow",
                        (r, p) -> new UIWindow(r, p, 0L)),
                Map.entry("UIButton",
                        (r, p) -> new UIButton(r, p, 0L)),
                Map.entry("UILabel",
                        (r, p) -> new UILabel(r, p, 0L)),
                Map.entry("UIImage",
                        (r, p) -> new UIImage(r, p, 0L)),
                Map.entry("UIWebBrowser",
                        (r, p) -> new UIWebBrowser(r, p, 0L)),
                Map.entry("UIVideo",
                        (r, p) -> new UIVideo(r, p, 0L)),
                Map.entry("UITextField",
                        (r, p) -> new UITextField(r, p, 0L)),
                Map.entry("UICheckbox",
                        (r, p) -> new UICheckbox(r, p, 0L)),
                Map.entry("UITextArea",
                        (r, p) -> new UITextArea(r, p, 0L)),
                Map.entry("UISlider",
                        (r, p) -> new UISlider(r, p, 0L)),
                Map.entry("UIProgressBar",
                        (r, p) -> new UIProgressBar(r, p, 0L)),
                Map.entry("UISeparator",
                        (r, p) -> new UISeparator(r, p, 0L)),
                Map.entry("UIList",
                        (r, p) -> new UIList(r, p, 0L)),
                Map.entry("UIToggle",
                        (r, p) -> new UIToggle(r, p, 0L)),
                Map.entry("UITabContainer",
                        (r, p) -> new UITabContainer(r, p, 0L)),
                Map.entry("UIChart",
                        (r, p) -> new UIChart(r, p, 0L)),
                Map.entry("UITurtle",
                        (r, p) -> new UITurtle(r, p, 0L)),
                Map.entry("UIMenu",
                        (r, p) -> new UIMenu(r, p, null, 0L)),
                Map.entry("UILayout",
                        (r, p) -> new UILayout(r, p, null, "constraint", 0, 0L)));
    }

    /**
     * Common base for every command in this file. None of the subclasses override
     * getRequiredPermissionLevel, so each reports level 0.
     */
    private static abstract class Command implements ZPEObjectNativeMethod {
        public int getRequiredPermissionLevel() {
            return 0;
        }
    }

    /** Base class shared by every native widget. */
    public static abstract class UIControl extends ZPEStructure {
        /**
         * Native id returned when the widget was created. Every command on the control passes it
         * as the first argument to NativeUIKit.
         */
        private final long handle;
        /**
         * Fixed per wrapper type through the constructor. Add reads it as the default height in
         * vertical stack layouts and when a constraint layout leaves the vertical axis unset.
         */
        private final int preferredHeight;

        /**
         * Private, but nested wrapper classes in UIObject can still call it, so the set of control
         * types is closed to this file.
         */
        private UIControl(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, String type, long handle, int preferredHeight) {
            super(runtime, parent, type);
            this.handle = handle;
            this.preferredHeight = preferredHeight;
        }

        /**
         * Copies the type-specific commands first, then appends the nine shared ones, sizing the
         * array as specificMethods.length + 9. For example, UIButton passes 4 commands and gets a
         * 13-entry array. UISeparator passes none and gets only the nine shared commands. setFill
         * and set_fill are the same command registered under two names.
         */
        protected static Map<String, ZPEVariable> controlMethods(ZPEObjectNativeMethod... specificMethods) {
            var methods = new ZPEObjectNativeMethod[specificMethods.length + 9];
            System.arraycopy(specificMethods, 0, methods, 0, specificMethods.length);
            methods[specificMethods.length] = new Enabled();
            methods[specificMethods.length + 1] = new SetEnabled();
            methods[specificMethods.length + 2] = new Visible();
            methods[specificMethods.length + 3] = new SetVisible();
            methods[specificMethods.length + 4] = new Focus();
            methods[specificMethods.length + 5] = new SetTooltip();
            methods[specificMethods.length + 6] = new Style();
            methods[specificMethods.length + 7] = new SetControlFill("setFill");
            methods[specificMethods.length + 8] = new SetControlFill("set_fill");
            return createNativeMethods(methods);
        }

        /**
         * Exposed so commands outside this wrapper can reach the native id, for example AddTab,
         * Add and every shared control command.
         */
        public final long handle() { return handle; }
        /**
         * Accessor for the per-type height that Add uses for layout defaults.
         */
        public final int preferredHeight() { return preferredHeight; }
        /**
         * Default preferred width for layouts. Subclasses such as UIButton (164), UIList (200) and
         * UISpreadsheet (520) override it. UILabel, UITextField and others keep 140.
         */
        public int preferredWidth() { return 140; }
        /**
         * Used by commands that register script callbacks, such as On, Navigate and AfterNavigate,
         * so the callback runs in this control's runtime.
         */
        public final ZPERuntimeEnvironment runtime() { return this.getRuntime(); }
    }

    /**
     * Shared fill toggle for any control. The name is chosen at construction so the same behaviour
     * appears as both setFill and set_fill.
     */
    private static final class SetControlFill extends Command {
        private final String name;
        private SetControlFill(String name) { this.name = name; }
        public String getName() { return name; }
        public String[] getParameterNames() { return new String[] { "fill" }; }
        public String[] getParameterTypes() { return new String[] { "boolean" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }

        /**
         * Converts the argument with ZPEHelperFunctions.ToBoolean and returns the control itself,
         * so calls can be chained in a script.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            NativeUIKit.setControlFill(((UIControl) object).handle(), ZPEHelperFunctions.ToBoolean(parameters.get("fill")));
            return object;
        }
    }

    /**
     * Reports NativeUIKit.available() as a script Boolean. It creates nothing and changes nothing.
     */
    private static final class Available extends Command {
        public String getName() { return "available"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { 121 }; }

        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            return new ZPEBoolean(NativeUIKit.available());
        }
    }

    /**
     * Reports NativeUIKit.isDarkMode() as a script Boolean.
     */
    private static final class IsDarkModeEnabled extends Command {
        public String getName() { return "is_dark_mode_enabled"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { 121 }; }

        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            return new ZPEBoolean(NativeUIKit.isDarkMode());
        }
    }

    /**
     * Top-level factory for windows. Every other control, menu and layout is created through the
     * returned UIWindow.
     */
    private static final class Window extends Command {
        public String getName() { return "window"; }
        public String[] getParameterNames() { return new String[] { "title", "width", "height" }; }
        public String[] getParameterTypes() { return new String[] { "string", "number", "number" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UIWindow"; }

        /**
         * Width and height are converted with intValue and passed on without any range check here.
         * The new UIWindow's parent is the UI object the command was called on.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            long handle = NativeUIKit.createWindow(parameters.get("title").toString(), ((ZPENumber) parameters.get("width")).intValue(), ((ZPENumber) parameters.get("height")).intValue());
            return new UIWindow(((UIObject) object).runtime(), object, handle);
        }
    }

    /**
     * Captures the whole screen and turns the raw buffer into an ImageObject. The buffer format is
     * an 8-byte header holding width and height as big-endian ints, followed by 4 bytes per pixel
     * in red, green, blue, alpha order. Any malformed buffer yields false instead of an image.
     */
    private static final class ScreenScreenshot extends Command {
        /**
         * Reads a big-endian 32-bit int. Masking each byte with 0xff stops sign extension, so
         * bytes 00 00 01 00 give 256 and a first byte of 0x80 or more gives a negative result.
         */
        private static int readInt(byte[] bytes, int offset) {
            return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16) |
                    ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
        }

        public String getName() { return "screenshot"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "Image"; }

        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            byte[] captured = NativeUIKit.captureScreen();
            // Checked before reading the header, because readInt at offset 4 touches bytes 0 to 7.
            // A null or shorter buffer would otherwise throw.
            if (captured == null || captured.length < 8) return new ZPEBoolean(false);
            int width = readInt(captured, 0);
            int height = readInt(captured, 4);
            // Multiplies in long because the first operand is cast. A header of 50000 by 50000
            // gives 10,000,000,008 expected bytes instead of wrapping around an int, so the size
            // check cannot be fooled by overflow.
            long expected = 8L + ((long) width * height * 4L);
            // Rejects a zero or negative dimension, which readInt produces when a header byte has
            // its top bit set. It also rejects a buffer whose length does not equal exactly 8 +
            // width * height * 4, so a 2 by 1 capture must be 16 bytes.
            if (width < 1 || height < 1 || expected != captured.length) return new ZPEBoolean(false);

            // width * height fits in an int here, because the check above tied it to the length of
            // a real Java array.
            int[] pixels = new int[width * height];
            for (int i = 0, off = 8; i < pixels.length; i++, off += 4) {
                // Repacks R, G, B, A bytes into an ARGB int. Bytes FF 00 00 80 become 0x80FF0000,
                // half-transparent red.
                pixels[i] = ((captured[off + 3] & 0xff) << 24) | ((captured[off] & 0xff) << 16) |
                        ((captured[off + 1] & 0xff) << 8) | (captured[off + 2] & 0xff);
            }
            // The pixel buffer is assigned straight into the ImageObject's pixelImage field. Its
            // constructor receives only the runtime and parent.
            ImageObject image = new ImageObject(((UIObject) object).runtime(), object);
            image.pixelImage = new RGBAImage(width, height, pixels);
            return image;
        }
    }

    private static final class Run extends Command {
        public String getName() { return "run"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            ((UIObject) object).runtime().runOrDeferNativeUI();
            return ZPE.UNDEFINED;
        }
    }

    private static final class Stop extends Command {
        public String getName() { return "stop"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            // Forwards straight to NativeUIKit.stop with no handle, so it acts on the toolkit as a
            // whole rather than on one window.
            NativeUIKit.stop();
            return ZPE.UNDEFINED;
        }
    }

    /**
     * Top-level browser command. It returns the Boolean from NativeUIKit.browser and creates no
     * control, unlike the window's browser command of the same name, which returns a UIWebBrowser.
     */
    private static final class Browser extends Command {
        public String getName() { return "browser"; }
        public String[] getParameterNames() { return new String[] { "url" }; }
        public String[] getParameterTypes() { return new String[] { "string" }; }
        public byte[] returnTypes() { return new byte[] { 121 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            return new ZPEBoolean(NativeUIKit.browser(parameters.get("url").toString()));
        }
    }

    /**
     * Passes the source string as given. The window's video and a UIVideo's set_source first run
     * it through VideoSourceResolver.resolve.
     */
    private static final class Video extends Command {
        public String getName() { return "video"; }
        public String[] getParameterNames() { return new String[] { "source" }; }
        public String[] getParameterTypes() { return new String[] { "string" }; }
        public byte[] returnTypes() { return new byte[] { 121 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            return new ZPEBoolean(NativeUIKit.video(parameters.get("source").toString()));
        }
    }

    public static final class UIWindow extends ZPEStructure {
        /**
         * Commands available on a window. Many appear twice under camelCase and snake_case names,
         * such as getInput and get_input, sharing one class that differs only in its stored name.
         * "browser", "video" and "separator" here create controls, unlike the top-level and menu
         * commands of the same names.
         */
        private static final Map<String, ZPEVariable> METHODS = createNativeMethods(
                new Button(), new Label(), new Image(), new BrowserControl(), new VideoControl(),
                new TextField(), new Checkbox(), new TextArea(), new Slider(), new ProgressBar(), new Separator(),
                new ListControl(), new Spreadsheet(), new Toggle(), new TabContainer("tabContainer"), new TabContainer("tabs"), new Chart(), new Turtle(),
                new Menu(), new ApplicationMenu("applicationMenu"), new ApplicationMenu("application_menu"),
                new Alert(), new Confirm(), new GetInput("getInput"), new GetInput("get_input"),
                new OpenFileDialog("openFileDialog"), new OpenFileDialog("open_file_dialog"),
                new SaveFileDialog("saveFileDialog"), new SaveFileDialog("save_file_dialog"),
                new OpenDirectoryDialog("openDirectoryDialog"), new OpenDirectoryDialog("open_directory_dialog"),
                new VerticalLayout(), new HorizontalLayout(), new GridLayout("gridLayout"), new GridLayout("grid_layout"), new ConstraintLayout(),
                new EnableDefaultKeyBindings(), new Fullscreen(), new Frameless(), new Resizable(), new Settings(), new WindowDimension("minWidth", 0), new WindowDimension("min_width", 0),
                new WindowDimension("minHeight", 1), new WindowDimension("min_height", 1),
                new WindowDimension("maxWidth", 2), new WindowDimension("max_width", 2),
                new WindowDimension("maxHeight", 3), new WindowDimension("max_height", 3),
                new Show(), new Screenshot(), new Close());

        /**
         * Native window id. Commands read it directly through the private field, which nested
         * classes of UIObject can access, and it is the parent handle for every control created on
         * this window.
         */
        private final long handle;

        /**
         * Private, so windows come only from the Window command or the internal-object factory,
         * which passes 0L.
         */
        private UIWindow(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, long handle) {
            super(runtime, parent, "UIWindow");
            this.handle = handle;
        }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return METHODS;
        }

        /**
         * Gives window commands the runtime to hand to new wrappers and to
         * NativeUIKit.registerCallback.
         */
        private ZPERuntimeEnvironment runtime() {
            return this.getRuntime();
        }
    }

    /**
     * Creates a titled menu on this window. The UIMenu keeps the window so its item commands can
     * register handlers in the window's runtime.
     */
    private static final class Menu extends Command {
        public String getName() { return "menu"; }
        public String[] getParameterNames() { return new String[] { "title" }; }
        public String[] getParameterTypes() { return new String[] { "string" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UIMenu"; }

        /**
         * The window is passed twice: once as the UIMenu's parent and once as the window whose
         * runtime runs item handlers.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWindow window = (UIWindow) object;
            return new UIMenu(window.runtime(), window, window,
                    NativeUIKit.createMenu(window.handle, parameters.get("title").toString()));
        }
    }

    /**
     * Wraps the menu that NativeUIKit.getApplicationMenu returns for this window instead of
     * creating a new one. It is registered as both applicationMenu and application_menu.
     */
    private static final class ApplicationMenu extends Command {
        private final String name;
        private ApplicationMenu(String name) { this.name = name; }

        public String getName() { return name; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UIMenu"; }

        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWindow window = (UIWindow) object;
            return new UIMenu(window.runtime(), window, window,
                    NativeUIKit.getApplicationMenu(window.handle));
        }
    }

    private static final class Alert extends Command {
        public String getName() { return "alert"; }
        public String[] getParameterNames() { return new String[] { "title", "message" }; }
        public String[] getParameterTypes() { return new String[] { "string", "string" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }

        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            // Both arguments go through toString, so a number given as the message is shown in its
            // text form.
            NativeUIKit.showAlert(((UIWindow) object).handle,
                    parameters.get("title").toString(), parameters.get("message").toString());
            return ZPE.UNDEFINED;
        }
    }

    private static final class Confirm extends Command {
        public String getName() { return "confirm"; }
        public String[] getParameterNames() { return new String[] { "title", "message" }; }
        public String[] getParameterTypes() { return new String[] { "string", "string" }; }
        public byte[] returnTypes() { return new byte[] { 121 }; }

        /**
         * Returns the native dialog's Boolean answer wrapped as a script Boolean.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            return new ZPEBoolean(NativeUIKit.showConfirmDialog(((UIWindow) object).handle,
                    parameters.get("title").toString(), parameters.get("message").toString()));
        }
    }

    private static final class GetInput extends Command {
        private final String name;
        private GetInput(String name) { this.name = name; }

        public String getName() { return name; }
        public String[] getParameterNames() { return new String[] { "title", "message" }; }
        public String[] getParameterTypes() { return new String[] { "string", "string" }; }
        public byte[] returnTypes() { return new byte[] { 119 }; }

        /**
         * Wraps the string from showInputDialog in a ZPEString. What a cancelled dialog returns is
         * left to NativeUIKit.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            return new ZPEString(NativeUIKit.showInputDialog(((UIWindow) object).handle,
                    parameters.get("title").toString(), parameters.get("message").toString()));
        }
    }

    private static final class OpenFileDialog extends Command {
        private final String name;
        private OpenFileDialog(String name) { this.name = name; }

        public String getName() { return name; }
        public String[] getParameterNames() { return new String[] { "title" }; }
        public String[] getParameterTypes() { return new String[] { "string" }; }
        public byte[] returnTypes() { return new byte[] { 119 }; }

        /**
         * Returns the chosen path as a ZPEString. The camelCase and snake_case names share this
         * class.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            return new ZPEString(NativeUIKit.showOpenFileDialog(((UIWindow) object).handle,
                    parameters.get("title").toString()));
        }
    }

    private static final class SaveFileDialog extends Command {
        private final String name;
        private SaveFileDialog(String name) { this.name = name; }

        public String getName() { return name; }
        public String[] getParameterNames() { return new String[] { "title", "suggested_name" }; }
        public String[] getParameterTypes() { return new String[] { "string", "string" }; }
        public byte[] returnTypes() { return new byte[] { 119 }; }

        /**
         * Both the title and the suggested file name are passed through toString to the native
         * save dialog.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            return new ZPEString(NativeUIKit.showSaveFileDialog(((UIWindow) object).handle,
                    parameters.get("title").toString(), parameters.get("suggested_name").toString()));
        }
    }

    private static final class OpenDirectoryDialog extends Command {
        private final String name;
        private OpenDirectoryDialog(String name) { this.name = name; }

        public String getName() { return name; }
        public String[] getParameterNames() { return new String[] { "title" }; }
        public String[] getParameterTypes() { return new String[] { "string" }; }
        public byte[] returnTypes() { return new byte[] { 119 }; }

        /**
         * Same shape as the open-file dialog, but asks NativeUIKit for a directory.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            return new ZPEString(NativeUIKit.showOpenDirectoryDialog(((UIWindow) object).handle,
                    parameters.get("title").toString()));
        }
    }

    public static final class UIMenu extends ZPEStructure {
        /**
         * Commands on a menu: plain items, items with a keyboard shortcut (two names), the
         * about-window link, and a separator.
         */
        private static final Map<String, ZPEVariable> METHODS = createNativeMethods(new MenuItem(),
                new ShortcutMenuItem("itemWithShortcut"), new ShortcutMenuItem("item_with_shortcut"),
                new ApplicationAbout(), new MenuSeparator());
        /**
         * window supplies the runtime for callback registration, and handle is the native menu id
         * passed to every menu call.
         */
        private final UIWindow window; private final long handle;
        private UIMenu(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, UIWindow window, long handle) {
            super(runtime, parent, "UIMenu"); this.window = window; this.handle = handle;
        }
        @Override protected Map<String, ZPEVariable> getStaticNativeMethods() { return METHODS; }
    }

    private static final class MenuItem extends Command {
        public String getName() { return "item"; }
        public String[] getParameterNames() { return new String[] { "title", "handler" }; }
        public String[] getParameterTypes() { return new String[] { "string", "function" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }

        /**
         * The handler is registered first, because addMenuItem needs the callback id that
         * registerCallback returns. Each call registers a new callback, so adding the same
         * function twice gives two separate ids.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIMenu menu = (UIMenu) object;
            long callback = NativeUIKit.registerCallback(menu.window.runtime(), parameters.get("handler"));
            NativeUIKit.addMenuItem(menu.handle, parameters.get("title").toString(), callback);
            return ZPE.UNDEFINED;
        }
    }

    private static final class MenuSeparator extends Command {
        public String getName() { return "separator"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { -3 }; }

        /**
         * Appends a separator to this menu's native handle and returns undefined. It is unrelated
         * to the window's separator control.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            NativeUIKit.addMenuSeparator(((UIMenu) object).handle);
            return ZPE.UNDEFINED;
        }
    }

    private static final class ShortcutMenuItem extends Command {
        private final String name;
        private ShortcutMenuItem(String name) { this.name = name; }

        public String getName() { return name; }
        public String[] getParameterNames() {
            return new String[] { "title", "shortcut", "handler" };
        }

        public String[] getParameterTypes() {
            return new String[] { "string", "string", "function" };
        }

        public byte[] returnTypes() { return new byte[] { -3 }; }

        /**
         * Like item, but also forwards the shortcut text unchanged. Any parsing of that text
         * happens in NativeUIKit.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIMenu menu = (UIMenu) object;
            long callback = NativeUIKit.registerCallback(menu.window.runtime(), parameters.get("handler"));
            NativeUIKit.addMenuItemWithShortcut(menu.handle, parameters.get("title").toString(),
                    parameters.get("shortcut").toString(), callback);
            return ZPE.UNDEFINED;
        }
    }

    private static final class ApplicationAbout extends Command {
        public String getName() { return "about"; }
        public String[] getParameterNames() { return new String[] { "window" }; }
        public String[] getParameterTypes() { return new String[] { "UIWindow" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }

        /**
         * The window argument is cast to UIWindow and its handle is read directly. Passing any
         * other object fails the cast.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            NativeUIKit.setApplicationAboutWindow(((UIMenu) object).handle,
                    ((UIWindow) parameters.get("window")).handle);
            return ZPE.UNDEFINED;
        }
    }

    /**
     * Creates a button in one of two call forms. If no "y" argument is present, "x" carries the
     * click handler and the button takes position 0,0 and size 140 by 36. Otherwise x, y, width,
     * height and on_click are all read. For example, button("OK", f) puts f under "x" and takes
     * the compact form.
     */
    private static final class Button extends Command {
        /**
         * Private copy of the outer number helper: an intValue read that fails on a missing or
         * non-number argument.
         */
        private static int number(HashMap<String, ZPEType> parameters, String name) {
            return ((ZPENumber) parameters.get(name)).intValue();
        }

        public String getName() { return "button"; }
        public String[] getParameterNames() { return new String[] { "title", "x", "y", "width", "height", "on_click" }; }
        public String[] getParameterTypes() { return new String[] { "string", "mixed", "number", "number", "number", "function" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UIButton"; }

        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWindow window = (UIWindow) object;
            // Relies on omitted arguments being absent keys in the map rather than present with a
            // null value.
            boolean compact = !parameters.containsKey("y");
            ZPEType binding = compact ? parameters.get("x") : parameters.get("on_click");
            // Passes 0L as the callback when no handler was supplied, so creation still succeeds
            // without a binding.
            long callback = binding == null ? 0L : NativeUIKit.registerCallback(window.runtime(), binding);
            int x = compact ? 0 : number(parameters, "x");
            int y = compact ? 0 : number(parameters, "y");
            // The compact width is 140 even though UIButton.preferredWidth reports 164, which is
            // what layouts use.
            int width = compact ? 140 : number(parameters, "width");
            int height = compact ? 36 : number(parameters, "height");
            long handle = NativeUIKit.createButton(window.handle, parameters.get("title").toString(), x, y, width, height, callback);
            // These three styles are applied to each new button straight after creation. A later
            // style or set_foreground call on the same button overrides them.
            NativeUIKit.setControlStyle(handle, "font-size", "14");
            NativeUIKit.setControlStyle(handle, "font-weight", "bold");
            NativeUIKit.setControlStyle(handle, "padding", "8");
            return new UIButton(window.runtime(), window, handle);
        }
    }

    private static final class Label extends Command {
        public String getName() { return "label"; }
        public String[] getParameterNames() { return new String[] { "text" }; }
        public String[] getParameterTypes() { return new String[] { "string" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UILabel"; }

        /**
         * Creates a label with the given text on this window and wraps its handle.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWindow window = (UIWindow) object;
            return new UILabel(window.runtime(), window, NativeUIKit.createLabel(window.handle, parameters.get("text").toString()));
        }
    }

    /**
     * Accepts either a path string or an ImageObject. For an ImageObject, the pixels are written
     * to a temporary PNG and its absolute path is handed to the native image. The frame is then
     * set to the image's pixel size at 0,0.
     */
    private static final class Image extends Command {
        public String getName() { return "image"; }
        public String[] getParameterNames() { return new String[] { "path" }; }
        public String[] getParameterTypes() { return new String[] { "mixed" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UIImage"; }

        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWindow window = (UIWindow) object;
            ZPEType source = parameters.get("path");
            // Computed up front but used only when the argument is not an ImageObject, since the
            // image branch replaces it with the temporary file's path.
            String path = source.toString();
            int imageWidth = 0, imageHeight = 0;
            if (source instanceof ImageObject image) {
                // An ImageObject without a pixel buffer cannot be written to PNG, so creation
                // stops here with an IllegalStateException.
                if (image.pixelImage == null) {
                    throw new IllegalStateException("Image has no RGBA pixel buffer.");
                }
                imageWidth = image.pixelImage.width();
                imageHeight = image.pixelImage.height();
                try {
                    // Each call creates a new temporary file. deleteOnExit removes it when the JVM
                    // exits, not when the control is closed.
                    File temporaryPng = File.createTempFile("zpe-ui-image-", ".png");
                    temporaryPng.deleteOnExit();
                    RGBAImagePngCodec.write(image.pixelImage, temporaryPng);
                    path = temporaryPng.getAbsolutePath();
                } catch (Exception e) {
                    throw new IllegalStateException("Could not prepare image for native UI.", e);
                }
            }
            long handle = NativeUIKit.createImage(window.handle, path);
            // Only the ImageObject path knows the size, so an image given by path keeps whatever
            // frame NativeUIKit gives it.
            if (imageWidth > 0 && imageHeight > 0) NativeUIKit.setControlFrame(handle, 0, 0, imageWidth, imageHeight);
            return new UIImage(window.runtime(), window, handle);
        }
    }

    private static final class BrowserControl extends Command {
        public String getName() { return "browser"; }
        public String[] getParameterNames() { return new String[] { "url" }; }
        public String[] getParameterTypes() { return new String[] { "string" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UIWebBrowser"; }

        /**
         * Creates an embedded browser control at the given URL. Unlike the top-level browser
         * command, it returns a UIWebBrowser.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWindow window = (UIWindow) object;
            return new UIWebBrowser(window.runtime(), window,
                    NativeUIKit.createBrowser(window.handle, parameters.get("url").toString()));
        }
    }

    private static final class VideoControl extends Command {
        public String getName() { return "video"; }
        public String[] getParameterNames() { return new String[] { "source" }; }
        public String[] getParameterTypes() { return new String[] { "string" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UIVideo"; }

        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWindow window = (UIWindow) object;
            // The source is passed through VideoSourceResolver.resolve before creation, as
            // set_source also does.
            String source = VideoSourceResolver.resolve(parameters.get("source").toString());
            return new UIVideo(window.runtime(), window, NativeUIKit.createVideo(window.handle, source));
        }
    }

    /** Embedded web browser. */
    public static final class UIWebBrowser extends UIControl {
        /**
         * Browser controls add navigation, reload, stop and two navigation hooks to the shared
         * control methods. Their preferred size is 320 by 240.
         */
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new Navigate(), new Reload(), new BrowserStop(),
                new BeforeNavigate(), new AfterNavigate());
        /**
         * beforeNavigate is a script function kept in Java and invoked only by the navigate
         * command. afterNavigateCallback is a registered callback id that NativeUIKit calls
         * through setBrowserLoadCallback.
         */
        private ZPECallable beforeNavigate; private long afterNavigateCallback;
        private UIWebBrowser(ZPERuntimeEnvironment r, ZPEPropertyWrapper p, long h) { super(r,p,"UIWebBrowser",h,240); }
        @Override protected Map<String, ZPEVariable> getStaticNativeMethods() { return METHODS; }
        @Override public int preferredWidth() { return 320; }
    }

    private static final class Navigate extends Command {
        public String getName() { return "navigate"; }
        public String[] getParameterNames() { return new String[] { "url" }; }
        public String[] getParameterTypes() { return new String[] { "string" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        /**
         * Runs the before_navigate handler, if set, with the URL. A false result cancels and
         * returns undefined without navigating. A string result replaces the URL, and any other
         * result leaves it unchanged. For example, a handler returning a different address sends
         * the browser there.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWebBrowser browser = (UIWebBrowser) object;
            String url = parameters.get("url").toString();
            if (browser.beforeNavigate != null) {
                try {
                    ZPEType result = browser.beforeNavigate.invoke(browser.runtime(), new ZPEType[] { new ZPEString(url) });
                    if (result instanceof ZPEBoolean b && !b.toBoolean()) return ZPE.UNDEFINED;
                    if (result instanceof ZPEString text) url = text.toString();
                } catch (Throwable error) {
                    throw new ZPERuntimeException("Browser before_navigate callback failed: " + error.getMessage());
                }
            }
            NativeUIKit.navigateBrowser(browser.handle(), url);
            return ZPE.UNDEFINED;
        }
    }

    private static final class Reload extends Command {
        public String getName() { return "reload"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            // Reloads through the control's handle and returns undefined.
            NativeUIKit.reloadBrowser(((UIWebBrowser) object).handle());
            return ZPE.UNDEFINED;
        }
    }

    private static final class BrowserStop extends Command {
        public String getName() { return "stop"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            // Stops loading in this browser control only. The top-level stop command is a separate
            // class that calls NativeUIKit.stop.
            NativeUIKit.stopBrowser(((UIWebBrowser) object).handle());
            return ZPE.UNDEFINED;
        }
    }

    private static final class BeforeNavigate extends Command {
        public String getName() { return "before_navigate"; }
        public String[] getParameterNames() { return new String[] { "handler" }; }
        public String[] getParameterTypes() { return new String[] { "function" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        /**
         * Requires a ZPECallable and stores it, replacing any earlier handler. It is not
         * registered as a native callback, which is why only navigate consults it.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWebBrowser browser = (UIWebBrowser) object;
            if (!(parameters.get("handler") instanceof ZPECallable)) {
                throw new ZPERuntimeException("before_navigate requires a function reference or arrow function.");
            }
            browser.beforeNavigate = (ZPECallable) parameters.get("handler");
            return ZPE.UNDEFINED;
        }
    }

    private static final class AfterNavigate extends Command {
        public String getName() { return "after_navigate"; }
        public String[] getParameterNames() { return new String[] { "handler" }; }
        public String[] getParameterTypes() { return new String[] { "function" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        /**
         * Registers the handler and hands the callback id to the native browser's load callback. A
         * second call registers a new id and overwrites the stored field.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWebBrowser browser = (UIWebBrowser) object;
            if (!(parameters.get("handler") instanceof ZPECallable)) {
                throw new ZPERuntimeException("after_navigate requires a function reference or arrow function.");
            }
            browser.afterNavigateCallback = NativeUIKit.registerCallback(browser.runtime(), parameters.get("handler"));
            NativeUIKit.setBrowserLoadCallback(browser.handle(), browser.afterNavigateCallback);
            return ZPE.UNDEFINED;
        }
    }

    /** Embedded native video player. */
    public static final class UIVideo extends UIControl {
        /**
         * Video controls add source, fit, controls, playback, loop, mute, volume and seek to the
         * shared methods. Their preferred size is 360 by 220.
         */
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new SetVideoSource(), new FitVideo(), new ControlsVideo(), new PlayVideo(),
                new PauseVideo(), new StopVideo(), new PlayPauseVideo(), new LoopVideo(),
                new MuteVideo(), new VolumeVideo(), new SeekVideo());
        private UIVideo(ZPERuntimeEnvironment r, ZPEPropertyWrapper p, long h) {
            super(r, p, "UIVideo", h, 220);
        }
        @Override protected Map<String, ZPEVariable> getStaticNativeMethods() { return METHODS; }
        @Override public int preferredWidth() { return 360; }
    }

    private static final class SetVideoSource extends Command {
        public String getName() { return "set_source"; }
        public String[] getParameterNames() { return new String[] { "source" }; }
        public String[] getParameterTypes() { return new String[] { "string" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }

        /**
         * Resolves the source the same way the window's video command does, then swaps it on the
         * existing control.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            NativeUIKit.setVideoSource(((UIVideo) object).handle(),
                    VideoSourceResolver.resolve(parameters.get("source").toString()));
            return ZPE.UNDEFINED;
        }
    }

    private static final class PlayVideo extends Command {
        public String getName() { return "play"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            // Forwards play to the control's handle. pause, stop and play_pause below follow the
            // same pattern with their own NativeUIKit calls.
            NativeUIKit.playVideoControl(((UIVideo) object).handle());
            return ZPE.UNDEFINED;
        }
    }

    private static final class ControlsVideo extends Command {
        public String getName() { return "controls"; }
        public String[] getParameterNames() { return new String[] { "visible" }; }
        public String[] getParameterTypes() { return new String[] { "boolean" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }

        /**
         * Parses the argument's string form with Boolean.parseBoolean, so only text equal to
         * "true", ignoring case, shows the controls. This differs from the ToBoolean conversion
         * used by most Boolean parameters here.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            NativeUIKit.setVideoControls(((UIVideo) object).handle(),
                    Boolean.parseBoolean(parameters.get("visible").toString()));
            return ZPE.UNDEFINED;
        }
    }

    private static final class FitVideo extends Command {
        public String getName() { return "fit"; }
        public String[] getParameterNames() { return new String[] { "mode" }; }
        public String[] getParameterTypes() { return new String[] { "string" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        /**
         * The mode text is forwarded unchecked. Which values setVideoGravity accepts is decided
         * natively.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            NativeUIKit.setVideoGravity(((UIVideo) object).handle(), parameters.get("mode").toString());
            return ZPE.UNDEFINED;
        }
    }

    private static final class PauseVideo extends Command {
        public String getName() { return "pause"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            NativeUIKit.pauseVideoControl(((UIVideo) object).handle());
            return ZPE.UNDEFINED;
        }
    }

    private static final class StopVideo extends Command {
        public String getName() { return "stop"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            NativeUIKit.stopVideoControl(((UIVideo) object).handle());
            return ZPE.UNDEFINED;
        }
    }

    private static final class PlayPauseVideo extends Command {
        public String getName() { return "play_pause"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            NativeUIKit.playPauseVideoControl(((UIVideo) object).handle());
            return ZPE.UNDEFINED;
        }
    }

    private static final class LoopVideo extends Command {
        public String getName() { return "loop"; }
        public String[] getParameterNames() { return new String[] { "enabled" }; }
        public String[] getParameterTypes() { return new String[] { "boolean" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }

        /**
         * Uses the same Boolean.parseBoolean rule as controls, so only a string form equal to
         * "true", ignoring case, enables looping.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            NativeUIKit.setVideoLoop(((UIVideo) object).handle(),
                    Boolean.parseBoolean(parameters.get("enabled").toString()));
            return ZPE.UNDEFINED;
        }
    }

    private static final class MuteVideo extends Command {
        public String getName() { return "mute"; }
        public String[] getParameterNames() { return new String[] { "enabled" }; }
        public String[] getParameterTypes() { return new String[] { "boolean" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }

        /**
         * Same Boolean.parseBoolean rule as loop and controls.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            NativeUIKit.setVideoMuted(((UIVideo) object).handle(),
                    Boolean.parseBoolean(parameters.get("enabled").toString()));
            return ZPE.UNDEFINED;
        }
    }

    private static final class VolumeVideo extends Command {
        public String getName() { return "volume"; }
        public String[] getParameterNames() { return new String[] { "level" }; }
        public String[] getParameterTypes() { return new String[] { "number" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }

        /**
         * Accepts 0 to 1 inclusive. A value such as 1.5 or -0.1 throws before anything reaches
         * NativeUIKit.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            double level = ((ZPENumber) parameters.get("level")).doubleValue();
            if (level < 0 || level > 1) throw new ZPERuntimeException("Video volume must be between 0 and 1.");
            NativeUIKit.setVideoVolume(((UIVideo) object).handle(), level);
            return ZPE.UNDEFINED;
        }
    }

    private static final class SeekVideo extends Command {
        public String getName() { return "seek"; }
        public String[] getParameterNames() { return new String[] { "seconds" }; }
        public String[] getParameterTypes() { return new String[] { "number" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }

        /**
         * Only negative positions are rejected here. A value past the end of the video goes to
         * NativeUIKit unchanged.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            double seconds = ((ZPENumber) parameters.get("seconds")).doubleValue();
            if (seconds < 0) throw new ZPERuntimeException("Video seek position cannot be negative.");
            NativeUIKit.seekVideoControl(((UIVideo) object).handle(), seconds);
            return ZPE.UNDEFINED;
        }
    }

    private static final class TextField extends Command {
        public String getName() { return "textField"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UITextField"; }

        /**
         * Creates an empty single-line field. Text is set afterwards with set_text.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWindow window = (UIWindow) object;
            return new UITextField(window.runtime(), window, NativeUIKit.createTextField(window.handle));
        }
    }

    private static final class Checkbox extends Command {
        public String getName() { return "checkbox"; }
        public String[] getParameterNames() { return new String[] { "title" }; }
        public String[] getParameterTypes() { return new String[] { "string" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UICheckbox"; }

        /**
         * Creates a titled checkbox. Its state is read and written with checked and set_checked.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWindow window = (UIWindow) object;
            return new UICheckbox(window.runtime(), window, NativeUIKit.createCheckbox(window.handle, parameters.get("title").toString()));
        }
    }

    private static final class TextArea extends Command {
        public String getName() { return "textArea"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UITextArea"; }

        /**
         * Creates an empty multi-line area with the same text commands as the single-line field.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWindow window = (UIWindow) object;
            return new UITextArea(window.runtime(), window, NativeUIKit.createTextArea(window.handle));
        }
    }

    private static final class Slider extends Command {
        public String getName() { return "slider"; }
        public String[] getParameterNames() { return new String[] { "minimum", "maximum", "value" }; }
        public String[] getParameterTypes() { return new String[] { "number", "number", "number" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UISlider"; }

        /**
         * All three numbers are converted with intValue through the outer number helper. No check
         * is made that minimum does not exceed maximum or that value lies between them.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWindow window = (UIWindow) object;
            return new UISlider(window.runtime(), window, NativeUIKit.createSlider(window.handle,
                    number(parameters, "minimum"), number(parameters, "maximum"), number(parameters, "value")));
        }
    }

    private static final class ProgressBar extends Command {
        public String getName() { return "progressBar"; }
        public String[] getParameterNames() { return new String[] { "value" }; }
        public String[] getParameterTypes() { return new String[] { "number" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UIProgressBar"; }

        /**
         * The initial value is converted to an int, although set_value later accepts a double.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWindow window = (UIWindow) object;
            return new UIProgressBar(window.runtime(), window, NativeUIKit.createProgressBar(window.handle, number(parameters, "value")));
        }
    }

    private static final class Separator extends Command {
        public String getName() { return "separator"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UISeparator"; }

        /**
         * Creates a separator control, whose wrapper has a preferred height of 1 and only the
         * shared control methods.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWindow window = (UIWindow) object;
            return new UISeparator(window.runtime(), window, NativeUIKit.createSeparator(window.handle));
        }
    }

    private static final class ListControl extends Command {
        public String getName() { return "listView"; }
        public String[] getParameterNames() { return new String[] { "items" }; }
        public String[] getParameterTypes() { return new String[] { "list" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UIList"; }

        /**
         * An items argument that is not a ZPEList yields an empty list view instead of an error. A
         * list is converted element by element with toString.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWindow window = (UIWindow) object;
            ZPEType items = parameters.get("items");
            return new UIList(window.runtime(), window, NativeUIKit.createList(window.handle,
                    items instanceof ZPEList list ? strings(list) : new String[0]));
        }
    }

    private static final class Spreadsheet extends Command {
        public String getName() { return "spreadsheet"; }
        public String[] getParameterNames() { return new String[] { "rows", "columns" }; }
        public String[] getParameterTypes() { return new String[] { "number", "number" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UISpreadsheet"; }

        /**
         * Rows and columns must each be at least one. For example, spreadsheet(0, 3) throws before
         * anything is created.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWindow window = (UIWindow) object;
            int rows = ((ZPENumber) parameters.get("rows")).intValue();
            int columns = ((ZPENumber) parameters.get("columns")).intValue();
            if (rows < 1 || columns < 1) throw new ZPERuntimeException("A spreadsheet needs at least one row and column.");
            return new UISpreadsheet(window.runtime(), window, NativeUIKit.createSpreadsheet(window.handle, rows, columns));
        }
    }

    private static final class Toggle extends Command {
        public String getName() { return "toggle"; }
        public String[] getParameterNames() { return new String[] { "checked" }; }
        public String[] getParameterTypes() { return new String[] { "boolean" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UIToggle"; }

        /**
         * The initial state goes through ZPEHelperFunctions.ToBoolean, like set_checked.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWindow window = (UIWindow) object;
            return new UIToggle(window.runtime(), window,
                    NativeUIKit.createToggle(window.handle, ZPEHelperFunctions.ToBoolean(parameters.get("checked"))));
        }
    }

    private static final class TabContainer extends Command {
        private final String name;
        private TabContainer(String name) { this.name = name; }

        public String getName() { return name; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UITabContainer"; }

        /**
         * Registered as both tabContainer and tabs. The new UITabContainer's parent is this
         * window, which is what lets its own layout commands work.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWindow window = (UIWindow) object;
            return new UITabContainer(window.runtime(), window,
                    NativeUIKit.createTabContainer(window.handle));
        }
    }

    private static final class Chart extends Command {
        public String getName() { return "chart"; }
        public String[] getParameterNames() { return new String[] { "type" }; }
        public String[] getParameterTypes() { return new String[] { "string" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UIChart"; }

        /**
         * The type is lowercased with Locale.ROOT, so "Bar" is accepted and sent as "bar". Only
         * line, bar and pie pass, matching the Chart::Type constants in getNativeStaticProperty.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWindow window = (UIWindow) object;
            String type = parameters.get("type").toString().toLowerCase(Locale.ROOT);
            if (!type.equals("line") && !type.equals("bar") && !type.equals("pie")) {
                throw new ZPERuntimeException("ZUI chart type must be line, bar or pie.");
            }
            return new UIChart(window.runtime(), window, NativeUIKit.createChart(window.handle, type));
        }
    }

    private static final class Turtle extends Command {
        public String getName() { return "turtle"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UITurtle"; }

        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWindow window = (UIWindow) object;
            // Creates a turtle drawing canvas on this window and wraps its handle.
            return new UITurtle(window.runtime(), window, NativeUIKit.createTurtle(window.handle));
        }
    }

    /** A turtle graphics canvas. */
    public static final class UITurtle extends UIControl {
        /**
         * turn and turn_left both pass the angle as given, while turn_right negates it. set_colour
         * and change_colour are the same command. Every turtle command returns the turtle so calls
         * can be chained.
         */
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new TurtleMove(), new TurtleTurn("turn", 1), new TurtleTurn("turn_left", 1), new TurtleTurn("turn_right", -1),
                new TurtlePen("pen_up", false), new TurtlePen("pen_down", true), new TurtleColour("set_colour"),
                new TurtleColour("change_colour"), new TurtleVisibility("hide", false),
                new TurtleVisibility("show", true), new TurtleClear());
        private UITurtle(ZPERuntimeEnvironment r, ZPEPropertyWrapper p, long h) { super(r,p,"UITurtle",h,260); }
        @Override protected Map<String, ZPEVariable> getStaticNativeMethods() { return METHODS; }
        @Override public int preferredWidth() { return 360; }
    }

    private static final class TurtleMove extends Command {
        public String getName() { return "move"; }
        public String[] getParameterNames() { return new String[] { "distance" }; }
        public String[] getParameterTypes() { return new String[] { "number" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            // The distance is passed as a double without sign or range checks.
            NativeUIKit.turtleMove(((UITurtle) object).handle(), ((ZPENumber) parameters.get("distance")).doubleValue());
            return object;
        }
    }

    private static final class TurtleTurn extends Command {
        /**
         * direction is the multiplier chosen at registration: 1 for turn and turn_left, -1 for
         * turn_right.
         */
        private final String name; private final double direction;
        private TurtleTurn(String name, double direction) { this.name=name; this.direction=direction; }
        public String getName() { return name; }
        public String[] getParameterNames() { return new String[] { "angle" }; }
        public String[] getParameterTypes() { return new String[] { "number" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            // For example, turn_right(90) sends -90 to NativeUIKit.turtleTurn, while turn(90)
            // sends 90.
            NativeUIKit.turtleTurn(((UITurtle)object).handle(), direction * ((ZPENumber)parameters.get("angle")).doubleValue());
            return object;
        }
    }

    private static final class TurtlePen extends Command {
        private final String name; private final boolean down;
        private TurtlePen(String name, boolean down) { this.name=name; this.down=down; }
        public String getName() { return name; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            // down was fixed when the command was registered: false for pen_up, true for pen_down.
            NativeUIKit.turtlePen(((UITurtle)object).handle(), down);
            return object;
        }
    }

    private static final class TurtleColour extends Command {
        private final String name;
        private TurtleColour(String name) { this.name=name; }
        public String getName() { return name; }
        public String[] getParameterNames() { return new String[] { "colour" }; }
        public String[] getParameterTypes() { return new String[] { "number" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            // The colour is a number converted with intValue and forwarded without interpretation
            // here.
            NativeUIKit.turtleSetColour(((UITurtle)object).handle(), ((ZPENumber)parameters.get("colour")).intValue());
            return object;
        }
    }

    private static final class TurtleVisibility extends Command {
        private final String name; private final boolean visible;
        private TurtleVisibility(String name, boolean visible) { this.name=name; this.visible=visible; }
        public String getName() { return name; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            // visible was fixed at registration: false for hide, true for show.
            NativeUIKit.turtleSetVisible(((UITurtle)object).handle(), visible);
            return object;
        }
    }

    private static final class TurtleClear extends Command {
        public String getName() { return "clear"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            // Clears the canvas through the turtle's handle and returns the turtle.
            NativeUIKit.turtleClear(((UITurtle)object).handle());
            return object;
        }
    }

    private static final class VerticalLayout extends Command {
        public String getName() { return "verticalLayout"; }
        public String[] getParameterNames() { return new String[] { "spacing" }; }
        public String[] getParameterTypes() { return new String[] { "number" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UILayout"; }

        /**
         * Creates a native vertical stack layout whose UILayout has the window as both parent and
         * owning window. The UILayout constructor clamps the stored spacing at zero, while
         * createStackLayout receives the value as given.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWindow window = (UIWindow) object;
            int spacing = ((ZPENumber) parameters.get("spacing")).intValue();
            return new UILayout(window.runtime(), window, window, "vertical", spacing,
                    NativeUIKit.createStackLayout(window.handle, "vertical", spacing));
        }
    }

    private static final class HorizontalLayout extends Command {
        public String getName() { return "horizontalLayout"; }
        public String[] getParameterNames() { return new String[] { "spacing" }; }
        public String[] getParameterTypes() { return new String[] { "number" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UILayout"; }

        /**
         * Same as verticalLayout with the horizontal direction. Add then reads the "width" option
         * and preferredWidth instead of height.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWindow window = (UIWindow) object;
            int spacing = ((ZPENumber) parameters.get("spacing")).intValue();
            return new UILayout(window.runtime(), window, window, "horizontal", spacing,
                    NativeUIKit.createStackLayout(window.handle, "horizontal", spacing));
        }
    }

    private static final class ConstraintLayout extends Command {
        public String getName() { return "layout"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UILayout"; }

        /**
         * Creates no native layout object. The handle is 0L, and Add in constraint mode uses the
         * window's handle when placing controls.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWindow window = (UIWindow) object;
            return new UILayout(window.runtime(), window, window, "constraint", 0, 0L);
        }
    }

    private static final class GridLayout extends Command {
        private final String name;
        private GridLayout(String name) { this.name = name; }

        public String getName() { return name; }
        public String[] getParameterNames() { return new String[] { "rows", "columns", "spacing" }; }
        public String[] getParameterTypes() { return new String[] { "number", "number", "number" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UILayout"; }

        /**
         * Rows and columns must each be at least one, so a 0-row grid throws. Spacing is not
         * checked here.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWindow window = (UIWindow) object; int rows = ((ZPENumber) parameters.get("rows")).intValue();
            int columns = ((ZPENumber) parameters.get("columns")).intValue();
            int spacing = ((ZPENumber) parameters.get("spacing")).intValue();
            if (rows < 1 || columns < 1) {
                throw new ZPERuntimeException("A ZUI grid layout needs at least one row and one column.");
            }
            return new UILayout(window.runtime(), window, window, "grid", spacing,
                    NativeUIKit.createGridLayout(window.handle, rows, columns, spacing));
        }
    }

    private static final class Show extends Command {
        public String getName() { return "show"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            // Shows the window through its handle. Children created beforehand are already
            // attached to it natively.
            NativeUIKit.showWindow(((UIWindow) object).handle);
            return ZPE.UNDEFINED;
        }
    }

    private static final class Screenshot extends Command {
        private static int readInt(byte[] bytes, int offset) {
            return ((bytes[offset] & 0xff) << 24)
                    | ((bytes[offset + 1] & 0xff) << 16)
                    | ((bytes[offset + 2] & 0xff) << 8)
                    | (bytes[offset + 3] & 0xff);
        }

        public String getName() { return "screenshot"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "Image"; }

        /**
         * Same buffer format and checks as the screen screenshot: an 8-byte big-endian width and
         * height header, then R, G, B, A bytes per pixel. Here the capture comes from one window,
         * and a malformed buffer yields false.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWindow window = (UIWindow) object;
            byte[] captured = NativeUIKit.captureWindow(window.handle);
            if (captured == null || captured.length < 8) return new ZPEBoolean(false);

            int width = readInt(captured, 0);
            int height = readInt(captured, 4);
            // Computed in long so a large header cannot overflow before it is compared with the
            // real buffer length.
            long expected = 8L + ((long) width * height * 4L);
            if (width < 1 || height < 1 || expected != captured.length) return new ZPEBoolean(false);

            ImageObject image = new ImageObject(window.runtime(), window);
            int[] pixels = new int[width * height];
            int offset = 8;
            for (int i = 0; i < pixels.length; i++, offset += 4) {
                int red = captured[offset] & 0xff;
                int green = captured[offset + 1] & 0xff;
                int blue = captured[offset + 2] & 0xff;
                int alpha = captured[offset + 3] & 0xff;
                // For example, bytes 00 FF 00 FF give 0xFF00FF00, opaque green.
                pixels[i] = (alpha << 24) | (red << 16) | (green << 8) | blue;
            }
            image.pixelImage = new RGBAImage(width, height, pixels);
            return image;
        }
    }

    private static final class Fullscreen extends Command {
        public String getName() { return "fullscreen"; }
        public String[] getParameterNames() { return new String[] { "enabled" }; }
        public String[] getParameterTypes() { return new String[] { "boolean" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        /**
         * Uses ZPEHelperFunctions.ToBoolean, as do frameless and resizable below.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            NativeUIKit.setWindowFullscreen(((UIWindow) object).handle, ZPEHelperFunctions.ToBoolean(parameters.get("enabled")));
            return ZPE.UNDEFINED;
        }
    }

    private static final class Frameless extends Command {
        public String getName() { return "frameless"; }
        public String[] getParameterNames() { return new String[] { "enabled" }; }
        public String[] getParameterTypes() { return new String[] { "boolean" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            NativeUIKit.setWindowFrameless(((UIWindow) object).handle, ZPEHelperFunctions.ToBoolean(parameters.get("enabled")));
            return ZPE.UNDEFINED;
        }
    }

    private static final class Resizable extends Command {
        public String getName() { return "resizable"; }
        public String[] getParameterNames() { return new String[] { "enabled" }; }
        public String[] getParameterTypes() { return new String[] { "boolean" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            NativeUIKit.setWindowResizable(((UIWindow) object).handle, ZPEHelperFunctions.ToBoolean(parameters.get("enabled")));
            return ZPE.UNDEFINED;
        }
    }

    private static final class WindowDimension extends Command {
        /**
         * dimension selects the setter chosen at registration: 0 is minimum width, 1 minimum
         * height, 2 maximum width, and 3 maximum height.
         */
        private final String name; private final int dimension;
        private WindowDimension(String name, int dimension) { this.name = name; this.dimension = dimension; }
        public String getName() { return name; }
        public String[] getParameterNames() { return new String[] { "size" }; }
        public String[] getParameterTypes() { return new String[] { "number" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            long window = ((UIWindow) object).handle;
            // Negative sizes are clamped to 0, so min_width(-5) sends 0.
            int size = Math.max(0, number(parameters, "size"));
            switch (dimension) {
                case 0 -> NativeUIKit.setWindowMinimumWidth(window, size);
                case 1 -> NativeUIKit.setWindowMinimumHeight(window, size);
                case 2 -> NativeUIKit.setWindowMaximumWidth(window, size);
                // The default branch handles code 3, the only remaining value registered in
                // UIWindow.METHODS.
                default -> NativeUIKit.setWindowMaximumHeight(window, size);
            }
            return ZPE.UNDEFINED;
        }
    }

    private static final class Settings extends Command {
        public String getName() { return "settings"; }
        public String[] getParameterNames() { return new String[] { "handler" }; }
        public String[] getParameterTypes() { return new String[] { "function" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        /**
         * Registers the handler and gives its callback id to the window's settings hook. Each call
         * registers a new id.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UIWindow window = (UIWindow) object;
            NativeUIKit.setWindowSettingsHandler(window.handle,
                    NativeUIKit.registerCallback(window.runtime(), parameters.get("handler")));
            return ZPE.UNDEFINED;
        }
    }

    private static final class SetIcon extends Command {
        public String getName() { return "set_icon"; }
        public String[] getParameterNames() { return new String[] { "path" }; }
        public String[] getParameterTypes() { return new String[] { "mixed" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }

        /**
         * Sets the application icon, not a single window's. An ImageObject is written to a
         * temporary PNG just as the image control does. Any other value is treated as a path and
         * made absolute against the JVM's working directory.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            ZPEType source = parameters.get("path");
            String path;
            if (source instanceof ImageObject image) {
                if (image.pixelImage == null) {
                    throw new IllegalStateException("Image has no RGBA pixel buffer.");
                }
                try {
                    File temporaryPng = File.createTempFile("zpe-ui-icon-", ".png");
                    temporaryPng.deleteOnExit();
                    RGBAImagePngCodec.write(image.pixelImage, temporaryPng);
                    path = temporaryPng.getAbsolutePath();
                } catch (Exception e) {
                    throw new IllegalStateException("Could not prepare icon for native UI.", e);
                }
            } else {
                path = new File(source.toString()).getAbsolutePath();
            }
            NativeUIKit.setApplicationIcon(path);
            return ZPE.UNDEFINED;
        }
    }

    private static final class UseNative extends Command {
        public String getName() { return "use_native"; }
        public String[] getParameterNames() { return new String[] { "enabled" }; }
        public String[] getParameterTypes() { return new String[] { "boolean" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }

        /**
         * Only a false argument has an effect: it prints a warning. True returns undefined with no
         * further action.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            if (!ZPEHelperFunctions.ToBoolean(parameters.get("enabled"))) {
                ZPE.printWarning("ZUI only supports the native UI backend.");
            }
            return ZPE.UNDEFINED;
        }
    }

    private static final class EnableDefaultKeyBindings extends Command {
        public String getName() { return "enable_default_key_bindings"; }
        /**
         * Declares two extra names for the same command. Whether they are honoured depends on how
         * the native method table reads getAliases.
         */
        public String[] getAliases() { return new String[] { "enableDefaultKeyBindings", "enable_default_keybindings" }; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { -3 }; }

        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            // Enables NativeUIKit's default key bindings on this window's handle.
            NativeUIKit.enableDefaultKeyBindings(((UIWindow) object).handle);
            return ZPE.UNDEFINED;
        }
    }

    private static final class Close extends Command {
        public String getName() { return "close"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            // Closes the window through its handle. The UIWindow wrapper and its handle stay in
            // place afterwards.
            NativeUIKit.closeWindow(((UIWindow) object).handle);
            return ZPE.UNDEFINED;
        }
    }

    /** A native button widget. */
    public static final class UIButton extends UIControl {
        /**
         * Buttons add set_title, event binding and colour setters to the shared methods.
         */
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new SetTitle(), new On(), new SetBackground(), new SetForeground());

        private UIButton(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, long handle) {
            // The height of 36 matches the compact button height. The preferred width below is
            // 164, not the compact creation width of 140.
            super(runtime, parent, "UIButton", handle, 36);
        }

        @Override public int preferredWidth() { return 164; }

        @Override
        protected Map<String, ZPEVariable> getStaticNativeMethods() {
            return METHODS;
        }
    }

    private static final class SetTitle extends Command {
        public String getName() { return "set_title"; }

        public String[] getParameterNames() { return new String[] { "title" }; }

        public String[] getParameterTypes() { return new String[] { "string" }; }

        public byte[] returnTypes() { return new byte[] { -3 }; }

        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            // Retitles the native button in place and returns undefined.
            NativeUIKit.setButtonTitle(((UIButton) object).handle(), parameters.get("title").toString());
            return ZPE.UNDEFINED;
        }
    }

    /** A native label widget. */
    public static final class UILabel extends UIControl {
        /**
         * Labels reuse set_text and the colour setters. Their preferred size in layouts is the
         * default 140 by 22.
         */
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new SetText(), new On(), new SetBackground(), new SetForeground());

        private UILabel(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, long handle) {
            super(runtime, parent, "UILabel", handle, 22);
        }
        @Override protected Map<String, ZPEVariable> getStaticNativeMethods() { return METHODS; }
    }

    /** An image widget. */
    public static final class UIImage extends UIControl {
        /**
         * Image controls add only set_source and event binding, with no colour setters. Their
         * preferred size is 160 by 120.
         */
        private static final Map<String, ZPEVariable> METHODS = controlMethods(new SetImageSource(), new On());

        private UIImage(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, long handle) {
            super(runtime, parent, "UIImage", handle, 120);
        }
        @Override protected Map<String, ZPEVariable> getStaticNativeMethods() { return METHODS; }
        @Override public int preferredWidth() { return 160; }
    }

    private static final class SetImageSource extends Command {
        public String getName() { return "set_source"; }

        public String[] getParameterNames() { return new String[] { "path" }; }

        public String[] getParameterTypes() { return new String[] { "string" }; }

        public byte[] returnTypes() { return new byte[] { -3 }; }

        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            // Takes the path only as a string, unlike the window's image command, which also
            // accepts an ImageObject.
            NativeUIKit.setImageSource(((UIImage) object).handle(), parameters.get("path").toString());
            return ZPE.UNDEFINED;
        }
    }

    /** A single-line text field. */
    public static final class UITextField extends UIControl {
        /**
         * Text fields read and write text and bind events. Their layout default is 140 by 28.
         */
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new GetText(), new SetText(), new On(), new SetBackground(), new SetForeground());
        private UITextField(ZPERuntimeEnvironment r, ZPEPropertyWrapper p, long h) {
            super(r,p,"UITextField",h,28);
        }
        @Override protected Map<String, ZPEVariable> getStaticNativeMethods() { return METHODS; }
    }

    /** A checkbox widget. */
    public static final class UICheckbox extends UIControl {
        /**
         * Checkbox and toggle share checked and set_checked. A checkbox's layout default is 140 by
         * 24.
         */
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new Checked(), new SetChecked(), new On(), new SetBackground(), new SetForeground());
        private UICheckbox(ZPERuntimeEnvironment r, ZPEPropertyWrapper p, long h) {
            super(r,p,"UICheckbox",h,24);
        }
        @Override protected Map<String, ZPEVariable> getStaticNativeMethods() { return METHODS; }
    }

    /** A multi-line text area. */
    public static final class UITextArea extends UIControl {
        /**
         * Same commands as the text field, with a taller default height of 90 for layouts.
         */
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new GetText(), new SetText(), new On(), new SetBackground(), new SetForeground());
        private UITextArea(ZPERuntimeEnvironment r, ZPEPropertyWrapper p, long h) {
            super(r,p,"UITextArea",h,90);
        }
        @Override protected Map<String, ZPEVariable> getStaticNativeMethods() { return METHODS; }
    }

    /** A numeric slider. */
    public static final class UISlider extends UIControl {
        /**
         * Sliders share value and set_value with the progress bar but also support on and the
         * colour setters.
         */
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new GetValue(), new SetValue(), new On(), new SetBackground(), new SetForeground());
        private UISlider(ZPERuntimeEnvironment r, ZPEPropertyWrapper p, long h) {
            super(r,p,"UISlider",h,24);
        }
        @Override protected Map<String, ZPEVariable> getStaticNativeMethods() { return METHODS; }
    }

    /** A numeric progress indicator. */
    public static final class UIProgressBar extends UIControl {
        /**
         * Progress bars expose only value and set_value on top of the shared methods, with no
         * event binding.
         */
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new GetValue(), new SetValue());
        private UIProgressBar(ZPERuntimeEnvironment r, ZPEPropertyWrapper p, long h) {
            super(r,p,"UIProgressBar",h,20);
        }
        @Override protected Map<String, ZPEVariable> getStaticNativeMethods() { return METHODS; }
    }

    /** A separator control. */
    public static final class UISeparator extends UIControl {
        /**
         * With no specific commands, a separator gets exactly the nine shared control methods.
         */
        private static final Map<String, ZPEVariable> METHODS = controlMethods();
        private UISeparator(ZPERuntimeEnvironment r, ZPEPropertyWrapper p, long h) {
            super(r,p,"UISeparator",h,1);
        }
        @Override protected Map<String, ZPEVariable> getStaticNativeMethods() { return METHODS; }
    }

    /** A string selection list. */
    public static final class UIList extends UIControl {
        /**
         * Lists expose selection, item editing and event binding. Their preferred size is 200 by
         * 120.
         */
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new SelectedIndex(), new SelectedItem(), new SelectItem(), new SetItems(),
                new AddItem(), new RemoveItem(), new On(), new SetBackground(), new SetForeground());
        private UIList(ZPERuntimeEnvironment r, ZPEPropertyWrapper p, long h) {
            super(r,p,"UIList",h,120);
        }
        @Override protected Map<String, ZPEVariable> getStaticNativeMethods() { return METHODS; }
        @Override public int preferredWidth() { return 200; }
    }

    public static final class UISpreadsheet extends UIControl {
        /**
         * Spreadsheets read and write cells and name columns. Their preferred size is 520 by 260,
         * the largest default here.
         */
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new SpreadsheetCell(), new SetSpreadsheetCell(), new SetSpreadsheetColumnName(),
                new On(), new SetBackground(), new SetForeground());
        private UISpreadsheet(ZPERuntimeEnvironment r, ZPEPropertyWrapper p, long h) { super(r,p,"UISpreadsheet",h,260); }
        @Override protected Map<String, ZPEVariable> getStaticNativeMethods() { return METHODS; }
        @Override public int preferredWidth() { return 520; }
    }

    private static final class SpreadsheetCell extends Command {
        public String getName() { return "cell"; }
        public String[] getParameterNames() { return new String[] { "row", "column" }; }
        public String[] getParameterTypes() { return new String[] { "number", "number" }; }
        public byte[] returnTypes() { return new byte[] { 119 }; }
        /**
         * Row and column are converted with intValue and passed unchecked. Bounds are left to
         * NativeUIKit.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            return new ZPEString(NativeUIKit.getSpreadsheetCell(((UISpreadsheet)object).handle(),
                    ((ZPENumber)parameters.get("row")).intValue(), ((ZPENumber)parameters.get("column")).intValue()));
        }
    }

    private static final class SetSpreadsheetCell extends Command {
        public String getName() { return "set_cell"; }
        public String[] getParameterNames() { return new String[] { "row", "column", "value" }; }
        public String[] getParameterTypes() { return new String[] { "number", "number", "string" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        /**
         * The value is stored as text through toString, so numbers are written in their string
         * form.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            NativeUIKit.setSpreadsheetCell(((UISpreadsheet)object).handle(), ((ZPENumber)parameters.get("row")).intValue(),
                    ((ZPENumber)parameters.get("column")).intValue(), parameters.get("value").toString());
            return ZPE.UNDEFINED;
        }
    }

    private static final class SetSpreadsheetColumnName extends Command {
        public String getName() { return "set_column_name"; }
        public String[] getParameterNames() { return new String[] { "column", "name" }; }
        public String[] getParameterTypes() { return new String[] { "number", "string" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        /**
         * Names a column by index. Like cell access, the index is not range-checked here.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            NativeUIKit.setSpreadsheetColumnName(((UISpreadsheet)object).handle(),
                    ((ZPENumber)parameters.get("column")).intValue(), parameters.get("name").toString());
            return ZPE.UNDEFINED;
        }
    }

    /** A switch-style Boolean control. */
    public static final class UIToggle extends UIControl {
        /**
         * A switch with the same checked and set_checked commands as a checkbox. Its preferred
         * width is only 44.
         */
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new Checked(), new SetChecked(), new On(), new SetBackground(), new SetForeground());
        private UIToggle(ZPERuntimeEnvironment r, ZPEPropertyWrapper p, long h) {
            super(r,p,"UIToggle",h,24);
        }
        @Override protected Map<String, ZPEVariable> getStaticNativeMethods() { return METHODS; }
        @Override public int preferredWidth() { return 44; }
    }

    /** A tabbed container whose pages are controls or layouts. */
    public static final class UITabContainer extends UIControl {
        /**
         * Tabs can hold controls or layouts. verticalLayout and horizontalLayout here create
         * layouts meant as tab pages, not window layouts.
         */
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new AddTab(), new TabLayout("verticalLayout", "vertical"), new TabLayout("horizontalLayout", "horizontal"),
                new SelectedTab(), new SelectTab(), new On(), new SetBackground(), new SetForeground());
        private final UIWindow window;
        private UITabContainer(ZPERuntimeEnvironment r, ZPEPropertyWrapper p, long h) {
            // window is taken from the parent only when the parent is a UIWindow. A tab container
            // made by the internal-object factory under some other parent keeps null, and its
            // layout commands then throw.
            super(r,p,"UITabContainer",h,180); window = p instanceof UIWindow w ? w : null;
        }
        @Override protected Map<String, ZPEVariable> getStaticNativeMethods() { return METHODS; }
        @Override public int preferredWidth() { return 260; }
    }

    private static final class AddTab extends Command {
        public String getName() { return "add"; }
        public String[] getParameterNames() { return new String[] { "title", "control" }; }
        public String[] getParameterTypes() { return new String[] { "string", "object" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        /**
         * Accepts a UIControl or a UILayout and tells NativeUIKit which kind it got through the
         * final flag. The added value is returned so a script can create, add and keep it in one
         * expression.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            ZPEType value = parameters.get("control");
            boolean layout = value instanceof UILayout;
            if (!(value instanceof UIControl) && !layout)
                throw new ZPERuntimeException("A tab can only contain a ZUI control or layout.");
            // A UILayout's handle is read directly from its private field. A control's comes from
            // handle().
            long handle = layout ? ((UILayout)value).handle : ((UIControl)value).handle();
            NativeUIKit.addTab(((UITabContainer)object).handle(), parameters.get("title").toString(), handle, layout);
            return value;
        }
    }

    private static final class TabLayout extends Command {
        private final String name, direction;
        private TabLayout(String name, String direction) { this.name=name; this.direction=direction; }
        public String getName() { return name; }
        public String[] getParameterNames() { return new String[] { "spacing" }; }
        public String[] getParameterTypes() { return new String[] { "number" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UILayout"; }
        /**
         * Builds a stack layout for a tab page using the owning window's handle. The UILayout's
         * parent is the tab container while its window is the real window. Such a layout's mode is
         * vertical or horizontal, so Add treats it as a stack.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UITabContainer tabs = (UITabContainer) object; if (tabs.window == null)
                throw new ZPERuntimeException("The tab container is not attached to a window.");
            int spacing = ((ZPENumber)parameters.get("spacing")).intValue();
            return new UILayout(tabs.runtime(), tabs, tabs.window, direction, spacing,
                    NativeUIKit.createTabLayout(tabs.window.handle, direction, spacing));
        }
    }

    private static final class SelectedTab extends Command {
        public String getName() { return "selected_index"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { 120 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            // Registered as selected_index, the same name as the list's index query. The number
            // comes straight from the native tab control.
            return new ZPENumber(NativeUIKit.getSelectedTab(((UITabContainer)object).handle()));
        }
    }

    private static final class SelectTab extends Command {
        public String getName() { return "select"; }
        public String[] getParameterNames() { return new String[] { "index" }; }
        public String[] getParameterTypes() { return new String[] { "number" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            // The index is converted with intValue and passed without a range check.
            NativeUIKit.setSelectedTab(((UITabContainer)object).handle(), ((ZPENumber)parameters.get("index")).intValue());
            return ZPE.UNDEFINED;
        }
    }

    /** A native chart widget. */
    public static final class UIChart extends UIControl {
        /**
         * Charts add title, labels, series and legend commands plus the colour setters. Their
         * preferred size is 320 by 220.
         */
        private static final Map<String, ZPEVariable> METHODS = controlMethods(
                new SetChartTitle(), new SetChartLabels(), new AddChartSeries(), new ClearChartSeries(),
                new SetChartLegendVisible(), new SetBackground(), new SetForeground());
        private UIChart(ZPERuntimeEnvironment r, ZPEPropertyWrapper p, long h) { super(r,p,"UIChart",h,220); }
        @Override protected Map<String, ZPEVariable> getStaticNativeMethods() { return METHODS; }
        @Override public int preferredWidth() { return 320; }
    }

    private static final class SetChartTitle extends Command {
        public String getName() { return "set_title"; }
        public String[] getParameterNames() { return new String[] { "title" }; }
        public String[] getParameterTypes() { return new String[] { "string" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        public ZPEType run(HashMap<String,ZPEType> parameters, ZPEObject object) {
            // Sets the chart heading. It is unrelated to the button's set_title despite the shared
            // name.
            NativeUIKit.setChartTitle(((UIChart)object).handle(), parameters.get("title").toString());
            return ZPE.UNDEFINED;
        }
    }

    private static final class SetChartLabels extends Command {
        public String getName() { return "set_labels"; }
        public String[] getParameterNames() { return new String[] { "labels" }; }
        public String[] getParameterTypes() { return new String[] { "list" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        public ZPEType run(HashMap<String,ZPEType> parameters, ZPEObject object) {
            // The labels argument is cast straight to ZPEList, so a non-list fails the cast. A
            // list is converted element by element with toString.
            NativeUIKit.setChartLabels(((UIChart)object).handle(), strings((ZPEList)parameters.get("labels")));
            return ZPE.UNDEFINED;
        }
    }

    private static final class AddChartSeries extends Command {
        public String getName() { return "add_series"; }
        public String[] getParameterNames() { return new String[] { "name", "values", "colour" }; }
        public String[] getParameterTypes() { return new String[] { "string", "list", "string" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        public ZPEType run(HashMap<String,ZPEType> parameters, ZPEObject object) {
            // A missing colour is sent as an empty string rather than null. A present colour is
            // sent through toString.
            ZPEType colour = parameters.get("colour");
            // Values go through numbers, so a list with any non-number stops with "Chart values
            // must be numbers." and no series is added.
            NativeUIKit.addChartSeries(((UIChart)object).handle(), parameters.get("name").toString(),
                    numbers((ZPEList)parameters.get("values")), colour == null ? "" : colour.toString());
            return ZPE.UNDEFINED;
        }
    }

    private static final class ClearChartSeries extends Command {
        public String getName() { return "clear_series"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        public ZPEType run(HashMap<String,ZPEType> parameters, ZPEObject object) {
            // Removes every series from the native chart. Labels and title are handled by their
            // own commands.
            NativeUIKit.clearChartSeries(((UIChart)object).handle());
            return ZPE.UNDEFINED;
        }
    }

    private static final class SetChartLegendVisible extends Command {
        public String getName() { return "set_legend_visible"; }
        public String[] getParameterNames() { return new String[] { "visible" }; }
        public String[] getParameterTypes() { return new String[] { "boolean" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        public ZPEType run(HashMap<String,ZPEType> parameters, ZPEObject object) {
            // Converted with ToBoolean and forwarded to the chart's legend setting.
            NativeUIKit.setChartLegendVisible(((UIChart)object).handle(), ZPEHelperFunctions.ToBoolean(parameters.get("visible")));
            return ZPE.UNDEFINED;
        }
    }

    public static final class UILayout extends ZPEStructure {
        /**
         * Layouts expose add and grid fill, the latter under both setFill and set_fill.
         */
        private static final Map<String, ZPEVariable> METHODS = createNativeMethods(
                new Add(), new SetLayoutFill("setFill"), new SetLayoutFill("set_fill"));

        /**
         * mode is set by the creating command to "vertical", "horizontal", "grid" or "constraint",
         * and Add branches on it. window is the window whose handle constraint placement uses.
         */
        private final UIWindow window; private final String mode; private final int spacing;
        /**
         * Native layout id, or 0L for constraint layouts, which have no native layout object of
         * their own.
         */
        private final long handle;

        private UILayout(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, UIWindow window, String mode, int spacing, long handle) {
            super(runtime, parent, "UILayout");
            // Clamps spacing at zero, so a layout created with -4 stores 0.
            this.window = window; this.mode = mode; this.spacing = Math.max(0, spacing); this.handle = handle;
        }

        @Override protected Map<String, ZPEVariable> getStaticNativeMethods() { return METHODS; }
    }

    private static final class SetLayoutFill extends Command {
        private final String name;
        private SetLayoutFill(String name) { this.name = name; }
        public String getName() { return name; }
        public String[] getParameterNames() { return new String[] { "fill" }; }
        public String[] getParameterTypes() { return new String[] { "boolean" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        @Override public String getReturnObjectType() { return "UILayout"; }

        /**
         * Only grid layouts accept fill. Any other mode throws before NativeUIKit is called. The
         * layout is returned for chaining.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UILayout layout = (UILayout) object;
            if (!layout.mode.equals("grid")) throw new ZPERuntimeException("Fill can only be changed on a ZUI grid layout.");
            NativeUIKit.setGridLayoutFill(layout.handle, ZPEHelperFunctions.ToBoolean(parameters.get("fill")));
            return layout;
        }
    }

    /**
     * Places a control into a layout using an optional options map. Grid layouts read row, column
     * and spans. Stack layouts read a size along their axis and a grow flag. Constraint layouts
     * read up to two positions per axis and fill in the rest.
     */
    private static final class Add extends Command {
        /**
         * Counts the values that are not NaN. Absent options are represented as NaN, so this
         * counts how many were supplied.
         */
        private static int count(double... values) {
            int count = 0;
            for (double value : values) if (!Double.isNaN(value)) count++;
            return count;
        }

        /**
         * Returns the fallback when there is no options map or the key is missing. Otherwise it
         * converts with ToBoolean.
         */
        private static boolean booleanOption(ZPEMap options, String name, boolean fallback) {
            if (options == null) return fallback;
            ZPEType value = options.get(new ZPEString(name));
            return value == null ? fallback : ZPEHelperFunctions.ToBoolean(value);
        }

        /**
         * Numbers are used directly. Other values are trimmed, lowercased and stripped of a
         * trailing "px" before parsing, so "12 PX" gives 12.0. Text like "wide" throws a runtime
         * error naming the option.
         */
        private static double option(ZPEMap options, String name, double fallback) {
            if (options == null) return fallback;
            ZPEType value = options.get(new ZPEString(name));
            if (value == null) return fallback;
            if (value instanceof ZPENumber number) return number.doubleValue();
            String text = value.toString().trim().toLowerCase(Locale.ROOT);
            if (text.endsWith("px")) text = text.substring(0, text.length() - 2).trim();
            try { return Double.parseDouble(text); } catch (NumberFormatException error) {
                throw new ZPERuntimeException("ZUI layout option `" + name + "` must be a number or px value.");
            }
        }

        public String getName() { return "add"; }
        public String[] getParameterNames() { return new String[] { "control", "options" }; }
        public String[] getParameterTypes() { return new String[] { "object", "map" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }

        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            UILayout layout = (UILayout) object;
            ZPEType value = parameters.get("control");
            if (!(value instanceof UIControl control)) throw new ZPERuntimeException("A layout can only contain ZUI controls.");
            // An options argument that is not a map is treated as if no options were given.
            ZPEMap options = parameters.get("options") instanceof ZPEMap map ? map : null;
            if (layout.mode.equals("grid")) {
                // The doubles are cast to int, which truncates toward zero, so row 1.7 becomes 1
                // and -0.5 becomes 0 and passes the check below. Defaults are row 0, column 0 and
                // spans of 1.
                int row = (int) option(options, "row", 0), column = (int) option(options, "column", 0);
                int rowSpan = (int) option(options, "row-span", 1), columnSpan = (int) option(options, "column-span", 1);
                if (row < 0 || column < 0 || rowSpan < 1 || columnSpan < 1) {
                    throw new ZPERuntimeException("ZUI grid positions must be non-negative and spans must be at least one.");
                }
                NativeUIKit.addToGridLayout(layout.handle, control.handle(), row, column, rowSpan, columnSpan);
                return value;
            }
            // Vertical and horizontal stacks take this path. For example, a UIButton in a vertical
            // layout with no options gets height 36 and grow false.
            if (!layout.mode.equals("constraint")) {
                String dimension = layout.mode.equals("vertical") ? "height" : "width";
                // The option is read under the name of the stacking axis: "height" for vertical
                // layouts and "width" for horizontal ones.
                double preferred = option(options, dimension,
                    layout.mode.equals("vertical") ? control.preferredHeight() : control.preferredWidth());
                boolean grow = booleanOption(options, "grow", false);
                NativeUIKit.addToStackLayout(layout.handle, control.handle(), preferred, grow);
                return value;
            }
            // Unset options stay NaN. NativeUIKit receives them as NaN when the fill-in steps
            // below do not replace them.
            double left = option(options, "left", Double.NaN), top = option(options, "top", Double.NaN);
            double right = option(options, "right", Double.NaN), bottom = option(options, "bottom", Double.NaN);
            double width = option(options, "width", Double.NaN), height = option(options, "height", Double.NaN);
            // center-x takes priority and centre-x is only its fallback. Both spellings are still
            // parsed, so an invalid centre-x throws even when center-x is present.
            double centreX = option(options, "center-x", option(options, "centre-x", Double.NaN));
            double centreY = option(options, "center-y", option(options, "centre-y", Double.NaN));
            // left, right, width and centre-x count toward the horizontal axis, and top, bottom,
            // height and centre-y toward the vertical axis.
            int horizontal = count(left, right, width, centreX), vertical = count(top, bottom, height, centreY);
            // For example, giving left, right and width together counts 3 and throws before any
            // placement happens.
            if (horizontal > 2 || vertical > 2) {
                throw new ZPERuntimeException("A constraint layout accepts at most two horizontal and two vertical positions.");
            }
            // A missing axis is filled in. With no options, the control gets left 0 and its
            // preferred width. With only a position such as right 10, the preferred width is added.
            // With only a width, left 0 is added. The vertical axis works the same way, using the
            // preferred height.
            if (horizontal == 0) { left = 0; width = control.preferredWidth(); }
            else if (horizontal == 1) { if (Double.isNaN(width)) width = control.preferredWidth(); else left = 0; }
            if (vertical == 0) { top = 0; height = control.preferredHeight(); }
            else if (vertical == 1) { if (Double.isNaN(height)) height = control.preferredHeight(); else top = 0; }
            // Uses the window's handle because constraint layouts have none of their own. For
            // options {right: 10} on a UILabel, this sends left NaN, right 10 and width 140, with
            // top 0 and height 22.
            NativeUIKit.setControlConstraints(layout.window.handle, control.handle(), left, top, right, bottom, width, height, centreX, centreY);
            return value;
        }
    }

    private static final class GetText extends Command {
        public String getName() { return "text"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { 119 }; }

        /**
         * Shared by text fields and text areas. It reads the current native text through the
         * control's handle.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            return new ZPEString(NativeUIKit.getText(((UIControl) object).handle()));
        }
    }

    private static final class SetText extends Command {
        public String getName() { return "set_text"; }

        public String[] getParameterNames() { return new String[] { "text" }; }

        public String[] getParameterTypes() { return new String[] { "string" }; }

        public byte[] returnTypes() { return new byte[] { -3 }; }

        /**
         * Shared by labels, text fields and text areas. It replaces the text through setText on
         * the control's handle.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            NativeUIKit.setText(((UIControl) object).handle(), parameters.get("text").toString());
            return ZPE.UNDEFINED;
        }
    }

    private static final class Checked extends Command {
        public String getName() { return "checked"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { 121 }; }
        /**
         * Shared by checkboxes and toggles. It returns the native checked state as a script
         * Boolean.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            return new ZPEBoolean(NativeUIKit.isChecked(((UIControl) object).handle()));
        }
    }

    private static final class SelectedIndex extends Command {
        public String getName() { return "selected_index"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { 120 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            // Returns the list's selected index as reported natively. What a list with no
            // selection returns is left to NativeUIKit.
            return new ZPENumber(NativeUIKit.getListSelectedIndex(((UIList) object).handle()));
        }
    }

    private static final class SelectedItem extends Command {
        public String getName() { return "selected_item"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { 119 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            // Returns the selected item's text as a ZPEString, taken straight from NativeUIKit.
            return new ZPEString(NativeUIKit.getListSelectedItem(((UIList) object).handle()));
        }
    }

    private static final class SelectItem extends Command {
        public String getName() { return "select"; }
        public String[] getParameterNames() { return new String[] { "index" }; }
        public String[] getParameterTypes() { return new String[] { "number" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            // The index is converted with intValue and passed without a bounds check.
            NativeUIKit.setListSelectedIndex(((UIList) object).handle(), ((ZPENumber) parameters.get("index")).intValue());
            return ZPE.UNDEFINED;
        }
    }

    private static final class SetItems extends Command {
        public String getName() { return "set_items"; }
        public String[] getParameterNames() { return new String[] { "items" }; }
        public String[] getParameterTypes() { return new String[] { "list" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        /**
         * Replaces all items. The argument is cast to ZPEList, so a non-list fails the cast, and
         * each element goes through toString.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            NativeUIKit.setListItems(((UIList) object).handle(), strings((ZPEList) parameters.get("items")));
            return ZPE.UNDEFINED;
        }
    }

    private static final class AddItem extends Command {
        public String getName() { return "add_item"; }
        public String[] getParameterNames() { return new String[] { "item" }; }
        public String[] getParameterTypes() { return new String[] { "string" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        /**
         * Appends one item's string form to the end of the list.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            NativeUIKit.addListItem(((UIList) object).handle(), parameters.get("item").toString());
            return ZPE.UNDEFINED;
        }
    }

    private static final class RemoveItem extends Command {
        public String getName() { return "remove_item"; }
        public String[] getParameterNames() { return new String[] { "index" }; }
        public String[] getParameterTypes() { return new String[] { "number" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        /**
         * Removes by index. The range is not checked here.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            NativeUIKit.removeListItem(((UIList) object).handle(), ((ZPENumber) parameters.get("index")).intValue());
            return ZPE.UNDEFINED;
        }
    }

    private static final class SetChecked extends Command {
        public String getName() { return "set_checked"; }
        public String[] getParameterNames() { return new String[] { "checked" }; }
        public String[] getParameterTypes() { return new String[] { "boolean" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        /**
         * Shared by checkboxes and toggles. It converts with ToBoolean before setting the native
         * state.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            NativeUIKit.setChecked(((UIControl) object).handle(), ZPEHelperFunctions.ToBoolean(parameters.get("checked")));
            return ZPE.UNDEFINED;
        }
    }

    private static final class On extends Command {
        public String getName() { return "on"; }
        public String[] getParameterNames() { return new String[] { "action", "handler" }; }
        public String[] getParameterTypes() { return new String[] { "string", "function" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        /**
         * Lowercases the action, so "Click" works, and accepts only click, mouseover, mouseout,
         * change and keypress. It does not check that the action suits the control type. The
         * handler is registered and bound to the native event.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            String action = parameters.get("action").toString().toLowerCase(Locale.ROOT);
            if (!action.equals("click") && !action.equals("mouseover") && !action.equals("mouseout") && !action.equals("change") && !action.equals("keypress")) {
                throw new ZPERuntimeException("Unsupported ZUI action `" + action + "`.");
            }
            UIControl control = (UIControl) object;
            long callback = NativeUIKit.registerCallback(control.runtime(), parameters.get("handler"));
            NativeUIKit.bindEvent(control.handle(), action, callback);
            return ZPE.UNDEFINED;
        }
    }

    private static final class GetValue extends Command {
        public String getName() { return "value"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { 120 }; }
        /**
         * Shared by sliders and progress bars. It wraps the native numeric value in a ZPENumber.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            return new ZPENumber(NativeUIKit.getNumericValue(((UIControl) object).handle()));
        }
    }

    private static final class SetValue extends Command {
        public String getName() { return "set_value"; }
        public String[] getParameterNames() { return new String[] { "value" }; }
        public String[] getParameterTypes() { return new String[] { "number" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        /**
         * Sends the value as a double, although slider and progress bar creation passed ints.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            NativeUIKit.setNumericValue(((UIControl) object).handle(),
                    ((ZPENumber) parameters.get("value")).doubleValue());
            return ZPE.UNDEFINED;
        }
    }

    private static final class SetBackground extends Command {
        public String getName() { return "set_background"; }
        public String[] getParameterNames() { return new String[] { "colour" }; }
        public String[] getParameterTypes() { return new String[] { "string" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        /**
         * Uses the dedicated setBackground call, while set_foreground goes through the generic
         * style path.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            NativeUIKit.setBackground(((UIControl) object).handle(), parameters.get("colour").toString());
            return ZPE.UNDEFINED;
        }
    }

    private static final class SetForeground extends Command {
        public String getName() { return "set_foreground"; }
        public String[] getParameterNames() { return new String[] { "colour" }; }
        public String[] getParameterTypes() { return new String[] { "string" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            // Equivalent to style({"color": colour}). The value is not trimmed here, unlike in
            // style.
            NativeUIKit.setControlStyle(((UIControl) object).handle(), "color", parameters.get("colour").toString());
            return ZPE.UNDEFINED;
        }
    }

    private static final class Enabled extends Command {
        public String getName() { return "enabled"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { 121 }; }
        /**
         * Reads the native enabled state. It is one of the nine shared methods on every UIControl.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            return new ZPEBoolean(NativeUIKit.isControlEnabled(((UIControl) object).handle()));
        }
    }

    private static final class SetEnabled extends Command {
        public String getName() { return "set_enabled"; }
        public String[] getParameterNames() { return new String[] { "enabled" }; }
        public String[] getParameterTypes() { return new String[] { "boolean" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            // Converts with ToBoolean before enabling or disabling the control.
            NativeUIKit.setControlEnabled(((UIControl) object).handle(), ZPEHelperFunctions.ToBoolean(parameters.get("enabled")));
            return ZPE.UNDEFINED;
        }
    }

    private static final class Visible extends Command {
        public String getName() { return "visible"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { 121 }; }
        /**
         * Reads the native visibility and returns it as a script Boolean.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            return new ZPEBoolean(NativeUIKit.isControlVisible(((UIControl) object).handle()));
        }
    }

    private static final class SetVisible extends Command {
        public String getName() { return "set_visible"; }
        public String[] getParameterNames() { return new String[] { "visible" }; }
        public String[] getParameterTypes() { return new String[] { "boolean" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            // Converts with ToBoolean, so it accepts the same truthy values as set_enabled.
            NativeUIKit.setControlVisible(((UIControl) object).handle(),
                    ZPEHelperFunctions.ToBoolean(parameters.get("visible")));
            return ZPE.UNDEFINED;
        }
    }

    private static final class Focus extends Command {
        public String getName() { return "focus"; }
        public String[] getParameterNames() { return new String[0]; }
        public String[] getParameterTypes() { return new String[0]; }
        public byte[] returnTypes() { return new byte[] { 121 }; }
        /**
         * Returns whatever NativeUIKit.focusControl reports, which may be false when focus could
         * not be moved.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            return new ZPEBoolean(NativeUIKit.focusControl(((UIControl) object).handle()));
        }
    }

    private static final class SetTooltip extends Command {
        public String getName() { return "set_tooltip"; }
        public String[] getParameterNames() { return new String[] { "tooltip" }; }
        public String[] getParameterTypes() { return new String[] { "string" }; }
        public byte[] returnTypes() { return new byte[] { -3 }; }
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            // Sets tooltip text from the argument's string form.
            NativeUIKit.setControlTooltip(((UIControl) object).handle(), parameters.get("tooltip").toString());
            return ZPE.UNDEFINED;
        }
    }

    private static final class Style extends Command {
        public String getName() { return "style"; }
        public String[] getParameterNames() { return new String[] { "properties" }; }
        public String[] getParameterTypes() { return new String[] { "map" }; }
        public byte[] returnTypes() { return new byte[] { 125 }; }
        /**
         * Applies each map entry as a style on the control. Keys are trimmed and lowercased and
         * values trimmed, so {" Font-Size ": " 18 "} sends "font-size" and "18". The control is
         * returned for chaining, and a non-map argument fails the cast.
         */
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject object) {
            ZPEMap properties = (ZPEMap) parameters.get("properties");
            UIControl control = (UIControl) object;
            // Entries are applied one at a time in the map's iteration order, so a later entry for
            // the same native property overrides an earlier one.
            for (var property : properties.entrySet()) {
                String name = property.getKey().toString().trim().toLowerCase(Locale.ROOT);
                NativeUIKit.setControlStyle(control.handle(), name, property.getValue().toString().trim());
            }
            return control;
        }
    }
}
