/*
 * Runs as a reusable worker thread that filters the anti-diagonals of a single-channel short, int,
 * float or double image held by a MorphologyEngine with a two-pass helper chosen by type. setRange
 * rejects other channel counts and types, stores the diagonal range this worker owns, and
 * allocates buffers for the current type only, so it must precede a pass of that type. run loops
 * forever: it reports to the engine, waits on lock, then copies each owned diagonal into the
 * window buffer, filters it into the result buffer, and writes it back to outputData at the same
 * indices. Short samples are widened to unsigned ints and narrowed again on store.
 */
package app.filter;

final class MultiTypeRankWorker extends Thread {

	// ---------------------------------------------------------------
	// - Instance fields.
	// ---------------------------------------------------------------

	private int rowStart, rowEnd;
	/**
	 * Per-type sets: Intermediate holds the helper's first pass in reversed order, Window the
	 * copied diagonal, Result its output; SHORT and INTEGER share the int set.
	 */
	private int[] intIntermediate = null;
	private int[] intWindow = null;
	private int[] intResult = null;
	private float[] floatIntermediate = null;
	private float[] floatWindow = null;
	private float[] floatResult = null;
	private double[] doubleIntermediate = null;
	private double[] doubleWindow = null;
	private double[] doubleResult = null;
	/**
	 * Monitor that run waits on after calling workerFinished; a notify on it starts the next pass.
	 */
	public Object lock = new Object();
	private boolean ready = false;
	private MorphologyEngine data;

	// ---------------------------------------------------------------
	// - Constructor.
	// ---------------------------------------------------------------

	/**
	 * Creates a new worker that serves the given engine.
	 */
	public MultiTypeRankWorker(
			MorphologyEngine creator) {
		super();
		data = creator;
	}

	// ---------------------------------------------------------------
	// - Methods.
	// ---------------------------------------------------------------

	public final void setRange(
			int rowStart,
			int rowEnd) {
		// run addresses samples with no channel stride, so only one channel can be handled.
		if (data.channels != 1) throw new IllegalArgumentException("Only single channel supported (so far).");

		this.rowStart = rowStart;
		this.rowEnd = rowEnd;

		// The longer side bounds every diagonal's length. Buffers of other types are dropped, and
		// the current set is reallocated only when intIntermediate (or its float or double twin)
		// has a different length; all three are always replaced together.
		int maxsize = Math.max(data.width, data.height);
		switch (data.type) {
		case Operations.SHORT:
			doubleResult = doubleWindow = doubleIntermediate = null;
			floatResult = floatWindow = floatIntermediate = null;
			if (intIntermediate == null || intIntermediate.length != maxsize) {
				intIntermediate = null;
				intIntermediate = new int[maxsize];
				intWindow = new int[maxsize];
				intResult = new int[maxsize];
			}
			break;
		case Operations.INTEGER:
			doubleResult = doubleWindow = doubleIntermediate = null;
			floatResult = floatWindow = floatIntermediate = null;
			if (intIntermediate == null || intIntermediate.length != maxsize) {
				intIntermediate = null;
				intIntermediate = new int[maxsize];
				intWindow = new int[maxsize];
				intResult = new int[maxsize];
			}
			break;
		case Operations.FLOAT:
			doubleResult = doubleWindow = doubleIntermediate = null;
			intResult = intWindow = intIntermediate = null;
			if (floatIntermediate == null || floatIntermediate.length != maxsize) {
				floatIntermediate = null;
				floatIntermediate = new float[maxsize];
				floatWindow = new float[maxsize];
				floatResult = new float[maxsize];
			}
			break;
		case Operations.DOUBLE:
			floatResult = floatWindow = floatIntermediate = null;
			intResult = intWindow = intIntermediate = null;
			if (doubleIntermediate == null || doubleIntermediate.length != maxsize) {
				doubleIntermediate = null;
				doubleIntermediate = new double[maxsize];
				doubleWindow = new double[maxsize];
				doubleResult = new double[maxsize];
			}
			break;
		default: throw new IllegalArgumentException("Type not supported (yet).");
		}
	}

