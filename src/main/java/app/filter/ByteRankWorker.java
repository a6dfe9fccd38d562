/*
 * Runs as a reusable worker thread that applies a running maximum of radius order along the
 * anti-diagonals of an interleaved byte image held by a MorphologyEngine. Each anti-diagonal steps
 * one row down and one column left. setRange picks which diagonals this worker owns and sizes its
 * buffers. run then loops forever: it reports to the engine, waits on lock, and on each wake-up
 * copies each owned diagonal of each channel into window, filters it with slidingMaxBytes into
 * result, and writes that back to outputData at the same indices.
 */
package app.filter;

import java.util.Arrays;

final class ByteRankWorker extends Thread {

	// ---------------------------------------------------------------
	// - Instance fields.
	// ---------------------------------------------------------------

	private int rowStart, rowEnd;
	/**
	 * One count per unsigned byte value. slidingMaxBytes expects all zeros on entry and removes
	 * every sample it added, so the counts are zero again on exit.
	 */
	private int[] histogram = new int[256];
	private byte[] window = null;
	private byte[] result = null;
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
	public ByteRankWorker(MorphologyEngine creator) {
		super();
		data = creator;
	}

	// ---------------------------------------------------------------
	// - Methods.
	// ---------------------------------------------------------------

	public final void setRange(
			int rowStart,
			int rowEnd) {
		// Diagonal indices counted from 0 in the order run visits them; only indices in
		// rowStart..rowEnd-1 are processed.
		this.rowStart = rowStart;
		this.rowEnd = rowEnd;

		// A diagonal never holds more samples than the longer side, so this size always fits; the
		// buffers are kept while the size is unchanged, and the engine's width and height must be
		// set before this call.
		int maxsize = Math.max(data.width, data.height);
		if (window == null || window.length != maxsize) {
			result = null;
			window = null;
			window = new byte[maxsize];
			result = new byte[maxsize];
		}
	}

	@Override
	public final void run() {
		int type, width, height, channels, adr, adr_forward_jump;
		while (true) {
			//Wait and get already the necessary variables.
			synchronized (lock) {
				try {
					// The worker reports while holding lock, so a notifier that also locks on it
					// cannot notify before wait releases the monitor; the first loop reports
					// readiness before any work.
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
			channels = data.channels;
			// Subtracting adr moves up one row; adding adr_forward_jump moves down one row and
			// left one column.
			adr = width * channels;
			adr_forward_jump = (width - 1) * channels;
			
			Arrays.fill(histogram, 0);

			switch (type) {
			case Operations.BYTE: {
				byte[] src = (byte[]) data.inputData;
				byte[] dest = (byte[]) data.outputData;
				for (int channel = 0; channel < channels; channel++) {
					int i_line, j_line, rank, adrh, adr_index, k = src.length - channels + channel;
					// Diagonals starting in the right column, bottom row first; with width 4,
					// height 3 and one channel they start at 11, 7 and 3 and read 11; 7,10; 3,6,9.
					for (i_line = 0, j_line = height - 1; j_line >= 0; j_line--, i_line++, k -= adr) {
						if (rowStart <= i_line && i_line < rowEnd) {
							int counter = 0;
							for (rank = width - 1, adrh = j_line, adr_index = k; rank >= 0 && adrh < height; rank--, adrh++) {
								window[counter++] = src[adr_index];
								adr_index += adr_forward_jump;
							}
							slidingMaxBytes(window, data.order, result, counter);
							for (rank = 0, adr_index = k; rank < counter; rank++) {
								dest[adr_index] = result[rank];
								adr_index += adr_forward_jump;
							}
						}
					}
					// Diagonals starting in the top row, right column first; i_line keeps counting
					// from height, so both loops share one index range.
					for (j_line = width - 1, k = adr_forward_jump + channel; j_line >= 0; j_line--, i_line++, k -= channels) {
						if (rowStart <= i_line && i_line < rowEnd) {
							int counter = 0;
							for (rank = j_line, adrh = 0, adr_index = k; rank >= 0 && adrh < height; rank--, adrh++) {
								window[counter++] = src[adr_index];
								adr_index += adr_forward_jump;
							}
							slidingMaxBytes(window, data.order, result, counter);
							for (rank = 0, adr_index = k; rank < counter; rank++) {
								dest[adr_index] = result[rank];
								adr_index += adr_forward_jump;
							}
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

	private void slidingMaxBytes(byte[] w, int order, byte[] x, int n) {
		// Output i is the maximum of w over i-order..i+order clipped to 0..n-1; when n <= order
		// every such window covers the whole line.
		if (n <= order) {
			int max = 0;
			for (int i = 0; i < n; i++) {
				if (max < (w[i] & 0xff)) max = (w[i] & 0xff);
			}
			for (int i = 0; i < n; i++)
				x[i] = (byte) max;
		} else
			if (n <= order << 1) {
				//Early boundary handling
				//We can first make the entire histogram data 
				int max = 0;
				for (int k = 0; k < order; k++) {
					int value = (w[k] & 0xff);
					histogram[value]++;
					if (max < value)
						max = value;
				}

				//"Main area"
				for (int i = 0; i + order < n; i++) {
					int value = (w[i + order] & 0xff);
					histogram[value]++;
					if (max < value) max = value;
					x[i] = (byte) max;
				}
				//Final part. max needs not to be adapted, because new elements
				//are not added to the histogram.
				int i;
				for (i = n - order; i < order && i < n; i++)
					x[i] = (byte) max;

				//Right boundary / End condition
				for (; i < n; i++) {
					x[i] = (byte) max;
					histogram[w[i - order] & 0xff]--;
					// max steps down to the largest value whose count is still positive.
					while (histogram[max] == 0)
						max--;
				}
				//Finish by emptying the histogram
				for (int j = n - order; j < n; j++)
					histogram[w[j] & 0xff]--;
			} else {
				//Early boundary handling
				//We can first make the entire histogram data 
				int max = 0;
				// Example with order 1 and w = 3,7,2,5,1: the histogram starts with 3, then
				// x[0]=7, the main loop yields 7,7,5 while dropping 3,7,2, and the tail yields 5,
				// giving 7,7,7,5,5.
				for (int k = 0; k < order; k++) {
					int value = (w[k] & 0xff);
					histogram[value]++;
					if (max < value) max = value;
				}

				//Now chose some part of the histogram when to start 
				//updating it.
				for (int k, i = 0; i < order; i++) {
					k = (w[i + order] & 0xff);
					histogram[k]++;
					if (max < k)
						max = k;
					x[i] = (byte) max;
				}

				//"Main area"
				for (int k, i = order; i < n - order; i++) {
					k = (w[i + order] & 0xff);
					histogram[k]++;
					if (max < k)
						max = k;
					x[i] = (byte) max;
					histogram[w[i - order] & 0xff]--;
					while (histogram[max] == 0)
						max--;
				}

				//Right boundary / End condition
				for (int i = n - order; i < n; i++) {
					x[i] = (byte) max;
					histogram[w[i - order] & 0xff]--;
					while (histogram[max] == 0)
						max--;
				}
				// Removes the last order samples, the only ones still counted.
				for (int i = n - order; i < n; i++)
					histogram[w[i] & 0xff]--;
			}//end of the result calculation!
	}
}
