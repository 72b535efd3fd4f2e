/*
 * Exposes a script-level Stream object that reads raw bytes from a local file or an http/https
 * URL. open clears the previous metadata and position, then wraps the source in a one-byte
 * PushbackInputStream so hasNext can peek without losing data. read, skip and writeToFile all
 * consume from that shared input, add to position, and set finished once they see end of data.
 * close releases the input and disconnects an HTTP connection; open calls it first, so one object
 * can be reopened on a new source. The nested command classes bind script method names to these
 * synchronized methods through the static method map.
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
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a native ZPE stream object.
 * <p>
 * Data from a file or web source is read as raw bytes, without any
 * character-set conversion.
 */
public class StreamObject extends ZPEStructure {

	private static final long serialVersionUID = 6897312845374912841L;
	/**
	 * Upper bound for one read call, checked before the buffer is allocated, so a single script
	 * call can allocate at most 16 MiB.
	 */
	private static final int MAX_READ_SIZE = 16 * 1024 * 1024;

	/**
	 * Shared by read, hasNext, skip and writeToFile; null means closed, which is exactly what
	 * is_open reports. The one-byte pushback lets hasNext return the byte it peeked.
	 */
	private transient PushbackInputStream input;
	/**
	 * Stays null for file sources; close only uses it to disconnect an HTTP connection.
	 */
	private transient URLConnection connection;
	/**
	 * Set to the requested source even when opening fails, so source still reports what was tried;
	 * null is stored as empty.
	 */
	private String source = "";
	private String contentType = "";
	/**
	 * -1 when unknown: before any open, or when the server sends no length, since
	 * getContentLengthLong returns -1 in that case.
	 */
	private long contentLength = -1;
	/**
	 * Bytes consumed since the last open through read, skip and writeToFile; a byte peeked by
	 * hasNext is not counted because it is pushed back.
	 */
	private long position;
	/**
	 * Lets hasNext answer false without touching the stream once end of data has been seen or the
	 * stream is closed.
	 */
	private boolean finished = true;

	public StreamObject(ZPERuntimeEnvironment runtimeEnvironment, ZPEPropertyWrapper parent) {
		super(runtimeEnvironment, parent, "Stream");
	}

	private static boolean isWebSource(String value) {
		return value.regionMatches(true, 0, "http://", 0, 7) || value.regionMatches(true, 0, "https://", 0, 8);
	}

	/**
	 * Keeps source and contentType free of null.
	 */
	private static String valueOrEmpty(String value) {
		return value == null ? "" : value;
	}

	@Override
	protected Map<String, ZPEVariable> getStaticNativeMethods() {
		return STATIC_NATIVE_METHODS;
	}

	/**
	 * Returns true only when the source opened; on failure the object stays closed but source
	 * holds the new name and the previous metadata is gone.
	 */
	public synchronized boolean open(String newSource) {
		// Releases any previous source first so reopening never keeps an old stream open.
		close();
		source = valueOrEmpty(newSource);
		contentType = "";
		contentLength = -1;
		position = 0;

		// A null or empty source returns false after the reset, leaving the object closed with an
		// empty source.
		if (newSource == null || newSource.isEmpty()) {
			return false;
		}

		try {
			if (isWebSource(newSource)) {
				URLConnection openedConnection = new URL(newSource).openConnection();
				// A connect timeout makes open return false through the catch; the read timeout
				// applies to later reads too and then surfaces as a read error.
				openedConnection.setConnectTimeout(15_000);
				openedConnection.setReadTimeout(30_000);
				openedConnection.setRequestProperty("User-Agent", "ZPE Stream");
				if (openedConnection instanceof HttpURLConnection httpConnection) {
					httpConnection.setInstanceFollowRedirects(true);
				}
				// getInputStream sends the request, so connection failures and timeouts raised
				// here land in the catch below.
				input = new PushbackInputStream(new BufferedInputStream(openedConnection.getInputStream()), 1);
				connection = openedConnection;
				// Read after getInputStream so the response headers are available.
				contentLength = openedConnection.getContentLengthLong();
				contentType = valueOrEmpty(openedConnection.getContentType());
			} else {
				File file = new File(newSource);
				input = new PushbackInputStream(new BufferedInputStream(new FileInputStream(file)), 1);
				// Length in bytes; probeContentType may return null when the type can't be
				// determined, which becomes an empty string.
				contentLength = file.length();
				contentType = valueOrEmpty(Files.probeContentType(file.toPath()));
			}

			// Cleared only after the source opened successfully.
			finished = false;
			return true;
		} catch (IOException exception) {
			// Undoes a partly opened stream so input stays null after a failed open.
			close();
			return false;
		}
	}

