/*
 * Tests ZPEDebugger over real loopback sockets. Each test opens a listening side, either
 * ZPEDebugger.respond on a free port or a plain ServerSocket read line by line. It then runs a
 * script on another thread with a debugger connected to that side. The test thread drives the
 * paused script through the BreakPoint objects that the static listeners put into HITS, and it
 * reads profiler samples from SAMPLES. Because the queues are shared, each test starts with them
 * emptied, and each test either resumes, stops or answers the script it paused so no run is left
 * waiting.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ZPEDebuggerTest {
    /**
     * The numeric loopback address serves both as the debugger's host and as the host part of the
     * --debug "host:port" argument.
     */
    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

    /**
     * Pairs the paused breakpoint, which carries the resume, step and stop controls, with the
     * variables seen when it was reached.
     */
    private record Hit(ZPEDebugger.BreakPoint breakPoint, ZPEMap variables) {
    }

    // ZPEDebugger's listener lists are static, so each is added once and feeds queues that every
    // test empties first.
    private static final BlockingQueue<Hit> HITS = new LinkedBlockingQueue<>();
    private static final BlockingQueue<ZPEDebugger.ProfileSample> SAMPLES = new LinkedBlockingQueue<>();

    static {
        // Blocking queues let the test thread wait, with a timeout, for events delivered on other
        // threads.
        ZPEDebugger.addBreakPointReachedListener((breakPoint, variables) -> HITS.add(new Hit(breakPoint, variables)));
        ZPEDebugger.addProfileSampleListener(SAMPLES::add);
    }

    @BeforeEach
    void clear() {
        HITS.clear();
        SAMPLES.clear();
    }

    /** The listening side, ZPEDebugger.respond, on a free loopback port. */
    private static int listen() throws Exception {
        // Port 0 lets the system pick any free port; the backlog is 1 because one debugger
        // connects, and binding to loopback keeps the port local.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // respond cannot block waiting for a connection, since the debugger connects only after
        // listen has returned the port.
        ZPEDebugger.respond(server);
        return server.getLocalPort();
    }

    private static Hit nextHit() throws InterruptedException {
        // A null after 10 seconds means no breakpoint was reported, and it becomes a failure with
        // a message instead of a NullPointerException later.
        Hit hit = HITS.poll(10, TimeUnit.SECONDS);
        assertNotNull(hit, "no breakpoint reached the listening side");
        return hit;
    }

    /** Runs the code under a debugger connected to the port, stopping before the given lines. */
    private static CompletableFuture<String> debug(int port, String code, Integer... lines) throws Exception {
        ZPERuntimeEnvironment environment = new ZPERuntimeEnvironment(ZPE.START_PERMISSION_LEVEL);
        // Breakpoints are script line numbers; execution stops before each listed line runs.
        environment.breakpoints.addAll(List.of(lines));
        // The debugger is built here on the calling thread, so it has connected before the script
        // starts.
        environment.debugger = new ZPEDebugger(environment, HOST, port);
        // The script runs on the common pool so the test thread is free to handle the hits.
        // Checked exceptions are wrapped in RuntimeException, so get() reports a failure as
        // ExecutionException around that wrapper.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return Scripts.run(environment, code);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** The first line holding the text; the profiler's lines arrive all the while. */
    private static String readUntil(BufferedReader in, String text) throws Exception {
        // The deadline is checked after each line is read; a null line means the stream ended
        // without the text.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        String line;
        do {
            line = in.readLine();
            assertTrue(line != null && System.nanoTime() < end, "no line with " + text);
        } while (!line.contains(text));
        return line;
    }

    @Test
    void startRunsScriptToBreakpointAndOnAfterResume(@TempDir Path folder) throws Exception {
        Path script = Files.writeString(folder.resolve("s.yas"), "$a = 5\n$b = \"x\" & $a\n$c = $a + 1\n");
        // Same arguments as the zpe start takes: --debug, then host:port, then the breakpoint
        // line, then the script file.
        String[] args = {"--debug", HOST + ":" + listen(), "3", script.toString()};
        Thread start = new Thread(() -> ZPE.main(args));
        start.start();
        Hit hit = nextHit();
        assertEquals(new ZPENumber(5), hit.variables().get("a"));
        assertEquals(new ZPEString("x5"), hit.variables().get("b"));
        assertNull(hit.variables().get("c"));
        assertTrue(start.isAlive(), "the script must wait at its breakpoint");
        hit.breakPoint().resume();
        start.join(10_000);
        assertFalse(start.isAlive());
        // After resume the script ran to its end without reaching another breakpoint.
        assertNull(HITS.poll());
    }

    @Test
    void stepStopsBeforeNextStatementThenRunsOn() throws Exception {
        CompletableFuture<String> run = debug(listen(), "$a = 1\n$a = 2\n$a = 3\nprint ($a)\n", 2);
        Hit first = nextHit();
        assertEquals(new ZPENumber(1), first.variables().get("a"));
        first.breakPoint().stepOver();
        Hit second = nextHit();
        assertEquals(new ZPENumber(2), second.variables().get("a"));
        second.breakPoint().resume();
        assertEquals("3\n", run.get(10, TimeUnit.SECONDS));
        assertNull(HITS.poll());
    }

    @Test
    void stopEndsScriptWithBreakPointHalt() throws Exception {
        CompletableFuture<String> run = debug(listen(), "$a = 1\nprint ($a)\n", 2);
        // stopExecution makes the script throw BreakPointHalt, which debug wraps in
        // RuntimeException and get() wraps in ExecutionException, hence the two getCause calls.
        nextHit().breakPoint().stopExecution();
        ExecutionException error = assertThrows(ExecutionException.class, () -> run.get(10, TimeUnit.SECONDS));
        assertInstanceOf(BreakPointHalt.class, error.getCause().getCause());
    }

    @Test
    void profileSamplesNameTheRunningFunction() throws Exception {
        CompletableFuture<String> run = debug(listen(), "function f()\n  return 1\nend function\nprint (f())\n", 2);
        Hit hit = nextHit();
        ZPEDebugger.ProfileSample sample;
        do {
            sample = SAMPLES.poll(10, TimeUnit.SECONDS);
            assertNotNull(sample, "no profile sample from inside f");
        } while (!sample.functionName.equals("f"));
        assertTrue(sample.heapUsed > 0 && sample.threadCount > 0);
        hit.breakPoint().resume();
        assertEquals("1\n", run.get(10, TimeUnit.SECONDS));
    }

    @Test
    void watchpointReportsAssignmentAndWaitsForAnswerThenDone() throws Exception {
        // Here the test is the listening side itself, so it can read the debugger's JSON lines and
        // write its answer.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ZPERuntimeEnvironment environment = new ZPERuntimeEnvironment(ZPE.START_PERMISSION_LEVEL);
            // The constructor connects to the server, so it runs on another thread while this
            // thread accepts the connection.
            CompletableFuture<ZPEDebugger> connecting = CompletableFuture.supplyAsync(() -> {
                try {
                    return new ZPEDebugger(environment, HOST, server.getLocalPort());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            Socket socket = server.accept();
            environment.debugger = connecting.get(10, TimeUnit.SECONDS);
            // Watches $total in the scope of add. The assignment inside add is reported with scope
            // add and old value undefined, even though the global $total is 1. Its new value is 4
            // + 1 = 5, and vars holds n = 4.
            environment.debugger.addWatchPoint("total", "add");
            CompletableFuture<String> run = CompletableFuture.supplyAsync(() -> {
                try {
                    return Scripts.run(environment, "$total = 1\nfunction add($n)\n  $total = $n + 1\n"
                            + "  return $total\nend function\nprint (add(4))\n");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String line = readUntil(in, "watchpoint_hit");
            ZPEMap event = (ZPEMap) new ZenithJSONParser().jsonDecode(line, false);
            assertEquals("add", event.get("scope").toString());
            assertEquals("undefined", event.get("old_value").toString());
            assertEquals("5", event.get("new_value").toString());
            assertEquals(new ZPENumber(4), ((ZPEMap) event.get("vars")).get("n"));
            // After 200 ms the script must still be paused at the watchpoint; the "continue" line
            // lets it print 5, and a "done" event follows.
            Thread.sleep(200);
            assertFalse(run.isDone(), "the script must wait for the answer");
            new PrintWriter(socket.getOutputStream(), true).println("continue");
            assertEquals("5\n", run.get(10, TimeUnit.SECONDS));
            readUntil(in, "\"done\"");
            socket.close();
        }
    }
}
