/*
 * Derives 16 texture features from a size-zone matrix whose rows are gray levels and whose columns
 * are zone sizes, with column index zs standing for size zs + 1. The class is itself the matrix
 * builder it extends. characterizeImage or characterizeVolume refills the inherited matrix and
 * columns from the inherited parameters, and computeFeatures then reads them and overwrites every
 * slot of the features array. Callers read getFeatures or getFeature only after a characterize
 * call, and each new call replaces the earlier values in that same array.
 */
package characterization.textures.statisticalmatrices.cooccurrence2;

import imaging.ArrayStatistics;
import characterization.Characterizer;
import dv.DataVolume;
import java.awt.image.BufferedImage;

/**
 * Computes the 16 SZM features
 *
 */
public final class SzmFeatures extends CoOccurrenceMatrix implements Characterizer {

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

    private String[] featureNames
            = {"SZM_SZE", "SZM_LZE", "SZM_LGZE", "SZM_HGZE", "SZM_SZLGE",
                "SZM_SZHGE", "SZM_LZLGE", "SZM_LZHGE",
                "SZM_GLNU", "SZM_SZNU", "SZM_ZPC", "SZM_BARYGL",
                "SZM_BARYS", "SZM_VARGL", "SZM_VARS", "SZM_ORIE"};

    /**
     * Gray levels, distance, quantizer, offset and symmetry are read from the inherited fields as
     * they stand when a characterize method runs; nothing here sets them.
     */
    public SzmFeatures() {
        super();
    }

    /**
     * Computes the 16 features of the given image
     *
     * @param image the image to characterize
     */
    @Override
    public final void characterizeImage(BufferedImage image, int zSlice) {

        // set parameters as in last configuration
        this.computeFromImage(
                image,
                this.grayLevels,
                this.distance,
                this.quantizer,
                this.quantizationOffset, this.symmetric);
        // computeFeatures reads only the matrix and columns left by the preceding computeFromImage
        // call, and it rewrites all 16 features from them.
        this.computeFeatures();
        this.computeFeatures();
    }

