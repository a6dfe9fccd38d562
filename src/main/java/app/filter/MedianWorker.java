package app.filter;

import java.util.Arrays;

/**
 * For unsigned byte data with interleaved channels, writes the minimum over elementOrder columns
 * on each side along each row. Samples are counted in a 256-bin histogram, so leaving the window
 * is a bin decrement.
 */
final class MedianWorker extends Thread {

	/**
	 * Start and end position (exclusive).
	 */
	private int rowStart, rowEnd;

	/**
	 * Intensity histogram.
	 */
	private int[] histogram = new int[256];

	/**
	 * Some other stuff.
	 */
	public Object lock = new Object();
	private boolean started = false;
	private MorphologyFilter owner;

	public MedianWorker(MorphologyFilter owner) {
		this.owner = owner;
	}

	public final void setRange(int start, int end) {
		this.rowStart = start;
		this.rowEnd = end;
	}

	@Override
	public final void run() {
		// main loop
		while (true) {
			// wait for data
			synchronized (this.lock) {
				try {
					// Called while lock is held, so no notify on lock can arrive before wait
					// releases it.
					this.owner.workerReady();
					this.lock.wait();
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}

			// calculate
			int type = this.owner.dataType;
			int w = this.owner.width;
			int d = this.owner.depth;
			int ss = this.owner.sliceStride;
			int c = this.owner.channels;
			int e = this.owner.elementOrder * c;
			// Each row starts with an empty histogram; the last loop of every channel empties it
			// again.
			Arrays.fill(this.histogram, 0);

			switch (type) {
			case Operations.BYTE: { // unsigned byte
				// get source and destination arrays
				byte[] source = (byte[]) this.owner.source;
				byte[] destination = (byte[]) this.owner.destination;
				// running minimum
				int minimum = 0xFF;

				// process row(s)
				for (int z = 0; z < d; z++) {
					for (int y = this.rowStart; y < this.rowEnd; y++) {
						for (int channel = 0; channel < c; channel++) {
							minimum = 0xFF;	// last minimum

							// get left and right pointers
							final int i = ss * z + y * w;
							// Pixel index i becomes i * c + channel, and neighbours are c apart. e
							// is the window half-width in array elements. Example: c 3, i 20 and
							// channel 1 give lIdx 61; elementOrder 2 gives e 6.
							final int lIdx = i * c+ channel;
							final int rIdx = lIdx	+ e;

							// Add the first e pixels to get valid data
							for (int left = lIdx; left < rIdx; left += c) {
								final int currentValue = (source[left] & 0xFF);
								this.histogram[currentValue]++;
								if (currentValue < minimum) {
									minimum = currentValue;
								}
							}

							// use first e pixels for no calculation on
							for (int left = lIdx, right = rIdx; left < rIdx; left += c, right += c) {
								final int currentValue = (source[right] & 0xFF);
								this.histogram[currentValue]++;
								if (currentValue < minimum) {
									minimum = currentValue;
								}

								// set gray value
								destination[left] = (byte) minimum;
							}

							// start main looping if there are enough pixels to process
							for (int left = rIdx, end = lIdx	+ ((w - this.owner.elementOrder)	* c); left < end; left += c) {
								// get next pixel, add it to the histogram
								final int currentValue = (source[left + e] & 0xFF);
								// Adding a sample can only lower minimum. After a removal, the
								// scan below climbs to the next occupied bin and stops only if the
								// window still holds a sample.
								this.histogram[currentValue]++;
								if (currentValue < minimum) {
									minimum = currentValue;
								}

								// set minimum value of the current histogram
								destination[left] = (byte) minimum;

								// apply changes
								this.histogram[source[left	- e] & 0xFF]--;
								// move the minimum up to the next occupied bin
								while (this.histogram[minimum] == 0) {
									minimum++;
								}
							}

							// end part
							for (int left = lIdx	+ ((w - this.owner.elementOrder)	* c), end = lIdx + w * c; left < end; left += c) {
								// set minimum value of the current histogram
								destination[left] = (byte) minimum;

								// apply changes
								this.histogram[source[left	- e] & 0xFF]--;
								// move the minimum up to the next occupied bin
								while (this.histogram[minimum] == 0) {
									minimum++;
								}
							}

							// prepare for next line (clean histogram)
							for (int left = lIdx	+ (w - this.owner.elementOrder) * c, right = lIdx + w * c; left < right; left += c) {
								// Removes the last elementOrder columns still counted, leaving
								// every bin at zero. Example: width 10 and elementOrder 2 remove
								// columns 8 and 9.
								int value = ((int) source[left] & 0xFF);
								this.histogram[value]--;
							}
						}// end for (channel)
					}
				}
			}
				// Go back to waiting for the next pass.
				continue;
			default:
				throw new IllegalArgumentException("Type not supported (yet).");
			}// end switch

		}// end while main loop
	}// end run()
}
