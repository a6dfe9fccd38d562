/*
 * Runs a running maximum along every top-left to bottom-right diagonal of each channel, as one of
 * the worker threads driven by ThreadedMorphEngine, over a band of diagonals chosen by setRange.
 * setRange must run for the current data type before a pass, since it sizes that type's three
 * scratch arrays and drops the others. run loops forever: it reports to the parent through
 * signalWorker, waits on lock, then reads type, dimensions, order and channel arrays from the
 * parent. Each selected diagonal is gathered into a buffer, filtered by the matching maxFilterLeft
 * and scattered back to the same positions in the destination. maxFilterLeft runs a forward pass
 * into the second scratch buffer, stored reversed, then a pass over that buffer written reversed
 * back, so one pass looks left and the other right.
 */
package app.filter;

/**
 * Every instance owns its buffers, so several workers can run at once; only the parent's channel
 * arrays are shared.
 */
final class MaxFilterWorker extends Thread {

    /**
     * Half-open range [start_row, end_row) of diagonal indices k as counted in run, not image
     * rows.
     */
    private int start_row, end_row;

    /**
     * intBuf receives a gathered diagonal, intBuf2 is the first-pass scratch of maxFilterLeft and
     * intBufOut its result; the short type also uses these int buffers.
     */
    private int[] intBuf = null, intBuf2 = null;
    private int[] intBufOut = null;

    private float[] floatBuf = null, floatBuf2 = null;
    private float[] floatBufOut = null;

    private double[] doubleBuf = null, doubleBuf2 = null;
    private double[] doubleBufOut = null;

    /**
     * run blocks in wait() on this object after each pass, so a new pass starts only once
     * something wakes it on this monitor.
     */
    public Object lock = new Object();
    private boolean finished = false;

    private ThreadedMorphEngine parent_context;

    public MaxFilterWorker(ThreadedMorphEngine parent_context) {

        this.parent_context = parent_context;
    }

    public final void setRange(int start_row, int end_row) {

        this.start_row = start_row;
        this.end_row = end_row;

        // A diagonal never holds more than min(width, height) pixels, so the larger dimension
        // suffices; width 4 and height 3 give buffers of 4 and diagonals of at most 3.
        final int mem = Math.max(parent_context.offset, parent_context.length);

        switch (parent_context.dataType) {

            case Operations.INTEGER: // int
            case Operations.SHORT: // short

                // Dropping the other types' buffers lets them be collected when the data type
                // changes.
                doubleBuf = doubleBuf2 = doubleBufOut = null;
                floatBuf = floatBuf2 = floatBufOut = null;

                // The three arrays are always reallocated together, so checking intBuf2 alone
                // detects a size change; an unchanged size keeps the old arrays across passes.
                if (intBuf2 == null || intBuf2.length != mem) {

                    intBuf2 = null;
                    intBuf2 = new int[mem];
                    intBuf = new int[mem];
                    intBufOut = new int[mem];
                }

                break;

            case Operations.FLOAT: // float

                doubleBuf = doubleBuf2 = doubleBufOut = null;
                intBuf = intBuf2 = intBufOut = null;

                if (floatBuf2 == null || floatBuf2.length != mem) {

                    floatBuf2 = null;
                    floatBuf2 = new float[mem];
                    floatBuf = new float[mem];
                    floatBufOut = new float[mem];
                }

                break;

            case Operations.DOUBLE: // double

                intBuf = intBuf2 = intBufOut = null;
                floatBuf = floatBuf2 = floatBufOut = null;

                if (doubleBuf2 == null || doubleBuf2.length != mem) {

                    doubleBuf2 = null;
                    doubleBuf2 = new double[mem];
                    doubleBuf = new double[mem];
                    doubleBufOut = new double[mem];
                }

                break;


            default:

                // This worker handles int, short, float and double only; byte data is refused here
                // as in run.
                throw new IllegalArgumentException("Type not supported (yet).");
        }
    }

