/*
 * Runs real processes in InteractiveConsoleFX and checks that their output, error output and typed
 * input all pass through its text area. A latch counted down by the process-finished listener
 * tells the test when a process has ended, while FXThread.await polls the area's text from the
 * JavaFX thread. The first test runs a script in a separate JVM. The second starts two processes
 * at once and checks that typed input reaches the one still running after the other ends.
 */
package solnotra.console;

import static org.junit.jupiter.api.Assertions.assertTrue;

import solnotra.FXThread;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.fxmisc.richtext.InlineCssTextArea;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InteractiveConsoleFXTest {
    @Test
    void runsTheZpeStartWithItsOutputErrorAndTypedInput(@TempDir Path folder) throws Exception {
        FXThread.start();
        Path script = Files.writeString(folder.resolve("ask.yas"),
                "$name = input(\"Name? \")\nprint(\"Hello, \" & $name)\nprint($missing)\n");
        InteractiveConsoleFX console = FXThread.call(InteractiveConsoleFX::new);
        InlineCssTextArea area = console.getContent();
        CountDownLatch finished = new CountDownLatch(1);
        console.addProcessFinishedListener(finished::countDown);
        // Uses the test JVM's own java binary and class path, so the child process can load the
        // interpreter's main class.
        console.runProcess(new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "solnotra.zpe.core.ZPE", script.toString()));

        // Typing waits until the prompt is shown, so the typed text lands after "Name? ", as the
        // startsWith check below requires.
        FXThread.await(() -> area.getText().endsWith("Name? ") ? area : null);
        FXThread.run(() -> {
            area.appendText("Ada");
            area.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
        assertTrue(finished.await(20, TimeUnit.SECONDS));
        String error = "Runtime error on line 3: The variable $missing is not defined.";
        // The exit line is awaited separately from the latch, because the assertions below need
        // the area's final text.
        String text = FXThread.await(() -> area.getText().contains("exited with code 1") ? area.getText() : null);
        assertTrue(text.startsWith("Name? Ada") && text.contains("Hello, Ada\n") && text.contains(error), text);
        // Error output is shown in the error colour.
        assertTrue(FXThread.call(() -> area.getStyleOfChar(text.indexOf(error) + 1)).contains("#c50f1f"));
    }

    @Test
    void aProcessStartedWhileAnotherRunsKeepsItsInputWhenTheOtherEnds() throws Exception {
        FXThread.start();
        InteractiveConsoleFX console = FXThread.call(InteractiveConsoleFX::new);
        InlineCssTextArea area = console.getContent();
        CountDownLatch finished = new CountDownLatch(2);
        console.addProcessFinishedListener(finished::countDown);
        // sleep 1 keeps the first process running while the second, which waits on one line of
        // input, is started alongside it.
        Process first = console.runProcess(new ProcessBuilder("sleep", "1"));
        console.runProcess(new ProcessBuilder("sh", "-c", "read line; echo \"got $line\""));
        first.waitFor();
        // A count of 1 means only the sleep has finished, so the input is typed only after the
        // other process has ended.
        FXThread.await(() -> finished.getCount() == 1 ? area : null);
        FXThread.run(() -> {
            area.appendText("Ada");
            area.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
        // A count of 2 means both processes have finished, including the one that read the line.
        assertTrue(finished.await(20, TimeUnit.SECONDS));
        FXThread.await(() -> area.getText().contains("got Ada") ? area : null);
    }
}
