/*
 * Binarises an image by comparing each pixel with thresholds held in fields, which must first be
 * set through setThresholds, setAlphaThreshold or setParameters, or apply throws
 * IllegalStateException. apply switches on the source type and then on the target type. Grey and
 * colour byte sources write 0 or 0xFF to byte targets, 0 or 0xFFFF to ushort targets, and 0 or 1
 * to a binary raster. Custom int, float and double sources write 0 or the largest value of their
 * type. A colour pixel becomes 0 only when every channel is below its own threshold.
 */
package app.threshold;

import app.intensity.ImageOperator;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

/**
 * The Thresholder class binarises an image against grey value thresholds.
 * 
 */

public final class Thresholder implements ImageOperator {

	/**
	 * The grey value thresholds of the single channels of a colour image.
	 */
	private int firstThreshold = -1;
	/**
	 * Set from the g argument; it is compared with the byte at offset 1 of a BGR pixel and at
	 * offset 2 of an ABGR pixel.
	 */
	private int secondThreshold = -1;
	/**
	 * Set from the b argument; it is compared with the byte at offset 0 of a BGR pixel and at
	 * offset 1 of an ABGR pixel.
	 */
	private int thirdThreshold = -1;
	/**
	 * The threshold of the A subplane.
	 */
	private int fourthThreshold = -1;
	/**
	 * This private field is assigned nowhere but here, so it stays -1. Custom int sources
	 * therefore fall back to firstThreshold, and float and double sources reach the Error below.
	 */
	private double doubleThreshold = -1;

