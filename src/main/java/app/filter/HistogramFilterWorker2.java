package app.filter;

import java.util.Arrays;

/**
 * Worker thread applying a column-wise maximum filter to a range of rows of
 * byte data (type code -2), using a column buffer and a histogram of the
 * values inside the sliding window.
 */
final class HistogramFilterWorker2 extends Thread {

    /**
     * The first row to process.
     */
    private int rowStart;
    /**
     * The row after the last row to process.
     */
    private int rowEnd;
    /**
     * The histogram.
     */
    private int[] histogram = null;
    /**
     * The column buffer.
     */
    private int[] window = null;
    /**
     * The object to use for locking.
     */
    public Object lock = new Object();
    /**
     * Ready flag.
     */
    private boolean ready = false;
    /**
     * A reference to the calling filter.
     */
    private ParallelMorphFilter2 params;

    /**
     * Ctor. Creates a new instance, using the specified filter to get its
     * parameters from.
     *
     * @param parallelFilter the calling filter for parameters.
     */
    public HistogramFilterWorker2(ParallelMorphFilter2 parallelFilter) {
        super();
        this.params = parallelFilter;
    }

    /**
     * Sets the range to work on.
     *
     * @param rowStart the start row.
     * @param rowEnd the end row (exclusive).
     */
    public final void setRange(int rowStart, int rowEnd) {
        this.rowStart = rowStart;
        this.rowEnd = rowEnd;
        switch (params.typeCode) {
            case Operations.BYTE:
                // 256 bins cover every byte value after masking with 0xff.
                if (histogram == null) {
                    histogram = new int[256];
                }
                if (window == null || window.length != params.height) {
                    window = null;
                    window = new int[params.height];
                }

                // Every task starts from an empty histogram, and run returns it to zero after each
                // column.
                Arrays.fill(histogram, 0);

                break;
            default:
                throw new IllegalArgumentException("Type not supported (yet).");
        }
    }

    /**
     * Entry point of this worker. Signals the calling filter, waits for a task
     * and then filters the assigned rows.
     */
    @Override
    public final void run() {
        //wait for new filter task...
        while (true) {
            //waiting for a range..
            synchronized (lock) {
                try {
                    //we are ready
                    params.signalWorkerDone();
                    // Waiting while holding lock means a notify on lock cannot come before this
                    // wait starts. An interrupt only prints the trace and the filtering still
                    // runs.
                    lock.wait();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            //read only copies of the current task - no synch overhead here.
            final int typeCode = params.typeCode;
            final int width = params.width;
            final int height = params.height;
            final int stride = params.rowStride;
            final int bands = params.bands;

            //switch on the type and filter...
            switch (typeCode) {
                case Operations.BYTE:
                    for (int b = 0; b < bands; b++) {
                        byte[] src = (byte[]) params.inputs[b];
                        byte[] dst = (byte[]) params.outputs[b];
                        int old, p;
                        for (int y = rowStart; y < rowEnd; y++) {
                            for (int x = 0; x < width; x++) {
                                // Results are written from here downward in steps of stride, one
                                // per sample.
                                int next = x + y * width;
                                //fill in the VERTICAL buffer
                                int start = 0;
                                for (int k = next; start < height; start++, k += stride) {
                                    // Masking turns the signed byte into its bin index, 0..255.
                                    window[start] = (int) src[k] & 0xff;
                                }
                                // old tracks the window maximum; 0 is the lowest byte value.
                                old = start = 0; //reset old
                                /*
                                 * APPLY THE WINDOW AND THE HISTOGRAM
                                 */
                                //first pass: fill histogram for first orders
                                for (int idx = 0; idx < params.order; idx++) {
                                    p = window[idx];

                                    //add to histogram
                                    histogram[p]++;

                                    //update the maximum
                                    if (p > old) {
                                        old = p;
                                    }
                                }

                                //first lines: only values enter the window
                                for (int idx = 0; idx < params.order; idx++) {
                                    // While the window is clipped at the top, output k covers
                                    // samples 0 through k + order, so values only enter.
                                    p = window[idx + params.order];
                                    //add
                                    histogram[p]++;

                                    //update the maximum
                                    if (p > old) {
                                        old = p;
                                    }

                                    //we could just set the maximum
                                    dst[next] = (byte) old;
                                    next += stride;
                                }
                                // Output at start covers samples start - order through start +
                                // order. With order 2 and height 10: outputs 0 and 1 come from the
                                // loop above, 2..7 from this loop and 8..9 from the tail.
                                start = params.order;
                                //values enter and leave the window
                                for (int stopper = height - params.order;
                                        start < stopper; start++) {
                                    p = window[start + params.order]; //get the new point

                                    //add again
                                    histogram[p]++;

                                    //update the maximum
                                    if (p > old) {
                                        old = p;
                                    }

                                    //we could just set the maximum
                                    dst[next] = (byte) old;

                                    //remove now the item leaving the window
                                    histogram[window[start - params.order]]--;

                                    // This search needs order of at least 1. At least 2 * order
                                    // samples then stay counted after the removal, so the loop
                                    // stops at a used bin before bin 0.
                                    if (histogram[old] == 0) {
                                        //the old maximum left the window,
                                        //fetch the next lower used histogram bin
                                        do {
                                            --old;
                                        } while (histogram[old] == 0);
                                    }

                                    next += stride;
                                }

                                //last few lines: only values leave the window
                                while (start < height) {
                                    dst[next] = (byte) old;    //we could just set the maximum

                                    //remove now the item leaving the window
                                    histogram[window[start - params.order]]--;

                                    // After each tail removal, the order bottom samples are still
                                    // counted. The reset loop below removes exactly those, leaving
                                    // every bin at zero for the next column.
                                    if (histogram[old] == 0) {
                                        //we loop if we find zeros...
                                        while (histogram[--old] == 0);
                                    }
                                    //go on.
                                    next += stride;
                                    start++;
                                }
                                //reset histogram
                                for (int u = height - params.order; u < height;) {
                                    //remove again (reset window)
                                    histogram[window[u++]]--;
                                }
                            }
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Type not supported (yet).");
            }
        }
    }
}
