/*
 * For a single-band image, picks a lower and an upper intensity at the configured percentiles of
 * the histogram and marks pixels lying between them, bounds included, through a RangeThreshold.
 * Percentiles are validated when set, by the constructor or setParameters, and are read on each
 * apply. The thresholds array holds a {low, high} pair at indices 2b and 2b+1 and is copied into
 * the RangeThreshold before it runs.
 */
package app.threshold;

import app.intensity.ImageOperator;
import app.hist.Histogram;
import java.awt.image.BufferedImage;
import java.util.Arrays;

public final class PercentileRangeThreshold implements ImageOperator {

	private RangeThreshold rangeThresholder = new RangeThreshold();

	private Histogram histogram = new Histogram();

	private int[] thresholds = null;

	private int channel = -1;

	private int minPercentile = 50;

	private int maxPercentile = 75;

	public PercentileRangeThreshold() {}

	public PercentileRangeThreshold(int min, int max) {
		this.setPercentiles(min, max);
	}

	@Override
	public final void apply(BufferedImage origImg, BufferedImage newImg, int cEdges) {
		int nBands = origImg.getRaster().getNumBands();

		if (nBands != 1) {
			throw new IllegalArgumentException("Only images with one channel/band are supported.");
		}

		int nLevels;
		switch (origImg.getType()) {
			case BufferedImage.TYPE_INT_RGB:
			case BufferedImage.TYPE_INT_BGR:
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_BYTE_GRAY:
				nLevels = 256;
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				nLevels = 65536;
				break;
			default:
				throw new IllegalArgumentException("Image type not supported.");
		}

		if (this.thresholds == null || this.thresholds.length != (nBands << 1)) {
			this.thresholds = null;
			this.thresholds = new int[nBands << 1];
		}
		Arrays.fill(this.thresholds, -1);

		double[] absStats = new double[nLevels];

		this.channel = channel;
		this.histogram.computeExcluding(origImg, channel);

		for (int b = 0; b < nBands; ++b) {
			int[] histogramBand = this.histogram.getBins(b);

			// sigma is the total pixel count; if it is 0 every fraction is NaN, no comparison
			// succeeds and both thresholds stay -1.
			double sigma = cumulativeSum(histogramBand, nLevels - 1);

			// Minimum threshold computation

			double p = minPercentile / 100d;

			Arrays.fill(absStats, 0d);
			// The level whose cumulative fraction is closest to p wins, and the strict < keeps the
			// lowest of tied levels. Counts 1, 1, 2 at levels 0..2 give fractions 0.25, 0.5, 1.0,
			// so p = 0.5 picks level 1 exactly, and p = 0.75 ties levels 1 and 2 at 0.25 and also
			// picks 1.
			double min = 1d;
			for (int i = 0; i < nLevels; ++i) {
				absStats[i] = Math.abs((cumulativeSum(histogramBand, i) / sigma) - p);

				if (absStats[i] < min) {
					min = absStats[i];
					this.thresholds[b << 1] = i;
				}
			}

			// Maximum threshold computation

			p = maxPercentile / 100d;

			Arrays.fill(absStats, 0d);
			min = 1d;
			for (int i = 0; i < nLevels; ++i) {
				absStats[i] = Math.abs((cumulativeSum(histogramBand, i) / sigma) - p);

				if (absStats[i] < min) {
					min = absStats[i];
					this.thresholds[(b << 1) + 1] = i;
				}
			}
		}

		switch (nBands) {
			case 1:
				this.rangeThresholder.setThresholds(this.thresholds);
				this.rangeThresholder.apply(origImg, newImg, cEdges);
				break;
			default:
				throw new IllegalArgumentException("Only one channel supported.");
		}
	}

	/**
	 * Sums counts from index 0 up to limit inclusive, so a limit of nLevels - 1 yields the total.
	 */
	private static double cumulativeSum(int[] counts, int limit) {
		double sum = 0;
		for (int i = 0; i <= limit; ++i) {
			sum += counts[i];
		}
		return sum;
	}

	/** Sets the minimum and maximum percentiles to computed thresholds,
	 * where the minimum is related to the lower threshold.
	 *
	 * @param parameters is an array of two integer values.
	 * @throws IllegalArgumentException If not exactly two parameters are passed.
	 */
	@Override
	public final void setParameters(Object... parameters) {
		if (parameters.length != 2) {
			throw new IllegalArgumentException("2 parameters required.");
		}
		// Each value must be an Integer, otherwise the cast throws ClassCastException; range and
		// order are checked by setPercentiles.
		this.setPercentiles((Integer) parameters[0], (Integer) parameters[1]);
	}

	/** Sets the minimum and maximum percentiles to computed thresholds,
	 * where the minimum is related to the lower threshold.

	 * @param min The minimum percentile.
	 * @param max The maximun percentile.
	 */
	private void setPercentiles(int min, int max) {
		if (min < 0 || 100 < min) {
			throw new IllegalArgumentException("The min percentile is not into the range [0,100].");
		}
		if (max < 0 || 100 < max) {
			throw new IllegalArgumentException("The max percentile is not into the range [0,100].");
		}
		// Equal percentiles are rejected, yet the computed levels can still coincide, as in the
		// 0.5 and 0.75 example above.
		if (max <= min) {
			throw new IllegalArgumentException("max <= min.");
		}
		this.minPercentile = min;
		this.maxPercentile = max;
	}

}
