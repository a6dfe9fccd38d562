/*
 * Runs a min filter by splitting an image's rows among worker threads that stay alive between
 * calls, picking one of six worker pools from the data type, channel count and element order. Each
 * process call picks or grows a pool and stores the image and parameters in package fields that
 * the workers read. It then waits until finishedCount shows every needed worker parked, gives each
 * worker a row range and notifies that worker's lock. Workers call workerReady when they park and
 * again after each pass, so the same counter gates both the start and the end of a call. Calls
 * must not overlap, since all passes share these fields and the counter.
 */
package app.filter;

import java.util.Arrays;

/**
 * Min filter that spreads rows over pools of worker threads. Workers park on their own lock,
 * report through workerReady, and stay alive between calls. A pool is grown only when more threads
 * are asked for.
 */
public final class MorphologyFilter implements MorphPass {

    private HistogramWorker[] blockWorkers = null;  // holds all worker threads
    private ExtremaWorker[] rowWorkers = null;     // holds all worker threads
    private PadWorker[] columnWorkers = null;      // holds all worker threads
    private MedianWorker[] tileWorkers = null;     // holds all worker threads
    private MinWorker[] stripWorkers = null;       // holds strip workers
    private TypedFilterWorker[] bandWorkers = null;
    /**
     * Number of workers that have reported through workerReady since the last reset; the start
     * methods preset it to the workers already known to be parked, and process resets it to zero
     * before waking any worker.
     */
    private int finishedCount = 0;
    /**
     * Which pool the next wake-up uses; set by the start methods, and each process overload maps
     * the three codes to its own three pools.
     */
    private int algorithm = Algorithm.TILES; // tiles

