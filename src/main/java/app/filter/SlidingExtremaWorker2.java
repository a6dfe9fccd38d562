/*
 * Computes a one-dimensional minimum-type filter down each column of a single-channel image stack,
 * for the columns in [rangeStart, rangeEnd) of every slice. setRange must run before each pass: it
 * checks the engine's channel count and sizes the one column buffer that run uses for the current
 * data type. run loops forever: it reports to MorphEngine through workerFinished, waits on lock,
 * then reads width, height, step, order and the arrays from the engine. Each column gets a forward
 * pass from top to bottom that fills the buffer in reverse, then a backward pass over the buffer
 * that writes results to destination in the original row order.
 */
package app.filter;

/**
 * Worker for MorphEngine for 1D morphology operator along the columns. Each worker calculates part of the columns (specified by range).
 *
 */
final class SlidingExtremaWorker2 extends Thread
{
	/**
	 * Start and end offset of calculated range (in columns).
	 */
	private int rangeStart, rangeEnd;

	/**
	 * Column buffers, one per supported data type.
	 */
	private int[] bufferInt = null;
	private float[] bufferFloat = null;
	private double[] bufferDouble = null;

	/**
	 * Synchronization lock.
	 */
	public Object lock = new Object();

	private boolean ready = false;

	/**
	 * Source image data.
	 */
	private MorphEngine source;

	/**
	 * Creates new worker with given source image data object.
	 */
	public SlidingExtremaWorker2(MorphEngine source)
	{
		this.source = source;
	}

