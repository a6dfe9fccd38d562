/*
 * Computes 16 texture features from a multi-resolution run length matrix of a gray image or
 * volume. For each power-of-two quantization, from 2 levels up to the full bit depth, a
 * RunLengthMatrix is computed with the configured filter and parameter. Each result is scaled by a
 * normalized Gaussian weight for that quantization and spread over the full-resolution gray rows,
 * so all levels add into one accumulated matrix. computeFeatures then reads that matrix, together
 * with grayLevels and runLengths, to fill the array the getters return. configure must supply the
 * filter and its integer parameter first; the filter is passed to every matrix computation, and
 * getFeatureNames reads its class.
 */
package characterization.textures.statisticalmatrices.runlength;

import java.awt.image.BufferedImage;

import app.filter2.ImageFilter;
import imaging.ArrayCompare;
import characterization.Characterizer;
import dv.DataVolume;

public final class MultiRlmFeatures implements Characterizer {
    /**
     * This one instance is reused for every quantization; its matrix field is read right after
     * each compute call, so it holds only the latest quantization.
     */
    private RunLengthMatrix matrixCalc = new RunLengthMatrix();
    /**
     * Stays -1 until a characterize call sets it to 256 or 65536; it fixes the row count of the
     * accumulated matrix.
     */
    private int grayLevels = -1;
    /**
     * Column count of the accumulated matrix; it is taken from the first quantization and can only
     * grow through widenMatrix.
     */
    private int runLengths = -1;
    private double[][] matrix = null;
    /**
     * Kept between calls and rebuilt only when the required count changes, for example when input
     * switches from 8-bit to 16-bit.
     */
    private double[] weights = null;
    private double[] features = new double[16];
    private double total = 0.0;

    @Override
    public final void characterizeImage(BufferedImage image, int channel) {
        ImageFilter filter = this.reducer;
        int param = this.reducerParam;
        int methodVal = channel;
        int paramVal = param;
        ImageFilter filterVal = filter;
        BufferedImage im = image;

        // The image type picks both the depth and the weight count. There is one weight per
        // quantization 2, 4, …, grayLevels: 8 weights for 256 levels and 16 for 65536.
        switch (im.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                this.grayLevels = 256;
                if (this.weights == null || this.weights.length != 8) {
                    this.makeWeights(8);
                }
                if (this.weights.length != 8) {
                    throw new Error("Wrong number of coefficients (8 waited for BYTE_GRAY images): " + this.weights.length);
                }
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                this.grayLevels = 65536;
                if (this.weights == null || this.weights.length != 16) {
                    this.makeWeights(16);
                }
                if (this.weights.length != 16) {
                    throw new Error("Wrong number of coefficients (16 waited for USHORT_GRAY images): " + this.weights.length);
                }
                break;
            default:
                throw new IllegalArgumentException("Only gray level images supported.");
        }

        // Accumulates the weighted run length matrices of every quantization level (2, 4, 8, ...)
        this.matrix = null;
        // gl doubles while k counts up. For 256 levels, gl runs 2..256 and k runs 0..7, which uses
        // exactly the 8 weights.
        for (int gl = 2, k = 0; gl <= this.grayLevels;
                gl <<= 1, k++) {
            this.matrixCalc.computeMatrix(im, gl, filterVal, paramVal, methodVal);
            double[][] s8 = this.matrixCalc.matrix;
            if (this.matrix == null) {
                // Column count is taken from the first quantization, then widened below.
                this.runLengths = s8[0].length;
                // Rows always match the full depth, so 16-bit input allocates 65536 rows.
                this.matrix = new double[this.grayLevels][this.runLengths];
                ArrayCompare.clearDoubleMatrix(this.matrix, 0.0);
            }
            // Widening happens before the additions so that every column l < s8[0].length exists.
            // On the first pass it does nothing.
            this.widenMatrix(s8[0].length);
            // For example, with gl = 2 and 256 levels, fac = 128: coarse row 0 adds into rows
            // 0–127 and row 1 into rows 128–255. Every fine row receives the full weighted count,
            // not a share.
            int fac = this.grayLevels / gl;
            for (int l = 0, L = s8[0].length; l < L; l++) {
                // Rows 0..gl-1 of the computed matrix are read, so that matrix needs at least gl
                // rows.
                for (int i = 0; i < gl; i++) {
                    for (int j = 0; j < fac; j++) {
                        // Weight k belongs to the quantization with gl = 2^(k+1) levels.
                        this.matrix[i * fac + j][l] += this.weights[k] * s8[i][l];
                    }
                }
            }
        }
        this.computeFeatures();
    }

