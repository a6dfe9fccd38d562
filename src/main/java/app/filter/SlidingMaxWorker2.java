/*
 * A worker thread that takes a vertical running maximum along image columns in two passes over a
 * private scratch buffer. For each column in its range, in every band and slice, the first pass
 * walks the column top to bottom. It carries recent maxima, merges each row with the input row
 * state.order rows above, and stores the results bottom-up in the buffer. The second pass walks
 * that buffer and merges each entry with the one state.order positions earlier, which lies
 * state.order rows further down the column, then writes the output rows back in the original
 * order. setRangeAndBuffers must run before the notify that starts each pass.
 */
package app.filter;

final class SlidingMaxWorker2 extends Thread {
    /**
     * In this class the range selects columns: run uses each value from startRow to endRow - 1 as
     * x, the offset within a row.
     */
    private int startRow, endRow;

    /**
     * Scratch column of length height used by both the SHORT and the INTEGER cases. It holds
     * first-pass results in reversed row order, so index 0 is the bottom row.
     */
    private int[] intBuffer = null;

    /**
     * Scratch column for the FLOAT case, same layout as intBuffer.
     */
    private float[] floatBuffer = null;

    /**
     * Scratch column for the DOUBLE case, same layout as intBuffer.
     */
    private double[] doubleBuffer = null;

    /**
     * Monitor for starting a pass. reportDone is called while holding it, so a controller that
     * synchronizes on lock before notifying only gets it once this thread is waiting.
     */
    public Object lock = new Object();
    private boolean done = false;

    private ParallelFilter state;

    public SlidingMaxWorker2(ParallelFilter state) {
        super();

        this.state = state;
    }

    /**
     * Reads state.dataType and state.height, so both must already hold the values of the coming
     * pass. run indexes the buffer from 0 to height - 1 and picks it by dataType. Keeps only the
     * buffer of the current type and drops the other two. BYTE and any other type code throw
     * IllegalArgumentException here.
     */
    public final void setRangeAndBuffers(int startRow, int endRow) {
        this.startRow = startRow;
        this.endRow = endRow;
        switch (state.dataType) {
        // Short values are widened to int, masked to 0..65535 in run, so they share the int
        // buffer.
        case Operations.SHORT: // short
        case Operations.INTEGER: // int
            floatBuffer = null;
            doubleBuffer = null;

            // Reallocates only when the buffer is missing or the height changed. Reused contents
            // need no clearing because the first pass writes every index from 0 to height - 1
            // before the second pass reads any of them.
            if ((intBuffer == null) || (intBuffer.length != state.height)) {
                intBuffer = null;
                intBuffer = new int[state.height];
            }
            break;
        case Operations.FLOAT: // float
            intBuffer = null;
            doubleBuffer = null;

            if ((floatBuffer == null) || (floatBuffer.length != state.height)) {
                floatBuffer = null;
                floatBuffer = new float[state.height];
            }
            break;
        case Operations.DOUBLE: // double
            intBuffer = null;
            floatBuffer = null;

            if ((doubleBuffer == null) || (doubleBuffer.length != state.height)) {
                doubleBuffer = null;
                doubleBuffer = new double[state.height];
            }
            break;
        default:
            throw new IllegalArgumentException("Type not supported (yet).");
        }
    }

