/*
 * Computes summary values over the raw data array behind a BufferedImage's raster: a count of
 * samples that differ from a value, a mean, extremes, ratios and contrast. The image type, or for
 * TYPE_CUSTOM the buffer's data type, picks the DataBuffer subclass, and the array is then handed
 * to ArrayStatistics. Results are not kept per image: every compute method writes into class-wide
 * static fields, and the getters read back whatever the latest call stored. Several methods also
 * read follow-up results such as the count from ArrayStatistics right after the main call, so that
 * pairing depends on call order. Unsupported image or buffer types end in
 * IllegalArgumentException.
 */
package imagestats;

import imaging.ArrayCompare;
import imaging.ArrayStatistics;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

/**
 * Image Stats
 * Values are calculated from the raster's data array.
 *
 */
public final class ImageStats {

    /**
     * Shared results, one slot per quantity, overwritten by whichever compute method sets them
     * last. No method resets the others, so values from earlier calls on other images stay visible
     * through the getters.
     */
    private static long count = 0;
    private static double mean = 0;
    private static double variance = 0;
    private static double minimum = 0;
    private static double maximum = 0;
    private static double ratio = 0;
    private static double contrast = 0;
    private static double energyA = 0;
    private static double energyB = 0;
    private static double entropyA = 0;
    private static double entropyB = 0;
    private static double peakA = 0;
    private static double peakB = 0;
    private static double peak = 0;

    /**
     * Count not equal
     */
    public static long countNotEqual(BufferedImage img, int frame, final int source) {

        // Width and height are used only by the TYPE_BYTE_BINARY branch, which walks pixels by
        // coordinate.
        final int width = img.getWidth();
        final int height = img.getHeight();

        // The reset is needed because the interleaved-byte and binary branches increment the
        // shared field; without it the result would include counts from earlier calls.
        count = 0;

        switch (img.getType()) {
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
                // The loop steps over the interleaved array one pixel at a time. With 3 bands it
                // visits indices 0, 3, 6 and so on, so only the blue byte of each TYPE_3BYTE_BGR
                // pixel, or the alpha byte of each TYPE_4BYTE_ABGR pixel, is compared. The & 0xFF
                // mask turns a stored -1 into 255 before the comparison with source.
                final int nbands = img.getRaster().getNumBands();
                final byte[] data_obj
                        = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
                // only the first band of each pixel is checked
                for (int i = 0; i < data_obj.length; i += nbands) {
                    //must check value signed or not value, then check type input
                    if ((data_obj[i] & 0xFF) != source)
                        count++;
                }
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
                // source is narrowed to byte first, so 200 becomes -56, the same bit pattern as a
                // stored 200; values outside 0..255 wrap the same way, with 256 becoming 0.
                final byte[] data_obj_b
                        = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
                //must check value signed or not value, then check type input
                count = ArrayStatistics.countNotEqual(data_obj_b, (byte) source);
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                // (short) 60000 is -5536, which is the bit pattern a ushort sample of 60000 has in
                // the short[] array.
                final short[] data_obj_s
                        = ((DataBufferUShort) img.getRaster().getDataBuffer()).getData();
                //must check value signed or not value, then check type input
                count = ArrayStatistics.countNotEqual(data_obj_s, (short) source);
                break;
            case BufferedImage.TYPE_BYTE_BINARY:
                // Packed binary pixels share bytes, so getSample unpacks band 0 for each
                // coordinate instead of indexing the array. Samples are small unsigned values, so
                // a source above their range matches nothing and every pixel is counted.
                final WritableRaster raster = img.getRaster();
                for (int y = 0; y < height; y++)
                    for (int x = 0; x < width; x++) {
                        if (raster.getSample(x, y, 0) != source)
                            count++;
                    }
                break;
            default:
                throw new IllegalArgumentException("Not supported (yet).");
        }

        return count;
    }

