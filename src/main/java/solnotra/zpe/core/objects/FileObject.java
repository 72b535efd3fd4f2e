/*
 * Wraps either a filesystem path or an in-memory byte buffer in one scripting-level object, and
 * exposes its operations as native command objects registered once in a static table. The
 * `_construct` command picks the mode: a ByteStreamObject argument binds a copy of its bytes
 * through setBytes, and any other value becomes a path through setPath. The two setters clear each
 * other's field, so at most one mode is active at a time. Each command casts its parent to
 * FileObject; exists, is_file, is_directory, size, read, read_lines, write, append, list and copy
 * branch on isInMemory, while the rest act on the path alone. Most I/O failures come back as
 * false, -1 or an empty list, but read and read_lines throw ZPERuntimeException instead.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Native filesystem manipulation behind the {@code File} class. The
 * constructor takes a single parameter, either a path string or a byte
 * stream. Text is read and written as UTF-8.
 */
public class FileObject extends ZPEStructure {
    private static final long serialVersionUID = 1L;
    /**
     * Path text as given to setPath. Every path-based command parses it through filePath, so a
     * relative value is resolved against the process working directory when the filesystem is
     * touched.
     */
    private String path = "";
    /**
     * Non-null exactly when the object wraps a buffer, and isInMemory tests this field alone. The
     * write helper replaces this array with a new one rather than changing it in place.
     */
    private byte[] inMemoryBytes;

    /**
     * The object starts in path mode with the initial path value until `_construct` binds it to a
     * path or a buffer.
     */
    public FileObject(ZPERuntimeEnvironment interpreter, ZPEPropertyWrapper parent) {
        super(interpreter, parent, "File");
    }

