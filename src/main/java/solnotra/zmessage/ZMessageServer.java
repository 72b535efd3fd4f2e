/*
 * Relays messages between TCP clients. start accepts sockets until close is called. Each socket
 * gets a daemon thread that runs the server-side handshake, adds the connection to the shared
 * clients set, and forwards every line it reads to the other open clients. close clears running
 * before closing the listening socket, which lets the accept loop tell a shutdown from a real
 * error.
 */
package solnotra.zmessage;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accepts clients and relays each message received from one client
 * to all other connected clients.
 */
public class ZMessageServer implements AutoCloseable {

  private final ServerSocket serverSocket;
  private final Set<ZMessage> clients = ConcurrentHashMap.newKeySet();
  private final String encryptionKey;
  /**
   * volatile, because close runs on a different thread from the accept loop, which must see the
   * change.
   */
  private volatile boolean running;

  public ZMessageServer(int port) throws IOException {
    this(port, null);
  }

  public ZMessageServer(int port, String encryptionKey) throws IOException {
    serverSocket = new ServerSocket(port);
    this.encryptionKey = encryptionKey;
  }

  /**
   * Accepts clients until the server socket is closed.
   *
   * @throws IOException if the server socket cannot accept clients
   */
  public void start() throws IOException {
    running = true;
    System.out.println("ZMessage listening on port " + serverSocket.getLocalPort());
    while (running) {
      try {
        Socket socket = serverSocket.accept();
        // With a key, the handshake blocks in the ZMessage constructor, so it runs on the new
        // thread and a slow client cannot stall accept.
        Thread thread = new Thread(() -> connect(socket), "zmessage-client");
        thread.setDaemon(true);
        thread.start();
      } catch (IOException e) {
        // Closing the socket makes accept throw. After close, running is already false, so the
        // exception is swallowed and the loop ends.
        if (running) {
          throw e;
        }
      }
    }
  }

  private void connect(Socket socket) {
    ZMessage client;
    try {
      client = new ZMessage(socket, encryptionKey, true);
    } catch (IOException e) {
      // This also closes the socket when the failure happens before the handshake's own cleanup
      // runs.
      try {
        socket.close();
      } catch (IOException ignoredClose) {
      }
      return;
    }
    clients.add(client);
    receive(client);
  }

  private void receive(ZMessage client) {
    try (ZMessage ignored = client) {
      String message;
      while ((message = client.read()) != null) {
        System.out.println("Message: " + message);
        for (ZMessage other : clients) {
          if (other != client && other.isOpen()) {
            try {
              // write is synchronized, so relays from several client threads cannot interleave
              // within one recipient's line. A failed recipient is skipped.
              other.write(message);
            } catch (IOException ignoredWrite) {
            }
          }
        }
      }
    } catch (IOException ignoredClientClosed) {
    } finally {
      // Removal is in finally, so a client that fails or disconnects is never relayed to again.
      clients.remove(client);
    }
  }

  @Override
  public void close() throws IOException {
    running = false;
    serverSocket.close();
    // The concurrent key set allows this iteration while client threads remove themselves.
    for (ZMessage client : clients) {
      client.close();
    }
    clients.clear();
  }
}
