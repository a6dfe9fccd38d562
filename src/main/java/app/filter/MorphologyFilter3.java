/*
 * Runs a three-pass morphology filter on a BufferedImage, with the structuring element set by a
 * single width. The passes share one auxiliary image. A SlidingMaxFilter first writes from src
 * into dst. The forward engine then reads dst and writes the auxiliary buffer, and the reverse
 * engine reads that buffer and writes back into dst, so dst holds the final result. The width is
 * instance state: filterWithWidth, applyParams or setParameters set it, and apply reads it. The
 * auxiliary image goes to a shared BufferPool after the passes finish.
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
import app.morph.StructuringElement;
import app.pool.BufferPool;
import imaging.ArrayCompare;

/**
 * Morphology filter parameterized by the width of its structuring element.<br>
 * The result is computed in three consecutive passes.
 */
public final class MorphologyFilter3 implements StructElement
{
    /***************************************************************************/
    /* Fields                                                                  */

    /** Pool the auxiliary image is released to */
    private BufferPool pool = BufferPool.getInstance();

    /** First pass filter */
    private SlidingMaxFilter borderPadder = new SlidingMaxFilter();

    /** Pass from the output into the auxiliary image */
    private ThreadedMorphEngine forwardEngine = new ThreadedMorphEngine();

    /** Pass from the auxiliary image back into the output */
    private MorphologyEngine reverseEngine = new MorphologyEngine();

    /** Structuring element width */
    private int width = 0;

    /***************************************************************************/
    /* Public Methods                                                          */

    @Override
    public final void apply(BufferedImage src, BufferedImage dst, int nThreads)
    {
        // Only zero is rejected here. Since width starts at 0, calling apply before any setter
        // fails at once. A negative width set through a setter is passed on unchecked;
        // ThreadedMorphEngine.process throws for an order of 0 or less.
        if (width==0)
        {
            throw new IllegalArgumentException("Structuring element's width "
                    + "not defined or less/equals than 0.");
        }

        // nThreads goes unchanged to all three passes, and ThreadedMorphEngine needs it to be at
        // least 1.
        filterWithWidth(src,width,dst,nThreads);
    }

