/*
 * Wraps one ZMessage link for scripts: connect opens a write socket to a host and port, listen
 * opens a read socket on a port, each with a key, and write, read, close and is_open act on
 * whichever link is held. connect and listen close any existing link first, so an object holds at
 * most one. Every script method needs permission level 4, and failures come back as false or
 * undefined instead of script errors.
 */
package solnotra.zpe.core.objects;

import solnotra.zmessage.ZMessage;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class ZMessageObject extends ZPEStructure {

	private static final long serialVersionUID = 1L;

	/**
	 * Null when not connected; set by connect or listen and cleared by closeConnection even if
	 * closing fails.
	 */
	private ZMessage connection;

	public ZMessageObject(ZPERuntimeEnvironment env, ZPEPropertyWrapper parent) {
		super(env, parent, "ZMessage");
	}

	@Override
	protected Map<String, ZPEVariable> getStaticNativeMethods() {
		return METHODS;
	}

	/**
	 * Throws IllegalStateException when not connected; the commands catch RuntimeException, so
	 * scripts see false or undefined instead.
	 */
	private ZMessage requireConnection() {
		if (connection == null) {
			throw new IllegalStateException("ZMessage is not connected.");
		}
		return connection;
	}

	/**
	 * True when there was nothing to close or close succeeded; the finally clears the field either
	 * way, so a failed close still leaves the object disconnected.
	 */
	private boolean closeConnection() {
		if (connection == null) {
			return true;
		}

		try {
			connection.close();
			return true;
		} catch (IOException exception) {
			return false;
		} finally {
			connection = null;
		}
	}

	/**
	 * Base for all six commands, so each of them requires permission level 4.
	 */
	private static abstract class Method implements ZPEObjectNativeMethod {

		@Override
		public int getRequiredPermissionLevel() {
			return 4;
		}
	}

	private static final class ConnectCommand extends Method {

		@Override
		public String[] getParameterNames() {
			return new String[] { "host", "port", "key" };
		}

		@Override
		public String[] getParameterTypes() {
			return new String[] { "string", "number", "string" };
		}

		@Override
		public String getName() {
			return "connect";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[] { 121 };
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
			try {
				ZMessageObject object = (ZMessageObject) parent;
				// The result of closing the old link is ignored, so a failure there doesn't stop
				// the new connection.
				object.closeConnection();
				// If opening throws, the field is still null from closeConnection, so a failed
				// connect leaves the object disconnected.
				object.connection = ZMessage.openWriteSocket(
						parameters.get("host").toString(),
						((ZPENumber) parameters.get("port")).intValue(),
						parameters.get("key").toString());
				return new ZPEBoolean(true);
			} catch (IOException | RuntimeException exception) {
				return new ZPEBoolean(false);
			}
		}
	}

	private static final class ListenCommand extends Method {

		@Override
		public String[] getParameterNames() {
			return new String[] { "port", "key" };
		}

		@Override
		public String[] getParameterTypes() {
			return new String[] { "number", "string" };
		}

		@Override
		public String getName() {
			return "listen";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[] { 121 };
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
			try {
				ZMessageObject object = (ZMessageObject) parent;
				object.closeConnection();
				// As with connect, the old link is already closed, so a failed listen leaves the
				// object disconnected.
				object.connection = ZMessage.openReadSocket(
						((ZPENumber) parameters.get("port")).intValue(),
						parameters.get("key").toString());
				return new ZPEBoolean(true);
			} catch (IOException | RuntimeException exception) {
				return new ZPEBoolean(false);
			}
		}
	}

	private static final class WriteCommand extends Method {

		@Override
		public String[] getParameterNames() {
			return new String[] { "message" };
		}

		@Override
		public String[] getParameterTypes() {
			return new String[] { "string" };
		}

		@Override
		public String getName() {
			return "write";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[] { 121 };
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
			try {
				((ZMessageObject) parent).requireConnection().write(parameters.get("message").toString());
				return new ZPEBoolean(true);
			} catch (IOException | RuntimeException exception) {
				return new ZPEBoolean(false);
			}
		}
	}

	private static final class ReadCommand extends Method {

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
			return "read";
		}

		@Override
		public byte[] returnTypes() {
			return new byte[] { 118 };
		}

		@Override
		public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) {
			try {
				String message = ((ZMessageObject) parent).requireConnection().read();
				// A null message, a read error and a missing connection all map to UNDEFINED.
				return message == null ? ZPE.UNDEFINED : new ZPEString(message);
			} catch (IOException | RuntimeException exception) {
				return ZPE.UNDEFINED;
			}
		}
	}

	private static final class CloseCommand extends Method {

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
			// Returns true when nothing was connected.
			return new ZPEBoolean(((ZMessageObject) parent).closeConnection());
		}
	}

	private static final class IsOpenCommand extends Method {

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
			// Checks both that a link is held and that the link reports itself open.
			return new ZPEBoolean(((ZMessageObject) parent).connection != null && ((ZMessageObject) parent).connection.isOpen());
		}
	}

	/**
	 * Built once for the class and returned by getStaticNativeMethods for every instance.
	 */
	private static final Map<String, ZPEVariable> METHODS = createNativeMethods(
			new ConnectCommand(),
			new ListenCommand(),
			new WriteCommand(),
			new ReadCommand(),
			new CloseCommand(),
			new IsOpenCommand());
}
