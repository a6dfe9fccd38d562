/*
 * Clears labeled components smaller than a size threshold from a gray-level image, working in a
 * cached scratch image. The source goes through copier into the scratch image, the supplied
 * ComponentLabeler labels it, pixels are pruned using its per-pixel labels and per-label sizes,
 * and the result goes through copier again into target.
 */
package imgproc.blob.filter;

import app.filter.InvertFilter;
import app.labeling.ComponentLabeler;
import imaging.ArrayCompare;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

public final class SmallBlobFilter {
	private InvertFilter copier = new InvertFilter();
	/**
	 * Scratch image kept between calls; it is rebuilt only when the source's type or size differs.
	 */
	private BufferedImage workImage = null;

	public final void removeSmallBlobs(BufferedImage source,
			ComponentLabeler labeler,
			int minimumSize,
			boolean removeLargerBlobs,
			BufferedImage target) {
		int xPels = 0;
		int yPels = 0;
		byte[] pixelsByte = null;
		short[] pixelsShort = null;
		WritableRaster rasterBitsWrite = null;

		if(!ArrayCompare.isGray(source)) {
			throw new IllegalArgumentException("Only gray level images supported.");
		}
		xPels = source.getWidth();
		yPels = source.getHeight();

		// source to work image.
		if(workImage == null || !ArrayCompare.hasSameTypeAndSize(source, workImage)) {
			workImage = null;
			workImage = ArrayCompare.createImageLike(source);
		}
		copier.apply(source, workImage, 0);

		// Extract labeling information.
		labeler.labelImage(workImage, 0, true);
		int[] labeled = labeler.getParents();
		int[] labelSizes = labeler.getLabelSizes();

		// Check all pixels with a label above 1 that is
		// part of a label that is smaller than wanted.
		// => Set them to background value.
		switch(source.getType()) {
		case BufferedImage.TYPE_BYTE_GRAY:
			pixelsByte = ((DataBufferByte) workImage.getRaster().
					getDataBuffer()).getData();
			// A pixel is cleared only when its label is above 1 and that label's size is strictly
			// below minimumSize. With minimumSize 5, a label of size 4 is cleared and a label of
			// size 5 is kept. Labels 0 and 1 are never touched.
			for(int index = 0; index < labeled.length; index++) {
				if(1 < labeled[index]
						&& labelSizes[labeled[index]] < minimumSize) {
					pixelsByte[index] = 0;
				}
			}
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			pixelsShort = ((DataBufferUShort) workImage.getRaster().
					getDataBuffer()).getData();
			for(int index = 0; index < labeled.length; index++) {
				if(1 < labeled[index]
						&& labelSizes[labeled[index]] < minimumSize) {
					pixelsShort[index] = 0;
				}
			}
			break;
	case BufferedImage.TYPE_BYTE_BINARY:
			// Binary images pack several pixels into each byte, so the flat index cannot address
			// the buffer directly. Pixels are written by coordinate, while index still walks the
			// label array.
			rasterBitsWrite = workImage.getRaster();
			for(int yPel = 0, index = 0; yPel < yPels; yPel++) {
				for(int xPel = 0; xPel < xPels; xPel++, index++) {
					if(1 < labeled[index]
							&& labelSizes[labeled[index]] < minimumSize) {
						rasterBitsWrite.setSample(xPel, yPel, 0, 0);// Band index and sample value.
					}
				}
			}
			break;
		default:
			throw new IllegalArgumentException("Image type not supported (yet).");
		}

		// workImage back to target.
		copier.apply(workImage, target, 0);
	}

}
