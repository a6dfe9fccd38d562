/*
 * Computes a gradient magnitude image. Two morphology filters, built on the horizontal and
 * vertical Sobel kernels, each write a derivative image. The results are combined per sample as
 * the square root of the sum of squares. The filters are created on the first apply with the
 * current scale, and setScale updates them afterwards. The two derivative images are cached and
 * reused across calls while the input keeps the same type and size. Only byte and unsigned-short
 * gray images are combined; other types throw.
 */
package app.filter.gradient;

import imaging.ArrayCompare;
import app.imagefilter.MorphologyFilter;
import app.intensity.ImageOperator;
import app.morph.StructuringElement;
import app.morph.StructuringElement2;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;

/**
 * Apply Sobel convolution (using integer-Kernels).
 */
public final class GradientMagnitude implements ImageOperator {

    // Sobel kernel for the horizontal gradient
    private final int[][] gxKernel = {{-1, 0, 1},
                                      {-2, 0, 2},
                                      {-1, 0, 1}};

    // Sobel kernel for the vertical gradient
    private final int[][] gyKernel = {{ 1, 2, 1},
                                      { 0, 0, 0},
                                      {-1,-2,-1}};


    /**
     * Passed as the second argument to both filters' setParameters; it starts at 2.
     */
    private int scale;
    private ImageOperator gradientX, gradientY, spareFilter;
    private StructuringElement kernelX, kernelY;
    /**
     * Scratch images that receive the x and y filter output, so the destination is written only by
     * the combining step.
     */
    private BufferedImage copyX, copyY;
    private StructuringElement2 inverter1, inverter2, inverter3;



    /**
     * Leaves every filter and kernel null, so apply builds them on its first call with whatever
     * scale is set by then.
     */
    public GradientMagnitude() {
        // three-dimensional Sobel kernels
        int [][][] gxKernel3 = {{{-1, 0, 1},
                                 {-2, 0, 2},
                                 {-1, 0, 1}},
                                { {-2, 0, 2},
                                  {-4, 0, 4},
                                  {-2, 0, 2}},
                                { {-1, 0, 1},
                                  {-2, 0, 2},
                                  {-1, 0, 1}}};

        int [][][] gyKernel3 = {{ { 1, 2, 1},
                                  { 0, 0, 0},
                                  {-1,-2,-1}},
                                { { 2, 4, 2},
                                  { 0, 0, 0},
                                  {-2,-4,-2}},
                                { { 1, 2, 1},
                                  { 0, 0, 0},
                                  {-1,-2,-1}}};

        int [][][] gzKernel3 = {{ {-1,-2,-1 },
                                  {-2,-4,-2},
                                  {-1,-2,-1}},
                                { { 0, 0, 0},
                                  { 0, 0, 0},
                                  { 0, 0, 0}},
                                { { 1, 2, 1},
                                  { 2, 4, 2},
                                  { 1, 2, 1}}};

        scale = 2;
        gradientX = null;
        gradientY = null;
        spareFilter = null;
        kernelX = null;
        kernelY = null;
        inverter1 = null;
        inverter2 = null;
        inverter3 = null;
    }


    public BufferedImage filter(BufferedImage image, int channel) {
        BufferedImage result = ArrayCompare.copyImage(image);
        apply(image, result, channel);
        return result;
    }


    @Override
    public void apply(BufferedImage image, BufferedImage destination, int channel) {
        // A null kernelX marks the filters as not yet built. setScale uses the same test to decide
        // whether to reconfigure them.
        if (kernelX == null) {
            kernelX = new StructuringElement(gxKernel);
            kernelY = new StructuringElement(gyKernel);
            gradientX = new MorphologyFilter();
            gradientY = new MorphologyFilter();
            gradientX.setParameters(kernelX, scale);
            gradientY.setParameters(kernelY, scale);
        }

        // make copies of image if null or has different type
        if (copyX == null || !ArrayCompare.hasSameTypeAndSize(image, copyX)) {
            copyX = null;
            copyY = null;
            copyX = ArrayCompare.copyImage(image);
            copyY = ArrayCompare.copyImage(image);
        }

        gradientX.apply(image, copyX, channel);
        gradientY.apply(image, copyY, channel);

        switch (image.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                byte[] dstByteArray2 = ((DataBufferByte) destination.getRaster().getDataBuffer()).getData();
                byte[] srcByteArray2 = ((DataBufferByte) copyX.getRaster().getDataBuffer()).getData();
                byte[] srcByteArray3 = ((DataBufferByte) copyY.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < dstByteArray2.length; i++) {
                    // Samples are read unsigned: x 30 and y 40 give sqrt(900 + 1600) = 50, while
                    // 200 and 200 give about 282.8, which is clamped to 255 and stored as the byte
                    // 0xFF. The int products here cannot overflow, since their sum peaks at
                    // 130050.
                    dstByteArray2[i] = (byte) Math.min(255, Math.sqrt((srcByteArray2[i] & 0xFF) * (srcByteArray2[i] & 0xFF) + (srcByteArray3[i] & 0xFF) * (srcByteArray3[i] & 0xFF)));
                }
                return;

            case BufferedImage.TYPE_USHORT_GRAY:
                short[] dstByteArray4 = ((DataBufferUShort) destination.getRaster().getDataBuffer()).getData();
                short[] srcByteArray4 = ((DataBufferUShort) copyX.getRaster().getDataBuffer()).getData();
                short[] srcByteArray5 = ((DataBufferUShort) copyY.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < dstByteArray4.length; i++) {
                    // The casts to double are needed because 65535 squared is about 4.29e9, beyond
                    // the int range. In int arithmetic the sum would wrap before the square root.
                    dstByteArray4[i] = (short) Math.min(65535, Math.sqrt((double) (srcByteArray4[i] & 0xFFFF) * (srcByteArray4[i] & 0xFFFF) + (double) (srcByteArray5[i] & 0xFFFF) * (srcByteArray5[i] & 0xFFFF)));
                }
                return;

            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }
    }


    /**
     * Applies at once if the controllers exist. Otherwise the value is used when apply first
     * builds them.
     */
    public void setScale(int scale) {
        this.scale = scale;
        if (kernelX != null) {
            gradientX.setParameters(kernelX, this.scale);
            gradientY.setParameters(kernelY, this.scale);
        }
    }


    @Override
    public void setParameters(Object... parameters) {
        // The single argument must be an Integer: any other type fails the cast with
        // ClassCastException, and null fails unboxing with NullPointerException.
        if (parameters.length != 1) {
            throw new IllegalArgumentException("Exactly 1 parameter required.");
        }
        setScale((Integer)parameters[0]);
    }
}
