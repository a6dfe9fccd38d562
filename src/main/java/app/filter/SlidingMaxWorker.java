/*
 * Applies a one-dimensional running maximum of radius engine.order along the diagonals of byte
 * images. It runs as one of several threads that share the diagonals of an image between them. The
 * engine sets a range and wakes the thread through lock. For each diagonal in range and each
 * channel, the thread then copies the values into inBuffer, filters them with slidingMax into
 * outBuffer and writes them back along the same diagonal of the destination. The histogram belongs
 * to this thread, and slidingMax leaves it all zero after each diagonal.
 */
package app.filter;

import java.util.Arrays;

final class SlidingMaxWorker extends Thread {
    private int rangeStart;
    private int rangeEnd;
    /**
     * 256 counts, one per unsigned byte value. slidingMax needs it all zero on entry and restores
     * that state before returning.
     */
    private int histogram[];
    public Object lock = new Object();
    private boolean pending = false;
    private byte inBuffer[] = null;
    private byte outBuffer[] = null;
    private ThreadedMorphEngine engine;

    public SlidingMaxWorker(ThreadedMorphEngine engine) {
        histogram = new int[256];
        this.engine = engine;
    }

    /**
     * Must be called before the thread is woken. It sizes both buffers to max(offset, length),
     * which bounds the longest diagonal run can collect, and keeps the existing buffers when that
     * size is unchanged.
     */
    public final void setRange(int startRow, int endRow) {
        rangeStart = startRow;
        rangeEnd = endRow;
        int A = Math.max(engine.offset, engine.length);
        if ((inBuffer == null) || (inBuffer.length != A)) {
            outBuffer = null;
            inBuffer = null;
            inBuffer = new byte[A];
            outBuffer = new byte[A];
        }
    }

