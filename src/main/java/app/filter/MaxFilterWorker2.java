/*
 * Computes a running maximum along the image's anti-diagonals for a MorphologyEngine, whose fields
 * supply the image size, sample type, channel count, radius and per-channel input and output
 * arrays. setRange picks which diagonal indices this worker owns and sizes reusable buffers for
 * the current type. Each time run is woken on lock, it copies every owned diagonal into a buffer,
 * filters it with the sliding-max routine for that type, and writes the result back to the same
 * pixels. After each pass the thread reports through workerFinished and waits again.
 */
package app.filter;

/**
 * This is an auxiliary class of MorphologyEngine.
 * It applies a sliding maximum along the anti-diagonals of the image whose indices fall in its range.
 */
final class MaxFilterWorker2 extends Thread
{
	/**
	 * Half-open range [startRow, endRow) of diagonal indices, not image rows. run numbers the
	 * diagonals that start in the last column 0 to height-1 from the bottom up, then those
	 * starting in the first row height to height+width-1 from the right.
	 */
	private int startRow, endRow;
	
	/**
	 * One buffer set per sample type; SHORT data also uses the int set because its values are
	 * widened to int before filtering. scratch holds the reversed result of the first sliding-max
	 * pass, the other two hold a diagonal before and after filtering.
	 */
	private int[] scratch_int = null;
	private int[] inputRowInt = null;
	private int[] outputRowInt = null;
	
	private float[] scratch_float = null;
	private float[] inputRowFloat = null;
	private float[] outputRowFloat = null;
	
	private double[] scratch_double = null;
	private double[] inputRowDouble = null;
	private double[] outputRowDouble = null;
	
	/**
	 * Monitor that run waits on after calling workerFinished; a notify on it starts the next pass.
	 */
	public Object lock = new Object();
	
	private boolean running = false;
	private MorphologyEngine context;
	
	public MaxFilterWorker2(MorphologyEngine context)
	{
		super();
		this.context = context;
	}
	
	/**
	 * Must be called for the type the engine will have when run next wakes, since run casts to
	 * that type and uses the matching buffers; types other than DOUBLE, FLOAT, SHORT and INTEGER
	 * throw here.
	 */
	public final void setRange(int startRow, int endRow)
	{
		this.startRow = startRow;
		this.endRow = endRow;
		
		// A diagonal holds at most min(width, height) pixels, so buffers of max(width, height) fit
		// any diagonal.
		int size = Math.max(context.width, context.height);
		
		switch(context.type)
		{
			case Operations.DOUBLE: //DOUBLE
			{
				this.outputRowInt = null;
				this.inputRowInt = null;
				this.scratch_int = null;
				this.outputRowFloat = null;
				this.inputRowFloat = null;
				this.scratch_float = null;
				
				// Reallocation happens only when the size changes, so same-sized images reuse the
				// buffers; the three arrays are made together, so checking scratch covers all of
				// them. The other types' arrays are dropped first.
				if (this.scratch_double == null || this.scratch_double.length != size)
				{
					scratch_double = null;
					scratch_double = new double[size];
					this.inputRowDouble = new double[size];
					this.outputRowDouble = new double[size];
				}
			}
			break;

			case Operations.FLOAT: //FLOAT
			{				
				this.outputRowInt = null;
				this.inputRowInt = null;
				this.scratch_int = null;
				this.outputRowDouble = null;
				this.inputRowDouble = null;
				this.scratch_double = null;
				
				if (this.scratch_float == null || this.scratch_float.length != size)
				{
					this.scratch_float = null;					
					this.scratch_float = new float[size];
					this.inputRowFloat = new float[size];
					this.outputRowFloat = new float[size];
				}
			}
			break;

			case Operations.SHORT: //SHORT
			case Operations.INTEGER: //INT
			{	
				this.outputRowDouble = null;
				this.inputRowDouble = null;
				this.scratch_double = null;
				this.outputRowFloat = null;
				this.inputRowFloat = null;
				this.scratch_float = null;
				
				if (this.scratch_int == null || this.scratch_int.length != size)
				{
					this.scratch_int = null;
					this.scratch_int = new int[size];
					this.inputRowInt = new int[size];
					this.outputRowInt = new int[size];
				}
			}			
			break;
			
			
			default:
				throw new IllegalArgumentException("Type not supported (yet).");
		}
	}
        
