package app.filter;

import app.math.MathUtils;

import app.pool.BufferPool;

import imaging.ArrayCompare;

/**
 * Dilation built from small passes. Each pass combines every sample with its horizontal neighbours
 * and with samples of the rows above and below, using running maxima. Chaining order passes widens
 * the neighbourhood by one pixel per pass. Values are interleaved, step per pixel, so the
 * horizontal neighbour of a value lies step positions away.
 */
public final class SeparableDilation implements MorphPass {

    /**
     * Pool of temporary buffers
     */
    private BufferPool bufferPool;

    /**
     * Temporary full-image buffers come from the shared BufferPool instance and are handed back
     * after each call.
     */
    public SeparableDilation () {
        super();
        this.bufferPool = BufferPool.getInstance();
    }

    /**
     * Has no effect.
     */
    public final synchronized void flush () {
    } // End method: flush

    /**
     * Dilates width x height pixels with step interleaved values each; dataType selects the array
     * type and order the number of passes. Each pass reads row 1 unconditionally, so the image
     * needs at least two rows.
     */
    @Override
    public final void process(Object array2D, int width, int height, int pivot2D, int step,
            int dataType, int order, Object dilation2D, int pivotFiltered2D) {

        // applyRepeated always runs order - 1 chained passes plus a final one, so order 1 is the
        // smallest dilation it can perform.
        if (order <= 0) {
            throw new IllegalArgumentException("The structuring element order must be positive.");
        }
        
        // Same type codes as the worker: -2 byte, -3 short, -1 int, -4 float, -5 double. A
        // mismatched array fails with ClassCastException before any work.
        switch (dataType) {
            case Operations.BYTE:
                applyRepeated((byte[])array2D, width, height, step, order, (byte[])dilation2D);
                break;

            case Operations.SHORT:
                applyRepeated((short[])array2D, width, height, step, order, (short[])dilation2D);
                break;
                
            case Operations.INTEGER:
                applyRepeated((int[])array2D, width, height, step, order, (int[])dilation2D);
                break;
                
            case Operations.FLOAT:
                applyRepeated((float[])array2D, width, height, step, order, (float[])dilation2D);
                break;
                
            case Operations.DOUBLE:
                applyRepeated((double[])array2D, width, height, step, order, (double[])dilation2D);
                break;
                
            default:
                throw new IllegalArgumentException("Object type unknown.");
        } // End switch: data type
        
    } // End method: process

    /**
     * Takes element 0 of array3D and writes dilation3D[0], using step 1, i.e. one value per pixel.
     */
    @Override
    public final void process(Object[] array3D, int width, int height, int pivot2D, int dataType,
            int order, Object[] dilation3D, int pivotFiltered2D) {
        if (order <= 0) {
            throw new IllegalArgumentException("The structuring element order must be positive.");
        }
        
        switch (dataType) {
            case Operations.BYTE:
                for (int band = 0; band <= 0; band++) {
                    applyRepeated((byte[])array3D[0], width, height, 1, order, (byte[])dilation3D[0]);
                }
                break;
                
            case Operations.SHORT:
                for (int band = 0; band <= 0; band++) {
                    applyRepeated((short[])array3D[0], width, height, 1, order, (short[])dilation3D[0]);
                }
                break;
                
            case Operations.INTEGER:
                for (int band = 0; band <= 0; band++) {
                    applyRepeated((int[])array3D[0], width, height, 1, order, (int[])dilation3D[0]);
                }
                break;
                
            case Operations.FLOAT:
                for (int band = 0; band <= 0; band++) {
                    applyRepeated((float[])array3D[0], width, height, 1, order, (float[])dilation3D[0]);
                }
                break;
                
            case Operations.DOUBLE:
                for (int band = 0; band <= 0; band++) {
                    applyRepeated((double[])array3D[0], width, height, 1, order, (double[])dilation3D[0]);
                }
                break;
                
            default:
                throw new IllegalArgumentException("Object type unknown.");
        } // End switch: data type

    } // End method: process
    
