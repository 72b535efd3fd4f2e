/*
 * Runs an external process and shows it in a styled text area: stdout and stderr are streamed into
 * the area, and lines the user types are sent to the process's stdin. runProcess starts the
 * process and opens a writer on its input. It then starts one reader thread per output stream and
 * a waiter thread, which joins both readers after the process exits, clears the console state and
 * notifies listeners. Changes to the area made from background threads are posted through
 * Platform.runLater. inputStart marks where the user's pending input begins, so output that
 * arrives while the user is typing is inserted before that point. Key handlers keep the caret and
 * edits at or after inputStart and turn Enter into a submission.
 */
package solnotra.console;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.InlineCssTextArea;

/**
 * Read/write process console that embeds a JavaFX styled text area in virtualized scrollable container and supports
 * interactive input.
 * <p>
 * <b>Requires the JavaFX module to be available at runtime.</b></p>
 * <p>
 * Keyboard input is delivered to the process as stdin.</p>
 */
public class InteractiveConsoleFX extends VirtualizedScrollPane<InlineCssTextArea> {
    private final InlineCssTextArea area;
    /**
     * Guards reads and updates of inputStart, so that append and submitInput see a consistent
     * insertion point.
     */
    private final Object inputOutputLock = new Object();
    private final List<Runnable> finishedListeners = new ArrayList<>();
    /**
     * Volatile because reader, prompt and waiter threads compare it with the process they were
     * started for, to detect that a newer process has replaced it.
     */
    private volatile Process process;
    private volatile BufferedWriter input;
    /**
     * True from runProcess until the waiter thread of that same process clears it.
     */
    private volatile boolean acceptingInput;
    /**
     * Offset of the first character of the user's unsent input; everything before it is process
     * output or already-submitted text.
     */
    private int inputStart;
    private boolean darkMode;
    /**
     * Set when Enter submits and cleared on key release, so a held Enter key submits only once.
     */
    private boolean enterKeyDown;
    private String fallbackPrompt;
    private long lastSubmitNanos;

