/*
 * Computes a vertical running minimum for each column in rangeStart..rangeEnd of every slice and
 * channel of params' short, int, float or double planes, using two passes per column. The first
 * pass reads the column from top to bottom and stores intermediate minima in a per-thread buffer
 * in reversed row order. The second pass walks that buffer from the image bottom upward and writes
 * each result back to its original row. setRange must run before a pass to choose and size the
 * buffer for params.dataType. run waits on lock and reports readiness through
 * params.workerFinished before each wait.
 */
package app.filter;

/**
 * Running window minimum implementation.
 *
 */
final class VanHerkThread extends Thread {

    /**
     * First column index processed, inclusive; rangeEnd is exclusive.
     */
    private int rangeStart;
    private int rangeEnd;
    /**
     * Buffer for SHORT and INTEGER planes. setRange keeps only the buffer that matches the data
     * type and sets the other two to null.
     */
    private int[] intBuffer = null;
    private float[] floatBuffer = null;
    private double[] doubleBuffer = null;
    public Object lock = new Object();
    private boolean running = false;
    /**
     * Shared parameters; run reads them again at the start of each pass.
     */
    private MorphEngine params;

    /**
     * Constructor
     *
     * @param parms algorithm parameters
     */
    public VanHerkThread(MorphEngine parms) {
        super();
        this.params = parms;
    }

    /**
     * Set algorithm range
     *
     * @param start range start
     * @param end range end
     */
    public final void setRange(int start, int end) {
        rangeStart = start;
        rangeEnd = end;

        // The buffer depends on dataType and height, so both must already hold the next pass's
        // values. A buffer is reused when its length equals height and is replaced otherwise.
        switch (params.dataType) {
            case Operations.INTEGER: // int
            // Unsigned short values fit in an int after masking, so they share the int buffer.
            case Operations.SHORT: { // unsigned short
                floatBuffer = null;
                doubleBuffer = null;
                if (intBuffer == null || intBuffer.length != params.height) {
                    intBuffer = null;
                    intBuffer = new int[params.height];
                }
                break;
            }
            case Operations.FLOAT: { // float
                intBuffer = null;
                doubleBuffer = null;
                if (floatBuffer == null || floatBuffer.length != params.height) {
                    floatBuffer = null;
                    floatBuffer = new float[params.height];
                }
                break;
            }
            case Operations.DOUBLE: { // double
                intBuffer = null;
                floatBuffer = null;
                if (doubleBuffer == null || doubleBuffer.length != params.height) {
                    doubleBuffer = null;
                    doubleBuffer = new double[params.height];
                }
                break;
            }
            // Unsupported types fail here, in the caller's thread, before any pass starts.
            default: {
                throw new IllegalArgumentException("Type not supported (yet).");
            }
        }
    }