    /**
     * Performs a row scan in forward direction: the first <code>length</code>
     * elements are combined with the elements <code>shift</code> positions 
     * ahead, the last <code>shift</code> elements are copied unchanged.
     * 
     * @param src source row array.
     * @param shift distance between the combined elements.
     * @param length number of combined elements.
     * @param dest destination row array. 
     */
    private static void forwardScan (byte[] src, int shift, int length, byte[] dest) {
        // With the element-wise maximum, src [3, 7, 2, 5], shift 1 and length 3 give [7, 7, 5, 5].
        // length + shift must fit in both src and dest.
        ArrayCompare.elementwiseMaxUnsignedByte(src, 0, src, shift, dest, 0, 
            length);
        // The last shift elements have no partner ahead, so they keep their values. With length =
        // rowLength - step this covers exactly the tail of the row.
        System.arraycopy(src, length, dest, length, shift);
    } // End method: forwardScan
    
    /**
     * Performs a row scan in forward direction: the first <code>length</code>
     * elements are combined with the elements <code>shift</code> positions 
     * ahead, the last <code>shift</code> elements are copied unchanged.
     * 
     * @param src source row array.
     * @param shift distance between the combined elements.
     * @param length number of combined elements.
     * @param dest destination row array. 
     */
    private static void forwardScan (short[] src, int shift, int length, short[] dest) {
        ArrayCompare.elementwiseMaxUnsignedShort(src, 0, src, shift, dest, 0, 
            length);
        System.arraycopy(src, length, dest, length, shift);
    } // End method: forwardScan
    
    /**
     * Performs a row scan in forward direction: the first <code>length</code>
     * elements are combined with the elements <code>shift</code> positions 
     * ahead, the last <code>shift</code> elements are copied unchanged.
     * 
     * @param src source row array.
     * @param shift distance between the combined elements.
     * @param length number of combined elements.
     * @param dest destination row array. 
     */
    private static void forwardScan (int[] src, int shift, int length, int[] dest) {
        ArrayCompare.elementwiseMaxInt(src, 0, src, shift, dest, 0, 
            length);
        System.arraycopy(src, length, dest, length, shift);
    } // End method: forwardScan
    
    /**
     * Performs a row scan in forward direction: the first <code>length</code>
     * elements are combined with the elements <code>shift</code> positions 
     * ahead, the last <code>shift</code> elements are copied unchanged.
     * 
     * @param src source row array.
     * @param shift distance between the combined elements.
     * @param length number of combined elements.
     * @param dest destination row array. 
     */
    private static void forwardScan (float[] src, int shift, int length, float[] dest) {
        ArrayCompare.elementwiseMaxFloat(src, 0, src, shift, dest, 0, 
            length);
        System.arraycopy(src, length, dest, length, shift);
    } // End method: forwardScan
    
    /**
     * Performs a row scan in forward direction: the first <code>length</code>
     * elements are combined with the elements <code>shift</code> positions 
     * ahead, the last <code>shift</code> elements are copied unchanged.
     * 
     * @param src source row array.
     * @param shift distance between the combined elements.
     * @param length number of combined elements.
     * @param dest destination row array. 
     */
    private static void forwardScan (double[] src, int shift, int length, double[] dest) {
        ArrayCompare.elementwiseMaxDouble(src, 0, src, shift, dest, 0, 
            length);
        System.arraycopy(src, length, dest, length, shift);
    } // End method: forwardScan
    
    
    /**
     * Performs a row scan in backward direction: the <code>length</code> 
     * elements from position <code>shift</code> on are combined with the 
     * elements <code>shift</code> positions behind, the first <code>shift</code>
     * elements are copied unchanged.
     * 
     * @param src source row array.
     * @param shift distance between the combined elements.
     * @param length number of combined elements.
     * @param dest destination row array. 
     */
    private static void backwardScan (byte[] src, int shift, int length, byte[] dest) {
        // With the element-wise maximum, src [3, 7, 2, 5], shift 1 and length 3 give [3, 7, 7, 5]:
        // from position shift on, each element takes the larger of itself and the element shift
        // positions behind.
        ArrayCompare.elementwiseMaxUnsignedByte(src, shift, src, 0, dest, shift, 
            length);       
        // The first shift elements have no partner behind them and keep their values.
        System.arraycopy(src, 0, dest, 0, shift);
    } // End method: backwardScan
    