    /**
     * Takes the mean over the whole data array. For TYPE_CUSTOM only int, float and double buffers
     * are accepted. The count is read from ArrayStatistics.getCount() straight after the mean
     * call, so both describe the same pass.
     */
    public static double computeMean(BufferedImage img) {

        switch (img.getType()) {
            case BufferedImage.TYPE_CUSTOM:
                switch (img.getRaster().getDataBuffer().getDataType()) {
                    case DataBuffer.TYPE_INT:
                        mean = ArrayStatistics.mean(((DataBufferInt)
                                img.getRaster().getDataBuffer()).getData());
                        count = ArrayStatistics.getCount();
                        break;
                    case DataBuffer.TYPE_FLOAT:
                        mean = ArrayStatistics.mean(((DataBufferFloat)
                                img.getRaster().getDataBuffer()).getData());
                        count = ArrayStatistics.getCount();
                        break;
                    case DataBuffer.TYPE_DOUBLE:
                        mean = ArrayStatistics.mean(((DataBufferDouble)
                                img.getRaster().getDataBuffer()).getData());
                        count = ArrayStatistics.getCount();
                        break;
                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                }//switch datatype

                break;
            // For the ushort and byte gray types, the short[] or byte[] array is passed as stored,
            // in Java's signed element types.
            case BufferedImage.TYPE_USHORT_GRAY:
                mean = ArrayStatistics.mean(((DataBufferUShort)
                        img.getRaster().getDataBuffer()).getData());
                count = ArrayStatistics.getCount();
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
                mean = ArrayStatistics.mean(((DataBufferByte)
                        img.getRaster().getDataBuffer()).getData());
                count = ArrayStatistics.getCount();
                break;

            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }

        return mean;
    }


    /**
     * Accepts only images that ArrayCompare.isGray approves, then runs
     * ArrayStatistics.computeMoments on the byte or ushort array with zero as the second argument.
     * Other image types still reach the default branch and throw.
     */
    public static void computeStats(BufferedImage img, int frame) {

        if (!ArrayCompare.isGray(img))
            throw new IllegalArgumentException("Gray level image required.");

        switch (img.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                ArrayStatistics.computeMoments(((DataBufferByte)
                        img.getRaster().getDataBuffer()).getData(), (byte) 0);
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                ArrayStatistics.computeMoments(((DataBufferUShort)
                        img.getRaster().getDataBuffer()).getData(), (short) 0);
                break;
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }

        // These values are read after computeMoments so they come from that run. The second switch
        // only ever sees the two types that survived the first one.
        count = ArrayStatistics.getCount();
        switch (img.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                mean = ArrayStatistics.getMean();
                variance = ArrayStatistics.getStdDev();
                minimum = ArrayStatistics.getFourthMoment();
                maximum = ArrayStatistics.getThirdMoment();
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                mean = ArrayStatistics.getMean();
                variance = ArrayStatistics.getStdDev();
                minimum = ArrayStatistics.getFourthMoment();
                maximum = ArrayStatistics.getThirdMoment();
                break;
        }//switch
    }


    /**
     * Uses the same gray gate as computeStats, but runs computePercentiles and copies seven values
     * into energyA, energyB, entropyA, entropyB, peakA, peakB and peak. It leaves count untouched.
     */
    public static void computeStatsB(BufferedImage img, int frame) {

        if (!ArrayCompare.isGray(img))
            throw new IllegalArgumentException("Gray level image required.");

        switch (img.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                ArrayStatistics.computePercentiles(((DataBufferByte)
                        img.getRaster().getDataBuffer()).getData(), (byte) 0);
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                ArrayStatistics.computePercentiles(((DataBufferUShort)
                        img.getRaster().getDataBuffer()).getData(), (short) 0);
                break;
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }

        switch (img.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                energyA = ArrayStatistics.getMinInt();
                entropyA = ArrayStatistics.getPercentile5();
                entropyB = ArrayStatistics.getQuartile1();
                peakA = ArrayStatistics.getMedian();
                peakB = ArrayStatistics.getQuartile3();
                peak = ArrayStatistics.getPercentile95();
                energyB = ArrayStatistics.getMaxInt();
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                energyA = ArrayStatistics.getMinInt();
                entropyA = ArrayStatistics.getPercentile5();
                entropyB = ArrayStatistics.getQuartile1();
                peakA = ArrayStatistics.getMedian();
                peakB = ArrayStatistics.getQuartile3();
                peak = ArrayStatistics.getPercentile95();
                energyB = ArrayStatistics.getMaxInt();
                break;
        }//switch
    }


