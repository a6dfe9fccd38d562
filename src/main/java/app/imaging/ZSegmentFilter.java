/*
 * Implements ImageOperator without doing image work: apply always throws IllegalStateException,
 * and setParameters checks for exactly one Integer argument without storing it.
 */
package app.imaging;

import java.awt.image.BufferedImage;
import app.intensity.ImageOperator;

public final class ZSegmentFilter implements ImageOperator {

	private int count = 0;
	public ZSegmentFilter()
	{
		super();
	}

	public final void apply(final BufferedImage source, final BufferedImage target, final int numThreads) {
		throw new IllegalStateException("Z segment does not make any sense for an image.");
	}

	@Override
	public final void setParameters(final Object... params) {
		if (params.length != 1)
			throw new IllegalArgumentException("Exactly 1 parameter required.");
		((Integer) params[0]).intValue();
	}

}