    /**
     * Performs a row scan in backward direction: the <code>length</code> 
     * elements from position <code>shift</code> on are combined with the 
     * elements <code>shift</code> positions behind, the first <code>shift</code>
     * elements are copied unchanged.
     * 
     * @param src source row array.
     * @param shift distance between the combined elements.
     * @param length number of combined elements.
     * @param dest destination row array. 
     */
    private static void backwardScan (short[] src, int shift, int length, short[] dest) {
        ArrayCompare.elementwiseMaxUnsignedShort(src, shift, src, 0, dest, shift, 
            length);        
        System.arraycopy(src, 0, dest, 0, shift);
    } // End method: backwardScan
    
    /**
     * Performs a row scan in backward direction: the <code>length</code> 
     * elements from position <code>shift</code> on are combined with the 
     * elements <code>shift</code> positions behind, the first <code>shift</code>
     * elements are copied unchanged.
     * 
     * @param src source row array.
     * @param shift distance between the combined elements.
     * @param length number of combined elements.
     * @param dest destination row array. 
     */
    private static void backwardScan (int[] src, int shift, int length, int[] dest) {
        ArrayCompare.elementwiseMaxInt(src, shift, src, 0, dest, shift, 
            length);       
        System.arraycopy(src, 0, dest, 0, shift);
    } // End method: backwardScan
    
    /**
     * Performs a row scan in backward direction: the <code>length</code> 
     * elements from position <code>shift</code> on are combined with the 
     * elements <code>shift</code> positions behind, the first <code>shift</code>
     * elements are copied unchanged.
     * 
     * @param src source row array.
     * @param shift distance between the combined elements.
     * @param length number of combined elements.
     * @param dest destination row array. 
     */
    private static void backwardScan (float[] src, int shift, int length, float[] dest) {
        ArrayCompare.elementwiseMaxFloat(src, shift, src, 0, dest, shift, 
            length);        
        System.arraycopy(src, 0, dest, 0, shift);
    } // End method: backwardScan
    
    /**
     * Performs a row scan in backward direction: the <code>length</code> 
     * elements from position <code>shift</code> on are combined with the 
     * elements <code>shift</code> positions behind, the first <code>shift</code>
     * elements are copied unchanged.
     * 
     * @param src source row array.
     * @param shift distance between the combined elements.
     * @param length number of combined elements.
     * @param dest destination row array. 
     */
    private static void backwardScan (double[] src, int shift, int length, double[] dest) {
        ArrayCompare.elementwiseMaxDouble(src, shift, src, 0, dest, shift, 
            length);        
        System.arraycopy(src, 0, dest, 0, shift);
    } // End method: backwardScan
    
    /**
     * Runs order passes. src is first copied into a pooled buffer, and each intermediate result in
     * dest is copied back into it. So src is never written, and every pass reads the complete
     * output of the previous one.
     */
    private void applyRepeated (byte[] src, int width, int height, int step, int order, byte[] dest) {
        byte[] recycle = bufferPool.getByteArray(src.length);
        // Copies recycle.length elements, so the pooled array must not be longer than src.
        System.arraycopy(src, 0, recycle, 0, recycle.length);
        // order - 1 intermediate passes; with order 1 the loop is skipped and the single pass
        // reads the copy of src.
        for (int el = 0; el < (order - 1); el++) {
            vanHerkPass(recycle, width, height, step, dest);
            System.arraycopy(dest, 0, recycle, 0, recycle.length);            
        }
        // Assign the result of the last pass to the destination
        vanHerkPass(recycle, width, height, step, dest);
        // The buffer goes back to the pool only after the last pass has written dest.
        bufferPool.releaseByteArray(recycle);
    }
    
