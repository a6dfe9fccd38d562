package app.filter;

/**
 * Worker thread performing a 1D dilation (sliding maximum) along the rows
 * of its assigned row range. Each row is processed in two passes: the first one
 * writes into a reversed row buffer, the second one reverses it back into the output.
 */
final class MultiTypeMaxWorker extends Thread {
	/**
	 * Rows rangeStart (inclusive) to rangeEnd (exclusive) of every plane and channel are
	 * processed; setRange sets them before the worker is woken.
	 */
	private int rangeStart;
	private int rangeEnd;
	/** row buffers, only the one matching the data type is allocated */
	private int[] intBuffer1 = null;
	private float[] floatBuffer1 = null;
	private double[] doubleBuffer1 = null;
	/**
	 * Monitor the worker parks on between passes; the owner wakes it with notify on this object.
	 */
	public Object lock = new Object();
	private boolean ready = false;
	private ParallelMorphFilter owner;
	
	public MultiTypeMaxWorker(ParallelMorphFilter owner) {
		super();
		this.owner = owner;
	}

	/**
	 * Sets the row range and makes sure the buffer for owner.type holds exactly owner.length
	 * elements. A buffer is kept across calls and replaced only when the width changes, and the
	 * buffers of the other types are dropped. This must run before the worker is woken, since
	 * run() indexes the buffer up to width - 1.
	 */
	public final void setRange(int rangeStart,	int rangeEnd) {
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		
		switch(owner.type) { // obtain buffers here depending on type
		case Operations.INTEGER: // int data
			floatBuffer1 = null;
			doubleBuffer1 = null; 
			if(intBuffer1 == null || intBuffer1.length != owner.length) { 
				intBuffer1 = null; 
				intBuffer1 = new int[owner.length];}
			break;
		// Short samples are widened to unsigned int values, so they share the int buffer with int
		// data.
		case Operations.SHORT: // short data
			doubleBuffer1 = null;
			floatBuffer1 = null; 
			if(intBuffer1 == null || intBuffer1.length != owner.length) { 
				intBuffer1 = null; 
				intBuffer1 = new int[owner.length];}
			break;
		case Operations.FLOAT: // float data
			intBuffer1 = null;
			doubleBuffer1 = null; 
			if(floatBuffer1 == null || floatBuffer1.length != owner.length) { 
				floatBuffer1 = null; 
				floatBuffer1 = new float[owner.length];}
			break;
		case Operations.DOUBLE: // double data
			intBuffer1 = null; 
			floatBuffer1 = null; 
			if(doubleBuffer1 == null || doubleBuffer1.length != owner.length) { 
				doubleBuffer1 = null; 
				doubleBuffer1 = new double[owner.length];}
			break;
		default:
		    throw new IllegalArgumentException("Type not supported (yet).");
		}
		synchronized(lock) {
			ready = true; // range and buffer are set, the next wake-up may start a pass
		}
	}

