package app.filter;

import app.math.shape.NeighborOffset;

/**
 * Worker that computes a grey-level dilation of rows rowStart up to rowEnd (exclusive) of every
 * slice and band of the pool's arrays. Each output sample is the maximum of the source sample and
 * of the neighbours listed in the pool's kernelBackward. It reads only sourceArray and writes only
 * destinationArray. So workers given disjoint row ranges never write the same element, though
 * their neighbour reads may reach into rows owned by other workers.
 */
final class DilationWorker extends Thread {
    private boolean done = false;
    // Lock variable used in this thread
    public Object lock = new Object();
    // Pool that owns this worker
    private MorphWorkerPool task;
    // First row of the domain
    private int rowStart;
    // End row (exclusive) of the domain
    private int rowEnd;
    /**
     * Instantiates a new worker thread. 
     * 
     * @param task pool that owns this worker.
     */
    public DilationWorker (MorphWorkerPool task) {
	super();
	this.task = task;
    }
    
    /**
     * Sets the half-open row range [rowStart, rowEnd) used on the next wake-up, for every slice
     * and band. run reads these fields only after wait returns, so the range must be set before
     * the lock is notified.
     */
    public final void setRange(int rowStart, int rowEnd){
	this.rowStart = rowStart;
	this.rowEnd = rowEnd;
    }
    
    
    /**
     * Loop until interrupted: report idle to the pool, wait on lock, process the current range, repeat. The
     * first pass through the loop reports the worker done before it has done any work, so the pool
     * can count it as available once the thread has started. An unsupported data type throws out
     * of run and ends this thread.
     */
    @Override
    public final void run () {
	while (true) {
            // Wait
            synchronized (lock) {
                try {
                    // Reporting completion and starting to wait both happen while holding lock. A
                    // notify that the pool issues under the same lock after seeing workerDone
                    // therefore cannot arrive before wait begins and be lost.
                    task.workerDone();                    
                    lock.wait();
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            // Get all the necessary parameters
            // Data type of the source
            int dataType = task.dataType;
            // Image width and height
            int width = task.width; int height = task.height;
            // Number of slices, pixels per slice and number of bands
            int step = task.step, steps = task.pixelCount,
            bands = task.bands;
            // Kernel margins
            int kernelW = task.kernelShift, kernelH = task.kernelOffset,
            kernelD = task.position;                             
            
            // Limits of the inner sub-domain
            int innerXLimit = task.width - task.kernelShift, 
                    innerYLimit = task.height - task.kernelOffset,
                    innerZLimit = task.step - task.position;             
            // All parameters are read again from the pool after each wake-up, so image size,
            // kernel and arrays may change between runs. The inner branch adds each neighbour's
            // offset straight to the index. The boundary branch instead tests its dx, dy and dz
            // against the image size.
            NeighborOffset[] neighbors = task.kernelBackward;
            int index, base;
            int nbOffset;
                     
            // The codes map to array types through the casts below: -2 byte, -3 short, -1 int, -4
            // float, -5 double. An array of the wrong type fails with ClassCastException.
            switch (dataType) {
                // Byte samples are masked with 0xFF so they compare as unsigned 0..255; without
                // the mask 200 would read as -56 and lose to 100.
                case Operations.BYTE:
                    byte[] byteData, byteFilter; 
                    int currentMax; 
                    // Each band is its own source/destination array pair, processed over the same
                    // rows and slices.
                    for (int band = 0; band < bands; band++) {
                        byteData = (byte[]) task.sourceArray[band];
                        byteFilter = (byte[]) task.destinationArray[band];   
                        
                        // Process the domain
                        for (int k = 0; k < step; k++) {
                            // This is the first row of the pool's domain
                            base = this.rowStart * width; index = base + k * steps;
                            // index starts at pixel (0, rowStart, k): slices are steps samples
                            // apart and rows width apart. For example, width 10, steps 100,
                            // rowStart 3 and k 2 give 30 + 200 = 230. The index++ per pixel then
                            // walks the rows of the range contiguously, so these loops must visit
                            // every pixel of every row in order.
                            for (int j = rowStart; j < rowEnd; j++) {
                                for (int i = 0; i < width; i++) {
                                    // Test whether we are in the inner 
                                    // sub-domain, i.e., no boundary condition 
                                    // is required
                                    if ((i >= kernelW) && (innerXLimit > i) && 
                                            (j >= kernelH) && (innerYLimit > j) &&
                                            (k >= kernelD) && (innerZLimit > k)) {
                                        // Inner pixel: the margins kernelW, kernelH and kernelD
                                        // keep every neighbour inside the array, so offsets are
                                        // applied without tests. This holds only if no neighbour
                                        // reaches further than those margins. With margins of 1
                                        // and width 10, x runs from 1 to 8.
                                        currentMax = byteData[index] & 0xFF;
                                        for (int n = 0; n < neighbors.length; n++) {
                                            // This is the offset value for the 
                                            // current neighbor's position
                                            nbOffset = index + neighbors[n].index;
                                            if (currentMax < (byteData[nbOffset] & 0xFF)) {
                                                currentMax = byteData[nbOffset] & 0xFF;
                                            } // End if: maximum value
                                        } // End for: Neighbors
                                        // A maximum of unsigned bytes stays within 0..255, so
                                        // narrowing back to byte restores the original bit
                                        // pattern.
                                        byteFilter[index] = (byte) currentMax;
                                    } // End if: inner sub-domain
                                    else {
                                        // Boundary pixel: neighbours whose displaced position
                                        // falls outside width, height or step are skipped, so only
                                        // in-image samples compete. The search starts from the
                                        // centre sample, so the result is never below it.
                                        currentMax = byteData[index] & 0xFF;
                                        for (int n = 0; n < neighbors.length; n++) {
                                            final NeighborOffset neighbor = neighbors[n];
                                            // Test that the neighbor is in the domain
                                            if ((0 <= (i + neighbor.x)) && ((i + neighbor.x) < width) && 
                                                    (0 <= (j + neighbor.y)) && ((j + neighbor.y) < height) &&
                                                    (0 <= (k + neighbor.z)) && ((k + neighbor.z) < step)) {
                                                // This is the offset value for the 
                                                // current neighbor's position
                                                nbOffset = index + neighbor.index;
                                                if (currentMax < (byteData[nbOffset] & 0xFF)) {
                                                    currentMax = byteData[nbOffset] & 0xFF;
                                                } // End if: maximum value
                                            } // End if: domain test
                                            
                                        } // End for: Neighbors
                                        byteFilter[index] = (byte) currentMax;
                                    } // End else: boundary
                                    // Advance the position to the next source value
                                    index++;
                                } // End for: width
                            } // End for: rows
                        } // End for: slices
                    } // End for: bands
                    break;
                    
                // Short samples, masked with 0xFFFF so they compare as unsigned 0..65535 and
                // narrow back without change.
                case Operations.SHORT:
                    short[] shortData, shortFilter; 
                    int currentShortMax; 
                    for (int band = 0; band < bands; band++) {
                        shortData = (short[]) task.sourceArray[band];
                        shortFilter = (short[]) task.destinationArray[band];            
                        
                        // Process the domain
                        for (int k = 0; k < step; k++) {
                            // This is the first row of the pool's domain
                            base = this.rowStart * width; index = base + k * steps;
                            for (int j = this.rowStart; j < this.rowEnd; j++) {
                                for (int i = 0; i < width; i++) {
                                    // Test whether we are in the inner 
                                    // sub-domain, i.e., no boundary condition 
                                    // is required
                                    if ((i >= kernelW) && (innerXLimit > i) && 
                                            (j >= kernelH) && (innerYLimit > j) &&
                                            (k >= kernelD) && (innerZLimit > k)) {
                                        currentShortMax = shortData[index] & 0xFFFF;
                                        for (int n = 0; n < neighbors.length; n++) {
                                            // This is the offset value for the 
                                            // current neighbor's position
                                            nbOffset = index + neighbors[n].index;
                                            if (currentShortMax < (shortData[nbOffset] & 0xFFFF)) {
                                                currentShortMax = shortData[nbOffset] & 0xFFFF;
                                            } // End if: maximum value
                                        } // End for: Neighbors
                                        shortFilter[index] = (short) currentShortMax;
                                    } // End if: inner sub-domain
                                    else {
                                        currentShortMax = shortData[index] & 0xFFFF;
                                        for (int n = 0; n < neighbors.length; n++) {
                                            final NeighborOffset neighbor = neighbors[n];
                                            // Test that the neighbor is in the domain
                                            if ((0 <= (i + neighbor.x)) && ((i + neighbor.x) < width) && 
                                                    (0 <= (j + neighbor.y)) && ((j + neighbor.y) < height) &&
                                                    (0 <= (k + neighbor.z)) && ((k + neighbor.z) < step)) {
                                                // This is the offset value for the 
                                                // current neighbor's position
                                                nbOffset = index + neighbor.index;
                                                if (currentShortMax < (shortData[nbOffset] & 0xFFFF)) {
                                                    currentShortMax = shortData[nbOffset] & 0xFFFF;
                                                } // End if: maximum value
                                            } // End if: domain test
                                            
                                        } // End for: Neighbors
                                        shortFilter[index] = (short) currentShortMax;
                                    } // End else: boundary
                                    // Advance the position to the next source value
                                    index++;
                                } // End for: width
                            } // End for: rows
                        } // End for: slices
                    } // End for: bands
                    break;
                    
                // Int samples compare as signed values, so no masking is needed.
                case Operations.INTEGER:
                    int[] intData, intFilter; 
                    int currentIntMax; 
                    for (int band = 0; band < bands; band++) {
                        intData = (int[]) task.sourceArray[band];
                        intFilter = (int[]) task.destinationArray[band];            
                        
                        // Process the domain
                        for (int k = 0; k < step; k++) {
                            // This is the first row of the pool's domain
                            base = this.rowStart * width; index = base + k * steps;
                            for (int j = this.rowStart; j < this.rowEnd; j++) {
                                for (int i = 0; i < width; i++) {
                                    // Test whether we are in the inner 
                                    // sub-domain, i.e., no boundary condition 
                                    // is required
                                    if ((i >= kernelW) && (innerXLimit > i) && 
                                            (j >= kernelH) && (innerYLimit > j) &&
                                            (k >= kernelD) && (innerZLimit > k)) {
                                        currentIntMax = intData[index];
                                        for (int n = 0; n < neighbors.length; n++) {
                                            // This is the offset value for the 
                                            // current neighbor's position
                                            nbOffset = index + neighbors[n].index;
                                            if (currentIntMax < intData[nbOffset]) {
                                                currentIntMax = intData[nbOffset];
                                            } // End if: maximum value
                                        } // End for: Neighbors
                                        intFilter[index] = currentIntMax;
                                    } // End if: inner sub-domain
                                    else {
                                        currentIntMax = intData[index];
                                        for (int n = 0; n < neighbors.length; n++) {
                                            final NeighborOffset neighbor = neighbors[n];
                                            // Test that the neighbor is in the domain
                                            if ((0 <= (i + neighbor.x)) && ((i + neighbor.x) < width) && 
                                                    (0 <= (j + neighbor.y)) && ((j + neighbor.y) < height) &&
                                                    (0 <= (k + neighbor.z)) && ((k + neighbor.z) < step)) {
                                                // This is the offset value for the 
                                                // current neighbor's position
                                                nbOffset = index + neighbor.index;
                                                if (currentIntMax < (intData[nbOffset])) {
                                                    currentIntMax = intData[nbOffset];
                                                } // End if: maximum value
                                            } // End if: domain test
                                            
                                        } // End for: Neighbors
                                        intFilter[index] = currentIntMax;
                                    } // End else: boundary
                                    // Advance the position to the next source value
                                    index++;
                                } // End for: width
                            } // End for: rows
                        } // End for: slices
                    } // End for: bands
                    break;
                    
                // Float samples, compared with <, which is false whenever either side is NaN.
                case Operations.FLOAT:
                    float[] floatData, floatFilter; 
                    float currentFloatMax; 
                    for (int band = 0; band < bands; band++) {
                        floatData = (float[]) task.sourceArray[band];
                        floatFilter = (float[]) task.destinationArray[band];            
                        
                        // Process the domain
                        for (int k = 0; k < step; k++) {
                            // This is the first row of the pool's domain
                            base = this.rowStart * width; index = base + k * steps;
                            for (int j = this.rowStart; j < this.rowEnd; j++) {
                                for (int i = 0; i < width; i++) {
                                    // Test whether we are in the inner 
                                    // sub-domain, i.e., no boundary condition 
                                    // is required
                                    if ((i >= kernelW) && (innerXLimit > i) && 
                                            (j >= kernelH) && (innerYLimit > j) &&
                                            (k >= kernelD) && (innerZLimit > k)) {
                                        // A NaN centre sample is never replaced, and a NaN
                                        // neighbour never becomes the maximum.
                                        currentFloatMax = floatData[index];
                                        for (int n = 0; n < neighbors.length; n++) {
                                            // This is the offset value for the 
                                            // current neighbor's position
                                            nbOffset = index + neighbors[n].index;
                                            if (currentFloatMax < floatData[nbOffset]) {
                                                currentFloatMax = floatData[nbOffset];
                                            } // End if: maximum value
                                        } // End for: Neighbors
                                        floatFilter[index] = currentFloatMax;
                                    } // End if: inner sub-domain
                                    else {
                                        currentFloatMax = floatData[index];
                                        for (int n = 0; n < neighbors.length; n++) {
                                            final NeighborOffset neighbor = neighbors[n];
                                            // Test that the neighbor is in the domain
                                            if ((0 <= (i + neighbor.x)) && ((i + neighbor.x) < width) && 
                                                    (0 <= (j + neighbor.y)) && ((j + neighbor.y) < height) &&
                                                    (0 <= (k + neighbor.z)) && ((k + neighbor.z) < step)) {
                                                // This is the offset value for the 
                                                // current neighbor's position
                                                nbOffset = index + neighbor.index;
                                                if (currentFloatMax < (floatData[nbOffset])) {
                                                    currentFloatMax = floatData[nbOffset];
                                                } // End if: maximum value
                                            } // End if: domain test
                                            
                                        } // End for: Neighbors
                                        floatFilter[index] = currentFloatMax;
                                    } // End else: boundary
                                    // Advance the position to the next source value
                                    index++;
                                } // End for: width
                            } // End for: rows
                        } // End for: slices
                    } // End for: bands
                    break;
                    
                // Double samples, with the same NaN behaviour as the float case.
                case Operations.DOUBLE:
                    double[] doubleData, doubleFilter; 
                    double currentDoubleMax; 
                    for (int band = 0; band < bands; band++) {
                        doubleData = (double[]) task.sourceArray[band];
                        doubleFilter = (double[]) task.destinationArray[band];            
                        
                        // Process the domain
                        for (int k = 0; k < step; k++) {
                            // This is the first row of the pool's domain
                            base = this.rowStart * width; index = base + k * steps;
                            for (int j = this.rowStart; j < this.rowEnd; j++) {
                                for (int i = 0; i < width; i++) {
                                    // Test whether we are in the inner 
                                    // sub-domain, i.e., no boundary condition 
                                    // is required
                                    if ((i >= kernelW) && (innerXLimit > i) && 
                                            (j >= kernelH) && (innerYLimit > j) &&
                                            (k >= kernelD) && (innerZLimit > k)) {
                                        currentDoubleMax = doubleData[index];
                                        for (int n = 0; n < neighbors.length; n++) {
                                            // This is the offset value for the 
                                            // current neighbor's position
                                            nbOffset = index + neighbors[n].index;
                                            if (currentDoubleMax < doubleData[nbOffset]) {
                                                currentDoubleMax = doubleData[nbOffset];
                                            } // End if: maximum value
                                        } // End for: Neighbors
                                        doubleFilter[index] = currentDoubleMax;
                                    } // End if: inner sub-domain
                                    else {
                                        currentDoubleMax = doubleData[index];
                                        for (int n = 0; n < neighbors.length; n++) {
                                            final NeighborOffset neighbor = neighbors[n];
                                            // Test that the neighbor is in the domain
                                            if ((0 <= (i + neighbor.x)) && ((i + neighbor.x) < width) && 
                                                    (0 <= (j + neighbor.y)) && ((j + neighbor.y) < height) &&
                                                    (0 <= (k + neighbor.z)) && ((k + neighbor.z) < step)) {
                                                // This is the offset value for the 
                                                // current neighbor's position
                                                nbOffset = index + neighbor.index;
                                                if (currentDoubleMax < (doubleData[nbOffset])) {
                                                    currentDoubleMax = doubleData[nbOffset];
                                                } // End if: maximum value
                                            } // End if: domain test
                                            
                                        } // End for: Neighbors
                                        doubleFilter[index] = currentDoubleMax;
                                    } // End else: boundary
                                    // Advance the position to the next source value
                                    index++;
                                } // End for: width
                            } // End for: rows
                        } // End for: slices
                    } // End for: bands
                    break;
                    
                // Any other code throws in this worker thread, not in the caller that started the
                // run.
                default:
                    throw new IllegalArgumentException("Color type not yet " +
                            "supported.");
            } // End switch: data type            
	} // End while
	
    } // End method: run
    
}
