package app.threshold;

import app.intensity.ImageOperator;
import app.hist.Histogram;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import imaging.ArrayCompare;

public final class MinimumThreshold implements ImageOperator {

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
				// nLevels here is the last index (255 or 65535), so H[i + 1] and H[nLevels] stay
				// within the 256- or 65536-entry histogram.
				nLevels = 256 - 1;
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				nLevels = 256 * 256 - 1;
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
			int it = 0;
			this.levels[b] = -1;

			double[] H = ArrayCompare.toDoubleArray(this.histogram.getBins(b));
			double[] iH = new double[H.length];

			// Adaptatively smooth the histogram until it has only two local
			// maximum
			while (!isBimodal(H)) {
				for (int i = 1; i < nLevels; ++i) {
					iH[i] = (H[i - 1] + H[i] + H[i + 1]) / 3d;
				}
				iH[0] = (H[0] + H[1]) / 3d;
				iH[nLevels] = (H[nLevels - 1] + H[nLevels]) / 3d;
				System.arraycopy(iH, 0, H, 0, H.length);
				if (++it > 10000) {
					throw new IllegalStateException(
							"Minimum: threshold not found after 10000 iterations.");
				}
			}

			// A valley needs a strict drop on the left and a rise or flat step on the right. The
			// first match, the valley between the two maxima, is kept; the level stays -1 if none is found.
			for (int i = 1; i < nLevels; ++i) {
				if (H[i - 1] > H[i] && H[i + 1] >= H[i]) {
					this.levels[b] = i;
					break;
				}
			}
		}
		if (nbands == 1) {
			this.thresholdApplier.setAlphaThreshold(this.levels[0] + 1);
		} else {
			this.thresholdApplier.setThresholds(levels[0] + 1, levels[1] + 1, levels[2] + 1);
		}
		this.thresholdApplier.apply(origImg, newImg, cEdges);
	}

	/** Returns true if the series has exactly two local maximums. */
	private static boolean isBimodal(double[] H) {
		int count = 0;
		final int end = H.length - 1;
		for (int i = 1; i < end; ++i) {
			// Find local maximum
			if (H[i - 1] < H[i] && H[i + 1] < H[i]) {
				++count;

				if (count > 2) {
					return false;
				}
			}
		}
		return count == 2;
	}

	/** This algorithm has no parameters settings (this method does nothing).*/
	@Override
	public final void setParameters(Object... params) {
		;
	}

}
