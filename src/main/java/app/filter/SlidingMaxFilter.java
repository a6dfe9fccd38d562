/*
 * Computes a maximum filter as two passes run back to back: the first filter reads the input and
 * writes an intermediate work image, and the second reads that work image and writes the output.
 * The BufferedImage type picks the array class and type code, and for TYPE_CUSTOM images the data
 * buffer's data type picks them. The structuring element width is kept in a field that
 * setParameters or filterWithWidth sets, and apply refuses to run while it is 0. Single-band gray
 * images pass their arrays through one-element holders, while the other paths pass the raw array
 * together with the raster's band count.
 */
package app.filter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;

import app.morph.StructElement;

import app.pool.BufferPool;

import imaging.ArrayCompare;

/**
 * This filter performs a two-pass maximum filtering on the image, using an
 * intermediate work image taken from the buffer pool.
 * <p>
 * Type codes passed to the passes: -1 int, -2 byte, -3 unsigned short, -4
 * float, -5 double.
 */
public final class SlidingMaxFilter implements StructElement {

    /**
     * A reference to the buffer pool.
     */
    private BufferPool bufferPool = BufferPool.getInstance();
    /**
     * The second pass filter.
     */
    private ParallelFilter secondPass = new ParallelFilter();
    /**
     * The first pass filter.
     */
    private ParallelMorphFilter firstPass = new ParallelMorphFilter();
    /**
     * The horizontal extents of the element.
     */
    private int width;

    /**
     * Ctor.
     */
    public SlidingMaxFilter() {

        new ParallelMorphFilter2();

        // Width 0 marks the element as undefined, so apply refuses to run until setParameters or
        // filterWithWidth stores a width.
        width = 0;  //no extent initially
    }

    /**
     * {@inheritDoc }
     *
     * @throws IllegalArgumentException if the width is 0.
     */
    @Override
    public final void apply(BufferedImage input, BufferedImage output, int order) {
        // Only the value 0 is checked here, so any other stored width goes on to filterWithWidth.
        if (width == 0) {
            throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
        } else {
            filterWithWidth(input, width, output, order);
        }
    }