	/**
	 * Performs a single read of up to requestedBytes, so the result can be shorter than asked even
	 * before the end; read(1000) on a network stream may return 300 bytes. At end of data it
	 * returns an empty ByteStreamObject and sets finished instead of throwing.
	 */
	public synchronized ByteStreamObject read(int requestedBytes) {
		if (input == null) {
			throw new ZPERuntimeException("The stream is not open.");
		}
		// Zero, negative sizes and anything above MAX_READ_SIZE throw before allocation.
		if (requestedBytes < 1 || requestedBytes > MAX_READ_SIZE) {
			throw new ZPERuntimeException("Stream read size must be between 1 and " + MAX_READ_SIZE + " bytes.");
		}

		byte[] buffer = new byte[requestedBytes];
		int total;
		try {
			total = input.read(buffer);
			// -1 means end of data; clamping it to 0 keeps position and the copy below valid.
			if (total < 0) {
				total = 0;
				finished = true;
			}
		} catch (IOException exception) {
			throw new ZPERuntimeException("Could not read from the stream: " + exception.getMessage());
		}

		position += total;
		ByteStreamObject result = new ByteStreamObject(ownerRuntime, getParent());
		// Trims the buffer to the bytes actually read: 300 of 1000 gives a 300-byte array, while a
		// full read passes the buffer itself.
		result.set(total == buffer.length ? buffer : Arrays.copyOf(buffer, total));
		return result;
	}

	/**
	 * Returns false once closed or once end was seen, without touching the input; otherwise the
	 * peek can block on a network source until data arrives or the read timeout fires.
	 */
	public synchronized boolean hasNext() {
		if (input == null || finished) {
			return false;
		}

		// Peek one byte and push it back so the next read still sees it
		try {
			int value = input.read();
			// End found by the peek also sets finished, so later calls return false at once.
			if (value < 0) {
				finished = true;
				return false;
			}
			input.unread(value);
			return true;
		} catch (IOException exception) {
			throw new ZPERuntimeException("Could not read from the stream: " + exception.getMessage());
		}
	}

	/**
	 * Returns how many bytes were actually skipped, fewer than byteCount only when end of data is
	 * reached, which also sets finished. A count of 0 returns 0 without reading.
	 */
	public synchronized long skip(long byteCount) {
		if (input == null) {
			throw new ZPERuntimeException("The stream is not open.");
		}
		if (byteCount < 0) {
			throw new ZPERuntimeException("Stream skip size cannot be negative.");
		}

		long skipped = 0;
		try {
			while (skipped < byteCount) {
				// skip may return 0 without being at the end, so a one-byte read decides between
				// progress and end of data.
				// A file's skip goes past its end, so no more than is available is skipped at once.
				long count = input.skip(Math.min(byteCount - skipped, input.available()));
				// Example: skip(10) with 4 bytes available skips 4 and loops; when available
				// reports 0, skip(0) returns 0 and that pass reads a single byte instead.
				if (count > 0) {
					skipped += count;
					continue;
				}

				int value = input.read();
				if (value < 0) {
					finished = true;
					break;
				}
				skipped++;
			}
		} catch (IOException exception) {
			throw new ZPERuntimeException("Could not skip stream data: " + exception.getMessage());
		}

		position += skipped;
		return skipped;
	}

