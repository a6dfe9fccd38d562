package app.filter;

/**
 * Erosion/dilation filter for 1D morphological operation
 */
final class VanHerkWorker2 extends Thread {
    
    
    /**
     * Shared owner; run and configure read the image size, type, order and band arrays from it.
     */
    private ForwardMorph filter;

    /**
     * Diagonals are numbered 0..height+width-2 in the order run visits them. This worker handles
     * the half-open range [startIndex, endIndex).
     */
    private int startIndex; // first diagonal index to be processed
    private int endIndex; // end index
    
    // buffers for storing intermediate data in the van Herk / Gil Werman algorithm
    private int[] intBuf1 = null;
    /**
     * Buffer 2 receives the diagonal as read, buffer 3 the result, and buffer 1 is scratch for the
     * reversed first pass of the sliding minimum.
     */
    private int[] intBuf2 = null;
    private int[] intBuf3 = null;
    private float[] floatBuf1 = null;
    private float[] floatBuf2 = null;
    private float[] floatBuf3 = null;
    private double[] doubleBuf1 = null;
    private double[] doubleBuf2 = null;
    private double[] doubleBuf3 = null;

    // a lock for synchronization
    public Object lock = new Object();
    
    private boolean busy = false;
    
    
    /**
     * Constructor.
     */
    public VanHerkWorker2(ForwardMorph filter) {
        this.filter = filter;
    }
    
    
    
    /**
     * Configures this worker for the next problem size.
     * 
     * @param startIndex start index
     * @param endIndex end index
     */
    public final void configure(int startIndex, int endIndex) {
        // accept the new range and allocate buffers as may be needed
        this.startIndex = startIndex;
        // Must be called before the worker is woken for a new size or type, since run and the
        // sliding-min helpers index these buffers without checks.
        this.endIndex = endIndex;
        
        // !!! optimize this later !!!
        int maxLength = Math.max(filter.width, filter.height);
        // max(width, height) is at least the longest diagonal, which has min(width, height)
        // pixels. Buffers of the other element types are released, and same-length buffers are
        // kept.
        switch (filter.type) {
            // Shorts share the int buffers because run widens them with & 0xffff before taking
            // minima.
            case Operations.SHORT: // short
            case Operations.INTEGER: { // int
                doubleBuf1 = doubleBuf2 = doubleBuf3 = null;
                floatBuf1 = floatBuf2 = floatBuf3 = null;
                if (intBuf1 == null || intBuf1.length != maxLength) {
                    intBuf1 = null; intBuf1 = new int[maxLength];
                    intBuf2 = new int[maxLength]; // !!! do we really need this ? !!!
                    intBuf3 = new int[maxLength];
                }
                break;
            }
            case Operations.FLOAT: { // float
                doubleBuf1 = doubleBuf2 = doubleBuf3 = null;
                intBuf1 = intBuf2 = intBuf3 = null;
                if (floatBuf1 == null || floatBuf1.length != maxLength) {
                    floatBuf1 = null; floatBuf1 = new float[maxLength];
                    floatBuf2 = new float[maxLength]; // !!! do we really need this ? !!!
                    floatBuf3 = new float[maxLength];
                }
                break;
            }
            case Operations.DOUBLE: { // double
                floatBuf1 = floatBuf2 = floatBuf3 = null;
                intBuf1 = intBuf2 = intBuf3 = null;
                if (doubleBuf1 == null || doubleBuf1.length != maxLength) {
                    doubleBuf1 = null; doubleBuf1 = new double[maxLength];
                    doubleBuf2 = new double[maxLength]; // !!! do we really need this ? !!!
                    doubleBuf3 = new double[maxLength];
                }
                break;
            }
                
            // Neither configure nor run has a byte case, so byte images are rejected here.
            default: {
                throw new IllegalArgumentException("Type not supported (yet).");
            }
        }
    }
    
    
    
