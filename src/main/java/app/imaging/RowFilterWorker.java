package app.imaging;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

// Worker thread for processing image rows.
//
// Supported image types:
// - 3-byte BGR / 4-byte ABGR: byte data, every band is processed
// - Byte grayscale: byte data
// - Ushort grayscale: short data
// - Byte binary: samples read and written through the rasters

final class RowFilterWorker extends Thread
{
	// Access
	private RowMorphFilter pool;

	// Source and destination raster data
	private WritableRaster srcRaster = null;
	private WritableRaster dstRaster = null;
	private int bandCount = 0;

	// Source and destination image data
	private short[] srcShorts = null;
	private short[] dstShorts = null;
	private byte[] srcBytes = null;
	private byte[] dstBytes = null;

	// Parameters
	private int window = 0;
	private int startRow,endRow;
	private int imageType;
	private int width;

	// Stack
	private RunEntry2[] stack = null;

	// Sync vars
	public Object lock = new Object();
	private boolean running = false;

	// Constructor
	public RowFilterWorker(RowMorphFilter pool) { this.pool = pool; }

	// Prepara worker parameters and data. Must be called before the <RUN> signal to operate.
	public final void configure(BufferedImage src,BufferedImage dst,int win,int sRow,int eRow)
	{
		// Set parameters
		window = win;
		// Rows processed are sRow up to but not including eRow.
		startRow = sRow;
		endRow = eRow;
		imageType = src.getType();
		width = src.getWidth();

		// Set data and prepare stack
		srcBytes = dstBytes = null;
		srcShorts = dstShorts = null;
		srcRaster = dstRaster = null;
		switch(src.getType())
		{
			// Byte data
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
			case BufferedImage.TYPE_BYTE_GRAY:
				srcBytes = ((DataBufferByte) src.getRaster().getDataBuffer()).getData();
				dstBytes = ((DataBufferByte) dst.getRaster().getDataBuffer()).getData();
				// Only the interleaved byte branch uses this. It is the step between one pixel's
				// sample and the next pixel's sample of the same band.
				bandCount = src.getRaster().getNumBands();

				// The stack never holds more runs than there are distinct sample values, because a
				// run is pushed only below a strictly higher top. 256 covers any 8-bit sample. An
				// array of the right length is kept between calls.
				if(stack == null || stack.length != 256) { stack = null; stack = new RunEntry2[256]; }
				break;

			case BufferedImage.TYPE_USHORT_GRAY:
				srcShorts = ((DataBufferUShort) src.getRaster().getDataBuffer()).getData();
				dstShorts = ((DataBufferUShort) dst.getRaster().getDataBuffer()).getData();

				// Same bound for 16-bit samples: at most 65536 runs.
				if(stack == null || stack.length != 65536) { stack = null; stack = new RunEntry2[65536]; }
				break;

			// Binary
			case BufferedImage.TYPE_BYTE_BINARY:
				srcRaster = src.getRaster();
				dstRaster = dst.getRaster();

				// One run per possible sample value: 2, 4 or 16 for 1, 2 or 4 bits per pixel.
				int binaryLevels = 1 << srcRaster.getSampleModel().getSampleSize(0);
				if(stack == null || stack.length != binaryLevels) { stack = null; stack = new RunEntry2[binaryLevels]; }
				break;

			default:
				throw new IllegalArgumentException("Unsupported image type.");
		}

		// Init stack's run objects
		if(stack[0] == null)
		{
			// A new array is all null, and a reused one was filled completely, so checking the
			// first slot is enough.
			for(int t=0;t < stack.length;t++)
			{
				stack[t] = new RunEntry2();
			}
		}
		synchronized(lock) { running = true; }
	}

