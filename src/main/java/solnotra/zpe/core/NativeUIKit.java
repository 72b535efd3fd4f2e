/*
 * Gives static functions that forward each call unchanged to ZPENativeUI, plus two small wrapper
 * classes for windows and buttons. Creation calls return long handles, which the caller passes
 * back into later calls to place, style, read or update that widget. Event hookups use long
 * callback ids from registerCallback or registerJavaCallback, which are then handed to bindEvent,
 * createButton, addMenuItem and similar calls. Window and Button each hold one handle and rebuild
 * the same forwarding calls around it, so callers can chain button setup without tracking ids.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A small facade for building native user interfaces.
 * <p>
 * Most methods delegate directly to the lower-level {@link ZPENativeUI} class. The
 * {@link Window} and {@link Button} classes wrap the raw handles for simple use.
 */
public final class NativeUIKit {
	/**
	 * The private constructor stops instances from being made, since every member of the outer
	 * class is static.
	 */
	private NativeUIKit() {
	}

	/**
	 * Just reports what ZPENativeUI says; no method in this class checks it before forwarding, so
	 * callers must test it themselves before creating widgets.
	 */
	public static boolean available() {
		return ZPENativeUI.available();
	}

	public static boolean isDarkMode() {
		return ZPENativeUI.isDarkMode();
	}

	/**
	 * Returns the raw window handle; window() makes the same call but wraps the result in a Window
	 * object.
	 */
	public static long createWindow(String title, int width, int height) {
		return ZPENativeUI.createWindow(title, width, height);
	}

	/**
	 * The callbackId should come from registerCallback or registerJavaCallback; Window.button
	 * passes 0 here and attaches click handling later through bindEvent.
	 */
	public static long createButton(long window, String title, int x, int y, int width, int height, long callbackId) {
		return ZPENativeUI.createButton(window, title, x, y, width, height, callbackId);
	}

	public static long createLabel(long window, String text) {
		return ZPENativeUI.createLabel(window, text);
	}

	public static long createImage(long window, String path) {
		return ZPENativeUI.createImage(window, path);
	}

	/**
	 * Embeds a browser control inside the given window, unlike browser(String), which forwards to
	 * openBrowser and takes no window handle.
	 */
	public static long createBrowser(long window, String url) {
		return ZPENativeUI.createBrowser(window, url);
	}

	public static void navigateBrowser(long browser, String url) {
		ZPENativeUI.navigateBrowser(browser, url);
	}

	public static void reloadBrowser(long browser) {
		ZPENativeUI.reloadBrowser(browser);
	}

	public static void stopBrowser(long browser) {
		ZPENativeUI.stopBrowser(browser);
	}

	/**
	 * The callbackId links load events on this browser handle to a callback registered earlier
	 * through one of the register methods.
	 */
	public static void setBrowserLoadCallback(long browser, long callbackId) {
		ZPENativeUI.setBrowserLoadCallback(browser, callbackId);
	}

	/**
	 * Creates a video control inside a window; the handle it returns is the one the setVideo,
	 * play, pause, stop and seek methods below expect.
	 */
	public static long createVideo(long window, String source) {
		return ZPENativeUI.createVideo(window, source);
	}

	public static void setVideoSource(long video, String source) {
		ZPENativeUI.setVideoSource(video, source);
	}

	public static void setVideoGravity(long video, String gravity) {
		ZPENativeUI.setVideoGravity(video, gravity);
	}

	public static void setVideoControls(long video, boolean visible) {
		ZPENativeUI.setVideoControls(video, visible);
	}

	public static void playVideoControl(long video) {
		ZPENativeUI.playVideoControl(video);
	}

	public static void pauseVideoControl(long video) {
		ZPENativeUI.pauseVideoControl(video);
	}

	public static void stopVideoControl(long video) {
		ZPENativeUI.stopVideoControl(video);
	}

	public static void playPauseVideoControl(long video) {
		ZPENativeUI.playPauseVideoControl(video);
	}

	public static void setVideoLoop(long video, boolean loop) {
		ZPENativeUI.setVideoLoop(video, loop);
	}

	public static void setVideoMuted(long video, boolean muted) {
		ZPENativeUI.setVideoMuted(video, muted);
	}

	public static void setVideoVolume(long video, double volume) {
		ZPENativeUI.setVideoVolume(video, volume);
	}

