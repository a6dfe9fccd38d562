/*
 * For each image row in its range, builds the output row from the input row and then keeps the
 * larger value against input pixels from rows up to the engine's order away on either side,
 * shifted one column per row of distance, through ArrayCompare's elementwise maximum. The thread
 * reports with workerFinished, waits on lock, and on each wake re-reads type, size, channel count
 * and per-channel arrays from the engine for one pass. The destination offsets and lengths passed
 * stay inside rows startRow to endRow-1, while reads reach into neighbouring input rows.
 */
package app.filter;

import imaging.ArrayCompare;

/**
 * This is an auxiliary class of MorphologyEngine.
 * For each row in its range it combines the row with shifted neighbouring rows by an elementwise maximum.
 */
final class RowCopyWorker2 extends Thread
{
	/**
	 * Half-open range of image rows this worker fills in the output.
	 */
	private int startRow, endRow;
	private MorphologyEngine context;
	public Object lock = new Object();
	private boolean running = false;
	
	public RowCopyWorker2(MorphologyEngine context)
	{
		super();
		this.context = context;
	}
	
	/**
	 * Nothing is allocated here, so unlike the diagonal worker any type run handles, including
	 * BYTE, needs no preparation.
	 */
	public final void setRange(int startRow, int endRow)
	{
		this.startRow = startRow;
		this.endRow = endRow;
	}
	
	/**
	 * Reports completion before waiting, so the first report precedes any work; an
	 * InterruptedException is printed and the pass then runs.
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
			
			// Read fresh each pass, so a new image or order takes effect without restarting the
			// thread.
			int type = this.context.type;
			int width = this.context.width, height = this.context.height;
			int channels = this.context.channels;
			
			switch (type)
			{
				
				case Operations.FLOAT: //FLOAT
				{
					for (int i = 0; i < channels; i++)
					{
						float[] input = (float[]) this.context.inputRows[i];
						float[] output = (float[]) this.context.outputRows[i];
						
						int y1, p1, offset;
						
						// The row is copied first so the maxima accumulate from its own values
						// rather than from an earlier pass. For row k above, the input offset sits
						// k columns into that row with length width-k, lining column x up with
						// column x+k of row y1-k; below, the destination starts k columns in,
						// pairing column x with column x-k of row y1+k. Width 4, row 2, order 1:
						// input 5 against output 8 and input 12 against output 9, three elements
						// each.
						for (y1 = startRow, p1 = y1*width, offset = -width; y1 < endRow; y1++, p1 += width)
						{
							// Copy current row
							System.arraycopy(input, p1, output, p1, width);

							// Combine with the rows above
							for (int o2 = p1+offset, d = -1; d >= -this.context.order && o2 >= 0; o2 += offset, d--)
								ArrayCompare.elementwiseMaxFloat(input, o2-d, output, p1, output, p1, width+d);
							
							// Combine with the rows below
							for (int x1 = 1, offset2 = p1+width; x1 <= this.context.order && y1+x1 < height; x1++, offset2 += width)
								ArrayCompare.elementwiseMaxFloat(input, offset2, output, p1+x1, output, p1+x1, width-x1);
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
						
						int y1, p1, offset;
						
						for (y1 = startRow, p1 = y1*width, offset = -width; y1 < endRow; y1++, p1 += width)
						{
							// Copy current row
							System.arraycopy(input, p1, output, p1, width);

							// Combine with the rows above
							for (int o2 = p1+offset, d = -1; d >= -this.context.order && o2 >= 0; o2 += offset, d--)
								ArrayCompare.elementwiseMaxInt(input, o2-d, output, p1, output, p1, width+d);
							
							// Combine with the rows below
							for (int x1 = 1, offset2 = p1+width; x1 <= this.context.order && y1+x1 < height; x1++, offset2 += width)
								ArrayCompare.elementwiseMaxInt(input, offset2, output, p1+x1, output, p1+x1, width-x1);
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
						
						int y1, p1, offset;
						
						// Same steps on shorts, compared through the unsigned-short maximum.
						for (y1 = startRow, p1 = y1*width, offset = -width; y1 < endRow; y1++, p1 += width)
						{
							// Copy current row
							System.arraycopy(input, p1, output, p1, width);

							// Combine with the rows above
							for (int o2 = p1+offset, d = -1; d >= -this.context.order && o2 >= 0; o2 += offset, d--)
								ArrayCompare.elementwiseMaxUnsignedShort(input, o2-d, output, p1, output, p1, width+d);
							
							// Combine with the rows below
							for (int x1 = 1, offset2 = p1+width; x1 <= this.context.order && y1+x1 < height; x1++, offset2 += width)
								ArrayCompare.elementwiseMaxUnsignedShort(input, offset2, output, p1+x1, output, p1+x1, width-x1);
						}
					}
				}
				break;
				
				case Operations.BYTE: //BYTE
				{
					for (int i = 0; i < channels; i++)
					{
						byte[] input = (byte[]) this.context.inputRows[i];
						byte[] output = (byte[]) this.context.outputRows[i];
						
						int y1, p1, offset;
						
						// Same steps on bytes, compared through the unsigned-byte maximum.
						for (y1 = startRow, p1 = y1*width, offset = -width; y1 < endRow; y1++, p1 += width)
						{
							// Copy current row
							System.arraycopy(input, p1, output, p1, width);

							// Combine with the rows above
							for (int o2 = p1+offset, d = -1; d >= -this.context.order && o2 >= 0; o2 += offset, d--)
								ArrayCompare.elementwiseMaxUnsignedByte(input, o2-d, output, p1, output, p1, width+d);
							
							// Combine with the rows below
							for (int x1 = 1, offset2 = p1+width; x1 <= this.context.order && y1+x1 < height; x1++, offset2 += width)
								ArrayCompare.elementwiseMaxUnsignedByte(input, offset2, output, p1+x1, output, p1+x1, width-x1);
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
						
						int y1, p1, offset;
						
						for (y1 = startRow, p1 = y1*width, offset = -width; y1 < endRow; y1++, p1 += width)
						{
							// Copy current row
							System.arraycopy(input, p1, output, p1, width);

							// Combine with the rows above
							for (int o2 = p1+offset, d = -1; d >= -this.context.order && o2 >= 0; o2 += offset, d--)
								ArrayCompare.elementwiseMaxDouble(input, o2-d, output, p1, output, p1, width+d);
							
							// Combine with the rows below
							for (int x1 = 1, offset2 = p1+width; x1 <= this.context.order && y1+x1 < height; x1++, offset2 += width)
								ArrayCompare.elementwiseMaxDouble(input, offset2, output, p1+x1, output, p1+x1, width-x1);
						}
					}
				}
				break;
				
				default:
					throw new IllegalArgumentException("Type not supported (yet).");
			}
		}
	}
}
