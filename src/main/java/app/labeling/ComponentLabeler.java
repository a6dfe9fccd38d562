package app.labeling;

import imaging.ArrayCompare;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * Labels connected components of equal, non-background samples in 2D arrays, images and volumes,
 * using union-find over pixel indices. Results stay in fields until the next call, so calls on one
 * instance must not overlap.
 */
public class ComponentLabeler {

    /**
     * These are the dimensions of the last labeled input; filterBySize walks binary rasters with
     * them.
     */
    private int width, height;

    private int pixelCount = -1;
    /**
     * During a scan, each entry is -2 for background or a link to a lower pixel index, with roots
     * pointing to themselves. After relabelComponents, each entry holds the pixel's label, with 0
     * for background.
     */
    private int[] parents = null;
    /**
     * Pixel count per label, of length labelCount + 1. Entry 0 counts background pixels.
     */
    private int[] labelSizes = null;
    /**
     * Sample value of each label. The array type follows the input type.
     */
    private Object labels = null;
    private int labelCount = -1;

    /**
     * Do the complete homonymous process of component labeling with connected
     * component analysis (eight- or four-connected neighborhood).
     *
     * @see #labelByteArray(byte[], int, int, byte, boolean) for an array of
     * primitives instead of a bidimensional image.
     * @param bi is the image in
     * @param background value
     * @param eightNeighborhood is to indicate if the four or full eight
     * neighborhoods should be used.
     * @return the number of labels created. Note: Count starts from 1!
     */
    public int labelImage(BufferedImage bi, int background, boolean eightNeighborhood) {
        // Color images are rejected before any field changes. Every accepted branch leaves
        // parents, labelSizes and labels filled to match the returned count.
        if (ArrayCompare.isColor(bi)) {
            throw new IllegalArgumentException("Only gray level or binary images supported.");
        }

        // Kept in fields because filterBySize walks a TYPE_BYTE_BINARY raster with these
        // dimensions.
        width = bi.getWidth();
        height = bi.getHeight();
        pixelCount = width * height;
        DataBuffer buffer;

        switch (bi.getType()) {
            case BufferedImage.TYPE_CUSTOM: {
                buffer = bi.getRaster().getDataBuffer();

                int[] idata;
                float[] fdata;
                double[] ddata;

                // Custom images are labeled directly on the backing array. The array labelers
                // accept it only if it holds exactly width * height samples, and any other length
                // throws.
                switch (buffer.getDataType()) {
                    case DataBuffer.TYPE_INT:
                        idata = ((DataBufferInt) buffer).getData();
                        return labelIntArray(idata, width, height, background, eightNeighborhood);
                    case DataBuffer.TYPE_FLOAT:
                        fdata = ((DataBufferFloat) buffer).getData();
                        return labelFloatArray(fdata, width, height, background, eightNeighborhood);
                    case DataBuffer.TYPE_DOUBLE:
                        ddata = ((DataBufferDouble) buffer).getData();
                        return labelDoubleArray(ddata, width, height, background, eightNeighborhood);
                    default:
                        throw new IllegalArgumentException("Unsupported DataBuffer type.");
                }
            }

            case BufferedImage.TYPE_BYTE_GRAY:
                // The cast matches the signed bytes in the buffer: background 255 becomes (byte)
                // -1, which equals a stored 0xFF.
                return labelByteArray(((DataBufferByte) bi.getRaster().getDataBuffer()).getData(), width, height, (byte) background, eightNeighborhood);

            case BufferedImage.TYPE_USHORT_GRAY:
                // The cast matches the signed shorts in the buffer: background 65535 becomes
                // (short) -1.
                return labelShortArray(((DataBufferUShort) bi.getRaster().getDataBuffer()).getData(), width, height, (short) background, eightNeighborhood);

            // Packed pixels have no one-sample-per-element array, so this branch repeats the 2D
            // scan through raster.getSample. The background is compared with the unpacked sample
            // value.
            case BufferedImage.TYPE_BYTE_BINARY: {
                WritableRaster raster = bi.getRaster();
                int x, y, label, sample, bkg = background;

                // parents is reused when the size matches. An array obtained from getParents
                // earlier is then overwritten in place.
                if (parents == null || parents.length != pixelCount) {
                    parents = null;
                    parents = new int[pixelCount];
                }
                Arrays.fill(parents, 0);

                int o = -1, // offset: 1px before
                        no = -width, // offset: 1 row before
                        ne = -width + 1, // no + 1 px
                        nw = -width - 1; // no - 1
                int pixel = 0;

                for (y = 0; y < height; y++) {
                    for (x = 0; x < width; x++) {
                        if (raster.getSample(x, y, 0) == bkg) {
                            linkPixel(pixel, -2); // -2 is for background label
                        } else {
                            label = -1;
                            sample = raster.getSample(x, y, 0);

                            if (x > 0) {
                                if (raster.getSample(x - 1, y, 0) == sample) {
                                    label = unionRoots(findRoot(o), -1); /*offset: 1 px before*/
                                }
                            }

                            if (y > 0) { // linearly recover the coordinates: (x,y-1)
                                if (raster.getSample(x, y - 1, 0) == sample) {
                                    label = unionRoots(findRoot(no), label); // offset: 1 row before
                                }
                            }

                            if (eightNeighborhood) {
                                if (x > 0 && y > 0) { // linearly recover the coordinates: (x-1,y-1)
                                    if (raster.getSample(x - 1, y - 1, 0) == sample) {
                                        label = unionRoots(findRoot(nw), label); // offset: 1 px before the offset 1 row before
                                    }
                                }

                                if (x < width - 1 && y > 0) {
                                    if (raster.getSample(x + 1, y - 1, 0) == sample) {
                                        label = unionRoots(findRoot(ne), label); // offset: 1 px after the offset 1 row before
                                    }
                                }
                            }

                            linkPixel(pixel, label); // label has changed? Link according to the new label.
                        }

                        pixel++;
                        o++;
                        no++;
                        ne++;
                        nw++;
                    }
                }

                // further labels reduction
                labelCount = relabelComponents();
                if (labelSizes == null || labelCount + 1 != labelSizes.length) {
                    labelSizes = null;
                    labelSizes = new int[labelCount + 1]; // starts from 1! 0 is "no label" ;)
                } else {
                    Arrays.fill(labelSizes, 0);
                }

                // after all labels are defined, allocate similar array for the already found labels in the image
                this.labels = null;
                this.labels = new byte[labelSizes.length]; // saves only to byte
                byte[] labels_ = (byte[]) this.labels;

                pixel = 0;
                for (y = 0; y < height; y++) {
                    for (x = 0; x < width; x++) {
                        label = parents[pixel];
                        labelSizes[label]++;
                        labels_[label] = (byte) raster.getSample(x, y, 0);

                        pixel++;
                    }
                }

                return labelCount;
            }

            default:
                throw new IllegalArgumentException("Unsupported image type.");
        }
    }

