/*
 * Pooled thread that applies a sliding minimum along each row of its row range for 8-bit data,
 * using a 256-bin count of the samples in the window. After setRange and a notify on lock, it
 * reads the host's layout. For each row it then adds the samples entering the window, removes
 * those leaving it, and raises the current minimum past bins that have emptied.
 */
package app.filter;

import java.util.Arrays;

final class HistogramWorker extends Thread {
	private MorphologyFilter host;
	private int rangeStart, rangeEnd;
	/** Java thread control. */
	public Object lock = new Object();
	/** Java thread control. */
	private boolean busy = false; // not used for now
	/**
	 * Counts of unsigned byte values in the current window; each row returns every bin to zero.
	 */
	private int[] histogram = new int[256];

	public HistogramWorker(MorphologyFilter host) {
		super();
		this.host = host;
	}

	public final void setRange(int start, int end) {
		rangeStart = start;
		rangeEnd = end;
	}

	public final void run() {

		while (true) {
			synchronized (lock) { // execution will stop here unless notified
				try {
					host.workerReady();
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		
			final int dataType = host.dataType;
			final int width = host.width;
			final int depth = host.depth;
			final int sliceStride = host.sliceStride;
			int firstForwardIdx, lastIndex, rowEnd, outer, inner;
			int index, newMin, value, baseIndex, row;
			final int channelCount = host.channels;
			
			Arrays.fill(histogram, 0);

			switch (dataType) {

			case Operations.BYTE: { // bytes
				byte[] source;
				byte[] dest;
				outer = 0; 
				while (outer < channelCount) {
					source = (byte[])host.sourceArrays[outer];
					dest = (byte[])host.destinationArrays[outer];
					inner = 0; final int elementOrder = host.elementOrder;
					while (inner < depth) {
						row = rangeStart;
						baseIndex = (inner * sliceStride) + (rangeStart * width);
						while (row < rangeEnd) {
							newMin = 255;
							firstForwardIdx = baseIndex + elementOrder;
							// first half of the window: samples are only added
							for (index = baseIndex; index < firstForwardIdx; index++) {
								value = source[index] & 0xff;
								histogram[value]++;
								if (value < newMin) {
									newMin = value;
								}
							}
							// Window grows to elementOrder samples right of index. With
							// elementOrder = 1 and the row 9, 4, 6, 8, dest[0] becomes 4.
							for (index = baseIndex; index < firstForwardIdx; index++) {
								value = source[index + elementOrder] & 0xff;
								histogram[value]++;
								if (value < newMin) {
									newMin = value;
								}
								dest[index] = (byte)newMin;
							}
							// full window: adds the incoming sample and removes the outgoing one
							lastIndex = baseIndex + width - elementOrder;
							for (index = firstForwardIdx; index < lastIndex; index++) {
								value = source[index + elementOrder] & 0xff;
								histogram[value]++;
								if (value < newMin) {
									newMin = value;
								}
								dest[index] = (byte)newMin;
								// Only a removal can raise the minimum, so the scan moves upward
								// from newMin. In the example, removing 4 at index 2 moves it to 6
								// after 4 is written, and dest[3] becomes 6.
								histogram[source[index - elementOrder] & 0xff]--;
								while(histogram[newMin] == 0)
									++newMin;
							}
							rowEnd = baseIndex + width;
							// Tail of the row: nothing enters, samples keep leaving, and the
							// window shrinks toward the row end.
							for (index = lastIndex; index < rowEnd; index++) {
								dest[index] = (byte)newMin;
								histogram[source[index - elementOrder] & 0xff]--;
								while(histogram[newMin] == 0)
									++newMin;
							}
							// leaves the histogram empty for the next row
							for (index = lastIndex; index < rowEnd; index++) {
								histogram[source[index] & 0xff]--;
							}
							row++;
							baseIndex += width;
						}
						++inner;
					}
					++outer;
				}
				break;
			}
		
			/**********************************************************************************************************************************************************/

			default: {
				throw new IllegalArgumentException("Type not supported (yet).");
			}
			}

		} // while

	}

}