    @Override
    public final void run() {
        while (true) {
            // This thread holds lock from workerFinished until wait releases it, so a notify sent
            // under lock cannot slip in before the wait.
            synchronized (lock) {
                try {
                    params.workerFinished();
                    lock.wait();
                } catch (InterruptedException e) {
                    // An interrupt restores the flag and ends the thread instead of starting
                    // another pass.
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            int datatype = params.dataType;
            int imageWidth = params.width;
            int imageHeight = params.height;
            int imageStep = params.step;
            int pixelCount = params.pixelCount;
            int idx, pIdx, h, v, k;
            int channels = params.channelCount;
            int unread;
            // Last row that lies more than params.order rows above the bottom, so rows v > end are
            // the final order rows; with height 10 and order 3, end is 6 and rows 7..9 qualify.
            int end = imageHeight - params.order - 1;

            switch (datatype) {
                case Operations.SHORT: { // unsigned short
                    // 0xffff is the largest unsigned short value, used as the neutral start for
                    // every minimum.
                    final int mapVal = 0xffff;
                    int tmp, tmpNew, fifo;
                    for (int ch = 0; ch < channels; ch++) {
                        short[] source = (short[]) params.sourcePlanes[ch];
                        short[] dest = (short[]) params.destPlanes[ch];
                        for (int c = 0; c < imageStep; c++) {
                            // idx is row 0 of column h in slice c; the rows of that column follow
                            // at steps of imageWidth.
                            idx = c * pixelCount + rangeStart;
                            for (h = rangeStart; h < rangeEnd; h++, idx++) {

                                // Pre-process
                                tmp = mapVal;
                                // In this pass tmpNew gathers a minimum only over rows past end,
                                // and it is reset to mapVal whenever fifo is replaced.
                                tmpNew = mapVal;
                                fifo = mapVal;
                                // unread counts how many consecutive larger values fifo has
                                // outlasted; it limits how long an older minimum survives.
                                unread = 0;
                                for (v = 0; v < imageHeight; v++) {
                                    tmp = tmpNew;
                                    pIdx = idx + v * imageWidth;
                                    // The mask reads the short as unsigned, 0..65535.
                                    int value = (int) source[pIdx] & mapVal;
                                    if (v > end) {
                                        tmpNew = Math.min(tmp, value);
                                    } else {
                                        tmpNew = mapVal;
                                    }
                                    // fifo keeps a smaller earlier value through at most
                                    // params.order larger ones. With order 2, values 5,7,8,9 and
                                    // end at least 3, fifo stays 5 while unread goes to 1 and then
                                    // 2. At 9, unread has reached 2, so fifo becomes 9 and unread
                                    // returns to 0.
                                    if (fifo < value && unread < params.order) {
                                        fifo = fifo;
                                        unread += 1;
                                    } else {
                                        // In the final order rows, an expired fifo takes tmpNew,
                                        // the minimum gathered there, instead of only the current
                                        // value.
                                        if (v > end && unread >= params.order) {
                                            fifo = tmpNew;
                                        } else {
                                            fifo = value;
                                        }
                                        tmpNew = mapVal;
                                        unread = 0;
                                    }
                                    // The first order rows have no row order above them, so fifo
                                    // is stored alone.
                                    if (v - params.order < 0) {
                                        intBuffer[imageHeight - v - 1] = fifo;
                                    } else {
                                        // Each entry also takes the row params.order above; in the
                                        // trace above, row 3 stores min(9, 7) = 7. Buffer index
                                        // height-v-1 holds row v, so entry 0 holds the bottom row.
                                        intBuffer[imageHeight - v - 1] = Math.min(fifo, (int) source[pIdx - imageWidth * params.order] & mapVal);
                                    }
                                }

                                // Sliding window min
                                tmp = mapVal;
                                // The second pass restarts all state from mapVal, so nothing from
                                // the first pass carries over except the buffer.
                                tmpNew = mapVal;
                                fifo = mapVal;
                                unread = 0;
                                int value = mapVal;
                                for (k = 0; k < imageHeight; k++) {
                                    tmp = tmpNew;
                                    int prevValue = value;
                                    // k counts rows upward from the bottom of the image, because
                                    // the buffer was filled in reverse.
                                    value = intBuffer[k];
                                    if (k == 0) { // new min window
                                        tmpNew = value;
                                    } else if (value < prevValue && tmpNew > value) {// new minimum found
                                        tmpNew = value;
                                    } else {
                                        tmpNew = tmp; // may be old or new min value
                                    }
                                    if (fifo < value && unread < params.order) {
                                        fifo = fifo;
                                        unread += 1;
                                    } else {
                                        // Unlike the first pass, an expired fifo here always takes
                                        // tmpNew, whatever the row.
                                        if (unread >= params.order) {
                                            fifo = tmpNew;
                                        } else {
                                            fifo = value;
                                        }
                                        tmpNew = mapVal;
                                        unread = 0;
                                    }

                                    if (k < params.order) {
                                        // Index height-k-1 undoes the reversal, so dest row r
                                        // receives the result computed from buffer entry
                                        // height-r-1.
                                        dest[idx + (imageHeight - k - 1) * imageWidth] = (short) fifo;
                                    } else {
                                        // Buffer entry k-order lies params.order rows further down
                                        // the image, so it joins the minimum for this row.
                                        dest[idx + (imageHeight - k - 1) * imageWidth] = (short) Math.min(fifo, intBuffer[k - params.order]);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
                case Operations.INTEGER: { // int
                    // Integer.MAX_VALUE is the neutral start; int values are compared directly,
                    // without a mask.
                    final int mapVal = Integer.MAX_VALUE;
                    int tmp, tmpNew, fifo;
                    for (int ch = 0; ch < channels; ch++) {
                        int[] source = (int[]) params.sourcePlanes[ch];
                        int[] dest = (int[]) params.destPlanes[ch];
                        for (int c = 0; c < imageStep; c++) {
                            idx = c * pixelCount + rangeStart;
                            for (h = rangeStart; h < rangeEnd; h++, idx++) {

                                // Pre-process
                                tmp = mapVal;
                                tmpNew = mapVal;
                                fifo = mapVal;
                                unread = 0;
                                for (v = 0; v < imageHeight; v++) {
                                    tmp = tmpNew;
                                    pIdx = idx + v * imageWidth;
                                    int value = source[pIdx];
                                    if (v > end) {
                                        tmpNew = Math.min(tmp, value);
                                    } else {
                                        tmpNew = mapVal;
                                    }
                                    if (fifo < value && unread < params.order) {
                                        fifo = fifo;
                                        unread += 1;
                                    } else {
                                        if (v > end && unread >= params.order) {
                                            fifo = tmpNew;
                                        } else {
                                            fifo = value;
                                        }
                                        tmpNew = mapVal;
                                        unread = 0;
                                    }
                                    if (v - params.order < 0) {
                                        intBuffer[imageHeight - v - 1] = fifo;
                                    } else {
                                        // This is the same combination as in the short path, with
                                        // the raw int value from params.order rows above.
                                        intBuffer[imageHeight - v - 1] = Math.min(fifo, source[pIdx - imageWidth * params.order]);
                                    }
                                }

                                // Sliding window min
                                tmp = mapVal;
                                tmpNew = mapVal;
                                fifo = mapVal;
                                unread = 0;
                                int value = mapVal;
                                for (k = 0; k < imageHeight; k++) {
                                    tmp = tmpNew;
                                    int prevValue = value;
                                    value = intBuffer[k];
                                    if (k == 0) {  // new min window
                                        tmpNew = value;
                                    } else if (value < prevValue && tmpNew > value) { // new minimum found
                                        tmpNew = value;
                                    } else {
                                        tmpNew = tmp; // may be old or new min value
                                    }
                                    if (fifo < value && unread < params.order) {
                                        fifo = fifo;
                                        unread += 1;
                                    } else {
                                        if (unread >= params.order) {
                                            fifo = tmpNew;
                                        } else {
                                            fifo = value;
                                        }
                                        tmpNew = mapVal;
                                        unread = 0;
                                    }

                                    if (k < params.order) {
                                        // No narrowing cast is needed because the buffer and dest
                                        // are both int.
                                        dest[idx + (imageHeight - k - 1) * imageWidth] = fifo;
                                    } else {
                                        dest[idx + (imageHeight - k - 1) * imageWidth] = Math.min(fifo, intBuffer[k - params.order]);
                                    }
                                }
                            }
                        }
                    }
                }
                break;

                case Operations.FLOAT: { // float
                    // Float.MAX_VALUE is the neutral start for float minima.
                    final float mapVal = Float.MAX_VALUE;
                    float tmp, tmpNew, fifo;
                    for (int ch = 0; ch < channels; ch++) {
                        float[] source = (float[]) params.sourcePlanes[ch];
                        float[] dest = (float[]) params.destPlanes[ch];
                        for (int c = 0; c < imageStep; c++) {
                            idx = c * pixelCount + rangeStart;
                            for (h = rangeStart; h < rangeEnd; h++, idx++) {

                                // Pre-process
                                tmp = mapVal;
                                tmpNew = mapVal;
                                fifo = mapVal;
                                unread = 0;
                                for (v = 0; v < imageHeight; v++) {
                                    tmp = tmpNew;
                                    pIdx = idx + v * imageWidth;
                                    float value = source[pIdx];
                                    if (v > end) {
                                        // The ternary takes value only when it is strictly below
                                        // tmp; otherwise tmp is kept.
                                        tmpNew = (tmp > value) ? value : tmp;
                                    } else {
                                        tmpNew = mapVal;
                                    }
                                    if (fifo < value && unread < params.order) {
                                        fifo = fifo;
                                        unread += 1;
                                    } else {
                                        if (v > end && unread >= params.order) {
                                            fifo = tmpNew;
                                        } else {
                                            fifo = value;
                                        }
                                        tmpNew = mapVal;
                                        unread = 0;
                                    }
                                    if (v - params.order < 0) {
                                        floatBuffer[imageHeight - v - 1] = fifo;
                                    } else {
                                        // The float pass stores into floatBuffer, which setRange
                                        // allocated for this type.
                                        floatBuffer[imageHeight - v - 1] = Math.min(fifo, source[pIdx - imageWidth * params.order]);
                                    }
                                }

                                // Sliding window min
                                tmp = mapVal;
                                tmpNew = mapVal;
                                fifo = mapVal;
                                unread = 0;
                                float value = mapVal;
                                for (k = 0; k < imageHeight; k++) {
                                    tmp = tmpNew;
                                    float prevValue = value;
                                    value = floatBuffer[k];
                                    if (k == 0) {  // new min window
                                        tmpNew = value;
                                    } else if (value < prevValue && tmpNew > value) { // new minimum found
                                        tmpNew = value;
                                    } else {
                                        tmpNew = tmp; // may be old or new min value
                                    }
                                    if (fifo < value && unread < params.order) {
                                        fifo = fifo;
                                        unread += 1;
                                    } else {
                                        if (unread >= params.order) {
                                            fifo = tmpNew;
                                        } else {
                                            fifo = value;
                                        }
                                        tmpNew = mapVal;
                                        unread = 0;
                                    }

                                    if (k < params.order) {
                                        dest[idx + (imageHeight - k - 1) * imageWidth] = fifo;
                                    } else {
                                        // The result is the same min of fifo and the entry
                                        // params.order steps back, stored in float.
                                        dest[idx + (imageHeight - k - 1) * imageWidth] = Math.min(fifo, floatBuffer[k - params.order]);
                                    }
                                }
                            }
                        }
                    }
                }
                break;

                case Operations.DOUBLE: { // double
                    // Double.MAX_VALUE is the neutral start for double minima.
                    final double mapVal = Double.MAX_VALUE;
                    double tmp, tmpNew, fifo;
                    for (int ch = 0; ch < channels; ch++) {
                        double[] source = (double[]) params.sourcePlanes[ch];
                        double[] dest = (double[]) params.destPlanes[ch];
                        for (int c = 0; c < imageStep; c++) {
                            idx = c * pixelCount + rangeStart;
                            for (h = rangeStart; h < rangeEnd; h++, idx++) {

                                // Pre-process
                                tmp = mapVal;
                                tmpNew = mapVal;
                                fifo = mapVal;
                                unread = 0;
                                for (v = 0; v < imageHeight; v++) {
                                    tmp = tmpNew;
                                    pIdx = idx + v * imageWidth;
                                    double value = source[pIdx];
                                    if (v > end) {
                                        tmpNew = (tmp > value) ? value : tmp;
                                    } else {
                                        tmpNew = mapVal;
                                    }
                                    if (fifo < value && unread < params.order) {
                                        fifo = fifo;
                                        unread += 1;
                                    } else {
                                        if (v > end && unread >= params.order) {
                                            fifo = tmpNew;
                                        } else {
                                            fifo = value;
                                        }
                                        tmpNew = mapVal;
                                        unread = 0;
                                    }
                                    if (v - params.order < 0) {
                                        doubleBuffer[imageHeight - v - 1] = fifo;
                                    } else {
                                        // The double pass stores into doubleBuffer, which has
                                        // height entries after setRange.
                                        doubleBuffer[imageHeight - v - 1] = Math.min(fifo, source[pIdx - imageWidth * params.order]);
                                    }
                                }

                                // Sliding window min
                                tmp = mapVal;
                                tmpNew = mapVal;
                                fifo = mapVal;
                                unread = 0;
                                double value = mapVal;
                                for (k = 0; k < imageHeight; k++) {
                                    tmp = tmpNew;
                                    double prevValue = value;
                                    value = doubleBuffer[k];
                                    if (k == 0) {  // new min window
                                        tmpNew = value;
                                    } else if (value < prevValue && tmpNew > value) { // new minimum found
                                        tmpNew = value;
                                    } else {
                                        tmpNew = tmp; // may be old or new min value
                                    }
                                    if (fifo < value && unread < params.order) {
                                        fifo = fifo;
                                        unread += 1;
                                    } else {
                                        if (unread >= params.order) {
                                            fifo = tmpNew;
                                        } else {
                                            fifo = value;
                                        }
                                        tmpNew = mapVal;
                                        unread = 0;
                                    }

                                    if (k < params.order) {
                                        dest[idx + (imageHeight - k - 1) * imageWidth] = fifo;
                                    } else {
                                        // The final result for this row is written to the double
                                        // dest plane at its original row.
                                        dest[idx + (imageHeight - k - 1) * imageWidth] = Math.min(fifo, doubleBuffer[k - params.order]);
                                    }
                                }
                            }
                        }
                    }
                }
                break;

                default:
                    // This is reached only for a type that setRange would have rejected; it throws
                    // inside run and ends this thread.
                    throw new IllegalArgumentException("Type not supported (yet).");
            }
        }

    }
}
