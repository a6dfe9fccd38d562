package app.filter;

import java.util.Arrays;

/**
 * The parallel morphology filter - extended for morphology operations, master
 * class which distributes the jobs to its workers.
 */
public final class ParallelMorphFilter2 implements MorphPass {

	/**
	 * The histogram based workers
	 */
	private HistogramFilterWorker2[] rowWorkers;

	/**
	 * The max filter workers
	 */
	private MaxFilterRowWorker[] columnWorkers;

	/**
	 * The arithmetic workers
	 */
	private ArithmeticRowWorker[] bandWorkers;

	// The synchronization variable
	private int finishedCount;

	// The algorithm
	private int algorithm;

	/**
	 * Reach of the structuring element on each side; workers read it after process has set it.
	 */
	int order = 0;

	/**
	 * The type of the array that is processed
	 */
	int typeCode;

	/**
	 * The width of the array that is processed
	 */
	int width;

	/**
	 * The height of the array that is processed
	 */
	int height;

	/**
	 * The aggregate of pixels, width * height
	 */
	int rowStride;

	/**
	 * The number of bands or planes that are processed
	 */
	int bands;

	Object[] outputs;
	Object[] inputs;

	/**
	 * Creates a filter without any workers.
	 * 
	 */
	public ParallelMorphFilter2() {
		rowWorkers = null;
		columnWorkers = null;
		bandWorkers = null;
		finishedCount = 0;
		order = 0;
		algorithm = Algorithm.HISTOGRAM;
	}

	@Override
	public final void process(Object in, int width, int height, int stride, int inputType, int order, int bands,
			Object out, int options) {
		throw new UnsupportedOperationException("Method not implemented.");
	}

