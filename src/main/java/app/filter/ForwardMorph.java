/*
 * Runs the forward pass of a two-pass morphological filter on pools of long-lived worker threads
 * that are kept in arrays and reused across calls. Each process call first picks a worker kind
 * from the sample type and the structuring element order. It then stores the image arrays and
 * sizes in package fields that the workers read, and waits until every needed worker is idle. Next
 * it splits an index range into one slice per thread, wakes each worker on its lock, and waits
 * again until all have reported back through signalWorkerDone. Both process overloads and all
 * pools share the finishedWorkers counter and the algorithm field, so one call must finish before
 * the next starts.
 */
package app.filter;

import java.util.Arrays;

/**
 * Implements the forward pass of the multithreaded filter.
 */
public final class ForwardMorph implements MorphPass {
    /** blockWorker */
    private ErosionWorker2 blockWorkers[] = null;

    /** stripeWorker */
    private VanHerkWorker2 stripeWorkers[] = null;
    
    /** tileWorker */
    private ScanlineWorker tileWorkers[] = null;
    
    /**
     * This worker does a row-based filtering.
     */
    private ByteMinFilterWorker rowWorkers[] = null;
    
    /**
     * This worker does a column-based filtering. 
     */
    private MinFilterWorker columnWorkers[] = null;
    
    /**
     * This worker does a diagonal-based filtering. 
     */
    private RowWorker diagonalWorkers[] = null;
    
    /**
     * Keeps track of the finished workers.
     */
    private int finishedWorkers = 0;
    
    /**
     * Enumeration containing all possible different algorithms.
     */
    private enum Algorithm { ROW, COLUMN, DIAGONAL };
    
    /** 
     * Select row-based as default algorithm here. 
     */
    private Algorithm algorithm = Algorithm.ROW;
    
    /** input */
    Object sourceData;
    /** output */
    Object targetData;
    /** 2-dim input */
    Object sourceArray[];
    /** 2-dim output */
    Object targetArray[];
    /** number of bands */
    int numBands;
    /** input/output width */
    int width;
    /** input/output height */
    int height;
    /** type */
    int type;
    /** structuring element order */
    int order;