	/**
	 * Each turn reports completion before waiting, so the first report comes as soon as the thread
	 * starts, before any work. An InterruptedException is printed and the pass then runs as if
	 * notified.
	 */
	public final void run()
	{
		while(true)
		{
			synchronized (lock)
			{
				try
				{
					context.workerFinished();
					lock.wait();
				}
				catch (InterruptedException ex) { ex.printStackTrace(); }
			}
			
			int type = this.context.type;
			int width1 = this.context.width, height = this.context.height;
			int channels = this.context.channels, len, width2;
			
			// Stepping an index by width-1 moves one row down and one column left: with width 5,
			// index 4 (row 0, column 4) goes to 8 (row 1, column 3), then 12.
			width2 = width1 - 1;

			
			switch (type)
			{
				
				case Operations.FLOAT: //FLOAT
				{
					for (int i = 0; i < channels; i++)
					{
						float[] input = (float[]) this.context.inputRows[i];
						float[] output = (float[]) this.context.outputRows[i];
						
						// The counter carries on from the first loop into the second, so each
						// diagonal gets the index that the range is tested against.
						int diagonal = 0;
						
						// Diagonals starting in the last column, bottom row first
						for (int y = height-1, p0 = input.length-1; y >= 0; y--, diagonal++, p0 -= width1)
						{
							// p0 begins at the last element, the bottom-right pixel when the array
							// holds width*height values, and moves up one row per iteration. The
							// walk from row y stops at the bottom or left edge, covering
							// min(width, height - y) pixels; height 3, width 5 and y = 1 give two.
							if (startRow <= diagonal && diagonal < endRow)
							{
								len = 0;
								for (int x = width2, yy = y, p1 = p0; x >= 0 && yy < height; x--, yy++, p1 += width2)
									inputRowFloat[len++] = input[p1];

								slidingMaxFloat(inputRowFloat, context.order, outputRowFloat, len);

								for (int x = 0, p1 = p0; x < len; x++, p1 += width2)
									output[p1] = outputRowFloat[x];
							}
						}
						
						// Diagonals starting in the first row, last column first
						for (int x = width2; x >= 0; x--, diagonal++)
						{
							if (startRow <= diagonal && diagonal < endRow)
							{
								len = 0;
								// From column x in row 0 the walk covers min(x+1, height) pixels;
								// x = 2 and height 4 visit columns 2, 1, 0 in rows 0 to 2.
								for (int xx = x, y = 0, p1 = x; xx >= 0 && y < height; xx--, y++, p1 += width2)
									inputRowFloat[len++] = input[p1];

								slidingMaxFloat(inputRowFloat, context.order, outputRowFloat, len);

								for (int y = 0, p1 = x; y < len; y++, p1 += width2)
									output[p1] = outputRowFloat[y];
							}
						}
					}
				}
				break;
				
				case Operations.INTEGER: //INT
				{
					for (int i = 0; i < channels; i++)
					{
						int[] input = (int[]) this.context.inputRows[i];
						int[] output = (int[]) this.context.outputRows[i];
						
						int diagonal = 0;
						
						// Diagonals starting in the last column, bottom row first
						for (int y = height-1, p0 = input.length-1; y >= 0; y--, diagonal++, p0 -= width1)
						{
							if (startRow <= diagonal && diagonal < endRow)
							{
								len = 0;
								for (int x = width2, yy = y, p1 = p0; x >= 0 && yy < height; x--, yy++, p1 += width2)
									inputRowInt[len++] = input[p1];

								slidingMaxInt(inputRowInt, context.order, outputRowInt, len);

								for (int x = 0, p1 = p0; x < len; x++, p1 += width2)
									output[p1] = outputRowInt[x];
							}
						}
						
						// Diagonals starting in the first row, last column first
						for (int x = width2; x >= 0; x--, diagonal++)
						{
							if (startRow <= diagonal && diagonal < endRow)
							{
								len = 0;
								for (int xx = x, y = 0, p1 = x; xx >= 0 && y < height; xx--, y++, p1 += width2)
									inputRowInt[len++] = input[p1];

								slidingMaxInt(inputRowInt, context.order, outputRowInt, len);

								for (int y = 0, p1 = x; y < len; y++, p1 += width2)
									output[p1] = outputRowInt[y];
							}
						}
					}
				}
				break;
                                
				case Operations.SHORT: //SHORT
				{
					for (int i = 0; i < channels; i++)
					{
						short[] input = (short[]) this.context.inputRows[i];
						short[] output = (short[]) this.context.outputRows[i];
						
						int diagonal = 0;
						
						// Diagonals starting in the last column, bottom row first
						for (int y = height-1, p0 = input.length-1; y >= 0; y--, diagonal++, p0 -= width1)
						{
							if (startRow <= diagonal && diagonal < endRow)
							{
								len = 0;
								for (int x = width2, yy = y, p1 = p0; x >= 0 && yy < height; x--, yy++, p1 += width2)
									inputRowInt[len++] = input[p1] & 0xffff;

								slidingMaxInt(inputRowInt, context.order, outputRowInt, len);

								for (int x = 0, p1 = p0; x < len; x++, p1 += width2)
									output[p1] = (short) outputRowInt[x];
							}
						}
						
						// Diagonals starting in the first row, last column first
						for (int x = width2; x >= 0; x--, diagonal++)
						{
							if (startRow <= diagonal && diagonal < endRow)
							{
								len = 0;
								for (int xx = x, y = 0, p1 = x; xx >= 0 && y < height; xx--, y++, p1 += width2)
									inputRowInt[len++] = input[p1] & 0xffff;

								slidingMaxInt(inputRowInt, context.order, outputRowInt, len);

								for (int y = 0, p1 = x; y < len; y++, p1 += width2)
									output[p1] = (short) outputRowInt[y];
							}
						}
					}
				}
				break;
                                
				case Operations.DOUBLE: //DOUBLE
				{
					for (int i = 0; i < channels; i++)
					{
						double[] input = (double[]) this.context.inputRows[i];
						double[] output = (double[]) this.context.outputRows[i];
						
						int diagonal = 0;
						
						// Diagonals starting in the last column, bottom row first
						for (int y = height-1, p0 = input.length-1; y >= 0; y--, diagonal++, p0 -= width1)
						{
							if (startRow <= diagonal && diagonal < endRow)
							{
								len = 0;
								for (int x = width2, yy = y, p1 = p0; x >= 0 && yy < height; x--, yy++, p1 += width2)
									inputRowDouble[len++] = input[p1];

								slidingMaxDouble(inputRowDouble, context.order, outputRowDouble, len);

								for (int x = 0, p1 = p0; x < len; x++, p1 += width2)
									output[p1] = outputRowDouble[x];
							}
						}
						
						// Diagonals starting in the first row, last column first
						for (int x = width2; x >= 0; x--, diagonal++)
						{
							if (startRow <= diagonal && diagonal < endRow)
							{
								len = 0;
								for (int xx = x, y = 0, p1 = x; xx >= 0 && y < height; xx--, y++, p1 += width2)
									inputRowDouble[len++] = input[p1];

								slidingMaxDouble(inputRowDouble, context.order, outputRowDouble, len);

								for (int y = 0, p1 = x; y < len; y++, p1 += width2)
									output[p1] = outputRowDouble[y];
							}
						}
					}
				}
				break;				
								
				default:
					throw new IllegalArgumentException("Type not supported (yet).");
			}
		}
	}
        
