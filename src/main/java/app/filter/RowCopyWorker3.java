/*
 * A worker thread that fills output rows from a neighbourhood of input rows. For each row in its
 * range, in every band and every slice, it copies the input row to the output row. It then merges
 * in up to state.order input rows above and below through ArrayCompare's elementwiseMax methods,
 * clipped at the slice's top and bottom. Geometry, planes, order and data type come from the
 * shared ParallelFilter, and the row range comes from setRange. The thread loops forever: it
 * reports done and waits on lock, and after a notify it processes one pass with the current state.
 */
package app.filter;

import imaging.ArrayCompare;

final class RowCopyWorker3 extends Thread {
    /**
     * Half-open range [startRow, endRow) of row indices inside each slice, set through setRange
     * and read by run only after it wakes.
     */
    private int startRow, endRow;

    /**
     * Monitor for starting a pass. The worker holds it while calling reportDone and releases it
     * only inside wait, so a controller that synchronizes on lock before notifying cannot notify
     * before the worker is waiting.
     */
    public Object lock = new Object();
    private boolean done = false;

    /**
     * Shared filter state; all of its fields are read again at the start of every pass.
     */
    private ParallelFilter state;

    public RowCopyWorker3(ParallelFilter state) {
        super();

        this.state = state;
    }

    /**
     * Must be called before the notify that starts a pass. Each pass writes only the output rows
     * in this range and reads only input planes, so workers given disjoint ranges never write the
     * same elements.
     */
    public final void setRange(int startRow, int endRow) {
        this.startRow = startRow;
        this.endRow = endRow;
    }

