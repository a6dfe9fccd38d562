package characterization.textures.statisticalmatrices.cooccurrence2;

import app.filter2.ImageFilter;
import imaging.ArrayCompare;
import characterization.Characterizer;
import dv.DataVolume;
import java.awt.image.BufferedImage;

/**
 * Computes the 16 SZM features on a weighted combination of SZM built with a
 * growing number of gray levels.
 */
public final class MultiSzmFeatures implements Characterizer {

    /**
     * wrapped SZM of varying size
     */

    private CoOccurrenceMatrix coOccurrence = new CoOccurrenceMatrix();
    /**
     * maximum level count (256 for uchar and 65k for ushort)
     */
    private int levelCount = -1;
    /**
     * maximum distance
     */
    private int distance = -1;
    /**
     * the number of columns in the matrix
     */
    private int columns = -1;
    /**
     * The matrix
     */
    private double[][] matrix = null;
    /**
     * the coefficients used to weight SZM of varying size
     */
    private double[] coefficients = null;

    /**
     * the resulting 16 features
     */
    private double[] features = new double[16];
    /**
     * the total sum in the matrix
     */
    private double total = 0;

    /**
     * The feature names
     */

    private String[] featureNames = {"MultiSZM_SZE", "MultiSZM_LZE", "MultiSZM_LGZE", "MultiSZM_HGZE", "MultiSZM_SZLGE", "MultiSZM_SZHGE", "MultiSZM_LZLGE", "MultiSZM_LZHGE",
            "MultiSZM_GLNU", "MultiSZM_SZNU", "MultiSZM_ZPC", "MultiSZM_BARYGL", "MultiSZM_BARYS", "MultiSZM_VARGL", "MultiSZM_VARS", "MultiSZM_ORIE"};
    /**
     * the filter
     */
    private ImageFilter filter = null;
    /**
     * the quantization offset
     */
    private int quantizationOffset = -1;

    private boolean symmetric = true;

    /**
     * Until configure runs, distance and offset are -1 and the filter is null. These values are
     * passed on unchanged to the matrix computation.
     */
    public MultiSzmFeatures() {
    }

    /**
     * Computes the 16 features of the given image
     *
     * @param image the image to characterize
     */
    @Override
    public final void characterizeImage(BufferedImage image, int zSlice) {

        // parameters
        int distance = this.distance;
        ImageFilter quantizer = this.filter;
        int quantizationOffset = this.quantizationOffset;
        boolean symmetric = this.symmetric;

        // check image types and adjust coefficients
        switch (image.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                this.levelCount = 256;
                // Coefficients are rebuilt only when missing or of the wrong length. Alternating
                // 8-bit and 16-bit inputs therefore recomputes them each time.
                if (this.coefficients == null || this.coefficients.length != 8) {
                    this.computeCoefficients(8);
                }
                // safety
                if (this.coefficients.length != 8) {
                    throw new Error("Wrong number of coefficients (8 waited for BYTE_GRAY images): " + this.coefficients.length);
                }
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                // 65536 rows: the combined matrix holds 65536 × columns doubles.
                this.levelCount = 1 << 16;
                if (this.coefficients == null || this.coefficients.length != 16) {
                    this.computeCoefficients(16);
                }
                // safety
                if (this.coefficients.length != 16) {
                    throw new Error("Wrong number of coefficients (16 waited for USHORT_GRAY images): " + this.coefficients.length);
                }
                break;
            default:
                throw new IllegalArgumentException("Only gray level images supported.");
        }
        // Resetting the matrix forces a fresh zeroed allocation, so sums never carry over from a
        // previous image.
        this.matrix = null;

        // loop over each width bloc
        int rowsPerLevel;
        int levels;
        double[][] levelMatrix;
        int iCoef = 0;
        this.distance = distance;
        // Level counts double from 2 up to levelCount, and iCoef counts the passes. For 256 levels
        // that is 2, 4, …, 256: 8 passes and 8 coefficients. For 65536 levels it is 16 passes.
        // This is why the coefficient count must equal log2(levelCount).
        for (levels = 2; levels <= levelCount; levels *= 2, iCoef++) {
            // compute the co-cluster matrix for the given level
            this.coOccurrence.computeFromImage(image, levels, distance, quantizer, quantizationOffset, symmetric);

            // get the matrix and allocate space for this co matrix
            levelMatrix = this.coOccurrence.matrix;
            // The target is allocated on the first pass (2 levels), with its column count taken
            // from that matrix.
            if (this.matrix == null) {
                // build the co matrix
                this.columns = levelMatrix[0].length;
                // Rows are kept at full gray resolution, so every level count maps onto the same
                // rows.
                this.matrix = new double[levelCount][columns];
                ArrayCompare.clearDoubleMatrix(this.matrix, 0.0);
            }
            this.widenMatrix(levelMatrix[0].length);
            // This is the number of full-resolution rows each coarse level covers. For levelCount
            // 256 and levels 4 it is 64, so coarse row 2 maps onto rows 128..191.
            rowsPerLevel = levelCount / levels;

            // build the co matrix
            for (int c = 0, lc = levelMatrix[0].length; c < lc; c++) {
                for (int ls = 0; ls < levels; ls++) {
                    for (int l = 0; l < rowsPerLevel; l++) {
                        // The weighted coarse count is added whole to every row of its block, not
                        // split between them. All passes therefore accumulate on one
                        // levelCount-row grid.
                        this.matrix[ls * rowsPerLevel + l][c] += this.coefficients[iCoef] * levelMatrix[ls][c];
                    }
                }
            }
        }

        // compute features
        this.computeFeatures();
    }

