/*
 * Computes a vertical minimum for the rows rangeStart..rangeEnd of every slice and channel of
 * params' short, int, byte, float or double planes. Each output row is the element-wise minimum of
 * the same source row and up to params.order rows above and below it, clipped at the image's top
 * and bottom. Rows are processed whole: the source row is copied into dest, then neighbouring rows
 * are folded in through ArrayCompare helpers. run reports through params.workerFinished, waits on
 * lock, and does one pass per wake-up over the range that setRange gave it.
 */
package app.filter;

import imaging.ArrayCompare;

/**
 * Running window minimum implementation.
 *
 */
final class WindowCopyThread extends Thread {

    /**
     * First row index processed, inclusive; rangeEnd is exclusive. Here the range counts rows, not
     * columns.
     */
    private int rangeStart;
    private int rangeEnd;
    /**
     * Monitor notified to start a pass; workerFinished runs while this thread holds it.
     */
    public Object lock = new Object();
    private boolean running = false;
    private MorphEngine params;

    /**
     * Constructor
     *
     * @param parms algorithm parameters
     */
    public WindowCopyThread(MorphEngine parms) {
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
    }

    @Override
    public final void run() {
        while (true) {
            synchronized (lock) {
                try {
                    params.workerFinished();
                    lock.wait();
                } catch (InterruptedException e) {
                    // An interrupt restores the flag and ends the thread.
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            int datatype = params.dataType;
            int imageWidth = params.width;
            int imageHeight = params.height;
            int imageStep = params.step;
            int pixelCount = params.pixelCount;
            int idx, w, j;
            int channels = params.channelCount;

            // This code writes only the dest rows inside its range and never writes source, so
            // neighbouring rows are read unchanged.
            switch (datatype) {
                case Operations.SHORT: { // short
                    for (int ch = 0; ch < channels; ch++) {
                        short[] source = (short[]) params.sourcePlanes[ch];
                        short[] dest = (short[]) params.destPlanes[ch];
                        for (int c = 0; c < imageStep; c++) {
                            // idx is the start of row rangeStart in slice c; it advances by one
                            // row at the end of each iteration.
                            idx = c * pixelCount + rangeStart * imageWidth;
                            for (w = rangeStart; w < rangeEnd; w++) {
                                // Seeding dest with the centre row gives the minimum its starting
                                // value; the neighbour loops can only lower it.
                                System.arraycopy(source, idx, dest, idx, imageWidth);

                                // Minimum
                                for (j = -1; j >= -params.order && 0 <= w + j; j--) {
                                    // j runs from -1 down to -order and stops before row 0 is
                                    // passed; with order 2, row 0 uses no rows above and row 1
                                    // uses only row 0. Each call passes dest as both an input and
                                    // the target at the same offset, so one more source row is
                                    // folded into the row's minimum.
                                    ArrayCompare.elementwiseMinUnsignedShort(source, idx + imageWidth * j, dest, idx, dest, idx, imageWidth);
                                }
                                // Rows below stop at the last row, height-1, so the window is
                                // clipped at the bottom.
                                for (j = 1; j <= params.order && w + j < imageHeight; j++) {
                                    ArrayCompare.elementwiseMinUnsignedShort(source, idx + imageWidth * j, dest, idx, dest, idx, imageWidth);
                                }
                                // Moves to the next row of the same slice.
                                idx += imageWidth;
                            }
                        }
                    }
                }
                break;
                case Operations.INTEGER: { // int
                    for (int ch = 0; ch < channels; ch++) {
                        int[] source = (int[]) params.sourcePlanes[ch];
                        int[] dest = (int[]) params.destPlanes[ch];
                        for (int c = 0; c < imageStep; c++) {
                            idx = c * pixelCount + rangeStart * imageWidth;
                            for (w = rangeStart; w < rangeEnd; w++) {
                                System.arraycopy(source, idx, dest, idx, imageWidth);

                                // Minimum
                                for (j = -1; j >= -params.order && 0 <= w + j; j--) {
                                    // The int variant folds each neighbouring row into dest the
                                    // same way.
                                    ArrayCompare.elementwiseMinInt(source, idx + imageWidth * j, dest, idx, dest, idx, imageWidth);
                                }
                                for (j = 1; j <= params.order && w + j < imageHeight; j++) {
                                    ArrayCompare.elementwiseMinInt(source, idx + imageWidth * j, dest, idx, dest, idx, imageWidth);
                                }
                                idx += imageWidth;
                            }
                        }
                    }
                }
                break;
                case Operations.BYTE: { // byte
                    for (int ch = 0; ch < channels; ch++) {
                        byte[] source = (byte[]) params.sourcePlanes[ch];
                        byte[] dest = (byte[]) params.destPlanes[ch];
                        for (int c = 0; c < imageStep; c++) {
                            idx = c * pixelCount + rangeStart * imageWidth;
                            for (w = rangeStart; w < rangeEnd; w++) {
                                System.arraycopy(source, idx, dest, idx, imageWidth);

                                // Minimum
                                for (j = -1; j >= -params.order && 0 <= w + j; j--) {
                                    // The byte path uses the unsigned-byte helper for each
                                    // neighbour row above.
                                    ArrayCompare.elementwiseMinUnsignedByte(source, idx + imageWidth * j, dest, idx, dest, idx, imageWidth);
                                }
                                for (j = 1; j <= params.order && w + j < imageHeight; j++) {
                                    ArrayCompare.elementwiseMinUnsignedByte(source, idx + imageWidth * j, dest, idx, dest, idx, imageWidth);
                                }
                                idx += imageWidth;
                            }
                        }
                    }
                }
                break;
                case Operations.FLOAT: { // float
                    for (int ch = 0; ch < channels; ch++) {
                        float[] source = (float[]) params.sourcePlanes[ch];
                        float[] dest = (float[]) params.destPlanes[ch];
                        for (int c = 0; c < imageStep; c++) {
                            idx = c * pixelCount + rangeStart * imageWidth;
                            for (w = rangeStart; w < rangeEnd; w++) {
                                System.arraycopy(source, idx, dest, idx, imageWidth);

                                // Minimum
                                for (j = -1; j >= -params.order && 0 <= w + j; j--) {
                                    // The float path folds each neighbour row above into dest.
                                    ArrayCompare.elementwiseMinFloat(source, idx + imageWidth * j, dest, idx, dest, idx, imageWidth);
                                }
                                for (j = 1; j <= params.order && w + j < imageHeight; j++) {
                                    ArrayCompare.elementwiseMinFloat(source, idx + imageWidth * j, dest, idx, dest, idx, imageWidth);
                                }
                                idx += imageWidth;
                            }
                        }
                    }
                }
                break;
                case Operations.DOUBLE: { // double
                    for (int ch = 0; ch < channels; ch++) {
                        double[] source = (double[]) params.sourcePlanes[ch];
                        double[] dest = (double[]) params.destPlanes[ch];
                        for (int c = 0; c < imageStep; c++) {
                            idx = c * pixelCount + rangeStart * imageWidth;
                            for (w = rangeStart; w < rangeEnd; w++) {
                                System.arraycopy(source, idx, dest, idx, imageWidth);

                                // Minimum
                                for (j = -1; j >= -params.order && 0 <= w + j; j--) {
                                    // The double path folds each neighbour row above into dest.
                                    ArrayCompare.elementwiseMinDouble(source, idx + imageWidth * j, dest, idx, dest, idx, imageWidth);
                                }
                                for (j = 1; j <= params.order && w + j < imageHeight; j++) {
                                    ArrayCompare.elementwiseMinDouble(source, idx + imageWidth * j, dest, idx, dest, idx, imageWidth);
                                }
                                // Each row advances by imageWidth elements, the same step as in
                                // the other types.
                                idx += imageWidth;
                            }
                        }
                    }
                }
                break;
                default:
                    // Any other dataType throws inside run, which ends this thread.
                    throw new IllegalArgumentException("Type not supported (yet).");
            }
        }
    }
}