	/**
	 * Copies everything left in the stream from the current position into fileName, creating or
	 * truncating it, and returns the byte count. Afterwards the stream is at its end but still
	 * open.
	 */
	public synchronized long writeToFile(String fileName) {
		if (input == null) {
			throw new ZPERuntimeException("The stream is not open.");
		}
		if (fileName == null || fileName.isEmpty()) {
			throw new ZPERuntimeException("The output file cannot be empty.");
		}

		// 64 KiB chunk buffer reused for every read.
		byte[] buffer = new byte[65536];
		long written = 0;
		try (OutputStream output = new BufferedOutputStream(new FileOutputStream(fileName))) {
			int count;
			while ((count = input.read(buffer)) >= 0) {
				// A zero-length read writes nothing; only -1 ends the loop.
				if (count == 0) {
					continue;
				}
				output.write(buffer, 0, count);
				written += count;
			}
			// Reached only after the loop saw -1; the try-with-resources then flushes and closes
			// the output file, not the input.
			finished = true;
		} catch (IOException exception) {
			throw new ZPERuntimeException("Could not write the stream to a file: " + exception.getMessage());
		}

		position += written;
		return written;
	}

	/**
	 * Returns false only if closing the input threw. Either way both references are cleared and
	 * finished is set, so a second call returns true and does nothing else.
	 */
	public synchronized boolean close() {
		boolean closed = true;
		if (input != null) {
			try {
				input.close();
			} catch (IOException exception) {
				closed = false;
			}
		}
		// File sources leave connection null, so only an HTTP connection is disconnected.
		if (connection instanceof HttpURLConnection httpConnection) {
			httpConnection.disconnect();
		}
		input = null;
		connection = null;
		finished = true;
		return closed;
	}

	/**
	 * Base for every script method here; permission level 0 unless a subclass overrides it.
	 */
	private static abstract class StreamMethod implements ZPEObjectNativeMethod {

		@Override
		public int getRequiredPermissionLevel() {
			return 0;
		}
	}

	/**
	 * Shared by _construct and open so both run the same open logic and require permission level
	 * 4.
	 */
	private static abstract class OpenStreamMethod extends StreamMethod {

		@Override
		public String[] getParameterNames() {
			return new String[] { "source" };
		}

		@Override
		public String[] getParameterTypes() {
			return new String[] { "string" };
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
			// A failure to open is reported as a false result, not as a script error.
			return new ZPEBoolean(((StreamObject) parent).open(parameters.get("source").toString()));
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 4;
		}

		@Override
		public byte[] returnTypes() {
			return new byte[] { 121 };
		}
	}

	/**
	 * Same behaviour as open, registered under the name _construct.
	 */
	private static final class ConstructCommand extends OpenStreamMethod {

		@Override
		public String getName() {
			return "_construct";
		}
	}

	private static final class OpenCommand extends OpenStreamMethod {

		@Override
		public String getName() {
			return "open";
		}
	}

	/**
	 * Passes the size as an int to read, which does the range check and whose ByteStreamObject is
	 * returned directly.
	 */
	private static final class ReadCommand extends StreamMethod {

		@Override
		public String[] getParameterNames() {
			return new String[] { "size" };
		}

		@Override
		public String[] getParameterTypes() {
			return new String[] { "number" };
		}

		@Override
		public String getName() {
			return "read";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[] { 125 };
		}

		@Override
		public String getReturnObjectType() {
			return "ByteStreamObject";
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
			return ((StreamObject) parent).read(((ZPENumber) parameters.get("size")).intValue());
		}
	}

	private static final class HasNextCommand extends StreamMethod {

		@Override
		public String[] getParameterNames() {
			return new String[0];
		}

		@Override
		public String[] getParameterTypes() {
			return new String[0];
		}

		@Override
		public String getName() {
			return "has_next";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[] { 121 };
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
			return new ZPEBoolean(((StreamObject) parent).hasNext());
		}
	}

	/**
	 * Negative sizes are rejected inside skip, which throws.
	 */
	private static final class SkipCommand extends StreamMethod {

