/*
 * Computes, on a worker thread, a sliding-window maximum of reach filter.order along each row of
 * 8-bit unsigned samples with interleaved channels, filtering each channel of a row separately;
 * each output covers its sample and order samples on either side, clipped at the row ends. A
 * 256-bin count histogram holds the window contents so the maximum can fall to the next occupied
 * bin when a value leaves. run signals the parent, waits on lock, then filters rows rowStart to
 * rowEnd of every plane from img1 into img2, using the range last given to setRange.
 */
package app.filter;

import java.util.Arrays;

/**
 * Parallel thread for histogram based max filter. Calculates a certain range 
 * of rows. 
 */
final class MedianFilterThread extends Thread {

    /**
     * Row start.
     */
    private int rowStart;
    /**
     * Row end.
     */
    private int rowEnd;
    /**
     * Histogram for calculating the running maximum.
     */
    private int[] histogram = new int[256];
    /**
     * Lock
     */
    public Object lock = new Object();
    /**
     * Task running flag
     */
    private boolean running = false;
    /**
     * Reference to parent
     */
    private ParallelMorphFilter filter;
    
    /**
     * Creates a new filter thread instance.
     * @param filter Parent object.
     */
    public MedianFilterThread(ParallelMorphFilter filter) {
        super();
        this.filter = filter;        
    }
    /**
     * Sets row range.
     * @param rowStart Range start
     * @param rowEnd Range end
     */
    public final void setRange(final int rowStart, final int rowEnd) {
        this.rowStart = rowStart;
        this.rowEnd = rowEnd;        
    }
    
    /**
     * Main loop for thread.
     */
    @Override
    public final void run() {
                
        final int[] h = histogram;
        
        int value, start, end, stop, offset, medianValue;
        
        // This is where the actual processing takes place:
        while (true) {                        
            synchronized (lock) {        
                try {                
                    // Signal main thread that's finished
                    filter.signal();
                    // Thread is paused until results are requested 
                    lock.wait();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }            
            // Get some commonly needed properties
            final int type = filter.type;        
            final int width = filter.length;
            final int planeCount = filter.nSlices;
            final int planeStride = filter.stride;        
            final int channels = filter.channels;
            // shift is the window reach in array positions: with order 2 and 3 channels it is 6,
            // because neighbours within one channel lie channels elements apart.
            final int shift = filter.order * channels;
            final int width2 = width * channels; 
            // The histogram is zeroed once per pass; each row and channel then removes everything
            // it added, so it starts every row empty.
            Arrays.fill(h, 0);            
            switch(type) {
                case Operations.BYTE: // byte
                    // Prepare variables:
                    final byte[] by1 = (byte[]) filter.img1;
                    final byte[] by2 = (byte[]) filter.img2;
                    // Outer loop over all planes:
                    for (int z = 0; z < planeCount; z++) {
                        // Inner loop over channels and rows:
                        for (int i = rowStart; i < rowEnd; i++) {
                            for (int j = 0; j < channels; j++) {
                                medianValue = 0;                                
                                // Channels are interleaved, so channel j of row i in plane z
                                // starts at (z * stride + i * length) * channels + j.
                                start = ((z * planeStride) 
                                        + (i * width)) * channels + j;
                                offset = start;
                                end = offset + shift;
                                // Get first values                                
                                for (int p = offset; p < end; p += channels) {
                                    value = by1[p] & 0xFF;
                                    h[value]++;
                                    if (value > medianValue) {
                                        medianValue = value;
                                    }
                                }                                
                                // First window
                                for (int p = offset; p < end; p += channels) {
                                    value = by1[p + shift] & 0xFF;
                                    h[value]++;
                                    if (value > medianValue) {
                                        medianValue = value;
                                    }
                                    by2[p] = (byte) medianValue;                                
                                }                                
                                // Full window
                                offset = end;
                                // The loops stay inside the row only when it holds at least 2 *
                                // order samples; stop marks the first output whose sample order
                                // ahead would lie past the row end.
                                stop = start + width2 - shift; 
                                for (int p = offset; p < stop; p += channels) {
                                    value = by1[p + shift] & 0xFF;
                                    h[value]++;
                                    if (value > medianValue) {
                                        medianValue = value;
                                    }                                    
                                    by2[p] = (byte) medianValue;
                                    value = by1[p - shift] & 0xFF;
                                    h[value]--;
                                    // After a removal the maximum falls to the next occupied bin;
                                    // the sample just added is still counted, so the loop stops at
                                    // or above its value.
                                    while (h[medianValue] == 0) {
                                        medianValue--;
                                    }
                                }
                                // No more to add
                                end = start + width2;
                                // The last order outputs only drop the trailing sample, so the
                                // window shrinks toward the row end. With order 1 and one channel,
                                // row [4, 9, 2, 7] gives [9, 9, 9, 7].
                                for (int p = stop; p < end; p += channels) {                                    
                                    by2[p] = (byte) medianValue;
                                    value = by1[p - shift] & 0xFF;
                                    h[value]--;
                                    while (h[medianValue] == 0) {
                                        medianValue--;
                                    }
                                }
                                // Clear out histogram
                                for (int p = stop; p < end; p += channels) {
                                    h[by1[p] & 0xFF]--;                                    
                                }
                            }
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException(
                        "Type not supported (yet).");
            }
        }
    } 
}
