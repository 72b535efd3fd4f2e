package solnotra.zmessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Represents a connection that can send and receive plain text or authenticated
 * AES-GCM encrypted messages over TCP.
 */
public class ZMessage implements Closeable{

  private final Socket socket;
  private final BufferedReader reader;
  private final BufferedWriter writer;
  /**
   * Only the handshake derives and sets encryptionKey; while it stays null every message is sent
   * and read as plain text.
   */
  private SecretKeySpec encryptionKey;
  /**
   * Each side counts its own messages from zero, and the count is bound into every ciphertext as
   * associated data, so a dropped, repeated or reordered line fails to decrypt.
   */
  private long sendSequence;
  private long receiveSequence;

  /**
   * Length limit in chars for a plaintext message; read accepts up to twice this to leave room for
   * Base64 growth and the 36-byte header.
   */
  private static final int MAX_MESSAGE_LENGTH = 4 * 1024 * 1024;
  private static final int PBKDF2_ITERATIONS = 210000;
  private static final SecureRandom RANDOM = new SecureRandom();

  ZMessage(Socket socket) throws IOException {
    this(socket, null, false);
  }

  ZMessage(Socket socket, String key) throws IOException {
    this(socket, key, false);
  }

  /**
   * With serverSide true the constructor blocks until the client finishes the handshake, and a
   * wrong key or malformed reply closes the socket and throws before the object exists.
   */
  ZMessage(Socket socket, String key, boolean serverSide) throws IOException {
    this.socket = socket;
    reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));

    if (key != null) {
      if (key.isEmpty()) {
        throw new IOException("ZMessage encryption keys cannot be empty.");
      }
      try {
        if (serverSide) {
          serverHandshake(key);
        } else {
          clientHandshake(key);
        }
      } catch (IOException e) {
        socket.close();
        throw e;
      }
    }
  }

  /**
   * Opens a plaintext socket for sending messages.
   *
   * @param hostName the name of the host to connect to
   * @param port the port on the host
   * @return an instance of ZMessage, configured to send messages
   * @throws IOException when the socket cannot be opened
   */
  public static ZMessage openWriteSocket(String hostName, int port) throws IOException {
    return new ZMessage(new Socket(hostName, port));
  }

  /**
   * Opens an authenticated AES-GCM encrypted socket for sending messages.
   *
   * @param hostName the name of the host to connect to
   * @param port the port on the host
   * @param encryptionKey the shared secret key used to encrypt messages
   * @return an instance of ZMessage, configured to send encrypted messages
   * @throws IOException when the socket cannot be opened
   */
  public static ZMessage openWriteSocket(String hostName, int port, String encryptionKey) throws IOException {
    return new ZMessage(new Socket(hostName, port), encryptionKey, false);
  }

  /**
   * Opens a plaintext socket for receiving messages.
   *
   * @param port the port to listen on
   * @return an instance of ZMessage
   * @throws IOException when the socket cannot be opened
   */
  public static ZMessage openReadSocket(int port) throws IOException {
    // The listener accepts exactly one peer and is then closed, so this method serves a single
    // connection.
    ServerSocket serverSocket = new ServerSocket(port);
    try {
      return new ZMessage(serverSocket.accept());
    } finally {
      serverSocket.close();
    }
  }

  /**
   * Opens an authenticated AES-GCM encrypted socket for receiving messages.
   *
   * @param port the port to listen on
   * @param encryptionKey the shared secret key used to decrypt messages
   * @return an instance of ZMessage
   * @throws IOException when the socket cannot be opened
   */
  public static ZMessage openReadSocket(int port, String encryptionKey) throws IOException {
    ServerSocket serverSocket = new ServerSocket(port);
    try {
      return new ZMessage(serverSocket.accept(), encryptionKey, true);
    } finally {
      serverSocket.close();
    }
  }

  /**
   * Sends a single-line message on the connected socket.
   *
   * @param message the string to send
   * @throws IOException if the socket raises an error when writing to it
   */
  public synchronized void write(String message) throws IOException {
    // Each message must fit on one line: carriage returns are dropped and newlines become spaces,
    // so "a\r\nb" is sent as "a b". A null message is sent as an empty line.
    String safe = message == null ? "" : message.replace("\r", "").replace("\n", " ");
    // Encrypted, the limit counts UTF-8 bytes, so the Base64 line stays within what read accepts.
    if (safe.length() > MAX_MESSAGE_LENGTH
        || encryptionKey != null && safe.getBytes(StandardCharsets.UTF_8).length > MAX_MESSAGE_LENGTH) {
      throw new IOException("Message exceeds the 4 MiB limit.");
    }
    // Encryption happens inside this synchronized method, so concurrent writers cannot interleave
    // lines or reuse a send sequence number.
    writer.write(encryptionKey == null ? safe : encrypt(safe));
    writer.newLine();
    writer.flush();
  }

  /**
   * Reads the next message that has been sent to this socket.
   *
   * @return A string that contains the information that was sent via the connected socket
   * @throws IOException If there is an error raised by the socket when reading from it
   */
  public String read() throws IOException {
    String line = readLine(MAX_MESSAGE_LENGTH * 2);
    if (line != null && line.length() > MAX_MESSAGE_LENGTH * 2) {
      throw new IOException("Encoded message exceeds the maximum size.");
    }
    // A null line means the peer closed the stream, and it is returned without decrypting.
    return encryptionKey == null || line == null ? line : decrypt(line);
  }

  private static byte[] hmac(String key, byte[] data) throws IOException {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return mac.doFinal(data);
    } catch (GeneralSecurityException e) {
      throw new IOException("Could not authenticate ZMessage session.", e);
    }
  }

  private static SecretKeySpec deriveKey(String password, byte[] salt) throws IOException {
    try {
      // Produces 256 bits, so the key is AES-256; both sides must use the same iteration count and
      // salt to get the same key.
      PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, 256);
      byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
      spec.clearPassword();
      return new SecretKeySpec(raw, "AES");
    } catch (GeneralSecurityException e) {
      throw new IOException("Could not derive the ZMessage session key.", e);
    }
  }

  /**
   * Concatenates arrays in order, for example 5-byte "ZMSG2" plus 32, 16 and 32 bytes gives 85
   * bytes.
   */
  private static byte[] join(byte[]... values) {
    int length = 0;
    for (byte[] value : values) {
      length += value.length;
    }
    byte[] joined = new byte[length];
    int offset = 0;
    for (byte[] value : values) {
      System.arraycopy(value, 0, joined, offset, value.length);
      offset += value.length;
    }
    return joined;
  }

  private void writeHandshake(String value) throws IOException {
    if (value.length() > MAX_MESSAGE_LENGTH) {
      throw new IOException("Invalid ZMessage handshake.");
    }
    writer.write(value);
    writer.newLine();
    writer.flush();
  }

  /**
   * Reads a line as readLine does, but stops after limit + 1 chars, so that an oversized line is
   * refused by the caller's length check without being buffered whole.
   */
  private String readLine(int limit) throws IOException {
    StringBuilder line = new StringBuilder();
    int c = 0;
    while (line.length() <= limit && (c = reader.read()) != -1 && c != '\n') {
      if (c == '\r') {
        reader.mark(1);
        if (reader.read() != '\n') {
          reader.reset();
        }
        return line.toString();
      }
      line.append((char) c);
    }
    return c == -1 && line.length() == 0 ? null : line.toString();
  }

  private String readHandshake() throws IOException {
    String value = readLine(MAX_MESSAGE_LENGTH);
    if (value == null || value.length() > MAX_MESSAGE_LENGTH) {
      throw new IOException("Incomplete or oversized ZMessage handshake.");
    }
    return value;
  }

  /**
   * The client sends its nonce, checks the server's proof before sending its own, and derives the
   * key only once the server has proven it knows the password.
   */
  private void clientHandshake(String password) throws IOException {
    byte[] clientNonce = new byte[32];
    RANDOM.nextBytes(clientNonce);
    writeHandshake("ZMSG1 " + Base64.getEncoder().encodeToString(clientNonce));
    String[] hello = readHandshake().split(" ", -1);
    if (hello.length != 4 || !"ZMSG2".equals(hello[0])) {
      throw new IOException("Invalid ZMessage server handshake.");
    }
    byte[] salt = decodeHandshake(hello[1]);
    byte[] serverNonce = decodeHandshake(hello[2]);
    byte[] serverProof = decodeHandshake(hello[3]);
    // This must join the same fields in the same order as serverHandshake, or the proofs never
    // match.
    byte[] serverTranscript = join("ZMSG2".getBytes(StandardCharsets.US_ASCII), clientNonce, salt, serverNonce);
    byte[] expectedServerProof = hmac(password, serverTranscript);
    // Constant-time comparison so that timing does not reveal how many leading bytes matched.
    if (!MessageDigest.isEqual(serverProof, expectedServerProof)) {
      throw new IOException("ZMessage server authentication failed.");
    }
    // The "ZMSG3" label keeps the client proof distinct from the server proof even though both
    // cover the same nonces and salt.
    byte[] clientProof = hmac(password, join("ZMSG3".getBytes(StandardCharsets.US_ASCII), clientNonce, salt, serverNonce));
    writeHandshake("ZMSG3 " + Base64.getEncoder().encodeToString(clientProof));
    encryptionKey = deriveKey(password, salt);
  }

  private void serverHandshake(String password) throws IOException {
    String[] hello = readHandshake().split(" ", -1);
    if (hello.length != 2 || !"ZMSG1".equals(hello[0])) {
      throw new IOException("Invalid ZMessage client handshake.");
    }
    byte[] clientNonce = decodeHandshake(hello[1]);
    // A fresh salt per connection gives each session a different AES key from the same password.
    byte[] salt = new byte[16];
    byte[] serverNonce = new byte[32];
    RANDOM.nextBytes(salt);
    RANDOM.nextBytes(serverNonce);
    byte[] transcript = join("ZMSG2".getBytes(StandardCharsets.US_ASCII), clientNonce, salt, serverNonce);
    writeHandshake("ZMSG2 " + Base64.getEncoder().encodeToString(salt) + " " +
            Base64.getEncoder().encodeToString(serverNonce) + " " +
            Base64.getEncoder().encodeToString(hmac(password, transcript)));

    String[] reply = readHandshake().split(" ", -1);
    if (reply.length != 2 || !"ZMSG3".equals(reply[0])) {
      throw new IOException("Invalid ZMessage client proof.");
    }
    byte[] clientProof = decodeHandshake(reply[1]);
    // Both nonces are covered, so a proof recorded from an earlier session does not verify here.
    byte[] expected = hmac(password, join("ZMSG3".getBytes(StandardCharsets.US_ASCII), clientNonce, salt, serverNonce));
    if (!MessageDigest.isEqual(clientProof, expected)) {
      throw new IOException("ZMessage client authentication failed.");
    }
    // The server derives the key only after the client proof checks out.
    encryptionKey = deriveKey(password, salt);
  }

  private static byte[] decodeHandshake(String value) throws IOException {
    try {
      return Base64.getDecoder().decode(value);
    } catch (IllegalArgumentException e) {
      throw new IOException("Invalid ZMessage handshake encoding.", e);
    }
  }

  private String encrypt(String plainText) throws IOException {
    try {
      // GCM needs a unique nonce for each key; a random 12-byte nonce is drawn for every message.
      byte[] nonce = new byte[12];
      new SecureRandom().nextBytes(nonce);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, new GCMParameterSpec(128, nonce));
      // Wire layout before Base64: 8-byte big-endian sequence, 12-byte nonce, then ciphertext with
      // a 16-byte tag appended.
      byte[] sequence = ByteBuffer.allocate(8).putLong(sendSequence).array();
      cipher.updateAAD(sequence);
      byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
      byte[] encoded = new byte[sequence.length + nonce.length + encrypted.length];
      System.arraycopy(sequence, 0, encoded, 0, sequence.length);
      System.arraycopy(nonce, 0, encoded, sequence.length, nonce.length);
      System.arraycopy(encrypted, 0, encoded, sequence.length + nonce.length, encrypted.length);
      // The counter advances only after encryption succeeds, so a failed encrypt does not skip a
      // number.
      sendSequence++;
      return Base64.getEncoder().encodeToString(encoded);
    } catch (GeneralSecurityException e) {
      throw new IOException("Could not encrypt message.", e);
    }
  }

  private String decrypt(String encoded) throws IOException {
    try {
      byte[] data = Base64.getDecoder().decode(encoded);
      // 36 bytes is the smallest valid frame: the header plus the tag, with empty plaintext.
      if (data.length < 8 + 12 + 16) {
        throw new IOException("Invalid encrypted ZMessage.");
      }
      long sequence = ByteBuffer.wrap(data, 0, 8).getLong();
      // The sequence is checked before decrypting and also authenticated as associated data, so
      // changing it in transit makes the tag fail.
      if (sequence != receiveSequence) {
        throw new IOException("ZMessage replay or ordering violation.");
      }
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, encryptionKey, new GCMParameterSpec(128, data, 8, 12));
      cipher.updateAAD(data, 0, 8);
      String plainText = new String(cipher.doFinal(data, 20, data.length - 20), StandardCharsets.UTF_8);
      // Advanced only after the tag verifies, so a rejected frame leaves the expected number
      // unchanged.
      receiveSequence++;
      return plainText;
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new IOException("Invalid encryption key or message.", e);
    }
  }
  
  public boolean isOpen() {
    return !socket.isClosed();
  }

  @Override
  public void close() throws IOException {
    socket.close();
  }
}