    /**
     * Work method.
     */
    public final void run() {
        
        // Same cycle as the scanline worker: report, sleep on lock, then process the configured
        // diagonal range.
        while (true) {
            
            // go to sleep
            synchronized (lock) {
                try {
                    // Signalling while holding lock means a notify sent under the same lock cannot
                    // arrive before wait() has released it.
                    filter.signalWorkerDone(); // notify the owner that we're done
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            // --- do the work ---
            
            int type = filter.type;
            int width = filter.width;
            int height = filter.height;
            int numBands = filter.numBands;
            
            switch (type) {

                case Operations.SHORT: { // short
                    for (int b = 0; b < numBands; b++) {
                        short[] src = (short[])filter.sourceArray[b];
                        short[] target = (short[])filter.targetArray[b];
                        
                        // The diagonal counter restarts for every band, so each band covers the
                        // same diagonal range.
                        int cnt = 0;
                        
                        // first, work on diagonals starting in the left column (bottom to top)
                        int offset = (height - 1)*width;
                        // Here x is the start row. Left-column diagonals come first, bottom to
                        // top, then top-row ones. With width 4 and height 3, numbers 0,1,2 start
                        // at rows 2,1,0 of column 0 (lengths 1,2,3), and 3,4,5 start at columns
                        // 1,2,3 of row 0 (lengths 3,2,1).
                        for (int x = height - 1; x >= 0; x--) { // for all start rows
                            if (startIndex <= cnt && cnt < endIndex) { // is this diagonal in our range ?

                                // copy current diagonal to buffer
                                int cnt2 = 0;
                                int offset2 = offset;
                                // A step of width + 1 moves one row down and one column right. The
                                // walk stops at whichever of the bottom or right edge comes first.
                                for (int y = x; (y - x) < width && y < height; y++) {
                                    // Masking reads the short as unsigned 0..65535, so int order
                                    // matches unsigned order. The cast on write-back restores the
                                    // same 16 bits.
                                    intBuf2[cnt2++] = src[offset2] & 0xffff;
                                    offset2 += width + 1;
                                }

                                // compute min in the line buffer
                                slidingMin(intBuf2, filter.order, intBuf3, cnt2);

                                // write the result out
                                offset2 = offset;
                                for (int i = 0; i < cnt2; i++) {
                                    target[offset2] = (short)intBuf3[i];
                                    offset2 += width + 1;
                                }
                            }
                            cnt++;
                            // Kept in step with x even for diagonals outside this worker's range.
                            offset -= width;
                        }

                        // then, work on diagonals starting in the top row (left to right)
                        for (int x = 1; x < width; x++) { // for all start columns
                            // Start columns begin at 1, because the diagonal through the top-left
                            // corner was already handled as start row 0.
                            if (startIndex <= cnt && cnt < endIndex) { // is this diagonal in our range ?
                                
                                // copy current diagonal to buffer
                                int cnt2 = 0;
                                int offset2 = x;
                                for (int y = x; y < width && (y - x) < height; y++) {
                                    intBuf2[cnt2++] = src[offset2] & 0xffff;
                                    offset2 += width + 1;
                                }

                                // compute min in the line buffer
                                slidingMin(intBuf2, filter.order, intBuf3, cnt2);

                                // write the result out
                                offset2 = x;
                                for (int i = 0; i < cnt2; i++) {
                                    target[offset2] = (short)intBuf3[i];
                                    offset2 += width + 1;
                                }
                            }
                            cnt++;
                        }
                    }
                    break;
                }

                case Operations.INTEGER: { // int
                    for (int b = 0; b < numBands; b++) {
                        int[] src = (int[])filter.sourceArray[b];
                        int[] target = (int[])filter.targetArray[b];
                        
                        int cnt = 0;
                        
                        // first, work on diagonals starting in the left column (bottom to top)
                        int offset = (height - 1)*width;
                        for (int x = height - 1; x >= 0; x--) { // for all start rows
                            if (startIndex <= cnt && cnt < endIndex) { // is this diagonal in our range ?

                                // copy current diagonal to buffer
                                int cnt2 = 0;
                                int offset2 = offset;
                                for (int y = x; (y - x) < width && y < height; y++) {
                                    intBuf2[cnt2++] = src[offset2];
                                    offset2 += width + 1;
                                }

                                // compute min in the line buffer
                                slidingMin(intBuf2, filter.order, intBuf3, cnt2);

                                // write the result out
                                offset2 = offset;
                                for (int i = 0; i < cnt2; i++) {
                                    target[offset2] = intBuf3[i];
                                    offset2 += width + 1;
                                }
                            }
                            cnt++;
                            offset -= width;
                        }

                        // then, work on diagonals starting in the top row (left to right)
                        for (int x = 1; x < width; x++) { // for all start columns
                            if (startIndex <= cnt && cnt < endIndex) { // is this diagonal in our range ?
                                
                                // copy current diagonal to buffer
                                int cnt2 = 0;
                                int offset2 = x;
                                for (int y = x; y < width && (y - x) < height; y++) {
                                    intBuf2[cnt2++] = src[offset2];
                                    offset2 += width + 1;
                                }

                                // compute min in the line buffer
                                slidingMin(intBuf2, filter.order, intBuf3, cnt2);

                                // write the result out
                                offset2 = x;
                                for (int i = 0; i < cnt2; i++) {
                                    target[offset2] = intBuf3[i];
                                    offset2 += width + 1;
                                }
                            }
                            cnt++;
                        }
                    }
                    break;
                }

                case Operations.FLOAT: { // float
                    for (int b = 0; b < numBands; b++) {
                        float[] src = (float[])filter.sourceArray[b];
                        float[] target = (float[])filter.targetArray[b];
                        
                        int cnt = 0;
                        
                        // first, work on diagonals starting in the left column (bottom to top)
                        int offset = (height - 1)*width;
                        for (int x = height - 1; x >= 0; x--) { // for all start rows
                            if (startIndex <= cnt && cnt < endIndex) { // is this diagonal in our range ?

                                // copy current diagonal to buffer
                                int cnt2 = 0;
                                int offset2 = offset;
                                for (int y = x; (y - x) < width && y < height; y++) {
                                    floatBuf2[cnt2++] = src[offset2];
                                    offset2 += width + 1;
                                }

                                // compute min in the line buffer
                                slidingMinFloat(floatBuf2, filter.order, floatBuf3, cnt2);

                                // write the result out
                                offset2 = offset;
                                for (int i = 0; i < cnt2; i++) {
                                    target[offset2] = floatBuf3[i];
                                    offset2 += width + 1;
                                }
                            }
                            cnt++;
                            offset -= width;
                        }

                        // then, work on diagonals starting in the top row (left to right)
                        for (int x = 1; x < width; x++) { // for all start columns
                            if (startIndex <= cnt && cnt < endIndex) { // is this diagonal in our range ?
                                
                                // copy current diagonal to buffer
                                int cnt2 = 0;
                                int offset2 = x;
                                for (int y = x; y < width && (y - x) < height; y++) {
                                    floatBuf2[cnt2++] = src[offset2];
                                    offset2 += width + 1;
                                }

                                // compute min in the line buffer
                                slidingMinFloat(floatBuf2, filter.order, floatBuf3, cnt2);

                                // write the result out
                                offset2 = x;
                                for (int i = 0; i < cnt2; i++) {
                                    target[offset2] = floatBuf3[i];
                                    offset2 += width + 1;
                                }
                            }
                            cnt++;
                        }
                    }
                    break;
                }
                
                case Operations.DOUBLE: { // double
                    for (int b = 0; b < numBands; b++) {
                        double[] src = (double[])filter.sourceArray[b];
                        double[] target = (double[])filter.targetArray[b];
                        
                        int cnt = 0;
                        
                        // first, work on diagonals starting in the left column (bottom to top)
                        int offset = (height - 1)*width;
                        for (int x = height - 1; x >= 0; x--) { // for all start rows
                            if (startIndex <= cnt && cnt < endIndex) { // is this diagonal in our range ?

                                // copy current diagonal to buffer
                                int cnt2 = 0;
                                int offset2 = offset;
                                for (int y = x; (y - x) < width && y < height; y++) {
                                    doubleBuf2[cnt2++] = src[offset2];
                                    offset2 += width + 1;
                                }

                                // compute min in the line buffer
                                slidingMinDouble(doubleBuf2, filter.order, doubleBuf3, cnt2);

                                // write the result out
                                offset2 = offset;
                                for (int i = 0; i < cnt2; i++) {
                                    target[offset2] = doubleBuf3[i];
                                    offset2 += width + 1;
                                }
                            }
                            cnt++;
                            offset -= width;
                        }

                        // then, work on diagonals starting in the top row (left to right)
                        for (int x = 1; x < width; x++) { // for all start columns
                            if (startIndex <= cnt && cnt < endIndex) { // is this diagonal in our range ?
                                
                                // copy current diagonal to buffer
                                int cnt2 = 0;
                                int offset2 = x;
                                for (int y = x; y < width && (y - x) < height; y++) {
                                    doubleBuf2[cnt2++] = src[offset2];
                                    offset2 += width + 1;
                                }

                                // compute min in the line buffer
                                slidingMinDouble(doubleBuf2, filter.order, doubleBuf3, cnt2);

                                // write the result out
                                offset2 = x;
                                for (int i = 0; i < cnt2; i++) {
                                    target[offset2] = doubleBuf3[i];
                                    offset2 += width + 1;
                                }
                            }
                            cnt++;
                        }
                    }
                    break;
                }

                // Thrown out of run, this ends the worker thread.
                default: {
                    throw new IllegalArgumentException("Type not supported (yet).");
                }
                
            }
        }
        
    }
    
    
    
    /**
     * Van Herk / Gil Werman algorithm: finds the minimum in a sliding window of arbitrary size.
     * 
     * @param input input data
     * @param window window size (in elements)
     * @param output output buffer (with result)
     * @param cnt number of elements to be processed
     */
    private void slidingMin(int[] input, int window, int[] output, int cnt) {
        // Two passes. The first walks input forward and stores into intBuf1 backwards; the second
        // walks intBuf1 forward and stores into output backwards, so output[j] lines up with
        // input[j] again. With cnt 5 (N 4), pass one writes intBuf1[4] at i 0 and intBuf1[0] at i
        // 4. The field intBuf1 is the scratch array, so cnt must not exceed its length, and input
        // and output must be other arrays; run passes intBuf2 and intBuf3. With cnt 0, neither
        // loop runs and output is left untouched.
        int cnt2 = 0;
        int N = cnt - 1;
        // i > K holds for the last window elements of a pass (i >= cnt - window). If window >=
        // cnt, it holds throughout.
        int K = N - window;
        // MAX_VALUE is the neutral starting value for a minimum.
        int rowMin1 = Integer.MAX_VALUE;
        int colMin1 = Integer.MAX_VALUE;
        for (int i = 0; i < cnt; i++) {
            int tmpRowMin2 = rowMin1;
            int tmpColMin2 = colMin1;
            int icn = input[i];
            if (i > K) {
                rowMin1 = (tmpRowMin2 > icn) ? icn : tmpRowMin2;
            } else {
                rowMin1 = Integer.MAX_VALUE;
            }
            // cnt2 counts consecutive steps kept since the last reset and never exceeds window;
            // reaching window forces a reset.
            if (tmpColMin2 < icn && cnt2 < window) {
                colMin1 = tmpColMin2;
                cnt2++;
            } else {
                colMin1 = (i > K && cnt2 >= window) ? rowMin1 : icn;
                rowMin1 = Integer.MAX_VALUE;
                cnt2 = 0;
            }
            // Once an element lies window positions back, it is combined in; for the first window
            // elements only the running value is used.
            intBuf1[N - i] = (i - window < 0) ? colMin1 : Math.min(colMin1, input[i - window]);
        }
        // All state restarts here, so only intBuf1 carries over from the first pass.
        rowMin1 = Integer.MAX_VALUE;
        colMin1 = Integer.MAX_VALUE;
        cnt2 = 0;
        int value = Integer.MAX_VALUE;
        for (int i = 0; i < cnt; i++) {
            int tmpRowMin2 = rowMin1;
            int tmpColMin2 = colMin1;
            int oldValue = value;
            value = intBuf1[i];
            // The first element seeds rowMin1 directly, since there is no previous value to
            // compare with.
            if (i == 0) {
                rowMin1 = value;
            } else {
                rowMin1 = (value < oldValue && tmpRowMin2 > value) ? value : tmpRowMin2;
            }
            if (tmpColMin2 < value && cnt2 < window) {
                colMin1 = tmpColMin2;
                cnt2++;
            } else {
                colMin1 = (cnt2 >= window) ? rowMin1 : value;
                rowMin1 = Integer.MAX_VALUE;
                cnt2 = 0;
            }
            // Storing at N - i undoes the reversal from the first pass.
            output[N - i] = (i < window) ? colMin1 : Math.min(colMin1, intBuf1[i - window]);
        }
    }
    
    
    
    /**
     * Van Herk / Gil Werman algorithm: finds the minimum in a sliding window of arbitrary size.
     * 
     * @param input input data
     * @param window window size (in elements)
     * @param output output buffer (with result)
     * @param cnt number of elements to be processed
     */
    private void slidingMinFloat(float[] input, int window, float[] output, int cnt) {
        // Same steps as slidingMin with float values. floatBuf1 is the scratch array, so configure
        // must have run for the float type so that it exists and is long enough.
        int cnt2 = 0;
        int N = cnt - 1;
        int K = N - window;
        float rowMin1 = Float.MAX_VALUE;
        float colMin1 = Float.MAX_VALUE;
        for (int i = 0; i < cnt; i++) {
            float tmpRowMin2 = rowMin1;
            float tmpColMin2 = colMin1;
            float icn = input[i];
            if (i > K) {
                rowMin1 = (tmpRowMin2 > icn) ? icn : tmpRowMin2;
            } else {
                rowMin1 = Float.MAX_VALUE;
            }
            if (tmpColMin2 < icn && cnt2 < window) {
                colMin1 = tmpColMin2;
                cnt2++;
            } else {
                colMin1 = (i > K && cnt2 >= window) ? rowMin1 : icn;
                rowMin1 = Float.MAX_VALUE;
                cnt2 = 0;
            }
            floatBuf1[N - i] = (i - window < 0) ? colMin1 : Math.min(colMin1, input[i - window]);
        }
        rowMin1 = Float.MAX_VALUE;
        colMin1 = Float.MAX_VALUE;
        cnt2 = 0;
        float value = Float.MAX_VALUE;
        for (int i = 0; i < cnt; i++) {
            float tmpRowMin2 = rowMin1;
            float tmpColMin2 = colMin1;
            float oldValue = value;
            value = floatBuf1[i];
            if (i == 0) {
                rowMin1 = value;
            } else {
                rowMin1 = (value < oldValue && tmpRowMin2 > value) ? value : tmpRowMin2;
            }
            if (tmpColMin2 < value && cnt2 < window) {
                colMin1 = tmpColMin2;
                cnt2++;
            } else {
                colMin1 = (cnt2 >= window) ? rowMin1 : value;
                rowMin1 = Float.MAX_VALUE;
                cnt2 = 0;
            }
            output[N - i] = (i < window) ? colMin1 : Math.min(colMin1, floatBuf1[i - window]);
        }
    }
    
    
    
    /**
     * Van Herk / Gil Werman algorithm: finds the minimum in a sliding window of arbitrary size.
     * 
     * @param input input data
     * @param window window size (in elements)
     * @param output output buffer (with result)
     * @param cnt number of elements to be processed
     */
    private void slidingMinDouble(double[] input, int window, double[] output, int cnt) {
        // Same steps as slidingMin with double values. doubleBuf1 is the scratch array, so
        // configure must have run for the double type so that it exists and is long enough.
        int cnt2 = 0;
        int N = cnt - 1;
        int K = N - window;
        double rowMin1 = Double.MAX_VALUE;
        double colMin1 = Double.MAX_VALUE;
        for (int i = 0; i < cnt; i++) {
            double tmpRowMin2 = rowMin1;
            double tmpColMin2 = colMin1;
            double icn = input[i];
            if (i > K) {
                rowMin1 = (tmpRowMin2 > icn) ? icn : tmpRowMin2;
            } else {
                rowMin1 = Double.MAX_VALUE;
            }
            if (tmpColMin2 < icn && cnt2 < window) {
                colMin1 = tmpColMin2;
                cnt2++;
            } else {
                colMin1 = (i > K && cnt2 >= window) ? rowMin1 : icn;
                rowMin1 = Double.MAX_VALUE;
                cnt2 = 0;
            }
            doubleBuf1[N - i] = (i - window < 0) ? colMin1 : Math.min(colMin1, input[i - window]);
        }
        rowMin1 = Double.MAX_VALUE;
        colMin1 = Double.MAX_VALUE;
        cnt2 = 0;
        double value = Double.MAX_VALUE;
        for (int i = 0; i < cnt; i++) {
            double tmpRowMin2 = rowMin1;
            double tmpColMin2 = colMin1;
            double oldValue = value;
            value = doubleBuf1[i];
            if (i == 0) {
                rowMin1 = value;
            } else {
                rowMin1 = (value < oldValue && tmpRowMin2 > value) ? value : tmpRowMin2;
            }
            if (tmpColMin2 < value && cnt2 < window) {
                colMin1 = tmpColMin2;
                cnt2++;
            } else {
                colMin1 = (cnt2 >= window) ? rowMin1 : value;
                rowMin1 = Double.MAX_VALUE;
                cnt2 = 0;
            }
            output[N - i] = (i < window) ? colMin1 : Math.min(colMin1, doubleBuf1[i - window]);
        }
    }
    
}