    @Override
    public final void run() {
        while (true) {
            // The engine is signalled while lock is held, and its notify must take lock too, so
            // the notify can only arrive once wait has released it.
            synchronized (lock) {
                try {
                    engine.signalWorker();
                    lock.wait();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
            // Read afresh after each wake-up, so one thread can serve images of different sizes.
            int dataType = engine.dataType;
            int offset = engine.offset;
            int length = engine.length;
            int channels = engine.channels;


            // Cleared once per run; between diagonals slidingMax returns it to zero itself.
            Arrays.fill(histogram, 0);
            switch (dataType) {
                case Operations.BYTE: { // byte
                    byte[] input, output;
                    for (int k = 0; k < channels; k++) {
                        input = (byte[]) engine.srcArrays[k];
                        output = (byte[]) engine.dstArrays[k];
                        int i, j, col;
                        // First pass: diagonals starting at index i*offset, for i from length-1
                        // down to 0, numbered col from 0 upward. A step of offset+1 moves one row
                        // down and one column right when offset is the row stride. Each walk stops
                        // after offset values or when the row index passes length-1.
                        i = length - 1;
                        col = 0;
                        j = i * offset;
                        while (i >= 0) {
                            // Diagonals outside [rangeStart, rangeEnd) are skipped but still
                            // numbered, so every thread assigns the same col to the same diagonal.
                            if ((rangeStart <= col) && (col < rangeEnd)) {
                                int ii, jj, l, t;
                                ii = i;
                                j = i * offset;
                                jj = j;
                                l = 0;
                                t = 0;
                                while ((t < offset) && (ii < length)) {
                                    inBuffer[l++] = input[jj];
                                    t++;
                                    ii++;
                                    jj += offset + 1;
                                }
                                // perform max filtering:
                                int end = l;
                                slidingMax(inBuffer, engine.order, outBuffer, end);
                                // copy result to dst:
                                jj = j;
                                l = 0;
                                while (l < end) {
                                    output[jj] = outBuffer[l];
                                    l++;
                                    jj += offset + 1;
                                }
                            } // if in range
                            i--;
                            col++;
                            j -= offset;
                        }

                        // diagonal up:
                        i = 1;
                        while (i < offset) {
                            if ((rangeStart <= col) && (col < rangeEnd)) {
                                // get data
                                int l, jj, t;
                                jj = i;
                                l = 0;
                                t = i;
                                // t starts at i, so a diagonal starting at column i holds at most
                                // offset-i values before it reaches the last column.
                                while ((t < offset) && (l < length)) {
                                    inBuffer[l++] = input[jj];
                                    t++;
                                    jj += offset + 1;
                                }
                                // perform max filtering:
                                int end = l;
                                slidingMax(inBuffer, engine.order, outBuffer, end);
                                // copy result to dst:
                                jj = i;
                                l = 0;
                                while (l < end) {
                                    output[jj] = outBuffer[l];
                                    l++;
                                    jj += offset + 1;
                                }
                            } // if in range
                            i++;
                            col++;
                        }
                    } // for channels
                    break;
                }
                default: {
                    // Any other type throws out of run and ends this thread.
                    throw new IllegalArgumentException("Type not supported (yet).");
                }

            } // switch
        } // while true
    } // run

    // calculates sliding window max filter:
    private void slidingMax(byte in[], int radius, byte out[], int length) {
        // out[i] becomes the largest of in[i-radius..i+radius], clipped to 0..length-1, with each
        // byte read as 0..255. Example with radius 1: the input 3,1,4,1,5 gives 3,4,4,5,5. When
        // length <= radius every window covers the whole input, so every output is the overall
        // maximum.
        if (length <= radius) { // short input
            int mx = 0;
            for (int i = 0; i < length; i++) {
                if (mx < (in[i] & 0xFF)) {
                    mx = (in[i] & 0xFF);
                }
            }
            for (int i = 0; i < length; i++) {
                out[i] = (byte) mx;
            }
        } else { // long input
            // No position has a full window inside the input here. After the add-only loop, the
            // outputs hold the current max until removals begin at index radius.
            if (length <= 2 * radius) { // multiple window
                // initialize histogram and max search:
                int mx = 0;
                for (int i = 0; i < radius; i++) {
                    int I = in[i] & 0xFF;
                    histogram[I]++;
                    if (mx < I) mx = I;
                }
                // first window:
                for (int i = 0; i + radius < length; i++) {
                    int I = in[i + radius] & 0xFF;
                    histogram[I]++;
                    if (mx < I) mx = I;
                    out[i] = (byte) mx;
                }
                // sliding starts:
                int i = length - radius;
                // Positions from length-radius up to radius have windows that cover every value,
                // so they take the full maximum.
                while ((i < radius) && (i < length)) {
                    out[i] = (byte) mx;
                    i++;
                }
                while (i < length) {
                    out[i] = (byte) mx;
                    int I = in[i - radius] & 0xFF;
                    histogram[I]--;
                    // Lowering mx stops at the largest value still counted. At least the last
                    // input value remains counted, so mx never drops below zero.
                    while (histogram[mx] == 0) {
                        mx--;
                    }
                    i++;
                }
                // clean up histogram:
                i = length - radius;
                while (i < length) {
                    int I = in[i] & 0xFF;
                    histogram[I]--;
                    i++;
                }
            } else { // sliding window, short period

                // initialize histogram and max search:
                int mx = 0;
                for (int i = 0; i < radius; i++) {
                    int I = in[i] & 0xFF;
                    histogram[I]++;
                    if (mx < I) mx = I;
                }

                // first window:
                int i = 0;
                // Here length > 2*radius. Each of the first radius outputs adds one value on the
                // right but removes nothing, because the window is still clipped at the left edge.
                while (i < radius) {
                    int I = in[i + radius] & 0xFF;
                    histogram[I]++;
                    if (mx < I) mx = I;
                    out[i] = (byte) mx;
                    i++;
                }

                // sliding starts:
                while (i < length - radius) {
                    int I = in[i + radius] & 0xFF;
                    histogram[I]++;
                    if (mx < I) mx = I;
                    out[i] = (byte) mx;
                    I = in[i - radius] & 0xFF;
                    histogram[I]--;
                    while (histogram[mx] == 0) {
                        mx--;
                    }
                    i++;
                }

                // post sliding:
                i = length - radius;
                // The right edge is clipped, so each step only removes a value.
                while (i < length) {
                    out[i] = (byte) mx;
                    int I = in[i - radius] & 0xFF;
                    histogram[I]--;
                    while (histogram[mx] == 0) {
                        mx--;
                    }
                    i++;
                }

                // clean up histogram:
                i = length - radius;
                while (i < length) {
                    int I = in[i] & 0xFF;
                    histogram[I]--;
                    i++;
                }
            } // sliding window
        }
    } // slidingMax
} // SlidingMaxWorker
