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
