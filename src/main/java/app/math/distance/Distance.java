package app.math.distance;

/**
 * <pre>
 * Euclidean distance between two 3d positions.
 * </pre>
 */
public final class Distance {

	/**
	 * Constructor.
	 */
	public Distance() {
	}

	/**
	 * Euclidean distance between (x1,y1,z1) and (x2,y2,z2).
	 * @param x1
	 * @param y1
	 * @param z1
	 * @param x2
	 * @param y2
	 * @param z2
	 * @return the distance
	 */
	public double distance(
			final int x1,
			final int y1,
			final int z1,
			final int x2,
			final int y2,
			final int z2) {
		final int dx = x2 - x1;
		final int dy = y2 - y1;
		final int dz = z2 - z1;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}
}
