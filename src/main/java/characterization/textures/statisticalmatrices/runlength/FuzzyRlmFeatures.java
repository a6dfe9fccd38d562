/*
 * Checks that the quantization parameters are a ParallelQuantizer, builds a run length matrix from
 * an image or a volume through the inherited compute methods, and derives 13 run length statistics
 * from that matrix. Each characterize call first fills the inherited matrix, levelCount and
 * maxRunLength, and then overwrites the features array in place, so the values always reflect the
 * most recent call. Feature names carry the quantizer's runtime class name and size, so params
 * must be non-null when names are requested.
 */
package characterization.textures.statisticalmatrices.runlength;

import java.awt.image.BufferedImage;

import app.filter2.ParallelQuantizer;
import characterization.Characterizer;
import dv.DataVolume;

/**
 * Features computed on a fuzzy run length matrix.
 */
public final class FuzzyRlmFeatures extends RunLengthMatrixComputer implements Characterizer {
    /**
     * Holds 13 values whose indices follow the order of featureNames. getFeatures returns this
     * same array, and each characterize call overwrites it.
     */
    private double[] features = new double[13];
    /**
     * Sum of every matrix entry from the last computeFeatures call; every feature except RP
     * divides by it.
     */
    private double total = 0.0;

    @Override
    public final void characterizeImage(BufferedImage image, int channel) {
        // The null test comes before the instanceof test so that a missing parameter gets its own
        // message; instanceof alone would also reject null.
        if (this.params == null) {
            throw new IllegalArgumentException("Parameters must be set before the call to this method.");
        }
        if (!(this.params instanceof ParallelQuantizer)) {
            throw new IllegalArgumentException("The last color reducer used or given in parameter is null or FuzzyGLR");
        }

        // The matrix must be built before computeFeatures runs, because the features read only the
        // inherited matrix, levelCount and maxRunLength.
        this.computeGrayMatrix(image, this.mode, this.params, this.distance, channel);
        this.computeFeatures();
    }

    @Override
    public final void characterizeVolume(DataVolume volume, int channel) {
        if (this.params == null) {
            throw new IllegalArgumentException("Parameters must be set before the call to this method.");
        }
        if (!(this.params instanceof ParallelQuantizer)) {
            throw new IllegalArgumentException("The last color reducer used or given in parameter is null or FuzzyGLR");
        }

        this.computeVolumeMatrix(volume, this.mode, this.params, this.distance, channel);
        this.computeFeatures();
    }