    /**
     * Computes the 16 features of the given volume
     *
     * @param image the image to characterize
     */
    @Override
    public final void characterizeVolume(DataVolume image, int zSlice) {

        // parameters
        int distance = this.distance;
        ImageFilter quantizer = this.filter;
        int quantizationOffset = this.quantizationOffset;
        boolean symmetric = this.symmetric;

        // check image types and adjust coefficients
        switch (image.type) {
            case 8:
                this.levelCount = 256;
                if (this.coefficients == null || this.coefficients.length != 8) {
                    this.computeCoefficients(8);
                }
                // safety
                if (this.coefficients.length != 8) {
                    throw new Error("Wrong number of coefficients (8 waited for BYTE_GRAY images): " + this.coefficients.length);
                }
                break;
            case 16:
                this.levelCount = 1 << 16;
                if (this.coefficients == null || this.coefficients.length != 16) {
                    this.computeCoefficients(16);
                }
                // safety
                if (this.coefficients.length != 16) {
                    throw new Error("Wrong number of coefficients (16 waited for USHORT_GRAY images): " + this.coefficients.length);
                }
                break;
            default:
                throw new IllegalArgumentException("Only gray level images supported.");
        }
        this.matrix = null;

        // loop over each width bloc
        int rowsPerLevel;
        int levels;
        double[][] levelMatrix;
        int iCoef = 0;
        this.distance = distance;
        for (levels = 2; levels <= levelCount; levels *= 2, iCoef++) {
            // compute the co-cluster matrix for the given level
            this.coOccurrence.computeFromData(image, levels, distance, quantizer, quantizationOffset, symmetric);

            // get the matrix and allocate space for this co matrix
            levelMatrix = this.coOccurrence.matrix;
            if (this.matrix == null) {
                // build the co matrix
                this.columns = levelMatrix[0].length;
                this.matrix = new double[levelCount][columns];
                ArrayCompare.clearDoubleMatrix(this.matrix, 0.0);
            }

            this.widenMatrix(levelMatrix[0].length);
            rowsPerLevel = levelCount / levels;

            // build the co matrix
            for (int c = 0, lc = levelMatrix[0].length; c < lc; c++) {
                for (int ls = 0; ls < levels; ls++) {
                    for (int l = 0; l < rowsPerLevel; l++) {
                        this.matrix[ls * rowsPerLevel + l][c] += this.coefficients[iCoef] * levelMatrix[ls][c];
                    }
                }
            }
        }

        // compute features
        this.computeFeatures();
    }

