package math.membership;

/**
 * General attributes of membership functions.
 *
 */
public interface MembershipFunction {


	/**
	 * Evaluates the membership function at the given value.
	 * 
	 * @param x	the value at which the function is to be evaluated.
	 * @return 	a value measuring the membership of {@code x} to the current
	 * 			membership function.
	 */
	public abstract double evaluate( double x );


	/**
	 * Returns a parameter identifying the current membership function.
	 * 
	 * @param index				the index of the parameter.
	 */
	public abstract double getParameter( int index );
}
