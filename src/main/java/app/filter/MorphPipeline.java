/*
 * Runs one morphological pass over an image by splitting it across a reusable pool of worker
 * threads and blocking until they report back. Each process overload checks the order and picks
 * one of six worker kinds from the data type, order and band count, which also sets mode. It
 * stores the arguments in package-private fields the workers read and waits until every worker in
 * use has reported ready. It then gives each worker a range, notifies its lock and waits for the
 * same number of completion reports. Workers report through onWorkerDone, which increments
 * completed under this object's monitor.
 */
package app.filter;

import java.util.Arrays;

public final class MorphPipeline
implements MorphPass {
    /**
     * One lazily created pool per worker kind; a pool is kept between calls and only grows.
     */
    private ByteMinWorker[] workersA = null;
    private SlidingExtremaWorker[] workersB = null;
    private RowStripeWorker[] workersC = null;
    private HistogramMinThread[] workersD = null;
    private ExtremaFilterThread[] workersE = null; 
    private DilationStripWorker[] workersF = null;
    
    /**
     * Worker reports since the last reset; changed under this object's monitor in onWorkerDone and
     * compared with nCores in the waits.
     */
    private int completed = 0;
    
    /**
     * Set by the last startWorkers call; decides which pool receives the ranges below.
     */
    private int mode = Algorithm.HISTOGRAM;
    
    /**
     * Job parameters read by the workers after they are notified; they are written before the
     * notify, so the lock hand-off makes them visible.
     */
    int dataType;
    int width;
    int height;
    int order;
    int channels;
    
    /**
     * Row arrays for the strip form of process.
     */
    Object[] outputRows;
    Object[] inputRows;
    
    /**
     * Whole-image arrays for the single-array form of process.
     */
    Object inputData;
    Object outputData;
    
    public MorphPipeline() {
        
    }

    /**
     * Strip form, with the band count fixed at 1. Every type uses C when order is at most 3. Above
     * that, byte data uses A and the other types use B.
     */
    @Override
    public final void process(Object[] inputStrips,
                              int width,
                              int height,
                              int borderHandlingMode,
                              int type,
                              int order,
                              Object[] outputStrips,
                              int nCores) {

        // Rejected before any pool is touched, so a bad order leaves mode and the pools unchanged.
        if (order <= 0)
            throw new IllegalArgumentException("The structuring element order must be positive.");

        this.order = order;
        // Start the workers *conditionally*
        switch (type) {
            case Operations.DOUBLE :   // double
            case Operations.FLOAT :   // float
            case Operations.INTEGER :   // int
                if (order <= 3)
                    startWorkersC(nCores);
                else
                    startWorkersB(nCores);
                break;
            case Operations.SHORT :   // short
                if (order <= 3)
                    startWorkersC(nCores);
                else
                    startWorkersB(nCores);
                break;
            case Operations.BYTE :   // byte
                if (order <= 3)
                    startWorkersC(nCores);
                else
                    startWorkersA(nCores);
                break;
            default :
                throw new IllegalArgumentException("Object type unknown.");
        }    
        
        // Set up input args
        this.inputRows = inputStrips;
        this.outputRows = outputStrips;

        this.width = width;
        this.height = height;
        this.channels = 1;
        this.dataType = type;

        // wait for all threads to get ready.
        boolean interrupted = false;
        // Passes once completed equals nCores: a reused pool has it preset, and each new thread
        // adds one as it starts. An interrupt is remembered and the wait goes on, so the job still
        // runs.
        synchronized(this) {
            while (completed != nCores) {
                try {
                    wait();
                }
                catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }
        
        // Reset after the ready wait, so this job's completions count from zero.
        completed = 0; // reset
        
        // Start the workers
        if (mode == Algorithm.HISTOGRAM) {
            // This split covers width+height units. Example: width 6, height 4, nCores 3 gives
            // size 3 and ranges [0,3), [3,6), [6,10). The last worker's range runs to
            // width+height, so it also takes the remainder.
            int rowsPerCore = (height + width)/nCores;
            int k = 0;                    
            while (k<nCores-1) {
                // setRange runs before the notify, so the worker reads the new range when it
                // wakes.
                workersA[k].setRange(k*rowsPerCore, (k+1)*rowsPerCore);
                synchronized(workersA[k].lock) {
                    workersA[k].lock.notify();
                }
                k++;
            }
            workersA[k].setRange(k*rowsPerCore, width+height);
            synchronized(workersA[k].lock) {
                workersA[k].lock.notify();
            }
        }
        else if (mode == Algorithm.DIRECT) {
            // Splits rows: height 10, nCores 3 gives [0,3), [3,6), [6,10). If nCores exceeds
            // height, the size is 0 and the last worker gets every row.
            int rowsPerCore = height/nCores;
            int k = 0;
            while (k<nCores-1) {
                workersC[k].setRange(k*rowsPerCore, (k+1)*rowsPerCore);
                synchronized(workersC[k].lock) {
                    workersC[k].lock.notify();
                }
                k++;
            }
            workersC[k].setRange(k*rowsPerCore, height);
            synchronized(workersC[k].lock) {
                workersC[k].lock.notify();
            }
        }
        else if (mode == Algorithm.SLIDING_EXTREMA) {
            int rowsPerCore = (height + width)/nCores;
            int k = 0;
            while (k<nCores-1) {
                workersB[k].setRange(k*rowsPerCore, (k+1)*rowsPerCore);
                synchronized(workersB[k].lock) {
                    workersB[k].lock.notify();
                }
                k++;
            }
            workersB[k].setRange(k*rowsPerCore, width+height);
            synchronized(workersB[k].lock) {
                workersB[k].lock.notify();
            }
        }
        else
            throw new IllegalArgumentException("Unknown algorithm.");

        // wait until work is done
        synchronized(this) {
            // Collects one completion per notified worker; the output arrays hold the result only
            // after this loop ends.
            while (completed != nCores) {
                try { wait(); }
                catch (InterruptedException e) { interrupted = true; }
            }
        }
        // Restores the interrupt status that the waits above consumed.
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    /**
     * mode is set even when threads are reused. A pool of at least the same size is kept. A
     * shorter pool only grows, and completed restarts at its old size so the ready wait counts
     * the new workers' startup reports.
     */
    private void startWorkersA(int nCores) {
        mode = Algorithm.HISTOGRAM;
        if (workersA != null) {
            // Presetting completed to nCores lets the ready wait pass at once, because reused
            // workers do not report again until they are notified. With a larger pool, only the
            // first nCores workers get ranges.
            if (workersA.length >= nCores) {
                completed = nCores;
                return; // re-use existing threads
            }
        }
        int started = workersA == null ? 0 : workersA.length;
        completed = started;

        // Arrays.copyOf keeps the running threads in the first slots and leaves the new slots for
        // the loop below.
        workersA = workersA == null ? new ByteMinWorker[nCores]
                : Arrays.copyOf(workersA, nCores);

        for (int k=started; k<nCores; k++) {
            workersA[k] = new ByteMinWorker(this);
            workersA[k].start();
        }
    }
    
    /**
     * Same pool rules as startWorkersA, for the SLIDING_EXTREMA kind of the strip form.
     */
    private void startWorkersB(int nCores) {
        mode = Algorithm.SLIDING_EXTREMA;
        if (workersB != null) {
            if (workersB.length >= nCores) {
                completed = nCores;
                return; // re-use existing threads
            }
        }
        int started = workersB == null ? 0 : workersB.length;
        completed = started;

        workersB = workersB == null ? new SlidingExtremaWorker[nCores]
                : Arrays.copyOf(workersB, nCores);

        for (int k=started; k<nCores; k++) {
            workersB[k] = new SlidingExtremaWorker(this);
            workersB[k].start();
        }
    }
    
    /**
     * Same pool rules, for the DIRECT kind of the strip form.
     */
    private void startWorkersC(int nCores) {
        mode = Algorithm.DIRECT;
        if (workersC != null) {
            if (workersC.length >= nCores) {
                completed = nCores;
                return; // re-use existing threads
            }
        }
        int started = workersC == null ? 0 : workersC.length;
        completed = started;

        workersC = workersC == null ? new RowStripeWorker[nCores]
                : Arrays.copyOf(workersC, nCores);

        for (int k=started; k<nCores; k++) {
            workersC[k] = new RowStripeWorker(this);
            workersC[k].start();
        }
    }
    
    /**
     * Single-array form with a band count. Non-byte types use E only when order exceeds 4 and
     * there is one band, and F otherwise. Byte data uses F up to order 3 and D above, whatever the
     * band count.
     */
    @Override
    public final void process(Object inputData,
                              int width,
                              int height,
                              int borderHandlingMode,
                              int bands,
                              int type,
                              int order,
                              Object outputData,
                              int nCores) {

        if (order <= 0)
            throw new IllegalArgumentException("The structuring element order must be positive.");

        this.order = order;
        // Start the workers *conditionally*
        switch (type) {
            case Operations.DOUBLE :   // double
            case Operations.FLOAT :   // float
            case Operations.INTEGER :   // int
                if (order > 4 && bands == 1)
                    startWorkersE(nCores);
                else
                    startWorkersF(nCores);
                break;
            case Operations.SHORT :   // short
                if (order > 4 && bands == 1)
                    startWorkersE(nCores);
                else
                    startWorkersF(nCores);
                break;
            case Operations.BYTE :   // byte
                if (order <= 3)
                    startWorkersF(nCores);
                else
                    startWorkersD(nCores);
                break;
            default :
                throw new IllegalArgumentException("Object type unknown.");
        }

        // Set up input args
        this.inputData = inputData;
        this.outputData = outputData;

        this.width = width;
        this.height = height;
        // The band count F uses to turn pixel positions into sample offsets.
        this.channels = bands;
        this.dataType = type;

        // wait for all threads to get ready.
        synchronized(this) {
            // Unlike the strip form, an interrupt here is printed and the wait goes on without
            // restoring the interrupt status.
            while (completed != nCores) {
                try {
                    wait();
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        
        completed = 0; // reset
        
        // Start the workers
        if (mode == Algorithm.HISTOGRAM) {
            // Same width+height split as in the strip form, for the D pool.
            int rowsPerCore = (height + width)/nCores;
            int k = 0;
            while (k<nCores-1) {
                workersD[k].setRange(k*rowsPerCore, (k+1)*rowsPerCore);
                synchronized(workersD[k].lock) {
                    workersD[k].lock.notify();
                }
                k++;
            }
            workersD[k].setRange(k*rowsPerCore, width+height);
            synchronized(workersD[k].lock) {
                workersD[k].lock.notify();
            }
        }
        else if (mode == Algorithm.DIRECT) {
            // Same row split as in the strip form; each DilationStripWorker gets its row range
            // here.
            int rowsPerCore = height/nCores;
            int k = 0;
            while (k<nCores-1) {
                workersF[k].setRange(k*rowsPerCore, (k+1)*rowsPerCore);
                synchronized(workersF[k].lock) {
                    workersF[k].lock.notify();
                }
                k++;
            }
            workersF[k].setRange(k*rowsPerCore, height);
            synchronized(workersF[k].lock) {
                workersF[k].lock.notify();
            }
        }
        else if (mode == Algorithm.SLIDING_EXTREMA) {
            // Same width+height split, for the E pool.
            int rowsPerCore = (height + width)/nCores;
            int k = 0;
            while (k<nCores-1) {
                workersE[k].setRange(k*rowsPerCore, (k+1)*rowsPerCore);
                synchronized(workersE[k].lock) {
                    workersE[k].lock.notify();
                }
                k++;
            }
            workersE[k].setRange(k*rowsPerCore, width+height);
            synchronized(workersE[k].lock) {
                workersE[k].lock.notify();
            }
        }
        else
            throw new IllegalArgumentException("Unknown algorithm.");

        // wait until work is done
        synchronized(this) {
            // Returns only after nCores completions; interrupts are printed and ignored.
            while (completed != nCores) {
                try { wait(); }
                catch (InterruptedException e) { e.printStackTrace(); }
            }
        }
    }

    /**
     * Each worker calls this while holding its own lock; notify wakes the thread waiting in
     * process so it rechecks completed.
     */
    protected final synchronized void onWorkerDone() {
        completed++;
        notify(); // wake up owner thread
    }

    /**
     * Same pool rules as startWorkersA, for the HISTOGRAM kind of the single-array form.
     */
    private void startWorkersD(int nCores) {
        mode = Algorithm.HISTOGRAM;
        if (workersD != null) {
            if (workersD.length >= nCores) {
                completed = nCores;
                return; // re-use existing threads
            }
        }
        int started = workersD == null ? 0 : workersD.length;
        completed = started;

        workersD = workersD == null ? new HistogramMinThread[nCores]
                : Arrays.copyOf(workersD, nCores);

        for (int k=started; k<nCores; k++) {
            workersD[k] = new HistogramMinThread(this);
            workersD[k].start();
        }
    }

    /**
     * Same pool rules, for the SLIDING_EXTREMA kind of the single-array form.
     */
    private void startWorkersE(int nCores) {
        mode = Algorithm.SLIDING_EXTREMA;
        if (workersE != null) {
            if (workersE.length >= nCores) {
                completed = nCores;
                return; // re-use existing threads
            }
        }
        int started = workersE == null ? 0 : workersE.length;
        completed = started;

        workersE = workersE == null ? new ExtremaFilterThread[nCores]
                : Arrays.copyOf(workersE, nCores);

        for (int k=started; k<nCores; k++) {
            workersE[k] = new ExtremaFilterThread(this);
            workersE[k].start();
        }
    }

    /**
     * Same pool rules, for the DIRECT kind of the single-array form, which uses
     * DilationStripWorker.
     */
    private void startWorkersF(int nCores) {
        mode = Algorithm.DIRECT;
        if (workersF != null) {
            if (workersF.length >= nCores) {
                completed = nCores;
                return; // re-use existing threads
            }
        }
        int started = workersF == null ? 0 : workersF.length;
        completed = started;

        workersF = workersF == null ? new DilationStripWorker[nCores]
                : Arrays.copyOf(workersF, nCores);

        for (int k=started; k<nCores; k++) {
            workersF[k] = new DilationStripWorker(this);
            workersF[k].start();
        }
    }
}
