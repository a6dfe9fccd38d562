package math.membership;

import app.math.MathUtils;

/**
 * A membership function depending on the distance
 * of the input value from a center.
 */
public class BellMembership implements MembershipFunction {


	private int width;

	private int center;

	private double height;


	/**
	 * A bell membership function.
	 *
	 * @param width		the power of the distance from the center.
	 * @param center	the center.
	 * @param height	the divisor of the powered distance.
	 */
	public BellMembership( int width, int center, double height ) {

		this.width = width;
		this.center = center;
		this.height = height;
	}


	@Override
	public final double evaluate( double x ) {

		return MathUtils.intPow( Math.abs( x - center ), width )/ height;
	}


	@Override
	public final double getParameter( int index ) {
		// The index is ignored; width is returned for every index.
		return width;
	}
}
