/*
 * Tests the ZMessage line relay end to end. startServer runs ZMessageMain in listen mode on a free
 * port in a daemon thread and probes until that port accepts connections. Clients opened with
 * openWriteSocket then exchange lines, with a reader thread queuing what each one receives. Other
 * tests run the install mode as a separate JVM, and place a pair of raw sockets between a client
 * and a receiver to capture and replay its encrypted lines. The last test checks the line-length
 * limit on both writing and the handshake.
 */
package solnotra.zmessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ZMessageTest {

  /**
   * Port 0 lets the operating system choose a free port, and closing the socket releases that port
   * for the server to bind.
   */
  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Starts the program as `--listen port [key]` and returns once it accepts connections. */
  private static int startServer(String key) throws Exception {
    int port = freePort();
    // The key is passed as a third argument only when it is not null, so the null case starts the
    // server without a key.
    String[] args = key == null ? new String[]{"--listen", "" + port} : new String[]{"--listen", "" + port, key};
    // The server runs in its own daemon thread so the test can go on, and any exception it throws
    // is dropped, which leaves the probe loop to report the failure.
    Thread server = new Thread(() -> {
      try {
        ZMessageMain.main(args);
      } catch (Exception ignored) {
      }
    });
    server.setDaemon(true);
    server.start();
    // Up to 50 attempts 100 ms apart give the server about five seconds, and each probe connection
    // is closed as soon as it opens.
    for (int i = 0; i < 50; i++) {
      try (Socket probe = new Socket("localhost", port)) {
        return port;
      } catch (IOException notYet) {
        Thread.sleep(100);
      }
    }
    throw new IOException("server did not start");
  }

  /**
   * Each received line is queued until read returns null, and an IOException ends the thread
   * quietly; because the thread is a daemon it does not hold the JVM open.
   */
  private static BlockingQueue<String> reader(ZMessage connection) {
    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    Thread thread = new Thread(() -> {
      try {
        String line;
        while ((line = connection.read()) != null) {
          lines.add(line);
        }
      } catch (IOException ignored) {
      }
    });
    thread.setDaemon(true);
    thread.start();
    return lines;
  }

  /** The sender repeats its line until the other client has joined and receives it. */
  private static String relay(ZMessage from, BlockingQueue<String> to, String line) throws Exception {
    // The line is resent up to 50 times, each followed by a 100 ms wait, because the receiving
    // client may join only after the first write; null after about five seconds makes the caller's
    // assertion fail.
    for (int i = 0; i < 50; i++) {
      from.write(line);
      String received = to.poll(100, TimeUnit.MILLISECONDS);
      if (received != null) {
        return received;
      }
    }
    return null;
  }

  @Test
  void serverRelaysLinesWithAndWithoutKey() throws Exception {
    for (String key : new String[]{null, "correct horse"}) {
      int port = startServer(key);
      try (ZMessage alice = ZMessage.openWriteSocket("localhost", port, key);
           ZMessage bob = ZMessage.openWriteSocket("localhost", port, key)) {
        // The line break in the sent text is expected to arrive as a space, so "hello\nthere" is
        // received as "hello there".
        assertEquals("hello\nthere".replace('\n', ' '), relay(alice, reader(bob), "hello\nthere"));
      }
    }
  }

  @Test
  void wrongKeyIsRefusedAndNeverJoins() throws Exception {
    int port = startServer("right key");
    // A client with the wrong key is refused when it opens, before it can send anything.
    assertThrows(IOException.class, () -> ZMessage.openWriteSocket("localhost", port, "wrong key"));
    try (ZMessage alice = ZMessage.openWriteSocket("localhost", port, "right key");
         ZMessage bob = ZMessage.openWriteSocket("localhost", port, "right key")) {
      // A relay between the two right-key clients still works, showing that the refused client
      // never joined.
      assertEquals("only us", relay(alice, reader(bob), "only us"));
    }
    // An empty key is refused as well.
    assertThrows(IOException.class, () -> ZMessage.openWriteSocket("localhost", port, ""));
  }

  @Test
  void installCopiesTheJarAndWritesALauncher(@TempDir Path home) throws Exception {
    Path bin = Files.createDirectories(home.resolve("bin"));
    // The packaged jar must already exist under target, because its bytes are compared with the
    // installed copy.
    Path jar = Path.of("target", "ZMessage.jar").toAbsolutePath();
    // user.home points at the temp folder so the install writes there, and bin is put first on
    // PATH; the launcher is expected to appear in bin.
    ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Duser.home=" + home, "-jar", jar.toString(), "--install").redirectErrorStream(true);
    builder.environment().put("PATH", bin + ":" + System.getenv("PATH"));
    Process process = builder.start();
    // All output is read before waitFor, so the child never blocks on a full pipe; the output also
    // serves as the failure message.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, process.waitFor(), output);
    Path installed = home.resolve(".zmessage").resolve("ZMessage.jar");
    assertArrayEquals(Files.readAllBytes(jar), Files.readAllBytes(installed));
    Path launcher = bin.resolve("zmessage");
    assertTrue(Files.isExecutable(launcher));
    assertTrue(Files.readString(launcher).contains("java -jar \"" + installed + "\""));
  }

  /**
   * A client sends two encrypted lines through a tap that keeps them; the tap then hands the
   * server tampered, reordered and repeated copies.
   */
  @Test
  void tamperedReorderedAndRepeatedLinesFailToDecrypt() throws Exception {
    // The tap socket plays the server for the client, and serverSide is where the real receiving
    // ZMessage is accepted.
    try (ServerSocket tap = new ServerSocket(0); ServerSocket serverSide = new ServerSocket(0)) {
      Thread client = new Thread(() -> {
        try (ZMessage sender = ZMessage.openWriteSocket("localhost", tap.getLocalPort(), "key")) {
          sender.write("one");
          sender.write("two");
          // The sleep keeps the client connected while the tap forwards and replays its lines.
          Thread.sleep(2000);
        } catch (Exception ignored) {
        }
      });
      client.setDaemon(true);
      client.start();
      Socket fromClient = tap.accept();
      Socket toServer = new Socket("localhost", serverSide.getLocalPort());
      BufferedReader clientIn = new BufferedReader(new InputStreamReader(fromClient.getInputStream(), StandardCharsets.UTF_8));
      PrintWriter clientOut = new PrintWriter(fromClient.getOutputStream(), true, StandardCharsets.UTF_8);
      BufferedReader serverIn = new BufferedReader(new InputStreamReader(toServer.getInputStream(), StandardCharsets.UTF_8));
      PrintWriter serverOut = new PrintWriter(toServer.getOutputStream(), true, StandardCharsets.UTF_8);
      // The handshake is forwarded as three lines in this order (client, server, client) on a
      // separate thread, because the receiving ZMessage built on this thread waits for that
      // exchange.
      Thread handshake = new Thread(() -> {
        try {
          serverOut.println(clientIn.readLine());
          clientOut.println(serverIn.readLine());
          serverOut.println(clientIn.readLine());
        } catch (IOException ignored) {
        }
      });
      handshake.start();
      ZMessage receiver = new ZMessage(serverSide.accept(), "key", true);
      handshake.join();
      // The two encrypted lines that follow the handshake are captured unchanged for replaying.
      List<String> lines = new ArrayList<>(List.of(clientIn.readLine(), clientIn.readLine()));

      char[] tampered = lines.get(0).toCharArray();
      // The character is set to whichever of A or B it is not, so the line always changes.
      tampered[30] = tampered[30] == 'A' ? 'B' : 'A';
      serverOut.println(new String(tampered));
      // Replay order: the tampered first line fails, then the second line before the first fails,
      // then the real first line decrypts to "one", and then that same line repeated fails.
      assertThrows(IOException.class, receiver::read);
      serverOut.println(lines.get(1));
      assertThrows(IOException.class, receiver::read);
      serverOut.println(lines.get(0));
      assertEquals("one", receiver.read());
      serverOut.println(lines.get(0));
      assertThrows(IOException.class, receiver::read);
      receiver.close();
      fromClient.close();
      toServer.close();
    }
  }

  @Test
  void lineOverTheLimitIsRefused() throws Exception {
    try (ServerSocket listener = new ServerSocket(0);
         ZMessage sender = ZMessage.openWriteSocket("localhost", listener.getLocalPort())) {
      // A line of 4 * 1024 * 1024 + 1 = 4,194,305 characters is refused at write time, with a
      // message that mentions the limit.
      IOException refused = assertThrows(IOException.class, () -> sender.write("x".repeat(4 * 1024 * 1024 + 1)));
      assertTrue(refused.getMessage().contains("limit"));
    }
    // A handshake line with no line break is refused once it passes the limit, while the peer
    // still holds the connection open.
    try (ServerSocket listener = new ServerSocket(0);
         Socket peer = new Socket("localhost", listener.getLocalPort())) {
      // The same length is sent with no line break from a background thread, and the peer socket
      // stays open until the try block ends.
      Thread writer = new Thread(() -> {
        try {
          peer.getOutputStream().write("x".repeat(4 * 1024 * 1024 + 1).getBytes(StandardCharsets.US_ASCII));
        } catch (IOException ignored) {
        }
      });
      writer.setDaemon(true);
      writer.start();
      Socket accepted = listener.accept();
      // The time bound catches a handshake that would keep reading forever; the constructor is
      // expected to throw and close the accepted socket.
      assertTimeoutPreemptively(Duration.ofSeconds(20),
          () -> assertThrows(IOException.class, () -> new ZMessage(accepted, "key", true)));
      assertTrue(accepted.isClosed());
    }
  }
}