    @Override
    public final void characterizeVolume(DataVolume volume, int channel) {
        ImageFilter filter = this.reducer;
        int param = this.reducerParam;
        int methodVal = channel;
        int paramVal = param;
        ImageFilter filterVal = filter;
        DataVolume im = volume;

        // Volume types 8 and 16 get the same depths and weight counts as byte and ushort gray
        // images.
        switch (im.type) {
            case 8:
                this.grayLevels = 256;
                if (this.weights == null || this.weights.length != 8) {
                    this.makeWeights(8);
                }
                if (this.weights.length != 8) {
                    throw new Error("Wrong number of coefficients (8 waited for BYTE_GRAY images): " + this.weights.length);
                }
                break;
            case 16:
                this.grayLevels = 65536;
                if (this.weights == null || this.weights.length != 16) {
                    this.makeWeights(16);
                }
                if (this.weights.length != 16) {
                    throw new Error("Wrong number of coefficients (16 waited for USHORT_GRAY images): " + this.weights.length);
                }
                break;
            default:
                throw new IllegalArgumentException("Only gray level images supported.");
        }

        // Accumulates the weighted run length matrices of every quantization level (2, 4, 8, ...)
        this.matrix = null;
        for (int gl = 2, k = 0; gl <= this.grayLevels;
                gl <<= 1, k++) {
            this.matrixCalc.computeMatrixVolume(im, gl, filterVal, paramVal, methodVal);
            double[][] s8 = this.matrixCalc.matrix;
            if (this.matrix == null) {
                this.runLengths = s8[0].length;
                this.matrix = new double[this.grayLevels][this.runLengths];
                ArrayCompare.clearDoubleMatrix(this.matrix, 0.0);
            }
            this.widenMatrix(s8[0].length);
            int fac = this.grayLevels / gl;
            for (int l = 0, L = s8[0].length; l < L; l++) {
                for (int i = 0; i < gl; i++) {
                    for (int j = 0; j < fac; j++) {
                        this.matrix[i * fac + j][l] += this.weights[k] * s8[i][l];
                    }
                }
            }
        }
        this.computeFeatures();
    }

    // Widens the accumulated matrix when longer runs appear
    private void widenMatrix(int runLengths) {
        // The matrix only ever grows. A narrower later matrix leaves the extra columns untouched,
        // because the accumulation loop stops at that matrix's own width.
        if (this.matrix[0].length < runLengths) {
            double[][] temp = this.matrix;
            this.matrix = null;
            this.runLengths = runLengths;
            this.matrix = new double[this.grayLevels][this.runLengths];
            ArrayCompare.clearDoubleMatrix(this.matrix, 0.0);
            for (int i = 0; i < this.matrix.length; i++) {
                // Old sums keep their run length columns; the new columns start at 0 from the
                // clear.
                System.arraycopy(temp[i], 0, this.matrix[i], 0, temp[i].length);
            }
        }
    }

