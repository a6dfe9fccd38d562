package geometry.region;

import app.geometry.Position3D;
import geometry.catching.Point3D;

/**
 * A geometric entity holding the data
 * of an axis-aligned rectangular region.
 *
 */
public final class Selection {


	/**
	 * coordinates of the top-left corner.
	 */
	private Position3D topLeft = new Point3D( );

	/**
	 * coordinates of the top-right corner.
	 */
	private Position3D topRight = new Point3D( );

	/**
	 * coordinates of the bottom-left corner.
	 */
	private Position3D bottomLeft = new Point3D( );
	
	/**
	 * coordinates of the bottom-right corner.
	 */
	private Position3D bottomRight = new Point3D( );

	/**
	 * Optional label of the selection.
	 */
	private String label = null;

	/**
	 * Creates an empty selection.
	 */
	public Selection( ) {

		super( );
	}


	/**
	 * Sets up the corners of the selection.
	 * 
	 * @param x0	left X.
	 * @param y0	top Y.
	 * @param x1	right X.
	 * @param y1	bottom Y.
	 */
	public final void setCorners( int x0, int y0, int x1, int y1 ) {

		// Corners are stored exactly as given with no ordering check, so x0 > x1 or y0 > y1 is
		// kept. The two-argument setPosition leaves each corner's z unchanged.
		topLeft.setPosition( x0, y0 );
		topRight.setPosition( x1, y0 );
		
		bottomLeft.setPosition( x0, y1 );
		bottomRight.setPosition( x1, y1 );
	}


    /** 
     * Returns a string representation of the object.
     *
     * @return	always {@code null}.
     */
	@Override
	public final String toString( ) {
		
		return null;
	}
}