    /**
     * Widens the target array when a pass has more columns, keeping the existing values.
     */
    private void widenMatrix(int columns) {
        if (this.matrix[0].length < columns) {
            double[][] newMatrix = this.matrix;
            this.matrix = null;
            this.columns = columns;
            this.matrix = new double[levelCount][columns];
            ArrayCompare.clearDoubleMatrix(this.matrix, 0.0);
            // keep existing values
            for (int i = 0; i < this.matrix.length; i++) {
                // Only the old row width is copied, so the trailing columns keep the zeros
                // from the fill.
                System.arraycopy(newMatrix[i], 0, this.matrix[i], 0, newMatrix[i].length);
            }
        }
    }

    /**
     * Computes the coefficient used to weight SZM of varying size
     */
    private void computeCoefficients(int nCoefs) {
        // coefficients are applied on the SZM components (directly),
        // one coefficient per SZM to build (i.e. log2 of the number of levelCount).
        // They follow a gaussian centered on the middle index with std=2.
        double c = 0;
        // The Gaussian centre is the middle index: 3.5 for 8 coefficients, 7.5 for 16.
        c += (nCoefs - 1.0) / 2.0; // the center of the gaussian

        // An array of the right length is reused and overwritten in place.
        if (this.coefficients == null || this.coefficients.length != nCoefs) {
            this.coefficients = null;
            this.coefficients = new double[nCoefs];
        }

        // compute the coefficients
        double sum = 0;
        for (int i = 0; i < nCoefs; i++) {
            // exp(-(c-i)²/(2·2²)), a Gaussian with standard deviation 2. For 8 coefficients the
            // raw values are about 0.216, 0.458, 0.755, 0.969, mirrored on the other half.
            double coef = Math.exp(-0.5 * Math.pow(c - i, 2) / Math.pow(2, 2));
            this.coefficients[i] = coef;
            sum += coef;
        }

        // scale such as sum = 1
        for (int i = 0; i < nCoefs; i++) {
            // After dividing by the sum (about 4.796 for 8), the weights are about 0.045, 0.095,
            // 0.157, 0.202, mirrored. They add up to 1.
            this.coefficients[i] /= sum;
        }
    }

    @Override
    public final void configure(Object... args) {
        // The order is fixed: distance (Integer), filter (ImageFilter), quantization offset
        // (Integer), symmetric (Boolean). A wrong type fails on the cast, and a null Integer or
        // Boolean fails on unboxing. The level count is not configured; it comes from the image
        // type.
        if (args.length != 4) {
            throw new IllegalArgumentException("4 parameters required.");
        }
        this.distance = (Integer) args[0];
        this.filter = (ImageFilter) args[1];
        this.quantizationOffset = (Integer) args[2];
        this.symmetric = (Boolean) args[3];
    }

