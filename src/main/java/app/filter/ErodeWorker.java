package app.filter;

import app.math.shape.NeighborOffset;

/**
 * Worker class designed for use with the ParallelRankFilter
 * when performing an erosion operation with a structuring element
 * specified in the form of an array of spatial offsets.
 */
final class ErodeWorker extends Thread {
	
	/**
	 * Shared filter that holds the source and destination arrays, the image geometry and the
	 * kernel. Every field is reread from it after each wake-up, so each job may use different
	 * values.
	 */
	private ParallelRankFilter context;
	/**
	 * Rows to process in every plane, start inclusive and end exclusive. run reads them only after
	 * wait returns, so they must be set before the worker is woken for a job.
	 */
	private int rangeStart;
	private int rangeEnd;
	
	/**
	 * The context must hold this monitor to call notify on it, because Java requires the caller of
	 * notify to own the monitor.
	 */
	public Object lock = new Object();
	private boolean finished = false;
	
	/**
	 * ErodeWorker constructor.
	 * 
	 * @param context Instance of the ParallelRankFilter that
	 * instantiated this ErodeWorker.
	 */
	public ErodeWorker(ParallelRankFilter context) {
		super();
		this.context = context;
	}
	
	/**
	 * Specifies the range of rows to be processed by this
	 * worker thread.  <code>rangeStart</code> is the first
	 * row of the range and <code>rangeEnd</code> is the row
	 * just past the last one to be processed.
	 * 
	 * @param rangeStart First row of range
	 * @param rangeEnd End row (exclusive) of range
	 */
	public final void setRange(int rangeStart, int rangeEnd) {
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
	}
	