	/**
	 * Set the columns range calculated by worker (empty or swapped range is OK - nothing is done) and prepare the column buffer
	 * for the current data type.
	 */
	public final void setRange(int rangeStart, int rangeEnd)
	{
		// run indexes pixels as column + row * width with no channel factor, so more than one
		// channel is rejected here before any range or buffer is set.
		if (source.channelCount != 1)
			throw new IllegalArgumentException("Only single channel signal supported (so far).");

		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;

		// SHORT and INTEGER share bufferInt because run widens unsigned short samples to int; BYTE
		// has no case and throws here.
		switch (source.dataType)
		{
			case Operations.INTEGER: // int -----------------------------------------------------------------------------------------
			case Operations.SHORT: // short ---------------------------------------------------------------------------------------
			{
				bufferDouble = null;
				bufferFloat = null;
				// A buffer whose length already equals the height is reused across passes; any
				// other length is replaced. The buffers of the other types are dropped so only the
				// one run reads for this type is kept.
				if (bufferInt == null || bufferInt.length != source.height)
				{
					bufferInt = null;
					bufferInt = new int[source.height];
				}
				break;
			}
			case Operations.FLOAT: // float ---------------------------------------------------------------------------------------
			{
				bufferInt = null;
				bufferDouble = null;
				if (bufferFloat == null || bufferFloat.length != source.height)
				{
					bufferFloat = null;
					bufferFloat = new float[source.height];
				}
				break;
			}
			case Operations.DOUBLE: // double --------------------------------------------------------------------------------------
			{
				bufferFloat = null;
				bufferInt = null;
				if (bufferDouble == null || bufferDouble.length != source.height)
				{
					bufferDouble = null;
					bufferDouble = new double[source.height];
				}
				break;
			}
			default: // -------------------------------------------------------------------------------------------------
			{
				throw new IllegalArgumentException("Type not supported (yet).");
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		// main loop
		for (;;)
		{
			// wait for data
			synchronized (lock)
			{
				try
				{
					// Completion is reported inside the lock just before waiting, and the engine
					// fields below are read only after wait returns, so the engine must set them
					// before lock is notified.
					source.workerFinished();
					lock.wait();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					// Restoring the interrupt flag and returning ends this thread for good;
					// workerFinished is not called again on this path.
					Thread.currentThread().interrupt();
					return;
				}
			}

			// fetch state
			final int type = source.dataType;
			final int w = source.width;
			final int h = source.height;
			final int s = source.step;
			final int wh = source.pixelCount;
			// Rows with y > endRow are the last order rows of the column; for example h = 5 and
			// order = 1 give endRow = 3, so only row 4 counts.
			final int endRow = h - source.order - 1;

			switch (type)
			{
				case Operations.SHORT: // short -------------------------------------------------------------------------------------
				{
					short[] src = (short[]) source.source;
					short[] dst = (short[]) source.destination;

					// out carries the forward result, cur the smallest bottom-row sample since the
					// last reset, and count how many rows the current out has been held; slice,
					// curr, min and last play the matching roles in the backward pass.
					int out, prevOut, val, curr, cur, min, val2, last, slice;
					int count;

					// Slice s1 begins at s1 * wh; v is the top pixel of column x in that slice and
					// each step down the column adds w.
					for (int s1 = 0; s1 < s; s1++)
					{
						// a piece of each row in given range is calculated by the worker
						for (int x = rangeStart, v = x + s1 * wh; x < rangeEnd; x++, v++)
						{
							// forward pass along the column, stored reversed into the buffer
							out = 0xFFFF;
							cur = 0xFFFF;
							count = 0;
							for (int y = 0; y < h; y++)
							{
								prevOut = out;
								// Masking reads the short as unsigned 0..65535, which is why
								// 0xFFFF works as the starting value that loses every min.
								val = src[v + y * w] & 0xFFFF;
								if (y > endRow)
								{
									if (cur > val)
										cur = val;
								}
								else
								{
									cur = 0xFFFF;
								}

								// A smaller earlier output is held while larger samples arrive,
								// but only for order rows; after that count is reset and out
								// restarts from the current sample.
								if (prevOut < val && (count < source.order))
								{
									out = prevOut;
									count++;
								}
								else
								{
									// In the bottom rows, once out has been held order times it
									// restarts from cur, the smallest bottom-row sample since the
									// last reset, instead of from the current sample.
									if (y > endRow && (count >= source.order))
										out = cur;
									else
										out = (val);
									cur = 0xFFFF;
									count = 0;
								}

								// The stored value is also bounded by the sample order rows above.
								// Example with order 1 and column 5,2,7,9,3: out runs 5,2,2,9,3
								// and the buffer, indexed from the bottom row, becomes 3,7,2,2,5.
								if ((y - source.order) < 0)
								{
									// Writing at h - y - 1 reverses the column so the backward
									// pass can walk it bottom-up with a rising index.
									bufferInt[h - y - 1] = out;
								}
								else
								{
									bufferInt[h - y - 1] = (Math.min(out, src[v + (y - source.order) * w] & 0xFFFF));
								}
							}

							// backward pass over the buffer, written back in the original order
							slice = 0xFFFF;
							curr = 0xFFFF;
							min = 0xFFFF;
							last = 0xFFFF;
							count = 0;
							for (int i = 0; i < h; i++)
							{
								prevOut = slice;
								val2 = bufferInt[i];
								// min follows a falling run of buffer values: it takes val2 when
								// val2 drops below both the previous value and the current min,
								// otherwise it falls back to curr, which is reset whenever slice
								// restarts.
								if (i == 0)
								{
									min = val2;
								}
								else if (val2 < last && min > val2)
								{
									min = val2;
								}
								else
								{
									min = curr;
								}
								curr = min;
								last = val2;

								// Same holding rule as the forward pass, applied from the bottom
								// row upward; after order holds, slice restarts from curr instead
								// of from val2.
								if (prevOut < val2 && count < source.order)
								{
									slice = prevOut;
									count++;
								}
								else
								{
									if (count >= source.order)
										slice = curr;
									else
										slice = (val2);
									curr = 0xFFFF;
									min = 0xFFFF;
									count = 0;
								}

								// The first order positions have no buffer value order steps back,
								// so their result comes from slice alone.
								if (i < source.order)
								{
									// i counts from the bottom, so h - i - 1 restores the original
									// row; the cast back to short keeps the low 16 bits of the
									// unsigned value.
									dst[v + (h - i - 1) * w] = (short) slice;
								}
								else
								{
									// Each result is also bounded by the buffer value order
									// positions back. Continuing the example, slice runs 3,3,2,2,2
									// and the column written is 2,2,2,3,3, which for this input
									// equals the minimum over rows y-1..y+1.
									dst[v + (h - i - 1) * w] = (short) (Math.min(slice, bufferInt[i - source.order]));
								}
							}
						}
					}
					break;
				}
				// Same two passes as SHORT, but samples are signed ints read without a mask and
				// Integer.MAX_VALUE is the starting value that loses every min.
				case Operations.INTEGER: // int ---------------------------------------------------------------------------------------
				{
					int[] src = (int[]) source.source;
					int[] dst = (int[]) source.destination;

					int out, prevOut, val, curr, cur, min, val2, last, slice;
					int count;

					for (int s1 = 0; s1 < s; s1++)
					{
						// a piece of each row in given range is calculated by the worker
						for (int x = rangeStart, v = x + s1 * wh; x < rangeEnd; x++, v++)
						{
							// forward pass along the column, stored reversed into the buffer
							out = Integer.MAX_VALUE;
							cur = Integer.MAX_VALUE;
							count = 0;
							for (int y = 0; y < h; y++)
							{
								prevOut = out;
								val = src[v + y * w];
								if (y > endRow)
								{
									if (cur > val)
										cur = val;
								}
								else
								{
									cur = Integer.MAX_VALUE;
								}

								if (prevOut < val && (count < source.order))
								{
									out = prevOut;
									count++;
								}
								else
								{
									if (y > endRow && (count >= source.order))
										out = cur;
									else
										out = (val);
									cur = Integer.MAX_VALUE;
									count = 0;
								}

								if ((y - source.order) < 0)
								{
									// Requires setRange to have sized bufferInt to the current
									// height for this data type before the lock was notified.
									bufferInt[h - y - 1] = out;
								}
								else
								{
									bufferInt[h - y - 1] = (Math.min(out, src[v + (y - source.order) * w]));
								}
							}

							// backward pass over the buffer, written back in the original order
							slice = Integer.MAX_VALUE;
							curr = Integer.MAX_VALUE;
							min = Integer.MAX_VALUE;
							last = Integer.MAX_VALUE;
							count = 0;
							for (int i = 0; i < h; i++)
							{
								prevOut = slice;
								val2 = bufferInt[i];
								if (i == 0)
								{
									min = val2;
								}
								else if (val2 < last && min > val2)
								{
									min = val2;
								}
								else
								{
									min = curr;
								}
								curr = min;
								last = val2;

								if (prevOut < val2 && count < source.order)
								{
									slice = prevOut;
									count++;
								}
								else
								{
									if (count >= source.order)
										slice = curr;
									else
										slice = (val2);
									curr = Integer.MAX_VALUE;
									min = Integer.MAX_VALUE;
									count = 0;
								}

								if (i < source.order)
								{
									dst[v + (h - i - 1) * w] = slice;
								}
								else
								{
									dst[v + (h - i - 1) * w] = (Math.min(slice, bufferInt[i - source.order]));
								}
							}
						}
					}
					break;
				}
				// Float variant of the same passes: Float.MAX_VALUE is the starting value and
				// bufferFloat holds the reversed column.
				case Operations.FLOAT: // float -------------------------------------------------------------------------------------
				{
					float[] src = (float[]) source.source;
					float[] dst = (float[]) source.destination;

					float out, prevOut, val, curr, cur, min, val2, last, slice;
					int count;

					for (int s1 = 0; s1 < s; s1++)
					{
						// a piece of each row in given range is calculated by the worker
						for (int x = rangeStart, v = x + s1 * wh; x < rangeEnd; x++, v++)
						{
							// forward pass along the column, stored reversed into the buffer
							out = Float.MAX_VALUE;
							cur = Float.MAX_VALUE;
							count = 0;
							for (int y = 0; y < h; y++)
							{
								prevOut = out;
								val = src[v + y * w];
								if (y > endRow)
								{
									if (cur > val)
										cur = val;
								}
								else
								{
									cur = Float.MAX_VALUE;
								}

								if (prevOut < val && (count < source.order))
								{
									out = prevOut;
									count++;
								}
								else
								{
									if (y > endRow && (count >= source.order))
										out = cur;
									else
										out = (val);
									cur = Float.MAX_VALUE;
									count = 0;
								}

								if ((y - source.order) < 0)
								{
									bufferFloat[h - y - 1] = out;
								}
								else
								{
									bufferFloat[h - y - 1] = (Math.min(out, src[v + (y - source.order) * w]));
								}
							}

							// backward pass over the buffer, written back in the original order
							slice = Float.MAX_VALUE;
							curr = Float.MAX_VALUE;
							min = Float.MAX_VALUE;
							last = Float.MAX_VALUE;
							count = 0;
							for (int i = 0; i < h; i++)
							{
								prevOut = slice;
								val2 = bufferFloat[i];
								if (i == 0)
								{
									min = val2;
								}
								else if (val2 < last && min > val2)
								{
									min = val2;
								}
								else
								{
									min = curr;
								}
								curr = min;
								last = val2;

								if (prevOut < val2 && count < source.order)
								{
									slice = prevOut;
									count++;
								}
								else
								{
									if (count >= source.order)
										slice = curr;
									else
										slice = (val2);
									curr = Float.MAX_VALUE;
									min = Float.MAX_VALUE;
									count = 0;
								}

								if (i < source.order)
								{
									dst[v + (h - i - 1) * w] = slice;
								}
								else
								{
									dst[v + (h - i - 1) * w] = (Math.min(slice, bufferFloat[i - source.order]));
								}
							}
						}
					}
					break;
				}
				// Double variant of the same passes, using bufferDouble for the reversed column
				// and Double.MAX_VALUE as the starting value.
				case Operations.DOUBLE: // double ------------------------------------------------------------------------------------
				{
					double[] src = (double[]) source.source;
					double[] dst = (double[]) source.destination;

					double out, prevOut, val, curr, cur, min, val2, last, slice;
					int count;

					for (int s1 = 0; s1 < s; s1++)
					{
						// a piece of each row in given range is calculated by the worker
						for (int x = rangeStart, v = x + s1 * wh; x < rangeEnd; x++, v++)
						{
							// forward pass along the column, stored reversed into the buffer
							out = Double.MAX_VALUE;
							cur = Double.MAX_VALUE;
							count = 0;
							for (int y = 0; y < h; y++)
							{
								prevOut = out;
								val = src[v + y * w];
								if (y > endRow)
								{
									if (cur > val)
										cur = val;
								}
								else
								{
									cur = Double.MAX_VALUE;
								}

								if (prevOut < val && (count < source.order))
								{
									out = prevOut;
									count++;
								}
								else
								{
									if (y > endRow && (count >= source.order))
										out = cur;
									else
										out = (val);
									cur = Double.MAX_VALUE;
									count = 0;
								}

								if ((y - source.order) < 0)
								{
									bufferDouble[h - y - 1] = out;
								}
								else
								{
									bufferDouble[h - y - 1] = (Math.min(out, src[v + (y - source.order) * w]));
								}
							}

							// backward pass over the buffer, written back in the original order
							slice = Double.MAX_VALUE;
							curr = Double.MAX_VALUE;
							min = Double.MAX_VALUE;
							last = Double.MAX_VALUE;
							count = 0;
							for (int i = 0; i < h; i++)
							{
								prevOut = slice;
								val2 = bufferDouble[i];
								if (i == 0)
								{
									min = val2;
								}
								else if (val2 < last && min > val2)
								{
									min = val2;
								}
								else
								{
									min = curr;
								}
								curr = min;
								last = val2;

								if (prevOut < val2 && count < source.order)
								{
									slice = prevOut;
									count++;
								}
								else
								{
									if (count >= source.order)
										slice = curr;
									else
										slice = (val2);
									curr = Double.MAX_VALUE;
									min = Double.MAX_VALUE;
									count = 0;
								}

								if (i < source.order)
								{
									dst[v + (h - i - 1) * w] = slice;
								}
								else
								{
									dst[v + (h - i - 1) * w] = (Math.min(slice, bufferDouble[i - source.order]));
								}
							}
						}
					}
					break;
				}
				// BYTE and any type code without a case above end here; the exception leaves run
				// uncaught, which ends this worker thread.
				default: // -------------------------------------------------------------------------------------------
				{
					throw new IllegalArgumentException("Type not supported (yet).");
				}
			}
		}
	}
}
