package app.filter;

import java.util.Arrays;

/**
 Parallel max filter which distributes the image among worker threads.
 The worker type depends on the data type and the structuring element order.
 */
public final class ParallelFilter implements MorphPass {
	
	/**
	 * One pool per worker kind; a pool is kept across calls and grown only when workerCount
	 * exceeds its size.
	 */
	private HuangColumnWorker[] simpleWorkersA = null;
	private SlidingMaxWorker2[] arrayWorkersC = null;
	private RowCopyWorker3[] arrayWorkersB = null;
	private HistogramFilterWorker[] plainWorkersA = null;
	private MaxFilterWorker3[] plainWorkersC = null;
	private SpreadWorker[] plainWorkersB = null;
	/**
	 * Reports received since the last reset; it equals workerCount once every worker in use has
	 * reported done.
	 */
	private int doneCount = 0;
	private enum Algorithm { HISTOGRAM, MAX, PLAIN };
	private Algorithm mode = Algorithm.HISTOGRAM;
	/** input image or one channel */
	Object inputImage;
	/** output image or one channel */
	Object outputImage;
	/** input planes */
	Object[] inputPlanes;
	/** output planes */
	Object[] outputPlanes;
	/** channels (for one image) */
	int channelCount;
	/** image width */
	int width;
	/** image height */
	int height;
	/** image stride, always set to 1 */
	int stride;
	/** number of pixels */
	int pixelCount;
	/** data type code */
	int dataType; 
	int order;
	
	/**
	  Organizes communication with the worker threads. 
	  The workers are spawned on demand only if more of them are needed. 
	  */
	@Override
	public final void process(Object input, int width, int height, int stride, 
			int chnls, int dataType, int order, Object output, int workerCount) {
		
		// Rejected before any worker is spawned or woken.
		if(order <= 0) {
			throw new IllegalArgumentException("The structuring element order must be positive.");
		}
		this.order = order;
		// The spawn methods also set mode, which selects the dispatch below; e.g. byte data with
		// order 4 uses the HISTOGRAM pool.
		switch(dataType) { // spawn different worker types depending on data type and order
		case Operations.FLOAT: // float data
		case Operations.DOUBLE: // double data
		case Operations.INTEGER: // int data
			if(order > 4 && chnls == 1) {
				spawnArrayWorkersC(workerCount); }
			else spawnPlainWorkersB( workerCount);
			break;
		case Operations.SHORT: // short data
			if(order > 4 && chnls == 1) {
				spawnArrayWorkersC(workerCount); }
			else spawnPlainWorkersB( workerCount);
			break;
		case Operations.BYTE: // byte data
			if(order <= 3) { spawnPlainWorkersB( workerCount); }
			else spawnPlainWorkersA( workerCount);
			break;
		default:
		    throw new IllegalArgumentException("Object type unknown.");
		}
		
		// These fields are assigned before the notify calls below wake the workers for this call.
		inputImage = input;
		outputImage = output;
		this.width = width;
		this.height = height;
		this.stride = 1;
		this.pixelCount = width*height;
		channelCount = chnls;
		this.dataType = dataType;
		
		// now wait for all threads to be finished and ready again
		boolean interrupted = false;
		synchronized(this) {
			// Returns at once when a pool is reused, since its spawn method sets doneCount to
			// workerCount; a grown pool starts at its old size and waits for the reports of its
			// new threads. The loop also absorbs spurious wake-ups.
			while(doneCount != workerCount) {
				try {
						wait();
				} catch(InterruptedException ie) {
					interrupted = true;
				} 
			}
		}
		
		// This must be reset before the first worker is woken; otherwise the final wait could
		// count reports from the previous round and return early.
		doneCount = 0; // reset - for filter below. Unless all workers signal done, filter will not be started
		switch(mode) {
		case PLAIN:
			// now all workers are ready again and waiting to continue 
			int rows = height/workerCount; // for each thread
			int i = 0;
			
			for(; i < workerCount-1; ++i) {
				// The range is set before entering lock, so the worker sees it when it reacquires
				// lock on return from wait.
				plainWorkersB[i].setRange(i*rows, (i+1)*rows); // constrain index range to be processed
				synchronized(plainWorkersB[i].lock) { 
					// wake-up dormant workers:
					plainWorkersB[i].lock.notify(); // set into run mode again
				}
			}
			
			// last worker takes the remaining rows
			plainWorkersB[i].setRange(i*rows, height); // constrain index range to be processed
			synchronized(plainWorkersB[i].lock) { 
				// wake-up dormant workers:
				plainWorkersB[i].lock.notify(); // set into run mode again
			}
			break;
		case MAX:
			// now all workers are ready again and waiting to continue
			int cols = width/workerCount; // for each thread
			int j = 0;
			for(; j < workerCount-1; ++j) { 
				plainWorkersC[j].setRange(j*cols, (j+1)*cols); // constrain index range to be processed
				synchronized(plainWorkersC[j].lock){
					// wake-up dormant workers:
					plainWorkersC[j].lock.notify(); // set into run mode again
				}
			}
			// last worker takes the rest of the range
			plainWorkersC[j].setRange(j*cols, width); // constrain index range to be processed
			// wake-up dormant workers:
			synchronized(plainWorkersC[j].lock){
				plainWorkersC[j].lock.notify(); // set into run mode again
			}
			break;
		case HISTOGRAM:
			cols = width/workerCount; // for each thread
			j = 0;
			for(; j < workerCount-1; ++j) { 
				plainWorkersA[j].setRange(j*cols, (j+1)*cols); // constrain index range to be processed
				synchronized(plainWorkersA[j].lock){
					// wake-up dormant workers:
					plainWorkersA[j].lock.notify(); // set into run mode again
				}
			}
			// last worker takes the rest of the range
			plainWorkersA[j].setRange(j*cols, width); // constrain index range to be processed
			// wake-up dormant workers:
			synchronized(plainWorkersA[j].lock){
				plainWorkersA[j].lock.notify(); // set into run mode again
			}
			break;
		default:
		    throw new IllegalArgumentException("Unknown algorithm.");
		}
		
		// process returns only after workerCount reports for this pass.
		synchronized(this) {
			while(doneCount != workerCount) {
				try {
					wait();
				} catch(InterruptedException ie) {
					interrupted = true;
				} 
			}
		}
		if(interrupted) Thread.currentThread().interrupt();
	}
	
