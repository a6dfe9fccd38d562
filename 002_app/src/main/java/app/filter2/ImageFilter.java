package app.filter2;

import data.ImageData;
import java.awt.image.BufferedImage;

/**
 * Filters work on either a BufferedImage or ImageData. Each call passes a variant selector and a
 * data channel.
 */
public interface ImageFilter {

    BufferedImage filterImage(BufferedImage sourceImage, int variant, int dataChannel);

    ImageData filterArray(ImageData source, int variant, int dataChannel);

    void processArray(ImageData source, ImageData dest, int variant, int dataChannel);

    int getSize();

    String getName();
}
