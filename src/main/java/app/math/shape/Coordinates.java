package app.math.shape;

/**
 * <pre>
 *  Defines geometric coordinate point.
 *  </pre>
 *  */
public interface Coordinates {

	/**
	 * Method getX.
	 * @return int coordinate (0-indexed)
	 */
	int getX();

	/**
	 * Method getY.
	 * @return int coordinate (0-indexed)
	 */
	int getY();
}
