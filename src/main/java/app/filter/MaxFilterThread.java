/*
 * Runs, on a worker thread, a two-pass running-maximum filter of reach filter.order along the rows
 * of a single-channel image held by the parent ParallelMorphFilter, for rows rowStart (inclusive)
 * to rowEnd (exclusive) of every plane. setRange stores the row range and prepares a one-row
 * scratch buffer of the current element type, so it has to run before the pass that uses it. run
 * loops forever: it signals the parent, waits on lock, then reads type, length, nSlices, stride,
 * order, img1 and img2 from the parent. Each row is filtered left to right into the buffer, then
 * right to left from the buffer into img2.
 */
package app.filter;

/**
 * Parallel thread for separable max filter. Calculates a certain range of rows. 
 */
final class MaxFilterThread extends Thread {

    /**
     * Integer buffer for separable filtering.
     */
    private int[] intBuffer = null;
    /**
     * Float buffer for separable filtering.
     */
    private float[] floatBuffer = null;
    /**
     * Double buffer for separable filtering.
     */
    private double[] doubleBuffer = null;    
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
    public MaxFilterThread(ParallelMorphFilter filter) {
        super();
        // The parent is kept by reference and its fields are read again at the start of every
        // pass, so values it changes between passes (type, length, order, images) are picked up by
        // the next pass.
        this.filter = filter;        
    }   
    /**
     * Sets row range.
     * @param rowStart Range start
     * @param rowEnd Range end
     */
    public final void setRange(final int rowStart, final int rowEnd) {

        // Only one channel is accepted because the row offsets used in run treat each row as
        // length contiguous samples with no interleaving; the check comes before the range is
        // stored, so a rejected call leaves the previous range in place.
        if (filter.channels != 1) {
            throw new IllegalArgumentException(
                "Only single channel signal supported (so far).");
        }
     
        this.rowStart = rowStart;
        this.rowEnd = rowEnd; 
        
        // Keeps a single buffer of the current type, one row long (filter.length), and drops the
        // buffers of the other types; SHORT and INTEGER both use intBuffer because short samples
        // are widened to int while filtering.
        switch(filter.type) {
            case Operations.SHORT: // short
                doubleBuffer = null;
                floatBuffer = null;
                // An existing buffer is reused when its length matches, so repeated passes over
                // rows of the same width allocate nothing; a width change from 512 to 640 replaces
                // it with a new 640-element array.
                if (intBuffer == null 
                        || intBuffer.length != filter.length) {
                    intBuffer = null;
                    intBuffer = new int[filter.length];
                }
                break;
            case Operations.INTEGER: // int
                doubleBuffer = null;
                floatBuffer = null;
                if (intBuffer == null 
                        || intBuffer.length != filter.length) {
                    intBuffer = null;
                    intBuffer = new int[filter.length];
                }
                break;
            case Operations.FLOAT: // float
                intBuffer = null;
                doubleBuffer = null;
                if (floatBuffer == null 
                        || floatBuffer.length != filter.length) {
                    floatBuffer = null;
                    floatBuffer = new float[filter.length];
                }
                break;
            case Operations.DOUBLE: // double
                intBuffer = null;
                floatBuffer = null;
                if (doubleBuffer == null 
                        || doubleBuffer.length != filter.length) {
                    doubleBuffer = null;
                    doubleBuffer = new double[filter.length];
                }
                break;
            // Any other type throws here, before run is woken, and is refused again by the switch
            // in run.
            default:
                throw new IllegalArgumentException(
                        "Type not supported (yet).");
        } 
    }
    /**
     * Main loop for thread.
     */
    @Override
    public final void run() {
                
        // This is where the actual processing takes place:
        while (true) {                        
            // This thread holds lock from the signal until wait releases it, so a parent that
            // notifies on lock after seeing the signal cannot do so before the thread is actually
            // waiting. The signal is sent before every wait: once at start-up and again after each
            // finished pass.
            synchronized (lock) {        
                try {                            
                    // Signal main thread that's finished
                    filter.signal();
                    // Thread is paused until results are requested 
                    lock.wait();
                } catch (InterruptedException ex) {
                    // An interrupt while waiting restores the thread's interrupt flag and ends
                    // run, which leaves the endless loop.
                    Thread.currentThread().interrupt();
                    return;
                }
            }            
            // Get some commonly needed properties
            final int type = filter.type;
            // length is the row width in samples and stride the distance between planes, so row i
            // of plane z starts at z * stride + i * length.
            final int width = filter.length;
            final int planeCount = filter.nSlices;
            final int planeStride = filter.stride;            
            final int lastIndex = width - 1;         
            // Indices above this one lie within the filter order of the row end
            final int edge = lastIndex - filter.order;
            // The four cases run the same two passes and differ only in element type and in the
            // value used as minus infinity. Pass one combines a held value out with the sample
            // order places back and writes the result reversed into buffer; pass two reads buffer
            // forward, which is the row from right to left, combines in the same way with the
            // value order places back in buffer and writes img2 back in the original orientation.
            switch (type) {                    
                case Operations.DOUBLE: { // double
                    // Prepare variables:
                    final double[] buffer = doubleBuffer;
                    // The casts require img1 and img2 to be arrays of the element type named by
                    // filter.type, otherwise a ClassCastException ends this thread; img1 is only
                    // read and img2 is written only within this thread's rows.
                    final double[] src = (double[]) filter.img1;
                    final double[] dst = (double[]) filter.img2;                                      
                    // runMax collects values since the last block change, out is the value
                    // currently emitted, n counts how many consecutive samples out has been held
                    // over smaller inputs, and prev is the previous buffer value in pass two.
                    double runMax, out, cur, prev;
                    int n;
                    // Loop over all planes:
                    for (int z = 0; z < planeCount; z++) {
                        // Inner loop over rows:
                        int i = rowStart;
                        // h is the offset of the current row inside the flat array; it advances by
                        // width per row, so the plane offset is computed once per plane.
                        int h = (z * planeStride) + (i * width);
                        while (i < rowEnd) {

                            // Init running max and block states:
                            runMax = -Double.MAX_VALUE;
                            // -Double.MAX_VALUE acts as minus infinity, so any finite first sample
                            // of a row is not held under out and starts the first block.
                            out = -Double.MAX_VALUE;
                            n = 0;

                            // Left to right loop, stored reversed:
                            for (int j = 0; j < width; j++) {                            
                                cur = src[h + j];
                                // Check if edge:
                                if (j > edge) {
                                    if (runMax < cur) {
                                        runMax = cur;
                                    }
                                } else {
                                    runMax = -Double.MAX_VALUE;
                                }                                
                                // Check block status:
                                if (out > cur && n < filter.order) {                            
                                    n++;
                                } else {
                                    // Near the row end a block that used up its holds takes
                                    // runMax, the largest edge sample since that block began,
                                    // instead of the current sample alone.
                                    if (j > edge && n >= filter.order) {
                                        out = runMax;
                                    } else {
                                        out = cur;
                                    }
                                    runMax = -Double.MAX_VALUE;
                                    n = 0;
                                }                            
                                // Check backward window edge:
                                if (j - filter.order < 0) {
                                    buffer[lastIndex - j] = out;
                                } else {
                                    buffer[lastIndex - j] = Math.max(out, 
                                            src[h + j - filter.order]);
                                }                                
                            }

                            // Init running max and block states:
                            runMax = -Double.MAX_VALUE;
                            out = -Double.MAX_VALUE;
                            n = 0;
                            // cur starts at the sentinel so prev is defined on the first step,
                            // though j == 0 sets runMax directly.
                            cur = -Double.MAX_VALUE;

                            // Right to left loop:
                            for (int j = 0; j < width; j++) {                                                           
                                prev = cur;
                                cur = buffer[j];                            
                                // Check if rising:
                                if (j == 0) {
                                    runMax = cur;
                                } else if (cur > prev && runMax < cur) {
                                    runMax = cur;
                                }                            
                                // Check block status:
                                if (out > cur && n < filter.order) {                            
                                    n++;
                                } else {
                                    // Unlike pass one, a block that used all its holds takes
                                    // runMax at any position, not only near the row end.
                                    if (n >= filter.order) {
                                        out = runMax;
                                    } else {
                                        out = cur;
                                    }
                                    runMax = -Double.MAX_VALUE;
                                    n = 0;
                                }                            
                                // Check forward window edge:
                                if (j < filter.order) {                                
                                    dst[h + lastIndex - j] = out;
                                } else {
                                    dst[h + lastIndex - j] = Math.max(out, 
                                            buffer[j - filter.order]);
                                }                                
                            }
                            i++;
                            h += width;
                        }                    
                    }
                    break;
                }
                // Same passes as the double case, using float values and -Float.MAX_VALUE as minus
                // infinity.
                case Operations.FLOAT: { // float
                    // Prepare variables:
                    final float[] buffer = floatBuffer;
                    final float[] src = (float[]) filter.img1;
                    final float[] dst = (float[]) filter.img2;                                      
                    float runMax, out, cur, prev;
                    int n;
                    // Loop over all planes:
                    for (int z = 0; z < planeCount; z++) {
                        // Inner loop over rows:
                        int i = rowStart;
                        int h = (z * planeStride) + (i * width);
                        while (i < rowEnd) {

                            // Init running max and block states:
                            runMax = -Float.MAX_VALUE;
                            out = -Float.MAX_VALUE;
                            n = 0;

                            // Left to right loop, stored reversed:
                            for (int j = 0; j < width; j++) {
                                cur = src[h + j];                            
                                // Check if edge:
                                if (j > edge) {
                                    if (runMax < cur) {
                                        runMax = cur;
                                    }
                                } else {
                                    runMax = -Float.MAX_VALUE;
                                }                            
                                // Check block status:
                                if (out > cur && n < filter.order) {                            
                                    n++;
                                } else {
                                    if (j > edge && n >= filter.order) {
                                        out = runMax;
                                    } else {
                                        out = cur;
                                    }
                                    runMax = -Float.MAX_VALUE;
                                    n = 0;
                                }                            
                                // Check backward window edge:
                                if (j - filter.order < 0) {
                                    buffer[lastIndex - j] = out;
                                } else {
                                    buffer[lastIndex - j] = Math.max(out, 
                                            src[h + j - filter.order]);
                                }                                
                            }

                            // Init running max and block states:
                            runMax = -Float.MAX_VALUE;
                            out = -Float.MAX_VALUE;
                            n = 0;
                            cur = -Float.MAX_VALUE;

                            // Right to left loop:
                            for (int j = 0; j < width; j++) {                                                            
                                prev = cur;
                                cur = buffer[j];                            
                                // Check if rising:
                                if (j == 0) {
                                    runMax = cur;
                                } else if (cur > prev && runMax < cur) {
                                    runMax = cur;
                                }                            
                                // Check block status:
                                if (out > cur && n < filter.order) {                            
                                    n++;
                                } else {
                                    if (n >= filter.order) {
                                        out = runMax;
                                    } else {
                                        out = cur;
                                    }
                                    runMax = -Float.MAX_VALUE;
                                    n = 0;
                                }                            
                                // Check forward window edge:
                                if (j < filter.order) {                                
                                    dst[h + lastIndex - j] = out;
                                } else {
                                    dst[h + lastIndex - j] = 
                                            Math.max(out, buffer[j - filter.order]);
                                }                                
                            }
                            i++;
                            h += width;                                
                        }                    
                    }
                    break;
                }
                // Short samples are read with & 0xFFFF, so they are compared in int as unsigned
                // values from 0 to 65535; this makes 0 the smallest possible value and lets it
                // serve as the sentinel in place of a negative number.
                case Operations.SHORT: { // short
                    // Prepare variables:
                    final int[] buffer = intBuffer;
                    final short[] src = (short[]) filter.img1;
                    final short[] dst = (short[]) filter.img2;                                      
                    int runMax, out, cur, prev;
                    int n;
                    // Loop over all planes:
                    for (int z = 0; z < planeCount; z++) {
                        // Inner loop over rows:
                        int i = rowStart;
                        int h = (z * planeStride) + (i * width);
                        while (i < rowEnd) {

                            // Init running max and block states:
                            runMax = 0;
                            out = 0;
                            n = 0;

                            // Left to right loop, stored reversed:
                            for (int j = 0; j < width; j++) {
                                // Masking here and for the sample order places back keeps every
                                // comparison unsigned: the bit pattern of (short) -25536 is read
                                // as 40000 and ranks above 30000.
                                cur = src[h + j] & 0xFFFF;                            
                                // Check if edge:
                                if (j > edge) {
                                    if (runMax < cur) {
                                        runMax = cur;
                                    }
                                } else {
                                    runMax = 0;
                                }                            
                                // Check block status:
                                if (out > cur && n < filter.order) {                            
                                    n++;
                                } else {
                                    if (j > edge && n >= filter.order) {
                                        out = runMax;
                                    } else {
                                        out = cur;
                                    }
                                    runMax = 0;
                                    n = 0;
                                }                            
                                // Check backward window edge:
                                if (j - filter.order < 0) {
                                    buffer[lastIndex - j] = out;
                                } else {
                                    // The look-back sample is masked as well, so a stored value is
                                    // always the unsigned maximum of two unsigned values.
                                    buffer[lastIndex - j] = Math.max(out, 
                                            src[h + j - filter.order] & 0xFFFF);
                                }                                
                            }

                            // Init running max and block states:
                            runMax = 0;
                            out = 0;
                            n = 0;
                            cur = 0;

                            // Right to left loop:
                            for (int j = 0; j < width; j++) {                                                            
                                prev = cur;
                                cur = buffer[j];                            
                                // Check if rising:
                                if (j == 0) {
                                    runMax = cur;
                                } else if (cur > prev && runMax < cur) {
                                    runMax = cur;
                                }                            
                                // Check block status:
                                if (out > cur && n < filter.order) {                            
                                    n++;
                                } else {
                                    if (n >= filter.order) {
                                        out = runMax;
                                    } else {
                                        out = cur;
                                    }
                                    runMax = 0;
                                    n = 0;
                                }                            
                                // Check forward window edge:
                                if (j < filter.order) {                                
                                    // The cast keeps the low 16 bits of an int between 0 and
                                    // 65535, so a value read as 40000 is stored back as the same
                                    // bit pattern, (short) -25536.
                                    dst[h + lastIndex - j] = (short) out;
                                } else {
                                    dst[h + lastIndex - j] = (short) 
                                            Math.max(out, buffer[j - filter.order]);
                                }                                
                            }
                            i++;
                            h += width;

                        }                    
                    }
                    break;                
                }
                // Same passes with int samples and Integer.MIN_VALUE as minus infinity; intBuffer
                // holds one row as in the short case.
                case Operations.INTEGER: { // int
                    // Prepare variables:
                    final int[] buffer = intBuffer;
                    final int[] src = (int[]) filter.img1;
                    final int[] dst = (int[]) filter.img2;                                      
                    int runMax, out, cur, prev;
                    int n;
                    // Loop over all planes:
                    for (int z = 0; z < planeCount; z++) {
                        // Inner loop over rows:
                        int i = rowStart;
                        // Rows are processed plane by plane, so a thread covering rows 2 to 4
                        // touches rows 2, 3 of every plane, each at z * stride + i * width.
                        int h = (z * planeStride) + (i * width);
                        while (i < rowEnd) {

                            // Init running max and block states:
                            runMax = Integer.MIN_VALUE;
                            out = Integer.MIN_VALUE;
                            n = 0;

                            // Left to right loop, stored reversed:
                            for (int j = 0; j < width; j++) {
                                cur = src[h + j];                            
                                // Check if edge:
                                if (j > edge) {
                                    if (runMax < cur) {
                                        runMax = cur;
                                    }
                                } else {
                                    runMax = Integer.MIN_VALUE;
                                }                            
                                // Check block status:
                                if (out > cur && n < filter.order) {                            
                                    n++;
                                } else {
                                    if (j > edge && n >= filter.order) {
                                        out = runMax;
                                    } else {
                                        out = cur;
                                    }
                                    runMax = Integer.MIN_VALUE;
                                    n = 0;
                                }                            
                                // Check backward window edge:
                                if (j - filter.order < 0) {
                                    buffer[lastIndex - j] = out;
                                } else {
                                    buffer[lastIndex - j] = Math.max(out, 
                                            src[h + j - filter.order]);
                                }                                
                            }

                            // Init running max and block states:
                            runMax = Integer.MIN_VALUE;
                            out = Integer.MIN_VALUE;
                            n = 0;
                            cur = Integer.MIN_VALUE;

                            // Right to left loop:
                            for (int j = 0; j < width; j++) {                                                            
                                prev = cur;
                                cur = buffer[j];                            
                                // Check if rising:
                                if (j == 0) {
                                    runMax = cur;
                                } else if (cur > prev && runMax < cur) {
                                    runMax = cur;
                                }                            
                                // Check block status:
                                if (out > cur && n < filter.order) {                            
                                    n++;
                                } else {
                                    if (n >= filter.order) {
                                        out = runMax;
                                    } else {
                                        out = cur;
                                    }
                                    runMax = Integer.MIN_VALUE;
                                    n = 0;
                                }                            
                                // Check forward window edge:
                                if (j < filter.order) {                                
                                    dst[h + lastIndex - j] = out;
                                } else {
                                    dst[h + lastIndex - j] = Math.max(out, 
                                            buffer[j - filter.order]);
                                }                                
                            }
                            i++;
                            h += width;

                        }                    
                    }
                    break;
                }
                // A type other than the four handled above throws on this worker thread, which
                // ends run without signalling the parent again.
                default:
                    throw new IllegalArgumentException(
                            "Type not supported (yet).");     
            } // end of switch
        }
    }
}
