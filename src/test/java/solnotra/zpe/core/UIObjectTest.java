/*
 * Tests UI scripts by running them against one environment per test, whose globals the helpers
 * read to find the script's windows and buttons. Scripts that close their own windows before
 * calling $ui->run() go straight through Scripts. Scripts that block in the native UI loop go
 * through run(code, user), which waits under a 30-second preemptive timeout. In that case a daemon
 * thread polls the script thread's stack until ZPENativeUI.run appears, then acts as the user by
 * closing a window or sending a click through the native bridge library.
 */
package solnotra.zpe.core;

import com.sun.jna.NativeLibrary;
import org.junit.jupiter.api.Test;
import solnotra.zpe.core.ai.ZPEAI;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.objects.UIObject;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.locks.LockSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

/**
 * UI scripts (and an Image's display) through the interpreter and the native bridge stand-in. The
 * stand-in has no user: where a script waits in the native UI loop, a thread here acts as the user.
 */
class UIObjectTest {
    /**
     * JUnit makes a new instance for each test method by default, so each test's $window, $button
     * and other globals start empty.
     */
    private final ZPERuntimeEnvironment environment = new ZPERuntimeEnvironment(ZPE.START_PERMISSION_LEVEL);

    /**
     * Runs the script on a thread of its own and, once that thread is inside the native UI loop,
     * the user's action on another; returns what the script printed.
     */
    private String run(String code, Runnable user) {
        // assertTimeoutPreemptively runs this lambda on a thread of its own, so currentThread is
        // the script thread rather than the test thread, and a loop that never ends fails the test
        // after 30 seconds instead of hanging the build.
        return assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            Thread script = Thread.currentThread();
            Thread acting = new Thread(() -> {
                // Checks every 5 ms (5,000,000 ns) whether the script thread has entered
                // ZPENativeUI.run; acting earlier would close or click before the loop is there to
                // receive it. If the script thread ends first, the loop stops and the action runs
                // anyway.
                while (script.isAlive() && Arrays.stream(script.getStackTrace()).noneMatch(frame ->
                        frame.getClassName().equals(ZPENativeUI.class.getName()) && frame.getMethodName().equals("run"))) {
                    LockSupport.parkNanos(5_000_000);
                }
                user.run();
            });
            // Daemon, so a thread still waiting here cannot keep the JVM alive after the script
            // thread has failed.
            acting.setDaemon(true);
            acting.start();
            String printed = Scripts.run(environment, code);
            // Waits for the user action to finish, so the test's later checks see its effects.
            acting.join();
            return printed;
        });
    }

    /** The user closes the script's window, as the close button of a real window does. */
    private void close(String window) {
        // Looks the window up by its script variable name and calls its native close method
        // directly, with no arguments and the window as the target.
        ZPEObject target = (ZPEObject) environment.globals.get(window);
        ((ZPEObjectNativeMethod) target.getProperty("close")).run(new HashMap<>(), target);
    }

    @Test
    void theGeneratedUIProgramRunsUntilItsWindowIsClosed() throws Exception {
        // The generated program prints nothing, so the empty string shows it returned only after
        // its "window" was closed.
        String code = ZPEAI.generate("create a user interface window").text();
        assertEquals("", run(code, () -> close("window")));
    }

    @Test
    void aWindowWithControlsReadsBackWhatWasSetAndCapturesItself() throws Exception {
        // Everything, including $window->close(), happens before $ui->run(), so no user thread is
        // needed; the 360x240 screenshot's pixel (0, 0) is opaque white, and "ended" shows the
        // loop returned.
        assertEquals("""
                Ada true 3 2 blue true
                360x240 [255, 255, 255, 255]
                ended
                """, Scripts.run(environment, """
                function send()
                end function
                $ui = new UI()
                $window = $ui->window("Order", 360, 240)
                $layout = $window->verticalLayout(6)
                $layout->add($window->label("Name"))
                $name = $layout->add($window->textField())
                $name->set_text("Ada")
                $gift = $layout->add($window->checkbox("Gift wrap"))
                $gift->set_checked(true)
                $count = $layout->add($window->slider(1, 10, 1))
                $count->set_value(3)
                $colours = $layout->add($window->listView(["red", "green", "blue"]))
                $colours->select(2)
                $button = $layout->add($window->button("Send", send))
                $window->menu("File")->item("Send", send)
                $window->show()
                print ($name->text() & " " & $gift->checked() & " " & $count->value() & " " & $colours->selected_index() & " " & $colours->selected_item() & " " & $button->enabled())
                $shot = $window->screenshot()
                print ($shot->get_width() & "x" & $shot->get_height() & " " & $shot->get_pixel(0, 0))
                $window->close()
                $ui->run()
                print ("ended")
                """));
    }

    @Test
    void aClickWhileTheUIRunsReachesTheButtonsFunctionWhichCannotRunTheLoopAgain() {
        // The user action sends "click" with 0 to $button's handle through zpe_stand_in_event in
        // the library named by the zpe.native.bridge property. Inside send, the nested $ui->run()
        // returns without entering the loop again, as the second print shows, and closing the
        // window there lets the outer loop end and print "ended".
        String printed = run("""
                function send()
                  print ("clicked " & $name->text())
                  $ui->run()
                  print ("the loop waits for the end of the script")
                  $window->close()
                end function
                $ui = new UI()
                $window = $ui->window("Order", 200, 100)
                $name = $window->textField()
                $name->set_text("Ada")
                $button = $window->button("Send", 10, 40, 80, 30, send)
                $window->show()
                $ui->run()
                print ("ended")
                """, () -> NativeLibrary.getInstance(System.getProperty("zpe.native.bridge")).getFunction("zpe_stand_in_event")
                .invokeVoid(new Object[] {((UIObject.UIButton) environment.globals.get("button")).handle(), "click", 0L}));
        assertEquals("clicked Ada\nthe loop waits for the end of the script\nended\n", printed);
    }

    @Test
    void chartValuesMustBeNumbersAndBindingsMustBeFunctions() throws Exception {
        // Both errors are caught by the script's own try blocks: a string "two" among a series'
        // values, and the string "send" passed where a button needs a function reference.
        assertEquals("""
                Chart values must be numbers.
                A UI event binding must be a function reference or arrow function.
                """, Scripts.run(environment, """
                $window = new UI()->window("Chart", 200, 100)
                try
                  $window->chart("bar")->add_series("sales", [1, "two"], "red")
                catch ($e)
                  print ($e)
                end try
                try
                  $window->button("Send", "send")
                catch ($e)
                  print ($e)
                end try
                """));
    }

    @Test
    void anImageIsDisplayedInAWindowOfItsOwnUntilTheWindowIsClosed() {
        // The stand-in numbers its controls in order, so the window display() makes is the next one.
        long window = NativeUIKit.createLabel(0, "") + 1;
        // display() returns the Image object itself, which prints as "ImageObject", and the call
        // returns only after the user closes the window it made.
        assertEquals("ImageObject\n", run("""
                $image = new Image()
                print ($image->new_image(30, 20)->display())
                """, () -> NativeUIKit.closeWindow(window)));
        // The window display() made is titled "Image".
        assertEquals("Image", NativeUIKit.getText(window));
    }
}
