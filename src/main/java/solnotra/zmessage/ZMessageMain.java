/*
 * Command-line entry point that chooses one mode from the argument count and first flag:
 * --install, --listen to run the relay server, or --connect to run an interactive client. A key
 * argument is optional in both network modes; without it, the program warns and uses plaintext.
 * The client runs a background thread that prints incoming lines while the main thread sends lines
 * typed on standard input.
 */
package solnotra.zmessage;

import java.io.IOException;
import java.util.Scanner;

/**
 * Command line entry point for ZMessage.
 */
public class ZMessageMain {

  /**
   * Starts a server or a client.
   *
   * @param args "--listen port [encryption-key]" starts the server;
   *             "--connect host port [encryption-key]" starts the client
   * @throws Exception if a socket cannot be opened or closed
   */
  public static void main(String[] args) throws Exception {
    // Installation errors are printed, and main then returns normally instead of throwing.
    if (args.length == 1 && "--install".equals(args[0])) {
      try {
        ZMessageInstaller.install();
      } catch (IOException e) {
        System.err.println("zmessage: installation failed: " + e.getMessage());
      }
      return;
    }

    if ((args.length == 2 || args.length == 3) && "--listen".equals(args[0])) {
      String key = args.length == 3 ? args[2] : null;
      if (key == null) {
        System.err.println("Warning: no encryption key supplied; messages will be sent in plaintext.");
      }
      // try-with-resources closes the server socket and all clients once start returns or throws.
      // A non-numeric port throws NumberFormatException out of main.
      try (ZMessageServer server = new ZMessageServer(Integer.parseInt(args[1]), key)) {
        server.start();
      }
    } else if ((args.length == 3 || args.length == 4) && "--connect".equals(args[0])) {
      String key = args.length == 4 ? args[3] : null;
      if (key == null) {
        System.err.println("Warning: no encryption key supplied; messages will be sent in plaintext.");
      }
      runClient(args[1], Integer.parseInt(args[2]), key);
    } else {
      System.out.println("Usage:");
      System.out.println("  java -jar ZMessage.jar --install");
      System.out.println("  java -jar ZMessage.jar --listen <port> [key]");
      System.out.println("  java -jar ZMessage.jar --connect <host> <port> [key]");
      System.out.println();
      System.out.println("  Supplying the same strong key on both sides enables authenticated AES-GCM sessions.");
    }
  }

  private static void runClient(String host, int port, String key) throws IOException {
    try (ZMessage connection = ZMessage.openWriteSocket(host, port, key);
         Scanner scanner = new Scanner(System.in)) {
      System.out.println("Connected. Type messages; use /quit to exit.");
      // The reader thread ends quietly when the peer closes the connection (read returns null) or
      // when the socket is closed locally (read throws).
      Thread receiver = new Thread(() -> {
        try {
          String message;
          while ((message = connection.read()) != null) {
            System.out.println("\n< " + message);
          }
        } catch (IOException ignored) {
        }
      }, "zmessage-reader");
      // It is a daemon thread, so a read still blocked on the socket cannot keep the JVM alive
      // after the input loop ends.
      receiver.setDaemon(true);
      receiver.start();
      // The loop stops on end of input or on /quit in any letter case. Leaving the try block then
      // closes the connection, which unblocks the reader thread.
      while (scanner.hasNextLine()) {
        String message = scanner.nextLine();
        if ("/quit".equalsIgnoreCase(message)) {
          break;
        }
        connection.write(message);
      }
    }
  }
}
