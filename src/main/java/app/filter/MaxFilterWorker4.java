package app.filter;

import app.math.shape.NeighborOffset;

/**
 * @class MaxFilterWorker4
 * 
 * Worker thread applying a maximum filter over a range of rows, for int, byte, short,
 * float and double data. Pixels whose neighbourhood lies fully inside the image are
 * processed without bounds checks.
 * 
 */
final class MaxFilterWorker4 extends Thread
{
	// Row range to be processed
	private int yStart, yEnd;
	
	// Lock Object used for synchronizing entry into this thread
	public Object lock = new Object();
	
	// Control the handling of input line, which is passed to another object, inside this class.
	private boolean busy = false;
	
	/**
	 * Pool that supplies the image geometry, kernel and arrays for each pass, and is told when
	 * this worker is idle.
	 */
	private MorphWorkerPool source;
	
	public MaxFilterWorker4(MorphWorkerPool src)
	{
		this.source = src;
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
	}
	
	final public void run()
	{	
		// Runs forever (while waiting to be asked for actual work)
		while (true)
		{
			// Waiting to do some work
			synchronized (lock)
			{
				// workerDone runs under lock, and notify on lock needs the same monitor, so the
				// wake-up cannot arrive before wait() releases it.
				try
				{
					// Tell the pool this worker is idle
					this.source.workerDone();
					
					// Wait until notified
					lock.wait();
				} catch (InterruptedException e) {
					// An interrupt is only printed. The loop goes on to read the pool fields and
					// filter the current range.
					e.printStackTrace();
				}
			}
			
			// Get some info about the data
			final int dtype = this.source.dataType;
			final int w = this.source.width;
			final int h = this.source.height;
			final int s = this.source.step;
			final int spp = this.source.pixelCount;
			final int  numBands = this.source.bands;
			
			// Get some info about the kernel
			final int mx = this.source.kernelShift;
			final int my = this.source.kernelOffset;
			final int mz = this.source.position;
			// Example: w=100, mx=3 gives xlim=97, so columns 0-2 and 97-99 take the checked path.
			final int xlim = this.source.width - this.source.kernelShift;
			final int ylim = this.source.height - this.source.kernelOffset;
			final int zlim = this.source.step - this.source.position;
			
			// Only the backward kernel part is used. Every pixel scans its whole neighbourhood
			// rather than updating incrementally.
			final NeighborOffset[] K = this.source.kernelBackward;
			// Handle depending on data type
			switch (dtype)
			{
				// Each case casts the pool's single source and destination arrays to its element
				// type. If they don't match dataType, a ClassCastException ends the thread.
				case Operations.BYTE:
				{	
					// Fix pointers to source pixels
					final byte[] src = (byte[])(this.source.source);
					
					// Fix pointers to target pixels
					final byte[] dst = (byte[])(this.source.destination);
					
					// Work slice by slice (3D) for the image
					for (int z=0; z<s; z++)
					{
						final int zspp = z*spp; 
						
						// Pixels are band-interleaved: index = pixel index * numBands + band.
						// Example: spp=1000, w=40, numBands=3, z=1, yStart=5 gives
						// k=(1000+200)*3=3600.
						int k = (zspp + yStart*w)*numBands;
						for (int y=yStart; y<yEnd; ++y)
						{
							for (int x=0; x<w; x++)
							{
								// If we are on the borders
								if (x<mx || xlim<=x || y<my || ylim<=y || z<mz || zlim<=z)
								{
									// k advances once per band, so after the last x of a row it
									// already points at the start of the next row.
									for (int e=0; e<numBands; e++, k++)
									{	
										// Iterate the local neighbourhood
										int max = src[k] & 0xff;
										// max starts from the pixel itself, so the result is never
										// below the input, even if the kernel omits the center.
										for (int n=0; n<K.length; n++)
										{
											final NeighborOffset npos = K[n];
											
											// Skip neighbours outside the image
											if (0 <= x + npos.x && x + npos.x < w && 0 <= y + npos.y && y + npos.y < h && 0 <= z + npos.z && z + npos.z < s)
											{
												// Neighbours outside any of the x, y or z bounds are
												// skipped rather than padded, so the border maximum
												// comes from in-image values only.
												final int v = src[k + npos.index] & 0xff;
												
												if (max < v) max = v;
											}
										}
										dst[k] = (byte)max;
									}
								}
								else // we are in the middle region that needs no check.
								{
									for (int e=0; e<numBands; e++, k++)
									{	
										// Iterate the local neighbourhood
										int max = src[k] & 0xff;
										for (int n=0; n<K.length; n++)
										{
											final NeighborOffset npos = K[n];
							
											// Bounds are not tested here. This relies on mx, my
											// and mz covering the kernel's reach on each axis.
											final int v = src[k + npos.index] & 0xff;
											
											if (max < v) max = v;
										}
										dst[k] = (byte)max;
									}
								}
							}
						}
					}
				}
				break;
				case Operations.SHORT:
				{	
					// Fix pointers to source pixels
					final short[] src = (short[])(this.source.source);
					
					// Fix pointers to target pixels
					final short[] dst = (short[])(this.source.destination);
					
					// Work slice by slice (3D) for the image
					for (int z=0; z<s; z++)
					{
						final int zspp = z*spp; 
						
						int k = (zspp + yStart*w)*numBands;
						for (int y=yStart; y<yEnd; ++y)
						{
							for (int x=0; x<w; x++)
							{
								// If we are on the borders
								if (x<mx || xlim<=x || y<my || ylim<=y || z<mz || zlim<=z)
								{
									for (int e=0; e<numBands; e++, k++)
									{	
										// Iterate the local neighbourhood
										int max = src[k] & 0xffff;
										for (int n=0; n<K.length; n++)
										{
											final NeighborOffset npos = K[n];
	
											// Skip neighbours outside the image
											if (0 <= x + npos.x && x + npos.x < w && 0 <= y + npos.y && y + npos.y < h && 0 <= z + npos.z && z + npos.z < s)
											{
												// Shorts are masked with 0xffff, so they compare as
												// unsigned 0-65535. The cast back keeps the low 16
												// bits.
												final int v = src[k + npos.index] & 0xffff;
												
												if (max < v) max = v;
											}
										}
										dst[k] = (short)max;
									}
								}
								else // we are in the middle region that needs no check.
								{
									for (int e=0; e<numBands; e++, k++)
									{	
										// Iterate the local neighbourhood
										int max = src[k] & 0xffff;
										for (int n=0; n<K.length; n++)
										{
											final NeighborOffset npos = K[n];
							
											final int v = src[k + npos.index] & 0xffff;
											
											if (max < v) max = v;
										}
										dst[k] = (short)max;
									}
								}
							}
						}
					}
				}
				break;
				case Operations.FLOAT:
				{	
					// Fix pointers to source pixels
					final float[] src = (float[])(this.source.source);
					
					// Fix pointers to target pixels
					final float[] dst = (float[])(this.source.destination);
					
					// Work slice by slice (3D) for the image
					for (int z=0; z<s; z++)
					{
						final int zspp = z*spp; 
						
						int k = (zspp + yStart*w)*numBands;
						for (int y=yStart; y<yEnd; ++y)
						{
							for (int x=0; x<w; x++)
							{
								// If we are on the borders
								if (x<mx || xlim<=x || y<my || ylim<=y || z<mz || zlim<=z)
								{
									for (int e=0; e<numBands; e++, k++)
									{	
										// Iterate the local neighbourhood
										float max = src[k];
										for (int n=0; n<K.length; n++)
										{
											final NeighborOffset npos = K[n];
											
											// Skip neighbours outside the image
											if (0 <= x + npos.x && x + npos.x < w && 0 <= y + npos.y && y + npos.y < h && 0 <= z + npos.z && z + npos.z < s)
											{
												// A NaN neighbour never wins because comparisons
												// with NaN are false. A NaN center stays NaN because
												// max < v is then false for every v.
												final float v = src[k + npos.index];
												
												if (max < v) max = v;
											}
										}
										dst[k] = max;
									}
								}
								else // we are in the middle region that needs no check.
								{
									for (int e=0; e<numBands; e++, k++)
									{	
										// Iterate the local neighbourhood
										float max = src[k];
										for (int n=0; n<K.length; n++)
										{
											final NeighborOffset npos = K[n];
							
											final float v = src[k + npos.index];
											
											if (max < v) max = v;
										}
										dst[k] = max;
									}
								}
							}
						}
					}
				}
				break;
				case Operations.DOUBLE:
				{	
					// Fix pointers to source pixels
					final double[] src = (double[])(this.source.source);
					
					// Fix pointers to target pixels
					final double[] dst = (double[])(this.source.destination);
					
					// Work slice by slice (3D) for the image
					for (int z=0; z<s; z++)
					{
						final int zspp = z*spp; 
						
						int k = (zspp + yStart*w)*numBands;
						for (int y=yStart; y<yEnd; ++y)
						{
							for (int x=0; x<w; x++)
							{
								// If we are on the borders
								if (x<mx || xlim<=x || y<my || ylim<=y || z<mz || zlim<=z)
								{
									for (int e=0; e<numBands; e++, k++)
									{	
										// Iterate the local neighbourhood
										double max = src[k];
										for (int n=0; n<K.length; n++)
										{
											final NeighborOffset npos = K[n];
	
											// Skip neighbours outside the image
											if (0 <= x + npos.x && x + npos.x < w && 0 <= y + npos.y && y + npos.y < h && 0 <= z + npos.z && z + npos.z < s)
											{
												final double v = src[k + npos.index];
												
												if (max < v) max = v;
											}
										}
										dst[k] = max;
									}
								}
								else // we are in the middle region that needs no check.
								{
									for (int e=0; e<numBands; e++, k++)
									{	
										// Iterate the local neighbourhood
										double max = src[k];
										for (int n=0; n<K.length; n++)
										{
											final NeighborOffset npos = K[n];
							
											final double v = src[k + npos.index];
											
											if (max < v) max = v;
										}
										dst[k] = max;
									}
								}
							}				
						}		
					}
				}
				break;
				case Operations.INTEGER:
				{	
					// Fix pointers to source pixels
					final int[] src = (int[])(this.source.source);
					
					// Fix pointers to target pixels
					final int[] dst = (int[])(this.source.destination);
					
					// Work slice by slice (3D) for the image
					for (int z=0; z<s; z++)
					{
						final int zspp = z*spp; 
						
						int k = (zspp + yStart*w)*numBands;
						for (int y=yStart; y<yEnd; ++y)
						{
							for (int x=0; x<w; x++)
							{
								// If we are on the borders
								if (x<mx || xlim<=x || y<my || ylim<=y || z<mz || zlim<=z)
								{
									for (int e=0; e<numBands; e++, k++)
									{	
										// Iterate the local neighbourhood
										int max = src[k];
										for (int n=0; n<K.length; n++)
										{
											final NeighborOffset npos = K[n];
	
											// Skip neighbours outside the image
											if (0 <= x + npos.x && x + npos.x < w && 0 <= y + npos.y && y + npos.y < h && 0 <= z + npos.z && z + npos.z < s)
											{
												// Int data is compared signed, unlike the masked
												// byte and short cases.
												final int v = src[k + npos.index];
												
												if (max < v) max = v;
											}
										}
										dst[k] = max;
									}
								}
								else // we are in the middle region that needs no check.
								{
									for (int e=0; e<numBands; e++, k++)
									{	
										// Iterate the local neighbourhood
										int max = src[k];
										for (int n=0; n<K.length; n++)
										{
											final NeighborOffset npos = K[n];
							
											final int v = src[k + npos.index];
											
											if (max < v) max = v;
										}
										dst[k] = max;
									}
								}
							}				
						}		
					}
				}
				break;
				default:
					// This is uncaught in run(), so an unhandled code ends this worker thread.
					throw new IllegalArgumentException("Color type not yet supported.");
			}
		}	
	}
}
