/*
 * A reusable worker thread that fills a band of destination rows. Each destination row starts as a
 * copy of its source row and is then combined, through ArrayCompare's elementwise max calls, with
 * the source rows up to order above and below it. A neighbour row d rows away is shifted by d
 * pixels, so pixel x of row k lines up with pixel x-d of row k-d and pixel x+d of row k+d. Every
 * shared parameter comes from the owning ThreadedMorphEngine. The thread reports idle and parks on
 * its own lock; the engine calls setRange, then notifies that lock, and the loop repeats.
 */
package app.filter;

import imaging.ArrayCompare;

/** 
 * Maximum filter separated in rows.<br>
 */
final class RowWorker2 extends Thread
{
    /** First row to be processed */
    private int startRow;

    /** Limit row (non-inclusive) */
    private int endRow;

    /** Lock */
    public Object lock = new Object();

    /** Completion flag (never read) */
    private boolean done = false;

    /** Parent processor */
    private ThreadedMorphEngine engine;

    /**
     * The thread is not started here; ThreadedMorphEngine starts it right after construction.
     */
    public RowWorker2(ThreadedMorphEngine engine)
    {
        super();
        this.engine=engine;
    }

    /**
     * Sets the starting row to be processed by the thread.<br>
     * <br>
     * Call it from another thread.<br>
     * 
     * @param startRow
     *            the first row to be processed.
     * @param endRow
     *            the last row (non-inclusive) to be processed.
     */
    public final void setRange(int startRow, int endRow)
    {
        // The engine calls this before notifying lock. run reads startRow and endRow only after it
        // wakes, so a new range must be set before the wake-up.
        this.startRow=startRow;
        this.endRow=endRow;
    }