    /**
     * Performs one dilation pass over the rows of the source array, scanning
     * the rows alternately in backward and forward direction.
     *    
     * @param src source array 2D.
     * @param width image width of source array.
     * @param height image height of source array.
     * @param step step or number of bands of the source array.
     * @param dest destination array.
     */
    private void vanHerkPass (byte[] src, int width, int height, int step, byte[] dest) {
        // Variable for addressing the rows
        int base; int rowLength = width * step, rowLimit = rowLength - step; 
        // Support rows
        byte[] rowSubSum = new byte[rowLength];
        // Each row is scanned twice in opposite directions. The first scan gives the max over x
        // and one neighbour; the second widens it to x-1..x+1. Output row 0 is therefore the max
        // of row 0 over x-1..x+1 and row 1 over x..x+1. An inner output row takes three samples of
        // its own row and two from each row next to it, not a full 3x3 square.
        byte[] rowSubMax = new byte[rowLength];
        byte[] rowA = new byte[rowLength];
        byte[] rowAMax = new byte[rowLength];
        byte[] rowB = new byte[rowLength];
        byte[] rowBMax = new byte[rowLength];
        // Rows 0 and 1 are staged before the loop, so height must be at least 2. rowLimit =
        // rowLength - step; for example, width 5 and step 3 give rowLength 15 and rowLimit 12.
        System.arraycopy(src, 0, rowSubSum, 0, rowLength);
        // Backward scan into rowA
        backwardScan(rowSubSum, step, rowLimit, rowA);
        // Prepare the top
        forwardScan(rowA, step, rowLimit, rowBMax);
        
        // Now prepare the bottom        
        System.arraycopy(src, rowLength, rowSubSum, 0, rowLength);
        // Forward scan into rowAMax
        forwardScan(rowSubSum, step, rowLimit, rowAMax);
                
        // First output
        ArrayCompare.elementwiseMaxUnsignedByte(rowBMax, 0, rowAMax, 0, dest, 
            0, rowLength);
        // Advance the rows
        base = rowLength << 1;
        // Declared outside the loop because its final value, height, decides the direction of the
        // last scan.
        int row;
        // On entry for row r, rowA holds the single scan of row r - 2, rowAMax the single scan of
        // row r - 1, and rowB is free. Each iteration scans row r into rowB and widens row r - 1
        // into rowBMax. It keeps the larger of rowA and rowB in rowSubMax and writes output row r
        // - 1. The rotation then restores the entry state for row r + 1.
        for (row = 2; row < height; row++) {
            // Populate the highest row (rowSubSum)
            System.arraycopy(src, base, rowSubSum, 0, rowLength);                       
            // The direction chosen here must be opposite to the one used for the first scan of row
            // r - 1. Two opposite scans cover x-1..x+1; two in the same direction would cover
            // x..x+2 or x-2..x.
            if (0 == MathUtils.moduloPowerOfTwo(row, 2)) {
                backwardScan(rowSubSum, step, rowLimit, rowB);
                backwardScan(rowAMax, step, rowLimit, rowBMax);
            } // End if: moduloPowerOfTwo
            else {
                forwardScan(rowSubSum, step, rowLimit, rowB);
                forwardScan(rowAMax, step, rowLimit, rowBMax);                
            } // End else
            // Select by comparison of rowA and rowB into rowSubMax
            ArrayCompare.selectBytesByComparison(rowA, ">=", rowB, rowA, 
                    rowB, rowSubMax);
            // Output of the previous row
            ArrayCompare.elementwiseMaxUnsignedByte(rowBMax, 0, rowSubMax, 0, 
                    dest, base - rowLength, rowLength);
            // Rotate rowA, rowAMax and rowB
            byte[] T = rowA; rowA = rowAMax; rowAMax = rowB; rowB = T;
            // Advance the source array
            base += rowLength;
        } // End for: rows
        // After the loop row equals height, so the last row's single scan in rowAMax gets its
        // second scan in the direction the loop would have used next. The result is combined with
        // rowA, the scan of the row above, and written at base - rowLength, the last row.
        if (0 == MathUtils.moduloPowerOfTwo(row, 2)) {
            backwardScan(rowAMax, step, rowLimit, rowBMax);
        } // End if: moduloPowerOfTwo
        else {
            forwardScan(rowAMax, step, rowLimit, rowBMax);
        } // End else
        // Output of the last row
        ArrayCompare.elementwiseMaxUnsignedByte(rowBMax, 0, rowA, 0, 
                dest, base - rowLength, rowLength);
    }

