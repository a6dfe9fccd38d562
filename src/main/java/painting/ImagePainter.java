package painting;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Paints values or colours into images: the image border, or a colour wherever a mask is set.
 */
public final class ImagePainter {

	/**
	 * Sets the outer width rows and columns of every band of the image to value.
	 *
	 * @param image the image painted in place
	 * @param value the sample value written
	 * @param width the border width in pixels
	 */
	public static void paintBorder(BufferedImage image, int value, int width) {
		WritableRaster raster = image.getRaster();
		int w = image.getWidth();
		int h = image.getHeight();

		for (int b = 0; b < raster.getNumBands(); b++) {
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					if (x < width || y < width || x >= w - width || y >= h - width) {
						raster.setSample(x, y, b, value);
					}
				}
			}
		}
	}

	/**
	 * Paints the colour into the red, green and blue bands of the image wherever the first band of
	 * the mask is not 0. Both images must have the same size.
	 *
	 * @param image the colour image painted in place
	 * @param mask the mask, of any type
	 * @param rgba the colour, each channel in 0..1 (alpha is not used)
	 */
	public static void overlay(BufferedImage image, BufferedImage mask, float[] rgba) {
		WritableRaster raster = image.getRaster();
		WritableRaster maskRaster = mask.getRaster();
		int bands = Math.min(3, raster.getNumBands());

		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				if (maskRaster.getSample(x, y, 0) != 0) {
					for (int b = 0; b < bands; b++) {
						raster.setSample(x, y, b, Math.round(rgba[b] * 255));
					}
				}
			}
		}
	}
}
