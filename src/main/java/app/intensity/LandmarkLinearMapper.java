package app.intensity;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.Arrays;

import app.hist.Histogram;
import dv.DataVolume;
import dv.VolumeStats;
import imagestats.ImageStats;
import imaging.ArrayCompare;

/**
 * Faster and optimized solution to linear mapping intervals
 * of values. Provides methods to apply to 'BufferedArrays',
 * 'DataVolumes' and common java arrays.
 * 
 *
 */
public final class LandmarkLinearMapper implements ImageOperator {
	/** The lower landmark of the output range */
	private double newStart = -1.0;
	/** The upper landmark of the output range */
	private double newEnd = -1.0;
	/** The 'a' coefficient from 'f(x) = a*x + b' transform function */
	private double scale;
	/** The 'b' coefficient from 'f(x) = a*x + b' transform function */
	private double offset;

	/** Histogram used to find the intensity bounds of the source image */
	private Histogram buffer = new Histogram();

	@Override
	public final void apply(BufferedImage src, BufferedImage dst, int correction) {
		// newStart stays -1.0 until setLandmarks runs, so this rejects calls made before landmarks
		// were given through setParameters.
		if (newStart == -1.0) {
			throw new java.lang.Error("Landmarks must be set before the call of this method.");
		}

		// The histogram's lowest and highest occupied indices become the input range, so the
		// darkest source pixel maps to newStart and the brightest to newEnd. The mapping then
		// overwrites scale and offset.
		buffer.compute(src);
		applyToImage(src, buffer.getMinIndex(), buffer.getMaxIndex(), (int) newStart, (int) newEnd, dst);
	}

	/**
	 * Applies to image with the input bounds computed from the image itself.
	 * 
	 * @param src
	 *            the source image
	 * @param srcMin
	 *            not used
	 * @param srcMax
	 *            the upper bound for output image
	 * @param dst
	 *            the destination image
	 * @param dstMax
	 *            not used
	 */
	public final void applyWithBounds(BufferedImage src, int srcMin, int srcMax, BufferedImage dst, int dstMax) {
		// set the upper and lower bounds for source image
		int inputLow, inputHigh;

		// get intensity bounds from image
		inputLow = (int) ImageStats.computeEnergyA(src);
		inputHigh = (int) ImageStats.computeEntropyB(src);

		applyToImage(src, inputLow, inputHigh, 0, srcMax, dst);
	}

	/**
	 * Remaps intensity values on a image using the given landmarks.
	 * 
	 * @param src
	 *            the source image
	 * @param inLow
	 *            the lower input bound for source image
	 * @param inHigh
	 *            the upper input bound for source image
	 * @param outLow
	 *            the lower output bound for output image
	 * @param outHigh
	 *            the upper output bound for output image
	 * @param dst
	 *            the destination image
	 */
	private void applyToImage(BufferedImage src, int inLow, int inHigh, int outLow, int outHigh, BufferedImage dst) {
		// Both checks run before the data-buffer casts below, which assume a single band and a
		// destination buffer of the same kind and length.
		if (src.getRaster().getNumBands() != 1) {
			throw new IllegalArgumentException("Only single channel images supported.");
		}
		if (!ArrayCompare.hasSameTypeAndSize(src, dst)) {
			throw new IllegalArgumentException("Images source and result must have equal dimensions and types.");
		}

		switch (src.getType()) {
			case BufferedImage.TYPE_BYTE_GRAY:
				mapBytes(((DataBufferByte) src.getRaster().getDataBuffer()).getData(), ((DataBufferByte) dst
						.getRaster().getDataBuffer()).getData(), inLow, inHigh, outLow, outHigh);
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				mapShorts(((DataBufferUShort) src.getRaster().getDataBuffer()).getData(), ((DataBufferUShort) dst
						.getRaster().getDataBuffer()).getData(), inLow, inHigh, outLow, outHigh);
				break;
			default:
				throw new IllegalArgumentException("Image type not supported.");
		}
	}

	public final void applyToDataVector(DataVolume src, DataVolume dst, int offs, int len, int dstlen, int frame) {
		int inLow, inHigh;

		// get this bounds from image
		inLow = (int) VolumeStats.meanAt(src, 0);
		inHigh = (int) VolumeStats.energyAt(src, 0);

		if (!ArrayCompare.hasSameShape(src, dst)) {
			throw new IllegalArgumentException("DV source and result must have equal dimensions and types.");
		}

		switch (src.type) {
			case 8: // 8 bit data
				mapBytes(src.getBytes(0), dst.getBytes(0), inLow, inHigh, 0, dstlen);
				break;
			case 16: // 16 bit data
				mapShorts(src.getShorts(0), dst.getShorts(0), inLow, inHigh, 0, dstlen);
				break;
			case 32: // 32 bit data
				mapInts(src.getInts(0), dst.getInts(0), inLow, inHigh, 0, dstlen);
				break;
			default:
				throw new IllegalArgumentException("DV type not supported (yet).");
		}
	}

	/**
	 * Both ranges must be strictly increasing, because equal input bounds would make the scale
	 * divide by zero. Example: input 10..50 onto 0..255 gives scale 255/40 = 6.375 and offset
	 * -63.75, so 10 maps to 0 and 50 to 255.
	 */
	private void setLandmarks(double inLow, double inHigh, double outLow, double outHigh) {
		if (inLow >= inHigh) {
			throw new IllegalArgumentException("Old landmarks error: " + inLow + " >= " + inHigh);
		}
		if (outLow >= outHigh) {
			throw new IllegalArgumentException("New landmarks error: " + outLow + " >= " + outHigh);
		}

		newStart = outLow;
		newEnd = outHigh;

		// find the transform function: out = a * in + b
		scale = (outHigh - outLow) / (inHigh - inLow);
		offset = (outLow - scale * inLow);
	}

