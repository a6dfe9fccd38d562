package app.threshold;

import app.intensity.ImageOperator;
import app.hist.Histogram;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * For each band, picks the level t with the lowest summed fuzzy entropy of the part at or below t
 * and the part above t, each measured against its own mean. The result is applied through a
 * Thresholder at level + 1.
 */
public final class EntropyThreshold implements ImageOperator {

	/** The object used to apply the thresholds in the images. */
	private Thresholder thresholdApplier = new Thresholder();

	/** The objecet used to compute the histogram. */
	private Histogram histogram = new Histogram();

	/** The array containing the computed thresholds. */
	private int[] levels = null;

	/**	These arrays are reallocated only when the number of levels changes, and are filled
	 * 	with their appropriate values right before being used, during threshold computation.*/
	private double[] meansFore;
	private double[] meansBack;

	/** The channel passed to the histogram computation; -1 by default. */
	private int channel = -1;

	@Override
	public final void apply(BufferedImage origImg, BufferedImage dstImg, int cEdges) {
		// Uses the channel from the last thresholdWithChannel call, or -1 if there has been none.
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
				nLevels = 256;
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				nLevels = 256 * 256;
				break;
			default:
				throw new IllegalArgumentException("Image type not supported.");
		}

		// The mean buffers are reused between calls and reallocated only when nLevels changes
		// between 256 and 65536.
		if (this.meansFore == null || this.meansFore.length != nLevels) {
			this.meansBack = null;
			this.meansFore = null;
			this.meansFore = new double[nLevels];
			this.meansBack = new double[nLevels];
		}

		if (this.levels == null || this.levels.length != nbands) {
			this.levels = null;
			this.levels = new int[nbands];
		}
		Arrays.fill(this.levels, -1);

		this.channel = channel;
		this.histogram.computeExcluding(inputImg, channel);

		for (int b = 0; b < nbands; ++b) {
			int[] histogramBand = this.histogram.getBins(b);
			int hMin = this.histogram.getChannelMinIndices()[b];
			int hMax = this.histogram.getChannelMaxIndices()[b];

			// Distances are scaled by the histogram span. When hMax equals hMin every counted level
			// lies at distance 0 from its mean, so the scale is 0 and membership is 1.
			double lKSq = (hMax == hMin) ? 0d : 1d / (hMax - hMin);

			Arrays.fill(this.meansFore, 0);

			double sumAux = 0d;
			double histAux = 0d;

			for (int i = hMin; i < nLevels; ++i) {
				sumAux += (double) i * histogramBand[i];
				histAux += histogramBand[i];

				// meansFore[i] is the mean level over hMin..i. Counts of 2 at level 10 and 1 at
				// level 13 give meansFore[13] = 36/3 = 12.
				this.meansFore[i] = sumAux / histAux;
			}

			Arrays.fill(this.meansBack, 0);

			sumAux = 0d;
			histAux = 0d;
			for (int i = hMax; i > 0; --i) {
				sumAux += (double) i * histogramBand[i];
				histAux += histogramBand[i];

				// meansBack[i-1] is the mean level over i..hMax, stored one slot lower so that
				// index t gives the mean of the part above t.
				this.meansBack[i - 1] = sumAux / histAux;
			}

			this.levels[b] = -1;
			double ht = Double.MAX_VALUE;
			for (int t = 0; t < nLevels; ++t) {
				// Fuzzy entropy of the foreground and then the background, in one sum
				double sum = 0d;

				for (int i = 0; i <= t; ++i) {
					if (histogramBand[i] != 0) {
						double mS;
						// Membership is 1/(1 + distance/(hMax-hMin)). Values within 1e-6 of 0 or 1
						// are skipped, because log(0) there would make the term NaN.
						if ((mS = (1d / (1d + lKSq * Math.abs(i - this.meansFore[t])))) < 1E-6 || mS > 0.999999)
							;
						else
							sum += histogramBand[i] * (-mS * Math.log(mS) - ((1d - mS) * Math.log(1d - mS)));
					}
				}

				for (int i = t + 1; i < nLevels; ++i) {
					if (histogramBand[i] != 0) {
						double mS;
						if ((mS = (1d / (1d + lKSq * Math.abs(i - this.meansBack[t])))) < 1E-6 || mS > 0.999999)
							;
						else
							sum += histogramBand[i] * (-mS * Math.log(mS) - ((1d - mS) * Math.log(1d - mS)));
					}
				}

				if (sum < ht) {
					ht = sum;
					this.levels[b] = t;
				}
			}
		}

		if (nbands == 1) {
			// One band uses the alpha threshold; otherwise at least three levels are read.
			this.thresholdApplier.setAlphaThreshold(this.levels[0] + 1);
		} else {
			this.thresholdApplier.setThresholds(levels[0] + 1, levels[1] + 1, levels[2] + 1);
		}

		this.thresholdApplier.apply(inputImg, outputImg, cEdges);
	}

	@Override
	public final void setParameters(Object... params) {}
}