	@Override
	public final void process(Object[] in, int srcWidth, int srcHeight, int srcStride, int inType, int order,
			Object[] out, int options) {
		if (order <= 0) {
			throw new IllegalArgumentException("The structuring element order must be positive.");
		}

		this.order = order;

		// ensure that the workers are in place,
		// this depends on the size of the morphology operation and the type

		switch (inType) {
		// Each start method records its algorithm, so the branch taken here decides the dispatch
		// below. Orders up to 3 use the arithmetic workers for every type.
		case Operations.BYTE: // byte
			// For larger elements, use the histogram approach
			if (order <= 3) {
				startBandWorkers(options);
				break;
			}
			startRowWorkers(options);
			break;
		case Operations.SHORT: // short
			if (order <= 3) {
				startBandWorkers(options);
				break;
			}
			// With larger orders, short, int, float and double go to the max workers; only bytes
			// use the histogram workers.
			this.startColumnWorkers(options);
			break;
		case Operations.FLOAT: // float
		case Operations.INTEGER: // int
		case Operations.DOUBLE: // double
			if (order <= 3) {
				startBandWorkers(options);
				break;
			}
			startColumnWorkers(options);
			break;
		default:
			throw new IllegalArgumentException("Object type unknown.");
		}

		// The image dimensions

		inputs = in;
		// Workers read these fields after being notified, so they must all be set before the
		// distribution below.
		outputs = out;
		width = srcWidth;
		height = 1;
		rowStride = srcWidth * srcHeight;
		bands = 1;
		typeCode = inType;

		// Wait until all workers are idle
		boolean interrupted = false;
		synchronized (this) {
			// options is the number of workers in use. Every worker reports once on start and once per
			// finished job, so this waits until all of them are idle.
			while (finishedCount != options) {
				try {
					wait();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
		}

		// Distribute the rows to the workers

		finishedCount = 0;
		// Example: 10 rows over 3 workers gives rowCount 3 and ranges [0,3), [3,6), [6,10); the
		// last worker takes the remainder. options must be at least 1. With fewer rows than
		// workers, all but the last get empty ranges.
		int rowCount = srcHeight / options;

		// finishedCount was cleared before any notify, so only reports from this job are counted.
		// The map gives 1 for arithmetic, 2 for max and 3 for histogram.
		switch (AlgorithmMap2.switchMap[this.algorithm - 1]) {
		case 1:
			int loop = -1;
			for (loop = 0; loop < options - 1; loop++) {
				int st = loop * rowCount;
				int ed = (loop + 1) * rowCount;

				// configure runs on this thread while the worker is still waiting; the notify
				// under its lock then starts the job.
				bandWorkers[loop].configure(st, ed);
				synchronized (bandWorkers[loop].lock) {
					bandWorkers[loop].lock.notify();
				}
			}

			int st = loop * rowCount;
			int ed = srcHeight;
			bandWorkers[loop].configure(st, ed);
			synchronized (bandWorkers[loop].lock) {
				bandWorkers[loop].lock.notify();
			}
			break;
		case 2:
			loop = -1;
			for (loop = 0; loop < options - 1; loop++) {
				st = loop * rowCount;
				ed = (loop + 1) * rowCount;

				columnWorkers[loop].setRange(st, ed);
				synchronized (columnWorkers[loop].lock) {
					columnWorkers[loop].lock.notify();
				}
			}

			st = loop * rowCount;
			ed = srcHeight;
			columnWorkers[loop].setRange(st, ed);
			synchronized (columnWorkers[loop].lock) {
				columnWorkers[loop].lock.notify();
			}
			break;
		case 3:
			loop = -1;
			for (loop = 0; loop < options - 1; loop++) {
				st = loop * rowCount;
				ed = (loop + 1) * rowCount;

				rowWorkers[loop].setRange(st, ed);
				synchronized (rowWorkers[loop].lock) {
					rowWorkers[loop].lock.notify();
				}
			}

			st = loop * rowCount;
			ed = srcHeight;
			rowWorkers[loop].setRange(st, ed);
			synchronized (rowWorkers[loop].lock) {
				rowWorkers[loop].lock.notify();
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown algorithm.");

		}

		// Wait until all workers have finished
		synchronized (this) {
			while (finishedCount != options) {
				try {
					wait();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	private void startRowWorkers(int opts) {
		algorithm = Algorithm.HISTOGRAM;
		// Number of workers

		// Worker is already started - check for number
		if ((this.rowWorkers != null) && (this.rowWorkers.length >= opts)) {
			// the kept pool is idle, but the count may stem from another pool
			this.finishedCount = opts;
			return;
		}

		int started = (this.rowWorkers == null) ? 0 : this.rowWorkers.length;
		this.finishedCount = started;

		// more workers needed, grow the pool
		this.rowWorkers = (this.rowWorkers == null) ? new HistogramFilterWorker2[opts]
			: Arrays.copyOf(this.rowWorkers, opts);

		// Start workers
		for (int i = started; i < opts; i++) {
			// create the worker and bind thread
			this.rowWorkers[i] = new HistogramFilterWorker2(this);
			this.rowWorkers[i].start();
		}
	}

	/**
	 * Column worker factory. This starts a specified number of worker threads
	 * which work on line processing in parallel.
	 * 
	 * @param opts
	 * 
	 */
	private void startColumnWorkers(int opts) {
		algorithm = Algorithm.MAX;
		// Number of workers

		// Worker is already started - check for number
		if ((this.columnWorkers != null) && (this.columnWorkers.length >= opts)) {
			// the kept pool is idle, but the count may stem from another pool
			this.finishedCount = opts;
			return;
		}
		int started = (this.columnWorkers == null) ? 0 : this.columnWorkers.length;
		this.finishedCount = started;
		// more workers needed, grow the pool
		this.columnWorkers = (this.columnWorkers == null) ? new MaxFilterRowWorker[opts]
			: Arrays.copyOf(this.columnWorkers, opts);

		// Start workers
		for (int i = started; i < opts; i++) {
			// create the woker and bind thread
			this.columnWorkers[i] = new MaxFilterRowWorker(this);
			this.columnWorkers[i].start();
		}
	}

	private void startBandWorkers(int opts) {
		algorithm = Algorithm.ARITHMETIC;
		// Number of workers

		// Worker is already started - check for number
		if ((this.bandWorkers != null) && (this.bandWorkers.length >= opts)) {
			// the kept pool is idle, but the count may stem from another pool
			this.finishedCount = opts;
			return;
		}
		int started = (this.bandWorkers == null) ? 0 : this.bandWorkers.length;
		this.finishedCount = started;
		// more workers needed, grow the pool
		this.bandWorkers = (this.bandWorkers == null) ? new ArithmeticRowWorker[opts]
			: Arrays.copyOf(this.bandWorkers, opts);

		// Start workers
		for (int i = started; i < opts; i++) {
			// create the worker and bind thread
			this.bandWorkers[i] = new ArithmeticRowWorker(this);
			this.bandWorkers[i].start();
		}
	}

	/**
	 * Report a finished task
	 */
	protected final synchronized void signalWorkerDone() {
		// Runs on worker threads under the filter's monitor, the same one process waits on, so a
		// report cannot slip in between the count check and wait().
		++finishedCount;
		this.notify();
	}

}