	/**
	 * Seconds are passed as a double unchanged; this layer does no range checks against the length
	 * of the video.
	 */
	public static void seekVideoControl(long video, double seconds) {
		ZPENativeUI.seekVideoControl(video, seconds);
	}

	public static long createScrollableImage(long window, String path) {
		return ZPENativeUI.createScrollableImage(window, path);
	}

	/**
	 * Hands back whatever int array ZPENativeUI returns; its length and element order are not
	 * checked here.
	 */
	public static int[] maximumWindowContentSize() {
		return ZPENativeUI.maximumWindowContentSize();
	}

	public static void setImageSource(long image, String path) {
		ZPENativeUI.setImageSource(image, path);
	}

	public static long createTextField(long window) {
		return ZPENativeUI.createTextField(window);
	}

	public static long createCheckbox(long window, String title) {
		return ZPENativeUI.createCheckbox(window, title);
	}

	public static long createTextArea(long window) {
		return ZPENativeUI.createTextArea(window);
	}

	public static long createSlider(long window, double minimum, double maximum, double value) {
		return ZPENativeUI.createSlider(window, minimum, maximum, value);
	}

	public static long createProgressBar(long window, double value) {
		return ZPENativeUI.createProgressBar(window, value);
	}

	public static long createSeparator(long window) {
		return ZPENativeUI.createSeparator(window);
	}

	public static long createList(long window, String[] values) {
		return ZPENativeUI.createList(window, values);
	}

	/**
	 * The rows and columns given here are the sizes that later row and column arguments to the
	 * cell and column-name methods refer to.
	 */
	public static long createSpreadsheet(long window, int rows, int columns) {
		return ZPENativeUI.createSpreadsheet(window, rows, columns);
	}

	public static String getSpreadsheetCell(long spreadsheet, int row, int column) {
		return ZPENativeUI.getSpreadsheetCell(spreadsheet, row, column);
	}

	public static void setSpreadsheetCell(long spreadsheet, int row, int column, String value) {
		ZPENativeUI.setSpreadsheetCell(spreadsheet, row, column, value);
	}

	public static void setSpreadsheetColumnName(long spreadsheet, int column, String name) {
		ZPENativeUI.setSpreadsheetColumnName(spreadsheet, column, name);
	}

	public static long createToggle(long window, boolean value) {
		return ZPENativeUI.createToggle(window, value);
	}

	public static long createTabContainer(long window) {
		return ZPENativeUI.createTabContainer(window);
	}

	/**
	 * Returns a layout handle that can be used as the content argument of addTab.
	 */
	public static long createTabLayout(long window, String direction, int spacing) {
		return ZPENativeUI.createTabLayout(window, direction, spacing);
	}

	/**
	 * The content argument is a handle from another create call, such as createTabLayout, and fill
	 * is forwarded as given.
	 */
	public static void addTab(long tabContainer, String title, long content, boolean fill) {
		ZPENativeUI.addTab(tabContainer, title, content, fill);
	}

	public static int getSelectedTab(long tabContainer) {
		return ZPENativeUI.getSelectedTab(tabContainer);
	}

	public static void setSelectedTab(long tabContainer, int index) {
		ZPENativeUI.setSelectedTab(tabContainer, index);
	}

	/**
	 * The type string is forwarded as is; the chart handle returned is the one the setChart,
	 * addChartSeries and clearChartSeries methods take.
	 */
	public static long createChart(long window, String type) {
		return ZPENativeUI.createChart(window, type);
	}

	/**
	 * The returned turtle handle is the first argument of every turtle method below.
	 */
	public static long createTurtle(long window) {
		return ZPENativeUI.createTurtle(window);
	}

	public static void turtleMove(long turtle, double distance) {
		ZPENativeUI.turtleMove(turtle, distance);
	}

	public static void turtleTurn(long turtle, double degrees) {
		ZPENativeUI.turtleTurn(turtle, degrees);
	}

	public static void turtlePen(long turtle, boolean down) {
		ZPENativeUI.turtlePen(turtle, down);
	}

	public static void turtleSetColour(long turtle, int colour) {
		ZPENativeUI.turtleSetColour(turtle, colour);
	}

	public static void turtleSetVisible(long turtle, boolean visible) {
		ZPENativeUI.turtleSetVisible(turtle, visible);
	}