    // Normalized Gaussian weights, one per quantization level
    private void makeWeights(int n) {
        // The curve is centred on the middle index with a fixed sigma of 2. For n = 8, the mean is
        // 3.5 and the raw values are about 0.216 at indices 0 and 7 and 0.969 at indices 3 and 4.
        // Dividing by their sum, about 4.796, gives about 0.045 and 0.202, so the middle
        // quantizations count most.
        double mean = 0.0 + (n - 1) / 2.0;
        double sigma = 2.0;

        // An existing array of the right length is reused, and all its values are overwritten
        // below.
        if (this.weights == null || this.weights.length != n) {
            this.weights = null;
            this.weights = new double[n];
        }
        double s = 0.0;
        for (int i = 0; i < n; i++) {
            double d = Math.exp(-Math.pow(mean - i, 2.0) / (2 * Math.pow(sigma, 2.0)));
            this.weights[i] = d;
            s += d;
        }
        for (int i = 0; i < n; i++) {
            // After this division the weights sum to 1.
            this.weights[i] /= s;
        }
    }

    @Override
    public final void configure(Object... options) {
        // options[0] must be an ImageFilter and options[1] an Integer. Other types throw a
        // ClassCastException, and a null Integer throws a NullPointerException on unboxing.
        if (options.length != 2) {
            throw new IllegalArgumentException("2 parameters required.");
        }
        this.reducer = (ImageFilter) options[0];
        this.reducerParam = (Integer) options[1];
    }