    /**
     * Min
     */
    public static double computeEnergyA(BufferedImage img) {
        //Ensemble
        switch (img.getType()) {
            // For the interleaved BGR and ABGR types the whole byte array goes to
            // ArrayStatistics.min, covering all bands of all pixels, so the result is not per
            // channel.
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
                energyA = ArrayStatistics.min(((DataBufferByte)
                        img.getRaster().getDataBuffer()).getData());
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                energyA = ArrayStatistics.min(((DataBufferUShort)
                        img.getRaster().getDataBuffer()).getData());
                break;
            // TYPE_CUSTOM is resolved by the buffer's data type; only int, float and double
            // buffers are handled.
            case BufferedImage.TYPE_CUSTOM:
                switch (img.getRaster().getDataBuffer().getDataType()) {
                    case DataBuffer.TYPE_INT:
                        energyA = ArrayStatistics.min(((DataBufferInt)
                                img.getRaster().getDataBuffer()).getData());
                        break;
                    case DataBuffer.TYPE_FLOAT:
                        energyA = ArrayStatistics.min(((DataBufferFloat)
                                img.getRaster().getDataBuffer()).getData());
                        break;
                    case DataBuffer.TYPE_DOUBLE:
                        energyA = ArrayStatistics.min(((DataBufferDouble)
                                img.getRaster().getDataBuffer()).getData());
                        break;
                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                }//switch datatype
                break;
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }//switch

        // The value is also kept in energyA, which getEnergyA returns later.
        return energyA;
    }

    /**
     * Max
     */
    public static double computeEntropyB(BufferedImage img) {
        //Ensemble
        switch (img.getType()) {
            // Mirrors computeEnergyA but uses ArrayStatistics.max and stores into energyB, so
            // getEnergyB, not getEntropyB, returns this result afterwards.
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
                energyB = ArrayStatistics.max(((DataBufferByte)
                        img.getRaster().getDataBuffer()).getData());
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                energyB = ArrayStatistics.max(((DataBufferUShort)
                        img.getRaster().getDataBuffer()).getData());
                break;
            case BufferedImage.TYPE_CUSTOM:
                switch (img.getRaster().getDataBuffer().getDataType()) {
                    case DataBuffer.TYPE_INT:
                        energyB = ArrayStatistics.max(((DataBufferInt)
                                img.getRaster().getDataBuffer()).getData());
                        break;
                    case DataBuffer.TYPE_FLOAT:
                        energyB = ArrayStatistics.max(((DataBufferFloat)
                                img.getRaster().getDataBuffer()).getData());
                        break;
                    case DataBuffer.TYPE_DOUBLE:
                        energyB = ArrayStatistics.max(((DataBufferDouble)
                                img.getRaster().getDataBuffer()).getData());
                        break;
                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                }//switch datatype
                break;
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }//switch

        return energyB;
    }

    /**
     * Min
     */
    private static double energyAt(BufferedImage img, int frame) {

        // Unlike computeEnergyA, this requires a gray image and calls minExcluding, passing frame
        // narrowed to the buffer's element type as the second argument. For example, frame 300
        // becomes (byte) 44 for TYPE_BYTE_GRAY. Float and double custom buffers are rejected here.
        if (!ArrayCompare.isGray(img))
            throw new IllegalArgumentException("Gray level image required.");

        switch (img.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                energyA = ArrayStatistics.minExcluding
                        (((DataBufferByte) img.
                                getRaster().getDataBuffer()).getData(), (byte) frame);
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                energyA = ArrayStatistics.minExcluding
                        (((DataBufferUShort) img.
                                getRaster().getDataBuffer()).getData(), (short) frame);
                break;
            // A TYPE_CUSTOM image gets this far only if isGray accepted it above, and only an int
            // buffer is then handled.
            case BufferedImage.TYPE_CUSTOM:
                switch (img.getRaster().getDataBuffer().getDataType()) {
                    case DataBuffer.TYPE_INT:
                        energyA = ArrayStatistics.minExcluding
                                (((DataBufferInt) img.
                                        getRaster().getDataBuffer()).getData(), frame);
                        break;
                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                }//switch datatype
                break;
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }//switch

        return energyA;
    }

