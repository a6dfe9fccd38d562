package imaging;

import app.pool.BufferPool;
import app.math.shape.IntCoordinates;
import filesAndFolders.FileFilters;
import natives.NativeLoader;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static java.awt.image.BufferedImage.*;

public class ArrayCompare {

    public int depth;
    public int channelCount;
    public int channels;
    public int width = -1;

    /**
     * Writes into max the sample-wise maximum of img1 and img2. All three
     * images must have the same type and dimensions.
     */
    public static void pixelwiseMax(BufferedImage img1, BufferedImage img2, BufferedImage max) {
        // Checking img1 against both other images makes all three share type and size, which the
        // direct array access below relies on.
        if (!hasSameTypeAndSize(img1, img2) || !hasSameTypeAndSize(img1, max)) {
            throw new IllegalArgumentException("Images must have same dimensions and type.");
        }
        switch (img1.getType()) {
            case TYPE_INT_RGB:
            case TYPE_INT_BGR:
            case TYPE_INT_ARGB: {
                int w = img1.getWidth();
                int h = img1.getHeight();
                final WritableRaster raster1 = img1.getRaster();
                final WritableRaster raster2 = img2.getRaster();
                final WritableRaster raster = max.getRaster();

                final int nChannels = raster.getNumBands();
                for (int k = 0; k < nChannels; k++) {
                    for (int i = 0; i < h; i++) {
                        for (int j = 0; j < w; j++) {
                            // On a tie the sample from img2 is taken, which is the same value.
                            if (raster1.getSample(j, i, k) <= raster2.getSample(j, i, k)) {
                                raster.setSample(j, i, k, raster2.getSample(j, i, k));
                            } else {
                                raster.setSample(j, i, k, raster1.getSample(j, i, k));
                            }
                        }
                    }
                }

                break;
            }
            case TYPE_3BYTE_BGR:
            case TYPE_4BYTE_ABGR:
            case TYPE_BYTE_GRAY: {

                byte[] data1 = ((DataBufferByte) img1.getRaster().getDataBuffer()).getData();
                byte[] data2 = ((DataBufferByte) img2.getRaster().getDataBuffer()).getData();
                byte[] data3 = ((DataBufferByte) max.getRaster().getDataBuffer()).getData();
                selectBytesByComparison(data1, ">=", data2, data1, data2, data3);
                break;
            }
            case TYPE_USHORT_GRAY: {

                short[] data1 = ((DataBufferUShort) img1.getRaster().getDataBuffer()).getData();
                short[] data2 = ((DataBufferUShort) img2.getRaster().getDataBuffer()).getData();
                short[] data3 = ((DataBufferUShort) max.getRaster().getDataBuffer()).getData();
                compareShortsPairSelectShorts(data1, ">=", data2, data1, data2, data3);
                break;
            }
            case TYPE_BYTE_BINARY: {

                byte[] data1 = ((DataBufferByte) img1.getRaster().getDataBuffer()).getData();
                byte[] data2 = ((DataBufferByte) img2.getRaster().getDataBuffer()).getData();
                byte[] data3 = ((DataBufferByte) max.getRaster().getDataBuffer()).getData();
                // Binary rows are padded to whole bytes, so the packed comparison is given the
                // width and height, not only the flat arrays.
                selectPackedBytesByComparison(data1, ">=", data2, data1, data2, data3, img1.getWidth(), img1.getHeight());
                break;
            }
            default:
                throw new IllegalArgumentException("Image type not supported.");
        }
    }

