/*
 * A PaddedCounter from 0 to 12 gives two-digit strings. A counter with maximum 1 must throw
 * SecurityException within two calls.
 */
package numbering;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PaddedCounterTest {

	@Test
	public void sliceNamesAreZeroPaddedToTheWidthOfTheLastIndex() {
		PaddedCounter counter = new PaddedCounter( 0, 12 );
		assertEquals( "00", counter.next() );
		// Nine more calls use up 01 to 09, so the eleventh call returns 10.
		for( int i = 1; i < 10; i++ )
			counter.next();
		assertEquals( "10", counter.next() );
	}

	@Test( expected = SecurityException.class )
	public void countingPastTheMaximumFails() {
		PaddedCounter counter = new PaddedCounter( 0, 1 );
		counter.next();
		counter.next();
	}
}
