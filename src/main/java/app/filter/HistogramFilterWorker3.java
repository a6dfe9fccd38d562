package app.filter;

import app.math.shape.NeighborOffset;

import java.util.Arrays;

/**
 * @class HistogramFilterWorker3
 * 
 * Worker thread applying a histogram based maximum filter to 8-bit data over a range of rows.
 * The kernel is split into backward, center and forward parts so the local histogram can be
 * updated incrementally along each row.
 * 
 */
final class HistogramFilterWorker3 extends Thread
{
	// Row range to be processed
	private int yStart, yEnd;

	// Local Histogram
	private int[] histogram = null; // For byte images (k is in the range of 0-255)
	
	// Lock Object used for synchronizing entry into this thread
	public Object lock = new Object();
	
	// Control the handling of input line, which is passed to another object, inside this class.
	private boolean busy = false;
	
	/**
	 * Pool that supplies the image geometry, kernel parts and arrays for each pass, and is told
	 * when this worker is idle.
	 */
	private MorphWorkerPool source;
	
	public HistogramFilterWorker3(MorphWorkerPool src)
	{
		source = src;
	}
	
	/**
	 * Set data range to be processed
	 * @param yStart
	 * @param yEnd
	 */
	
	final public void setRange(int yStart, int yEnd)
	{
		this.yStart = yStart;
		this.yEnd = yEnd;
		// The 256-entry histogram is allocated once and reused across passes. Its length covers
		// every masked byte value 0-255.
		if (histogram == null || histogram.length!=256)
		{
			histogram = null;
			histogram = new int[256];
		}
	}
	