	public static void turtleClear(long turtle) {
		ZPENativeUI.turtleClear(turtle);
	}

	public static void setChartTitle(long chart, String title) {
		ZPENativeUI.setChartTitle(chart, title);
	}

	public static void setChartLabels(long chart, String[] values) {
		ZPENativeUI.setChartLabels(chart, values);
	}

	/**
	 * Values and colour are passed through together for one series; clearChartSeries works on the
	 * same chart handle.
	 */
	public static void addChartSeries(long chart, String title, double[] values, String colour) {
		ZPENativeUI.addChartSeries(chart, title, values, colour);
	}

	public static void clearChartSeries(long chart) {
		ZPENativeUI.clearChartSeries(chart);
	}

	public static void setChartLegendVisible(long chart, boolean visible) {
		ZPENativeUI.setChartLegendVisible(chart, visible);
	}

	public static long createMenu(long window, String title) {
		return ZPENativeUI.createMenu(window, title);
	}

	/**
	 * Returns a menu handle that can be used with addMenuItem, addMenuSeparator and
	 * setApplicationAboutWindow, just like a handle from createMenu.
	 */
	public static long getApplicationMenu(long window) {
		return ZPENativeUI.getApplicationMenu(window);
	}

	/**
	 * The callbackId ties this item to a callback registered earlier; addMenuItemWithShortcut does
	 * the same and also forwards a shortcut string.
	 */
	public static void addMenuItem(long menu, String title, long callbackId) {
		ZPENativeUI.addMenuItem(menu, title, callbackId);
	}

	public static void addMenuItemWithShortcut(long menu, String title, String shortcut, long callbackId) {
		ZPENativeUI.addMenuItemWithShortcut(menu, title, shortcut, callbackId);
	}

	public static void addMenuSeparator(long menu) {
		ZPENativeUI.addMenuSeparator(menu);
	}

	public static void setApplicationAboutWindow(long menu, long window) {
		ZPENativeUI.setApplicationAboutWindow(menu, window);
	}

	public static void showAlert(long window, String title, String message) {
		ZPENativeUI.showAlert(window, title, message);
	}

	/**
	 * The boolean answer comes straight from ZPENativeUI; this method does not change it.
	 */
	public static boolean showConfirmDialog(long window, String title, String message) {
		return ZPENativeUI.showConfirmDialog(window, title, message);
	}

	/**
	 * The String result is returned unchanged, including any null that ZPENativeUI gives back.
	 */
	public static String showInputDialog(long window, String title, String message) {
		return ZPENativeUI.showInputDialog(window, title, message);
	}

	public static String showOpenFileDialog(long window, String title) {
		return ZPENativeUI.showOpenFileDialog(window, title);
	}

	public static String showSaveFileDialog(long window, String title, String defaultName) {
		return ZPENativeUI.showSaveFileDialog(window, title, defaultName);
	}

	public static String showOpenDirectoryDialog(long window, String title) {
		return ZPENativeUI.showOpenDirectoryDialog(window, title);
	}

	public static int getListSelectedIndex(long list) {
		return ZPENativeUI.getListSelectedIndex(list);
	}

	public static String getListSelectedItem(long list) {
		return ZPENativeUI.getListSelectedItem(list);
	}

	public static void setListSelectedIndex(long list, int index) {
		ZPENativeUI.setListSelectedIndex(list, index);
	}

	public static void setListItems(long list, String[] values) {
		ZPENativeUI.setListItems(list, values);
	}

	public static void addListItem(long list, String value) {
		ZPENativeUI.addListItem(list, value);
	}

	public static void removeListItem(long list, int index) {
		ZPENativeUI.removeListItem(list, index);
	}

	/**
	 * The returned layout handle is the first argument of addToStackLayout; the direction string
	 * is not checked here.
	 */
	public static long createStackLayout(long window, String direction, int spacing) {
		return ZPENativeUI.createStackLayout(window, direction, spacing);
	}

	/**
	 * The control is a handle from any create call; minimum and fill are forwarded as given to
	 * size the control in the stack.
	 */
	public static void addToStackLayout(long layout, long control, double minimum, boolean fill) {
		ZPENativeUI.addToStackLayout(layout, control, minimum, fill);
	}

	/**
	 * Rows and columns set the grid whose cells addToGridLayout addresses by row, column and span.
	 */
	public static long createGridLayout(long window, int rows, int columns, int spacing) {
		return ZPENativeUI.createGridLayout(window, rows, columns, spacing);
	}

