package app.filter;

import imaging.ArrayCompare;

/*
 * Needs no scratch buffers, every task uses one stripe of rows
 */

final class RowStripeWorker extends Thread {

	// Data to process
	private int startRow;
	private int endRow;

	// Sync
	public Object lock = new Object();
	private boolean running = false;

	private MorphPipeline params;

	public RowStripeWorker(MorphPipeline params) {
		this.params = params;
	}

	/**
	 * Rows run from startRow inclusive to endRow exclusive. Set them before the worker is woken,
	 * because run reads them only after wait returns. Output is written only for rows in this
	 * stripe, while input is read up to order rows beyond it, so stripes that do not overlap can
	 * run at the same time.
	 */
	public final void setRange(int startRow, int endRow) {
		this.startRow = startRow;
		this.endRow = endRow;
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
					// onWorkerDone is called while holding lock, so a notifier that also
					// synchronizes on lock cannot notify until wait has released it, and the
					// wake-up cannot be lost. The first call happens before any work and acts as a
					// ready signal.
					params.onWorkerDone();
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// Job parameters are read fresh after every wake-up, so type, size and channel count
			// may change between jobs.
			final int type = params.dataType;
			final int rowLength = params.width;
			final int height = params.height;
			final int channels = params.channels;
			
			switch(type)
			{
			// -2 holds bytes, compared as unsigned.
			case Operations.BYTE:
			{
				for(int z = 0; z < channels; z++)
				{
					final byte[] in = (byte[])params.inputRows[z];
					final byte[] out = (byte[])params.outputRows[z];
		
					// Iterate through rows
					for(int row = startRow, rowIndex = startRow * rowLength; row < endRow; row++, rowIndex+=rowLength)
					{
						// Copy source to destination first
						System.arraycopy(in, rowIndex, out, rowIndex, rowLength);
						
						// Work to be done as long as there are elements in range above
						for(int x = -1, index = rowIndex - rowLength; -params.order <= x; x--, index -= rowLength)
						{
							// index is the start of row (row - |x|). Once it is negative, every
							// row farther up is out of range too, so the loop breaks. Each call
							// pairs column c + |x| of that row with column c of this row, over
							// rowLength - |x| columns. Example: width 5, x = -2 pairs columns 2..4
							// above with columns 0..2 here.
							if(index < 0)
							{
								// Out of range
								break;
							}
														
							// Compare input data with output
							ArrayCompare.elementwiseMinUnsignedByte(in, index-x,  out, rowIndex,  out, rowIndex,  rowLength + x);
						}
						
						// Now the same for the elements below the source
						for(int x = 1, index = rowIndex + rowLength; x <= params.order; x++, index += rowLength)
						{
							// Row row + x is paired column for column with this row shifted right
							// by x (out offset rowIndex + x), over rowLength - x columns. Together
							// with the rows above, this covers the anti-diagonal within order
							// steps. All writes stay inside this row of out.
							if(row+x >= height)
							{
								// Out of range
								break;
							}
	
							// Compare input data with output
							ArrayCompare.elementwiseMinUnsignedByte(in, index, out, rowIndex + x, out, rowIndex + x, rowLength - x);
						}
					}
				}
			} break;
			// -3 holds shorts, compared as unsigned.
			case Operations.SHORT:
			{
				for(int z = 0; z < channels; z++)
				{
					final short[] in = (short[])params.inputRows[z];
					final short[] out = (short[])params.outputRows[z];
					
					// Iterate through rows
					for(int row = startRow, rowIndex = startRow * rowLength; row < endRow; row++, rowIndex+=rowLength)
					{			
						// Copy source to destination first
						System.arraycopy(in, rowIndex, out, rowIndex, rowLength);
						
						// Work to be done as long as there are elements in range above
						for(int x = -1, index = rowIndex - rowLength; -params.order <= x; x--, index -= rowLength)
						{
							if(index < 0)
							{
								// Out of range
								break;
							}
														
							// Compare input data with output
							ArrayCompare.elementwiseMinUnsignedShort(in, index-x,  out, rowIndex,  out, rowIndex,  rowLength + x);
						}
						
						// Now the same for the elements below the source
						for(int x = 1, index = rowIndex + rowLength; x <= params.order; x++, index += rowLength)
						{
							if(row+x >= height)
							{
								// Out of range
								break;
							}
	
							// Compare input data with output
							ArrayCompare.elementwiseMinUnsignedShort(in, index, out, rowIndex + x, out, rowIndex + x, rowLength - x);
						}
					}
				}
			} break;
			// -1 holds ints, compared as signed.
			case Operations.INTEGER:
			{
				for(int z = 0; z < channels; z++)
				{
					final int[] in = (int[])params.inputRows[z];
					final int[] out = (int[])params.outputRows[z];
					
					// Iterate through rows
					for(int row = startRow, rowIndex = startRow * rowLength; row < endRow; row++, rowIndex+=rowLength)
					{			
						// Copy source to destination first
						System.arraycopy(in, rowIndex, out, rowIndex, rowLength);
						
						// Work to be done as long as there are elements in range above
						for(int x = -1, index = rowIndex - rowLength; -params.order <= x; x--, index -= rowLength)
						{
							if(index < 0)
							{
								// Out of range
								break;
							}
														
							// Compare input data with output
							ArrayCompare.elementwiseMinInt(in, index-x,  out, rowIndex,  out, rowIndex,  rowLength + x);
						}
							
						// Now the same for the elements below the source
						for(int x = 1, index = rowIndex + rowLength; x <= params.order; x++, index += rowLength)
						{
							if(row+x >= height)
							{
								// Out of range
								break;
							}
							
							// Compare input data with output
							ArrayCompare.elementwiseMinInt(in, index, out, rowIndex + x, out, rowIndex + x, rowLength - x);
						}
					}
				}
			} break;
			// -5 holds doubles.
			case Operations.DOUBLE:
			{
				for(int z = 0; z < channels; z++)
				{
					final double[] in = (double[])params.inputRows[z];
					final double[] out = (double[])params.outputRows[z];
					
					// Iterate through rows
					for(int row = startRow, rowIndex = startRow * rowLength; row < endRow; row++, rowIndex+=rowLength)
					{			
						// Copy source to destination first
						System.arraycopy(in, rowIndex, out, rowIndex, rowLength);
						
						// Work to be done as long as there are elements in range above
						for(int x = -1, index = rowIndex - rowLength; -params.order <= x; x--, index -= rowLength)
						{
							if(index < 0)
							{
								// Out of range
								break;
							}
														
							// Compare input data with output
							ArrayCompare.elementwiseMinDouble(in, index-x,  out, rowIndex,  out, rowIndex,  rowLength + x);
						}
							
						// Now the same for the elements below the source
						for(int x = 1, index = rowIndex + rowLength; x <= params.order; x++, index += rowLength)
						{
							if(row+x >= height)
							{
								// Out of range
								break;
							}
							
							// Compare input data with output
							ArrayCompare.elementwiseMinDouble(in, index, out, rowIndex + x, out, rowIndex + x, rowLength - x);
						}
					}
				}
			} break;
			// -4 holds floats.
			case Operations.FLOAT:
			{
				for(int z = 0; z < channels; z++)
				{
					final float[] in = (float[])params.inputRows[z];
					final float[] out = (float[])params.outputRows[z];
					
					// Iterate through rows
					for(int row = startRow, rowIndex = startRow * rowLength; row < endRow; row++, rowIndex+=rowLength)
					{			
						// Copy source to destination first
						System.arraycopy(in, rowIndex, out, rowIndex, rowLength);
						
						// Work to be done as long as there are elements in range above
						for(int x = -1, index = rowIndex - rowLength; -params.order <= x; x--, index -= rowLength)
						{
							if(index < 0)
							{
								// Out of range
								break;
							}
														
							// Compare input data with output
							ArrayCompare.elementwiseMinFloat(in, index-x,  out, rowIndex,  out, rowIndex,  rowLength + x);
						}
							
						// Now the same for the elements below the source
						for(int x = 1, index = rowIndex + rowLength; x <= params.order; x++, index += rowLength)
						{
							if(row+x >= height)
							{
								// Out of range
								break;
							}
							
							// Compare input data with output
							ArrayCompare.elementwiseMinFloat(in, index, out, rowIndex + x, out, rowIndex + x, rowLength - x);
						}
					}
				}
			} break;
			default:
				// This exception leaves run, which ends the thread, so it never calls onWorkerDone
				// again.
				throw new IllegalArgumentException("Type not supported (yet).");
			}
		}
	}
}
