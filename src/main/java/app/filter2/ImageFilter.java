/*
 * Declares filters that work on a BufferedImage or DataVolume by variant and data channel, either
 * returning a new result or writing into a destination.
 */
package app.filter2;

import dv.DataVolume;
import java.awt.image.BufferedImage;

public interface ImageFilter {

    BufferedImage filterImage(BufferedImage sourceImage, int variant, int dataChannel);

    DataVolume filterArray(DataVolume source, int variant, int dataChannel);

    void processArray(DataVolume source, DataVolume dest, int variant, int dataChannel);

    int getSize();

    String getName();
}
