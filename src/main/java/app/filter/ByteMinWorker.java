package app.filter;

import java.util.Arrays;

/**
 * Worker thread that runs a sliding-window minimum along the down-left diagonals of each channel
 * of a byte image. Diagonals are numbered in one sequence across both loops of run. This thread
 * filters only those whose number lies in [start, end), so threads with disjoint ranges write
 * disjoint pixels.
 */
final class ByteMinWorker extends Thread {

    private MorphPipeline context;
    private int start;
    private int end;
    private int[] histogram = new int[256];
    private byte[] inBuffer = null;
    private byte[] outBuffer = null;
    public Object lock = new Object();
    private boolean running = false;

	public ByteMinWorker(MorphPipeline c) {
        super();
        this.context = c;
	}

    /**
     * Inclusive begin, exclusive end range.
     */
    public final void setRange(int begin, int end) {
        this.start = begin;
        this.end = end;
        // allocate buffers:
        int len = Math.max(context.width, context.height);
        // A diagonal holds at most min(width, height) pixels, so max(width, height) always fits.
        // Buffers are reallocated only when that size changes. Call this after context.width and
        // height are set and before the thread is woken.
        if (this.inBuffer == null || this.inBuffer.length != len) {
            this.outBuffer = null;
            this.inBuffer = null;
            this.inBuffer = new byte[len];
            this.outBuffer = new byte[len];
        }
    }