    @Override
    public final void run() {
        while (true) {
            // BEGIN sync
            synchronized (lock) {
                try {
                    // Called first at startup, before any work, and afterwards once after every
                    // finished pass.
                    state.reportDone();
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Interruption restores the interrupt flag and returns, so the thread stops
                    // without reporting done again.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            // END sync

            final int dataType = state.dataType;
            // State is read once per pass after waking, so changes between passes apply to the
            // next one.
            final int width = state.width;
            final int height = state.height;
            final int stride = state.stride;
            final int area = state.pixelCount;
            final int bands = state.channelCount;
            // Rows with y > dev are the last state.order rows of the column. For example, height
            // 10 and order 3 give dev 6, so rows 7, 8 and 9 qualify.
            final int dev = height - state.order - 1;

            switch (dataType) {
            case Operations.SHORT: { // short
                // tmpMax1 is the carried maximum and count is how many steps it has been carried.
                // tmpMax2 is a running maximum, and buffer1 and tmpMax3 hold the previous step's
                // tmpMax2 and tmpMax1.
                int tmpMax1, tmpMax2, tmpMax3, count, value, prevValue, buffer1, y;

                for (int b = 0; b < bands; b++) {
                    short[] in = (short[]) (state.inputPlanes[b]);
                    short[] out = (short[]) (state.outputPlanes[b]);

                    for (int z = 0; z < stride; z++) {
                        // i is the top element of column x in slice z, and row y lies at i + y *
                        // width. For example, width 8, area 48, z 1 and x 3 give i 51, and row 2
                        // is at 67.
                        for (int x = startRow, i = x + (z * area); x < endRow; x++, i++) {
                            // forward pass down the column, stored reversed in the buffer
                            for (count = 0, tmpMax2 = tmpMax1 = 0, value = 0, y = 0; y < height; y++) {
                                // The previous step's maxima are saved before this step overwrites
                                // them.
                                buffer1 = tmpMax2;
                                tmpMax3 = tmpMax1;
                                // Masking reads the short as unsigned, from 0 to 65535, which is
                                // why 0 works as the starting minimum in this case.
                                value = in[i + (y * width)] & 0x0000FFFF;
                                // tmpMax2 accumulates only over the last order rows; above them it
                                // is kept at the minimum.
                                if (y > dev) {
                                    tmpMax2 = ((buffer1 < value) ? value : buffer1);
                                } else {
                                    tmpMax2 = 0;
                                }
                                // A larger previous value is carried for at most order steps. With
                                // order 2 on a tall column and values 9, 1, 1, 1, tmpMax1 becomes
                                // 9, 9, 9 and then 1, because count reaches 2 at the third row.
                                if ((tmpMax3 > value) && (count < state.order)) {
                                    tmpMax1 = tmpMax3;
                                    count++;
                                } else {
                                    // When the carry ends inside the last order rows, the running
                                    // maximum tmpMax2 replaces the current value.
                                    tmpMax1 = (y > dev) && (count >= state.order) ? tmpMax2 : value;
                                    tmpMax2 = 0;
                                    count = 0;
                                }

                                // The first order rows have no row order above them, so they store
                                // tmpMax1 alone. Later rows also take the input row order above.
                                // Storing at height - y - 1 reverses the column.
                                if ((y - state.order) < 0) {
                                    intBuffer[height - y - 1] = tmpMax1;
                                } else {
                                    intBuffer[height - y - 1] = Math.max(tmpMax1,
                                            (in[i + ((y - state.order) * width)] & 0x0000FFFF));
                                }
                            }

                            // second pass over the buffer, written back in the original order
                            for (count = 0, tmpMax2 = tmpMax1 = 0, value = 0, y = 0; y < height; y++) {
                                // The second pass walks the buffer from index 0, which moves up
                                // the column from the bottom row.
                                buffer1 = tmpMax2;
                                tmpMax3 = tmpMax1;
                                prevValue = value;
                                value = intBuffer[y];
                                // tmpMax2 starts at the first entry and afterwards rises only when
                                // the value both increases over the previous entry and exceeds
                                // tmpMax2.
                                if (y == 0) {
                                    tmpMax2 = value;
                                } else if ((value > prevValue) && (tmpMax2 < value)) {
                                    tmpMax2 = value;
                                } else {
                                    tmpMax2 = buffer1;
                                }

                                // Same carry rule as the first pass.
                                if ((tmpMax3 > value) && (count < state.order)) {
                                    tmpMax1 = tmpMax3;
                                    count++;
                                } else {
                                    // Unlike the first pass, there is no dev condition here: an
                                    // exhausted carry always takes tmpMax2.
                                    tmpMax1 = count >= state.order ? tmpMax2 : value;
                                    tmpMax2 = 0;
                                    count = 0;
                                }

                                // buffer[y - order] belongs to original row height - y - 1 +
                                // order, which is order rows below the output row. For example,
                                // height 6, order 2 and y 3 write row 2 merged with buffer[1],
                                // which comes from row 4. The bottom order rows have nothing below
                                // them.
                                if (y < state.order) {
                                    // The cast keeps the low 16 bits, so a value in 0..65535 gets
                                    // back the same bits it was read from.
                                    out[i + ((height - y - 1) * width)] = (short) tmpMax1;
                                } else {
                                    out[i + ((height - y - 1) * width)] = (short) Math
                                            .max(tmpMax1, intBuffer[y - state.order]);
                                }
                            }
                        }
                    }
                }

                break;
            }

            // Same two passes on int planes; Integer.MIN_VALUE is the starting minimum because the
            // values are signed.
            case Operations.INTEGER: { // int
                int tmpMax1, tmpMax2, tmpMax3, count, value, prevValue, buffer1, y;

                for (int b = 0; b < bands; b++) {
                    int[] in = (int[]) (state.inputPlanes[b]);
                    int[] out = (int[]) (state.outputPlanes[b]);

                    for (int z = 0; z < stride; z++) {
                        for (int x = startRow, i = x + (z * area); x < endRow; x++, i++) {
                            // forward pass down the column, stored reversed in the buffer
                            for (count = 0, tmpMax2 = tmpMax1 = Integer.MIN_VALUE, value = 0, y = 0; y < height; y++) {
                                buffer1 = tmpMax2;
                                tmpMax3 = tmpMax1;
                                value = in[i + (y * width)];
                                if (y > dev) {
                                    tmpMax2 = ((buffer1 < value) ? value : buffer1);
                                } else {
                                    tmpMax2 = Integer.MIN_VALUE;
                                }

                                if ((tmpMax3 > value) && (count < state.order)) {
                                    tmpMax1 = tmpMax3;
                                    count++;
                                } else {
                                    tmpMax1 = (y > dev) && (count >= state.order) ? tmpMax2 : value;
                                    tmpMax2 = Integer.MIN_VALUE;
                                    count = 0;
                                }

                                if ((y - state.order) < 0) {
                                    intBuffer[height - y - 1] = tmpMax1;
                                } else {
                                    intBuffer[height - y - 1] = Math.max(tmpMax1, in[i + ((y - state.order) * width)]);
                                }
                            }

                            // second pass over the buffer, written back in the original order
                            for (count = 0, tmpMax2 = tmpMax1 = Integer.MIN_VALUE, value = 0, y = 0; y < height; y++) {
                                buffer1 = tmpMax2;
                                tmpMax3 = tmpMax1;
                                prevValue = value;
                                value = intBuffer[y];
                                if (y == 0) {
                                    tmpMax2 = value;
                                } else if ((value > prevValue) && (tmpMax2 < value)) {
                                    tmpMax2 = value;
                                } else {
                                    tmpMax2 = buffer1;
                                }

                                if ((tmpMax3 > value) && (count < state.order)) {
                                    tmpMax1 = tmpMax3;
                                    count++;
                                } else {
                                    tmpMax1 = count >= state.order ? tmpMax2 : value;
                                    tmpMax2 = Integer.MIN_VALUE;
                                    count = 0;
                                }

                                if (y < state.order) {
                                    out[i + ((height - y - 1) * width)] = tmpMax1;
                                } else {
                                    out[i + ((height - y - 1) * width)] = Math.max(tmpMax1, intBuffer[y - state.order]);
                                }
                            }
                        }
                    }
                }

                break;
            }

            // Same two passes on float planes with floatBuffer. The starting minimum is
            // -Float.MAX_VALUE, the most negative finite float.
            case Operations.FLOAT: { // float
                float tmpMax1, tmpMax2, tmpMax3, buffer1, value, prevValue;
                int count, y;

                for (int b = 0; b < bands; b++) {
                    float[] in = (float[]) (state.inputPlanes[b]);
                    float[] out = (float[]) (state.outputPlanes[b]);

                    for (int z = 0; z < stride; z++) {
                        for (int x = startRow, i = x + (z * area); x < endRow; x++, i++) {
                            // forward pass down the column, stored reversed in the buffer
                            for (count = 0, tmpMax2 = tmpMax1 = -Float.MAX_VALUE, value = 0, y = 0; y < height; y++) {
                                buffer1 = tmpMax2;
                                tmpMax3 = tmpMax1;
                                value = in[i + (y * width)];
                                if (y > dev) {
                                    tmpMax2 = ((buffer1 < value) ? value : buffer1);
                                } else {
                                    tmpMax2 = -Float.MAX_VALUE;
                                }

                                if ((tmpMax3 > value) && (count < state.order)) {
                                    tmpMax1 = tmpMax3;
                                    count++;
                                } else {
                                    tmpMax1 = (y > dev) && (count >= state.order) ? tmpMax2 : value;
                                    tmpMax2 = -Float.MAX_VALUE;
                                    count = 0;
                                }

                                if ((y - state.order) < 0) {
                                    floatBuffer[height - y - 1] = tmpMax1;
                                } else {
                                    floatBuffer[height - y - 1] = Math.max(tmpMax1, in[i + ((y - state.order) * width)]);
                                }
                            }

                            // second pass over the buffer, written back in the original order
                            for (count = 0, tmpMax2 = tmpMax1 = -Float.MAX_VALUE, value = 0, y = 0; y < height; y++) {
                                buffer1 = tmpMax2;
                                tmpMax3 = tmpMax1;
                                prevValue = value;
                                value = floatBuffer[y];
                                if (y == 0) {
                                    tmpMax2 = value;
                                } else if ((value > prevValue) && (tmpMax2 < value)) {
                                    tmpMax2 = value;
                                } else {
                                    tmpMax2 = buffer1;
                                }

                                if ((tmpMax3 > value) && (count < state.order)) {
                                    tmpMax1 = tmpMax3;
                                    count++;
                                } else {
                                    tmpMax1 = count >= state.order ? tmpMax2 : value;
                                    tmpMax2 = -Float.MAX_VALUE;
                                    count = 0;
                                }

                                if (y < state.order) {
                                    out[i + ((height - y - 1) * width)] = tmpMax1;
                                } else {
                                    out[i + ((height - y - 1) * width)] = Math.max(tmpMax1, floatBuffer[y
                                            - state.order]);
                                }
                            }
                        }
                    }
                }

                break;
            }

            // Same two passes on double planes with doubleBuffer, starting from -Double.MAX_VALUE.
            case Operations.DOUBLE: { // double
                double tmpMax1, tmpMax2, tmpMax3, buffer1, value, prevValue;
                int count, y;

                for (int b = 0; b < bands; b++) {
                    double[] in = (double[]) (state.inputPlanes[b]);
                    double[] out = (double[]) (state.outputPlanes[b]);

                    for (int z = 0; z < stride; z++) {
                        for (int x = startRow, i = x + (z * area); x < endRow; x++, i++) {
                            // forward pass down the column, stored reversed in the buffer
                            for (count = 0, tmpMax2 = tmpMax1 = -Double.MAX_VALUE, value = 0, y = 0; y < height; y++) {
                                buffer1 = tmpMax2;
                                tmpMax3 = tmpMax1;
                                value = in[i + (y * width)];
                                if (y > dev) {
                                    tmpMax2 = ((buffer1 < value) ? value : buffer1);
                                } else {
                                    tmpMax2 = -Double.MAX_VALUE;
                                }

                                if ((tmpMax3 > value) && (count < state.order)) {
                                    tmpMax1 = tmpMax3;
                                    count++;
                                } else {
                                    tmpMax1 = (y > dev) && (count >= state.order) ? tmpMax2 : value;
                                    tmpMax2 = -Double.MAX_VALUE;
                                    count = 0;
                                }

                                if ((y - state.order) < 0) {
                                    doubleBuffer[height - y - 1] = tmpMax1;
                                } else {
                                    doubleBuffer[height - y - 1] = Math.max(tmpMax1, in[i + ((y - state.order) * width)]);
                                }
                            }

                            // second pass over the buffer, written back in the original order
                            for (count = 0, tmpMax2 = tmpMax1 = -Double.MAX_VALUE, value = 0, y = 0; y < height; y++) {
                                buffer1 = tmpMax2;
                                tmpMax3 = tmpMax1;
                                prevValue = value;
                                value = doubleBuffer[y];
                                if (y == 0) {
                                    tmpMax2 = value;
                                } else if ((value > prevValue) && (tmpMax2 < value)) {
                                    tmpMax2 = value;
                                } else {
                                    tmpMax2 = buffer1;
                                }

                                if ((tmpMax3 > value) && (count < state.order)) {
                                    tmpMax1 = tmpMax3;
                                    count++;
                                } else {
                                    tmpMax1 = count >= state.order ? tmpMax2 : value;
                                    tmpMax2 = -Double.MAX_VALUE;
                                    count = 0;
                                }

                                if (y < state.order) {
                                    out[i + ((height - y - 1) * width)] = tmpMax1;
                                } else {
                                    out[i + ((height - y - 1) * width)] = Math.max(tmpMax1, doubleBuffer[y
                                            - state.order]);
                                }
                            }
                        }
                    }
                }
                break;
            }

            default:
                // Any other type code throws out of run and ends the thread. setRangeAndBuffers
                // already throws for these types when it sees the same dataType.
                throw new IllegalArgumentException("Type not supported (yet).");
            }
        }
    }
}