	@Override
	public final void run() {
		
		// The loop never exits on its own. The thread keeps waiting for jobs until an exception
		// ends it (see the default case).
		while (true) {
			// Wait for work; context will notify this 
			// thread's monitor when it is time to process
			synchronized (lock) {
				try {
					// Notify context that this thread is
					// waiting and ready for another range
					// of values to work on
					context.workerDone();
					// workerDone is called while lock is held, and only wait releases lock. So a
					// notify issued after the context sees this worker as ready cannot arrive
					// before the worker is waiting, and it cannot be lost.
					lock.wait();
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
			
			// Save copy of members from context
			// Image attributes
			final int mode = context.mode;
			// The values are copied into locals once per job so the inner loops do not reread
			// context fields.
			final int width = context.width;
			final int height = context.height;
			final int depth = context.depth;
			final int stride = context.stride;
			final int channels = context.channels;
			final int padX = context.padX;
			final int padY = context.padY;
			final int padZ = context.padZ;
			// These are the exclusive upper bounds of the fast-path region. Example: width 100 and
			// padX 2 put columns 2 through 97 on the fast path.
			final int nonpadX = context.width - context.padX;
			final int nonpadY = context.height - context.padY;
			final int nonpadZ = context.depth - context.padZ;
			// Each entry has a flat offset plus dx, dy and dz. The fast path uses only offset, so
			// it relies on every offset staying inside the array for pixels at least the pad
			// distance from each edge.
			final NeighborOffset[] kernelFull = context.kernelFull;
			
			// Local variable to store the smallest value
			// inspected so far
			int minInt;
			float minFloat;
			double minDouble;
			
			// Local variable to store a value to be examined
			// next
			int valInt;
			float valFloat;
			double valDouble;
			
			// Process values according to their data type
			switch (mode) {
			
			// Mode -2 is byte samples.
			case Operations.BYTE:
				
				// Each channel is eroded independently, from its own source array into its own
				// destination array.
				for (int k = 0; k < channels; k++) {
				
					byte[] dat = (byte[])context.srcArray[k];
					byte[] dest = (byte[])context.dstArray[k];
					
					// Process a plane of values
					for (int l = 0; l < context.depth; l++) {
						
						// Flat index of the first pixel of this
						// range in plane l
						int i = rangeStart;
						// Example: rangeStart 3, width 10, stride 100 and plane 2 give off 230.
						// off then advances by one per pixel across the range, so the rows of a
						// plane must be contiguous, width elements each.
						int off = i * width + l * stride;
						
						for (; i < rangeEnd; i++) {
							for (int j = 0; j < context.width; j++) {
								
								// Fast path for center of image; no extra
								// border checking done
								if (j >= padX && nonpadX > j && i >= padY && nonpadY > i 
										&& l >= padZ && nonpadZ > l) {
									// Masking reads bytes as 0..255, so 0x80 and above sort above
									// 0x7F instead of below 0.
									minInt = dat[off] & 0xFF;
									for (int n = 0; n < kernelFull.length; n++) {
										// The centre sample seeds the minimum, so an empty kernel
										// copies the source value to the destination.
										if ((valInt = dat[kernelFull[n].index + off] & 0xFF) < minInt) { 
											minInt = valInt;
										}
									}
									// The cast keeps the low 8 bits, which restores the byte
									// pattern of the minimum.
									dest[off] = (byte)minInt;
								}
								// Uncommon case; need to also look for
								// out-of-bounds neighbors
								else {
									minInt = dat[off] & 0xFF;
									for (int n = 0; n < kernelFull.length; n++) {
										// The bounds tests come first and short-circuit, so a
										// neighbour outside the image is never read. It is
										// skipped, not treated as a padding value.
										if (0 <= j + kernelFull[n].x && j + kernelFull[n].x < width
												&& 0 <= i + kernelFull[n].y && i + kernelFull[n].y < height
												&& 0 <= l + kernelFull[n].z && l + kernelFull[n].z < depth
												&& (valInt = dat[kernelFull[n].index + off] & 0xFF) < minInt) {
											minInt = valInt;
										}
									}
									dest[off] = (byte)minInt;
								} // end if-else
								// off advances on both paths, which keeps it in step with j and i.
								off++;
							} // end j for loop
						} // end i for loop
					} // end l for loop
				} // end k for loop
				break;
				
			// Mode -1 is int samples, compared as signed values without masking.
			case Operations.INTEGER:
				
				for (int k = 0; k < channels; k++) {
					
					// Iterate over all pixels
					int[] dat = (int[])context.srcArray[k];
					int[] dest = (int[])context.dstArray[k];
				
					// Process a plane of values
					for (int l = 0; l < context.depth; l++) {
						
						// Flat index of the first pixel of this
						// range in plane l
						int i = rangeStart;
						int off = i * width + l * stride;
						
						for (; i < rangeEnd; i++) {
							for (int j = 0; j < context.width; j++) {
								
								// Fast path for center of image; no extra
								// border checking done
								if (j >= padX && nonpadX > j && i >= padY && nonpadY > i 
										&& l >= padZ && nonpadZ > l) {
									minInt = dat[off];
									for (int n = 0; n < kernelFull.length; n++) {
										if ((valInt = dat[kernelFull[n].index + off]) < minInt) { 
											minInt = valInt;
										}
									}
									dest[off] = minInt;
								}
								// Uncommon case; need to also look for
								// out-of-bounds neighbors
								else {
									minInt = dat[off];
									for (int n = 0; n < kernelFull.length; n++) {
										if (0 <= j + kernelFull[n].x && j + kernelFull[n].x < width
												&& 0 <= i + kernelFull[n].y && i + kernelFull[n].y < height
												&& 0 <= l + kernelFull[n].z && l + kernelFull[n].z < depth
												&& (valInt = dat[kernelFull[n].index + off]) < minInt) {
											minInt = valInt;
										}
									}
									dest[off] = minInt;
								} // end if-else
								off++;
							} // end j for loop
						} // end i for loop
					} // end l for loop
				} // end k for loop
				break;
				
			// Mode -3 is short samples. They are masked to 0..65535 so they compare unsigned, like
			// the byte case.
			case Operations.SHORT:
				
				for (int k = 0; k < channels; k++) {
					
					// Iterate over all pixels
					short[] dat = (short[])context.srcArray[k];
					short[] dest = (short[])context.dstArray[k];
				
					// Process a plane of values
					for (int l = 0; l < context.depth; l++) {
						// Flat index of the first pixel of this
						// range in plane l
						int i = rangeStart;
						int off = i * width + l * stride;
						
						for (; i < rangeEnd; i++) {
							for (int j = 0; j < context.width; j++) {
								
								// Fast path for center of image; no extra
								// border checking done
								if (j >= padX && nonpadX > j && i >= padY && nonpadY > i 
										&& l >= padZ && nonpadZ > l) {
									minInt = dat[off] & 0xFFFF;
									for (int n = 0; n < kernelFull.length; n++) {
										if ((valInt = dat[kernelFull[n].index + off] & 0xFFFF) < minInt) { 
											minInt = valInt;
										}
									}
									dest[off] = (short)minInt;
								}
								// Uncommon case; need to also look for
								// out-of-bounds neighbors
								else {
									minInt = dat[off] & 0xFFFF;
									for (int n = 0; n < kernelFull.length; n++) {
										if (0 <= j + kernelFull[n].x && j + kernelFull[n].x < width
												&& 0 <= i + kernelFull[n].y && i + kernelFull[n].y < height
												&& 0 <= l + kernelFull[n].z && l + kernelFull[n].z < depth
												&& (valInt = dat[kernelFull[n].index + off] & 0xFFFF) < minInt) {
											minInt = valInt;
										}
									}
									dest[off] = (short)minInt;
								} // end if-else
								off++;
							} // end j for loop
						} // end i for loop
					} // end l for loop
				} // end k for loop
				break;
				
			// Mode -4 is float samples. Because the test is <, a NaN neighbour never becomes the
			// minimum, and a NaN centre stays NaN because nothing compares less than it.
			case Operations.FLOAT:
				
				for (int k = 0; k < channels; k++) {
					
					// Iterate over all pixels
					float[] dat = (float[])context.srcArray[k];
					float[] dest = (float[])context.dstArray[k];
				
					// Process a plane of values
					for (int l = 0; l < context.depth; l++) {
						// Flat index of the first pixel of this
						// range in plane l
						int i = rangeStart;
						int off = i * width + l * stride;
						
						for (; i < rangeEnd; i++) {
							for (int j = 0; j < context.width; j++) {
								
								// Fast path for center of image; no extra
								// border checking done
								if (j >= padX && nonpadX > j && i >= padY && nonpadY > i 
										&& l >= padZ && nonpadZ > l) {
									minFloat = dat[off];
									for (int n = 0; n < kernelFull.length; n++) {
										if ((valFloat = dat[kernelFull[n].index + off]) < minFloat) { 
											minFloat = valFloat;
										}
									}
									dest[off] = minFloat;
								}
								// Uncommon case; need to also look for
								// out-of-bounds neighbors
								else {
									minFloat = dat[off];
									for (int n = 0; n < kernelFull.length; n++) {
										if (0 <= j + kernelFull[n].x && j + kernelFull[n].x < width
												&& 0 <= i + kernelFull[n].y && i + kernelFull[n].y < height
												&& 0 <= l + kernelFull[n].z && l + kernelFull[n].z < depth
												&& (valFloat = dat[kernelFull[n].index + off]) < minFloat) {
											minFloat = valFloat;
										}
									}
									dest[off] = minFloat;
								} // end if-else
								off++;
							} // end j for loop
						} // end i for loop
					} // end l for loop
				} // end k for loop
				break;
				
			// Mode -5 is double samples, with the same NaN behaviour as the float case.
			case Operations.DOUBLE:
				
				for (int k = 0; k < channels; k++) {
					
					// Iterate over all pixels
					double[] dat = (double[])context.srcArray[k];
					double[] dest = (double[])context.dstArray[k];
				
					// Process a plane of values
					for (int l = 0; l < context.depth; l++) {
						// Flat index of the first pixel of this
						// range in plane l
						int i = rangeStart;
						int off = i * width + l * stride;
						
						for (; i < rangeEnd; i++) {
							for (int j = 0; j < context.width; j++) {
								
								// Fast path for center of image; no extra
								// border checking done
								if (j >= padX && nonpadX > j && i >= padY && nonpadY > i 
										&& l >= padZ && nonpadZ > l) {
									minDouble = dat[off];
									for (int n = 0; n < kernelFull.length; n++) {
										if ((valDouble = dat[kernelFull[n].index + off]) < minDouble) { 
											minDouble = valDouble;
										}
									}
									dest[off] = minDouble;
								}
								// Uncommon case; need to also look for
								// out-of-bounds neighbors
								else {
									minDouble = dat[off];
									for (int n = 0; n < kernelFull.length; n++) {
										if (0 <= j + kernelFull[n].x && j + kernelFull[n].x < width
												&& 0 <= i + kernelFull[n].y && i + kernelFull[n].y < height
												&& 0 <= l + kernelFull[n].z && l + kernelFull[n].z < depth
												&& (valDouble = dat[kernelFull[n].index + off]) < minDouble) {
											minDouble = valDouble;
										}
									}
									dest[off] = minDouble;
								} // end if-else
								off++;
							} // end j for loop
						} // end i for loop
					} // end l for loop
				} // end k for loop
				break;
				
			default:
				// Throwing here ends run and the thread. workerDone is not called again, so the
				// context gets no further ready signal from this worker.
				throw new IllegalArgumentException("Color type not yet supported.");
				
			}

		} // end while loop
		
	}

}