	/**
	 * Runs the same block scheme twice. The first pass goes forward and stores each result in
	 * reverse order in scratch_int; the second runs over that reversed data and writes output
	 * reversed again, restoring the original order. Traced with input 1, 5, 2, 3 and radius 1: the
	 * first pass yields 1, 5, 5, 3 and the output is 5, 5, 5, 3. len must not exceed
	 * scratch_int.length; len 0 writes nothing.
	 */
	private void slidingMaxInt(int[] input, int radius, int[] output, int len)
	{
		// border is the last index before the final radius elements; maxi only accumulates past
		// it, and the carried maximum may take maxi's value there.
		int leng = len-1, border = leng-radius;

		int window, positive, max = Integer.MIN_VALUE, maxi = Integer.MIN_VALUE, windows = 0, maxs = Integer.MIN_VALUE;        

		// Forward pass, stored reversed in scratch_int
		for (int i = 0; i < len; i++)
		{
			int memi = maxi, mems = maxs, m = input[i];

			if (i > border)
			{
				if (memi < m) maxi = m; else maxi = memi;
			}
			else maxi = max;

			// maxs keeps its earlier value while that value exceeds the current one and fewer than
			// radius steps have passed; otherwise the block restarts at the current value, or at
			// maxi near the end.
			if (mems > m && windows < radius)
			{
				maxs = mems;
				windows++;
			}
			else
			{
				if (i > border && windows >= radius) maxs = maxi; else maxs = m;

				maxi = max;
				windows = 0;
			}

			// The carried block maximum is joined with the value radius positions back; the first
			// radius positions have no such value.
			if (i-radius < 0) window = maxs; else window = Math.max(maxs, input[i-radius]);

			scratch_int[leng-i] = window;
		}

		// Second pass over the reversed data, written back in original order
		maxi = max; maxs = max; windows = 0; int m = max;

		for (int i = 0; i < len; i++)
		{
			int memi = maxi, mems = maxs, prev = m;
			m = scratch_int[i];

			if (i == 0) { maxi = m; } 
			else if (m > prev && maxi < m) maxi = m; 
			else maxi = memi;

			if (mems > m && windows < radius) { maxs = mems; windows++; }
			else 
			{
				if (windows >= radius) maxs = maxi; else maxs = m;

				maxi = max;
				windows = 0;
			}

			if (i < radius) positive = maxs; else positive = Math.max(maxs, scratch_int[i-radius]);

			// Writing at leng-i undoes the first reversal; in the traced example scratch_int holds
			// 3, 5, 5, 1 and output receives 5, 5, 5, 3.
			output[leng-i] = positive;
		}
	}
        
        
	/**
	 * Same two-pass scheme as slidingMaxInt on doubles, using scratch_double; with radius 1, input
	 * 1.0, 5.0, 2.0, 3.0 becomes 5.0, 5.0, 5.0, 3.0.
	 */
	private void slidingMaxDouble(double[] src, int radius, double[] dst, int len)
	{
		int leng = len-1, border = leng-radius, windows = 0;

		// -Double.MAX_VALUE, the lowest finite double, takes the part Integer.MIN_VALUE has in the
		// int version.
		double window, negative, max = -Double.MAX_VALUE, maxi = -Double.MAX_VALUE, maxs = -Double.MAX_VALUE;

		// Forward pass, stored reversed in scratch_double
		for (int k = 0; k < len; k++)
		{
			double memi = maxi, mems = maxs, m = src[k];

			if (k > border)
			{
				if (memi < m) maxi = m; else maxi = memi;
			}
			else maxi = max;

			if (mems > m && windows < radius)
			{
				maxs = mems;
				windows++;
			}
			else
			{
				if (k > border && windows >= radius) maxs = maxi; else maxs = m;

				maxi = max;
				windows = 0;
			}

			if (k-radius < 0) window = maxs; else window = Math.max(maxs, src[k-radius]);

			scratch_double[leng-k] = window;
		}

		// Second pass over the reversed data, written back in original order
		maxi = max; maxs = max; windows = 0; double m = max;

		for (int k = 0; k < len; k++)
		{
			double memi = maxi, mems = maxs, prev = m;
			m = scratch_double[k];

			if (k == 0) { maxi = m; }
			else if (m > prev && maxi < m) maxi = m;
			else maxi = memi;

			if (mems > m && windows < radius) { maxs = mems; windows++; }
			else
			{
				if (windows >= radius) maxs = maxi; else maxs = m;

				maxi = max;
				windows = 0;
			}

			if (k < radius) negative = maxs; else negative = Math.max(maxs, scratch_double[k-radius]);

			dst[leng-k] = negative;
		}
	}
        
