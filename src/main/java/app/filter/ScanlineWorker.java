/*
 * Runs, as a reusable thread, a minimum filter along the up-left/down-right diagonal over one band
 * of rows of a ForwardMorph's image. The owner sets the rows with setRange and wakes the thread
 * through lock. The thread then reads the type, sizes, order and per-band source and target arrays
 * from the owner, and writes only the target rows in its range. It calls signalWorkerDone before
 * every wait, including once at start-up. Each output pixel becomes the minimum of its source
 * pixel and up to order diagonal neighbours on each side, cut off at the image border.
 */
package app.filter;

import imaging.ArrayCompare;

/**
 * Erosion/dilation filter for 1D morphological operation
 */
final class ScanlineWorker extends Thread {
    
    
    /**
     * Owner that supplies the data and parameters for every pass and is told when this worker is
     * idle again.
     */
    private ForwardMorph filter;

    // the subimage this worker is responsible for 
    private int startRow;
    /**
     * Half-open row range [startRow, endRow). Only target rows inside it are written, but source
     * rows up to order rows outside it are read.
     */
    private int endRow;
    
    // a lock for synchronization
    public Object lock = new Object();
    
    private boolean busy = false;
    
    
    /**
     * Constructor.
     */
    public ScanlineWorker(ForwardMorph filter) {
        // Does not start the thread, and the range stays empty (0 to 0) until setRange is called.
        this.filter = filter;
    }
    
    
    
    /**
     * Sets a certain range to work on.
     * 
     * @param startRow first row to be processed
     * @param endRow one past the last row to be processed
     */
    public final void setRange(int startRow, int endRow) {
        // run reads these fields during the pass after the next wake-up, so they must hold the
        // wanted rows before the owner notifies on lock.
        this.startRow = startRow;
        this.endRow = endRow;
    }
    
    
    
