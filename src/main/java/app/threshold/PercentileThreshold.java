/*
 * Chooses one threshold per band at the configured percentile of that band's histogram and passes
 * level + 1 for each band to a Thresholder, which produces the destination image. The percentile
 * is range-checked when set and copied into a local at the start of apply.
 */
package app.threshold;

import app.intensity.ImageOperator;
import app.hist.Histogram;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/** This class has only one parameter, which should be a integer value into the interval [0,100].*/
public final class PercentileThreshold implements ImageOperator {

	private Thresholder rangeThresholder = new Thresholder();

	private Histogram histogram = new Histogram();

	private int[] levels = null;

	private int channel = -1;

	private int percentile = 50;

	public PercentileThreshold() {}

	public PercentileThreshold(int p) {
		this.setPercentile(p);
	}

	@Override
	public final void apply(BufferedImage origImg, BufferedImage newImg, int cEdges) {
		int percentile = this.percentile;
		int nbands = origImg.getRaster().getNumBands();

		int nLevels;
		switch (origImg.getType()) {

			case BufferedImage.TYPE_INT_RGB:
			case BufferedImage.TYPE_INT_BGR:
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_BYTE_GRAY:
				nLevels = 256;
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				nLevels = 256 * 256;
				break;
			default:
				throw new IllegalArgumentException("Image type not supported.");
		}

		if (this.levels == null || this.levels.length != nbands) {
			this.levels = null;
			this.levels = new int[nbands];
		}
		Arrays.fill(this.levels, -1);

		this.channel = channel;
		this.histogram.computeExcluding(origImg, channel);

		for (int b = 0; b < nbands; ++b) {
			int[] histogramBand = this.histogram.getBins(b);

			// min starts at 1, the largest possible gap between a fraction and p, so any smaller
			// gap sets the level; with an empty histogram the fractions are NaN and the level
			// stays -1.
			double min = 1d;
			this.levels[b] = -1;
			double p = percentile / 100d;
			double[] absStats = new double[nLevels];
			Arrays.fill(absStats, 0d);
			// The level whose cumulative fraction is closest to p is kept, the lowest on ties. For
			// counts 1, 1, 2 and percentile 50, the fractions 0.25, 0.5, 1.0 pick level 1, so 2
			// reaches the Thresholder.
			double sM = cumulativeSum(histogramBand, nLevels - 1);
			for (int i = 0; i < nLevels; ++i) {
				absStats[i] = Math.abs((cumulativeSum(histogramBand, i) / sM) - p);

				if (absStats[i] < min) {
					min = absStats[i];
					this.levels[b] = i;
				}
			}
		}

		if (nbands == 1) {
			this.rangeThresholder.setAlphaThreshold(this.levels[0] + 1);
		} else {
			this.rangeThresholder.setThresholds(levels[0] + 1, levels[1] + 1, levels[2] + 1);
		}

		this.rangeThresholder.apply(origImg, newImg, cEdges);
	}

	private static double cumulativeSum(int[] counts, int limit) {
		double sum = 0;
		for (int i = 0; i <= limit; ++i) {
			sum += counts[i];
		}
		return sum;
	}

	@Override
	public final void setParameters(Object... parameters) {
		if (parameters.length != 1) {
			throw new IllegalArgumentException("Only 1 parameter required.");
		}
		// The cast unboxes an Integer and throws ClassCastException for any other type; the range
		// 0..100 is enforced by setPercentile.
		this.setPercentile((int) parameters[0]);
	}

	private void setPercentile(int i) {
		if (i < 0 || 100 < i) {
			throw new IllegalArgumentException("The percentile is not into the range [0,100].");
		}
		this.percentile = i;
	}

}