    @Override
    public final void run()
    {
        // The loop has no exit condition. Each turn is one idle report, one wait and one pass over
        // the current range.
        while (true)
        {
            synchronized (lock)
            {
                try
                {
                    // Signalling while holding lock closes the gap before wait. The engine must
                    // take this same lock to notify, and the lock is released only inside wait, so
                    // a wake-up cannot arrive before the thread waits. The first signal, on start,
                    // counts the new thread as parked; later signals report the previous range as
                    // done.
                    engine.signalWorker();
                    lock.wait();
                }
                catch (InterruptedException e)
                {
                    // An interrupt is only printed. Execution then falls through and processes the
                    // current range as if the thread had been woken.
                    e.printStackTrace();
                }
            }

            // The shared parameters are read once per wake-up. The engine assigns them before
            // notifying any worker.
            int dataType = engine.dataType;
            int offset = engine.offset;
            int length = engine.length;
            int channels = engine.channels;
            // stride is the number of samples in one row: width in pixels times channels. For
            // example, width 5 with one channel gives stride 5.
            int stride = offset*channels;
            
            switch (dataType)
            {
                case Operations.INTEGER:
                    int[] srcInt = (int[]) engine.srcData;
                    int[] dstInt = (int[]) engine.dstData;

                    // Source and destination share one layout, so l1 is the start of row k in both
                    // arrays.
                    int l1=(startRow)*stride;
                    for (int k=startRow; k<endRow; k++)
                    {
                        // Start from the row itself
                        System.arraycopy(srcInt,l1,dstInt,l1,stride); 
                        // Combine with the rows above
                        int l2 = l1-stride;
                        // Row k-d (l2 = l1 - d*stride) is combined into row k shifted right by d
                        // pixels, over stride - d*channels samples, so the first d pixels of row k
                        // take nothing from it. The loop stops after order rows or at the top edge
                        // (l2 < 0). Example with stride 5, one channel, order 2 and k=3: d=1 pairs
                        // src[10..13] with dst[16..19], and d=2 pairs src[5..7] with dst[17..19].
                        for (int r=-1; -engine.order<=r
                                 &&l2>=0; r--, l2=l2-stride)
                        {
                            // dst is both the second input and the output, so row k's result
                            // builds up in place. Only src is read from other rows, so threads
                            // holding different row bands never write the same samples.
                            ArrayCompare.elementwiseMaxInt(srcInt,l2,dstInt,
                                    l1-r*channels,dstInt,
                                    l1-r*channels,
                                    stride+r*channels);
                        }

                        // Combine with the rows below
                        l2=l1+stride;
                        // Row k+d is read from its d-th pixel (l2 + d*channels) and combined into
                        // row k from its first pixel, over stride - d*channels samples, so the
                        // last d pixels of row k take nothing from it. The loop stops after order
                        // rows or at the last row. Continuing the example, d=1 pairs src[21..24]
                        // with dst[15..18].
                        for (int r=1; r<=engine.order
                                 &&k+r<length; r++, l2=l2+stride)
                        {
                            ArrayCompare.elementwiseMaxInt(srcInt,
                                    l2+r*channels,dstInt,l1,
                                    dstInt,l1,
                                    stride-r*channels);
                        }
                        // Moving by one stride keeps l1 at the start of the next row k.
                        l1+=stride;
                    }
                    break;
                // The byte path uses the same offsets with the unsigned-byte variant of the
                // combining call.
                case Operations.BYTE:
                    byte[] srcByte = (byte[]) engine.srcData;
                    byte[] dstByte = (byte[]) engine.dstData;
                    // All switch cases share one scope, so l1, declared in the int case, is
                    // reassigned here rather than redeclared.
                    l1=(startRow)*stride;
                    for (int k=startRow; k<endRow; k++)
                    {
                        // Start from the row itself
                        System.arraycopy(srcByte,l1,dstByte,l1,stride);
                        // Combine with the rows above
                        int l2 = l1-stride;
                        for (int r=-1; -engine.order<=r
                                 &&l2>=0; r--, l2=l2-stride)
                        {
                            ArrayCompare.elementwiseMaxUnsignedByte(srcByte,l2,
                                    dstByte,l1-r*channels,
                                    dstByte,l1-r*channels,
                                    stride+r*channels);
                        }

                        // Combine with the rows below
                        l2=l1+stride;
                        for (int r=1; r<=engine.order
                                 &&k+r<length; r++, l2=l2+stride)
                        {
                            ArrayCompare.elementwiseMaxUnsignedByte(srcByte,
                                    l2+r*channels,dstByte,l1,dstByte,
                                    l1,
                                    stride-r*channels);
                        }
                        l1+=stride;
                    }
                    break;
                // The short path uses the same offsets with the unsigned-short variant.
                case Operations.SHORT:
                    short[] srcShort = (short[]) engine.srcData;
                    short[] dstShort = (short[]) engine.dstData;

                    l1=(startRow)*stride;
                    for (int k=startRow; k<endRow; k++)
                    {
                        // Start from the row itself
                        System.arraycopy(srcShort,l1,dstShort,l1,stride);
                        // Combine with the rows above
                        int l2 = l1-stride;
                        for (int r=-1; -engine.order<=r
                                 &&l2>=0; r--, l2=l2-stride)
                        {
                            ArrayCompare.elementwiseMaxUnsignedShort(srcShort,
                                    l2,dstShort,l1-r*channels,
                                    dstShort,
                                    l1-r*channels,
                                    stride+r*channels);
                        }

                        // Combine with the rows below
                        l2=l1+stride;
                        for (int r=1; r<=engine.order
                                 &&k+r<length; r++, l2=l2+stride)
                        {
                            ArrayCompare.elementwiseMaxUnsignedShort(srcShort,
                                    l2+r*channels,dstShort,l1,
                                    dstShort,l1,
                                    stride-r*channels);
                        }
                        l1+=stride;
                    }
                    break;
                // The float and double paths follow the identical offset scheme with their own
                // array types.
                case Operations.FLOAT:
                    float[] srcFloat = (float[]) engine.srcData;
                    float[] dstFloat = (float[]) engine.dstData;

                    l1=(startRow)*stride;
                    for (int k=startRow; k<endRow; k++)
                    {
                        // Start from the row itself
                        System.arraycopy(srcFloat,l1,dstFloat,l1,stride);
                        // Combine with the rows above
                        int l2 = l1-stride;
                        for (int r=-1; -engine.order<=r
                                 &&l2>=0; r--, l2=l2-stride)
                        {
                            ArrayCompare.elementwiseMaxFloat(srcFloat,l2,
                                    dstFloat,l1-r*channels,
                                    dstFloat,l1-r*channels,
                                    stride+r*channels);
                        }

                        // Combine with the rows below
                        l2=l1+stride;
                        for (int r=1; r<=engine.order
                                 &&k+r<length; r++, l2=l2+stride)
                        {
                            ArrayCompare.elementwiseMaxFloat(srcFloat,l2+r*channels,dstFloat,l1,dstFloat,l1,
                                    stride-r*channels);
                        }
                        l1+=stride;
                    }
                    break;
                case Operations.DOUBLE:
                    double[] srcDouble = (double[]) engine.srcData;
                    double[] dstDouble = (double[]) engine.dstData;

                    l1=(startRow)*stride;
                    for (int k=startRow; k<endRow; k++)
                    {
                        // Start from the row itself
                        System.arraycopy(srcDouble,l1,dstDouble,l1,stride);
                        // Combine with the rows above
                        int l2 = l1-stride;
                        for (int r=-1; -engine.order<=r
                                 &&l2>=0; r--, l2=l2-stride)
                        {
                            ArrayCompare.elementwiseMaxDouble(srcDouble,l2,
                                    dstDouble,l1-r*channels,
                                    dstDouble,l1-r*channels,
                                    stride+r*channels);
                        }

                        // Combine with the rows below
                        l2=l1+stride;
                        for (int r=1; r<=engine.order
                                 &&k+r<length; r++, l2=l2+stride)
                        {
                            ArrayCompare.elementwiseMaxDouble(srcDouble,l2+r*channels,dstDouble,l1,dstDouble,l1,
                                    stride-r*channels);
                        }
                        l1+=stride;
                    }
                    break;
                // An unknown code throws out of run, which ends this worker thread.
                default:
                    throw new IllegalArgumentException("Type not supported "
                            + "(yet).");
            }
        }
    }
}
