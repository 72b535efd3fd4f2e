/*
 * Registers two script functions under the Math module, each a small MathMethod subclass that
 * checks its arguments, converts them with the shared number helper and returns a ZPENumber.
 * random_number draws a whole number between two inclusive bounds from the calling thread's random
 * source, and calculate_mean averages a non-empty list. Wrong input ends in a ZPERuntimeException
 * whose message names the function.
 */
package solnotra.zpe.core.modules;

import solnotra.zpe.core.ZPEModule;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPENumber;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Random numbers and statistics.
 */
public final class MathModule extends ZPEModule {

	public MathModule() {
		super("Math");
		addMethod(this, "random_number", new random_number());
		addMethod(this, "calculate_mean", new calculate_mean());
	}

	@Override
	public String getModuleDescription() {
		return "Random numbers and statistics.";
	}

	/**
	 * Shared base that gives every Math method permission level 0 and version 1.0, so each
	 * subclass adds only call and its manual text.
	 */
	private abstract static class MathMethod implements ZPEModuleMethod {
		@Override public int permissionLevel() { return 0; }
		@Override public String version() { return "1.0"; }
	}

	/**
	 * UtilitiesModule also uses this helper. It rejects anything but a ZPENumber and names the
	 * caller in the message, so one text value in a list fails the whole mean.
	 */
	static double number(ZPEType value, String function) {
		if (!(value instanceof ZPENumber)) {
			throw new ZPERuntimeException(function + " expects numbers.");
		}
		return ((ZPENumber) value).doubleValue();
	}

	private static final class random_number extends MathMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			if (args.length != 2) {
				throw new ZPERuntimeException("Math::random_number expects a maximum and a minimum.");
			}
			// Both bounds are included, so random_number(10, 1) gives 1 to 10.
			long maximum = (long) number(args[0], "Math::random_number");
			long minimum = (long) number(args[1], "Math::random_number");
			if (maximum < minimum) {
				throw new ZPERuntimeException("Math::random_number needs a maximum no smaller than its minimum.");
			}
			// nextLong excludes its upper bound, hence the + 1. The casts above truncate a
			// fractional bound, so (9.8, 1.2) draws from 1 to 9.
			return new ZPENumber(ThreadLocalRandom.current().nextLong(minimum, maximum + 1));
		}
		@Override public String manualHeader() { return "random_number ({number} maximum, {number} minimum)"; }
		@Override public String manualEntry() { return "Returns a whole number from minimum to maximum, both included."; }
		@Override public byte[] returnTypes() { return new byte[] { 120 }; }
	}

	private static final class calculate_mean extends MathMethod {
		@Override
		public ZPEType call(ZPEType[] args, ZPERuntimeEnvironment env) {
			// The empty-list check keeps the division below from dividing by zero.
			if (args.length != 1 || !(args[0] instanceof ZPEList) || ((ZPEList) args[0]).size() == 0) {
				throw new ZPERuntimeException("Math::calculate_mean expects a list of numbers.");
			}
			double total = 0;
			for (ZPEType value : (ZPEList) args[0]) {
				total += number(value, "Math::calculate_mean");
			}
			// The result is a double: [1, 2, 4] gives 7 / 3, about 2.333, and [2, 4] gives 3.0,
			// which ZPENumber prints as 3.
			return new ZPENumber(total / ((ZPEList) args[0]).size());
		}
		@Override public String manualHeader() { return "calculate_mean ({list} numbers)"; }
		@Override public String manualEntry() { return "Returns the mean of a list of numbers."; }
		@Override public byte[] returnTypes() { return new byte[] { 120 }; }
	}
}
