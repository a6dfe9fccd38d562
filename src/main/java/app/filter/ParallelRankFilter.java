/*
 * Splits an erosion request across a reusable pool of worker threads by row bands and blocks until
 * every band is done. Each public call stores the data, geometry, padding and offset tables in
 * package-private fields that the workers read once woken. It picks one of four pools by entry
 * point and by whether mode is Operations.BYTE with kernelHead and kernelTail together shorter
 * than kernelFull. It then grows that pool if needed, gives each worker a row range and notifies
 * it. Completions are counted through workerDone, which a worker calls once when it first parks
 * and once after each pass; calls must not overlap, because all requests share these fields and
 * finishedCount.
 */
package app.filter;

import java.util.Arrays;

import app.math.shape.NeighborOffset;

/**
 * Runs morphological erosion on images in parallel by splitting the rows among worker threads.
 * Multi-color image processed channel by channel.
 */
public final class ParallelRankFilter {

    /**
     * Data for filterObjects; FilterWorker casts srcData to byte[] and reads it, and writes its
     * results to dstData.
     */
    Object srcData;
    Object dstData;
    /**
     * Per-image arrays set by filterArrays.
     */
    Object[] srcArray;
    Object[] dstArray;

    /**
     * Interleaved samples per pixel; filterArrays always sets 1.
     */
    int channels;

    int width;
    int height;
    /**
     * Both entry points set depth to 1 and padZ to 0, so workers process a single slice.
     */
    int depth;

    /**
     * Pixels per slice, width * height; workers multiply it by channels to reach a slice.
     */
    int stride;
    int mode;


    /**
     * Border widths within which workers use bounds-checked filtering.
     */
    int padX, padY, padZ;
    /**
     * kernelFull seeds column 0 of each row, kernelTail is added as the window moves right, and
     * kernelHead is removed, as FilterWorker uses them.
     */
    NeighborOffset[] kernelHead, kernelFull, kernelTail;

    public ParallelRankFilter() {
    }

    /**
     * One pool per worker kind, kept across calls and only ever grown; a call with fewer cores
     * uses the first numCores workers of the pool.
     */
    private ErodeWorker[] objWorkers = null;
    private HistogramErosionWorker[] objArrWorkers = null;
    private ErosionWorker[] intWorkers = null;
    private FilterWorker[] workers = null;

    /**
     * Reports received since the last reset; workerDone increments it and the calling thread
     * resets it before notifying.
     */
    private int finishedCount = 0;

    /**
     * Blocks until every used worker has finished its band. numCores must be at least 1, because
     * it divides srcHeight and numCores - 1 indexes the last worker.
     */
    public final void filterObjects(final Object srcData, final int srcWidth, final int srcHeight, final int srcDepth, final int numBandsSource, final int mode, final NeighborOffset[] kernelHead, final NeighborOffset[] kernelFull, final NeighborOffset[] kernelTail, final int dX, final int dY, final int dZ, final Object dstData, final int numCores) {

        this.srcData = srcData;
        this.dstData = dstData;

        width = srcWidth;
        height = srcHeight;
        depth = 1;
        stride = srcWidth * srcHeight;

        channels = numBandsSource;

        this.mode = mode;

        padX = dX;
        padY = dY;
        padZ = 0;

        this.kernelHead = kernelHead;
        this.kernelFull = kernelFull;
        this.kernelTail = kernelTail;


        // Mode -2 with head and tail together smaller than the full mask uses its own workers.
        if (mode == Operations.BYTE && kernelHead.length + kernelTail.length < kernelFull.length) {
            // New workers are started, and the caller waits until each has called workerDone once.
            // They do so while holding their lock just before waiting, so the notify below cannot
            // be lost. Workers that already existed are parked and not counted; started is their
            // number.
            if ((workers == null) || (workers.length < numCores)) {
                int started = (workers == null) ? 0 : workers.length;
                finishedCount = 0;
                workers = (workers == null) ? new FilterWorker[numCores] : Arrays.copyOf(workers, numCores);
                for (int i = started; i < numCores; i++) {
                    workers[i] = new FilterWorker(this);
                    workers[i].start();
                }
                synchronized (this) {
                    while (finishedCount != numCores - started) {
                        try {
                            wait();
                        } catch (InterruptedException per) {
                            per.printStackTrace();
                        }
                    }
                }
            }

            // Each of the first numCores - 1 workers gets intervalSize rows and the last gets the
            // rest; with 10 rows and 3 cores the ranges are [0, 3), [3, 6) and [6, 10). With more
            // cores than rows, intervalSize is 0 and the last worker takes every row.
            final int intervalSize = srcHeight / numCores;

            // Reset before any worker is notified, so a fast worker's completion cannot be wiped
            // out by the reset.
            finishedCount = 0;

            final int nc = numCores - 1;

            int s0 = 0;
            int i;
            for (i = 0; i < nc; i++) {
                final int s1 = (i + 1) * intervalSize;

                // setRange must come before the notify, because the worker picks up its range only
                // after waking.
                workers[i].setRange(s0, s1);

                synchronized (workers[i].lock) {
                    workers[i].lock.notify();
                }
                s0 = s1;
            }

            workers[i].setRange(s0, srcHeight);

            synchronized (workers[i].lock) {
                workers[i].lock.notify();
            }

            // Waits for one workerDone per used worker; the loop rechecks the count because every
            // workerDone notify wakes this thread.
            synchronized (this) {
                while (finishedCount != numCores) {
                    try {
                        wait();
                    } catch (InterruptedException per) {
                        per.printStackTrace();
                    }
                }
            }
            // Returns so that the ErosionWorker path below does not also run.
            return;
        }

        // Other modes and kernel tables go to the ErosionWorker pool, with the same start, split
        // and wait steps.
        if ((intWorkers == null) || (intWorkers.length < numCores)) {
            int started = (intWorkers == null) ? 0 : intWorkers.length;
            finishedCount = 0;
            intWorkers = (intWorkers == null) ? new ErosionWorker[numCores] : Arrays.copyOf(intWorkers, numCores);
            for (int i = started; i < numCores; i++) {
                intWorkers[i] = new ErosionWorker(this);
                intWorkers[i].start();
            }
            synchronized (this) {
                while (finishedCount != numCores - started) {
                    try {
                        wait();
                    } catch (InterruptedException per) {
                        per.printStackTrace();
                    }
                }
            }

        }

        final int intervalSize = srcHeight / numCores;

        finishedCount = 0;

        final int nc = numCores - 1;

        int s0 = 0;
        int i;
        for (i = 0; i < nc; i++) {
            final int s1 = (i + 1) * intervalSize;

            intWorkers[i].setRange(s0, s1);

            synchronized (intWorkers[i].lock) {
                intWorkers[i].lock.notify();
            }
            s0 = s1;
        }
        intWorkers[i].setRange(s0, srcHeight);

        synchronized (intWorkers[i].lock) {
            intWorkers[i].lock.notify();
        }

        synchronized (this) {
            while (finishedCount != numCores) {
                try {
                    wait();
                } catch (InterruptedException per) {
                    per.printStackTrace();
                }
            }
        }
    }