	final public void run()
	{
		int dtype, numBands;
		
		// Runs until interrupted (while waiting to be asked for actual work)
		while (true)
		{
			// Waiting to do some work
			synchronized (lock)
			{
				// workerDone runs while lock is held, and a notify on lock needs that same
				// monitor, so the pool's wake-up cannot slip in between the idle report and
				// wait().
				try
				{
					// Tell the pool this worker is idle
					source.workerDone();
					
					// Wait until notified
					lock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
			
			// Get some info about the data
			dtype = source.dataType;
			final int w = source.width;
			final int h = source.height;
			final int s = source.step;
			final int spp = source.pixelCount;
			numBands = source.bands;
			
			// Get some info about the kernel
			final int mx = source.kernelShift;
			final int my = source.kernelOffset;
			final int mz = source.position;
			final int xlim = source.width - source.kernelShift;
			final int ylim = source.height - source.kernelOffset;
			final int zlim = source.step - source.position;
			
			// Rows from lyStart up to lyEnd (exclusive) take the unchecked y path. Rows above my
			// or at ylim and beyond go through filterByteHistogram. Example: h=50, my=2 gives
			// ylim=48.
			int lyStart = (yStart < my) ? my : yStart;
			if (h <= lyStart) lyStart = h - 1;
			int lyEnd = (yEnd >= ylim) ? ylim : yEnd;
			if (lyEnd < 0) lyEnd = 0;
			
			// Clear local histogram (only for byte type)
			Arrays.fill(histogram, 0);

			// Handle depending on data type
			switch (dtype)
			{
				// 8-bit
				case Operations.BYTE:
					// Each band is stored in its own array
					for (int c = 0; c < numBands; c++)
					{
						final byte[] src = (byte[])source.sourceArray[c];
						final byte[] dst = (byte[])source.destinationArray[c];
						
						// Z BORDER
						int z;
						// Slices closer than mz to either z edge go entirely through the checked
						// path.
						for (z=0; z<mz; z++)
						{
							int p = z*spp + yStart*w;
							for (int y=yStart; y<yEnd; y++)
							{
								filterByteHistogram(src, w, h, s, y, z, p, source.kernelForward, source.kernelBackward, source.kernelCenter, mx, xlim, dst);
								p += w;
							}
						}
						for ( ; z<zlim; z++)
						{
							int p = z*spp + yStart*w;
							int y=yStart;
							
							// Y BORDER
							for ( ; y<lyStart; y++)
							{
								filterByteHistogram(src, w, h, s, y, z, p, source.kernelForward, source.kernelBackward, source.kernelCenter, mx, xlim, dst);
								p += w;
							}
							
							// FILTERING
							// Rows here are away from the y and z borders, so only x has to be checked.
							for (; y<lyEnd; y++)
							{	
								final NeighborOffset[] kf = source.kernelForward;
								final NeighborOffset[] kc = source.kernelCenter;
								final NeighborOffset[] kb = source.kernelBackward;
								
								// 1st value in row
								int k=0; // Current Max
								// The window at x=0 is built from the backward part, skipping
								// offsets left of column 0. p is the row start, so npos.index
								// alone addresses the neighbour.
								for (int e=0; e<kb.length; e++)
								{
									final NeighborOffset npos = kb[e];
									if (npos.x < 0) continue;
									// Local histogram
									final int v = src[p + npos.index] & 0xff;
									// The 0xff mask turns the signed byte into 0-255, which both
									// indexes the histogram and makes the maximum unsigned.
									histogram[v]++;
									if (k < v) k = v;
								}
								dst[p] = (byte)k;
								
								// 2nd to kernelshift value in row, near the left border
								int x;
								for (x=1; x<mx; x++)
								{
									// Incoming values (center part) are counted before outgoing
									// ones (forward part) are removed, so k already holds the
									// largest newcomer when the decrement loop starts walking
									// down.
									for (int n=0; n<kc.length; n++)
									{
										final NeighborOffset npos = kc[n];
										
										// Near the left edge only offsets landing at column 0 or
										// beyond, and before column w, are read.
										if ((0<=x+npos.x) && (x+npos.x < w))
										{
											// Local histogram
											final int v = src[p + npos.index+x] & 0xff;
											histogram[v]++;
											if (k < v) k = v;
										}
									}
									
									// After each removal k steps down to the largest value still
									// counted, which keeps k equal to the window maximum without
									// rescanning.
									for (int n=0; n<kf.length; n++) 
									{
										final NeighborOffset npos = kf[n];
										
										if ((0<=x+npos.x)) {
											// Local histogram
											histogram[src[p + npos.index + x] & 0xff]--;
											while (histogram[k] == 0) k--;
										}
									}

									dst[p + x] = (byte)k;
								}
								
								// Interior: no bounds checks needed
								for (; x<xlim; x++)
								{
									// Input Slice
									for (int n=0; n<kc.length; n++)
									{
										final NeighborOffset npos = kc[n];
										
										// Local histogram
										final int v = src[p + npos.index + x] & 0xff;
										histogram[v]++;
										if (k < v) k = v;
									}
									// Output Slice
									for (int n=0; n<kf.length; n++)
									{
										final NeighborOffset npos = kf[n];
										
										// Local histogram
										histogram[src[p + npos.index + x] & 0xff]--;
										
										while (histogram[k] == 0) k--;
									}
									
									dst[p + x] = (byte)k;
								}
								
								// X BORDER
								for (; x<w; x++)
								{
									// Input Slice
									for (int n=0; n<kc.length; n++)
									{
										final NeighborOffset npos = kc[n];
										
										if (x+npos.x < w) // Check for right border
										{	
											// Local histogram
											final int v = src[p + npos.index + x] & 0xff;
											histogram[v]++;
											if (k < v) k = v;
										}
									}
									// Output Slice
									for (int n=0; n<kf.length; n++)
									{
										final NeighborOffset npos = kf[n];
										
										if (0 <= x+npos.x)
										{
											// Local histogram
											histogram[src[p + npos.index + x] & 0xff]--;
											while (histogram[k] == 0) k--;
										}
									}
									dst[p + x] = (byte)k;
								}
								
								// Each row starts from an empty histogram because the x=0 window
								// is rebuilt from scratch.
								Arrays.fill(histogram, 0);		
								p += w; // Jump to next line
								
							}
							
							// Y BORDER
							for ( ; y<yEnd; y++)
							{
								filterByteHistogram(src, w, h, s, y, z, p, source.kernelForward, source.kernelBackward, source.kernelCenter, mx, xlim, dst);
								p += w;
							}
						}
						// Z BORDER
						for ( ; z<s; z++)
						{
							int p = z*spp + yStart*w;
							for (int y=yStart; y<yEnd; y++)
							{
								filterByteHistogram(src, w, h, s, y, z, p, source.kernelForward, source.kernelBackward, source.kernelCenter, mx, xlim, dst);
								p += w;
							}
						}
					}
				break;
				default:
					// Only the byte code is handled. The exception is not caught in run(), so it
					// ends this worker thread.
					throw new IllegalArgumentException("Color type not yet supported.");
			}	
		}
	}
	
	/**
	 * Filters one row (y, slice z) starting at index p, checking every neighbour against the y and
	 * z borders as well as x. It uses the same incremental histogram scheme as the unchecked path
	 * and leaves the histogram cleared for the next row.
	 */
	private void filterByteHistogram(final byte[] src, final int w, final int h, final int s, final int y, final int z, int p, NeighborOffset[] kf, NeighborOffset[] kb, NeighborOffset[] kc, final int mx, final int xlim, final byte[] dst)
	{
		// 1st value in row
		int k = 0;
		for (int e=0; e<kb.length; e++)
		{
			final NeighborOffset npos = kb[e];
			if (npos.x < 0) continue;
			// Border rows still read only neighbours inside 0..h-1 and 0..s-1.
			if ((0<=y+npos.y && y+npos.y<h && 0<=z+npos.z && z+npos.z<s)) // Check for borders
			{
				// Local histogram
				final int v = src[p + npos.index] & 0xff;
				histogram[v]++;
				if (k < v) k = v;
			}
		}
		dst[p] = (byte)k;
		int x;
		for (x=1; x<mx; x++)
		{
			for (int n=0; n<kc.length; n++)
			{
				final NeighborOffset npos = kc[n];
				
				// The right-edge test also applies here, because when w is small a column within
				// mx of the left edge can reach past the right edge too.
				if ((x+npos.x < w) && (0<=y+npos.y && y+npos.y<h && 0<=z+npos.z && z+npos.z<s)) // Check for borders
				{	
					// Local histogram
					final int v = src[p + npos.index + x] & 0xff;
					histogram[v]++;
					if (k < v) k = v;
				}
			}
			for (int n=0; n<kf.length; n++)
			{
				final NeighborOffset npos = kf[n];
				
				if ((0 <= x+npos.x) && (0<=y+npos.y && y+npos.y<h && 0 <= z+npos.z && z+npos.z<s))
				{
					// Local histogram
					histogram[src[p + npos.index + x] & 0xff]--;
					while (histogram[k] == 0) k--;
				}
			}
			
			dst[p + x] = (byte)k;
		}
		
		// MIDDLE VALUES
		for (; x<xlim; x++)
		{
			// Input Slice
			for (int n=0; n<kc.length; n++)
			{
				final NeighborOffset npos = kc[n];
				
				if (0<=y+npos.y && y+npos.y<h && 0<=z+npos.z && z+npos.z<s) // Check for borders
				{
					// Local histogram
					final int v = src[p + npos.index + x] & 0xff;
					histogram[v]++;
					if (k < v) k = v;

				}
			}
			// Output Slice
			for (int n=0; n<kf.length; n++)
			{
				final NeighborOffset npos = kf[n];
				
				if (0 <= x+npos.x && 0 <= y+npos.y && y+npos.y<h && 0 <= z+npos.z && z+npos.z<s)
				{
					// Local histogram
					histogram[src[p + npos.index + x] & 0xff]--;
					
					while (histogram[k] == 0) k--;
				}
			}
			
			dst[p + x] = (byte)k;
		}
		
		// X BORDER
		for (; x<w; x++)
		{
			// Input Slice
			for (int n=0; n<kc.length; n++)
			{
				final NeighborOffset npos = kc[n];
				
				if ((x+npos.x < w) && (0<=y+npos.y && y+npos.y<h && 0<=z+npos.z && z+npos.z<s)) // Check for borders
				{	
					// Local histogram
					final int v = src[p + npos.index + x] & 0xff;
					histogram[v]++;
					if (k < v) k = v;
				}
			}
			// Output Slice
			for (int n=0; n<kf.length; n++)
			{
				final NeighborOffset npos = kf[n];
				
				if ((0 <= x+npos.x) && (0<=y+npos.y && y+npos.y<h && 0 <= z+npos.z && z+npos.z<s))
				{
					// Local histogram
					histogram[src[p + npos.index + x] & 0xff]--;
					while (histogram[k] == 0) k--;
				}
			}
			dst[p + x] = (byte)k;
		}
		
		Arrays.fill(histogram, 0);		
	}
}
