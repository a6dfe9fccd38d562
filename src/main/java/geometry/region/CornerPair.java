package geometry.region;

import app.geometry.Position3D;
import geometry.catching.Point3D;

/**
 * A geometric entity holding the data
 * of two points.
 *
 */
public final class CornerPair {

	/**
	 * The getters return these stored objects, so a caller changing them changes the pair.
	 */
	private Position3D second = new Point3D( );

	private Position3D first = new Point3D( );


	/**
	 * Creates a pair of points.
	 */
	public CornerPair( ) {

		super( );
	}


	/**
	 * Returns the first data point.
	 * 
	 * @return	the first data point.
	 */
	public final Position3D getFirst( ) {

		return first;
	}


	/**
	 * Returns the second data point.
	 * 
	 * @return	the second data point.
	 */
	public final Position3D getSecond( ) {

		return second;
	}


	public final void setPoints( double x1, double y1, double z1, double x2, double y2, double z2 ) {

		// The first three coordinates go to second and the last three to first, so getFirst
		// returns (x2, y2, z2).
		second.setPosition( x1, y1, z1 );
		first.setPosition( x2, y2, z2 );
	}
}
