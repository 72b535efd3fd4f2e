/*
 * Runs the File script object through YASS code given to Scripts.run, then checks the printed
 * lines and, with java.nio, what ended up on disk. Each test fills in its script with the JUnit
 * temporary folder through formatted, where every %1$s means the same path. The tests cover a file
 * on disk, a File built from the bytes a Stream read, and a path that does not exist.
 */
package solnotra.zpe.core.objects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.Scripts;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * File and the TextFileReader that open_reader returns, through YASS scripts.
 */
class FileObjectTest {

    /**
     * JUnit gives each test its own empty folder, which the last test relies on when it counts
     * what is left.
     */
    @TempDir
    Path dir;

    @Test
    void commandsWorkOnFilesOnDisk() throws Exception {
        String output = Scripts.run("""
                $f = new File("%1$s/notes/a.txt")
                print($f->exists())
                print($f->write("one\\ntwo") & " " & $f->append("\\nthr\u00e9e"))
                print($f->is_file() & " " & $f->is_directory() & " " & $f->size())
                print($f->name() & " " & $f->path() & " " & $f->parent())
                print($f->read_lines())
                print($f->copy("%1$s/notes/b.txt") & " " & $f->copy("%1$s/notes/b.txt"))
                $b = new File("%1$s/notes/b.txt")
                print($b->move("%1$s/notes/c.txt") & " " & $b->exists())
                $d = new File("%1$s/notes/sub/deeper")
                print($d->make_directories() & " " & $d->is_directory())
                print(list_sort(new File("%1$s/notes")->list(), true))
                print(new File("%1$s/notes/c.txt")->delete() & " " & $f->touch(86400000))
                $r = $f->open_reader()
                while ($r->has_next())
                  print($f->name() & ": " & $r->read_line())
                end while
                print($r->read_line() & " " & $r->close())
                """.formatted(dir));
        Path notes = dir.resolve("notes");
        // Size 14 counts UTF-8 bytes: "one\ntwo" is 7, and "\nthrée" is 7 because é takes two
        // bytes. The second copy gives false because b.txt already exists. $b->exists() is false
        // after the move because $b keeps its old path. list shows only direct children, so sub
        // appears but deeper does not. read_line past the last line gives undefined.
        assertEquals("""
                false
                true true
                true false 14
                a.txt %1$s/a.txt %1$s
                [one, two, thr\u00e9e]
                true false
                true false
                true true
                [%1$s/a.txt, %1$s/c.txt, %1$s/sub]
                true true
                a.txt: one
                a.txt: two
                a.txt: thr\u00e9e
                undefined true
                """.formatted(notes), output);
        // touch(86400000) sets the modified time to one day after the epoch, counted in
        // milliseconds.
        assertEquals(86400000L, Files.getLastModifiedTime(notes.resolve("a.txt")).toMillis());
        assertEquals("one\ntwo\nthr\u00e9e", Files.readString(notes.resolve("a.txt")));
    }

    @Test
    void fileMadeFromByteStreamStaysInMemory() throws Exception {
        // The source file is read into a ByteStream, and a File made from those bytes is never
        // tied to a path.
        Path source = Files.writeString(dir.resolve("source.txt"), "h\u00e9llo\nworld");
        String output = Scripts.run("""
                $s = new Stream()
                $s->open("%1$s")
                $m = new File($s->read(100))
                print($m->exists() & " " & $m->is_file() & " " & $m->is_directory() & " " & $m->size())
                print($m->read())
                print($m->write("a\\nb") & " " & $m->append("\\nc") & " " & $m->read_lines())
                print($m->append("\\n") & " " & $m->read_lines() & " " & $m->copy("%2$s/copy.txt"))
                print("[" & $m->name() & "] " & $m->open_reader())
                """.formatted(source, dir));
        // Size 12 is the UTF-8 length of "héllo\nworld". read_lines drops the empty piece after a
        // trailing newline, so appending "\n" still gives [a, b, c], yet the copy keeps that
        // newline. An in-memory file has an empty name, and open_reader gives false.
        assertEquals("true true false 12\nh\u00e9llo\nworld\ntrue true [a, b, c]\ntrue [a, b, c] true\n[] false\n", output);
        assertEquals("a\nb\nc\n", Files.readString(dir.resolve("copy.txt")));
        // write and append change only the bytes in memory, never the file the Stream read.
        assertEquals("h\u00e9llo\nworld", Files.readString(source, StandardCharsets.UTF_8));
    }

    @Test
    void commandsOnMissingFileFailWithoutChangingAnything() throws Exception {
        // On a missing path, each of these commands answers a failure value instead of throwing;
        // only read raises a script error, which try catches.
        String output = Scripts.run("""
                $f = new File("%1$s/missing.txt")
                print($f->exists() & " " & $f->size() & " " & $f->list() & " " & $f->delete())
                print($f->copy("%1$s/c.txt") & " " & $f->move("%1$s/m.txt") & " " & $f->touch(0) & " " & $f->open_reader())
                try
                  $f->read()
                catch ($e)
                  print($e)
                end try
                """.formatted(dir));
        assertEquals("false -1 [] false\nfalse false false false\nCould not read file: "
                + dir.resolve("missing.txt") + "\n", output);
        // Nothing was created: no copy, no move target, and no file from touch.
        try (var left = Files.list(dir)) {
            assertEquals(0, left.count());
        }
    }
}
