/*
 * Applies a one-dimensional sliding minimum along down-right diagonals of each band of byte data,
 * for the diagonals whose numbers fall in its range. Like the other workers, it loops forever: it
 * reports to parent.signalWorkerDone under lock, waits to be notified, then reads the type, size,
 * band arrays and order from the parent. Each selected diagonal is gathered into bufferIn and
 * filtered by minFilter, which uses a 256-bin histogram of values. The result is written back
 * along the same diagonal of the band's target array.
 */
package app.filter;

import java.util.Arrays;

final class ErosionWorker2 extends Thread
{
    /**
     * Counts of each unsigned byte value in the current window; every minFilter branch that uses
     * it returns it to all zero, which the next call relies on.
     */
    private int[] histogram = new int[256];
    
    /**
     * Scratch space for one diagonal; a diagonal has at most min(width, height) pixels, so
     * max(width, height) fits.
     */
    private byte[] bufferIn = null;
    private byte[] bufferOut = null;
    
    private int startRow;
    private int endRow;
    
    public Object lock = new Object();
    
    private boolean busy = false;
            
    private ForwardMorph parent;
    
    public ErosionWorker2(ForwardMorph parent) {
        super();
        this.parent = parent;
    }
    
    /**
     * The range is in diagonal numbers, not rows. Numbers 0 to height-1 are the diagonals starting
     * in column 0, from the bottom row up; later numbers are those starting at (x, 0) for x of 1
     * or more. Buffers are replaced only when the needed length changes.
     */
    public final void setRange(int firstRow, int lastRow) {
        startRow = firstRow;
        endRow = lastRow;
        
        int length = Math.max(parent.width, parent.height);

        if (bufferIn == null || bufferIn.length != length) {
            bufferIn = null;
            bufferOut = null;
            
            bufferIn = new byte[length];
            bufferOut = new byte[length];
        }
    }
    
    @Override
    public final void run() {
        while (true) {
            synchronized (lock) {
                try {
                    parent.signalWorkerDone();
                    lock.wait();
                }
                catch (InterruptedException e) { e.printStackTrace(); }
            }
            
            final int type = parent.type;
            final int width = parent.width;
            final int height = parent.height;
            final int nBands = parent.numBands;
            
            // Clears the counts before each job.
            Arrays.fill(histogram, 0);
            
            switch (type) {
            case Operations.BYTE :   // byte data
                for (int bb=0; bb<nBands; bb++) {
                    // Each band is a separate array and is filtered on its own; the buffers and
                    // histogram are reused across bands.
                    byte[] pixelsIn = (byte[]) parent.sourceArray[bb];
                    byte[] pixelsOut = (byte[]) parent.targetArray[bb];
                
                    // diagonals are numbered across both loops, the range selects a subset of them
                    int diagonal = 0;
                    int index = (height-1)*width;
                    for (int y=height-1; y>=0; y--, diagonal++, index-=width) {
                        if ((diagonal >= startRow) && (diagonal < endRow)) {
                            int count = 0;
                            int x = y, t = index;
                            // Here x counts rows starting at y, and t steps by width+1, one pixel
                            // down and one right. Example: width 4, height 3, y=1 gives t = 4, 9,
                            // then stops when x reaches 3, so count is 2.
                            for (int i=0; i<width && x<height; i++, x++, t+=(width+1))
                                bufferIn[count++] = pixelsIn[t];
                        
                            minFilter(bufferIn, parent.order, bufferOut, count);
                        
                            int i = 0, t0 = index;
                            while (i<count) {
                                pixelsOut[t0] = bufferOut[i++];
                                t0 += (width+1);
                            }
                        }
                    }
                
                    // Diagonals starting on the top row at column x of 1 or more; the diagonal
                    // from (0, 0) was the last one of the loop above.
                    for (int x=1; x<width; x++, diagonal++) {
                        if ((diagonal >= startRow) && (diagonal < endRow)) {
                            int count = 0;
                            int t = x, y = 0;
                            for (int i=x; i<width && y<height; i++, y++, t+=(width+1))
                                bufferIn[count++] = pixelsIn[t];
                        
                            minFilter(bufferIn, parent.order, bufferOut, count);
                        
                            int i = 0, t0 = x;
                            while (i<count) {
                                pixelsOut[t0] = bufferOut[i++];
                                t0 += (width+1);
                            }
                        }
                    }
                }
                break;
            default :
                throw new IllegalArgumentException("Type not supported (yet).");
            }
        }
    }
    
