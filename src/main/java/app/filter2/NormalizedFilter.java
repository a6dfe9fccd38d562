/*
 * Stretches a single-band grey image or data volume to the full 8- or 16-bit range with a
 * LandmarkLinearMapper, moves the background grey value through the same linear map, and then lets
 * a LevelFilter code the stretched copy in place. The mapper and the level filter are fields
 * reused by every call. The scale and offset read after stretching therefore belong to the latest
 * stretch on this instance, and getSize and getName report the level of the latest LevelFilter
 * run, which is -1 before any run.
 */
package app.filter2;

import app.intensity.LandmarkLinearMapper;
import dv.DataVolume;
import imaging.ArrayCompare;
import java.awt.image.BufferedImage;

/**
 * {@code NormalizedFilter} normalizes an input image (stretch the pixel grey
 * values to lie between 0 and 255 or 0 and 65535) and then calls on a
 * {@code LevelFilter} instance.
 * 
 */

public final class NormalizedFilter implements ImageFilter {

	private LandmarkLinearMapper scaler = new LandmarkLinearMapper();
	private LevelFilter levelFilter = new LevelFilter();

	@Override
	public final BufferedImage filterImage(final BufferedImage image,
			int level, int backgroundGrayValue) {
		final BufferedImage filtered = ArrayCompare.createImageLike(image);
		// check whether we have 2 compatible images
		if (!ArrayCompare.hasSameTypeAndSize(image, filtered)) {
			throw new IllegalArgumentException(
					"Images have different type or dimensions.");
		}

		// Only the two grey types are accepted here, even though LevelFilter itself would also
		// code byte colour images and custom int images.
		switch (image.getType()) {
		case BufferedImage.TYPE_BYTE_GRAY:
			scaler.applyWithBounds(image, 0, 255, filtered, 1);
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			scaler.applyWithBounds(image, 0, 65535, filtered, 1);
			break;
		default:
			throw new IllegalArgumentException(
					"Images type not supported.");
		}

		// A negative background stays negative, so it matches no unsigned pixel value. Otherwise
		// it follows the pixels' map: a background of 10 with scale 2 and offset -20 becomes 0.
		if (backgroundGrayValue >= 0) {
			backgroundGrayValue = (int) ((scaler.getScale() * backgroundGrayValue) + scaler
					.getOffset());
		}
		// Source and target are the same image; LevelFilter reads each element before writing the
		// same index, so coding in place gives the same result as coding into a copy.
		levelFilter.filterInto(filtered, filtered, level, backgroundGrayValue);
		return filtered;
	}

	@Override
	public final DataVolume filterArray(final DataVolume image, final int size,
			final int backgroundGrayValue) {
		final DataVolume filtered = ArrayCompare.copyDv(image);
		processArray(image, filtered, size, backgroundGrayValue);
		return filtered;
	}

	@Override
	public final void processArray(final DataVolume image, final DataVolume filtered,
			int size, int backgroundGrayValue) {
		// check whether we have 2 compatible images
		if (!ArrayCompare.hasSameShape(image, filtered)) {
			throw new IllegalArgumentException(
					"Images have different type or dimensions.");
		}
		// only single channel data is supported
		if (image.frames != 1) {
			throw new IllegalArgumentException("Only 1 channel required");
		}

		// Only 8- and 16-bit volumes are stretched; the 32-bit volume case that LevelFilter
		// handles is rejected here.
		switch (image.type) {
		case 8:
			scaler.applyToDataVector(image, filtered, 0, 0, 255, 1);
			break;
		case 16:
			scaler.applyToDataVector(image, filtered, 0, 0, 65535, 1);
			break;
		default:
			throw new IllegalArgumentException("Images type not supported.");
		}

		if (backgroundGrayValue >= 0) {
			backgroundGrayValue = (int) ((scaler.getScale() * backgroundGrayValue) + scaler
					.getOffset());
		}
		levelFilter.processArray(filtered, filtered, size, backgroundGrayValue);
	}

	@Override
	public final int getSize() {
		return levelFilter.getSize();
	}

	@Override
	public final String getName() {
		return this.getClass().getSimpleName() + "_" + levelFilter.getSize();
	}

}
