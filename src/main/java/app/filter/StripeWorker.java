/*
 * Computes one horizontal stripe of rows of a flat, interleaved image for MorphologyEngine, as one
 * of several threads that each own a row range. For each row it first copies the input row to the
 * output. Then for yn = 1..order it folds in a shifted copy of row yn above and of row yn below,
 * clipped at the image top and bottom. Input is only read, and output is written only inside this
 * worker's rows. The thread parks on lock between passes and reports each pass through
 * engine.workerFinished.
 */
package app.filter;

import imaging.ArrayCompare;

// Stripe parallelization for morphology:

final class StripeWorker extends Thread {
    /**
     * Half-open row range [startRow, endRow), set by the engine before it wakes the thread.
     */
    private int startRow;
    private int endRow;
    public Object lock = new Object();
    private boolean started = false;
    private MorphologyEngine engine;

    // constructor:
    public StripeWorker(MorphologyEngine engine) {
        this.engine = engine;
    }

    /**
     * The engine calls this before notifying lock. The worker reads the range only after it
     * reacquires lock, which makes these writes visible to it.
     */
    public final void setRange(int startRow, int endRow) {
        this.startRow = startRow;
        this.endRow = endRow;
    }

    @Override
    public final void run() {

        int type, width, height, channels, rowLength;

        while (true) {
            // Reports ready, or done with the previous pass, while holding lock, so the engine's
            // notify on lock cannot slip in before wait.
            synchronized (lock) {
                try {
                    engine.workerFinished();
                    lock.wait();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
            // Copied from the engine after each wake-up; the engine writes these before waking any
            // worker.
            type = engine.type;
            width = engine.width;
            height = engine.height;
            channels = engine.channels;
            // Values per image row. A shift of yn*channels moves by yn pixels while staying on the
            // same channel. Example: width 4 and channels 3 give rowLength 12, and yn 1 shifts by
            // 3 values.
            rowLength = width * channels;

            // perform filter operation:
            switch (type) {
                case Operations.INTEGER: { // int
                    int[] input, output; // same data type
                    input = (int[]) engine.inputData;
                    output = (int[]) engine.outputData;

                    int rowPointer, yp, yn;
                    // Flat index of the first value of startRow, advanced by rowLength for each
                    // row.
                    rowPointer = startRow * rowLength;

                    for (int i = startRow; i < endRow; i++) {
                        // copy input to output:
                        System.arraycopy(input, rowPointer, output, rowPointer, rowLength); // same areas

                        // rows above:
                        yp = rowPointer - (width * channels);
                        yn = 1;
                        // Row i-yn, read from pixel yn onward, is combined into row i from pixel 0
                        // over rowLength - yn*channels values, so output pixel (i, c) meets input
                        // pixel (i-yn, c+yn). yp steps one row up per yn, and the loop stops at
                        // order or at the top row.
                        while ((yn <= engine.order) && ((rowPointer - yn * rowLength) >= 0)) {
                            // output is both an operand and the destination, so each call builds
                            // on what the earlier calls left in the row.
                            ArrayCompare.elementwiseMaxInt(input, yp + yn * channels, output, rowPointer, output, rowPointer, rowLength - yn * channels);
                            yn++;
                            yp -= rowLength;
                        }
                        // Row i+yn, read from pixel 0, is combined into row i from pixel yn, so
                        // output pixel (i, c) meets input pixel (i+yn, c-yn). Example: with order
                        // 2, row 0 and height 10, no rows above are used and rows 1 and 2 below
                        // are.
                        yp = rowPointer + (width * channels);
                        yn = 1;
                        while ((yn <= engine.order) && ((i + yn) < height)) { // blocked at bottom
                            ArrayCompare.elementwiseMaxInt(input, yp, output, rowPointer + (yn * channels), output, rowPointer + (yn * channels), rowLength - (yn * channels));
                            yn++;
                            yp += rowLength;
                        }
                        rowPointer += rowLength;
                    }
                    break; // int
                }
                case Operations.BYTE: { // byte
                    byte[] input, output; // same data type
                    input = (byte[]) engine.inputData;
                    output = (byte[]) engine.outputData;

                    int rowPointer, yp, yn;
                    rowPointer = startRow * rowLength;

                    for (int i = startRow; i < endRow; i++) {
                        // copy input to output:
                        System.arraycopy(input, rowPointer, output, rowPointer, rowLength); // same areas

                        // rows above:
                        yp = rowPointer - rowLength;
                        yn = 1;
                        // Same loop as the int case; -yn >= -order is the same test as yn <=
                        // order.
                        while ((-yn >= -engine.order) && ((rowPointer - yn * rowLength) >= 0)) {
                            ArrayCompare.elementwiseMaxUnsignedByte(input, yp + (yn * channels), output, rowPointer, output, rowPointer, rowLength - (yn * channels));
                            yn++;
                            yp -= rowLength;
                        }
                        yp = rowPointer + rowLength;
                        yn = 1;
                        while ((yn <= engine.order) && ((i + yn) < height)) { // blocked at bottom
                            ArrayCompare.elementwiseMaxUnsignedByte(input, yp, output, rowPointer + (yn * channels), output, rowPointer + (yn * channels), rowLength - (yn * channels));
                            yn++;
                            yp += rowLength;
                        }
                        rowPointer += rowLength;
                    }
                    break; // byte
                } // byte
                case Operations.SHORT: { // short
                    short[] input, output; // same data type
                    input = (short[]) engine.inputData;
                    output = (short[]) engine.outputData;

                    int rowPointer, yp, yn;
                    rowPointer = startRow * rowLength;

                    for (int i = startRow; i < endRow; i++) {
                        // copy input to output:
                        System.arraycopy(input, rowPointer, output, rowPointer, rowLength); // same areas

                        // rows above:
                        yp = rowPointer - rowLength;
                        yn = 1;
                        // Same shifted-row pattern as the byte case, using the short comparison.
                        while ((-yn >= -engine.order) && ((rowPointer - yn * rowLength) >= 0)) {
                            ArrayCompare.elementwiseMaxUnsignedShort(input, yp + (yn * channels), output, rowPointer, output, rowPointer, rowLength - (yn * channels));
                            yn++;
                            yp -= rowLength;
                        }
                        yp = rowPointer + rowLength;
                        yn = 1;
                        while ((yn <= engine.order) && ((i + yn) < height)) { // blocked at bottom
                            ArrayCompare.elementwiseMaxUnsignedShort(input, yp, output, rowPointer + (yn * channels), output, rowPointer + (yn * channels), rowLength - (yn * channels));
                            yn++;
                            yp += rowLength;
                        }
                        rowPointer += rowLength;
                    }
                    break; // short
                } // short
                case Operations.FLOAT: { // float
                    float[] input, output; // same data type
                    input = (float[]) engine.inputData;
                    output = (float[]) engine.outputData;

                    int rowPointer, yp, yn;
                    rowPointer = startRow * rowLength;

                    for (int i = startRow; i < endRow; i++) {
                        // copy input to output:
                        System.arraycopy(input, rowPointer, output, rowPointer, rowLength); // same areas
                        // rows above:
                        yp = rowPointer - rowLength;
                        yn = 1;
                        while ((-yn >= -engine.order) && ((rowPointer - yn * rowLength) >= 0)) {
                            // Same shifted-row pattern, using the float comparison.
                            ArrayCompare.elementwiseMaxFloat(input, yp + (yn * channels), output, rowPointer, output, rowPointer, rowLength - (yn * channels));
                            yn++;
                            yp -= rowLength;
                        }
                        yp = rowPointer + rowLength;
                        yn = 1;
                        while ((yn <= engine.order) && ((i + yn) < height)) { // blocked at bottom
                            ArrayCompare.elementwiseMaxFloat(input, yp, output, rowPointer + (yn * channels), output, rowPointer + (yn * channels), rowLength - (yn * channels));
                            yn++;
                            yp += rowLength;
                        }
                        rowPointer += rowLength;
                    }
                    break; // float
                } // float
                case Operations.DOUBLE: { // double
                    double[] input, output; // same data type
                    input = (double[]) engine.inputData;
                    output = (double[]) engine.outputData;

                    int rowPointer, yp, yn;
                    rowPointer = startRow * rowLength;

                    for (int i = startRow; i < endRow; i++) {
                        // copy input to output:
                        System.arraycopy(input, rowPointer, output, rowPointer, rowLength); // same areas
                        // rows above:
                        yp = rowPointer - rowLength;
                        yn = 1;
                        while ((-yn >= -engine.order) && ((rowPointer - yn * rowLength) >= 0)) {
                            // Same shifted-row pattern, using the double comparison.
                            ArrayCompare.elementwiseMaxDouble(input, yp + (yn * channels), output, rowPointer, output, rowPointer, rowLength - (yn * channels));
                            yn++;
                            yp -= rowLength;
                        }
                        yp = rowPointer + rowLength;
                        yn = 1;
                        while ((yn <= engine.order) && ((i + yn) < height)) { // blocked at bottom
                            ArrayCompare.elementwiseMaxDouble(input, yp, output, rowPointer + (yn * channels), output, rowPointer + (yn * channels), rowLength - (yn * channels));
                            yn++;
                            yp += rowLength;
                        }
                        rowPointer += rowLength;
                    }
                    break; // double
                } // double
                default: {
                    // Any other type throws out of run and ends this thread.
                    throw new IllegalArgumentException("Type not supported (yet).");
                }
            } // switch
        } // while true
    } // run


} // StripeWorker