		@Override
		public String[] getParameterNames() {
			return new String[] { "size" };
		}

		@Override
		public String[] getParameterTypes() {
			return new String[] { "number" };
		}

		@Override
		public String getName() {
			return "skip";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[] { 120 };
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
			return new ZPENumber(((StreamObject) parent).skip(((ZPENumber) parameters.get("size")).longValue()));
		}
	}

	private static final class CloseCommand extends StreamMethod {

		@Override
		public String[] getParameterNames() {
			return new String[0];
		}

		@Override
		public String[] getParameterTypes() {
			return new String[0];
		}

		@Override
		public String getName() {
			return "close";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[] { 121 };
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
			return new ZPEBoolean(((StreamObject) parent).close());
		}
	}

	/**
	 * Overrides the permission level to 4, the same level as opening a source.
	 */
	private static final class WriteToFileCommand extends StreamMethod {

		@Override
		public String[] getParameterNames() {
			return new String[] { "file" };
		}

		@Override
		public String[] getParameterTypes() {
			return new String[] { "string" };
		}

		@Override
		public String getName() {
			return "write_to_file";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[] { 120 };
		}

		@Override
		public int getRequiredPermissionLevel() {
			return 4;
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
			return new ZPENumber(((StreamObject) parent).writeToFile(parameters.get("file").toString()));
		}
	}

	/**
	 * Reports whether an input is held; a stream at end of data still counts as open until close.
	 */
	private static final class IsOpenCommand extends StreamMethod {

		@Override
		public String[] getParameterNames() {
			return new String[0];
		}

		@Override
		public String[] getParameterTypes() {
			return new String[0];
		}

		@Override
		public String getName() {
			return "is_open";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[] { 121 };
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
			return new ZPEBoolean(((StreamObject) parent).input != null);
		}
	}

	/**
	 * Common shape for the zero-argument number properties length and position.
	 */
	private static abstract class NumberPropertyMethod extends StreamMethod {

		@Override
		public String[] getParameterNames() {
			return new String[0];
		}

		@Override
		public String[] getParameterTypes() {
			return new String[0];
		}

		@Override
		public byte[] returnTypes() {
			return new byte[] { 120 };
		}
	}

	/**
	 * Reports -1 when the length is unknown.
	 */
	private static final class LengthCommand extends NumberPropertyMethod {

		@Override
		public String getName() {
			return "length";
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
			return new ZPENumber(((StreamObject) parent).contentLength);
		}
	}

	private static final class PositionCommand extends NumberPropertyMethod {

		@Override
		public String getName() {
			return "position";
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
			return new ZPENumber(((StreamObject) parent).position);
		}
	}

	/**
	 * Common shape for the zero-argument string properties content_type and source.
	 */
	private static abstract class StringPropertyMethod extends StreamMethod {

		@Override
		public String[] getParameterNames() {
			return new String[0];
		}

		@Override
		public String[] getParameterTypes() {
			return new String[0];
		}

		@Override
		public byte[] returnTypes() {
			return new byte[] { 119 };
		}
	}

	private static final class ContentTypeCommand extends StringPropertyMethod {

		@Override
		public String getName() {
			return "content_type";
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
			return new ZPEString(((StreamObject) parent).contentType);
		}
	}

	private static final class SourceCommand extends StringPropertyMethod {

		@Override
		public String getName() {
			return "source";
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
			return new ZPEString(((StreamObject) parent).source);
		}
	}

	/**
	 * Built once for the class and returned by getStaticNativeMethods for every instance.
	 */
	private static final Map<String, ZPEVariable> STATIC_NATIVE_METHODS = createNativeMethods(
			new ConstructCommand(),
			new OpenCommand(),
			new ReadCommand(),
			new HasNextCommand(),
			new SkipCommand(),
			new WriteToFileCommand(),
			new CloseCommand(),
			new IsOpenCommand(),
			new LengthCommand(),
			new PositionCommand(),
			new ContentTypeCommand(),
			new SourceCommand());
}