    /**
     * Same chaining as the byte version; recycle must not be longer than src.
     */
    private void applyRepeated (short[] src, int width, int height, int step, int order, short[] dest) {
        short[] recycle = bufferPool.getShortArray(src.length);
        System.arraycopy(src, 0, recycle, 0, recycle.length);
        for (int el = 0; el < (order - 1); el++) {
            vanHerkPass(recycle, width, height, step, dest);
            System.arraycopy(dest, 0, recycle, 0, recycle.length);            
        }
        // Assign the result of the last pass to the destination
        vanHerkPass(recycle, width, height, step, dest);
        bufferPool.releaseShortArray(recycle);
    }
    
    /**
     * Performs one dilation pass over the rows of the source array, scanning
     * the rows alternately in backward and forward direction.
     *    
     * @param src source array 2D.
     * @param width image width of source array.
     * @param height image height of source array.
     * @param step step or number of bands of the source array.
     * @param dest destination array.
     */
    private void vanHerkPass (short[] src, int width, int height, int step, short[] dest) {
        // Variable for addressing the rows
        int base; int rowLength = width * step, rowLimit = rowLength - step; 
        // Support rows
        short[] rowSubSum = new short[rowLength];
        // Same six-buffer row pipeline and rotation as the byte pass, with short element-wise
        // maxima.
        short[] rowSubMax = new short[rowLength];
        short[] rowA = new short[rowLength];
        short[] rowAMax = new short[rowLength];
        short[] rowB = new short[rowLength];
        short[] rowBMax = new short[rowLength];
        System.arraycopy(src, 0, rowSubSum, 0, rowLength);
        // Backward scan into rowA
        backwardScan(rowSubSum, step, rowLimit, rowA);
        // Prepare the top
        forwardScan(rowA, step, rowLimit, rowBMax);
        
        // Now prepare the bottom        
        System.arraycopy(src, rowLength, rowSubSum, 0, rowLength);
        // Forward scan into rowAMax
        forwardScan(rowSubSum, step, rowLimit, rowAMax);
                
        // First output
        ArrayCompare.elementwiseMaxUnsignedShort(rowBMax, 0, rowAMax, 0, dest, 
            0, rowLength);
        // Advance the rows
        base = rowLength << 1;
        int row;
        // Same loop invariant as the byte pass: rowA is row r - 2, rowAMax is row r - 1, rowB is
        // free.
        for (row = 2; row < height; row++) {
            // Populate the highest row (rowSubSum)
            System.arraycopy(src, base, rowSubSum, 0, rowLength);
                     
            if (0 == MathUtils.moduloPowerOfTwo(row, 2)) {
                backwardScan(rowSubSum, step, rowLimit, rowB);
                backwardScan(rowAMax, step, rowLimit, rowBMax);
            } // End if: moduloPowerOfTwo
            else {
                forwardScan(rowSubSum, step, rowLimit, rowB);
                forwardScan(rowAMax, step, rowLimit, rowBMax);                
            } // End else
            // Select by comparison of rowA and rowB into rowSubMax
            ArrayCompare.compareShortsPairSelectShorts(rowA, 
                    ">=", rowB, rowA, rowB, rowSubMax);
            // Output of the previous row
            ArrayCompare.elementwiseMaxUnsignedShort(rowBMax, 0, rowSubMax, 0, 
                    dest, base - rowLength, rowLength);
            // Rotate rowA, rowAMax and rowB
            short[] T = rowA; rowA = rowAMax; rowAMax = rowB; rowB = T;
            // Advance the source array
            base += rowLength;
        } // End for: rows
        // row equals height here; the last row gets its second scan, opposite to its first.
        if (0 == MathUtils.moduloPowerOfTwo(row, 2)) {
            backwardScan(rowAMax, step, rowLimit, rowBMax);
        } // End if: moduloPowerOfTwo
        else {
            forwardScan(rowAMax, step, rowLimit, rowBMax);
        } // End else
        // Output of the last row
        ArrayCompare.elementwiseMaxUnsignedShort(rowBMax, 0, rowA, 0, 
                dest, base - rowLength, rowLength);
    }

