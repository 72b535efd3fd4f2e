/*
 * Gives scripts two text functions: string_to_list splits text into one-character strings, and
 * generate_random_string builds text from a fixed alphabet of letters and digits. Both subclass
 * UtilitiesMethod for permission level 0 and version 1.0, and generate_random_string reuses
 * MathModule.number to read its length.
 */
package solnotra.zpe.core.modules;

import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEString;

import java.security.SecureRandom;

/**
 * Text helpers.
 */
public final class UtilitiesModule extends ZPEModule {
	/**
	 * Holds 62 characters; each output character is picked by a random index into this string.
	 */
	private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	/**
	 * One SecureRandom shared by every call.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	public UtilitiesModule() {
		super("Utilities");
		addMethod(this, "string_to_list", new string_to_list());
		addMethod(this, "generate_random_string", new generate_random_string());
	}

	@Override
	public String getModuleDescription() {
		return "Text helpers.";
	}

	private abstract static class UtilitiesMethod implements ZPEModuleMethod {
		@Override public int permissionLevel() { return 0; }
		@Override public String version() { return "1.0"; }
	}

	private static final class string_to_list extends UtilitiesMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			if (args.length != 1) {
				throw new ZPERuntimeException("Utilities::string_to_list expects one text.");
			}
			ZPEList characters = new ZPEList();
			// Splitting by code point keeps a character outside the Basic Multilingual Plane,
			// which is stored as a surrogate pair, as one element. Empty text gives an empty list,
			// and any value is taken by its text form.
			args[0].toString().codePoints().forEach(c -> characters.add(new ZPEString(Character.toString(c))));
			return characters;
		}
		@Override public String manualHeader() { return "string_to_list ({string} text)"; }
		@Override public String manualEntry() { return "Returns a list of the characters of the text."; }
		@Override public byte[] returnTypes() { return new byte[] { 122 }; }
	}

	private static final class generate_random_string extends UtilitiesMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			if (args.length != 1) {
				throw new ZPERuntimeException("Utilities::generate_random_string expects a length.");
			}
			// The cast truncates, so 4.9 gives 4 characters; zero or a negative length skips the
			// loop and returns empty text.
			int length = (int) MathModule.number(args[0], "Utilities::generate_random_string");
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < length; i++) {
				text.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
			}
			return new ZPEString(text.toString());
		}
		@Override public String manualHeader() { return "generate_random_string ({number} length)"; }
		@Override public String manualEntry() { return "Returns random letters and digits of the given length."; }
		@Override public byte[] returnTypes() { return new byte[] { 119 }; }
	}
}