	/**
	 * Applies linear transform to the values.
	 * 
	 * @param src
	 * @param dst
	 * @param inLow
	 * @param inHigh
	 * @param outLow
	 * @param outHigh
	 */
	public final void mapInts(int[] src, int[] dst, int inLow, int inHigh, int outLow, int outHigh) {
		int ne = 0, val;
		double a, b;

		// just for check purpose
		if (src.length != dst.length) {
			throw new IllegalArgumentException("Original and Result arrays have different dimensions.");
		}
		setLandmarks(inLow, inHigh, outLow, outHigh);

		// find rounded in float values the transform function: out = a * in + b
		a = scale;
		b = offset;

		// apply scaling
		for (int i = 0; i < src.length; i++) {
			// Casting truncates toward zero, so adding 0.5 with the value's sign rounds half away
			// from zero: 2.5 gives 3 and -2.5 gives -3. Values are not clamped, so inputs outside
			// inLow..inHigh land outside outLow..outHigh.
			val = (int) (a * src[i] + b + (a * src[i] + b < 0 ? -0.5 : 0.5));

			dst[ne++] = val;
		}
	}

	/**
	 * Applies linear transform to the values
	 * 
	 * @param src
	 * @param dst
	 * @param inLow
	 * @param inHigh
	 * @param outLow
	 * @param outHigh
	 */
	private void mapBytes(byte[] src, byte[] dst, int inLow, int inHigh, int outLow, int outHigh) {
		double a, b;

		// just for check purpose
		if (src.length != dst.length) {
			throw new IllegalArgumentException("Original and Result arrays have different dimensions.");
		}

		setLandmarks(inLow, inHigh, outLow, outHigh);

		// find rounded in float values the transform function: out = a * in + b
		a = scale;
		b = offset;

		// apply scaling
		byte[] byteLut = new byte[256];
		// A 256-entry table turns the per-pixel work into one lookup. Entries below inLow take
		// outLow and entries above inHigh take outHigh, so this path clamps. It needs 0 <= inLow
		// and inHigh <= 255, or the fills index out of bounds.
		Arrays.fill(byteLut, 0, inLow, (byte) outLow);
		for (int c = inLow; c <= inHigh; c++)
			byteLut[c] = (byte) (a * c + b + 0.5);
		for (int c = inHigh + 1; c < 256; c++)
			byteLut[c] = (byte) outHigh;

		for (int i = 0; i < src.length; i++)
			dst[i] = byteLut[src[i] & 0xff];
	}

	/**
	 * Applies linear transform to the values.
	 * 
	 * @param src the original values
	 * @param dst the destination values
	 * @param inLow
	 * @param inHigh
	 * @param outLow
	 * @param outHigh
	 */
	private void mapShorts(short[] src, short[] dst, int inLow, int inHigh, int outLow, int outHigh) {
		double a, b;

		// just for check purpose
		if (src.length != dst.length) {
			throw new IllegalArgumentException("Original and Result arrays have different dimensions.");
		}

		setLandmarks(inLow, inHigh, outLow, outHigh);

		// find rounded in float values the transform function: out = a * in + b
		a = scale;
		b = offset;

		// apply scaling
		short[] shortLut = new short[65536];
		// The table has one entry per unsigned 16-bit value, 0..65535, with the same clamping and
		// index rules as the byte table.
		Arrays.fill(shortLut, 0, inLow, (short) outLow);
		for (int c = inLow; c <= inHigh; c++)
			shortLut[c] = (short) (a * c + b + 0.5);
		for (int c = inHigh + 1; c < shortLut.length; c++)
			shortLut[c] = (short) outHigh;

		for (int i = 0; i < src.length; i++)
			dst[i] = shortLut[src[i] & 0xffff];
	}

	/**
	 * Applies linear transform to the values
	 * 
	 * @param src
	 * @param dst
	 * @param inLow
	 * @param inHigh
	 * @param outLow
	 * @param outHigh
	 */
	public final void mapDoubles(double[] src, double[] dst, double inLow, double inHigh, double outLow, double outHigh) {
		// There is no rounding or clamping, so every value follows the straight line even outside
		// the input range.
		double a, b;

		// just for check purpose
		if (src.length != dst.length) {
			throw new IllegalArgumentException("Original and Result arrays have different dimensions.");
		}

		setLandmarks(inLow, inHigh, outLow, outHigh);

		// find rounded in float values the transform function: out = a * in + b
		a = scale;
		b = offset;

		// apply scaling
		for (int i = 0; i < src.length; i++)
			dst[i] = a * src[i] + b;
	}

	/**
	 * Returns the coefficient from the most recent setLandmarks or map call, since each map call
	 * recomputes it.
	 */
	public final double getScale() {
		return scale;
	}

	public final double getOffset() {
		return offset;
	}

	/**
	 * Expects four Double values in the order inLow, inHigh, outLow, outHigh; any other element
	 * type throws ClassCastException. This call also stores the output landmarks that apply uses.
	 */
	@Override
	public final void setParameters(Object... params) {
		// test parameters
		if (params.length != 4) {
			throw new IllegalArgumentException("Exactly 2 parameters required.");
		}

		// double inLow, double inHigh, double outLow,
		// double outHigh
		setLandmarks(((Double) params[0]).doubleValue(), ((Double) params[1]).doubleValue(), ((Double) params[2])
				.doubleValue(), ((Double) params[3]).doubleValue());
	}

}