	/**
	 * Same two-pass scheme as slidingMaxInt on floats, using scratch_float, which setRange must
	 * have sized for FLOAT.
	 */
	private void slidingMaxFloat(float[] src, int radius, float[] dst, int len)
	{
		int leng = len-1, border = leng-radius, windows = 0;

		float window, negative, max = -Float.MAX_VALUE, maxi = -Float.MAX_VALUE, maxs = -Float.MAX_VALUE;

		// Forward pass, stored reversed in scratch_float
		for (int k = 0; k < len; k++)
		{
			float memi = maxi, mems = maxs, m = src[k];

			if (k > border)
			{
				if (memi < m) maxi = m; else maxi = memi;
			}
			else maxi = max;

			if (mems > m && windows < radius)
			{
				maxs = mems;
				windows++;
			}
			else
			{
				if (k > border && windows >= radius) maxs = maxi; else maxs = m;

				maxi = max;
				windows = 0;
			}

			if (k-radius < 0) window = maxs; else window = Math.max(maxs, src[k-radius]);

			scratch_float[leng-k] = window;
		}

		// Second pass over the reversed data, written back in original order
		maxi = max; maxs = max; windows = 0; float m = max;

		for (int k = 0; k < len; k++)
		{
			float memi = maxi, mems = maxs, prev = m;
			m = scratch_float[k];

			if (k == 0) { maxi = m; }
			else if (m > prev && maxi < m) maxi = m;
			else maxi = memi;

			if (mems > m && windows < radius) { maxs = mems; windows++; }
			else
			{
				if (windows >= radius) maxs = maxi; else maxs = m;

				maxi = max;
				windows = 0;
			}

			if (k < radius) negative = maxs; else negative = Math.max(maxs, scratch_float[k-radius]);

			dst[leng-k] = negative;
		}
	}
}
