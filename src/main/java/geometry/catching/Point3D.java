/*
 * Holds a mutable point as three double coordinates, all starting at zero, and reads and writes
 * them through the Position3D getters and setters.
 */
package geometry.catching;

import app.geometry.Position3D;

/**
 * A point in three-dimensional space.
 *
 */
public final class Point3D implements Position3D{


	/**
	 * x coordinate.
	 */
	private double coordX;

	/**
	 * y coordinate.
	 */
	private double coordY;
	
	/**
	 * z coordinate.
	 */
	private double coordZ;

	/**
	 * Constructs a Point3D.
	 */
	public Point3D( ) {

		super( );
	}


	@Override
	public final double getX( ) {
	
		return coordX;
	}


	@Override
	public final double getY( ) {
	
		return coordY;
	}


	@Override
	public final double getZ( ) {
	
		return coordZ;
	}


	/**
	 * Leaves z unchanged, so a point set earlier with three coordinates keeps its old z.
	 */
	@Override
	public final void setPosition( double x, double y ) {
	
		coordX = x;
		coordY = y;
	}


	@Override
	public final void setPosition( double x, double y, double z ) {
	
		coordX = x;
		coordY = y;
		coordZ = z;
	}
}