    /**
     * Same flow as filterObjects over an array of per-image arrays, with channels fixed at 1 and
     * its own two pools.
     */
    public final void filterArrays(final Object[] srcData, final int srcWidth, final int srcHeight, final int srcDepth, final int mode, final NeighborOffset[] kernelHead, final NeighborOffset[] kernelFull, final NeighborOffset[] kernelTail, final int dX, final int dY, final int dZ, final Object[] dstData, final int numCores) {

        this.srcArray = srcData;
        this.dstArray = dstData;

        width = srcWidth;
        height = srcHeight;
        depth = 1;
        stride = srcWidth * srcHeight;

        channels = 1;

        this.mode = mode;

        padX = dX;
        padY = dY;
        padZ = 0;

        this.kernelHead = kernelHead;
        this.kernelFull = kernelFull;
        this.kernelTail = kernelTail;


        // Mode -2 with head and tail together smaller than the full mask uses its own workers.
        if (mode == Operations.BYTE && kernelHead.length + kernelTail.length < kernelFull.length) {
            // The HistogramErosionWorker pool serves the same mode and table case that
            // filterObjects gives to FilterWorker.
            if ((objArrWorkers == null) || (objArrWorkers.length < numCores)) {
                int started = (objArrWorkers == null) ? 0 : objArrWorkers.length;
                finishedCount = 0;
                objArrWorkers = (objArrWorkers == null) ? new HistogramErosionWorker[numCores] : Arrays.copyOf(objArrWorkers, numCores);
                for (int i = started; i < numCores; i++) {
                    objArrWorkers[i] = new HistogramErosionWorker(this);
                    objArrWorkers[i].start();
                }
                synchronized (this) {
                    while (finishedCount != numCores - started) {
                        try {
                            wait();
                        } catch (InterruptedException per) {
                            per.printStackTrace();
                        }
                    }
                }

            }

            final int intervalSize = srcHeight / numCores;

            finishedCount = 0;

            final int nc = numCores - 1;

            int s0 = 0;
            int i;
            for (i = 0; i < nc; i++) {
                final int s1 = (i + 1) * intervalSize;

                objArrWorkers[i].setRange(s0, s1);

                synchronized (objArrWorkers[i].lock) {
                    objArrWorkers[i].lock.notify();
                }
                s0 = s1;
            }
            objArrWorkers[i].setRange(s0, srcHeight);

            synchronized (objArrWorkers[i].lock) {
                objArrWorkers[i].lock.notify();
            }

            synchronized (this) {
                while (finishedCount != numCores) {
                    try {
                        wait();
                    } catch (InterruptedException per) {
                        per.printStackTrace();
                    }
                }
            }
            return;
        }

        // Every other case goes to the ErodeWorker pool.
        if ((objWorkers == null) || (objWorkers.length < numCores)) {
            int started = (objWorkers == null) ? 0 : objWorkers.length;
            finishedCount = 0;
            objWorkers = (objWorkers == null) ? new ErodeWorker[numCores] : Arrays.copyOf(objWorkers, numCores);
            for (int i = started; i < numCores; i++) {
                objWorkers[i] = new ErodeWorker(this);
                objWorkers[i].start();
            }
            synchronized (this) {
                while (finishedCount != numCores - started) {
                    try {
                        wait();
                    } catch (InterruptedException per) {
                        per.printStackTrace();
                    }
                }
            }

        }

        final int intervalSize = srcHeight / numCores;

        finishedCount = 0;

        final int nc = numCores - 1;

        int s0 = 0;
        int i;
        for (i = 0; i < nc; i++) {
            final int s1 = (i + 1) * intervalSize;

            objWorkers[i].setRange(s0, s1);

            synchronized (objWorkers[i].lock) {
                objWorkers[i].lock.notify();
            }
            s0 = s1;
        }
        objWorkers[i].setRange(s0, srcHeight);

        synchronized (objWorkers[i].lock) {
            objWorkers[i].lock.notify();
        }

        synchronized (this) {
            while (finishedCount != numCores) {
                try {
                    wait();
                } catch (InterruptedException per) {
                    per.printStackTrace();
                }
            }
        }
    }

    /**
     * Synchronized on this filter, the monitor the waiting caller holds, so the increment is seen
     * by its wait loop; with a single caller waiting, notify is enough.
     */
    protected final synchronized void workerDone() {
        finishedCount++;
        notify();
    }
}
