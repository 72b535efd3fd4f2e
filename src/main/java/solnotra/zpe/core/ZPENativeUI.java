/*
 * Bridges Java code to a native UI library: nearly every window, widget, dialog and layout
 * operation is a native method that takes and returns opaque long handles, and createWindow treats
 * a returned 0 as no window. The static initializer loads the bridge before any native method can
 * run. Script functions and Java callbacks are registered under ids from one shared counter, and
 * those ids are what the native binding methods take. The private dispatch methods look an id up
 * in the Java map first and then in the script map, and run the handler they find. Dark-mode
 * detection, browser launching, ffplay-based video playback and installing the bundled icon into
 * the icon directory are done in plain Java.
 */
package solnotra.zpe.core;

import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECallable;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.plugins.ZPEJNIBinaryPluginRuntime;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thin Java bridge to the native ZPE binary plugin.
 */
class ZPENativeUI {

    /**
     * All members are static, so instances carry no state of their own.
     */
    protected ZPENativeUI() {
    }

    /**
     * Ids start at 1 and come from one counter for both maps, so a given id is stored in at most
     * one of them.
     */
    private static final AtomicLong NEXT_CALLBACK = new AtomicLong(1);
    private static final ConcurrentHashMap<Long, Callback> CALLBACKS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long, JavaCallback> JAVA_CALLBACKS = new ConcurrentHashMap<>();
    /**
     * Chosen once, when the class loads, from the platform check; macOS gets its own image.
     */
    private static final String DEFAULT_ICON_RESOURCE = HelperFunctions.isMac()
            ? "/files/ZPELogomacOS.png"
            : "/files/ZPELogoLighter.png";
    /**
     * The file name the icon is stored under in the icon directory, which differs from the
     * resource's file name outside macOS.
     */
    private static final String DEFAULT_ICON_NAME = HelperFunctions.isMac()
            ? "ZPELogomacOS.png"
            : "ZPELogo.png";
    /**
     * Null means the installed default icon is used. The field is volatile, so a path stored by
     * setApplicationIcon on one thread is read by createWindow on another.
     */
    private static volatile Path applicationIcon;

    static {
        // Native methods throw UnsatisfiedLinkError until their library is loaded, so this must
        // run before any of them is called.
        ZPEJNIBinaryPluginRuntime.ensureBridgeLoaded();
    }


    public static native boolean available();

    /**
     * Checks macOS first, then an os.name containing "win" in any case. Every other system, Linux
     * with any desktop included, falls through to the GNOME query.
     */
    public static boolean isDarkMode() {
        if (HelperFunctions.isMac()) {
            return HelperFunctions.isDarkModeEnabledMac();
        }

        if (System.getProperty("os.name", "").toLowerCase().contains("win")) {
            return HelperFunctions.isDarkModeEnabledWindows();
        }

        return HelperFunctions.isDarkModeEnabledGnome();
    }

    /**
     * Private, so callers go through createWindow, which adds the menu and the icon.
     */
    private static native long nativeCreateWindow(String title, int width, int height);

    /**
     * Every call reconfigures the application menu and runs ensureDefaultIcon, even when a custom
     * icon has been set. The handle from nativeCreateWindow is returned unchanged, 0 included.
     */
    public static long createWindow(String title, int width, int height) {
        long window = nativeCreateWindow(title, width, height);
        configureApplicationMenu(
                "ZPE",
                ZPE.getVersionNumber(),
                "Copyright Example Author 2011, 2015 - 2026");
        // The bundled icon is copied only when the target file is absent, so later calls just
        // return the existing path.
        Path defaultIcon = ensureDefaultIcon(Path.of(ZPEInstance.getIconDirectory()));
        // A path set through setApplicationIcon takes precedence over the installed default.
        Path icon = applicationIcon == null ? defaultIcon : applicationIcon;
        // Skipped when window creation returned 0 or when no default icon could be installed.
        if (window != 0 && icon != null) {
            setWindowIcon(window, icon.toString());
        }
        return window;
    }

    /**
     * clickCallback is expected to be an id from registerCallback or registerJavaCallback, so that
     * dispatch can find the handler.
     */
    public static native long createButton(long parent, String title, int x, int y, int width, int height, long clickCallback);

    public static native long createLabel(long parent, String text);

    public static native long createImage(long parent, String path);

    public static native long createBrowser(long parent, String url);

    public static native void navigateBrowser(long browser, String url);

    public static native void reloadBrowser(long browser);

    public static native void stopBrowser(long browser);

