/*
 * Gives scripts three checks, is_mac, is_windows and is_linux, each an is_system object built with
 * a different word to look for in the os.name system property.
 */
package solnotra.zpe.core.modules;

import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;

import java.util.Locale;

/**
 * Facts about the system the script runs on.
 */
public final class SystemModule extends ZPEModule {

	public SystemModule() {
		super("System");
		addMethod(this, "is_mac", new is_system("mac"));
		addMethod(this, "is_windows", new is_system("win"));
		addMethod(this, "is_linux", new is_system("linux"));
	}

	@Override
	public String getModuleDescription() {
		return "Facts about the system the script runs on.";
	}

	/**
	 * True when the operating system's name contains the given word.
	 */
	private static final class is_system implements ZPEModuleMethod {
		private final String word;

		is_system(String word) {
			this.word = word;
		}

		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			// Lower-casing with Locale.ROOT keeps the match independent of the default locale, so
			// a name containing Windows matches win. Any arguments are ignored.
			return new ZPEBoolean(System.getProperty("os.name").toLowerCase(Locale.ROOT).contains(word));
		}
		@Override public int permissionLevel() { return 0; }
		@Override public String version() { return "1.0"; }
		@Override public String manualHeader() { return "is_" + word + " ()"; }
		@Override public String manualEntry() { return "Returns whether the script runs on this operating system."; }
		/**
		 * 121 is the type code ZPEBoolean reports.
		 */
		@Override public byte[] returnTypes() { return new byte[] { 121 }; }
	}
}
