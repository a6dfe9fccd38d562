package imaging;

import app.color.XyzColorSpace;
import app.pool.BufferPool;
import characterization.textures.statisticalmatrices.PgmImageIo;
import ij.ImagePlus;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import javax.imageio.ImageIO;
import javax.media.jai.JAI;

import loci.common.DebugTools;
import loci.formats.FormatException;
import loci.plugins.BF;
import loci.plugins.in.ImporterOptions;

/**
 * Class to help in processing images from bioformats library.
 *
 */
public class ArrayCompare {

    /**
     * PGM files go to PgmImageIo. Any other file is opened by Bio-Formats, must give exactly one
     * ImagePlus, and packed int and indexed types are turned into byte types. Every failure,
     * checked IOException included, leaves through rethrow, so the method declares no exception.
     */
    public static BufferedImage readImage2(final String path) {
        try {
            // 5 is the format code of PGM files
            if (formatCode(getExtension(path)) != 5) {
                // The progress line is left open and completed by " successfully." below. An
                // exception leaves it without a newline.
                System.out.print("Reading image (Bio-Format) '" + path + "'");
                System.out.flush();
                ImagePlus[] imps;
                DebugTools.enableLogging("OFF");
                {
                    final ImporterOptions options = new ImporterOptions();
                    options.setWindowless(true);
                    options.setQuiet(true);
                    options.setId(path);
                    options.setShowMetadata(false);
                    try {
                        imps = BF.openImagePlus(options);
                    } catch (FormatException e) {
                        throw new IOException(e.getMessage());
                    }
                }
                if (imps == null) {
                    throw new IOException("Cannot read the file.");
                } else if (imps.length != 1) {
                    throw new IOException("More than 1 image detected.");
                }
                final ImagePlus ip = imps[0];
                final int nChannel = ip.getNChannels();
                // Only the current plane is converted here. For multi-channel gray images the
                // other channels are read from the stack in the merge cases below.
                final BufferedImage image = toBufferedImage(ip.getProcessor());
                System.out.print(new StringBuilder().append(" (").append(image.getWidth()).append('x')
                        .append(image.getHeight()).append(" <=> ")
                        .append(image.getWidth() * image.getHeight()).append(" pixels, ").append(nChannel)
                        .append(" channel").append(1 < nChannel ? "s" : "").append(" encoded with DataBuffer")
                        .append(dataBufferTypeName(image.getRaster().getDataBuffer().getDataType())).append(" on ")
                        .append(image.getColorModel().getPixelSize()).append(" bits)...").toString());
                BufferedImage newImage = null;
                switch (image.getType()) {
                // Any type not listed, for example TYPE_USHORT_GRAY or TYPE_CUSTOM, is returned
                // unconverted.
                default:
                    newImage = image;
                    break;
                case BufferedImage.TYPE_INT_RGB:
                case BufferedImage.TYPE_INT_BGR:
                    System.out.print(" converting to type 3BYTE_BGR...");
                    newImage = createImageOfType(image, BufferedImage.TYPE_3BYTE_BGR);
                    intToByteImage(image, newImage);
                    break;
                case BufferedImage.TYPE_INT_ARGB:
                    System.out.print(" converting to type 4BYTE_ABGR...");
                    newImage = createImageOfType(image, BufferedImage.TYPE_4BYTE_ABGR);
                    intToByteImage(image, newImage);
                    break;
                case BufferedImage.TYPE_BYTE_GRAY:
                    switch (nChannel) {
                    case 1:
                        // A gray image becomes TYPE_BYTE_BINARY only when its color space reports
                        // 1 as the maximum of component 0.
                        if (1f == image.getColorModel().getColorSpace().getMaxValue(0)) {
                            System.out.print(" converting to type TYPE_BYTE_BINARY...");
                            newImage = createImageOfType(image, BufferedImage.TYPE_BYTE_BINARY);
                            copyBands(image, newImage);
                        } else {
                            newImage = image;
                        }
                        break;
                    case 3:
                        System.out.print(" merging into type 3BYTE_BGR...");
                        newImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
                        final byte[] s0 = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                        byte b[] = ((DataBufferByte) newImage.getRaster().getDataBuffer()).getData();
                        // Channel 1 goes to byte offset 2, channel 2 to offset 1 and channel 3 to
                        // offset 0, because 3BYTE_BGR stores each pixel as B, G, R. Pixel k
                        // therefore takes bytes 3k..3k+2, e.g. pixel 1 has its channel 1 value at
                        // byte 5. Each plane must hold exactly width*height bytes.
                        for (int k = 0, j = 2; k < s0.length; ++k, j += nChannel) {
                            b[j] = s0[k];
                        }
                        // Stack processors are 1-based in ImageJ, so index 2 is the second
                        // channel. The first channel came from the processor already converted
                        // above.
                        final byte s1[] = (byte[]) ip.getStack().getProcessor(2).getPixels();
                        for (int k = 0, j = 1; k < s1.length; ++k, j += nChannel) {
                            b[j] = s1[k];
                        }
                        final byte s2[] = (byte[]) ip.getStack().getProcessor(3).getPixels();
                        for (int k = 0, j = 0; k < s2.length; ++k, j += nChannel) {
                            b[j] = s2[k];
                        }
                        break;
                    case 4:
                        System.out.print(" merging into type 4BYTE_ABGR...");
                        newImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
                        final byte[] r0 = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                        b = ((DataBufferByte) newImage.getRaster().getDataBuffer()).getData();
                        // Same interleave for 4BYTE_ABGR with a stride of 4: channels 1 to 3 land
                        // at offsets 3, 2 and 1 (R, G, B), and channel 4 lands at offset 0, so the
                        // fourth plane becomes alpha.
                        for (int k = 0, j = 3; k < r0.length; ++k, j += nChannel) {
                            b[j] = r0[k];
                        }
                        final byte r1[] = (byte[]) ip.getStack().getProcessor(2).getPixels();
                        for (int k = 0, j = 2; k < r1.length; ++k, j += nChannel) {
                            b[j] = r1[k];
                        }
                        final byte r2[] = (byte[]) ip.getStack().getProcessor(3).getPixels();
                        for (int k = 0, j = 1; k < r2.length; ++k, j += nChannel) {
                            b[j] = r2[k];
                        }
                        final byte r3[] = (byte[]) ip.getStack().getProcessor(4).getPixels();
                        for (int k = 0, j = 0; k < r3.length; ++k, j += nChannel) {
                            b[j] = r3[k];
                        }
                        break;
                    default:
                        // Gray images with 2 or more than 4 channels are rejected.
                        throw new IllegalStateException("Number of channel not supported.");
                    }
                    break;
                case BufferedImage.TYPE_BYTE_INDEXED:
                    switch (image.getRaster().getNumBands()) {
                    case 1:
                        float max = 0f;
                        // The maximum is taken over all components. The image is treated as binary
                        // only if none of them exceeds 1.
                        for (int k = 0; k < image.getColorModel().getColorSpace().getNumComponents(); ++k) {
                            max = Math.max(max, image.getColorModel().getColorSpace().getMaxValue(k));
                        }
                        if (max == 1f) {
                            System.out.print(" converting to type TYPE_BYTE_BINARY...");
                            newImage = createImageOfType(image, BufferedImage.TYPE_BYTE_BINARY);
                        } else {
                            System.out.print(" converting to type TYPE_BYTE_GRAY...");
                            newImage = createImageOfType(image, BufferedImage.TYPE_BYTE_GRAY);
                        }
                        break;
                    case 3:
                        System.out.print(" converting to type 3BYTE_BGR...");
                        newImage = createImageOfType(image, BufferedImage.TYPE_3BYTE_BGR);
                        break;
                    case 4:
                        System.out.print(" converting to type TYPE_4BYTE_ABGR...");
                        newImage = createImageOfType(image, BufferedImage.TYPE_4BYTE_ABGR);
                        break;
                    default:
                        throw new IOException("TYPE_BYTE_INDEXED image, and number of channels/bands not supported.");
                    }
                    // Reached only for 1, 3 or 4 bands, because the other counts throw above.
                    copyBands(image, newImage);
                    break;
                }
                System.out.println(" successfully.");
                System.out.flush();
                // Clears the array slot, so the array itself no longer holds the ImagePlus.
                imps[0] = null;
                return newImage;
            } else {
                return PgmImageIo.read(path);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * format is matched case by case: lowercase names are upper-cased for the JAI filestore, "tif"
     * becomes "TIFF", and PGM goes to PgmImageIo. Mixed case such as "Png", as well as "jpeg" and
     * "gif", throws IllegalArgumentException. A null format throws NullPointerException at the
     * String switch.
     */
    public static void writeImageJai(
            final BufferedImage image,
            final String path,
            final String format) {
        System.out.print(new StringBuilder().append("Writing image (JAI) '").append(path).append("'... (")
                .append(image.getWidth()).append('x').append(image.getHeight()).append(" <=> ")
                .append(image.getWidth() * image.getHeight()).append(" pixels on ")
                .append(image.getRaster().getNumBands()).append(" channel")
                .append(1 < image.getRaster().getNumBands() ? "s" : "").append(", Type ")
                .append(imageTypeName(image.getType())).append(", DataBuffer")
                .append(dataBufferTypeName(image.getRaster().getDataBuffer().getDataType())).append(" on ")
                .append(image.getColorModel().getPixelSize()).append(" bits)...").toString());
        System.out.flush();
        switch (format) {
        case "bmp":
        case "jpg":
        case "png":
        case "pnm":
        case "tiff":
            JAI.create("filestore", image, path, format.toUpperCase());
            break;
        case "BMP":
        case "JPG":
        case "PNG":
        case "PNM":
        case "TIFF":
            JAI.create("filestore", image, path, format);
            break;
        case "tif":
        case "TIF":
            JAI.create("filestore", image, path, "TIFF");
            break;
        case "PGM":
        case "pgm":
            PgmImageIo.write(path, image);
            break;
        default:
            throw new IllegalArgumentException("Format not supported.");
        }
        System.out.println(" successfully.");
        System.out.flush();
    }

    /**
     * imageType takes the codes from formatCode. Codes 1, 4, 7, 9, 10 and -1 are rejected here,
     * and 12 and 13 map to format names that ImageIO may not write. On an ImageIO failure the JAI
     * fallback accepts only BMP, PNG, TIFF and PGM by these names, so GIF, JPEG, PICT and IFF end
     * in IllegalArgumentException.
     */
    public static void writeImage(
            final BufferedImage image,
            final String path,
            int imageType) {
        try {
            final String format;
            // format codes as returned by formatCode
            switch (imageType) {
            case 0:
                format = "BMP";
                break;
            case 2:
                format = "GIF";
                break;
            case 3:
                format = "JPEG";
                break;
            case 5:
                format = "PGM";
                break;
            case 6:
                format = "PNG";
                break;
            case 8:
                // TIFF skips ImageIO and goes straight to JAI.
                format = "TIFF";
                writeImageJai(image, path, format);
                return;
            case 12:
                format = "PICT";
                break;
            case 13:
                format = "IFF";
                break;
            default:
                throw new IllegalArgumentException("Format not supported.");
            }
            // The absolute path is passed to PgmImageIo and to the JAI fallback, while ImageIO
            // gets the File itself.
            final File f = new File(path);
            System.out.print(new StringBuilder().append("Writing image '").append(f).append("' (")
                    .append(image.getWidth()).append('x').append(image.getHeight()).append(" <=> ")
                    .append(image.getWidth() * image.getHeight()).append(" pixels on ")
                    .append(image.getRaster().getNumBands()).append(" channel")
                    .append(1 < image.getRaster().getNumBands() ? "s" : "").append(", Type ")
                    .append(imageTypeName(image.getType())).append(", DataBuffer")
                    .append(dataBufferTypeName(image.getRaster().getDataBuffer().getDataType())).append(" on ")
                    .append(image.getColorModel().getPixelSize()).append(" bits)...").toString());
            System.out.flush();
            boolean ret = true;
            try {
                if (sameChars(format, "pgm") || sameChars(format, "PGM")) {
                    PgmImageIo.write(f.getAbsolutePath(), image);
                } else {
                    ret = ImageIO.write(image, format, f);
                }
            } catch (IllegalArgumentException ex) {
                System.out.println("\033[31m failed! New try using JAI.\033[0m");
                System.out.flush();
                writeImageJai(image, f.getAbsolutePath(), format);
                return;
            }
            // ImageIO found no writer for this format: fall back to JAI
            if (!ret) {
                System.out.println("\033[31m failed! New try using JAI.\033[0m");
                System.out.flush();
                writeImageJai(image, f.getAbsolutePath(), format);
                return;
            }
            System.out.println(" successfully.");
            System.out.flush();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Only all-lowercase or all-uppercase extensions are recognised, so "Jpg" yields -1. The codes
     * do not follow the order of the checks: ppm is 9, while png is 6.
     */
    public static int formatCode(String extension) {
        if (sameChars(extension, "bmp") || sameChars(extension, "BMP")) {
            return 0;
        } else if (sameChars(extension, "eps") || sameChars(extension, "EPS")) {
            return 1;
        } else if (sameChars(extension, "gif") || sameChars(extension, "GIF")) {
            return 2;
        } else if (sameChars(extension, "jpg") || sameChars(extension, "JPG")
                || sameChars(extension, "jpeg") || sameChars(extension, "JPEG")) {
            return 3;
        } else if (sameChars(extension, "jp2") || sameChars(extension, "JP2")) {
            return 4;
        } else if (sameChars(extension, "pgm") || sameChars(extension, "PGM")) {
            return 5;
        } else if (sameChars(extension, "ppm") || sameChars(extension, "PPM")) {
            return 9;
        } else if (sameChars(extension, "png") || sameChars(extension, "PNG")) {
            return 6;
        } else if (sameChars(extension, "pnm") || sameChars(extension, "PNM")) {
            return 7;
        } else if (sameChars(extension, "tiff") || sameChars(extension, "TIFF")
                || sameChars(extension, "tif") || sameChars(extension, "TIF")) {
            return 8;
        } else if (sameChars(extension, "ser") || sameChars(extension, "SER")) {
            return 10;
        } else {
            return -1;
        }
    }

    public double threshold = -1;
    public int depth;
    public int channelCount;
    public int channels;

    /**
     * Returns a pooled image of the same size and type. TYPE_CUSTOM is supported only with double,
     * float or int buffers, keeping the band count; a custom byte buffer throws.
     */
    public static BufferedImage createImageLike(final BufferedImage image) {
        final BufferPool imageLoader = BufferPool.getInstance();
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int channels = image.getRaster().getNumBands();
        switch (image.getType()) {
        case BufferedImage.TYPE_CUSTOM:
            switch (image.getRaster().getDataBuffer().getDataType()) {
            case DataBuffer.TYPE_DOUBLE:
                return imageLoader.getDoubleImage(width, height, channels);
            case DataBuffer.TYPE_FLOAT:
                return imageLoader.getFloatImage(width, height, channels);
            case DataBuffer.TYPE_INT:
                return imageLoader.getIntImage(width, height, channels);
            default:
                throw new IllegalArgumentException("DataBuffer type not handled.");
            }
        default:
            return imageLoader.getImage(width, height, image.getType());
        }
    }

    /**
     * Only the listed types are accepted. The pooled image has the source's width and height, and
     * no pixels are copied.
     */
    public static BufferedImage createImageOfType(final BufferedImage image, final int type) {
        final BufferPool imageLoader;
        switch (type) {
        case BufferedImage.TYPE_3BYTE_BGR:
        case BufferedImage.TYPE_4BYTE_ABGR:
        case BufferedImage.TYPE_BYTE_BINARY:
        case BufferedImage.TYPE_BYTE_GRAY:
        case BufferedImage.TYPE_INT_ARGB:
        case BufferedImage.TYPE_INT_RGB:
        case BufferedImage.TYPE_USHORT_GRAY:
        case BufferedImage.TYPE_INT_BGR:
            imageLoader = BufferPool.getInstance();
            return imageLoader.getImage(image.getWidth(), image.getHeight(), type);
        default:
            throw new IllegalArgumentException("Type or DataBuffer not supported (yet).");
        }
    }

    /**
     * Copies bank 0 of the data buffer, relying on createImageLike to give a buffer of the same
     * data type and at least the same length. Unlike copyPixels, a TYPE_CUSTOM byte image throws,
     * already inside createImageLike.
     */
    public static BufferedImage copyImage(final BufferedImage image) {
        final BufferedImage copy = createImageLike(image);
        switch (image.getType()) {
        case BufferedImage.TYPE_CUSTOM:
            switch (image.getRaster().getDataBuffer().getDataType()) {
            case DataBuffer.TYPE_DOUBLE: {
                double src[] = ((DataBufferDouble) image.getRaster().getDataBuffer()).getData();
                double dst[] = ((DataBufferDouble) copy.getRaster().getDataBuffer()).getData();
                System.arraycopy(src, 0, dst, 0, src.length);
                return copy;
            }
            case DataBuffer.TYPE_FLOAT: {
                float src[] = ((DataBufferFloat) image.getRaster().getDataBuffer()).getData();
                float dst[] = ((DataBufferFloat) copy.getRaster().getDataBuffer()).getData();
                System.arraycopy(src, 0, dst, 0, src.length);
                return copy;
            }
            case DataBuffer.TYPE_INT: {
                int src[] = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                int dst[] = ((DataBufferInt) copy.getRaster().getDataBuffer()).getData();
                System.arraycopy(src, 0, dst, 0, src.length);
                return copy;
            }
            default:
                throw new IllegalArgumentException("DataBuffer type not supported (yet).");
            }
        case BufferedImage.TYPE_BYTE_BINARY:
        case BufferedImage.TYPE_BYTE_GRAY:
        case BufferedImage.TYPE_3BYTE_BGR:
        case BufferedImage.TYPE_4BYTE_ABGR: {
            byte src[] = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
            byte dst[] = ((DataBufferByte) copy.getRaster().getDataBuffer()).getData();
            System.arraycopy(src, 0, dst, 0, src.length);
            break;
        }
        case BufferedImage.TYPE_INT_ARGB:
        case BufferedImage.TYPE_INT_RGB:
        case BufferedImage.TYPE_INT_BGR: {
            int src[] = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
            int dst[] = ((DataBufferInt) copy.getRaster().getDataBuffer()).getData();
            System.arraycopy(src, 0, dst, 0, src.length);
            break;
        }
        case BufferedImage.TYPE_USHORT_GRAY: {
            short src[] = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
            short dst[] = ((DataBufferUShort) copy.getRaster().getDataBuffer()).getData();
            System.arraycopy(src, 0, dst, 0, src.length);
            break;
        }
        default:
            throw new IllegalArgumentException("Image type not supported (yet).");
        }
        return copy;
    }

    /**
     * Both images must have the same type and size. The whole bank 0 array is copied in one block.
     * A TYPE_CUSTOM byte image is accepted here.
     */
    public static void copyPixels(
            final BufferedImage source,
            final BufferedImage destination) {
        if (!hasSameTypeAndSize(source, destination)) {
            throw new IllegalArgumentException("Images have different types or Dimensions.");
        }
        switch (source.getType()) {
        case BufferedImage.TYPE_CUSTOM:
            switch (source.getRaster().getDataBuffer().getDataType()) {
            case DataBuffer.TYPE_BYTE: {
                byte src[] = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
                byte dst[] = ((DataBufferByte) destination.getRaster().getDataBuffer()).getData();
                System.arraycopy(src, 0, dst, 0, src.length);
            }
                break;
            case DataBuffer.TYPE_DOUBLE: {
                double src[] = ((DataBufferDouble) source.getRaster().getDataBuffer()).getData();
                double dst[] = ((DataBufferDouble) destination.getRaster().getDataBuffer()).getData();
                System.arraycopy(src, 0, dst, 0, src.length);
            }
                break;
            case DataBuffer.TYPE_FLOAT: {
                float src[] = ((DataBufferFloat) source.getRaster().getDataBuffer()).getData();
                float dst[] = ((DataBufferFloat) destination.getRaster().getDataBuffer()).getData();
                System.arraycopy(src, 0, dst, 0, src.length);
            }
                break;
            case DataBuffer.TYPE_INT: {
                int src[] = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();
                int dst[] = ((DataBufferInt) destination.getRaster().getDataBuffer()).getData();
                System.arraycopy(src, 0, dst, 0, src.length);
            }
                break;
            default:
                throw new IllegalArgumentException("DataBuffer type not supported (yet).");
            }
            break;
        case BufferedImage.TYPE_BYTE_BINARY:
        case BufferedImage.TYPE_BYTE_GRAY:
        case BufferedImage.TYPE_3BYTE_BGR:
        case BufferedImage.TYPE_4BYTE_ABGR: {
            byte src[] = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
            byte dst[] = ((DataBufferByte) destination.getRaster().getDataBuffer()).getData();
            System.arraycopy(src, 0, dst, 0, src.length);
        }
            break;
        case BufferedImage.TYPE_INT_ARGB:
        case BufferedImage.TYPE_INT_RGB:
        case BufferedImage.TYPE_INT_BGR: {
            int src[] = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();
            int dst[] = ((DataBufferInt) destination.getRaster().getDataBuffer()).getData();
            System.arraycopy(src, 0, dst, 0, src.length);
        }
            break;
        case BufferedImage.TYPE_USHORT_GRAY: {
            short src[] = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
            short dst[] = ((DataBufferUShort) destination.getRaster().getDataBuffer()).getData();
            System.arraycopy(src, 0, dst, 0, src.length);
        }
            break;
        default:
            throw new IllegalArgumentException("Images type not supported (yet).");
        }
    }

    /**
     * Writes a TYPE_BYTE_GRAY plane into one band of an interleaved 3BYTE_BGR or 4BYTE_ABGR image,
     * at byte channel + k * bands for pixel k. For example, channel 1 of a BGR image puts pixel 2
     * at byte 7. Because of the BGR order, channel 0 is blue. channel must lie in [0, bands).
     */
    public static void copyChannelInterleaved(
            final BufferedImage source,
            final BufferedImage destination,
            final int channel) {
        if (!hasSameSize(source, destination)) {
            throw new IllegalArgumentException("Images have different Dimensions.");
        }
        final int channels = destination.getRaster().getNumBands();
        switch (source.getType()) {
        case BufferedImage.TYPE_BYTE_GRAY:
            if (destination.getType() != BufferedImage.TYPE_3BYTE_BGR && destination.getType() != BufferedImage.TYPE_4BYTE_ABGR) {
                throw new IllegalArgumentException("Destination image type must be TYPE_3BYTE_BGR or TYPE_4BYTE_ABGR.");
            }
            byte[] s = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
            byte[] b = ((DataBufferByte) destination.getRaster().getDataBuffer()).getData();
            for (int k = 0, j = channel; k < s.length; ++k, j += channels) {
                b[j] = s[k];
            }
            break;
        default:
            throw new IllegalArgumentException("Source image type not supported (yet).");
        }
    }

    /**
     * With coded false, the image comes from the pool as a float image. Otherwise it gets a new
     * opaque float ComponentColorModel over XyzColorSpace, gray for one channel and RGB otherwise.
     * A null bits array lets the model take its sizes from the float transfer type.
     */
    public static BufferedImage createBufferedImage(
            final int width,
            final int height,
            final int channels,
            final boolean coded) {
        if (!coded) {
            BufferPool bufferPool = BufferPool.getInstance();
            return bufferPool.getFloatImage(width, height, channels);
        } else {
            final XyzColorSpace colorSpace = new XyzColorSpace(channels == 1 ? ColorSpace.TYPE_GRAY : ColorSpace.TYPE_RGB, channels);
            ColorModel colorModel = new ComponentColorModel(colorSpace, null, false, false, ColorModel.OPAQUE, DataBuffer.TYPE_FLOAT);

            return new BufferedImage(colorModel, colorModel.createCompatibleWritableRaster(width, height), false, null);
        }
    }

    /**
     * With coded false, the image comes from the pool as an int image. Otherwise it gets a new int
     * ComponentColorModel over XyzColorSpace, gray for one channel and RGB otherwise, with minima
     * giving every component 32 bits.
     */
    public static BufferedImage createFilledImage(
            final int width,
            final int height,
            final int channels,
            final boolean coded) {
        if (!coded) {
            BufferPool bufferPool = BufferPool.getInstance();
            return bufferPool.getIntImage(width, height, channels);
        } else {
            final XyzColorSpace colorSpace = new XyzColorSpace(channels == 1 ? ColorSpace.TYPE_GRAY : ColorSpace.TYPE_RGB, channels);
            final int[] minima = new int[channels];
            Arrays.fill(minima, 32);
            ColorModel colorModel = new ComponentColorModel(colorSpace, minima, false, false, Transparency.OPAQUE, DataBuffer.TYPE_INT);

            return new BufferedImage(colorModel, colorModel.createCompatibleWritableRaster(width, height), false, null);
        }
    }
}
