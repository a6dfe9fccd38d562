package app.filter;

import imaging.ArrayCompare;

/**
 * A worker with arithmetic (max) functionality.
 */
final class ArithmeticRowWorker extends Thread {

	/** The start position of the data segment to be processed */
	private int rowStart;

	/** The end position of the data segment to be processed */
	private int rowEnd;

	/** The binding ParallelFilter instance */
	private ParallelMorphFilter2 filter;

	/** The synchronization object */
	public Object lock = new Object();

	/** The ready flag */
	private boolean ready = false;

	/**
	 * Creates a new ArithmeticRowWorker instance
	 * 
	 * @param f
	 *            The ParallelMorphFilter root instance.
	 */
	public ArithmeticRowWorker(ParallelMorphFilter2 f) {
		filter = f;
	}

	/**
	 * Configure the row worker. This sets the range of rows to be processed.
	 * @param startRow
	 * @param endRow
	 */
	public final void configure(int startRow, int endRow) {
		// Only the five type codes below pass. Checking here throws on the caller's thread; an
		// exception inside run would end this worker's loop for good.
		rowStart = startRow;
		rowEnd = endRow;

		switch (filter.typeCode) {
		case Operations.BYTE: // byte
			break;
		case Operations.SHORT: // short
			break;
		case Operations.FLOAT: // float
			break;
		case Operations.DOUBLE: // double
			break;
		case Operations.INTEGER: // int
			break;
		default:
			throw new IllegalArgumentException("Type not supported (yet).");

		}
	}

