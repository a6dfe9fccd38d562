package app.filter;

/*
 * Works along diagonal lines, a thread needs temporal storage for one line
 */

final class SlidingExtremaWorker extends Thread {

	// Data to process
	private int rangeStart;
	private int rangeEnd;
	
	// Temp scratch data
	private int[] intScratch1 = null;
	private int[] intScratch2 = null;
	private int[] intScratch3 = null;
	private float[] floatScratch1 = null;
	private float[] floatScratch2 = null;
	private float[] floatScratch3 = null;
	private double[] doubleScratch1 = null;
	private double[] doubleScratch2 = null;
	private double[] doubleScratch3 = null;

	// Sync
	public Object lock = new Object();
	private boolean busy = false;

	private MorphPipeline params;
	
	public SlidingExtremaWorker(MorphPipeline params) {
		this.params = params;
	}

	/**
	 * The arguments are line numbers, not rows. run numbers the down-left lines 0..height-1 for
	 * lines that start in the last column, bottom row first, then height..height+width-1 for lines
	 * that start in row 0. dataType, width and height must be set before this call, because they
	 * choose the scratch type and size.
	 */
	public final void setRange(int startRow, int endRow) {
		this.rangeStart = startRow;
		this.rangeEnd = endRow;
		// A down-left line has at most min(width, height) elements, so max(width, height) always
		// fits one. Example: 640x480 gives 640 slots for lines of at most 480 elements.
		final int rawSize = Math.max(params.width, params.height);
		
		// Make sure all our data is big enough
		
		switch(params.dataType)
		{
			// Shorts and ints share the int scratch, because run widens shorts unsigned. Every
			// other type, -2 included, throws.
			case Operations.SHORT:
			case Operations.INTEGER:
			{
				doubleScratch1 = doubleScratch2 = doubleScratch3 = null;
				floatScratch1 = floatScratch2 = floatScratch3 = null;
				
				// Arrays are reused while the size stays the same. Only scratch1 is checked
				// because all three are always allocated together.
				if(intScratch1 == null || intScratch1.length != rawSize)
				{
					// Dropping the old array first lets it be collected if the new allocation
					// needs the room.
					intScratch1 = null;
					intScratch1 = new int[rawSize];
					intScratch2 = new int[rawSize];
					intScratch3 = new int[rawSize];
				}
			}
			break;
			case Operations.DOUBLE:
			{
				intScratch1 = intScratch2 = intScratch3 = null;
				floatScratch1 = floatScratch2 = floatScratch3 = null;
				
				if(doubleScratch1 == null || doubleScratch1.length != rawSize)
				{
					doubleScratch1 = null;
					doubleScratch1 = new double[rawSize];
					doubleScratch2 = new double[rawSize];
					doubleScratch3 = new double[rawSize];
				}
			}
			break;
			case Operations.FLOAT:
			{
				intScratch1 = intScratch2 = intScratch3 = null;
				doubleScratch1 = doubleScratch2 = doubleScratch3 = null;
				
				if(floatScratch1 == null || floatScratch1.length != rawSize)
				{
					floatScratch1 = null;
					floatScratch1 = new float[rawSize];
					floatScratch2 = new float[rawSize];
					floatScratch3 = new float[rawSize];
				}
			}
			break;
			default:
				throw new IllegalArgumentException("Type not supported (yet).");
		}
	}

	/*
	 * Threads keep waiting for their local lock, wake up to process data and go
	 * back to waiting
	 */

