package app.threshold;

import app.intensity.ImageOperator;
import app.math.MathUtils;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

/** Set all pixel samples which values' are equal or between the given thresholds to 1;
 *  and set all other samples to 0.
 * */
public final class RangeThreshold implements ImageOperator {

	/**	A value for each band of the image, in which the values belong to {min,max} tuples. If
	 * 	a given value is less or equal and greater or equal its tuple, the pixel sample is in the
	 * 	region of interest. It is assumed channel1=band1 for one channel images, etc.*/
	private int[] thresholds = null;

	/** Pixel values outside the ranges and thresholds passed to setParameters() are 0. Inside, they are 1.
	 * */
	@Override
	public final void apply(BufferedImage origImg, BufferedImage dstImg, int cEdges) {
		// apply needs thresholds from setParameters or setThresholds first; without them it fails
		// before writing anything to dstImg.
		if (this.thresholds == null) {
			throw new IllegalStateException("Any threshold(s) defined.");
		}
		// Each pixel gets a single 0 or 1 sample, so the destination must be a binary image.
		if (dstImg.getType() != BufferedImage.TYPE_BYTE_BINARY) {
			throw new java.lang.IllegalArgumentException("Result image must be binary.");
		}

		int nbands = origImg.getRaster().getNumBands();
		int width = origImg.getWidth();
		int height = origImg.getHeight();
		int sample;
		// pos is never reset between rows, so it indexes the data array as one continuous run
		// of pixels.
		int pos = 0;
		int pos3;
		final WritableRaster raster = dstImg.getRaster();
		boolean keep;
		switch (origImg.getType()) {
			case BufferedImage.TYPE_INT_BGR:
			case BufferedImage.TYPE_INT_RGB:
				// Three bands need three {min,max} tuples
				if (this.thresholds.length < 6) {
					throw new Error("Less thresholds than channels are defined.");
				}

				int[] dataInt = ((DataBufferInt) origImg.getRaster().getDataBuffer()).getData();
				for (int y = 0; y < height; ++y) {
					for (int x = 0; x < width; ++x) {
						// A pixel is kept only if every band lies in its own inclusive range; one
						// band outside clears keep. With {10,20, 0,255, 0,255}, a first-band
						// sample of 25 gives 0.
						keep = true;
						// Band b is compared with thresholds[2b] and thresholds[2b+1].
						pos3 = 0;
						for (int b = 0; b < nbands; ++b) {
							sample = (dataInt[pos] >> (origImg.getType() == BufferedImage.TYPE_INT_RGB ? 16 - 8 * b : 8 * b)) & 0xff;
							if (thresholds[pos3] <= sample && sample <= thresholds[pos3 + 1]) {
								// It's inside the objects
								keep &= true;
							} else {
								// It's not inside the objects
								keep &= false;
							}
							pos3 += 2;
						}
						++pos;
						raster.setSample(x, y, 0, keep ? 1 : 0);
					}
				}

				return;
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
				// Each band needs its own {min,max} tuple
				if (this.thresholds.length < 2 * nbands) {
					throw new Error("Less thresholds than channels are defined.");
				}
				byte[] dataByte = ((DataBufferByte) origImg.getRaster().getDataBuffer()).getData();

				for (int y = 0; y < height; ++y) {
					for (int x = 0; x < width; ++x) {
						keep = true;
						pos3 = 0;
						for (int b = 0; b < nbands; ++b) {
							// Java bytes are signed, so the mask turns a stored -1 into 255 before
							// comparing with thresholds in 0..255.
							// The data array stores the bands of a pixel in reverse order.
							sample = dataByte[pos + nbands - 1 - b] & 0xff;
							if (thresholds[pos3] <= sample && sample <= thresholds[pos3 + 1]) {
								// It's inside the objects
								keep = keep && true;
							} else {
								// It's not inside the objects
								keep = keep && false;
							}
							pos3 += 2;
						}
						pos += nbands;
						raster.setSample(x, y, 0, keep ? 1 : 0);
					}
				}

				return;

				// Image type is gray 8-bit depth
			case BufferedImage.TYPE_BYTE_GRAY:
				byte[] dataByte2 = ((DataBufferByte) origImg.getRaster().getDataBuffer()).getData();
				// Gray images use only the first {min,max} tuple and ignore the rest. An empty
				// thresholds array makes this throw ArrayIndexOutOfBoundsException.
				int minR2 = thresholds[0];
				int maxR2 = thresholds[1];
				for (int y = 0; y < height; ++y) {
					for (int x = 0; x < width; ++x) {
						sample = dataByte2[pos] & 0xff;
						if (minR2 <= sample && sample <= maxR2) {
							raster.setSample(x, y, 0, 1);
						} else {
							raster.setSample(x, y, 0, 0);
						}
						++pos;
					}
				}
				break;

				// Image type is gray 16-bit depth
			case BufferedImage.TYPE_USHORT_GRAY:
				short[] dataShort = ((DataBufferUShort) origImg.getRaster().getDataBuffer()).getData();

				int minR3 = thresholds[0];
				int maxR3 = thresholds[1];
				for (int y = 0; y < height; ++y) {
					for (int x = 0; x < width; ++x) {
						// The mask turns the signed short into 0..65535, so a stored -1 compares
						// as 65535.
						sample = dataShort[pos] & 0xffff;
						if (minR3 <= sample && sample <= maxR3) {
							raster.setSample(x, y, 0, 1);
						} else {
							raster.setSample(x, y, 0, 0);
						}
						++pos;
					}
				}
				break;

			default:
				throw new IllegalArgumentException("Image type not supported.");
		}
	}

