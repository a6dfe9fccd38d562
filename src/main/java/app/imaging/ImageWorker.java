package app.imaging;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

/**
 * A worker thread that filters the diagonal lines of an image whose index lies
 * between the start and end rows set by the configure method.
 *
 * @see ThreadedMorphFilterWide
 */
final class ImageWorker extends Thread 
{
	/**
	 * Set only for TYPE_BYTE_BINARY, where packed samples are read and written through the raster
	 * instead of a backing array; null for every other type.
	 */
	private WritableRaster srcRaster = null;
	private WritableRaster dstRaster = null;
	/**
	 * Samples per pixel in the interleaved byte buffers; only the 3BYTE_BGR and 4BYTE_ABGR branch
	 * uses it to derive strides.
	 */
	private int bands = 0;

	/**
	 * Shortest length, in diagonal positions, that a brighter run must reach by the time a darker
	 * value ends it; shorter runs with step 0 are flattened.
	 */
	private int minRun = 0;
	/**
	 * Half-open range of diagonal line indices this worker filters; a line is processed only when
	 * startRow <= line < endRow.
	 */
	private int startRow;
	private int endRow;
	/**
	 * Length of the longest diagonal, min(width, height); caps span and length so no walk leaves
	 * the image.
	 */
	private int maxSpan;

	private int imageType;
	private int width;
	private int height;
	
	/**
	 * After configure, only the pair matching the image type is non-null. The arrays are the
	 * images' live backing data, so writes to byteDst or shortDst change the output image
	 * directly.
	 */
	private short[] shortSrc = null;
	private short[] shortDst = null;
	private byte[] byteSrc = null;
	private byte[] byteDst = null;

	/**
	 * Stack of runs for the diagonal being scanned, reused across diagonals and jobs. Values
	 * strictly increase from bottom to top, because a run is pushed only when it is brighter than
	 * the top, so depth never exceeds the number of sample levels; that is why configure sizes it
	 * to 256, 65536 or 2^bits.
	 */
	private WorkerRange[] runs = null;
	
	/**
	 * Monitor the host notifies to start a pass; run blocks on it between passes.
	 */
	public Object lock = new Object();	
	
	private boolean stopped = false;
	
	private ThreadedMorphFilterWide host;

	public ImageWorker(ThreadedMorphFilterWide host)
	{
		super();
		this.host = host;
	}

	/**
	 * run reads every field set here after it wakes, so configure belongs before the notify on
	 * lock. The output buffer is cast to the input's buffer class and indexed with the input's
	 * width, height and bands.
	 */
	public final void configure(BufferedImage input, BufferedImage output, int minRun, int startRow, int endRow) 
	{
		this.minRun = minRun;
		this.startRow = startRow;
		this.endRow = endRow;

		this.imageType = input.getType();
		this.width = input.getWidth();
		this.height = input.getHeight();
		
		// For example, 640 by 480 gives 480.
		this.maxSpan = Math.min(width, height);

		// Clearing every buffer reference first leaves only the pair for the current type set and
		// drops references to the previous job's images.
		byteDst = null;
		byteSrc = null;
	
		shortDst = null;
		shortSrc = null;
		
		dstRaster = null;
		srcRaster = null;
	
		switch (input.getType())
		{
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
			case BufferedImage.TYPE_BYTE_GRAY:				
				byteSrc = ((DataBufferByte)input.getRaster().getDataBuffer()).getData();
				byteDst = ((DataBufferByte)output.getRaster().getDataBuffer()).getData();
				this.bands = input.getRaster().getNumBands();
				// The stack is reallocated only when the level count changes, e.g. from a byte
				// image to a 16-bit one; jobs of the same depth reuse it.
				if(runs == null || runs.length != 0x100)
				{
					runs = null;
					runs = new WorkerRange[0x100];
				}
				break;
				
			case BufferedImage.TYPE_USHORT_GRAY:
				shortSrc = ((DataBufferUShort)input.getRaster().getDataBuffer()).getData();
				shortDst = ((DataBufferUShort)output.getRaster().getDataBuffer()).getData();
				if(runs == null || runs.length != 0x10000)
				{
					runs = null;
					runs = new WorkerRange[0x10000];
				}
				break;
				
			case BufferedImage.TYPE_BYTE_BINARY:
				srcRaster = input.getRaster();
				dstRaster = output.getRaster();
				// Levels are 2 to the sample size of band 0: a 1-bit image gives 2, a 4-bit image
				// 16.
				int binaryLevels = 1 << srcRaster.getSampleModel().getSampleSize(0);
				if(runs == null || runs.length != binaryLevels)
				{
					runs = null;
					runs = new WorkerRange[binaryLevels];
				}
				break;
		
			default:
				throw new IllegalArgumentException("Unsupported image type.");
		}
		
		// A newly allocated array holds only nulls, so the first slot tells whether it still needs
		// filling; a reused array is already populated.
		if(runs[0] == null)
		{
			for (int i=0; i<runs.length; i++) 
			{
				runs[i] = new WorkerRange(this);
			}
		}
		
	}