    public static native void setBrowserLoadCallback(long browser, long callbackId);

    public static native long createVideo(long parent, String source);

    public static native void setVideoSource(long video, String source);

    public static native void setVideoGravity(long video, String gravity);

    public static native void setVideoControls(long video, boolean visible);

    public static native void playVideoControl(long video);

    public static native void pauseVideoControl(long video);

    public static native void stopVideoControl(long video);

    public static native void playPauseVideoControl(long video);

    public static native void setVideoLoop(long video, boolean loop);

    public static native void setVideoMuted(long video, boolean muted);

    public static native void setVideoVolume(long video, double volume);

    public static native void seekVideoControl(long video, double position);

    public static native long createScrollableImage(long parent, String path);

    public static native int[] maximumWindowContentSize();

    public static native void setImageSource(long image, String path);

    public static native long createTextField(long parent);

    public static native long createCheckbox(long parent, String text);

    public static native long createTextArea(long parent);

    public static native long createSlider(long parent, double minimum, double maximum, double value);

    public static native long createProgressBar(long parent, double progress);

    public static native long createSeparator(long parent);

    public static native long createList(long parent, String[] items);

    public static native long createSpreadsheet(long parent, int rows, int columns);

    public static native String getSpreadsheetCell(long spreadsheet, int row, int column);

    public static native void setSpreadsheetCell(long spreadsheet, int row, int column, String value);

    public static native void setSpreadsheetColumnName(long spreadsheet, int column, String name);

    public static native long createToggle(long parent, boolean on);

    public static native long createTabContainer(long parent);

    public static native long createTabLayout(long parent, String orientation, int spacing);

    public static native void addTab(long tabs, String title, long content, boolean select);

    public static native int getSelectedTab(long tabs);

    public static native void setSelectedTab(long tabs, int index);

    public static native long createChart(long parent, String type);

    public static native long createTurtle(long parent);

    public static native void turtleMove(long turtle, double distance);

    public static native void turtleTurn(long turtle, double angle);

    public static native void turtlePen(long turtle, boolean down);

    public static native void turtleSetColour(long turtle, int colour);

    public static native void turtleSetVisible(long turtle, boolean visible);

    public static native void turtleClear(long turtle);

    public static native void setChartTitle(long chart, String title);

    public static native void setChartLabels(long chart, String[] labels);

    public static native void addChartSeries(long chart, String name, double[] values, String colour);

    public static native void clearChartSeries(long chart);

    public static native void setChartLegendVisible(long chart, boolean visible);

    public static native long createMenu(long parent, String title);

    public static native long getApplicationMenu(long window);

    /**
     * callbackId is looked up later in the same callback maps that dispatch reads.
     */
    public static native void addMenuItem(long menu, String title, long callbackId);

    public static native void addMenuItemWithShortcut(long menu, String title, String shortcut, long callbackId);

    public static native void addMenuSeparator(long menu);

    public static native void setApplicationAboutWindow(long menu, long aboutWindow);

    public static native void showAlert(long window, String title, String message);

    public static native boolean showConfirmDialog(long window, String title, String message);

    public static native String showInputDialog(long window, String title, String prompt);

    public static native String showOpenFileDialog(long window, String title);

    public static native String showSaveFileDialog(long window, String title, String fileName);

    public static native String showOpenDirectoryDialog(long window, String title);

    public static native int getListSelectedIndex(long list);

    public static native String getListSelectedItem(long list);

    public static native void setListSelectedIndex(long list, int index);

    public static native void setListItems(long list, String[] items);

    public static native void addListItem(long list, String item);

    public static native void removeListItem(long list, int index);

    public static native long createStackLayout(long parent, String orientation, int spacing);

    public static native void addToStackLayout(long stack, long control, double weight, boolean fill);

    public static native long createGridLayout(long parent, int rows, int columns, int spacing);

    public static native void addToGridLayout(long grid, long control, int row, int column, int rowSpan, int columnSpan);

    public static native void setGridLayoutFill(long grid, boolean fill);

    public static native void setControlConstraints(
            long window,
            long control,
            double left,
            double top,
            double right,
            double bottom,
            double width,
            double height,
            double centreX,
            double centreY);

    static native double[] getControlFrame(long control);

    public static native void setControlFrame(long control, int x, int y, int width, int height);

    public static native boolean isControlEnabled(long control);

    public static native void setControlEnabled(long control, boolean enabled);

    public static native boolean isControlVisible(long control);

    public static native void setControlVisible(long control, boolean visible);