	/**
	 * mode is switched even when the pool is reused. A grown pool sets doneCount to its old size,
	 * because the kept threads are idle; only the new threads still report.
	 */
	private void spawnPlainWorkersA(int workerCount) {
		mode = Algorithm.HISTOGRAM; // switch mode
		if(plainWorkersA == null || plainWorkersA.length < workerCount) {
			int started = plainWorkersA == null ? 0 : plainWorkersA.length;
			doneCount = started;
			plainWorkersA = plainWorkersA == null ? new HistogramFilterWorker[workerCount]
				: Arrays.copyOf(plainWorkersA, workerCount);
			for(int i = started; i < workerCount; ++i) {
				plainWorkersA[i] = new HistogramFilterWorker(this);
				plainWorkersA[i].start();
			}
		} else doneCount = workerCount; // a kept pool is idle
	}

	private void spawnArrayWorkersC(int workerCount) {
		mode = Algorithm.MAX; // switch mode
		if(plainWorkersC == null || plainWorkersC.length < workerCount) {
			int started = plainWorkersC == null ? 0 : plainWorkersC.length;
			doneCount = started;
			plainWorkersC = plainWorkersC == null ? new MaxFilterWorker3[workerCount]
				: Arrays.copyOf(plainWorkersC, workerCount);
			for(int i = started; i < workerCount; ++i) {
				plainWorkersC[i] = new MaxFilterWorker3(this);
				plainWorkersC[i].start();
			}
		} else doneCount = workerCount; // a kept pool is idle
	}
	
	private void spawnPlainWorkersB(int workerCount) {
		mode = Algorithm.PLAIN; // switch mode 
		if(plainWorkersB == null || plainWorkersB.length < workerCount) {
			int started = plainWorkersB == null ? 0 : plainWorkersB.length;
			doneCount = started;
			plainWorkersB = plainWorkersB == null ? new SpreadWorker[workerCount]
				: Arrays.copyOf(plainWorkersB, workerCount);
			for(int i = started; i < workerCount; ++i) {
				plainWorkersB[i] = new SpreadWorker(this);
				plainWorkersB[i].start();
			}
		} else doneCount = workerCount; // a kept pool is idle
	}

