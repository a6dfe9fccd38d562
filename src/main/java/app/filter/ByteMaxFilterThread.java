package app.filter;

import java.util.Arrays;

/**
 * A worker thread that runs a max filter on byte images.
 * Each thread is provided with all image data, but only processes
 * its band of the diagonals, channel by channel. The engine signals
 * the worker to start through the lock object.
 * <p>
 * Every diagonal is copied into a thread-local buffer and filtered
 * with a histogram based sliding window maximum.
 */
final class ByteMaxFilterThread extends Thread {
	
	// state, current  band within image order
	private int bandStart;
	private int bandEnd;
	
	// max algorithm
	private int[] histogram = new int[256]; //storage for the histogram
		
	// temporary result buffers...
	private byte[] byteRow = null;
	private byte[] byteRowOut = null;
	
	// monitors
	public Object lock = new Object(); 
	private boolean pending = false;
	
	// engine providing data and parameters
	private ThreadedMorphEngine context;

	/**
	 * Creates a worker for the given engine.
	 * 
	 * @param context the engine providing data and parameters.
	 */
	public ByteMaxFilterThread(ThreadedMorphEngine context) {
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
		// configure State information
		this.bandStart = from;
		this.bandEnd = to;
		
		// allocate buffers...
		if (byteRow == null || byteRow.length != Math.max(context.offset, context.length)) {
			byteRowOut = null;
			byteRow = null;
			byteRow = new byte[Math.max(context.offset, context.length)];
			byteRowOut = new byte[Math.max(context.offset, context.length)];			
		}
	}
	