    /**
     * Same chaining as the byte version, for int arrays.
     */
    private void applyRepeated (int[] src, int width, int height, int step, int order, int[] dest) {
        int[] recycle = bufferPool.getIntArray(src.length);
        System.arraycopy(src, 0, recycle, 0, recycle.length);
        for (int el = 0; el < (order - 1); el++) {
            vanHerkPass(recycle, width, height, step, dest);
            System.arraycopy(dest, 0, recycle, 0, recycle.length);            
        }
        // Assign the result of the last pass to the destination
        vanHerkPass(recycle, width, height, step, dest);
        bufferPool.releaseIntArray(recycle);
    }
    
    /**
     * Performs one dilation pass over the rows of the source array, scanning
     * the rows alternately in backward and forward direction.
     *    
     * @param src source array 2D.
     * @param width image width of source array.
     * @param height image height of source array.
     * @param step step or number of bands of the source array.
     * @param dest destination array.
     */
    private void vanHerkPass (int[] src, int width, int height, int step, int[] dest) {
        // Variable for addressing the rows
        int base; int rowLength = width * step, rowLimit = rowLength - step; 
        // Support rows
        int[] rowSubSum = new int[rowLength];
        // Same row pipeline as the byte pass; int values compare as signed.
        int[] rowSubMax = new int[rowLength];
        int[] rowA = new int[rowLength];
        int[] rowAMax = new int[rowLength];
        int[] rowB = new int[rowLength];
        int[] rowBMax = new int[rowLength];
        System.arraycopy(src, 0, rowSubSum, 0, rowLength);
        // Backward scan into rowA
        backwardScan(rowSubSum, step, rowLimit, rowA);
        // Prepare the top
        forwardScan(rowA, step, rowLimit, rowBMax);
        
        // Now prepare the bottom        
        System.arraycopy(src, rowLength, rowSubSum, 0, rowLength);
        // Forward scan into rowAMax
        forwardScan(rowSubSum, step, rowLimit, rowAMax);
                
        // First output
        ArrayCompare.elementwiseMaxInt(rowBMax, 0, rowAMax, 0, dest, 
            0, rowLength);
        // Advance the rows
        base = rowLength << 1;
        int row;
        // Same loop invariant as the byte pass: rowA is row r - 2, rowAMax is row r - 1, rowB is
        // free.
        for (row = 2; row < height; row++) {
            // Populate the highest row (rowSubSum)
            System.arraycopy(src, base, rowSubSum, 0, rowLength);                        
            if (0 == MathUtils.moduloPowerOfTwo(row, 2)) {
                backwardScan(rowSubSum, step, rowLimit, rowB);
                backwardScan(rowAMax, step, rowLimit, rowBMax);
            } // End if: moduloPowerOfTwo
            else {
                forwardScan(rowSubSum, step, rowLimit, rowB);
                forwardScan(rowAMax, step, rowLimit, rowBMax);                
            } // End else
            // Select by comparison of rowA and rowB into rowSubMax
            ArrayCompare.selectIntsByComparison(rowA, ">=", rowB, rowA, 
                    rowB, rowSubMax);
            // Output of the previous row
            ArrayCompare.elementwiseMaxInt(rowBMax, 0, rowSubMax, 0, 
                    dest, base - rowLength, rowLength);
            // Rotate rowA, rowAMax and rowB
            int[] T = rowA; rowA = rowAMax; rowAMax = rowB; rowB = T;
            // Advance the source array
            base += rowLength;
        } // End for: rows
        if (0 == MathUtils.moduloPowerOfTwo(row, 2)) {
            backwardScan(rowAMax, step, rowLimit, rowBMax);
        } // End if: moduloPowerOfTwo
        else {
            forwardScan(rowAMax, step, rowLimit, rowBMax);
        } // End else
        // Output of the last row
        ArrayCompare.elementwiseMaxInt(rowBMax, 0, rowA, 0, 
                dest, base - rowLength, rowLength);
    }