	/**
	  Organizes communication with the worker threads. 
	  The workers are spawned on demand only if more of them are needed. 
	  */
	@Override
	public final void process( Object[] inputPlanes, int width, int height, int stride, 
			int dataType, int order, Object[] outputPlanes, int workerCount) {
		
		if(order <= 0) {
			throw new IllegalArgumentException("The structuring element order must be positive.");
		}
		this.order = order;
		switch(dataType) { // spawn different worker types depending on data type and order
		case Operations.DOUBLE: // double data
		case Operations.INTEGER: // int data
		case Operations.FLOAT: // float data
			if(order > 3) {
				spawnArrayWorkersC2( workerCount); }
			else spawnArrayWorkersB( workerCount);
			break;
		case Operations.SHORT: // short data
			if(order > 3) {
				spawnArrayWorkersC2( workerCount); }
			else spawnArrayWorkersB( workerCount);
			break;
		case Operations.BYTE: // byte data
			if(order <= 3) {spawnArrayWorkersB( workerCount); }
			else spawnArrayWorkersA( workerCount);
			break;
		default:
		    throw new IllegalArgumentException("Object type unknown.");
		}
		
		this.inputPlanes = inputPlanes;
		this.outputPlanes = outputPlanes;
		this.width = width;
		this.height = height;
		this.stride = 1;
		this.pixelCount = width*height;
		// Each plane array is handled as a single channel.
		channelCount = 1;
		this.dataType = dataType;
		
		// now wait for all threads to be finished and ready again
		synchronized(this) {
			while(doneCount != workerCount) {
				try {
						wait();
				} catch(InterruptedException ie) {
					ie.printStackTrace();
				} 
			}
		}
		
		doneCount = 0; // reset - for filter below. Unless all workers signal done, filter will not be started
		switch(mode) {
		case PLAIN:
			// now all workers are ready again and waiting to continue 
			int rows = height/workerCount; // for each thread
			int i = 0;
			
			for(; i < workerCount-1; ++i) {
				arrayWorkersB[i].setRange(i*rows, (i+1)*rows); // constrain index range to be processed
				synchronized(arrayWorkersB[i].lock) { 
					// wake-up dormant workers:
					arrayWorkersB[i].lock.notify(); // set into run mode again
				}
			}
			
			// last worker takes the remaining rows
			arrayWorkersB[i].setRange(i*rows, height); // constrain index range to be processed
			synchronized(arrayWorkersB[i].lock) { 
				// wake-up dormant workers:
				arrayWorkersB[i].lock.notify(); // set into run mode again
			}
			break;
		case MAX:
			// now all workers are ready again and waiting to continue
			int cols = width/workerCount; // for each thread
			int j = 0;
			for(; j < workerCount-1; ++j) { 
				arrayWorkersC[j].setRangeAndBuffers(j*cols, (j+1)*cols); // constrain index range to be processed
				synchronized(arrayWorkersC[j].lock){
					// wake-up dormant workers:
					arrayWorkersC[j].lock.notify(); // set into run mode again
				}
			}
			// last worker takes the remaining columns
			arrayWorkersC[j].setRangeAndBuffers(j*cols, width); // constrain index range to be processed
			// wake-up dormant workers:
			synchronized(arrayWorkersC[j].lock){
				arrayWorkersC[j].lock.notify(); // set into run mode again
			}
			break;
		case HISTOGRAM:
			cols = width/workerCount; // for each thread
			j = 0;
			for(; j < workerCount-1; ++j) { 
				simpleWorkersA[j].configure(j*cols, (j+1)*cols); // constrain index range to be processed
				synchronized(simpleWorkersA[j].lock){
					// wake-up dormant workers:
					simpleWorkersA[j].lock.notify(); // set into run mode again
				}
			}
			// last worker takes the remaining columns
			simpleWorkersA[j].configure(j*cols, width); // constrain index range to be processed
			// wake-up dormant workers:
			synchronized(simpleWorkersA[j].lock){
				simpleWorkersA[j].lock.notify(); // set into run mode again
			}
			break;
		default:
		    throw new IllegalArgumentException("Unknown algorithm.");
		}
		
		synchronized(this) {
			while(doneCount != workerCount) {
				try {
					wait();
				} catch(InterruptedException ie) {
					ie.printStackTrace();
				} 
			}
		}
	}
	private void spawnArrayWorkersA(int workerCount) {
		mode = Algorithm.HISTOGRAM; // switch mode
		if(simpleWorkersA == null || simpleWorkersA.length < workerCount) {
			int started = simpleWorkersA == null ? 0 : simpleWorkersA.length;
			doneCount = started;
			simpleWorkersA = simpleWorkersA == null ? new HuangColumnWorker[workerCount]
				: Arrays.copyOf(simpleWorkersA, workerCount);
			for(int i = started; i < workerCount; ++i) {
				simpleWorkersA[i] = new HuangColumnWorker(this);
				simpleWorkersA[i].start();
			}
		} else doneCount = workerCount; // a kept pool is idle
	}
	

	private void spawnArrayWorkersC2(int workerCount) {
		mode = Algorithm.MAX; // switch mode
		if(arrayWorkersC == null || arrayWorkersC.length < workerCount) {
			int started = arrayWorkersC == null ? 0 : arrayWorkersC.length;
			doneCount = started;
			arrayWorkersC = arrayWorkersC == null ? new SlidingMaxWorker2[workerCount]
				: Arrays.copyOf(arrayWorkersC, workerCount);
			for(int i = started; i < workerCount; ++i) {
				arrayWorkersC[i] = new SlidingMaxWorker2(this);
				arrayWorkersC[i].start();
			}
		} else doneCount = workerCount; // a kept pool is idle
	}
	
	private void spawnArrayWorkersB(int workerCount) {
		mode = Algorithm.PLAIN; // switch mode 
		if(arrayWorkersB == null || arrayWorkersB.length < workerCount) {
			int started = arrayWorkersB == null ? 0 : arrayWorkersB.length;
			doneCount = started;
			arrayWorkersB = arrayWorkersB == null ? new RowCopyWorker3[workerCount]
				: Arrays.copyOf(arrayWorkersB, workerCount);
			for(int i = started; i < workerCount; ++i) {
				arrayWorkersB[i] = new RowCopyWorker3(this);
				arrayWorkersB[i].start();
			}
		} else doneCount = workerCount; // a kept pool is idle
	}
	
	/**
	 * A worker thread signals done in run() and then waits.
	 */
	protected final synchronized void reportDone() {
		// Called from worker threads; synchronized so the increment and the notify pair with the
		// wait loops in process.
		doneCount++;
		notify();
	}

}
