package app.filter;

import java.util.Arrays;

/**
 * The row worker is bound to a MorphologyFilter2
 */
final class HuangRowWorker extends Thread {
	// The gray scale histogram
	private int[] histogram;
	// The moving window
	private int[] window;
	// The start position of the data segment to be processed
	private int rowStart;
	// The end position of the data segment to be processed
	private int rowEnd;
	// The binding filter instance
	private MorphologyFilter2 filter;

	public Object lock = new Object();
	private boolean ready = false;

	/**
	 * Constructs a new RowWorker for a histogram based minimum filtering
	 * operation on 8-bit unsigned data.
	 * 
	 * @param f
	 */
	public HuangRowWorker(MorphologyFilter2 f) {
		histogram = null;
		window = null;
		filter = f;

	}

	/**
	 * Sets the rows this worker handles and sizes the run-time arrays: 256 bins for unsigned bytes
	 * and a window of rowCount samples. The window is reallocated only when rowCount changes. Any
	 * other data type throws here, on the calling thread.
	 */
	public final void setRange(int startRow, int endRow) {
		rowStart = startRow;
		rowEnd = endRow;

		// configure the run-time arrays
		switch (filter.dataType) {
		case Operations.BYTE: // unsigned byte data
			if (histogram == null) {
				histogram = new int[256];
			}

			// initialize window / transformation
			if (window == null) {
				window = new int[filter.rowCount];
			} else {
				if (window.length != filter.rowCount) {
					window = null;
					window = new int[filter.rowCount];
				}
			}

			Arrays.fill(histogram, 0);

			break;
		default:
			throw new IllegalArgumentException("Type not supported (yet).");

		}
	}

	/**
	 * Start the worker
	 */
	@Override
	public final void run() {

		while (true) {
			// Synchronize, wait for the job to become available

			synchronized (lock) {
				// Reporting done while this lock is held means the filter, which must take the
				// same lock to notify, cannot wake this worker before it is actually waiting.
				try {
					// Notify the filter that this worker has done his job
					// and now waits
					filter.markWorkerDone();
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					return;
				}
			}

			byte[] inp, oup;
			int t = filter.dataType;
			int w = filter.lineLength;
			int h = filter.rowCount;
			int s = filter.elementStride;
			int bands = filter.channelCount;

			switch (t) {
			case Operations.BYTE: // unsigned byte data
				int pi = 0;
				int po = 0;
				int tmp;
				int lev;
				for (int c = 0; c < bands; c++) {
					inp = (byte[]) filter.inputArrays[c];
					oup = (byte[]) filter.outputArrays[c];
					for (int i = rowStart; i < rowEnd; i++) {
						// iterate over a line, process every pixel
						for (int j = 0; j < w; j++) {
							// Initialize the historam for this pixel
							// Setup the window
							pi = j + i * w;
							po = pi;
							// Gathers h samples starting at pixel (i, j), each s elements further
							// on; po walks the same offsets in oup.
							for (int x = 0; x < h; x++) {
								window[x] = inp[pi] & 0xFF; // 0-0xFF
								pi += s;
							}
							// Starts at the largest unsigned byte so the first sample always
							// lowers it.
							lev = 255;

							// Fill the histogram and get the initial minimum
							for (int l = 0; l < filter.structuringOrder; l++) {
								// Unsigned byte
								tmp = window[l];

								histogram[tmp]++;
								if (tmp < lev) {
									lev = tmp;
								}
							}

							// Fill the window with min filter
							for (int k = 0; k < filter.structuringOrder; k++) {
								// Needs h >= 2 * structuringOrder or this index runs past the
								// window. Outputs 0 to order-1 see a window clipped at the start.
								tmp = window[k + filter.structuringOrder];
								histogram[tmp]++;

								if (tmp < lev) {
									lev = tmp;
								}
								oup[po] = (byte) lev;
								po += s;
							}

							// Scan through the rest columns of the
							// original area
							final int d1 = filter.structuringOrder, d2 = h - filter.structuringOrder;
							for (int k = d1; k < d2; k++) {

								tmp = window[k + filter.structuringOrder];
								histogram[tmp]++;

								if (tmp < lev) {
									lev = tmp;
								}

								// Output k is the minimum of window[k - order .. k + order]; it is
								// written before the left sample is dropped.
								oup[po] = (byte) lev;

								// remove the next column on the left
								histogram[window[k - filter.structuringOrder]]--;

								// increase the minimum as necessary
								while (histogram[lev] == 0) {
									// The histogram is never empty at this point, so the scan
									// stops at a counted level.
									lev++;
								}
								po += s;
							}

							for (int k = d2; k < h; k++) {

								oup[po] = (byte) lev;

								// remove the next column on the left
								histogram[window[k - filter.structuringOrder]]--;

								// increase the minimum as necessary
								while (histogram[lev] == 0) {
									lev++;
								}
								po += s;
							}

							// Reset the historgram
							for (int k = d2; k < h; k++) {
								// Only window[d2 .. h-1] are still counted after the loops above,
								// so this returns every bin to zero for the next pixel without a
								// full clear.
								histogram[window[k]]--;
							}
						}
					}
				}
				break;

			default:
				throw new IllegalArgumentException("Type not supported (yet).");

			}

		}

	}

}
