package app.math;

/**
 * <pre>
 * Math functions.
 * </pre>
 */
public final class MathUtils {

	private static double LN2 = Math.log(2);

	/**
	 * Checks if int is power of two.
	 * The second argument is not used.
	 * @param intValue
	 * @param intPow2 unused
	 * @return boolean
	 */
	public static boolean isPowerOfTwo(final int intValue, final int intPow2) {
		return isPowerOfTwoValue(intValue);
	}

	/**
	 * Checks if int is power of two.
	 * @return boolean
	 */
	private static boolean isPowerOfTwoValue(final int value) {
		// Zero and negatives are rejected first. Integer.MIN_VALUE has a single bit set but is
		// negative.
		if (value <= 0){ return false; }
		// Clearing the lowest set bit leaves zero only when one bit is set: 8 & 7 = 0, but 12 & 11
		// = 8.
		final int mod = value & (value - 1);
		if (mod == 0) { return true; }
		return false;
	}

	/**
	 * Logarithm to base two of a power of two.
	 *
	 * @param value power of two
	 *
	 * @return Log_2(value), integer floor; -1 if value is not a power of two.
	 */
	public static int log2(final int value) {
		if (isPowerOfTwoValue(value) == false) { return -1; }
		final double dblValue = (double)value;
		if (dblValue < 0) {
			throw new IllegalArgumentException("Argument is negative.");
		}
		// For a power of two the ratio is the exponent, e.g. 1024 gives 10.
		return (int) (Math.log(dblValue) / LN2);
	}

	/**
	 * Computes 2 to the power of setValue.
	 * Returns 1 for setValue &lt;= 0. The first argument is not used.
	 * 
	 * @param _2pow 	unused
	 * @param setValue 	exponent
	 * @return 2^setValue
	 */
	public static int powerOfTwo(final int _2pow, final int setValue) {
		int pow = 0;
		if (setValue <= 0) {
			return 1;
		}
		// Square-and-multiply over the exponent bits: 19 = 10011b multiplies 2, 4 and 65536,
		// giving 524288. Exponents from 31 up overflow int.
		if (19 <= setValue) {
			int multipliedValue = 1;
			int factor = 2;
			int i = setValue;
			while (i != 0) {
				if ((i & 1) != 0) {
					multipliedValue *= factor;
				}
				i >>= 1;
				factor *= factor;
			}
			return multipliedValue;
		}

		pow = 2;
		// Starts at 2 and doubles setValue-1 times, e.g. 3 gives 2, 4, 8.
		for (int i = 1; i < setValue; ++i) {
			pow <<= 1;
		}
		return pow;
	}

	/**
	* Integer power function. Returns 1 for pow &lt;= 0.
	*/
	public static double intPow(final double prim, final int pow) {
		if (pow <= 0) { return 1; }
		// From exponent 20, square-and-multiply is used.
		if (20 <= pow) {
			// square-and-multiply, accumulated in double precision
			double result = 1.0;
			double factor = prim;
			int i = pow;
			while (i != 0) {
				if ((i & 1) != 0) {
					result = result * factor;
				}
				i >>= 1;
				factor *= factor;
			}
			return result;
		}
		double newPrim = prim;
		for (int i = 1; i < pow; ++i) {
			newPrim = newPrim  * prim;
		}
		return newPrim;
	}

	/**
	 * Modulo operation for a power of two as base, done with a bit mask.
	 *
	 * @param value integer
	 * @param modBase modulo base, power of two
	 * @return result
	 */
	public static int moduloPowerOfTwo(final int value, final int modBase) {
		// Valid only for a power-of-two modBase. Negative values give a non-negative result, e.g.
		// -3 & 7 = 5.
		return (value & (modBase-1));
	}


	/**
	 * Modulo operation: bit mask for a power of two divisor,
	 * otherwise Java's remainder.
	 * @param intValue
	 * @param divisor
	 * @return modulo result, int
	 */
	public static int modulo(
			final int intValue,
			final int divisor)
	{
		if (MathUtils.isPowerOfTwoValue(divisor) == true) {
			return MathUtils.moduloPowerOfTwo(intValue, divisor);
		}
		// Unlike the mask branch, % keeps the sign: -3 % 6 = -3. A divisor of 0 reaches here and
		// throws ArithmeticException.
		return intValue % divisor;
	}
}
