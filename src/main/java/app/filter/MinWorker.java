/*
 * Runs a worker thread that applies a one-dimensional minimum filter along image rows for unsigned
 * short, int, float and double data held by the owning MorphologyFilter. The owner sets the row
 * range with setRange, which also sizes a per-type row buffer to the owner's width; run then loops
 * forever, reporting ready through workerReady, waiting on lock, and after each wake-up reading
 * the type, sizes, element order and source and destination arrays from the owner. Each row is
 * scanned left to right into the buffer in reverse order, then read back right to left into the
 * destination, and each pass also folds in the value elementOrder pixels away, to the left in the
 * first pass and to the right in the second.
 */
package app.filter;

final class MinWorker extends Thread {

	/**
	 * Start and end position (exclusive).
	 */
	private int rowStart, rowEnd;

	/**
	 * Buffers
	 */
	private int[] intBuffer = null;
	private float[] floatBuffer = null;
	private double[] doubleBuffer = null;

	/**
	 * Some other stuff.
	 */
	public Object lock = new Object();
	private boolean started = false;
	/**
	 * Shared owner whose public fields describe the current pass; run reads them after every
	 * wake-up, so they must be set before the worker is notified.
	 */
	private MorphologyFilter owner;

	private MinWorker(MorphologyFilter owner) {
		this.owner = owner;
	}

	// package-level access to the private constructor
	MinWorker(MorphologyFilter owner, byte unused) {
		this(owner);
	}

	/**
	 * Must be called after the owner's dataType and width are set, because the buffer is chosen
	 * and sized from them, and run indexes the buffer for the current type without a null check.
	 */
	public final void setRange(int start, int end) {
		// set row range
		this.rowStart = start;
		this.rowEnd = end;

		// allocate the row buffer for the data type
		switch (this.owner.dataType) {
		// SHORT shares the int buffer because unsigned short values are widened to int with a
		// 0xFFFF mask.
		case Operations.SHORT: // unsigned short
		case Operations.INTEGER: // int
			this.doubleBuffer = null;
			this.floatBuffer = null;
			// A buffer of the right length is reused across calls; any other length, such as after
			// a width change, gets a fresh zeroed array. Example: width 640 with FLOAT keeps an
			// existing 640-long float buffer and drops the other two.
			if (this.intBuffer == null
					|| this.intBuffer.length != this.owner.width) {
				this.intBuffer = null;
				this.intBuffer = new int[this.owner.width];
			}
			return;
		case Operations.FLOAT: // float
			this.intBuffer = null;
			this.doubleBuffer = null;
			if (this.floatBuffer == null
					|| this.floatBuffer.length != this.owner.width) {
				this.floatBuffer = null;
				this.floatBuffer = new float[this.owner.width];
			}
			return;
		case Operations.DOUBLE: // double
			this.intBuffer = null;
			this.floatBuffer = null;
			if (this.doubleBuffer == null
					|| this.doubleBuffer.length != this.owner.width) {
				this.doubleBuffer = null;
				this.doubleBuffer = new double[this.owner.width];
			}
			return;
		// BYTE and any other type throw here, before any pass runs.
		default:
			throw new IllegalArgumentException(
					"Type not supported (yet).");
		}
	}

