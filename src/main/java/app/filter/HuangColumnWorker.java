package app.filter;

import java.util.Arrays;

/**
 * This worker tracks the histogram maximum as a line filter along columns
 * 
 */
final class HuangColumnWorker extends Thread {
	/** The histogram */
	private int[] histogram;
	/** The start row position (inclusive) */
	private int rowStart;
	/** The end row position (non inclusive) */
	private int rowEnd;
	/** The binding ParallelFilter instance */
	private ParallelFilter filter;

	/** The synchronization object */
	public Object lock = new Object();

	private boolean ready = false;

	/**
	 * Constructs a ColumnWorker associated with the defined
	 * {@link ParallelFilter}.
	 * 
	 * @param f
	 */
	public HuangColumnWorker(ParallelFilter f) {
		histogram = new int[256];
		filter = f;
	}

	/**
	 * Configures the task processed by this worker. The worker will be
	 * processing the defined range of rows.
	 * 
	 * @param startRow
	 * @param endRow
	 */
	public final void configure(int startRow, int endRow) {
		rowStart = startRow;
		rowEnd = endRow;

	}

	/**
	 * Start the worker
	 */
	@Override
	public final void run() {
		while (true) {
			// Synchronize, wait for the job to become available
			synchronized (lock) {
				// Reporting inside the synchronized block keeps the filter's notify, which needs
				// this lock, from arriving before the worker waits.
				try {
					// Notify the filter that this worker has done his job
					// and now waits
					filter.reportDone();
					lock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}

			byte[] inp, oup;
			int t = filter.dataType;
			int w = filter.width;
			int h = filter.height;
			int s = filter.stride;

			int z = filter.pixelCount;

			int bands = filter.channelCount;

			int z0;

			// The stride of processing - the mid-order times line width
			final int maskStride = filter.order * w;

			int pi = 0;
			int tmp;
			int lev;

			// Every time the worker is called, this value must be 0,
			// histogram reset
			Arrays.fill(histogram, 0);

			switch (t) {
			case Operations.BYTE: // unsigned byte data

				for (int c = 0; c < bands; c++) {
					inp = (byte[]) filter.inputPlanes[c];
					oup = (byte[]) filter.outputPlanes[c];
					// Iterate over the strides
					for (int k = 0; k < s; k++) {
						// The absolute position of the value processed
						pi = rowStart + k * z;
						// iterate over a line, process every pixel

						for (int i = rowStart; i < rowEnd; i++) {
							// Here i walks along a row: pi moves one element per step and each
							// sample below it lies w further on. Each of the s blocks starts
							// pixelCount elements later. Starting at 0, the smallest unsigned
							// byte, lets any sample raise the maximum.
							lev = 0;
							z0 = pi + maskStride;

							// Fill the histogram and get the initial maxim
							for (int l = pi; l < z0; l += w) {
								// Unsigned byte
								tmp = inp[l] & 0xFF;
								histogram[tmp]++;
								if (tmp > lev) {
									lev = tmp;
								}
							}

							// Fill the window with max filter
							for (int l = pi; l < z0; l += w) {
								// Needs height >= 2 * order so this read stays in the column; the
								// first order outputs see a window clipped at the top. Example:
								// order 2, width 100 gives maskStride 200, two rows down.
								tmp = inp[l + maskStride] & 0xFF;
								histogram[tmp]++;
								if (tmp > lev) {
									lev = tmp;
								}
								oup[l] = (byte) lev;
							}

							// Scan through the rest columns of the
							// original area
							int k0 = pi + maskStride;
							// The last point of the range to be processed
							// inside the range of the input array
							final int d2 = pi + (h - filter.order) * w;
							// the end of the array
							final int d3 = pi + z;

							for (int l = k0; l < d2; l += w) {

								tmp = inp[l + maskStride] & 0xFF;
								histogram[tmp]++;
								if (tmp > lev) {
									lev = tmp;
								}
								// The output at row r is the maximum of rows r - order to r +
								// order. It is written before the top sample is dropped.
								oup[l] = (byte) lev;

								// remove the next column on the left
								histogram[inp[l - maskStride] & 0xFF]--;

								// decrement the maximum as necessary
								while (histogram[lev] == 0) {
									lev--;
								}
							}

							// Covers the last order rows when pixelCount is width times height. No
							// samples remain to add here, only to remove.
							for (int l = d2; l < d3; l += w) {

								oup[l] = (byte) lev;

								// remove the next column on the left
								histogram[inp[l - maskStride] & 0xFF]--;

								// decrement the maximum as necessary
								while (histogram[lev] == 0) {
									lev--;
								}
							}

							// Reset the historgram
							for (int l = d2; l < d3; l += w) {
								// Only rows from d2 on are still counted, so this returns every
								// bin to zero for the next column.
								histogram[inp[l] & 0xFF]--;
							}

							++pi;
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
