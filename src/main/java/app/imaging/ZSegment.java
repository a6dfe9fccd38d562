/*
 * Implements the image operator interface without filtering anything: apply always throws
 * IllegalStateException, and setParameters accepts exactly one argument.
 */
package app.imaging;

import java.awt.image.BufferedImage;
import app.intensity.ImageOperator;

public final class ZSegment implements ImageOperator {

	private int zValue = 0;
	
	@Override
	public final void apply(BufferedImage src, BufferedImage dst, int numberOfThreads) {
		// Thrown whatever the arguments are, before src, dst or the thread count is read.
		throw new IllegalStateException("Z segment does not make any sense for an image.");
	}

	@Override
	public final void setParameters(Object... parameters) {
		if(parameters.length!=1) {
			throw new IllegalArgumentException("Exactly 1 parameter required.");
		}
		
		// A non-Integer argument throws ClassCastException; null throws NullPointerException on
		// unboxing.
		int zValue = (Integer)parameters[0];
	}

}
