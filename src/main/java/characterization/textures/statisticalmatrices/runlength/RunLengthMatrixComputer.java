/*
 * Builds a gray-level run-length matrix from a gray image or an 8-bit volume. A compute method
 * first has the ParallelQuantizer quantize the input into a list of region results, then follows
 * runs in every region along 4 image or 8 volume directions, weighting each run by the region's
 * energy and a mode-dependent gain. The directional counts are summed into workMatrix, scaled by
 * the direction count and copied into matrix, trimmed to the longest run found. Rows are gray
 * value minus one and columns run length minus one; toString reads matrix, so it needs a compute
 * call first.
 */
package characterization.textures.statisticalmatrices.runlength;

import app.filter2.ParallelQuantizer;
import imaging.ArrayCompare;
import characterization.textures.statisticalmatrices.MatrixResult;
import dv.DataVolume;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Iterator;
import java.util.List;

/**
 * Run length matrix computer for quantized images and volumes.
 * <ol start='0'>
 * <li>Quantize the image/volume.</li>
 * <li>Compute the run length matrix.</li>
 * </ol>
 */
public class RunLengthMatrixComputer {

    /**
     * Passed to the accumulators as the background value: a sample equal to it starts no run and
     * ends any run that reaches it.
     */
    protected int distance = -1;
    protected int levelCount = -1;
    /**
     * Starts as the largest input side plus one so every run length fits as a column index; after
     * a compute call it is cut to the last populated column plus one.
     */
    protected int maxRunLength = -1;
    /**
     * Trimmed result, one row per gray level minus one and one column per run length minus one;
     * null until a compute method finishes.
     */
    protected double[][] matrix = null;

    /**
     * Untrimmed accumulator of levelCount rows by the dimension-based maxRunLength columns, summed
     * over all directions.
     */
    private double[][] workMatrix = null;
    /**
     * With dys, the four 2D steps: right, down-right, down and down-left; each run is followed in
     * one sense only, so it is not counted twice.
     */
    private int[] dxs = {1, 1, 0, -1};
    private int[] dys = {0, 1, 1, 1};
    protected ParallelQuantizer params = null;
    protected int mode = -1;
    private BufferedImage cachedImage = null;
    /**
     * With dy3 and dz3, eight 3D steps: the four in-plane directions of the 2D case, then the same
     * four moving one slice forward.
     */
    private int[] dx3 = {-1, 0, 1, 1, -1, 0, 1, 1};
    private int[] dy3 = {1, 1, 1, 0, 1, 1, 1, 0};
    private int[] dz3 = {0, 0, 0, 0, 1, 1, 1, 1};
    private DataVolume cachedVolume = null;
    private boolean cached = false;

    //==================================================================================================================
    //== gray level texture parameters =================================================================================
    //==================================================================================================================