	@Override
	public final void run() {
		// Endless loop: each wake-up runs one signal/wait handshake, then one pass over the
		// assigned rows.
		do { 
			// wait until notified i.e. until worker is ready to be used:
			synchronized(lock) {
				try{
					// The signal is sent while lock is held, so an owner that notifies under lock
					// cannot do so before wait() releases it, and the wake-up is not lost.
					owner.signal(); // notify main thread of being finished
					while(!ready) {
						lock.wait(); // wait until the owner runs again
					}
					ready = false;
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
			// Positions x > maxMinusOrder are the last order samples of a row; e.g. width 10 and
			// order 3 give maxPosition 9 and maxMinusOrder 6, so x = 7, 8, 9.
			final int maxPosition = (width - 1);
			final int maxMinusOrder = maxPosition - owner.order;
			
			switch(type) {
			case Operations.INTEGER: // int data
				// local references for the hot inner loops:
				
				for(int channel = 0; channel < channels; ++channel) {
					final int[] input = (int[])owner.in1[channel];
					final int[] result = (int[])owner.out1[channel];

					for (int plane = 0; plane < planeCount; ++plane) {
						// Rows are contiguous runs of width samples and planes start planeStride
						// apart; e.g. planeStride 100, width 10, rangeStart 4 and plane 1 give
						// offset 140.
						int offset = plane * planeStride + rangeStart * width; // start of the first assigned row
						int row = rangeStart;
						while (row < rangeEnd) { // only the assigned range is used
			            	// Integer.MIN_VALUE is not above any int sample, so the first sample
			            	// of a row always replaces out.
			            	int cur = Integer.MIN_VALUE;
		        			int out = cur;
		        			int count = 0;
		            		int next;
					        // This pass writes every buffer index from maxPosition down to 0, so
					        // the buffer needs no clearing between rows.
					        for (int x = 0;   x < width;   ++x) {
					        	next = input[offset + x];
					            cur  = ( x > maxMinusOrder ) ? (cur < next ? next : cur) : Integer.MIN_VALUE; // running maximum near the right end
					            // out is held while it exceeds the incoming sample, for at most
					            // order consecutive samples; a sample that is not smaller, or the
					            // end of the hold, replaces it.
					            if (out > next && count < owner.order) {
					            	++count; // keep current maximum
					            } else {
					            	// Within the last order samples, an expired hold falls back to
					            	// the running maximum cur instead of the bare sample.
					            	out = (x > maxMinusOrder && count >= owner.order) ? cur : next;
					            	cur = Integer.MIN_VALUE; // reset moving maximum
					            	count = 0; // reset counter
					            }
					        	if((x-owner.order) < 0) { // border condition: in this case, fill with moving maximum
						        	intBuffer1[maxPosition - x] = out; // stored in reverse order
					        	}
					        	else { // consider local maximum of original sequence:
					        		// Each buffer entry is at least the sample order positions to
					        		// its left in the row.
					        		intBuffer1[maxPosition - x] = (out > input[offset + x - owner.order] ? out : input[offset + x - owner.order]);
					        	}
					        }
					        // Second pass: the buffer holds the row right to left, so the same
					        // hold logic carries values the other way in row coordinates, and
					        // writing at maxPosition - x0 restores the original order.
					        int cur1 = Integer.MIN_VALUE;
		        			int out1 = cur1;
		        			int count1 = 0;
		            		int next1 = Integer.MIN_VALUE;
					        // Previous buffer value; cur1 only moves up on a value that rises
					        // above its predecessor.
					        int curExt1 = Integer.MIN_VALUE;
					        for (int x0 = 0; x0 < width; ++x0) {
					        	next1 = (intBuffer1[x0]);
					        	// The first buffer value seeds cur1, since it has no predecessor
					        	// to compare with.
					        	if(x0 == 0) { cur1 = (next1); }
					        	else { cur1  = (next1 > curExt1      &&  cur1   < next1   ) ?   next1    : cur1; } 
					        	curExt1 = next1; // next iteration
					        	if (out1 > next1 && count1 < owner.order) {
					        		++count1; // keep current maximum
					        	} else {
					        		// Unlike the first pass, an expired hold here falls back to
					        		// cur1 at every position, not only near the end of the row.
					        		out1 = (count1 >= owner.order) ? cur1 : next1;
					        		cur1 = Integer.MIN_VALUE; // reset moving maximum
					        		count1 = 0; // reset counter
					        	}
					        	if(x0 < owner.order) {
					        		result[offset + maxPosition - x0] = out1;
					        	}
					        	else { // consider local maximum of the buffered (dilated) sequence:
					        		// The buffer value order steps back in this pass lies order
					        		// positions to the right in the row, so each output is at
					        		// least that value.
					        		result[offset + maxPosition - x0] = (out1 > intBuffer1[x0 - owner.order] ? out1 : intBuffer1[x0 - owner.order]);
					        	}
					        }
							offset += width;
							++row;
						}
					} // all planes
				}
				break; 
			case Operations.SHORT: // short data
				for(int channel = 0; channel < channels; ++channel) {
					final short[] input = (short[])owner.in1[channel];
					final short[] result = (short[])owner.out1[channel];

					for (int plane = 0; plane < planeCount; ++plane) {
						int offset = plane * planeStride + rangeStart * width; // start of the first assigned row
						int row = rangeStart;
						while (row < rangeEnd) { // only the assigned range is used
			            	// Samples are masked to 0..65535, so 0 is the lowest possible value
			            	// and serves as the start and reset value in place of
			            	// Integer.MIN_VALUE.
			            	int cur = 0;
		        			int out = cur;
		        			int count = 0;
		            		int next;
					        for (int x = 0;   x < width;   ++x) {
					        	next = input[offset + x] & 0xffff; // next is int, input is short
					            cur  = ( x > maxMinusOrder ) ? (cur < next ? next : cur) : 0; // running maximum near the right end
					            if (out > next && count < owner.order) {
					            	++count; // keep current maximum
					            } else {
					            	out = (x > maxMinusOrder && count >= owner.order) ? cur : next;
					            	cur = 0; // reset moving maximum
					            	count = 0; // reset counter
					            }
					        	if((x-owner.order) < 0) { // border condition: in this case, fill with moving maximum
					        		intBuffer1[maxPosition - x] = out; // stored in reverse order
					        	}
					        	else { // consider local maximum of original sequence:
					        		intBuffer1[maxPosition - x] = (out > (input[offset + x - owner.order] & 0xffff)  ? out : (input[offset + x - owner.order] & 0xffff));
					        	}
					        }
					        
					        int cur1 = 0;
		        			int out1 = cur1;
		        			int count1 = 0;
		            		int next1 = 0;
					        int curExt1 = 0;
					        for (int x0 = 0; x0 < width; ++x0) {
					        	next1 = (intBuffer1[x0]);
					        	if(x0 == 0) { cur1 = (next1); }
					        	else { cur1  = (next1 > curExt1      &&  cur1   < next1   ) ?   next1    : cur1; } 
					        	curExt1 = next1; // next iteration
					        	if (out1 > next1 && count1 < owner.order) {
					        		++count1; // keep current maximum
					        	} else {
					        		out1 = (count1 >= owner.order) ? cur1 : next1;
					        		cur1 = 0; // reset moving maximum
					        		count1 = 0; // reset counter
					        	}
					        	if(x0 < owner.order) {
					        		// Casting back to short keeps the low 16 bits, so values above
					        		// 32767 return to their original bit pattern.
					        		result[offset + maxPosition - x0] = (short)out1;
					        	}
					        	else { // consider local maximum of the buffered (dilated) sequence:
					        		result[offset + maxPosition - x0] = (short)(out1 > intBuffer1[x0 - owner.order] ? out1 : intBuffer1[x0 - owner.order]);
					        	}
					        }
							offset += width;
							++row;
						}
					}
				}
				break;
			case Operations.FLOAT: // float data
				// local references for the hot inner loops:
				for(int channel = 0; channel < channels; ++channel) {
					final float[] input = (float[])owner.in1[channel];
					final float[] result = (float[])owner.out1[channel];
	
					for (int plane = 0; plane < planeCount; ++plane) {
						int offset = plane * planeStride + rangeStart * width; // start of the first assigned row
						int row = rangeStart;
						while (row < rangeEnd) { // only the assigned range is used
			            	// -Float.MAX_VALUE is the most negative finite float; Float.MIN_VALUE
			            	// is the smallest positive float and would outrank negative samples.
			            	float cur = -Float.MAX_VALUE;
		        			float out = cur;
		        			int count = 0;
		            		float next;
					        for (int x = 0;   x < width;   ++x) {
					        	next = input[offset + x];
					            cur  = ( x > maxMinusOrder ) ? (cur < next ? next : cur) : -Float.MAX_VALUE; // running maximum near the right end
					            if (out > next && count < owner.order) {
					            	++count; // keep current maximum
					            } else {
					            	out = (x > maxMinusOrder && count >= owner.order) ? cur : next;
					            	cur = -Float.MAX_VALUE; // reset moving maximum
					            	count = 0; // reset counter
					            }
					        	if((x-owner.order) < 0) { // border condition: in this case, fill with moving maximum
					        		floatBuffer1[maxPosition - x] = out; // stored in reverse order
					        	}
					        	else { // consider local maximum of original sequence:
					        		// Math.max returns NaN if either argument is NaN, so a NaN
					        		// sample carries into the buffer.
					        		floatBuffer1[maxPosition - x] = Math.max(out, input[offset + x - owner.order]);
					        	}
					        }
					        
					        float cur1 = -Float.MAX_VALUE;
		        			float out1 = cur1;
		        			int count1 = 0;
		            		float next1 = -Float.MAX_VALUE;
					        float curExt1 = -Float.MAX_VALUE;
					        for (int x0 = 0; x0 < width; ++x0) {
					        	next1 = (floatBuffer1[x0]);
					        	if(x0 == 0) { cur1 = (next1); }
					        	else { cur1  = (next1 > curExt1      &&  cur1   < next1   ) ?   next1    : cur1; } 
					        	curExt1 = next1; // next iteration
					        	if (out1 > next1 && count1 < owner.order) {
					        		++count1; // keep current maximum
					        	} else {
					        		out1 = (count1 >= owner.order) ? cur1 : next1;
					        		cur1 = -Float.MAX_VALUE; // reset moving maximum
					        		count1 = 0; // reset counter
					        	}
					        	if(x0 < owner.order) {
					        		result[offset + maxPosition - x0] = out1;
					        	}
					        	else { // consider local maximum of the buffered (dilated) sequence:
					        		result[offset + maxPosition - x0] = Math.max(out1, floatBuffer1[x0 - owner.order]);
					        	}
					        }
							offset += width;
							++row;
						}
					} // all planes
				}
				break; 
			case Operations.DOUBLE: // double data
				// local references for the hot inner loops:
				for(int channel = 0; channel < channels; ++channel) {
					final double[] input = (double[])owner.in1[channel];
					final double[] result = (double[])owner.out1[channel];
	
					for (int plane = 0; plane < planeCount; ++plane) {
						int offset = plane * planeStride + rangeStart * width; // start of the first assigned row
						int row = rangeStart;
						while (row < rangeEnd) { // only the assigned range is used
			            	// Same start value choice as the float case, using the most negative
			            	// finite double.
			            	double cur = -Double.MAX_VALUE;
		        			double out = cur;
		        			int count = 0;
		            		double next;
					        for (int x = 0;   x < width;   ++x) {
					        	next = input[offset + x];
					            cur  = ( x > maxMinusOrder ) ? (cur < next ? next : cur) : -Double.MAX_VALUE; // running maximum near the right end
					            if (out > next && count < owner.order) {
					            	++count; // keep current maximum
					            } else {
					            	out = (x > maxMinusOrder && count >= owner.order) ? cur : next;
					            	cur = -Double.MAX_VALUE; // reset moving maximum
					            	count = 0; // reset counter
					            }
					        	if((x-owner.order) < 0) { // border condition: in this case, fill with moving maximum
					        		doubleBuffer1[maxPosition - x] = out; // stored in reverse order
					        	}
					        	else { // consider local maximum of original sequence:
					        		doubleBuffer1[maxPosition - x] = Math.max(out, input[offset + x - owner.order]);
					        	}
					        }
					        
					        double cur1 = -Double.MAX_VALUE;
		        			double out1 = cur1;
		        			int count1 = 0;
		            		double next1 = -Double.MAX_VALUE;
					        double curExt1 = -Double.MAX_VALUE;
					        for (int x0 = 0; x0 < width; ++x0) {
					        	next1 = (doubleBuffer1[x0]);
					        	if(x0 == 0) { cur1 = (next1); }
					        	else { cur1  = (next1 > curExt1      &&  cur1   < next1   ) ?   next1    : cur1; } 
					        	curExt1 = next1; // next iteration
					        	if (out1 > next1 && count1 < owner.order) {
					        		++count1; // keep current maximum
					        	} else {
					        		out1 = (count1 >= owner.order) ? cur1 : next1;
					        		cur1 = -Double.MAX_VALUE; // reset moving maximum
					        		count1 = 0; // reset counter
					        	}
					        	if(x0 < owner.order) {
					        		result[offset + maxPosition - x0] = out1;
					        	}
					        	else { // consider local maximum of the buffered (dilated) sequence:
					        		result[offset + maxPosition - x0] = Math.max(out1, doubleBuffer1[x0 - owner.order]);
					        	}
					        }
							offset += width;
							++row;
						}
					} // all planes
				}
				break; 
			default:
			    throw new IllegalArgumentException("Type not supported (yet).");
			} // switch(type)
		} while(true);
	}

}