    /**
     * Computes the 16 features of the given volume
     *
     * @param image the image to characterize
     */
    @Override
    public final void characterizeVolume(DataVolume image, int zSlice) {

        // set parameters as in last configuration
        this.computeFromData(image,
                this.grayLevels,
                this.distance,
                this.quantizer,
                this.quantizationOffset,
                this.symmetric);
        // zSlice is not used here; the features come from whatever matrix computeFromData produced
        // for the whole volume.
        this.computeFeatures();
        this.computeFeatures();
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
        this.total = ArrayStatistics.sum(this.matrix);

        // An all-zero matrix makes every weighted sum below zero as well, so dividing by a zero
        // total gives NaN for features 0 to 14.
        double sum;

        // 0 : SZE
        sum = 0;
        // Indices are shifted by one so the smallest zone has weight 1: counts in column 0 keep
        // full weight, while column 2 (size 3) is divided by 9. Zero cells are skipped because
        // they add nothing.
        for (int gl = 0; gl < this.grayLevels; gl++) {
            for (int zs = 0; zs < this.columns; zs++) {
                if (Double.compare(this.matrix[gl][zs], 0.0) != 0) {
                    sum += this.matrix[gl][zs] / (zs + 1) / (zs + 1);
                }
            }
        }
        this.features[0] = sum / this.total;

        // 1 : LZE
        sum = 0;
        for (int gl = 0; gl < this.grayLevels; gl++) {
            for (int zs = 0; zs < this.columns; zs++) {
                if (Double.compare(this.matrix[gl][zs], 0.0) != 0) {
                    sum += this.matrix[gl][zs] * (zs + 1) * (zs + 1);
                }
            }
        }
        this.features[1] = sum / this.total;

        // 2 : LGZE
        sum = 0;
        // Rows are weighted by 1/(gl+1)^2, so row 0 counts fully and row 3 counts by 1/16.
        for (int gl = 0; gl < this.grayLevels; gl++) {
            double w = (gl + 1) * (gl + 1);
            for (int zs = 0; zs < this.columns; zs++) {
                if (Double.compare(this.matrix[gl][zs], 0.0) != 0) {
                    sum += this.matrix[gl][zs] / w;
                }
            }
        }
        this.features[2] = sum / this.total;

        // 3 : HGZE
        sum = 0;
        for (int gl = 0; gl < this.grayLevels; gl++) {
            double w = (gl + 1) * (gl + 1);
            for (int zs = 0; zs < this.columns; zs++) {
                sum += this.matrix[gl][zs] * w;
            }
        }
        this.features[3] = sum / this.total;

        // 4 : SZLGE
        sum = 0;
        for (int gl = 0; gl < this.grayLevels; gl++) {
            double w = (gl + 1) * (gl + 1);
            for (int zs = 0; zs < this.columns; zs++) {
                if (Double.compare(this.matrix[gl][zs], 0.0) != 0) {
                    sum += this.matrix[gl][zs] / w / (zs + 1) / (zs + 1);
                }
            }
        }
        this.features[4] = sum / this.total;

        // 5 : SZHGE
        sum = 0;
        // The ratio of gray level to zone size is squared, e.g. gl = 3 and zs = 1 give (4/2)^2 = 4
        // times the count.
        for (int gl = 0; gl < this.grayLevels; gl++) {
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
        for (int gl = 0; gl < this.grayLevels; gl++) {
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
        for (int gl = 0; gl < this.grayLevels; gl++) {
            double w = (gl + 1) * (gl + 1);
            for (int zs = 0; zs < this.columns; zs++) {
                if (Double.compare(this.matrix[gl][zs], 0.0) != 0) {
                    sum += this.matrix[gl][zs] * w * (zs + 1) * (zs + 1);
                }
            }
        }
        this.features[7] = sum / this.total;

        // 8 : GLNU
        sum = 0;
        // Squaring each row total rewards concentration: row totals 4 and 0 over a total of 4 give
        // 16/4 = 4, while 2 and 2 give 8/4 = 2.
        for (int gl = 0; gl < this.grayLevels; gl++) {
            double rowSum = 0;
            for (int zs = 0; zs < this.columns; zs++) {
                rowSum += this.matrix[gl][zs];
            }
            sum += rowSum * rowSum;
        }
        this.features[8] = sum / this.total;

        // 9 : SZNU
        sum = 0;
        for (int zs = 0; zs < this.columns; zs++) {
            double columnSum = 0;
            for (int gl = 0; gl < this.grayLevels; gl++) {
                columnSum += this.matrix[gl][zs];
            }
            sum += columnSum * columnSum;
        }
        this.features[9] = sum / this.total;

        // 10 : ZPc
        sum = 0;
        // The sum is the number of cells covered by all zones, so the ratio is zones per cell: two
        // zones of size 1 and one of size 3 give 3 / (1 + 1 + 3) = 0.6.
        for (int gl = 0; gl < this.grayLevels; gl++) {
            for (int zs = 0; zs < this.columns; zs++) {
                sum += (zs + 1) * this.matrix[gl][zs];
            }
        }
        this.features[10] = this.total / sum;

        // 11 : BARYGL
        sum = 0;
        // The mean gray level is 1-based: counts of 2 in row 0 and 2 in row 3 give (2·1 + 2·4) / 4
        // = 2.5.
        for (int gl = 0; gl < this.grayLevels; gl++) {
            for (int zs = 0; zs < this.columns; zs++) {
                sum += (gl + 1) * this.matrix[gl][zs];
            }
        }
        this.features[11] = sum / this.total;

        // 12 : BARYS
        sum = 0;
        for (int gl = 0; gl < this.grayLevels; gl++) {
            for (int zs = 0; zs < this.columns; zs++) {
                sum += (zs + 1) * this.matrix[gl][zs];
            }
        }
        this.features[12] = sum / this.total;

        // 13 : VARGL
        double baryGl = this.features[11];
        sum = 0;
        // Taking the square root makes this a standard deviation in gray-level units: with the
        // example above, deviations of ±1.5 give sqrt((2·2.25 + 2·2.25) / 4) = 1.5.
        for (int gl = 0; gl < this.grayLevels; gl++) {
            for (int zs = 0; zs < this.columns; zs++) {
                double d = (gl + 1) - baryGl;
                sum += this.matrix[gl][zs] * d * d;
            }
        }
        this.features[13] = Math.sqrt(sum / this.total);

        // 14 : VARS
        double baryS = this.features[12];
        sum = 0;
        for (int gl = 0; gl < this.grayLevels; gl++) {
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
        // Raw second moments are gathered here; after dividing by total and subtracting the
        // products of the barycentres, they become the covariance and the two variances used
        // below.
        for (int gl = 0; gl < this.grayLevels; gl++) {
            for (int zs = 0; zs < this.columns; zs++) {
                double v = this.matrix[gl][zs];
                if (Double.compare(v, 0.0) != 0) {
                    sumGZG += (double) (gl + 1) * (zs + 1) * v;
                    sumGdG2 += (double) (gl + 1) * (gl + 1) * v;
                    sumZdZ2 += (double) (zs + 1) * (zs + 1) * v;
                }
            }
        }

        // Half the arctangent of 2·cov / (varZ − varG) lies between −π/4 and π/4. A zero
        // denominator with a nonzero covariance gives exactly ±π/4, while 0/0 gives NaN.
        double atan1 = Math.atan(
                2.0 * (sumGZG / this.total - moyG * moyZ) / ((sumZdZ2 / this.total - moyZ * moyZ) - (sumGdG2 / this.total - moyG * moyG))
        ) / 2;
        // NaN is replaced by 0
        this.features[15] = (Double.isNaN(atan1)) ? 0 : atan1;
    }

    @Override
    public final double[] getFeatures() {
        // The internal array itself is returned, so a kept reference shows new values after the
        // next characterize call, and writes to it change this object's features.
        return this.features;
    }

    @Override
    public final double getFeature(int index) {
        // Valid indices run from 0 to 15 in the order listed for computeFeatures; any other index
        // throws ArrayIndexOutOfBoundsException.
        return this.features[index];
    }

    @Override
    public final String[] getFeatureNames() {
        // Each name gets an underscore and the quantizer's name appended, so a null quantizer
        // throws NullPointerException here.
        String suffix = this.quantizer.getName();
        String[] result = new String[this.featureNames.length];
        for (int i = 0; i < this.featureNames.length; i++) {
            result[i] = this.featureNames[i] + "_" + suffix;
        }
        return result;
    }
}