    private void computeFeatures() {
        //Calcul de la somme totale des freqences
        this.total = 0.0;
        // If the accumulated matrix is all zero, total is 0 and the ratios below become NaN or
        // infinite.
        for (int grayLevel = 0; grayLevel < this.grayLevels; grayLevel++) {
            for (int runLength = 0; runLength < this.runLengths; runLength++) {
                this.total += this.matrix[grayLevel][runLength];
            }
        }

        double s;
        //(E1) SZE
        this.features[0] = s = 0.0;
        for (int grayLevel = 0; grayLevel < this.grayLevels; grayLevel++) {
            for (int runLength = 0; runLength < this.runLengths; runLength++) {
                // Skipping zero entries leaves the sum unchanged; it only saves the divisions.
                if (Double.compare(this.matrix[grayLevel][runLength], 0.0) != 0) {
                    s += (this.matrix[grayLevel][runLength] / (runLength + 1)) / (runLength + 1);
                }
            }
        }
        this.features[0] = s / this.total;
        //(E2) LZE
        this.features[1] = s = 0.0;
        for (int grayLevel = 0; grayLevel < this.grayLevels; grayLevel++) {
            for (int runLength = 0; runLength < this.runLengths; runLength++) {
                if (Double.compare(this.matrix[grayLevel][runLength], 0.0) != 0) {
                    s += this.matrix[grayLevel][runLength] * (runLength + 1) * (runLength + 1);
                }
            }
        }
        this.features[1] = s / this.total;
        //(E3) LGLZE
        this.features[2] = s = 0.0;
        for (int grayLevel = 0; grayLevel < this.grayLevels; grayLevel++) {
            // Each entry in this row is divided by (grayLevel + 1)².
            double invLevel2 = (double) (grayLevel + 1) * (grayLevel + 1);
            for (int runLength = 0; runLength < this.runLengths; runLength++) {
                if (Double.compare(this.matrix[grayLevel][runLength], 0.0) != 0) {
                    s += this.matrix[grayLevel][runLength] / invLevel2;

                }
            }
        }
        this.features[2] = s / this.total;
        //(E4) HGLZE
        this.features[3] = s = 0.0;
        for (int grayLevel = 0; grayLevel < this.grayLevels; grayLevel++) {
            double level2 = (double) (grayLevel + 1) * (grayLevel + 1);
            for (int runLength = 0; runLength < this.runLengths; runLength++) {
                s += this.matrix[grayLevel][runLength] * level2;
            }
        }
        this.features[3] = s / this.total;
        //(E5) SZLGE
        this.features[4] = s = 0.0;
        for (int grayLevel = 0; grayLevel < this.grayLevels; grayLevel++) {
            double invlevel2 = (double) (grayLevel + 1) * (grayLevel + 1);
            for (int runLength = 0; runLength < this.runLengths; runLength++) {
                if (Double.compare(this.matrix[grayLevel][runLength], 0.0) != 0) {
                    s += (this.matrix[grayLevel][runLength] / invlevel2) / (runLength + 1) / (runLength + 1);
                }
            }
        }
        this.features[4] = s / this.total;
        //(E6) SZHGE
        this.features[5] = s = 0.0;
        for (int grayLevel = 0; grayLevel < this.grayLevels; grayLevel++) {
            for (int runLength = 0; runLength < this.runLengths; runLength++) {
                if (Double.compare(this.matrix[grayLevel][runLength], 0.0) != 0) {
                    // The cast keeps the ratio in floating point instead of integer division.
                    double fac = (double) (grayLevel + 1) / (runLength + 1);
                    s += this.matrix[grayLevel][runLength] * fac * fac;

                }
            }
        }
        this.features[5] = s / this.total;
        //(E7) LZLGE
        this.features[6] = s = 0.0;
        for (int grayLevel = 0; grayLevel < this.grayLevels; grayLevel++) {
            for (int runLength = 0; runLength < this.runLengths; runLength++) {
                if (Double.compare(this.matrix[grayLevel][runLength], 0.0) != 0) {
                    double fac = (double) (runLength + 1) / (grayLevel + 1);
                    s += this.matrix[grayLevel][runLength] * fac * fac;
                }
            }
        }
        this.features[6] = s / this.total;
        //(E8) LZHGE
        this.features[7] = s = 0.0;
        for (int grayLevel = 0; grayLevel < this.grayLevels; grayLevel++) {
            double a = (double) (grayLevel + 1) * (grayLevel + 1);
            for (int runLength = 0; runLength < this.runLengths; runLength++) {
                if (Double.compare(this.matrix[grayLevel][runLength], 0.0) != 0) {
                    s += this.matrix[grayLevel][runLength] * a * (runLength + 1) * (runLength + 1);
                }
            }
        }
        this.features[7] = s / this.total;
        //(E9 & E10) GLNU et SZNU
        s = 0.0;
        double calc = 0.0;
        //GLNU
        for (int grayLevel = 0; grayLevel < this.grayLevels; grayLevel++) {
            calc = 0.0;
            for (int runLength = 0; runLength < this.runLengths; runLength++) {
                calc += this.matrix[grayLevel][runLength];
            }
            // Row totals are squared, as in GLNU: the more the counts concentrate on a few gray
            // levels, the larger the value.
            s += (calc * calc);
        }
        this.features[8] = s / this.total;
        //SZNU
        s = 0.0;
        for (int runLength = 0; runLength < this.runLengths; runLength++) {
            calc = 0.0;
            for (int grayLevel = 0; grayLevel < this.grayLevels; grayLevel++) {
                calc += this.matrix[grayLevel][runLength];
            }
            s += (calc * calc);
        }
        this.features[9] = s / this.total;
        //(E11) ZPC
        this.features[10] = s = 0.0;
        for (int grayLevel = 0; grayLevel < this.grayLevels; grayLevel++) {
            for (int runLength = 0; runLength < this.runLengths; runLength++) {
                s += (runLength + 1) * this.matrix[grayLevel][runLength];
            }
        }
        // The denominator s is the same sum that BARYS divides below, so features[10] ×
        // features[12] = 1 whenever s is nonzero.
        this.features[10] = this.total / s;
        //(E12) BARYGL
        this.features[11] = s = 0.0;
        for (int grayLevel = 0; grayLevel < this.grayLevels; grayLevel++) {
            for (int runLength = 0; runLength < this.runLengths; runLength++) {
                // The gray index is 1-based here, and this barycenter becomes the mean for VARGL
                // and ORIE.
                s += (grayLevel + 1) * this.matrix[grayLevel][runLength];
            }
        }
        this.features[11] = s / this.total;
        //(E12.5) BARYS
        this.features[12] = s = 0.0;
        for (int grayLevel = 0; grayLevel < this.grayLevels; grayLevel++) {
            for (int runLength = 0; runLength < this.runLengths; runLength++) {
                s += (runLength + 1) * this.matrix[grayLevel][runLength];
            }
        }
        this.features[12] = s / this.total;
        //(E13) VARGL
        s = 0.0;
        // Reads BARYGL, so E12 must run before this step. The square root below makes the result a
        // standard deviation.
        double mean = this.features[11];
        double mean_;
        for (int grayLevel = 0; grayLevel < this.grayLevels; grayLevel++) {
            for (int runLength = 0; runLength < this.runLengths; runLength++) {
                mean_ = (grayLevel + 1) - mean;
                s += this.matrix[grayLevel][runLength] * mean_ * mean_;
            }
        }
        this.features[13] = Math.sqrt(s / this.total);
        //(E14) VARS
        mean = this.features[12];
        s = 0.0;
        for (int grayLevel = 0; grayLevel < this.grayLevels; grayLevel++) {
            for (int runLength = 0; runLength < this.runLengths; runLength++) {
                mean_ = (runLength + 1) - mean;
                s += this.matrix[grayLevel][runLength] * mean_ * mean_;
            }
        }
        this.features[14] = Math.sqrt(s / this.total);
        //(E15) ORIE
        double uii = 0.0;
        double u20 = 0.0;
        double u02 = 0.0;
        for (int grayLevel = 0; grayLevel < this.grayLevels; grayLevel++) {
            for (int runLength = 0; runLength < this.runLengths; runLength++) {
                if (Double.compare(this.matrix[grayLevel][runLength], 0.0) != 0) {
                    uii += (double) (grayLevel + 1) * (runLength + 1) * this.matrix[grayLevel][runLength];
                    u20 += (double) (grayLevel + 1) * (grayLevel + 1) * this.matrix[grayLevel][runLength];
                    u02 += (double) (runLength + 1) * (runLength + 1) * this.matrix[grayLevel][runLength];
                }
            }
        }
        // These three lines turn the raw sums into central moments: u20 is the gray variance, u02
        // the run length variance, and uii their covariance, all taken around the two barycenters.
        u20 = (u20 / this.total) - (this.features[11] * this.features[11]);
        u02 = (u02 / this.total) - (this.features[12] * this.features[12]);
        uii = (uii / this.total) - (this.features[11] * this.features[12]);
        // The result is in radians, within [-π/4, π/4]. When u02 equals u20 and uii is nonzero,
        // the division gives an infinity, atan returns ±π/2, and the result is ±π/4. If uii is
        // also 0, the result is NaN.
        this.features[15] = Math.atan((2 * uii) / (u02 - u20)) / 2.0;
    }

