/*
 * Runs a morphological pass over one image or a set of planes by splitting the work among pooled
 * worker threads. Each process call picks one of three worker kinds from the data type, the
 * element order and, for single images, the channel count. It then starts or reuses that pool and
 * stores the inputs in package fields for the workers. Next it waits for every worker to report,
 * hands each one a share of rows or columns and wakes it, and waits again until each has called
 * workerFinished. finishedCount links the two waits and is counted up through workerFinished under
 * this object's monitor.
 */
package app.filter;

import java.util.Arrays;

public final class MorphEngine implements MorphPass {
	/**
	 * One pool per algorithm and entry point: scanWorkers, rowWorkers and columnWorkers serve the
	 * single-image process, and the other three serve the plane-array one.
	 */
	private HistogramRankWorker[] scanWorkers = null;
	private SeparableFilterWorker[] rowWorkers = null;
	private SlidingExtremaWorker2[] columnWorkers = null;
	private HistogramThread[] stripWorkers = null;
	private VanHerkThread[] blockWorkers = null;
	private WindowCopyThread[] tileWorkers = null;

	/**
	 * algorithm records the pool chosen by the last start method and selects the dispatch branch
	 * in process.
	 */
	private int finishedCount = 0, algorithm = app.filter.Algorithm.HISTOGRAM;
	/**
	 * Inputs of the current call, written before any worker is woken. source and destination
	 * belong to the single-image entry; sourcePlanes and destPlanes belong to the plane-array
	 * entry.
	 */
	Object source, destination, sourcePlanes[], destPlanes[];
	int channelCount, dataType, width, height, pixelCount, step, order;