	/** Expects a int or double array of thresholds, in which the length must be even, which values belong to {min,max} tuples (one for each channel) of a interval
	 * (which bounds are included to the interval),
	 * or expects a min and a max parameter for single-channel images. When using int values,
	 * use Integer objects, or a int array. The same applies to double values.
	 */
	@Override
	public final void setParameters(Object... thresholds) {
		// Either one array or one {min,max} pair is accepted; any other count is rejected.
		switch (thresholds.length) {
			case 1:
				if (thresholds[0] instanceof int[]) {
					// int arrays go through setThresholds, which checks the length is even and
					// copies the array.
					setThresholds((int[]) thresholds[0]);
				} else if (thresholds[0] instanceof double[]) {
					double[] t = (double[]) thresholds[0];
					if (MathUtils.modulo(t.length, 2) != 0) {
						throw new IllegalArgumentException("The array of thresholds has not an even number of values.");
					}
					setThresholds(toIntThresholds(t));
				} else {
					throw new IllegalArgumentException("The parameter is not an array of int or double.");
				}
				break;
			case 2:
				if (thresholds[0] instanceof Integer && thresholds[1] instanceof Integer) {
					int min = (Integer) thresholds[0];
					int max = (Integer) thresholds[1];
					// A pair of Integers leaves only one tuple. That suits gray images, but
					// three-band types then fail the six-value check in apply.
					this.thresholds = null;
					this.thresholds = new int[] {min, max};
				} else if (thresholds[0] instanceof Double && thresholds[1] instanceof Double) {
					double min = (Double) thresholds[0];
					double max = (Double) thresholds[1];
					double[] t = {min, max};
					this.thresholds = toIntThresholds(t);
				} else {
					throw new IllegalArgumentException("The parameters are not int or double.");
				}
				break;
			default:
				throw new IllegalArgumentException("1 or 2 parameter(s) required.");
		}
	}

	/** Sets the threshold for each channel of the image. This array must contain
	 * even values, grouped in {min,max} tuples (one for each channel),
	 * in which min and max, included, are the limits of the intervals for separately considering the channels.
	 *
	 * @param thresholds An array of even values. */
	public final void setThresholds(int[] thresholds) {
		// An odd length throws before assignment, so the previous thresholds stay in place.
		if (MathUtils.modulo(thresholds.length, 2) != 0) {
			throw new IllegalArgumentException("The array of thresholds has not an even number of values.");
		}
		this.thresholds = null;
		// The array is copied, so later changes to the caller's array do not alter the thresholds.
		this.thresholds = thresholds.clone();
	}

	private static int[] toIntThresholds(double[] t) {
		int[] r = new int[t.length];
		for (int i = 0; i < t.length; ++i) {
			r[i] = (int) (i % 2 == 0 ? Math.ceil(t[i]) : Math.floor(t[i]));
		}
		return r;
	}
}