    @Override
    public final double[] getFeatures() {
        // Returns the internal array itself, which the next characterize call overwrites.
        return this.features;
    }

    @Override
    public final double getFeature(int nb) {
        return this.features[nb];
    }

    @Override
    public final String[] getFeatureNames() {
        // configure must have set reducer, or getClass throws a NullPointerException. Names have
        // the form FeatureName_SimpleClassName, with no parameter value.
        String params_ = this.reducer.getClass().getSimpleName();
        String[] elems = new String[this.featureNames.length];

        for (int i = 0; i < this.featureNames.length; i++) {
            elems[i] = this.featureNames[i] + "_" + params_;
        }
        return elems;
    }

    /**
     * There are 16 names, in the same order as the indices written by computeFeatures.
     */
    private String[] featureNames = {
        "MultiRLM_SZE",
        "MultiRLM_LZE",
        "MultiRLM_LGZE",
        "MultiRLM_HGZE",
        "MultiRLM_SZLGE",
        "MultiRLM_SZHGE",
        "MultiRLM_LZLGE",
        "MultiRLM_LZHGE",
        "MultiRLM_GLNU",
        "MultiRLM_SZNU",
        "MultiRLM_ZPC",
        "MultiRLM_BARYGL",
        "MultiRLM_BARYS",
        "MultiRLM_VARGL",
        "MultiRLM_VARS",
        "MultiRLM_ORIE"};

    /**
     * Set only by configure and passed unchanged to every run length matrix computation, together
     * with reducerParam.
     */
    private ImageFilter reducer = null;
    private int reducerParam = -1;
}