    /**
     * Computes the gray-level run length matrix of the input image
     *
     * @param image      source image.
     * @param mode       caching strategy.
     * @param params     quantization parameters.
     * @param distance   distance.
     * @param matrixRank the rank index.
     */
    public final void computeGrayMatrix(BufferedImage image, final int mode, final ParallelQuantizer params, final int distance,
                                        final int matrixRank) {
        // Check image handling.
        if (ArrayCompare.isColor(image))
            throw new java.lang.IllegalArgumentException("Only gray level images supported.");

        // Configure object.
        this.params = params;
        this.cachedImage = null;
        this.params.trace = true;
        this.params.forceGc = false;

        this.distance = distance;
        // Example: a 300 by 200 image gives 301 columns, so a 300-pixel run can be stored at index
        // 300.
        this.maxRunLength = Math.max(image.getWidth(), image.getHeight()) + 1;

        // Row count follows sample depth: 256 for 8-bit gray, 65536 for 16-bit gray; any other
        // image type is rejected.
        switch (image.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                this.levelCount = 0xff + 1;
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                this.levelCount = 0xffff + 1;
                break;
            default:
                throw new java.lang.IllegalArgumentException("Image type not supported.");
        }

        // Ensure matrix coherence.
        if (this.matrix == null || this.workMatrix.length != this.levelCount || this.workMatrix[0].length != this.maxRunLength) {
            // Reached when no result exists yet or the accumulator no longer matches this input's
            // size; otherwise the existing accumulator is cleared and reused.
            this.workMatrix = null;
            this.workMatrix = new double[this.levelCount][this.maxRunLength];
        } else
            ArrayCompare.clearDoubleMatrix(this.workMatrix, 0.);

        // Compute preprocess cache.
        switch (mode) {
            // Mode -3 gives the quantizer a scratch image shaped like the input; -1 and -2 pass
            // null, and any other mode throws before quantization starts.
            case -3:
                // Create cache and reuse it.
                if (cachedImage == null || !ArrayCompare.hasSameTypeAndSize(image, cachedImage)) {
                    cachedImage = null;
                    cachedImage = ArrayCompare.createImageLike(image);
                }
                break;
            case -1:
                // No cache image.
                cachedImage = null;
                break;
            case -2:
                cachedImage = null;
                break;
            default:
                throw new IllegalArgumentException("Unknown mode: " + mode);
        }

        // Preprocessing.
        params.quantizeImage(image, cachedImage, distance, matrixRank);

        // Quantization must run first, since getRegions returns its results; each direction scans
        // all of them with distance as the background value.
        for (int i = 0; i < dxs.length; i++) {
            accumulateRuns2D(params.getRegions(), this.distance, mode, dxs[i], dys[i]);
        }

        // Normalize.
        int max = 0;
        // Finds the highest column holding a positive value, which is the longest run length minus
        // one.
        for (int i = 0; i < this.workMatrix.length; i++) {
            for (int j = 0; j < this.maxRunLength; j++) {
                if (this.workMatrix[i][j] > 0.0) {
                    if (j > max)
                        max = j;
                }
            }
        }

        // Divides the accumulator by the direction count, 4, through ArrayCompare.divideMatrix.
        this.workMatrix = ArrayCompare.divideMatrix(this.workMatrix, dxs.length);

        // Copy int good size.
        this.maxRunLength = max + 1;
        this.matrix = null;
        // Keeps only columns 0..max. Example: if the longest run anywhere is 5 pixels it sits in
        // column 4, so max is 4 and matrix gets 5 columns.
        this.matrix = new double[this.workMatrix.length][this.maxRunLength];

        for (int i = 0; i < this.workMatrix.length; i++) {
            for (int j = 0; j < this.maxRunLength; j++)
                this.matrix[i][j] = this.workMatrix[i][j];
        }
    }

    /**
     * Adds one direction's runs from every quantized region image into workMatrix. Each
     * non-background pixel walks forward while the sample stays equal, so a run of length n is
     * counted once from each of its pixels, with lengths n, n-1, ..., 1; the two passes at the end
     * turn these suffix counts into one count per whole run.
     */
    private void accumulateRuns2D(List results, final int background, final int mode, final int dx, final int dy) {
        int gains;
        // Per-direction scratch, so the differencing below sees only this direction's counts.
        double[][] tempMatrix = new double[workMatrix.length][workMatrix[0].length];
        ArrayCompare.clearDoubleMatrix(tempMatrix, 0.0);

        this.mode = mode;
        // Weight per run is 1 in modes -3 and -2; in mode -1 it is replaced by each result's rank.
        switch (mode) {
            case -3:
            case -2:
                gains = 1;
                break;
            case -1:
                gains = 0;
                break;
            default:
                throw new IllegalArgumentException("Unknown mode: " + mode);
        }

        Iterator it = results.iterator();
        while (it.hasNext()) {
            ArrayCompare res = (ArrayCompare) it.next();
            BufferedImage img = res.image;

            // width holds the image height and height its width, so y still spans rows and x
            // columns.
            int width = img.getHeight();
            int height = img.getWidth();
            WritableRaster raster = img.getRaster();

            if (mode == -1) // Use the rank.
                gains = res.rank;

            for (int y = 0; y < width; y++)
                for (int x = 0; x < height; x++) {
                    // Background pixels start no run.
                    if (raster.getSample(x, y, 0) == background)
                        continue;
                    int v1 = raster.getSample(x, y, 0);
                    int successiveRuns = 1;
                    boolean stop = false;
                    int tx = x, ty = y;

                    // Steps until leaving the image, meeting background or meeting another value;
                    // successiveRuns ends as the pixel count from (x, y) to the end of the run.
                    do {
                        tx += dx;
                        if (tx < 0 || tx >= height)
                            stop = true;
                        ty += dy;
                        if (ty < 0 || ty >= width)
                            stop = true;
                        if (!stop) {
                            if (raster.getSample(tx, ty, 0) == background ||
                                    raster.getSample(tx, ty, 0) != v1)
                                stop = true;
                            else
                                successiveRuns++;
                        }
                    }
                    while (!stop);

                    // Row v1 - 1 needs non-background samples from 1 to levelCount; a
                    // non-background 0 would index -1. The column stays below maxRunLength because
                    // no run exceeds the larger image side.
                    tempMatrix[v1 - 1][successiveRuns] += res.energy * gains;
                }

        }

        // In place with j rising, column k becomes t[k] - t[k+1] using the still unchanged t[k+1].
        // A lone run of 3 gives t[1]=t[2]=t[3]=1, afterwards t[1]=t[2]=0 and t[3]=1, so only the
        // full length remains.
        for (int i = 0; i < levelCount; i++) {
            for (int j = 1; j < maxRunLength; j++)
                tempMatrix[i][j - 1] = tempMatrix[i][j - 1] - tempMatrix[i][j];
        }

        // Shifts by one while adding: tempMatrix column j goes to workMatrix column j-1, so the
        // run of 3 lands in column 2; tempMatrix column 0 is dropped.
        for (int i = 0; i < levelCount; i++) {
            for (int j = 1; j < maxRunLength; j++)
                workMatrix[i][j - 1] += tempMatrix[i][j];
        }
    }

