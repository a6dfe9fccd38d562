package app.math.shape;

/**
 * <pre>
 * 2D or 3D vector; the constructors store no values.
 * </pre>
 */
public final class Vector {

	/**
	 * Constructor.
	 */
	public Vector() {
	}

	/**
	 * Constructor.
	 * @param x
	 * @param y
	 */
	public Vector(final double x, final double y) {

	}

	/**
	 * Constructor.
	 * @param x
	 * @param y
	 * @param z
	 */
	public Vector(final double x, final double y, final double z) {

	}
}
