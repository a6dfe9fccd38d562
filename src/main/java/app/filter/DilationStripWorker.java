/*
 * Computes each output sample of a band of image rows from the input samples on the anti-diagonal
 * line through it, reaching parent.order pixels up-right and down-left. The thread loops forever.
 * Holding lock, it reports to MorphPipeline.onWorkerDone and waits to be notified. It then reads
 * the type, size, order and arrays from the parent's fields and processes rows startRow up to
 * endRow. The parent must call setRange before notifying lock. Ranges of different workers must
 * not overlap, because each output row is written only by the worker that owns it. The five typed
 * cases repeat one loop with a different array type and combiner call.
 */
package app.filter;

import imaging.ArrayCompare;

final class DilationStripWorker extends Thread
{
    /**
     * The parent synchronizes on and notifies this monitor to start a job, so it must stay
     * reachable from MorphPipeline.
     */
    public Object lock = new Object();
    
    private boolean busy = false;
            
    private MorphPipeline parent;
    
    /**
     * Half-open range [startRow, endRow) of rows this worker writes; rows outside it are only
     * read, as neighbours.
     */
    private int startRow;
    private int endRow;
    
    public DilationStripWorker(MorphPipeline parent) {
        super();
        this.parent = parent;
    }
    
    /**
     * Only stores the range, which takes effect when the thread next wakes from lock.wait. The
     * parent calls it before entering synchronized(lock) to notify, so the lock also makes the new
     * values visible here.
     */
    public final void setRange(int firstRow, int lastRow) {
        startRow = firstRow;
        endRow = lastRow;   
    }
    