    @Override
    public final void run() {

        while (true) {

            // Wait
            synchronized (lock) {
                try {
                    // Signalling while holding lock means a notify on lock after that signal can
                    // only take the monitor once wait() has released it, so the wake-up cannot
                    // slip in before the wait.
                    parent_context.signalWorker();
                    lock.wait();
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag and returning ends the thread; apart from an
                    // exception this is the only way out of the endless loop.
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            // Process
            final int type = parent_context.dataType;
            // offset serves as row width and length as row count, so pixel (r, c) of a channel
            // sits at r * width + c.
            final int width = parent_context.offset;
            final int height = parent_context.length;
            final int depth = parent_context.channels;

            switch (type) {

                case Operations.INTEGER: // int

                    for (int d = 0; d < depth; d++) {

                        // Retrieve channel arrays
                        int[] src_data = (int[]) parent_context.srcArrays[d];
                        int[] dst_data = (int[]) parent_context.dstArrays[d];

                        // Running index over all diagonals, compared with the row range
                        int k = 0;

                        //
                        // 1.) Diagonals starting in the first column, from the bottom up
                        //

                        for (int row = height - 1, dofs = row * width; row >= 0; row--, dofs -= width, k++) {

                            // k numbers diagonals in visiting order: first the height diagonals
                            // starting in column 0, bottom row upward, then width - 1 starting in
                            // row 0 at columns 1 onward. For width 4 and height 3, k 0..2 start at
                            // rows 2, 1, 0 and k 3..5 at columns 1, 2, 3. Each pixel lies on
                            // exactly one diagonal, so workers with disjoint k ranges write
                            // disjoint destination pixels.
                            if (start_row <= k && k < end_row) {

                                int n = 0;

                                // Adding width + 1 moves one row down and one column right; the
                                // loop stops at the last column or row, so n = min(width, height -
                                // row), e.g. 1, 2, 3 for rows 2, 1, 0 of a 4 x 3 image.
                                for (int l = 0, r = row, ofs = dofs; l < width && r < height; l++, r++, ofs += width + 1) {
                                    intBuf[n++] = src_data[ofs];
                                }

                                // Only the first n buffer entries are read; order serves as the
                                // radius.
                                maxFilterLeft(intBuf, parent_context.order, intBufOut, n);

                                // Values return to the same diagonal positions they were read
                                // from, so only pixels of selected diagonals change in dst_data.
                                for (int l = 0, ofs = dofs; l < n; l++, ofs += width + 1) {
                                    dst_data[ofs] = intBufOut[l];
                                }
                            }
                        }

                        //
                        // 2.) Diagonals starting in the first row
                        //

                        for (int col = 1; col < width; col++, k++) {

                            if (start_row <= k && k < end_row) {

                                int n = 0;

                                // Starting in row 0 at column col gives min(width - col, height)
                                // values; the column-0 diagonal was already done by the bottom-up
                                // loop at row 0, which is why col starts at 1.
                                for (int c = col, r = 0, ofs = col; c < width && r < height; c++, r++, ofs += width + 1) {
                                    intBuf[n++] = src_data[ofs];
                                }

                                maxFilterLeft(intBuf, parent_context.order, intBufOut, n);

                                for (int l = 0, ofs = col; l < n; l++, ofs += width + 1) {
                                    dst_data[ofs] = intBufOut[l];
                                }
                            }
                        }
                    }

                    break;

                case Operations.SHORT: // short

                    for (int d = 0; d < depth; d++) {

                        // Retrieve channel arrays
                        short[] src_data = (short[]) parent_context.srcArrays[d];
                        short[] dst_data = (short[]) parent_context.dstArrays[d];

                        // Running index over all diagonals, compared with the row range
                        int k = 0;

                        //
                        // 1.) Diagonals starting in the first column, from the bottom up
                        //

                        for (int row = height - 1, dofs = row * width; row >= 0; row--, dofs -= width, k++) {

                            if (start_row <= k && k < end_row) {

                                int n = 0;

                                for (int l = 0, r = row, ofs = dofs; l < width && r < height; l++, r++, ofs += width + 1) {
                                    // Masking with 0xFFFF reads each short as unsigned 0..65535,
                                    // so the bits of -1 compare as 65535, above every other value;
                                    // the cast back to short on write restores the original bit
                                    // pattern.
                                    intBuf[n++] = (src_data[ofs] & 0xFFFF);
                                }

                                maxFilterLeft(intBuf, parent_context.order, intBufOut, n);

                                for (int l = 0, ofs = dofs; l < n; l++, ofs += width + 1) {
                                    dst_data[ofs] = (short) intBufOut[l];
                                }
                            }
                        }

                        //
                        // 2.) Diagonals starting in the first row
                        //

                        for (int col = 1; col < width; col++, k++) {

                            if (start_row <= k && k < end_row) {

                                int n = 0;

                                for (int c = col, r = 0, ofs = col; c < width && r < height; c++, r++, ofs += width + 1) {
                                    intBuf[n++] = (src_data[ofs] & 0xFFFF);
                                }

                                maxFilterLeft(intBuf, parent_context.order, intBufOut, n);

                                for (int l = 0, ofs = col; l < n; l++, ofs += width + 1) {
                                    dst_data[ofs] = (short) intBufOut[l];
                                }
                            }
                        }
                    }

                    break;

                case Operations.FLOAT: // float

                    for (int d = 0; d < depth; d++) {

                        // Retrieve channel arrays
                        float[] src_data = (float[]) parent_context.srcArrays[d];
                        float[] dst_data = (float[]) parent_context.dstArrays[d];

                        // Running index over all diagonals, compared with the row range
                        int k = 0;

                        //
                        // 1.) Diagonals starting in the first column, from the bottom up
                        //

                        for (int row = height - 1, dofs = row * width; row >= 0; row--, dofs -= width, k++) {

                            if (start_row <= k && k < end_row) {

                                int n = 0;

                                for (int l = 0, r = row, ofs = dofs; l < width && r < height; l++, r++, ofs += width + 1) {
                                    floatBuf[n++] = src_data[ofs];
                                }

                                // floatBuf2, used inside this call, exists only if setRange last
                                // ran for the float type.
                                maxFilterLeft(floatBuf, parent_context.order, floatBufOut, n);

                                for (int l = 0, ofs = dofs; l < n; l++, ofs += width + 1) {
                                    dst_data[ofs] = floatBufOut[l];
                                }
                            }
                        }

                        //
                        // 2.) Diagonals starting in the first row
                        //

                        for (int col = 1; col < width; col++, k++) {

                            if (start_row <= k && k < end_row) {

                                int n = 0;

                                for (int c = col, r = 0, ofs = col; c < width && r < height; c++, r++, ofs += width + 1) {
                                    floatBuf[n++] = src_data[ofs];
                                }

                                maxFilterLeft(floatBuf, parent_context.order, floatBufOut, n);

                                for (int l = 0, ofs = col; l < n; l++, ofs += width + 1) {
                                    dst_data[ofs] = floatBufOut[l];
                                }
                            }
                        }
                    }

                    break;

                case Operations.DOUBLE: // double

                    for (int d = 0; d < depth; d++) {

                        // Retrieve channel arrays
                        double[] src_data = (double[]) parent_context.srcArrays[d];
                        double[] dst_data = (double[]) parent_context.dstArrays[d];

                        // Running index over all diagonals, compared with the row range
                        int k = 0;

                        //
                        // 1.) Diagonals starting in the first column, from the bottom up
                        //

                        for (int row = height - 1, dofs = row * width; row >= 0; row--, dofs -= width, k++) {

                            if (start_row <= k && k < end_row) {

                                int n = 0;

                                for (int l = 0, r = row, ofs = dofs; l < width && r < height; l++, r++, ofs += width + 1) {
                                    doubleBuf[n++] = src_data[ofs];
                                }

                                // doubleBuf2, used inside this call, exists only if setRange last
                                // ran for the double type.
                                maxFilterLeft(doubleBuf, parent_context.order, doubleBufOut, n);

                                for (int l = 0, ofs = dofs; l < n; l++, ofs += width + 1) {
                                    dst_data[ofs] = doubleBufOut[l];
                                }
                            }
                        }

                        //
                        // 2.) Diagonals starting in the first row
                        //

                        for (int col = 1; col < width; col++, k++) {

                            if (start_row <= k && k < end_row) {

                                int n = 0;

                                for (int c = col, r = 0, ofs = col; c < width && r < height; c++, r++, ofs += width + 1) {
                                    doubleBuf[n++] = src_data[ofs];
                                }

                                maxFilterLeft(doubleBuf, parent_context.order, doubleBufOut, n);

                                for (int l = 0, ofs = col; l < n; l++, ofs += width + 1) {
                                    dst_data[ofs] = doubleBufOut[l];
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

    /*
    Two-pass running maximum over the first n values of src_data,
    written to dst_data. intBuf2 holds the result of the first pass.
    */
    private void maxFilterLeft(int[] src_data, int radius, int[] dst_data, int n) {
        // Radius
        final int diameter = radius;

        // Last index
        final int size = n - 1;
        // Positions above this threshold, the last radius ones, take the end-of-data branches; for
        // n = 4 and radius 1, size is 3 and the threshold 2, so only sofs 3 does. n = 0 leaves
        // both loops empty and writes nothing.
        final int size_minus_diameter = size - diameter;

        // Local vars
        int nextLocalMax = Integer.MIN_VALUE;
        // Starting at Integer.MIN_VALUE makes the first held-value test fail, so the first step
        // always takes the current value.
        int tempLocalMax = Integer.MIN_VALUE;
        int dist = 0;
        int next = Integer.MIN_VALUE;

        // First pass, stored reversed in intBuf2
        for (int sofs = 0; sofs < n; sofs++) {

            // local vars
            final int ntemp = nextLocalMax;        // copy
            final int ntemp2 = tempLocalMax;    // copy
            next = src_data[sofs];

            // Update nextLocalMax
            if (sofs > size_minus_diameter) {

                // nextLocalMax tracks the largest value seen among the last radius positions;
                // earlier it stays at the start value.
                if (ntemp < next)
                    nextLocalMax = next;
                else
                    nextLocalMax = ntemp;
            } else {
                nextLocalMax = Integer.MIN_VALUE;
            }

            // A held maximum is kept while it beats the new value and has been carried fewer than
            // radius steps, with dist counting the carries; otherwise it restarts at the new value
            // and dist returns to 0.
            if (ntemp2 > next && dist < diameter) {
                tempLocalMax = ntemp2;
                dist++;
            } else {
                // At the tail, a held value that has run out of steps is replaced by nextLocalMax
                // instead of the current value.
                if (sofs > size_minus_diameter && dist >= diameter)
                    tempLocalMax = nextLocalMax;
                else
                    tempLocalMax = next;

                nextLocalMax = Integer.MIN_VALUE;
                dist = 0;
            }

            // Each output is the held value combined with the value radius places back, stored at
            // size - sofs so intBuf2 ends up reversed. Traced with radius 1 and src 1,5,2,3:
            // outputs in sofs order are 1,5,5,3, each the larger of a value and its left
            // neighbour, stored as 3,5,5,1.
            if ((sofs - diameter) < 0)
                intBuf2[size - sofs] = tempLocalMax;
            else
                intBuf2[size - sofs] = Math.max(tempLocalMax, src_data[sofs - diameter]);
        }

        // Local vars
        nextLocalMax = Integer.MIN_VALUE;
        tempLocalMax = Integer.MIN_VALUE;
        dist = 0;
        next = Integer.MIN_VALUE;

        // Second pass, reversed back into dst_data
        for (int sofs = 0; sofs < n; sofs++) {

            // local vars
            final int ntemp = nextLocalMax;        // copy
            final int ntemp2 = tempLocalMax;    // copy
            final int last = next;
            // This pass walks the reversed buffer forward, so its left side is the original right
            // side; last keeps the previous value for the rise test.
            next = intBuf2[sofs];

            // Update nextLocalMax
            if (sofs == 0) {

                nextLocalMax = next;
            } else {
                // nextLocalMax changes only when the value rises above both the previous value and
                // the current nextLocalMax.
                if (next > last && ntemp < next)
                    nextLocalMax = next;
                else
                    nextLocalMax = ntemp;
            }

            if (ntemp2 > next && dist < diameter) {
                tempLocalMax = ntemp2;
                dist++;
            } else {
                // Unlike the first pass, a carried value that has used up its steps is swapped for
                // nextLocalMax at any position, not only near the end.
                if (dist >= diameter)
                    tempLocalMax = nextLocalMax;
                else
                    tempLocalMax = next;

                nextLocalMax = Integer.MIN_VALUE;
                dist = 0;
            }

            // Writing at size - sofs undoes the reversal. Continuing the trace, this pass reads
            // 3,5,5,1 and writes dst 5,5,5,3, so src 1,5,2,3 becomes for each index the largest
            // source value at most one step away.
            if (sofs < diameter)
                dst_data[size - sofs] = tempLocalMax;
            else
                dst_data[size - sofs] = Math.max(tempLocalMax, intBuf2[sofs - diameter]);
        }
    }

    /**
     * Same steps as the int version, with -Float.MAX_VALUE as the start value and floatBuf2 as
     * scratch, so setRange must have run for the float type.
     */
    private void maxFilterLeft(float[] src_data, int radius, float[] dst_data, int n) {
        // Radius
        final int diameter = radius;

        // Last index
        final int size = n - 1;
        final int size_minus_diameter = size - diameter;

        // Local vars
        float nextLocalMax = -Float.MAX_VALUE;
        float tempLocalMax = -Float.MAX_VALUE;
        int dist = 0;
        float next = -Float.MAX_VALUE;

        // First pass, stored reversed in floatBuf2
        for (int sofs = 0; sofs < n; sofs++) {

            // local vars
            final float ntemp = nextLocalMax;        // copy
            final float ntemp2 = tempLocalMax;    // copy
            next = src_data[sofs];

            // Update nextLocalMax
            if (sofs > size_minus_diameter) {

                if (ntemp < next)
                    nextLocalMax = next;
                else
                    nextLocalMax = ntemp;
            } else {
                nextLocalMax = -Float.MAX_VALUE;
            }

            if (ntemp2 > next && dist < diameter) {
                tempLocalMax = ntemp2;
                dist++;
            } else {
                if (sofs > size_minus_diameter && dist >= diameter)
                    tempLocalMax = nextLocalMax;
                else
                    tempLocalMax = next;

                nextLocalMax = -Float.MAX_VALUE;
                dist = 0;
            }

            // As in the int version, floatBuf2 must hold at least n values; setRange sizes it to
            // the larger image dimension, which covers any diagonal.
            if ((sofs - diameter) < 0)
                floatBuf2[size - sofs] = tempLocalMax;
            else
                floatBuf2[size - sofs] = Math.max(tempLocalMax, src_data[sofs - diameter]);
        }

        // Local vars
        nextLocalMax = -Float.MAX_VALUE;
        tempLocalMax = -Float.MAX_VALUE;
        dist = 0;
        next = -Float.MAX_VALUE;

        // Second pass, reversed back into dst_data
        for (int sofs = 0; sofs < n; sofs++) {

            // local vars
            final float ntemp = nextLocalMax;        // copy
            final float ntemp2 = tempLocalMax;    // copy
            final float last = next;
            next = floatBuf2[sofs];

            // Update nextLocalMax
            if (sofs == 0) {

                nextLocalMax = next;
            } else {
                if (next > last && ntemp < next)
                    nextLocalMax = next;
                else
                    nextLocalMax = ntemp;
            }

            if (ntemp2 > next && dist < diameter) {
                tempLocalMax = ntemp2;
                dist++;
            } else {
                if (dist >= diameter)
                    tempLocalMax = nextLocalMax;
                else
                    tempLocalMax = next;

                nextLocalMax = -Float.MAX_VALUE;
                dist = 0;
            }

            // Writing at size - sofs restores the original order in dst_data, as in the int
            // version.
            if (sofs < diameter)
                dst_data[size - sofs] = tempLocalMax;
            else
                dst_data[size - sofs] = Math.max(tempLocalMax, floatBuf2[sofs - diameter]);
        }
    }

    /**
     * Same steps as the int version, with -Double.MAX_VALUE as the start value and doubleBuf2 as
     * scratch, so setRange must have run for the double type.
     */
    private void maxFilterLeft(double[] src_data, int radius, double[] dst_data, int n) {
        // Radius
        final int diameter = radius;

        // Last index
        final int size = n - 1;
        final int size_minus_diameter = size - diameter;

        // Local vars
        double nextLocalMax = -Double.MAX_VALUE;
        double tempLocalMax = -Double.MAX_VALUE;
        int dist = 0;
        double next = -Double.MAX_VALUE;

        // First pass, stored reversed in doubleBuf2
        for (int sofs = 0; sofs < n; sofs++) {

            // local vars
            final double ntemp = nextLocalMax;        // copy
            final double ntemp2 = tempLocalMax;    // copy
            next = src_data[sofs];

            // Update nextLocalMax
            if (sofs > size_minus_diameter) {

                if (ntemp < next)
                    nextLocalMax = next;
                else
                    nextLocalMax = ntemp;
            } else {
                nextLocalMax = -Double.MAX_VALUE;
            }

            if (ntemp2 > next && dist < diameter) {
                tempLocalMax = ntemp2;
                dist++;
            } else {
                if (sofs > size_minus_diameter && dist >= diameter)
                    tempLocalMax = nextLocalMax;
                else
                    tempLocalMax = next;

                nextLocalMax = -Double.MAX_VALUE;
                dist = 0;
            }

            // doubleBuf2 gets the reversed first-pass result and must hold at least n values,
            // which the setRange sizing covers.
            if ((sofs - diameter) < 0)
                doubleBuf2[size - sofs] = tempLocalMax;
            else
                doubleBuf2[size - sofs] = Math.max(tempLocalMax, src_data[sofs - diameter]);
        }

        // Local vars
        nextLocalMax = -Double.MAX_VALUE;
        tempLocalMax = -Double.MAX_VALUE;
        dist = 0;
        next = -Double.MAX_VALUE;

        // Second pass, reversed back into dst_data
        for (int sofs = 0; sofs < n; sofs++) {

            // local vars
            final double ntemp = nextLocalMax;        // copy
            final double ntemp2 = tempLocalMax;    // copy
            final double last = next;
            next = doubleBuf2[sofs];

            // Update nextLocalMax
            if (sofs == 0) {

                nextLocalMax = next;
            } else {
                if (next > last && ntemp < next)
                    nextLocalMax = next;
                else
                    nextLocalMax = ntemp;
            }

            if (ntemp2 > next && dist < diameter) {
                tempLocalMax = ntemp2;
                dist++;
            } else {
                if (dist >= diameter)
                    tempLocalMax = nextLocalMax;
                else
                    tempLocalMax = next;

                nextLocalMax = -Double.MAX_VALUE;
                dist = 0;
            }

            // Indices below the radius have no value radius places back, so they take the held
            // value alone.
            if (sofs < diameter)
                dst_data[size - sofs] = tempLocalMax;
            else
                dst_data[size - sofs] = Math.max(tempLocalMax, doubleBuf2[sofs - diameter]);
        }
    }
}