    public static native void setControlFill(long control, boolean fill);

    public static native boolean focusControl(long control);

    public static native void setControlTooltip(long control, String tooltip);

    public static native void setControlStyle(long control, String property, String value);

    public static native String getText(long control);

    public static native void setText(long control, String text);

    public static native boolean isChecked(long control);

    public static native void setChecked(long control, boolean checked);

    /**
     * eventName is passed through as-is; the handler is found from callbackId.
     */
    public static native void bindEvent(long control, String eventName, long callbackId);

    public static native void setBackground(long control, String colour);

    public static native double getNumericValue(long control);

    public static native void setNumericValue(long control, double value);

    public static native void showWindow(long window);

    public static native byte[] captureWindow(long window);

    public static native byte[] captureScreen();

    public static native void closeWindow(long window);

    public static native void setWindowFullscreen(long window, boolean fullscreen);

    public static native void setWindowFrameless(long window, boolean frameless);

    public static native void setWindowResizable(long window, boolean resizable);

    public static native void setWindowMinimumWidth(long window, int width);

    public static native void setWindowMinimumHeight(long window, int height);

    public static native void setWindowMaximumWidth(long window, int width);

    public static native void setWindowMaximumHeight(long window, int height);

    public static native void setWindowSettingsHandler(long window, long callbackId);

    private static native void configureApplicationMenu(String applicationName, String version, String copyright);

    public static native void setWindowIcon(long window, String iconPath);

    public static native void enableDefaultKeyBindings(long window);

    public static native void setButtonTitle(long button, String title);

    public static native void run();

    public static native void stop();

    /**
     * Returns false for a null or blank address and when Desktop or its BROWSE action is
     * unsupported. It also returns false for any exception, such as the IllegalArgumentException
     * that URI.create throws for a malformed address. True only means the browse request raised no
     * error.
     */
    public static boolean openBrowser(String address) {
        if (address == null || address.isBlank()) {
            return false;
        }

        try {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                return false;
            }

            Desktop.getDesktop().browse(URI.create(address));
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Probes by starting "ffplay -version" from the PATH. An IOException from start means the
     * executable could not be launched. The exit code and the output are never read.
     */
    public static boolean videoAvailable() {
        String executable = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")
                ? "ffplay.exe"
                : "ffplay";

        try {
            Process process = new ProcessBuilder(executable, "-version")
                    .redirectErrorStream(true)
                    .start();
            // The probe process is destroyed at once, because only the success of start matters
            // here.
            process.destroy();
            return true;
        } catch (IOException error) {
            return false;
        }
    }

    /**
     * Rejects a null or blank source, then runs the availability probe, which starts a separate
     * ffplay process before the player itself.
     */
    public static boolean playVideo(String source) {
        if (source == null || source.isBlank() || !videoAvailable()) {
            return false;
        }

        String executable = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")
                ? "ffplay.exe"
                : "ffplay";

        try {
            // The player is started and not waited on. -autoexit makes ffplay close when playback
            // ends, and the source is passed as ffplay's input argument.
            new ProcessBuilder(
                    executable,
                    "-autoexit",
                    "-loglevel",
                    "error",
                    "-window_title",
                    "ZPE Video Player",
                    source)
                    .redirectErrorStream(true)
                    .start();
            // True means the process started, not that the source could be played.
            return true;
        } catch (IOException error) {
            return false;
        }
    }

    /**
     * A relative path resolves against the working directory and is normalized, so
     * "icons/../app.png" run from /work becomes /work/app.png. Only later createWindow calls use
     * it; windows already open keep their icon.
     */
    public static void setApplicationIcon(String path) {
        Path icon = Path.of(path).toAbsolutePath().normalize();
        if (!Files.isRegularFile(icon)) {
            // A missing file or a directory fails here, before the field is changed, so the
            // previous icon stays in effect.
            throw new ZPERuntimeException("ZUI could not find the application icon file: " + icon);
        }
        applicationIcon = icon;
    }

    /**
     * Synchronized, so windows created concurrently in this JVM do not copy the resource at the
     * same time. A regular file already at the destination is returned as-is and is not compared
     * with the bundled one. A missing resource or an I/O error prints a warning and returns null,
     * and createWindow then skips setting an icon.
     */
    static synchronized Path ensureDefaultIcon(Path installation) {
        Path destination = installation.resolve(DEFAULT_ICON_NAME);
        if (Files.isRegularFile(destination)) {
            return destination;
        }
        try (InputStream input = ZPENativeUI.class.getResourceAsStream(DEFAULT_ICON_RESOURCE)) {
            if (input == null) {
                System.err.println("Warning: this ZPE package does not contain " + DEFAULT_ICON_RESOURCE + ".");
                return null;
            }
            // Creates the icon directory and any missing parents. It does nothing if they already
            // exist.
            Files.createDirectories(installation);
            // REPLACE_EXISTING lets the copy overwrite a file that appeared after the
            // isRegularFile check, instead of failing with FileAlreadyExistsException.
            Files.copy(input, destination, StandardCopyOption.REPLACE_EXISTING);
            return destination;
        } catch (IOException error) {
            System.err.println("Warning: could not install the default ZUI icon: " + error.getMessage());
            return null;
        }
    }


    /**
     * A null callback also fails the instanceof test and so raises the ZPERuntimeException. The
     * runtime is stored with the function so the handler later runs against the environment that
     * registered it.
     */
    public static long registerCallback(ZPERuntimeEnvironment runtime, ZPEType callback) {
        if (!(callback instanceof ZPECallable)) {
            throw new ZPERuntimeException("A UI event binding must be a function reference or arrow function.");
        }

        // getAndIncrement is atomic, so concurrent registrations get distinct ids. For example, a
        // script registration then a Java one get 1 and 2.
        long id = NEXT_CALLBACK.getAndIncrement();
        CALLBACKS.put(id, new Callback(runtime, (ZPECallable) callback));
        return id;
    }

    /**
     * Java callbacks skip the ZPECallable check and receive only the event name and one long
     * value.
     */
    public static long registerJavaCallback(JavaCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }

        long id = NEXT_CALLBACK.getAndIncrement();
        JAVA_CALLBACKS.put(id, callback);
        return id;
    }

