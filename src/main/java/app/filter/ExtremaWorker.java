/*
 * Runs as a pooled thread that applies a minimum-type filter along each row of its row range, for
 * every slice and channel of the host's arrays, with the host's elementOrder as half width.
 * setRange must be called first: it stores the range and sizes a row-length scratch buffer for the
 * host's data type. run then waits on lock, reads width, depth, stride, channel count and order
 * from the host, and filters. Each row takes two passes: the first writes the source row reversed
 * into the buffer, and the second writes the buffer reversed into the destination, so output ends
 * up in source order.
 */
package app.filter;

final class ExtremaWorker extends Thread {
	/**
	 * Source of every image parameter and array; run reads them again after each wake-up, so
	 * values changed between passes take effect.
	 */
	private MorphologyFilter host;
	/**
	 * Scratch row for one pass. Only the buffer matching the current data type is kept, and SHORT
	 * shares intBuffer because its samples are widened to unsigned ints.
	 */
	private int[] intBuffer = null;
	private float[] floatBuffer = null;
	private double[] doubleBuffer = null;
	/**
	 * Half-open row range [rangeStart, rangeEnd) inside each slice, set by setRange before the
	 * thread is woken.
	 */
	private int rangeStart, rangeEnd;
	/** Java thread communication. */
	public Object lock = new Object();
	/** Java thread communication. */
	private boolean busy = false; // not used
	
	public ExtremaWorker(MorphologyFilter host) {
		super();
		this.host = host;
	}

	/**
	 * Must run before lock is notified. It reallocates only when the type or width changed and
	 * drops the other buffers; the passes index the buffer by lastSrc - i, so its length must
	 * equal host.width when run executes.
	 */
	public final void setRange(int start, int end) {
		rangeStart = start;
		rangeEnd = end;
		switch (host.dataType) {
		case Operations.INTEGER: // int
			doubleBuffer = null;
			floatBuffer = null;
			if (intBuffer == null || intBuffer.length != host.width)
				intBuffer = new int[host.width];
			break;
		case Operations.SHORT: // short
			doubleBuffer = null;
			floatBuffer = null;
			if (intBuffer == null || intBuffer.length != host.width)
				intBuffer = new int[host.width];
			break;
		case Operations.FLOAT: // float
			intBuffer = null;
			doubleBuffer = null;
			if (floatBuffer == null || floatBuffer.length != host.width)
				floatBuffer = new float[host.width];
			break;
		case Operations.DOUBLE: // double
			intBuffer = null;
			floatBuffer = null;
			if (doubleBuffer == null || doubleBuffer.length != host.width)
				doubleBuffer = new double[host.width];
			break;
		// Any type other than the four above, BYTE included, is refused here before a pass can
		// start.
		default:
			throw new IllegalArgumentException("Type not supported (yet).");
		}
	}

