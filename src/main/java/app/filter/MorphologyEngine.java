/*
 * Runs one morphological pass over an image by handing it to pools of long-lived worker threads
 * and blocking until they are done. Each process call first picks a worker kind from the element
 * type and the order, and for flat arrays also the channel count. It then makes sure enough
 * workers of that kind are started and publishes the image and parameters in package-visible
 * fields. Next it gives each worker a slice of an index range and wakes it, and finally it waits
 * on this object until the workers have called workerFinished. finishedCount is the one counter
 * behind both waits, and the algorithm field records which pool the last start method prepared.
 * Pools persist between calls and only ever grow.
 */
package app.filter;

import java.util.Arrays;

public final
class MorphologyEngine implements MorphPass {

    /**
     * One pool per worker kind, kept across calls. A pool may hold more workers than the current
     * thread count; the extras are never woken and stay parked.
     */
    private ByteMaxWorker[] byteMaxWorkers = null;
    private MaxFilterWorker2[] maxFilterWorkers = null;
    private RowCopyWorker2[] rowCopyWorkers = null;
    private ByteRankWorker[] byteRankWorkers = null;
    private MultiTypeRankWorker[] multiTypeRankWorkers = null;
    private StripeWorker[] stripeWorkers = null;
    Object inputData;           // only used in (1D)-array variants
    Object outputData;          // only used in (1D)-array variants
    int width;                  // in pixels
    int height;                 // in pixels
    int channels;
    int type;
    int order;                  // radius of morphological structuring element
    Object[] inputRows = null;  // only used in (ND)-array variants
    Object[] outputRows = null; // only used in (ND)-array variants
    /**
     * Counts workerFinished signals under this object's monitor. The start methods preset it to
     * the number of workers already idle, and process resets it to 0 while every worker is parked.
     */
    private int finishedCount = 0;
    /**
     * The same three values serve both process variants. For flat arrays BYTE, MULTI_TYPE and
     * STRIPE mean byteRankWorkers, multiTypeRankWorkers and stripeWorkers. For row arrays they
     * mean byteMaxWorkers, maxFilterWorkers and rowCopyWorkers.
     */
    private enum Algorithm { BYTE, MULTI_TYPE, STRIPE };
    private Algorithm algorithm = Algorithm.BYTE;

