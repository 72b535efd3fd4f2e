/*
 * Gives scripts save and open, which write one value to a file with Java object serialisation and
 * read it back, so open returns what save stored at the same path. The path is the text form of
 * the first argument. Both methods report permission level 4, and each turns an I/O failure into a
 * ZPERuntimeException that names the path.
 */
package solnotra.zpe.core.modules;

import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Keeps a value in a file, as Java serialisation writes it, and reads it back.
 */
public final class StorageModule extends ZPEModule {

	public StorageModule() {
		super("Storage");
		addMethod(this, "save", new save());
		addMethod(this, "open", new open());
	}

	@Override
	public String getModuleDescription() {
		return "Keeps values in files.";
	}

	private abstract static class StorageMethod implements ZPEModuleMethod {
		@Override public int permissionLevel() { return 4; }
		@Override public String version() { return "1.0"; }
	}

	private static final class save extends StorageMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			if (args.length != 2) {
				throw new ZPERuntimeException("Storage::save expects a path and a value.");
			}
			// Files.newOutputStream with no options creates the file or truncates an existing one,
			// and try-with-resources closes the stream whether writing succeeds or fails.
			try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(Path.of(args[0].toString())))) {
				out.writeObject(args[1]);
			} catch (IOException e) {
				throw new ZPERuntimeException("Storage::save could not write " + args[0] + ": " + e.getMessage());
			}
			// Reached only when writing succeeded; 121 below is the type code ZPEBoolean reports.
			return ZPEBoolean.TRUE();
		}
		@Override public String manualHeader() { return "save ({string} path, {mixed} value)"; }
		@Override public String manualEntry() { return "Writes the value to the file."; }
		@Override public byte[] returnTypes() { return new byte[] { 121 }; }
	}

	private static final class open extends StorageMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			if (args.length != 1) {
				throw new ZPERuntimeException("Storage::open expects a path.");
			}
			// The cast fails when the file holds an object that is not a ZPEType, so
			// ClassCastException is caught along with the read errors.
			try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(Path.of(args[0].toString())))) {
				return (ZPEType) in.readObject();
			} catch (IOException | ClassNotFoundException | ClassCastException e) {
				throw new ZPERuntimeException("Storage::open could not read " + args[0] + ": " + e.getMessage());
			}
		}
		@Override public String manualHeader() { return "open ({string} path)"; }
		@Override public String manualEntry() { return "Reads the value that save wrote to the file."; }
		@Override public byte[] returnTypes() { return new byte[] { 118 }; }
	}
}