	/* (non-Javadoc)
	 * @see app.filter.MorphPass#process(java.lang.Object, int, int, int, int, int, int, java.lang.Object, int)
	 */
	@Override
	public final void process(Object source, int width, int height, int step,
						 int channelCount, int dataType, int elementOrder, Object destination,
						 int numberOfThreads) {
	
		// An order of zero or less is rejected before any pool is touched.
		if(elementOrder <= 0)
			throw new IllegalArgumentException("The structuring element order must be positive.");
		order = elementOrder;
	
		switch (dataType) {
			case Operations.DOUBLE: // double
			case Operations.FLOAT: // float
			case Operations.INTEGER: // int
				// Orders up to 4, or any multichannel data, use the row-split pool; larger
				// single-channel orders use the column-split pool.
				if (elementOrder <= 4 || channelCount != 1)
					startRowWorkers(numberOfThreads);
				else
					startColumnWorkers(numberOfThreads);
				break;
			case Operations.SHORT: // short
				if (elementOrder <= 4 || channelCount != 1)
					startRowWorkers(numberOfThreads);
				else
					startColumnWorkers(numberOfThreads);
				break;
			case Operations.BYTE: // byte or 8-bit
				// Above order 3, bytes switch to the histogram pool whatever the channel count.
				if (elementOrder <= 3) 
					startRowWorkers(numberOfThreads);
				else
					startStripWorkers(numberOfThreads);
				break;
			default:
				throw new IllegalArgumentException("Object type unknown.");
		}
	
		this.source = source;
		this.destination = destination;
		this.width = width;
		this.height = height;
		this.step = 1;
		pixelCount = width * height; // hope it won't overflow
		this.channelCount = channelCount;
		this.dataType = dataType;
	
		// Waits until every worker has reported. A new pool starts this count at zero, a grown pool
		// at its old size and a reused pool at the thread count, since those workers have already
		// reported.
		boolean interrupted = false;
		synchronized (this) {
			while (finishedCount != numberOfThreads) {
				try {
					wait();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
		}
	
		// Reset before dispatch so the second wait counts only this pass's completions.
		finishedCount = 0;
		int workSize;
		// algorithm - 1 indexes AlgorithmIndex2.algorithmOrdinals, where the values 1, 2 and 3 are
		// written for DIRECT, VAN_HERK and HISTOGRAM. Each case uses the pool that the matching
		// start method filled.
		switch(AlgorithmIndex2.algorithmOrdinals[algorithm - 1]){
			case 1: // rowWorkers
				// Rows are split evenly and the last thread takes the remainder: height 10 over 3
				// threads gives 0-3, 3-6 and 6-10. numberOfThreads must be at least 1, since zero
				// divides by zero here.
				workSize = height / numberOfThreads;
				int i=0;
				while (i < numberOfThreads-1) {
					rowWorkers[i].setRange(i * workSize, (i + 1) * workSize);
					// setRange comes before notify, and notify is done while holding the worker's
					// lock, as Object.notify requires.
					synchronized (rowWorkers[i].lock) {
						rowWorkers[i].lock.notify();
					}
					i++;
				}
				rowWorkers[i].setRange(i * workSize, height);
				synchronized (rowWorkers[i].lock) {
					rowWorkers[i].lock.notify();
				}
				break;
			case 2: // columnWorkers
				// Columns are split the same way, by width.
				workSize = width / numberOfThreads;
				i=0;
				while (i < numberOfThreads-1) {
					columnWorkers[i].setRange(i * workSize, (i + 1) * workSize);
					synchronized (columnWorkers[i].lock) {
						columnWorkers[i].lock.notify();
					}
					i++;
				}
				columnWorkers[i].setRange(i * workSize, width);
				synchronized (columnWorkers[i].lock) {
					columnWorkers[i].lock.notify();
				}
				break;
			case 3: // scanWorkers
				workSize = width / numberOfThreads;
				i=0;
				while (i < numberOfThreads-1) {
					scanWorkers[i].setRange(i * workSize, (i + 1) * workSize);
					synchronized (scanWorkers[i].lock) {
						scanWorkers[i].lock.notify();
					}
					i++;
				}
				scanWorkers[i].setRange(i * workSize, width);
				synchronized (scanWorkers[i].lock) {
					scanWorkers[i].lock.notify();
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown algorithm.");
		}
	
		// Returns only after numberOfThreads calls to workerFinished since the reset.
		synchronized (this) {
			while (finishedCount != numberOfThreads) {
				try {
					wait();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
		}
		// Both waits continue through interrupts; the flag is set again once all workers have
		// finished.
		if (interrupted)
			Thread.currentThread().interrupt();
	}

	/**
	 * Selects HISTOGRAM and fills scanWorkers with HistogramRankWorker threads.
	 */
	private void startStripWorkers(int threads) {
		algorithm = app.filter.Algorithm.HISTOGRAM;
		// A pool of at least the requested size is reused. Otherwise the pool grows: new threads
		// are started and finishedCount starts at the old size, so the first wait in process
		// counts their reports.
		if (scanWorkers != null && scanWorkers.length >= threads) {
			finishedCount = threads;
			return;
		}
		int started = scanWorkers == null ? 0 : scanWorkers.length;
		finishedCount = started;
		scanWorkers = scanWorkers == null ? new HistogramRankWorker[threads]
			: Arrays.copyOf(scanWorkers, threads);
		for (int r = started; r < threads; ++r) {
			scanWorkers[r] = new HistogramRankWorker(this);
			scanWorkers[r].start();
		}
	}

	/**
	 * Same pool logic for VAN_HERK, with SlidingExtremaWorker2 threads in columnWorkers.
	 */
	private void startColumnWorkers(int threads) {
		algorithm = app.filter.Algorithm.VAN_HERK;
		if (columnWorkers != null && columnWorkers.length >= threads) {
			finishedCount = threads;
			return;
		}
		int started = columnWorkers == null ? 0 : columnWorkers.length;
		finishedCount = started;
		columnWorkers = columnWorkers == null ? new SlidingExtremaWorker2[threads]
			: Arrays.copyOf(columnWorkers, threads);
		for (int r = started; r < threads; ++r) {
			columnWorkers[r] = new SlidingExtremaWorker2(this);
			columnWorkers[r].start();
		}
	}

	/**
	 * Same pool logic for DIRECT, with SeparableFilterWorker threads in rowWorkers.
	 */
	private void startRowWorkers(int threads) {
		algorithm = app.filter.Algorithm.DIRECT;
		if (rowWorkers != null && rowWorkers.length >= threads) {
			finishedCount = threads;
			return;
		}
		int started = rowWorkers == null ? 0 : rowWorkers.length;
		finishedCount = started;
		rowWorkers = rowWorkers == null ? new SeparableFilterWorker[threads]
			: Arrays.copyOf(rowWorkers, threads);
		for (int r = started; r < threads; ++r) {
			rowWorkers[r] = new SeparableFilterWorker(this);
			rowWorkers[r].start();
		}
	}

	/* (non-Javadoc)
	 * @see app.filter.MorphPass#process(java.lang.Object[], int, int, int, int, int, java.lang.Object[], int)
	 */
	@Override
	public final void process(Object[] source, int width, int height, int step,
			 int dataType, int elementOrder, Object[] destination,
			int numberOfThreads) {
		
			// Plane-array entry: same steps as the single-image process, but the pool depends only
			// on type and order, and channelCount is fixed at 1.
			if(elementOrder <= 0)
			throw new IllegalArgumentException("The structuring element order must be positive.");
		order = elementOrder;
			
		switch (dataType) {
			case Operations.DOUBLE: // double
			case Operations.FLOAT: // float 
			case Operations.INTEGER: // int
				if (elementOrder <= 3)
					startTileWorkers(numberOfThreads);
				else
					startBlockWorkers(numberOfThreads);
				break;
			case Operations.SHORT: // short 
				if (elementOrder <= 3)
					startTileWorkers(numberOfThreads);
				else
					startBlockWorkers(numberOfThreads);
				break;
			case Operations.BYTE: // byte or 8-bit
				// For bytes above order 3, startScanWorkers fills stripWorkers, which case 3 below
				// uses.
				if (elementOrder <= 3) 
					startTileWorkers(numberOfThreads);
				else
					startScanWorkers(numberOfThreads);
				break;
			default:
				throw new IllegalArgumentException("Object type unknown.");
		}
					
		this.sourcePlanes = source;
		this.destPlanes = destination;
		this.width = width;
		this.height = height;
		this.step = 1;
		pixelCount = width * height; // hope it won't overflow
		this.channelCount = 1;
		this.dataType = dataType;
					
		synchronized (this) {
			while (finishedCount != numberOfThreads) {
				try {
					wait();
				} catch (InterruptedException e) {
					// Here an interrupt is printed and the wait resumes.
					e.printStackTrace();
				}
			}
		}
					
		finishedCount = 0;
		int workSize;
		switch(AlgorithmIndex2.algorithmOrdinals[algorithm - 1]){
			case 1: // tileWorkers
				workSize = height / numberOfThreads;
				int i = 0;
				while (i < numberOfThreads-1) {
					tileWorkers[i].setRange(i * workSize, (i + 1) * workSize);
					synchronized (tileWorkers[i].lock) {
						tileWorkers[i].lock.notify();
					}
					i++;
				}
				tileWorkers[i].setRange(i * workSize, height);
				synchronized (tileWorkers[i].lock) {
					tileWorkers[i].lock.notify();
				}
				break;
			case 2: // blockWorkers
				workSize = width / numberOfThreads;
				i = 0;
				while (i < numberOfThreads-1) {
					blockWorkers[i].setRange(i * workSize, (i + 1) * workSize);
					synchronized (blockWorkers[i].lock) {
						blockWorkers[i].lock.notify();
					}
					i++;
				}
				blockWorkers[i].setRange(i * workSize, width);
				synchronized (blockWorkers[i].lock) {
					blockWorkers[i].lock.notify();
				}
				break;
			case 3: // stripWorkers
				workSize = width / numberOfThreads;
				i = 0;
				while (i < numberOfThreads-1) {
					stripWorkers[i].setRange(i * workSize, (i + 1) * workSize);
					synchronized (stripWorkers[i].lock) {
						stripWorkers[i].lock.notify();
					}
					i++;
				}
				stripWorkers[i].setRange(i * workSize, width);
				synchronized (stripWorkers[i].lock) {
					stripWorkers[i].lock.notify();
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown algorithm.");
		}
					
		synchronized (this) {
			while (finishedCount != numberOfThreads) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
			
	}

	/**
	 * Selects HISTOGRAM, with HistogramThread threads in stripWorkers.
	 */
	private void startScanWorkers(int threads) {
		algorithm = app.filter.Algorithm.HISTOGRAM;
		if (stripWorkers != null && stripWorkers.length >= threads) {
			finishedCount = threads;
			return;
		}
		int started = stripWorkers == null ? 0 : stripWorkers.length;
		finishedCount = started;
		stripWorkers = stripWorkers == null ? new HistogramThread[threads]
			: Arrays.copyOf(stripWorkers, threads);
		for (int r = started; r < threads; ++r) {
			stripWorkers[r] = new HistogramThread(this);
			stripWorkers[r].start();
		}
	}

	/**
	 * Selects VAN_HERK, with VanHerkThread threads in blockWorkers.
	 */
	private void startBlockWorkers(int threads) {
		algorithm = app.filter.Algorithm.VAN_HERK;
		if (blockWorkers != null && blockWorkers.length >= threads) {
			finishedCount = threads;
			return;
		}
		int started = blockWorkers == null ? 0 : blockWorkers.length;
		finishedCount = started;
		blockWorkers = blockWorkers == null ? new VanHerkThread[threads]
			: Arrays.copyOf(blockWorkers, threads);
		for (int r = started; r < threads; ++r) {
			blockWorkers[r] = new VanHerkThread(this);
			blockWorkers[r].start();
		}
	}

	/**
	 * Selects DIRECT, with WindowCopyThread threads in tileWorkers.
	 */
	private void startTileWorkers(int threads) {
		algorithm = app.filter.Algorithm.DIRECT;
		if (tileWorkers != null && tileWorkers.length >= threads) {
			finishedCount = threads;
			return;
		}
		int started = tileWorkers == null ? 0 : tileWorkers.length;
		finishedCount = started;
		tileWorkers = tileWorkers == null ? new WindowCopyThread[threads]
			: Arrays.copyOf(tileWorkers, threads);
		for (int r = started; r < threads; ++r) {
			tileWorkers[r] = new WindowCopyThread(this);
			tileWorkers[r].start();
		}
	}

	/**
	 * Increments under the monitor so the waits in process see the new count, then wakes one
	 * waiting thread.
	 */
	protected synchronized final void workerFinished() {
		++finishedCount;
		notify(); // wakes up process()
	}

}