	@Override
	public final void run()
	{  
		// Each pass first reports this worker idle, then blocks until notified, so the first
		// report comes before any job is configured.
		while (true)
		{
			synchronized (lock)
			{			
				try 
				{
					host.onWorkerDone();
					// wait releases lock so the host can enter it to notify; filtering then runs
					// outside the monitor. An interrupt is printed and the pass proceeds as if
					// notified.
					lock.wait();
				} 
				catch (InterruptedException ex) 
				{
					ex.printStackTrace();
				}
			}	

			switch (imageType)
			{
				case BufferedImage.TYPE_3BYTE_BGR:
				case BufferedImage.TYPE_4BYTE_ABGR:
				{
					// Pixels are interleaved, so one row is width*bands bytes and one diagonal
					// step (one row down, one pixel right) is rowStride + bands; width 4 with 3
					// bands gives 12 and 15.
					int rowStride = width * bands;
					int diagStep = rowStride + bands;
					// every band is processed separately
					for (int band = 0; band < bands; band++)
					{
						// diagonals starting on the left column, from the bottom up
						int y = height - 1;
						// Length of the diagonal from (0, y), height - y, clamped below to
						// maxSpan.
						int span = 1;
						// Counts diagonals across both families; the top-row loop continues from
						// height.
						int line = 0;
						// Offset of sample (0, y) in this band.
						int srcIndex = y * rowStride + band;
						while (y >= 0) 
						{
							if (startRow <= line && line < endRow) 
							{
								// Once span passes maxSpan it is clamped on every later diagonal,
								// since span++ below keeps raising it.
								if (span > maxSpan) 
								{
									span = maxSpan;
								}
								// The stack starts with the first sample as a run beginning at
								// position 0; step 0 leaves it open to the short-run test.
								int count = 1;
								runs[0].start = byteSrc[srcIndex] & 0xff;
								runs[0].end = 0;
								runs[0].step = 0;
								int pos = 1;
								// Offset of sample (1, y+1), the second diagonal point; advances
								// by diagStep with pos.
								int idx = (y + 1) * rowStride + bands + band;
								while (pos < span) 
								{
									int v = byteSrc[idx] & 0xff;
									// A strictly brighter value opens a new run at pos; an equal
									// value just extends the top run; a darker one pops every
									// brighter run below.
									if (v > runs[count-1].start) 
									{
										runs[count].end = pos;
										runs[count].step = 0;
										runs[count++].start = v;
									}
									else 
									{
										while (v < runs[count-1].start)
										{
											count--;
											// A popped run with step 0 covering fewer than minRun
											// positions is too short to keep. If v is at or below
											// the run beneath, the short run is dropped and
											// popping continues against that run; otherwise the
											// run stays with its value lowered to v. With minRun 3
											// and values 10, 50, 50, 10, the 50 run began at 1 and
											// has length 2 at pos 3; v equals 10, so it is dropped
											// and the 10 run covers 0 to 3.
											if (runs[count].step == 0 && pos - runs[count].end < minRun) 
											{
												// a short run takes the lower value
												if (count != 0 && v <= runs[count-1].start)
												{
													continue;
												}
												runs[count++].start = v;
												break;
											}
											// write the pending runs and start again
											for (int r = 0; r < count; r++) 
											{
												// Each run below the popped one fills from its own
												// start up to the next run's start; run r+1 exists
												// because r < count.
												for (int s = runs[r].end, dst = (y + s) * rowStride + s * bands + band; s < runs[r+1].end; s++, dst += diagStep) 
												{
													byteDst[dst] = (byte) runs[r].start;
												}
											}
											// The popped run, now at index count, fills up to
											// pos-1, so positions 0 to pos-1 are all written.
											for (int s = runs[count].end, dst = (y + s) * rowStride + s * bands + band; s < pos; s++, dst += diagStep) 
											{
												byteDst[dst] = (byte) runs[count].start;
											}
											// The stack restarts with one run at pos holding v;
											// step 1 means that when this run is later popped it
											// is always flushed, whatever its length.
											runs[0].end = pos;
											runs[0].step = 1;
											runs[0].start = v;
											count = 1;
											break;
										}
									}
									pos++;
									idx += diagStep;
								}
								// At the end of the diagonal, a bottom run shorter than minRun
								// gives its value to every position from its start, flattening all
								// runs above it.
								if (pos - runs[0].end < minRun) 
								{
									for (int s = runs[0].end, dst = (y + s) * rowStride + s * bands + band; s < pos; s++, dst += diagStep) 
									{
										byteDst[dst] = (byte) runs[0].start;
									}
								}
								else 
								{
									// Otherwise the highest run reaching minRun keeps its value
									// through pos-1 and shorter runs above take it; runs below
									// keep theirs. runs[0] passed the test, so this stops by count
									// 1. With minRun 3 and runs starting at 0 (10), 4 (30), 7 (60)
									// at pos 8, positions 0 to 3 get 10 and 4 to 7 get 30.
									while (count != 0) 
									{
										if (pos - runs[count-1].end >= minRun) 
										{
											for (int r = 0; r < count-1; r++) 
											{
												for (int s = runs[r].end, dst = (y + s) * rowStride + s * bands + band; s < runs[r+1].end; s++, dst += diagStep) 
												{
													byteDst[dst] = (byte) runs[r].start;
												}
											}
											for (int s = runs[count-1].end, dst = (y + s) * rowStride + s * bands + band; s < pos; s++, dst += diagStep) 
											{
												byteDst[dst] = (byte) runs[count-1].start;
											}
											break;
										}
										count--;
									}
								}
							}
							// The next diagonal starts one row higher and is one sample longer.
							y--;
							line++;
							span++;
							srcIndex -= rowStride;
						}
						// diagonals starting on the top row
						int x = 0;
						// Offset of sample (x, 0) in this band.
						srcIndex = band;
						while (x < width) 
						{
							if (startRow <= line && line < endRow) 
							{
								// The diagonal from (x, 0) has width - x samples before the right
								// edge; maxSpan limits it to height when the image is wider than
								// tall.
								int length = (width - x < maxSpan) ? width - x : maxSpan;
								int count = 1;
								runs[0].start = byteSrc[srcIndex] & 0xff;
								runs[0].end = 0;
								runs[0].step = 0;
								int pos = 1;
								// Offset of sample (x+1, 1).
								int idx = rowStride + (x + 1) * bands + band;
								while (pos < length) 
								{
									int v = byteSrc[idx] & 0xff;
									if (v > runs[count-1].start) 
									{
										runs[count].end = pos;
										runs[count].step = 0;
										runs[count++].start = v;
									}
									else 
									{
										while (v < runs[count-1].start)
										{
											count--;
											if (runs[count].step == 0 && pos - runs[count].end < minRun) 
											{
												if (count != 0 && v <= runs[count-1].start)
												{
													continue;
												}
												runs[count++].start = v;
												break;
											}
											for (int r = 0; r < count; r++) 
											{
												// Destination for position s is sample (x+s, s) of
												// this band.
												for (int s = runs[r].end, dst = s * rowStride + (x + s) * bands + band; s < runs[r+1].end; s++, dst += diagStep) 
												{
													byteDst[dst] = (byte) runs[r].start;
												}
											}
											for (int s = runs[count].end, dst = s * rowStride + (x + s) * bands + band; s < pos; s++, dst += diagStep) 
											{
												byteDst[dst] = (byte) runs[count].start;
											}
											runs[0].end = pos;
											runs[0].step = 1;
											runs[0].start = v;
											count = 1;
											break;
										}
									}
									pos++;
									idx += diagStep;
								}
								// Same end-of-diagonal rule as for the left-column diagonals.
								if (pos - runs[0].end < minRun) 
								{
									for (int s = runs[0].end, dst = s * rowStride + (x + s) * bands + band; s < pos; s++, dst += diagStep) 
									{
										byteDst[dst] = (byte) runs[0].start;
									}
								}
								else 
								{
									while (count != 0) 
									{
										if (pos - runs[count-1].end >= minRun) 
										{
											for (int r = 0; r < count-1; r++) 
											{
												for (int s = runs[r].end, dst = s * rowStride + (x + s) * bands + band; s < runs[r+1].end; s++, dst += diagStep) 
												{
													byteDst[dst] = (byte) runs[r].start;
												}
											}
											for (int s = runs[count-1].end, dst = s * rowStride + (x + s) * bands + band; s < pos; s++, dst += diagStep) 
											{
												byteDst[dst] = (byte) runs[count-1].start;
											}
											break;
										}
										count--;
									}
								}
							}
							// line keeps counting from where the left-column loop stopped.
							x++;
							line++;
							srcIndex += bands;
						}
					}
					break;
				}

				// A single sample per pixel: a row is width entries and a diagonal step is width +
				// 1; the run logic matches the interleaved case.
				case BufferedImage.TYPE_BYTE_GRAY:
				{
					// diagonals starting on the left column, from the bottom up
					int y = height - 1;
					int span = 1;
					int line = 0;
					// Index of pixel (0, y).
					int srcIndex = y * width;
					while (y >= 0) 
					{
						if (startRow <= line && line < endRow) 
						{
							if (span > maxSpan) 
							{
								span = maxSpan;
							}
							int count = 1;
							runs[0].start = byteSrc[srcIndex] & 0xff;
							runs[0].end = 0;
							runs[0].step = 0;
							int pos = 1;
							// Index of pixel (1, y+1).
							int idx = (y + 1) * width + 1;
							while (pos < span) 
							{
								int v = byteSrc[idx] & 0xff;
								if (v > runs[count-1].start) 
								{
									runs[count].end = pos;
									runs[count].step = 0;
									runs[count++].start = v;
								}
								else 
								{
									while (v < runs[count-1].start)
									{
										count--;
										if (runs[count].step == 0 && pos - runs[count].end < minRun) 
										{
											if (count != 0 && v <= runs[count-1].start)
											{
												continue;
											}
											runs[count++].start = v;
											break;
										}
										for (int r = 0; r < count; r++) 
										{
											// Destination for position s is pixel (s, y+s).
											for (int s = runs[r].end, dst = (y + s) * width + s; s < runs[r+1].end; s++, dst += width + 1) 
											{
												byteDst[dst] = (byte) runs[r].start;
											}
										}
										for (int s = runs[count].end, dst = (y + s) * width + s; s < pos; s++, dst += width + 1) 
										{
											byteDst[dst] = (byte) runs[count].start;
										}
										runs[0].end = pos;
										runs[0].step = 1;
										runs[0].start = v;
										count = 1;
										break;
									}
								}
								pos++;
								idx += width + 1;
							}
							if (pos - runs[0].end < minRun) 
							{
								for (int s = runs[0].end, dst = (y + s) * width + s; s < pos; s++, dst += width + 1) 
								{
									byteDst[dst] = (byte) runs[0].start;
								}
							}
							else 
							{
								while (count != 0) 
								{
									if (pos - runs[count-1].end >= minRun) 
									{
										for (int r = 0; r < count-1; r++) 
										{
											for (int s = runs[r].end, dst = (y + s) * width + s; s < runs[r+1].end; s++, dst += width + 1) 
											{
												byteDst[dst] = (byte) runs[r].start;
											}
										}
										for (int s = runs[count-1].end, dst = (y + s) * width + s; s < pos; s++, dst += width + 1) 
										{
											byteDst[dst] = (byte) runs[count-1].start;
										}
										break;
									}
									count--;
								}
							}
						}
						y--;
						line++;
						span++;
						srcIndex -= width;
					}
					// diagonals starting on the top row
					int x = 0;
					while (x < width) 
					{
						if (startRow <= line && line < endRow) 
						{
							int length = (width - x < maxSpan) ? width - x : maxSpan;
							int count = 1;
							// In this layout sample (x, 0) sits at index x.
							runs[0].start = byteSrc[x] & 0xff;
							runs[0].end = 0;
							runs[0].step = 0;
							int pos = 1;
							int idx = width + x + 1;
							while (pos < length) 
							{
								int v = byteSrc[idx] & 0xff;
								if (v > runs[count-1].start) 
								{
									runs[count].end = pos;
									runs[count].step = 0;
									runs[count++].start = v;
								}
								else 
								{
									while (v < runs[count-1].start)
									{
										count--;
										if (runs[count].step == 0 && pos - runs[count].end < minRun) 
										{
											if (count != 0 && v <= runs[count-1].start)
											{
												continue;
											}
											runs[count++].start = v;
											break;
										}
										for (int r = 0; r < count; r++) 
										{
											// Destination for position s is pixel (x+s, s).
											for (int s = runs[r].end, dst = s * width + x + s; s < runs[r+1].end; s++, dst += width + 1) 
											{
												byteDst[dst] = (byte) runs[r].start;
											}
										}
										for (int s = runs[count].end, dst = s * width + x + s; s < pos; s++, dst += width + 1) 
										{
											byteDst[dst] = (byte) runs[count].start;
										}
										runs[0].end = pos;
										runs[0].step = 1;
										runs[0].start = v;
										count = 1;
										break;
									}
								}
								pos++;
								idx += width + 1;
							}
							if (pos - runs[0].end < minRun) 
							{
								for (int s = runs[0].end, dst = s * width + x + s; s < pos; s++, dst += width + 1) 
								{
									byteDst[dst] = (byte) runs[0].start;
								}
							}
							else 
							{
								while (count != 0) 
								{
									if (pos - runs[count-1].end >= minRun) 
									{
										for (int r = 0; r < count-1; r++) 
										{
											for (int s = runs[r].end, dst = s * width + x + s; s < runs[r+1].end; s++, dst += width + 1) 
											{
												byteDst[dst] = (byte) runs[r].start;
											}
										}
										for (int s = runs[count-1].end, dst = s * width + x + s; s < pos; s++, dst += width + 1) 
										{
											byteDst[dst] = (byte) runs[count-1].start;
										}
										break;
									}
									count--;
								}
							}
						}
						x++;
						line++;
					}
					break;
				}
	    		
				// Same walk as the byte gray case; masking with 0xffff makes 16-bit samples
				// compare unsigned, and the stack may hold up to 65536 runs.
				case BufferedImage.TYPE_USHORT_GRAY:
				{
					// diagonals starting on the left column, from the bottom up
					int y = height - 1;
					int span = 1;
					int line = 0;
					int srcIndex = y * width;
					while (y >= 0) 
					{
						if (startRow <= line && line < endRow) 
						{
							if (span > maxSpan) 
							{
								span = maxSpan;
							}
							int count = 1;
							// Without the mask, samples above 32767 would read as negative and
							// break the ordering of runs.
							runs[0].start = shortSrc[srcIndex] & 0xffff;
							runs[0].end = 0;
							runs[0].step = 0;
							int pos = 1;
							int idx = (y + 1) * width + 1;
							while (pos < span) 
							{
								int v = shortSrc[idx] & 0xffff;
								if (v > runs[count-1].start) 
								{
									runs[count].end = pos;
									runs[count].step = 0;
									runs[count++].start = v;
								}
								else 
								{
									while (v < runs[count-1].start)
									{
										count--;
										if (runs[count].step == 0 && pos - runs[count].end < minRun) 
										{
											if (count != 0 && v <= runs[count-1].start)
											{
												continue;
											}
											runs[count++].start = v;
											break;
										}
										for (int r = 0; r < count; r++) 
										{
											for (int s = runs[r].end, dst = (y + s) * width + s; s < runs[r+1].end; s++, dst += width + 1) 
											{
												// The short cast keeps the low 16 bits, restoring
												// the unsigned value that was read.
												shortDst[dst] = (short) runs[r].start;
											}
										}
										for (int s = runs[count].end, dst = (y + s) * width + s; s < pos; s++, dst += width + 1) 
										{
											shortDst[dst] = (short) runs[count].start;
										}
										runs[0].end = pos;
										runs[0].step = 1;
										runs[0].start = v;
										count = 1;
										break;
									}
								}
								pos++;
								idx += width + 1;
							}
							if (pos - runs[0].end < minRun) 
							{
								for (int s = runs[0].end, dst = (y + s) * width + s; s < pos; s++, dst += width + 1) 
								{
									shortDst[dst] = (short) runs[0].start;
								}
							}
							else 
							{
								while (count != 0) 
								{
									if (pos - runs[count-1].end >= minRun) 
									{
										for (int r = 0; r < count-1; r++) 
										{
											for (int s = runs[r].end, dst = (y + s) * width + s; s < runs[r+1].end; s++, dst += width + 1) 
											{
												shortDst[dst] = (short) runs[r].start;
											}
										}
										for (int s = runs[count-1].end, dst = (y + s) * width + s; s < pos; s++, dst += width + 1) 
										{
											shortDst[dst] = (short) runs[count-1].start;
										}
										break;
									}
									count--;
								}
							}
						}
						y--;
						line++;
						span++;
						srcIndex -= width;
					}
					// diagonals starting on the top row
					int x = 0;
					while (x < width) 
					{
						if (startRow <= line && line < endRow) 
						{
							int length = (width - x < maxSpan) ? width - x : maxSpan;
							int count = 1;
							runs[0].start = shortSrc[x] & 0xffff;
							runs[0].end = 0;
							runs[0].step = 0;
							int pos = 1;
							int idx = width + x + 1;
							while (pos < length) 
							{
								int v = shortSrc[idx] & 0xffff;
								if (v > runs[count-1].start) 
								{
									runs[count].end = pos;
									runs[count].step = 0;
									runs[count++].start = v;
								}
								else 
								{
									while (v < runs[count-1].start)
									{
										count--;
										if (runs[count].step == 0 && pos - runs[count].end < minRun) 
										{
											if (count != 0 && v <= runs[count-1].start)
											{
												continue;
											}
											runs[count++].start = v;
											break;
										}
										for (int r = 0; r < count; r++) 
										{
											for (int s = runs[r].end, dst = s * width + x + s; s < runs[r+1].end; s++, dst += width + 1) 
											{
												shortDst[dst] = (short) runs[r].start;
											}
										}
										for (int s = runs[count].end, dst = s * width + x + s; s < pos; s++, dst += width + 1) 
										{
											shortDst[dst] = (short) runs[count].start;
										}
										runs[0].end = pos;
										runs[0].step = 1;
										runs[0].start = v;
										count = 1;
										break;
									}
								}
								pos++;
								idx += width + 1;
							}
							if (pos - runs[0].end < minRun) 
							{
								for (int s = runs[0].end, dst = s * width + x + s; s < pos; s++, dst += width + 1) 
								{
									shortDst[dst] = (short) runs[0].start;
								}
							}
							else 
							{
								while (count != 0) 
								{
									if (pos - runs[count-1].end >= minRun) 
									{
										for (int r = 0; r < count-1; r++) 
										{
											for (int s = runs[r].end, dst = s * width + x + s; s < runs[r+1].end; s++, dst += width + 1) 
											{
												shortDst[dst] = (short) runs[r].start;
											}
										}
										for (int s = runs[count-1].end, dst = s * width + x + s; s < pos; s++, dst += width + 1) 
										{
											shortDst[dst] = (short) runs[count-1].start;
										}
										break;
									}
									count--;
								}
							}
						}
						x++;
						line++;
					}
					break;
				}

				// Packed samples have no per-pixel index, so every read and write goes through the
				// raster with explicit coordinates on band 0.
				case BufferedImage.TYPE_BYTE_BINARY:
				{
					// diagonals starting on the left column, from the bottom up
					int y = height - 1;
					int span = 1;
					int line = 0;
					while (y >= 0) 
					{
						if (startRow <= line && line < endRow) 
						{
							if (span > maxSpan) 
							{
								span = maxSpan;
							}
							int count = 1;
							// col is the x of the current position; its row is y + col.
							int col = 1;
							runs[0].start = srcRaster.getSample(0, y, 0);
							runs[0].end = 0;
							runs[0].step = 0;
							int pos = 1;
							while (pos < span) 
							{
								int v = srcRaster.getSample(col, y + col, 0);
								if (v > runs[count-1].start) 
								{
									runs[count].end = pos;
									runs[count].step = 0;
									runs[count++].start = v;
								}
								else 
								{
									while (v < runs[count-1].start)
									{
										count--;
										if (runs[count].step == 0 && pos - runs[count].end < minRun) 
										{
											if (count != 0 && v <= runs[count-1].start)
											{
												continue;
											}
											runs[count++].start = v;
											break;
										}
										for (int r = 0; r < count; r++) 
										{
											for (int s = runs[r].end; s < runs[r+1].end; s++) 
											{
												// Position s on this diagonal is pixel (s, y+s).
												dstRaster.setSample(s, y + s, 0, runs[r].start);
											}
										}
										for (int s = runs[count].end; s < pos; s++) 
										{
											dstRaster.setSample(s, y + s, 0, runs[count].start);
										}
										runs[0].end = pos;
										runs[0].step = 1;
										runs[0].start = v;
										count = 1;
										break;
									}
								}
								pos++;
								col++;
							}
							if (pos - runs[0].end < minRun) 
							{
								for (int s = runs[0].end; s < pos; s++) 
								{
									dstRaster.setSample(s, y + s, 0, runs[0].start);
								}
							}
							else 
							{
								while (count != 0) 
								{
									if (pos - runs[count-1].end >= minRun) 
									{
										for (int r = 0; r < count-1; r++) 
										{
											for (int s = runs[r].end; s < runs[r+1].end; s++) 
											{
												dstRaster.setSample(s, y + s, 0, runs[r].start);
											}
										}
										for (int s = runs[count-1].end; s < pos; s++) 
										{
											dstRaster.setSample(s, y + s, 0, runs[count-1].start);
										}
										break;
									}
									count--;
								}
							}
						}
						y--;
						line++;
						span++;
					}
					// diagonals starting on the top row
					int x = 0;
					while (x < width) 
					{
						if (startRow <= line && line < endRow) 
						{
							int length = (width - x < maxSpan) ? width - x : maxSpan;
							int count = 1;
							// row is the y of the current position; its x is x + row.
							int row = 1;
							runs[0].start = srcRaster.getSample(x, 0, 0);
							runs[0].end = 0;
							runs[0].step = 0;
							int pos = 1;
							while (pos < length) 
							{
								int v = srcRaster.getSample(x + row, row, 0);
								if (v > runs[count-1].start) 
								{
									runs[count].end = pos;
									runs[count].step = 0;
									runs[count++].start = v;
								}
								else 
								{
									while (v < runs[count-1].start)
									{
										count--;
										if (runs[count].step == 0 && pos - runs[count].end < minRun) 
										{
											if (count != 0 && v <= runs[count-1].start)
											{
												continue;
											}
											runs[count++].start = v;
											break;
										}
										for (int r = 0; r < count; r++) 
										{
											for (int s = runs[r].end; s < runs[r+1].end; s++) 
											{
												// Position s on this diagonal is pixel (x+s, s).
												dstRaster.setSample(x + s, s, 0, runs[r].start);
											}
										}
										for (int s = runs[count].end; s < pos; s++) 
										{
											dstRaster.setSample(x + s, s, 0, runs[count].start);
										}
										runs[0].end = pos;
										runs[0].step = 1;
										runs[0].start = v;
										count = 1;
										break;
									}
								}
								pos++;
								row++;
							}
							if (pos - runs[0].end < minRun) 
							{
								for (int s = runs[0].end; s < pos; s++) 
								{
									dstRaster.setSample(x + s, s, 0, runs[0].start);
								}
							}
							else 
							{
								while (count != 0) 
								{
									if (pos - runs[count-1].end >= minRun) 
									{
										for (int r = 0; r < count-1; r++) 
										{
											for (int s = runs[r].end; s < runs[r+1].end; s++) 
											{
												dstRaster.setSample(x + s, s, 0, runs[r].start);
											}
										}
										for (int s = runs[count-1].end; s < pos; s++) 
										{
											dstRaster.setSample(x + s, s, 0, runs[count-1].start);
										}
										break;
									}
									count--;
								}
							}
						}
						x++;
						line++;
					}
					break;
				}
	    			
				// Reached when imageType matches no case, e.g. if the worker is woken before any
				// configure, leaving it 0; nothing in run catches the exception, so it ends the
				// thread.
				default:
					throw new IllegalArgumentException("Image type not supported.");
			}
		}
	}  	
				
}
