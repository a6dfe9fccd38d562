package app.filter;

import imaging.ArrayCompare;

/**
 * Subroutine for parallel shift and copy separable max filter.
 */
final class ShiftCopyThread extends Thread {
    /**
     * Row start.
     */
    private int rowStart;
    /**
     * Row end.
     */
    private int rowEnd;    
    /**
     * Lock
     */
    public Object lock = new Object(); 
    /**
     * Task running flag
     */
    private boolean running = false;    
    /**
     * Reference to parent.
     */
    private ParallelMorphFilter filter;
    
    /**
     * Creates a new filter thread instance.
     * @param filter Parent object.
     */
    public ShiftCopyThread(ParallelMorphFilter filter) {
        super();
        this.filter = filter;        
    }   
    /**
     * Sets row range.
     * @param rowStart Range start
     * @param rowEnd Range end
     */
    public final void setRange(final int rowStart, final int rowEnd) {        
        // Rows rowStart up to rowEnd - 1 of every plane and channel are filtered, and only those
        // rows of the output arrays are written.
        this.rowStart = rowStart;
        this.rowEnd = rowEnd;        
    }
    /**
     * Main loop for thread.
     */
    @Override
    public final void run() {
                
        // This is where the actual processing takes place:
        while (true) {                        
            // Signal the parent that the previous pass is done, then wait on lock for the next
            // one. The first signal comes before any work, when no pass has run yet.
            synchronized (lock) {        
                try {                            
                    // Signal main thread that's finished
                    filter.signal();
                    // Thread is paused until results are requested 
                    lock.wait();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    Thread.currentThread().interrupt();
                    return;
                }
            }            
            // Get some commonly needed properties
            final int type = filter.type;
            final int width = filter.length;
            final int planeCount = filter.nSlices;
            final int planeStride = filter.stride;
            final int channels = filter.channels;
            switch (type) {                    
                // Type codes shared by the filter threads, as the casts show: -1 int, -2 byte, -3
                // short, -4 float, -5 double.
                case Operations.BYTE: // byte
                    // Prepare variables:
                    byte[] t1;
                    byte[] t2;
                    // Loop over channels:
                    for (int k = 0; k < channels; k++) {
                        t1 = (byte[]) filter.in1[k];
                        t2 = (byte[]) filter.out1[k];
                        // Loop over all planes:
                        for (int z = 0; z < planeCount; z++) {
                            // Inner loop over rows:
                            int i = rowStart;
                            // Unlike the other filter threads, channels are stored planar:
                            // inputArrays[k] and outputArrays[k] each hold one channel, so h
                            // counts samples of that channel array.
                            int h = (z * planeStride) + (i * width);
                            while (i < rowEnd) {
                                // Copy t1 to t2
                                System.arraycopy(t1, h, t2, h, width);
                                // Shift right and compare
                                for (int j = 1; j <= filter.order; j++) {
                                    // Every call passes t2 as both second operand and destination
                                    // at the same offset, so t2 must already hold the row copied
                                    // from t1 before the first call. With order 0 both loops are
                                    // skipped and the row is a plain copy.
                                    ArrayCompare.elementwiseMaxUnsignedByte(t1, 
                                            h + j, t2, h, t2, h, width - j);
                                }                                
                                // Shift left and compare
                                for (int j = -1; -filter.order <= j; j--) {
                                    // Left shifts use negative j: output column x - j, that is x +
                                    // |j|, is paired with input column x over width + j columns.
                                    // The first |j| columns get no neighbour at that distance.
                                    ArrayCompare.elementwiseMaxUnsignedByte(t1, 
                                            h, t2, h - j, t2, h - j, width + j);
                                }                                
                                i++;
                                h += width;
                            }                    
                        }  
                    }  
                    break;
                case Operations.SHORT: // short
                    // Prepare variables:
                    short[] ts1;
                    short[] ts2;
                    // Loop over channels:
                    for (int k = 0; k < channels; k++) {
                        ts1 = (short[]) filter.in1[k];
                        ts2 = (short[]) filter.out1[k];
                        // Loop over all planes:
                        for (int z = 0; z < planeCount; z++) {
                            // Inner loop over rows:
                            int i = rowStart;
                            int h = (z * planeStride) + (i * width);
                            while (i < rowEnd) {
                                // Copy t1 to t2
                                System.arraycopy(ts1, h, ts2, h, width);
                                // Shift right and compare
                                for (int j = 1; j <= filter.order; j++) {
                                    // Same row scheme as the byte case: copy first, then right
                                    // shifts pairing output x with input x + j over width - j
                                    // columns, then left shifts.
                                    ArrayCompare.elementwiseMaxUnsignedShort(
                                            ts1, h + j, ts2, h, ts2, h, 
                                            width - j);
                                }                                
                                // Shift left and compare
                                for (int j = -1; -filter.order <= j; j--) {
                                    ArrayCompare.elementwiseMaxUnsignedShort(
                                            ts1, h, ts2, h - j, ts2, h - j, 
                                            width + j);
                                }                                
                                i++;
                                h += width;                                
                            }                    
                        }  
                    }  
                    break;
                case Operations.INTEGER: // int
                    // Prepare variables:
                    int[] ti1;
                    int[] ti2;
                    // Loop over channels:
                    for (int k = 0; k < channels; k++) {
                        ti1 = (int[]) filter.in1[k];
                        ti2 = (int[]) filter.out1[k];
                        // Loop over all planes:
                        for (int z = 0; z < planeCount; z++) {
                            // Inner loop over rows:
                            int i = rowStart;
                            int h = (z * planeStride) + (i * width);
                            while (i < rowEnd) {
                                // Copy t1 to t2
                                System.arraycopy(ti1, h, ti2, h, width);
                                // Shift right and compare
                                for (int j = 1; j <= filter.order; j++) {
                                    ArrayCompare.elementwiseMaxInt(ti1, 
                                            h + j, ti2, h, ti2, h, width - j);
                                }                                
                                // Shift left and compare
                                for (int j = -1; -filter.order <= j; j--) {
                                    ArrayCompare.elementwiseMaxInt(ti1, 
                                            h, ti2, h - j, ti2, h - j, 
                                            width + j);
                                }  
                                i++;
                                h += width;                                   
                            }                    
                        }  
                    }  
                    break;
                case Operations.FLOAT: // float
                    // Prepare variables:
                    float[] tf1;
                    float[] tf2;
                    // Loop over channels:
                    for (int k = 0; k < channels; k++) {
                        tf1 = (float[]) filter.in1[k];
                        tf2 = (float[]) filter.out1[k];
                        // Loop over all planes:
                        for (int z = 0; z < planeCount; z++) {
                            // Inner loop over rows:
                            int i = rowStart;
                            int h = (z * planeStride) + (i * width);
                            while (i < rowEnd) {
                                // Copy t1 to t2
                                System.arraycopy(tf1, h, tf2, h, width);
                                // Shift right and compare
                                for (int j = 1; j <= filter.order; j++) {
                                    ArrayCompare.elementwiseMaxFloat(tf1, h + j, 
                                            tf2, h, tf2, h, width - j);
                                }                                
                                // Shift left and compare
                                for (int j = -1; -filter.order <= j; j--) {
                                    ArrayCompare.elementwiseMaxFloat(tf1, h, tf2,
                                            h - j, tf2, h - j, width + j);
                                }  
                                i++;
                                h += width;                                   
                            }                    
                        }  
                    }  
                    break;
                case Operations.DOUBLE: // double
                    // Prepare variables:
                    double[] td1;
                    double[] td2;
                    // Loop over channels:
                    for (int k = 0; k < channels; k++) {
                        td1 = (double[]) filter.in1[k];
                        td2 = (double[]) filter.out1[k];
                        // Loop over all planes:
                        for (int z = 0; z < planeCount; z++) {
                            // Inner loop over rows:
                            int i = rowStart;
                            int h = (z * planeStride) + (i * width);
                            while (i < rowEnd) {
                                // Copy t1 to t2
                                System.arraycopy(td1, h, td2, h, width);
                                // Shift right and compare
                                for (int j = 1; j <= filter.order; j++) {
                                    ArrayCompare.elementwiseMaxDouble(td1, h
                                            + j, td2, h, td2, h, width - j);
                                }                                
                                // Shift left and compare
                                for (int j = -1; -filter.order <= j; j--) {
                                    ArrayCompare.elementwiseMaxDouble(td1, h, 
                                            td2, h - j, td2, h - j, width + j);
                                }                                
                                i++;
                                h += width;                                    
                            }                    
                        }  
                    }  
                    break;              
                default:
                    // The exception ends run(), so the parent receives no further signal from this
                    // thread.
                    throw new IllegalArgumentException(
                            "Type not supported (yet).");     
            } // end of switch
        }
    }
}
