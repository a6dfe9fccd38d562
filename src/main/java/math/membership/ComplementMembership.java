package math.membership;

import app.math.MathUtils;

/**
 * A membership function decreasing from 1 with the
 * absolute value of the input.
 */
public class ComplementMembership implements MembershipFunction {


	private int width;

	private double slope;


	/**
	 * A complement membership function.
	 *
	 * @param width		the power of the input's absolute value.
	 * @param slope		the divisor of the powered value.
	 */
	public ComplementMembership( int width, double slope ) {

		this.width = width;
		this.slope = slope;
	}


	@Override
	public final double evaluate( double x ) {

		return -MathUtils.intPow( Math.abs( x ), width )/ slope + 1;
	}


	@Override
	public final double getParameter( int index ) {
		// The index is ignored; width is returned for every index.
		return width;
	}
	
}
