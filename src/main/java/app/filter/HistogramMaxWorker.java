package app.filter;

import java.util.Arrays;

/**
 * Worker thread to perform 1D dilation with flat (rectangular) structuring element 
 * with histogram method (byte images only). 
 */
final class HistogramMaxWorker extends Thread {
	private int rangeStart;
	private int rangeEnd;
	/**
	 * One bin per unsigned byte value. All bins are zero at the start of each row, because every
	 * sample added in a row is removed again by its end.
	 */
	private int[] histogram = new int[256];
	public Object lock = new Object();
	private boolean ready = false;
	private ParallelMorphFilter owner;
	
	public HistogramMaxWorker(ParallelMorphFilter owner) {
		super();
		this.owner = owner;
	}

	public final void setRange(int rangeStart,	int rangeEnd) {
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
	}

	@Override
	public final void run() {
		do { 
			// wait until notified i.e. until worker is ready to be used:
			synchronized(lock) {
				try{
					owner.signal(); // notify main thread of being ready
					lock.wait(); // wait until the owner runs again
				} catch(InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		
			// apply sliding maximum row by row;
			// copy parameters from the owner:
			final int type = owner.type;
			final int width = owner.length;
			final int planeCount = owner.nSlices;
			final int planeStride = owner.stride;
			final int channels = owner.channels;
			
			Arrays.fill(histogram, 0); // the histogram is reused for every row
			
			switch(type) {
			case Operations.BYTE: // byte data
				for(int channel = 0; channel < channels; ++channel) {
					final byte[] input = (byte[])owner.in1[channel];
					final byte[] result = (byte[])owner.out1[channel];

					for (int plane = 0; plane < planeCount; ++plane) {
						int offset = plane * planeStride + rangeStart * width; // start of the first assigned row
						int row = rangeStart;
						while (row < rangeEnd) { // only the assigned range is used
			        		// result[i] is the maximum of input[i-order .. i+order] clipped to the
			        		// row; e.g. with order 2, result[5] = max of input[3..7]. The two
			        		// border loops read input[offset .. offset+2*order-1], so a row is
			        		// expected to be at least 2*order wide.
			        		int curMaxPos = 0;
			        		// left border:
			        		for (int i =  offset; i <  offset + owner.order;   ++i) {
			        			// fill local histogram:
			        			++histogram[input[i] & 0xff];
			        			if((input[i] & 0xff) > curMaxPos) {
			        				curMaxPos = input[i] & 0xff;
			        			}
							}
			        		// beginning: add further samples, none leaves the window yet
			        		for (int i =  offset; i <  offset + owner.order;   ++i) {
			        			// fill local histogram:
			        			++histogram[input[i+owner.order] & 0xff];
			        			if((input[i+owner.order] & 0xff) > curMaxPos) {
			        				curMaxPos = input[i+owner.order] & 0xff;
			        			}
			        			result[i] = (byte)curMaxPos;
			        		}
			        		// middle
			        		for (int i =  offset + owner.order; i <  offset + width - owner.order;   ++i) {
			        			++histogram[input[i+owner.order] & 0xff];
			        			if((input[i+owner.order] & 0xff) > curMaxPos) {
			        				curMaxPos = input[i+owner.order] & 0xff;
			        			}
			        			result[i] = (byte)curMaxPos;
			        			// The leaving sample is removed only after the output is written,
			        			// since it still belongs to the window of result[i].
			        			--histogram[input[i-owner.order] & 0xff];
			        			// there must be at least one non-empty bin in histogram,
			        			// therefore this loop will terminate properly:
				        		while (histogram[curMaxPos] == 0) {curMaxPos--;}
			        		}
			        		// right end:
			        		for (int i =  offset + width - owner.order; i < offset + width;   ++i) {
			        			result[i] = (byte)curMaxPos;
			        			// No sample enters here; the window shrinks toward input[i-order
			        			// .. width-1].
			        			--histogram[input[i-owner.order] & 0xff];
					        	// there must be at least one non-empty bin in histogram,
					        	// therefore this loop will terminate properly:
					        	while (histogram[curMaxPos] == 0) {curMaxPos--;}
			        		}
			        		// right border: empty the histogram for the next row
							for (int i =  offset + width - owner.order; i < offset + width;   ++i) {
			        			--histogram[input[i] & 0xff];
							}
							offset += width;
							++row;
						}
					}
				}
				break;
			default:
			    throw new IllegalArgumentException("Type not supported (yet).");
			} // switch(type)
		} while(true);
	}
}