    /**
     * Built once for the class and shared by every FileObject through getStaticNativeMethods. The
     * command classes hold no fields, so a single instance of each can serve all objects.
     */
    private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(
            new ConstructCommand(), new ExistsCommand(), new IsFileCommand(), new IsDirectoryCommand(),
            new SizeCommand(), new NameCommand(), new PathCommand(), new ParentCommand(),
            new ReadCommand(), new ReadLinesCommand(), new WriteCommand(), new AppendCommand(),
            new ListCommand(), new DeleteCommand(), new CopyCommand(), new MoveCommand(),
            new MakeDirectoriesCommand(), new TouchCommand(), new OpenReaderCommand());

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
        return STATIC_NATIVE_METHODS;
    }

    /**
     * Parses path again on every call, so commands always see the latest setPath value. Path.of
     * throws the unchecked InvalidPathException for strings the platform rejects, and the catch
     * blocks below handle only IOException.
     */
    private Path filePath() {
        return Path.of(path);
    }

    /** Binds this instance to an on-disk path. */
    public void setPath(String path) {
        // Clearing the buffer first is what switches the object into path mode. A null path is
        // stored as an empty string, so filePath never receives null.
        this.inMemoryBytes = null;
        this.path = path == null ? "" : path;
    }

    /** Binds this instance to a copy of the given in-memory bytes. */
    public void setBytes(byte[] bytes) {
        this.path = "";
        // Cloning gives this object its own array, so later changes to the caller's array do not
        // show here. A null argument becomes a zero-length buffer, which still counts as in memory
        // because the field is non-null.
        this.inMemoryBytes = bytes == null ? new byte[0] : bytes.clone();
    }

    private boolean isInMemory() {
        return inMemoryBytes != null;
    }

    /**
     * Shared by the write and append commands, with the flag choosing between replacing the
     * contents and adding after them. Buffers are handled entirely in memory. For a path, missing
     * parent directories are created first, so writing to a new nested path works.
     */
    private static ZPEType write(FileObject file, String contents, boolean append) {
        if (file.inMemoryBytes != null) {
            byte[] incoming = contents.getBytes(StandardCharsets.UTF_8);
            if (!append) {
                file.inMemoryBytes = incoming;
            } else {
                // Joins the old and new bytes into one fresh array. For example, a 3-byte buffer
                // with "hé" appended (3 bytes in UTF-8) gives a 6-byte array, with the old bytes
                // at 0..2 and the new ones at 3..5.
                byte[] combined = new byte[file.inMemoryBytes.length + incoming.length];
                System.arraycopy(file.inMemoryBytes, 0, combined, 0, file.inMemoryBytes.length);
                System.arraycopy(incoming, 0, combined, file.inMemoryBytes.length, incoming.length);
                file.inMemoryBytes = combined;
            }
            return ZPEBoolean.TRUE();
        }
        try {
            // getParent is null for a one-element relative path such as a bare file name; in that
            // case there is no directory to create.
            if (file.filePath().getParent() != null) {
                Files.createDirectories(file.filePath().getParent());
            }
            if (append) {
                // CREATE together with APPEND makes the file when it is absent and otherwise adds
                // to its end.
                Files.writeString(file.filePath(), contents, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } else {
                // With no options, writeString creates the file or truncates an existing one
                // before writing.
                Files.writeString(file.filePath(), contents, StandardCharsets.UTF_8);
            }
            return ZPEBoolean.TRUE();
        } catch (IOException e) {
            // Any I/O failure, including a failed directory creation, is reported to the script as
            // false rather than thrown.
            return ZPEBoolean.FALSE();
        }
    }

    /**
     * Binds the new object to a buffer or a path, depending on the runtime type of its single
     * argument, then returns the object itself as the constructed value.
     */
    private static final class ConstructCommand implements ZPEObjectNativeMethod {
        @Override
        public String getName() {
            return "_construct";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"path"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{125};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"mixed"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            FileObject file = (FileObject) parent;
            ZPEType source = parameters.get("path");
            // ByteStreamObject is tested first. Any other value, including a number, is turned
            // into a path through its toString.
            if (source instanceof ByteStreamObject) {
                // setBytes clones whatever get returns, so this object and the stream never share
                // one array.
                file.setBytes(((ByteStreamObject) source).get());
            } else {
                file.setPath(source.toString());
            }
            return file;
        }

        @Override
        public int getRequiredPermissionLevel() {
            // Every command in this class asks for this same permission level.
            return 4;
        }
    }

    private static final class ExistsCommand implements ZPEObjectNativeMethod {
        @Override
        public String getName() {
            return "exists";
        }

        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            FileObject file = (FileObject) parent;
            // A buffer always exists. For a path, Files.exists follows symbolic links and returns
            // false both when the file is absent and when its existence cannot be determined.
            return new ZPEBoolean(file.isInMemory() || Files.exists(file.filePath()));
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }
    }

    private static final class IsFileCommand implements ZPEObjectNativeMethod {
        @Override
        public String getName() {
            return "is_file";
        }

        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            FileObject file = (FileObject) parent;
            // Like exists, this treats a buffer as a regular file. As a result, is_file and
            // is_directory never both report true for the same object.
            return new ZPEBoolean(file.isInMemory() || Files.isRegularFile(file.filePath()));
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }
    }

    private static final class IsDirectoryCommand implements ZPEObjectNativeMethod {
        @Override
        public String getName() {
            return "is_directory";
        }

        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            // A buffer is never a directory. The && short-circuits, so a buffer causes no
            // filesystem lookup.
            return new ZPEBoolean(!((FileObject) parent).isInMemory()
                    && Files.isDirectory(((FileObject) parent).filePath()));
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }
    }

    private static final class SizeCommand implements ZPEObjectNativeMethod {
        @Override
        public String getName() {
            return "size";
        }

        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{120};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            try {
                FileObject file = (FileObject) parent;
                // A buffer's size is its byte count, not its character count; for example, a
                // buffer written with "hé" reports 3. For a path, a missing or unreadable file
                // yields -1 instead of an error.
                return new ZPENumber(file.isInMemory()
                        ? file.inMemoryBytes.length
                        : Files.size(file.filePath()));
            } catch (IOException e) {
                return new ZPENumber(-1);
            }
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }
    }

    private static final class NameCommand implements ZPEObjectNativeMethod {
        @Override
        public String getName() {
            return "name";
        }

        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{119};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            // getFileName returns the last path element. It returns null for a root path, which is
            // mapped to an empty string.
            Path name = ((FileObject) parent).filePath().getFileName();
            return name == null ? new ZPEString("") : new ZPEString(name.toString());
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }
    }

    private static final class PathCommand implements ZPEObjectNativeMethod {
        @Override
        public String getName() {
            return "path";
        }

        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{119};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            // toAbsolutePath resolves a relative path against the working directory and needs no
            // existing file, so the result is built from the path text alone.
            return new ZPEString(((FileObject) parent).filePath().toAbsolutePath().toString());
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }
    }

    private static final class ParentCommand implements ZPEObjectNativeMethod {
        @Override
        public String getName() {
            return "parent";
        }

        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{119};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            // The parent is taken after making the path absolute, so a bare file name still
            // reports the working directory. Only a root path has no parent, and it gives an empty
            // string.
            Path value = ((FileObject) parent).filePath().toAbsolutePath().getParent();
            return value == null ? new ZPEString("") : new ZPEString(value.toString());
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }
    }

    private static final class ReadCommand implements ZPEObjectNativeMethod {
        @Override
        public String getName() {
            return "read";
        }

        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{119};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            try {
                FileObject file = (FileObject) parent;
                // A buffer is decoded as UTF-8, and new String replaces malformed bytes instead of
                // failing. Files.readString throws MalformedInputException, an IOException, on
                // invalid UTF-8 on disk, and the catch below turns that into a script error.
                return new ZPEString(file.isInMemory()
                        ? new String(file.inMemoryBytes, StandardCharsets.UTF_8)
                        : Files.readString(file.filePath(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Unlike the write-side commands, read failures reach the script as a thrown
                // runtime exception instead of a returned value.
                throw new ZPERuntimeException("Could not read file: " + e.getMessage());
            }
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }
    }

    private static final class ReadLinesCommand implements ZPEObjectNativeMethod {
        @Override
        public String getName() {
            return "read_lines";
        }

        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{122};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            try {
                FileObject file = (FileObject) parent;
                ZPEList lines = new ZPEList();
                // Both branches split on \n, \r or \r\n and drop the terminators. A trailing
                // newline adds no empty last element, so "a\nb\n" gives two lines. The toList
                // result cannot be modified, but it is only iterated here.
                List<String> source = file.isInMemory()
                        ? new String(file.inMemoryBytes, StandardCharsets.UTF_8).lines().toList()
                        : Files.readAllLines(file.filePath(), StandardCharsets.UTF_8);
                for (String line : source) {
                    lines.add(new ZPEString(line));
                }
                return lines;
            } catch (IOException e) {
                throw new ZPERuntimeException("Could not read file: " + e.getMessage());
            }
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }
    }

    private static final class WriteCommand implements ZPEObjectNativeMethod {
        @Override
        public String getName() {
            return "write";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"contents"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            // The argument is converted with toString and passed to the shared helper in replace
            // mode, so existing contents, on disk or in the buffer, are discarded.
            return FileObject.write((FileObject) parent, parameters.get("contents").toString(), false);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }
    }

    private static final class AppendCommand implements ZPEObjectNativeMethod {
        @Override
        public String getName() {
            return "append";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"contents"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            // Uses the shared helper in append mode. A buffer grows by the encoded bytes, and a
            // file on disk is created if absent.
            return FileObject.write((FileObject) parent, parameters.get("contents").toString(), true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }
    }

    private static final class ListCommand implements ZPEObjectNativeMethod {
        @Override
        public String getName() {
            return "list";
        }

        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{122};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            try {
                ZPEList result = new ZPEList();
                // An in-memory file is no directory, so it lists nothing.
                if (((FileObject) parent).isInMemory()) {
                    return result;
                }
                // Files.list is not recursive and keeps a directory handle open, so
                // try-with-resources closes it. Each entry is the listed path joined with the
                // child's name, so a relative directory gives relative entries.
                try (Stream<Path> paths = Files.list(((FileObject) parent).filePath())) {
                    paths.forEach(path -> result.add(new ZPEString(path.toString())));
                }
                return result;
            } catch (IOException e) {
                // A missing path and a path that is not a directory both end here, and both yield
                // an empty list, the same result as an empty directory.
                return new ZPEList();
            }
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }
    }

    private static final class DeleteCommand implements ZPEObjectNativeMethod {
        @Override
        public String getName() {
            return "delete";
        }

        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            try {
                // deleteIfExists returns false when nothing was there. A non-empty directory
                // throws DirectoryNotEmptyException, which is reported as false.
                return new ZPEBoolean(Files.deleteIfExists(((FileObject) parent).filePath()));
            } catch (IOException e) {
                return ZPEBoolean.FALSE();
            }
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }
    }

    private static final class CopyCommand implements ZPEObjectNativeMethod {
        @Override
        public String getName() {
            return "copy";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"destination"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            try {
                // Without REPLACE_EXISTING the copy fails, and returns false, when the destination
                // already exists. COPY_ATTRIBUTES also carries over timestamps. An in-memory file
                // writes its bytes to a new file.
                FileObject file = (FileObject) parent;
                if (file.isInMemory()) {
                    // CREATE_NEW makes the buffer case fail with an IOException, and so return
                    // false, when the destination exists. This matches the disk branch.
                    Files.write(Path.of(parameters.get("destination").toString()), file.inMemoryBytes, StandardOpenOption.CREATE_NEW);
                    return ZPEBoolean.TRUE();
                }
                // Copying a directory creates only an empty directory at the destination; its
                // contents are not copied.
                Files.copy(file.filePath(), Path.of(parameters.get("destination").toString()),
                        StandardCopyOption.COPY_ATTRIBUTES);
                return ZPEBoolean.TRUE();
            } catch (IOException e) {
                return ZPEBoolean.FALSE();
            }
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }
    }

    private static final class MoveCommand implements ZPEObjectNativeMethod {
        @Override
        public String getName() {
            return "move";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"destination"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            try {
                // Unlike copy, REPLACE_EXISTING lets a move overwrite an existing destination.
                // This object keeps its old path afterwards, so later commands still refer to the
                // former location.
                Files.move(((FileObject) parent).filePath(), Path.of(parameters.get("destination").toString()),
                        StandardCopyOption.REPLACE_EXISTING);
                return ZPEBoolean.TRUE();
            } catch (IOException e) {
                return ZPEBoolean.FALSE();
            }
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }
    }

    private static final class MakeDirectoriesCommand implements ZPEObjectNativeMethod {
        @Override
        public String getName() {
            return "make_directories";
        }

        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            try {
                // createDirectories also creates missing ancestors and succeeds when the directory
                // already exists. It fails, returning false, when a non-directory file already
                // sits at the path.
                Files.createDirectories(((FileObject) parent).filePath());
                return ZPEBoolean.TRUE();
            } catch (IOException e) {
                return ZPEBoolean.FALSE();
            }
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }
    }

    private static final class TouchCommand implements ZPEObjectNativeMethod {
        @Override
        public String getName() {
            return "touch";
        }

        @Override
        public String[] getParameterNames() {
            return new String[]{"time"};
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{121};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number"};
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            try {
                // The number is read as milliseconds since the epoch and truncated toward zero by
                // the long cast; for example, 1500.9 becomes 1500 ms. setLastModifiedTime does not
                // create files, so touching a missing path returns false.
                Files.setLastModifiedTime(((FileObject) parent).filePath(),
                        FileTime.fromMillis((long) ((ZPENumber) parameters.get("time")).doubleValue()));
                return ZPEBoolean.TRUE();
            } catch (IOException e) {
                return ZPEBoolean.FALSE();
            }
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }
    }

    private static final class OpenReaderCommand implements ZPEObjectNativeMethod {
        @Override
        public String getName() {
            return "open_reader";
        }

        @Override
        public String[] getParameterNames() {
            return new String[0];
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{118};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[0];
        }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
            // The reader gets this object as its parent and the raw path string. When open reports
            // failure, false is returned in place of the reader, so scripts must check the
            // result's type.
            TextFileReaderObject reader = new TextFileReaderObject(((FileObject) parent).getRuntime(), parent);
            return reader.open(((FileObject) parent).path) ? reader : ZPEBoolean.FALSE();
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }
    }
}
