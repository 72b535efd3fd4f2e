/*
 * Tests NativeUIKit's event binding through the native bridge library named by the
 * zpe.native.bridge system property. deliver calls a function exported by that library to send an
 * event as a user action would. Script callbacks come from running a snippet through ZPEKit that
 * defines handler and stores it in the $handler global. The tests check that a Java callback and a
 * script callback both run while the UI loop is running, that a value which is not a function is
 * refused, and that a failing script callback does not stop later callbacks.
 */
package solnotra.zpe.core;

import com.sun.jna.NativeLibrary;
import org.junit.jupiter.api.Test;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEString;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class NativeUIKitTest {
    /**
     * Collects whatever the scripts print, so tests can compare it after events are delivered.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final ZPERuntimeEnvironment environment = new ZPERuntimeEnvironment(ZPE.START_PERMISSION_LEVEL);

    /** Delivers an event as the bridge delivers a user's action: the stand-in calls ZPENativeUI's dispatch methods. */
    private static void deliver(long control, String event, long value) {
        // The library is looked up by the property on each call; the arguments are the control
        // handle, the event name and a numeric value.
        NativeLibrary.getInstance(System.getProperty("zpe.native.bridge")).getFunction("zpe_stand_in_event")
                .invokeVoid(new Object[] {control, event, value});
    }

    /** A function reference made by a script run through ZPEKit. */
    private ZPEType scriptFunction(String code) throws Exception {
        environment.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        // The appended assignment stores the function reference in the globals, where the next
        // line reads it back.
        ZPEKit.interpret(environment, code + "\n$handler = handler", new ZPEType[0], false, new HashMap<>(), false);
        return environment.globals.get("handler");
    }

    @Test
    void clicksReachAJavaCallbackAndAScriptFunctionWhileTheUIRuns() throws Exception {
        long callback = NativeUIKit.registerCallback(environment,
                scriptFunction("function handler() print(\"the script heard the click\") end function"));
        NativeUIKit.Window window = NativeUIKit.window("Test", 200, 100);
        long scriptButton = NativeUIKit.createButton(window.handle(), "Script", 0, 0, 80, 30, callback);
        List<String> heard = new ArrayList<>();
        // The Java handler reads the script button's label and then closes the window, which is
        // expected to let run() return.
        NativeUIKit.Button javaButton = window.button("Java", 0, 40, 80, 30).onClick(() -> {
            heard.add(NativeUIKit.getText(scriptButton));
            window.close();
        });
        window.show();

        // Events come from another thread while run() holds the test thread; the script button is
        // clicked first, so its print happens before the window closes.
        Thread user = new Thread(() -> {
            deliver(scriptButton, "click", 0);
            deliver(javaButton.handle(), "click", 0);
        });
        user.start();
        // The 30-second bound fails the test if run() never returns.
        assertTimeoutPreemptively(Duration.ofSeconds(30), NativeUIKit::run);
        user.join();
        // Exactly one entry shows the Java handler ran once and read the label "Script".
        assertEquals(List.of("Script"), heard);
        assertEquals("the script heard the click", printed.toString(StandardCharsets.UTF_8).strip());
    }

    @Test
    void bindingsRefuseValuesThatCannotBeCalledAndAFailingScriptCallbackStaysInside() throws Exception {
        // A plain string is not callable, so registering it as a callback is refused with this
        // message.
        assertEquals("A UI event binding must be a function reference or arrow function.", assertThrows(
                ZPERuntimeException.class, () -> NativeUIKit.registerCallback(environment, new ZPEString("f"))).getMessage());

        long window = NativeUIKit.createWindow("Keys", 100, 100);
        long field = NativeUIKit.createTextField(window);
        // Two callbacks are bound to one keypress: the script prints "before" and then fails on an
        // undefined function, and the Java callback bound after it must still hear the event.
        NativeUIKit.bindEvent(field, "keypress", NativeUIKit.registerCallback(environment,
                scriptFunction("function handler($key) print(\"before\") $x = undefined_function($key) end function")));
        List<String> heard = new ArrayList<>();
        NativeUIKit.bindEvent(field, "keypress", NativeUIKit.registerJavaCallback((name, key) -> heard.add(name + " " + key)));
        deliver(field, "keypress", 65);
        // Only "before" was printed, so the script stopped at its failing call without the error
        // leaving the delivery.
        assertEquals("before", printed.toString(StandardCharsets.UTF_8).strip());
        // A Java callback also hears a browser's load, whose URL it cannot take, with 0.
        long browser = NativeUIKit.createBrowser(window, "about:blank");
        NativeUIKit.setBrowserLoadCallback(browser, NativeUIKit.registerJavaCallback((name, value) -> heard.add(name + " " + value)));
        NativeUIKit.navigateBrowser(browser, "https://example.org/");
        // The event name arrives as "key press" with code 65, and the browser load arrives with 0
        // in place of its URL.
        assertEquals(List.of("key press 65", "browser load 0"), heard);
    }
}