    /**
     * Volume counterpart of computeGrayMatrix with the same sizing, clearing, scaling and
     * trimming, using eight directions, params.getDvRegions, and in mode -3 a scratch volume kept
     * between calls while its shape matches.
     */
    public final void computeVolumeMatrix(DataVolume volume, final int mode, final ParallelQuantizer params, final int distance,
                                          final int matrixRank) {
        // Configure object.
        this.params = params;
        this.cachedImage = null;
        this.params.trace = true;
        this.params.forceGc = false;

        this.distance = distance;
        // Example: a 64 by 64 by 10 volume gives 65 columns.
        this.maxRunLength = Math.max(Math.max(volume.width, volume.height), volume.depth) + 1;
        switch (volume.type) {
            case 8:
                this.levelCount = 0xff + 1;
                break;
            case 16:
                this.levelCount = 0xffff + 1;
                break;
            default:
                throw new java.lang.IllegalArgumentException("Dv type not supported (yet).");
        }

        // Ensure matrix coherence.
        if (this.matrix == null || this.workMatrix.length != this.levelCount || this.workMatrix[0].length != this.maxRunLength) {
            this.workMatrix = null;
            this.workMatrix = new double[this.levelCount][this.maxRunLength];
        } else
            ArrayCompare.clearDoubleMatrix(this.workMatrix, 0.);

        // Compute preprocess cache.
        switch (mode) {
            // Mode -3 copies the input into cachedVolume and reuses it while
            // ArrayCompare.hasSameShape holds; -1 and -2 use no scratch volume.
            case -3:
                // Create cache and reuse it.
                if (cachedVolume == null || !ArrayCompare.hasSameShape(volume, cachedVolume)) {
                    cachedVolume = null;
                    cachedVolume = ArrayCompare.copyDv(volume);
                }
                break;
            case -1:
                // No cache image.
                cachedVolume = null;
                break;
            case -2:
                cachedVolume = null;
                break;
            default:
                throw new java.lang.IllegalArgumentException("Unknown mode: " + mode);
        }

        // Preprocessing.
        params.processArray(volume, cachedVolume, distance, matrixRank);

        // processArray, called just above, fills the region list each direction reads.
        for (int i = 0; i < dx3.length; i++)
            accumulateRuns3D(params.getDvRegions(), this.distance, mode, dx3[i], dy3[i], dz3[i]);

        // Highest populated column, as in the 2D case.
        int max = 0;
        for (int i = 0; i < this.workMatrix.length; i++) {
            for (int j = 0; j < this.maxRunLength; j++) {
                if (this.workMatrix[i][j] > 0.0) {
                    if (j > max)
                        max = j;
                }
            }
        }

        // Normalize.
        this.workMatrix = ArrayCompare.divideMatrix(this.workMatrix, dx3.length);

        // Copy matrix in self `matrix' with good dimensions.
        this.maxRunLength = max + 1;
        this.matrix = null;
        // Trims to max + 1 columns, as in computeGrayMatrix.
        this.matrix = new double[this.workMatrix.length][this.maxRunLength];

        for (int i = 0; i < this.workMatrix.length; i++) {
            for (int j = 0; j < this.maxRunLength; j++)
                this.matrix[i][j] = this.workMatrix[i][j];
        }
    }

