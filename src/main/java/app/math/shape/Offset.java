package app.math.shape;

/**
 * <pre>
 * Defines a 3d offset to a center x,y,z position.
 * Assignments:
 * 	x,y,z:		x,y,z offsets
 * 	index:		index of the offset in voxels. Depends on stride.
 * </pre>
 */
public class Offset {

	public int x;
	public int y;
	public int z;
	public int index;

	/**
	 * Constructor.
	 * @param x
	 * @param y
	 * @param z
	 * @param index
	 */
	public Offset(
			final int x,
			final int y,
			final int z,
			final int index) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.index = index;
	}
}
