/*
 * Checks the Stream script object against a file and against a small HTTP server, along with the
 * ByteStream that its read gives back. A Stream keeps a position between calls: read, skip and
 * write_to_file move it, has_next tells whether bytes remain, and opening again starts over at
 * zero. The last test covers opening a missing file and the errors a script sees for bad read
 * sizes or a closed stream.
 */
package solnotra.zpe.core.objects;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.Scripts;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Stream and the ByteStream its reads give, through YASS scripts.
 */
class StreamObjectTest {

    @TempDir
    Path dir;

    @Test
    void readsFileIntoByteStreamAndCopiesTheRest() throws Exception {
        Path source = Files.writeString(dir.resolve("source.txt"), "hello world");
        // read(5) takes "hello", so get(1) is 101, the byte for 'e'. skip(1) passes the space and
        // leaves the position at 6. write_to_file then copies the 5 bytes of "world" and ends at
        // 11, the length.
        String output = Scripts.run("""
                $s = new Stream()
                print($s->open("%1$s/source.txt"))
                $b = $s->read(5)
                print($b->print_list() & " " & $b->length() & " " & $b->get(1))
                print($s->has_next() & " " & $s->skip(1) & " " & $s->position())
                print($s->write_to_file("%1$s/rest.txt") & " " & $s->position() & " " & $s->has_next())
                print($s->length() & " " & $s->content_type() & " " & $s->source())
                print($s->close() & " " & $s->is_open())
                print($s->open("%1$s/source.txt") & " " & $s->skip(100) & " " & $s->position() & " " & $s->has_next())
                """.formatted(dir));
        // content_type is text/plain for a .txt file, and source is the path given to open. After
        // reopening, skip(100) moves only as far as the 11 bytes there are.
        assertEquals("true\n[104, 101, 108, 108, 111] 5 101\ntrue 1 6\n5 11 false\n11 text/plain "
                + source + "\ntrue false\ntrue 11 11 false\n", output);
        assertEquals("world", Files.readString(dir.resolve("rest.txt")));
    }

    @Test
    void readsWebSourceServedOnLoopback() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address; the url built below
        // reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/data", exchange -> {
            byte[] body = "abcdef".getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().set("Content-Type", "text/csv");
            // The body length is sent up front, and the stream reports it through length(), which
            // is 6 here.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
            // No context serves /missing, so the server answers with an error status, open gives
            // false, and the stream is left closed.
            String output = Scripts.run("""
                    $s = new Stream()
                    print($s->open("%1$s/data") & " " & $s->length() & " " & $s->content_type() & " " & $s->source())
                    print($s->read(3)->print_list() & " " & $s->has_next())
                    print($s->open("%1$s/missing") & " " & $s->is_open())
                    """.formatted(url));
            // The Content-Type set on the server comes back from content_type.
            assertEquals("true 6 text/csv " + url + "/data\n[97, 98, 99] true\nfalse false\n", output);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void missingFileDoesNotOpenAndBadReadsAreScriptErrors() throws Exception {
        Files.writeString(dir.resolve("source.txt"), "abc");
        // 16777217 is one past the largest allowed size, 16777216 (2^24), and 0 is one below the
        // smallest. After close, even a valid size fails because no stream is open.
        String output = Scripts.run("""
                function attempt($s, $size)
                  try
                    print($s->read($size))
                  catch ($e)
                    print($e)
                  end try
                end function
                $s = new Stream()
                print($s->open("%1$s/missing.bin") & " " & $s->has_next() & " " & $s->length())
                $s->open("%1$s/source.txt")
                attempt($s, 0)
                attempt($s, 16777217)
                $s->close()
                attempt($s, 1)
                """.formatted(dir));
        // A failed open gives -1 for length, and each read error reaches the script as its
        // message.
        assertEquals("false false -1\n"
                + "Stream read size must be between 1 and 16777216 bytes.\n".repeat(2)
                + "The stream is not open.\n", output);
    }
}
