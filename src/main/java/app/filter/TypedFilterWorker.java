/*
 * Computes a running minimum along each row of a flat, channel-interleaved array for the rows in
 * its range, for five data types. The thread reports to its MorphologyFilter through workerReady
 * and parks on lock; once notified it reads width, depth, sliceStride, channels, elementOrder,
 * source and destination from the owner and handles rows start to end in each slice. The owner
 * must call setRange and fill those fields before notifying, and after the rows are done the loop
 * reports and parks again.
 */
package app.filter;

import imaging.ArrayCompare;

/**
 * Row-wise filter worker for byte, short, int, float and double data. Each
 * thread processes its range of rows in every slice.
 */
final class TypedFilterWorker extends Thread {

    private MorphologyFilter owner;
    /**
     * Row range from setRange, read only after the thread resumes from wait.
     */
    private int start;
    private int end;
    /**
     * Monitor the owner notifies to start a pass; public so the owner can synchronize on it.
     */
    public Object lock = new Object();
    private boolean running = false;

    public TypedFilterWorker(MorphologyFilter c) {
        super();
        this.owner = c;
    }

    /**
     * Inclusive begin, exclusive end range.
     */
    public final void setRange(int begin, int end) {
        this.start = begin;
        this.end = end;
    }

    @Override
    public final void run() {
        // Each turn of the loop is one pass: report, park, then filter the current range.
        while (true) {
            synchronized (this.lock) {
                try {
                    // workerReady is called while holding lock, so the owner cannot enter its
                    // synchronized notify until wait has released the lock, which keeps the
                    // wake-up from being lost.
                    this.owner.workerReady();
                    this.lock.wait();
                } catch (InterruptedException ex) {
                    // An interrupt restores the flag and ends the thread without another report.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            // all data is in place here
            int dataType = owner.dataType;
            int width = owner.width;
            int depth = owner.depth;
            int sliceStride = owner.sliceStride;
            int channels = owner.channels;
            // image type switch
            int rowStride = width * channels;
            switch (dataType) {
                case Operations.BYTE: { // byte
                    // The byte case has no per-channel loop; it covers all channels at once
                    // through the channels stride in the offsets.
                    byte[] A = (byte[]) owner.source;
                    byte[] B = (byte[]) owner.destination;
                    for (int z = 0; z < depth; ++z) {
                        int j = start;
                        // Offset of row start in slice z: with width 4, channels 3, sliceStride
                        // 20, z 0 and start 2, i is (0 + 8) * 3 = 24.
                        int i = (z * sliceStride + j * width) * channels; // x,y is (0, start)
                        for (; j < end; ++j) { // rows
                            // B starts as a copy of the row, so each element's own value is part
                            // of its result before the neighbour passes below run.
                            System.arraycopy(A, i, B, i, rowStride); // first, copy current values
                            // forward pass:
                            for (int m = 1; m <= owner.elementOrder; ++m) {
                                // Forward step m pairs each B element with the A element m pixels
                                // to its right; the length rowStride - m * channels stops where
                                // that neighbour would leave the row. With order 2 and one
                                // channel, B[x] is compared with A[x+1] and then A[x+2].
                                ArrayCompare.elementwiseMinUnsignedByte(A, i + m * channels, B, i, B, i, rowStride - m * channels);
                            }
                            // backward pass:
                            for (int m = -1; -owner.elementOrder <= m; --m) {
                                // Backward step m is negative, so B at x + |m| pixels is paired
                                // with A at x, covering the left neighbours; the length shrinks in
                                // the same way. After both loops, element x has been compared with
                                // A from x - order to x + order pixels, clipped at the row ends.
                                ArrayCompare.elementwiseMinUnsignedByte(A, i, B, i - m * channels, B, i - m * channels, rowStride + m * channels);
                            }
                            // step to next row:
                            i += rowStride;
                        } // rows
                    } // slices
                }
                break;
                case Operations.SHORT: { // short
                    for (int c = 0; c < channels; ++c) {
                        short[] A = (short[]) owner.source;
                        short[] B = (short[]) owner.destination;
                        for (int z = 0; z < depth; ++z) {
                            int j = start;
                            int i = (z * sliceStride + j * width) * channels;
                            for (; j < end; ++j) { // rows
                                System.arraycopy(A, i, B, i, rowStride); // first, copy current values
                                // forward pass:
                                for (int m = 1; m <= owner.elementOrder; ++m) {
                                    ArrayCompare.elementwiseMinUnsignedShort(A, i + m * channels, B, i, B, i, rowStride - m * channels);
                                }
                                // backward pass:
                                for (int m = -1; -owner.elementOrder <= m; --m) {
                                    ArrayCompare.elementwiseMinUnsignedShort(A, i, B, i - m * channels, B, i - m * channels, rowStride + m * channels);
                                }
                                // step to next row:
                                i += rowStride;
                            } // rows
                        } // slices
                    } // channels
                }
                break;
                case Operations.INTEGER: { // int
                    for (int c = 0; c < channels; ++c) {
                        int[] A = (int[]) owner.source;
                        int[] B = (int[]) owner.destination;
                        for (int z = 0; z < depth; ++z) {
                            int j = start;
                            int i = (z * sliceStride + j * width) * channels; // x,y is (0, start)
                            for (; j < end; ++j) { // rows
                                System.arraycopy(A, i, B, i, rowStride); // first, copy current values
                                // forward pass:
                                for (int m = 1; m <= owner.elementOrder; ++m) {
                                    ArrayCompare.elementwiseMinInt(A, i + m * channels, B, i, B, i, rowStride - m * channels);
                                }
                                // backward pass:
                                for (int m = -1; -owner.elementOrder <= m; --m) {
                                    ArrayCompare.elementwiseMinInt(A, i, B, i - m * channels, B, i - m * channels, rowStride + m * channels);
                                }
                                // step to next row:
                                i += rowStride;
                            } // rows
                        } // slices
                    } // channels
                } // end scope for variable declarations
                break;
                case Operations.FLOAT: { // float
                    for (int c = 0; c < channels; ++c) {
                        float[] A = (float[]) owner.source;
                        float[] B = (float[]) owner.destination;
                        for (int z = 0; z < depth; ++z) {
                            int j = start;
                            int i = (z * sliceStride + j * width) * channels; // x,y is (0, start)
                            for (; j < end; ++j) { // rows
                                System.arraycopy(A, i, B, i, rowStride); // first, copy current values
                                // forward pass:
                                for (int m = 1; m <= owner.elementOrder; ++m) {
                                    ArrayCompare.elementwiseMinFloat(A, i + m * channels, B, i, B, i, rowStride - m * channels);
                                }
                                // backward pass:
                                for (int m = -1; -owner.elementOrder <= m; --m) {
                                    ArrayCompare.elementwiseMinFloat(A, i, B, i - m * channels, B, i - m * channels, rowStride + m * channels);
                                }
                                // step to next row:
                                i += rowStride;
                            } // rows
                        } // slices
                    } // channels
                }
                break;
                case Operations.DOUBLE: { // double
                    for (int c = 0; c < channels; ++c) {
                        double[] A = (double[]) owner.source;
                        double[] B = (double[]) owner.destination;
                        for (int z = 0; z < depth; ++z) {
                            int y = start;
                            int i = (z * sliceStride + y * width) * channels; // x,y is (0, start)
                            for (; y < end; ++y) { // rows
                                System.arraycopy(A, i, B, i, rowStride); // first, copy current values
                                // forward pass:
                                for (int m = 1; m <= owner.elementOrder; ++m) {
                                    ArrayCompare.elementwiseMinDouble(A, i + m * channels, B, i, B, i, rowStride - m * channels);
                                }
                                // backward pass:
                                for (int m = -1; -owner.elementOrder <= m; --m) {
                                    ArrayCompare.elementwiseMinDouble(A, i, B, i - m * channels, B, i - m * channels, rowStride + m * channels);
                                }
                                // step to next row:
                                i += rowStride;
                            } // rows
                        } // slices
                    } // channels
                } // end scope for variable declarations
                break;
                default:
                    // An unknown type code throws here, which ends this thread's run loop.
                    throw new IllegalArgumentException("Type not supported (yet).");
            }
        }
    }
}
