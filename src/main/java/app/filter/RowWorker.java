/*
 * Runs as one pooled thread of ForwardMorph's diagonal pass, writing its slice of rows into the
 * target array. Each loop turn first reports itself idle through signalWorkerDone and sleeps on
 * its lock. Once woken, it reads the arrays, sizes, type and order from the manager. For each row
 * it copies the source row, then folds in source rows up to order steps above and below, each
 * shifted by one pixel per row step so the samples lie along a diagonal. setRange must be called
 * before the lock is notified.
 */
package app.filter;

import imaging.ArrayCompare;

/**
 * This workers gets a area of rows to work on, combining each row with 
 * diagonally shifted neighbouring rows.
 *
 */
final class RowWorker extends Thread {
    /** First to consider row */
    private int startRow;
    /** Last to consider row */
    private int endRow;
    
    /** Locking-Object to see if there is something to calculate */
    public Object lock = new Object();
    
    /** Exit flag, never set */
    @SuppressWarnings("unused")
	private boolean stopped = false;
    
    /**
     * Reference to the forward manager.
     */
    private ForwardMorph forwardMorph;
    
    /**
     * Keeps the manager whose fields supply each job's data; ForwardMorph starts the thread after
     * constructing it.
     */
    public RowWorker(final ForwardMorph forwardMorph) {
        super();
        this.forwardMorph = forwardMorph;
    }
    
    /**
     * Set the first line for the work area and the latest.
     * @param startRow
     * @param endRow
     */
    public final void setRange(final int startRow, final int endRow) {
        // startRow is inclusive and endRow exclusive, as the loops test n < endRow. The manager
        // sets both before notifying, so they apply to the next job.
        this.startRow = startRow;
        this.endRow = endRow;
    }