	@Override
	public final void apply(final BufferedImage image, final BufferedImage thresholded,
			final int clippingValue) {
		// Only the single-channel threshold is checked here; each colour branch below also demands
		// the further thresholds it needs.
		if (firstThreshold < 0 && doubleThreshold < 0) {
			throw new IllegalStateException("No threshold(s) defined.");
		}
		// Used as the stride through interleaved colour bytes: 3 for BGR and 4 for ABGR.
		final int channels = image.getRaster().getNumBands();
		final int w = image.getWidth();
		final int h = image.getHeight();
		// Written only for BYTE_BINARY targets, where setSample handles the packing of several
		// one-bit pixels into each byte.
		final WritableRaster raster = thresholded.getRaster();

		switch (image.getType()) {
		// __________________________________________________
		case BufferedImage.TYPE_CUSTOM:
			switch (image.getRaster().getDataBuffer().getDataType()) {
			case DataBuffer.TYPE_INT: {
				final int[] data32 = ((DataBufferInt) image.getRaster().getDataBuffer())
						.getData();
				// The int data is compared in double; with doubleThreshold at -1, this is
				// firstThreshold widened.
				final double intThreshold = doubleThreshold < 0 ? firstThreshold
						: doubleThreshold;
				switch (thresholded.getType()) {
				case BufferedImage.TYPE_CUSTOM: {
					// The loop below copies by index into the target array, so the target must
					// also hold ints.
					if (thresholded.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT) {
						throw new IllegalArgumentException(
								"The resulting DataBuffer is not Int.");
					}
					final int[] dataInt32 = ((DataBufferInt) thresholded
							.getRaster().getDataBuffer()).getData();
					for (int i = 0; i < dataInt32.length; i++) {
						// Values below the threshold give 0 and all others give Integer.MAX_VALUE;
						// with threshold 100, 99 gives 0 and 100 gives the maximum.
						dataInt32[i] = data32[i] < intThreshold ? 0 : Integer.MAX_VALUE;
					}
					break;
				}
				case BufferedImage.TYPE_BYTE_BINARY:
					// raw32 walks the source array row by row at one int per pixel, while x and y
					// address the target raster.
					for (int y = 0, raw32 = 0; y < h; y++) {
						for (int x = 0; x < w; x++) {
							if (data32[raw32++] < intThreshold) {
								raster.setSample(x, y, 0, 0);
							} else {
								raster.setSample(x, y, 0, 1);
							}
						}
					}
					break;
				default:
					throw new IllegalArgumentException(
							"The resulting image is neither BYTE_BINARY nor CUSTOM.");
				}
				break;
			}
			// _________________________________________________
			case DataBuffer.TYPE_FLOAT: {
				// Float data has no integer fallback. An Error is thrown here, and it is not
				// caught by handlers written for Exception.
				if (doubleThreshold < 0) {
					throw new Error(
							"No threshold(s) defined for images with a DataBufferDouble.");
				}
				final float[] dataFloat = ((DataBufferFloat) image.getRaster()
						.getDataBuffer()).getData();
				switch (thresholded.getType()) {
				case BufferedImage.TYPE_CUSTOM: {
					if (thresholded.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT) {
						throw new IllegalArgumentException(
								"The resulting DataBuffer is not Float.");
					}
					final float[] dataFloatResult = ((DataBufferFloat) thresholded
							.getRaster().getDataBuffer()).getData();
					for (int i = 0; i < dataFloatResult.length; i++) {
						// Below the threshold gives 0f, and equal or above gives Float.MAX_VALUE.
						dataFloatResult[i] = dataFloat[i] < doubleThreshold ? 0f
								: Float.MAX_VALUE;
					}
					break;
				}
				case BufferedImage.TYPE_BYTE_BINARY:
					for (int y = 0, rawFloat = 0; y < h; y++) {
						for (int x = 0; x < w; x++) {
							if (dataFloat[rawFloat++] < doubleThreshold) {
								raster.setSample(x, y, 0, 0);
							} else {
								raster.setSample(x, y, 0, 1);
							}
						}
					}
					break;
				default:
					throw new IllegalArgumentException(
							"The resulting image is neither BYTE_BINARY nor CUSTOM.");
				}
				break;
			}
			case DataBuffer.TYPE_DOUBLE: {
				if (doubleThreshold < 0) {
					throw new Error(
							"No threshold(s) defined for images with a DataBufferDouble.");
				}
				final double[] dataDouble = ((DataBufferDouble) image.getRaster()
						.getDataBuffer()).getData();
				switch (thresholded.getType()) {
				case BufferedImage.TYPE_CUSTOM: {
					if (thresholded.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_DOUBLE) {
						throw new IllegalArgumentException(
								"The resulting DataBuffer is not Double.");
					}
					final double[] dataDoubleResult = ((DataBufferDouble) thresholded
							.getRaster().getDataBuffer()).getData();
					for (int i = 0; i < dataDoubleResult.length; i++) {
						// Below the threshold gives 0, and equal or above gives Double.MAX_VALUE.
						dataDoubleResult[i] = dataDouble[i] < doubleThreshold ? 0
								: Double.MAX_VALUE;
					}
					break;
				}
				case BufferedImage.TYPE_BYTE_BINARY:
					for (int y = 0, rawDouble = 0; y < h; y++) {
						for (int x = 0; x < w; x++) {
							if (dataDouble[rawDouble++] < doubleThreshold) {
								raster.setSample(x, y, 0, 0);
							} else {
								raster.setSample(x, y, 0, 1);
							}
						}
					}
					break;
				default:
					throw new IllegalArgumentException(
							"The resulting image is neither BYTE_BINARY nor CUSTOM.");
				}
				break;
			}
			default:
				throw new IllegalArgumentException(
						"DataBuffer type not supported.");
			}
			break;
		// __________________________________________________
		case BufferedImage.TYPE_3BYTE_BGR: {
			// All three colour thresholds must be set; a single-value setParameters call or
			// setThresholds sets all three.
			if (thirdThreshold < 0 || secondThreshold < 0 || firstThreshold < 0) {
				throw new IllegalStateException("No threshold(s) defined for color images.");
			}
			final byte[] data24bgr = ((DataBufferByte) image.getRaster().getDataBuffer())
					.getData();
			switch (thresholded.getType()) {
			case BufferedImage.TYPE_BYTE_GRAY: {
				final byte[] dataBGR8 = ((DataBufferByte) thresholded.getRaster()
						.getDataBuffer()).getData();
				// i counts output pixels while j advances by channels bytes, so pixel 5 starts at
				// source byte 15. The bytes run blue, green, red, so byte j is compared with
				// thirdThreshold.
				for (int i = 0, j = 0; i < dataBGR8.length; i++, j += channels) {
					// The pixel is 0 only if all three channels are below their thresholds. With
					// r, g and b set to 100, a pixel with B 50, G 50 and R 150 gives 0xFF.
					dataBGR8[i] = (data24bgr[j] & 0xFF) < thirdThreshold
							&& (data24bgr[j + 1] & 0xFF) < secondThreshold
							&& (data24bgr[j + 2] & 0xFF) < firstThreshold ? (byte) 0 : (byte) 0xFF;
				}
				break;
			}
			case BufferedImage.TYPE_USHORT_GRAY: {
				final short[] dataBGR16 = ((DataBufferUShort) thresholded.getRaster()
						.getDataBuffer()).getData();
				for (int i = 0, j = 0; i < dataBGR16.length; i++, j += channels) {
					// Same test as the byte target, but a pixel at or above any threshold gives
					// 0xFFFF.
					dataBGR16[i] = (data24bgr[j] & 0xFF) < thirdThreshold
							&& (data24bgr[j + 1] & 0xFF) < secondThreshold
							&& (data24bgr[j + 2] & 0xFF) < firstThreshold ? (short) 0
							: (short) 0xFFFF;
				}
				break;
			}
			case BufferedImage.TYPE_BYTE_BINARY:
				for (int y = 0, rawBGR = 0; y < h; y++) {
					for (int x = 0; x < w; x++, rawBGR += channels) {
						if ((data24bgr[rawBGR] & 0xFF) < thirdThreshold
								&& (data24bgr[rawBGR + 1] & 0xFF) < secondThreshold
								&& (data24bgr[rawBGR + 2] & 0xFF) < firstThreshold) {
							raster.setSample(x, y, 0, 0);
						} else {
							raster.setSample(x, y, 0, 1);
						}
					}
				}
				break;
			default:
				throw new IllegalArgumentException(
						"The resulting image is neither BYTE_BINARY nor BYTE_GRAY.");
			}
			break;
		}
		case BufferedImage.TYPE_4BYTE_ABGR: {
			// ABGR pixels also need fourthThreshold, which only setAlphaThreshold or a four-value
			// setParameters call sets.
			if (thirdThreshold < 0 || secondThreshold < 0 || firstThreshold < 0
					|| fourthThreshold < 0) {
				throw new IllegalStateException("No threshold(s) defined for color images.");
			}
			final byte[] data32abgr = ((DataBufferByte) image.getRaster().getDataBuffer())
					.getData();
			switch (thresholded.getType()) {
			case BufferedImage.TYPE_BYTE_GRAY: {
				final byte[] dataABGR8 = ((DataBufferByte) thresholded.getRaster()
						.getDataBuffer()).getData();
				for (int i = 0, j = 0; i < dataABGR8.length; i++, j += channels) {
					// Byte j is alpha and is checked against fourthThreshold, then blue, green and
					// red against the third, second and first thresholds. An opaque pixel (alpha
					// 255) can become 0 only when fourthThreshold exceeds 255.
					dataABGR8[i] = (data32abgr[j] & 0xFF) < fourthThreshold
							&& (data32abgr[j + 1] & 0xFF) < thirdThreshold
							&& (data32abgr[j + 2] & 0xFF) < secondThreshold
							&& (data32abgr[j + 3] & 0xFF) < firstThreshold ? (byte) 0 : (byte) 0xFF;
				}
				break;
			}
			case BufferedImage.TYPE_USHORT_GRAY: {
				final short[] dataABGR16 = ((DataBufferUShort) thresholded.getRaster()
						.getDataBuffer()).getData();
				for (int i = 0, j = 0; i < dataABGR16.length; i++, j += channels) {
					dataABGR16[i] = (data32abgr[j] & 0xFF) < fourthThreshold
							&& (data32abgr[j + 1] & 0xFF) < thirdThreshold
							&& (data32abgr[j + 2] & 0xFF) < secondThreshold
							&& (data32abgr[j + 3] & 0xFF) < firstThreshold ? (short) 0
							: (short) 0xFFFF;
				}
				break;
			}
			case BufferedImage.TYPE_BYTE_BINARY:
				for (int y = 0, rawABGR = 0; y < h; y++) {
					for (int x = 0; x < w; x++, rawABGR += channels) {
						// Same four-channel test as above, written to the binary raster as 0 or 1.
						if ((data32abgr[rawABGR] & 0xFF) < fourthThreshold
								&& (data32abgr[rawABGR + 1] & 0xFF) < thirdThreshold
								&& (data32abgr[rawABGR + 2] & 0xFF) < secondThreshold
								&& (data32abgr[rawABGR + 3] & 0xFF) < firstThreshold) {
							raster.setSample(x, y, 0, 0);
						} else {
							raster.setSample(x, y, 0, 1);
						}
					}
				}
				break;
			default:
				throw new IllegalArgumentException(
						"The resulting image is neither BYTE_BINARY nor BYTE_GRAY.");
			}
			break;
		}
		// __________________________________________________
		case BufferedImage.TYPE_BYTE_GRAY: {
			if (firstThreshold < 0) {
				throw new IllegalStateException(
						"No threshold(s) defined for gray level images.");
			}
			final byte[] dataByte = ((DataBufferByte) image.getRaster()
					.getDataBuffer()).getData();
			switch (thresholded.getType()) {
			case BufferedImage.TYPE_BYTE_GRAY: {
				final byte[] dataByteG = ((DataBufferByte) thresholded.getRaster()
						.getDataBuffer()).getData();
				for (int i = 0; i < dataByteG.length; i++) {
					// Masking with 0x00FF turns the signed byte into 0 to 255, so byte -56 is
					// compared as 200. A threshold of 256 or more sends every pixel to 0.
					dataByteG[i] = (dataByte[i] & 0x00FF) < firstThreshold ? (byte) 0
							: (byte) 0xFF;
				}
				break;
			}
			case BufferedImage.TYPE_USHORT_GRAY: {
				final short[] dataByteUShort = ((DataBufferUShort) thresholded
						.getRaster().getDataBuffer()).getData();
				for (int i = 0; i < dataByteUShort.length; i++) {
					// The byte source and the ushort target share one index per pixel.
					dataByteUShort[i] = (dataByte[i] & 0x00FF) < firstThreshold ? (short) 0
							: (short) 0xFFFF;
				}
				break;
			}
			case BufferedImage.TYPE_BYTE_BINARY:
				for (int y = 0, rawGray = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						// rawGray steps one byte per pixel in row order, while x and y address the
						// packed binary raster.
						if ((dataByte[rawGray++] & 0x00FF) < firstThreshold) {
							raster.setSample(x, y, 0, 0);
						} else {
							raster.setSample(x, y, 0, 1);
						}
					}
				}
				break;
			default:
				throw new IllegalArgumentException(
						"The resulting image is neither BYTE_BINARY nor BYTE_GRAY.");
			}
			break;
		}
		// __________________________________________________
		case BufferedImage.TYPE_USHORT_GRAY: {
			if (firstThreshold < 0) {
				throw new IllegalStateException(
						"No threshold(s) defined for gray level images.");
			}
			final short[] data16 = ((DataBufferUShort) image.getRaster()
					.getDataBuffer()).getData();
			switch (thresholded.getType()) {
			case BufferedImage.TYPE_BYTE_GRAY: {
				final byte[] data16GByte = ((DataBufferByte) thresholded
						.getRaster().getDataBuffer()).getData();
				for (int i = 0; i < data16GByte.length; i++) {
					// The full 16-bit value is compared, so thresholds above 255 still split the
					// data here.
					data16GByte[i] = (data16[i] & 0xFFFF) < firstThreshold ? (byte) 0
							: (byte) 0xFF;
				}
				break;
			}
			case BufferedImage.TYPE_USHORT_GRAY: {
				final short[] data16GShort = ((DataBufferUShort) thresholded
						.getRaster().getDataBuffer()).getData();
				for (int i = 0; i < data16GShort.length; i++) {
					data16GShort[i] = (data16[i] & 0xFFFF) < firstThreshold ? (short) 0
							: (short) 0xFFFF;
				}
				break;
			}
			case BufferedImage.TYPE_BYTE_BINARY:
				for (int y = 0, raw16 = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						if ((data16[raw16++] & 0xFFFF) < firstThreshold) {
							raster.setSample(x, y, 0, 0);
						} else {
							raster.setSample(x, y, 0, 1);
						}
					}
				}
				break;
			default:
				throw new IllegalArgumentException(
						"The resulting image is neither BYTE_BINARY nor USHORT_GRAY.");
			}
			break;
		}
		default:
			// Every other type is rejected, including packed int RGB types.
			throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}

	/**
	 * Set one grey value threshold for the alpha channel and the R, G and B
	 * channels.
	 * 
	 * @param threshold
	 *            the threshold, not negative
	 * @throws IllegalArgumentException
	 *             if the threshold is negative
	 */
	public final void setAlphaThreshold(final int threshold) {
		// A negative value is rejected before any field changes, so a failed call leaves every
		// threshold as it was.
		if (threshold < 0) {
			throw new IllegalArgumentException("Illegal Threshold value: " + threshold);
		}
		fourthThreshold = threshold;
		// All four thresholds get the same value; setThresholds repeats the sign check on values
		// already known to be non-negative.
		setThresholds(threshold, threshold, threshold);
	}

	/**
	 * Set the grey value thresholds for the R, G and B channels.
	 * 
	 * @param r
	 *            , g and b the thresholds, not negative
	 * @throws IllegalArgumentException
	 *             if a threshold is negative
	 */
	public final void setThresholds(final int r, final int g, final int b) {
		if (r < 0) {
			throw new IllegalArgumentException("Illegal Threshold value: " + r);
		}
		if (g < 0) {
			throw new IllegalArgumentException("Illegal Threshold value: " + g);
		}
		if (b < 0) {
			throw new IllegalArgumentException("Illegal Threshold value: " + b);
		}
		// The fields are assigned only after all three checks pass, so a negative b also leaves r
		// and g unchanged.
		firstThreshold = r;
		secondThreshold = g;
		thirdThreshold = b;
	}

	@Override
	public final void setParameters(Object... parameters) {
		// Unlike the setters, negative values are not rejected here. A negative value then looks
		// unset, and the next apply that needs it throws IllegalStateException. Each value is cast
		// with (int), which unboxes an Integer and throws ClassCastException for any other type.
		if (parameters.length != 1 && parameters.length != 3 && parameters.length != 4) {
			throw new IllegalArgumentException("1, 3 or 4 parameter(s) required.");
		}
		if (parameters.length == 1) {
			// One value sets R, G and B but leaves fourthThreshold as before, so ABGR sources
			// still need setAlphaThreshold or four values.
			thirdThreshold = secondThreshold = firstThreshold = (int) parameters[0];
			return;
		}
		if (parameters.length == 4) {
			// With three values, fourthThreshold keeps whatever value it had from an earlier call.
			fourthThreshold = (int) parameters[3];
		}
		firstThreshold = (int) parameters[0];
		secondThreshold = (int) parameters[1];
		thirdThreshold = (int) parameters[2];
	}

}
