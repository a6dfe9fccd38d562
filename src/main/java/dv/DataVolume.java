package dv;

/**
 * An instance of the DataVolume object contains a 3-Dimensional (D) volume of data
 * with its frames in time (V). Consider this class as the 4D public class.
 *
 *
 */
public final class DataVolume {

    /**
     * size in voxels for each 3 dimension components.
     */
    public final int width, height, depth;

    /**
     * number of frames in time.
     */
    public final int frames;

    /**
     * size in voxels of each 3D slice and volume.
     */
    public final int sliceSize, volumeSize;

    /**
     * data type
     */
    public final int type;

    /**
     * One data array of volumeSize voxels per frame.
     */
    private Object[] slices = null;

    /**
     * Creates a 4-Dimensional (4D) dv with its frames in time (V).
     *
     * @param width  Number of voxels in the horizontal direction.
     * @param height Number of voxels in the vertical direction.
     * @param depth  Number of voxels in the depth direction.
     * @param frames Number of time frames.
     * @param type   Data type [8 (byte), 16 (short), 32 (int), -32 (float), 64 (double)].
     */
    public DataVolume(int width, int height, int depth, int frames, int type) {

        if (width <= 0 || height <= 0 || depth <= 0 || frames <= 0)
            throw new IllegalArgumentException("Incorrect dimensions: "
                            + width + ", " +
                            height + ", " +
                            depth + ", " + frames + ".")
                    ;

        // The product is taken in long so that an oversized volume is rejected instead of wrapping
        // negative. For example, 2000 * 2000 * 600 = 2,400,000,000, which is above
        // Integer.MAX_VALUE (2,147,483,647).
        if ((long) Integer.MAX_VALUE < ((long) width) * (long) height * (long) depth)
            throw new IllegalArgumentException("Too big dimensions: Integer.MAX_VALUE < Length.");

        this.type = type;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.frames = frames;
        // Neither product can overflow, because the check above bounds width * height * depth and
        // every dimension is at least 1.
        this.sliceSize = width * height;
        this.volumeSize = sliceSize * depth;

        //1. allocate slices
        slices = new Object[frames];

        //2. add a 1D array to each frame
        switch (type) {
            case 8:
                for (int i = 0; i < frames; i++) slices[i] = new byte[volumeSize];
                break;
            case 16:
                for (int i = 0; i < frames; i++) slices[i] = new short[volumeSize];
                break;
            case 32:
                for (int i = 0; i < frames; i++) slices[i] = new int[volumeSize];
                break;
            case -32: //32f
                for (int i = 0; i < frames; i++) slices[i] = new float[volumeSize];
                break;
            case 64: //64f
                for (int i = 0; i < frames; i++) slices[i] = new double[volumeSize];
                break;
            // Any other type code is rejected, so getX calls only ever see these five array kinds.
            default: throw new IllegalArgumentException("Unknown DV type.");
        }//switch

    }

    /**
     * Release slices + data
     */
    public final synchronized void release() {
        // After release, every accessor throws NullPointerException, since slices itself becomes
        // null.
        for (int i = 0; i < slices.length; i++) {
            slices[i] = null;
        }
        slices = null;
    }

    // ======================================================================================
    // UTILITIES
    // ======================================================================================

    public final int[] getInts(int frame) {
        // Throws ClassCastException if the accessor does not match type, and
        // ArrayIndexOutOfBoundsException if frame is outside 0..frames-1.
        return (int[]) slices[frame];
    }

    public final byte[] getBytes(int frame) {
        return (byte[]) slices[frame];
    }

    public final short[] getShorts(int frame) {
        return (short[]) slices[frame];
    }

    public final float[] getFloats(int frame) {
        return (float[]) slices[frame];
    }

    public final double[] getDoubles(int frame) {
        return (double[]) slices[frame];
    }

    public final int index(int x, int y, int z) {
        // Voxels are stored x-fastest, then y, then z, and nothing is bounds-checked. With width
        // 10 and height 20 (sliceSize 200), (3, 2, 1) gives 200 + 20 + 3 = 223.
        return (z * sliceSize) + (y * width) + x;
    }

}//DataVolume
