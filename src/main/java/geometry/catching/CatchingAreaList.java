package geometry.catching;

import app.math.shape.Offset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A mechanism for handling a list of
 * points to catch.
 * 
 *
 */
public final class CatchingAreaList {


	/**
	 * Only read and written through getIndex and setIndex; starts at -1.
	 */
	private int index = -1;

	/**
	 * With the default of 0, findIndex matches only exact coordinates.
	 */
	private int catchingArea = 0;

	private List<Offset> items = null;

	private String description = null;


	/**
	 * Creates a list backed by an array.
	 */
	public CatchingAreaList( ) {
		// The capacity of 1111 only presizes the array; the list still grows past it.
		items = new ArrayList< Offset >( 1111 );
	}


	/**
	 * Creates a list backed by a linked list.
	 * 
	 * @param complexity	unused.
	 */
	public CatchingAreaList( byte complexity ) {
		// The argument only selects this linked-list constructor.
		items = new LinkedList< Offset >( );
	}


    /**
     * <p>Returns the index of the first point in the list lying within the catching area around the passed coordinates or <code>-1</code> if no such point can be found.</p>
     *
     * @param xPoint		the x-coordinate of an input point.
     * @param yPoint		the y-coordinate of an input point.
     * @param z				the z-coordinate of an input point.
     * @return				the index of the point found, or -1.
     */
	public final int findIndex( int xPoint, int yPoint, int z ) {

		// The box is inclusive at both ends. With catchingArea 2 and xPoint 10, any x from 8 to 12
		// matches.
		int					xLeft= xPoint- catchingArea;
		int					xRight= xPoint+ catchingArea;
		int					yLeft= yPoint- catchingArea;
		int					yRight= yPoint+ catchingArea;
		int					zLeft= z- catchingArea;
		int					zRight= z+ catchingArea;

		int					counter= 0;

		// A linear scan that returns the first match in list order. Every item must be a
		// Offset, or the cast throws ClassCastException.
		for( Object geometry : items )
		{
			Offset pixel= ( Offset )geometry;

			if( pixel.x >= xLeft && pixel.x <= xRight )
			if( pixel.y >= yLeft && pixel.y <= yRight )
			if( pixel.z >= zLeft && pixel.z <= zRight )

				return counter;

			// Tracks the list position, since the for-each loop has no index.
			counter++;
		}

		return -1;
	}


    /**
     * Same as {@link #addPoint} with a z-coordinate of 0, but does nothing if a point
     * within the catching area has been added yet.
     *
     * @param x				Cartesian X-coordinate of the pixel to add to this list.
     * @param y				Cartesian Y-coordinate of the pixel to add to this list.
     * @param z				ignored; 0 is used.
     * @return				-2 if the item has been added; -1 otherwise.
     */
	public final int addUnique( int x, int y, int z ) {

		// The search always uses z = 0. A point within the catching area of an existing one is not
		// added, and -1 is returned.
		if( findIndex( x, y, 0 ) != -1 ) {
			return -1;
		}
		
		return addPoint( x, y, 0 );
	}


    /**
     * Adds the point to the end of the list.
     *
     * @param x				Cartesian X-coordinate of the pixel to add to this list.
     * @param y				Cartesian Y-coordinate of the pixel to add to this list.
     * @param z				Cartesian Z-coordinate of the pixel to add to this list.
     * @return				-2 if the item has been added; -1 otherwise.
     */
	public final int addPoint( int x, int y, int z ) {

        // For ArrayList and LinkedList, add always returns true, so -2 is the result. The value -1
        // marks a point with no associated value.
        if( items.add( new Offset( x, y, z, -1 ) ) ) {

            return -2;

        } else {

            return -1;
        }
	}


    /**
     * Adds the point, with an associated value, to the end of the list.
     *
     * @param x				Cartesian X-coordinate of the pixel to add to this list.
     * @param y				Cartesian Y-coordinate of the pixel to add to this list.
     * @param z				Cartesian Z-coordinate of the pixel to add to this list.
     * @param index			the value associated with the point.
     * @return				-2 if the item has been added; -1 otherwise.
     */
	public final int addPointWithValue( int x, int y, int z, int index ) {

        // ContourExtractor stores the pixel's position in the scanned image here.
        if( items.add( new Offset( x, y, z, index ) ) ) {

            return -2;

        } else {

            return -1;
        }
	}


    /**
     * <p>Overwrites the coordinates of the point at the specified index of the list.</p>
     *
     * @param pointIndex	the index where the coordinates have to be written.
     * @param xPoint		the x-coordinate of an input point.
     * @param yPoint		the y-coordinate of an input point.
     * @param zPoint		ignored; the z-coordinate is set to 0.
     * @return				-2 if the point has been written; -1 otherwise.
     */
	public final int setPoint( int pointIndex, int xPoint, int yPoint, int zPoint ) {

		// An out-of-range index returns -1 instead of throwing.
		if( pointIndex >= items.size( ) || pointIndex< 0 ) {

			return -1;
		}

		Offset geometry= items.get( pointIndex );

		geometry.x = xPoint;
		geometry.y = yPoint;
		geometry.z = 0;

		return -2;
	}
	
	
	
    /**
     * Removes an item from the list,
     * given its position index in ascending order
     * starting from 0.
     *
     * @param index			the position index in ascending order starting from 0.
     * @return				-2 if the item has been removed; -1 otherwise.
     */
	public final int removeAt( int index ) {

		if( index >= items.size( ) || index< 0 ) {

			return -1;
		}

		// remove returns the removed element, so -1 comes only from a stored null, which the add
		// methods here never insert.
		if( items.remove( index ) != null ) {

			return -2;
		}
		else {
			return -1;
		}
	}


    /**
     * Removes all of the elements from the list.
     * The list will be empty after this call returns.
     */
	public final void clear( ) {

		items.clear( );
	}



    /**
     * Returns the iterator over the elements in this collection.
     *
     * @return			the iterator over the elements in this collection.
     */
	public final Iterator iterator( ) {

		// Iterates the backing list, so removing through the iterator changes this list.
		return items.iterator( );
	}


    /**
     * Returns the total number of items in the list.
     *
     * @return								the total number of items.
     */
	public final int size( ) {

		return items.size( );
	}


    /**
     * Returns the total number of items in the list.
     *
     * @return								the total number of items.
     */
	public final int count( ) {

		return items.size( );
	}


    /**
     * Sets the size of the neighborhood (catching area) in pixels.
     *
     * @param areaRadius	the size of the neighborhood (catching area) in pixels.
     * @throws IllegalArgumentException	if the size is negative.
     */
	public final void setCatchingArea( int areaRadius ) {

		// Zero is allowed and means exact-match only.
		if( areaRadius < 0 ) {
			throw new IllegalArgumentException( "CatchingArea < 0" ); //$NON-NLS-1$
		}
		catchingArea = areaRadius;
	}



	public final int getIndex() {
		return index;
	}



	public final void setIndex( int index ) {
		this.index = index;
	}



	/**
	 * Returns the items of the list.
	 * Items are instances of {@link Offset}
	 * class.
	 * 
	 * @return	the items of the list.
	 */
	public final List<Offset> getItems() {
		// The backing list itself, not a copy.
		return items;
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