    @Override
    public final void run() {
        while (true) {
            synchronized (lock) {
                try {
                    // Reporting while still holding lock means the parent cannot enter its
                    // synchronized(lock) block to notify until wait has released the lock. A start
                    // signal therefore cannot arrive before this thread is waiting. The first
                    // report after start counts as ready; each later one marks the previous job as
                    // done.
                    parent.onWorkerDone();
                    lock.wait();
                }
                catch (InterruptedException e) { e.printStackTrace(); }
            }
            
            // Read only after waking, so each job uses the values the parent stored before it
            // notified.
            final int type = parent.dataType;
            final int width = parent.width;
            final int height = parent.height;
            final int nBands = parent.channels;
            
            switch (type) {
                case Operations.BYTE :   // byte data
                    byte[] inConsB = (byte[]) parent.inputData;
                    byte[] outConsB = (byte[]) parent.outputData;
                    // lim is one row in samples, and rowStart is the first sample of row y.
                    int lim = nBands*width;
                    int rowStart = nBands*startRow*width;
                    for (int y=startRow; y<endRow; y++, rowStart+=lim) {
                        // Seeds the output row with the input row, so each pixel also counts its
                        // own value; the steps below fold other input rows into this copy in
                        // place.
                        System.arraycopy(inConsB, rowStart, outConsB, rowStart, lim);
                        
                        // erode vertical: UP
                        int index = rowStart-lim;
                        // Step k pairs input row y-k, starting k pixels in, with output row y from
                        // pixel 0, over lim-k*nBands samples, so output (x, y) meets input (x+k,
                        // y-k). Example with width 5, one band, order 2, y=3: rowStart 15, lim 5;
                        // k=1 uses in[11..14] against out[15..18], and k=2 uses in[7..9] against
                        // out[15..17]. The index>=0 test stops at the top edge, so row 0 gets no
                        // upward step, and the last k pixels of a row get fewer partners.
                        for (int j=-1; -j<=parent.order && index>=0; j--, index-=lim) {
                            ArrayCompare.elementwiseMinUnsignedByte(inConsB, index-j*nBands, outConsB, rowStart, outConsB, rowStart, lim+j*nBands);
                        }
                        // erode vertical: DOWN
                        index = rowStart+lim;
                        // Step k pairs input row y+k from pixel 0 with output row y from pixel k,
                        // over lim-k*nBands samples, so output (x, y) meets input (x-k, y+k). In
                        // the same example, k=1 uses in[20..23] against out[16..19], and k=2 stops
                        // because y+2 equals height 5.
                        for (int k=1; k<=parent.order && y+k<height; k++, index+=lim) {
                            ArrayCompare.elementwiseMinUnsignedByte(inConsB, index, outConsB, rowStart+k*nBands, outConsB, rowStart+k*nBands, lim-k*nBands);
                        }
                    }
                    break;
                // Same steps as the byte case, with the short combiner.
                case Operations.SHORT :   // short data
                    short[] inConsS = (short[]) parent.inputData;
                    short[] outConsS = (short[]) parent.outputData;
                    lim = nBands*width;
                    rowStart = nBands*startRow*width;
                    for (int y=startRow; y<endRow; y++, rowStart+=lim) {
                        System.arraycopy(inConsS, rowStart, outConsS, rowStart, lim);
                        
                        // erode vertical: UP
                        int index = rowStart-lim;
                        for (int j=-1; -j<=parent.order && index>=0; j--, index-=lim) {
                            ArrayCompare.elementwiseMinUnsignedShort(inConsS, index-j*nBands, outConsS, rowStart, outConsS, rowStart, lim+j*nBands);
                        }
                        // erode vertical: DOWN
                        index = rowStart+lim;
                        for (int k=1; k<=parent.order && y+k<height; k++, index+=lim) {
                            ArrayCompare.elementwiseMinUnsignedShort(inConsS, index, outConsS, rowStart+k*nBands, outConsS, rowStart+k*nBands, lim-k*nBands);
                        }
                    }
                    break;
                // Same steps on int samples.
                case Operations.INTEGER :   // int data
                    int[] inConsI = (int[]) parent.inputData;
                    int[] outConsI = (int[]) parent.outputData;
                    lim = nBands*width;
                    // row offsets advance by one row in samples
                    rowStart = nBands*startRow*width;
                    for (int y=startRow; y<endRow; y++, rowStart+=lim) {
                        System.arraycopy(inConsI, rowStart, outConsI, rowStart, lim);
                        
                        // erode vertical: UP
                        int index = rowStart-lim;
                        for (int j=-1; -j<=parent.order && index>=0; j--, index-=lim) {
                            ArrayCompare.elementwiseMinInt(inConsI, index-j*nBands, outConsI, rowStart, outConsI, rowStart, lim+j*nBands);
                        }
                        // erode vertical: DOWN
                        index = rowStart+lim;
                        for (int k=1; k<=parent.order && y+k<height; k++, index+=lim) {
                            ArrayCompare.elementwiseMinInt(inConsI, index, outConsI, rowStart+k*nBands, outConsI, rowStart+k*nBands, lim-k*nBands);
                        }
                    }
                    break;
                // Same steps on float samples.
                case Operations.FLOAT :   // float data
                    float[] inConsF = (float[]) parent.inputData;
                    float[] outConsF = (float[]) parent.outputData;
                    lim = nBands*width;
                    rowStart = nBands*startRow*width;
                    for (int y=startRow; y<endRow; y++, rowStart+=lim) {
                        System.arraycopy(inConsF, rowStart, outConsF, rowStart, lim);
                        
                        // erode vertical: UP
                        int index = rowStart-lim;
                        for (int j=-1; -j<=parent.order && index>=0; j--, index-=lim) {
                            ArrayCompare.elementwiseMinFloat(inConsF, index-j*nBands, outConsF, rowStart, outConsF, rowStart, lim+j*nBands);
                        }
                        // erode vertical: DOWN
                        index = rowStart+lim;
                        for (int k=1; k<=parent.order && y+k<height; k++, index+=lim) {
                            ArrayCompare.elementwiseMinFloat(inConsF, index, outConsF, rowStart+k*nBands, outConsF, rowStart+k*nBands, lim-k*nBands);
                        }
                    }
                    break;
                // Same steps on double samples.
                case Operations.DOUBLE :   // double data
                    double[] inConsD = (double[]) parent.inputData;
                    double[] outConsD = (double[]) parent.outputData;
                    lim = nBands*width;
                    rowStart = nBands*startRow*width;
                    for (int y=startRow; y<endRow; y++, rowStart+=lim) {
                        System.arraycopy(inConsD, rowStart, outConsD, rowStart, lim);
                        
                        // erode vertical: UP
                        int index = rowStart-lim;
                        for (int j=-1; -j<=parent.order && index>=0; j--, index-=lim) {
                            ArrayCompare.elementwiseMinDouble(inConsD, index-j*nBands, outConsD, rowStart, outConsD, rowStart, lim+j*nBands);
                        }
                        // erode vertical: DOWN
                        index = rowStart+lim;
                        for (int k=1; k<=parent.order && y+k<height; k++, index+=lim) {
                            ArrayCompare.elementwiseMinDouble(inConsD, index, outConsD, rowStart+k*nBands, outConsD, rowStart+k*nBands, lim-k*nBands);
                        }
                    }
                    break;
                // A type code outside these five throws inside this worker thread, not in the
                // thread that called process.
                default :
                    throw new IllegalArgumentException("Type not supported (yet).");
            }
        }
    }
}
