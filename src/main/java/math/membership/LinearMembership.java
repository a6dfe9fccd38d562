package math.membership;

import java.util.Arrays;

/**
 * A linear membership function.
 * 
 *
 */
public class LinearMembership implements MembershipFunction {


	private double[] coefficients = null;


	/**
	 * A linear membership function.
	 *
	 * @param membershipCoefficients		(m, q)
	 */
	public LinearMembership( double[] membershipCoefficients ) {

		// Copied to exactly two entries: a longer array is truncated, a shorter one is padded with
		// 0.0, and later edits to the caller's array do not reach this function.
		coefficients = Arrays.copyOf( membershipCoefficients, 2 );
	}


	@Override
	public final double evaluate( double x ) {

		return coefficients[ 0 ]* x + coefficients[ 1 ];
	}


	@Override
	public final double getParameter( int index ) {

		// The index is ignored; the slope m is always returned.
		return coefficients[ 0 ];
	}
}
