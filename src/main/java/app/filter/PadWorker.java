package app.filter;

import imaging.ArrayCompare;

/**
 * Per-channel minimum over elementOrder columns on each side along each row. Each channel is a
 * separate array in owner.sourceArrays and owner.destinationArrays, and it is built from
 * element-wise minimum calls on shifted row ranges.
 */
final class PadWorker extends Thread {

	/**
	 * Start and end position (exclusive).
	 */
	private int rowStart, rowEnd;

	/**
	 * Some other stuff.
	 */
	public Object lock = new Object();
	private boolean started = false;
	private MorphologyFilter owner;

	public PadWorker(MorphologyFilter owner) {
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
					Thread.currentThread().interrupt();
					return;
				}
			}

			// calculate
			int type = this.owner.dataType;
			int w = this.owner.width;
			int d = this.owner.depth;
			int ss = this.owner.sliceStride;
			int c = this.owner.channels;

			switch (type) {
			// Byte and short use the unsigned compare variants because Java byte and short are
			// signed.
			case Operations.BYTE: // unsigned byte
				// process every channel
				for (int channel = 0; channel < c; channel++) {
					// get source and destination arrays
					byte[] source = (byte[]) this.owner.sourceArrays[channel];
					// Each row is copied into destination first, because the calls below read and
					// overwrite destination in place. The right pass pairs destination column x
					// with source column x + j; the left pass pairs destination column x + j with
					// source column x. Lengths w - j keep both ranges inside the row. Example:
					// width 8 and j = 2 cover 6 columns, source 2..7 onto destination 0..5, then
					// source 0..5 onto destination 2..7.
					byte[] destination = (byte[]) this.owner.destinationArrays[channel];

					// work on every slice
					for (int z = 0; z < d; z++) {
						// process row(s)
						for (int y = this.rowStart, i = ss	* z + y * w; y < this.rowEnd; y++, i += w) {
							// copy initial row data on which to operate
							System.arraycopy(source, i, destination, i, w);

							// do elementwise comparison of two values, compare right
							for (int j = 1; j <= this.owner.elementOrder; ++j) {
								// do the element wise comparison
								ArrayCompare.elementwiseMinUnsignedByte(source, i + j, destination, i, destination, i, w - j);
							}
							// do elementwise comparison of two values, compare left
							for (int j = -1; j >= -this.owner.elementOrder; --j) {
								// do the element wise comparison
								ArrayCompare.elementwiseMinUnsignedByte(source, i, destination, i	- j, destination, i	- j, w + j);
							}
						}
					}
				}// end for (channel)

				// Go back to waiting for the next pass.
				continue;
			//---
			case Operations.SHORT: // unsigned short
				// process every channel
				for (int channel = 0; channel < c; channel++) {
					// get source and destination arrays
					short[] source = (short[]) this.owner.sourceArrays[channel];
					// Same row scheme as unsigned byte.
					short[] destination = (short[]) this.owner.destinationArrays[channel];

					// work on every slice
					for (int z = 0; z < d; z++) {
						// process row(s)
						for (int y = this.rowStart, i = ss	* z + y * w; y < this.rowEnd; y++, i += w) {
							// copy initial row data on which to operate
							System.arraycopy(source, i, destination, i, w);

							// do elementwise comparison of two values, compare right
							for (int j = 1; j <= this.owner.elementOrder; ++j) {
								// do the element wise comparison
								ArrayCompare.elementwiseMinUnsignedShort(source, i + j, destination, i, destination, i, w - j);
							}
							// do elementwise comparison of two values, compare left
							for (int j = -1; j >= -this.owner.elementOrder; --j) {
								// do the element wise comparison
								ArrayCompare.elementwiseMinUnsignedShort(source, i, destination, i	- j, destination, i	- j, w + j);
							}
						}
					}
				}// end for (channel)

				continue;
			//---
			case Operations.INTEGER: // int
				// process every channel
				for (int channel = 0; channel < c; channel++) {
					// get source and destination arrays
					int[] source = (int[]) this.owner.sourceArrays[channel];
					int[] destination = (int[]) this.owner.destinationArrays[channel];

					// work on every slice
					for (int z = 0; z < d; z++) {
						// process row(s)
						for (int y = this.rowStart, i = ss	* z + y * w; y < this.rowEnd; y++, i += w) {
							// copy initial row data on which to operate
							System.arraycopy(source, i, destination, i, w);

							// do elementwise comparison of two values, compare right
							for (int j = 1; j <= this.owner.elementOrder; ++j) {
								// do the element wise comparison
								ArrayCompare.elementwiseMinInt(source, i + j, destination, i, destination, i, w - j);
							}
							// do elementwise comparison of two values, compare left
							for (int j = -1; j >= -this.owner.elementOrder; --j) {
								// do the element wise comparison
								ArrayCompare.elementwiseMinInt(source, i, destination, i	- j, destination, i	- j, w + j);
							}
						}
					}
				}// end for (channel)

				continue;
			//---
			case Operations.FLOAT: // float
				// process every channel
				for (int channel = 0; channel < c; channel++) {
					// get source and destination arrays
					float[] source = (float[]) this.owner.sourceArrays[channel];
					float[] destination = (float[]) this.owner.destinationArrays[channel];

					// work on every slice
					for (int z = 0; z < d; z++) {
						// process row(s)
						for (int y = this.rowStart, i = ss	* z + y * w; y < this.rowEnd; y++, i += w) {
							// copy initial row data on which to operate
							System.arraycopy(source, i, destination, i, w);

							// do elementwise comparison of two values, compare right
							for (int j = 1; j <= this.owner.elementOrder; ++j) {
								// do the element wise comparison
								ArrayCompare.elementwiseMinFloat(source, i + j, destination, i, destination, i, w - j);
							}
							// do elementwise comparison of two values, compare left
							for (int j = -1; j >= -this.owner.elementOrder; --j) {
								// do the element wise comparison
								ArrayCompare.elementwiseMinFloat(source, i, destination, i	- j, destination, i	- j, w + j);
							}
						}
					}
				}// end for (channel)

				continue;
			//---
			case Operations.DOUBLE: // double
				// process every channel
				for (int channel = 0; channel < c; channel++) {
					// get source and destination arrays
					double[] source = (double[]) this.owner.sourceArrays[channel];
					double[] destination = (double[]) this.owner.destinationArrays[channel];

					// work on every slice
					for (int z = 0; z < d; z++) {
						// process row(s)
						for (int y = this.rowStart, i = ss	* z + y * w; y < this.rowEnd; y++, i += w) {
							// copy initial row data on which to operate
							System.arraycopy(source, i, destination, i, w);

							// do elementwise comparison of two values, compare right
							for (int j = 1; j <= this.owner.elementOrder; ++j) {
								// do the element wise comparison
								ArrayCompare.elementwiseMinDouble(source, i + j, destination, i, destination, i, w - j);
							}
							// do elementwise comparison of two values, compare left
							for (int j = -1; j >= -this.owner.elementOrder; --j) {
								// do the element wise comparison
								ArrayCompare.elementwiseMinDouble(source, i, destination, i	- j, destination, i	- j, w + j);
							}
						}
					}
				}// end for (channel)

				continue;
			//---
			default:
				// An unsupported type throws out of run, which ends this thread.
				throw new IllegalArgumentException("Type not supported (yet).");
			}// end switch
		}// end while main loop
	}// end run()
}