    private void computeFeatures() {
        //Calcul de la somme totale des freqences
        this.total = 0.0;
        // With an all-zero matrix, total stays 0 and every ratio below becomes NaN or infinite.
        for (int grayLevel = 0; grayLevel < this.levelCount; grayLevel++) {
            for (int runLength = 0; runLength < this.maxRunLength; runLength++) {
                this.total += this.matrix[grayLevel][runLength];
            }
        }

        //(Eq. 1) SRE
        double s;
        this.features[0] = s = 0.0;
        for (int grayLevel = 0; grayLevel < this.levelCount; grayLevel++) {
            for (int runLength = 0; runLength < this.maxRunLength; runLength++) {
                // Index 0 stands for runs of length 1, hence runLength + 1. For a single row [2,
                // 1], total is 3, SRE = (2/1 + 1/4) / 3 = 0.75, and LRE below = (2·1 + 1·4) / 3 =
                // 2.
                s += this.matrix[grayLevel][runLength] / Math.pow(runLength + 1, 2.0);
            }
        }
        this.features[0] = s / this.total;
        //(Eq. 2) LRE
        this.features[1] = s = 0.0;
        for (int grayLevel = 0; grayLevel < this.levelCount; grayLevel++) {
            for (int runLength = 0; runLength < this.maxRunLength; runLength++) {
                s += this.matrix[grayLevel][runLength] * Math.pow(runLength + 1, 2.0);
            }
        }
        this.features[1] = s / this.total;
        //(Eq. 3) GLNU
        this.features[2] = s = 0.0;
        double calc;
        for (int grayLevel = 0; grayLevel < this.levelCount; grayLevel++) {
            calc = 0.0;
            for (int runLength = 0; runLength < this.maxRunLength; runLength++) {
                calc += this.matrix[grayLevel][runLength];
            }
            // calc is the total of one gray level row. Squaring these totals rewards
            // concentration: row totals 3 and 0 give 9/3 = 3, while 1.5 and 1.5 give 4.5/3 = 1.5.
            s += calc * calc;
        }
        this.features[2] = s / this.total;
        //(Eq. 4) RLNU
        this.features[3] = s = 0.0;
        for (int runLength = 0; runLength < this.maxRunLength; runLength++) {
            calc = 0.0;
            for (int grayLevel = 0; grayLevel < this.levelCount; grayLevel++) {
                calc += this.matrix[grayLevel][runLength];
            }
            // Same as GLNU, but with each run length column summed over all gray levels.
            s += calc * calc;
        }
        this.features[3] = s / this.total;
        //(Eq. 5) RP
        this.features[4] = s = 0.0;
        for (int grayLevel = 0; grayLevel < this.levelCount; grayLevel++) {
            for (int runLength = 0; runLength < this.maxRunLength; runLength++) {
                s += (runLength + 1) * this.matrix[grayLevel][runLength];
            }
        }
        // The ratio is inverted here: total over the run-length-weighted sum. For row [2, 1] this
        // is 3 / (1·2 + 2·1) = 0.75.
        this.features[4] = this.total / s;
        //(Eq. 6) LGLRE
        this.features[5] = s = 0.0;
        for (int grayLevel = 0; grayLevel < this.levelCount; grayLevel++) {
            for (int runLength = 0; runLength < this.maxRunLength; runLength++) {
                // The +1 makes gray level 0 divide by 1 instead of 0.
                s += this.matrix[grayLevel][runLength] / Math.pow(grayLevel + 1, 2.0);
            }
        }
        this.features[5] = s / this.total;
        //(Eq. 7) HGLRE
        this.features[6] = s = 0.0;
        for (int grayLevel = 0; grayLevel < this.levelCount; grayLevel++) {
            for (int runLength = 0; runLength < this.maxRunLength; runLength++) {
                s += this.matrix[grayLevel][runLength] * Math.pow(grayLevel + 1, 2.0);
            }
        }
        this.features[6] = s / this.total;
        //(Eq. 8) SRLGLE
        this.features[7] = s = 0.0;
        for (int grayLevel = 0; grayLevel < this.levelCount; grayLevel++) {
            for (int runLength = 0; runLength < this.maxRunLength; runLength++) {
                s += this.matrix[grayLevel][runLength] / (Math.pow(grayLevel + 1, 2.0) * Math.pow(runLength + 1, 2.0));
            }
        }
        this.features[7] = s / this.total;
        //(Eq. 9) SRHGLE
        this.features[8] = s = 0.0;
        for (int grayLevel = 0; grayLevel < this.levelCount; grayLevel++) {
            for (int runLength = 0; runLength < this.maxRunLength; runLength++) {
                // The cast keeps the ratio in floating point; without it, integer division would
                // turn (1 + 1) / (2 + 1) into 0.
                s += this.matrix[grayLevel][runLength] * Math.pow((double) (grayLevel + 1) / (runLength + 1), 2.0);
            }
        }
        this.features[8] = s / this.total;
        //(Eq. 10) LRLGLE
        this.features[9] = s = 0.0;
        for (int grayLevel = 0; grayLevel < this.levelCount; grayLevel++) {
            for (int runLength = 0; runLength < this.maxRunLength; runLength++) {
                s += this.matrix[grayLevel][runLength] * Math.pow((double) (runLength + 1) / (grayLevel + 1), 2.0);
            }
        }
        this.features[9] = s / this.total;
        //(Eq. 11) LRHGLE
        this.features[10] = s = 0.0;
        for (int grayLevel = 0; grayLevel < this.levelCount; grayLevel++) {
            for (int runLength = 0; runLength < this.maxRunLength; runLength++) {
                s += this.matrix[grayLevel][runLength] * Math.pow(grayLevel + 1, 2.0) * Math.pow(runLength + 1, 2.0);
            }
        }
        this.features[10] = s / this.total;
        //(Eq. 12) VAR(GL)
        s = 0.0;
        double mean = 0.0;
        for (int grayLevel = 0; grayLevel < this.levelCount; grayLevel++) {
            for (int runLength = 0; runLength < this.maxRunLength; runLength++) {
                // Unlike the weights above, this mean uses the 0-based gray index; the shift does
                // not change the spread computed next.
                s += grayLevel * this.matrix[grayLevel][runLength];
            }
        }
        mean = s / this.total;
        s = 0.0;
        for (int grayLevel = 0; grayLevel < this.levelCount; grayLevel++) {
            for (int runLength = 0; runLength < this.maxRunLength; runLength++) {
                s += this.matrix[grayLevel][runLength] * Math.pow(grayLevel - mean, 2.0);
            }
        }
        // Taking the square root makes this the standard deviation of the gray index, with the
        // matrix entries as weights.
        this.features[11] = Math.sqrt(s / this.total);
        //(Eq. 13) VAR(RL)
        s = 0.0;
        mean = 0.0;
        for (int grayLevel = 0; grayLevel < this.levelCount; grayLevel++) {
            for (int runLength = 0; runLength < this.maxRunLength; runLength++) {
                // Same as VAR(GL), but over the 0-based run length index.
                s += runLength * this.matrix[grayLevel][runLength];
            }
        }
        mean = s / this.total;
        s = 0.0;
        for (int grayLevel = 0; grayLevel < this.levelCount; grayLevel++) {
            for (int runLength = 0; runLength < this.maxRunLength; runLength++) {
                s += this.matrix[grayLevel][runLength] * Math.pow(runLength - mean, 2.0);
            }
        }
        this.features[12] = Math.sqrt(s / this.total);
    }

    @Override
    public final String[] getFeatureNames() {
        // The params object must be non-null here, or getClass throws a NullPointerException. Each
        // name has the form FeatureName_SimpleClassName_size.
        String params_ = this.params.getClass().getSimpleName();
        String[] elems = new String[this.featureNames.length];

        for (int i = 0; i < this.featureNames.length; i++) {
            elems[i] = this.featureNames[i] + "_" + params_ + "_" + this.params.getSize();
        }
        return elems;
    }

    @Override
    public final double[] getFeatures() {
        return this.features;
    }

    @Override
    public final double getFeature(int nb) {
        // nb must be in 0..12; any other value throws an ArrayIndexOutOfBoundsException.
        return this.features[nb];
    }

    /**
     * There are 13 names, and their order matches the indices written by computeFeatures.
     */
    private String[] featureNames = {
        "FuzzyRLM_SRE",
        "FuzzyRLM_LRE",
        "FuzzyRLM_GLNU",
        "FuzzyRLM_RLNU",
        "FuzzyRLM_RP",
        "FuzzyRLM_LGLRE",
        "FuzzyRLM_HGLRE",
        "FuzzyRLM_SRLGLE",
        "FuzzyRLM_SRHLGE",
        "FuzzyRLM_LRLGLE",
        "FuzzyRLM_LRHGLE",
        "FuzzyRLM_VAR1",
        "FuzzyRLM_VAR2"};
}
