package app.filter;

/**
 * This class provides a mapping of Algorithm indices into switch order
 * statements. Wraps the switch labels.
 * 
 * 
 */
final class AlgorithmMap2 {
	static final int[] switchMap = new int[3];

	static {

		try {
			// Indices are the constant minus one, so the constants must be 1 to 3. A missing
			// constant leaves its slot 0, which process rejects.
			switchMap[Algorithm.ARITHMETIC - 1] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			switchMap[ Algorithm.MAX  - 1] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			switchMap[ Algorithm.HISTOGRAM  - 1] = 3;
		} catch (NoSuchFieldError e) {
		}
	}
}
