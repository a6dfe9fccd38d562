package app.filter;

/**
 * A worker thread that runs a max filter along the diagonals of a band of a
 * single channel image.
 * <p>
 * Supported data are double, float, unsigned short and int arrays. Each line
 * of values is copied into a thread-local buffer, filtered with a running
 * maximum and written back to the destination image.
 */
final class MaxFilterThread2 extends Thread {
	
	// band of diagonals processed by this worker
	private int bandStart;
	private int bandEnd;
		
	// buffers: temporary result, input line and output line per data type
	private int[] intTemp = null; 
	private int[] intRow = null;
	private int[] intRowOut = null;
	private float[] floatTemp = null;
	private float[] floatRow = null;
	private float[] floatRowOut = null;
	private double[] doubleTemp = null;
	private double[] doubleRow = null;
	private double[] doubleRowOut = null;
	
	
	// monitors
	public Object lock = new Object(); 
	private boolean pending = false;
	
	// engine providing data and parameters
	private ThreadedMorphEngine context;

	/**
	 * Creates a worker for the given engine.
	 * 
	 * @param context the engine providing data and parameters
	 */
	public MaxFilterThread2(ThreadedMorphEngine context) {
		super();
		this.context = context;
	}
		
	/**
	 * Setup the variables and data structures used during iteration
	 * 
	 * @param from start index
	 * @param to end index
	 */
	public final void setRange(int from, int to) {
		// The diagonal walk in run assumes one value per pixel, so interleaved channels are
		// rejected here.
		if(context.channels != 1) {
			throw new IllegalArgumentException("Only single channel supported (so far).");
		}
		// configure state information
		bandStart = from;
		bandEnd = to;
		// Call this after the engine's dataType, offset and length are set and before starting the
		// worker, because run only finds buffers for the type seen here.
		switch (context.dataType) {
		case Operations.DOUBLE: // double data
			// allocate buffers...
			intRowOut = null;
			intRow = null;
			intTemp = null;
			floatRowOut = null;
			floatRow = null;
			floatTemp = null;		
			// A diagonal holds at most min(offset, length) values, so max(offset, length) always
			// suffices. Buffers are reused while that size is unchanged, and the other types'
			// buffers are dropped above.
			if (doubleTemp == null || doubleTemp.length != Math.max(context.offset, context.length)) {
				doubleTemp = null;
				doubleTemp = new double[Math.max(context.offset, context.length)];
				doubleRow = new double[Math.max(context.offset, context.length)];
				doubleRowOut = new double[Math.max(context.offset, context.length)];			
			}			  
			break;
		case Operations.FLOAT: // float data
			// allocate buffers...
			intRowOut = null;
			intRow = null;
			intTemp = null;
			doubleRowOut = null;
			doubleRow = null;
			doubleTemp = null;
			if (floatTemp == null || floatTemp.length != Math.max(context.offset, context.length)) {
				floatTemp = null;
				floatTemp = new float[Math.max(context.offset, context.length)];
				floatRow = new float[Math.max(context.offset, context.length)];
				floatRowOut = new float[Math.max(context.offset, context.length)];			
			}			
			break;
		// Unsigned shorts are widened to int before filtering, so both types share the int
		// buffers.
		case Operations.SHORT: // unsigned short data
		case Operations.INTEGER: // int data
			// allocate buffers...
			doubleRowOut = null;
			doubleRow = null;
			doubleTemp = null;
			floatRowOut = null;
			floatRow = null;
			floatTemp = null;
			if (intTemp == null || intTemp.length != Math.max(context.offset, context.length)) {
				intTemp = null;
				intTemp = new int[Math.max(context.offset, context.length)];
				intRow = new int[Math.max(context.offset, context.length)];
				intRowOut = new int[Math.max(context.offset, context.length)];			
			}			
			break;
		default: 
			throw new IllegalArgumentException("Type not supported (yet).");
		}					
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	@SuppressWarnings("unused")
	public final void run() {
		while (true) {
			// Signal readiness to the engine and wait until started via the lock object.
			synchronized (lock) {
				try {
					// Signalling while holding lock means the engine cannot notify before wait()
					// has released the monitor, since it must own lock to notify.
					context.signalWorker();
					lock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}			
			switch (context.dataType) {
			case Operations.DOUBLE: // double data
				double[] in = (double[])context.srcData;
				double[] out = (double[])context.dstData;
				// This is the start of the last row, where the lowest first-column diagonal
				// begins. Example: offset 4 and length 3 give 8, and pos then steps to 4 and 0.
				int pos = (context.length-1) * context.offset;
				int counter = 0;
				int counter2 = 0;
				// diagonals starting in the first column
				for(int i = context.length - 1; i >= 0; i--, counter2++) {
					// Diagonals are numbered 0 to length-1 from the bottom-left corner upward,
					// then length to length+offset-2 along the first row. Each pixel lies on
					// exactly one diagonal, so disjoint bands write disjoint pixels.
					if(bandStart <= counter2  && counter2 < bandEnd) {
						counter = 0;
						// Adding offset+1 moves one row down and one column right. The diagonal
						// from row i holds min(offset, length-i) values.
						for (int x = 0, y = i, p = pos; x < context.offset && y < context.length; x++, y++) {
							doubleRow[counter++] = in[p];
							p += context.offset+1;
						}					
							
						// compute running maximum along the diagonal
						slidingMaxDouble(doubleRow, context.order, doubleRowOut, counter);
							
						// store to dst image
						int x=0;
						for (int p = pos; x<counter; x++) {
							out[p] = doubleRowOut[x];
							p += context.offset + 1;
						}
					}				
					// Stepped for every i, inside the band or not, so pos stays on row i.
					pos -= context.offset;						
				}
				
				// diagonals starting in the first row
				for (int x = 1, idx = 1; x < context.offset; x++, idx++, counter2++) {
					if(bandStart <= counter2 && counter2 < bandEnd) {
					
						// line elements to process
						counter = 0;
						// The diagonal from column x holds min(offset-x, length) values.
						for (int atX = x, p=idx, y=0; atX<context.offset && y<context.length; atX++, y++) {
							doubleRow[counter++] = in[p];
							p += context.offset + 1;
						}					
							
						// compute running maximum along the diagonal
						slidingMaxDouble(doubleRow, context.order, doubleRowOut, counter);
							
						// store to dst image
						int atX=0;
						for (int p=idx; atX<counter; atX++) {
							out[p] = doubleRowOut[atX];
							p += context.offset + 1;
						}
					}
				}					
				break;
			case Operations.FLOAT: // float data
				float[] in2 = (float[])context.srcData;
				float[] out2 = (float[])context.dstData;
				counter = 0;
				counter2 = 0;
				// Same traversal and numbering as the double case.
				int pos2 = (context.length-1) * context.offset;
				// diagonals starting in the first column
				for(int i = context.length - 1; i >= 0; i--, counter2++) {					
					if(bandStart <= counter2 && counter2 < bandEnd) {
						counter = 0;
						for (int x = 0, y = i, p = pos2; x < context.offset && y < context.length; x++, y++) {
							floatRow[counter++] = in2[p];
							p += context.offset+1;
						}					
											
						// compute running maximum along the diagonal
						slidingMaxFloat(floatRow, context.order, floatRowOut, counter);
							
						// store to dst image
						int x = 0;
						for (int p = pos2; x<counter; x++ ) {
							out2[p] = floatRowOut[x];
							p += context.offset + 1;
						}
					}
					pos2 -= context.offset;						
				}
				// diagonals starting in the first row
				for (int x=1, idx=1; x<context.offset; x++, idx++, counter2++) {
					if(bandStart <= counter2  && counter2 < bandEnd) {
						// line elements to process
						counter = 0;
						for (int atX=x, p=idx, y=0; atX<context.offset && y<context.length; atX++, y++ ) {
							floatRow[counter++] = in2[p];
							p += context.offset + 1;
						}				
						
						// compute running maximum along the diagonal
						slidingMaxFloat(floatRow, context.order, floatRowOut, counter);
						
						// store to dst image
						int atX=0;
						for (int p=idx; atX<counter; atX++) {
							out2[p] = floatRowOut[atX];
							p += context.offset + 1;
						}
					}
				}		
				break;
			case Operations.SHORT: // unsigned short data
				short[] in3 = (short[])context.srcData;
				short[] out3 = (short[])context.dstData;
				counter = 0;
				counter2 = 0;
				int pos3 = (context.length-1) * context.offset;
				// diagonals starting in the first column
				for(int i = context.length - 1; i >= 0; i--, counter2++) {
					if(bandStart <= counter2  && counter2 < bandEnd) {
						counter = 0;
						for (int x = 0, y = i, p = pos3; x < context.offset && y < context.length; x++, y++) {
							// Masking reads the short as unsigned, 0 to 65535, so high values are
							// not compared as negative.
							intRow[counter++] = in3[p] & 0xffff;
							p += context.offset+1;
						}
											
						// compute running maximum along the diagonal
						slidingMaxInt(intRow, context.order, intRowOut, counter);
							
						// store to dst image
						int idx = 0;
						for (int p = pos3; idx<counter; idx++) {
							// The cast keeps the low 16 bits, which restores the stored short for
							// any result in 0 to 65535.
							out3[p] = (short)intRowOut[idx];
							p += context.offset + 1;
						}
					}
					pos3 -= context.offset;						
				}
				// diagonals starting in the first row
				for (int x=1, idx=1; x<context.offset; x++, idx++, counter2++) {
					if(bandStart <= counter2 && counter2 < bandEnd) {
						// line elements to process
						counter = 0;
						for (int atX=x, p=idx, y=0; atX<context.offset && y<context.length; atX++, y++ ) {
							intRow[counter++] = in3[p] & 0xffff;
							p += context.offset + 1;
						}					
						
						// compute running maximum along the diagonal
						slidingMaxInt(intRow, context.order, intRowOut, counter);
						
						// store to dst image
						int idx2=0;
						for (int p=idx; idx2<counter; idx2++) {
							out3[p] = (short)intRowOut[idx2];
							p += context.offset + 1;
						}
					}
				}			
				break;
			case Operations.INTEGER: // int data
				int[] in4 = (int[])context.srcData;
				int[] out4 = (int[])context.dstData;
				counter = 0;
				counter2 = 0;
				int pos4 = (context.length-1) * context.offset;
				// diagonals starting in the first column
				for(int i = context.length - 1; i >= 0; i--, counter2++) {
					if(bandStart <= counter2  && counter2 < bandEnd) {
						counter = 0;
						for (int x = 0, y = i, p = pos4; x < context.offset && y < context.length; x++, y++) {
							intRow[counter++] = in4[p];
							p += context.offset+1;
						}
											
						// compute running maximum along the diagonal
						slidingMaxInt(intRow, context.order, intRowOut, counter);
							
						// store to dst image
						int idx = 0;
						for (int p = pos4; idx<counter; idx++) {
							out4[p] = intRowOut[idx];
							p += context.offset + 1;
						}
					}
					pos4 -= context.offset;						
				}
				// diagonals starting in the first row
				for (int x=1, idx=1; x<context.offset; x++, idx++, counter2++) {
					if(bandStart <= counter2 && counter2 < bandEnd) {
						// line elements to process
						counter = 0;
						for (int atX=x, p=idx, y=0; atX<context.offset && y<context.length; atX++, y++ ) {
							intRow[counter++] = in4[p];
							p += context.offset + 1;
						}					
						
						// compute running maximum along the diagonal
						slidingMaxInt(intRow, context.order, intRowOut, counter);
						
						// store to dst image
						int idx2=0;
						for (int p=idx; idx2<counter; idx2++) {
							out4[p] = intRowOut[idx2];
							p += context.offset + 1;
						}
					}
				}			
				break;
			default: 
				// An unsupported type throws out of run and ends this worker thread.
				throw new IllegalArgumentException("Type not supported (yet).");
			}		
		}
	}
	
	/*
	 * Sliding window algorithm to compute the maximum
	 * over the first size values in the input buffer.
	 * Two passes: each walks its input forward and stores its
	 * result in reverse order, so the output is in input order.
	 */
	private void slidingMaxInt(int[] in, int k, int[] out, int size) {
		
		// first run: running maximum using a k window, stored reversed
		int last = size - 1;
		// Only the last k positions (x > upToX) track maxElem. When size <= k, upToX is negative
		// and every position does. Example: size 10 and k 3 give upToX 6, so positions 7 to 9.
		int upToX = last - k;		
		int maxElem = Integer.MIN_VALUE;
		int maxElem2 = Integer.MIN_VALUE;
		int numElem = 0;
		int actXval = Integer.MIN_VALUE;
		int oldMax = Integer.MIN_VALUE;
		int oldMax2 = Integer.MIN_VALUE;
		int oldVal = Integer.MIN_VALUE;
		// in, out and intTemp must hold at least size values, and intTemp exists only after
		// configure for int or unsigned short data. With size 0 neither pass runs and out is left
		// as it was.
		for (int x=0; x<size; x++) {
			
			// remember previous state
			oldMax2 = maxElem2;
			oldMax = maxElem;
			
			// what is next x?
			actXval = in[x];
			
			// compute max
			if (x > upToX) {
				if (maxElem < actXval) {
					maxElem = actXval;
				} else {
					maxElem = oldMax;
				}
			} else {
				maxElem = Integer.MIN_VALUE;
			}
			
			// compute k size window
			if (oldMax2 > actXval && numElem < k) {
				// within window
				maxElem2 = oldMax2;
				numElem++;				
			} else {
				if (x > upToX && numElem >= k) {
					maxElem2 = maxElem;
				} else {
					maxElem2 = actXval;
				}
				maxElem = Integer.MIN_VALUE;
				numElem = 0;
			}
			
			// propagate when  needed
			if ((x-k) < 0) {
				// Writing to last-x reverses the order: x = 0 lands in intTemp[last], so the
				// second pass reads the line backwards.
				intTemp[last-x] = maxElem2;
			} else {
				// in[x-k] is the value k positions back, which this pass folds into its result.
				intTemp[last-x] = Math.max(maxElem2, in[x-k]);
			} 
		}		
		
		// second run: same window over the reversed temporary result
		maxElem = Integer.MIN_VALUE;
		maxElem2 = Integer.MIN_VALUE;
		numElem = 0;
		actXval = Integer.MIN_VALUE;		
		for (int x=0; x<size; x++) {
			
			// remember previous state
			oldMax2 = maxElem2;
			oldMax = maxElem;
			// oldVal is only needed in this pass, to compare each temporary value with the one
			// before it.
			oldVal = actXval;
			
			// what is next x?
			actXval = intTemp[x];
			
			// compute max
			if (x == 0) {
				// At x = 0, oldVal still holds the start value, so the maximum starts from the
				// first value instead.
				maxElem = actXval;
			} else if (actXval > oldVal) {
				if (maxElem < actXval) {
					maxElem = actXval;
				}
			} else {
				maxElem = oldMax;
			}
			
			// compute k size window
			if (oldMax2 > actXval  && numElem < k) {
				// within window
				maxElem2 = oldMax2;
				numElem++;				
			} else {
				if (numElem >= k) {
					maxElem2 = maxElem;
				} else {
					maxElem2 = actXval;
				}
				maxElem = Integer.MIN_VALUE;
				numElem = 0;
			}
			
			// propagate when  needed
			if (x < k) {
				// Reversing again at last-x puts the result back in input order.
				out[last-x] = maxElem2;
			} else {
				out[last-x] = Math.max(maxElem2, intTemp[x-k]);
			} 
		}		
	}
	
	/*
	 * Sliding window algorithm to compute the maximum
	 * over the first size values in the input buffer.
	 * Two passes: each walks its input forward and stores its
	 * result in reverse order, so the output is in input order.
	 */
	private void slidingMaxDouble(double[] in, int k, double[] out, int size) {
		
		// first run: running maximum using a k window, stored reversed
		int last = size - 1;
		int upToX = last - k;		
		// -Double.MAX_VALUE is the lowest finite double. Double.MIN_VALUE is the smallest positive
		// one and would rank above every negative input.
		double maxElem = -Double.MAX_VALUE;
		double maxElem2 = -Double.MAX_VALUE;
		int numElem = 0;
		double actXval = -Double.MAX_VALUE;
		double oldMax = -Double.MAX_VALUE;
		double oldMax2 = -Double.MAX_VALUE;
		double oldVal = -Double.MAX_VALUE;
		for (int x=0; x<size; x++) {
			
			// remember previous state
			oldMax2 = maxElem2;
			oldMax = maxElem;
			
			// what is next x?
			actXval = in[x];
			
			// compute max
			if (x > upToX) {
				if (maxElem < actXval) {
					maxElem = actXval;
				} else {
					maxElem = oldMax;
				}
			} else {
				maxElem = -Double.MAX_VALUE;
			}
			
			// compute k size window
			if (oldMax2 > actXval && numElem < k) {
				// within window
				maxElem2 = oldMax2;
				numElem++;				
			} else {
				if (x > upToX && numElem >= k) {
					maxElem2 = maxElem;
				} else {
					maxElem2 = actXval;
				}
				maxElem = -Double.MAX_VALUE;
				numElem = 0;
			}
			
			// propagate when  needed
			if ((x-k) < 0) {
				doubleTemp[last-x] = maxElem2;
			} else {
				// Math.max returns NaN if either argument is NaN, so a NaN in the line spreads
				// into the temporary result.
				doubleTemp[last-x] = Math.max(maxElem2, in[x-k]);
			} 
		}		
		
		// second run: same window over the reversed temporary result
		maxElem = -Double.MAX_VALUE;
		maxElem2 = -Double.MAX_VALUE;
		numElem = 0;
		actXval = -Double.MAX_VALUE;		
		for (int x = 0; x < size; x++) {
			
			// remember previous state
			oldMax2 = maxElem2;
			oldMax = maxElem;
			oldVal = actXval;
			
			// what is next x?
			actXval = doubleTemp[x];
			
			// compute max
			if (x == 0) {
				maxElem = actXval;
			} else if (actXval > oldVal) {
				if (maxElem < actXval) {
					maxElem = actXval;
				}
			} else {
				maxElem = oldMax;
			}
			
			// compute k size window
			if (oldMax2 > actXval  && numElem < k) {
				// within window
				maxElem2 = oldMax2;
				numElem++;				
			} else {
				if (numElem >= k) {
					maxElem2 = maxElem;
				} else {
					maxElem2 = actXval;
				}
				maxElem = -Double.MAX_VALUE;
				numElem = 0;
			}
			
			// propagate when  needed
			if (x < k) {
				out[last-x] = maxElem2;
			} else {
				out[last-x] = Math.max(maxElem2, doubleTemp[x-k]);
			} 
		}		
	}
	
	/*
	 * Sliding window algorithm to compute the maximum
	 * over the first size values in the input buffer.
	 * Two passes: each walks its input forward and stores its
	 * result in reverse order, so the output is in input order.
	 */
	private void slidingMaxFloat(float[] in, int k, float[] out, int size) {
		
		// first run: running maximum using a k window, stored reversed
		int last = size - 1;
		int upToX = last - k;		
		// -Float.MAX_VALUE is the lowest finite float; Float.MIN_VALUE is positive.
		float maxElem = -Float.MAX_VALUE;
		float maxElem2 = -Float.MAX_VALUE;
		int numElem = 0;
		float actXval = -Float.MAX_VALUE;
		float oldMax = -Float.MAX_VALUE;
		float oldMax2 = -Float.MAX_VALUE;
		float oldVal = -Float.MAX_VALUE;
		for (int x=0; x<size; x++) {
			
			// remember previous state
			oldMax2 = maxElem2;
			oldMax = maxElem;
			
			// what is next x?
			actXval = in[x];
			
			// compute max
			if (x > upToX) {
				if (maxElem < actXval) {
					maxElem = actXval;
				} else {
					maxElem = oldMax;
				}
			} else {
				maxElem = -Float.MAX_VALUE;
			}
			
			// compute k size window
			if (oldMax2 > actXval && numElem < k) {
				// within window
				maxElem2 = oldMax2;
				numElem++;				
			} else {
				if (x > upToX && numElem >= k) {
					maxElem2 = maxElem;
				} else {
					maxElem2 = actXval;
				}
				maxElem = -Float.MAX_VALUE;
				numElem = 0;
			}
			
			// propagate when  needed
			if ((x-k) < 0) {
				floatTemp[last-x] = maxElem2;
			} else {
				floatTemp[last-x] = Math.max(maxElem2, in[x-k]);
			} 
		}		
		
		// second run: same window over the reversed temporary result
		maxElem = -Float.MAX_VALUE;
		maxElem2 = -Float.MAX_VALUE;
		numElem = 0;
		actXval = -Float.MAX_VALUE;		
		for (int x = 0; x < size; x++) {
			
			// remember previous state
			oldMax2 = maxElem2;
			oldMax = maxElem;
			oldVal = actXval;
			
			// what is next x?
			actXval = floatTemp[x];
			
			// compute max
			if (x == 0) {
				maxElem = actXval;
			} else if (actXval > oldVal) {
				if (maxElem < actXval) {
					maxElem = actXval;
				}
			} else {
				maxElem = oldMax;
			}
			
			// compute k size window
			if (oldMax2 > actXval  && numElem < k) {
				// within window
				maxElem2 = oldMax2;
				numElem++;				
			} else {
				if (numElem >= k) {
					maxElem2 = maxElem;
				} else {
					maxElem2 = actXval;
				}
				maxElem = -Float.MAX_VALUE;
				numElem = 0;
			}
			
			// propagate when  needed
			if (x < k) {
				out[last-x] = maxElem2;
			} else {
				out[last-x] = Math.max(maxElem2, floatTemp[x-k]);
			} 
		}		
	}
}