    /**
     * 3D version of accumulateRuns2D: reads MatrixResult elements and their source volume, walks
     * runs with a linear index and applies the same suffix-count differencing. Only 8-bit volumes
     * are handled; others throw.
     */
    private void accumulateRuns3D(List results, int background, final int mode, final int dx, final int dy, final int dz) {

        int gains;
        double[][] tempMatrix = new double[this.workMatrix.length][this.workMatrix[0].length];
        ArrayCompare.clearDoubleMatrix(tempMatrix, 0.0);

        this.mode = mode;
        switch (mode) {
            case -3:
            case -2:
                gains = 1;
                break;
            case -1:
                gains = 0;
                break;
            default:
                throw new java.lang.IllegalArgumentException("Unknown mode: " + mode);
        }

        Iterator it = results.iterator();
        while (it.hasNext()) {
            MatrixResult res = (MatrixResult) it.next();
            DataVolume dv = res.source;

            int width = dv.width;
            int height = dv.height;
            int depth = dv.depth;
            int sliceLength = dv.width;
            int sliceBoundaryLength = dv.sliceSize;

            // Linear index step for one move along (dx, dy, dz).
            int advXY = dx + dy * sliceLength;
            // One step along (dx, dy, dz) moves the linear index by dx + dy*width + dz*sliceSize.
            // Example: width 10, slice size 100 and step (1, 1, 1) give 111.
            int advZ = dz * sliceBoundaryLength;
            int advTotal = advXY + advZ;

            if (mode == -1) // Use the rank.
                gains = res.rank;

            switch (dv.type) {
                case 8:
                    // data is indexed as one array spanning all slices; i advances once per voxel
                    // in x, then y, then z order.
                    byte[] data = dv.getBytes(0);
                    int i = 0;
                    for (int z = 0; z < depth; z++)
                        for (int y = 0; y < height; y++) {
                            for (int x = 0; x < width; x++) {
                                // Masking reads the signed byte as 0..255.
                                int v1 = data[i] & 0xff;
                                if (v1 == background) {
                                    i++;
                                    continue;
                                }
                                int successiveRuns = 1;
                                boolean stop = false;
                                int tx = x, ty = y, tz = z;
                                int tl = i;

                                do {
                                    tx += dx;
                                    if (tx < 0 || tx >= width)
                                        stop = true;
                                    ty += dy;
                                    if (ty < 0 || ty >= height)
                                        stop = true;
                                    tz += dz;
                                    if (tz < 0 || tz >= depth)
                                        stop = true;
                                    // tl moves even after a bound fails, but it is read only while
                                    // every coordinate is still inside the volume.
                                    tl += advTotal;
                                    if (!stop) {
                                        if ((data[tl] & 0xff) == background || (data[tl] & 0xff) != v1)
                                            stop = true;
                                        else
                                            successiveRuns++;
                                    }
                                }
                                while (!stop);

                                // Same row and column rules as in the 2D case.
                                tempMatrix[v1 - 1][successiveRuns] += res.energy * gains;
                                i++;
                            }
                        }
                    break;
                default:
                    throw new IllegalArgumentException("DV type not supported (yet).");
            } // switch
        } // while

        // Same differencing and shift as accumulateRuns2D, leaving one count per run at column
        // length - 1.
        for (int i = 0; i < this.levelCount; i++)
            for (int j = 1; j < this.maxRunLength; j++)
                tempMatrix[i][j - 1] = tempMatrix[i][j - 1] - tempMatrix[i][j];

        for (int i = 0; i < this.levelCount; i++)
            for (int j = 1; j < this.maxRunLength; j++)
                this.workMatrix[i][j - 1] += tempMatrix[i][j];
    }

    //==================================================================================================================
    //== Configuration =================================================================================================
    //==================================================================================================================

    /**
     * Set configuration.
     *
     * @param o objects.
     */
    public final void configure(Object... o) {
        // Requires mode, quantizer and distance in that order; wrong types throw
        // ClassCastException. The compute methods take these values as arguments and overwrite
        // these fields.
        if (o.length != 3)
            throw new IllegalArgumentException("Exactly 3 parameters required.");

        this.mode = (Integer) o[0];
        this.params = (ParallelQuantizer) o[1];
        this.distance = (Integer) o[2];
    }

    /**
     * Produces a string that contains the matrix coefficient values.
     *
     * @return the matrix.
     */
    @Override
    public String toString() {
        // Needs a prior compute call, since matrix is null before one; emits one line per gray
        // level with space-separated values.
        StringBuilder buffer = new StringBuilder(matrix.length * matrix[0].length * 3);

        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix[0].length; j++)
                buffer.append(matrix[i][j]).append(" ");
            buffer.append("\n");
        }

        return buffer.toString();
    }
}
