import com.sun.jna.NativeLibrary;

import solnotra.zpe.core.NativeUIKit;

/**
 * Builds a window with a button through NativeUIKit, shows it and runs the UI until the button's
 * click closes the window.
 *
 * The native bridge is the library named by -Dzpe.native.bridge. The stand-in bridge in stubs/
 * has no screen and no user, so here a second thread clicks the button through the stand-in's
 * zpe_stand_in_event, which delivers the click as the bridge delivers a user's click.
 */
public class NativeUIKitExample {
    public static void main(String[] args) {
        NativeUIKit.Window window = NativeUIKit.window("Greeting", 320, 200);
        NativeUIKit.Button button = window.button("Say hello", 20, 20, 140, 36);
        // Closing the window from the handler is what lets run() return.
        button.onClick(() -> {
            System.out.println("Clicked \"" + NativeUIKit.getText(button.handle()) + "\": hello");
            window.close();
        });
        window.show();

        // The click has to come from another thread, because run() below holds the main thread
        // until the window closes.
        new Thread(() -> NativeLibrary.getInstance(System.getProperty("zpe.native.bridge"))
                .getFunction("zpe_stand_in_event")
                .invokeVoid(new Object[] {button.handle(), "click", 0L})).start();
        NativeUIKit.run();
        System.out.println("The window is closed and run() has returned.");
    }
}
