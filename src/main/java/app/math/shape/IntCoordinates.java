/*
 * Holds a two-dimensional integer point in a two-element array, x first and y second, and exposes
 * it through the Coordinates getters and a space-separated text form.
 */
package app.math.shape;

/**
 * <pre>
 * Defines int coordinates
 * coord[0] = x
 * coord[1] = y
 * </pre>
 */ 
public final class IntCoordinates implements Coordinates
{

	private int[] coords	= null;
	private int size		= 0;

	/**
	 * Constructor.
	 */
	public IntCoordinates() 
	{
		super();
	}

	/**
	 * Constructor.
	 * @param x
	 * @param y
	 */
	public IntCoordinates(final int x, final int y) 
	{
		super();
		this.size	= 2;
		this.coords	= null;
		this.coords	= new int[2];
		this.coords[0] = x;
		this.coords[1] = y; 
	}
	
	@Override
	public final int getX() { return this.coords[0]; }

	@Override
	public final int getY() { return this.coords[1]; }
	
	@Override
	public final String toString() {

		// Writes the first size-1 values each followed by a space, then the last value and a
		// newline, so (3, 7) gives "3 7\n"; size is set only by the two-argument constructor.
		final StringBuilder strRes = new StringBuilder(113);
		for (int i = 0; i < this.size-1; ++i) {
				strRes.append(coords[i]).append(" ");
		}
		strRes.append(coords[size-1]).append("\n");
		return strRes.toString();
	}
}
