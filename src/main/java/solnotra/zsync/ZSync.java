package solnotra.zsync;

import solnotra.zsync.SynchronisationResult.Action;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * One-way folder synchronisation: makes a destination folder match a source folder.
 */
public final class ZSync {

    private ZSync() {
    }

    /**
     * Creates missing folders, copies new files, updates changed ones and skips the rest; with
     * delete extra it also deletes what the source lacks. Excluded paths are neither copied nor
     * deleted. A path that fails is recorded as a failure and the run goes on with the next one.
     */
    public static SynchronisationResult synchronise(Path source, Path destination, SynchronisationOptions options) throws IOException {
        // The source is checked before the destination is created, so a bad source leaves the
        // destination untouched.
        if (!Files.isDirectory(source)) {
            throw new IllegalArgumentException("Source is not a folder: " + source);
        }
        List<PathMatcher> exclusions = new ArrayList<>();
        for (String pattern : options.getExclusions()) {
            // An invalid glob throws here, before any action is taken or recorded.
            exclusions.add(FileSystems.getDefault().getPathMatcher("glob:" + pattern));
        }
        SynchronisationResult result = new SynchronisationResult();
        // The destination root is recorded under the path ".". In a dry run it is not created, so
        // later steps must allow for a destination that does not exist.
        if (!Files.isDirectory(destination)) {
            act(result, options, Action.Type.CREATE, ".", null);
            if (!options.isDryRun()) {
                // Any failure here is thrown to the caller rather than recorded, because there is
                // nowhere to synchronise into.
                Files.createDirectories(destination);
            }
        }
        // Starting from an empty relative path makes each path the bare name at the top level, for
        // example "a", and "a/b" one level down.
        synchroniseFolder(source, destination, Path.of(""), options, exclusions, result);
        return result;
    }

    private static void synchroniseFolder(Path source, Path destination, Path relative, SynchronisationOptions options,
                                          List<PathMatcher> exclusions, SynchronisationResult result) throws IOException {
        // Kept so that delete extra can tell which destination names the source lacks.
        Set<String> names = list(source);
        for (String name : names) {
            Path path = relative.resolve(name);
            // An excluded name stays in names, so its counterpart in the destination is not
            // deleted either. An excluded folder skips its whole subtree.
            if (excluded(path, exclusions)) {
                continue;
            }
            Path from = source.resolve(name);
            Path to = destination.resolve(name);
            try {
                // isDirectory follows links, so a link to a folder is synchronised as a folder.
                // Entries that are neither folders nor regular files get no action at all.
                if (Files.isDirectory(from)) {
                    if (!Files.isDirectory(to)) {
                        act(result, options, Action.Type.CREATE, path.toString(), null);
                        if (!options.isDryRun()) {
                            Files.createDirectory(to);
                        }
                    }
                    // Recursion goes on in a dry run too, so the files inside a folder that would
                    // be created are reported as copies.
                    synchroniseFolder(from, to, path, options, exclusions, result);
                } else if (Files.isRegularFile(from)) {
                    synchroniseFile(from, to, path.toString(), options, result);
                }
            } catch (IOException exception) {
                act(result, options, Action.Type.FAILURE, path.toString(), exception.toString());
            }
        }
        // Deletion comes after all copies in this folder. In a dry run the destination may not
        // exist, so it is checked first.
        if (options.isDeleteExtra() && Files.isDirectory(destination)) {
            for (String name : list(destination)) {
                Path path = relative.resolve(name);
                if (!names.contains(name) && !excluded(path, exclusions)) {
                    try {
                        delete(destination.resolve(name), path, options, result);
                    } catch (IOException exception) {
                        act(result, options, Action.Type.FAILURE, path.toString(), exception.toString());
                    }
                }
            }
        }
    }

    /**
     * A file is new when the destination holds no file by its name, and changed when the sizes
     * differ or, with verify hashes, the contents' hashes differ, else when the last-modified
     * times differ to the millisecond (copies keep the source's time, at the precision the file
     * system stores, so the next run skips them).
     */
    private static void synchroniseFile(Path from, Path to, String path, SynchronisationOptions options,
                                        SynchronisationResult result) throws IOException {
        // Sizes are compared first, so files of different lengths are never read for hashing. With
        // verify hashes, times are not compared. toMillis drops sub-millisecond digits, so 1000.4
        // ms and 1000.9 ms count as equal.
        Action.Type type;
        // Anything at the destination that is not a regular file counts as absent.
        if (!Files.isRegularFile(to)) {
            type = Action.Type.COPY;
        } else if (Files.size(from) != Files.size(to) || (options.isVerifyHashes()
                ? !MessageDigest.isEqual(hash(from), hash(to))
                : Files.getLastModifiedTime(from).toMillis() != Files.getLastModifiedTime(to).toMillis())) {
            type = Action.Type.UPDATE;
        } else {
            result.skip();
            return;
        }
        if (!options.isDryRun()) {
            // COPY_ATTRIBUTES carries the last-modified time over, which lets the next run skip
            // the file.
            Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
        // Bytes are counted in a dry run as well, giving the amount that would be copied.
        result.addBytes(Files.size(from));
        // Recorded only after the copy succeeds. A failed copy leaves just the caller's failure
        // action.
        act(result, options, type, path, null);
    }

    /**
     * Deletes a file, or a folder after everything in it, recording each path deleted.
     */
    private static void delete(Path target, Path path, SynchronisationOptions options, SynchronisationResult result) throws IOException {
        // NOFOLLOW_LINKS means a link to a folder is deleted as a link, and its target's contents
        // are left alone. Children go first because a folder must be empty before it can be
        // deleted.
        if (Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
            for (String name : list(target)) {
                delete(target.resolve(name), path.resolve(name), options, result);
            }
        }
        if (!options.isDryRun()) {
            Files.delete(target);
        }
        // Recorded after the delete, so a folder appears after its children. If a child fails, the
        // children already removed stay recorded.
        act(result, options, Action.Type.DELETE, path.toString(), null);
    }

    private static void act(SynchronisationResult result, SynchronisationOptions options, Action.Type type, String path, String detail) {
        Action action = new Action(type, path, options.isDryRun(), detail);
        result.add(action);
        if (options.isVerbose()) {
            System.out.println(action.getMessage());
        }
    }

    private static boolean excluded(Path path, List<PathMatcher> exclusions) {
        for (PathMatcher exclusion : exclusions) {
            // Matching both the relative path and the bare name lets "*.tmp" exclude at any depth.
            // "build/out" matches only that one path.
            if (exclusion.matches(path) || exclusion.matches(path.getFileName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The names in a folder, sorted so every run takes its actions in the same order.
     */
    private static Set<String> list(Path folder) throws IOException {
        // Names are sorted case-sensitively by character code, so "B" comes before "a".
        Set<String> names = new TreeSet<>();
        // The stream is closed so the directory handle is released. It lists one level only.
        try (Stream<Path> entries = Files.list(folder)) {
            entries.forEach(entry -> names.add(entry.getFileName().toString()));
        }
        return names;
    }

    private static byte[] hash(Path file) throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The file is streamed in 64 KiB pieces, so large files are never held in memory
            // whole.
            byte[] buffer = new byte[65536];
            for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                digest.update(buffer, 0, read);
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(exception);
        }
    }
}