    /**
     * Kept as a Java method because the JNI bridge calls it by name.
     */
    @SuppressWarnings("unused")
    private static void dispatchClick(long callbackId) {
        // No arguments, so a script handler gets an empty array and a Java callback gets 0.
        dispatch(callbackId, new ZPEType[0], "event");
    }

    /**
     * Kept as a Java method because the JNI bridge calls it by name.
     */
    @SuppressWarnings("unused")
    private static void dispatchKey(long callbackId, long keyCode) {
        // Wrapping the key code in a ZPENumber lets dispatch hand the same number to a Java
        // callback through longValue.
        dispatch(callbackId, new ZPEType[] {new ZPENumber(keyCode)}, "key press");
    }

    /**
     * Has no Java caller here, like the two dispatchers above. A null URL becomes an empty string,
     * so script handlers always receive a string.
     */
    @SuppressWarnings("unused")
    private static void dispatchBrowserLoaded(long callbackId, String url) {
        dispatch(callbackId, new ZPEType[] {new ZPEString(url == null ? "" : url)}, "browser load");
    }

    /**
     * The Java map is checked first. An id found in neither map is ignored silently. Only script
     * handlers run inside the try, so an exception from a Java callback reaches the caller.
     */
    private static void dispatch(long callbackId, ZPEType[] arguments, String eventName) {
        JavaCallback javaCallback = JAVA_CALLBACKS.get(callbackId);
        if (javaCallback != null) {
            // Java callbacks receive only a single long. A click passes 0 and a key press passes
            // its key code; a browser load, whose argument is the URL, passes 0.
            long value = arguments.length == 0 || !(arguments[0] instanceof ZPENumber) ? 0L
                    : ((ZPENumber) arguments[0]).longValue();
            javaCallback.invoke(eventName, value);
            return;
        }

        Callback callback = CALLBACKS.get(callbackId);
        if (callback == null) {
            return;
        }

        try {
            callback.function.invoke(callback.runtime, arguments);
        } catch (Throwable error) {
            System.err.println("ZUI " + eventName + " callback failed: " + error.getMessage());
            error.printStackTrace(System.err);
        }
    }

    /**
     * Pairs a script function with the runtime environment it must be invoked in.
     */
    private static final class Callback {
        final ZPERuntimeEnvironment runtime;
        final ZPECallable function;

        Callback(ZPERuntimeEnvironment runtime, ZPECallable function) {
            this.runtime = runtime;
            this.function = function;
        }
    }

    /**
     * eventName is "event" for clicks, "key press" for keys and "browser load" for page loads, as
     * passed by the dispatchers above.
     */
    @FunctionalInterface
    public interface JavaCallback {
        void invoke(String eventName, long value);
    }
}