	/*
	 * Sliding window maximum over the first size values of the
	 * input buffer, using a histogram of the unsigned byte values.
	 */
	private void slidingMaxByte(byte[] in, int k, byte[] out, int size) {	
		// Each output is the maximum over the window [i-k, i+k], clipped to the line. Example: k 1
		// and values 3,9,2,5,0 give 9,9,9,5,5. k must be at least 1 for a non-empty line, so the
		// histogram never empties while result is scanned down.
		int result = 0; //current maximum
	        
	    // test trivial case
	    if (size <= k) { /* filter contains entire signal */
	        // With size <= k every window covers the whole line, so each output is the line
	        // maximum and the histogram is not touched.
	        result = 0;
	        for (int i=0;i<size;i++) {
	            // Masking reads bytes as 0 to 255, matching the histogram index and the start
	            // value 0.
	            if (result < (in[i]&0xff)) {
	                result = in[i]&0xff;   
	            } 
	        }
	        for (int i=0;i<size;i++) {
	            out[i] = (byte)result;
	        }
	        return;
	    }
	    
	    // signal shorter than two windows
	    if (size <= (k<<1)) { /* at least one output depends on each input */
	    	// Here outputs from size-k to k-1 cover the whole line, so they all get the full
	    	// maximum.
	    	result = 0;	
	    	for (int i=0;i<k;i++) {
	    		int inX = in[i]&0xff;
	        	histogram[inX]++; /* initial histogram for first window */
	        	if (result < inX) {
	        		result = inX;
	        	}
	    	}
	    	for (int i=0; (i+k)<size;i++) {
	    		int inX = in[i+k]&0xff;
	        	histogram[inX]++; /* value entering range */
	        	if (result < inX) {
	        		result = inX;
	        	}	        	
	        	out[i] = (byte)result;
	     	}
	    	int inX = 0;
	    	int i=size-k;
	    	while (i<k && i<size) {
	        	out[i] = (byte)result;
	        	i++;
	    	}
	    	while (i<size) {
	        	out[i] = (byte)result; //value first in range
	        	inX = in[i-k]&0xff;    //value leaving range
	        	histogram[inX]--;     //remove it from the histogram
	        	// After the removal the histogram still holds at least k values, so the downscan
	        	// stops at a filled bin.
	        	while (histogram[result]==0) {
	        		result--; //downscan histgram
	        	}
	        	i++;
	    	}	    
	    	// Removes the values left in the histogram, in[size-k..size-1], so the next line
	    	// starts from all zeros.
	    	for (i = size-k; i<size; i++) {
	    		inX = in[i]&0xff; //values in upper tail
	        	histogram[inX]--; //clear out histogram for next line
	    	}
	        return;
	    }
	    
	    // standard case: max value is computed within signal/window 
	    result = 0;
		for (int i = 0; i< k; i++) {
			 int inX = in[i]&0xff;
		     histogram[inX]++;         /* initial histogram for first window */
		     if (result < inX) {
		    	 result = inX;	    	 
		     }
		}
		int i = 0;
		while (i<k) {
    		int inX = in[i+k]&0xff;
        	histogram[inX]++;         /* value entering range */
        	if (result < inX) {
        		result = inX;
        	}       	
	        out[i] = (byte)result;        /* output operator result */
	        i++;
		}
		while (i<(size-k)) {
    		int inX = in[i+k]&0xff;
    		histogram[inX]++;         /* value entering range */
        	if (result < inX) {
        		result = inX;
        	}
        	out[i] = (byte)result;      //output operator result
        	inX = in[i-k]&0xff;
        	histogram[inX]--;         //value leaving range, remove it from the histogram
        	while (histogram[result]==0) {
        		result--; //downscan histogram
        	}
	        i++;
		}		
		while (i<size) {
	        out[i] = (byte)result;        /* value first in range */
	        int inX = in[i-k]&0xff;
	        histogram[inX]--;         /* value leaving range, remove it from the histogram */
	        while (histogram[result]==0) {
	        	   result--;          /* downscan histogram */
	        }
	        i++;
	    }
	    for (int j=size-k;j<size;j++) {
	    	int inX = in[j]&0xff;
	        histogram[inX]--;         /* clear histogram for next line */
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
					context.signalWorker();
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// reset buffers at start
			Arrays.fill(histogram, 0);
			switch (context.dataType) {
			case Operations.BYTE: // byte data
				byte[] in = (byte[])context.srcData;
				byte[] out = (byte[])context.dstData;
				// Row stride in the interleaved data, while addBack is the start of the last row.
				// Example: offset 4, length 3 and channels 3 give 12, 24 and a diagStep of 15, so
				// channel 1 starts at 25.
				int addLineRest = context.offset  * context.channels;
				int addBack = (context.length - 1) * context.offset * context.channels;
				// step to the next element along a diagonal
				int diagStep = (context.offset + 1) * context.channels;
				int counter = 0;
				for (int c=0; c<context.channels; c++) {	
					
					// diagonals starting in the first column
					int pos = c + addBack;
					// The numbering restarts for every channel, so a band covers the same
					// diagonals in each channel.
					int counter2 = 0;
					counter = 0;
					for(int i = context.length - 1; i >= 0; i--, counter2++) {
						counter = 0;
						if(bandStart <= counter2  && counter2 < bandEnd) {						
							for (int x = 0, y = i, p=pos; x<context.offset && y<context.length; x++, y++) {
								byteRow[counter++] = in[p];								
								p += diagStep;
							}
												
							// compute running maximum along the diagonal
							slidingMaxByte(byteRow, context.order, byteRowOut, counter);
								
							// store to dst image
							for (int x=0, p=pos; x<counter; x++) {
								out[p] = byteRowOut[x];
								p += diagStep;
							}
						}
						// Stepped for every i so pos stays on row i whether or not the diagonal is
						// in the band.
						pos-=addLineRest;						
					}		
					
					// diagonals starting in the first row
					int y = 1;
					pos = y * context.channels + c;
					while (y<context.offset) {
						int pos0 = pos;
						if(bandStart <= counter2  && counter2 < bandEnd) 
						{
							// line elements to process
							counter = 0;
							int p = pos0;
							for (int x = y, y2 = 0; x<context.offset && y2<context.length; x++, y2++ ) {								
								byteRow[counter++] = in[p];
								p += diagStep;
							}
												
							// compute running maximum along the diagonal
							slidingMaxByte(byteRow, context.order, byteRowOut, counter);
							
							//store to dst image
							for (int x = 0, p2 = pos0; x<counter; x++) {
								out[p2] = byteRowOut[x];
								p2 += diagStep;
							}							
						}
						pos += context.channels;
						y+=1;
						counter2++;
					}			
				}													
				break;
			default: 
				throw new IllegalArgumentException("Type not supported (yet).");
			}		
		}
	}
}
