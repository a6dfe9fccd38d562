package app.filter;

/**
 * Data type codes of the arrays handed to the morphological passes.
 */
final class Operations {
	/** int data */
	static final int INTEGER = -1;
	/** byte or 8-bit data */
	static final int BYTE = -2;
	/** short data */
	static final int SHORT = -3;
	/** float data */
	static final int FLOAT = -4;
	/** double data */
	static final int DOUBLE = -5;
}
