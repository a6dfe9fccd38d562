package morph.reconstruction;

import imagestats.ImageStats;

import app.math.MathUtils;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

import app.intensity.ImageOperator;
import imaging.ArrayCompare;

/**
 * State kept between calls: the marker set by reconstruct, the link array reused when its length
 * fits, and the neighbour cursor. Because the cursor lives in a field, calls on one instance must
 * not overlap.
 */
public final class HybridReconstruction implements ImageOperator {

    private BufferedImage marker = null;
    private int[] pixelLinks = null;
    private int neighbourIndex;

    /**
     * Performs a morphological reconstruction of the reference image from the
     * given marker image. Pixels are propagated from a queue ordered by grey
     * value, using the 8-neighbourhood.
     * Supported image types are TYPE_USHORT_GRAY, TYPE_BYTE_GRAY, TYPE_BYTE_BINARY
     * and TYPE_CUSTOM with integer data.
     *
     * @param reference the reference image
     * @param neighbourhoodStyle passed on to the reconstruction
     * @param marker the marker image
     * @return the reconstructed image
     */
    public final BufferedImage reconstruct(BufferedImage reference, int neighbourhoodStyle,
            BufferedImage marker) {
        BufferedImage result = new BufferedImage(reference.getWidth(), reference.getHeight(),
                reference.getType());

        // Set the marker image.
        this.marker = null;
        // apply reads the marker from this field, so it must be set before apply is called
        // directly.
        this.marker = marker;

        apply(reference, result, neighbourhoodStyle);

        return result;
    }

    public final void setParameters(Object... input) {
        // Nothing happens here.
    }