    /**
     * Computes the 16 features :
     * <ul>
     * <li>features[0] : Short Zone Emphasis</li>
     * <li>features[1] : Long Zone Emphasis</li>
     * <li>features[2] : Low Gray-level Zone Emphasis</li>
     * <li>features[3] : High Gray-level Zone Emphasis</li>
     * <li>features[4] : Short Zone Low Gray-level Emphasis</li>
     * <li>features[5] : Short Zone High Gray-level Emphasis</li>
     * <li>features[6] : Long Zone Low Gray-level Emphasis</li>
     * <li>features[7] : Long Zone High Gray-level Emphasis</li>
     * <li>features[8] : Gray-level Non-Uniformity</li>
     * <li>features[9] : Size Zone Non-Uniformity</li>
     * <li>features[10] : Zone Percentage</li>
     * <li>features[11] : Gray-level Barycenter</li>
     * <li>features[12] : Zone Size Barycenter</li>
     * <li>features[13] : Gray-level Variance</li>
     * <li>features[14] : Zone Size Variance</li>
     * <li>features[15] : Orientation</li>
     * </ul>
     * Rows of the matrix are gray levels, columns are zone sizes.
     */
    private void computeFeatures() {

        // compute sum of matrix elements
        this.total = 0;
        // Every feature below is divided by this total. An all-zero matrix gives 0/0, so the
        // features come out NaN.
        for (int l = 0; l < levelCount; l++) {
            for (int c = 0; c < this.columns; c++) {
                this.total += this.matrix[l][c];
            }
        }

        double sum;

        // 0 : SZE
        sum = 0;
        for (int gl = 0; gl < this.levelCount; gl++) {
            for (int zs = 0; zs < this.columns; zs++) {
                if (Double.compare(this.matrix[gl][zs], 0.0) != 0) {
                    sum += this.matrix[gl][zs] / (zs + 1) / (zs + 1);
                }
            }
        }
        this.features[0] = sum / this.total;

        // 1 : LZE
        sum = 0;
        for (int gl = 0; gl < this.levelCount; gl++) {
            for (int zs = 0; zs < this.columns; zs++) {
                if (Double.compare(this.matrix[gl][zs], 0.0) != 0) {
                    sum += this.matrix[gl][zs] * (zs + 1) * (zs + 1);
                }
            }
        }
        this.features[1] = sum / this.total;

        // 2 : LGZE
        sum = 0;
        for (int gl = 0; gl < this.levelCount; gl++) {
            // The cast comes before the multiply because 65536 × 65536 overflows int for 16-bit
            // images.
            double w = (double) (gl + 1) * (gl + 1);
            for (int zs = 0; zs < this.columns; zs++) {
                if (Double.compare(this.matrix[gl][zs], 0.0) != 0) {
                    sum += this.matrix[gl][zs] / w;
                }
            }
        }
        this.features[2] = sum / this.total;

        // 3 : HGZE
        sum = 0;
        for (int gl = 0; gl < this.levelCount; gl++) {
            double w = (double) (gl + 1) * (gl + 1);
            for (int zs = 0; zs < this.columns; zs++) {
                sum += this.matrix[gl][zs] * w;
            }
        }
        this.features[3] = sum / this.total;

        // 4 : SZLGE
        sum = 0;
        for (int gl = 0; gl < this.levelCount; gl++) {
            double w = (double) (gl + 1) * (gl + 1);
            for (int zs = 0; zs < this.columns; zs++) {
                if (Double.compare(this.matrix[gl][zs], 0.0) != 0) {
                    sum += this.matrix[gl][zs] / w / (zs + 1) / (zs + 1);
                }
            }
        }
        this.features[4] = sum / this.total;

        // 5 : SZHGE
        sum = 0;
        for (int gl = 0; gl < this.levelCount; gl++) {
            for (int zs = 0; zs < this.columns; zs++) {
                if (Double.compare(this.matrix[gl][zs], 0.0) != 0) {
                    double r = (double) (gl + 1) / (zs + 1);
                    sum += this.matrix[gl][zs] * r * r;
                }
            }
        }
        this.features[5] = sum / this.total;

        // 6 : LZLGE
        sum = 0;
        for (int gl = 0; gl < this.levelCount; gl++) {
            for (int zs = 0; zs < this.columns; zs++) {
                if (Double.compare(this.matrix[gl][zs], 0.0) != 0) {
                    double r = (double) (zs + 1) / (gl + 1);
                    sum += this.matrix[gl][zs] * r * r;
                }
            }
        }
        this.features[6] = sum / this.total;

        // 7 : LZHGE
        sum = 0;
        for (int gl = 0; gl < this.levelCount; gl++) {
            double w = (double) (gl + 1) * (gl + 1);
            for (int zs = 0; zs < this.columns; zs++) {
                if (Double.compare(this.matrix[gl][zs], 0.0) != 0) {
                    sum += this.matrix[gl][zs] * w * (zs + 1) * (zs + 1);
                }
            }
        }
        this.features[7] = sum / this.total;

        // 8 : GLNU
        sum = 0;
        for (int gl = 0; gl < this.levelCount; gl++) {
            double rowSum = 0;
            for (int zs = 0; zs < this.columns; zs++) {
                rowSum += this.matrix[gl][zs];
            }
            // Squared row sums: larger when counts concentrate on few gray levels.
            sum += rowSum * rowSum;
        }
        this.features[8] = sum / this.total;

        // 9 : SZNU
        sum = 0;
        for (int zs = 0; zs < this.columns; zs++) {
            double columnSum = 0;
            for (int gl = 0; gl < this.levelCount; gl++) {
                columnSum += this.matrix[gl][zs];
            }
            // Squared column sums: larger when counts concentrate on few zone sizes.
            sum += columnSum * columnSum;
        }
        this.features[9] = sum / this.total;

        // 10 : ZPc
        sum = 0;
        for (int gl = 0; gl < this.levelCount; gl++) {
            for (int zs = 0; zs < this.columns; zs++) {
                sum += (zs + 1) * this.matrix[gl][zs];
            }
        }
        // Total over size-weighted total: this is the reciprocal of BARYS (features[12]).
        this.features[10] = this.total / sum;

        // 11 : BARYGL
        sum = 0;
        for (int gl = 0; gl < this.levelCount; gl++) {
            for (int zs = 0; zs < this.columns; zs++) {
                sum += (gl + 1) * this.matrix[gl][zs];
            }
        }
        this.features[11] = sum / this.total;

        // 12 : BARYS
        sum = 0;
        for (int gl = 0; gl < this.levelCount; gl++) {
            for (int zs = 0; zs < this.columns; zs++) {
                sum += (zs + 1) * this.matrix[gl][zs];
            }
        }
        this.features[12] = sum / this.total;

        // 13 : VARGL
        double baryGl = this.features[11];
        sum = 0;
        for (int gl = 0; gl < this.levelCount; gl++) {
            for (int zs = 0; zs < this.columns; zs++) {
                // Each cell's gray level is measured against the barycentre and weighted by its
                // count. The result is the square root of the mean square, in gray-level units.
                double d = (gl + 1) - baryGl;
                sum += this.matrix[gl][zs] * d * d;
            }
        }
        this.features[13] = Math.sqrt(sum / this.total);

        // 14 : VARS
        double baryS = this.features[12];
        sum = 0;
        for (int gl = 0; gl < this.levelCount; gl++) {
            for (int zs = 0; zs < this.columns; zs++) {
                double d = (zs + 1) - baryS;
                sum += this.matrix[gl][zs] * d * d;
            }
        }
        this.features[14] = Math.sqrt(sum / this.total);

        // 15 : ORIENT
        double moyG = this.features[11]; // gray level mean
        double moyZ = this.features[12]; // zone size mean
        double sumGZG = 0;
        double sumGdG2 = 0;
        double sumZdZ2 = 0;
        for (int gl = 0; gl < this.levelCount; gl++) {
            for (int zs = 0; zs < this.columns; zs++) {
                double v = this.matrix[gl][zs];
                if (Double.compare(v, 0.0) != 0) {
                    sumGZG += (double) (gl + 1) * (zs + 1) * v;
                    sumGdG2 += (double) (gl + 1) * (gl + 1) * v;
                    sumZdZ2 += (double) (zs + 1) * (zs + 1) * v;
                }
            }
        }

        // atan lies in (-π/2, π/2), so the halved angle lies in (-π/4, π/4). A zero denominator
        // with a nonzero covariance gives ±π/4. If both are zero the result is NaN, and it is
        // stored as NaN here.
        this.features[15] = Math.atan(2.0 * (sumGZG / this.total - moyG * moyZ) / ((sumZdZ2 / this.total - moyZ * moyZ) - (sumGdG2 / this.total - moyG * moyG))) / 2;
    }

    @Override
    public final double[] getFeatures() {
        // This is the internal array itself. The next characterize call overwrites it.
        return this.features;
    }

    @Override
    public final double getFeature(int index) {
        return this.features[index];
    }

    @Override
    public final String[] getFeatureNames() {
        // Names depend on the filter's class, so configure must have supplied a non-null filter
        // before this call.
        String suffix = this.filter.getClass().getSimpleName();
        String[] result = new String[this.featureNames.length];
        for (int i = 0; i < this.featureNames.length; i++) {
            result[i] = this.featureNames[i] + "_" + suffix;
        }
        return result;
    }
}