    /**
     * Procedure to execute the whole process of labeling in a given buffer
     * (dv).
     *
     * @param dv is the buffer to
     * @param background not used; 0 is always taken as background
     * @param eightNeighborhood is to indicate if the six or full 26
     * neighborhoods should be used.
     * @return the number of labels created. Note: Count starts from 1!
     */
    public int labelBuffer(dv.DataVolume dv, int background, boolean eightNeighborhood) {
        // Only a single frame is accepted. Type codes 8, 16 and 32 select the byte, short and int
        // volume labelers, and any other code throws.
        if (dv.frames != 1) {
            throw new IllegalArgumentException("DV with multiple channels => Not supported.");
        }

        switch (dv.type) {
            /*Byte*/
            case 8:
                return labelByteVolume(dv.getBytes(0), dv.width, dv.height, dv.depth, (byte) 0, eightNeighborhood);
            // Short
            case 16:
                return labelShortVolume(dv.getShorts(0), dv.width, dv.height, dv.depth, (short) 0, eightNeighborhood);
            // Integer
            case 32:
                return labelIntVolume(dv.getInts(0), dv.width, dv.height, dv.depth, 0, eightNeighborhood);
            default:
                throw new IllegalArgumentException("DV type not supported.");
        }
    }

    /**
     * Do the complete homonymous process of component labeling with connected
     * component analysis (six- or 26-connected neighborhood).
     *
     * @param array is the three-dimensional array to be labeled.
     * @param width of the volume
     * @param height of the volume
     * @param depth of the volume
     * @param background value
     * @param eightNeighborhood is to indicate if the six or full 26
     * neighborhoods should be used.
     * @return the number of labels created. Note: Count starts from 1!
     */
    public int labelByteVolume(byte[] array, final int width, final int height, final int depth, final byte background, final boolean eightNeighborhood) {
        // The array is scanned with x fastest, then y, then z, and the offsets below assume that
        // layout. The size check only guards the total length.
        if (width * height * depth != array.length) {
            throw new IllegalArgumentException("Wrong given dimensions <=> Width * Height * Depth != Original.length.");
        }
        this.width = width;
        this.height = height;
        this.pixelCount = array.length;
        final int xmax = width - 1;
        final int ymax = height - 1;

        // Reused when the size matches, so earlier results from getParents are overwritten.
        if (parents == null || parents.length != pixelCount) {
            parents = null;
            parents = new int[pixelCount];
        }
        Arrays.fill(parents, 0);

        int label; // actual pixel label
        int pixel = 0; // running index over the whole volume

        // Neighbor offsets from the current pixel in the same slice
        final int north = -width;
        final int northEast = north + 1;
        final int northWest = north - 1;
        // Neighbor offsets from the current pixel in the previous slice
        final int up = -width * height;
        final int upWest = up - 1;
        final int upEast = up + 1;
        final int upNorth = up + north;
        final int upNorthEast = up + northEast;
        final int upNorthWest = up + northWest;
        final int upSouth = up - north;
        final int upSouthWest = up - north - 1;
        final int upSouthEast = up - north + 1;

        for (int z = 0; z < depth; z++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Background is marked with -2, not 0, because 0 is a valid pixel index. A
                    // root at pixel 0 points to itself.
                    if (array[pixel] == background) {
                        linkPixel(pixel, -2);
                    } else {
                        // While label is -1, unionRoots passes the neighbor's root through
                        // unchanged.
                        label = -1;

                        byte currentSample = array[pixel];

                        /* face neighbors already visited */
                        if (x > 0 && array[pixel - 1] == currentSample) {
                            label = unionRoots(findRoot(pixel - 1), -1); /*offset: 1 px before*/
                        }

                        if (y > 0 && array[pixel + north] == currentSample) {
                            label = unionRoots(findRoot(pixel + north), label); // offset: 1 row before
                        }

                        if (z > 0 && array[pixel + up] == currentSample) {
                            label = unionRoots(findRoot(pixel + up), label); // offset: 1 slice before
                        }

                        // The 26-neighborhood has 13 already visited neighbors: west, north and
                        // the two north diagonals in this slice, plus all 9 in the previous slice.
                        // Without the flag, only west, north and up are checked.
                        if (eightNeighborhood) {
                            /* diagonal neighbors in the same slice */
                            if (y > 0) {
                                if (x > 0 && array[pixel + northWest] == currentSample) {
                                    label = unionRoots(findRoot(pixel + northWest), label);
                                }
                                if (x < xmax && array[pixel + northEast] == currentSample) {
                                    label = unionRoots(findRoot(pixel + northEast), label);
                                }
                            }
                            /* remaining neighbors in the previous slice */
                            if (z > 0) {
                                if (y > 0) {
                                    if (x > 0 && array[pixel + upNorthWest] == currentSample) {
                                        label = unionRoots(findRoot(pixel + upNorthWest), label);
                                    }
                                    if (array[pixel + upNorth] == currentSample) {
                                        label = unionRoots(findRoot(pixel + upNorth), label);
                                    }
                                    if (x < xmax && array[pixel + upNorthEast] == currentSample) {
                                        label = unionRoots(findRoot(pixel + upNorthEast), label);
                                    }
                                }
                                if (x > 0 && array[pixel + upWest] == currentSample) {
                                    label = unionRoots(findRoot(pixel + upWest), label);
                                }
                                if (x < xmax && array[pixel + upEast] == currentSample) {
                                    label = unionRoots(findRoot(pixel + upEast), label);
                                }
                                // Without the y < ymax test, pixel + upSouth on the last row would
                                // land on row 0 of the current slice, which is not adjacent. The x
                                // tests likewise stop diagonals from wrapping into a neighboring
                                // row.
                                if (y < ymax) {
                                    if (x > 0 && array[pixel + upSouthWest] == currentSample) {
                                        label = unionRoots(findRoot(pixel + upSouthWest), label);
                                    }
                                    if (array[pixel + upSouth] == currentSample) {
                                        label = unionRoots(findRoot(pixel + upSouth), label);
                                    }
                                    if (x < xmax && array[pixel + upSouthEast] == currentSample) {
                                        label = unionRoots(findRoot(pixel + upSouthEast), label);
                                    }
                                }
                            }
                        }

                        linkPixel(pixel, label);

                    } // if not background

                    pixel++;
                }//for col/x
            }//for row/y
        }//for slice/z

        // further labels reduction and sizes computation
        labelCount = relabelComponents();

        // Reused only when the count matches, and zeroed in that case so counts restart.
        if (labelSizes == null || labelCount + 1 != labelSizes.length) {
            labelSizes = null;
            labelSizes = new int[labelCount + 1]; // starts from 1! 0 is "no label" ;)
        } else {
            Arrays.fill(labelSizes, 0);
        }

        // after all labels are defined, allocate similar array for the already found labels in the image
        this.labels = null;
        this.labels = new byte[labelSizes.length]; // saves only to byte
        byte[] labels_ = (byte[]) this.labels;

        // All pixels of one component share one sample value, so repeated writes store that value.
        // labels_[0] ends up holding the background value, or 0 if there is no background pixel.
        for (pixel = 0; pixel < pixelCount; pixel++) {
            label = parents[pixel];
            labelSizes[label]++;
            labels_[label] = array[pixel];
        }

        return labelCount;
    } /* end volume labeling (byte implementation) */

    /**
     * Do the complete homonymous process of component labeling with connected
     * component analysis (eight- or four-connected neighborhood).
     *
     * @param array is the bidimensional array to be labeled.
     * @param width of the image
     * @param height of the image
     * @param background value
     * @param eightNeighborhood is to indicate if the four or full eight
     * neighborhoods should be used.
     * @return the number of labels created. Note: Count starts from 1!
     */
    public int labelByteArray(byte[] array, final int width, final int height, final byte background, final boolean eightNeighborhood) {
        // This scans row by row with x fastest. Each foreground pixel looks only at already
        // visited neighbors, merging their sets before it links itself.
        if (width * height != array.length) {
            throw new IllegalArgumentException("Wrong given dimensions <=> Width * Height != Original.length.");
        }
        this.width = width;
        this.height = height;
        this.pixelCount = array.length;

        // Reused when the size matches, so earlier results from getParents are overwritten.
        if (parents == null || parents.length != pixelCount) {
            parents = null;
            parents = new int[pixelCount];
        }
        Arrays.fill(parents, 0);

        byte currentSample;
        int pixel = 0, label;

        // These offsets advance in step with pixel, so they always address the west, north,
        // north-east and north-west neighbors. At the borders they are negative or wrap into
        // another row, which is why every read is guarded by x and y.
        int o = -1, // offset: 1px before
                no = -width, // offset: 1 row before
                ne = -width + 1, // no + 1 px
                nw = -width - 1; // no - 1

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (array[pixel] == background) {
                    linkPixel(pixel, -2); // -2 is for background label
                } else {
                    label = -1; // reset
                    currentSample = array[pixel]; // current sample

                    if (x > 0) {
                        if (array[o] == currentSample) {
                            label = unionRoots(findRoot(o), -1); // offset: 1 px before
                        }
                    }

                    if (y > 0) { // linearly recover the coordinates: (x,y-1)
                        if (array[no] == currentSample) {
                            label = unionRoots(findRoot(no), label); // offset: 1 row before
                        }
                    }

                    if (eightNeighborhood) {
                        // At x = 0, nw would be the last pixel two rows up.
                        if (x > 0 && y > 0) { // linearly recover the coordinates: (x-1,y-1)
                            if (array[nw] == currentSample) {
                                label = unionRoots(findRoot(nw), label); // offset: 1 px before the offset 1 row before
                            }
                        }

                        // At the last column, ne would be the first pixel of the current row.
                        if (x < (width - 1) && y > 0) {
                            if (array[ne] == currentSample) {
                                label = unionRoots(findRoot(ne), label); // offset: 1 px after the offset 1 row before
                            }
                        }
                    }

                    linkPixel(pixel, label); // label has changed? Link according to the new label.
                }

                pixel++;
                o++;
                no++;
                ne++;
                nw++;
            }
        }

        // further labels reduction
        labelCount = relabelComponents();
        if (labelSizes == null || labelCount + 1 != labelSizes.length) {
            labelSizes = null;
            labelSizes = new int[labelCount + 1]; // starts from 1! 0 is "no label" ;)
        } else {
            Arrays.fill(labelSizes, 0);
        }

        // after all labels are defined, allocate similar array for the already found labels in the image
        this.labels = null;
        this.labels = new byte[labelSizes.length]; // saves only to byte
        byte[] labels_ = (byte[]) this.labels;

        for (pixel = 0; pixel < pixelCount; pixel++) {
            label = parents[pixel];
            labelSizes[label]++;
            labels_[label] = array[pixel];
        }

        return labelCount;
    }

    /**
     * Do the complete homonymous process of component labeling with connected
     * component analysis (six- or 26-connected neighborhood).
     *
     * @param array is the three-dimensional array to be labeled.
     * @param width of the volume
     * @param height of the volume
     * @param depth of the volume
     * @param background value
     * @param eightNeighborhood is to indicate if the six or full 26
     * neighborhoods should be used.
     * @return the number of labels created. Note: Count starts from 1!
     */
    public int labelShortVolume(short[] array, final int width, final int height, final int depth, final short background, final boolean eightNeighborhood) {
        // Same steps as labelByteVolume, with short samples; labels are kept as short.
        if (width * height * depth != array.length) {
            throw new IllegalArgumentException("Wrong given dimensions <=> Width * Height * Depth != Original.length.");
        }
        this.width = width;
        this.height = height;
        this.pixelCount = array.length;
        final int xmax = width - 1;
        final int ymax = height - 1;

        if (parents == null || parents.length != pixelCount) {
            parents = null;
            parents = new int[pixelCount];
        }
        Arrays.fill(parents, 0);

        int label; // actual pixel label
        int pixel = 0; // running index over the whole volume

        // Neighbor offsets from the current pixel in the same slice
        final int north = -width;
        final int northEast = north + 1;
        final int northWest = north - 1;
        // Neighbor offsets from the current pixel in the previous slice
        final int up = -width * height;
        final int upWest = up - 1;
        final int upEast = up + 1;
        final int upNorth = up + north;
        final int upNorthEast = up + northEast;
        final int upNorthWest = up + northWest;
        final int upSouth = up - north;
        final int upSouthWest = up - north - 1;
        final int upSouthEast = up - north + 1;

        for (int z = 0; z < depth; z++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (array[pixel] == background) {
                        linkPixel(pixel, -2);
                    } else {
                        label = -1;

                        short currentSample = array[pixel];

                        /* face neighbors already visited */
                        if (x > 0 && array[pixel - 1] == currentSample) {
                            label = unionRoots(findRoot(pixel - 1), -1); /*offset: 1 px before*/
                        }

                        if (y > 0 && array[pixel + north] == currentSample) {
                            label = unionRoots(findRoot(pixel + north), label); // offset: 1 row before
                        }

                        if (z > 0 && array[pixel + up] == currentSample) {
                            label = unionRoots(findRoot(pixel + up), label); // offset: 1 slice before
                        }

                        if (eightNeighborhood) {
                            /* diagonal neighbors in the same slice */
                            if (y > 0) {
                                if (x > 0 && array[pixel + northWest] == currentSample) {
                                    label = unionRoots(findRoot(pixel + northWest), label);
                                }
                                if (x < xmax && array[pixel + northEast] == currentSample) {
                                    label = unionRoots(findRoot(pixel + northEast), label);
                                }
                            }
                            /* remaining neighbors in the previous slice */
                            if (z > 0) {
                                if (y > 0) {
                                    if (x > 0 && array[pixel + upNorthWest] == currentSample) {
                                        label = unionRoots(findRoot(pixel + upNorthWest), label);
                                    }
                                    if (array[pixel + upNorth] == currentSample) {
                                        label = unionRoots(findRoot(pixel + upNorth), label);
                                    }
                                    if (x < xmax && array[pixel + upNorthEast] == currentSample) {
                                        label = unionRoots(findRoot(pixel + upNorthEast), label);
                                    }
                                }
                                if (x > 0 && array[pixel + upWest] == currentSample) {
                                    label = unionRoots(findRoot(pixel + upWest), label);
                                }
                                if (x < xmax && array[pixel + upEast] == currentSample) {
                                    label = unionRoots(findRoot(pixel + upEast), label);
                                }
                                // The row and column tests here keep the previous-slice offsets
                                // from wrapping into another row or into the current slice.
                                if (y < ymax) {
                                    if (x > 0 && array[pixel + upSouthWest] == currentSample) {
                                        label = unionRoots(findRoot(pixel + upSouthWest), label);
                                    }
                                    if (array[pixel + upSouth] == currentSample) {
                                        label = unionRoots(findRoot(pixel + upSouth), label);
                                    }
                                    if (x < xmax && array[pixel + upSouthEast] == currentSample) {
                                        label = unionRoots(findRoot(pixel + upSouthEast), label);
                                    }
                                }
                            }
                        }

                        linkPixel(pixel, label);

                    } // if not background

                    pixel++;
                }//for col/x
            }//for row/y
        }//for slice/z

        // further labels reduction and sizes computation
        labelCount = relabelComponents();

        if (labelSizes == null || labelCount + 1 != labelSizes.length) {
            labelSizes = null;
            labelSizes = new int[labelCount + 1]; // starts from 1! 0 is "no label" ;)
        } else {
            Arrays.fill(labelSizes, 0);
        }

        // after all labels are defined, allocate similar array for the already found labels in the image
        this.labels = null;
        this.labels = new short[labelSizes.length];
        short[] labels_ = (short[]) this.labels;

        for (pixel = 0; pixel < pixelCount; pixel++) {
            label = parents[pixel];
            labelSizes[label]++;
            labels_[label] = array[pixel];
        }

        return labelCount;
    } /* end volume labeling (short implementation) */

    /**
     * 2D labeling for short samples, with the same steps as labelByteArray. Unsigned values above
     * 32767 arrive negative and still compare correctly if the background is cast the same way.
     */
    public int labelShortArray(short[] array, final int width, final int height, final short background, final boolean eightNeighborhood) {
        if (width * height != array.length) {
            throw new IllegalArgumentException("Wrong given dimensions <=> Width * Height != Original.length.");
        }
        this.width = width;
        this.height = height;
        this.pixelCount = array.length;

        if (parents == null || parents.length != pixelCount) {
            parents = null;
            parents = new int[pixelCount];
        }
        Arrays.fill(parents, 0);

        short currentSample;
        int pixel = 0, label;

        int o = -1, // offset: 1px before
                no = -width, // offset: 1 row before
                ne = -width + 1, // no + 1 px
                nw = -width - 1; // no - 1

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (array[pixel] == background) {
                    linkPixel(pixel, -2); // -2 is for background label
                } else {
                    label = -1; // reset
                    currentSample = array[pixel]; // current sample

                    if (x > 0) {
                        if (array[o] == currentSample) {
                            label = unionRoots(findRoot(o), -1); // offset: 1 px before
                        }
                    }

                    if (y > 0) { // linearly recover the coordinates: (x,y-1)
                        if (array[no] == currentSample) {
                            label = unionRoots(findRoot(no), label); // offset: 1 row before
                        }
                    }

                    if (eightNeighborhood) {
                        if (x > 0 && y > 0) { // linearly recover the coordinates: (x-1,y-1)
                            if (array[nw] == currentSample) {
                                label = unionRoots(findRoot(nw), label); // offset: 1 px before the offset 1 row before
                            }
                        }

                        if (x < (width - 1) && y > 0) {
                            if (array[ne] == currentSample) {
                                label = unionRoots(findRoot(ne), label); // offset: 1 px after the offset 1 row before
                            }
                        }
                    }

                    linkPixel(pixel, label); // label has changed? Link according to the new label.
                }

                pixel++;
                o++;
                no++;
                ne++;
                nw++;
            }
        }

        // further labels reduction
        labelCount = relabelComponents();
        if (labelSizes == null || labelCount + 1 != labelSizes.length) {
            labelSizes = null;
            labelSizes = new int[labelCount + 1]; // starts from 1! 0 is "no label" ;)
        } else {
            Arrays.fill(labelSizes, 0);
        }

        // after all labels are defined, allocate similar array for the already found labels in the image
        this.labels = null;
        this.labels = new short[labelSizes.length];
        short[] labels_ = (short[]) this.labels;

        for (pixel = 0; pixel < pixelCount; pixel++) {
            label = parents[pixel];
            labelSizes[label]++;
            labels_[label] = array[pixel];
        }

        return labelCount;
    }

    /**
     * 2D labeling for double samples; neighbors join only when exactly equal.
     */
    public int labelDoubleArray(double[] array, final int width, final int height, final double background, final boolean eightNeighborhood) {
        if (width * height != array.length) {
            throw new IllegalArgumentException("Wrong given dimensions <=> Width * Height != Original.length.");
        }
        this.width = width;
        this.height = height;
        this.pixelCount = array.length;

        if (parents == null || parents.length != pixelCount) {
            parents = null;
            parents = new int[pixelCount];
        }
        Arrays.fill(parents, 0);

        double currentSample;
        int pixel = 0, label;

        int o = -1, // offset: 1px before
                no = -width, // offset: 1 row before
                ne = -width + 1, // no + 1 px
                nw = -width - 1; // no - 1

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // With ==, a NaN sample equals nothing. A NaN background matches no pixel, and
                // every NaN pixel becomes its own component. -0.0 does equal a 0.0 background.
                if (array[pixel] == background) {
                    linkPixel(pixel, -2); // -2 is for background label
                } else {
                    label = -1; // reset
                    currentSample = array[pixel]; // current sample

                    if (x > 0) {
                        if (array[o] == currentSample) {
                            label = unionRoots(findRoot(o), -1); // offset: 1 px before
                        }
                    }

                    if (y > 0) { // linearly recover the coordinates: (x,y-1)
                        if (array[no] == currentSample) {
                            label = unionRoots(findRoot(no), label); // offset: 1 row before
                        }
                    }

                    if (eightNeighborhood) {
                        if (x > 0 && y > 0) { // linearly recover the coordinates: (x-1,y-1)
                            if (array[nw] == currentSample) {
                                label = unionRoots(findRoot(nw), label); // offset: 1 px before the offset 1 row before
                            }
                        }

                        if (x < (width - 1) && y > 0) {
                            if (array[ne] == currentSample) {
                                label = unionRoots(findRoot(ne), label); // offset: 1 px after the offset 1 row before
                            }
                        }
                    }

                    linkPixel(pixel, label); // label has changed? Link according to the new label.
                }

                pixel++;
                o++;
                no++;
                ne++;
                nw++;
            }
        }

        // further labels reduction
        labelCount = relabelComponents();
        if (labelSizes == null || labelCount + 1 != labelSizes.length) {
            labelSizes = null;
            labelSizes = new int[labelCount + 1]; // starts from 1! 0 is "no label" ;)
        } else {
            Arrays.fill(labelSizes, 0);
        }

        // after all labels are defined, allocate similar array for the already found labels in the image
        this.labels = null;
        this.labels = new double[labelSizes.length];
        double[] labels_ = (double[]) this.labels;

        for (pixel = 0; pixel < pixelCount; pixel++) {
            label = parents[pixel];
            labelSizes[label]++;
            labels_[label] = array[pixel];
        }

        return labelCount;
    }

    /**
     * 2D labeling for float samples; neighbors join only when exactly equal.
     */
    public int labelFloatArray(float[] array, final int width, final int height, final float background, final boolean eightNeighborhood) {
        if (width * height != array.length) {
            throw new IllegalArgumentException("Wrong given dimensions <=> Width * Height != Original.length.");
        }
        this.width = width;
        this.height = height;
        this.pixelCount = array.length;

        if (parents == null || parents.length != pixelCount) {
            parents = null;
            parents = new int[pixelCount];
        }
        Arrays.fill(parents, 0);

        float currentSample;
        int pixel = 0, label;

        int o = -1, // offset: 1px before
                no = -width, // offset: 1 row before
                ne = -width + 1, // no + 1 px
                nw = -width - 1; // no - 1

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // With ==, NaN samples never join a component or match the background, and -0.0
                // counts as a 0.0 background.
                if (array[pixel] == background) {
                    linkPixel(pixel, -2); // -2 is for background label
                } else {
                    label = -1; // reset
                    currentSample = array[pixel]; // current sample

                    if (x > 0) {
                        if (array[o] == currentSample) {
                            label = unionRoots(findRoot(o), -1); // offset: 1 px before
                        }
                    }

                    if (y > 0) { // linearly recover the coordinates: (x,y-1)
                        if (array[no] == currentSample) {
                            label = unionRoots(findRoot(no), label); // offset: 1 row before
                        }
                    }

                    if (eightNeighborhood) {
                        if (x > 0 && y > 0) { // linearly recover the coordinates: (x-1,y-1)
                            if (array[nw] == currentSample) {
                                label = unionRoots(findRoot(nw), label); // offset: 1 px before the offset 1 row before
                            }
                        }

                        if (x < (width - 1) && y > 0) {
                            if (array[ne] == currentSample) {
                                label = unionRoots(findRoot(ne), label); // offset: 1 px after the offset 1 row before
                            }
                        }
                    }

                    linkPixel(pixel, label); // label has changed? Link according to the new label.
                }

                pixel++;
                o++;
                no++;
                ne++;
                nw++;
            }
        }

        // further labels reduction
        labelCount = relabelComponents();
        if (labelSizes == null || labelCount + 1 != labelSizes.length) {
            labelSizes = null;
            labelSizes = new int[labelCount + 1]; // starts from 1! 0 is "no label" ;)
        } else {
            Arrays.fill(labelSizes, 0);
        }

        // after all labels are defined, allocate similar array for the already found labels in the image
        this.labels = null;
        this.labels = new float[labelSizes.length];
        float[] labels_ = (float[]) this.labels;

        for (pixel = 0; pixel < pixelCount; pixel++) {
            label = parents[pixel];
            labelSizes[label]++;
            labels_[label] = array[pixel];
        }

        return labelCount;
    }

    /**
     * @return the parents
     */
    public int[] getParents() {
        // This is the internal buffer. After labeling it maps each pixel to a label from 0 to
        // labelCount, and the next call of the same size overwrites it in place.
        return parents;
    }

    /**
     * @return the labelSizes
     */
    public int[] getLabelSizes() {
        // This is the internal buffer, indexed by label. The next call reuses and zeroes it when
        // the count matches.
        return labelSizes;
    }

    /**
     * Returns the original sample value of each label.
     *
     * @return the labels
     */
    public Object getLabels() {
        // The element type follows the input: byte[] for byte and binary images, short[] for short
        // input, and int[], float[] or double[] otherwise. Byte and short values keep their sign,
        // so reading them as unsigned needs & 0xFF or & 0xFFFF.
        return labels;
    }

    /* Reset: this should be called when you process a new mask.  */
    public void reset() {
        // The next labeling call then allocates fresh buffers. Until that call, filterBySize
        // throws a NullPointerException.
        parents = null;
        labelSizes = null;
        labels = null;
    }

    /**
     * Do the complete homonymous process of component labeling with connected
     * component analysis (eight- or four-connected neighborhood).
     *
     * @param array is the bidimensional array to be labeled.
     * @param width of the image
     * @param height of the image
     * @param background value
     * @param eightNeighborhood is to indicate if the four or full eight
     * neighborhoods should be used.
     * @return the number of labels created. Note: Count starts from 1!
     */
    public int labelIntArray(int[] array, final int width, final int height, final int background, final boolean eightNeighborhood) {
        // 2D labeling for int samples, with the same steps as labelByteArray; labels are kept as
        // int.
        if (width * height != array.length) {
            throw new IllegalArgumentException("Wrong given dimensions <=> Width * Height != Original.length.");
        }
        this.width = width;
        this.height = height;
        this.pixelCount = array.length;

        if (parents == null || parents.length != pixelCount) {
            parents = null;
            parents = new int[pixelCount];
        }
        Arrays.fill(parents, 0);

        int currentSample, label;
        int pixel = 0;
        int o = -1, // offset: 1px before
                no = -width, // offset: 1 row before
                ne = -width + 1, // no + 1 px
                nw = -width - 1; // no - 1

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (array[pixel] == background) {
                    linkPixel(pixel, -2); // -2 is for background label
                } else {
                    label = -1; // reset
                    currentSample = array[pixel]; // current sample

                    if (x > 0) {
                        if (array[o] == currentSample) {
                            label = unionRoots(findRoot(o), -1); // offset: 1 px before
                        }
                    }

                    if (y > 0) { // linearly recover the coordinates: (x,y-1)
                        if (array[no] == currentSample) {
                            label = unionRoots(findRoot(no), label); // offset: 1 row before
                        }
                    }

                    if (eightNeighborhood) {
                        if (x > 0 && y > 0) { // linearly recover the coordinates: (x-1,y-1)
                            if (array[nw] == currentSample) {
                                label = unionRoots(findRoot(nw), label); // offset: 1 px before the offset 1 row before
                            }
                        }

                        if (x < (width - 1) && y > 0) {
                            if (array[ne] == currentSample) {
                                label = unionRoots(findRoot(ne), label); // offset: 1 px after the offset 1 row before
                            }
                        }
                    }

                    linkPixel(pixel, label); // label has changed? Link according to the new label.
                }

                pixel++;
                o++;
                no++;
                ne++;
                nw++;
            }
        }

        // further labels reduction
        labelCount = relabelComponents();
        if (labelSizes == null || labelCount + 1 != labelSizes.length) {
            labelSizes = null;
            labelSizes = new int[labelCount + 1]; // starts from 1! 0 is "no label" ;)
        } else {
            Arrays.fill(labelSizes, 0);
        }

        // after all labels are defined, allocate similar array for the already found labels in the image
        this.labels = null;
        this.labels = new int[labelSizes.length];
        int[] labels_ = (int[]) this.labels;

        for (pixel = 0; pixel < pixelCount; pixel++) {
            label = parents[pixel];
            labelSizes[label]++;
            labels_[label] = array[pixel];
        }

        return labelCount;
    }

    /**
     * Do the complete homonymous process of component labeling with connected
     * component analysis (six- or 26-connected neighborhood).
     *
     * @param array is the three-dimensional array to be labeled.
     * @param width of the volume
     * @param height of the volume
     * @param depth of the volume
     * @param background value
     * @param eightNeighborhood is to indicate if the six or full 26
     * neighborhoods should be used.
     * @return the number of labels created. Note: Count starts from 1!
     */
    public int labelIntVolume(int[] array, final int width, final int height, final int depth, final int background, final boolean eightNeighborhood) {
        // Same steps as labelByteVolume, with int samples.
        if (width * height * depth != array.length) {
            throw new IllegalArgumentException("Wrong given dimensions <=> Width * Height * Depth != Original.length.");
        }
        this.width = width;
        this.height = height;
        this.pixelCount = array.length;
        final int xmax = width - 1;
        final int ymax = height - 1;

        if (parents == null || parents.length != pixelCount) {
            parents = null;
            parents = new int[pixelCount];
        }
        Arrays.fill(parents, 0);

        int currentSample, label;
        int pixel = 0; // running index over the whole volume

        // Neighbor offsets from the current pixel in the same slice
        final int north = -width;
        final int northEast = north + 1;
        final int northWest = north - 1;
        // Neighbor offsets from the current pixel in the previous slice
        final int up = -width * height;
        final int upWest = up - 1;
        final int upEast = up + 1;
        final int upNorth = up + north;
        final int upNorthEast = up + northEast;
        final int upNorthWest = up + northWest;
        final int upSouth = up - north;
        final int upSouthWest = up - north - 1;
        final int upSouthEast = up - north + 1;

        for (int z = 0; z < depth; z++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (array[pixel] == background) {
                        linkPixel(pixel, -2);
                    } else {
                        label = -1;

                        currentSample = array[pixel];

                        /* face neighbors already visited */
                        if (x > 0 && array[pixel - 1] == currentSample) {
                            label = unionRoots(findRoot(pixel - 1), -1); /*offset: 1 px before*/
                        }

                        if (y > 0 && array[pixel + north] == currentSample) {
                            label = unionRoots(findRoot(pixel + north), label); // offset: 1 row before
                        }

                        if (z > 0 && array[pixel + up] == currentSample) {
                            label = unionRoots(findRoot(pixel + up), label); // offset: 1 slice before
                        }

                        if (eightNeighborhood) {
                            /* diagonal neighbors in the same slice */
                            if (y > 0) {
                                if (x > 0 && array[pixel + northWest] == currentSample) {
                                    label = unionRoots(findRoot(pixel + northWest), label);
                                }
                                if (x < xmax && array[pixel + northEast] == currentSample) {
                                    label = unionRoots(findRoot(pixel + northEast), label);
                                }
                            }
                            /* remaining neighbors in the previous slice */
                            if (z > 0) {
                                if (y > 0) {
                                    if (x > 0 && array[pixel + upNorthWest] == currentSample) {
                                        label = unionRoots(findRoot(pixel + upNorthWest), label);
                                    }
                                    if (array[pixel + upNorth] == currentSample) {
                                        label = unionRoots(findRoot(pixel + upNorth), label);
                                    }
                                    if (x < xmax && array[pixel + upNorthEast] == currentSample) {
                                        label = unionRoots(findRoot(pixel + upNorthEast), label);
                                    }
                                }
                                if (x > 0 && array[pixel + upWest] == currentSample) {
                                    label = unionRoots(findRoot(pixel + upWest), label);
                                }
                                if (x < xmax && array[pixel + upEast] == currentSample) {
                                    label = unionRoots(findRoot(pixel + upEast), label);
                                }
                                // The row and column tests here keep the previous-slice offsets
                                // from wrapping into another row or into the current slice.
                                if (y < ymax) {
                                    if (x > 0 && array[pixel + upSouthWest] == currentSample) {
                                        label = unionRoots(findRoot(pixel + upSouthWest), label);
                                    }
                                    if (array[pixel + upSouth] == currentSample) {
                                        label = unionRoots(findRoot(pixel + upSouth), label);
                                    }
                                    if (x < xmax && array[pixel + upSouthEast] == currentSample) {
                                        label = unionRoots(findRoot(pixel + upSouthEast), label);
                                    }
                                }
                            }
                        }

                        linkPixel(pixel, label);

                    } // if not background

                    pixel++;
                }//for col/x
            }//for row/y
        }//for slice/z

        // further labels reduction and sizes computation
        labelCount = relabelComponents();

        if (labelSizes == null || labelCount + 1 != labelSizes.length) {
            labelSizes = null;
            labelSizes = new int[labelCount + 1]; // starts from 1! 0 is "no label" ;)
        } else {
            Arrays.fill(labelSizes, 0);
        }

        // after all labels are defined, allocate similar array for the already found labels in the image
        this.labels = null;
        this.labels = new int[labelSizes.length];
        int[] labels_ = (int[]) this.labels;

        for (pixel = 0; pixel < pixelCount; pixel++) {
            label = parents[pixel];
            labelSizes[label]++;
            labels_[label] = array[pixel];
        }

        return labelCount;
    } /* end volume labeling (int implementation) */

    /* Finds the root, the smallest label, along the parents' tree. */
    private int findRoot(int x) {
        // This does not shorten paths, so a chain can grow long during the scan; relabelComponents
        // flattens everything once at the end. It must never start from a background entry,
        // because the loop would then read parents[-2] and throw.
        while (parents[x] != x) {
            x = parents[x];
        }

        return x;
    }//end findRoot

    /* Keeps the root of the two entries that have the smaller index
     and sets the other to parent. */
    private int unionRoots(int _parent, int _child) {
        // Both arguments are roots or -1, meaning "no label yet". They are never -2, because a
        // background neighbor can never equal a foreground sample. The return value is the
        // surviving root, and callers pass it back in as the running label so that later neighbors
        // merge into the same set.
        if (_parent == _child) {
            return _parent; /* the new label is the same of an already present (parent) */

        } else if (_parent == -1) {
            return _child; /* no label yet on the parent side (parent = -1). */

        } else if (_child == -1) {
            return _parent; /* no label yet on the child side (child = -1). */

        }

        // Attaching the larger index under the smaller keeps every link pointing to a lower pixel
        // index. A root is therefore always the smallest index in its set and comes before all its
        // members in scan order. relabelComponents relies on this to number components in one
        // forward pass.
        if (_parent < _child) {
            parents[_child] = _parent;
            return _parent;
        } else {
            parents[_parent] = _child;
            return _child;
        }
    }//end unionRoots

    /* Links the label of the actual pixel to the old entry in the parents. */
    private void linkPixel(int pixel, int label) {
        // A label of -1 starts a new set rooted at the pixel itself, and -2 marks background. Any
        // other value is a root with a lower index, since only already visited pixels are
        // compared. Example: a foreground first pixel gets parents[0] = 0.
        if (label == -1) {
            parents[pixel] = pixel; // raise for a new label if there is no neighboring similar

        } else {
            parents[pixel] = label; // assign the previous label
        }
    }//end linkPixel

    /**
     * Flattens the parent links and renumbers the components consecutively,
     * starting from 1 (0 is the background).
     *
     * @return the number of the components found.
     */
    private int relabelComponents() {
        // This works in two passes. The first points every foreground entry straight at its root.
        // The second renumbers the roots 1, 2, 3... in scan order. Example: one row [5,5,0,5,5]
        // with background 0 scans to parents = [0,0,-2,3,3], ends as [1,1,0,2,2], and returns 2.
        int currLabel = 1, i;

        // Ascending order matters. When entry i is reached, every lower entry already points at a
        // root, so findRoot takes at most two steps here.
        for (i = 0; i < pixelCount; i++) {
            if (parents[i] != -2) {
                parents[i] = findRoot(i);
            }
        }

        // Adjust labels to be continuous
        for (i = 0; i < pixelCount; i++) {
            // Each entry is tested before it is overwritten. A non-root always points to a lower
            // index, and that entry already holds its new label by the time it is read. After this
            // loop, parents holds labels, not indices.
            if (parents[i] == -2) {
                parents[i] = 0; // fix labels that might remain with -2 because of the background

            } else if (parents[i] == i) {
                parents[i] = currLabel++; // a root gets the next free label

            } else {
                parents[i] = parents[parents[i]]; // take the label already given to the root
            }
        }//for

        // currLabel advanced once per root, so this is the component count. It is 0 for an
        // all-background or empty input.
        return currLabel - 1;
    }//end relabelComponents

    /**
     * This must follow a labeling of an image with the same pixel count. It reads the final labels
     * in parents and the counts in labelSizes. Pixels whose component has fewer than threshold
     * pixels are set to 0, and label 0 is tested as well, against the background count.
     */
    public void filterBySize(BufferedImage bi, int threshold) {
        int imgPixelCount = bi.getWidth() * bi.getHeight();

        // parents is null before any labeling and after reset, so this line then throws a
        // NullPointerException.
        if (parents.length != imgPixelCount) {
            throw new IllegalArgumentException("Image dimensions are different from image processed.");
        }

        int pixel;
        switch (bi.getType()) {
            // Of the custom buffer types, only int is written here.
            case BufferedImage.TYPE_CUSTOM:
                switch (bi.getRaster().getDataBuffer().getDataType()) {
                    case DataBuffer.TYPE_INT:
                        int[] idata = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
                        for (pixel = 0; pixel < imgPixelCount; pixel++) {
                            if (labelSizes[parents[pixel]] < threshold) {
                                idata[pixel] = 0;
                            }
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported DataBuffer type.");
                }
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
                byte[] data = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
                for (pixel = 0; pixel < imgPixelCount; pixel++) {
                    if (labelSizes[parents[pixel]] < threshold) {
                        data[pixel] = 0;
                    }
                }
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                short[] sdata = ((DataBufferUShort) bi.getRaster().getDataBuffer()).getData();
                for (pixel = 0; pixel < imgPixelCount; pixel++) {
                    if (labelSizes[parents[pixel]] < threshold) {
                        sdata[pixel] = 0;
                    }
                }
                break;
            case BufferedImage.TYPE_BYTE_BINARY:
                WritableRaster raster = bi.getRaster();
                int x, y;

                pixel = 0;
                // This uses the width and height stored by the last labeling, which matches the
                // scan order that filled parents.
                for (y = 0; y < height; y++) {
                    for (x = 0; x < width; x++) {
                        if (labelSizes[parents[pixel]] < threshold) {
                            raster.setSample(x, y, 0, 0);
                        }

                        pixel++;
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported image type.");
        }//switch
    }
}