    public final void run() {
        while (true) {
            // Signal and wait happen under the same lock, so the manager's notify, which must take
            // this lock, cannot slip in between them and be lost.
            synchronized (this.lock) {
                try {
                    // The first pass here is the start-up signal the start methods count on; later
                    // passes report that the previous slice is finished.
                    this.forwardMorph.signalWorkerDone();
                    this.lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            // Re-read on every job so each process call can bring new arrays, sizes and order.
            final int type = forwardMorph.type;
            final int width	= forwardMorph.width;
            final int height = forwardMorph.height;
            final int numBands = forwardMorph.numBands;
            // Bands are interleaved, so w counts array elements per row and one pixel step along a
            // row is numBands elements.
            final int w = width * numBands;
            
            /** Previous row / line position */
            int f;
            
            /** Next row / line position */
            int g;
            
            // The type picks the array cast and the matching elementwiseMin helper; all four
            // branches apply the same row scheme.
            switch (type) {
                case Operations.DOUBLE: // double
                    final double dSrcImgArray[] = 
                    		(double[]) this.forwardMorph.sourceData;
                    final double dDstImgArray[] = 
                    		(double[]) this.forwardMorph.targetData;
                    // ptr is the start of row n and is kept equal to n * w.
                    for (int n = this.startRow, ptr = n*w; n < endRow; 
                    		n++, ptr=n*w) {
                        // The target row starts as a copy of the source row, so the unshifted
                        // sample is included and the calls below only fold in neighbours.
                        System.arraycopy (dSrcImgArray, ptr, dDstImgArray, ptr, w);
                        f = ptr - w;
                        // Step k above (mm = -k) pairs source row n-k from pixel 0 with target row
                        // n from pixel k over w - k*numBands elements, so target pixel x meets
                        // source pixel x-k. The loop ends after order steps or once f falls below
                        // zero at the top row.
                        for (int mm = -1; -forwardMorph.order <= mm && f >= 0; mm--, f-=w) {
                            ArrayCompare.elementwiseMinDouble (
                            		dSrcImgArray, f, 
                            		dDstImgArray, ptr-mm*numBands, 
                            		dDstImgArray, ptr-mm*numBands, 
                            		w+mm*numBands);
                        }
                        g = ptr + w;
                        // Step k below pairs source row n+k from pixel k with target row n from
                        // pixel 0, so target pixel x meets source pixel x+k. Example: width 5, one
                        // band, order 2, height 5, row 3, so ptr is 15. The upward calls use
                        // source 10 with target 16 for 4 elements and source 5 with target 17 for
                        // 3. The only downward call uses source 21 with target 15 for 4, since row
                        // 5 does not exist.
                        for (int nn = 1; nn <= forwardMorph.order
                                && n+nn < height; nn++, g+=w) {
                            // Reads touch only the source array and writes only this slice's
                            // target rows, so workers with disjoint slices never write the same
                            // elements.
                            ArrayCompare.elementwiseMinDouble (
                            		dSrcImgArray, g+nn*numBands, 
                            		dDstImgArray, ptr, 
                            		dDstImgArray, ptr, 
                            		w-nn*numBands);
                        }
                    }
                    break;

                // Same scheme as the double branch, on float arrays.
                case Operations.FLOAT: // float
                    final float fSrcImgArray[] = 
                    		(float[]) this.forwardMorph.sourceData;
                    final float fDstImgArray[] = 
                    		(float[]) this.forwardMorph.targetData;
                    for (int n = this.startRow, ptr = n*w; n < endRow; 
                    		n++, ptr=n*w) {
                        System.arraycopy (fSrcImgArray, ptr, fDstImgArray, ptr, w);
                        f = ptr - w;
                        for (int mm = -1; -forwardMorph.order <= mm && f >= 0; mm--, f-=w) {
                            ArrayCompare.elementwiseMinFloat (
                            		fSrcImgArray, f, 
                            		fDstImgArray, ptr-mm*numBands, 
                            		fDstImgArray, ptr-mm*numBands, 
                            		w+mm*numBands);
                        }
                        g = ptr + w;
                        for (int nn = 1; nn <= forwardMorph.order
                                && n+nn < height; nn++, g+=w) {
                            ArrayCompare.elementwiseMinFloat (
                            		fSrcImgArray, g+nn*numBands, 
                            		fDstImgArray, ptr, 
                            		fDstImgArray, ptr, 
                            		w-nn*numBands);
                        }
                    }
                    break;

	            // Same scheme written with while loops; the braces keep ptr and n local to this
	            // branch.
	            case Operations.BYTE: { // byte
	                final byte bSrcImgArray[] = 
	                		(byte[]) this.forwardMorph.sourceData;
	                final byte bDstImgArray[] = 
	                		(byte[]) this.forwardMorph.targetData;
	        		
                    int ptr  = startRow * w;
                    int n 	 = this.startRow;
                    
                    while (n < endRow) {
                        System.arraycopy (bSrcImgArray, ptr, bDstImgArray, ptr, w);
                        f = ptr - w;
                        // f steps back one row after each call, matching the for-update of the
                        // other branches.
                        for (int mm = -1; -forwardMorph.order <= mm && f >= 0; mm--) {
                            ArrayCompare.elementwiseMinUnsignedByte (
                            		bSrcImgArray, f, 
                            		bDstImgArray, ptr - mm*numBands, 
                            		bDstImgArray, ptr - mm*numBands, 
                            		w + mm*numBands);
                            f = f - w;
                        }
                        g = ptr + w;
                        int nn = 1;                        
                        // Stops after order steps or at the last image row, so row height-1 gets
                        // no downward calls.
                        while (nn <= forwardMorph.order && n + nn < height) {
                            ArrayCompare.elementwiseMinUnsignedByte (
                            		bSrcImgArray, g + nn*numBands, 
                            		bDstImgArray, ptr, 
                            		bDstImgArray, ptr, 
                            		w - nn*numBands);
                            g += w;
                            nn++;
                        }
                        // n and ptr advance together, keeping ptr equal to n * w.
                        n++;
                        ptr += w;
                    }
                    break;
	            }

                // Same scheme on short arrays, through the unsigned-short helper.
                case Operations.SHORT: // short
                    final short sSrcImgArray[] = 
                    		(short[]) this.forwardMorph.sourceData;
                    final short sDstImgArray[] = 
                    		(short[]) this.forwardMorph.targetData;
                    for (int n = this.startRow, ptr = n*w; n < endRow; 
                    		n++, ptr=n*w) {
                        System.arraycopy (sSrcImgArray, ptr, sDstImgArray, ptr, w);
                        f = ptr - w;
                        for (int mm = -1; -forwardMorph.order <= mm && f >= 0; mm--, f-=w) {
                            ArrayCompare.elementwiseMinUnsignedShort (
                            		sSrcImgArray, f, 
                            		sDstImgArray, ptr-mm*numBands, 
                            		sDstImgArray, ptr-mm*numBands, 
                            		w+mm*numBands);
                        }
                        g = ptr + w;
                        for (int nn = 1; nn <= forwardMorph.order
                                && n+nn < height; nn++, g+=w) {
                            ArrayCompare.elementwiseMinUnsignedShort (
                            		sSrcImgArray, g+nn*numBands, 
                            		sDstImgArray, ptr, 
                            		sDstImgArray, ptr, 
                            		w-nn*numBands);
                        }
                    }
                    break;
                    
	            // Same scheme on int arrays.
	            case Operations.INTEGER: // int
	                final int iSrcImgArray[] = 
	                		(int[]) this.forwardMorph.sourceData;
	                final int iDstImgArray[] = 
	                		(int[]) this.forwardMorph.targetData;
	               
                    // rows start at multiples of the samples per row here
                    for (int n = startRow, ptr = n * w; n < endRow; n++, ptr=n*w) {
                        System.arraycopy (iSrcImgArray, ptr, iDstImgArray, ptr, w);
                        f = ptr - w;
                        for (int mm = -1; -forwardMorph.order <= mm && f >= 0; mm--, f-=w) {
                        	ArrayCompare.elementwiseMinInt (
                            		iSrcImgArray, f, 
                            		iDstImgArray, ptr-mm*numBands, 
                            		iDstImgArray, ptr-mm*numBands, 
                            		w+mm*numBands);
                        }
                        
                        g = ptr + w;
                        for (int nn = 1; nn <= forwardMorph.order
                                && n+nn < height; nn++, g+=w) {
                        	ArrayCompare.elementwiseMinInt (
                            		iSrcImgArray, g+nn*numBands, 
                            		iDstImgArray, ptr, 
                            		iDstImgArray, ptr, 
                            		w-nn*numBands);
                        }
                    }
                    break;
                
                // Any other type throws out of run, which ends this thread's loop.
                default:
                    throw new IllegalArgumentException("Type not supported (yet).");
            }
        }
    }
}
