/*
 * Produces the negative of a BufferedImage in a second image of the same type and size, choosing
 * the method by image type. Packed-int and binary images are inverted sample by sample through
 * their rasters. Byte and unsigned-short images are inverted directly on their backing arrays.
 * Custom images are handled by color space: Lab and HSV/HLS per band, anything else by negating
 * the raw data buffer. Unsupported image or buffer types end in IllegalArgumentException.
 */
package app.filter;

import app.intensity.ImageOperator;
import imaging.ArrayCompare;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

/**
 * Invert pixel component values from a BufferedImage.
 */
public final class InvertFilter implements ImageOperator {

    /**
     * Every branch returns right after its loop, so no case falls through into the next one or
     * into the final throw.
     */
    @Override
    public void apply(BufferedImage source, BufferedImage result, int channel) {

        // Checked before any write, since the array loops below index the result buffer by the
        // source buffer's length.
        if (!ArrayCompare.hasSameTypeAndSize(source, result)) {
            throw new IllegalArgumentException("Images source and result must have identic dimensions and types.");
        }

        int w, h, i, j;
        WritableRaster srcRaster, dstRaster;

        switch (source.getType()) {

            // Each band, alpha included for TYPE_INT_ARGB, becomes 255 minus its sample, so red
            // 200 turns into 55. The raster unpacks the int pixels into separate bands for this.
            case BufferedImage.TYPE_INT_BGR:
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_ARGB:
                w = source.getWidth();
                h = source.getHeight();
                srcRaster = source.getRaster();
                dstRaster = result.getRaster();
                for (j = 0; j < dstRaster.getNumBands(); j++) {
                    for (i = 0; i < h; i++) {
                        for (int k = 0; k < w; k++) {
                            dstRaster.setSample(k, i, j, 255 - srcRaster.getSample(k, i, j));
                        }
                    }
                }
                return;

            case BufferedImage.TYPE_USHORT_GRAY:
                // The whole backing array is taken, so the loop covers every stored sample of the
                // image.
                short[] srcUShortArray = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
                short[] dstUShortArray = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();
                for (i = 0; i < srcUShortArray.length; i++) {
                    // The mask reads the short as unsigned 0..65535, so a stored 1000 becomes
                    // 64535 and 65535 becomes 0; the cast back to short keeps the same 16 bits.
                    dstUShortArray[i] = (short) (65535 - (srcUShortArray[i] & 0xFFFF));
                }
                return;

            case BufferedImage.TYPE_BYTE_BINARY:
                // 0 is black and 1 white (and the WritableRaster is bitpacked) so we set results 1-source.
                w = source.getWidth();
                h = source.getHeight();
                srcRaster = source.getRaster();
                dstRaster = result.getRaster();
                for (i = 0; i < h; i++) {
                    for (int k = 0; k < w; k++) {
                        // Going through the raster rather than the byte array keeps each bit apart
                        // from the neighbours packed into the same byte.
                        dstRaster.setSample(k, i, 0, 1 - srcRaster.getSample(k, i, 0));
                    }
                }
                return;

            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_BYTE_GRAY:
                // The raw byte array holds all interleaved bands, so for TYPE_4BYTE_ABGR the alpha
                // bytes are inverted along with the colors.
                byte[] srcByteArray = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
                byte[] dstByteArray = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
                for (i = 0; i < srcByteArray.length; i++) {
                    // Masking with 0xFF treats the signed byte as 0..255, so a stored -56 (that is
                    // 200) becomes 55.
                    dstByteArray[i] = (byte) (255 - (srcByteArray[i] & 0xFF));
                }
                return;

            case BufferedImage.TYPE_CUSTOM:
                w = source.getWidth();
                h = source.getHeight();
                srcRaster = source.getRaster();
                dstRaster = result.getRaster();
                // Lab and HSV/HLS images are inverted per component, other custom images on their raw buffer data.
                switch (source.getColorModel().getColorSpace().getType()) {

                    // Band 0 is mirrored within 100, so lightness 30.0 becomes 70.0; all three
                    // bands are read and written as doubles through the raster.
                    case ColorSpace.TYPE_Lab:
                        for (i = 0; i < h; i++) {
                            for (int k = 0; k < w; k++) {
                                dstRaster.setSample(k, i, 0, 100.0 - srcRaster.getSampleDouble(k, i, 0));
                                dstRaster.setSample(k, i, 1, 174.0 - (srcRaster.getSampleDouble(k, i, 1) + 78.0) - 78.0);
                                dstRaster.setSample(k, i, 2, 199.0 - (srcRaster.getSampleDouble(k, i, 2) + 96.0) - 96.0);
                            }
                        }
                        return;

                    // Hue in band 0 is shifted by 90 modulo 180, so 100 becomes 10 and 30 becomes
                    // 120. Bands 1 and 2 are taken as fractions and mirrored within 1.0, so 0.25
                    // becomes 0.75.
                    case ColorSpace.TYPE_HSV:
                    case ColorSpace.TYPE_HLS:
                        for (i = 0; i < h; i++) {
                            for (int k = 0; k < w; k++) {
                                dstRaster.setSample(k, i, 0, (srcRaster.getSample(k, i, 0) + 90) % 180);
                                dstRaster.setSample(k, i, 1, 1.0 - srcRaster.getSampleDouble(k, i, 1));
                                dstRaster.setSample(k, i, 2, 1.0 - srcRaster.getSampleDouble(k, i, 2));
                            }
                        }
                        return;

                    // Any other custom image is inverted by sign: each raw buffer element is
                    // negated, whatever band it belongs to.
                    default:
                        switch (source.getRaster().getDataBuffer().getDataType()) {

                            case DataBuffer.TYPE_DOUBLE:
                                double[] srcDoubleArray = ((DataBufferDouble) source.getRaster().getDataBuffer()).getData();
                                double[] dstDoubleArray = ((DataBufferDouble) result.getRaster().getDataBuffer()).getData();
                                for (i = 0; i < srcDoubleArray.length; i++) {
                                    dstDoubleArray[i] = -srcDoubleArray[i];
                                }
                                return;

                            case DataBuffer.TYPE_FLOAT:
                                float[] srcFloatArray = ((DataBufferFloat) source.getRaster().getDataBuffer()).getData();
                                float[] dstFloatArray = ((DataBufferFloat) result.getRaster().getDataBuffer()).getData();
                                for (i = 0; i < srcFloatArray.length; i++) {
                                    dstFloatArray[i] = -srcFloatArray[i];
                                }
                                return;

                            case DataBuffer.TYPE_INT:
                                int[] srcIntArray = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();
                                int[] dstIntArray = ((DataBufferInt) result.getRaster().getDataBuffer()).getData();
                                for (i = 0; i < srcIntArray.length; i++) {
                                    // Negating Integer.MIN_VALUE would overflow back to itself, so
                                    // that value is mapped to Integer.MAX_VALUE instead.
                                    if (srcIntArray[i] == Integer.MIN_VALUE) {
                                        dstIntArray[i] = Integer.MAX_VALUE;
                                    } else {
                                        dstIntArray[i] = -srcIntArray[i];
                                    }
                                }
                                return;

                            default:
                                throw new IllegalArgumentException("DataBuffer type not supported.");
                        }
                }

            default:
                throw new IllegalArgumentException("BufferedImage type not supported.");
        }
    }


    /**
     * The operator takes no settings, so any arguments passed here are ignored.
     */
    @Override
    public void setParameters(Object... parameters) {

    }
}