    /**
     * Same chaining as the byte version, for float arrays.
     */
    private void applyRepeated (float[] src, int width, int height, int step, int order, float[] dest) {
        float[] recycle = bufferPool.getFloatArray(src.length);
        System.arraycopy(src, 0, recycle, 0, recycle.length);
        for (int el = 0; el < (order - 1); el++) {
            vanHerkPass(recycle, width, height, step, dest);
            System.arraycopy(dest, 0, recycle, 0, recycle.length);            
        }
        // Assign the result of the last pass to the destination
        vanHerkPass(recycle, width, height, step, dest);
        bufferPool.releaseFloatArray(recycle);
    }
    
    /**
     * Performs one dilation pass over the rows of the source array, scanning
     * the rows alternately in backward and forward direction.
     *    
     * @param src source array 2D.
     * @param width image width of source array.
     * @param height image height of source array.
     * @param step step or number of bands of the source array.
     * @param dest destination array.
     */
    private void vanHerkPass (float[] src, int width, int height, int step, float[] dest) {
        // Variable for addressing the rows
        int base; int rowLength = width * step, rowLimit = rowLength - step; 
        // Support rows
        float[] rowSubSum = new float[rowLength];
        // Same row pipeline and rotation as the byte pass, with float element-wise maxima.
        float[] rowSubMax = new float[rowLength];
        float[] rowA = new float[rowLength];
        float[] rowAMax = new float[rowLength];
        float[] rowB = new float[rowLength];
        float[] rowBMax = new float[rowLength];
        System.arraycopy(src, 0, rowSubSum, 0, rowLength);
        // Backward scan into rowA
        backwardScan(rowSubSum, step, rowLimit, rowA);
        // Prepare the top
        forwardScan(rowA, step, rowLimit, rowBMax);
        
        // Now prepare the bottom        
        System.arraycopy(src, rowLength, rowSubSum, 0, rowLength);
        // Forward scan into rowAMax
        forwardScan(rowSubSum, step, rowLimit, rowAMax);
                
        // First output
        ArrayCompare.elementwiseMaxFloat(rowBMax, 0, rowAMax, 0, dest, 
            0, rowLength);
        // Advance the rows
        base = rowLength << 1;
        int row;
        // Same loop invariant as the byte pass: rowA is row r - 2, rowAMax is row r - 1, rowB is
        // free.
        for (row = 2; row < height; row++) {
            // Populate the highest row (rowSubSum)
            System.arraycopy(src, base, rowSubSum, 0, rowLength);                        
            if (0 == MathUtils.moduloPowerOfTwo(row, 2)) {
                backwardScan(rowSubSum, step, rowLimit, rowB);
                backwardScan(rowAMax, step, rowLimit, rowBMax);
            } // End if: moduloPowerOfTwo
            else {
                forwardScan(rowSubSum, step, rowLimit, rowB);
                forwardScan(rowAMax, step, rowLimit, rowBMax);                
            } // End else
            // Select by comparison of rowA and rowB into rowSubMax
            ArrayCompare.selectFloatsByComparison(rowA, ">=", rowB, rowA, 
                    rowB, rowSubMax);
            // Output of the previous row
            ArrayCompare.elementwiseMaxFloat(rowBMax, 0, rowSubMax, 0, 
                    dest, base - rowLength, rowLength);
            // Rotate rowA, rowAMax and rowB
            float[] T = rowA; rowA = rowAMax; rowAMax = rowB; rowB = T;
            // Advance the source array
            base += rowLength;
        } // End for: rows
        if (0 == MathUtils.moduloPowerOfTwo(row, 2)) {
            backwardScan(rowAMax, step, rowLimit, rowBMax);
        } // End if: moduloPowerOfTwo
        else {
            forwardScan(rowAMax, step, rowLimit, rowBMax);
        } // End else
        // Output of the last row
        ArrayCompare.elementwiseMaxFloat(rowBMax, 0, rowA, 0, 
                dest, base - rowLength, rowLength);
    }