	@Override
	public final void run() {
		int type, width, height, adr;
		while (true) {
			//Wait and get already the necessary variables.
			synchronized (lock) {
				try {
					// Reporting while holding lock keeps a notifier that also locks on it from
					// notifying before wait releases the monitor.
					data.workerFinished();
					lock.wait();
				}
				catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
			type = data.type;
			width = data.width;
			height = data.height;
			// adr is the index step one row down and one column left; with width 4 it is 3.
			adr = width - 1;

			switch (type) {
			case Operations.SHORT: {
				short[] src = (short[]) data.inputData;
				short[] dest = (short[]) data.outputData;
				// k starts at the bottom-right pixel and moves up one row per diagonal; with width
				// 4 and height 3 the starts are 11, 7 and 3.
				int i_line, j_line, k = src.length - 1;
				for (i_line = 0, j_line = height - 1; j_line >= 0; j_line--, i_line++, k -= width) {
					if (rowStart <= i_line && i_line < rowEnd) {
						int counter = 0;
						for (int rank = adr, adrh = j_line; rank >= 0 && adrh < height; rank--, adrh++) {
							// The offsets are 0, adr, 2*adr and so on, and & 0xffff reads the
							// short as 0..65535.
							intWindow[counter++] = src[k + adr * (adr - rank)] & 0xffff;
						}
						slidingMaxInts(intWindow, data.order, intResult, counter);
						for (int rank = 0; rank < counter; rank++) {
							dest[k + adr * rank] = (short) intResult[rank];
						}
					}
				}
				// Diagonals starting in the top row, right column first; i_line continues from
				// height, so both loops share one index range.
				for (j_line = adr; j_line >= 0; j_line--, i_line++) {
					if (rowStart <= i_line && i_line < rowEnd) {
						int counter = 0;
						for (int rank = j_line, adrh = 0; rank >= 0 && adrh < height; rank--, adrh++) {
							intWindow[counter++] = src[j_line + adr * adrh] & 0xffff;
						}
						slidingMaxInts(intWindow, data.order, intResult, counter);
						for (int rank = 0; rank < counter; rank++) {
							dest[j_line + adr * rank] = (short) intResult[rank];
						}
					}
				}
				break;
			}
			// Same walk as SHORT, with values copied unmasked.
			case Operations.INTEGER: {
				int[] src = (int[]) data.inputData;
				int[] dest = (int[]) data.outputData;
				int i_line, j_line, k = src.length - 1;
				for (i_line = 0, j_line = height - 1; j_line >= 0; j_line--, i_line++, k -= width) {
					if (rowStart <= i_line && i_line < rowEnd) {
						int counter = 0;
						for (int rank = adr, adrh = j_line; rank >= 0 && adrh < height; rank--, adrh++) {
							intWindow[counter++] = src[k + adr * (adr - rank)];
						}
						slidingMaxInts(intWindow, data.order, intResult, counter);
						for (int rank = 0; rank < counter; rank++) {
							dest[k + adr * rank] = intResult[rank];
						}
					}
				}
				for (j_line = adr; j_line >= 0; j_line--, i_line++) {
					if (rowStart <= i_line && i_line < rowEnd) {
						int counter = 0;
						for (int rank = j_line, adrh = 0; rank >= 0 && adrh < height; rank--, adrh++) {
							intWindow[counter++] = src[j_line + adr * adrh];
						}
						slidingMaxInts(intWindow, data.order, intResult, counter);
						for (int rank = 0; rank < counter; rank++) {
							dest[j_line + adr * rank] = intResult[rank];
						}
					}
				}
				break;
			}
			// Same walk as SHORT on float buffers.
			case Operations.FLOAT: {
				float[] src = (float[]) data.inputData;
				float[] dest = (float[]) data.outputData;
				int i_line, j_line, k = src.length - 1;
				for (i_line = 0, j_line = height - 1; j_line >= 0; j_line--, i_line++, k -= width) {
					if (rowStart <= i_line && i_line < rowEnd) {
						int counter = 0;
						for (int rank = adr, adrh = j_line; rank >= 0 && adrh < height; rank--, adrh++) {
							floatWindow[counter++] = src[k + adr * (adr - rank)];
						}
						slidingMaxFloats(floatWindow, data.order, floatResult, counter);
						for (int rank = 0; rank < counter; rank++) {
							dest[k + adr * rank] = floatResult[rank];
						}
					}
				}
				for (j_line = adr; j_line >= 0; j_line--, i_line++) {
					if (rowStart <= i_line && i_line < rowEnd) {
						int counter = 0;
						for (int rank = j_line, adrh = 0; rank >= 0 && adrh < height; rank--, adrh++) {
							floatWindow[counter++] = src[j_line + adr * adrh];
						}
						slidingMaxFloats(floatWindow, data.order, floatResult, counter);
						for (int rank = 0; rank < counter; rank++) {
							dest[j_line + adr * rank] = floatResult[rank];
						}
					}
				}
				break;
			}
			// Same walk as SHORT on double buffers.
			case Operations.DOUBLE: {
				double[] src = (double[]) data.inputData;
				double[] dest = (double[]) data.outputData;
				int i_line, j_line, k = src.length - 1;
				for (i_line = 0, j_line = height - 1; j_line >= 0; j_line--, i_line++, k -= width) {
					if (rowStart <= i_line && i_line < rowEnd) {
						int counter = 0;
						for (int rank = adr, adrh = j_line; rank >= 0 && adrh < height; rank--, adrh++) {
							doubleWindow[counter++] = src[k + adr * (adr - rank)];
						}
						slidingMaxDoubles(doubleWindow, data.order, doubleResult, counter);
						for (int rank = 0; rank < counter; rank++) {
							dest[k + adr * rank] = doubleResult[rank];
						}
					}
				}
				for (j_line = adr; j_line >= 0; j_line--, i_line++) {
					if (rowStart <= i_line && i_line < rowEnd) {
						int counter = 0;
						for (int rank = j_line, adrh = 0; rank >= 0 && adrh < height; rank--, adrh++) {
							doubleWindow[counter++] = src[j_line + adr * adrh];
						}
						slidingMaxDoubles(doubleWindow, data.order, doubleResult, counter);
						for (int rank = 0; rank < counter; rank++) {
							dest[j_line + adr * rank] = doubleResult[rank];
						}
					}
				}
				break;
			}
			// The exception leaves run and ends this thread.
			default: throw new IllegalArgumentException("Type not supported (yet).");
			}
		}
	}
	//---------------------------------------------------------------- 

	private void slidingMaxInts(int[] w, int order, int[] x, int n) {
		// Each pass walks its input forward and writes its output from the end, so the second pass
		// reads the first pass's result in w's reversed order and x ends up in w's order.
		// intIntermediate must hold at least n entries.
		int index_max = n - 1;
		// Positions above index_maxfirst are the last order samples; only there does temp_max
		// gather a running maximum, which can replace a candidate that has been held order steps.
		int index_maxfirst = n - 1 - order;
		// Any int is >= Integer.MIN_VALUE, so the first comparison against this sentinel never
		// keeps it.
		int temp_max = Integer.MIN_VALUE;
		int temp_maxlast = Integer.MIN_VALUE;
		int nsame = 0;
		for (int i = 0; i < n; i++) {
			int current_temp_max = temp_max;
			int current_temp_maxlast = temp_maxlast;
			int current_w = w[i];
			//Forward
			if (i > index_maxfirst)
				if (current_temp_max < current_w) temp_max = current_w;
				else temp_max = current_temp_max;
			else
				temp_max = Integer.MIN_VALUE;
			// temp_maxlast is a carried candidate, kept while it exceeds the incoming sample for
			// at most order steps, counted by nsame; otherwise it becomes the sample, or in the
			// tail temp_max.
			if (current_temp_maxlast > current_w && nsame < order) {
				temp_maxlast = current_temp_maxlast;
				nsame++;
			} else {
				if (i > index_maxfirst && nsame >= order)
					temp_maxlast = temp_max;
				else
					temp_maxlast = current_w;
				temp_max = Integer.MIN_VALUE;
				nsame = 0;
			}
			// Before order samples have passed there is no w[i-order] to fold in.
			if (i - order < 0)
				intIntermediate[index_max - i] = temp_maxlast;
			else
				intIntermediate[index_max - i] = Math.max(temp_maxlast, w[i - order]);
		}
		// The second pass restarts every running value, so nothing carries over from the first.
		// Example with order 1 and w = 3,7,2,5,1: the first pass fills intIntermediate with
		// 5,5,7,7,3, and this pass turns it into x = 7,7,7,5,5.
		temp_max = temp_maxlast = Integer.MIN_VALUE;
		nsame = 0;
		int current_max = Integer.MIN_VALUE;
		for (int i = 0; i < n; i++) {
			int current_temp_max = temp_max;
			int current_temp_maxlast = temp_maxlast;
			int current_max_last = current_max;
			current_max = intIntermediate[i];
			//Backward
			if (i == 0)
				temp_max = current_max;
			else
				if (current_max > current_max_last && temp_max < current_max)
					temp_max = current_max;
				else
					temp_max = current_temp_max;
			if (current_temp_maxlast > current_max && nsame < order) {
				temp_maxlast = current_temp_maxlast;
				nsame++;
			} else {
				// Unlike the first pass, an expired candidate is replaced by temp_max at any
				// position.
				if (nsame >= order)
					temp_maxlast = temp_max;
				else
					temp_maxlast = current_max;
				temp_max = Integer.MIN_VALUE;
				nsame = 0;
			}
			// x fills from its end; from i = order on, the value order places back in
			// intIntermediate is folded in.
			if (i < order)
				x[index_max - i] = temp_maxlast;
			else {
				x[index_max - i] = Math.max(temp_maxlast, intIntermediate[i - order]);
			}
		}
	}

	/**
	 * Same two-pass scheme as slidingMaxInts on doubles; -Double.MAX_VALUE is the most negative
	 * finite double, not negative infinity.
	 */
	private void slidingMaxDoubles(double[] w, int order, double[] x, int n) {
		int index_max = n - 1;
		int index_maxfirst = n - 1 - order;
		double temp_max = -Double.MAX_VALUE;
		double temp_maxlast = -Double.MAX_VALUE;
		int nsame = 0;
		for (int i = 0; i < n; i++) {
			double current_temp_max = temp_max;
			double current_temp_maxlast = temp_maxlast;
			double current_w = w[i];
			//Forward
			if (i > index_maxfirst)
				if (current_temp_max < current_w) temp_max = current_w;
				else temp_max = current_temp_max;
			else
				temp_max = -Double.MAX_VALUE;
			if (current_temp_maxlast > current_w && nsame < order) {
				temp_maxlast = current_temp_maxlast;
				nsame++;
			} else {
				if (i > index_maxfirst && nsame >= order)
					temp_maxlast = temp_max;
				else
					temp_maxlast = current_w;
				temp_max = -Double.MAX_VALUE;
				nsame = 0;
			}
			// The fold-in starts after order samples, as in the int version.
			if (i - order < 0)
				doubleIntermediate[index_max - i] = temp_maxlast;
			else
				doubleIntermediate[index_max - i] = Math.max(temp_maxlast, w[i - order]);
		}
		temp_max = temp_maxlast = -Double.MAX_VALUE;
		nsame = 0;
		double current_max = -Double.MAX_VALUE;
		for (int i = 0; i < n; i++) {
			double current_temp_max = temp_max;
			double current_temp_maxlast = temp_maxlast;
			double current_max_last = current_max;
			current_max = doubleIntermediate[i];
			//Backward
			if (i == 0)
				temp_max = current_max;
			else
				if (current_max > current_max_last && temp_max < current_max)
					temp_max = current_max;
				else
					temp_max = current_temp_max;
			if (current_temp_maxlast > current_max && nsame < order) {
				temp_maxlast = current_temp_maxlast;
				nsame++;
			} else {
				if (nsame >= order)
					temp_maxlast = temp_max;
				else
					temp_maxlast = current_max;
				temp_max = -Double.MAX_VALUE;
				nsame = 0;
			}
			// Writes x from its end, undoing the first pass's reversal.
			if (i < order)
				x[index_max - i] = temp_maxlast;
			else {
				x[index_max - i] = Math.max(temp_maxlast, doubleIntermediate[i - order]);
			}
		}
	}

	/**
	 * Same two-pass scheme as slidingMaxInts on floats; -Float.MAX_VALUE is the most negative
	 * finite float, not negative infinity.
	 */
	private void slidingMaxFloats(float[] w, int order, float[] x, int n) {
		int index_max = n - 1;
		int index_maxfirst = n - 1 - order;
		float temp_max = -Float.MAX_VALUE;
		float temp_maxlast = -Float.MAX_VALUE;
		int nsame = 0;
		for (int i = 0; i < n; i++) {
			float current_temp_max = temp_max;
			float current_temp_maxlast = temp_maxlast;
			float current_w = w[i];
			//Forward
			if (i > index_maxfirst)
				if (current_temp_max < current_w) temp_max = current_w;
				else temp_max = current_temp_max;
			else
				temp_max = -Float.MAX_VALUE;
			if (current_temp_maxlast > current_w && nsame < order) {
				temp_maxlast = current_temp_maxlast;
				nsame++;
			} else {
				if (i > index_maxfirst && nsame >= order)
					temp_maxlast = temp_max;
				else
					temp_maxlast = current_w;
				temp_max = -Float.MAX_VALUE;
				nsame = 0;
			}
			// The fold-in starts after order samples, as in the int version.
			if (i - order < 0)
				floatIntermediate[index_max - i] = temp_maxlast;
			else
				floatIntermediate[index_max - i] = Math.max(temp_maxlast, w[i - order]);
		}
		temp_max = temp_maxlast = -Float.MAX_VALUE;
		nsame = 0;
		float current_max = -Float.MAX_VALUE;
		for (int i = 0; i < n; i++) {
			float current_temp_max = temp_max;
			float current_temp_maxlast = temp_maxlast;
			float current_max_last = current_max;
			current_max = floatIntermediate[i];
			//Backward
			if (i == 0)
				temp_max = current_max;
			else
				if (current_max > current_max_last && temp_max < current_max)
					temp_max = current_max;
				else
					temp_max = current_temp_max;
			if (current_temp_maxlast > current_max && nsame < order) {
				temp_maxlast = current_temp_maxlast;
				nsame++;
			} else {
				if (nsame >= order)
					temp_maxlast = temp_max;
				else
					temp_maxlast = current_max;
				temp_max = -Float.MAX_VALUE;
				nsame = 0;
			}
			// Writes x from its end, undoing the first pass's reversal.
			if (i < order)
				x[index_max - i] = temp_maxlast;
			else {
				x[index_max - i] = Math.max(temp_maxlast, floatIntermediate[i - order]);
			}
		}
	}
}