    @Override
    public final void run() {
        while (true) {
            // BEGIN sync
            synchronized (lock) {
                try {
                    // reportDone runs once at startup, before any work, and afterwards once after
                    // each finished pass.
                    state.reportDone();
                    lock.wait();
                } catch (InterruptedException e) {
                    // Interruption is only printed; control continues into the processing below
                    // with the current range.
                    e.printStackTrace();
                }
            }
            // END sync

            final int dataType = state.dataType;
            // Geometry is copied once per pass, so changes made to state between passes take
            // effect on the next pass. Each plane holds stride slices of pixelCount elements each,
            // with rows of width elements stored one after another.
            final int width = state.width;
            final int height = state.height;
            final int stride = state.stride;
            final int area = state.pixelCount;
            final int bands = state.channelCount;

            // each row is combined with up to 'order' rows above and below it
            switch (dataType) {

            case Operations.BYTE: { // byte
                for (int b = 0; b < bands; b++) {
                    byte[] in = (byte[]) (state.inputPlanes[b]);
                    byte[] out = (byte[]) (state.outputPlanes[b]);

                    for (int z = 0; z < stride; z++) {
                        // idx is the first element of row y in slice z. For example, with width 4,
                        // area 12, z 1 and y 2, idx is 12 + 8 = 20, and each step of y adds width.
                        for (int y = startRow, idx = (z * area) + (y * width); y < endRow; y++, idx += width) {
                            int i0, dy;

                            // The copy seeds the output row with the centre row before any merge.
                            // Without it, the merges would fold in whatever the output plane held
                            // before the pass.
                            System.arraycopy(in, idx, out, idx, width);

                            // Walks upward from the row above; i0 drops by width per step. With
                            // order 2 and y 1, row 0 is merged, then dy -2 would reach row -1, so
                            // the loop breaks.
                            for (i0 = idx - width, dy = -1; -state.order <= dy; dy--, i0 -= width) {
                                if (0 <= y + dy) {
                                    // Neighbours are read from in, never from out, so the result
                                    // of a row does not depend on which rows were already
                                    // processed by this or another worker.
                                    ArrayCompare.elementwiseMaxUnsignedByte(in, i0, out, idx, out, idx, width);
                                } else {
                                    break;
                                }
                            }

                            // Walks downward. With height 5, order 2 and y 3, row 4 is merged,
                            // then row 5 is not below height, so the loop breaks.
                            for (i0 = idx + width, dy = 1; dy <= state.order; dy++, i0 += width) {
                                if (y + dy < height) {
                                    ArrayCompare.elementwiseMaxUnsignedByte(in, i0, out, idx, out, idx, width);
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }

                break;
            }
            // Same steps as the byte case, on short planes with the unsigned-short merge.
            case Operations.SHORT: { // short
                for (int b = 0; b < bands; b++) {
                    short[] in = (short[]) (state.inputPlanes[b]);
                    short[] out = (short[]) (state.outputPlanes[b]);

                    for (int z = 0; z < stride; z++) {
                        for (int y = startRow, idx = (z * area) + (y * width); y < endRow; y++, idx += width) {
                            int i0, dy;

                            System.arraycopy(in, idx, out, idx, width);

                            for (i0 = idx - width, dy = -1; -state.order <= dy; dy--, i0 -= width) {
                                if (0 <= y + dy) {
                                    ArrayCompare.elementwiseMaxUnsignedShort(in, i0, out, idx, out, idx, width);
                                } else {
                                    break;
                                }
                            }

                            for (i0 = idx + width, dy = 1; dy <= state.order; dy++, i0 += width) {
                                if (y + dy < height) {
                                    ArrayCompare.elementwiseMaxUnsignedShort(in, i0, out, idx, out, idx, width);
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }

                break;
            }

            // Same steps on int planes.
            case Operations.INTEGER: { // int
                for (int b = 0; b < bands; b++) {
                    int[] in = (int[]) (state.inputPlanes[b]);
                    int[] out = (int[]) (state.outputPlanes[b]);

                    for (int z = 0; z < stride; z++) {
                        for (int y = startRow, idx = (z * area) + (y * width); y < endRow; y++, idx += width) {
                            int i0, dy;

                            System.arraycopy(in, idx, out, idx, width);

                            for (i0 = idx - width, dy = -1; -state.order <= dy; dy--, i0 -= width) {
                                if (0 <= y + dy) {
                                    ArrayCompare.elementwiseMaxInt(in, i0, out, idx, out, idx, width);
                                } else {
                                    break;
                                }
                            }

                            for (i0 = idx + width, dy = 1; dy <= state.order; dy++, i0 += width) {
                                if (y + dy < height) {
                                    ArrayCompare.elementwiseMaxInt(in, i0, out, idx, out, idx, width);
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }

                break;
            }
            // Same steps on float planes.
            case Operations.FLOAT: { // float
                for (int b = 0; b < bands; b++) {
                    float[] in = (float[]) (state.inputPlanes[b]);
                    float[] out = (float[]) (state.outputPlanes[b]);

                    for (int z = 0; z < stride; z++) {
                        for (int y = startRow, idx = (z * area) + (y * width); y < endRow; y++, idx += width) {
                            int i0, dy;

                            System.arraycopy(in, idx, out, idx, width);

                            for (i0 = idx - width, dy = -1; -state.order <= dy; dy--, i0 -= width) {
                                if (0 <= y + dy) {
                                    ArrayCompare.elementwiseMaxFloat(in, i0, out, idx, out, idx, width);
                                } else {
                                    break;
                                }
                            }

                            for (i0 = idx + width, dy = 1; dy <= state.order; dy++, i0 += width) {
                                if (y + dy < height) {
                                    ArrayCompare.elementwiseMaxFloat(in, i0, out, idx, out, idx, width);
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }

                break;
            }
            // Same steps on double planes.
            case Operations.DOUBLE: { // double
                for (int b = 0; b < bands; b++) {
                    double[] in = (double[]) (state.inputPlanes[b]);
                    double[] out = (double[]) (state.outputPlanes[b]);

                    for (int z = 0; z < stride; z++) {
                        for (int y = startRow, idx = (z * area) + (y * width); y < endRow; y++, idx += width) {
                            int i0, dy;

                            System.arraycopy(in, idx, out, idx, width);

                            for (i0 = idx - width, dy = -1; -state.order <= dy; dy--, i0 -= width) {
                                if (0 <= y + dy) {
                                    ArrayCompare.elementwiseMaxDouble(in, i0, out, idx, out, idx, width);
                                } else {
                                    break;
                                }
                            }

                            for (i0 = idx + width, dy = 1; dy <= state.order; dy++, i0 += width) {
                                if (y + dy < height) {
                                    ArrayCompare.elementwiseMaxDouble(in, i0, out, idx, out, idx, width);
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }

                break;
            }
            default:
                // Any other type code throws out of run, which ends this thread without another
                // reportDone.
                throw new IllegalArgumentException("Type not supported (yet).");
            }
        }
    }
}