	/**
	 * Row, column and span values are forwarded with no bounds check against the sizes given to
	 * createGridLayout.
	 */
	public static void addToGridLayout(long layout, long control, int row, int column, int rowSpan, int columnSpan) {
		ZPENativeUI.addToGridLayout(layout, control, row, column, rowSpan, columnSpan);
	}

	public static void setGridLayoutFill(long layout, boolean fill) {
		ZPENativeUI.setGridLayoutFill(layout, fill);
	}

	/**
	 * All ten doubles are forwarded in the same order they are declared, so callers must keep
	 * left, top, right, bottom, width, height, centreX, centreY aligned.
	 */
	public static void setControlConstraints(long window, long control, double left, double top, double right, double bottom, double width, double height, double centreX, double centreY) {
		ZPENativeUI.setControlConstraints(window, control, left, top, right, bottom, width, height, centreX, centreY);
	}

	public static void setControlFrame(long control, int x, int y, int width, int height) {
		ZPENativeUI.setControlFrame(control, x, y, width, height);
	}

	public static boolean isControlEnabled(long control) {
		return ZPENativeUI.isControlEnabled(control);
	}

	public static void setControlEnabled(long control, boolean enabled) {
		ZPENativeUI.setControlEnabled(control, enabled);
	}

	public static boolean isControlVisible(long control) {
		return ZPENativeUI.isControlVisible(control);
	}

	public static void setControlVisible(long control, boolean visible) {
		ZPENativeUI.setControlVisible(control, visible);
	}

	public static void setControlFill(long control, boolean fill) {
		ZPENativeUI.setControlFill(control, fill);
	}

	public static boolean focusControl(long control) {
		return ZPENativeUI.focusControl(control);
	}

	public static void setControlTooltip(long control, String tooltip) {
		ZPENativeUI.setControlTooltip(control, tooltip);
	}

	public static void setControlStyle(long control, String property, String value) {
		ZPENativeUI.setControlStyle(control, property, value);
	}

	public static String getText(long control) {
		return ZPENativeUI.getText(control);
	}

	public static void setText(long control, String value) {
		ZPENativeUI.setText(control, value);
	}

	public static boolean isChecked(long checkbox) {
		return ZPENativeUI.isChecked(checkbox);
	}

	public static void setChecked(long checkbox, boolean checked) {
		ZPENativeUI.setChecked(checkbox, checked);
	}

	/**
	 * The event name is a plain string; Button.onClick uses "click" with a callback id from
	 * registerJavaCallback.
	 */
	public static void bindEvent(long control, String event, long callbackId) {
		ZPENativeUI.bindEvent(control, event, callbackId);
	}

	public static void setBackground(long control, String colour) {
		ZPENativeUI.setBackground(control, colour);
	}

	public static double getNumericValue(long control) {
		return ZPENativeUI.getNumericValue(control);
	}

	public static void setNumericValue(long control, double value) {
		ZPENativeUI.setNumericValue(control, value);
	}

	public static void showWindow(long window) {
		ZPENativeUI.showWindow(window);
	}

	/**
	 * Returns the byte array from ZPENativeUI unchanged; this class gives no meaning to its
	 * format.
	 */
	public static byte[] captureWindow(long window) {
		return ZPENativeUI.captureWindow(window);
	}

	public static byte[] captureScreen() {
		return ZPENativeUI.captureScreen();
	}

	public static void closeWindow(long window) {
		ZPENativeUI.closeWindow(window);
	}

	public static void setWindowFullscreen(long window, boolean fullscreen) {
		ZPENativeUI.setWindowFullscreen(window, fullscreen);
	}

	public static void setWindowFrameless(long window, boolean frameless) {
		ZPENativeUI.setWindowFrameless(window, frameless);
	}

	public static void setWindowResizable(long window, boolean resizable) {
		ZPENativeUI.setWindowResizable(window, resizable);
	}

	public static void setWindowMinimumWidth(long window, int width) {
		ZPENativeUI.setWindowMinimumWidth(window, width);
	}

	public static void setWindowMinimumHeight(long window, int height) {
		ZPENativeUI.setWindowMinimumHeight(window, height);
	}