    /**
     * Applies the filter with the provided width.<br>
     * 
     * @param src
     *            the source image
     * @param width
     *            the structuring element's width
     * @param dst
     *            the output image
     * @param nThreads
     *            the number of threads to be used
     */
    public final void filterWithWidth(BufferedImage src, int width, 
            BufferedImage dst, int nThreads)
    {
        // The casts of aux's data buffer below assume the image made here uses the same DataBuffer
        // class as src. The image is handed to the pool at the end of this method.
        BufferedImage aux = ArrayCompare.createImageLike(src);
        // Storing the width makes it the value a later apply call uses, even when this method is
        // called directly.
        this.width=width;
        // These single-element holders serve the gray-image branches, which call the engines'
        // Object[] overload; each holds one backing array.
        Object[] srcA = new Object[1];
        Object[] dstA = new Object[1];
        Object[] auxA = new Object[1];

        // Dispatch is on image type first. TYPE_CUSTOM is split again by the raster's DataBuffer
        // data type, because the image type alone does not say which array class backs it. Every
        // supported branch runs the same three calls, changing only the array cast and the
        // data-type code.
        switch (src.getType())
        {
            case BufferedImage.TYPE_CUSTOM:
                switch(src.getRaster().getDataBuffer().getDataType())
                {
                    case DataBuffer.TYPE_INT:
                        // Pass one writes dst, pass two reads dst into aux, and pass three reads
                        // aux back into dst. Each step consumes the previous one's output, so the
                        // three calls cannot be reordered.
                        borderPadder.filterWithWidth(src,width,dst,nThreads);
                        // Arguments in order: dst's int array as source, image width as offset,
                        // height as length, step 1, band count as channels, data-type code -1,
                        // width as order, and aux's array as destination.
                        forwardEngine.process(((DataBufferInt)dst
                                        .getRaster().getDataBuffer()).getData(),
                                src.getWidth(), src.getHeight(),
                                1, src.getRaster().getNumBands(), -1,width,
                                ((DataBufferInt)aux.getRaster()
                                        .getDataBuffer()).getData(), nThreads);
                        reverseEngine.process(((DataBufferInt)aux
                                        .getRaster().getDataBuffer()).getData(),
                                src.getWidth(), src.getHeight(), 1, 
                                src.getRaster().getNumBands(), -1,
                                width, ((DataBufferInt)dst.getRaster()
                                        .getDataBuffer()).getData(), nThreads);
                        break;
                    // The float path runs the same three passes over float arrays with data-type
                    // code -4.
                    case DataBuffer.TYPE_FLOAT:
                        borderPadder.filterWithWidth(src,width,dst,nThreads);
                        forwardEngine.process(((DataBufferFloat)dst
                                        .getRaster().getDataBuffer()).getData(),
                                src.getWidth(), src.getHeight(),
                                1, src.getRaster().getNumBands(), -4,width,
                                ((DataBufferFloat)aux.getRaster()
                                        .getDataBuffer()).getData(), nThreads);
                        reverseEngine.process(((DataBufferFloat)aux
                                        .getRaster().getDataBuffer()).getData(),
                                src.getWidth(), src.getHeight(), 1, 
                                src.getRaster().getNumBands(), -4,
                                width, ((DataBufferFloat)dst.getRaster()
                                        .getDataBuffer()).getData(), nThreads);
                        break;
                    // The double path runs the same three passes over double arrays with data-type
                    // code -5.
                    case DataBuffer.TYPE_DOUBLE:
                        borderPadder.filterWithWidth(src,width,dst,nThreads);
                        forwardEngine.process(((DataBufferDouble)dst
                                        .getRaster().getDataBuffer())
                                        .getData(), src.getWidth(), 
                                        src.getHeight(), 1, 
                                        src.getRaster().getNumBands(),
                                        -5, width, ((DataBufferDouble)aux
                                                .getRaster().getDataBuffer())
                                                .getData(), nThreads);
                        reverseEngine.process(((DataBufferDouble)aux
                                        .getRaster().getDataBuffer()).getData(),
                                src.getWidth(), src.getHeight(), 1, 
                                src.getRaster().getNumBands(), -5,
                                width, ((DataBufferDouble)dst.getRaster()
                                        .getDataBuffer()).getData(), nThreads);
                        break;
                    // Any other custom buffer type throws before any pass runs.
                    default:
                        throw new IllegalArgumentException("DataBuffer type not"
                                + " supported (yet).");
                }
            
                break;
            // Interleaved byte images use the single-array overload with the band count as
            // channels (3 for BGR, 4 for ABGR) and code -2.
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
                borderPadder.filterWithWidth(src,width,dst,nThreads);
                forwardEngine.process(((DataBufferByte)dst
                                .getRaster().getDataBuffer()).getData(),
                        src.getWidth(), src.getHeight(),
                        1, src.getRaster().getNumBands(), -2,width,
                        ((DataBufferByte)aux.getRaster()
                                .getDataBuffer()).getData(), nThreads);
                reverseEngine.process(((DataBufferByte)aux
                                .getRaster().getDataBuffer()).getData(),
                        src.getWidth(), src.getHeight(), 1, 
                        src.getRaster().getNumBands(), -2,
                        width, ((DataBufferByte)dst.getRaster()
                                .getDataBuffer()).getData(), nThreads);
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
                // getData returns each buffer's backing array, so the arrays wrapped here are the
                // same storage the first pass writes into dst.
                srcA[0]=((DataBufferByte)src.getRaster().getDataBuffer())
                        .getData();
                auxA[0]=((DataBufferByte)aux.getRaster().getDataBuffer())
                        .getData();
                dstA[0]=((DataBufferByte)dst.getRaster().getDataBuffer())
                        .getData();
                // The first pass still takes the image objects. Its output lands in the array
                // already held by dstA, which pass two then reads.
                borderPadder.filterWithWidth(src,width,dst,nThreads);
                // The Object[] overload takes no channel count; the engine sets channels to 1 for
                // it.
                forwardEngine.process(dstA,
                        src.getWidth(), src.getHeight(),
                        1, -2,width,
                        auxA, nThreads);
                reverseEngine.process(auxA,
                        src.getWidth(), src.getHeight(), 1, 
                        -2, width, dstA, nThreads);
                break;
            // 16-bit gray follows the byte-gray path with short arrays and code -3.
            case BufferedImage.TYPE_USHORT_GRAY:
                srcA[0]=((DataBufferUShort)src.getRaster().getDataBuffer())
                        .getData();
                auxA[0]=((DataBufferUShort)aux.getRaster().getDataBuffer())
                        .getData();
                dstA[0]=((DataBufferUShort)dst.getRaster().getDataBuffer())
                        .getData();
                borderPadder.filterWithWidth(src,width,dst,nThreads);
                forwardEngine.process(dstA,
                        src.getWidth(), src.getHeight(),
                        1, -3, width, auxA, nThreads);
                reverseEngine.process(auxA,
                        src.getWidth(), src.getHeight(), 1, 
                        -3, width, dstA,
                        nThreads);
                break;
            // Any other standard image type, such as TYPE_INT_RGB, is rejected.
            default:
                throw new IllegalArgumentException("Image type not supported"
                        + " (yet).");
        }

        // aux is released only after both engine passes return. Each process call blocks until its
        // workers have all signalled, so no worker is still reading or writing aux at this point.
        pool.releaseImage(aux);
        dstA[0]=null;
        auxA[0]=null;
        srcA[0]=null;
    }

    /**
     * Takes the width from the structuring element's order without a range check, so an order of 0
     * makes the next apply call throw.
     */
    public final void applyParams(StructuringElement se)
    {
        width=se.getOrder();
    }

    @Override
    public final void setParameters(Object... params)
    {
        // Exactly one argument is accepted. The cast throws ClassCastException for a non-Integer
        // value, and unboxing a null element throws NullPointerException.
        if (params.length!=1)
        {
            throw new IllegalArgumentException("Exactly 1 parameter required.");
        }

        width=(Integer) params[0];
    }
}
