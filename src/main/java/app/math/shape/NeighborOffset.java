package app.math.shape;

/**
 * <pre>
 * Defines neighboring 3d offset to center x,y,z position, with a level
 * and a distance to the center.
 * Assignments:
 * 	x,y,z:		x,y,z offsets
 * 	level:		level, -1 if unset
 * 	distance:	distance to center, -1 if unset
 * 	index:		index of the offset in voxels. Depends on stride.
 * </pre>
 */
public final class NeighborOffset extends Offset {

	/**
	 * Each constructor sets only one of level and distance; the other keeps -1.
	 */
	public int level = -1;
	public double distance = -1;  

	/**
	 * Constructor.
	 * @param x
	 * @param y
	 * @param z
	 * @param index
	 * @param level
	 */
	public NeighborOffset(
			final int x, 
			final int y, 
			final int z,
			final int index,
			final int level) {
		super(x, y, z, index);
    	this.level = level;
	}
	
	/**
	 * Constructor; the index is always set to -1.
	 * @param x
	 * @param y
	 * @param z
	 * @param index unused
	 * @param vecLength
	 */
	public NeighborOffset(
			final int x,
			final int y,
			final int z,
			final int index,
			final double vecLength) {
		// Index starts as -1 whatever is passed. StructuringElement2.setStride fills it in.
		super(x, y, z, -1);
		this.distance = vecLength;
	}
}