    /**
     * Writes output[i] as the minimum of input over [i-order, i+order], clipped to [0, length).
     * The branch depends on how length compares with order and 2*order.
     */
    private void minFilter(byte[] input, int order, byte[] output, int length) {
        // With length at most order, every window covers the whole diagonal, so all outputs get
        // one minimum; a length of 0 writes nothing.
        if (length <= order) {
            int min = 255;
            for (int i=0; i<length; i++) {
                if ((input[i]&0xFF) < min)
                    min = (input[i]&0xFF);
            }    
            for (int i=0; i<length; i++)
                output[i] = (byte)min;
            return;
        }

        // With order < length ≤ 2*order, the first loop writes outputs whose windows start at 0.
        // Outputs up to index order-1 see the whole diagonal. From index order on, the leftmost
        // value is dropped after each write.
        if (length <= (order<<1)) {
            int minValue = 255;
            for (int i=0; i<order; i++) {
                int v = (input[i]&0xFF);
                histogram[v]++;
                if (v < minValue)
                    minValue = v;
            }
            for (int i=0; i+order<length; i++) {
                int v = (input[i+order]&0xFF);
                histogram[v]++;
                if (v < minValue) {
                    minValue = v;
                }
                output[i] = (byte) minValue;
            }
            
            int s1;
            for (s1=length-order; s1<order && s1<length; s1++) {
                output[s1] = (byte)minValue;
            }

            for (; s1<length; s1++) {
                output[s1] = (byte)minValue;
                histogram[(input[s1-order]&0xFF)]--;
                // Removing a value can only raise the minimum, so the scan moves up to the next
                // nonzero count; the window still holds at least order values, so the scan ends.
                while (histogram[minValue] == 0)
                    minValue++;            
            }
            
            // Takes out the values still counted, so the histogram is zero again for the next
            // call.
            for (int i=length-order; i<length; i++) {
                histogram[(input[i]&0xFF)]--;
            }
             
            return;
        }
        else {
            // Example with order 1 and input 5,3,7,2: warm-up counts 5. Adding 3 writes
            // output[0]=3. The middle loop writes output[1]=3 (window 5,3,7) and output[2]=2
            // (3,7,2), dropping the leftmost value each time. The tail writes output[3]=2.
            int minValue = 255;
            for (int i=0; i<order; i++) {
                int v = (input[i]&0xFF);
                histogram[v]++;
                if (v < minValue)
                    minValue = v;
            }
            int l = 0;
            for (int i=0; i<order; i++) {
                int v = (input[i+order]&0xFF);
                histogram[v]++;
                if (v < minValue)
                    minValue = v;
                output[l++] = (byte) minValue;
            }
        
            // The window for output l = i+order is [i, i+2*order]; input[i] leaves after the
            // write, so the next window starts at i+1.
            for (int i=0; i+order<length-order; i++) {
                int v = (input[i+2*order]&0xFF);
                histogram[v]++;
                if (v < minValue)
                    minValue = v;
                output[l++] = (byte) minValue;
                histogram[(input[i]&0xFF)]--;
                while (histogram[minValue] == 0)
                    minValue++;            
            }
        
            for (int s1=length-order; s1<length; s1++) {
                output[l++] = (byte)minValue;
                histogram[(input[s1-order]&0xFF)]--;
                while (histogram[minValue] == 0)
                    minValue++;            
            }
        
            // Only input[length-order..length-1] are still counted here; removing them leaves the
            // histogram all zero.
            for (int i=length-order; i<length; i++) {
                histogram[(input[i]&0xFF)]--;
            }
            return;
        }
    }
}
