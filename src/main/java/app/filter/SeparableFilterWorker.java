package app.filter;

import imaging.ArrayCompare;

/**
 * Worker for MorphEngine for separable operators. Each worker calculates part of the image (specified by range of rows).
 *
 */
final class SeparableFilterWorker extends Thread
{
	/**
	 * Start and end offset of calculated range (in rows).
	 */
	private int rangeStart, rangeEnd;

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
	public SeparableFilterWorker(MorphEngine source)
	{
		this.source = source;
	}

	/**
	 * Set the rows range calculated by worker (empty or swapped range is OK - nothing is done).
	 */
	public final void setRange(int start, int end)
	{
		rangeStart = start;
		rangeEnd = end;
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
					// Completion is reported while this thread holds lock. Any notify on lock must
					// also hold it, so no wake-up can arrive between this report and the wait. The
					// first call, before any work, reports the new thread as idle.
					source.workerFinished();
					lock.wait();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			// fetch state
			final int type = source.dataType;
			// Engine state is read once per wake-up. Fields changed during a pass take effect only
			// on the next pass.
			final int w = source.width;
			final int h = source.height;
			final int s = source.step;
			final int wh = source.pixelCount;
			final int chnls = source.channelCount;
			// Channels are interleaved, so one row of w=640 pixels with 3 channels spans 1920
			// elements. The min below then covers all channels of a row at once, each element
			// compared only with the same channel of the neighbouring row.
			final int rowStep = w * chnls;

			// Type codes: -2 byte, -3 short, -1 int, -4 float, -5 double. Any other code throws
			// out of run, which ends this thread.
			switch (type)
			{
				case Operations.BYTE: // byte --------------------------------------------------------------------------------------
				{
					byte[] src = (byte[]) source.source;
					// Rows are always read from src and only written to dst. So each output row is
					// the minimum of the original rows row-order..row+order, clipped to the image.
					// This relies on source and destination being distinct arrays: with one shared
					// array, rows already written would feed into later rows.
					byte[] dst = (byte[]) source.destination;

					int row; // row coordinate
					int rowOffset; // row offset from the beginning of the image

					// for each image
					for (int s1 = 0; s1 < s; s1++)
					{
						// Slices are wh pixels apart. With w=4, h=3 (wh=12), 3 channels, s1=1 and
						// rangeStart=2: (12 + 8) * 3 = 60. rangeEnd is exclusive, and a range with
						// rangeStart >= rangeEnd writes nothing.
						rowOffset = (s1 * wh + (row = rangeStart) * w) * chnls;

						// process rows in the given range
						while (row < rangeEnd)
						{
							// copy the original row into the destination
							System.arraycopy(src, rowOffset, dst, rowOffset, rowStep);
							// then combine it with the neighbouring rows above and below
							for (int x = -1, xOffset = rowOffset - rowStep; x >= -source.order; x--, xOffset -= rowStep)
							{
								// check if the voxel is valid (yes - continue, no - stop)
								if (0 <= row + x)
									ArrayCompare.elementwiseMinUnsignedByte(src, xOffset, dst, rowOffset, dst, rowOffset, rowStep);
								else
									break;
							}
							// Each loop stops at the first row outside 0..h-1, since every further
							// row is outside too.
							for (int x = 1, xOffset = rowOffset + rowStep; x <= source.order; x++, xOffset += rowStep)
							{
								// check if the voxel is valid (yes - continue, no - stop)
								if (row + x < h)
									ArrayCompare.elementwiseMinUnsignedByte(src, xOffset, dst, rowOffset, dst, rowOffset, rowStep);
								else
									break;
							}
							// row and rowOffset advance together, so rowOffset stays (s1*wh +
							// row*w)*chnls.
							row++;
							rowOffset += rowStep;
						}
					}
					break;
				}
				// Same as byte. Unsigned 16-bit comparison ranks 0x8000..0xFFFF above 0x7FFF.
				case Operations.SHORT: // short -------------------------------------------------------------------------------------
				{
					short[] src = (short[]) source.source;
					short[] dst = (short[]) source.destination;

					int row; // row coordinate
					int rowOffset; // row offset from the beginning of the image

					// for each image
					for (int s1 = 0; s1 < s; s1++)
					{
						rowOffset = (s1 * wh + (row = rangeStart) * w) * chnls;

						// process rows in the given range
						while (row < rangeEnd)
						{
							// copy the original row into the destination
							System.arraycopy(src, rowOffset, dst, rowOffset, rowStep);
							// then combine it with the neighbouring rows above and below
							for (int x = -1, xOffset = rowOffset - rowStep; x >= -source.order; x--, xOffset -= rowStep)
							{
								// check if the voxel is valid (yes - continue, no - stop)
								if (0 <= row + x)
									ArrayCompare.elementwiseMinUnsignedShort(src, xOffset, dst, rowOffset, dst, rowOffset, rowStep);
								else
									break;
							}
							for (int x = 1, xOffset = rowOffset + rowStep; x <= source.order; x++, xOffset += rowStep)
							{
								// check if the voxel is valid (yes - continue, no - stop)
								if (row + x < h)
									ArrayCompare.elementwiseMinUnsignedShort(src, xOffset, dst, rowOffset, dst, rowOffset, rowStep);
								else
									break;
							}
							row++;
							rowOffset += rowStep;
						}
					}
					break;
				}
				// Same as byte, with signed int comparison.
				case Operations.INTEGER: // int ---------------------------------------------------------------------------------------
				{
					int[] src = (int[]) source.source;
					int[] dst = (int[]) source.destination;

					int row; // row coordinate
					int rowOffset; // row offset from the beginning of the image

					// for each image
					for (int s1 = 0; s1 < s; s1++)
					{
						rowOffset = (s1 * wh + (row = rangeStart) * w) * chnls;

						// process rows in the given range
						while (row < rangeEnd)
						{
							// copy the original row into the destination
							System.arraycopy(src, rowOffset, dst, rowOffset, rowStep);
							// then combine it with the neighbouring rows above and below
							for (int x = -1, xOffset = rowOffset - rowStep; x >= -source.order; x--, xOffset -= rowStep)
							{
								// check if the voxel is valid (yes - continue, no - stop)
								if (0 <= row + x)
									ArrayCompare.elementwiseMinInt(src, xOffset, dst, rowOffset, dst, rowOffset, rowStep);
								else
									break;
							}
							for (int x = 1, xOffset = rowOffset + rowStep; x <= source.order; x++, xOffset += rowStep)
							{
								// check if the voxel is valid (yes - continue, no - stop)
								if (row + x < h)
									ArrayCompare.elementwiseMinInt(src, xOffset, dst, rowOffset, dst, rowOffset, rowStep);
								else
									break;
							}
							row++;
							rowOffset += rowStep;
						}
					}
					break;
				}
				// Same as byte, with float comparison.
				case Operations.FLOAT: // float -------------------------------------------------------------------------------------
				{
					float[] src = (float[]) source.source;
					float[] dst = (float[]) source.destination;

					int row; // row coordinate
					int rowOffset; // row offset from the beginning of the image

					// for each image
					for (int s1 = 0; s1 < s; s1++)
					{
						rowOffset = (s1 * wh + (row = rangeStart) * w) * chnls;

						// process rows in the given range
						while (row < rangeEnd)
						{
							// copy the original row into the destination
							System.arraycopy(src, rowOffset, dst, rowOffset, rowStep);
							// then combine it with the neighbouring rows above and below
							for (int x = -1, xOffset = rowOffset - rowStep; x >= -source.order; x--, xOffset -= rowStep)
							{
								// check if the voxel is valid (yes - continue, no - stop)
								if (0 <= row + x)
									ArrayCompare.elementwiseMinFloat(src, xOffset, dst, rowOffset, dst, rowOffset, rowStep);
								else
									break;
							}
							for (int x = 1, xOffset = rowOffset + rowStep; x <= source.order; x++, xOffset += rowStep)
							{
								// check if the voxel is valid (yes - continue, no - stop)
								if (row + x < h)
									ArrayCompare.elementwiseMinFloat(src, xOffset, dst, rowOffset, dst, rowOffset, rowStep);
								else
									break;
							}
							row++;
							rowOffset += rowStep;
						}
					}
					break;
				}
				// Same as byte, with double comparison.
				case Operations.DOUBLE: // double ------------------------------------------------------------------------------------
				{
					double[] src = (double[]) source.source;
					double[] dst = (double[]) source.destination;

					int row; // row coordinate
					int rowOffset; // row offset from the beginning of the image

					// for each image
					for (int s1 = 0; s1 < s; s1++)
					{
						rowOffset = (s1 * wh + (row = rangeStart) * w) * chnls;

						// process rows in the given range
						while (row < rangeEnd)
						{
							// copy the original row into the destination
							System.arraycopy(src, rowOffset, dst, rowOffset, rowStep);
							// then combine it with the neighbouring rows above and below
							for (int x = -1, xOffset = rowOffset - rowStep; x >= -source.order; x--, xOffset -= rowStep)
							{
								// check if the voxel is valid (yes - continue, no - stop)
								if (0 <= row + x)
									ArrayCompare.elementwiseMinDouble(src, xOffset, dst, rowOffset, dst, rowOffset, rowStep);
								else
									break;
							}
							for (int x = 1, xOffset = rowOffset + rowStep; x <= source.order; x++, xOffset += rowStep)
							{
								// check if the voxel is valid (yes - continue, no - stop)
								if (row + x < h)
									ArrayCompare.elementwiseMinDouble(src, xOffset, dst, rowOffset, dst, rowOffset, rowStep);
								else
									break;
							}
							row++;
							rowOffset += rowStep;
						}
					}
					break;
				}
				default: // -------------------------------------------------------------------------------------------
				{
					throw new IllegalArgumentException("Type not supported (yet).");
				}
			}
		}
	}
}