    /**
     * Work method.
     */
    public final void run() {
        
        while (true) {
            
            // go to sleep
            synchronized (lock) {
                try {
                    // The signal is sent while this thread holds lock, and wait then releases it.
                    // An owner that synchronizes on lock before calling notify therefore cannot
                    // send its notify before this thread is waiting.
                    filter.signalWorkerDone(); // notify the owner that we're ready
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            // --- do the work ---
            
            int type = filter.type;
            // These values are read again on every pass, so the owner may change the image or band
            // count between passes.
            int width = filter.width;
            int height = filter.height;
            int numBands = filter.numBands;
            
            // All five cases follow one scheme and differ only in array type and in which
            // ArrayCompare min call they use.
            switch (type) {

                case Operations.BYTE: { // byte
                    for (int b = 0; b < numBands; b++) {
                        byte[] src = (byte[])filter.sourceArray[b];
                        byte[] target = (byte[])filter.targetArray[b];
                        // Row y starts at y*width in each flat band array, and offset moves one
                        // row per loop step.
                        int offset = startRow*width;
                        for (int y = startRow; y < endRow; y++) {
                            // Seeds the target row with the centre pixels, so the min steps below
                            // start from the pixel itself rather than from old target contents.
                            System.arraycopy(src, offset, target, offset, width); // optimize this !!!
                            int srcOffset = offset - width;
                            // Neighbours above and to the left. For k = -i, source row y-k at
                            // columns 0..width-k-1 is folded into target columns k..width-1.
                            // Example with width 5, order 1 and y 2: offset is 10, source offset
                            // is 5, the target starts at 11 and the length is 4. The srcOffset >=
                            // 0 test stops the loop at row 0.
                            for (int i = -1; -filter.order <= i && srcOffset >= 0; i--) {
                                ArrayCompare.elementwiseMinUnsignedByte(src, srcOffset, target, offset - i, target, offset - i, width + i);
                                srcOffset -= width;
                            }
                            srcOffset = offset + width;
                            // Neighbours below and to the right. Target columns 0..width-i-1 take
                            // source row y+i starting at column i. Example with width 5, order 1
                            // and y 2: source index 16 (row 3, column 1) against target index 10,
                            // with length 4. The y + i < height test stops the loop at the last
                            // row.
                            for (int i = 1; i <= filter.order && (y + i) < height; i++) {
                                ArrayCompare.elementwiseMinUnsignedByte(src, srcOffset + i, target, offset, target, offset, width - i);
                                srcOffset += width;
                            }
                            // Moves to the next row. srcOffset is reset above for each row, so
                            // only offset carries over between rows.
                            offset += width;
                        }
                    }
                    break;
                }

                // Same scheme as the byte case, using the short min call.
                case Operations.SHORT: { // short
                    for (int b = 0; b < numBands; b++) {
                        short[] src = (short[])filter.sourceArray[b];
                        short[] target = (short[])filter.targetArray[b];
                        int offset = startRow*width;
                        for (int y = startRow; y < endRow; y++) {
                            System.arraycopy(src, offset, target, offset, width); // optimize this !!!
                            int srcOffset = offset - width;
                            for (int i = -1; -filter.order <= i && srcOffset >= 0; i--) {
                                ArrayCompare.elementwiseMinUnsignedShort(src, srcOffset, target, offset - i, target, offset - i, width + i);
                                srcOffset -= width;
                            }
                            srcOffset = offset + width;
                            for (int i = 1; i <= filter.order && (y + i) < height; i++) {
                                ArrayCompare.elementwiseMinUnsignedShort(src, srcOffset + i, target, offset, target, offset, width - i);
                                srcOffset += width;
                            }
                            offset += width;
                        }
                    }
                    break;
                }

                // Same scheme, using the int min call.
                case Operations.INTEGER: { // int
                    for (int b = 0; b < numBands; b++) {
                        int[] src = (int[])filter.sourceArray[b];
                        int[] target = (int[])filter.targetArray[b];
                        int offset = startRow*width;
                        for (int y = startRow; y < endRow; y++) {
                            System.arraycopy(src, offset, target, offset, width); // optimize this !!!
                            int srcOffset = offset - width;
                            for (int i = -1; -filter.order <= i && srcOffset >= 0; i--) {
                                ArrayCompare.elementwiseMinInt(src, srcOffset, target, offset - i, target, offset - i, width + i);
                                srcOffset -= width;
                            }
                            srcOffset = offset + width;
                            for (int i = 1; i <= filter.order && (y + i) < height; i++) {
                                ArrayCompare.elementwiseMinInt(src, srcOffset + i, target, offset, target, offset, width - i);
                                srcOffset += width;
                            }
                            offset += width;
                        }
                    }
                    break;
                }

                // Same scheme, using the float min call.
                case Operations.FLOAT: { // float
                    for (int b = 0; b < numBands; b++) {
                        float[] src = (float[])filter.sourceArray[b];
                        float[] target = (float[])filter.targetArray[b];
                        int offset = startRow*width;
                        for (int y = startRow; y < endRow; y++) {
                            System.arraycopy(src, offset, target, offset, width); // optimize this !!!
                            int srcOffset = offset - width;
                            for (int i = -1; -filter.order <= i && srcOffset >= 0; i--) {
                                ArrayCompare.elementwiseMinFloat(src, srcOffset, target, offset - i, target, offset - i, width + i);
                                srcOffset -= width;
                            }
                            srcOffset = offset + width;
                            for (int i = 1; i <= filter.order && (y + i) < height; i++) {
                                ArrayCompare.elementwiseMinFloat(src, srcOffset + i, target, offset, target, offset, width - i);
                                srcOffset += width;
                            }
                            offset += width;
                        }
                    }
                    break;
                }

                // Same scheme, using the double min call.
                case Operations.DOUBLE: { // double
                    for (int b = 0; b < numBands; b++) {
                        double[] src = (double[])filter.sourceArray[b];
                        double[] target = (double[])filter.targetArray[b];
                        int offset = startRow*width;
                        for (int y = startRow; y < endRow; y++) {
                            System.arraycopy(src, offset, target, offset, width); // optimize this !!!
                            int srcOffset = offset - width;
                            for (int i = -1; -filter.order <= i && srcOffset >= 0; i--) {
                                ArrayCompare.elementwiseMinDouble(src, srcOffset, target, offset - i, target, offset - i, width + i);
                                srcOffset -= width;
                            }
                            srcOffset = offset + width;
                            for (int i = 1; i <= filter.order && (y + i) < height; i++) {
                                ArrayCompare.elementwiseMinDouble(src, srcOffset + i, target, offset, target, offset, width - i);
                                srcOffset += width;
                            }
                            offset += width;
                        }
                    }
                    break;
                }

                default: {
                    // This exception leaves run, so this thread ends and never signals the owner
                    // again.
                    throw new IllegalArgumentException("Type not supported (yet).");
                }
                
            }
        }
        
    }
    
}
