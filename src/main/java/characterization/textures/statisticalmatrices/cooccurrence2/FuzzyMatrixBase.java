/*
 * Stores a texture computation's settings (mode, distance, zero and sum flags) together with a
 * ParallelQuantizer, and hands a gray image or a DataVolume to that quantizer. computeFromImage
 * and computeFromData copy their arguments into the shared fields, accept only modes -1, -2 and
 * -3, and then call the quantizer. configure sets the same fields ahead of time from an untyped
 * argument array, so that later calls can reuse them. toString prints the matrix field row by row.
 */
package characterization.textures.statisticalmatrices.cooccurrence2;

import java.awt.image.BufferedImage;

import imaging.ArrayCompare;
import dv.DataVolume;
import app.filter2.ParallelQuantizer;
import app.labeling.ComponentLabeler;

public class FuzzyMatrixBase {
    /**
     * Stays -1 until a compute call or configure sets it.
     */
    protected int distance = -1;
    protected boolean ignoreZeros = true;
    protected boolean useSums = true;
    protected boolean computed = false;
    
    protected double[][] matrix = null;
    private BufferedImage grayImage = null;
    private DataVolume sourceData = null;
    
    protected int mode;
    protected ParallelQuantizer zoneMatrix;
    
    public FuzzyMatrixBase() {
        new ComponentLabeler();
        mode = 0;
        zoneMatrix = null;
    }
    
    /**
     * ArrayCompare.isGray must accept the image, or an IllegalArgumentException is thrown before
     * any field changes.
     */
    public final void computeFromImage(final BufferedImage img, final int mode, final ParallelQuantizer matrix, final int distance, final boolean ignorezeros, final int levels) {
        if (!ArrayCompare.isGray(img))
            throw new IllegalArgumentException("Only gray level images supported.");

        // These fields are assigned before the mode check, so a call with an unknown mode still
        // overwrites them before it throws.
        this.zoneMatrix = matrix;

        this.distance = distance;
        this.ignoreZeros = ignorezeros;
        this.mode = mode;
        // A null quantizer fails here with a NullPointerException.
        this.zoneMatrix.trace = false;
        
        // Modes -1 and -2 clear grayImage, while -3 keeps whatever grayImage already holds.
        switch (mode) {
            case -1:
                grayImage = null;
                break;                
            case -2:
                grayImage = null;
                break;
            case -3:
                break;
            case 0:
            default:
                throw new IllegalArgumentException("Unknown mode: " + mode);
        }
        
        this.zoneMatrix.quantizeImage(img, grayImage, distance, levels);
    }
    
    /**
     * Unlike computeFromImage, this does no gray check, and it stores the flag into useSums
     * instead of ignoreZeros.
     */
    public final void computeFromData(final DataVolume data, final int mode, final ParallelQuantizer matrix, final int distance, final boolean usesums, final int levels) {
        this.zoneMatrix = matrix;
        this.distance = distance;
        this.useSums = usesums;
        this.mode = mode;
        this.zoneMatrix.trace = false;
        
        switch (mode) {
            case -1:
                grayImage = null;
                break;                
            case -2:
                grayImage = null;
                break;
            case -3:
                break;
            case 0:
            default:
                throw new IllegalArgumentException("Unknown mode: " + mode);
        }
        
        // The sourceData field is passed as the second argument, not the data parameter.
        this.zoneMatrix.processArray(data, sourceData, distance, levels);
    }
    
    /**
     * The four entries must be an Integer mode, a ParallelQuantizer, an Integer distance and a
     * Boolean ignoreZeros, in that order; a wrong type throws ClassCastException.
     */
    public final void configure(final Object... states) {
        if (states.length != 4)
            throw new IllegalArgumentException("Exactly 4 parameters required.");
        mode = (Integer) states[0];
        zoneMatrix = (ParallelQuantizer) states[1];
        distance = (Integer) states[2];
        ignoreZeros = (Boolean) states[3];
    }
    
    @Override
    public String toString() {
        // The capacity allows about three characters per cell. matrix must be non-null with at
        // least one row, and every row is printed using the first row's length.
        final StringBuilder builder = new StringBuilder(matrix.length * matrix[0].length * 3);
        
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix[0].length; j++)
                builder.append(matrix[i][j]).append(" ");
            
            builder.append("\n");
        }
        
        return builder.toString();
    }
}