    /* (non-Javadoc)
     * @see app.filter.MorphPass#process(
     * 		java.lang.Object, int, int, int, int, int, int, java.lang.Object, int)
     */
    @Override
	public final void process(
            final Object source, 	// input
            final int width, 		// width
            final int height, 		// height
            final int widthIncr, 	// not used here
            final int numBands, 	// number of bands
            final int type, 		// data type identifier
            final int order, 		// order of the structuring element
            final Object destination,// output
            final int numThreads) {
        
        // Order values below one are refused before any worker is started or any field is written.
        if (order <= 0) {
            throw new IllegalArgumentException(
            		"The structuring element order must be positive.");
        }
        // Stored before the workers are woken; RowWorker reads it as the number of diagonal steps
        // it takes in each direction.
        this.order = order;

        // start the correct workers if they aren't already running
        switch (type) {
            // Wide non-byte data takes the column pool only for single-band images with order
            // above 4. For example, order 5 with 1 band starts MinFilterWorker, while order 5 with
            // 3 bands, or any order up to 4, starts the diagonal pool of RowWorker threads.
            case Operations.DOUBLE: // double
            case Operations.FLOAT: // float
            case Operations.INTEGER: // int
                if (order > 4 && numBands == 1) {
                	this.startColumnWorkers(numThreads);
                } else {
                    this.startDiagonalWorkers(numThreads);
                }
                break;
                
            // Short samples follow the same rule as int, float and double; only the case label
            // differs.
            case Operations.SHORT: // short
                if (order > 4 && numBands == 1) {
                    this.startColumnWorkers(numThreads);
                } else {
                    this.startDiagonalWorkers(numThreads);
                }
                break;
                                
            // Bytes use another threshold and ignore the band count: order up to 3 goes to the
            // diagonal pool and order 4 and above to the row pool. So order 4 picks
            // ByteMinFilterWorker where an int image would pick RowWorker.
            case Operations.BYTE: // byte
            	if (order <= 3) {
            		this.startDiagonalWorkers(numThreads);
            	} else {
            		this.startRowWorkers(numThreads);
            	}
            	break;
            // An unknown type is rejected after the order was stored but before any pool is
            // touched.
            default:
            	throw new IllegalArgumentException(
			                 "Object type unknown.");
            	}
               
        // These fields are written before any worker is woken. Each worker re-reads them after
        // reacquiring its lock, and the unlock/lock hand-off on that monitor makes the new values
        // visible to it.
        this.sourceData =      source;
        this.targetData = destination;
        
        this.width      =         width;
        this.height     =        height;
        this.numBands   =       numBands;
        this.type       =    type;
        
        // First barrier: every worker of the chosen pool must have signalled and entered its lock
        // wait, so none of the notify calls below can arrive before its worker waits. Right after
        // a start method has launched new threads, this is where their start-up signals are
        // awaited.
        synchronized (this) {
            while (this.finishedWorkers != numThreads) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    // An interrupt is only printed; the loop rechecks the count, so the call keeps
                    // waiting instead of returning early.
                    e.printStackTrace();
                }
            }
        }
        
        
        // Reset before dispatch so the second barrier counts only the signals sent when this
        // call's slices finish.
        this.finishedWorkers = 0;
        // The algorithm value recorded by the start method selects the pool; in this overload ROW
        // means rowWorkers, COLUMN columnWorkers and DIAGONAL diagonalWorkers.
        switch (this.algorithm) {
            case ROW:
                // Slices cover indices 0 to width + height. Example: width 200, height 100 and 4
                // threads give 75 per slice: 0-75, 75-150, 150-225 and 225-300. A thread count of
                // zero fails here with a division by zero.
                final int numRows = (width  + height) / numThreads;
                int i = 0;
                for (i = 0; i < numThreads-1; i++) {
                    this.rowWorkers[i].setRange(
                    		i * numRows, (i + 1) * numRows);
                    // Notifying needs the worker's own lock, which the worker holds from its
                    // signal until its wait releases it, so the notify cannot fall into that gap.
                    synchronized (this.rowWorkers[i].lock) {
                        this.rowWorkers[i].lock.notify();
                    }
                }
                // The last slice ends at width + height itself and so takes the remainder of the
                // division. Example: width 10, height 7 and 3 threads give 5 per slice, so the
                // slices are 0-5, 5-10 and 10-17.
                this.rowWorkers[i].setRange(i * numRows, width + height);
                synchronized (this.rowWorkers[i].lock) {
                    this.rowWorkers[i].lock.notify();
                }
                break;
                
            case COLUMN:
                // Same split over width + height indices as the ROW case, handed to the column
                // pool.
                final int numCols = (width  + height) / numThreads;
                int j = 0;
                for (j = 0; j < numThreads - 1; j++) {
                    this.columnWorkers[j].setRange(
                    		j * numCols, (j + 1) * numCols);
                    synchronized (this.columnWorkers[j].lock) {
                        this.columnWorkers[j].lock.notify();
                    }
                }
                this.columnWorkers[j].setRange(j * numCols, width + height);
                synchronized (this.columnWorkers[j].lock) {
                    this.columnWorkers[j].lock.notify();
                }
                break;
                
            case DIAGONAL:
                // Diagonal slices are row ranges within 0 to height, and RowWorker treats them as
                // rows. Example: height 100 and 3 threads give 33 per slice: 0-33, 33-66 and
                // 66-100. With more threads than rows, numDiagonals is 0, so every slice but the
                // last is empty and the last covers all rows.
                int numDiagonals = height / numThreads;
                int k = 0;
                for (k = 0; k < numThreads-1; k++) {
                    this.diagonalWorkers[k].setRange(
                    		k * numDiagonals, (k + 1) * numDiagonals);
                    synchronized (this.diagonalWorkers[k].lock) {
                        this.diagonalWorkers[k].lock.notify();
                    }
                }
                // The last slice takes the remainder of height / numThreads.
                this.diagonalWorkers[k].setRange(k * numDiagonals, height);
                synchronized (this.diagonalWorkers[k].lock) {
                    this.diagonalWorkers[k].lock.notify();
                }
                break;
            default:
            	throw new IllegalArgumentException("Unknown algorithm.");
        }
        
        // Second barrier: returns only after numThreads completion signals, that is, once every
        // dispatched slice has been written to the destination.
        synchronized (this) {
            while (this.finishedWorkers != numThreads) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    
    /**
     * start byte row-based filters
     * @param numThreads
     */
    private void startRowWorkers(int numThreads) {
        // The algorithm is set on every call, even when the existing threads are reused because
        // there are enough of them.
        this.algorithm = Algorithm.ROW;
        // Enough idle workers already exist, and each signalled when it last went idle, so the
        // counter is set straight to numThreads and the first barrier in process passes at once.
        // Workers at indexes beyond numThreads stay asleep because dispatch never notifies them.
        if (this.rowWorkers != null &&
            this.rowWorkers.length >= numThreads) {
            this.finishedWorkers = numThreads;
            return;
        }
        // The pool only grows. The counter starts at the number of old workers, which are idle,
        // before the new threads start, so their start-up signals complete it.
        int started = this.rowWorkers == null ? 0 : this.rowWorkers.length;
        this.finishedWorkers = started;
        // Arrays.copyOf keeps the old workers at their indexes and pads with nulls up to
        // numThreads, and the loop below fills those slots. Example: with 2 old workers and 4
        // requested, the counter starts at 2 and two new threads start; their start-up signals
        // bring it to 4.
        this.rowWorkers = this.rowWorkers == null ? new ByteMinFilterWorker[numThreads]
                : Arrays.copyOf(this.rowWorkers, numThreads);
        for (int i = started; i < numThreads; i++) {
            this.rowWorkers[i] = new ByteMinFilterWorker(this);
            // start runs the worker loop, whose first act is to signal and wait. It must follow
            // the counter assignment, or that assignment could overwrite an early signal.
            this.rowWorkers[i].start();
        }        
    }

    
    /**
     * Start column-based filters.
     * @param numThreads Number of threads to create
     */
    private void startColumnWorkers(int numThreads) {
        // Same reuse-or-grow scheme as startRowWorkers, for the column pool.
        this.algorithm = Algorithm.COLUMN;
        if (this.columnWorkers != null &&
                this.columnWorkers.length >= numThreads) {
            this.finishedWorkers = numThreads;
            return;
        }
        int started = this.columnWorkers == null ? 0 : this.columnWorkers.length;
        this.finishedWorkers = started;
        this.columnWorkers = this.columnWorkers == null ? new MinFilterWorker[numThreads]
                : Arrays.copyOf(this.columnWorkers, numThreads);
        for (int i = started; i < numThreads; i++) {
            this.columnWorkers[i] = new MinFilterWorker(this);
            this.columnWorkers[i].start();
        }        
    }

    
    /**
     * Start diagonal filters.
     * @param numThreads Number of threads to create
     */
    private void startDiagonalWorkers(int numThreads) {
        // Same scheme for the diagonal pool, which holds RowWorker threads.
        this.algorithm = Algorithm.DIAGONAL;
        if (this.diagonalWorkers != null &&
                this.diagonalWorkers.length >= numThreads) {
            this.finishedWorkers = numThreads;
            return;
        }
        int started = this.diagonalWorkers == null ? 0 : this.diagonalWorkers.length;
        this.finishedWorkers = started;
        this.diagonalWorkers = this.diagonalWorkers == null ? new RowWorker[numThreads]
                : Arrays.copyOf(this.diagonalWorkers, numThreads);
        for (int i = started; i < numThreads; i++) {
            this.diagonalWorkers[i] = new RowWorker(this);
            this.diagonalWorkers[i].start();
        }        
    }

    
    /**
     * Forward pass on single-band data wrapped in a one-element array.
     * The number of bands is always 1 here.
     */
	@Override
	public final void process(
			final Object source[], 
			final int width, 
			final int height, 
			final int bands, 
			final int type,
			final int strElWidth, 
			final Object destination[], 
			final int numThreads) {
        
        // Same validation as the flat-array overload; here the order arrives as strElWidth.
        if (strElWidth <= 0) {
            throw new IllegalArgumentException("The structuring element order must be positive.");
        }
        this.order = strElWidth;

        // start the correct workers if they aren't already running
        switch (type) {
	        // Non-byte types pick tiles for widths up to 3 and stripes above that. For example,
	        // width 3 starts ScanlineWorker and width 4 starts VanHerkWorker2.
	        case Operations.DOUBLE: // double
	        case Operations.FLOAT: // float
	        case Operations.INTEGER: // int
	            if (strElWidth <= 3 ) {
	                this.startTileWorkers(numThreads);
	            } else {
	                this.startStripeWorkers(numThreads);
	            }
	            break;	                
	        case Operations.SHORT: // short
	            if (strElWidth <= 3 ) {
	                this.startTileWorkers(numThreads);
	            } else {
	                this.startStripeWorkers(numThreads);
	            }
	            break;	                
	        // Bytes differ only above width 3, where the block pool replaces the stripe pool.
	        case Operations.BYTE: // byte
	            if (strElWidth <= 3 ) {
	            	this.startTileWorkers(numThreads);
	            } else {
	                this.startBlockWorkers(numThreads);
	            }
	            break;	                
	        default: 
	            throw new IllegalArgumentException(
	                    "Object type unknown.");
	    	}
               
        // Only the wrapped-array fields are set here, so sourceData and targetData keep whatever
        // the flat overload stored last.
        this.sourceArray =      source;
        this.targetArray = destination;
        
        this.width      =         width;
        this.height     =        height;
        // The band count is fixed at 1 whatever the bands argument holds.
        this.numBands   =             1;
        this.type   	=        type;
        
        // Same two-barrier handshake as the flat overload, guarding the same shared counter.
        synchronized (this) {
            while (this.finishedWorkers != numThreads) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        
        this.finishedWorkers = 0;
        // Here the enum values map to other pools: ROW to blockWorkers, COLUMN to stripeWorkers
        // and DIAGONAL to tileWorkers, matching what startBlockWorkers, startStripeWorkers and
        // startTileWorkers record.
        switch (this.algorithm) {
            case ROW:
                final int numRows = (width  + height) / numThreads;
                int i = 0;
                for (i = 0; i < numThreads-1; i++) {
                    this.blockWorkers[i].setRange(
                    		i * numRows, (i + 1) * numRows);
                    synchronized (this.blockWorkers[i].lock) {
                        this.blockWorkers[i].lock.notify();
                    }
                }
                this.blockWorkers[i].setRange(i * numRows, width + height);
                synchronized (this.blockWorkers[i].lock) {
                    this.blockWorkers[i].lock.notify();
                }
                break;
                
            case COLUMN:
                final int numCols = (width  + height) / numThreads;
                int j = 0;
                for (j = 0; j < numThreads - 1; j++) {
                    // Stripe workers take their range through configure rather than setRange.
                    this.stripeWorkers[j].configure(j * numCols, (j + 1) * numCols);
                    synchronized (this.stripeWorkers[j].lock) {
                        this.stripeWorkers[j].lock.notify();
                    }
                }
                this.stripeWorkers[j].configure(j * numCols, width + height);
                synchronized (this.stripeWorkers[j].lock) {
                    this.stripeWorkers[j].lock.notify();
                }
                break;
                
            case DIAGONAL:
                // Height is split into row slices as in the flat overload's DIAGONAL case, the
                // last slice taking the remainder.
                int numDiagonals = height / numThreads;
                int k = 0;
                for (k = 0; k < numThreads-1; k++) {
                    this.tileWorkers[k].setRange(
                    		k * numDiagonals, (k + 1) * numDiagonals);
                    synchronized (this.tileWorkers[k].lock) {
                        this.tileWorkers[k].lock.notify();
                    }
                }
                this.tileWorkers[k].setRange(k * numDiagonals, height);
                synchronized (this.tileWorkers[k].lock) {
                    this.tileWorkers[k].lock.notify();
                }
                break;
            default:
            	throw new IllegalArgumentException("Unknown algorithm.");
        }
        
        // Returns once all numThreads slices have signalled completion.
        synchronized (this) {
            while (this.finishedWorkers != numThreads) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    
	/**
     * start block-based filters
     * @param numThreads
     */
    private void startBlockWorkers(int numThreads) {
        // Block workers record ROW so that the wrapped-array process dispatches to blockWorkers.
        this.algorithm = Algorithm.ROW;
        if (this.blockWorkers != null &&
            this.blockWorkers.length >= numThreads) {
            this.finishedWorkers = numThreads;
            return;
        }
        int started = this.blockWorkers == null ? 0 : this.blockWorkers.length;
        this.finishedWorkers = started;
        this.blockWorkers = this.blockWorkers == null ? new ErosionWorker2[numThreads]
                : Arrays.copyOf(this.blockWorkers, numThreads);
        for (int i = started; i < numThreads; i++) {
            this.blockWorkers[i] = new ErosionWorker2(this);
            this.blockWorkers[i].start();
        }        
    }

    
    /**
     * Start stripe-based filters.
     * @param numThreads Number of threads to create
     */
    private void startStripeWorkers(int numThreads) {
        // Stripe workers record COLUMN; the pool grows the same way as the others.
        this.algorithm = Algorithm.COLUMN;
        if (this.stripeWorkers != null &&
                this.stripeWorkers.length >= numThreads) {
            this.finishedWorkers = numThreads;
            return;
        }
        int started = this.stripeWorkers == null ? 0 : this.stripeWorkers.length;
        this.finishedWorkers = started;
        this.stripeWorkers = this.stripeWorkers == null ? new VanHerkWorker2[numThreads]
                : Arrays.copyOf(this.stripeWorkers, numThreads);
        for (int i = started; i < numThreads; i++) {
            this.stripeWorkers[i] = new VanHerkWorker2(this);
            this.stripeWorkers[i].start();
        }        
    }

    
    /**
     * Start tile-based filters.
     * @param numThreads Number of threads to create
     */
    private void startTileWorkers(int numThreads) {
        // Tile workers record DIAGONAL, used for every type when the width is at most 3.
        this.algorithm = Algorithm.DIAGONAL;
        if (this.tileWorkers != null &&
                this.tileWorkers.length >= numThreads) {
            this.finishedWorkers = numThreads;
            return;
        }
        int started = this.tileWorkers == null ? 0 : this.tileWorkers.length;
        this.finishedWorkers = started;
        this.tileWorkers = this.tileWorkers == null ? new ScanlineWorker[numThreads]
                : Arrays.copyOf(this.tileWorkers, numThreads);
        for (int i = started; i < numThreads; i++) {
            this.tileWorkers[i] = new ScanlineWorker(this);
            this.tileWorkers[i].start();
        }        
    }

    /**
     * This method is called from a worker, warning that the job is done.
     */
    protected final synchronized void signalWorkerDone() {
        // Workers call this while holding their own lock, just before waiting on it. The caller of
        // process is the thread waiting on this object, and a single notify wakes it to recheck
        // the count against numThreads.
        this.finishedWorkers++;        
        this.notify();
    }

}
