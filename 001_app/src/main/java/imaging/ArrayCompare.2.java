package imaging;

/**
 * Element-wise comparisons of an array against a numeric value or against another array of the same
 * type and size. For every element the value chosen by the outcome of the comparison is written to a
 * result array.
 */
public class ArrayCompare {

	/**
	 * Each byte of a is read unsigned, so value is compared against 0..255. A value outside that
	 * range makes "==" never hold and "!=" always hold. res must hold at least a.length elements,
	 * and only that many are written.
	 */
	public static void compareBytesToScalarSelectBytes(byte[] a, String operation, int value, byte trueValue, byte falseValue,
			byte[] res) {

		// a alone sets the length. With an empty a nothing is written, but an unknown operation
		// still throws.
		int pix = a.length;

		// A null operation throws NullPointerException here, because a switch on a String
		// dereferences it.
		switch (operation) {
		case "==":
			for (int i = 0; i < pix; i++) {
				// The mask turns the signed byte into 0..255. For example, byte -1 reads as 255,
				// so "> 200" holds for it; unmasked it would read as -1.
				if ((0xff & a[i]) == value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "!=":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) != value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case ">":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) > value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case ">=":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) >= value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "<":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) < value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "<=":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) <= value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown operation");
		}

	}

	/**
	 * Uses the same unsigned byte comparison as compareBytesToScalarSelectBytes, writing one of
	 * two short values per element.
	 */
	public static void compareBytesToScalarSelectShorts(byte[] a, String operation, int value, short trueValue,
			short falseValue, short[] res) {

		int pix = a.length;

		switch (operation) {
		case "==":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) == value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "!=":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) != value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case ">":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) > value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case ">=":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) >= value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "<":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) < value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "<=":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) <= value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown operation");
		}

	}

	/**
	 * Uses the same unsigned byte comparison, writing one of two int values per element.
	 */
	public static void compareBytesToScalarSelectInts(byte[] a, String operation, int value, int trueValue,
			int falseValue, int[] res) {

		int pix = a.length;

		switch (operation) {
		case "==":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) == value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "!=":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) != value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case ">":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) > value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case ">=":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) >= value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "<":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) < value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "<=":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) <= value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown operation");
		}

	}

	/**
	 * Where the comparison holds, the element at the same index of resFrom is copied; elsewhere
	 * fill is written. resFrom and res must both hold at least a.length elements.
	 */
	public static void compareBytesToScalarPickIntOrFill(byte[] a, String operation, int value, int[] resFrom, int fill,
			int[] res) {

		int pix = a.length;

		switch (operation) {
		case "==":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) == value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case "!=":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) != value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case ">":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) > value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case ">=":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) >= value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case "<":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) < value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case "<=":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) <= value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown operation");
		}

	}

	/**
	 * Each short of a is read unsigned, so value is compared against 0..65535. res needs at least
	 * a.length bytes.
	 */
	public static void compareShortsToScalarSelectBytes(short[] a, String operation, int value, byte trueValue, byte falseValue,
			byte[] res) {

		int pix = a.length;

		switch (operation) {
		case "==":
			for (int i = 0; i < pix; i++) {
				// For example, short -1 reads as 65535 and short -32768 as 32768; unmasked, both
				// would count as negative.
				if ((0xffff & a[i]) == value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "!=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) != value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case ">":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) > value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case ">=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) >= value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "<":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) < value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "<=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) <= value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown operation");
		}

	}

	/**
	 * Uses the same unsigned short comparison, writing one of two short values.
	 */
	public static void compareShortsToScalarSelectShorts(short[] a, String operation, int value, short trueValue,
			short falseValue, short[] res) {

		int pix = a.length;

		switch (operation) {
		case "==":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) == value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "!=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) != value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case ">":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) > value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case ">=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) >= value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "<":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) < value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "<=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) <= value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown operation");
		}

	}

	/**
	 * Copies the byte at the same index of resFrom where the comparison holds, and fill elsewhere.
	 */
	public static void compareShortsToScalarPickByteOrFill(short[] a, String operation, int value, byte[] resFrom, byte fill,
			byte[] res) {

		int pix = a.length;

		switch (operation) {
		case "==":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) == value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case "!=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) != value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case ">":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) > value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case ">=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) >= value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case "<":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) < value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case "<=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) <= value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown operation");
		}

	}

	/**
	 * Works like the byte version, with short resFrom, fill and res.
	 */
	public static void compareShortsToScalarPickShortOrFill(short[] a, String operation, int value, short[] resFrom, short fill,
			short[] res) {

		int pix = a.length;

		switch (operation) {
		case "==":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) == value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case "!=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) != value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case ">":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) > value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case ">=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) >= value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case "<":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) < value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case "<=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) <= value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown operation");
		}

	}

	/**
	 * Compares a[i] with b[i], both read unsigned, and copies from selectFromTrue or
	 * selectFromFalse at the same index. b and both select arrays must hold at least a.length
	 * elements.
	 */
	public static void compareShortsPairSelectShorts(short[] a, String operation, short[] b, short[] selectFromTrue,
			short[] selectFromFalse, short[] res) {

		int pix = a.length;

		switch (operation) {
		case "==":
			for (int i = 0; i < pix; i++) {
				// Both sides are masked, so for example 0x8000 compares greater than 0x7fff.
				if ((0xffff & a[i]) == (0xffff & b[i]))
					res[i] = selectFromTrue[i];
				else
					res[i] = selectFromFalse[i];
			}
			break;
		case "!=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) != (0xffff & b[i]))
					res[i] = selectFromTrue[i];
				else
					res[i] = selectFromFalse[i];
			}
			break;
		case ">":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) > (0xffff & b[i]))
					res[i] = selectFromTrue[i];
				else
					res[i] = selectFromFalse[i];
			}
			break;
		case ">=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) >= (0xffff & b[i]))
					res[i] = selectFromTrue[i];
				else
					res[i] = selectFromFalse[i];
			}
			break;
		case "<":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) < (0xffff & b[i]))
					res[i] = selectFromTrue[i];
				else
					res[i] = selectFromFalse[i];
			}
			break;
		case "<=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) <= (0xffff & b[i]))
					res[i] = selectFromTrue[i];
				else
					res[i] = selectFromFalse[i];
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown operation");
		}

	}

	////////////////////////// Some bit operations /////////////////////

	// The bit methods work on images packed one bit per pixel, most significant bit first, each row padded to whole bytes.

	public static void compareBitPlanesSelect(byte[] a, String operation, byte[] b, byte[] selectFromTrue,
			byte[] selectFromFalse, byte[] res, int rw, int rh) {

		// Each row takes (rw + 7) / 8 bytes; for example, rw = 10 gives 2 bytes per row with the
		// last 6 bits unused. All five arrays therefore need at least rh * ((rw + 7) / 8) bytes.
		// Bits are 0 or 1, so ">" holds only for a set bit in a against a clear bit in b, and ">="
		// fails only for the reverse.
		int aval, bval;

		// resx and rx both advance by one per packed byte, so input and output share the same
		// layout.
		int resx = 0;
		int rx = 0;

		byte currenta = 0, currentb = 0, currentTrue = 0, currentFalse = 0, currentres = 0;

		switch (operation) {
		case "==":
			for (int y = 0; y < rh; y++) {
				for (int x = 0; x < rw; x++) {
					
					// A new byte starts every 8 pixels, and the finished byte is stored first. The
					// exception is x = 0, where the previous row's byte was already stored at the
					// end of that row.
					if (x % 8 == 0) {
						if (x != 0)
							res[resx++] = currentres;
						
						currenta = a[rx];
						currentb = b[rx];
						currentTrue = selectFromTrue[rx];
						// rx is incremented only on the last of the four reads, so all four come
						// from the same byte index.
						currentFalse = selectFromFalse[rx++];

						// The result byte is built by OR, so it must start at 0; this also leaves
						// padding bits past rw at 0.
						currentres = 0;
					}	
					// Pixel x sits at bit 7 - x % 8, most significant first. For example, x = 10
					// is bit 5 of the row's second byte.
					aval = (currenta & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					bval = (currentb & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					
					// The output bit is copied from the same bit position of selectFromTrue or
					// selectFromFalse.
					currentres = (byte) (currentres | ((aval == bval ? ((currentTrue & (1 << (7 - (x % 8)))) != 0 ? 1 : 0) : ((currentFalse & (1 << (7 - (x % 8)))) != 0 ? 1 : 0)) << (7 - (x % 8))));
				}
				// Stores the last, possibly partial, byte of the row, so each row ends on a byte
				// boundary.
				res[resx++] = currentres;
			}
			break;
		case "!=":
			for (int y = 0; y < rh; y++) {
				for (int x = 0; x < rw; x++) {
					
					if (x % 8 == 0) {
						if (x != 0)
							res[resx++] = currentres;
						
						currenta = a[rx];
						currentb = b[rx];
						currentTrue = selectFromTrue[rx];
						currentFalse = selectFromFalse[rx++];

						currentres = 0;
					}	
					aval = (currenta & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					bval = (currentb & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					
					currentres = (byte) (currentres | ((aval != bval ? ((currentTrue & (1 << (7 - (x % 8)))) != 0 ? 1 : 0) : ((currentFalse & (1 << (7 - (x % 8)))) != 0 ? 1 : 0)) << (7 - (x % 8))));
				}
				res[resx++] = currentres;

			}
			break;
		case ">":
			for (int y = 0; y < rh; y++) {
				for (int x = 0; x < rw; x++) {
					
					if (x % 8 == 0) {
						if (x != 0)
							res[resx++] = currentres;
						
						currenta = a[rx];
						currentb = b[rx];
						currentTrue = selectFromTrue[rx];
						currentFalse = selectFromFalse[rx++];

						currentres = 0;
					}	
					aval = (currenta & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					bval = (currentb & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					
					currentres = (byte) (currentres | ((aval > bval ? ((currentTrue & (1 << (7 - (x % 8)))) != 0 ? 1 : 0) : ((currentFalse & (1 << (7 - (x % 8)))) != 0 ? 1 : 0)) << (7 - (x % 8))));
				}
				res[resx++] = currentres;
			}
			break;
		case ">=":
			for (int y = 0; y < rh; y++) {
				for (int x = 0; x < rw; x++) {
					
					if (x % 8 == 0) {
						if (x != 0)
							res[resx++] = currentres;
						
						currenta = a[rx];
						currentb = b[rx];
						currentTrue = selectFromTrue[rx];
						currentFalse = selectFromFalse[rx++];

						currentres = 0;
					}	
					aval = (currenta & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					bval = (currentb & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					
					currentres = (byte) (currentres | ((aval >= bval ? ((currentTrue & (1 << (7 - (x % 8)))) != 0 ? 1 : 0) : ((currentFalse & (1 << (7 - (x % 8)))) != 0 ? 1 : 0)) << (7 - (x % 8))));
				}
				res[resx++] = currentres;
			}
			break;
		case "<":
			for (int y = 0; y < rh; y++) {
				for (int x = 0; x < rw; x++) {
					
					if (x % 8 == 0) {
						if (x != 0)
							res[resx++] = currentres;
						
						currenta = a[rx];
						currentb = b[rx];
						currentTrue = selectFromTrue[rx];
						currentFalse = selectFromFalse[rx++];

						currentres = 0;
					}	
					aval = (currenta & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					bval = (currentb & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					
					currentres = (byte) (currentres | ((aval < bval ? ((currentTrue & (1 << (7 - (x % 8)))) != 0 ? 1 : 0) : ((currentFalse & (1 << (7 - (x % 8)))) != 0 ? 1 : 0)) << (7 - (x % 8))));
				}
				res[resx++] = currentres;
			}
			break;
		case "<=":
			for (int y = 0; y < rh; y++) {
				for (int x = 0; x < rw; x++) {
					
					if (x % 8 == 0) {
						if (x != 0)
							res[resx++] = currentres;
						
						currenta = a[rx];
						currentb = b[rx];
						currentTrue = selectFromTrue[rx];
						currentFalse = selectFromFalse[rx++];

						currentres = 0;
					}	
					aval = (currenta & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					bval = (currentb & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					
					currentres = (byte) (currentres | ((aval <= bval ? ((currentTrue & (1 << (7 - (x % 8)))) != 0 ? 1 : 0) : ((currentFalse & (1 << (7 - (x % 8)))) != 0 ? 1 : 0)) << (7 - (x % 8))));
				}
				res[resx++] = currentres;
			}
			break;
		default:
			throw new IllegalArgumentException("Default: not existing or supporting binary operation.");
		}
	}

	/**
	 * Only "==" and "!=" are supported. read is 0 or 1, so a value other than 0 or 1 makes "=="
	 * never hold and "!=" always hold. selectValue and fill are shifted into place unmasked, so
	 * each must be 0 or 1 to stay within its own pixel. For example, 2 at x % 8 = 7 sets bit 1,
	 * which belongs to pixel x - 1. a and res need rh * ((rw + 7) / 8) bytes.
	 */
	public static void compareBitsToScalarSelectBits(byte[] a, String operation, int value, int selectValue,
			int fill, byte[] res, int rw, int rh) {

		int read;

		int resx = 0;
		int rx = 0;

		byte current = 0, currentres = 0;

		switch (operation) {
		case "==":
			for (int y = 0; y < rh; y++) {
				for (int x = 0; x < rw; x++) {
					
					if (x % 8 == 0) {
						if (x != 0)
							res[resx++] = currentres;
						// The input byte is fetched once per 8 pixels, and currentres restarts at
						// 0 because bits are ORed into it.
						current = a[rx++];
						currentres = 0;
					}
                    read = (current & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					currentres = (byte) (currentres | ((read == value ? selectValue : fill)  << (7 - (x % 8))));
				}
				// Stores the row's last, possibly partial, byte before the next row starts on a
				// fresh byte.
				res[resx++] = currentres;
			}
			break;
		case "!=":
			for (int y = 0; y < rh; y++) {
				for (int x = 0; x < rw; x++) {
					
					if (x % 8 == 0) {
						if (x != 0)
							res[resx++] = currentres;
						current = a[rx++];
						currentres = 0;
					}
                    read = (current & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					currentres = (byte) (currentres | ((read != value ? selectValue : fill)  << (7 - (x % 8))));
				}
				res[resx++] = currentres;
			}
			break;
		default:
			throw new IllegalArgumentException("Default: not existing or supporting binary operation.");
		}
	}
    
}
