/*
 * Finds, per band, the level on the rising side of the histogram that lies farthest below the line
 * from the start of the occupied range to the tallest bin, then passes level + 1 for each band to
 * a Thresholder. Here nLevels is the highest bin index, 255 or 65535, not the bin count.
 */
package app.threshold;

import app.intensity.ImageOperator;
import app.hist.Histogram;
import java.awt.image.BufferedImage;
import java.util.Arrays;

public final class TriangleThreshold implements ImageOperator {

	private Thresholder thresholdApplier = new Thresholder();

	private Histogram histogram = new Histogram();

	private int[] levels = null;

	private int channel = -1;

	@Override
	public final void apply(BufferedImage origImg, BufferedImage dstImg, int cEdges) {
		this.thresholdWithChannel(origImg, dstImg, this.channel, cEdges);
	}

	public final void thresholdWithChannel(BufferedImage inputImg, BufferedImage outputImg, int channel, int cEdges) {
		int nbands = inputImg.getRaster().getNumBands();
		int nLevels;
		switch (inputImg.getType()) {

			case BufferedImage.TYPE_INT_RGB:
			case BufferedImage.TYPE_INT_BGR:
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_BYTE_GRAY:
				nLevels = 255;
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				nLevels = 65535;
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
		this.histogram.computeExcluding(inputImg, channel);

		for (int band = 0; band < nbands; ++band) {
			int[] histogramBand = this.histogram.getBins(band);
			int min = 0;
			int peakMax = 0;
			int peak = 0;
			int max = 0;

			for (int i = 0; i < histogramBand.length; ++i) {
				// Defines the min non-empty bin of the histogram
				if (histogramBand[i] > 0) {
					min = i;
					break;
				}
			}
			// min moves one bin below the first non-empty bin and max one above the last, so each
			// end lands on an empty bin unless it is already at the edge.
			if (min > 0) {
				--min;
			}

			for (int i = nLevels; i > 0; --i) {
				// Defines the max non-empty bin of the histogram
				if (histogramBand[i] > 0) {
					max = i;
					break;
				}
			}
			if (max < nLevels) {
				++max;
			}

			// Defines the max bin of the histogram.
			for (int i = 0; i <= nLevels; ++i) {
				// The strict > keeps the first of equally tall bins.
				if (histogramBand[i] > peakMax) {
					peakMax = histogramBand[i];
					peak = i;
				}
			}

			boolean flip = false;
			// When the peak is nearer min, the array is reversed in place so the longer tail comes
			// first; indices map through nLevels - x, so the old max becomes the new min.
			if (peak - min < max - peak) {
				flip = true;
				int i = 0;
				int j = nLevels;
				while (i < j) {
					int temp = histogramBand[i];
					histogramBand[i] = histogramBand[j];
					histogramBand[j] = temp;
					++i;
					--j;
				}
				min = nLevels - max;
				peak = nLevels - peak;
			}

			if (min == peak) {
				this.levels[band] = min;
				continue;
			}

			// Unit normal of the line from (min, 0) to (peak, histogramBand[peak]).

			double aX = histogramBand[peak];
			double bX = min - peak;
			double normAB = Math.sqrt(aX * aX + bX * bX);
			aX /= normAB;
			bX /= normAB;

			double c = (aX * min + bX * histogramBand[min]);
			int farthestLevel = min;
			double maxDist = 0d;

			// bX is negative because min < peak, so dist grows for bins below the line. With bins
			// 0, 0, 2, min 0 and peak 2, dist is 0.707 at level 1 and 0 at level 2, so level 1 is
			// kept and then lowered to 0.
			for (int i = min + 1; i <= peak; ++i) {
				// Signed distance from (i, histogramBand[i]) to that line
				double dist = aX * i + bX * histogramBand[i] - c;
				if (dist > maxDist) {
					farthestLevel = i;
					maxDist = dist;
				}
			}
			farthestLevel -= 1;

			if (flip) {
				int i = 0;
				int j = nLevels;
				while (i < j) {
					int temp = histogramBand[i];
					histogramBand[i] = histogramBand[j];
					histogramBand[j] = temp;
					++i;
					--j;
				}
				// The bins are reversed back, and a level found on the reversed array maps through
				// nLevels - x; for example 40 becomes 215 for 8-bit images.
				this.levels[band] = nLevels - farthestLevel;
			} else {
				this.levels[band] = farthestLevel;
			}
		}

		if (nbands == 1) {
			this.thresholdApplier.setAlphaThreshold(this.levels[0] + 1);
		} else {
			this.thresholdApplier.setThresholds(levels[0] + 1, levels[1] + 1, levels[2] + 1);
		}

		this.thresholdApplier.apply(inputImg, outputImg, cEdges);
	}

	@Override
	public final void setParameters(Object... params) {}

}