	@Override
	public final void run() {
		for (;;) {

			// Synchronize thread
			synchronized (lock) {
				try {
					params.onWorkerDone();
					lock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
			
			// Save to locals
			final int type = params.dataType;
			final int rowLength = params.width;
			final int height = params.height;
			final int channels = params.channels;
			// Stepping lastElement (width - 1) through the flat buffer moves one row down and one
			// column left, which is how every line is walked.
			final int lastElement = rowLength - 1;
			
			switch(type)
			{
			// & 0xFFFF makes the minimum treat shorts as 0..65535.
			case Operations.SHORT:
			{
				for(int z = 0; z < channels; z++)
				{
					final short[] inBuf = (short[])params.inputRows[z];
					final short[] outBuf = (short[])params.outputRows[z];
					
					// Lines starting at the last element of each row, bottom row first
					int row = height-1;
					// With a width*height buffer this is the last element of the bottom row. Each
					// step back by rowLength reaches the last element of the row above.
					int rowIndex = inBuf.length-1;
					int rowIndexNeg = 0;
					for(;row >= 0; row--, rowIndex-=rowLength, rowIndexNeg++)
					{
						// Operate only if thread responsible
						if(rangeStart > rowIndexNeg || rowIndexNeg >= rangeEnd)
						{
							continue;
						}
						
						// count ends as min(width, height - row). Example: 4x3 at row 1 gives 2
						// elements, (1,3) and (2,2).
						int count = 0;
						for(int i = lastElement, index = rowIndex, val = row; 0 <= i && val < height; i--, count++, val++, index+=lastElement)
						{
							// Gather the line into scratch2
							intScratch2[count] = inBuf[index] & 0xFFFF;
						}
						
						// Compute minimum
						slidingMinInt(intScratch2, params.order, intScratch3, count);
						
						// Write back to output
						for(int i = 0, index = rowIndex; i < count; i++, index += lastElement)
						{
							// The minimum of values in 0..65535 stays in that range, so the cast
							// restores the original 16 bits.
							outBuf[index] = (short)intScratch3[i];
						}
					}
					
					// Lines starting in the first row
					for(row = lastElement; row >= 0; row--, rowIndexNeg++)
					{
						// Operate only if thread responsible
						if(rangeStart > rowIndexNeg || rowIndexNeg >= rangeEnd)
						{
							continue;
						}
						
						// Here row is a column: the line starts at (0, row) and count ends as
						// min(row + 1, height).
						int count = 0;
						for(int i = row, index = row, val = 0; 0 <= i && val < height; i--, count++, val++, index+=lastElement)
						{
							// Gather the line into scratch2
							intScratch2[count] = inBuf[index] & 0xFFFF;
						}
						
						// Compute minimum
						slidingMinInt(intScratch2, params.order, intScratch3, count);
						
						// Write back to output
						for(int i = 0, index = row; i < count; i++, index += lastElement)
						{
							outBuf[index] = (short)intScratch3[i];
						}
					}
				}
			} break;
			case Operations.INTEGER:
			{
				for(int z = 0; z < channels; z++)
				{
					final int[] inBuf = (int[])params.inputRows[z];
					final int[] outBuf = (int[])params.outputRows[z];
					
					// Lines starting at the last element of each row, bottom row first
					int row = height-1;
					int rowIndex = inBuf.length-1;
					int rowIndexNeg = 0;
					for(;row >= 0; row--, rowIndex-=rowLength, rowIndexNeg++)
					{
						// Operate only if thread responsible
						if(rangeStart > rowIndexNeg || rowIndexNeg >= rangeEnd)
						{
							continue;
						}
						
						int count = 0;
						for(int i = lastElement, index = rowIndex, val = row; 0 <= i && val < height; i--, count++, val++, index+=lastElement)
						{
							// Gather the line into scratch2
							intScratch2[count] = inBuf[index];
						}
						
						// Compute minimum
						slidingMinInt(intScratch2, params.order, intScratch3, count);
						
						// Write back to output
						for(int i = 0, index = rowIndex; i < count; i++, index += lastElement)
						{
							outBuf[index] = intScratch3[i];
						}
					}
					
					// Lines starting in the first row
					for(row = lastElement; row >= 0; row--, rowIndexNeg++)
					{
						// Operate only if thread responsible
						if(rangeStart > rowIndexNeg || rowIndexNeg >= rangeEnd)
						{
							continue;
						}
						
						int count = 0;
						for(int i = row, index = row, val = 0; 0 <= i && val < height; i--, count++, val++, index+=lastElement)
						{
							// Gather the line into scratch2
							intScratch2[count] = inBuf[index];
						}
						
						// Compute minimum
						slidingMinInt(intScratch2, params.order, intScratch3, count);
						
						// Write back to output
						for(int i = 0, index = row; i < count; i++, index += lastElement)
						{
							outBuf[index] = intScratch3[i];
						}
					}
				}
			} break;
			case Operations.DOUBLE:
			{
				for(int z = 0; z < channels; z++)
				{
					final double[] inBuf = (double[])params.inputRows[z];
					final double[] outBuf = (double[])params.outputRows[z];
					
					// Lines starting at the last element of each row, bottom row first
					int row = height-1;
					int rowIndex = inBuf.length-1;
					int rowIndexNeg = 0;
					for(;row >= 0; row--, rowIndex-=rowLength, rowIndexNeg++)
					{
						// Operate only if thread responsible
						if(rangeStart > rowIndexNeg || rowIndexNeg >= rangeEnd)
						{
							continue;
						}
						
						int count = 0;
						for(int i = lastElement, index = rowIndex, val = row; 0 <= i && val < height; i--, count++, val++, index+=lastElement)
						{
							// Gather the line into scratch2
							doubleScratch2[count] = inBuf[index];
						}
						
						// Compute minimum
						slidingMinDouble(doubleScratch2, params.order, doubleScratch3, count);
						
						// Write back to output
						for(int i = 0, index = rowIndex; i < count; i++, index += lastElement)
						{
							outBuf[index] = doubleScratch3[i];
						}
					}
					
					// Lines starting in the first row
					for(row = lastElement; row >= 0; row--, rowIndexNeg++)
					{
						// Operate only if thread responsible
						if(rangeStart > rowIndexNeg || rowIndexNeg >= rangeEnd)
						{
							continue;
						}
						
						int count = 0;
						for(int i = row, index = row, val = 0; 0 <= i && val < height; i--, count++, val++, index+=lastElement)
						{
							// Gather the line into scratch2
							doubleScratch2[count] = inBuf[index];
						}
						
						// Compute minimum
						slidingMinDouble(doubleScratch2, params.order, doubleScratch3, count);
						
						// Write back to output
						for(int i = 0, index = row; i < count; i++, index += lastElement)
						{
							outBuf[index] = doubleScratch3[i];
						}
					}
				}
			} break;
			case Operations.FLOAT:
			{
				for(int z = 0; z < channels; z++)
				{
					final float[] inBuf = (float[])params.inputRows[z];
					final float[] outBuf = (float[])params.outputRows[z];
					
					// Lines starting at the last element of each row, bottom row first
					int row = height-1;
					int rowIndex = inBuf.length-1;
					int rowIndexNeg = 0;
					for(;row >= 0; row--, rowIndex-=rowLength, rowIndexNeg++)
					{
						// Operate only if thread responsible
						if(rangeStart > rowIndexNeg || rowIndexNeg >= rangeEnd)
						{
							continue;
						}
						
						int count = 0;
						for(int i = lastElement, index = rowIndex, val = row; 0 <= i && val < height; i--, count++, val++, index+=lastElement)
						{
							// Gather the line into scratch2
							floatScratch2[count] = inBuf[index];
						}
						
						// Compute minimum
						slidingMinFloat(floatScratch2, params.order, floatScratch3, count);
						
						// Write back to output
						for(int i = 0, index = rowIndex; i < count; i++, index += lastElement)
						{
							outBuf[index] = floatScratch3[i];
						}
					}
					
					// Lines starting in the first row
					for(row = lastElement; row >= 0; row--, rowIndexNeg++)
					{
						// Operate only if thread responsible
						if(rangeStart > rowIndexNeg || rowIndexNeg >= rangeEnd)
						{
							continue;
						}
						
						int count = 0;
						for(int i = row, index = row, val = 0; 0 <= i && val < height; i--, count++, val++, index+=lastElement)
						{
							// Gather the line into scratch2
							floatScratch2[count] = inBuf[index];
						}
						
						// Compute minimum
						slidingMinFloat(floatScratch2, params.order, floatScratch3, count);
						
						// Write back to output
						for(int i = 0, index = row; i < count; i++, index += lastElement)
						{
							outBuf[index] = floatScratch3[i];
						}
					}
				}
			} break;
			default:
				throw new IllegalArgumentException("Type not supported (yet).");
			}

		}
	}

	/**
	 * Reads rawArray[0..n) and writes rawArrayB[0..n), with intScratch1 as the intermediate, so
	 * neither argument may be intScratch1 and all three need n slots. n = 0 writes nothing.
	 * Example with order 1: [5,2,7,8,6] gives intScratch1 [6,7,2,2,5] and rawArrayB [2,2,2,6,6].
	 */
	private final void slidingMinInt(int[] rawArray, final int order, int[] rawArrayB, final int n) {

		int o = order;

		int min_rev, min1_rev;
		int min_fwd, min1_fwd;
		int min_out;
		int rev_max, fwd_max;

		int i = 0, a = 0, b = 0;
		int s = n - 1;

		// MAX_VALUE starts every running minimum, since no element compares above it.
		min_rev = min1_rev = Integer.MAX_VALUE;
		min_fwd = min1_fwd = Integer.MAX_VALUE;

		rev_max = fwd_max = 0;

		// Positions i > b are the last o elements, where min_rev collects a running minimum of the
		// tail.
		b = s - o;

		/*
		 * first pass runs over the input and stores its result reversed in intScratch1
		 */
		for (a = 0; a < n; a++) {
			i = a;

			min1_rev = min_rev;
			min1_fwd = min_fwd;

			min_fwd = rawArray[i];

			if (i > b) {
				if (min_rev > min_fwd)
					min_rev = min_fwd;
			} else
				min_rev = Integer.MAX_VALUE;

			// fwd_max counts how many steps min_fwd has been carried forward from an earlier
			// element, capped at o.
			if (min1_fwd < min_fwd && fwd_max < o) {
				min_fwd = min1_fwd;
				fwd_max++;
			} else {
				if (i > b && fwd_max >= o)
					min_fwd = min_rev;
				min_rev = Integer.MAX_VALUE;
				fwd_max = 0;
			}

			// Below index o there is no element o back, so only the carried minimum is stored.
			// Writing to s - i stores the pass reversed: i = 0 lands in slot n - 1.
			if (i - o < 0) {
				intScratch1[s - i] = min_fwd;
			} else {
				intScratch1[s - i] = Math.min(min_fwd, rawArray[i - o]);
			}
		}

		/*
		 * second pass runs over the reversed data and writes the result in the original order
		 */
		min_rev = min1_rev = Integer.MAX_VALUE;
		min_fwd = min1_fwd = Integer.MAX_VALUE;
		min_out = Integer.MAX_VALUE;
		rev_max = fwd_max = 0;
		for (a = 0; a < n; a++) {
			i = a;

			min1_rev = min_rev;
			min1_fwd = min_fwd;

			min_rev = intScratch1[i];
			// The first element seeds min_fwd.
			if (i == 0)
				min_fwd = min_rev;
			else if (min_rev < min1_rev && min_fwd > min_rev) {
				min_fwd = min_rev;
			}

			if (min_out < min_rev && rev_max < o)
				rev_max++;
			else {
				if (rev_max >= o)
					min_out = min_fwd;
				else
					min_out = min_rev;
				min_fwd = Integer.MAX_VALUE;
				rev_max = 0;
			}

			// This pass reads the reversed buffer and writes to s - i again, so rawArrayB comes
			// out in input order.
			if (i < o) {
				rawArrayB[s - i] = min_out;
			} else {
				rawArrayB[s - i] = Math.min(min_out, intScratch1[i - o]);
			}

		}

	}

	/**
	 * Same two passes as slidingMinInt, using doubleScratch1 as the intermediate.
	 */
	private final void slidingMinDouble(double[] rawArray, final int order, double[] rawArrayB, final int n) {

		int o = order;

		double min_rev, min1_rev;
		double min_fwd, min1_fwd;
		double min_out;
		int rev_max, fwd_max;

		int i = 0, a = 0, b = 0;
		int s = n - 1;

		min_rev = min1_rev = Double.MAX_VALUE;
		min_fwd = min1_fwd = Double.MAX_VALUE;

		rev_max = fwd_max = 0;

		b = s - o;

		/*
		 * first pass runs over the input and stores its result reversed in doubleScratch1
		 */
		for (a = 0; a < n; a++) {
			i = a;

			min1_rev = min_rev;
			min1_fwd = min_fwd;

			min_fwd = rawArray[i];

			if (i > b) {
				if (min_rev > min_fwd)
					min_rev = min_fwd;
			} else
				min_rev = Double.MAX_VALUE;

			if (min1_fwd < min_fwd && fwd_max < o) {
				min_fwd = min1_fwd;
				fwd_max++;
			} else {
				if (i > b && fwd_max >= o)
					min_fwd = min_rev;
				min_rev = Double.MAX_VALUE;
				fwd_max = 0;
			}

			if (i - o < 0) {
				doubleScratch1[s - i] = min_fwd;
			} else {
				doubleScratch1[s - i] = Math.min(min_fwd, rawArray[i - o]);
			}
		}

		/*
		 * second pass runs over the reversed data and writes the result in the original order
		 */
		min_rev = min1_rev = Double.MAX_VALUE;
		min_fwd = min1_fwd = Double.MAX_VALUE;
		min_out = Double.MAX_VALUE;
		rev_max = fwd_max = 0;
		for (a = 0; a < n; a++) {
			i = a;

			min1_rev = min_rev;
			min1_fwd = min_fwd;

			min_rev = doubleScratch1[i];
			if (i == 0)
				min_fwd = min_rev;
			else if (min_rev < min1_rev && min_fwd > min_rev) {
				min_fwd = min_rev;
			}

			if (min_out < min_rev && rev_max < o)
				rev_max++;
			else {
				if (rev_max >= o)
					min_out = min_fwd;
				else
					min_out = min_rev;
				min_fwd = Double.MAX_VALUE;
				rev_max = 0;
			}

			if (i < o) {
				rawArrayB[s - i] = min_out;
			} else {
				rawArrayB[s - i] = Math.min(min_out, doubleScratch1[i - o]);
			}

		}

	}

	/**
	 * Same two passes as slidingMinInt, using floatScratch1 as the intermediate.
	 */
	private final void slidingMinFloat(float[] rawArray, final int order, float[] rawArrayB, final int n) {

		int o = order;

		float min_rev, min1_rev;
		float min_fwd, min1_fwd;
		float min_out;
		int rev_max, fwd_max;

		int i = 0, a = 0, b = 0;
		int s = n - 1;

		min_rev = min1_rev = Float.MAX_VALUE;
		min_fwd = min1_fwd = Float.MAX_VALUE;

		rev_max = fwd_max = 0;

		b = s - o;

		/*
		 * first pass runs over the input and stores its result reversed in floatScratch1
		 */
		for (a = 0; a < n; a++) {
			i = a;

			min1_rev = min_rev;
			min1_fwd = min_fwd;

			min_fwd = rawArray[i];

			if (i > b) {
				if (min_rev > min_fwd)
					min_rev = min_fwd;
			} else
				min_rev = Float.MAX_VALUE;

			if (min1_fwd < min_fwd && fwd_max < o) {
				min_fwd = min1_fwd;
				fwd_max++;
			} else {
				if (i > b && fwd_max >= o)
					min_fwd = min_rev;
				min_rev = Float.MAX_VALUE;
				fwd_max = 0;
			}

			if (i - o < 0) {
				floatScratch1[s - i] = min_fwd;
			} else {
				floatScratch1[s - i] = Math.min(min_fwd, rawArray[i - o]);
			}
		}

		/*
		 * second pass runs over the reversed data and writes the result in the original order
		 */
		min_rev = min1_rev = Float.MAX_VALUE;
		min_fwd = min1_fwd = Float.MAX_VALUE;
		min_out = Float.MAX_VALUE;
		rev_max = fwd_max = 0;
		for (a = 0; a < n; a++) {
			i = a;

			min1_rev = min_rev;
			min1_fwd = min_fwd;

			min_rev = floatScratch1[i];
			if (i == 0)
				min_fwd = min_rev;
			else if (min_rev < min1_rev && min_fwd > min_rev) {
				min_fwd = min_rev;
			}

			if (min_out < min_rev && rev_max < o)
				rev_max++;
			else {
				if (rev_max >= o)
					min_out = min_fwd;
				else
					min_out = min_rev;
				min_fwd = Float.MAX_VALUE;
				rev_max = 0;
			}

			if (i < o) {
				rawArrayB[s - i] = min_out;
			} else {
				rawArrayB[s - i] = Math.min(min_out, floatScratch1[i - o]);
			}

		}

	}
}
