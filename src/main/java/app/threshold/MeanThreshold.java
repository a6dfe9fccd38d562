/*
 * Computes one threshold per band as the count-weighted mean intensity of the band's histogram.
 * Each apply call sizes the level array to the band count, refills the histogram, derives the
 * levels, and then sets and runs the Thresholder, which writes the destination image.
 */
package app.threshold;

import app.intensity.ImageOperator;
import app.hist.Histogram;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/** This algorithm has no parameters settings (setParameters() does nothing).*/
public final class MeanThreshold implements ImageOperator {

	private Thresholder thresholdApplier = new Thresholder();

	private Histogram histogram = new Histogram();

	private int[] levels = null;

	private int channel = -1;

	@Override
	public final void apply(BufferedImage origImg, BufferedImage newImg, int cEdges) {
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

			double sumAux = 0d;
			double histAux = 0d;

			// histAux counts pixels and sumAux adds their intensities; two pixels at 10 and two at
			// 13 give 46 / 4 = 11.5.
			for (int i = 0; i < nLevels; ++i) {
				histAux += histogramBand[i];
				sumAux += (double) i * histogramBand[i];
			}

			// The floor rounds the mean down, so 11.5 becomes 11; with no counted pixels the
			// quotient is NaN and the cast gives 0.
			this.levels[b] = (int) Math.floor(sumAux / histAux);
		}

		if (nbands == 1) {
			this.thresholdApplier.setAlphaThreshold(this.levels[0] + 1);
		} else {
			this.thresholdApplier.setThresholds(levels[0] + 1, levels[1] + 1, levels[2] + 1);
		}
		this.thresholdApplier.apply(origImg, newImg, cEdges);
	}

	/** This algorithm has no parameters settings (this method does nothing).*/
	@Override
	public final void setParameters(Object... params) {
		;
	}

}
