package app.filter;

import java.util.Arrays;

/**
 * Worker for MorphEngine for histogram-based order-statistic operators. Each worker processes part of the columns (specified by range).
 *
 */
final class HistogramRankWorker extends Thread
{
	/**
	 * Start and end offset of calculated range (in columns).
	 */
	private int rangeStart, rangeEnd;

	/**
	 * Internal histogram buffer.
	 */
	private int[] histogram = new int[256];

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
	public HistogramRankWorker(MorphEngine source)
	{
		this.source = source;
	}

	/**
	 * Set the columns range calculated by worker (empty or swapped range is OK - nothing is done).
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
					// Completion is reported while holding lock, so a notify on lock cannot come
					// before the wait has begun.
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
			final int w = source.width;
			final int s = source.step;
			final int wh = source.pixelCount;
			final int chnls = source.channelCount;
			final int rowStep = w * chnls;
			final int size = wh * chnls;
			// order is measured in array elements. With w=100, 3 channels and source.order=2, it
			// is 600.
			final int order = source.order * rowStep;

			// clear histogram to all 0's
			Arrays.fill(histogram, 0);

			// The histogram is zeroed once per wake-up, not per column. Each channel of each
			// column must therefore leave every bin at zero when done.
			switch (type)
			{
				// Only byte data is handled; 256 bins cover every unsigned byte value.
				case Operations.BYTE: // byte --------------------------------------------------------------------------------------
				{
					byte[] src = (byte[]) source.source;
					byte[] dst = (byte[]) source.destination;

					int row; // pixel value
					int min, offset;

					// a piece of each row in given range is calculated by the worker
					for (int s1 = 0; s1 < s; s1++)
					{
						for (int col = rangeStart; col < rangeEnd; col++)
						{
							for (int ch = 0; ch < chnls; ch++)
							{
								// ----------------------------------------------------------------------------------------
								// INITIALIZATION: partial histogram at top of column
								min = 255;
								// Each channel of a column is a strided sequence: it starts at
								// element col*chnls+ch of slice s1 and moves rowStep per row.
								offset = s1 * size + col * chnls + ch;
								// initialize histogram with the first rows of the column
								for (int y = offset, yEnd = offset + order; y < yEnd; y += rowStep)
								{
									// & 0xFF maps signed bytes to bins 0..255. min starts at 255,
									// the highest bin.
									histogram[row = (int) src[y] & 0xFF]++;
									if (row < min)
										// find local minimum while building histogram
										min = row;
								}
								// ----------------------------------------------------------------------------------------
								// top rows: only add incoming pixels
								for (int y = offset, yEnd = offset + order; y < yEnd; y += rowStep)
								{
									histogram[row = (int) src[y + order] & 0xFF]++;
									if (row < min)
										min = row;
									// When row k of the top part is written, the histogram holds
									// rows 0..k+order. The cast stores 128..255 as negative bytes.
									dst[y] = (byte) min;
								}
								int yStart = offset + order;
								int yEndCol = offset + size - order;
								// ----------------------------------------------------------------------------
								// middle part of the column: add new elements to the histogram and remove old ones from it
								// (moving down the column)
								for (int y = yStart; y < yEndCol; y += rowStep)
								{
									// add new pixel
									histogram[row = (int) src[y + order] & 0xFF]++;
									// After the add, the histogram holds rows from order above to
									// order below y. The outgoing row is removed only after the
									// write.
									if (row < min)
										min = row;
									// dump current value into destination array
									dst[y] = (byte) min;
									// remove out-going pixel and shift the minimum if needed
									histogram[row = (int) src[y - order] & 0xFF]--;
									// Removing a pixel can only raise the minimum, so an upward
									// scan from min finds the new one. The scan needs at least one
									// non-empty bin.
									for (; histogram[min] == 0; min++)
										;
								}
								// ----------------------------------------------------------------------------
								// bottom part of the column: only remove out-going pixels
								for (int y = yEndCol, yEnd = offset + size; y < yEnd; y += rowStep)
								{
									// Bottom rows have no incoming pixel; the window only shrinks.
									dst[y] = (byte) min;
									// remove out-going pixel and shift the minimum if needed
									histogram[row = (int) src[y - order] & 0xFF]--;
									for (; histogram[min] == 0; min++)
										;
								}
								// ----------------------------------------------------------------------------
								// remove all remaining pixels, so all histogram bins are 0 when a new column starts
								for (int y = yEndCol, yEnd = offset + size; y < yEnd; y += rowStep)
									histogram[(int) src[y] & 0xFF]--;
							}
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