    @Override
    public final void process(Object source, int width, int height, int M, int channels, int dataType, int order, Object target, int processors) {
        // Checked before any pool is touched, so a bad order leaves the threads and fields as they
        // were.
        if (order <= 0) {
            throw new IllegalArgumentException("The structuring element order must be positive.");
        }
        this.elementOrder = order;
        // select algorithm
        switch (dataType) {
            // For double, float, int and short, a single-channel image with order above 4 goes to
            // strip workers and every other case to band workers; byte goes to band workers up to
            // order 3 and to tile workers above that. Example: byte data with order 5 starts tile
            // workers.
            case Operations.DOUBLE: // double
            case Operations.FLOAT: // float
            case Operations.INTEGER: // int
                if (order > 4 && channels == 1) {
                    startStripWorkers(processors);
                } else {
                    startBandWorkers(processors);
                }
                break;
            case Operations.SHORT: // short
                if (order > 4 && channels == 1) {
                    startStripWorkers(processors);
                } else {
                    startBandWorkers(processors);
                }
                break;
            case Operations.BYTE: // byte
                if (order <= 3) {
                    startBandWorkers(processors);
                } else {
                    startTileWorkers(processors);
                }
                break;
            default:
                throw new IllegalArgumentException("Object type unknown.");
        }
        // activate processing
        this.source = source;
        // These fields are written after the pool is chosen but before any worker is woken, so
        // each worker reads them when it resumes; depth is fixed at one slice and sliceStride is
        // the pixel count of that slice.
        this.destination = target;
        this.width = width;
        this.depth = 1;
        this.sliceStride = width * height;
        this.channels = channels;
        this.dataType = dataType;
        // wait for all threads to finish.
        boolean interrupted = false;
        // Waits until every worker in the chosen pool has parked; a new thread parks only after
        // its first workerReady, so a notify sent earlier would be missed. An interrupt is
        // recorded and the wait goes on, so the call never returns while workers may still be
        // running.
        synchronized (this) {
            while (finishedCount != processors) {
                try {
                    this.wait();
                } catch (InterruptedException ex) {
                    interrupted = true;
                }
            }
        }
        // activate threads for slice based processing:
        int s = height / processors;
        // Rows are split into blocks of s and the last worker also takes the remainder: height 10
        // with 3 processors gives s = 3 and ranges 0-3, 3-6 and 6-10. When processors exceeds
        // height, s is 0 and the last worker gets every row; processors must be at least one, or
        // the division throws ArithmeticException. The count is reset before the first notify so
        // that only reports from the coming pass are counted.
        finishedCount = 0;
        switch (algorithm) {
            case Algorithm.TILES: {
                int i;
                for (i = 0; i < processors - 1; ++i) {
                    // setRange runs while the worker is still parked, so the worker reads the new
                    // range when it resumes.
                    this.tileWorkers[i].setRange(i * s, (i + 1) * s);
                    // wake up
                    synchronized (this.tileWorkers[i].lock) {
                        // A worker holds its own lock from workerReady until wait releases it, so
                        // this block cannot enter until the worker is waiting, and the notify is
                        // not lost.
                        this.tileWorkers[i].lock.notify();
                    }
                }
                // last slice with remainder
                this.tileWorkers[i].setRange(i * s, height);
                // wake up
                synchronized (this.tileWorkers[i].lock) {
                    this.tileWorkers[i].lock.notify();
                }
            }
            break;
            case Algorithm.BANDS: {
                int i;
                for (i = 0; i < processors - 1; ++i) {
                    this.bandWorkers[i].setRange(i * s, (i + 1) * s);
                    // wake up
                    synchronized (this.bandWorkers[i].lock) {
                        this.bandWorkers[i].lock.notify();
                    }
                }
                // last slice with remainder
                this.bandWorkers[i].setRange(i * s, height);
                // wake up
                synchronized (this.bandWorkers[i].lock) {
                    this.bandWorkers[i].lock.notify();
                }
            }
            break;
            case Algorithm.STRIPS: {
                int i;
                for (i = 0; i < processors - 1; ++i) {
                    this.stripWorkers[i].setRange(i * s, (i + 1) * s);
                    // wake up
                    synchronized (this.stripWorkers[i].lock) {
                        this.stripWorkers[i].lock.notify();
                    }
                }
                // last slice with remainder
                this.stripWorkers[i].setRange(i * s, height);
                // wake up
                synchronized (this.stripWorkers[i].lock) {
                    this.stripWorkers[i].lock.notify();
                }
            }
            break;
            default:
                throw new IllegalArgumentException("Unknown algorithm.");
        }
        // wait for all employees to finish
        synchronized (this) {
            // Each worker calls workerReady again when it loops back to park, so this wait ends
            // once all processors workers have finished their rows and are parked again, ready for
            // the next call.
            while (finishedCount != processors) {
                try {
                    this.wait();
                } catch (InterruptedException ex) {
                    interrupted = true;
                }
            }
        }
        // Restores the interrupt flag cleared by the waits, and only after all workers are done.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Activates (resp. changes number of) tile worker threads.
     */
    private void startTileWorkers(int k) {
        algorithm = Algorithm.TILES;
        // A reused pool has all its workers parked; a grown pool counts its old workers as parked and
        // its new threads as they report.
        if (tileWorkers != null && tileWorkers.length >= k) {
            // Workers at index k and above stay parked and get no range in this call; the count is
            // preset to k, since the earlier call ended with all of them parked.
            finishedCount = k;
            return;
        }
        // Arrays.copyOf keeps the existing threads at their indices and adds null slots up to k,
        // which the loop fills with new threads that report as they start. Example: a pool of 2
        // grown to 4 presets the count to 2 and then waits for 2 more reports.
        int started = tileWorkers == null ? 0 : tileWorkers.length;
        finishedCount = started;
        this.tileWorkers = tileWorkers == null ? new MedianWorker[k]
                : Arrays.copyOf(tileWorkers, k);
        for (int i = started; i < k; ++i) {
            this.tileWorkers[i] = new MedianWorker(this);
            this.tileWorkers[i].start();
        }
    }

    /**
     * Activates (resp. changes number of) strip worker threads.
     */
    private void startStripWorkers(int k) {
        algorithm = Algorithm.STRIPS;
        // Same reuse and growth rule as the tile pool, applied to the strip pool.
        if (stripWorkers != null && stripWorkers.length >= k) {
            finishedCount = k;
            return;
        }
        int started = stripWorkers == null ? 0 : stripWorkers.length;
        finishedCount = started;
        this.stripWorkers = stripWorkers == null ? new MinWorker[k]
                : Arrays.copyOf(stripWorkers, k);
        for (int i = started; i < k; ++i) {
            this.stripWorkers[i] = new MinWorker(this, (byte) 0);
            this.stripWorkers[i].start();
        }
    }

    /**
     * Activates (resp. changes number of) band worker threads.
     */
    private void startBandWorkers(int k) {
        algorithm = Algorithm.BANDS;
        if (bandWorkers != null && bandWorkers.length >= k) {
            finishedCount = k;
            return;
        }
        int started = bandWorkers == null ? 0 : bandWorkers.length;
        finishedCount = started;
        this.bandWorkers = bandWorkers == null ? new TypedFilterWorker[k]
                : Arrays.copyOf(bandWorkers, k);
        for (int i = started; i < k; ++i) {
            this.bandWorkers[i] = new TypedFilterWorker(this);
            this.bandWorkers[i].start();
        }
    }

    /**
     * Flat input and output for the single-array overload; the Object[] overload writes
     * sourceArrays and destinationArrays instead.
     */
    Object source; // input data 
    Object destination; // output data
    /** Image height (single slice) * width. */
    int sliceStride;
    Object[] sourceArrays;
    Object[] destinationArrays;
    /** Channels. */
    int channels;
    int width;
    /** Number of z slices. */
    int depth;
    int dataType;
    /** Order of a single structuring element. */
    int elementOrder;

    /**
     * Same handshake as the single-array overload, with its own mapping: order up to 3 always uses
     * column workers, and above that byte data uses block workers and the other types use row
     * workers.
     */
    @Override
    public final void process(Object[] source, int width, int height, int channels, int dataType, int order, Object[] target, int processors) {
        if (order <= 0) {
            throw new IllegalArgumentException("The structuring element order must be positive.");
        }
        this.elementOrder = order;
        // select algorithm
        switch (dataType) {
            case Operations.DOUBLE: // double
            case Operations.FLOAT: // float
            case Operations.INTEGER: // int
                if (order <= 3) {
                    this.startColumnWorkers(processors);
                } else {
                    this.startRowWorkers(processors);
                }
                break;
            case Operations.SHORT: // short
                if (order <= 3) {
                    this.startColumnWorkers(processors);
                } else {
                    this.startRowWorkers(processors);
                }
                break;
            case Operations.BYTE: // byte
                if (order <= 3) {
                    this.startColumnWorkers(processors);
                } else {
                    this.startBlockWorkers(processors);
                }
                break;
            default:
                throw new IllegalArgumentException("Object type unknown.");
        }
        // activate processing
        this.sourceArrays = source;
        // channels is stored as 1 whatever was passed in, and source and destination keep whatever
        // the other overload left there.
        this.destinationArrays = target;
        this.width = width;
        this.depth = 1;
        this.sliceStride = width * height;
        this.channels = 1;
        this.dataType = dataType;
        // wait for all threads to finish.
        synchronized (this) {
            // Here an interrupt is printed and the wait just continues, so the thread's interrupt
            // flag stays cleared when the call returns.
            while (finishedCount != processors) {
                try {
                    this.wait();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // activate threads for slice based processing:
        int s = height / processors;
        // Same row split as the other overload: each worker gets s rows and the last one also gets
        // height mod processors.
        finishedCount = 0;
        // activate workers
        switch (algorithm) {
            // In this overload TILES wakes block workers, BANDS column workers and STRIPS row
            // workers, as chosen by the start method just called.
            case Algorithm.TILES: {
                int i;
                for (i = 0; i < processors - 1; ++i) {
                    this.blockWorkers[i].setRange(i * s, (i + 1) * s);
                    // wake up
                    synchronized (this.blockWorkers[i].lock) {
                        this.blockWorkers[i].lock.notify();
                    }
                }
                // last slice with remainder
                this.blockWorkers[i].setRange(i * s, height);
                // wake up
                synchronized (this.blockWorkers[i].lock) {
                    this.blockWorkers[i].lock.notify();
                }
            }
            break;
            case Algorithm.BANDS: {
                int i;
                for (i = 0; i < processors - 1; ++i) {
                    this.columnWorkers[i].setRange(i * s, (i + 1) * s);
                    // wake up
                    synchronized (this.columnWorkers[i].lock) {
                        this.columnWorkers[i].lock.notify();
                    }
                }
                // last slice with remainder
                this.columnWorkers[i].setRange(i * s, height);
                // wake up
                synchronized (this.columnWorkers[i].lock) {
                    this.columnWorkers[i].lock.notify();
                }
            }
            break;
            case Algorithm.STRIPS: {
                int i;
                for (i = 0; i < processors - 1; ++i) {
                    this.rowWorkers[i].setRange(i * s, (i + 1) * s);
                    // wake up
                    synchronized (this.rowWorkers[i].lock) {
                        this.rowWorkers[i].lock.notify();
                    }
                }
                // last slice with remainder
                this.rowWorkers[i].setRange(i * s, height);
                // wake up
                synchronized (this.rowWorkers[i].lock) {
                    this.rowWorkers[i].lock.notify();
                }
            }
            break;
            default:
                throw new IllegalArgumentException("Unknown algorithm.");
        }
        // wait for all employees to finish
        synchronized (this) {
            // Returns only after every woken worker has reported again.
            while (finishedCount != processors) {
                try {
                    this.wait();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Activates (resp. changes number of) block worker threads.
     */
    private void startBlockWorkers(int k) {
        algorithm = Algorithm.TILES;
        // Same reuse and growth rule as the tile pool, applied to the block pool.
        if (blockWorkers != null && blockWorkers.length >= k) {
            finishedCount = k;
            return;
        }
        int started = blockWorkers == null ? 0 : blockWorkers.length;
        finishedCount = started;
        this.blockWorkers = blockWorkers == null ? new HistogramWorker[k]
                : Arrays.copyOf(blockWorkers, k);
        for (int i = started; i < k; ++i) {
            this.blockWorkers[i] = new HistogramWorker(this);
            this.blockWorkers[i].start();
        }
    }

    /**
     * Activates (resp. changes number of) row worker threads.
     */
    private void startRowWorkers(int k) {
        algorithm = Algorithm.STRIPS;
        if (rowWorkers != null && rowWorkers.length >= k) {
            finishedCount = k;
            return;
        }
        int started = rowWorkers == null ? 0 : rowWorkers.length;
        finishedCount = started;
        this.rowWorkers = rowWorkers == null ? new ExtremaWorker[k]
                : Arrays.copyOf(rowWorkers, k);
        for (int i = started; i < k; ++i) {
            this.rowWorkers[i] = new ExtremaWorker(this);
            this.rowWorkers[i].start();
        }
    }

    /**
     * Activates (resp. changes number of) column worker threads.
     */
    private void startColumnWorkers(int k) {
        algorithm = Algorithm.BANDS;
        if (columnWorkers != null && columnWorkers.length >= k) {
            finishedCount = k;
            return;
        }
        int started = columnWorkers == null ? 0 : columnWorkers.length;
        finishedCount = started;
        this.columnWorkers = columnWorkers == null ? new PadWorker[k]
                : Arrays.copyOf(columnWorkers, k);
        for (int i = started; i < k; ++i) {
            this.columnWorkers[i] = new PadWorker(this);
            this.columnWorkers[i].start();
        }
    }

    /**
     * Called from worker threads, both when they park and after each pass; being synchronized on
     * the filter keeps the increments from racing, and notify wakes the process call waiting on
     * this object, which is the only code shown that waits on it.
     */
    protected final synchronized void workerReady() {
        // another thread finished their work
        ++finishedCount;
        this.notify();
    }

}