    /**
     * Clear the image. All samples are set to zero.
     *
     * @param img the image to be cleared
     * @param value not used; the samples are always set to zero
     */
    public static void clearImage(BufferedImage img, int value) {
        switch (img.getType()) {
            case TYPE_CUSTOM: {
                // A custom image is cleared only when it is backed by an int buffer; any other
                // buffer type throws.
                switch (img.getRaster().getDataBuffer().getDataType()) {
                    case DataBuffer.TYPE_INT:
                        Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), 0);
                        break;
                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                }
                break;
            }
            case TYPE_INT_RGB:
            case TYPE_INT_ARGB:
            case TYPE_INT_BGR:
                Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), 0);
                break;
            case TYPE_3BYTE_BGR:
            case TYPE_4BYTE_ABGR:
            case TYPE_BYTE_GRAY:
            case TYPE_BYTE_BINARY:
                // For binary images this also zeroes the padding bits at the end of each row.
                Arrays.fill(((DataBufferByte) img.getRaster().getDataBuffer()).getData(), (byte) 0);
                break;
            case TYPE_USHORT_GRAY:
                Arrays.fill(((DataBufferUShort) img.getRaster().getDataBuffer()).getData(), (short) 0);
                break;
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }
    }

    /**
     * Marks the boundary samples of the foreground of an image: a nonzero
     * sample is marked (set to the maximum value, or to 1 in a TYPE_BYTE_BINARY
     * image) in a new image of the same type and size when it lies on the
     * first/last row or column, or when one of its 4-neighbors or one of its
     * diagonal neighbors is zero. All other samples of the result are zero.
     *
     * @param img the image whose foreground boundary is marked
     * @param notStrict not used; the diagonal neighbors are always checked
     * @return the new image holding the marked samples
     */
    public static BufferedImage thin(BufferedImage img, boolean notStrict) {
        BufferedImage white = createImageLike(img);
        final int w = img.getWidth();
        final int h = img.getHeight();
        final int wMinus1 = w - 1;    // the last column
        final int hMinus1 = h - 1;    // the last row
        if (!hasSameTypeAndSize(img, white)) {
            throw new IllegalArgumentException("Images have different types or dimensions.");
        }
        // Only marked samples are written below, so every other sample of the result must already
        // be zero.
        clearImage(white, 0);
        int i, j, k;
        switch (img.getType()) {
            case TYPE_CUSTOM: {
                switch (img.getRaster().getDataBuffer().getDataType()) {
                    case DataBuffer.TYPE_INT: {
                        int[] intpixels = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
                        int[] intpixelsWhite = ((DataBufferInt) white.getRaster().getDataBuffer()).getData();
                        // k is the row-major index i * w + j, so k - w and k + w are the samples
                        // directly above and below. For w = 5, i = 2, j = 3 this gives k = 13,
                        // with 8 above and 18 below. This indexing needs one int per sample and no
                        // row padding.
                        k = 0;
                        for (i = 0; i < h; i++) {
                            for (j = 0; j < w; j++, k++) {
                                // Background samples are never marked. A foreground sample is
                                // marked with 0x7FFFFFFF, the largest positive int.
                                if (intpixels[k] != 0) {
                                    // The border test comes first so the neighbor reads below,
                                    // which reach one row and one column away, never leave the
                                    // array.
                                    if ((j == 0) || (i == 0) || (j == wMinus1) || (i == hMinus1)) {
                                        // mark, since the sample lies on the image border
                                        intpixelsWhite[k] = 0x7FFFFFFF;
                                    } else if ((intpixels[k - 1] == 0) || (intpixels[k + 1] == 0) || (intpixels[k - w] == 0) || (intpixels[k + w] == 0)) {
                                        // mark, since at least one neighbor in four-neighborhood is background
                                        intpixelsWhite[k] = 0x7FFFFFFF;
                                    } else if ((intpixels[k - w - 1] == 0) || (intpixels[k - w + 1] == 0)) {
                                        // mark, since an upper diagonal neighbor is background
                                        intpixelsWhite[k] = 0x7FFFFFFF;
                                    } else if ((intpixels[k + w - 1] == 0) || (intpixels[k + w + 1] == 0)) {
                                        // mark, since a lower diagonal neighbor is background
                                        intpixelsWhite[k] = 0x7FFFFFFF;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                }
                break;
            }
            case TYPE_BYTE_BINARY: {
                if (white.getType() != TYPE_BYTE_BINARY) {
                    throw new IllegalArgumentException("The resulting image is not binary.");
                }
                // Binary samples are read through the raster because several pixels share one
                // byte. A foreground sample has the value 1.
                final WritableRaster raster = img.getRaster();
                final WritableRaster rasterWhite = white.getRaster();
                for (i = 0; i < h; i++) {
                    for (j = 0; j < w; j++) {
                        if (raster.getSample(j, i, 0) != 0) {
                            if ((j == 0) || (i == 0) || (j == wMinus1) || (i == hMinus1)) {
                                // mark, since the sample lies on the image border
                                rasterWhite.setSample(j, i, 0, 1);
                            } else if (raster.getSample(j - 1, i, 0) == 0
                                    || raster.getSample(j + 1, i, 0) == 0
                                    || raster.getSample(j, i - 1, 0) == 0
                                    || raster.getSample(j, i + 1, 0) == 0) {
                                // mark, since at least one neighbor in four-neighborhood is background
                                rasterWhite.setSample(j, i, 0, 1);
                            } else if (raster.getSample(j - 1, i - 1, 0) == 0
                                    || raster.getSample(j + 1, i - 1, 0) == 0) {
                                // mark, since an upper diagonal neighbor is background
                                rasterWhite.setSample(j, i, 0, 1);
                            } else if (raster.getSample(j - 1, i + 1, 0) == 0
                                    || raster.getSample(j + 1, i + 1, 0) == 0) {
                                // mark, since a lower diagonal neighbor is background
                                rasterWhite.setSample(j, i, 0, 1);
                            }
                        }
                    }
                }
                break;
            }
            case TYPE_BYTE_GRAY: {
                byte[] bytepixels = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
                byte[] bytepixelsWhite = ((DataBufferByte) white.getRaster().getDataBuffer()).getData();
                k = 0;
                for (i = 0; i < h; i++) {
                    for (j = 0; j < w; j++, k++) {
                        // Masking reads the byte as 0..255. A zero test alone would give the same
                        // answer without it.
                        if (((int) bytepixels[k] & 0xFF) != 0) {
                            if ((j == 0) || (i == 0) || (j == wMinus1) || (i == hMinus1)) {
                                // mark, since the sample lies on the image border
                                bytepixelsWhite[k] = (byte) 0xFF;
                            } else if (((int) bytepixels[k - 1] & 0xFF) == 0x00
                                    || ((int) bytepixels[k + 1] & 0xFF) == 0x00
                                    || ((int) bytepixels[k - w] & 0xFF) == 0x00
                                    || ((int) bytepixels[k + w] & 0xFF) == 0x00) {
                                // mark, since at least one neighbor in four-neighborhood is background
                                bytepixelsWhite[k] = (byte) 0xFF;
                            } else if (((int) bytepixels[k - w - 1] & 0xFF) == 0x00
                                    || ((int) bytepixels[k - w + 1] & 0xFF) == 0x00) {
                                // mark, since an upper diagonal neighbor is background
                                bytepixelsWhite[k] = (byte) 0xFF;
                            } else if (((int) bytepixels[k + w - 1] & 0xFF) == 0x00
                                    || ((int) bytepixels[k + w + 1] & 0xFF) == 0x00) {
                                // mark, since a lower diagonal neighbor is background
                                bytepixelsWhite[k] = (byte) 0xFF;
                            }
                        }
                    }
                }
                break;
            }
            case TYPE_USHORT_GRAY: {
                short[] sh = ((DataBufferUShort) img.getRaster().getDataBuffer()).getData();
                short[] shw = ((DataBufferUShort) white.getRaster().getDataBuffer()).getData();
                k = 0;
                for (i = 0; i < h; i++) {
                    for (j = 0; j < w; j++, k++) {
                        if (((int) sh[k] & 0xFFFF) != 0) {
                            if ((j == 0) || (i == 0) || (j == wMinus1) || (i == hMinus1)) {
                                // mark, since the sample lies on the image border
                                shw[k] = (short) 0xFFFF;
                            } else if (((int) sh[k - 1] & 0xFFFF) == 0x0000
                                    || ((int) sh[k + 1] & 0xFFFF) == 0x0000
                                    || ((int) sh[k - w] & 0xFFFF) == 0x0000
                                    || ((int) sh[k + w] & 0xFFFF) == 0x0000) {
                                // mark, since at least one neighbor in four-neighborhood is background
                                shw[k] = (short) 0xFFFF;
                            } else if (((int) sh[k - w - 1] & 0xFFFF) == 0x0000
                                    || ((int) sh[k - w + 1] & 0xFFFF) == 0x0000) {
                                // mark, since an upper diagonal neighbor is background
                                shw[k] = (short) 0xFFFF;
                            } else if (((int) sh[k + w - 1] & 0xFFFF) == 0x0000
                                    || ((int) sh[k + w + 1] & 0xFFFF) == 0x0000) {
                                // mark, since a lower diagonal neighbor is background
                                shw[k] = (short) 0xFFFF;
                            }
                        }
                    }
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }

        return white;
    }

    /**
     * Check whether both images have identical px geometry up to maybe their type.
     * I.e. whether they have the same width and the same height.
     *
     */
    public static boolean hasSameSize(BufferedImage img1, BufferedImage img2) {
        if ((img1.getWidth() == img2.getWidth()) && (img1.getHeight() == img2.getHeight())) {
            return true;
        }
        return false;
    }

    /**
     * Check whether both images have identical px geometry including also
     * their type.
     * I.e. whether they have the same width, the same height and
     * the same image type; images of TYPE_CUSTOM must also have
     * the same data buffer type.
     *
     */
    public static boolean hasSameTypeAndSize(BufferedImage img1, BufferedImage img2) {
        if (img1.getType() != img2.getType()) {
            return false;
        }
        // TYPE_CUSTOM says nothing about layout, so the buffer data type is compared too. The band
        // count is not compared.
        if (img1.getType() == BufferedImage.TYPE_CUSTOM) {
            if (img1.getRaster().getDataBuffer().getDataType() != img2.getRaster().getDataBuffer().getDataType()) {
                return false;
            }
        }
        return hasSameSize(img1, img2);
    }

    
    /**
     * Tests whether the image is completely black (all pixels are zero).
     *
     */
    public static boolean isEmpty(BufferedImage img) {
        final int w = img.getWidth();
        final int h = img.getHeight();
        switch (img.getType()) {
            case TYPE_3BYTE_BGR:
            case TYPE_BYTE_GRAY:
            case TYPE_BYTE_BINARY: {
                // Only zero versus nonzero matters here, so the signed bytes need no masking.
                byte[] by = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
                for (int k = 0; k < by.length; k++) {
                    if (by[k] != 0) {
                        return false;
                    }
                }
                break;
            }
            case TYPE_4BYTE_ABGR: {
                byte[] by = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
                // Each pixel is stored as A, B, G, R. Starting at 1 and stepping by 4 therefore
                // reads B, and k + 2 is R, which stays inside the array because its length is a
                // multiple of four. A transparent pixel with nonzero color is not empty; an opaque
                // black one is.
                for (int k = 1; k < by.length; k += 4) {  // ABGR - the alpha byte of each pixel is skipped
                    if (by[k] != 0 || by[k + 1] != 0 || by[k + 2] != 0) { // it is enough to check if only BGR is zero
                        return false;
                    }
                }

                break;
            }
            case TYPE_USHORT_GRAY: {
                short[] sh = ((DataBufferUShort) img.getRaster().getDataBuffer()).getData();
                for (int k = 0; k < sh.length; k++) {
                    if (sh[k] != 0) {
                        return false;
                    }
                }

                break;
            }
            // Other types, including the int-packed and custom ones, are checked band by band
            // through the raster. A 0x0 image is empty.
            default: {
                final WritableRaster raster = img.getRaster();

                final int nBands = raster.getNumBands();

                for (int i = 0; i < h; i++) {
                    for (int j = 0; j < w; j++) {
                        for (int k = 0; k < nBands; k++) {
                            if (raster.getSample(j, i, k) != 0) {
                                return false;
                            }
                        }
                    }
                }

                break;
            }
        }

        return true;
    }

    /**
     * Estimate whether the image is grayscale (single-band) - then return true -
     * or multiband/colored - then return false.
     *
     */
    public static boolean isGray(BufferedImage img) {
        switch (img.getType()) {
            case BufferedImage.TYPE_3BYTE_BGR:
                break;
            case BufferedImage.TYPE_4BYTE_ABGR:
                break;
            // Binary and indexed images count as not gray even though they have one band. isColor
            // also returns false for a binary image, so it is neither gray nor color.
            case BufferedImage.TYPE_BYTE_BINARY:
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
                return true;
            case BufferedImage.TYPE_BYTE_INDEXED:
                break;
            case BufferedImage.TYPE_CUSTOM:
                // A custom image counts as gray only when it has a single band.
                if (img.getRaster().getNumBands() == 1) {
                    return true;
                }
                break;
            case BufferedImage.TYPE_INT_ARGB:
                break;
            case BufferedImage.TYPE_INT_ARGB_PRE:
                break;
            case BufferedImage.TYPE_INT_BGR:
                break;
            case BufferedImage.TYPE_INT_RGB:
                break;
            case BufferedImage.TYPE_USHORT_565_RGB:
                break;
            case BufferedImage.TYPE_USHORT_555_RGB:
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Estimate whether the image is NOT grayscale but a
     * multiband/colored image: it is not gray and
     * has more than one band.
     *
     */
    public static boolean isColor(BufferedImage img) {
        if (isGray(img)) {
            return false;
        }
        if (img.getRaster().getNumBands() > 1) {
            return true;
        }
        return false;
    }

    public static void initialize() {
        try {
            System.out.println("\u001B[34m" + "\nStart Initializations:" + "\u001B[0m");
            System.out.print("\u001B[34m" + "Environment: ");
            String osName = System.getProperty("os.name");
            String osArch = System.getProperty("os.arch");
            String osVersion = System.getProperty("os.version");
            System.out.println("\u001B[32m" + osName + " (" + osVersion + "), " + osArch + "\u001B[0m");
            NativeLoader.load();
            System.out.println("\u001B[34m" + "Initializations over." + "\n" + "\u001B[0m");

        } catch (IOException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Both streams are flushed before and after the trace so it does not interleave with
            // earlier output.
            System.err.flush();
            System.out.flush();
            e.printStackTrace();
            System.err.flush();
            System.out.flush();
            System.err.println("Exception from Native class during the initialization. The program cannot start!");
            // The process ends here with exit status 0.
            System.exit(0);
        }
    }

    public static boolean containsInt(List inL, int val) {
        // Every element is unboxed as an Integer. A null element throws NullPointerException, and
        // an element of another type throws ClassCastException.
        for (int x : (List<Integer>) inL) {
            if (x == val) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsString(List inL, String str) {
        for (Object o : inL) {
            // str must not be null. Null elements simply do not match.
            if (str.equals(o)) {
                return true;
            }
        }
        return false;
    }

    public static List lineCells(int startx, int starty, int targetx, int targety) {
        // Bresenham's line algorithm from (0, 0) to (targetx, targety);
        // startx and starty are not used.
        List cells = new ArrayList((int) (1.15 * Math.max(Math.abs(targetx), Math.abs(targety))));
        int x = 0;
        int y = 0;
        int dx = targetx;
        int dy = targety;
        int abs_dx = Math.abs(dx);
        int abs_dy = Math.abs(dy);
        // When dx is 0 the increment is -1, but it is never applied: errorT gains 0 each step and
        // stays below the major span.
        int x_incr = (dx > 0) ? 1 : -1;
        int y_incr = (dy > 0) ? 1 : -1;

        // The list always holds max(|dx|, |dy|) + 1 cells, starting with the origin. The initial
        // capacity of 1.15 times the larger span leaves room for that. A target of (0, 0) yields
        // the origin only.
        cells.add(new IntCoordinates(0, 0));

        // A tie |dx| == |dy| goes to the y-major branch. There errorT reaches |dy| on every step,
        // so the line is a pure diagonal.
        if (abs_dx > abs_dy) {
            // errorT starts at half the major span so the minor coordinate steps at the rounded
            // midpoint. For target (5, 2), errorT starts at 2 and the cells are (0,0), (1,0),
            // (2,1), (3,1), (4,2), (5,2), ending exactly on the target.
            int errorT = abs_dx >> 1;
            for (int i = 1; i <= abs_dx; i++) {
                x += x_incr;
                errorT += abs_dy;
                if (errorT >= abs_dx) {
                    errorT -= abs_dx;
                    y += y_incr;
                }
                cells.add(new IntCoordinates(x, y));
            }

        } else {
            int errorT = abs_dy >> 1;
            for (int i = 1; i <= abs_dy; i++) {
                y += y_incr;
                errorT += abs_dx;
                if (errorT >= abs_dy) {
                    errorT -= abs_dy;
                    x += x_incr;
                }
                cells.add(new IntCoordinates(x, y));
            }
        }
        return cells;
    }
    
    /**
     * Builds slice images from a directory of images sorted by name. For each of the columns w/4,
     * w/2 and 3w/4 there is one image whose row i is that column of file i. Likewise, rows h/4,
     * h/2 and 3h/4 give three more images. All six are written as PNG files under homeDir.
     */
    public static void writeRegistrationCheck(String header, String homeDir) {
        BufferPool pool = BufferPool.getInstance();
        BufferedImage[] xWr = new BufferedImage[3];
        BufferedImage[] yWr = new BufferedImage[3];
        int[] x = new int[3];
        int[] y = new int[3];
        BufferedImage im;
        File d = new File(header);
        File[] files = d.listFiles(FileFilters.IMAGES);
        // Sorting makes row i of every result follow file name order.
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            try {
                im = readImageFile(files[i]);
                int w = im.getWidth();
                int h = im.getHeight();
                // Pixels are read as one byte at y * w + x, so every file must load as a
                // single-band byte image without row padding.
                byte[] by = ((DataBufferByte) im.getRaster().getDataBuffer()).getData();
                // The first image fixes the slice positions and result sizes, and later files are
                // taken to have the same width and height. For w = 640 the columns are 160, 320
                // and 480.
                if (xWr[0] == null) {
                    x[0] = w >> 2;
                    x[1] = w >> 1;
                    x[2] = (3 * w) >> 2;
                    for (int j = 0; j < 3; j++) {
                        xWr[j] = pool.getImage(h, files.length, BufferedImage.TYPE_BYTE_GRAY);
                    }
                    y[0] = h >> 2;
                    y[1] = h >> 1;
                    y[2] = (3 * h) >> 2;
                    for (int j = 0; j < 3; j++) {
                        yWr[j] = pool.getImage(w, files.length, BufferedImage.TYPE_BYTE_GRAY);
                    }
                }
                for (int j = 0; j < 3; j++) {
                    byte[] byCur = ((DataBufferByte) xWr[j].getRaster().getDataBuffer()).getData();
                    int kF = x[j];
                    // Row i of a column image starts at i * h, so each of its rows is h bytes
                    // long.
                    int kT = i * h;
                    for (int k = 0; k < h; k++, kF += w) {
                        byCur[kT++] = by[kF];
                    }
                    byCur = ((DataBufferByte) yWr[j].getRaster().getDataBuffer()).getData();
                    // Row y[j] of the source is copied whole into row i.
                    System.arraycopy(by, y[j] * w, byCur, i * w, w);
                }
            } catch (Exception e) {
                // A failure on any single file ends the process.
                e.printStackTrace();
                System.exit(0);
            }
        }
        File ff = new File(homeDir);
        if (!ff.exists()) {
            ff.mkdirs();
        }
        for (int j = 0; j < 3; j++) {
            writeImage(xWr[j], ff.getAbsolutePath() + "/RegistratinCheckX_" + j + ".png", 6);
            writeImage(yWr[j], ff.getAbsolutePath() + "/RegistratinCheckY_" + j + ".png", 6);
        }
    }

    public static boolean sameChars(String s1, String s2) {
        // A null s1 gives false. s2 must not be null.
        if (s1 == null) {
            return false;
        }
        if (s1.length() != s2.length()) {
            return false;
        }
        for (int i = 0; i < s1.length(); i++) {
            if (s1.charAt(i) != s2.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public static String getExtension(String filename) {
        // Scans back to the last dot: "a.b.png" gives "png", "name." gives "", and ".rc" gives
        // "rc". A name with no dot returns null. A dot in a directory part of a path counts as
        // well.
        int pos = filename.length() - 1;
        while (pos>=0 && filename.charAt(pos) != '.') {
            pos--;
        }
        if (pos<0) {
            return null;
        }
        pos++;
        return filename.substring(pos);
    }

    public static String stripExtension(String filename) {
        // Cuts at the last dot: "a.b.png" gives "a.b" and ".rc" gives "". A name with no dot
        // returns null.
        int pos = filename.length() - 1;
        while (pos>=0 && filename.charAt(pos) != '.') {
            pos--;
        }
        if (pos<0) {
            return null;
        }
        return filename.substring(0, pos);
    }
    
    public static String imageTypeName(int imageType) {
        // Any code not listed throws IllegalArgumentException.
        switch (imageType) {
            case BufferedImage.TYPE_3BYTE_BGR:
                return "3BYTE_BGR";
            case BufferedImage.TYPE_4BYTE_ABGR:
                return "4BYTE_ABGR";
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                return "4BYTE_ABGR_PRE";
            case BufferedImage.TYPE_BYTE_BINARY:
                return "BYTE_BINARY";
            case BufferedImage.TYPE_BYTE_GRAY:
                return "BYTE_GRAY";
            case BufferedImage.TYPE_BYTE_INDEXED:
                return "BYTE_INDEXED";
            case BufferedImage.TYPE_CUSTOM:
                return "CUSTOM";
            case BufferedImage.TYPE_INT_ARGB:
                return "INT_ARGB";
            case BufferedImage.TYPE_INT_ARGB_PRE:
                return "INT_ARGB_PRE";
            case BufferedImage.TYPE_INT_BGR:
                return "INT_BGR";
            case BufferedImage.TYPE_INT_RGB:
                return "INT_RGB";
            case BufferedImage.TYPE_USHORT_565_RGB:
                return "USHORT_565_RGB";
            case BufferedImage.TYPE_USHORT_555_RGB:
                return "USHORT_555_RGB";
            case BufferedImage.TYPE_USHORT_GRAY:
                return "USHORT_GRAY";
            default:
                throw new IllegalArgumentException("Default: unknow image type.");
        }
    }

    public static String dataBufferTypeName(int dataBufferType) {
        // Any code not listed throws IllegalArgumentException.
        switch (dataBufferType) {
            case DataBuffer.TYPE_BYTE:
                return "Byte";
            case DataBuffer.TYPE_DOUBLE:
                return "Double";
            case DataBuffer.TYPE_FLOAT:
                return "Float";
            case DataBuffer.TYPE_INT:
                return "Int";
            case DataBuffer.TYPE_SHORT:
                return "Short";
            case DataBuffer.TYPE_UNDEFINED:
                return "Undefined";
            case DataBuffer.TYPE_USHORT:
                return "UShort";
            default:
                throw new IllegalArgumentException("Default: unknow type of DataBuffer.");
        }
    }


}
