/*
 * Filters int, unsigned short, float and double image data column by column on a worker thread
 * driven by a shared ParallelMorphFilter2. The filter calls setRange to set the row range and to
 * size a column buffer to params.height. After that, run keeps looping: it reports done through
 * signalWorkerDone, blocks on lock until notified, then reads type, sizes, stride, order and band
 * arrays from the filter. For each start index it walks a column downward and stores an
 * intermediate result in the buffer in reversed order. It then walks that buffer forward and
 * writes results back into the output at the original positions, repeating the same steps per type
 * with its own lowest-value sentinel.
 */
package app.filter;

/**
 * Worker thread applying a column-wise maximum filter to a range of rows. The
 * parameters and the image arrays are read from the calling filter.
 * <p>
 * Type codes: -1 int, -3 unsigned short, -4 float, -5 double.
 */
final class MaxFilterRowWorker extends Thread {

    /**
     * The first row to process.
     */
    private int rowStart;
    /**
     * The row after the last row to process.
     */
    private int rowEnd;
    /**
     * The int column buffer (int and unsigned short data).
     */
    private int[] intBuffer = null;
    /**
     * The float column buffer.
     */
    private float[] floatBuffer = null;
    /**
     * The double column buffer.
     */
    private double[] doubleBuffer = null;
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
    public MaxFilterRowWorker(ParallelMorphFilter2 parallelFilter) {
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
        // setRange must run before the worker is notified for a task, because run uses rowStart,
        // rowEnd and the column buffer as they are and needs a buffer that holds params.height
        // samples.
        this.rowStart = rowStart;
        this.rowEnd = rowEnd;

        //initialize column buffers (single column processing).
        switch (params.typeCode) {
            // Unsigned short and int data share intBuffer because run masks each short sample with
            // 0xffff into an int before buffering it.
            case Operations.SHORT:
            case Operations.INTEGER:
                // The buffer is kept across tasks and only reallocated when params.height changes,
                // so every column walk of height samples fits exactly; switching type leaves the
                // buffers of the other types untouched.
                if (intBuffer == null || intBuffer.length != params.height) {
                    intBuffer = null;
                    intBuffer = new int[params.height];
                }
                break;
            case Operations.FLOAT:
                if (floatBuffer == null || floatBuffer.length != params.height) {
                    floatBuffer = null;
                    floatBuffer = new float[params.height];
                }
                break;
            case Operations.DOUBLE:
                if (doubleBuffer == null || doubleBuffer.length != params.height) {
                    doubleBuffer = null;
                    doubleBuffer = new double[params.height];
                }
                break;
            // Byte data and any other code are rejected here, and run has no byte case either.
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
                // Each loop pass first reports completion of the previous task, or readiness on
                // the first pass, and then waits. Because both happen while holding lock, a thread
                // that must own lock to call notify cannot slip its notify in between and have it
                // lost.
                try {
                    //we are ready
                    params.signalWorkerDone();
                    // Waiting releases lock, so another thread can take it and notify this worker.
                    lock.wait();
                } catch (InterruptedException ex) {
                    // An interrupt ends the worker; it does not filter again.
                    ex.printStackTrace();
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            //read only copies of the current task - no synch overhead here.
            final int typeCode = params.typeCode;
            // Task parameters are copied into locals once per task; the inner loops still read
            // params.order, params.inputs and params.outputs directly.
            final int width = params.width;
            final int height = params.height;
            final int stride = params.rowStride;
            final int bands = params.bands;
            // y > miniRowEnd is true exactly for the last params.order positions of a column,
            // called the tail below. Example: height 5 and order 2 give miniRowEnd 2, so only y =
            // 3 and y = 4 are tail positions.
            final int miniRowEnd = height - params.order - 1;

            //switch on the type and filter...
            switch (typeCode) {
                // Unsigned short case: samples are masked to 0..65535, and 0, the smallest masked
                // value, serves as the lowest value for the trackers.
                case Operations.SHORT:
                    for (int b = 0; b < bands; b++) {
                        short[] srcs = (short[]) params.inputs[b];
                        short[] dests = (short[]) params.outputs[b];
                        // Each j in [rowStart, rowEnd) with each i gives a start index j * width +
                        // i, and the column walk then steps by stride for height samples, so
                        // source and destination need at least start + (height - 1) * stride + 1
                        // elements.
                        for (int j = rowStart; j < rowEnd; j++) {
                            //process one row.
                            for (int i = 0, src = i + j * width; i < width; i++, src++) {
                                // tempM gathers the largest tail sample seen while a value is
                                // held, value is what gets carried to the next step, and counter
                                // counts consecutive steps in which value was held above the
                                // current sample.
                                int tempM = 0;
                                int value = 0;
                                int counter = 0;

                                //fill in the column buffer (reversed)
                                for (int y = 0; y < height; y++) {
                                    //read value
                                    int newVal = tempM;
                                    int lastValue = value;
                                    // Masking turns the signed short back into its unsigned value
                                    // so comparisons and maxima follow unsigned order; the later
                                    // cast to short keeps the low 16 bits unchanged.
                                    int tempBot = srcs[src + y * stride] & 0xffff;

                                    //get top
                                    if (y > miniRowEnd) {
                                        // Only tail samples feed tempM; everywhere else it is
                                        // reset, so tempM can only rise above 0 near the column
                                        // end.
                                        if (newVal < tempBot) {
                                            tempM = tempBot;
                                        } else {
                                            tempM = newVal;
                                        }
                                    } else {
                                        tempM = 0;
                                    }
                                    // Hold branch: the previous value is kept while it is larger
                                    // than the current sample, for at most params.order
                                    // consecutive steps, after which the else branch runs.
                                    if (lastValue > tempBot && counter < params.order) { //we are within the minimal skipping distance...
                                        value = lastValue;
                                        counter++;
                                    } else {
                                        //reset
                                        if (y > miniRowEnd && counter >= params.order) { //we skipped enough...
                                            // After a full run of params.order holds inside the
                                            // tail, the tail maximum gathered during that run
                                            // replaces the held value instead of the current
                                            // sample.
                                            value = tempM;
                                        } else {
                                            value = tempBot;
                                        }
                                        // Both trackers restart after every step that does not
                                        // hold, so tempM never spans more than one run of holds.
                                        tempM = 0;
                                        counter = 0;
                                    }
                                    //### FUSED MAX OPERATION
                                    if (y - params.order < 0) {
                                        // Reversed store: sample y goes to index height - y - 1,
                                        // so the backward pass reads the column from its last
                                        // sample to its first while x counts up. The first
                                        // params.order positions have no sample params.order steps
                                        // above them, so they store value alone.
                                        intBuffer[height - y - 1] = value;
                                    } else {
                                        // Fused max with the sample params.order steps above.
                                        // Example, order 2, column 1, 5, 3, 2, 4: the buffer
                                        // becomes 4, 5, 5, 5, 1. At y = 4 two holds are used up,
                                        // so value becomes the tail maximum 4, and max(4, sample
                                        // 3) stores 4 at index 0.
                                        intBuffer[height - y - 1] = Math.max(
                                                value, srcs[src + (y - params.order) * stride] & 0xffff);
                                    }

                                }
                                //now backwards.
                                tempM = 0;
                                // The backward pass reruns the hold logic over the buffer. Here
                                // tempM follows rises in the buffered values and is not limited to
                                // a tail.
                                value = 0;
                                int k = 0;
                                int in = 0;
                                for (int x = 0; x < height; x++) {
                                    //save values
                                    int tempMB = tempM;
                                    int tempB = value;
                                    int tempTB = in;

                                    //read input
                                    in = intBuffer[x];

                                    //update maximum only if neccessary
                                    if (x == 0) {
                                        // The first buffered value always seeds tempM, since there
                                        // is no earlier input to compare with.
                                        tempM = in;
                                    } else if (in > tempTB && tempM < in) {
                                        // tempM takes the new input only when it rises above both
                                        // the previous input and the current tempM; otherwise it
                                        // stays as it was, since tempMB equals tempM at this
                                        // point.
                                        tempM = in;
                                    } else {
                                        tempM = tempMB;
                                    }
                                    //############# COMPARISON START
                                    if (tempB > in && k < params.order) { //we are within the minimal skipping distance...
                                        // As in the forward pass, a held value lasts for at most
                                        // params.order consecutive steps.
                                        value = tempB;
                                        k++;
                                    } else {
                                        if (k >= params.order) {
                                            // After a full run of params.order holds, the result
                                            // is the largest rising value seen during that run
                                            // rather than the current input.
                                            value = tempM;
                                        } else {
                                            value = in;
                                        }
                                        //reset
                                        tempM = 0;
                                        k = 0;
                                    }
                                    //############# COMPARISON END
                                    //############# WRITE
                                    if (x < params.order) {
                                        // x maps back to position height - x - 1, which undoes the
                                        // reversal so each result lands where its sample was read.
                                        // Continuing the example, buffer 4, 5, 5, 5, 1 gives
                                        // output 5, 5, 5, 5, 4 for positions 0 to 4.
                                        dests[src + (height - x - 1) * stride] = (short) value;
                                    } else {
                                        // Second fused max with the buffered value params.order
                                        // steps earlier in backward order, which is the
                                        // intermediate result params.order positions further down
                                        // the column.
                                        dests[src + (height - x - 1) * stride] = (short) Math.max(
                                                value, intBuffer[x - params.order]);
                                    }

                                }

                            }
                        }
                    }
                    break;
                // Int case: the same steps as the unsigned short case without masking, with
                // Integer.MIN_VALUE as the lowest value so negative samples compare correctly.
                case Operations.INTEGER:
                    for (int b = 0; b < bands; b++) {
                        int[] srcs = (int[]) params.inputs[b];
                        int[] dests = (int[]) params.outputs[b];
                        for (int j = rowStart; j < rowEnd; j++) {
                            //process one row.
                            for (int i = 0, src = i + j * width; i < width; i++, src++) {
                                int tempM = Integer.MIN_VALUE;
                                int value = Integer.MIN_VALUE;
                                int counter = 0;

                                //fill in the column buffer (reversed)
                                for (int y = 0; y < height; y++) {
                                    //read value
                                    int newVal = tempM;
                                    int lastValue = value;
                                    int tempBot = srcs[src + y * stride];

                                    //get top
                                    if (y > miniRowEnd) {
                                        if (newVal < tempBot) {
                                            tempM = tempBot;
                                        } else {
                                            tempM = newVal;
                                        }
                                    } else {
                                        tempM = Integer.MIN_VALUE;
                                    }
                                    if (lastValue > tempBot && counter < params.order) { //we are within the minimal skipping distance...
                                        value = lastValue;
                                        counter++;
                                    } else {
                                        //reset
                                        if (y > miniRowEnd && counter >= params.order) { //we skipped enough...
                                            value = tempM;
                                        } else {
                                            value = tempBot;
                                        }
                                        tempM = Integer.MIN_VALUE;
                                        counter = 0;
                                    }
                                    //### FUSED MAX OPERATION
                                    if (y - params.order < 0) {
                                        intBuffer[height - y - 1] = value;
                                    } else {
                                        intBuffer[height - y - 1] = Math.max(
                                                value, srcs[src + (y - params.order) * stride]);
                                    }

                                }
                                //now backwards.
                                tempM = Integer.MIN_VALUE;
                                value = Integer.MIN_VALUE;
                                int k = 0;
                                int in = Integer.MIN_VALUE;
                                for (int x = 0; x < height; x++) {
                                    //save values
                                    int tempMB = tempM;
                                    int tempB = value;
                                    int tempTB = in;

                                    //read input
                                    in = intBuffer[x];

                                    //update maximum only if neccessary
                                    if (x == 0) {
                                        tempM = in;
                                    } else if (in > tempTB && tempM < in) {
                                        tempM = in;
                                    } else {
                                        tempM = tempMB;
                                    }
                                    //############# COMPARISON START
                                    if (tempB > in && k < params.order) { //we are within the minimal skipping distance...
                                        value = tempB;
                                        k++;
                                    } else {
                                        if (k >= params.order) {
                                            value = tempM;
                                        } else {
                                            value = in;
                                        }
                                        //reset
                                        tempM = Integer.MIN_VALUE;
                                        k = 0;
                                    }
                                    //############# COMPARISON END
                                    //############# WRITE
                                    if (x < params.order) {
                                        dests[src + (height - x - 1) * stride] = value;
                                    } else {
                                        dests[src + (height - x - 1) * stride] = Math.max(
                                                value, intBuffer[x - params.order]);
                                    }

                                }

                            }
                        }
                    }
                    break;
                // Float case: -Float.MAX_VALUE is the lowest value. Comparisons with NaN are
                // false, so a NaN sample always takes the reset branch, and Math.max returns NaN
                // when either argument is NaN.
                case Operations.FLOAT:
                    for (int b = 0; b < bands; b++) {
                        float[] srcf = (float[]) params.inputs[b];
                        float[] destf = (float[]) params.outputs[b];
                        for (int j = rowStart; j < rowEnd; j++) {
                            //process one row.
                            for (int i = 0, src = i + j * width; i < width; i++, src++) {
                                float tempMf = -Float.MAX_VALUE;
                                float valuef = -Float.MAX_VALUE;
                                int counter = 0;

                                //fill in the column buffer (reversed)
                                for (int y = 0; y < height; y++) {
                                    //read value
                                    float newValf = tempMf;
                                    float lastValuef = valuef;
                                    float tempBotf = srcf[src + y * stride];

                                    //get top
                                    if (y > miniRowEnd) {
                                        if (newValf < tempBotf) {
                                            tempMf = tempBotf;
                                        } else {
                                            tempMf = newValf;
                                        }
                                    } else {
                                        tempMf = -Float.MAX_VALUE;
                                    }
                                    if (lastValuef > tempBotf && counter < params.order) {
                                        valuef = lastValuef;
                                        counter++;
                                    } else {
                                        //reset
                                        if (y > miniRowEnd && counter >= params.order) {
                                            valuef = tempMf;
                                        } else {
                                            valuef = tempBotf;
                                        }
                                        tempMf = -Float.MAX_VALUE;
                                        counter = 0;
                                    }
                                    //### FUSED MAX OPERATION
                                    if (y - params.order < 0) {
                                        floatBuffer[height - y - 1] = valuef;
                                    } else {
                                        floatBuffer[height - y - 1] = Math.max(
                                                valuef, srcf[src + (y - params.order) * stride]);
                                    }

                                }
                                //now backwards.
                                tempMf = -Float.MAX_VALUE;
                                valuef = -Float.MAX_VALUE;
                                int k = 0;
                                float in = -Float.MAX_VALUE;
                                for (int x = 0; x < height; x++) {
                                    //save values
                                    float tempMB = tempMf;
                                    float tempB = valuef;
                                    float tempTB = in;

                                    //read input
                                    in = floatBuffer[x];

                                    //update maximum only if neccessary
                                    if (x == 0) {
                                        tempMf = in;
                                    } else if (in > tempTB && tempMf < in) {
                                        tempMf = in;
                                    } else {
                                        tempMf = tempMB;
                                    }
                                    //############# COMPARISON START
                                    if (tempB > in && k < params.order) { //we are within the minimal skipping distance...
                                        valuef = tempB;
                                        k++;
                                    } else {
                                        if (k >= params.order) {
                                            valuef = tempMf;
                                        } else {
                                            valuef = in;
                                        }
                                        //reset
                                        tempMf = -Float.MAX_VALUE;
                                        k = 0;
                                    }
                                    //############# COMPARISON END
                                    //############# WRITE
                                    if (x < params.order) {
                                        destf[src + (height - x - 1) * stride] = valuef;
                                    } else {
                                        destf[src + (height - x - 1) * stride] = Math.max(
                                                valuef, floatBuffer[x - params.order]);
                                    }

                                }

                            }
                        }
                    }
                    break;
                // Double case: the same steps as the float case, with double arrays and
                // -Double.MAX_VALUE as the lowest value.
                case Operations.DOUBLE:
                    for (int b = 0; b < bands; b++) {
                        double[] srcd = (double[]) params.inputs[b];
                        double[] destd = (double[]) params.outputs[b];
                        for (int j = rowStart; j < rowEnd; j++) {
                            //process one row.
                            for (int i = 0, src = i + j * width; i < width; i++, src++) {
                                double tempMd = -Double.MAX_VALUE;
                                double valued = -Double.MAX_VALUE;
                                int counter = 0;

                                //fill in the column buffer (reversed)
                                for (int y = 0; y < height; y++) {
                                    //read value
                                    double newVald = tempMd;
                                    double lastValued = valued;
                                    double tempBotd = srcd[src + y * stride];

                                    //get top
                                    if (y > miniRowEnd) {
                                        if (newVald < tempBotd) {
                                            tempMd = tempBotd;
                                        } else {
                                            tempMd = newVald;
                                        }
                                    } else {
                                        tempMd = -Double.MAX_VALUE;
                                    }
                                    if (lastValued > tempBotd && counter < params.order) {
                                        valued = lastValued;
                                        counter++;
                                    } else {
                                        //reset
                                        if (y > miniRowEnd && counter >= params.order) {
                                            valued = tempMd;
                                        } else {
                                            valued = tempBotd;
                                        }
                                        tempMd = -Double.MAX_VALUE;
                                        counter = 0;
                                    }
                                    //### FUSED MAX OPERATION
                                    if (y - params.order < 0) {
                                        doubleBuffer[height - y - 1] = valued;
                                    } else {
                                        doubleBuffer[height - y - 1] = Math.max(
                                                valued, srcd[src + (y - params.order) * stride]);
                                    }

                                }
                                //now backwards.
                                tempMd = -Double.MAX_VALUE;
                                valued = -Double.MAX_VALUE;
                                int k = 0;
                                double in = -Double.MAX_VALUE;
                                for (int x = 0; x < height; x++) {
                                    //save values
                                    double tempMB = tempMd;
                                    double tempB = valued;
                                    double tempTB = in;

                                    //read input
                                    in = doubleBuffer[x];

                                    //update maximum only if neccessary
                                    if (x == 0) {
                                        tempMd = in;
                                    } else if (in > tempTB && tempMd < in) {
                                        tempMd = in;
                                    } else {
                                        tempMd = tempMB;
                                    }
                                    //############# COMPARISON START
                                    if (tempB > in && k < params.order) { //we are within the minimal skipping distance...
                                        valued = tempB;
                                        k++;
                                    } else {
                                        if (k >= params.order) {
                                            valued = tempMd;
                                        } else {
                                            valued = in;
                                        }
                                        //reset
                                        tempMd = -Double.MAX_VALUE;
                                        k = 0;
                                    }
                                    //############# COMPARISON END
                                    //############# WRITE
                                    if (x < params.order) {
                                        destd[src + (height - x - 1) * stride] = valued;
                                    } else {
                                        destd[src + (height - x - 1) * stride] = Math.max(
                                                valued, doubleBuffer[x - params.order]);
                                    }

                                }
                            }
                        }
                    }
                    break;
                // Any other type code, byte included, throws out of run, which ends this worker
                // thread without another signalWorkerDone call.
                default:
                    throw new IllegalArgumentException("Type not supported (yet).");
            }

        }
    }

}
