package app.filter2;

import dv.DataVolume;
import imaging.ArrayCompare;
import app.math.MathUtils;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;

/**
 * This filter encodes an image in n grey levels. Pixels equal to the
 * background grey value are coded as 0, all other pixels get a level starting
 * at 1.
 */

public final class LevelFilter implements ImageFilter {

	/**
	 * The grayscale levels of the resulting image.
	 */
	private int level = -1;

	@Override
	public final BufferedImage filterImage(final BufferedImage image,
			final int level, final int backgroundGrayValue) {
		final BufferedImage filtered = ArrayCompare.createImageLike(image);
		filterInto(image, filtered, level, backgroundGrayValue);
		return filtered;
	}

	/**
	 * Codes image into filtered. Both must be compatible, and they may be the same image, because
	 * each output sample depends only on the input sample at the same index. Each byte or short of
	 * the buffer is coded on its own, so multi-band byte images get one level per channel.
	 */
	public final void filterInto(final BufferedImage image, final BufferedImage filtered,
			final int level, final int backgroundGrayValue) {
		// check whether we have 2 compatible images
		if (!ArrayCompare.hasSameTypeAndSize(image, filtered)) {
			throw new IllegalArgumentException(
					"Images have different type or dimensions.");
		}

		// This is stored before the type switch, so getSize and getName report this level even
		// when the image type is then rejected.
		this.level = level;

		/*
		 * Number of bits taken by the level; a negative value means the levels
		 * are computed by scaling instead of shifting.
		 */

		final int shiftFactor = MathUtils.log2(level);

		switch (image.getType()) {
		case BufferedImage.TYPE_CUSTOM:
			switch (image.getRaster().getDataBuffer().getDataType()) {
			case DataBuffer.TYPE_INT:
				// Scales by level over 2^31 with a negative divisor. Example: level 8 and sample
				// -1073741824 give 8 * 0.5 + 1 = 5.
				final double factorInt = level / -2.147483648E9;
				final int[] imageDataInt = ((DataBufferInt) image.getRaster()
						.getDataBuffer()).getData();
				final int[] filteredDataInt = ((DataBufferInt) filtered
						.getRaster().getDataBuffer()).getData();
				for (int i = 0; i < imageDataInt.length; i++) {
					if (imageDataInt[i] == backgroundGrayValue) {
						filteredDataInt[i] = 0;
					} else {
						filteredDataInt[i] = (int) (imageDataInt[i] * factorInt + 1);
					}
				}
				return;
			default:
				throw new IllegalArgumentException(
						"DataBuffer type not (yet) supported.");
			}
		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:
		case BufferedImage.TYPE_BYTE_GRAY:
			final byte[] imageDataByte = ((DataBufferByte) image.getRaster()
					.getDataBuffer()).getData();
			final byte[] filteredDataByte = ((DataBufferByte) filtered
					.getRaster().getDataBuffer()).getData();
			// Shift path: only the top shiftFactor bits are kept. Example: shiftFactor 2 gives
			// bitsRemaining 6, so sample 200 becomes (200 >> 6) + 1 = 4.
			if (shiftFactor >= 0) {
				final int bitsRemaining = 8 - shiftFactor;
				// do the actual filtering here
				for (int i = 0; i < imageDataByte.length; i++) {
					// convert byte to unsigned byte
					final int value = imageDataByte[i] & 0xff;
					// Samples lie in 0..255, so a negative background value never matches and no
					// pixel is coded as 0.
					if (value == backgroundGrayValue) {
						filteredDataByte[i] = 0;
					} else {
						// The +1 keeps every non-background pixel off 0, which is reserved for
						// background; at 256 levels 255 keeps the top code 255 instead of wrapping to 0.
						filteredDataByte[i] = (byte) Math.min((value >> bitsRemaining) + 1, 0xff);
					}
				}
			} else {
				// Scaling path: level 5 maps 0 to 1 and 255 to (int) (255 * 5 / 256 + 1) = 5, so
				// levels run from 1 to level.
				final double factor = level / 256.0;
				for (int i = 0; i < imageDataByte.length; i++) {
					// convert byte to unsigned byte
					final int value = imageDataByte[i] & 0xff;
					if (value == backgroundGrayValue) {
						filteredDataByte[i] = 0;
					} else {
						filteredDataByte[i] = (byte) (value * factor + 1);
					}
				}
			}
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			final short[] imageDataShort = ((DataBufferUShort) image.getRaster()
					.getDataBuffer()).getData();
			final short[] filteredDataShort = ((DataBufferUShort) filtered
					.getRaster().getDataBuffer()).getData();
			if (shiftFactor >= 0) {
				// Same coding over 16 bits. Example: shiftFactor 2 gives bitsRemaining 14, so
				// 65535 becomes 3 + 1 = 4; at 65536 levels it keeps the top code 65535.
				final int bitsRemaining = 16 - shiftFactor;
				// do the actual filtering here
				for (int i = 0; i < imageDataShort.length; i++) {
					// convert short to unsigned short
					final int value = imageDataShort[i] & 0xffff;
					if (value == backgroundGrayValue) {
						filteredDataShort[i] = 0;
					} else {
						filteredDataShort[i] = (short) Math.min((value >> bitsRemaining) + 1, 0xffff);
					}
				}
			} else {
				final double factor = level / 65536.0;
				for (int i = 0; i < imageDataShort.length; i++) {
					// convert short to unsigned short
					final int value = imageDataShort[i] & 0xffff;
					if (value == backgroundGrayValue) {
						filteredDataShort[i] = 0;
					} else {
						filteredDataShort[i] = (short) (value * factor + 1);
					}
				}
			}
			break;
		default:
			throw new IllegalArgumentException("Image type not supported.");
		}
	}