    @Override
    public final void run() {

        while (true) {
            // onWorkerDone runs while lock is held, and lock is released only by wait. Whoever
            // synchronizes on lock to notify can therefore only do so once this thread is waiting,
            // so the wake-up cannot be lost.
            synchronized (this.lock) {
                try {
                    this.context.onWorkerDone();
                    this.lock.wait();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            // all data is in place here
            int dataType = context.dataType;
            int width = context.width;
            int height = context.height;
            int channels = context.channels;
            int skipLast = width - 1;
            // or1DInPlace returns with every histogram count back at zero, so one reset per
            // wake-up is enough.
            Arrays.fill(histogram, 0);

            switch (dataType) {

                case Operations.BYTE: { // byte
                    for (int ch = 0; ch < channels; ++ch) {
                        byte[] A = (byte[]) context.inputRows[ch];
                        byte[] B = (byte[]) context.outputRows[ch];
                        int i, j, k;
                        // diagonals starting in the last column:
                        j = height - 1; // j for row offset starts at bottom and is moved up.
                        // A is row-major with width * height values per channel, so the last index
                        // is the bottom-right pixel. Subtracting width moves one row up in the
                        // last column.
                        k = A.length - 1; // k for offset of the diagonal start, starts at bottom too.
                        // Diagonals starting in the last column get numbers 0 to height - 1,
                        // bottom one first. The second loop continues from height.
                        for (i = 0; j >= 0; --j, k -= width) { // this is the bottom right corner on the first step.
                            if (start <= i && i < end) { // serialize
                                // copy diagonal into one dimensional memory (this is our input array for this iteration)
                                int s = j;
                                int d = k;
                                int count;
                                count = 0;
                                // Stops at the bottom row or the first column, whichever comes
                                // first, so count is min(width, height - j).
                                for (int x = skipLast; x >= 0 && s < height; --x, ++s) {
                                    inBuffer[count++] = A[d]; // copy to dense memory
                                    // Adding width - 1 moves one row down and one column left.
                                    // With width 4, index 3 (row 0, column 3) is followed by 6, 9
                                    // and 12.
                                    d += skipLast;
                                }
                                or1DInPlace(inBuffer, context.order, outBuffer, count);
                                // write back
                                int n = 0;
                                d = k;
                                for (; n < count; d += skipLast) {
                                    B[d] = outBuffer[n++];
                                }
                            }
                            ++i;
                        }
                        // diagonals starting in the first row:
                        k = skipLast; // *base* offset along row; moved left.
                        for (; k >= 0; --k) {
                            if (start <= i && i < end) { // serialize
                                // copy diagonal into one dimensional memory:
                                int s = k;
                                int count = 0;
                                // Stops at the first column or the bottom row, so count is min(k +
                                // 1, height).
                                for (int x = k, y = 0; x >= 0 && y < height; --x, ++y) {
                                    inBuffer[count++] = A[s]; // copy to dense memory
                                    s += skipLast;
                                }
                                // filter min along this diagonal
                                or1DInPlace(inBuffer, context.order, outBuffer, count);
                                // restore results
                                int n = 0;
                                s = k;
                                for (; n < count;) {
                                    B[s] = outBuffer[n++];
                                    s += skipLast;
                                }
                            }
                            ++i;
                        }

                    } // channels
                }
                break;

                default:
                    // The exception leaves run and ends this thread.
                    throw new IllegalArgumentException("Type not supported (yet).");
            } // switch
        } // while true
    }

    /**
     * Calculates for each of the first len elements of the input array the
     * minimum value within radius. Result is put into output.
     */
    private void or1DInPlace(byte[] input, int radius, byte[] output, int len) {
        // The window for output[n] is input[n - radius .. n + radius], clipped to [0, len), with
        // values read as unsigned 0..255. Example: radius 1 and input 5, 3, 8, 1, 9 give 3, 3, 1,
        // 1, 1. The two histogram branches need every count at zero on entry and leave it at zero
        // again.
        int i, j;
        int rangeMin = 255;
        // window covers all data
        if (len <= radius) {
            // Every window spans the whole array, so each output is the overall minimum; len 0
            // writes nothing.
            for (i = 0; i < len; ++i) {
                if ((input[i] & 0xFF) < rangeMin) {
                    rangeMin = input[i] & 0xFF;
                }
            }
            for (i = 0; i < len; ++i) {
                output[i] = (byte) rangeMin;
            }
        } else if (len <= 2 * radius) { // window is larger than data
            // Here radius < len <= 2 * radius, so the middle positions see every value.
            rangeMin = 255;
            for (i = 0; i < radius; ++i) {
                j = input[i] & 0xFF;
                ++histogram[j];
                if (j < rangeMin) {
                    rangeMin = j;
                }
            }
            for (i = 0; i + radius < len; ++i) {
                j = input[i + radius] & 0xFF;
                ++histogram[j];
                if (j < rangeMin) {
                    rangeMin = j;
                }
                output[i] = (byte) rangeMin; // keep
            }
            // change the range for modifying range min:
            i = len - radius; // left bound
            // For these positions the window reaches past both ends, so the minimum of all len
            // values is the answer.
            for (; i < radius && i < len; ++i) { // must be outside the window
                output[i] = (byte) rangeMin; // keep
            }
            // remainder need to remove at left:
            for (; i < len; ++i) { // min also for remainder
                // The output is written before input[i - radius] leaves, because that value is in
                // this window but not the next. After a removal the minimum can only rise. The
                // upward scan ends because radius values are still counted.
                output[i] = (byte) rangeMin; // output min
                // remove the magnitude:
                --histogram[input[i - radius] & 0xFF];
                // modify current min
                for (; histogram[rangeMin] == 0;) {
                    ++rangeMin;
                }
            }
            // take out remainder:
            for (i = len - radius; i < len; ++i) {
                // Exactly the last radius values are still counted, and removing them zeroes the
                // histogram for the next call.
                --histogram[input[i] & 0xFF];
            }
        } else {
            // Here len > 2 * radius, so at least one window lies fully inside the data.
            for (i = 0, rangeMin = 255; i < radius; ++i) { // init
                j = input[i] & 0xFF;
                ++histogram[j];
                if (j < rangeMin) {
                    rangeMin = j;
                }
            }
            // While i < radius the window is clipped at the left end, so values are only added.
            for (i = 0; i < radius; ++i) { // must add window
                j = input[i + radius] & 0xFF;
                ++histogram[j];
                if (j < rangeMin) {
                    rangeMin = j;
                }
                output[i] = (byte) rangeMin; // keep
            }
            for (; i < len - radius; ++i) { // min complete stencil
                j = input[i + radius] & 0xFF;
                ++histogram[j];
                if (j < rangeMin) {
                    rangeMin = j;
                }
                output[i] = (byte) rangeMin;
                // remove the magnitude:
                --histogram[input[i - radius] & 0xFF];
                // modify current min
                for (; rangeMin < 255 && histogram[rangeMin] == 0;) {
                    ++rangeMin;
                }
            }
            // remainder need to remove at left:
            for (; i < len; ++i) { // min also for remainder
                output[i] = (byte) rangeMin; // output min
                // remove the magnitude:
                --histogram[input[i - radius] & 0xFF];
                // modify current min
                for (; histogram[rangeMin] == 0;) {
                    ++rangeMin;
                }
            }
            // take out remainder:
            for (i = len - radius; i < len; ++i) {
                --histogram[input[i] & 0xFF];
            }
        }
    }
}