	@Override
	public final void run() {
		// main loop
		while (true) {
			// wait for data
			synchronized (this.lock) {
				try {
					// workerReady runs while this thread holds lock, so a notify from a caller
					// that must first take lock cannot arrive before the wait starts and be lost.
					owner.workerReady();
					this.lock.wait();
				} catch (InterruptedException ex) {
					// An interrupt ends this thread; no pass runs after it.
					Thread.currentThread().interrupt();
					return;
				}
			}

			// calculate
			int type = this.owner.dataType;
			int w = this.owner.width;
			int d = this.owner.depth;
			int ss = this.owner.sliceStride;
			// s is the last x index of a row; e is the last x not within elementOrder of the row
			// end, so x > e selects the final elementOrder pixels. Example: w = 5, elementOrder =
			// 1 gives s = 4 and e = 3, and only x = 4 passes x > e.
			int s = w - 1;
			int e = s - this.owner.elementOrder;

			switch (type) {
			// Values are read with & 0xFFFF so each short counts as 0..65535 and compares
			// correctly against the 0xFFFF start value.
			case Operations.SHORT: { // unsigned short
				// get source and destination arrays
				short[] source = (short[]) this.owner.source;
				short[] destination = (short[]) this.owner.destination;

				// pre process row(s)
				for (int z = 0; z < d; z++) {
					// i is the start of row y in slice z: slice z begins at ss * z and rows lie w
					// apart, so i grows by w per row.
					for (int y = this.rowStart, i = ss * z + y * w; y < this.rowEnd; y++, i += w) {
						// morphological queues
						int minLeft = 0xFFFF, lastLeft = 0xFFFF, leftCount = 0;
						for (int x = 0, yIdx = i; x < w; x++, yIdx++) {
							// get current value
							final int currentValue = (source[yIdx] & 0xFFFF);

							// calculate stuff
							int minVal = minLeft;
							// minVal tracks a running minimum only across the last elementOrder
							// pixels of the row; elsewhere it stays at the start value.
							if (x > e) {
								minVal = minVal > currentValue	? currentValue : minVal;
							} else {
								minVal = 0xFFFF;
							}

							int curVal = currentValue;
							// A smaller previous output is carried forward in place of the current
							// value for at most elementOrder consecutive pixels; leftCount counts
							// those steps.
							if (lastLeft < curVal	&& leftCount < this.owner.elementOrder) {
								curVal = lastLeft;
								leftCount++;
							} else {
								// When the carry stops inside the last elementOrder pixels after a
								// full run, the tail minimum is used; minVal and the count then
								// restart.
								if (x > e && leftCount >= this.owner.elementOrder) {
									curVal = minVal;
								}// end if

								minVal = 0xFFFF;
								leftCount = 0;
							}// end else

							lastLeft = curVal;
							minLeft = minVal;
							// Stores the pixel x result at s - x, reversing the row, folded with
							// the source value elementOrder pixels to the left when one exists.
							// Example: w = 5, elementOrder = 1, x = 1 writes intBuffer[3] =
							// min(curVal, source[i]).
							intBuffer[s - x] = x  - this.owner.elementOrder < 0
												? curVal
												: Math.min(curVal, source[yIdx - this.owner.elementOrder] & 0xFFFF);
						}// endfor (X row)
						// now process row
						{
							// The buffer's index 0 holds the rightmost pixel, so this pass walks
							// the row right to left, and rIdx = i + s - x points at the pixel for
							// buffer[x].
							int minVal = 0xFFFF;
							int curVal = 0xFFFF;
							int rightCount = 0;
							for (int x = 0, rIdx = i + s; x < w; x++, rIdx--) {
								// get current value
								int minRight = minVal;
								int lastRight = curVal;
								curVal = this.intBuffer[x];

								// calculate value
								minVal = x == 0 ?	curVal
										: curVal < this.intBuffer[x - 1] && minRight > curVal	? curVal
												: minRight;
								// minVal starts as the first buffer value and then takes a new
								// value only when it drops below both the previous buffer entry
								// and the running minimum; the carry rule mirrors the first pass,
								// counted by rightCount.
								if (lastRight < curVal	&& rightCount < this.owner.elementOrder) {
									curVal = lastRight;
									rightCount++;
								} else {
									if (rightCount >= this.owner.elementOrder) {
										curVal = minVal;
									}

									minVal = 0xFFFF;
									rightCount = 0;
								}

								// buffer[x - elementOrder] holds the first-pass value of the pixel
								// elementOrder places to the right. Example: w = 5, elementOrder =
								// 1, x = 1 writes destination[i + 3] = min(curVal, intBuffer[0]),
								// and intBuffer[0] came from pixel 4; the short cast keeps the
								// 0..65535 bit pattern.
								destination[rIdx] = (short) (x < this.owner.elementOrder
													? curVal
													: Math.min(curVal,	this.intBuffer[x	- this.owner.elementOrder]));
							}
						}
					}
				}
			}
				// continue returns to the wait, so the worker reports ready again only after
				// finishing its rows in every slice.
				continue;
			// Same two passes as SHORT, with plain int values and Integer.MAX_VALUE as the neutral
			// start value.
			case Operations.INTEGER: { // int
				// get source and destination arrays
				int[] source = (int[]) this.owner.source;
				int[] destination = (int[]) this.owner.destination;

				// pre process row(s)
				for (int z = 0; z < d; z++) {
					for (int y = this.rowStart, i = ss * z + y * w; y < this.rowEnd; y++, i += w) {
						// morphological queues
						int minLeft = Integer.MAX_VALUE, lastLeft = Integer.MAX_VALUE, leftCount = 0;
						for (int x = 0, yIdx = i; x < w; x++, yIdx++) {
							// get current value
							final int currentValue = source[yIdx];

							// calculate stuff
							int minVal = minLeft;
							if (x > e) {
								minVal = minVal > currentValue	? currentValue
												: minVal;
							} else {
								minVal = Integer.MAX_VALUE;
							}

							int curVal = currentValue;
							if (lastLeft < curVal	&& leftCount < this.owner.elementOrder) {
								curVal = lastLeft;
								leftCount++;
							} else {
								if (x > e && leftCount >= this.owner.elementOrder) {
									curVal = minVal;
								}// end if

								minVal = Integer.MAX_VALUE;
								leftCount = 0;
							}// end else

							lastLeft = curVal;
							minLeft = minVal;
							intBuffer[s - x] = x  - this.owner.elementOrder < 0
												? curVal
												: Math.min(curVal, source[yIdx - this.owner.elementOrder]);
						}// endfor (X row)
						// now process row
						{
							int minVal = Integer.MAX_VALUE;
							int curVal = Integer.MAX_VALUE;
							int rightCount = 0;
							for (int x = 0, rIdx = i + s; x < w; x++, rIdx--) {
								// get current value
								int minRight = minVal;
								int lastRight = curVal;
								curVal = this.intBuffer[x];

								// calculate value
								minVal = x == 0 ?	curVal
										: curVal < this.intBuffer[x - 1] && minRight > curVal	? curVal
												: minRight;
								if (lastRight < curVal	&& rightCount < this.owner.elementOrder) {
									curVal = lastRight;
									rightCount++;
								} else {
									if (rightCount >= this.owner.elementOrder) {
										curVal = minVal;
									}

									minVal = Integer.MAX_VALUE;
									rightCount = 0;
								}

								destination[rIdx] = x < this.owner.elementOrder
													? curVal
													: Math.min(curVal, this.intBuffer[x - this.owner.elementOrder]);
							}
						}
					}
				}
			}
				continue;
			// Same two passes on floats, using floatBuffer, which setRange allocates only for
			// FLOAT, and Float.MAX_VALUE as the start value.
			case Operations.FLOAT: { // float
				// get source and destination arrays
				float[] source = (float[]) this.owner.source;
				float[] destination = (float[]) this.owner.destination;

				// pre process row(s)
				for (int z = 0; z < d; z++) {
					for (int y = this.rowStart, i = ss * z + y * w; y < this.rowEnd; y++, i += w) {
						// morphological queues
						float minLeft = Float.MAX_VALUE, lastLeft = Float.MAX_VALUE;
						int leftCount = 0;
						for (int x = 0, yIdx = i; x < w; x++, yIdx++) {
							// get current value
							final float currentValue = source[yIdx];

							// calculate stuff
							float minVal = minLeft;
							if (x > e) {
								minVal = minVal > currentValue ? 	currentValue
										: minVal;
							} else {
								minVal = Float.MAX_VALUE;
							}

							float curVal = currentValue;
							if (lastLeft < curVal	&& leftCount < this.owner.elementOrder) {
								curVal = lastLeft;
								leftCount++;
							} else {
								if (x > e && leftCount >= this.owner.elementOrder) {
									curVal = minVal;
								}// end if

								minVal = Float.MAX_VALUE;
								leftCount = 0;
							}// end else

							lastLeft = curVal;
							minLeft = minVal;
							floatBuffer[s - x] = x  - this.owner.elementOrder < 0
												? curVal
												: Math.min(curVal, source[yIdx - this.owner.elementOrder]);
						}// endfor (X row)
						// now process row
						{
							float minVal = Float.MAX_VALUE;
							float curVal = Float.MAX_VALUE;
							int rightCount = 0;
							for (int x = 0, rIdx = i + s; x < w; x++, rIdx--) {
								// get current value
								float minRight = minVal;
								float lastRight = curVal;
								curVal = this.floatBuffer[x];

								// calculate value
								minVal = x == 0	? curVal
																					: curVal < this.floatBuffer[x - 1]	&& minRight > curVal? curVal
																					: minRight;
								if (lastRight < curVal
												&& rightCount < this.owner.elementOrder) {
									curVal = lastRight;
									rightCount++;
								} else {
									if (rightCount >= this.owner.elementOrder) {
										curVal = minVal;
									}

									minVal = Float.MAX_VALUE;
									rightCount = 0;
								}

								destination[rIdx] = x < this.owner.elementOrder ? curVal
												: Math.min(curVal, this.floatBuffer[x - this.owner.elementOrder]);
							}
						}
					}
				}
			}
				continue;
			// Same two passes on doubles, using doubleBuffer and Double.MAX_VALUE as the start
			// value.
			case Operations.DOUBLE: { // double
				// get source and destination arrays
				double[] source = (double[]) this.owner.source;
				double[] destination = (double[]) this.owner.destination;
				// pre process row(s)
				for (int z = 0; z < d; z++) {
					for (int y = this.rowStart, i = ss * z + y * w; y < this.rowEnd; y++, i += w) {
						// morphological queues
						double minLeft = Double.MAX_VALUE, lastLeft = Double.MAX_VALUE;
						int leftCount = 0;
						for (int x = 0, yIdx = i; x < w; x++, yIdx++) {
							// get current pixel value
							final double currentValue = source[yIdx];

							// calculate stuff
							double minVal = minLeft;
							if (x > e) {
								minVal = minVal > currentValue	? currentValue
												: minVal;
							} else {
								minVal = Double.MAX_VALUE;
							}

							double curVal = currentValue;
							if (lastLeft < curVal	&& leftCount < this.owner.elementOrder) {
								curVal = lastLeft;
								leftCount++;
							} else {
								if (x > e && leftCount >= this.owner.elementOrder) {
									curVal = minVal;
								}// end if

								minVal = Double.MAX_VALUE;
								leftCount = 0;
							}// end else

							lastLeft = curVal;
							minLeft = minVal;
							this.doubleBuffer[s - x] = x  - this.owner.elementOrder < 0	? curVal
												: Math.min(curVal, source[yIdx - this.owner.elementOrder]);
						}// endfor (X row)
						// now process row
						{
							double minVal = Double.MAX_VALUE;
							double curVal = Double.MAX_VALUE;
							int rightCount = 0;
							for (int x = 0, rIdx = i + s; x < w; x++, rIdx--) {
								// get current value
								double minRight = minVal;
								double lastRight = curVal;
								curVal = this.doubleBuffer[x];

								// calculate value
								minVal = x == 0 ? curVal
										: curVal < this.doubleBuffer[x - 1] && minRight > curVal ? curVal
												: minRight;
								if (lastRight < curVal
										&& rightCount < this.owner.elementOrder) {
									curVal = lastRight;
									rightCount++;
								} else {
									if (rightCount >= this.owner.elementOrder) {
										curVal = minVal;
									}

									minVal = Double.MAX_VALUE;
									rightCount = 0;
								}

								destination[rIdx] = x < this.owner.elementOrder ? curVal
										: Math.min(curVal,	this.doubleBuffer[x - this.owner.elementOrder]);
							}
						}
					}
				}
			}
				continue;
			default:
				// Reached for BYTE or any other type; the exception leaves run and ends this
				// thread, which then no longer calls workerReady.
				throw new IllegalArgumentException(
						"Type not supported (yet).");
			}// end switch
		}// end while main loop
	}// end run()
}