    /**
     * Filters a flat array laid out as rows of width*channels values, the layout StripeWorker
     * indexes. threads must be at least 1: with zero the pool check passes, and then cutting the
     * ranges divides by zero.
     */
    @Override
    public final void process (
            Object input,
            int width,
            int height,
            int depth,
            int channels,
            int type,
            int order,
            Object output,
            int threads
            ) {

        // Checked before any pool or shared field is touched, so a rejected order leaves the
        // engine as it was.
        if (order <= 0) {
            throw new IllegalArgumentException("The structuring element order must be positive.");
        }
        this.order = order;

        // prepare threads:
        switch (type) {
            case Operations.DOUBLE:   // double
            case Operations.FLOAT:   // float
            case Operations.INTEGER: { // int
                // Rank workers are used only for a single channel with order 5 or more. Example:
                // order 4 with one channel goes to stripe workers, and so does order 5 with three
                // channels.
                if ((order > 4) && (channels == 1)) startMultiTypeRankWorkers(threads);
                else startStripeWorkers(threads);
                break;
            }
            case Operations.SHORT: { // short
                if ((order > 4) && (channels == 1)) startMultiTypeRankWorkers(threads);
                else startStripeWorkers(threads);
                break;
            }
            case Operations.BYTE: { // byte
                // Bytes switch earlier than the other types: order 4 already uses rank workers,
                // whatever the channel count.
                if (order <= 3) startStripeWorkers(threads);
                else startByteRankWorkers(threads);
                break;
            }
            default:
                // Thrown before the shared fields are written, so no worker ever sees an unknown
                // type.
                throw new IllegalArgumentException("Object type unknown.");
        }


        // run engine:
        inputData = input;
        outputData = output;
        // These fields are written before any worker is woken. A worker reads them after
        // reacquiring its lock, and that lock hand-off is what makes the new values visible to it.
        this.width = width;
        this.height = height;
        this.channels = channels;
        this.type = type;

        // wait until all worker have initialized
        synchronized (this) {
            // finishedCount is either preset to threads because the pool was already big enough,
            // or preset to the old pool size and raised once by each newly started worker as it
            // first parks. Example: a pool of 2 grown to 4 starts at 2, and this returns after the
            // two new threads signal.
            while (finishedCount != threads) {
                try {
                    wait();
                } catch (InterruptedException ie) {
                    // An interrupt is only printed, and the loop goes back to waiting, so process
                    // never returns before the count is reached.
                    ie.printStackTrace();
                }
            }
        }

        // No worker can raise the counter here, because every one is parked in lock.wait until
        // notified below. Resetting now makes the final wait count only this run's completions.
        finishedCount = 0;
        switch (algorithm) {
            case STRIPE:{
                // Rows are cut into equal stripes, and the last worker also takes the remainder.
                // Example: height 10 and threads 3 give step 3 and ranges [0,3), [3,6), [6,10).
                // With more threads than rows, step is 0 and every range but the last is empty,
                // yet each worker is still woken and still signals.
                int step = (height / threads);
                int i = 0;
                while (i < (threads - 1)) {
                    stripeWorkers[i].setRange(i * step, (i + 1) * step);
                    // notify needs the worker's lock. The worker holds that lock from its signal
                    // until wait releases it, so this notify cannot fire early and be lost.
                    synchronized (stripeWorkers[i].lock) {
                        stripeWorkers[i].lock.notify();
                    }
                    i++;
                }
                stripeWorkers[i].setRange(i * step, height);
                synchronized (stripeWorkers[i].lock) {
                    stripeWorkers[i].lock.notify();
                }
                break;
            }
            case MULTI_TYPE:{
                // Work here is indexed over width + height units rather than rows, with the
                // remainder again going to the last worker. Example: width 8, height 4 and threads
                // 3 give step 4 and ranges [0,4), [4,8), [8,12).
                int step = ((width + height) / threads);
                int i = 0;
                while (i < (threads - 1)) {
                    multiTypeRankWorkers[i].setRange(i * step, (i + 1) * step);
                    synchronized (multiTypeRankWorkers[i].lock) {
                        multiTypeRankWorkers[i].lock.notify();
                    }
                    i++;
                }
                multiTypeRankWorkers[i].setRange(i * step, (width + height));
                synchronized (multiTypeRankWorkers[i].lock) {
                    multiTypeRankWorkers[i].lock.notify();
                }
                break;
            }
            case BYTE:{
                int step = ((width + height) / threads);
                int i = 0;
                while (i < (threads - 1)) {
                    byteRankWorkers[i].setRange(i * step, (i + 1) * step);
                    synchronized (byteRankWorkers[i].lock) {
                        byteRankWorkers[i].lock.notify();
                    }
                    i++;
                }
                byteRankWorkers[i].setRange(i * step, (width + height));
                synchronized (byteRankWorkers[i].lock) {
                    byteRankWorkers[i].lock.notify();
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown algorithm.");
        } // switch

        // wait until all worker have finished:
        synchronized (this) {
            // Each woken worker calls workerFinished once as it loops back to its lock, so this
            // returns after exactly threads completions. That same signal counts as the worker's
            // readiness on the next call, because the start method then presets finishedCount to
            // threads.
            while (finishedCount != threads) {
                try {
                    wait();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }

    } // process

    /**
     * Selects BYTE and makes sure byteRankWorkers holds at least threads started workers. It sets
     * finishedCount so that the ready wait in process counts only signals still to come.
     */
    private void startByteRankWorkers(int threads) {
        algorithm = Algorithm.BYTE;
        // Workers are reused when there are at least threads of them. Otherwise the set only
        // grows: the missing workers are created and started.
        if ((byteRankWorkers != null) && (byteRankWorkers.length >= threads)) finishedCount = threads;
        else {
            // Starts at the number of old workers, which are idle, before the new threads start,
            // so the ready wait in process counts exactly the new ones' first signals on top.
            int started = (byteRankWorkers == null) ? 0 : byteRankWorkers.length;
            finishedCount = started;
            // Arrays.copyOf keeps the running workers at their indexes and pads with nulls, which
            // the loop below fills with new started threads.
            byteRankWorkers = (byteRankWorkers == null) ? new ByteRankWorker[threads]
                    : Arrays.copyOf(byteRankWorkers, threads);
            for (int i = started; i < threads; i++) {
                byteRankWorkers[i] = new ByteRankWorker(this);
                byteRankWorkers[i].start();
            }
        }
    } // startByteRankWorkers


    /**
     * Same growth scheme as startByteRankWorkers, applied to multiTypeRankWorkers under
     * MULTI_TYPE.
     */
    private void startMultiTypeRankWorkers(int threads) {
        algorithm = Algorithm.MULTI_TYPE;
        if ((multiTypeRankWorkers != null) && (multiTypeRankWorkers.length >= threads)) finishedCount = threads;
        else {
            int started = (multiTypeRankWorkers == null) ? 0 : multiTypeRankWorkers.length;
            finishedCount = started;
            multiTypeRankWorkers = (multiTypeRankWorkers == null) ? new MultiTypeRankWorker[threads]
                    : Arrays.copyOf(multiTypeRankWorkers, threads);
            for (int i = started; i < threads; i++) {
                multiTypeRankWorkers[i] = new MultiTypeRankWorker(this);
                multiTypeRankWorkers[i].start();
            }
        }
    } // startMultiTypeRankWorkers

    /**
     * Same growth scheme, applied to stripeWorkers under STRIPE.
     */
    private void startStripeWorkers(int threads) {
        algorithm = Algorithm.STRIPE;
        if ((stripeWorkers != null) && (stripeWorkers.length >= threads)) finishedCount = threads;
        else {
            int started = (stripeWorkers == null) ? 0 : stripeWorkers.length;
            finishedCount = started;
            stripeWorkers = (stripeWorkers == null) ? new StripeWorker[threads]
                    : Arrays.copyOf(stripeWorkers, threads);
            for (int i = started; i < threads; i++) {
                stripeWorkers[i] = new StripeWorker(this);
                stripeWorkers[i].start();
            }
        }
    } // startStripeWorkers



    /**
     * Row-array variant: each element of input and output is one row. Order 3 or less goes to
     * row-copy workers. Higher orders go to max-filter workers, except bytes, which get their own
     * max workers. The hand-off and both waits work as in the flat variant.
     */
    @Override
    public final void process (
            Object[] input,
            int width,
            int height,
            int channels,
            int type,
            int order,
            Object[] output,
            int threads
            ) {

        if (order <= 0) {
            throw new IllegalArgumentException("The structuring element order must be positive.");
        }
        this.order = order;

        // prepare threads:
        switch (type) {
            case Operations.DOUBLE:   // double
            case Operations.FLOAT:   // float
            case Operations.INTEGER: { // int
                if (order <= 3) startRowCopyWorkers(threads);
                else startMaxFilterWorkers(threads);
                break;
            }
            case Operations.SHORT: { // short
                if (order <= 3) startRowCopyWorkers(threads);
                else startMaxFilterWorkers(threads);
                break;
            }
            case Operations.BYTE: { // byte
                if (order <= 3) startRowCopyWorkers(threads);
                else startByteMaxWorkers(threads);
                break;
            }
            default:
                throw new IllegalArgumentException("Object type unknown.");
        }


        // run engine:
        inputRows = input;
        outputRows = output;
        this.width = width;
        this.height = height;
        // The channels argument is overridden here; the row variant always publishes a single
        // channel.
        this.channels = 1;
        this.type = type;

        synchronized (this) {
            while (finishedCount != threads) {
                try {
                    wait();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        } // wait until all worker have initialized

        finishedCount = 0;
        switch (algorithm) {
            case STRIPE:{
                // Same row split as the flat variant, but handed to rowCopyWorkers, the pool
                // STRIPE stands for in this variant.
                int step = (height / threads);
                int i = 0;
                while (i < (threads - 1)) {
                    rowCopyWorkers[i].setRange(i * step, (i + 1) * step);
                    synchronized (rowCopyWorkers[i].lock) {
                        rowCopyWorkers[i].lock.notify();
                    }
                    i++;
                }
                rowCopyWorkers[i].setRange(i * step, height);
                synchronized (rowCopyWorkers[i].lock) {
                    rowCopyWorkers[i].lock.notify();
                }
                break;
            }
            case MULTI_TYPE:{
                // Split over width + height as in the flat variant; here MULTI_TYPE means
                // maxFilterWorkers.
                int step = ((width + height) / threads);
                int i = 0;
                while (i < (threads - 1)) {
                    maxFilterWorkers[i].setRange(i * step, (i + 1) * step);
                    synchronized (maxFilterWorkers[i].lock) {
                        maxFilterWorkers[i].lock.notify();
                    }
                    i++;
                }
                maxFilterWorkers[i].setRange(i * step, (width + height));
                synchronized (maxFilterWorkers[i].lock) {
                    maxFilterWorkers[i].lock.notify();
                }
                break;
            }
            case BYTE:{
                int step = ((width + height) / threads);
                int i = 0;
                while (i < (threads - 1)) {
                    byteMaxWorkers[i].setRange(i * step, (i + 1) * step);
                    synchronized (byteMaxWorkers[i].lock) {
                        byteMaxWorkers[i].lock.notify();
                    }
                    i++;
                }
                byteMaxWorkers[i].setRange(i * step, (width + height));
                synchronized (byteMaxWorkers[i].lock) {
                    byteMaxWorkers[i].lock.notify();
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown algorithm.");
        } // switch

        // wait until all worker have finished:
        synchronized (this) {
            while (finishedCount != threads) {
                try {
                    wait();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
    } // process

    /**
     * Growth scheme as in startByteRankWorkers, applied to byteMaxWorkers. It shares the BYTE
     * value with the rank workers, so the start method called just before the switch decides which
     * pool the switch uses.
     */
    private void startByteMaxWorkers(int threads) {
        algorithm = Algorithm.BYTE;
        if ((byteMaxWorkers != null) && (byteMaxWorkers.length >= threads)) finishedCount = threads;
        else {
            int started = (byteMaxWorkers == null) ? 0 : byteMaxWorkers.length;
            finishedCount = started;
            byteMaxWorkers = (byteMaxWorkers == null) ? new ByteMaxWorker[threads]
                    : Arrays.copyOf(byteMaxWorkers, threads);
            for (int i = started; i < threads; i++) {
                byteMaxWorkers[i] = new ByteMaxWorker(this);
                byteMaxWorkers[i].start();
            }
        }
    } // startByteMaxWorkers

    private void startMaxFilterWorkers(int threads) {
        algorithm = Algorithm.MULTI_TYPE;
        if ((maxFilterWorkers != null) && (maxFilterWorkers.length >= threads)) finishedCount = threads;
        else {
            int started = (maxFilterWorkers == null) ? 0 : maxFilterWorkers.length;
            finishedCount = started;
            maxFilterWorkers = (maxFilterWorkers == null) ? new MaxFilterWorker2[threads]
                    : Arrays.copyOf(maxFilterWorkers, threads);
            for (int i = started; i < threads; i++) {
                maxFilterWorkers[i] = new MaxFilterWorker2(this);
                maxFilterWorkers[i].start();
            }
        }
    } // startMaxFilterWorkers

    private void startRowCopyWorkers(int threads) {
        algorithm = Algorithm.STRIPE;
        if ((rowCopyWorkers != null) && (rowCopyWorkers.length >= threads)) finishedCount = threads;
        else {
            int started = (rowCopyWorkers == null) ? 0 : rowCopyWorkers.length;
            finishedCount = started;
            rowCopyWorkers = (rowCopyWorkers == null) ? new RowCopyWorker2[threads]
                    : Arrays.copyOf(rowCopyWorkers, threads);
            for (int i = started; i < threads; i++) {
                rowCopyWorkers[i] = new RowCopyWorker2(this);
                rowCopyWorkers[i].start();
            }
        }
    } // startRowCopyWorkers



    /**
     * Called by each worker while it holds its own lock, both when it first starts and after every
     * pass. synchronized keeps increments from concurrent workers from being lost, and notify
     * wakes the thread blocked in process.
     */
    protected final synchronized void workerFinished() {
        finishedCount++;
        notify();
    }

} // MorphologyEngine
