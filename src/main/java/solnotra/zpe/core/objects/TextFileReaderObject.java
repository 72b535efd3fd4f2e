package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEString;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a text file line by line; what File's open_reader returns. Text is read as UTF-8, as
 * File reads and writes it.
 */
public class TextFileReaderObject extends ZPEStructure {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a deserialized object starts with no open file.
	 */
	private transient BufferedReader reader;
	/**
	 * The line read ahead, so has_next can answer without consuming it; null at the end.
	 */
	private String nextLine;

	public TextFileReaderObject(ZPERuntimeEnvironment runtimeEnvironment, ZPEPropertyWrapper parent) {
		super(runtimeEnvironment, parent, "TextFileReader");
	}

	@Override
	protected Map<String, ZPEVariable> getStaticNativeMethods() {
		return STATIC_NATIVE_METHODS;
	}

	/**
	 * Closes any file opened before; false when the path is empty or the file cannot be read.
	 */
	public synchronized boolean open(String path) {
		// Closing first means an earlier file is never left open, even when opening the new one
		// fails.
		close();
		if (path == null || path.isEmpty()) {
			return false;
		}
		try {
			reader = Files.newBufferedReader(Path.of(path), StandardCharsets.UTF_8);
			// The first line is read ahead so has_next is right straight after opening. An empty
			// file leaves nextLine null.
			nextLine = reader.readLine();
			return true;
		} catch (IOException exception) {
			// This also drops a reader that opened but failed on its first line.
			close();
			return false;
		}
	}

	/**
	 * The next line without its line ending, or null at the end of the file.
	 */
	public synchronized String readLine() {
		// A closed or never-opened reader throws here, where hasNext only answers false.
		if (reader == null) {
			throw new ZPERuntimeException("The reader is not open.");
		}
		String line = nextLine;
		try {
			// Once the end is reached nothing more is read, and later calls keep returning null.
			nextLine = line == null ? null : reader.readLine();
		} catch (IOException exception) {
			throw new ZPERuntimeException("Could not read from the file: " + exception.getMessage());
		}
		return line;
	}

	/**
	 * False both when closed and at the end of the file.
	 */
	public synchronized boolean hasNext() {
		return reader != null && nextLine != null;
	}

	/**
	 * Safe to call repeatedly; false only when closing the file threw.
	 */
	public synchronized boolean close() {
		// All four methods lock the object, so a read cannot interleave with a close. With no file
		// open there is nothing to fail, so the answer is true.
		boolean closed = true;
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException exception) {
				closed = false;
			}
		}
		// The fields are cleared even when close threw, so the object ends up closed either way
		// and is not closed again.
		reader = null;
		nextLine = null;
		return closed;
	}

	private static abstract class ReaderMethod implements ZPEObjectNativeMethod {

		@Override
		public String[] getParameterNames() {
			return new String[0];
		}

		@Override
		public String[] getParameterTypes() {
			return new String[0];
		}

		@Override
		public int getRequiredPermissionLevel() {
			// The file was opened by File at level 4; reading it needs no more.
			return 0;
		}
	}

	private static final class ReadLineCommand extends ReaderMethod {

		@Override
		public String getName() {
			return "read_line";
		}

		@Override
		public byte[] returnTypes() {
			// 119 is ZPEString's type code and -3 is Undefined's.
			return new byte[] { 119, -3 };
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
			// Past the last line the result is undefined.
			String line = ((TextFileReaderObject) parent).readLine();
			return line == null ? ZPE.UNDEFINED : new ZPEString(line);
		}
	}

	private static abstract class BooleanMethod extends ReaderMethod {

		@Override
		public byte[] returnTypes() {
			return new byte[] { 121 };
		}
	}

	private static final class HasNextCommand extends BooleanMethod {

		@Override
		public String getName() {
			return "has_next";
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
			return new ZPEBoolean(((TextFileReaderObject) parent).hasNext());
		}
	}

	private static final class CloseCommand extends BooleanMethod {

		@Override
		public String getName() {
			return "close";
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
			return new ZPEBoolean(((TextFileReaderObject) parent).close());
		}
	}

	/**
	 * One map is shared by every reader. None of the three commands takes parameters.
	 */
	private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(
			new ReadLineCommand(),
			new HasNextCommand(),
			new CloseCommand());
}
