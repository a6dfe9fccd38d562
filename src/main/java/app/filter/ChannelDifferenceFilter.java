package app.filter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import app.intensity.ImageOperator;
import imaging.ArrayCompare;

/**
 * <p>
 * Title: ChannelDifferenceFilter
 * </p>
 */
public final class ChannelDifferenceFilter implements ImageOperator {

    @Override
    public void setParameters(final Object... parameters) {
        // Nothing to do.
    }

    /**
     * Computes the channel difference into a new image.
     * 
     * @param source
     * @param nothing
     *            unused
     * @return the result image.
     */
    public final BufferedImage apply(final BufferedImage source, final int nothing) {
        // result is created compatible with source, so the check in apply passes.
        final BufferedImage result = ArrayCompare.createImageLike(source);
        apply(source, result, nothing);
        return result;
    }

    /**
     * Computes the absolute channel difference.
     * 
     * @param source
     *            the source image
     * @param result
     *            the result image, must have the same type and dimensions.
     * @param nothing
     *            unused
     */
    public final void apply(final BufferedImage source, final BufferedImage result, final int nothing) {
        if (!ArrayCompare.hasSameTypeAndSize(source, result)) {
            throw new IllegalArgumentException("Images source and result have different types or dimensions.");
        }

        switch (source.getType()) {
            case BufferedImage.TYPE_3BYTE_BGR: {
                // Get input data.
                final byte[] is = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
                // Get output data.
                final byte[] os = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
                int i, r, b, g;

                // TYPE_3BYTE_BGR stores each pixel as blue, green and red bytes, so i steps by
                // whole pixels.
                for (i = 0; i < is.length; i += 3) {
                    b = is[i] & 0xFF;
                    g = is[i + 1] & 0xFF;
                    r = is[i + 2] & 0xFF;

                    // Output channels hold |b-g|, |b-r| and |g-r|. Each difference lies in 0..255;
                    // e.g. b 10 and g 200 store 190, which reads back as 190 once masked with
                    // 0xFF.
                    os[i] = (byte) Math.abs(b - g);
                    os[i + 1] = (byte) Math.abs(b - r);
                    os[i + 2] = (byte) Math.abs(g - r);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("");
        }
    }
}