    /**
     * Filters the input image with the given width.
     *
     * @param input the input image.
     * @param width the width of the structuring element.
     * @param output the output image.
     * @param order the order.
     */
    public final void filterWithWidth(BufferedImage input, final int width, BufferedImage output, int order) {
        // The casts below assume that the work image's data buffer has the same class as the
        // input's data buffer.
        final BufferedImage workImage = ArrayCompare.createImageLike(input);
        // Storing the width lets a later apply call reuse it without calling setParameters.
        this.width = width;

        // One-element holders, filled only on the gray image paths, which call the process
        // overloads that take arrays of band arrays.
        final Object[] inputArrays = new Object[1];
        final Object[] outputArrays = new Object[1];

        //fetch and run filter...
        switch (input.getType()) {
            // Custom images are dispatched on the data buffer's data type instead of the image
            // type.
            case BufferedImage.TYPE_CUSTOM:
                switch (input.getRaster().getDataBuffer().getDataType()) {
                    case DataBuffer.TYPE_INT:
                        // The first pass writes the work array that the second pass reads, so the
                        // two calls must run in this order.
                        firstPass.process(
                                ((DataBufferInt) input.getRaster().getDataBuffer()).getData(),
                                input.getWidth(), input.getHeight(), 1, input.getRaster().getNumBands(),
                                -1, width,
                                ((DataBufferInt) workImage.getRaster().getDataBuffer()).getData(), order);
                        secondPass.process(
                                ((DataBufferInt) workImage.getRaster().getDataBuffer()).getData(),
                                input.getWidth(), input.getHeight(), 1, input.getRaster().getNumBands(),
                                -1, width,
                                ((DataBufferInt) output.getRaster().getDataBuffer()).getData(), order);
                        // Each custom case releases the work image and returns by itself, so the
                        // shared release after the switch is not reached twice.
                        bufferPool.releaseImage(workImage);
                        outputArrays[0] = null;
                        inputArrays[0] = null;
                        return;
                    case DataBuffer.TYPE_FLOAT:
                        firstPass.process(
                                ((DataBufferFloat) input.getRaster().getDataBuffer()).getData(),
                                input.getWidth(), input.getHeight(), 1, input.getRaster().getNumBands(),
                                -4, width,
                                ((DataBufferFloat) workImage.getRaster().getDataBuffer()).getData(), order);
                        secondPass.process(
                                ((DataBufferFloat) workImage.getRaster().getDataBuffer()).getData(),
                                input.getWidth(), input.getHeight(), 1, input.getRaster().getNumBands(),
                                -4, width,
                                ((DataBufferFloat) output.getRaster().getDataBuffer()).getData(), order);
                        bufferPool.releaseImage(workImage);
                        outputArrays[0] = null;
                        inputArrays[0] = null;
                        return;
                    case DataBuffer.TYPE_DOUBLE:
                        firstPass.process(
                                ((DataBufferDouble) input.getRaster().getDataBuffer()).getData(),
                                input.getWidth(), input.getHeight(), 1, input.getRaster().getNumBands(),
                                -5, width,
                                ((DataBufferDouble) workImage.getRaster().getDataBuffer()).getData(), order);
                        secondPass.process(
                                ((DataBufferDouble) workImage.getRaster().getDataBuffer()).getData(),
                                input.getWidth(), input.getHeight(), 1, input.getRaster().getNumBands(),
                                -5, width,
                                ((DataBufferDouble) output.getRaster().getDataBuffer()).getData(), order);
                        bufferPool.releaseImage(workImage);
                        outputArrays[0] = null;
                        inputArrays[0] = null;
                        return;
                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                }
            // Interleaved byte images pass the raw byte array with the raster's band count and
            // type code -2, then break to the shared release.
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
                firstPass.process(
                        ((DataBufferByte) input.getRaster().getDataBuffer()).getData(),
                        input.getWidth(), input.getHeight(), 1, input.getRaster().getNumBands(),
                        -2, width,
                        ((DataBufferByte) workImage.getRaster().getDataBuffer()).getData(), order);
                secondPass.process(
                        ((DataBufferByte) workImage.getRaster().getDataBuffer()).getData(),
                        input.getWidth(), input.getHeight(), 1, input.getRaster().getNumBands(),
                        -2, width,
                        ((DataBufferByte) output.getRaster().getDataBuffer()).getData(), order);
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
                // The gray paths load the holders, run the first pass, then reload the same
                // holders so the work array becomes the input and the output array the target.
                inputArrays[0] = ((DataBufferByte) input.getRaster().getDataBuffer()).getData();
                outputArrays[0] = ((DataBufferByte) workImage.getRaster().getDataBuffer()).getData();
                firstPass.process(inputArrays, input.getWidth(), input.getHeight(), 1,
                        -2, width, outputArrays, order);
                inputArrays[0] = ((DataBufferByte) workImage.getRaster().getDataBuffer()).getData();
                outputArrays[0] = ((DataBufferByte) output.getRaster().getDataBuffer()).getData();
                secondPass.process(inputArrays, input.getWidth(), input.getHeight(), 1,
                        -2, width, outputArrays, order);
                break;
            // Unsigned short gray images follow the same holder sequence with type code -3.
            case BufferedImage.TYPE_USHORT_GRAY:
                inputArrays[0] = ((DataBufferUShort) input.getRaster().getDataBuffer()).getData();
                outputArrays[0] = ((DataBufferUShort) workImage.getRaster().getDataBuffer()).getData();
                firstPass.process(inputArrays, input.getWidth(), input.getHeight(), 1,
                        -3, width, outputArrays, order);
                inputArrays[0] = ((DataBufferUShort) workImage.getRaster().getDataBuffer()).getData();
                outputArrays[0] = ((DataBufferUShort) output.getRaster().getDataBuffer()).getData();
                secondPass.process(inputArrays, input.getWidth(), input.getHeight(), 1,
                        -3, width, outputArrays, order);
                break;
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }

        // Shared release for the byte and unsigned short paths, which leave the switch by break.
        bufferPool.releaseImage(workImage);
        outputArrays[0] = null;
        inputArrays[0] = null;
    }

    /**
     * {@inheritDoc }
     *
     * @param params the width as an Integer
     * @throws IllegalArgumentException if params array length is not 1.
     */
    @Override
    public final void setParameters(Object... params) {
        // Exactly one argument is accepted, and it must be an Integer: the cast throws
        // ClassCastException otherwise, and unboxing null throws NullPointerException.
        if (params.length != 1) {
            throw new IllegalArgumentException("Exactly 1 parameter required.");
        }
        width = (Integer) params[0];
    }
}