    /**
     * Max
     */
    private static double energyBAt(BufferedImage img, int frame) {

        // Counterpart of energyAt that uses maxExcluding and stores into energyB; frame is
        // narrowed in the same way.
        if (!ArrayCompare.isGray(img))
            throw new IllegalArgumentException("Gray level image required.");

        switch (img.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                energyB = ArrayStatistics.maxExcluding
                        (((DataBufferByte) img.
                                getRaster().getDataBuffer()).getData(), (byte) frame);
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                energyB = ArrayStatistics.maxExcluding
                        (((DataBufferUShort) img.
                                getRaster().getDataBuffer()).getData(), (short) frame);
                break;
            case BufferedImage.TYPE_CUSTOM:
                switch (img.getRaster().getDataBuffer().getDataType()) {
                    case DataBuffer.TYPE_INT:
                        energyB = ArrayStatistics.maxExcluding
                                (((DataBufferInt) img.
                                        getRaster().getDataBuffer()).getData(), frame);
                        break;
                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                }//switch datatype
                break;
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }//switch

        return energyB;
    }

    /**
     * (I_max-I_min)/Mean
     */
    public static double computeRatio(BufferedImage img, int frame) {

        // Both helpers get 0 as their second argument, and each overwrites energyA or energyB on
        // the way. A call here therefore replaces values left by computeEnergyA, computeEntropyB
        // or computeStatsB.
        final double dy = (energyBAt(img, 0) - energyAt(img, 0));

        // The mean pass uses meanExcluding with the same 0 argument, so the numerator and the
        // denominator share that argument. Count is refreshed from the same pass.
        BufferedImage i = img;
        int f = 0;

        switch (img.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                mean = ArrayStatistics.meanExcluding
                        (((DataBufferByte) i.
                                getRaster().getDataBuffer()).getData(), (byte) f);
                count = ArrayStatistics.getCount();
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                mean = ArrayStatistics.meanExcluding
                        (((DataBufferUShort) i.
                                getRaster().getDataBuffer()).getData(), (short) f);
                count = ArrayStatistics.getCount();
                break;
            case BufferedImage.TYPE_CUSTOM:
                switch (i.getRaster().getDataBuffer().getDataType()) {
                    case DataBuffer.TYPE_INT:
                        mean = ArrayStatistics.meanExcluding
                                (((DataBufferInt) i.
                                        getRaster().getDataBuffer()).getData(), f);
                        count = ArrayStatistics.getCount();
                        break;
                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                }//switch datatype
                break;
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }//switch

        // This is plain double division: with max 200, min 50 and mean 100, the ratio is 150 / 100
        // = 1.5. A mean of 0 gives Infinity, or NaN when dy is also 0, rather than an exception.
        ratio = dy / mean;
        return ratio;
    }


    public static double computeContrast(BufferedImage img, int frame) {
        // Uses the same 0-argument extremes as computeRatio and also overwrites energyA and
        // energyB.
        final double min = energyAt(img, 0);
        final double max = energyBAt(img, 0);
        // Max 200 and min 50 give 150 / 250 = 0.6. If both are 0, the double division yields NaN
        // instead of throwing.
        contrast = (max - min) / (max + min);
        return contrast;
    }

    /**
     * Count not equal
     */
    public static long getCount() {
        // Returns the count set by whichever of countNotEqual, computeMean, computeStats or
        // computeRatio ran last.
        return count;
    }

    public static double getMean() {
        // Set by computeMean, computeStats and computeRatio, whichever ran last.
        return mean;
    }

    /**
     * variance, minimum and maximum are set only by computeStats.
     */
    public static double getVariance() {
        return variance;
    }

    public static double getMinimum() {
        return minimum;
    }

    public static double getMaximum() {
        return maximum;
    }

    /**
     * energyA is written by computeEnergyA, computeStatsB, computeRatio and computeContrast.
     */
    public static double getEnergyA() {
        return energyA;
    }

    /**
     * energyB is written by computeEntropyB, computeStatsB, computeRatio and computeContrast.
     */
    public static double getEnergyB() {
        return energyB;
    }

    public static double getEntropyA() {
        return entropyA;
    }

    /**
     * entropyB is set only by computeStatsB; computeEntropyB does not touch it.
     */
    public static double getEntropyB() {
        return entropyB;
    }

    /**
     * peakA, peakB and peak are set only by computeStatsB and keep their last values until it runs
     * again.
     */
    public static double getPeakA() {
        return peakA;
    }

    public static double getPeakB() {
        return peakB;
    }

    public static double getPeak() {
        return peak;
    }

}//ImageStats
