/*
 * Tests a folder synchroniser in two ways: through scripts run by Scripts.run, which build a $sync
 * object over the two folders, and directly through ZSync.synchronise with a
 * SynchronisationOptions object. Each test builds a source tree and often a destination under the
 * temporary folder. It runs the sync, then checks the printed counts or the result counters, and
 * finally compares both folders through tree().
 */
package solnotra.zsync;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.core.Scripts;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZSyncTest {

    /**
     * JUnit gives each test a new empty folder here, so the source and destination of one test
     * never meet another's.
     */
    @TempDir
    Path temp;

    /**
     * Two files, one inside a subfolder. Their contents are 5 and 4 bytes, which is why a full
     * copy reports 9 copied bytes.
     */
    private Path source() throws IOException {
        Path source = temp.resolve("source");
        write(source.resolve("a.txt"), "alpha");
        write(source.resolve("sub/b.txt"), "beta");
        return source;
    }

    private static void write(Path file, String text) throws IOException {
        // Creating the parents first lets nested names such as sub/b.txt or old/deep/c.txt be
        // written in one call.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * Every path under the folder with its content ("/" for a folder).
     */
    private static Map<String, String> tree(Path folder) throws IOException {
        // Keys are paths relative to the folder, so the folder itself appears as "" mapped to "/".
        // Two trees compare equal only when names, kinds and contents all match.
        Map<String, String> tree = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(folder)) {
            // The cast turns the stream into an Iterable for the for-each loop, while
            // try-with-resources still closes the walk.
            for (Path path : (Iterable<Path>) paths::iterator) {
                tree.put(folder.relativize(path).toString(), Files.isDirectory(path) ? "/" : Files.readString(path));
            }
        }
        return tree;
    }

    private String script(Path source, Path destination, String code) throws Exception {
        // Prepends the line that builds $sync, so each script body can use $sync directly; the
        // tests compare the returned text with the lines the script prints.
        return Scripts.run("$sync = new ZSync(\"" + source + "\", \"" + destination + "\")\n" + code);
    }

    @Test
    void scriptSynchronisesTwoFolders() throws Exception {
        Path source = source();
        Path destination = temp.resolve("destination");
        String output = script(source, destination, """
                $result = $sync->synchronise()
                print ($result->preview & " " & $result->directories_created & " " & $result->copied & " " & $result->copied_bytes)
                print ($sync->synchronise()->skipped)
                """);
        // The destination does not exist yet, so two folders are created (the destination and sub)
        // and both files are copied. The second run finds both files unchanged and skips them.
        assertEquals("false 2 2 9\n2", output.trim());
        assertEquals(tree(source), tree(destination));
    }

    @Test
    void scriptPreviewChangesNothing() throws Exception {
        Path source = source();
        Path destination = temp.resolve("destination");
        write(destination.resolve("a.txt"), "old");
        Map<String, String> before = tree(destination);
        String output = script(source, destination, """
                $result = $sync->preview()
                print ($result->preview & " " & $result->directories_created & " " & $result->copied & " " & $result->updated)
                """);
        // Only sub is missing, a.txt differs and sub/b.txt is new, so the counts are 1, 1 and 1.
        // The tree check proves the preview wrote nothing.
        assertEquals("true 1 1 1", output.trim());
        assertEquals(before, tree(destination));
    }

    @Test
    void scriptChangesListsEachAction() throws Exception {
        Path destination = temp.resolve("destination");
        write(destination.resolve("a.txt"), "old");
        String output = script(source(), destination, """
                for each ($sync->changes() as $change)
                  print ($change["type"] & " " & $change["path"] & " " & $change["message"])
                end for
                """);
        assertEquals("update a.txt Would update a.txt\ncreate sub Would create folder sub\ncopy sub/b.txt Would copy sub/b.txt",
                output.trim());
        // Every message says "Would", and sub is still absent, so changes() lists actions without
        // applying them.
        assertFalse(Files.exists(destination.resolve("sub")));
    }

    @Test
    void scriptOptionsApplyToEveryRun() throws Exception {
        Path source = source();
        write(source.resolve("skip.tmp"), "temporary");
        Path destination = temp.resolve("destination");
        write(destination.resolve("extra/c.txt"), "gamma");
        String output = script(source, destination, """
                $sync->options(["delete": true, "exclude": "*.tmp"])
                print ($sync->preview()->deleted)
                print ($sync->synchronise()->deleted)
                """);
        // The two deletions are extra/c.txt and the extra folder. The same count from the preview
        // and the real run shows that options() stays in force for both. skip.tmp is removed from
        // the source only so that the excluded file does not spoil the tree comparison.
        assertEquals("2\n2", output.trim());
        source.resolve("skip.tmp").toFile().delete();
        assertEquals(tree(source), tree(destination));
    }

    @Test
    void updatesBySizeAndTimeOrByHash() throws Exception {
        Path source = temp.resolve("source");
        Path destination = temp.resolve("destination");
        // Both sides share this time, so only the "time" case differs in timestamp.
        FileTime time = FileTime.fromMillis(1_000_000_000_000L);
        for (String name : new String[]{"same", "size", "time", "content"}) {
            write(source.resolve(name), "abc");
            // The four cases are: "same" identical, "size" a longer destination, "time" same bytes
            // but an older destination, and "content" same length and time with different bytes.
            write(destination.resolve(name), name.equals("size") ? "abcd" : name.equals("content") ? "xyz" : "abc");
            Files.setLastModifiedTime(source.resolve(name), time);
            Files.setLastModifiedTime(destination.resolve(name), name.equals("time") ? FileTime.fromMillis(0) : time);
        }
        SynchronisationOptions options = new SynchronisationOptions();
        options.setDryRun(true);
        SynchronisationResult byTime = ZSync.synchronise(source, destination, options);
        // Without hashes, only size and time are compared, so "content" goes unnoticed and "same"
        // and "content" count as skipped.
        assertEquals("[size, time]", byTime.getActions().stream().map(SynchronisationResult.Action::getPath).toList().toString());
        assertEquals(2, byTime.getFilesSkipped());
        options.setVerifyHashes(true);
        SynchronisationResult byHash = ZSync.synchronise(source, destination, options);
        // With hashes, "time" has equal bytes and is left alone, while the content change is now
        // caught.
        assertEquals("[content, size]", byHash.getActions().stream().map(SynchronisationResult.Action::getPath).toList().toString());
        options.setDryRun(false);
        assertEquals(2, ZSync.synchronise(source, destination, options).getFilesUpdated());
        assertEquals(tree(source), tree(destination));
        // The updated file takes the source's modification time.
        assertEquals(time, Files.getLastModifiedTime(destination.resolve("size")));
    }

    @Test
    void deletesExtraOnlyWhenAsked() throws Exception {
        Path source = source();
        Path destination = temp.resolve("destination");
        write(destination.resolve("old/deep/c.txt"), "gamma");
        write(destination.resolve("d.txt"), "delta");
        SynchronisationOptions options = new SynchronisationOptions();
        // Default options delete nothing.
        assertEquals(0, ZSync.synchronise(source, destination, options).getFilesDeleted());
        assertTrue(Files.exists(destination.resolve("old/deep/c.txt")));
        assertTrue(Files.exists(destination.resolve("d.txt")));
        // The four deletions are old/deep/c.txt, old/deep, old and d.txt. setDeleteExtra returns
        // the options, so the call can be chained.
        assertEquals(4, ZSync.synchronise(source, destination, options.setDeleteExtra(true)).getFilesDeleted());
        assertEquals(tree(source), tree(destination));
    }

    @Test
    void exclusionsAreNeitherCopiedNorDeleted() throws Exception {
        Path source = source();
        write(source.resolve("sub/cache/c.txt"), "gamma");
        write(source.resolve("sub/d.log"), "delta");
        Path destination = temp.resolve("destination");
        write(destination.resolve("kept.log"), "kept");
        SynchronisationOptions options = new SynchronisationOptions().setDeleteExtra(true);
        options.addExclusion("*.log");
        options.addExclusion("sub/cache");
        SynchronisationResult result = ZSync.synchronise(source, destination, options);
        // Only a.txt and sub/b.txt are copied, since sub/cache and sub/d.log are excluded.
        // kept.log matches *.log, so it survives even with deletion on.
        assertEquals(2, result.getFilesCopied());
        assertEquals(0, result.getFilesDeleted());
        assertEquals(Map.of("", "/", "a.txt", "alpha", "sub", "/", "sub/b.txt", "beta", "kept.log", "kept"), tree(destination));
    }

    @Test
    void failureIsCountedAndTheRunGoesOn() throws Exception {
        Path source = source();
        write(source.resolve("c.txt"), "gamma");
        Path destination = temp.resolve("destination");
        // A folder named a.txt stands where a file must go, so copying a.txt fails. The run
        // records one failure and still copies c.txt and sub/b.txt.
        write(destination.resolve("a.txt/blocker"), "a folder where a file must go");
        SynchronisationResult result = ZSync.synchronise(source, destination, new SynchronisationOptions());
        assertEquals(1, result.getFailures());
        assertEquals("a.txt", result.getActions().get(0).getPath());
        assertEquals(2, result.getFilesCopied());
        assertEquals("gamma", Files.readString(destination.resolve("c.txt")));
        assertEquals("beta", Files.readString(destination.resolve("sub/b.txt")));
    }
}