	/**
	 * Process a request by the associated filter. This method runs in an eternal loop
	 * and processes the configured range of rows on every request.
	 */
	@Override
	public final void run() {

		byte[] bi, bo;
		int[] ii, io;
		float[] fi, fo;
		short[] si, so;
		double[] di, dout;

		// Each pass is one job: report idle, wait for a notify, then process rows rowStart to
		// rowEnd of every band. The loop never exits.
		while (true) {
			// Synchronize, wait for the job to become available
			synchronized (lock) {
				// Holding the lock from the report until wait() releases it keeps the filter's
				// notify from arriving before this thread waits.
				try {
					// Notify the filter that this worker has done his job
					// and now waits

					filter.signalWorkerDone();
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// The type
			int t = filter.typeCode;
			// The width (number of columns, processing stride) 
			int w = filter.width;
			// The height: number of rows
			int h = filter.height;
			
			// The row stride
			int s = filter.rowStride;
			// The number of channels, or image planes
			int bands = filter.bands;
			// The order
			int order = filter.order;
			
			// Reusable variables for the positions
			int pos0, pos1, posOut;


			// ******************
			// Main processing loop
			// ******************
			switch (t) {

			case Operations.INTEGER: // int
				for (int c = 0; c < bands; c++) {
					ii = (int[]) filter.inputs[c];
					io = (int[]) filter.outputs[c];

					// Iterate over all rows
					for (int l = this.rowStart; l < this.rowEnd; l++) {

						// position counter for the vertical processing
						int i = 0;
						
						// Current position of the first element
						posOut = l * w;
						// Each of the h lines gets the combined value of lines i - order to i +
						// order, clipped to 0..h-1. Example: order 2, h 5: line 0 uses lines 0..2
						// and line 4 uses lines 2..4. Line i of row l starts at l * w + i * s.
						while (i < h) {
							// Copy forward to initialize the Max array
							System.arraycopy(ii, posOut, io, posOut, w);

							// scan the backward range 
							pos0 = posOut - s;
							
							// 0 <= i + m stops the backward scan at the first line, so pos0 never
							// falls below l * w.
							for (int m = -1; -order <= m && 0 <= (i + m); --m) {
								// The output line is both operand and destination, so each call
								// folds one more line into the result. The centre value was put
								// there by the copy above.
								ArrayCompare.elementwiseMaxInt(ii, pos0, io, posOut, io, posOut, w);
								pos0 -= s;
							}

							// Now scan forward
							pos1 = posOut + s;
							// (i + m) < h keeps pos1 inside the h lines.
							for (int m = 1; m <= order && (i + m) < h; m++) {
								ArrayCompare.elementwiseMaxInt(ii, pos1, io, posOut, io, posOut, w);
								pos1 += s;
							}
							++i;
							posOut += s;
						}
					}
				}
				break;

			// Same scheme as the int case, on byte arrays.
			case Operations.BYTE: // byte
				for (int c = 0; c < bands; c++) {
					bi = (byte[]) filter.inputs[c];
					bo = (byte[]) filter.outputs[c];

					// Iterate over all rows
					for (int l = this.rowStart; l < this.rowEnd; l++) {

						// position counter for the vertical processing
						int i = 0;
						
						// Current position of the first element
						posOut = l * w;
						while (i < h) {
							// Copy forward to initialize the Max array
							System.arraycopy(bi, posOut, bo, posOut, w);

							// scan the backward range 
							pos0 = posOut - s;
							
							for (int m = -1; -order <= m && 0 <= (i + m); --m) {
								ArrayCompare.elementwiseMaxUnsignedByte(bi, pos0, bo, posOut, bo, posOut, w);
								pos0 -= s;
							}

							// Now scan forward
							pos1 = posOut + s;
							for (int m = 1; m <= order && (i + m) < h; m++) {
								ArrayCompare.elementwiseMaxUnsignedByte(bi, pos1, bo, posOut, bo, posOut, w);
								pos1 += s;
							}
							++i;
							posOut += s;
						}
					}
				}
				break;



			// Same scheme as the int case, on double arrays.
			case Operations.DOUBLE: // double
				for (int c = 0; c < bands; c++) {
					di = (double[]) filter.inputs[c];
					dout = (double[]) filter.outputs[c];

					// Iterate over all rows
					for (int l = this.rowStart; l < this.rowEnd; l++) {

						// position counter for the vertical processing
						int i = 0;
						
						// Current position of the first element
						posOut = l * w;
						while (i < h) {
							// Copy forward to initialize the Max array
							System.arraycopy(di, posOut, dout, posOut, w);

							// scan the backward range 
							pos0 = posOut - s;
							
							for (int m = -1; -order <= m && 0 <= (i + m); --m) {
								ArrayCompare.elementwiseMaxDouble(di, pos0, dout, posOut, dout, posOut, w);
								pos0 -= s;
							}

							// Now scan forward
							pos1 = posOut + s;
							for (int m = 1; m <= order && (i + m) < h; m++) {
								ArrayCompare.elementwiseMaxDouble(di, pos1, dout, posOut, dout, posOut, w);
								pos1 += s;
							}
							++i;
							posOut += s;
						}
					}
				}
				break;

			// Same scheme as the int case, on float arrays.
			case Operations.FLOAT: // float
				for (int c = 0; c < bands; c++) {
					fi = (float[]) filter.inputs[c];
					fo = (float[]) filter.outputs[c];

					// Iterate over all rows
					for (int l = this.rowStart; l < this.rowEnd; l++) {

						// position counter for the vertical processing
						int i = 0;
						
						// Current position of the first element
						posOut = l * w;
						while (i < h) {
							// Copy forward to initialize the Max array
							System.arraycopy(fi, posOut, fo, posOut, w);

							// scan the backward range 
							pos0 = posOut - s;
							
							for (int m = -1; -order <= m && 0 <= (i + m); --m) {
								ArrayCompare.elementwiseMaxFloat(fi, pos0, fo, posOut, fo, posOut, w);
								pos0 -= s;
							}

							// Now scan forward
							pos1 = posOut + s;
							for (int m = 1; m <= order && (i + m) < h; m++) {
								ArrayCompare.elementwiseMaxFloat(fi, pos1, fo, posOut, fo, posOut, w);
								pos1 += s;
							}
							++i;
							posOut += s;
						}
					}
				}
				break;

			// Same scheme as the int case, on short arrays.
			case Operations.SHORT: // short
				for (int c = 0; c < bands; c++) {
					si = (short[]) filter.inputs[c];
					so = (short[]) filter.outputs[c];

					// Iterate over all rows
					for (int l = this.rowStart; l < this.rowEnd; l++) {

						// position counter for the vertical processing
						int i = 0;
						
						// Current position of the first element
						posOut = l * w;
						while (i < h) {
							// Copy forward to initialize the Max array
							System.arraycopy(si, posOut, so, posOut, w);

							// scan the backward range 
							pos0 = posOut - s;
							
							for (int m = -1; -order <= m && 0 <= (i + m); --m) {
								ArrayCompare.elementwiseMaxUnsignedShort(si, pos0, so, posOut, so, posOut, w);
								pos0 -= s;
							}

							// Now scan forward
							pos1 = posOut + s;
							for (int m = 1; m <= order && (i + m) < h; m++) {
								ArrayCompare.elementwiseMaxUnsignedShort(si, pos1, so, posOut, so, posOut, w);
								pos1 += s;
							}
							++i;
							posOut += s;
						}
					}
				}
				break;

			// Unreachable after configure has checked the code; if it is reached, the exception
			// ends this worker thread.
			default:
				throw new IllegalArgumentException("Type not supported (yet).");
			}			
		}
	}
}
