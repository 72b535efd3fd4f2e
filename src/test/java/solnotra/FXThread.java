package solnotra;

import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Runs test steps on the JavaFX thread; tests that use it are skipped when there is no display.
 */
public final class FXThread {
    private FXThread() {
    }

    public static void start() {
        // assumeTrue marks the test as skipped rather than failed when DISPLAY is unset.
        assumeTrue(System.getenv("DISPLAY") != null, "JavaFX needs a display (run under xvfb-run)");
        try {
            // startup may be called only once per JVM. Later calls throw IllegalStateException,
            // which is ignored here.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // Another test class or the macro editor started it.
        }
        // Without this, closing the last test window would stop JavaFX, and later tests could not
        // restart it.
        Platform.setImplicitExit(false);
    }

    public static <T> T call(Callable<T> step) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Throwable is caught, so assertion errors inside the step reach the caller
                // through the future.
                result.complete(step.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // This must not be called on the FX thread: it would wait on a step queued behind itself.
        return result.get(20, TimeUnit.SECONDS);
    }

    public static void run(Runnable step) throws Exception {
        call(() -> {
            step.run();
            return null;
        });
    }

    /**
     * Polls on the JavaFX thread until the step gives a value other than null.
     */
    public static <T> T await(Callable<T> step) throws Exception {
        // The 20 s covers the whole poll, though one call may itself wait up to 20 s.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            T value = call(step);
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        fail("Timed out waiting on the JavaFX thread");
        // fail always throws. This return exists only because the method must return a value.
        return null;
    }
}