    /**
     * reconstruction must have the size and type of the reference, because both data buffers are
     * indexed with the same pixel indices.
     */
    public final void apply(BufferedImage reference, BufferedImage reconstruction,
            int neighbourhoodStyle) {
        // For convenience, the neighbour count of the neighbourhood is stored in this variable.
        int neighbourCount = 8;

        if (!ArrayCompare.hasSameTypeAndSize(reference, marker)) {
            throw new IllegalArgumentException("Dimensions or type of reference and marker " +
                    "are different.");
        } else {
            // Store image dimensions.
            int height = reference.getHeight();
            int width = reference.getWidth();
            // Example: a 100x50 image gives an area of 5000. With saturationPoint 255 the link
            // array holds 255 + 10000 ints.
            int area = width * height;

            // Store marker image as reconstruction image.
            ArrayCompare.copyPixels(this.marker, reconstruction);

            // Number of queue heads, one per grey level from 1 up to this value.
            int saturationPoint = maxSample(reconstruction);

            // Initialise marker pixel queue structure.
            if ((pixelLinks == null) ||
                    (pixelLinks.length != (saturationPoint + (area << 1)))) {
                // The array is reused when its length already fits. Old pixel slots are harmless:
                // a pixel's links are only read after this call has enqueued it, and every head is
                // reset below.
                pixelLinks = new int[saturationPoint + (area << 1)];
            }

            // The queue head of grey level g is pixelLinks[UP - g]; the links of pixel i are
            // pixelLinks[UP + i] and pixelLinks[DOWN + i].
            final int UP = saturationPoint;
            // Heads sit at 0..UP-1, previous links at UP..DOWN-1 and next links from DOWN on.
            // Every enqueued grey level g must lie in 1..saturationPoint, or UP - g leaves the
            // head range. Propagated values never exceed the largest marker value, so that bound
            // is enough.
            final int DOWN = UP + area;

            // An empty head holds its own negative level -g. Any negative link therefore means "no
            // pixel": as a previous link it names the head of level g, and as a next link it ends
            // the list.
            for (int i = -UP; i < 0; i++) {
                pixelLinks[UP + i] = i;
            }

            // Each branch first scans the marker into the queues and then propagates. The branches
            // differ only in how samples are read and written.
            switch (reference.getType()) {
                case BufferedImage.TYPE_USHORT_GRAY:
                    // Establish queue by scanning marker image.
                    {
                        final short[] referenceData = ((DataBufferUShort) reference.getRaster().
                                getDataBuffer()).getData();

                        final short[] reconstructionData = ((DataBufferUShort) reconstruction.getRaster().
                                getDataBuffer()).getData();

                        // The scan starts at the data length, which must equal width*height so
                        // that every index has its own link slots. Inserting at the head while
                        // scanning backwards leaves each list in ascending pixel order.
                        int i = referenceData.length - 1;
                        do {
                            // Zero pixels are never enqueued. This is why a neighbour with value 0
                            // needs no unlinking below.
                            if ((reconstructionData[i] & 0x0000ffff) > 0) {
                                // Throw active markers into queue.
                                pixelLinks[UP + i] = -(reconstructionData[i] & 0x0000ffff);
                                // Insert at the head of level g: the new pixel points to the old
                                // head, the head points to the new pixel, and the old head, if
                                // any, points back to it.
                                pixelLinks[DOWN + i] = pixelLinks[UP + pixelLinks[UP + i]];
                                pixelLinks[UP + pixelLinks[UP + i]] = i;

                                if (pixelLinks[DOWN + i] >= 0) {
                                    pixelLinks[UP + pixelLinks[DOWN + i]] = i;
                                }
                            }
                        } while (--i >= 0);

                        // Perform geodesic propagation from queue, highest grey level first.
                        for (i = -UP; i < 0; i++) {
                            // Store dequeued pixel as focal pixel.
                            int z = pixelLinks[UP + i];
                            // z is read again from the head after every pixel, so neighbours
                            // queued at this same level during the loop are processed too.
                            while (z >= 0) {
                                // Remove pixel from current position in queue.
                                pixelLinks[UP + i] = pixelLinks[DOWN + z];
                                // The popped pixel keeps the head marker as its previous link. Its
                                // value equals the current level, which no later w can exceed, so
                                // it is never unlinked again.
                                pixelLinks[UP + z] = i;

                                // Compute Cartesian coordinate
                                final int u = MathUtils.modulo(z, width);
                                final int v = (MathUtils.modulo(z, area) - u) / width;

                                // Access neighbours
                                neighbourIndex = 0;
                                int index;

                                // nextNeighbour moves neighbourIndex past neighbours outside the
                                // image. The increment at the end of this loop then moves past the
                                // one just returned.
                                while (neighbourIndex < neighbourCount &&
                                        (index = nextNeighbour(u, v, neighbourCount, width,
                                        height)) != -1) {

                                    // Store current neighbour value
                                    final int c = reconstructionData[index] & 0x0000ffff;

                                    // New value: minimum of the focal pixel and the reference at the neighbour.
                                    int w =
                                            (reconstructionData[z] & 0x0000ffff) < (referenceData[index] & 0x0000ffff)
                                            ? reconstructionData[z] & 0x0000ffff : referenceData[index] & 0x0000ffff;

                                    // If the neighbour value is less than the new value, update
                                    // and propagate.
                                    if (c < w) {
                                        // A nonzero neighbour is already in the list of level c,
                                        // so it must be unlinked before it moves to level w. w is
                                        // at most 65535, so the short cast below keeps the
                                        // unsigned value.
                                        if (c != 0) {
                                            // Remove current neighbour from previous queue.
                                            if (pixelLinks[UP + index] >= 0) {
                                                pixelLinks[DOWN + pixelLinks[UP + index]] =
                                                        pixelLinks[DOWN + index];
                                            } else {
                                                pixelLinks[UP + pixelLinks[UP + index]] = pixelLinks[DOWN + index];
                                            }
                                            if (pixelLinks[DOWN + index] >= 0) {
                                                pixelLinks[UP + pixelLinks[DOWN + index]] = pixelLinks[UP + index];
                                            }
                                        }

                                        // Store neighbour value
                                        reconstructionData[index] = (short) w;
                                        // The previous link becomes the head marker of level w
                                        // before the insert at that head.
                                        pixelLinks[UP + index] = -w;

                                        // Place neighbour onto queue.
                                        pixelLinks[DOWN + index] = pixelLinks[UP - w];
                                        pixelLinks[UP - w] = index;

                                        if (pixelLinks[DOWN + index] >= 0) {
                                            pixelLinks[UP + pixelLinks[DOWN + index]] = index;
                                        }
                                    }
                                    ++neighbourIndex;
                                }
                                // Go to next pixel in queue [same list as above].
                                z = pixelLinks[UP + i];
                            }
                        }
                    }
                    break;
                case BufferedImage.TYPE_BYTE_GRAY:
                    // Establish queue by scanning marker image.
                    {
                        // Same queue handling as the 16-bit case. Masking with 0xff reads bytes as
                        // 0..255, so the byte cast below keeps w.
                        final byte[] referenceData = ((DataBufferByte) reference.getRaster().
                                getDataBuffer()).getData();

                        final byte[] reconstructionData = ((DataBufferByte) reconstruction.getRaster().
                                getDataBuffer()).getData();

                        // The scan starts at the data length, which must equal width*height.
                        // Scanning backwards leaves each list in ascending pixel order.
                        int i = referenceData.length - 1;
                        do {
                            if ((reconstructionData[i] & 0xff) > 0) {
                                // Throw active markers into queue.
                                pixelLinks[UP + i] = -(reconstructionData[i] & 0xff);
                                pixelLinks[DOWN + i] = pixelLinks[UP + pixelLinks[UP + i]];
                                pixelLinks[UP + pixelLinks[UP + i]] = i;

                                if (pixelLinks[DOWN + i] >= 0) {
                                    pixelLinks[UP + pixelLinks[DOWN + i]] = i;
                                }
                            }
                        } while (--i >= 0);

                        // Perform geodesic propagation from queue, highest grey level first.
                        for (i = -UP; i < 0; i++) {
                            // Store dequeued pixel as focal pixel.
                            int z = pixelLinks[UP + i];
                            while (z >= 0) {
                                // Remove pixel from current position in queue.
                                pixelLinks[UP + i] = pixelLinks[DOWN + z];
                                pixelLinks[UP + z] = i;

                                // Compute Cartesian coordinate
                                final int u = MathUtils.modulo(z, width);
                                final int v = (MathUtils.modulo(z, area) - u) / width;

                                // Access neighbours
                                neighbourIndex = 0;
                                int index;

                                while (neighbourIndex < neighbourCount &&
                                        (index = nextNeighbour(u, v, neighbourCount, width,
                                        height)) != -1) {
                                    
                                    // Store current neighbour value
                                    final int c = reconstructionData[index] & 0xff;

                                    // New value: minimum of the focal pixel and the reference at the neighbour.
                                    int w = (reconstructionData[z] & 0xff) < (referenceData[index] & 0xff) ? reconstructionData[z] & 0xff : referenceData[index] & 0xff;

                                    // If the neighbour value is less than the new value, update
                                    // and propagate.
                                    if (c < w) {
                                        // A nonzero neighbour is already queued at level c and is
                                        // unlinked before it moves to level w.
                                        if (c != 0) {
                                            // Remove current neighbour from previous queue.
                                            if (pixelLinks[UP + index] >= 0) {
                                                pixelLinks[DOWN + pixelLinks[UP + index]] =
                                                        pixelLinks[DOWN + index];
                                            } else {
                                                pixelLinks[UP + pixelLinks[UP + index]] = pixelLinks[DOWN + index];
                                            }
                                            if (pixelLinks[DOWN + index] >= 0) {
                                                pixelLinks[UP + pixelLinks[DOWN + index]] = pixelLinks[UP + index];
                                            }
                                        }

                                        // Store neighbour value
                                        reconstructionData[index] = (byte) w;
                                        pixelLinks[UP + index] = -w;

                                        // Place neighbour onto queue.
                                        pixelLinks[DOWN + index] = pixelLinks[UP - w];
                                        pixelLinks[UP - w] = index;

                                        if (pixelLinks[DOWN + index] >= 0) {
                                            pixelLinks[UP + pixelLinks[DOWN + index]] = index;
                                        }
                                    }
                                    ++neighbourIndex;
                                }
                                // Go to next pixel in queue [same list as above].
                                z = pixelLinks[UP + i];
                            }
                        }
                    }
                    break;

                case BufferedImage.TYPE_CUSTOM:
                    // Only integer data is handled; other data types are left as the marker copy.
                    switch (reference.getRaster().getDataBuffer().getDataType()) {
                        case DataBuffer.TYPE_INT: {
                            // Establish queue by scanning marker image.
                            final int[] referenceData = ((DataBufferInt) reference.getRaster().getDataBuffer()).getData();
                            final int[] reconstructionData = ((DataBufferInt) reconstruction.getRaster().getDataBuffer()).getData();

                            int i = referenceData.length - 1;
                            do {
                                // Int samples are used as they are. Zero and negative values are
                                // never enqueued.
                                if (reconstructionData[i] > 0) {
                                    // Throw active markers into queue.
                                    pixelLinks[UP + i] = -reconstructionData[i];
                                    pixelLinks[DOWN + i] = pixelLinks[UP + pixelLinks[UP + i]];
                                    pixelLinks[UP + pixelLinks[UP + i]] = i;

                                    if (pixelLinks[DOWN + i] >= 0) {
                                        pixelLinks[UP + pixelLinks[DOWN + i]] = i;
                                    }
                                }
                            } while (--i >= 0);

                            // Perform geodesic propagation from queue, highest grey level first.
                            for (i = -UP; i < 0; i++) {
                                // Store dequeued pixel as focal pixel.
                                int z = pixelLinks[UP + i];
                                while (z >= 0) {
                                    // Remove pixel from current position in queue.
                                    pixelLinks[UP + i] = pixelLinks[DOWN + z];
                                    pixelLinks[UP + z] = i;

                                    // Compute Cartesian coordinate
                                    final int u = MathUtils.modulo(z, width);
                                    final int v = (MathUtils.modulo(z, area) - u) / width;

                                    // Access neighbours
                                    neighbourIndex = 0;
                                    int index;

                                    while (neighbourIndex < neighbourCount && ((index = nextNeighbour(u, v, neighbourCount, width, height)) != -1)) {

                                        // Store current neighbour value
                                        final int c = reconstructionData[index];

                                        // New value: minimum of the focal pixel and the reference at the neighbour.
                                        int w = reconstructionData[z] < referenceData[index] ? reconstructionData[z] : referenceData[index];

                                        // If the neighbour value is less than the new value, update
                                        // and propagate.
                                        if (c < w) {
                                            // A nonzero neighbour is already queued at level c and
                                            // is unlinked before it moves to level w.
                                            if (c != 0) {
                                                // Remove current neighbour from previous queue.
                                                if (pixelLinks[UP + index] >= 0) {
                                                    pixelLinks[DOWN + pixelLinks[UP + index]] =
                                                            pixelLinks[DOWN + index];
                                                } else {
                                                    pixelLinks[UP + pixelLinks[UP + index]] = pixelLinks[DOWN + index];
                                                }
                                                if (pixelLinks[DOWN + index] >= 0) {
                                                    pixelLinks[UP + pixelLinks[DOWN + index]] = pixelLinks[UP + index];
                                                }
                                            }

                                            // Store neighbour value
                                            reconstructionData[index] = w;
                                            pixelLinks[UP + index] = -w;

                                            // Place neighbour onto queue.
                                            pixelLinks[DOWN + index] = pixelLinks[UP - w];
                                            pixelLinks[UP - w] = index;

                                            if (pixelLinks[DOWN + index] >= 0) {
                                                pixelLinks[UP + pixelLinks[DOWN + index]] = index;
                                            }
                                        }
                                        ++neighbourIndex;
                                    }

                                    // Go to next pixel in queue [same list as above].
                                    z = pixelLinks[UP + i];
                                }
                            }
                        }
                        break;
                        default:
                            break;
                    }
                    break;
                case BufferedImage.TYPE_BYTE_BINARY:
                    // Establish queue by scanning marker image.
                    {
                        // Packed binary data is read through the raster, one sample per pixel,
                        // instead of through the data array.
                        final WritableRaster referenceData = reference.getRaster();

                        final WritableRaster reconstructionData = reconstruction.getRaster();

                        // Throw any foreground pixel into queue.
                        int n = 0;
                        // n follows row-major order, n = u + v*width. Scanning forward while
                        // inserting at the head leaves each list in descending pixel order.
                        for (int v = 0; v < height; v++) {
                            for (int u = 0; u < width; u++, n++) {
                                if (reconstructionData.getSample(u, v, 0) > 0) {
                                    // Throw active marker into queue.
                                    pixelLinks[UP + n] = -reconstructionData.getSample(u, v, 0);
                                    pixelLinks[DOWN + n] = pixelLinks[UP + pixelLinks[UP + n]];
                                    pixelLinks[UP + pixelLinks[UP + n]] = n;

                                    if (pixelLinks[DOWN + n] >= 0) {
                                        pixelLinks[UP + pixelLinks[DOWN + n]] = n;
                                    }
                                }
                            }
                        }

                        // Perform geodesic propagation from queue, highest grey level first.
                        for (int i = -UP; i < 0; i++) {
                            // Store dequeued pixel as focal pixel.
                            int z = pixelLinks[UP + i];

                            while (z >= 0) {
                                // Remove pixel from current position in queue.
                                pixelLinks[UP + i] = pixelLinks[DOWN + z];
                                pixelLinks[UP + z] = i;

                                // Compute Cartesian coordinate
                                final int u = MathUtils.modulo(z, width);
                                final int v = (MathUtils.modulo(z, area) - u) / width;

                                // Access neighbours
                                neighbourIndex = 0;
                                int index;
                                while ((neighbourIndex < neighbourCount) &&
                                        ((index = nextNeighbour(u, v, neighbourCount, width,
                                        height)) != -1)) {

                                    // Store current neighbour value and neighbours cartesian coordinate.
                                    final int rX = index % width;
                                    // Example: width 4 and index 9 give rX 1 and cY 2.
                                    final int cY = (index - rX) / width;

                                    final int c = reconstructionData.getSample(rX, cY, 0);

                                    // New value: minimum of the focal pixel and the reference at the neighbour.
                                    int w =
                                            (reconstructionData.getSample(u, v, 0) < referenceData.getSample(rX, cY, 0)) ? reconstructionData.getSample(u, v, 0) : referenceData.getSample(rX, cY, 0);

                                    // If the neighbour value is less than the new value, update
                                    // and propagate.
                                    if (c < w) {
                                        // A nonzero neighbour is already queued at level c and is
                                        // unlinked before it moves to level w.
                                        if (c != 0) {
                                            // Remove current neighbour from previous queue.
                                            if (pixelLinks[UP + index] >= 0) {
                                                pixelLinks[DOWN + pixelLinks[UP + index]] =
                                                        pixelLinks[DOWN + index];
                                            } else {
                                                pixelLinks[UP + pixelLinks[UP + index]] = pixelLinks[DOWN + index];
                                            }
                                            if (pixelLinks[DOWN + index] >= 0) {
                                                pixelLinks[UP + pixelLinks[DOWN + index]] = pixelLinks[UP + index];
                                            }
                                        }

                                        // Store neighbour value
                                        reconstructionData.setSample(rX, cY, 0, w);

                                        pixelLinks[UP + index] = -w;

                                        // Place neighbour onto queue.
                                        pixelLinks[DOWN + index] = pixelLinks[UP - w];
                                        pixelLinks[UP - w] = index;

                                        if (pixelLinks[DOWN + index] >= 0) {
                                            pixelLinks[UP + pixelLinks[DOWN + index]] = index;
                                        }
                                    }
                                    ++neighbourIndex;
                                }

                                // Go to next pixel in queue.
                                z = pixelLinks[UP + i];
                            }
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Image type not supported.");
            }
        }
    }

    /**
     * Returns the largest sample of the first band of the given image, or 0 if no sample is
     * positive.
     */
    private static int maxSample(final BufferedImage image) {
        final int[] samples = image.getRaster().getSamples(0, 0, image.getWidth(),
                image.getHeight(), 0, (int[]) null);
        int max = 0;
        for (int s : samples) {
            if (s > max) {
                max = s;
            }
        }
        return max;
    }

    /**
     * Returns the index of the next existing 8-neighbour of (u, v), starting at
     * the current neighbour index, or -1 if none is left.
     */
    private int nextNeighbour(final int u, final int v, final int style, final int width,
            final int height) {

        // Compute offset
        do {
            // The order is up, left, right, down, then upper-left, upper-right, lower-left and
            // lower-right. A neighbour outside the image is skipped by moving on to the next case.
            // At (0, 0) only cases 2, 3 and 7 return an index. With width 4 at (1, 2), case 0
            // gives 5 and case 3 gives 13.
            switch (neighbourIndex) {
                case 0:
                    if (v > 0) {
                        return u + (v - 1) * width;
                    }
                    break;
                case 1:
                    if (u > 0) {
                        return u - 1 + v * width;
                    }
                    break;
                case 2:
                    if (u < width - 1) {
                        return u + 1 + v * width;
                    }
                    break;
                case 3:
                    if (v < height - 1) {
                        return u + (v + 1) * width;
                    }
                    break;
                case 4:
                    if ((u > 0) && (v > 0)) {
                        return u - 1 + (v - 1) * width;
                    }
                    break;
                case 5:
                    if ((u < width - 1) && (v > 0)) {
                        return u + 1 + (v - 1) * width;
                    }
                    break;
                case 6:
                    if ((u > 0) && (v < height - 1)) {
                        return u - 1 + (v + 1) * width;
                    }
                    break;
                case 7:
                    if ((u < width - 1) && (v < height - 1)) {
                        return u + 1 + (v + 1) * width;
                    }
                    break;
                default:
                    break;
            }
        } while (++neighbourIndex < 8);

        // neighbourIndex is 8 here, so the caller's loop ends as well.
        return -1;
    }
}