    /**
     * Creates an interactive console FX object.
     */
    public InteractiveConsoleFX() {
        // The area stays read-only until a process is started.
        super(new InlineCssTextArea());
        area = getContent();
        area.setEditable(false);
        applyTheme();
        area.setWrapText(true);

        area.setOnKeyPressed(this::handleKeyPressed);
        area.setOnKeyReleased(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                enterKeyDown = false;
            }
        });
        // Line breaks are always swallowed, so Enter never inserts a newline; submission is
        // handled in handleKeyPressed instead. Other typed characters are dropped when no process
        // is accepting input or when the caret is before inputStart.
        area.addEventFilter(KeyEvent.KEY_TYPED, event -> {
            if ("\r".equals(event.getCharacter()) || "\n".equals(event.getCharacter())) {
                event.consume();
            } else if (!acceptingInput || area.getCaretPosition() < inputStart) {
                event.consume();
            }
        });
    }

    public Process getProcess() {
        return process;
    }

    public void destroyCurrentProcess() {
        if (process != null) {
            // The waiter thread then sees the exit and does the usual cleanup and notification.
            process.destroy();
        }
    }

    /**
     * Adds a callback that is run on the JavaFX Application Thread after a started process exits.
     */
    public void addProcessFinishedListener(Runnable listener) {
        // Listeners are kept in order and are never removed; waitFor iterates over a copy of the
        // list.
        if (listener != null) finishedListeners.add(listener);
    }

    /**
     * Sets padding around the console output and input region.
     */
    public void setContentPadding(Insets padding) {
        area.setPadding(padding == null ? Insets.EMPTY : padding);
    }

    /**
     * Switches between dark and light colours and restyles the retained output.
     */
    public void setDarkMode(boolean dark) {
        darkMode = dark;
        applyTheme();
        // Every retained character is recoloured with the OUTPUT colour, so the earlier error, key
        // and input colours are replaced.
        restyleContents();
    }

    /**
     * Defines a provisional prompt shown shortly after a process starts or input is submitted, unless the output
     * already ends with partial text. A blank prompt disables it.
     */
    public void setFallbackPrompt(String prompt) {
        fallbackPrompt = (prompt == null || prompt.isBlank()) ? null : prompt;
    }

    private void applyTheme() {
        final String background = darkMode ? "#1e1e1e" : "#ffffff";
        final String foreground = darkMode ? "#d4d4d4" : "#000000";
        area.setStyle("-fx-background-color: " + background + "; -fx-control-inner-background: " + background
            + "; -fx-text-fill: " + foreground + "; -fx-font-family: Menlo; -fx-font-size: 12px;");
        setStyle("-fx-background: " + background + "; -fx-background-color: " + background + ";");
    }

    private void restyleContents() {
        if (area.getLength() > 0) {
            area.setStyle(0, area.getLength(), style(OutputKind.OUTPUT));
        }
    }

    public void clear() {
        // Also resets inputStart, because the offsets it referred to are gone.
        Runnable clearAction = () -> {
            area.clear();
            inputStart = 0;
        };
        // Runs immediately on the FX thread; otherwise it is queued, so it executes after any
        // appends that were queued earlier.
        if (Platform.isFxApplicationThread()) {
            clearAction.run();
        } else {
            Platform.runLater(clearAction);
        }
    }

    public void append(String text, OutputKind kind) {
        if (text == null || text.isEmpty()) {
            return;
        }

        Platform.runLater(() -> {
            synchronized (inputOutputLock) {
                final boolean wasEditable = area.isEditable();
                // Editing is switched on for the programmatic insert and set back afterwards.
                area.setEditable(true);
                // While input is accepted, output goes in at inputStart (capped to the text
                // length), ahead of the partial input line; otherwise it goes at the end.
                final int insertion = acceptingInput ? Math.min(inputStart, area.getLength()) : area.getLength();
                final int anchor = area.getAnchor();
                final int caret = area.getCaretPosition();

                area.insertText(insertion, text);
                area.setStyle(insertion, insertion + text.length(), style(kind));

                if (acceptingInput) {
                    // The input boundary and any anchor or caret at or after the insertion point
                    // shift by the inserted length. For example, with inputStart 10 and the caret
                    // at 13, appending "ok\n" moves them to 13 and 16.
                    inputStart = insertion + text.length();
                    final int shiftedAnchor = anchor >= insertion ? anchor + text.length() : anchor;
                    final int shiftedCaret = caret >= insertion ? caret + text.length() : caret;
                    area.selectRange(shiftedAnchor, shiftedCaret);
                } else {
                    area.moveTo(area.getLength());
                }
                area.requestFollowCaret();
                // The area ends up editable only if it was editable before and a process is still
                // accepting input.
                area.setEditable(wasEditable && acceptingInput);
                if (acceptingInput) area.requestFocus();
            }
        });
    }

    public Process runProcess(ProcessBuilder builder) throws IOException {
        return runProcess(builder, null);
    }

    public Process runProcess(ProcessBuilder builder, Consumer<Process> processStarted) throws IOException {
        clear();
        // clear is queued first when called off the FX thread; the runLater below is queued after
        // it, so inputStart is set on the already-cleared text.
        process = builder.start();
        final Process active = process;
        try {
            // Let the caller keep a handle to the process before its output is read.
            if (processStarted != null) {
                processStarted.accept(active);
            }
        } catch (RuntimeException e) {
            // If the callback throws, the new process is destroyed before any reader threads
            // exist, and the exception is passed on.
            active.destroy();
            throw e;
        }
        // The writer uses the platform default charset.
        input = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
        acceptingInput = true;
        Platform.runLater(() -> {
            area.setEditable(true);
            area.moveTo(area.getLength());
            inputStart = area.getLength();
        });

        // One reader per stream: stderr chunks default to ERROR and stdout chunks to OUTPUT,
        // unless classify finds a colour escape.
        final Thread output = drain(process.getInputStream(), OutputKind.OUTPUT);
        final Thread error = drain(process.getErrorStream(), OutputKind.ERROR);
        new Thread(() -> waitFor(active, output, error), "interactive-console-process").start();
        scheduleFallbackPrompt(active);
        return active;
    }

    private void scheduleFallbackPrompt(Process active) {
        // The prompt is read when the task is scheduled, so a later setFallbackPrompt call does
        // not affect prompts already pending.
        final String prompt = fallbackPrompt;
        if (prompt == null) return;
        new Thread(() -> {
            try {
                Thread.sleep(450);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            // Skipped if the process has ended or another process has been started in the 450 ms
            // wait; the same checks are repeated on the FX thread, because the state may change
            // before the queued task runs.
            if (process != active || !acceptingInput) return;
            Platform.runLater(() -> {
                if (process != active || !acceptingInput || area.getLength() == 0) return;
                final int length = area.getLength();
                final String tail = area.getText(Math.max(0, length - 1), length);
                // If the last character is not a line break, the process has already printed
                // partial text, such as its own prompt, so no fallback prompt is added.
                if (!tail.isEmpty() && !tail.endsWith("\n") && !tail.endsWith("\r")) {
                    return;
                }
                // Because input is being accepted, append inserts the prompt before inputStart, so
                // it is treated as output and not as user input.
                append(prompt, OutputKind.INPUT);
            });
        }, "interactive-console-input-prompt").start();
    }

    protected void onProcessFinished(int exitCode, long elapsedMillis) {
        // Called on the waiter thread once both readers have finished; subclasses may override it.
        // elapsedMillis is measured from when the waiter thread began waiting.
        append("\nProcess exited with code " + exitCode + ".\n", OutputKind.KEY);
    }

    protected OutputKind classify(String raw, OutputKind fallback) {
        // Checks the whole raw chunk, escapes included, for these ANSI colour sequences in a fixed
        // order; the first one found sets the kind for the entire chunk.
        if (raw.contains("\u001B[31m")) return OutputKind.ERROR;
        if (raw.contains("\u001B[32m")) return OutputKind.KEY;
        if (raw.contains("\u001B[33m")) return OutputKind.WARNING;
        if (raw.contains("\u001B[36m")) return OutputKind.INPUT;
        return fallback;
    }

    private void handleKeyPressed(KeyEvent event) {
        if (!acceptingInput) {
            event.consume();
        } else if (area.getCaretPosition() < inputStart) {
            // The key is dropped and the caret jumps to the end, so the next keystroke lands in
            // the input region.
            area.moveTo(area.getLength());
            event.consume();
        } else if (event.getCode() == KeyCode.BACK_SPACE && area.getCaretPosition() <= inputStart) {
            // Do not delete past the start of the current input.
            event.consume();
        } else if (event.getCode() == KeyCode.ENTER) {
            event.consume();
            if (enterKeyDown) return;
            // Ignore Enter presses repeated within 200 ms.
            final long now = System.nanoTime();
            // 200_000_000 ns is 200 ms, measured with the monotonic nanoTime clock.
            if (now - lastSubmitNanos < 200_000_000L) return;
            lastSubmitNanos = now;
            enterKeyDown = true;
            submitInput();
        }
    }

    private void submitInput() {
        final String line;
        synchronized (inputOutputLock) {
            // The pending input is everything from inputStart to the end of the text.
            line = area.getText(inputStart, area.getLength());
        }
        String cleaned = line;
        // Strips trailing line breaks, so "ls\r\n" is sent as "ls" followed by the writer's own
        // line separator.
        while (cleaned.endsWith("\n") || cleaned.endsWith("\r")) {
            cleaned = cleaned.substring(0, cleaned.length() - 1);
        }
        // Blank or whitespace-only input is not sent and stays in the area as pending input.
        if (cleaned.isBlank()) {
            area.moveTo(area.getLength());
            return;
        }

        synchronized (inputOutputLock) {
            // Freeze the submitted input before writing so later process output is appended after it.
            inputStart = area.getLength();
            area.moveTo(inputStart);
        }
        try {
            // input is null once the process has finished, and then nothing is sent.
            if (input != null) {
                input.write(cleaned);
                input.newLine();
                input.flush();
                area.requestFocus();
                // A fresh fallback prompt is scheduled in case the process answers without
                // printing one.
                scheduleFallbackPrompt(process);
            }
        } catch (IOException e) {
            append("[Could not write to process]\n", OutputKind.ERROR);
        }
    }

    private Thread drain(InputStream stream, OutputKind fallback) {
        final Thread drainer = new Thread(() -> {
            // Uses the platform default charset; closing the reader also closes the process stream
            // when reading ends.
            try (Reader reader = new InputStreamReader(stream)) {
                char[] buffer = new char[512];
                int count;
                while ((count = reader.read(buffer)) >= 0) {
                    if (count == 0) continue;
                    final String raw = new String(buffer, 0, count);
                    // SGR escapes of the form ESC [ digits-or-semicolons m are removed from the
                    // displayed text, while the kind is taken from the raw chunk.
                    append(raw.replaceAll("\\u001B\\[[;\\d]*m", ""), classify(raw, fallback));
                }
            } catch (IOException ignored) {
            }
        }, "interactive-console-output");
        drainer.start();
        return drainer;
    }

    private void waitFor(Process active, Thread... readers) {
        // Elapsed time is counted from here, after the process has already started.
        final long start = System.currentTimeMillis();
        try {
            final int exitCode = active.waitFor();

            // Output the process wrote before it exited is shown before the exit message.
            for (Thread reader : readers) {
                // Joining the readers first means output written before exit is queued before the
                // exit message.
                reader.join();
            }

            // The process field and its input are cleared only if no newer process has replaced it.
            if (process == active) {
                process = null;
                input = null;
                acceptingInput = false;
                // The area becomes read-only again on the FX thread.
                Platform.runLater(() -> area.setEditable(false));
            }
            onProcessFinished(exitCode, System.currentTimeMillis() - start);
            for (Runnable listener : new ArrayList<>(finishedListeners)) {
                // Each listener runs on the FX thread; it is queued after the exit message, which
                // onProcessFinished queues through append.
                Platform.runLater(listener);
            }
        } catch (InterruptedException e) {
            // When interrupted, cleanup and listener notification are skipped.
            Thread.currentThread().interrupt();
        }
    }

    private String style(OutputKind kind) {
        final javafx.scene.paint.Color color;
        if (darkMode) {
            color = kind == OutputKind.KEY ? javafx.scene.paint.Color.rgb(78, 201, 176)
                : kind == OutputKind.WARNING ? javafx.scene.paint.Color.rgb(206, 145, 120)
                : kind == OutputKind.ERROR ? javafx.scene.paint.Color.rgb(244, 71, 71)
                : kind == OutputKind.INPUT ? javafx.scene.paint.Color.rgb(86, 156, 214)
                : kind == OutputKind.ADDITIONAL ? javafx.scene.paint.Color.rgb(156, 220, 254)
                : javafx.scene.paint.Color.rgb(212, 212, 212);
        } else {
            color = kind == OutputKind.KEY ? javafx.scene.paint.Color.rgb(9, 134, 88)
                : kind == OutputKind.WARNING ? javafx.scene.paint.Color.rgb(164, 98, 0)
                : kind == OutputKind.ERROR ? javafx.scene.paint.Color.rgb(197, 15, 31)
                : kind == OutputKind.INPUT ? javafx.scene.paint.Color.rgb(0, 0, 255)
                : kind == OutputKind.ADDITIONAL ? javafx.scene.paint.Color.rgb(96, 96, 96)
                : javafx.scene.paint.Color.BLACK;
        }
        // Color.toString yields "0x" followed by eight hex digits (rrggbbaa); characters 2–8 give
        // the six rrggbb digits used for a CSS hex fill.
        return "-fx-fill: #" + color.toString().substring(2, 8) + ";";
    }

    /**
     * Kinds of output the console can display.
     */
    public enum OutputKind {
        /**
         * OUTPUT has no colour of its own in style and uses the default foreground.
         */
        OUTPUT, KEY, WARNING, ERROR, INPUT, ADDITIONAL
    }
}