	/**
	 * Loops without end: it reports ready to the host, sleeps on lock, then filters rows
	 * rangeStart..rangeEnd-1 of every slice and channel once per notify.
	 */
	public final void run() {

		while (true) {
			// workerReady is called while holding lock. A notifier that also synchronizes on lock
			// therefore blocks until wait() has released it, and cannot notify before this thread
			// sleeps.
			synchronized (lock) { // execution will stop here unless notified
				try {
					host.workerReady();
					lock.wait();
				} catch (InterruptedException e) {
					// An interrupt while waiting restores the flag and ends this worker.
					Thread.currentThread().interrupt();
					return;
				}
			}

			final int dataType = host.dataType;
			final int width = host.width;
			final int depth = host.depth;
			final int sliceStride = host.sliceStride;
			int inner, outer;
			int localIndex, gi;
			final int channelCount = host.channels;
			// nh1 is the half width. Below firstForwardIdx a pass has no sample nh1 positions
			// back, so it writes the carried value alone.
			final int nh1 = host.elementOrder;
			final int firstForwardIdx = nh1;
			final int lastSrc = width - 1;
			
			switch (dataType) {

			/**********************************************************************************************************************************************************/
			
			case Operations.DOUBLE: { // double
				double discardedValueF;
				double sourceValue, discardedValueB;
				double[] sourceArray;
				double[] destArray;
				outer = 0;
				// Positions after lastIndexSrc are the last nh1 of the row. Only there does
				// newDiscarded track a running minimum, which replaces the carried value once that
				// value has been held nh1 steps.
				int lastIndexSrc = lastSrc - nh1;
				while (outer < channelCount) {
					sourceArray = (double[]) host.sourceArrays[outer];
					destArray = (double[]) host.destinationArrays[outer];
					inner = 0;
					while (inner < depth) {
						localIndex = rangeStart;
						// gi is the flat index of the first sample of row rangeStart in slice
						// inner; it advances by width for each row.
						gi = (inner * sliceStride) + (rangeStart * width);
						while (localIndex < rangeEnd) {
							// right to left direction
							double discardCandidate = Double.MAX_VALUE;
							// Double.MAX_VALUE is the neutral start for every minimum, so an empty
							// carry never wins a comparison.
							double discardedValue = Double.MAX_VALUE;
							discardedValueB = Double.MAX_VALUE;
							int discardLength = 0, i = 0;
							double newDiscarded = Double.MAX_VALUE;
							while (i < width) {
								discardCandidate = newDiscarded;
								discardedValue = discardedValueB;
								sourceValue = sourceArray[gi + i];
								if (i > lastIndexSrc)
									newDiscarded = discardCandidate > sourceValue ? sourceValue : discardCandidate;
								else
									newDiscarded = Double.MAX_VALUE;
								// A carried value smaller than the incoming sample is kept for at
								// most nh1 further steps. Otherwise the carry restarts from this
								// sample, or, near the row end after a full run, from
								// newDiscarded.
								if (discardedValue < sourceValue && discardLength < nh1) {
									discardLength++;
									discardedValueB = discardedValue;
								} else {
									discardedValueB = (i > lastIndexSrc && discardLength >= nh1) ? newDiscarded
											: sourceValue;
									newDiscarded = Double.MAX_VALUE;
									discardLength = 0;
								}
								// Written reversed. With nh1 = 1 and the row 5, 2, 7, 3, this pass
								// leaves the buffer as 3, 2, 2, 5: each sample's minimum with the
								// one before it, back to front.
								if (i - nh1 < 0)
									doubleBuffer[lastSrc - i] = discardedValueB;
								else
									doubleBuffer[lastSrc - i] = Math.min(discardedValueB, sourceArray[gi + i - nh1]);
								++i;
							}
							// left to right direction
							double discardedValueT = Double.MAX_VALUE;
							// Same scheme on the reversed buffer, so its trailing window covers
							// the samples after each original position.
							discardedValueF = Double.MAX_VALUE;
							discardLength = 0;
							i = 0;
							newDiscarded = Double.MAX_VALUE;
							double sourceB = Double.MAX_VALUE;
							while (i < width) {
								discardedValueT = discardedValueF;
								discardCandidate = newDiscarded;
								sourceB = doubleBuffer[i];
								// Here newDiscarded is updated only at i = 0 or when the buffer
								// drops below its predecessor, and is cleared whenever the carry
								// restarts.
								if (i == 0 || sourceB < doubleBuffer[i - 1]) {
									newDiscarded = (i == 0) ? sourceB : ((discardCandidate > sourceB) ? sourceB
											: discardCandidate);
								}
								if (discardedValueT < sourceB && discardLength < nh1) {
									discardLength++;
									discardedValueF = discardedValueT;
								} else {
									discardedValueF = (discardLength >= nh1) ? newDiscarded : sourceB;
									discardLength = 0;
									newDiscarded = Double.MAX_VALUE;
								}
								// Reversing again restores source order. Continuing the example,
								// 3, 2, 2, 5 becomes 2, 2, 2, 3, which is the minimum over each
								// sample and one neighbour on both sides of 5, 2, 7, 3.
								if (i < firstForwardIdx)
									destArray[gi + lastSrc - i] = discardedValueF;
								else
									destArray[gi + lastSrc - i] = Math.min(discardedValueF,
											doubleBuffer[i - firstForwardIdx]);
								++i;
							}
							++localIndex;
							gi += width;
						}
						++inner;
					}
					++outer;
				}
				break;
			}

			/**********************************************************************************************************************************************************/
			
			case Operations.FLOAT: { // float
				// Same two passes as the double case, with float arrays and Float.MAX_VALUE as the
				// neutral value.
				float discardedValueF;
				float sourceValue, discardedValueB;
				float[] sourceArray;
				float[] destArray;
				outer = 0;
				int lastIndexSrc = lastSrc - nh1;
				while (outer < channelCount) {
					sourceArray = (float[]) host.sourceArrays[outer];
					destArray = (float[]) host.destinationArrays[outer];
					inner = 0;
					while (inner < depth) {
						localIndex = rangeStart;
						gi = (inner * sliceStride) + (rangeStart * width);
						while (localIndex < rangeEnd) {
							// right to left direction
							float discardCandidate = Float.MAX_VALUE;
							float discardedValue = Float.MAX_VALUE;
							discardedValueB = Float.MAX_VALUE;
							int discardLength = 0, i = 0;
							float newDiscarded = Float.MAX_VALUE;
							while (i < width) {
								discardCandidate = newDiscarded;
								discardedValue = discardedValueB;
								sourceValue = sourceArray[gi + i];
								if (i > lastIndexSrc)
									newDiscarded = discardCandidate > sourceValue ? sourceValue : discardCandidate;
								else
									newDiscarded = Float.MAX_VALUE;
								if (discardedValue < sourceValue && discardLength < nh1) {
									discardLength++;
									discardedValueB = discardedValue;
								} else {
									discardedValueB = (i > lastIndexSrc && discardLength >= nh1) ? newDiscarded
											: sourceValue;
									newDiscarded = Float.MAX_VALUE;
									discardLength = 0;
								}
								if (i - nh1 < 0)
									floatBuffer[lastSrc - i] = discardedValueB;
								else
									floatBuffer[lastSrc - i] = Math.min(discardedValueB, sourceArray[gi + i - nh1]);
								++i;
							}
							// left to right direction
							float discardedValueT = Float.MAX_VALUE;
							discardedValueF = Float.MAX_VALUE;
							discardLength = 0;
							i = 0;
							newDiscarded = Float.MAX_VALUE;
							float sourceB = Float.MAX_VALUE;
							while (i < width) {
								discardedValueT = discardedValueF;
								discardCandidate = newDiscarded;
								sourceB = floatBuffer[i];
								if (i == 0 || sourceB < floatBuffer[i - 1]) {
									newDiscarded = (i == 0) ? sourceB : ((discardCandidate > sourceB) ? sourceB
											: discardCandidate);
								}
								if (discardedValueT < sourceB && discardLength < nh1) {
									discardLength++;
									discardedValueF = discardedValueT;
								} else {
									discardedValueF = (discardLength >= nh1) ? newDiscarded : sourceB;
									discardLength = 0;
									newDiscarded = Float.MAX_VALUE;
								}
								if (i < firstForwardIdx)
									destArray[gi + lastSrc - i] = discardedValueF;
								else
									destArray[gi + lastSrc - i] = Math.min(discardedValueF,
											floatBuffer[i - firstForwardIdx]);
								++i;
							}
							++localIndex;
							gi += width;
						}
						++inner;
					}
					++outer;
				}
				break;
			}

			/**********************************************************************************************************************************************************/

			case Operations.SHORT: { // 16-bit shorts
				// Same two passes in int arithmetic. Samples are read as unsigned, so 65535 is the
				// largest value and serves as the neutral start.
				int discardedValueF;
				int sourceValue, discardedValueB;
				short[] sourceArray;
				short[] destArray;
				outer = 0;
				int lastIndexSrc = lastSrc - nh1;
				while (outer < channelCount) {
					sourceArray = (short[]) host.sourceArrays[outer];
					destArray = (short[]) host.destinationArrays[outer];
					inner = 0;
					while (inner < depth) {
						localIndex = rangeStart;
						gi = (inner * sliceStride) + (rangeStart * width);
						while (localIndex < rangeEnd) {
							// right to left direction
							int discardCandidate = 65535;
							int discardedValue = 65535;
							discardedValueB = 65535;
							int i = 0, discardLength = 0, newDiscarded = 65535;
							while (i < width) {
								discardCandidate = newDiscarded;
								discardedValue = discardedValueB;
								sourceValue = sourceArray[gi + i] & 0xffff; // & 0xffff for 16-bit shorts
								if (i > lastIndexSrc)
									newDiscarded = discardCandidate > sourceValue ? sourceValue : discardCandidate;
								else
									newDiscarded = 65535;
								if (discardedValue < sourceValue && discardLength < nh1) {
									discardLength++;
									discardedValueB = discardedValue;
								} else {
									discardedValueB = (i > lastIndexSrc && discardLength >= nh1) ? newDiscarded
											: sourceValue;
									newDiscarded = 65535;
									discardLength = 0;
								}
								if (i - nh1 < 0)
									intBuffer[lastSrc - i] = discardedValueB;
								else
									intBuffer[lastSrc - i] = Math.min(discardedValueB, sourceArray[gi + i - nh1] & 0xffff);
								++i;
							}
							// left to right direction
							int discardedValueT = 65535;
							discardedValueF = 65535;
							i = discardLength = 0;
							newDiscarded = 65535;
							int sourceB = 65535;
							while (i < width) {
								discardedValueT = discardedValueF;
								discardCandidate = newDiscarded;
								sourceB = intBuffer[i];
								if (i == 0 || sourceB < intBuffer[i - 1]) {
									newDiscarded = (i == 0) ? sourceB : ((discardCandidate > sourceB) ? sourceB
											: discardCandidate);
								}
								if (discardedValueT < sourceB && discardLength < nh1) {
									discardLength++;
									discardedValueF = discardedValueT;
								} else {
									discardedValueF = (discardLength >= nh1) ? newDiscarded : sourceB;
									discardLength = 0;
									newDiscarded = 65535;
								}
								// The int result lies in 0..65535, so the cast keeps its low 16
								// bits, which read back through & 0xffff as the same value.
								if (i < firstForwardIdx)
									destArray[gi + lastSrc - i] = (short) discardedValueF;
								else
									destArray[gi + lastSrc - i] = (short) Math.min(discardedValueF,
											intBuffer[i - firstForwardIdx]);
								++i;
							}
							++localIndex;
							gi += width;
						}
						++inner;
					}
					++outer;
				}
				break;
			}

			/**********************************************************************************************************************************************************/

			case Operations.INTEGER: { // int
				// Same two passes on int arrays, with Integer.MAX_VALUE as the neutral start.
				int discardedValueF;
				int sourceValue, discardedValueB;
				int[] sourceArray;
				int[] destArray;
				outer = 0;
				int lastIndexSrc = lastSrc - nh1;
				while (outer < channelCount) {
					sourceArray = (int[]) host.sourceArrays[outer];
					destArray = (int[]) host.destinationArrays[outer];
					inner = 0;
					while (inner < depth) {
						localIndex = rangeStart;
						gi = (inner * sliceStride) + (rangeStart * width);
						while (localIndex < rangeEnd) {
							// right to left direction
							int discardCandidate = Integer.MAX_VALUE;
							int discardedValue = Integer.MAX_VALUE;
							discardedValueB = Integer.MAX_VALUE;
							int i = 0, discardLength = 0, newDiscarded = Integer.MAX_VALUE;
							while (i < width) {
								discardCandidate = newDiscarded;
								discardedValue = discardedValueB;
								sourceValue = sourceArray[gi + i];
								if (i > lastIndexSrc)
									newDiscarded = discardCandidate > sourceValue ? sourceValue : discardCandidate;
								else
									newDiscarded = Integer.MAX_VALUE;
								if (discardedValue < sourceValue && discardLength < nh1) {
									discardLength++;
									discardedValueB = discardedValue;
								} else {
									discardedValueB = (i > lastIndexSrc && discardLength >= nh1) ? newDiscarded
											: sourceValue;
									newDiscarded = Integer.MAX_VALUE;
									discardLength = 0;
								}
								if (i - nh1 < 0)
									intBuffer[lastSrc - i] = discardedValueB;
								else
									intBuffer[lastSrc - i] = Math.min(discardedValueB, sourceArray[gi + i - nh1]);
								++i;
							}
							// left to right direction
							int discardedValueT = Integer.MAX_VALUE;
							discardedValueF = Integer.MAX_VALUE;
							i = discardLength = 0;
							newDiscarded = Integer.MAX_VALUE;
							int sourceB = Integer.MAX_VALUE;
							while (i < width) {
								discardedValueT = discardedValueF;
								discardCandidate = newDiscarded;
								sourceB = intBuffer[i];
								if (i == 0 || sourceB < intBuffer[i - 1]) {
									newDiscarded = (i == 0) ? sourceB : ((discardCandidate > sourceB) ? sourceB
											: discardCandidate);
								}
								if (discardedValueT < sourceB && discardLength < nh1) {
									discardLength++;
									discardedValueF = discardedValueT;
								} else {
									discardedValueF = (discardLength >= nh1) ? newDiscarded : sourceB;
									discardLength = 0;
									newDiscarded = Integer.MAX_VALUE;
								}
								if (i < firstForwardIdx)
									destArray[gi + lastSrc - i] = discardedValueF;
								else
									destArray[gi + lastSrc - i] = Math.min(discardedValueF, intBuffer[i - firstForwardIdx]);
								++i;
							}
							++localIndex;
							gi += width;
						} 
						++inner;
					}
					++outer;
				}
				break;
			}
		
			/**********************************************************************************************************************************************************/

			default: {
				// This exception propagates out of run and ends the thread.
				throw new IllegalArgumentException("Type not supported (yet).");
			}

			}

		}
	}

}