	// Main Loop
	@Override public final void run()
	{
		// Each row is scanned once, left to right, with a stack of runs (start column, value).
		// Values strictly decrease from bottom to top, and starts increase, so each run ends where
		// the next begins. A higher sample raises any unmarked run that began fewer than window
		// columns earlier. Otherwise all columns before the current one are written out and a new
		// marked run starts. A window of 1 or less copies each row unchanged.
		int rowOffset,ptrIdx,val,d,stackTop,t,ptr,ptr2;

		while(true)
		{
			// wait for something to do...
			synchronized(lock)
			{
				// Reporting done and starting to wait both happen while holding lock, so a
				// notify sent under lock cannot fall between them and be lost. The first pass
				// only signals readiness; no rows are processed before the first wake-up. Only
				// configure sets running, so a spurious wake-up or an interrupt keeps waiting.
				pool.onWorkerDone(); 
				while(!running)
				{
					try { lock.wait(); }
					catch (InterruptedException e) { e.printStackTrace(); }
				}
				running = false;
			}

			// Run processing routine based on image type.
			switch(imageType)
			{
				case BufferedImage.TYPE_3BYTE_BGR:
				case BufferedImage.TYPE_4BYTE_ABGR:
				{
					// Do delta for 0-255 byte images with one or more bands
					for(int r=startRow,offset=width*bandCount;r < endRow;r++)
					{
						// Do for all bands if >1 (RGB)
						for(int b=0;b < bandCount;b++)
						{
							// Set pointers
							rowOffset = r*offset+b; ptrIdx = rowOffset;
							// Set first
							stackTop = 1; val = srcBytes[ptrIdx]&0xFF;
							// Each row and band starts with one unmarked run holding its first
							// sample at column 0. Example: width 100, 3 bands, row 2, band 1
							// starts at index 601, and column 5 is at 616.
							stack[0].value = val; stack[0].start = 0; stack[0].mark = 0;

							// Start loop
							ptrIdx += bandCount; t=1;
							for(;t < width;t++)
							{
								// Set next value
								if((val = srcBytes[ptrIdx]&0xFF) >= stack[stackTop-1].value)
								{
									// val greater or equal
									d = val;
									// An equal sample skips this loop and just extends the top
									// run.
									while(d > stack[stackTop-1].value)
									{
										// Compare
										stackTop--;
										// Only an unmarked run that began fewer than window
										// columns before t is raised. A marked run or an older one
										// stops the raising.
										if(stack[stackTop].mark == 0 && t-stack[stackTop].start < window)
										{
											// Window not passed: keep dropping lower or equal values
											if(stackTop != 0 && stack[stackTop-1].value <= d) continue;

											// Popped run takes the new value
											stack[stackTop++].value = d;
											// The raised run keeps its start. Runs dropped above
											// it vanish, and their columns fall inside its span.
											break;
										}

										// Regression. Clean stack
										for(int s=0;s < stackTop;s++)
										{
											// Runs below the stopping run keep their own values up
											// to the next run's start.
											ptr2 = stack[s].start; ptr = ptr2*bandCount;
											for(;ptr2 < stack[s+1].start;ptr2++)
											{
												dstBytes[ptr+rowOffset] = (byte)stack[s].value;
												ptr+=bandCount;
											}
										}
										// Clear last
										ptr2 = stack[stackTop].start; ptr = ptr2*bandCount;
										// The stopping run covers its own columns and those of any
										// lower runs dropped above it, up to t, all at its value.
										for(;ptr2 < t;ptr2++) 
										{
											dstBytes[ptr+rowOffset] = (byte)stack[stackTop].value;
											ptr+=bandCount;
										}

										// Columns before t are now final in dst. The new base run
										// is marked, so a higher value flushes it instead of
										// raising it.
										stack[0].start = t;
										stack[0].mark = 1; 
										stack[0].value = d;
										stackTop = 1;
										break;
									}
								}
								else
								{
									// val lower
									stack[stackTop].start = t;
									// Pushed only when strictly below the top, which keeps values
									// strictly decreasing upward.
									stack[stackTop].mark = 0; 
									stack[stackTop++].value = val;
								}

								// Update pointer
								ptrIdx += bandCount;
							}

							// Clear stack, if window passed on last value.
							if(t-stack[0].start >= window)
							{
								// Look for the newest run whose window passed
								for(;stackTop != 0;stackTop--)
								{
									// Starts grow upward, so the first match from the top is the
									// newest run at least window long. The bottom run always
									// matches here, so this loop always breaks. Columns from that
									// run to the row end take its value.
									if(t-stack[stackTop-1].start >= window)
									{
										// Clear stack
										for(int s=0;s < stackTop-1;s++)
										{
											ptr2 = stack[s].start; ptr = ptr2*bandCount;
											for(;ptr2 < stack[s+1].start;ptr2++)
											{
												dstBytes[ptr+rowOffset] = (byte)stack[s].value;
												ptr+=bandCount;
											}
										}

										// Clear last
										ptr2 = stack[stackTop-1].start; ptr = ptr2*bandCount;
										for(;ptr2 < t;ptr2++) 
										{
											dstBytes[ptr+rowOffset] = (byte)stack[stackTop-1].value;
											ptr+=bandCount;
										}
										break;
									}
								}
							}
							else
							{
								// Clear stack
								ptr2 = stack[0].start; ptr = ptr2*bandCount;
								// The base run is younger than window, so every run above it is
								// too. The whole tail takes the base value, the highest on the
								// stack.
								for(;ptr2 < t;ptr2++)
								{
									dstBytes[ptr+rowOffset] = (byte)stack[0].value;
									ptr+=bandCount;
								}
							}
						}
					}
				} break;

				case BufferedImage.TYPE_BYTE_GRAY:
				{
					// Do delta for single band 0-255 grayscale images.
					// The source pointer runs on from one row to the next.
					ptrIdx = startRow*width;
					// Each row reads exactly width samples, so ptrIdx equals offset at every row
					// start. offset indexes dst.
					for(int r=startRow,offset=ptrIdx;r < endRow;r++,offset+=width)
					{
						// Set first
						stackTop = 1; val = srcBytes[ptrIdx++]&0xFF;
						stack[0].value = val; stack[0].start = 0; stack[0].mark = 0;

						// Start loop
						t=1;
						for(;t < width;t++)
						{
							// Set next value
							if((val = srcBytes[ptrIdx]&0xFF) >= stack[stackTop-1].value)
							{
								// Greater or equal
								d = val;
								while(d > stack[stackTop-1].value)
								{
									// Compare
									stackTop--;

									// Same rules as the interleaved byte branch, with one sample
									// per column.
									if(stack[stackTop].mark == 0 && t-stack[stackTop].start < window)
									{
										// Window not passed: keep dropping lower or equal values
										if(stackTop != 0 && d >= stack[stackTop-1].value) continue;

										// Popped run takes the new value
										stack[stackTop++].value = d;
										break;
									}

									// Window passed on value.
									for(int s=0;s < stackTop;s++)
									{
										for(ptr=stack[s].start;ptr < stack[s+1].start;ptr++)
											dstBytes[ptr+offset] = (byte)stack[s].value;
									}
									// Clear last
									for(ptr=stack[stackTop].start;ptr < t;ptr++) 
										dstBytes[ptr+offset] = (byte)stack[stackTop].value;
									stack[0].start = t;
									stack[0].mark = 1; 
									stack[0].value = d;
									stackTop = 1;
									break;
								}
							}
							else
							{
								// Lower
								stack[stackTop].start = t;
								stack[stackTop].mark = 0; 
								stack[stackTop++].value = val;
							}

							// Update pointer
							ptrIdx++;
						}

						// Clear stack, if window passed on last value.
						if(t-stack[0].start >= window)
						{
							// Look for the newest run whose window passed
							for(;stackTop != 0;stackTop--)
							{
								if(t-stack[stackTop-1].start >= window)
								{
									// Window passed on last value, clear stack.
									for(int s=0;s < stackTop-1;s++)
									{
										for(ptr=stack[s].start;ptr < stack[s+1].start;ptr++)
											dstBytes[ptr+offset] = (byte)stack[s].value;
									}

									// Clear last
									for(ptr=stack[stackTop-1].start;ptr < t;ptr++) 
										dstBytes[ptr+offset] = (byte)stack[stackTop-1].value;
									break;
								}
							}
						}
						else
						{
							// Clear stack
							for(ptr=stack[0].start;ptr < t;ptr++)
								dstBytes[ptr+offset] = (byte)stack[0].value;
						}
					}
				} break;

				case BufferedImage.TYPE_USHORT_GRAY:
				{
					// Do delta for 0-65535 grayscale images.
					// The source pointer runs on from one row to the next.
					ptrIdx = startRow*width;
					// Same layout as the byte grayscale branch, one short per column.
					for(int r=startRow,offset=ptrIdx;r < endRow;r++,offset+=width)
					{
						// Set first
						stackTop = 1; val = srcShorts[ptrIdx++]&0xFFFF;
						stack[0].value = val; stack[0].start = 0; stack[0].mark = 0;

						// Start loop
						t=1;
						for(;t < width;t++)
						{
							// Set next value
							if((val = srcShorts[ptrIdx]&0xFFFF) >= stack[stackTop-1].value)
							{
								// Greater or equal
								d = val;
								while(d > stack[stackTop-1].value)
								{
									// Compare
									stackTop--;

									if(stack[stackTop].mark == 0 && t-stack[stackTop].start < window)
									{
										// Window not passed: keep dropping lower or equal values
										if(stackTop != 0 && d >= stack[stackTop-1].value) continue;

										// Popped run takes the new value
										stack[stackTop++].value = d;
										break;
									}

									// Window passed on value.
									for(int s=0;s < stackTop;s++)
									{
										for(ptr=stack[s].start;ptr < stack[s+1].start;ptr++)
											dstShorts[ptr+offset] = (short)stack[s].value;
									}

									// Clear last
									for(ptr=stack[stackTop].start;ptr < t;ptr++) 
										dstShorts[ptr+offset] = (short)stack[stackTop].value;
									stack[0].start = t;
									stack[0].mark = 1; 
									stack[0].value = d;
									stackTop = 1;
									break;
								}
							}
							else
							{
								// Lower
								stack[stackTop].start = t;
								stack[stackTop].mark = 0; 
								stack[stackTop++].value = val;
							}

							// Update pointer
							ptrIdx++;
						}

						// Clear stack, if window passed on last value.
						if(t-stack[0].start >= window)
						{
							// Look for the newest run whose window passed
							for(;stackTop != 0;stackTop--)
							{
								if(t-stack[stackTop-1].start >= window)
								{
									// Window passed on last value, clear stack.
									for(int s=0;s < stackTop-1;s++)
									{
										for(ptr=stack[s].start;ptr < stack[s+1].start;ptr++)
											dstShorts[ptr+offset] = (short)stack[s].value;
									}

									// Clear last
									for(ptr=stack[stackTop-1].start;ptr < t;ptr++) 
										dstShorts[ptr+offset] = (short)stack[stackTop-1].value;
									break;
								}
							}
						}
						else
						{
							// Clear stack
							for(ptr=stack[0].start;ptr < t;ptr++)
								dstShorts[ptr+offset] = (short)stack[0].value;
						}
					}
				} break;

				// Samples go through the rasters one at a time on band 0, so the raster handles
				// the packed bit layout.
				case BufferedImage.TYPE_BYTE_BINARY:
				{
					// Do delta for binary images
					for(int r=startRow;r < endRow;r++)
					{
						// Set pointers
						ptrIdx = 0;
						// Set first
						stackTop = 1; val = srcRaster.getSample(ptrIdx++,r,0);
						// Here ptrIdx is the column, restarting at 0 on each row.
						stack[0].value = val; stack[0].start = 0; stack[0].mark = 0;

						// Start loop
						t=1;
						for(;t < width;t++)
						{
							// Set next value
							if((val = srcRaster.getSample(ptrIdx,r,0)) >= stack[stackTop-1].value)
							{
								// Greater or equal
								d = val;
								while(d > stack[stackTop-1].value)
								{
									// Compare
									stackTop--;

									if(stack[stackTop].mark == 0 && t-stack[stackTop].start < window)
									{
										// Window not passed: keep dropping lower or equal values
										if(stackTop != 0 && d >= stack[stackTop-1].value) continue;

										// Popped run takes the new value
										stack[stackTop++].value = d;
										break;
									}

									// Window passed on value.
									for(int s=0;s < stackTop;s++)
									{
										for(ptr=stack[s].start;ptr < stack[s+1].start;ptr++)
											dstRaster.setSample(ptr,r,0,stack[s].value);
									}

									// Clear last
									for(ptr=stack[stackTop].start;ptr < t;ptr++) 
										dstRaster.setSample(ptr,r,0,stack[stackTop].value);
									stack[0].start = t;
									stack[0].mark = 1; 
									stack[0].value = d;
									stackTop = 1;
									break;
								}
							}
							else
							{
								// Lower
								stack[stackTop].start = t;
								stack[stackTop].mark = 0; 
								stack[stackTop++].value = val;
							}

							// Update pointer
							ptrIdx++;
						}

						// Clear stack, if window passed on last value.
						if(t-stack[0].start >= window)
						{
							// Look for the newest run whose window passed
							for(;stackTop != 0;stackTop--)
							{
								if(t-stack[stackTop-1].start >= window)
								{
									// Window passed on last value, clear stack.
									for(int s=0;s < stackTop-1;s++)
									{
										for(ptr=stack[s].start;ptr < stack[s+1].start;ptr++)
											dstRaster.setSample(ptr,r,0,stack[s].value);
									}

									// Clear last
									for(ptr=stack[stackTop-1].start;ptr < t;ptr++) 
										dstRaster.setSample(ptr,r,0,stack[stackTop-1].value);
									break;
								}
							}
						}
						else
						{
							// Clear stack
							for(ptr=stack[0].start;ptr < t;ptr++)
								dstRaster.setSample(ptr,r,0,stack[0].value);
						}
					}
				} break;

				default: throw new IllegalArgumentException("Image type not supported.");
			}
		}

	}
}
