/*
 * Runs YASS scripts that talk over ZMessage: two scripts on separate threads, two connections in
 * one script through a ZMessageServer, and a connect that finds no listener. Each test takes from
 * freePort a port that was free a moment earlier. The class Timeout stops any test after 60
 * seconds on its own thread, since a retry loop that never connects would otherwise wait forever.
 */
package solnotra.zpe.core.objects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import solnotra.zmessage.ZMessageServer;
import solnotra.zpe.core.Scripts;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * ZMessage connections made by YASS scripts, with each other and with the ZMessage program.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ZMessageObjectTest {

    /** Connects to the port, trying again until the other side listens. */
    private static final String CONNECT = """
            $z = new ZMessage()
            $connected = false
            while (!$connected)
              $connected = $z->connect("localhost", %d, "secret")
            end while
            """;

    /**
     * Binding to port 0 lets the system choose a free port, and closing the socket right away
     * leaves the port for a script to use.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void listeningScriptAndConnectingScriptTalk() throws Exception {
        int port = freePort();
        // The listening script runs in a FutureTask on its own thread so that both scripts run at
        // once; its output is collected with get.
        FutureTask<String> listener = new FutureTask<>(() -> Scripts.run("""
                $z = new ZMessage()
                print($z->listen(%d, "secret"))
                print($z->read())
                print($z->write("pong"))
                print($z->read())
                print($z->close() & " " & $z->is_open())
                """.formatted(port)));
        new Thread(listener).start();
        String output = Scripts.run(CONNECT.formatted(port) + """
                print($z->is_open() & " " & $z->write("ping"))
                print($z->read())
                print($z->close() & " " & $z->is_open())
                """);
        assertEquals("true true\npong\ntrue false\n", output);
        // The listener's second read comes after the other side has closed, so it gives undefined.
        assertEquals("true\nping\ntrue\nundefined\ntrue false\n", listener.get(30, TimeUnit.SECONDS));
    }

    @Test
    void scriptsTalkThroughTheZMessageProgram() throws Exception {
        int port = freePort();
        // try-with-resources closes the server when the test ends.
        try (ZMessageServer server = new ZMessageServer(port, "secret")) {
            Thread relay = new Thread(() -> {
                try {
                    server.start();
                } catch (IOException ignored) {
                }
            });
            // As a daemon, the relay thread cannot keep the JVM running after the tests finish.
            relay.setDaemon(true);
            relay.start();
            // $z connects with retries until the server listens, and the message $other writes
            // reaches $z through the server.
            String output = Scripts.run(CONNECT.formatted(port) + """
                    $other = new ZMessage()
                    print($other->connect("localhost", %d, "secret") & " " & $other->write("hello"))
                    print($z->read())
                    """.formatted(port));
            assertEquals("true true\nhello\n", output);
        }
    }

    @Test
    void failedConnectLeavesObjectUnconnected() throws Exception {
        String output = Scripts.run("""
                $z = new ZMessage()
                print($z->connect("localhost", %d, "secret") & " " & $z->is_open())
                print($z->write("lost") & " " & $z->read() & " " & $z->close())
                """.formatted(freePort()));
        // With no one listening, write gives false and read gives undefined, while close still
        // answers true.
        assertEquals("false false\nfalse undefined true\n", output);
    }
}