    /**
     * Same chaining as the byte version, for double arrays.
     */
    private void applyRepeated (double[] src, int width, int height, int step, int order, double[] dest) {
        double[] recycle = bufferPool.getDoubleArray(src.length);
        System.arraycopy(src, 0, recycle, 0, recycle.length);
        for (int el = 0; el < (order - 1); el++) {
            vanHerkPass(recycle, width, height, step, dest);
            System.arraycopy(dest, 0, recycle, 0, recycle.length);            
        }
        // Assign the result of the last pass to the destination
        vanHerkPass(recycle, width, height, step, dest);
        bufferPool.releaseDoubleArray(recycle);
    }
    
    /**
     * Performs one dilation pass over the rows of the source array, scanning
     * the rows alternately in backward and forward direction.
     *    
     * @param src source array 2D.
     * @param width image width of source array.
     * @param height image height of source array.
     * @param step step or number of bands of the source array.
     * @param dest destination array.
     */
    private void vanHerkPass (double[] src, int width, int height, int step, double[] dest) {
        // Variable for addressing the rows
        int base; int rowLength = width * step, rowLimit = rowLength - step; 
        // Support rows
        double[] rowSubSum = new double[rowLength];
        // Same row pipeline and rotation as the byte pass, with double element-wise maxima.
        double[] rowSubMax = new double[rowLength];
        double[] rowA = new double[rowLength];
        double[] rowAMax = new double[rowLength];
        double[] rowB = new double[rowLength];
        double[] rowBMax = new double[rowLength];
        System.arraycopy(src, 0, rowSubSum, 0, rowLength);
        // Backward scan into rowA
        backwardScan(rowSubSum, step, rowLimit, rowA);
        // Prepare the top
        forwardScan(rowA, step, rowLimit, rowBMax);
        
        // Now prepare the bottom        
        System.arraycopy(src, rowLength, rowSubSum, 0, rowLength);
        // Forward scan into rowAMax
        forwardScan(rowSubSum, step, rowLimit, rowAMax);
                
        // First output
        ArrayCompare.elementwiseMaxDouble(rowBMax, 0, rowAMax, 0, dest, 
            0, rowLength);
        // Advance the rows
        base = rowLength << 1;
        int row;
        // Same loop invariant as the byte pass: rowA is row r - 2, rowAMax is row r - 1, rowB is
        // free.
        for (row = 2; row < height; row++) {
            // Populate the highest row (rowSubSum)
            System.arraycopy(src, base, rowSubSum, 0, rowLength);                        
            if (0 == MathUtils.moduloPowerOfTwo(row, 2)) {
                backwardScan(rowSubSum, step, rowLimit, rowB);
                backwardScan(rowAMax, step, rowLimit, rowBMax);
            } // End if: moduloPowerOfTwo
            else {
                forwardScan(rowSubSum, step, rowLimit, rowB);
                forwardScan(rowAMax, step, rowLimit, rowBMax);                
            } // End else
            // Select by comparison of rowA and rowB into rowSubMax
            ArrayCompare.selectDoublesByComparison(rowA, ">=", rowB, rowA, 
                    rowB, rowSubMax);
            // Output of the previous row
            ArrayCompare.elementwiseMaxDouble(rowBMax, 0, rowSubMax, 0, 
                    dest, base - rowLength, rowLength);
            // Rotate rowA, rowAMax and rowB
            double[] T = rowA; rowA = rowAMax; rowAMax = rowB; rowB = T;
            // Advance the source array
            base += rowLength;
        } // End for: rows
        if (0 == MathUtils.moduloPowerOfTwo(row, 2)) {
            backwardScan(rowAMax, step, rowLimit, rowBMax);
        } // End if: moduloPowerOfTwo
        else {
            forwardScan(rowAMax, step, rowLimit, rowBMax);
        } // End else
        // Output of the last row
        ArrayCompare.elementwiseMaxDouble(rowBMax, 0, rowA, 0, 
                dest, base - rowLength, rowLength);
    }
    
} // End class: SeparableDilation