	@Override
	public final DataVolume filterArray(final DataVolume image, final int size,
			final int backgroundGrayValue) {
		final DataVolume filtered = ArrayCompare.copyDv(image);
		processArray(image, filtered, size, backgroundGrayValue);
		return filtered;
	}

	/**
	 * Array variant of filterInto for single-channel data. Here size plays the role of level and
	 * is stored the same way, before the bit depth is checked.
	 */
	@Override
	public final void processArray(final DataVolume image, final DataVolume filtered,
			final int size, final int backgroundGrayValue) {
		// check whether we have 2 compatible images
		if (!ArrayCompare.hasSameShape(image, filtered)) {
			throw new IllegalArgumentException(
					"Images have different type or dimensions.");
		}
		// only single channel data is supported
		if (image.frames != 1) {
			throw new IllegalArgumentException("Only 1 channel required");
		}

		this.level = size;

		final int shiftFactor = MathUtils.log2(size);
		switch (image.type) {
		case 32:
			final double factor = size / -2.147483648E9;
			final int[] imageDataInt = image.getInts(0);
			final int[] filteredDataInt = filtered.getInts(0);
			for (int i = 0; i < imageDataInt.length; i++) {
				if (imageDataInt[i] == backgroundGrayValue) {
					filteredDataInt[i] = 0;
				} else {
					filteredDataInt[i] = (int) (imageDataInt[i] * factor + 1);
				}
			}
			break;
		case 8:
			final byte[] imageDataByte = image.getBytes(0);
			final byte[] filteredDataByte = filtered.getBytes(0);
			if (shiftFactor >= 0) {
				final int bitsRemaining = 8 - shiftFactor;
				for (int i = 0; i < imageDataByte.length; i++) {
					// convert byte to unsigned byte
					final int value = imageDataByte[i] & 0xff;
					if (value == backgroundGrayValue) {
						filteredDataByte[i] = 0;
					} else {
						filteredDataByte[i] = (byte) Math.min((value >> bitsRemaining) + 1, 0xff);
					}
				}
			} else {
				final double factor2 = size / 256.0;
				for (int i = 0; i < imageDataByte.length; i++) {
					// convert byte to unsigned byte
					final int value = imageDataByte[i] & 0xff;
					if (value == backgroundGrayValue) {
						filteredDataByte[i] = 0;
					} else {
						filteredDataByte[i] = (byte) (value * factor2 + 1);
					}
				}
			}
			break;
		case 16:
			final short[] imageDataShort = image.getShorts(0);
			final short[] filteredDataShort = filtered.getShorts(0);
			if (shiftFactor >= 0) {
				final int bitsRemaining = 16 - shiftFactor;
				for (int i = 0; i < imageDataShort.length; i++) {
					// convert short to unsigned short
					final int value = imageDataShort[i] & 0xffff;
					if (value == backgroundGrayValue) {
						filteredDataShort[i] = 0;
					} else {
						filteredDataShort[i] = (short) Math.min((value >> bitsRemaining) + 1, 0xffff);
					}
				}
			} else {
				final double factor2 = size / 65536.0;
				for (int i = 0; i < imageDataShort.length; i++) {
					// convert short to unsigned short
					final int value = imageDataShort[i] & 0xffff;
					if (value == backgroundGrayValue) {
						filteredDataShort[i] = 0;
					} else {
						filteredDataShort[i] = (short) (value * factor2 + 1);
					}
				}
			}
			break;
		default:
			throw new IllegalArgumentException("DV type not supported.");
		}
	}

	@Override
	public final int getSize() {
		// This stays -1 until a filter call has run.
		return level;
	}

	@Override
	public final String getName() {
		return this.getClass().getSimpleName() + "_" + level;
	}

}