	public static void setWindowMaximumWidth(long window, int width) {
		ZPENativeUI.setWindowMaximumWidth(window, width);
	}

	public static void setWindowMaximumHeight(long window, int height) {
		ZPENativeUI.setWindowMaximumHeight(window, height);
	}

	public static void setWindowSettingsHandler(long window, long callbackId) {
		ZPENativeUI.setWindowSettingsHandler(window, callbackId);
	}

	public static void setWindowIcon(long window, String path) {
		ZPENativeUI.setWindowIcon(window, path);
	}

	public static void enableDefaultKeyBindings(long window) {
		ZPENativeUI.enableDefaultKeyBindings(window);
	}

	public static void setButtonTitle(long button, String title) {
		ZPENativeUI.setButtonTitle(button, title);
	}

	/**
	 * run and stop are forwarded with no arguments; Window.show only calls showWindow and never
	 * calls run.
	 */
	public static void run() {
		ZPENativeUI.run();
	}

	public static void stop() {
		ZPENativeUI.stop();
	}

	public static void setApplicationIcon(String path) {
		ZPENativeUI.setApplicationIcon(path);
	}

	/**
	 * Registers a runtime value as a callback and returns its id, which can then go into any
	 * callbackId parameter here.
	 */
	public static long registerCallback(ZPERuntimeEnvironment environment, ZPEType callback) {
		return ZPENativeUI.registerCallback(environment, callback);
	}

	/**
	 * Button.onClick uses this with a lambda that takes two arguments, a type and a payload, and
	 * ignores both.
	 */
	public static long registerJavaCallback(ZPENativeUI.JavaCallback callback) {
		return ZPENativeUI.registerJavaCallback(callback);
	}

	/**
	 * Forwards to openBrowser despite the shorter name; it returns its boolean result directly.
	 */
	public static boolean browser(String url) {
		return ZPENativeUI.openBrowser(url);
	}

	/**
	 * Forwards to playVideo, which takes only a source, unlike createVideo, which needs a window
	 * handle.
	 */
	public static boolean video(String source) {
		return ZPENativeUI.playVideo(source);
	}

	/**
	 * Creates the native window and wraps its handle in one step; Window's private constructor
	 * makes this the only way to get a Window.
	 */
	public static Window window(String title, int width, int height) {
		return new Window(ZPENativeUI.createWindow(title, width, height));
	}

	/**
	 * Holds one final window handle; its methods forward to the same ZPENativeUI calls as the
	 * static methods, with that handle filled in.
	 */
	public static final class Window {
		private final long handle;

		private Window(long handle) {
			this.handle = handle;
		}

		/**
		 * Passes 0 as the callback id, so the button starts with no click handler until onClick is
		 * called on the returned Button.
		 */
		public Button button(String title, int x, int y, int width, int height) {
			return new Button(ZPENativeUI.createButton(handle, title, x, y, width, height, 0));
		}

		public void show() {
			ZPENativeUI.showWindow(handle);
		}

		public void close() {
			ZPENativeUI.closeWindow(handle);
		}

		/**
		 * Exposes the raw handle so a Window can also be used with the static methods, for example
		 * createLabel(window.handle(), text).
		 */
		public long handle() {
			return handle;
		}
	}

	/**
	 * Wraps one button handle; only Window.button can build it, since the constructor is private.
	 */
	public static final class Button {
		private final long handle;

		private Button(long handle) {
			this.handle = handle;
		}

		/**
		 * The null check runs before any registration, so a null argument throws and registers or
		 * binds nothing. Each call registers a new callback id and binds it to "click" again.
		 */
		public Button onClick(Runnable callback) {
			if (callback == null) {
				throw new IllegalArgumentException("callback cannot be null");
			}
			// The lambda drops the event type and payload and just runs the Runnable, so click
			// details never reach the caller.
			long callbackId = ZPENativeUI.registerJavaCallback((type, payload) -> callback.run());
			ZPENativeUI.bindEvent(handle, "click", callbackId);
			// Returns this for chaining, for example window.button("OK", 10, 10, 80,
			// 30).text("Done").onClick(action).
			return this;
		}

		/**
		 * Uses setButtonTitle rather than the general setText, and returns this so it can be
		 * chained.
		 */
		public Button text(String title) {
			ZPENativeUI.setButtonTitle(handle, title);
			return this;
		}

		public long handle() {
			return handle;
		}
	}
}
