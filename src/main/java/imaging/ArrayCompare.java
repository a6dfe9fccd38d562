/*
 * Gathers static helpers for conditional element-wise selection over primitive arrays and packed
 * bit planes, for moving pixels between BufferedImage, ImageJ processors and DataVolume stacks,
 * and for reading, writing and copying image files. Each comparison kernel takes its relation as
 * one of ==, !=, >, >=, <, <= and writes into a caller-supplied array. applyOperation,
 * applyScaledOperation and pixelwiseMax choose a kernel by image and buffer type and pass the
 * images' backing arrays, so results land in pixel memory directly. Reading falls back from
 * readImageFile to readImage to readImage2, and writing from ImageIO to JAI, both keyed by
 * formatCode. Many new images and arrays come from the BufferPool singleton.
 */
package imaging;
import app.color.XyzColorSpace;
import app.core.CoreLoader;
import app.math.shape.IntCoordinates;
import app.pool.BufferPool;
import characterization.textures.statisticalmatrices.MatrixResult;
import dv.DataVolume;
import filesAndFolders.FileFilters;
import ij.ImagePlus;
import ij.io.Opener;
import ij.process.BinaryProcessor;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;
import interpolation.Interpolator;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import loci.common.DebugTools;
import loci.formats.FormatException;
import loci.plugins.BF;
import loci.plugins.in.ImporterOptions;
import numbering.PaddedCounter;
import tiareader.TIA_Reader;

import static java.awt.image.BufferedImage.*;

/**
 * Serves both as a small record of ten public per-instance fields and as a holder of static
 * helpers; the static methods work only on their arguments and never read or write these fields.
 */
public class ArrayCompare {

    /**
     * angle, offset, energy and rank start at -1 and receive other values only through the full
     * constructor or a direct write; under the empty constructor they keep -1, which shows they
     * were never assigned.
     */
    public int angle = -1;
    public int offset = -1;
    public double energy = -1.0;
    /**
     * seedIndex, y and x have no initializer, so under the empty constructor they start at 0,
     * which cannot be told apart from an assigned coordinate or index of 0.
     */
    public int seedIndex;
    public int y;
    public int x;
    public BufferedImage image = null;
    public int rank = -1;
    /**
     * currentValue and width are assigned by neither constructor; they keep -1 until a caller
     * writes them directly.
     */
    public double currentValue = -1;
    public int width = -1;

    /**
     * Writes the absolute value of each v[i] into v2[i]; v and v2 may be the same array, giving an
     * in-place result. Math.abs(Integer.MIN_VALUE) returns Integer.MIN_VALUE itself, because
     * +2147483648 does not fit in an int, so that one input stays negative.
     */
    public static void absoluteInts(int[] v, int[] v2) {
        // The length check comes before the loop, so a mismatch throws with v2 left untouched.
        if (v.length != v2.length) {
            throw new IllegalArgumentException("Arrays have different dimensions.");
        }
        for (int i = 0; i < v.length; i++) {
            v2[i] = Math.abs(v[i]);
        }
    }

   

    /**
     * Double counterpart of absoluteInts: -0.0 becomes 0.0, NaN stays NaN, and no overflow case
     * exists. v and v2 may be the same array.
     */
    public static void absoluteDoubles(double[] v, double[] v2) {
        if (v.length != v2.length) {
            throw new IllegalArgumentException("Arrays have different dimensions.");
        }
        for (int i = 0; i < v.length; i++) {
            v2[i] = Math.abs(v[i]);
        }
    }

    /**
     * Element-wise sum into v. Both inputs are checked against each other and then against v
     * before any write, so a length mismatch leaves v unchanged. v may alias v1 or v2, since each
     * index is read before it is written; sums beyond the double range give infinity.
     */
    public static void addDoubles(double[] v1, double[] v2, double[] v) {
        if (v1.length != v2.length) {
            throw new IllegalArgumentException("Arrays have different lengths.");
        }
        if (v1.length != v.length) {
            throw new IllegalArgumentException("Arrays have different lengths.");
        }
        for (int i = 0; i < v1.length; i++) {
            v[i] = v1[i] + v2[i];
        }
    }

    /**
     * Returns a new matrix of m's row count whose elements are m's elements divided by divideBy; m
     * itself is left as it is. Division by 0.0 follows IEEE rules and gives infinities or NaN (0.0
     * / 0.0) rather than an exception.
     */
    public static double[][] divideMatrix(double[][] m, double divideBy) {
        int rows;
        int cols;
        // Each output row gets the length of its own input row, but the copy below runs over
        // m[0].length columns for every row, so every row must be at least as long as the first,
        // or ArrayIndexOutOfBoundsException is thrown.
        double out[][] = new double[m.length][];
        for (int i = 0; i < m.length; i++) {
            out[i] = new double[m[i].length];
        }
        rows = m.length;
        // A matrix with zero rows throws ArrayIndexOutOfBoundsException here at m[0].
        cols = m[0].length;
        // Outer loop over columns, inner over rows; each element is independent, so the visiting
        // order does not change the result.
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                out[j][i] = m[j][i] / divideBy;
            }
        }
        return out;
    }

    /**
     * For each index i, tests v1[i] against v2[i] with the relation named by comparison and writes
     * v3[i] when it holds, v4[i] otherwise. Only the first v1.length entries are visited, so v2,
     * v3, v4 and output must be at least that long. Example with ">": v1 = {3, 1}, v2 = {2, 2}
     * gives output = {v3[0], v4[1]}. output may alias any input, since each index is read before
     * it is written.
     */
    public static void selectIntsByComparison(int[] v1, String comparison, int[] v2, int[] v3, int[] v4, int[] output) {
        int n = v1.length;
        // The relation string is resolved once and each case has its own loop, so no per-element
        // string test is made; an unknown string throws IllegalArgumentException before anything
        // is written. The other comparison kernels below share this structure.
        switch (comparison) {
            case "==":
                for (int i = 0; i < n; i++) {
                    if (v1[i] == v2[i]) {
                        output[i] = v3[i];
                    } else {
                        output[i] = v4[i];
                    }
                }
                break;
            case "!=":
                for (int i = 0; i < n; i++) {
                    if (v1[i] != v2[i]) {
                        output[i] = v3[i];
                    } else {
                        output[i] = v4[i];
                    }
                }
                break;
            case ">":
                for (int i = 0; i < n; i++) {
                    if (v1[i] > v2[i]) {
                        output[i] = v3[i];
                    } else {
                        output[i] = v4[i];
                    }
                }
                break;
            case ">=":
                for (int i = 0; i < n; i++) {
                    if (v1[i] >= v2[i]) {
                        output[i] = v3[i];
                    } else {
                        output[i] = v4[i];
                    }
                }
                break;
            case "<":
                for (int i = 0; i < n; i++) {
                    if (v1[i] < v2[i]) {
                        output[i] = v3[i];
                    } else {
                        output[i] = v4[i];
                    }
                }
                break;
            case "<=":
                for (int i = 0; i < n; i++) {
                    if (v1[i] <= v2[i]) {
                        output[i] = v3[i];
                    } else {
                        output[i] = v4[i];
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown operation");
        }
    }

    /**
     * Compares each v1[i] against the single threshold s1 and writes v2[i] where the relation
     * holds, the constant v3 otherwise. applyOperation uses it for int images whose then-image is
     * also int. Example with "<=" and s1 = 5: v1 = {4, 9} gives {v2[0], v3}.
     */
    public static void selectIntsByComparisonMixed(int[] v1, String comparison, int s1, int[] v2, int v3, int[] output) {
        int n = v1.length;
        switch (comparison) {
            case "==":
                for (int i = 0; i < n; i++) {
                    if (v1[i] == s1) {
                        output[i] = v2[i];
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            case "!=":
                for (int i = 0; i < n; i++) {
                    if (v1[i] != s1) {
                        output[i] = v2[i];
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            case ">":
                for (int i = 0; i < n; i++) {
                    if (v1[i] > s1) {
                        output[i] = v2[i];
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            case ">=":
                for (int i = 0; i < n; i++) {
                    if (v1[i] >= s1) {
                        output[i] = v2[i];
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            case "<":
                for (int i = 0; i < n; i++) {
                    if (v1[i] < s1) {
                        output[i] = v2[i];
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            case "<=":
                for (int i = 0; i < n; i++) {
                    if (v1[i] <= s1) {
                        output[i] = v2[i];
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown operation");
        }
    }

    /**
     * Every operand except v1 is a scalar: output[i] becomes s2 where v1[i] relates to s1, s3
     * otherwise. applyScaledOperation calls it with s1 = 127, s2 = 0, s3 = 255, so with ">" a
     * sample of 200 becomes 0 and 100 becomes 255.
     */
    public static void selectIntsByComparisonScalar(int[] v1, String comparison, int s1, int s2, int s3, int[] output) {
        int n = v1.length;
        switch (comparison) {
            case "==":
                for (int i = 0; i < n; i++) {
                    if (v1[i] == s1) {
                        output[i] = s2;
                    } else {
                        output[i] = s3;
                    }
                }
                break;
            case "!=":
                for (int i = 0; i < n; i++) {
                    if (v1[i] != s1) {
                        output[i] = s2;
                    } else {
                        output[i] = s3;
                    }
                }
                break;
            case ">":
                for (int i = 0; i < n; i++) {
                    if (v1[i] > s1) {
                        output[i] = s2;
                    } else {
                        output[i] = s3;
                    }
                }
                break;
            case ">=":
                for (int i = 0; i < n; i++) {
                    if (v1[i] >= s1) {
                        output[i] = s2;
                    } else {
                        output[i] = s3;
                    }
                }
                break;
            case "<":
                for (int i = 0; i < n; i++) {
                    if (v1[i] < s1) {
                        output[i] = s2;
                    } else {
                        output[i] = s3;
                    }
                }
                break;
            case "<=":
                for (int i = 0; i < n; i++) {
                    if (v1[i] <= s1) {
                        output[i] = s2;
                    } else {
                        output[i] = s3;
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown operation");
        }
    }

    
    /**
     * Same selection as selectIntsByComparisonScalar but with byte constants written into a byte
     * array, so an int image can yield a byte mask. applyScaledOperation passes (byte) 0 and
     * (byte) -1; the latter reads as 255 once masked to unsigned.
     */
    public static void selectIntsToBytesByComparison(int[] v1, String comparison, int s1, byte s2, byte s3, byte[] output) {
        int n = v1.length;
        switch (comparison) {
            case "==":
                for (int i = 0; i < n; i++) {
                    if (v1[i] == s1) {
                        output[i] = s2;
                    } else {
                        output[i] = s3;
                    }
                }
                break;
            case "!=":
                for (int i = 0; i < n; i++) {
                    if (v1[i] != s1) {
                        output[i] = s2;
                    } else {
                        output[i] = s3;
                    }
                }
                break;
            case ">":
                for (int i = 0; i < n; i++) {
                    if (v1[i] > s1) {
                        output[i] = s2;
                    } else {
                        output[i] = s3;
                    }
                }
                break;
            case ">=":
                for (int i = 0; i < n; i++) {
                    if (v1[i] >= s1) {
                        output[i] = s2;
                    } else {
                        output[i] = s3;
                    }
                }
                break;
            case "<":
                for (int i = 0; i < n; i++) {
                    if (v1[i] < s1) {
                        output[i] = s2;
                    } else {
                        output[i] = s3;
                    }
                }
                break;
            case "<=":
                for (int i = 0; i < n; i++) {
                    if (v1[i] <= s1) {
                        output[i] = s2;
                    } else {
                        output[i] = s3;
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown operation");
        }
    }

    /**
     * Int samples choose, per index, between the byte v2[i] and the int s2 cast to byte. The cast
     * keeps only the low 8 bits, so s2 = 256 writes 0 and s2 = -1 writes 0xFF. applyOperation
     * reaches it with an int source, a byte-gray then-image and a byte-gray result.
     */
    public static void selectIntsByComparisonBytes(int[] v1, String comparison, int s1, byte[] v2, int s2, byte[] output) {
        int n = v1.length;
        switch (comparison) {
            case "==":
                for (int i = 0; i < n; i++) {
                    if (v1[i] == s1) {
                        output[i] = v2[i];
                    } else {
                        output[i] = (byte) s2;
                    }
                }
                break;
            case "!=":
                for (int i = 0; i < n; i++) {
                    if (v1[i] != s1) {
                        output[i] = v2[i];
                    } else {
                        output[i] = (byte) s2;
                    }
                }
                break;
            case ">":
                for (int i = 0; i < n; i++) {
                    if (v1[i] > s1) {
                        output[i] = v2[i];
                    } else {
                        output[i] = (byte) s2;
                    }
                }
                break;
            case ">=":
                for (int i = 0; i < n; i++) {
                    if (v1[i] >= s1) {
                        output[i] = v2[i];
                    } else {
                        output[i] = (byte) s2;
                    }
                }
                break;
            case "<":
                for (int i = 0; i < n; i++) {
                    if (v1[i] < s1) {
                        output[i] = v2[i];
                    } else {
                        output[i] = (byte) s2;
                    }
                }
                break;
            case "<=":
                for (int i = 0; i < n; i++) {
                    if (v1[i] <= s1) {
                        output[i] = v2[i];
                    } else {
                        output[i] = (byte) s2;
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown operation");
        }
    }

    /**
     * Uses Double.compare instead of the primitive operators, which changes two edge cases: NaN
     * equals NaN and ranks above every other value including +Infinity, and -0.0 ranks below 0.0.
     * So "==" with v1[i] = NaN and v2[i] = NaN selects v3[i], where NaN == NaN with primitives is
     * false, and "<" with -0.0 against 0.0 holds.
     */
    public static void selectDoublesByComparison(double[] v1, String comparison, double[] v2, double[] v3, double[] v4, double[] output) {
        int n = v1.length;
        switch (comparison) {
            case "==":
                for (int i = 0; i < n; i++) {
                    if (Double.compare(v1[i], v2[i]) == 0) {
                        output[i] = v3[i];
                    } else {
                        output[i] = v4[i];
                    }
                }
                break;
            case "!=":
                for (int i = 0; i < n; i++) {
                    if (Double.compare(v1[i], v2[i]) != 0) {
                        output[i] = v3[i];
                    } else {
                        output[i] = v4[i];
                    }
                }
                break;
            case ">":
                for (int i = 0; i < n; i++) {
                    if (Double.compare(v1[i], v2[i]) > 0) {
                        output[i] = v3[i];
                    } else {
                        output[i] = v4[i];
                    }
                }
                break;
            case ">=":
                for (int i = 0; i < n; i++) {
                    if (Double.compare(v1[i], v2[i]) >= 0) {
                        output[i] = v3[i];
                    } else {
                        output[i] = v4[i];
                    }
                }
                break;
            case "<":
                for (int i = 0; i < n; i++) {
                    if (Double.compare(v1[i], v2[i]) < 0) {
                        output[i] = v3[i];
                    } else {
                        output[i] = v4[i];
                    }
                }
                break;
            case "<=":
                for (int i = 0; i < n; i++) {
                    if (Double.compare(v1[i], v2[i]) <= 0) {
                        output[i] = v3[i];
                    } else {
                        output[i] = v4[i];
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown operation");
        }
    }

    /**
     * Double.compare against the scalar s1, choosing v2[i] or the constant v3. applyOperation
     * passes its int thresholds and fill values here, which widen to double, so on that path both
     * are whole numbers.
     */
    public static void selectDoublesByComparisonMixed(double[] v1, String comparison, double s1, double[] v2, double v3, double[] output) {
        int n = v1.length;
        switch (comparison) {
            case "==":
                for (int i = 0; i < n; i++) {
                    if (Double.compare(v1[i], s1) == 0) {
                        output[i] = v2[i];
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            case "!=":
                for (int i = 0; i < n; i++) {
                    if (Double.compare(v1[i], s1) != 0) {
                        output[i] = v2[i];
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            case ">":
                for (int i = 0; i < n; i++) {
                    if (Double.compare(v1[i], s1) > 0) {
                        output[i] = v2[i];
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            case ">=":
                for (int i = 0; i < n; i++) {
                    if (Double.compare(v1[i], s1) >= 0) {
                        output[i] = v2[i];
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            case "<":
                for (int i = 0; i < n; i++) {
                    if (Double.compare(v1[i], s1) < 0) {
                        output[i] = v2[i];
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            case "<=":
                for (int i = 0; i < n; i++) {
                    if (Double.compare(v1[i], s1) <= 0) {
                        output[i] = v2[i];
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown operation");
        }
    }

    /**
     * Float counterpart of selectDoublesByComparison with the same Float.compare ordering: NaN
     * equals itself and ranks highest, and -0.0f ranks below 0.0f.
     */
    public static void selectFloatsByComparison(float[] v1, String comparison, float[] v2, float[] v3, float[] v4, float[] output) {
        int n = v1.length;
        switch (comparison) {
            case "==":
                for (int i = 0; i < n; i++) {
                    if (Float.compare(v1[i], v2[i]) == 0) {
                        output[i] = v3[i];
                    } else {
                        output[i] = v4[i];
                    }
                }
                break;
            case "!=":
                for (int i = 0; i < n; i++) {
                    if (Float.compare(v1[i], v2[i]) != 0) {
                        output[i] = v3[i];
                    } else {
                        output[i] = v4[i];
                    }
                }
                break;
            case ">":
                for (int i = 0; i < n; i++) {
                    if (Float.compare(v1[i], v2[i]) > 0) {
                        output[i] = v3[i];
                    } else {
                        output[i] = v4[i];
                    }
                }
                break;
            case ">=":
                for (int i = 0; i < n; i++) {
                    if (Float.compare(v1[i], v2[i]) >= 0) {
                        output[i] = v3[i];
                    } else {
                        output[i] = v4[i];
                    }
                }
                break;
            case "<":
                for (int i = 0; i < n; i++) {
                    if (Float.compare(v1[i], v2[i]) < 0) {
                        output[i] = v3[i];
                    } else {
                        output[i] = v4[i];
                    }
                }
                break;
            case "<=":
                for (int i = 0; i < n; i++) {
                    if (Float.compare(v1[i], v2[i]) <= 0) {
                        output[i] = v3[i];
                    } else {
                        output[i] = v4[i];
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown operation");
        }
    }

    /**
     * Both sides are masked with 0xFF so bytes compare as unsigned 0..255: (byte) 0x80 counts as
     * 128 and exceeds 0x7F, where a signed compare would read it as -128. The selected bytes
     * themselves are copied unchanged. pixelwiseMax passes data1 and data2 as both operands and
     * sources with ">=", so each output byte is the unsigned larger of the two.
     */
    public static void selectBytesByComparison(byte[] v1, String comparison, byte[] v2, byte[] v3, byte[] v4, byte[] output) {
        int n = v1.length;
        switch (comparison) {
            case "==":
                for (int i = 0; i < n; i++) {
                    if ((v1[i] & 0xFF) == (v2[i] & 0xFF)) {
                        output[i] = v3[i];
                    } else {
                        output[i] = v4[i];
                    }
                }
                break;
            case "!=":
                for (int i = 0; i < n; i++) {
                    if ((v1[i] & 0xFF) != (v2[i] & 0xFF)) {
                        output[i] = v3[i];
                    } else {
                        output[i] = v4[i];
                    }
                }
                break;
            case ">":
                for (int i = 0; i < n; i++) {
                    if ((v1[i] & 0xFF) > (v2[i] & 0xFF)) {
                        output[i] = v3[i];
                    } else {
                        output[i] = v4[i];
                    }
                }
                break;
            case ">=":
                for (int i = 0; i < n; i++) {
                    if ((v1[i] & 0xFF) >= (v2[i] & 0xFF)) {
                        output[i] = v3[i];
                    } else {
                        output[i] = v4[i];
                    }
                }
                break;
            case "<":
                for (int i = 0; i < n; i++) {
                    if ((v1[i] & 0xFF) < (v2[i] & 0xFF)) {
                        output[i] = v3[i];
                    } else {
                        output[i] = v4[i];
                    }
                }
                break;
            case "<=":
                for (int i = 0; i < n; i++) {
                    if ((v1[i] & 0xFF) <= (v2[i] & 0xFF)) {
                        output[i] = v3[i];
                    } else {
                        output[i] = v4[i];
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown operation");

        }
    }

    /**
     * Picks v2[i] where the pixel relation holds, else the byte v3. applyOperation reaches it with
     * a byte-gray source, then-image and result. Since the masked left side lies in 0..255, a
     * threshold outside that range makes the relation constant: "<" with s1 = 300 selects v2
     * everywhere, ">" with s1 = -1 likewise.
     */
    public static void selectBytesByComparisonMixed(byte[] v1, String comparison, int s1, byte[] v2, byte v3, byte[] output) {
        // s1 is compared against the unsigned byte values of v1
        int n = v1.length;
        switch (comparison) {
            case "==":
                for (int i = 0; i < n; i++) {
                    if ((v1[i] & 0xFF) == s1) {
                        output[i] = v2[i];
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            case "!=":
                for (int i = 0; i < n; i++) {
                    if ((v1[i] & 0xFF) != s1) {
                        output[i] = v2[i];
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            case ">":
                for (int i = 0; i < n; i++) {
                    if ((v1[i] & 0xFF) > s1) {
                        output[i] = v2[i];
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            case ">=":
                for (int i = 0; i < n; i++) {
                    if ((v1[i] & 0xFF) >= s1) {
                        output[i] = v2[i];
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            case "<":
                for (int i = 0; i < n; i++) {
                    if ((v1[i] & 0xFF) < s1) {
                        output[i] = v2[i];
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            case "<=":
                for (int i = 0; i < n; i++) {
                    if ((v1[i] & 0xFF) <= s1) {
                        output[i] = v2[i];
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown operation");

        }
    }

    /**
     * A byte source chooses between short values: v2[i] where the unsigned byte relates to s1,
     * else v3. The shorts are copied without masking, so they keep the 16-bit pattern a USHORT
     * buffer stores; applyOperation uses it for a byte-gray source with USHORT then and result
     * images.
     */
    public static void selectBytesToShortsByComparison(byte[] v1, String comparison, int s1, short[] v2, short v3, short[] output) {
        int n = v1.length;
        switch (comparison) {
            case "==":
                for (int i = 0; i < n; i++) {
                    if ((v1[i] & 0xFF) == s1) {
                        output[i] = v2[i];
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            case "!=":
                for (int i = 0; i < n; i++) {
                    if ((v1[i] & 0xFF) != s1) {
                        output[i] = v2[i];
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            case ">":
                for (int i = 0; i < n; i++) {
                    if ((v1[i] & 0xFF) > s1) {
                        output[i] = v2[i];
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            case ">=":
                for (int i = 0; i < n; i++) {
                    if ((v1[i] & 0xFF) >= s1) {
                        output[i] = v2[i];
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            case "<":
                for (int i = 0; i < n; i++) {
                    if ((v1[i] & 0xFF) < s1) {
                        output[i] = v2[i];
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            case "<=":
                for (int i = 0; i < n; i++) {
                    if ((v1[i] & 0xFF) <= s1) {
                        output[i] = v2[i];
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown operation");

        }
    }

    /**
     * Chooses between the byte v2[i], widened to 0..255 by the 0xFF mask, and the int v3, writing
     * ints. Without the mask a byte 0xC8 would widen to -56 instead of 200. applyOperation uses it
     * for a byte-gray source and then-image with an int result.
     */
    public static void selectBytesToIntsByComparison(byte[] v1, String comparison, int s1, byte[] v2, int v3, int[] output) {
        int n = v1.length;
        switch (comparison) {
            case "==":
                for (int i = 0; i < n; i++) {
                    if ((v1[i] & 0xFF) == s1) {
                        output[i] = (v2[i] & 0xFF);
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            case "!=":
                for (int i = 0; i < n; i++) {
                    if ((v1[i] & 0xFF) != s1) {
                        output[i] = (v2[i] & 0xFF);
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            case ">":
                for (int i = 0; i < n; i++) {
                    if ((v1[i] & 0xFF) > s1) {
                        output[i] = (v2[i] & 0xFF);
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            case ">=":
                for (int i = 0; i < n; i++) {
                    if ((v1[i] & 0xFF) >= s1) {
                        output[i] = (v2[i] & 0xFF);
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            case "<":
                for (int i = 0; i < n; i++) {
                    if ((v1[i] & 0xFF) < s1) {
                        output[i] = (v2[i] & 0xFF);
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            case "<=":
                for (int i = 0; i < n; i++) {
                    if ((v1[i] & 0xFF) <= s1) {
                        output[i] = (v2[i] & 0xFF);
                    } else {
                        output[i] = v3;
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown operation");

        }
    }

	/**
	 * Thresholds a byte array into two byte constants: res[i] is trueValue where the unsigned a[i]
	 * relates to value, falseValue otherwise. applyScaledOperation passes 127, 0 and -1 for a
	 * byte-gray to byte-gray call, so with ">" a pixel of 128 becomes 0 and a pixel of 127 becomes
	 * 0xFF.
	 */
	public static void compareBytesToScalarSelectBytes(byte[] a, String operation, int value, byte trueValue, byte falseValue,
			byte[] res) {

		int pix = a.length;

		switch (operation) {
		case "==":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) == value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "!=":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) != value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case ">":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) > value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case ">=":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) >= value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "<":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) < value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "<=":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) <= value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown operation");
		}

	}

	/**
	 * Same thresholding with short constants. applyScaledOperation passes 0 and 255 here, so a
	 * USHORT result holds 0 or 255, not the 16-bit full scale 65535.
	 */
	public static void compareBytesToScalarSelectShorts(byte[] a, String operation, int value, short trueValue,
			short falseValue, short[] res) {

		int pix = a.length;

		switch (operation) {
		case "==":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) == value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "!=":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) != value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case ">":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) > value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case ">=":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) >= value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "<":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) < value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "<=":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) <= value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown operation");
		}

	}

	/**
	 * Int-valued variant, used by applyScaledOperation to fill a single-band int image with 0 or
	 * 255 from a byte-gray source.
	 */
	public static void compareBytesToScalarSelectInts(byte[] a, String operation, int value, int trueValue,
			int falseValue, int[] res) {

		int pix = a.length;

		switch (operation) {
		case "==":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) == value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "!=":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) != value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case ">":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) > value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case ">=":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) >= value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "<":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) < value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "<=":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) <= value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown operation");
		}

	}

	/**
	 * Copies resFrom[i] where the unsigned byte a[i] relates to value, else writes fill.
	 * applyOperation uses it when a byte-gray source selects from an int image into an int image.
	 */
	public static void compareBytesToScalarPickIntOrFill(byte[] a, String operation, int value, int[] resFrom, int fill,
			int[] res) {

		int pix = a.length;

		switch (operation) {
		case "==":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) == value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case "!=":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) != value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case ">":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) > value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case ">=":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) >= value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case "<":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) < value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case "<=":
			for (int i = 0; i < pix; i++) {
				if ((0xff & a[i]) <= value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown operation");
		}

	}

	/**
	 * Masks each short with 0xFFFF so USHORT samples compare as 0..65535: 40000 stored in a short
	 * reads as -25536 signed and would fall below any positive threshold without the mask. The
	 * result is a byte array of the two constants.
	 */
	public static void compareShortsToScalarSelectBytes(short[] a, String operation, int value, byte trueValue, byte falseValue,
			byte[] res) {

		int pix = a.length;

		switch (operation) {
		case "==":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) == value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "!=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) != value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case ">":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) > value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case ">=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) >= value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "<":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) < value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "<=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) <= value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown operation");
		}

	}

	/**
	 * Short-to-short thresholding; value is compared against the unsigned 16-bit sample, and
	 * trueValue and falseValue are stored unchanged.
	 */
	public static void compareShortsToScalarSelectShorts(short[] a, String operation, int value, short trueValue,
			short falseValue, short[] res) {

		int pix = a.length;

		switch (operation) {
		case "==":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) == value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "!=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) != value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case ">":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) > value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case ">=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) >= value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "<":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) < value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;
		case "<=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) <= value)
					res[i] = trueValue;
				else
					res[i] = falseValue;
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown operation");
		}

	}

	/**
	 * A 16-bit sample selects per index either the byte resFrom[i] or fill; applyOperation uses it
	 * with a USHORT source, a byte-gray then-image and a byte-gray result.
	 */
	public static void compareShortsToScalarPickByteOrFill(short[] a, String operation, int value, byte[] resFrom, byte fill,
			byte[] res) {

		int pix = a.length;

		switch (operation) {
		case "==":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) == value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case "!=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) != value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case ">":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) > value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case ">=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) >= value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case "<":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) < value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case "<=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) <= value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown operation");
		}

	}

	/**
	 * Same selection with short sources and a short fill, for an applyOperation call where source,
	 * then-image and result are all USHORT.
	 */
	public static void compareShortsToScalarPickShortOrFill(short[] a, String operation, int value, short[] resFrom, short fill,
			short[] res) {

		int pix = a.length;

		switch (operation) {
		case "==":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) == value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case "!=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) != value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case ">":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) > value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case ">=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) >= value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case "<":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) < value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;
		case "<=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) <= value)
					res[i] = resFrom[i];
				else
					res[i] = fill;
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown operation");
		}

	}

	/**
	 * Compares two short arrays element by element as unsigned 16-bit values and picks from
	 * selectFromTrue or selectFromFalse. pixelwiseMax passes data1, data2, data1, data2 with ">=",
	 * giving the unsigned maximum: 0x8000 (32768) wins over 0x7FFF, although it is negative as a
	 * signed short.
	 */
	public static void compareShortsPairSelectShorts(short[] a, String operation, short[] b, short[] selectFromTrue,
			short[] selectFromFalse, short[] res) {

		int pix = a.length;

		switch (operation) {
		case "==":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) == (0xffff & b[i]))
					res[i] = selectFromTrue[i];
				else
					res[i] = selectFromFalse[i];
			}
			break;
		case "!=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) != (0xffff & b[i]))
					res[i] = selectFromTrue[i];
				else
					res[i] = selectFromFalse[i];
			}
			break;
		case ">":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) > (0xffff & b[i]))
					res[i] = selectFromTrue[i];
				else
					res[i] = selectFromFalse[i];
			}
			break;
		case ">=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) >= (0xffff & b[i]))
					res[i] = selectFromTrue[i];
				else
					res[i] = selectFromFalse[i];
			}
			break;
		case "<":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) < (0xffff & b[i]))
					res[i] = selectFromTrue[i];
				else
					res[i] = selectFromFalse[i];
			}
			break;
		case "<=":
			for (int i = 0; i < pix; i++) {
				if ((0xffff & a[i]) <= (0xffff & b[i]))
					res[i] = selectFromTrue[i];
				else
					res[i] = selectFromFalse[i];
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown operation");
		}

	}

	////////////////////////// Some bit operations /////////////////////

	// The bit methods work on images packed one bit per pixel, most significant bit first, each row padded to whole bytes.

	public static void compareBitPlanesSelect(byte[] a, String operation, byte[] b, byte[] selectFromTrue,
			byte[] selectFromFalse, byte[] res, int rw, int rh) {

		// For each pixel, the bits at the same position in a and b are read as 0 or 1 and
		// compared, and the bit at that position of selectFromTrue or selectFromFalse is copied
		// into res. All four inputs and res share one packed layout, so a single read index serves
		// every input and a separate write index serves res.
		int aval, bval;

		// resx counts bytes written to res and rx bytes read from the inputs; both advance by
		// ceil(rw / 8) per row, e.g. 3 bytes for rw = 20, so they stay equal at every row start.
		int resx = 0;
		int rx = 0;

		byte currenta = 0, currentb = 0, currentTrue = 0, currentFalse = 0, currentres = 0;

		switch (operation) {
		case "==":
			for (int y = 0; y < rh; y++) {
				for (int x = 0; x < rw; x++) {
					
					// At each byte boundary the finished output byte of the previous eight pixels
					// is stored, the next input bytes are loaded and the accumulator is cleared.
					// At x == 0 nothing is stored, because the previous row's last byte was
					// already flushed after its inner loop.
					if (x % 8 == 0) {
						if (x != 0)
							res[resx++] = currentres;
						
						currenta = a[rx];
						currentb = b[rx];
						currentTrue = selectFromTrue[rx];
						currentFalse = selectFromFalse[rx++];

						currentres = 0;
					}	
					// Bit x % 8 counted from the most significant end: the mask is 1 << (7 - x %
					// 8), so x = 0 tests 0x80 and x = 7 tests 0x01.
					aval = (currenta & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					bval = (currentb & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					
					// The chosen source bit is shifted back to the same position and OR-ed into
					// the accumulator; bits past rw in a row's last byte are never set, so padding
					// in res stays 0.
					currentres = (byte) (currentres | ((aval == bval ? ((currentTrue & (1 << (7 - (x % 8)))) != 0 ? 1 : 0) : ((currentFalse & (1 << (7 - (x % 8)))) != 0 ? 1 : 0)) << (7 - (x % 8))));
				}
				// Flushes the row's last byte, partial or full; when rw is a multiple of 8 the
				// last full byte is not stored inside the loop, so this store is needed in every
				// case.
				res[resx++] = currentres;
			}
			break;
		case "!=":
			for (int y = 0; y < rh; y++) {
				for (int x = 0; x < rw; x++) {
					
					if (x % 8 == 0) {
						if (x != 0)
							res[resx++] = currentres;
						
						currenta = a[rx];
						currentb = b[rx];
						currentTrue = selectFromTrue[rx];
						currentFalse = selectFromFalse[rx++];

						currentres = 0;
					}	
					aval = (currenta & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					bval = (currentb & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					
					currentres = (byte) (currentres | ((aval != bval ? ((currentTrue & (1 << (7 - (x % 8)))) != 0 ? 1 : 0) : ((currentFalse & (1 << (7 - (x % 8)))) != 0 ? 1 : 0)) << (7 - (x % 8))));
				}
				res[resx++] = currentres;

			}
			break;
		case ">":
			for (int y = 0; y < rh; y++) {
				for (int x = 0; x < rw; x++) {
					
					if (x % 8 == 0) {
						if (x != 0)
							res[resx++] = currentres;
						
						currenta = a[rx];
						currentb = b[rx];
						currentTrue = selectFromTrue[rx];
						currentFalse = selectFromFalse[rx++];

						currentres = 0;
					}	
					aval = (currenta & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					bval = (currentb & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					
					currentres = (byte) (currentres | ((aval > bval ? ((currentTrue & (1 << (7 - (x % 8)))) != 0 ? 1 : 0) : ((currentFalse & (1 << (7 - (x % 8)))) != 0 ? 1 : 0)) << (7 - (x % 8))));
				}
				res[resx++] = currentres;
			}
			break;
		// On single bits the relations reduce to logic: ">" holds only for a = 1, b = 0, and ">="
		// fails only for a = 0, b = 1. pixelwiseMax uses ">=" with a and b as the true and false
		// sources, so each result bit is a OR b.
		case ">=":
			for (int y = 0; y < rh; y++) {
				for (int x = 0; x < rw; x++) {
					
					if (x % 8 == 0) {
						if (x != 0)
							res[resx++] = currentres;
						
						currenta = a[rx];
						currentb = b[rx];
						currentTrue = selectFromTrue[rx];
						currentFalse = selectFromFalse[rx++];

						currentres = 0;
					}	
					aval = (currenta & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					bval = (currentb & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					
					currentres = (byte) (currentres | ((aval >= bval ? ((currentTrue & (1 << (7 - (x % 8)))) != 0 ? 1 : 0) : ((currentFalse & (1 << (7 - (x % 8)))) != 0 ? 1 : 0)) << (7 - (x % 8))));
				}
				res[resx++] = currentres;
			}
			break;
		case "<":
			for (int y = 0; y < rh; y++) {
				for (int x = 0; x < rw; x++) {
					
					if (x % 8 == 0) {
						if (x != 0)
							res[resx++] = currentres;
						
						currenta = a[rx];
						currentb = b[rx];
						currentTrue = selectFromTrue[rx];
						currentFalse = selectFromFalse[rx++];

						currentres = 0;
					}	
					aval = (currenta & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					bval = (currentb & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					
					currentres = (byte) (currentres | ((aval < bval ? ((currentTrue & (1 << (7 - (x % 8)))) != 0 ? 1 : 0) : ((currentFalse & (1 << (7 - (x % 8)))) != 0 ? 1 : 0)) << (7 - (x % 8))));
				}
				res[resx++] = currentres;
			}
			break;
		case "<=":
			for (int y = 0; y < rh; y++) {
				for (int x = 0; x < rw; x++) {
					
					if (x % 8 == 0) {
						if (x != 0)
							res[resx++] = currentres;
						
						currenta = a[rx];
						currentb = b[rx];
						currentTrue = selectFromTrue[rx];
						currentFalse = selectFromFalse[rx++];

						currentres = 0;
					}	
					aval = (currenta & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					bval = (currentb & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					
					currentres = (byte) (currentres | ((aval <= bval ? ((currentTrue & (1 << (7 - (x % 8)))) != 0 ? 1 : 0) : ((currentFalse & (1 << (7 - (x % 8)))) != 0 ? 1 : 0)) << (7 - (x % 8))));
				}
				res[resx++] = currentres;
			}
			break;
		default:
			throw new IllegalArgumentException("Default: not existing or supporting binary operation.");
		}
	}

	/**
	 * Compares each packed bit, read as 0 or 1, with value and writes selectValue or fill shifted
	 * into that pixel's bit position, using the same row-padded layout and byte-boundary flushing
	 * as compareBitPlanesSelect. Only "==" and "!=" are handled; every other relation throws
	 * IllegalArgumentException.
	 */
	public static void compareBitsToScalarSelectBits(byte[] a, String operation, int value, int selectValue,
			int fill, byte[] res, int rw, int rh) {

		int read;

		int resx = 0;
		int rx = 0;

		byte current = 0, currentres = 0;

		switch (operation) {
		case "==":
			for (int y = 0; y < rh; y++) {
				for (int x = 0; x < rw; x++) {
					
					// Same scheme as in compareBitPlanesSelect: store the finished byte except at
					// a row start, fetch the next source byte, clear the accumulator.
					if (x % 8 == 0) {
						if (x != 0)
							res[resx++] = currentres;
						current = a[rx++];
						currentres = 0;
					}
                    read = (current & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					currentres = (byte) (currentres | ((read == value ? selectValue : fill)  << (7 - (x % 8))));
				}
				res[resx++] = currentres;
			}
			break;
		case "!=":
			for (int y = 0; y < rh; y++) {
				for (int x = 0; x < rw; x++) {
					
					if (x % 8 == 0) {
						if (x != 0)
							res[resx++] = currentres;
						current = a[rx++];
						currentres = 0;
					}
                    read = (current & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
					currentres = (byte) (currentres | ((read != value ? selectValue : fill)  << (7 - (x % 8))));
				}
				res[resx++] = currentres;
			}
			break;
		default:
			throw new IllegalArgumentException("Default: not existing or supporting binary operation.");
		}
	}

    /**
     * Unpacks a one-bit mask row by row: each mask bit, read most significant first, is compared
     * with pattern, and the output takes data at the same pixel index or out_zero cast to byte.
     * data and out_data hold one byte per pixel without padding, while the mask starts a new byte
     * at every x divisible by 8, so each mask row begins on a fresh byte. Example: width 10 uses 2
     * mask bytes per row, the second holding pixels 8 and 9 in its top two bits.
     */
    public static void selectBytesByBitCompare(
            byte[] maskBits,
            String relation,
            int pattern,
            byte[] data,
            int out_zero,
            byte[] out_data,
            int width,
            int height
    ) {
        int dataIndex = 0;
        int maskIndex = 0;
        byte maskByte = 0;

        switch (relation) {
            case "==":
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // A mask byte is loaded only at x % 8 == 0 and x restarts at 0 each row,
                        // so the padding bits at the end of a row are skipped rather than read as
                        // pixels.
                        if ((x % 8) == 0) {
                            maskByte = maskBits[maskIndex++];
                        }
                        int maskBit = (maskByte & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
                        // dataIndex advances once per pixel with no padding, unlike maskIndex, so
                        // for width 10 and height 2 it ends at 20 while maskIndex ends at 4.
                        out_data[dataIndex] = (maskBit == pattern) ? data[dataIndex] : (byte) out_zero;
                        dataIndex++;
                    }
                }
                break;

            case "!=":
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if ((x % 8) == 0) {
                            maskByte = maskBits[maskIndex++];
                        }
                        int maskBit = (maskByte & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
                        out_data[dataIndex] = (maskBit != pattern) ? data[dataIndex] : (byte) out_zero;
                        dataIndex++;
                    }
                }
                break;

            default:
                throw new IllegalArgumentException("Default: not existing or supporting binary operation.");
        }
    }

    /**
     * Turns a packed bit image into one byte per pixel: out_high where the bit relates to pattern,
     * out_low elsewhere, with the same row-padded mask traversal as selectBytesByBitCompare. Both
     * values are cast to byte, so out_high = 255 is stored as 0xFF and 256 as 0.
     */
    public static void expandBitsToBytes(
            byte[] maskBits,
            String relation,
            int pattern,
            int out_high,
            int out_low,
            byte[] out_data,
            int width,
            int height
    ) {
        int dataIndex = 0;
        int maskIndex = 0;
        byte maskByte = 0;

        switch (relation) {
            case "==":
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if ((x % 8) == 0) {
                            maskByte = maskBits[maskIndex++];
                        }
                        int maskBit = (maskByte & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
                        out_data[dataIndex] = (maskBit == pattern) ? (byte) out_high : (byte) out_low;
                        dataIndex++;
                    }
                }
                break;

            case "!=":
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if ((x % 8) == 0) {
                            maskByte = maskBits[maskIndex++];
                        }
                        int maskBit = (maskByte & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
                        out_data[dataIndex] = (maskBit != pattern) ? (byte) out_high : (byte) out_low;
                        dataIndex++;
                    }
                }
                break;

            default:
                throw new IllegalArgumentException("Default: not existing or supporting binary operation.");
        }
    }

    /**
     * Short twin of selectBytesByBitCompare: a packed mask bit chooses between range at the same
     * pixel index and out_zero cast to short.
     */
    public static void selectShortsByBitCompare(
            byte[] maskBits,
            String relation,
            int pattern,
            short[] range,
            int out_zero,
            short[] out_range,
            int width,
            int height
    ) {
        int rangeIndex = 0;
        int maskIndex = 0;
        byte maskByte = 0;

        switch (relation) {
            case "==":
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if ((x % 8) == 0) {
                            maskByte = maskBits[maskIndex++];
                        }
                        int maskBit = (maskByte & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
                        out_range[rangeIndex] = (maskBit == pattern) ? range[rangeIndex] : (short) out_zero;
                        rangeIndex++;
                    }
                }
                break;

            case "!=":
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if ((x % 8) == 0) {
                            maskByte = maskBits[maskIndex++];
                        }
                        int maskBit = (maskByte & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
                        out_range[rangeIndex] = (maskBit != pattern) ? range[rangeIndex] : (short) out_zero;
                        rangeIndex++;
                    }
                }
                break;

            default:
                throw new IllegalArgumentException("Default: not existing or supporting binary operation.");
        }
    }

    /**
     * Short twin of expandBitsToBytes; out_high and out_low are cut to 16 bits, so 255 stays 255
     * and 65535 is stored as 0xFFFF.
     */
    public static void expandBitsToShorts(
            byte[] maskBits,
            String relation,
            int pattern,
            int out_high,
            int out_low,
            short[] out_range,
            int width,
            int height
    ) {
        int rangeIndex = 0;
        int maskIndex = 0;
        byte maskByte = 0;

        switch (relation) {
            case "==":
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if ((x % 8) == 0) {
                            maskByte = maskBits[maskIndex++];
                        }
                        int maskBit = (maskByte & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
                        out_range[rangeIndex] = (maskBit == pattern) ? (short) out_high : (short) out_low;
                        rangeIndex++;
                    }
                }
                break;

            case "!=":
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if ((x % 8) == 0) {
                            maskByte = maskBits[maskIndex++];
                        }
                        int maskBit = (maskByte & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
                        out_range[rangeIndex] = (maskBit != pattern) ? (short) out_high : (short) out_low;
                        rangeIndex++;
                    }
                }
                break;

            default:
                throw new IllegalArgumentException("Default: not existing or supporting binary operation.");
        }
    }

    /**
     * Compares each unsigned byte of alpha, laid out row-major with cols per row and no padding,
     * against value. Where it holds, the bit at the same pixel of packedBetas is copied; elsewhere
     * misc is used as the bit. zeta is packed most significant bit first with each row padded to
     * whole bytes, the layout of packedBetas, so i and j advance in step.
     */
    public static void compareBytesToPackedBits(
            byte[] alpha,
            String method,
            int value,
            byte[] packedBetas,
            int misc,
            byte[] zeta,
            int cols,
            int rows
    ) {
        int i = 0;
        int j = 0;
        byte currentByte = 0;
        byte zetaByte = 0;

        switch (method) {
            case "==":
                for (int m = 0; m < rows; m++) {
                    for (int n = 0; n < cols; n++) {
                        if (n % Byte.SIZE == 0) {
                            // The finished output byte is flushed before the next beta byte is
                            // loaded; the row's final byte is flushed after the inner loop.
                            if (n != 0) {
                                zeta[i++] = zetaByte;
                            }
                            currentByte = packedBetas[j++];
                            zetaByte = 0;
                        }
                        // Byte.SIZE - 1 - n % 8 equals 7 - n % 8, so column 0 maps to 0x80 and
                        // column 9 to 0x40 in the row's second byte.
                        int mask = 1 << (Byte.SIZE - 1 - (n % Byte.SIZE));
                        // alpha has no row padding, so it is indexed m * cols + n: row 2, column 3
                        // of a 10-column image is alpha[23].
                        int bit = ((alpha[m * cols + n] & 0xFF) == value) ? ((currentByte & mask) != 0 ? 1 : 0) : misc;
                        zetaByte |= (bit << (Byte.SIZE - 1 - (n % Byte.SIZE)));
                    }
                    zeta[i++] = zetaByte;
                }
                break;

            case "!=":
                for (int m = 0; m < rows; m++) {
                    for (int n = 0; n < cols; n++) {
                        if (n % Byte.SIZE == 0) {
                            if (n != 0) {
                                zeta[i++] = zetaByte;
                            }
                            currentByte = packedBetas[j++];
                            zetaByte = 0;
                        }
                        int mask = 1 << (Byte.SIZE - 1 - (n % Byte.SIZE));
                        int bit = ((alpha[m * cols + n] & 0xFF) != value) ? ((currentByte & mask) != 0 ? 1 : 0) : misc;
                        zetaByte |= (bit << (Byte.SIZE - 1 - (n % Byte.SIZE)));
                    }
                    zeta[i++] = zetaByte;
                }
                break;

            case ">":
                for (int m = 0; m < rows; m++) {
                    for (int n = 0; n < cols; n++) {
                        if (n % Byte.SIZE == 0) {
                            if (n != 0) {
                                zeta[i++] = zetaByte;
                            }
                            currentByte = packedBetas[j++];
                            zetaByte = 0;
                        }
                        int mask = 1 << (Byte.SIZE - 1 - (n % Byte.SIZE));
                        int bit = ((alpha[m * cols + n] & 0xFF) > value) ? ((currentByte & mask) != 0 ? 1 : 0) : misc;
                        zetaByte |= (bit << (Byte.SIZE - 1 - (n % Byte.SIZE)));
                    }
                    zeta[i++] = zetaByte;
                }
                break;

            case ">=":
                for (int m = 0; m < rows; m++) {
                    for (int n = 0; n < cols; n++) {
                        if (n % Byte.SIZE == 0) {
                            if (n != 0) {
                                zeta[i++] = zetaByte;
                            }
                            currentByte = packedBetas[j++];
                            zetaByte = 0;
                        }
                        int mask = 1 << (Byte.SIZE - 1 - (n % Byte.SIZE));
                        int bit = ((alpha[m * cols + n] & 0xFF) >= value) ? ((currentByte & mask) != 0 ? 1 : 0) : misc;
                        zetaByte |= (bit << (Byte.SIZE - 1 - (n % Byte.SIZE)));
                    }
                    zeta[i++] = zetaByte;
                }
                break;

            case "<":
                for (int m = 0; m < rows; m++) {
                    for (int n = 0; n < cols; n++) {
                        if (n % Byte.SIZE == 0) {
                            if (n != 0) {
                                zeta[i++] = zetaByte;
                            }
                            currentByte = packedBetas[j++];
                            zetaByte = 0;
                        }
                        int mask = 1 << (Byte.SIZE - 1 - (n % Byte.SIZE));
                        int bit = ((alpha[m * cols + n] & 0xFF) < value) ? ((currentByte & mask) != 0 ? 1 : 0) : misc;
                        zetaByte |= (bit << (Byte.SIZE - 1 - (n % Byte.SIZE)));
                    }
                    zeta[i++] = zetaByte;
                }
                break;

            case "<=":
                for (int m = 0; m < rows; m++) {
                    for (int n = 0; n < cols; n++) {
                        if (n % Byte.SIZE == 0) {
                            if (n != 0) {
                                zeta[i++] = zetaByte;
                            }
                            currentByte = packedBetas[j++];
                            zetaByte = 0;
                        }
                        int mask = 1 << (Byte.SIZE - 1 - (n % Byte.SIZE));
                        int bit = ((alpha[m * cols + n] & 0xFF) <= value) ? ((currentByte & mask) != 0 ? 1 : 0) : misc;
                        zetaByte |= (bit << (Byte.SIZE - 1 - (n % Byte.SIZE)));
                    }
                    zeta[i++] = zetaByte;
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown operation");
        }
    }

    /**
     * Builds a packed bit mask from a byte image: each pixel contributes true_out or false_out as
     * its bit, shifted into its position in the row-padded output. applyScaledOperation passes 0
     * and 1, so with ">" against 127 a pixel of 200 yields bit 0 and a pixel of 50 bit 1.
     */
    public static void compareBytesToPackedBitsFixed(
            byte[] alpha,
            String method,
            int value,
            int true_out,
            int false_out,
            byte[] zeta,
            int cols,
            int rows
    ) {
        int i = 0;
        byte zetaByte = 0;

        switch (method) {
            case "==":
                for (int m = 0; m < rows; m++) {
                    for (int n = 0; n < cols; n++) {
                        // There is no source bit array here, so a byte boundary only stores the
                        // finished byte and clears the accumulator.
                        if (n % Byte.SIZE == 0) {
                            if (n != 0) {
                                zeta[i++] = zetaByte;
                            }
                            zetaByte = 0;
                        }
                        int bit = ((alpha[m * cols + n] & 0xFF) == value) ? true_out : false_out;
                        zetaByte |= (bit << (Byte.SIZE - 1 - (n % Byte.SIZE)));
                    }
                    zeta[i++] = zetaByte;
                }
                break;

            case "!=":
                for (int m = 0; m < rows; m++) {
                    for (int n = 0; n < cols; n++) {
                        if (n % Byte.SIZE == 0) {
                            if (n != 0) {
                                zeta[i++] = zetaByte;
                            }
                            zetaByte = 0;
                        }
                        int bit = ((alpha[m * cols + n] & 0xFF) != value) ? true_out : false_out;
                        zetaByte |= (bit << (Byte.SIZE - 1 - (n % Byte.SIZE)));
                    }
                    zeta[i++] = zetaByte;
                }
                break;

            case ">":
                for (int m = 0; m < rows; m++) {
                    for (int n = 0; n < cols; n++) {
                        if (n % Byte.SIZE == 0) {
                            if (n != 0) {
                                zeta[i++] = zetaByte;
                            }
                            zetaByte = 0;
                        }
                        int bit = ((alpha[m * cols + n] & 0xFF) > value) ? true_out : false_out;
                        zetaByte |= (bit << (Byte.SIZE - 1 - (n % Byte.SIZE)));
                    }
                    zeta[i++] = zetaByte;
                }
                break;

            case ">=":
                for (int m = 0; m < rows; m++) {
                    for (int n = 0; n < cols; n++) {
                        if (n % Byte.SIZE == 0) {
                            if (n != 0) {
                                zeta[i++] = zetaByte;
                            }
                            zetaByte = 0;
                        }
                        int bit = ((alpha[m * cols + n] & 0xFF) >= value) ? true_out : false_out;
                        zetaByte |= (bit << (Byte.SIZE - 1 - (n % Byte.SIZE)));
                    }
                    zeta[i++] = zetaByte;
                }
                break;

            case "<":
                for (int m = 0; m < rows; m++) {
                    for (int n = 0; n < cols; n++) {
                        if (n % Byte.SIZE == 0) {
                            if (n != 0) {
                                zeta[i++] = zetaByte;
                            }
                            zetaByte = 0;
                        }
                        int bit = ((alpha[m * cols + n] & 0xFF) < value) ? true_out : false_out;
                        zetaByte |= (bit << (Byte.SIZE - 1 - (n % Byte.SIZE)));
                    }
                    zeta[i++] = zetaByte;
                }
                break;

            case "<=":
                for (int m = 0; m < rows; m++) {
                    for (int n = 0; n < cols; n++) {
                        if (n % Byte.SIZE == 0) {
                            if (n != 0) {
                                zeta[i++] = zetaByte;
                            }
                            zetaByte = 0;
                        }
                        int bit = ((alpha[m * cols + n] & 0xFF) <= value) ? true_out : false_out;
                        zetaByte |= (bit << (Byte.SIZE - 1 - (n % Byte.SIZE)));
                    }
                    zeta[i++] = zetaByte;
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown operation");
        }
    }

    /**
     * USHORT counterpart of compareBytesToPackedBitsFixed: each sample is masked with 0xFFFF
     * before the comparison, and true_out or false_out is shifted into the pixel's bit position of
     * the row-padded output.
     */
    public static void compareShortsToPackedBits(
            short[] alpha,
            String method,
            int value,
            int true_out,
            int false_out,
            byte[] zeta,
            int cols,
            int rows
    ) {
        int i = 0;
        byte zetaByte = 0;

        switch (method) {
            case "==":
                for (int m = 0; m < rows; m++) {
                    for (int n = 0; n < cols; n++) {
                        if (n % Byte.SIZE == 0) {
                            if (n != 0) {
                                zeta[i++] = zetaByte;
                            }
                            zetaByte = 0;
                        }
                        int bit = ((alpha[m * cols + n] & 0xFFFF) == value) ? true_out : false_out;
                        zetaByte |= (bit << (Byte.SIZE - 1 - (n % Byte.SIZE)));
                    }
                    zeta[i++] = zetaByte;
                }
                break;

            case "!=":
                for (int m = 0; m < rows; m++) {
                    for (int n = 0; n < cols; n++) {
                        if (n % Byte.SIZE == 0) {
                            if (n != 0) {
                                zeta[i++] = zetaByte;
                            }
                            zetaByte = 0;
                        }
                        int bit = ((alpha[m * cols + n] & 0xFFFF) != value) ? true_out : false_out;
                        zetaByte |= (bit << (Byte.SIZE - 1 - (n % Byte.SIZE)));
                    }
                    zeta[i++] = zetaByte;
                }
                break;

            case ">":
                for (int m = 0; m < rows; m++) {
                    for (int n = 0; n < cols; n++) {
                        if (n % Byte.SIZE == 0) {
                            if (n != 0) {
                                zeta[i++] = zetaByte;
                            }
                            zetaByte = 0;
                        }
                        int bit = ((alpha[m * cols + n] & 0xFFFF) > value) ? true_out : false_out;
                        zetaByte |= (bit << (Byte.SIZE - 1 - (n % Byte.SIZE)));
                    }
                    zeta[i++] = zetaByte;
                }
                break;

            case ">=":
                for (int m = 0; m < rows; m++) {
                    for (int n = 0; n < cols; n++) {
                        if (n % Byte.SIZE == 0) {
                            if (n != 0) {
                                zeta[i++] = zetaByte;
                            }
                            zetaByte = 0;
                        }
                        int bit = ((alpha[m * cols + n] & 0xFFFF) >= value) ? true_out : false_out;
                        zetaByte |= (bit << (Byte.SIZE - 1 - (n % Byte.SIZE)));
                    }
                    zeta[i++] = zetaByte;
                }
                break;

            case "<":
                for (int m = 0; m < rows; m++) {
                    for (int n = 0; n < cols; n++) {
                        if (n % Byte.SIZE == 0) {
                            if (n != 0) {
                                zeta[i++] = zetaByte;
                            }
                            zetaByte = 0;
                        }
                        int bit = ((alpha[m * cols + n] & 0xFFFF) < value) ? true_out : false_out;
                        zetaByte |= (bit << (Byte.SIZE - 1 - (n % Byte.SIZE)));
                    }
                    zeta[i++] = zetaByte;
                }
                break;

            case "<=":
                for (int m = 0; m < rows; m++) {
                    for (int n = 0; n < cols; n++) {
                        if (n % Byte.SIZE == 0) {
                            if (n != 0) {
                                zeta[i++] = zetaByte;
                            }
                            zetaByte = 0;
                        }
                        int bit = ((alpha[m * cols + n] & 0xFFFF) <= value) ? true_out : false_out;
                        zetaByte |= (bit << (Byte.SIZE - 1 - (n % Byte.SIZE)));
                    }
                    zeta[i++] = zetaByte;
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown operation");
        }
    }

    /**
     * Byte twin of compareShortsToFloatMask: writes true_out where the unsigned element satisfies
     * the relation with value, and false_out elsewhere. zeta must be at least as long as alpha.
     */
    public static void compareBytesToFloatMask(
            byte[] alpha,
            String method,
            int value,
            float true_out,
            float false_out,
            float[] zeta
    ) {
        // Only alpha.length elements are written; a longer zeta keeps its remaining values.
        int length = alpha.length;

        switch (method) {
            case "==":
                for (int i = 0; i < length; i++) {
                    zeta[i] = ((alpha[i] & 0xFF) == value) ? true_out : false_out;
                }
                break;

            case "!=":
                for (int i = 0; i < length; i++) {
                    zeta[i] = ((alpha[i] & 0xFF) != value) ? true_out : false_out;
                }
                break;

            case ">":
                for (int i = 0; i < length; i++) {
                    zeta[i] = ((alpha[i] & 0xFF) > value) ? true_out : false_out;
                }
                break;

            case ">=":
                for (int i = 0; i < length; i++) {
                    zeta[i] = ((alpha[i] & 0xFF) >= value) ? true_out : false_out;
                }
                break;

            case "<":
                for (int i = 0; i < length; i++) {
                    zeta[i] = ((alpha[i] & 0xFF) < value) ? true_out : false_out;
                }
                break;

            case "<=":
                for (int i = 0; i < length; i++) {
                    zeta[i] = ((alpha[i] & 0xFF) <= value) ? true_out : false_out;
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown operation");
        }
    }

    // Compares each element against zero; value, true_out and false_out are not used.
    public static void compareShortsToFloatMask(
            short[] alpha,
            String method,
            int value,
            float true_out,
            float false_out,
            float[] zeta
    ) {
        // 3.4028235E38F, written where the relation holds, is the largest finite float,
        // Float.MAX_VALUE; the other elements get 0.0F.
        int totalLength = alpha.length;

        switch (method) {
            case "==":
                for (int i = 0; i < totalLength; i++) {
                    zeta[i] = ((alpha[i] & 0xFFFF) == 0) ? 3.4028235E38F : 0.0F;
                }
                break;

            case "!=":
                for (int i = 0; i < totalLength; i++) {
                    zeta[i] = ((alpha[i] & 0xFFFF) != 0) ? 3.4028235E38F : 0.0F;
                }
                break;

            case ">":
                for (int i = 0; i < totalLength; i++) {
                    zeta[i] = ((alpha[i] & 0xFFFF) > 0) ? 3.4028235E38F : 0.0F;
                }
                break;

            case ">=":
                for (int i = 0; i < totalLength; i++) {
                    zeta[i] = ((alpha[i] & 0xFFFF) >= 0) ? 3.4028235E38F : 0.0F;
                }
                break;

            case "<":
                for (int i = 0; i < totalLength; i++) {
                    zeta[i] = ((alpha[i] & 0xFFFF) < 0) ? 3.4028235E38F : 0.0F;
                }
                break;

            case "<=":
                for (int i = 0; i < totalLength; i++) {
                    zeta[i] = ((alpha[i] & 0xFFFF) <= 0) ? 3.4028235E38F : 0.0F;
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown operation");
        }
    }

    /**
     * Thresholds unsigned 16-bit samples into two int constants; applyScaledOperation passes 127,
     * 0 and 255 to fill a single-band int image from a USHORT one.
     */
    public static void compareShortsToIntSelect(
            short[] alpha,
            String method,
            int value,
            int true_val,
            int false_val,
            int[] out2d
    ) {
        int length = alpha.length;

        switch (method) {
            case "==":
                for (int k = 0; k < length; k++) {
                    out2d[k] = ((alpha[k] & 0xFFFF) == value) ? true_val : false_val;
                }
                break;

            case "!=":
                for (int k = 0; k < length; k++) {
                    out2d[k] = ((alpha[k] & 0xFFFF) != value) ? true_val : false_val;
                }
                break;

            case ">":
                for (int k = 0; k < length; k++) {
                    out2d[k] = ((alpha[k] & 0xFFFF) > value) ? true_val : false_val;
                }
                break;

            case ">=":
                for (int k = 0; k < length; k++) {
                    out2d[k] = ((alpha[k] & 0xFFFF) >= value) ? true_val : false_val;
                }
                break;

            case "<":
                for (int k = 0; k < length; k++) {
                    out2d[k] = ((alpha[k] & 0xFFFF) < value) ? true_val : false_val;
                }
                break;

            case "<=":
                for (int k = 0; k < length; k++) {
                    out2d[k] = ((alpha[k] & 0xFFFF) <= value) ? true_val : false_val;
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown operation");
        }
    }

    /**
     * Chooses betaInt[i] where the unsigned 16-bit sample relates to value, misc otherwise;
     * applyOperation reaches it with a USHORT source and int-backed then and result images.
     */
    public static void compareShortsSelectInts(
            short[] alpha,
            String method,
            int value,
            int[] betaInt,
            int misc,
            int[] zeta
    ) {
        int length = alpha.length;

        switch (method) {
            case "==":
                for (int i = 0; i < length; i++) {
                    zeta[i] = ((alpha[i] & 0xFFFF) == value) ? betaInt[i] : misc;
                }
                break;

            case "!=":
                for (int i = 0; i < length; i++) {
                    zeta[i] = ((alpha[i] & 0xFFFF) != value) ? betaInt[i] : misc;
                }
                break;

            case ">":
                for (int i = 0; i < length; i++) {
                    zeta[i] = ((alpha[i] & 0xFFFF) > value) ? betaInt[i] : misc;
                }
                break;

            case ">=":
                for (int i = 0; i < length; i++) {
                    zeta[i] = ((alpha[i] & 0xFFFF) >= value) ? betaInt[i] : misc;
                }
                break;

            case "<":
                for (int i = 0; i < length; i++) {
                    zeta[i] = ((alpha[i] & 0xFFFF) < value) ? betaInt[i] : misc;
                }
                break;

            case "<=":
                for (int i = 0; i < length; i++) {
                    zeta[i] = ((alpha[i] & 0xFFFF) <= value) ? betaInt[i] : misc;
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown operation");
        }
    }

    // Compares each element against zero; value, true_out and false_out are not used.
    public static void compareIntsToFloatMask(
            int[] alpha,
            String method,
            int value,
            float true_out,
            float false_out,
            float[] zeta
    ) {
        int length = alpha.length;

        switch (method) {
            case "==":
                for (int i = 0; i < length; i++) {
                    zeta[i] = (alpha[i] == 0) ? 3.4028235E38F : 0.0F;
                }
                break;

            case "!=":
                for (int i = 0; i < length; i++) {
                    zeta[i] = (alpha[i] != 0) ? 3.4028235E38F : 0.0F;
                }
                break;

            case ">":
                for (int i = 0; i < length; i++) {
                    zeta[i] = (alpha[i] > 0) ? 3.4028235E38F : 0.0F;
                }
                break;

            case ">=":
                for (int i = 0; i < length; i++) {
                    zeta[i] = (alpha[i] >= 0) ? 3.4028235E38F : 0.0F;
                }
                break;

            case "<":
                for (int i = 0; i < length; i++) {
                    zeta[i] = (alpha[i] < 0) ? 3.4028235E38F : 0.0F;
                }
                break;

            case "<=":
                for (int i = 0; i < length; i++) {
                    zeta[i] = (alpha[i] <= 0) ? 3.4028235E38F : 0.0F;
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown operation");
        }
    }

	/**
	 * Copies 3-byte groups of <code>src</code> into <code>trg</code> where the
	 * matching element of <code>arr</code> satisfies the comparison; the other
	 * groups are filled with <code>defVal</code>.
	 */
	public static void conditionalCopyBytes(byte[] arr, String op, int v, byte[] src, byte defVal, byte[] trg, int maxIndex) {
		// Index i walks arr one byte per pixel while n walks src and trg three bytes per pixel, so
		// src and trg need at least 3 * arr.length bytes; pixel i = 2 covers bytes 6 to 8.
		final int length = arr.length;

		switch (op) {
			case "==":
				for (int i = 0, n = 0; i < length; i++, n += 3) {
					// A passing pixel copies its whole 3-byte group, keeping src's channel order;
					// a failing pixel gets defVal in all three bytes, so in a BGR image the
					// default is the same value in every channel.
					if ((arr[i] & 0xFF) == v)
						System.arraycopy(src, n, trg, n, 3);
					else
						Arrays.fill(trg, n, n + 3, defVal);
				}
				break;
			case "!=":
				for (int i = 0, n = 0; i < length; i++, n += 3) {
					if ((arr[i] & 0xFF) != v)
						System.arraycopy(src, n, trg, n, 3);
					else
						Arrays.fill(trg, n, n + 3, defVal);
				}
				break;
			case ">":
				for (int i = 0, n = 0; i < length; i++, n += 3) {
					if ((arr[i] & 0xFF) > v)
						System.arraycopy(src, n, trg, n, 3);
					else
						Arrays.fill(trg, n, n + 3, defVal);
				}
				break;
			case ">=":
				for (int i = 0, n = 0; i < length; i++, n += 3) {
					if ((arr[i] & 0xFF) >= v)
						System.arraycopy(src, n, trg, n, 3);
					else
						Arrays.fill(trg, n, n + 3, defVal);
				}
				break;
			case "<":
				for (int i = 0, n = 0; i < length; i++, n += 3) {
					if ((arr[i] & 0xFF) < v)
						System.arraycopy(src, n, trg, n, 3);
					else
						Arrays.fill(trg, n, n + 3, defVal);
				}
				break;
			case "<=":
				for (int i = 0, n = 0; i < length; i++, n += 3) {
					if ((arr[i] & 0xFF) <= v)
						System.arraycopy(src, n, trg, n, 3);
					else
						Arrays.fill(trg, n, n + 3, defVal);
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown operation");
		}
	}

    /**
	 * Performs integer array casting with narrowing primitive conversion (8
	 * bit) into a pooled array of the same length.
	 */
	public static byte[] toByteArray(int[] arr) {
		// The array comes from the BufferPool singleton with length arr.length; copyToByteArray
		// then requires the pooled array to have exactly that length and throws otherwise.
		byte[] result = BufferPool.getInstance().getByteArray(arr.length);
		copyToByteArray(arr, result);
		return result;
	}

	/**
	 * The length check comes first, so a mismatch throws before result is changed.
	 */
	public static void copyToByteArray(int[] arr, byte[] result) {
		if (arr.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");

		// (byte) keeps the low 8 bits: 300 becomes 44 and -1 becomes 0xFF, which reads as 255 when
		// masked unsigned.
		for (int i = 0; i < arr.length; i++)
			result[i] = (byte) arr[i];
	}

	/**
	 * Performs integer array casting with narrowing primitive conversion (16
	 * bit) into a pooled array of the same length.
	 */
	public static short[] toShortArray(int[] arr) {
		// Pooled like toByteArray, with the same exact-length requirement enforced by
		// copyToShortArray.
		short[] result = BufferPool.getInstance().getShortArray(arr.length);
		copyToShortArray(arr, result);
		return result;
	}

	public static void copyToShortArray(int[] arr, short[] result) {
		if (arr.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");

		// (short) keeps the low 16 bits: 70000 becomes 4464 and 65535 becomes -1, which a USHORT
		// buffer reads back as 65535.
		for (int i = 0; i < arr.length; i++)
			result[i] = (short) arr[i];
	}

	public static void copyToFloatArray(int[] arr, float[] result) {
		if (arr.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");

		// Widening int to float is exact only up to 2^24 in magnitude; 16777217 becomes
		// 16777216.0f.
		for (int i = 0; i < arr.length; i++)
			result[i] = arr[i];
	}

	/**
	 * Performs widening integer array primitive conversion into a pooled array
	 * of the same length.
	 */
	public static double[] toDoubleArray(int[] arr) {
		// Pooled like toByteArray; copyToDoubleArray checks that the pooled length equals
		// arr.length.
		double[] result = BufferPool.getInstance().getDoubleArray(arr.length);
		copyToDoubleArray(arr, result);
		return result;
	}

	public static void copyToDoubleArray(int[] arr, double[] result) {
		if (arr.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");

		// Every int is exactly representable as a double, so this widening never loses precision.
		for (int i = 0; i < arr.length; i++)
			result[i] = arr[i];
	}

	public static void copyDoubleToFloat(double[] arr, float[] result) {
		if (arr.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");

		// (float) rounds to the nearest float; magnitudes beyond the float range become infinity
		// and NaN stays NaN.
		for (int i = 0; i < arr.length; i++)
			result[i] = (float) arr[i];
	}

	/**
	 * Copies <code>length</code> values, read from the start of
	 * <code>arr</code>, into <code>trg</code> from <code>pos2</code> on.
	 */
	public static void copyDoubleToIntRange(double[] arr, int pos1, int[] trg, int pos2, int length) {
		// (int) on a double truncates toward zero and saturates: 2.9 gives 2, -2.9 gives -2, NaN
		// gives 0 and 1e12 gives Integer.MAX_VALUE. pos2 is advanced as a local copy, so the
		// caller's value is unchanged.
		for (int i = 0, p = 0; i < length; i++)
			trg[pos2++] = (int) arr[p++];
	}

	/**
	 * Finds the maximum array element, element-by-element.
	 */
	public static void elementwiseMaxInt(int[] arr1, int start1, int[] arr2, int start2, int[] result, int startR, int length) {
		// p1, p2 and p3 start at their own offsets and advance together; after the post-increments
		// the current elements sit at p1 - 1 and p2 - 1, which is why the chosen value is read
		// back from there. On a tie arr1's element is taken. result may overlap an input range
		// that starts at the same offset, since each index is read before it is written.
		for (int i = 0, p1 = start1, p2 = start2, p3 = startR; i < length; i++)
			result[p3++] = (arr1[p1++] < arr2[p2++]) ? arr2[p2 - 1] : arr1[p1 - 1];
	}

	public static void elementwiseMaxDouble(double[] arr1, int start1, double[] arr2, int start2, double[] result,
			int startR, int length) {
		// With NaN on either side the < test is false, so arr1's element is taken: a NaN in arr1
		// is kept and a NaN in arr2 is dropped.
		for (int i = 0, p1 = start1, p2 = start2, p3 = startR; i < length; i++)
			result[p3++] = (arr1[p1++] < arr2[p2++]) ? arr2[p2 - 1] : arr1[p1 - 1];
	}

	public static void elementwiseMaxFloat(float[] arr1, int start1, float[] arr2, int start2, float[] result,
			int startR, int length) {
		// Same NaN rule as elementwiseMaxDouble: the result takes arr1's element whenever the
		// comparison cannot decide.
		for (int i = 0, p1 = start1, p2 = start2, p3 = startR; i < length; i++)
			result[p3++] = (arr1[p1++] < arr2[p2++]) ? arr2[p2 - 1] : arr1[p1 - 1];
	}

	public static void elementwiseMaxUnsignedByte(byte[] arr1, int start1, byte[] arr2, int start2, byte[] result,
			int startR, int length) {
		// The bytes are masked to 0..255 only for the comparison; the stored value is the original
		// byte, so (byte) 200 wins over 100 and is written back as the same bit pattern.
		for (int i = 0, p1 = start1, p2 = start2, p3 = startR; i < length; i++)
			result[p3++] = ((arr1[p1++] & 0xFF) < (arr2[p2++] & 0xFF)) ? arr2[p2 - 1] : arr1[p1 - 1];
	}

	public static void elementwiseMaxUnsignedShort(short[] arr1, int start1, short[] arr2, int start2, short[] result,
			int startR, int length) {
		// Same as the byte version with a 0xFFFF mask: 0x8000 (32768) wins over 0x7FFF.
		for (int i = 0, p1 = start1, p2 = start2, p3 = startR; i < length; i++)
			result[p3++] = ((arr1[p1++] & 0xFFFF) < (arr2[p2++] & 0xFFFF)) ? arr2[p2 - 1] : arr1[p1 - 1];
	}

	/**
	 * Finds the minimum array element, element-by-element.
	 */
	public static void elementwiseMinInt(int[] arr1, int start1, int[] arr2, int start2, int[] result, int startR,
			int length) {
		// Ties take arr2's element here, the reverse of the max helpers.
		for (int i = 0, p1 = start1, p2 = start2, p3 = startR; i < length; i++)
			result[p3++] = (arr1[p1++] < arr2[p2++]) ? arr1[p1 - 1] : arr2[p2 - 1];
	}

	public static void elementwiseMinDouble(double[] arr1, int start1, double[] arr2, int start2, double[] result,
			int startR, int length) {
		// A NaN on either side makes < false, so arr2's element is taken: a NaN in arr2 is kept
		// and a NaN in arr1 is dropped.
		for (int i = 0, p1 = start1, p2 = start2, p3 = startR; i < length; i++)
			result[p3++] = (arr1[p1++] < arr2[p2++]) ? arr1[p1 - 1] : arr2[p2 - 1];
	}

	public static void elementwiseMinFloat(float[] arr1, int start1, float[] arr2, int start2, float[] result,
			int startR, int length) {
		// Same NaN rule as elementwiseMinDouble.
		for (int i = 0, p1 = start1, p2 = start2, p3 = startR; i < length; i++)
			result[p3++] = (arr1[p1++] < arr2[p2++]) ? arr1[p1 - 1] : arr2[p2 - 1];
	}

	public static void elementwiseMinUnsignedByte(byte[] arr1, int start1, byte[] arr2, int start2, byte[] result,
			int startR, int length) {
		// Unsigned comparison, original byte stored: (byte) 200 loses to 100.
		for (int i = 0, p1 = start1, p2 = start2, p3 = startR; i < length; i++)
			result[p3++] = ((arr1[p1++] & 0xFF) < (arr2[p2++] & 0xFF)) ? arr1[p1 - 1] : arr2[p2 - 1];
	}

	public static void elementwiseMinUnsignedShort(short[] arr1, int start1, short[] arr2, int start2, short[] result,
			int startR, int length) {
		// Unsigned 16-bit comparison, original short stored: 0x7FFF is the minimum of 0x7FFF and
		// 0x8000.
		for (int i = 0, p1 = start1, p2 = start2, p3 = startR; i < length; i++)
			result[p3++] = ((arr1[p1++] & 0xFFFF) < (arr2[p2++] & 0xFFFF)) ? arr1[p1 - 1] : arr2[p2 - 1];
	}

	/**
	 * Full constructor.
	 * 
	 * @param x
	 * @param y
	 * @param seedIndex
	 * @param angle
	 * @param offset
	 * @param energy
	 * @param rank
	 * @param image
	 */
	public ArrayCompare(int x, int y, int seedIndex, int angle, int offset, double energy,
			int rank, BufferedImage image) {
		this.x = x;
		this.y = y;
		this.seedIndex = seedIndex;
		this.angle = angle;
		this.offset = offset;
		this.energy = energy;
		this.image = image;
		this.rank = rank;
	}

	/**
	 * Empty constructor.
	 */
	public ArrayCompare() {
	}

	public static void clearIntMatrix(int[][] arr, int value) {
		for (int i = 0; i < arr.length; i++) {
			Arrays.fill(arr[i], 0);
		}
	}

	public static void clearDoubleMatrix(double[][] arr, double value) {
		for (int i = 0; i < arr.length; i++) {
			Arrays.fill(arr[i], 0D);
		}
	}

	/**
	 * Fills row by row with Arrays.fill, so jagged rows of any length are filled entirely; a null
	 * row throws NullPointerException.
	 */
	public static void fillBooleanMatrix(boolean[][] arr, boolean value) {
		for (int i = 0; i < arr.length; i++) {
			Arrays.fill(arr[i], value);
		}
	}

	/**
	 * Each plane is handed to fillBooleanMatrix, so the same null-row rule applies at every depth.
	 */
	public static void fillBooleanVolume(boolean[][][] arr, boolean value) {
		for (int i = 0; i < arr.length; i++)
			fillBooleanMatrix(arr[i], value);
	}

	/**
	 * Applies the lookup to the array.
	 * 
	 * @param arr
	 * @param lut
	 * @param result
	 */
	public static void applyLookupTableToBytes(byte[] arr, int[] lut, byte[] result) {
		// The index is the unsigned byte, so lut needs at least 256 entries; the looked-up int is
		// cut to its low 8 bits, so lut[x] = 256 stores 0.
		if (arr.length != result.length)
			throw new IllegalArgumentException("array.length != result.length.");
		for (int i = 0; i < arr.length; i++)
			result[i] = (byte) lut[arr[i] & 0xFF];
	}

	/**
	 * Applies a look up table and stores the result into the given short
	 * array.
	 * 
	 * @param arr
	 * @param lut
	 * @param result
	 */
	public static void applyLookupTableToShorts(short[] arr, int[] lut, short[] result) {
		// The index is the unsigned 16-bit value, so a complete lut needs 65536 entries; results
		// are cut to 16 bits as in copyToShortArray.
		if (arr.length != result.length)
			throw new IllegalArgumentException("array.length != result.length.");
		for (int i = 0; i < arr.length; i++)
			result[i] = (short) lut[arr[i] & 0xFFFF];
	}

	/**
	 * Applies a look up table and stores the result into the given int
	 * array.
	 * 
	 * @param arr
	 * @param lut
	 * @param result
	 */
	public static void applyLookupTableToInts(int[] arr, int[] lut, int[] result) {
		// arr values are used directly as indices, so each must lie in 0 .. lut.length - 1; a
		// negative value throws ArrayIndexOutOfBoundsException.
		if (arr.length != result.length)
			throw new IllegalArgumentException("array.length != result.length.");
		for (int i = 0; i < arr.length; i++)
			result[i] = lut[arr[i]];
	}

	/**
	 * Test if two double array (<code>array1</code> and <code>array2</code>)
	 * have the same matrix dimension.
	 * 
	 * @param array1
	 *            The first array to test.
	 * @param array2
	 *            The second array to test.
	 * @return Returns <code>false</code> if the two arrays have different
	 *         dimension; otherwise <code>true</code>.
	 */
	public static boolean sameDimensions(double[][] array1, double[][] array2) {
		// Compares the outer lengths and the lengths of row 0 only, so later rows of different
		// lengths still count as the same dimensions; with zero rows, array1[0] throws
		// ArrayIndexOutOfBoundsException.
		return (array1.length != array2.length || array1[0].length != array2[0].length) ? false : true;
	}

	/**
	 * Tests if the array contains a zero element.
	 * 
	 * @param arr
	 * @param value
	 * @return
	 */
	public static boolean containsZero(int[] arr, int value) {
		// Stops at the first zero; an empty array gives false.
		for (int item : arr) {
			if (item == 0)
				return true;
		}
		return false;
	}

	/**
	 * Copies one slice of a DataVolume object into a BufferedImage. A multi-channel
	 * DataVolume is written into a 3-byte BGR image, one channel per color component.
	 * @param dv
	 * @param chId index of the slice to copy
	 * @param bi
	 */
	public static void writeSliceToImage(DataVolume dv, int chId, BufferedImage bi) {
		// dv.frames is used as the channel count: with one channel, a whole slice is copied
		// straight into the image's buffer; with several, each channel is interleaved into one
		// byte of the colour pixel below.
		if (dv.frames == 1) {
			if (dv.width != bi.getWidth() || dv.height != bi.getHeight())
				throw new IllegalArgumentException("DV and image dimensions do not match.");
			
			// dv.type codes the sample type (8 byte, 16 short, 32 int), and each case requires the
			// matching BufferedImage buffer before copying.
			switch (dv.type) {
				case 8:
					if ( bi.getType() != BufferedImage.TYPE_BYTE_GRAY )
						throw new IllegalArgumentException("DV and image type do not match.");
					
					// Slice chId starts at chId * sliceSize in channel 0's array, so slices are
					// stored one after another; exactly sliceSize samples are copied to the start
					// of the image buffer.
					System.arraycopy(dv.getBytes(0), chId * dv.sliceSize, 
							((DataBufferByte)bi.getRaster().getDataBuffer()).getData(), 0, dv.sliceSize);
					break;
				case 32:
					// Throws only when the image is neither TYPE_CUSTOM nor int-backed; if either
					// holds the check passes and the DataBufferInt cast below decides.
					if ( bi.getType() != BufferedImage.TYPE_CUSTOM 
							&& bi.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT )
						throw new IllegalArgumentException("DV and image type do not match.");
					
					System.arraycopy(dv.getInts(0), chId * dv.sliceSize, 
							((DataBufferInt)bi.getRaster().getDataBuffer()).getData(), 0, dv.sliceSize);
					break;
				case 16:
					if ( bi.getType() != BufferedImage.TYPE_USHORT_GRAY )
						throw new IllegalArgumentException("DV and image type do not match.");
					
					System.arraycopy(dv.getShorts(0), chId * dv.sliceSize, 
							((DataBufferUShort)bi.getRaster().getDataBuffer()).getData(), 0, dv.sliceSize);
					break;
				default:
					throw new IllegalArgumentException("DV type not supported.");
			}
		}
		else {
			// each DV channel is written to one color component

			if (dv.width != bi.getWidth() || dv.height != bi.getHeight())
				throw new IllegalArgumentException("DV and image dimensions do not match.");
			
			// rows is the offset of slice chId inside each channel's array.
			final int width = dv.width, height = dv.height;
			final int rows = chId * dv.sliceSize;
			
			switch (dv.type) {
				case 8:
					if ( bi.getType() != BufferedImage.TYPE_3BYTE_BGR )
						throw new IllegalArgumentException("DV and image type do not match.");
					
					byte[] arr = ((DataBufferByte)bi.getRaster().getDataBuffer()).getData();
					// Channel src goes to byte src of each 3-byte pixel: u steps by 3 per pixel
					// while y steps by one sample. Channel 0 fills bytes 0, 3, 6, ..., which
					// TYPE_3BYTE_BGR reads as blue, channel 2 lands on red.
					for (int src = 0; src < dv.frames; src++) {
						byte[] byteData = dv.getBytes(src);
						int u = src, y = rows;
						for (int y2 = 0; y2 < height; y2++) {
							for (int x2 = 0; x2 < width; x2++, u += 3, y++) {
								arr[u] = byteData[y];
							}
						}
					}
					break;
				default:
					throw new IllegalArgumentException("DV type not supported (yet).");
			}
		}
	}

	/**
	 * Slices passed as a DataVolume are saved as frames into a new stack directory. 
	 * @param dv the stack of slices.
	 * @param filePath the path to the directory in which the frames will be saved.
	 * @param fileName the image filename. Incremental ids will be appended.
	 * @param type not used; the frames are always written as PNG.
	 */
	public static void exportStack(DataVolume dv, String filePath, String fileName, int type) {
		String _type = "";
		// _type only feeds the progress message, but an unsupported type already throws here,
		// before any directory is created.
		switch (dv.type) {
			case 8:
				_type = "BYTE_GRAY";
				break;
			case 16:
				_type = "SHORT_GRAY";
				break;
			case 32:
				_type = "INT_GRAY";
				break;
			case -32:
				_type = "FLOAT_GRAY";
				break;
			case 64:
				_type = "DOUBLE_GRAY";
				break;
			default:
				throw new IllegalArgumentException("Default: unknow DV type.");
		}

		System.out.println("Writing DV as a stack '" + filePath + "/'... (" + dv.width + "x" + dv.height + " <=> " + dv.sliceSize
				+ " pixels on " + dv.frames + " channel" + ((1 < dv.frames) ? "s" : "") + " x " + dv.depth + " image" + ((1 < dv.depth) ? "s" : "")
				+ ", Type " + _type + "...");
		System.out.flush();

		{ // Verification of the path
			// The directory chain is created when missing; an existing path, even one that is a
			// plain file, is accepted here.
			File path = new File(filePath);
			if (!path.exists()) {
				if (!path.mkdirs()) {
					throw new IllegalStateException("Impossible to create result directory '" + path.getAbsolutePath() + "'.");
				}
			}
		}
		// From here filePath is the prefix shared by all frame files: directory plus base name, to
		// which "_", the counter id and the extension are appended.
		filePath += "/" + fileName;
		
		// the frames are always written as PNG
		final int format = 6;
		String fileType = "";
		// Maps the format code to a file extension; with format fixed at 6 this yields "png", and
		// writeImage maps the same code 6 to its PNG writer.
		switch (format) {
			case 0:  fileType = "bmp"; break;
			case 1:  fileType = "eps"; break;
			case 2: fileType = "gif"; break;
			case 4: fileType = "jp2"; break;
			case 3: fileType = "jpg"; break;
			case 5: fileType = "pgm"; break;
			case 6: fileType = "png"; break;
			case 7: fileType = "pnm"; break;
			case 9: fileType = "ppm"; break;
			case 10: fileType = "ser"; break;
			case 8: fileType = "tif"; break;
			case 13: fileType = "iff"; break;
			default: throw new IllegalArgumentException("Default: undefined type.");
		}
		
		// The counter is built from 0 and dv.depth, and s.next() gives the id of each frame in
		// turn.
		final PaddedCounter s = new PaddedCounter(0, dv.depth);
		
		// Writes different data types stored in the DataVolume into an image stack
		switch (dv.type) {
			case 8: {
				// A 3-byte BGR image holds at most 3 channels; a single channel uses a byte gray
				// image instead.
				if (3 < dv.frames)
					throw new IllegalArgumentException("No more than 3 channels supported.");

				// One image is reused for every slice: writeSliceToImage overwrites it and
				// writeImage stores it before the next slice replaces the pixels.
				BufferedImage toSave = new BufferedImage(dv.width, dv.height,
						((dv.frames == 1) ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR));
				for (int i = 0; i < dv.depth; i++) {
					System.out.print(" - ");
					writeSliceToImage(dv, i, toSave);
					writeImage(toSave, filePath + "_" + s.next() + "." + fileType, format);
				}
			} break;
			case -32: {
				if (1 < dv.frames)
					throw new IllegalArgumentException("No more than one channel supported (so far).");
				
				// Float slices go through a float image from createBufferedImage (pooled, since
				// coded is false); slice i is copied from offset i * sliceSize of channel 0.
				BufferedImage toSave = createBufferedImage(dv.width, dv.height, 1, false);
				int pos = 0;
				float[] fArr = ((DataBufferFloat)toSave.getRaster().getDataBuffer()).getData();
				float[] floatData = dv.getFloats(0);
				for (int i = 0; i < dv.depth; i++) {
					System.out.print(" - ");
					// pos advances by sliceSize after each write, so frame i holds samples i *
					// sliceSize up to (i + 1) * sliceSize - 1.
					System.arraycopy(floatData, pos, fArr, 0, dv.sliceSize);
					writeImage(toSave, filePath + "_" + s.next() + "." + fileType, format);
					pos += dv.sliceSize;
				}
			} break;
			case 16: {
				if (1 < dv.frames)
					throw new IllegalArgumentException("No more than one channel supported (so far).");
				
				BufferedImage toSave = new BufferedImage(dv.width, dv.height, BufferedImage.TYPE_USHORT_GRAY);
				int pos = 0;
				short[] sArr = ((DataBufferUShort)toSave.getRaster().getDataBuffer()).getData();
				short[] shortData = dv.getShorts(0);
				for (int i = 0; i < dv.depth; i++) {
					System.out.print(" - ");
					// Same one-slice-at-a-time copy as the float case, into a reused USHORT image.
					System.arraycopy(shortData, pos, sArr, 0, dv.sliceSize);
					writeImage(toSave, filePath + "_" + s.next() + "." + fileType, format);
					pos += dv.sliceSize;
				}
			} break;
			default:
				throw new IllegalArgumentException("DV type not supported (yet).");
		}
		System.out.println("DV written successfully.");
		System.out.flush();
	}
	
	/**
	 * Slices are read from image files and loaded into a new DataVolume object.
	 * If the dimensions do not match or the files do not have the same type, then an exception will be thrown.
	 * @param filePath the path to the directory from which the frames are read.
	 * @param dir the filter to apply to read the corresponding frames.
	 * @return a new DataVolume containing the content of all the slices.
	 */
	public static DataVolume readStack(String filePath, FilenameFilter dir) {
		// Get the frames within the user-defined folder
		File path = new File(filePath);
		// listFiles returns null when the path is not a readable directory, which makes
		// Arrays.sort throw NullPointerException; an empty match makes files[0] throw
		// ArrayIndexOutOfBoundsException.
		File[] files = path.listFiles(dir);
		// File objects sort by path name, so frames are read in lexicographic order: name_10 sorts
		// before name_2 unless the ids have equal width.
		Arrays.sort(files);

		// The first file alone decides the volume's size and type; loadImagesIntoDv then reads
		// every file, this one included, and checks it against the volume.
		BufferedImage sample = readImageFile(files[0]);
		DataVolume dv;
		switch (sample.getType()) {
			case BufferedImage.TYPE_CUSTOM:
				switch (sample.getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_INT:
						// Depth is the number of files and there is a single channel; the last
						// argument is the type code matching the image samples.
						dv = new DataVolume(sample.getWidth(), sample.getHeight(), files.length, 1, 32);
						loadImagesIntoDv(files, 0, files.length, dv);
						break;
					default:
						throw new IllegalArgumentException("DataBuffer type not supported (yet).");
				}
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				dv = new DataVolume(sample.getWidth(), sample.getHeight(), files.length, 1, 8);
				loadImagesIntoDv(files, 0, files.length, dv);
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				dv = new DataVolume(sample.getWidth(), sample.getHeight(), files.length, 1, 16);
				loadImagesIntoDv(files, 0, files.length, dv);
				break;
			default:
				throw new IllegalArgumentException("Image type not supported (yet).");
			}
		
		return dv;
	}
	
	/**
	 * Reads files[start] up to files[start + length - 1] and appends their pixel arrays one after
	 * another into channel 0 of dv, so each image must match dv in width, height and sample type.
	 */
	public static void loadImagesIntoDv(File[] files, int start, int length, DataVolume dv) {
		if (files.length == 0)
			throw new IllegalArgumentException("No images found.");
		
		// length must equal dv.depth, so one file fills exactly one slice.
		if (length != dv.depth)
			throw new IllegalArgumentException(
					"The number of images to read and the DV depth do not match (" + length + " vs " + dv.depth + ")");
		
		BufferedImage imageToAnalyse;
		// pos is the write offset into channel 0 and grows by each image's sample count, e.g.
		// 10000 per 100 x 100 gray image.
		for (int i = 0, pos = 0; i < length; i++) {
			imageToAnalyse = readImageFile(files[start + i]);

			if (imageToAnalyse.getWidth() != dv.width || imageToAnalyse.getHeight() != dv.height)
				throw new IllegalArgumentException(
						"Images have different dimensions or do not match with the DV dimensions.");
			
			switch (imageToAnalyse.getType()) {
				case BufferedImage.TYPE_CUSTOM:
					switch (imageToAnalyse.getRaster().getDataBuffer().getDataType()) {
						case DataBuffer.TYPE_INT:
							if (dv.type != 32)
								throw new IllegalArgumentException(
										"Images have different types or do not match with the DV type.");
							
							int[] intData = ((DataBufferInt) imageToAnalyse.getRaster().getDataBuffer()).getData();
							System.arraycopy(intData, 0, dv.getInts(0), pos, intData.length);
							pos += intData.length;
							break;
						default:
							throw new IllegalArgumentException("DataBuffer type not supported (yet).");
					}
					break;
				case BufferedImage.TYPE_BYTE_GRAY:
					if (dv.type != 8)
						throw new IllegalArgumentException(
								"Images have different types or do not match with the DV type.");
					
					byte[] byteData = ((DataBufferByte) imageToAnalyse.getRaster().getDataBuffer()).getData();
					System.arraycopy(byteData, 0, dv.getBytes(0), pos, byteData.length);
					pos += byteData.length;
					break;
				case BufferedImage.TYPE_USHORT_GRAY:
					if (dv.type != 16)
						throw new IllegalArgumentException(
								"Images have different types or do not match with the DV type.");
					short[] shortData = ((DataBufferUShort) imageToAnalyse.getRaster().getDataBuffer()).getData();
					System.arraycopy(shortData, 0, dv.getShorts(0), pos, shortData.length);
					pos += shortData.length;
					break;
				default:
					throw new IllegalArgumentException("Image type not supported (yet).");
			}
		}
	}

	/**
	 * Creates a new, empty DataVolume with the same dimensions, channel count and type as the given one.
	 * @param dvSrc
	 * @return a new DataVolume.
	 */
	public static DataVolume copyDv(DataVolume dvSrc) {
		return new DataVolume(dvSrc.width, dvSrc.height, dvSrc.depth, dvSrc.frames, dvSrc.type);
	}

// Bilder kopieren
	
	/**
	 * Kopiert source in target.
	 * 
	 * @param source
	 * @param target
	 * @param x
	 * @param y
	 * @param z
	 */
  public static void copyInto(DataVolume source, DataVolume target, int x, int y, int z)
  { 
    // Schnelles Kopieren der Bilder
    if (target.width < source.width || target.height < source.height || target.depth < source.depth)
      throw new IllegalArgumentException("Target has a smaller dimension than source.");
    // Type and channel count must match because per-channel arrays are copied raw. Size only needs
    // target >= source per dimension, and the offset must keep the block inside target: with x +
    // source.width beyond target.width, rows spill into the next target row, and past the end
    // System.arraycopy throws.
    if (target.frames != source.frames || target.type != source.type)
      throw new IllegalArgumentException("Source and Target have different number of channel or type.");
       
    byte[] bb, bb_target; short[] ss, ss_target;
    int[] is, is_target; float[] fs, fs_target;
    double[] ds, ds_target;
    
    // Typkennungen: -32 float, 8 byte, 16 short, 32 int, 64 double
    switch (source.type)
    {
      case -32:    
    		// Each source row of source.width samples is copied in one arraycopy. source_i runs
    		// contiguously through the source, while target_i restarts per slice at the position
    		// target.index gives for (x, y, z + zz) and then jumps a full target row per source
    		// row. Example: target width 100, source width 10, x = 5: the rows of one slice land
    		// at that start, +100, +200. The other type cases repeat this pattern.
    		for (int channel = 0, source_i, target_i; channel < source.frames; channel++)
        {
    		  fs = source.getFloats(channel);
	        fs_target = target.getFloats(channel);
	        source_i = 0;
	        for (int zz = 0, yy; zz < source.depth; zz++)
	        {
	          target_i = target.index(x, y, z + zz);
	          for (yy = 0; yy < source.height; yy++)
	          {
	            System.arraycopy(fs, source_i, fs_target, target_i, source.width);
	            source_i += source.width;
	            target_i += target.width;
	          }      
	        }
        }
        break;
      case 8:     
        for (int channel = 0, source_i, target_i; channel < source.frames; channel++)
        {
          bb = source.getBytes(channel);
          bb_target = target.getBytes(channel);
          source_i = 0;
          for (int zz = 0, yy; zz < source.depth; zz++)
          {
            target_i = target.index(x, y, z + zz);
            for (yy = 0; yy < source.height; yy++)
            {
              System.arraycopy(bb, source_i, bb_target, target_i, source.width);
              source_i += source.width;
              target_i += target.width;
            }      
          }
        }          
        break;
      case 16:    
        for (int channel = 0, source_i, target_i; channel < source.frames; channel++)
        {
        	ss = source.getShorts(channel);
        	ss_target = target.getShorts(channel);
        	source_i = 0;
        	for (int zz = 0, yy; zz < source.depth; zz++)
          {
            target_i = target.index(x, y, z + zz);
            for (yy = 0; yy < source.height; yy++)
            {
            	System.arraycopy(ss, source_i, ss_target, target_i, source.width);
              source_i += source.width;
              target_i += target.width;
            }      
          }
        }
        break;
      case 32:      
        for (int channel = 0, source_i, target_i; channel < source.frames; channel++)
        {
        	is = source.getInts(channel);
        	is_target = target.getInts(channel);
        	source_i = 0;
          for (int zz = 0, yy; zz < source.depth; zz++)
          {
            target_i = target.index(x, y, z + zz);
            for (yy = 0; yy < source.height; yy++)
            {
            	System.arraycopy(is, source_i, is_target, target_i, source.width);
              source_i += source.width;
              target_i += target.width;
            }      
          }
        }
        break;
      case 64:
        for (int channel = 0, source_i, target_i; channel < source.frames; channel++)
        {
          ds = source.getDoubles(channel);
          ds_target = target.getDoubles(channel);
          source_i = 0;
          for (int zz = 0, yy; zz < source.depth; zz++)
          {
           	target_i = target.index(x, y, z + zz);
            for (yy = 0; yy < source.height; yy++)
            {
            	System.arraycopy(ds, source_i, ds_target, target_i, source.width);
              source_i += source.width;
              target_i += target.width;
            }      
          }
        }
        break;
      default:
        throw new IllegalArgumentException("DV type not supported (yet).");      
    }      
  }

  /**
   * Returns a new volume of width x height x depth holding, per channel, the block of source that
   * starts at (x, y, z). The block must lie inside source: one past the right edge reads into the
   * next source row, one past the end throws from System.arraycopy.
   */
  public static DataVolume crop(DataVolume source, int x, int y, int z, int width, int height, int depth)
	{ 
		DataVolume res = new DataVolume(width, height, depth, source.frames, source.type);
			
		if (source.frames != res.frames || source.type != res.type)
			throw new IllegalArgumentException("src.Channel != res.Channel || src.Type != res.Type");
			 
		byte[] bb, bb_target; short[] ss, ss_target;
		int[] is, is_target; float[] fs, fs_target;
		double[] ds, ds_target;
		
		// yMax and zMax are exclusive ends of the block in source coordinates.
		int yMax = y + res.height, zMax = z + res.depth;
		
		switch (source.type)
    {
			case -32:    
				for (int channel = 0, source_i, target_i; channel < source.frames; channel++)
	      {
					fs = source.getFloats(channel);
					fs_target = res.getFloats(channel);
					// target_i is set once per channel and only grows, because res rows and slices
					// are packed without gaps.
					target_i = 0;
					for (int zz = z, yy; zz < zMax; zz++)
					{
						// Start of row y of slice zz at column x: zz * sliceSize + y * width + x.
						// With width 100, sliceSize 10000 and (x, y, z) = (5, 2, 1) this is 10205.
						yy = y; source_i = zz * source.sliceSize + yy * source.width + x;
						while (yy < yMax)
						{
							System.arraycopy(fs, source_i, fs_target, target_i, res.width);
							yy++;
							source_i += source.width;
							target_i += res.width;
						}      
					}
	    	}
		  	break;
			case 8:     
				for (int channel = 0, source_i, target_i; channel < source.frames; channel++)
				{
					bb = source.getBytes(channel);
					bb_target = res.getBytes(channel);
					target_i = 0;
					for (int zz = z, yy; zz < zMax; zz++)
					{
						yy = y; source_i = zz * source.sliceSize + yy * source.width + x;
						while (yy < yMax)
						{
							System.arraycopy(bb, source_i, bb_target, target_i, res.width);
							yy++;
							source_i += source.width;
							target_i += res.width;
						}      
					}
				}          
				break;
			case 16:    
				for (int channel = 0, source_i, target_i; channel < source.frames; channel++)
				{
					ss = source.getShorts(channel);
					ss_target = res.getShorts(channel);
					target_i = 0;
					for (int zz = z, yy; zz < zMax; zz++)
					{
						yy = y; source_i = zz * source.sliceSize + yy * source.width + x;
						while (yy < yMax)
						{
							System.arraycopy(ss, source_i, ss_target, target_i, res.width);
							source_i += source.width;
							target_i += res.width;
							yy++;
						}      
					}
				}
				break;
			case 32:      
				for (int channel = 0, source_i, target_i; channel < source.frames; channel++)
				{
					is = source.getInts(channel);
					is_target = res.getInts(channel);
					target_i = 0;
					for (int zz = z, yy; zz < zMax; zz++)
					{
						yy = y; source_i = zz * source.sliceSize + yy * source.width + x;
						while (yy < yMax)
						{
							System.arraycopy(is, source_i, is_target, target_i, res.width);
							source_i += source.width;
							target_i += res.width;
							yy++;
						}      
					}
				}
				break;
			case 64:
				for (int channel = 0, source_i, target_i; channel < source.frames; channel++)
				{
					ds = source.getDoubles(channel);
					ds_target = res.getDoubles(channel);
					target_i = 0;
					for (int zz = z, yy; zz < zMax; zz++)
					{
						yy = y; source_i = zz * source.sliceSize + yy * source.width + x;
						while (yy < yMax)
						{
							System.arraycopy(ds, source_i, ds_target, target_i, res.width);
							source_i += source.width;
							target_i += res.width;
							yy++;
						}      
					}
				}
				break;
			default:
				throw new IllegalArgumentException("DV type unknown.");      
    }      
		return res;
	}

  /**
   * Writes value into each channel's array through getBytes, so it applies to volumes of type 8.
   */
  public static void fill(DataVolume img, byte value)
  {
    for (int i = 0; i < img.frames; i++)
      Arrays.fill(img.getBytes(i), value);
  }

  public static void randomize(DataVolume img)
  {
    byte[] bb; short[] ss;
    int[] is; float[] fs;
    double[] ds;
    switch(img.type)
    {
      case -32:    
        for (int channel = 0; channel < img.frames; channel++)
        {
          fs = img.getFloats(channel);
          // Math.random() lies in [0, 1), so float samples fall in [0, 1).
          for (int i = 0; i < fs.length; i++)
          	fs[i] = (float)Math.random();
        }
        break;
      case 8:     
        for (int channel = 0; channel < img.frames; channel++)
        {
          bb = img.getBytes(channel);
          // 256 * Math.random() lies in [0, 256), so truncation gives 0..255 and the byte cast
          // keeps that bit pattern.
          for (int i = 0; i < bb.length; i++)
          	bb[i] = (byte)(256 * Math.random());
        }          
        break;
      case 16:    
        for (int channel = 0; channel < img.frames; channel++)
        {
        	ss = img.getShorts(channel);
          // 65536 * Math.random() truncates to 0..65535; the short cast keeps the unsigned bit
          // pattern a USHORT reader expects.
          for (int i = 0; i < ss.length; i++)
          	ss[i] = (short)(65536 * Math.random());
        }
        break;
      case 32:      
        for (int channel = 0; channel < img.frames; channel++)
        {
        	is = img.getInts(channel);
          // A coin flip picks the sign: Integer.MIN_VALUE * Math.random() lies in (MIN_VALUE, 0]
          // and Integer.MAX_VALUE * Math.random() in [0, MAX_VALUE), each truncated toward zero by
          // the cast.
          for (int i = 0; i < is.length; i++)
          	is[i] = (int)(Math.random() < .5 ? Integer.MIN_VALUE * Math.random() : Integer.MAX_VALUE * Math.random());
        }
        break;
      case 64:
        for (int channel = 0; channel < img.frames; channel++)
        {
          ds = img.getDoubles(channel);
        	for (int i = 0; i < ds.length; i++)
        		ds[i] = Math.random();
        }
        break;
      default:
        throw new IllegalArgumentException("DV type not supported (yet).");      
    }      
  }

  /**
   * Compares type, all three dimensions and the channel count; the samples themselves are not
   * examined.
   */
  public static boolean hasSameShape(DataVolume source, DataVolume target)
  {
  	if (source.type == target.type && source.width == target.width && source.height == target.height && source.depth == target.depth && source.frames == target.frames)
    	return true;
  	else
    	return false;
  }

  /**
   * Scans channel by channel and returns at the first nonzero sample. In the float and double
   * cases -0.0 compares equal to 0 and counts as zero, while NaN compares unequal and counts as
   * nonzero.
   */
  public static boolean isZero(DataVolume img)
  {
    switch(img.type)
    {
      case -32:    
        for (int channel = 0; channel < img.frames; channel++)
        {
          float[] fs = img.getFloats(channel);
          for (int i = 0; i < fs.length; i++)
          	if (fs[i] != 0.)
          		return false;
        }
        break;
      case 8:     
        for (int channel = 0; channel < img.frames; channel++)
        {
        	byte[] bb = img.getBytes(channel);
          for (int i = 0; i < bb.length; i++)
          	if (bb[i] != 0)
          		return false;
        }          
        break;
      case 16:    
        for (int channel = 0; channel < img.frames; channel++)
        {
        	short[] ss = img.getShorts(channel);
          for (int i = 0; i < ss.length; i++)
          	if (ss[i] != 0)
          		return false;
        }
        break;
      case 32:      
        for (int channel = 0; channel < img.frames; channel++)
        {
        	int[] is = img.getInts(channel);
          for (int i = 0; i < is.length; i++)
          	if (is[i] != 0)
          		return false;
        }
        break;
      case 64:
        for (int channel = 0; channel < img.frames; channel++)
        {
          double[] ds = img.getDoubles(channel);
        	for (int i = 0; i < ds.length; i++)
        		if (ds[i] != 0.)
        			return false;
        }
        break;
      default:
        throw new IllegalArgumentException("DV type not supported (yet).");      
    }
    return true;
  }

  /**
   * Bestimmt jeden Wert von target durch Interpolation von source
   * mit der vorgegebenen Methode.
   * 
   * @param source
   * @param method
   * @param target
   */
  public static void resample(DataVolume source, int method, DataVolume target)
  {
  	// dX, dY, dZ are source-to-target size ratios; target position xx maps to source position xx *
  	// dX. Example: source width 100, target width 50 gives dX = 2.0, so target column 10 samples
  	// source column 20.0. The mapping starts at 0 rather than at pixel centres, so the last target
  	// column samples (target.width - 1) * dX.
  	double dX = (double)source.width / (double)target.width, dY = (double)source.height / (double)target.height, dZ = (double)source.depth / (double)target.depth;
  	
  	byte[] bb, bb_target; short[] ss, ss_target;
    int[] is, is_target; float[] fs, fs_target;
    double[] ds, ds_target;
    
    // There is no default case, so a volume of any type other than the five listed leaves target
    // unchanged without an exception.
    switch (source.type)
    {
      case -32:    
        for (int channel = 0, t; channel < source.frames; channel++)
        {
        	fs = source.getFloats(channel);
        	fs_target = target.getFloats(channel);
        	t = 0;
        	// t runs through the target array in slice, row, column order, matching the nesting of
        	// the loops; method is passed to Interpolator unchanged.
        	for (int zz = 0, yy, xx; zz < target.depth; zz++)
        		for (yy = 0; yy < target.height; yy++)
        			for (xx = 0; xx < target.width; xx++)
        				fs_target[t++] = Interpolator.interpolateFloats(xx * dX, yy * dY, zz * dZ, method, fs, source.width, source.height, source.depth, source.sliceSize);
        }
        break;
      case 8:     
        for (int channel = 0, t; channel < source.frames; channel++)
        {
          bb = source.getBytes(channel);
          bb_target = target.getBytes(channel);
          t = 0;
        	for (int zz = 0, yy, xx; zz < target.depth; zz++)
        		for (yy = 0; yy < target.height; yy++)
        			for (xx = 0; xx < target.width; xx++)
        				bb_target[t++] = Interpolator.interpolateBytes(xx * dX, yy * dY, zz * dZ, method, bb, source.width, source.height, source.depth, source.sliceSize);
        }          
        break;
      case 16:    
        for (int channel = 0, t; channel < source.frames; channel++)
        {
        	ss = source.getShorts(channel);
        	ss_target = target.getShorts(channel);
        	t = 0;
        	for (int zz = 0, yy, xx; zz < target.depth; zz++)
        		for (yy = 0; yy < target.height; yy++)
        			for (xx = 0; xx < target.width; xx++)
        				ss_target[t++] = Interpolator.interpolateShorts(xx * dX, yy * dY, zz * dZ, method, ss, source.width, source.height, source.depth, source.sliceSize);
        }
        break;
      case 32:      
        for (int channel = 0, t; channel < source.frames; channel++)
        {
        	is = source.getInts(channel);
        	is_target = target.getInts(channel);
        	t = 0;
        	for (int zz = 0, yy, xx; zz < target.depth; zz++)
        		for (yy = 0; yy < target.height; yy++)
        			for (xx = 0; xx < target.width; xx++)
        				is_target[t++] = Interpolator.interpolateInts(xx * dX, yy * dY, zz * dZ, method, is, source.width, source.height, source.depth, source.sliceSize);
        }
        break;
      case 64:
        for (int channel = 0, t; channel < source.frames; channel++)
        {
          ds = source.getDoubles(channel);
          ds_target = target.getDoubles(channel);
          t = 0;
        	for (int zz = 0, yy, xx; zz < target.depth; zz++)
        		for (yy = 0; yy < target.height; yy++)
        			for (xx = 0; xx < target.width; xx++)
        				ds_target[t++] = Interpolator.interpolateDoubles(xx * dX, yy * dY, zz * dZ, method, ds, source.width, source.height, source.depth, source.sliceSize);
        }
        break;
    }
  }
  
  /**
   * Kopiert source in target.<br>
   * Voraussetzung: target.width >= source.width, target.height >= source.height und target.depth >= source.depth.<br>
   * Nach dem Kopieren liegt mitten in target das Bild source.
   * 
   * @param source
   * @param target
   */
  public static void copyCentered(DataVolume source, DataVolume target)
  { 
    if (target.width < source.width)
      throw new IllegalArgumentException("result.SizeX < source.SizeX");
    if (target.height < source.height)
      throw new IllegalArgumentException("result.SizeY < source.SizeY");
    if (target.depth < source.depth)
    	throw new IllegalArgumentException("result.SizeZ < source.SizeZ");
    // Offsets are half the size difference rounded down: target width 11 and source width 6 give x
    // = 2, leaving 2 columns on the left and 3 on the right.
    copyInto(source, target, ((target.width - source.width) >> 1), ((target.height - source.height) >> 1), ((target.depth - source.depth) >> 1));
  }

// Files etc.

	
  /**
   * Zeigt einen FileChooser fuer ein Verzeichnis, ausgehend von startPath.
   * 
   * @param startPath - Startpfad des FileChooser. Kann null sein.
   * @param checkOnlyDirectories - wird nicht ausgewertet.
   * @return Das gewuenschte Verzeichnis oder null, wenn der Dialog nicht bestaetigt wird.
   */
  public static File chooseFile(String startPath, boolean checkOnlyDirectories)
  {
  	JFileChooser chooser;
  	
  	if (startPath != null)
  		chooser = new JFileChooser(startPath);
  	else
  		chooser = new JFileChooser();
  		
    // Select a folder
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    // Don't allow multi-selections
    chooser.setMultiSelectionEnabled(false);
    
    // Show the dialog
    if (chooser.showOpenDialog(new JFrame()) != JFileChooser.APPROVE_OPTION)
    	return null;

    // Reached only when the user approved; cancelling or closing the dialog returns null above.
    // The dialog's owner is a new JFrame that is never made visible.
    return chooser.getSelectedFile();
  }
  
  /**
   * Kopiert source nach targetCopy.
   * 
   * @param source
   * @param targetCopy
   * @return
   */
  public static boolean copyFile(File source, File targetCopy)
  {
    // Asks FileChannel.transferTo for the whole size of the source in one call. A directory target
    // receives a file of the same name inside it; any other target is created or overwritten.
    // Every exception is printed and turned into false.
    try 
    {
    	// Opened before the inner try, so if creating the output fails, the finally blocks still
    	// close the input channel.
    	FileChannel inChannel = new FileInputStream(source).getChannel();
      FileChannel outChannel = null;
      try
      {
      if (targetCopy.isDirectory())
      	outChannel = new FileOutputStream(targetCopy.getAbsolutePath() + "/" + source.getName()).getChannel();
      else // targetCopy ist eine Datei
      	outChannel = new FileOutputStream(targetCopy).getChannel();

      inChannel.transferTo(0, inChannel.size(), outChannel);
      }
      finally
      {
        // The nested finally blocks close the output first and the input in every case, even when
        // closing the output throws.
        try
        {
          if (outChannel != null)
            outChannel.close();
        }
        finally
        {
          inChannel.close();
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
    return true;
  }
  
  /**
   * Schreibt den gesamten Pfad von currentDirectory in destinationDirectory, sowie alle Dateien.
   * 
   * @param currentDirectory
   * @param destinationDirectory
   */
  public static boolean copyDirectory(File currentDirectory, File destinationDirectory)
  {
    // Creates destinationDirectory when missing, copies currentDirectory into
    // destinationDirectory/<its name>, and deletes the source tree only if every copy reported
    // success, so the net effect is a move.
    if (!destinationDirectory.exists())
      destinationDirectory.mkdirs();
    
    // The directory checks run after mkdirs, so a destination that could not be created fails here
    // as not a directory.
    if (!currentDirectory.isDirectory())
      throw new IllegalArgumentException("Source file is not a directory.");
    if (!destinationDirectory.isDirectory())
      throw new IllegalArgumentException("Destination file is not a directory.");
    
    // Verzeichnis erzeugen
    File newPath = new File(destinationDirectory.getAbsolutePath() + "/" + currentDirectory.getName());
    if (!newPath.exists())
      newPath.mkdirs();
    
    // Pfad aufbauen
    boolean ok = copyTree(currentDirectory, currentDirectory.getAbsoluteFile(), newPath);
    // Original loeschen
    if (ok)
    	ok &= deleteRecursive(currentDirectory);
    return ok;
  }
  
  /**
   * Deletes a file or a directory tree depth first, children before their parent, and returns
   * false if any delete failed while still attempting the rest.
   */
  public static boolean deleteRecursive(File currentDirectory)
  {
  	boolean ok = true;
  	
  	if (currentDirectory.exists())
  	{
  		if (currentDirectory.isDirectory())
  		{
  			File[] files = currentDirectory.listFiles();
        for (int i = 0; i < files.length; i++)
        {
        	// Subfolders are removed recursively, content first, since only empty folders can be
        	// deleted.
        	if (files[i].isDirectory())
        		ok &= deleteRecursive(files[i]);
        	else
        		ok &= files[i].delete();
        }
  		}
  	}
  	// A path that does not exist also reaches this delete, which returns false for it.
  	ok &= currentDirectory.delete();
    return ok;
  }

  /**
   * Geht den Pfad currentPath in root rekursiv ab bis keine Unterverzeichnis mehr gefunden werden.
   * Es wird rekursiv currentPath unterhalb von directory angelegt und entsprechend der Struktur unter
   * currentPath und root werden die Dateien dort hinein kopiert.
   * 
   * @param root
   * @param currentDirectory
   * @param destinationDirectory
   */
  private static boolean copyTree(File root, File currentDirectory, File destinationDirectory)
  {
    if (!currentDirectory.isDirectory())
      throw new IllegalArgumentException("CurrentPath is not a directory.");
    
  	// Mirrors the tree below root into destinationDirectory: the current directory's path relative
  	// to root is the part of its absolute path after root's, appended to destinationDirectory.
  	// Example: root /a, visiting /a/b/c gives destination + "/b/c".
  	boolean success = false;
  	boolean copied = true;
  	
  	File[] files = currentDirectory.listFiles();
  	try
  	{
  		for (int i = 0; i < files.length; i++)
    	{
  			if (files[i].isDirectory())
	    	{
  				// A subdirectory is created at destination + relative path of the current
  				// directory + its name; the recursive call keeps the same destinationDirectory,
  				// since relative paths are always computed from root.
  				File newPath = new File(destinationDirectory.getAbsolutePath() + "/" + currentDirectory.getAbsolutePath().substring(root.getAbsolutePath().length()) + "/" + files[i].getName() + "/");
	  			if (!newPath.exists())
	  				newPath.mkdirs();
    			
    			// rekursiv weiter suchen
    			copied &= copyTree(root, files[i].getAbsoluteFile(), destinationDirectory);
    		}
	  		else
     		{
     			// Datei gefunden
     			// anlegen
     			if (!currentDirectory.exists())
     				currentDirectory.mkdir();
     			
     			// Datei kopieren
     			File dir = new File(destinationDirectory.getAbsolutePath() + "/" + currentDirectory.getAbsolutePath().substring(root.getAbsolutePath().length()));
     			// Files go into the destination directory matching the current one; copyFile's
     			// result is AND-ed in, so one failure makes the call return false while the
     			// remaining files are still copied.
     			copied &= copyFile(files[i].getAbsoluteFile(), dir);
     		}
    	}
  		// An exception inside the loop, including the NullPointerException from a null listFiles
  		// result, is printed and leaves success false.
  		success = copied;
  	}
  	catch (Exception e)
  	{
  		e.printStackTrace();
  	}
  	return success;
  }
  

  /**
   * Wraps a BufferedImage in an ImageJ ImagePlus titled "BufferedImageToImagePlus", choosing the
   * processor by image type: binary, byte gray and ushort gray map to their ImageJ processors, the
   * listed packed and byte colour types to ColorProcessor, and single-band TYPE_CUSTOM images by
   * their buffer type.
   */
  public static ImagePlus toImagePlus(BufferedImage src)
  {
  	ImageProcessor ip;
  	
  	int width = src.getWidth(), height = src.getHeight();
  	switch (src.getType())
  	{
  		case BufferedImage.TYPE_BYTE_BINARY:
  			ip = new BinaryProcessor(new ByteProcessor((Image)src));
  			break;
  		case BufferedImage.TYPE_CUSTOM:
        DataBuffer dataBuffer = src.getRaster().getDataBuffer();
        if (src.getRaster().getNumBands() != 1)
          throw new IllegalArgumentException("Images with more than 1 band/channel/bank not (yet) supported => Split channels.");
        switch (dataBuffer.getDataType())
        {
        	case DataBuffer.TYPE_FLOAT:
        		ip = new FloatProcessor(width, height, ((DataBufferFloat)dataBuffer).getData());
        		break;
        	case DataBuffer.TYPE_DOUBLE:
        		ip = new FloatProcessor(width, height, ((DataBufferDouble)dataBuffer).getData());
        		break;
        	case DataBuffer.TYPE_INT:
        		int[] is = ((DataBufferInt)dataBuffer).getData();
        		// Int images get the smallest processor that holds their range, judged by the
        		// minimum and maximum from ArrayStatistics.
        		int min = ArrayStatistics.min(is), max = ArrayStatistics.max(is);
        		
        		// A negative value forces float, a maximum below 256 gives bytes, below 65536
        		// shorts, and anything larger float. Example: values 0..300 give a ShortProcessor
        		// over a pooled short copy from toShortArray, not over the image's own buffer.
        		if (min < 0)
        			ip = new FloatProcessor(width, height, is);
        		else if (max < 256)
        			ip = new ByteProcessor(width, height, toByteArray(is));
        		else if (max < 65536)
        			ip = new ShortProcessor(width, height, toShortArray(is), null);
        		else
        			ip = new FloatProcessor(width, height, is);
        		break;
        	default:
        		throw new IllegalArgumentException("DataBuffer type not supported for TYPE_CUSTOM images.");
        }
        break;

      case BufferedImage.TYPE_BYTE_GRAY:
      	ip = new ByteProcessor(src);
      	break;
  		case BufferedImage.TYPE_USHORT_GRAY:
  			ip = new ShortProcessor(src);
  			break;
  		case BufferedImage.TYPE_INT_RGB:
  		case BufferedImage.TYPE_INT_ARGB:
  		case BufferedImage.TYPE_INT_ARGB_PRE:
  		case BufferedImage.TYPE_INT_BGR:
  		case BufferedImage.TYPE_3BYTE_BGR:
  		case BufferedImage.TYPE_4BYTE_ABGR:
  			ip = new ColorProcessor(src);
  			break;
  		default:
  			throw new IllegalArgumentException("BufferedImage type not supported: " + src.getType() + " <=> " + imageTypeName(src.getType()));
  	}
  	return new ImagePlus("BufferedImageToImagePlus", ip);
  }

  /**
   * Converts an ImageJ processor back to a BufferedImage. BinaryProcessor is tested before
   * ByteProcessor because it is a subclass of it, so the more specific branch must come first.
   */
  public static BufferedImage toBufferedImage(ImageProcessor img)
  {
  	BufferedImage res;
  	int w = img.getWidth(), h = img.getHeight();
  	
  	if (img instanceof BinaryProcessor)
  	{
  		res = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
  		WritableRaster raster = res.getRaster();
  		// Binary pixels go through the raster one sample at a time, which packs them into bits;
  		// the packed model keeps the lowest bit of the value, so 255 sets the pixel and 0 clears
  		// it.
  		for (int y = 0; y < h; y++)
  			for (int x = 0; x < w; x++)
     			raster.setSample(x, y, 0, img.get(x, y));
  	}
  	else if (img instanceof ByteProcessor)
  	{
  		res = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
  		// ByteProcessor pixels are one byte each without padding, the layout of TYPE_BYTE_GRAY, so
  		// one copy of w * h bytes suffices.
  		System.arraycopy((byte[])img.getPixels(), 0, ((DataBufferByte)res.getRaster().getDataBuffer()).getData(), 0, w * h);
  	}
  	else if (img instanceof ShortProcessor)
  	{
  		res = ((ShortProcessor)img).get16BitBufferedImage();
  	}
  	else if (img instanceof ColorProcessor)
  	{
  		res = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
  		byte[] data = ((DataBufferByte)res.getRaster().getDataBuffer()).getData();
  		int[] pixels = (int[])img.getPixels();
  		// ColorProcessor pixels are packed 0xRRGGBB ints, while TYPE_3BYTE_BGR stores blue, green,
  		// red per pixel: blue (low byte) goes to j, green to j + 1, red to j + 2. Example:
  		// 0x112233 writes 0x33, 0x22, 0x11.
  		for (int i = 0, j = 0, v; i < pixels.length; i++, j += 3)
  		{
  			v = pixels[i];
  			data[j + 2] = (byte)((v >> 16) & 0xff);
  			data[j + 1] = (byte)((v >> 8) & 0xff);
  			data[j] = (byte)(v & 0xff);
  		}
  	}
  	else
  		throw new IllegalArgumentException("ImageProcessor type not supported. Must not occur!");
  	return res;
  }

	public static BufferedImage toGray(BufferedImage binaryMask) {
		// Pooled byte gray image of the mask's size, filled by binaryToByteMask with 255 where the
		// mask bit is 1 and 0 elsewhere.
		BufferPool pool = BufferPool.getInstance();
		BufferedImage gray = pool.getImage(binaryMask.getWidth(), binaryMask.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		return ArrayCompare.binaryToByteMask(binaryMask, gray);
	}
	
	/**
	 * Convert a binary mask as image to a gray mask as image.
	 * @param binarySource BufferedImage of Type <code>TYPE_BYTE_BINARY</code> and one 1 bit per pixel.
	 * @param grayDestination The preallocated destination image to use (<code>TYPE_BYTE_GRAY</code> or <code>TYPE_USHORT_GRAY</code>).
	 * @return grayDestination
	 */
	public static BufferedImage binaryToByteMask(BufferedImage binarySource, BufferedImage grayDestination) {
		if(binarySource.getType() != BufferedImage.TYPE_BYTE_BINARY)
			throw new IllegalArgumentException("TYPE_BYTE_BINARY required for the source image.");
		if(!hasSameSize(binarySource, grayDestination))
			throw new IllegalArgumentException("Images have different dimensions.");
		
		int width = binarySource.getWidth();
		int height = binarySource.getHeight();
		// getSample hides the bit packing and row padding of the source, so each pixel is read
		// individually while i walks the unpadded destination array.
		WritableRaster binary = binarySource.getRaster();
		
		switch (grayDestination.getType()) {
		case BufferedImage.TYPE_BYTE_GRAY: {
			byte[] gray = ((DataBufferByte)grayDestination.getRaster().getDataBuffer()).getData();
			int i = 0; // for gray
			for(int y = 0; y < height; y++) {
				for(int x = 0; x < width; x++, i++)
					gray[i] = (binary.getSample(x, y, 0) == 1)?(byte)255 : (byte)0;
			}
			break;
		}
		case BufferedImage.TYPE_USHORT_GRAY: {
			// 0xFFFF is the 16-bit full scale, the counterpart of 255 in the byte case.
			short[] gray = ((DataBufferUShort)grayDestination.getRaster().getDataBuffer()).getData();
			int i = 0; // for gray
			for(int y = 0; y < height; y++) {
				for(int x = 0; x < width; x++, i++)
					gray[i] = (binary.getSample(x, y, 0) == 1)?(short)0xFFFF : (short)0;
			}
			break;
		}
		default:	
			throw new IllegalArgumentException("Result image type not supported.");
		}
		return grayDestination;
	}
	
	/**
	 * Returns a pooled byte gray image filled by rgbToGray with standard 1, the weights 0.2125,
	 * 0.7154 and 0.0721.
	 */
	public static BufferedImage applyToNewImage(BufferedImage applied, int argbInt) {
		BufferPool pool = BufferPool.getInstance();
		BufferedImage result = pool.getImage(applied.getWidth(), applied.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		rgbToGray(applied, result, 1);
		return result;
	}
	
	/**
	 * Builds the text of the IllegalArgumentException thrown by applyOperation and
	 * applyScaledOperation for an unsupported combination, naming the source type, the relation
	 * and the type of each parameter. params must hold at least four items, each a BufferedImage
	 * or an Integer; the callers' int arguments arrive boxed as Integer through the varargs.
	 */
	private static String buildErrorMessage(BufferedImage source, String operator, Object ... params) {
		// 13 is only the initial capacity; the builder grows as the message is appended.
		StringBuilder b = new StringBuilder(13);
		b.append("Configuration not supported: Compare(")
			.append(imageTypeName(source.getType()))
			.append(",");
		switch(operator) {
			case "==": b.append(" == "); break;
			case "!=": b.append(" != "); break;
			case ">": b.append(" > "); break;
			case ">=": b.append(" >= "); break;
			case "<": b.append(" < "); break;
			case "<=": b.append(" <= "); break;
			default: throw new IllegalArgumentException("Unknown operation: "+operator);
		}
		b.append(", ");
		for(int i = 0; i < 4; i++) {
			if(params[i] instanceof BufferedImage) {
				b.append(imageTypeName(((BufferedImage)params[i]).getType()));
				// A TYPE_CUSTOM image gets its buffer type in parentheses, closed with "), " so
				// every parameter ends the same way.
				if(((BufferedImage)params[i]).getType() != BufferedImage.TYPE_CUSTOM)
					b.append(", ");
				else {
					b.append(" (");
					switch(((BufferedImage)params[i]).getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_BYTE: b.append("Byte");break;
					case DataBuffer.TYPE_DOUBLE: b.append("Double");break;
					case DataBuffer.TYPE_FLOAT: b.append("Float");break;
					case DataBuffer.TYPE_INT: b.append("Int");break;
					case DataBuffer.TYPE_SHORT: b.append("Short");break;
					case DataBuffer.TYPE_USHORT: b.append("UShort");break;
					case DataBuffer.TYPE_UNDEFINED: b.append("Undefined");break;
					default: throw new IllegalArgumentException("Default: unknow type of DataBuffer.");
					}
					b.append("), ");
				}
			}
			else if(params[i] instanceof Integer) {
				b.append("int, ");
			}
			else
				throw new IllegalArgumentException("Bug:  parameter "+i+" is not neither BufferedImage, neither Integer.");
		}
		// The message ends with ", ".
		b.setCharAt(b.length() - 2, ')');// Replace ',' by ')'
		b.setCharAt(b.length() - 1, ';');// Replace ' ' by ';'
		return b.toString();
	}
	
	/**
	 * Per-pixel select: each result pixel takes the thenValues pixel where the source pixel
	 * relates to sourceUniform by operator, and thenUniform elsewhere. The kernel is chosen by
	 * source type, then thenValues type, then result type, and runs directly on the images'
	 * backing arrays; every combination not listed throws IllegalArgumentException with the text
	 * from buildErrorMessage.
	 */
	public static void applyOperation(final BufferedImage source, final String operator, final int sourceUniform, final BufferedImage thenValues, final int thenUniform, final BufferedImage resultMask) {
		// Both size checks run before any dispatch, so no kernel sees images of different width or
		// height; band counts are not compared here and follow only from the type checks below.
		if(!hasSameSize(source, thenValues))
			throw new IllegalArgumentException("source and thenvalues images must have identic dimensions.");
		if(!hasSameSize(source, resultMask))
			throw new IllegalArgumentException("source and result images must have identic dimensions.");
		
		switch(source.getType()) {
		case BufferedImage.TYPE_CUSTOM:
			switch(source.getRaster().getDataBuffer().getDataType()) {
			case DataBuffer.TYPE_INT:
				switch(thenValues.getType()) {
				case BufferedImage.TYPE_CUSTOM:
					switch(thenValues.getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_INT:
						// Only the result's buffer type is checked in this branch, not its image
						// type.
						if(resultMask.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT)
							throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
						selectIntsByComparisonMixed(((DataBufferInt)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferInt)thenValues.getRaster().getDataBuffer()).getData(), thenUniform, ((DataBufferInt)resultMask.getRaster().getDataBuffer()).getData());
						return;
					default:
						throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
					}
				// An int source with a byte gray then-image writes bytes: thenUniform is cast to
				// byte, keeping its low 8 bits.
				case BufferedImage.TYPE_BYTE_GRAY:
					if(resultMask.getType() != BufferedImage.TYPE_BYTE_GRAY)
						throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
					selectIntsByComparisonBytes(((DataBufferInt)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferByte)thenValues.getRaster().getDataBuffer()).getData(), (byte)thenUniform, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData());
					return;
				default:
					throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
				}
			case DataBuffer.TYPE_DOUBLE:
				// thenValues and resultMask are checked by buffer type only; sourceUniform and
				// thenUniform widen from int to double.
				if(thenValues.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_DOUBLE && resultMask.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_DOUBLE) {
					selectDoublesByComparisonMixed(((DataBufferDouble)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferDouble)thenValues.getRaster().getDataBuffer()).getData(), thenUniform, ((DataBufferDouble)resultMask.getRaster().getDataBuffer()).getData());
					return;
				}
				throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
			default:
				throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
			}
		case BufferedImage.TYPE_BYTE_GRAY:
			switch(thenValues.getType()) {
			case BufferedImage.TYPE_CUSTOM:
				switch(thenValues.getRaster().getDataBuffer().getDataType()) {
				case DataBuffer.TYPE_INT:
					if(resultMask.getType() == BufferedImage.TYPE_CUSTOM && resultMask.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_INT) {
						compareBytesToScalarPickIntOrFill(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferInt)thenValues.getRaster().getDataBuffer()).getData(), thenUniform, ((DataBufferInt)resultMask.getRaster().getDataBuffer()).getData());
						return;
					}
					throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
				default:
					throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
				}
			case BufferedImage.TYPE_3BYTE_BGR:
				if(resultMask.getType() != BufferedImage.TYPE_3BYTE_BGR)
					throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
				// A gray source with a 3-byte colour then-image copies whole 3-byte pixels, so a
				// failing pixel gets the low 8 bits of thenUniform in all three channels.
				conditionalCopyBytes(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferByte)thenValues.getRaster().getDataBuffer()).getData(), (byte)thenUniform, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData(), 3 /*because gray to 3 bytes per pixel*/);
				return;
			case BufferedImage.TYPE_BYTE_GRAY:
				switch(resultMask.getType()) {
				case BufferedImage.TYPE_CUSTOM:
					switch(resultMask.getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_INT:
						selectBytesToIntsByComparison(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferByte)thenValues.getRaster().getDataBuffer()).getData(), thenUniform, ((DataBufferInt)resultMask.getRaster().getDataBuffer()).getData());
						return;
					default:
						throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
					}
				case BufferedImage.TYPE_BYTE_GRAY:
					selectBytesByComparisonMixed(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferByte)thenValues.getRaster().getDataBuffer()).getData(), (byte)thenUniform, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData());
					return;
				default: throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
				}
			case BufferedImage.TYPE_USHORT_GRAY:
				if(resultMask.getType() != BufferedImage.TYPE_USHORT_GRAY)
					throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
				selectBytesToShortsByComparison(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferUShort)thenValues.getRaster().getDataBuffer()).getData(), (short)thenUniform, ((DataBufferUShort)resultMask.getRaster().getDataBuffer()).getData());
				return;
			case BufferedImage.TYPE_BYTE_BINARY:
				if(resultMask.getType() != BufferedImage.TYPE_BYTE_BINARY)
					throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
				// A byte source against a packed binary then-image: thenUniform becomes the bit
				// written where the relation fails, and the source width and height drive the row
				// padding of both packed arrays.
				compareBytesToPackedBits(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferByte)thenValues.getRaster().getDataBuffer()).getData(), thenUniform, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight());
				return;
			default:
				throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
			}
		case BufferedImage.TYPE_USHORT_GRAY:
			switch(thenValues.getType()) {
			case BufferedImage.TYPE_CUSTOM:
				switch(thenValues.getRaster().getDataBuffer().getDataType()) {
				case DataBuffer.TYPE_INT:
					if(resultMask.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT)
						throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
					compareShortsSelectInts(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferInt)thenValues.getRaster().getDataBuffer()).getData(), thenUniform, ((DataBufferInt)resultMask.getRaster().getDataBuffer()).getData());
					return;
				default:
					throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
				}
			case BufferedImage.TYPE_BYTE_GRAY:
				if(resultMask.getType() != BufferedImage.TYPE_BYTE_GRAY)
					throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
				compareShortsToScalarPickByteOrFill(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferByte)thenValues.getRaster().getDataBuffer()).getData(), (byte)thenUniform, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData());
				return;
			case BufferedImage.TYPE_USHORT_GRAY:
				if(resultMask.getType() != BufferedImage.TYPE_USHORT_GRAY)
					throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
				compareShortsToScalarPickShortOrFill(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferUShort)thenValues.getRaster().getDataBuffer()).getData(), (short)thenUniform, ((DataBufferUShort)resultMask.getRaster().getDataBuffer()).getData());
				return;
			default:
				throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
			}
		case BufferedImage.TYPE_BYTE_BINARY:
			switch(thenValues.getType()) {
			case BufferedImage.TYPE_BYTE_GRAY:
				if(resultMask.getType() != BufferedImage.TYPE_BYTE_GRAY)
					throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
				// A binary source: each bit, read as 0 or 1, is compared with sourceUniform, and
				// the kernel accepts only "==" and "!=", so other relations throw from it.
				selectBytesByBitCompare(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferByte)thenValues.getRaster().getDataBuffer()).getData(), thenUniform, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight());
				return;
			case BufferedImage.TYPE_USHORT_GRAY:
				if(resultMask.getType() != BufferedImage.TYPE_USHORT_GRAY)
					throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
				selectShortsByBitCompare(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferUShort)thenValues.getRaster().getDataBuffer()).getData(), thenUniform, ((DataBufferUShort)resultMask.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight());
				return;
			default:
				throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
			}
		default:
			throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
		}
	}
	
	/**
	 * Chooses a thresholding kernel by source type, then result type, comparing every sample with
	 * 127; where the relation holds the result gets 0 and elsewhere the upper value, 255 for byte,
	 * ushort and int outputs and bit 1 for a packed output from a byte source.
	 */
	public static void applyScaledOperation(final BufferedImage source, final String operator, final int sourceUniform, final int thenUniform, final int resultUniform, final BufferedImage resultMask) {
		if(!hasSameSize(source, resultMask))
			throw new IllegalArgumentException("source and result images must have identic dimensions.");
		// The comparison always uses the fixed values 127, 0 and 255; the int parameters are not used.
		switch(source.getType()) {
		case BufferedImage.TYPE_CUSTOM:
			switch(resultMask.getType()) {
			case BufferedImage.TYPE_CUSTOM:
				switch(source.getRaster().getDataBuffer().getDataType()) {
				case DataBuffer.TYPE_INT:
					if(resultMask.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT)
						throw new IllegalArgumentException(buildErrorMessage(source, operator, 127, 0, 255, resultMask));
					selectIntsByComparisonScalar(((DataBufferInt)source.getRaster().getDataBuffer()).getData(), operator, 127, 0, 255, ((DataBufferInt)resultMask.getRaster().getDataBuffer()).getData());
					break;
				default:
					throw new IllegalArgumentException(buildErrorMessage(source, operator, 127, 0, 255, resultMask));
				}
				return;
			case BufferedImage.TYPE_BYTE_GRAY:
				switch(source.getRaster().getDataBuffer().getDataType()) {
				case DataBuffer.TYPE_INT:
					// No buffer check is made on the result; TYPE_BYTE_GRAY implies a byte buffer
					// for the cast.
					selectIntsToBytesByComparison(((DataBufferInt)source.getRaster().getDataBuffer()).getData(), operator, 127, (byte)0, (byte)-1, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData());
					return;
				default:
					throw new IllegalArgumentException(buildErrorMessage(source, operator, 127, 0, 255, resultMask));
				}
			case BufferedImage.TYPE_BYTE_BINARY: {
				((DataBufferInt)source.getRaster().getDataBuffer()).getData();
				((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData();
				source.getWidth();
				source.getHeight();
				throw new Error("To debug");
			}
			default:
				throw new IllegalArgumentException(buildErrorMessage(source, operator, 127, 0, 255, resultMask));
			}
		case BufferedImage.TYPE_BYTE_GRAY:
			switch(resultMask.getType()) {
			case BufferedImage.TYPE_CUSTOM:
				switch(resultMask.getRaster().getDataBuffer().getDataType()) {
				case DataBuffer.TYPE_INT:
					compareBytesToScalarSelectInts(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, 127, 0, 255, ((DataBufferInt)resultMask.getRaster().getDataBuffer()).getData());
					return;
				default:
					throw new IllegalArgumentException(buildErrorMessage(source, operator, 127, 0, 255, resultMask));
				}
			case BufferedImage.TYPE_BYTE_GRAY:
				compareBytesToScalarSelectBytes(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, 127, (byte)0, (byte)-1, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData());
				return;
			case BufferedImage.TYPE_USHORT_GRAY:
				compareBytesToScalarSelectShorts(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, 127, (short)0, (short)255, ((DataBufferUShort)resultMask.getRaster().getDataBuffer()).getData());
				return;
			case BufferedImage.TYPE_BYTE_BINARY:
				compareBytesToPackedBitsFixed(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, 127, 0, 1, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight());
				return;
			default: throw new IllegalArgumentException(buildErrorMessage(source, operator, 127, 0, 255, resultMask));
			}
		case BufferedImage.TYPE_USHORT_GRAY:
			switch(resultMask.getType()) {
			case BufferedImage.TYPE_CUSTOM:
				switch(resultMask.getRaster().getDataBuffer().getDataType()) {
				case DataBuffer.TYPE_INT:
					compareShortsToIntSelect(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(), operator, 127, 0, 255, ((DataBufferInt)resultMask.getRaster().getDataBuffer()).getData());
					return;
				default:
					throw new IllegalArgumentException(buildErrorMessage(source, operator, 127, 0, 255, resultMask));
				}
			case BufferedImage.TYPE_BYTE_GRAY:
				compareShortsToScalarSelectBytes(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(), operator, 127, (byte)0, (byte)-1, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData());
				return;
			case BufferedImage.TYPE_USHORT_GRAY:
				compareShortsToScalarSelectShorts(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(), operator, 127, (short)0, (short)255, ((DataBufferUShort)resultMask.getRaster().getDataBuffer()).getData());
				return;
			case BufferedImage.TYPE_BYTE_BINARY:
				compareShortsToPackedBits(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(), operator, 127, 0, 255, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight());
				return;
			default:
				throw new IllegalArgumentException(buildErrorMessage(source, operator, 127, 0, 255, resultMask));
			}
		case BufferedImage.TYPE_BYTE_BINARY:
			switch(resultMask.getType()) {
			case BufferedImage.TYPE_BYTE_GRAY:
				expandBitsToBytes(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, 127, 0, 255, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight());
				return;
			case BufferedImage.TYPE_USHORT_GRAY:
				expandBitsToShorts(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, 127, 0, 255, ((DataBufferUShort)resultMask.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight());
				return;
			case BufferedImage.TYPE_BYTE_BINARY:
				compareBitsToScalarSelectBits(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, 127, 0, 255, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight());
				return;
			default:
				throw new IllegalArgumentException(buildErrorMessage(source, operator, 127, 0, 255, resultMask));
			}
		default: throw new IllegalArgumentException(buildErrorMessage(source, operator, 127, 0, 255, resultMask));
		}
	}

	/**
	 * <p>
	 * Convert a 3-channels RGB image into new one in gray levels.
	 * </p>
	 * <br>
	 * <p>
	 * <b>Recommendations :</b>
	 * </p>
	 * <ul>
	 * <li><strong>Luma :</strong> Y = .299R +.587G +.114B is for standard TV
	 * encoding (Y is for luminance)</li>
	 * <li><strong>GIMP :</strong> I = .2125R +.7154G +.0721B ITU-BT709 is for
	 * more modern HDTV standards.</li>
	 * <li><strong>Estimation :</strong> I = (R+2G+B)>>2 is not as accurate, but
	 * is much faster because you don't have to do floating point</li>
	 * </ul>
	 * 
	 * @param rgb      BufferedImage RGB initial.
	 * @param result   BufferedImage lvl of gray, for store result.
	 * @param standard The recommendation : 0 for Luma, 1 for GIMP, 2 for
	 *                 Estimation.
	 * 
	 * @throws IllegalArgumentException If <code>result</code> is not the same size
	 *                                  that <code>rgb</code>.
	 * 
	 * @see #hasSameSize(BufferedImage, BufferedImage)
	 */
	public static void rgbToGray(BufferedImage rgb, BufferedImage result, int standard)
	{
		if (!hasSameSize(rgb, result))
			throw new IllegalArgumentException("Images have different dimensions.");

		if (result.getType() != BufferedImage.TYPE_BYTE_GRAY)
			throw new IllegalArgumentException("Result image is not byte gray level.");

		// Used only by the byte cases below, where it sets the pixel stride: 3 for TYPE_3BYTE_BGR,
		// 4 for TYPE_4BYTE_ABGR.
		int numBands = rgb.getRaster().getNumBands();

		double red;
		double gre;
		double blu;

		// Standard 2 uses integer weights, (R + 2G + B) >> 2, computed in the loops below, so its
		// double weights are set to 0 and not used.
		switch (standard)
		{
		case 0:
			red = 0.299;
			gre = 0.587;
			blu = 0.114;
			break;
		case 1:
			red = 0.2125;
			gre = 0.7154;
			blu = 0.0721;
			break;
		case 2:
			red = 0.;
			gre = 0.;
			blu = 0.;
			break;
		default:
			throw new IllegalArgumentException("Default: unknow recommandation : " + standard);
		}

		int y, x;
		int w, h;

		h = rgb.getHeight();
		w = rgb.getWidth();

		switch (rgb.getType())
		{
		case BufferedImage.TYPE_INT_RGB:
		case BufferedImage.TYPE_INT_BGR:
		{
			WritableRaster rgbWR = rgb.getRaster();
			WritableRaster resultWR = result.getRaster();

			// For packed int types the raster gives bands in R, G, B order for both INT_RGB and
			// INT_BGR, since the sample model hides the packing order, so band 0 is always red.
			if (standard == 2)
			{
				for (y = 0; y < h; y++)
					for (x = 0; x < w; x++)
						resultWR.setSample(x, y, 0, (rgbWR.getSample(x, y, 0) + (rgbWR.getSample(x, y, 1) << 1) + rgbWR.getSample(x, y, 2)) >> 2);
			}
			else
			{
				// Adding 0.5 before the int cast rounds to nearest: with standard 0, R = 200, G =
				// 100, B = 50 gives 59.8 + 58.7 + 5.7 = 124.2, stored as 124.
				for (y = 0; y < h; y++)
					for (x = 0; x < w; x++)
						resultWR.setSample(x, y, 0, (int) (red * rgbWR.getSample(x, y, 0) + gre * rgbWR.getSample(x, y, 1) + blu * rgbWR.getSample(x, y, 2) + .5));
			}
		}
			return;
		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:
		{
			// offset starts at the first colour byte of pixel 0, skipping alpha in the 4-byte
			// layout, and steps by numBands per pixel.
			int offset = numBands == 3 ? 0 : 1;

			DataBufferByte db = (DataBufferByte) (rgb.getRaster().getDataBuffer());

			byte[] rgbDB = db.getData();
			db = (DataBufferByte) (result.getRaster().getDataBuffer());
			byte[] resultDB = db.getData();

			if (standard == 2)
			{
				// + binds tighter than >>, so the whole sum is shifted: B = 100, G = 200, R = 50
				// give 100 + 400 + 50 = 550, and 550 >> 2 = 137.
				for (int i = y = 0; y < h; y++)
					for (x = 0; x < w; x++, i++, offset += numBands)
						resultDB[i] = (byte) ((rgbDB[offset] & 0xFF) + ((rgbDB[offset + 1] & 0xFF) << 1) + (rgbDB[offset + 2] & 0xFF) >> 2);
			}
			else
			{
				// Memory order is B, G, R, so blu weights offset, gre offset + 1 and red offset +
				// 2; the result never exceeds 255.5, so the byte cast keeps 0..255.
				for (int i = y = 0; y < h; y++)
					for (x = 0; x < w; x++, i++, offset += numBands)
						resultDB[i] = (byte) (blu * (rgbDB[offset] & 0xFF) + gre * (rgbDB[offset + 1] & 0xFF) + red * (rgbDB[offset + 2] & 0xFF) + .5);
			}

			return;
		}
		default:
			throw new IllegalArgumentException("Default: RGB or BGR image required.");
		}
	}

	/***
	 * Fill a gray image by a color's channel.
	 * 
	 * @param rgb           The color image.
	 * @param typeOfChannel The index of the channel to extract.
	 * 
	 * @return The gray image.
	 */
	public static BufferedImage extractChannel(BufferedImage rgb, int typeOfChannel)
	{
		// Allocates a pooled single-band image whose buffer type follows rgb's, then fills it
		// through copyChannel, which throws for gray sources and mismatched buffer types.
		BufferPool bp = BufferPool.getInstance();

		BufferedImage result; // gray

		switch (rgb.getRaster().getDataBuffer().getDataType())
		{
		case DataBuffer.TYPE_BYTE:
			result = bp.getImage(rgb.getWidth(), rgb.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
			break;
		case DataBuffer.TYPE_INT:
			result = bp.getIntImage(rgb.getWidth(), rgb.getHeight(), 1);
			break;
		case DataBuffer.TYPE_SHORT:
			result = bp.getImage(rgb.getWidth(), rgb.getHeight(), BufferedImage.TYPE_USHORT_GRAY);
			break;
		case DataBuffer.TYPE_FLOAT:
			result = bp.getFloatImage(rgb.getWidth(), rgb.getHeight(), 1);
			break;
		case DataBuffer.TYPE_DOUBLE:
			result = bp.getDoubleImage(rgb.getWidth(), rgb.getHeight(), 1);
			break;
		case DataBuffer.TYPE_USHORT:
		case DataBuffer.TYPE_UNDEFINED:
		default:
			throw new IllegalArgumentException("DataBuffer not supported (yet).");
		}

		copyChannel(rgb, typeOfChannel, result);

		return result;
	}

	/***
	 * Extract in 'dest' one channel/band from 'src'.
	 * 
	 * @param src           The color image.
	 * @param typeOfChannel The index of the channel to extract.
	 * @param dest          The copy receiver.
	 * 
	 */
	public static void copyChannel(BufferedImage src, int typeOfChannel, BufferedImage dest)
	{
		int numBands = src.getRaster().getNumBands();

		if (!hasSameSize(src, dest))
			throw new IllegalArgumentException("Images have different dimensions.");

		if (src.getRaster().getDataBuffer().getDataType() != dest.getRaster().getDataBuffer().getDataType())
			throw new IllegalArgumentException("Images have different DataBufferType.");

		if (!isColor(src))
			throw new IllegalArgumentException("The RGB image is not a color image.");

		switch (src.getType())
		{
		case BufferedImage.TYPE_CUSTOM:
			switch (src.getRaster().getDataBuffer().getDataType())
			{
			case DataBuffer.TYPE_FLOAT:
			{
				DataBufferFloat db = (DataBufferFloat) (src.getRaster().getDataBuffer());

				float[] srcDB = db.getData();

				db = (DataBufferFloat) (dest.getRaster().getDataBuffer());

				float[] destDB = db.getData();

				// Interleaved samples: channel c of pixel p sits at p * numBands + c, so starting
				// at typeOfChannel and stepping by numBands visits that channel in pixel order.
				// With 3 bands and channel 1 the indices are 1, 4, 7, ...
				for (int i = typeOfChannel, j = 0; i < srcDB.length; i += numBands, j++)
					destDB[j] = srcDB[i];
			}
				return;
			case DataBuffer.TYPE_INT:
			{
				WritableRaster srcWR = src.getRaster();
				WritableRaster destWR = dest.getRaster();

				final int w = src.getWidth();
				final int h = src.getHeight();

				// Int samples go through the raster, which resolves band typeOfChannel for
				// whatever sample model the custom image uses.
				for (int y = 0; y < h; y++)
					for (int x = 0; x < w; x++)
						destWR.setSample(x, y, 0, srcWR.getSample(x, y, typeOfChannel));

			}
				return;
			case DataBuffer.TYPE_DOUBLE:
			{
				DataBufferDouble db = (DataBufferDouble) (src.getRaster().getDataBuffer());

				double[] srcDB = db.getData();

				db = (DataBufferDouble) (dest.getRaster().getDataBuffer());

				double[] destDB = db.getData();

				for (int i = typeOfChannel, j = 0; i < srcDB.length; i += numBands, j++)
					destDB[j] = srcDB[i];
			}
				return;
			case DataBuffer.TYPE_BYTE:
			case DataBuffer.TYPE_SHORT:
			case DataBuffer.TYPE_UNDEFINED:
			case DataBuffer.TYPE_USHORT:
			default:
				throw new IllegalArgumentException("DataBuffer type not supported (yet).");
			}
		case BufferedImage.TYPE_INT_RGB:
		case BufferedImage.TYPE_INT_ARGB:
		case BufferedImage.TYPE_INT_BGR:
		{
			WritableRaster srcWR = src.getRaster();
			WritableRaster destWR = dest.getRaster();

			final int w = src.getWidth();
			final int h = src.getHeight();

			// Packed int pixels hold all bands in one int; getSample unpacks the requested band,
			// with bands in R, G, B (A) order.
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					destWR.setSample(x, y, 0, srcWR.getSample(x, y, typeOfChannel));
		}
			return;
		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:
		{
			DataBufferByte db = (DataBufferByte) (src.getRaster().getDataBuffer());

			byte[] srcDB = db.getData();

			db = (DataBufferByte) (dest.getRaster().getDataBuffer());

			byte[] destDB = db.getData();

			// Byte images are walked in memory order, so here typeOfChannel is a byte offset, not
			// a raster band: 0 means blue in TYPE_3BYTE_BGR and alpha in TYPE_4BYTE_ABGR, while
			// raster band 0 of both is red.
			for (int i = typeOfChannel, j = 0; i < srcDB.length; i += numBands, j++)
				destDB[j] = srcDB[i];
		}
			return;
		case BufferedImage.TYPE_INT_ARGB_PRE:
		case BufferedImage.TYPE_USHORT_565_RGB:
		case BufferedImage.TYPE_USHORT_555_RGB:
		default:
			throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}

	/**
	 * Unpacks int pixels into a byte image: a single-band TYPE_CUSTOM int image narrows each
	 * sample to a byte, INT_RGB and INT_BGR go to 3-byte BGR, INT_ARGB to 4-byte ABGR.
	 */
	public static void intToByteImage(BufferedImage src, BufferedImage byteDest)
	{
		// Both data arrays are fetched before the type switch, so a destination without a byte
		// buffer or a source without an int buffer throws ClassCastException first.
		byte[] byteDestDB = ((DataBufferByte) byteDest.getRaster().getDataBuffer()).getData();

		int[] intSrcDB = ((DataBufferInt) src.getRaster().getDataBuffer()).getData();

		int t = 0;
		int j = 0;

		switch (src.getType())
		{
		case BufferedImage.TYPE_CUSTOM: // single band int image to byte gray image
			switch (src.getRaster().getDataBuffer().getDataType())
			{
			case DataBuffer.TYPE_INT:
				if (byteDest.getType() == BufferedImage.TYPE_BYTE_GRAY && src.getRaster().getNumBands() == 1)
				{
					copyToByteArray(intSrcDB, byteDestDB);
					return;
				}
				throw new IllegalArgumentException("Result image type does not match.");
			default:
				throw new IllegalArgumentException("DataBuffer type not supported.");
			}
		case BufferedImage.TYPE_INT_RGB: // need return byte image 3 bytes
			if (byteDest.getType() != BufferedImage.TYPE_3BYTE_BGR)
				throw new IllegalArgumentException("Result image type does not match.");

			if (byteDestDB.length != 3 * intSrcDB.length)
				throw new IllegalArgumentException("Images dimensions do not match.");

			while (t < intSrcDB.length)
			{
				int rgb = intSrcDB[t++];

				// INT_RGB packs 0x00RRGGBB; red to j + 2, green to j + 1 and blue to j gives the
				// B, G, R memory order of TYPE_3BYTE_BGR. Example: 0x00102030 yields bytes 0x30,
				// 0x20, 0x10.
				byteDestDB[j + 2] = (byte) (rgb >> 16 & 0xFF);
				byteDestDB[j + 1] = (byte) (rgb >> 8 & 0xFF);
				byteDestDB[j] = (byte) (rgb & 0xFF);
				j += 3;
			}
			return;
		case BufferedImage.TYPE_INT_ARGB:
			if (byteDest.getType() != BufferedImage.TYPE_4BYTE_ABGR)
				throw new IllegalArgumentException("Result image type does not match.");

			if (byteDestDB.length != intSrcDB.length << 2)
				throw new IllegalArgumentException("Images dimensions do not match.");

			while (t < intSrcDB.length)
			{
				int argb = intSrcDB[t++];

				// INT_ARGB 0xAARRGGBB goes to A, B, G, R memory order: alpha to j, blue to j + 1,
				// green to j + 2, red to j + 3. The 0xFF mask after >> 24 drops the sign extension
				// of alpha values from 0x80 up.
				byteDestDB[j] = (byte) (argb >> 24 & 0xFF);
				byteDestDB[j + 3] = (byte) (argb >> 16 & 0xFF);
				byteDestDB[j + 2] = (byte) (argb >> 8 & 0xFF);
				byteDestDB[j + 1] = (byte) (argb & 0xFF);
				j += 4;
			}
			return;
		case BufferedImage.TYPE_INT_BGR:
			if (byteDest.getType() != BufferedImage.TYPE_3BYTE_BGR)
				throw new IllegalArgumentException("Result image type does not match.");

			if (byteDestDB.length != 3 * intSrcDB.length)
				throw new IllegalArgumentException("Images dimensions do not match.");

			while (t < intSrcDB.length)
			{
				int rgb = intSrcDB[t++];

				// INT_BGR packs 0x00BBGGRR, so taking bits 16-23, 8-15 and 0-7 in turn writes
				// blue, green, red, already the 3-byte BGR order.
				byteDestDB[j++] = (byte) (rgb >> 16 & 0xFF);
				byteDestDB[j++] = (byte) (rgb >> 8 & 0xFF);
				byteDestDB[j++] = (byte) (rgb & 0xFF);
			}
			return;
		case BufferedImage.TYPE_INT_ARGB_PRE:
		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:
		case BufferedImage.TYPE_4BYTE_ABGR_PRE:
		case BufferedImage.TYPE_BYTE_INDEXED:
		case BufferedImage.TYPE_BYTE_BINARY:
		case BufferedImage.TYPE_BYTE_GRAY:
		case BufferedImage.TYPE_USHORT_GRAY:
		case BufferedImage.TYPE_USHORT_555_RGB:
		case BufferedImage.TYPE_USHORT_565_RGB:
		default:
			throw new IllegalArgumentException("Image type not supported (wished 'BufferedImage.TYPE_INT_'");
		}
	}

	/**
	 * Accepts only single-band TYPE_CUSTOM int images: the first switch validates and allocates a
	 * pooled TYPE_USHORT_GRAY image, the second copies with 16-bit narrowing, so 70000 becomes
	 * 4464.
	 */
	public static BufferedImage toUShortImage(BufferedImage src)
	{
		int[] intSrcDB;
		short[] shortDestDB;

		BufferedImage result;

		switch (src.getType())
		{
		case BufferedImage.TYPE_CUSTOM:
			switch (src.getRaster().getDataBuffer().getDataType())
			{
			case DataBuffer.TYPE_INT:
			{
				if ((src.getRaster().getNumBands()) != 1)
					throw new IllegalArgumentException("Single channel/band required to convert CUSTOM images.");

				BufferPool pool = BufferPool.getInstance();

				result = pool.getImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_USHORT_GRAY);

				break;
			}
			default:
				throw new IllegalArgumentException("DataBuffer type not supported.");
			}
			break;
		default:
			throw new IllegalArgumentException("Image type not supported (wished 'BufferedImage.TYPE_INT_'");
		}

		switch (src.getType())
		{
		case BufferedImage.TYPE_CUSTOM:
			switch (src.getRaster().getDataBuffer().getDataType())
			{
			case DataBuffer.TYPE_INT:
				if (result.getType() != BufferedImage.TYPE_USHORT_GRAY || src.getRaster().getNumBands() != 1)
					throw new IllegalArgumentException("Result image type does not match.");

				intSrcDB = ((DataBufferInt) src.getRaster().getDataBuffer()).getData();
				shortDestDB = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();

				copyToShortArray(intSrcDB, shortDestDB);

				return result;
			default:
				throw new IllegalArgumentException("DataBuffer type not supported.");
			}
		default:
			throw new IllegalArgumentException("Image type not supported;");
		}
	}

	/***
	 * Converts an image to the given type by drawing it, so an indexed image gets the gray levels
	 * or colours of its palette rather than its indices.
	 * 
	 * @param src  The source image.
	 * @param type The BufferedImage type of the result.
	 * 
	 * @return The converted image.
	 */
	public static BufferedImage convertImage(BufferedImage src, int type)
	{
		BufferedImage result = new BufferedImage(src.getWidth(), src.getHeight(), type);
		result.getGraphics().drawImage(src, 0, 0, null);
		return result;
	}

	/***
	 * Copy all the bands of an image into a new byte gray image.
	 * 
	 * @param src           The source image.
	 * @param typeOfChannel Not used.
	 * 
	 * @return The copy.
	 */
	public static BufferedImage duplicateImage(BufferedImage src, int typeOfChannel)
	{
		BufferPool bp = BufferPool.getInstance();

		// The destination is always single-band, so copyBands accepts only single-band sources and
		// throws for colour images.
		BufferedImage result = bp.getImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_BYTE_GRAY);

		copyBands(src, result);

		return result;
	}

	/***
	 * Copy in 'dest' all the channels/bands of 'src'.
	 * 
	 * @param src  The source image.
	 * @param dest The copy receiver.
	 * 
	 */
	public static void copyBands(BufferedImage src, BufferedImage dest)
	{
		if (!hasSameSize(src, dest))
			throw new IllegalArgumentException("Images have differents dimensions.");

		WritableRaster srcWR = src.getRaster();
		WritableRaster destWR = dest.getRaster();

		if (srcWR.getNumBands() != destWR.getNumBands())
			throw new IllegalArgumentException("Images have differents number of bands/channels.");

		final int w = src.getWidth();
		final int h = src.getHeight();
		final int nBands = dest.getRaster().getNumBands();

		// Sample-by-sample copy through both rasters, so any pair of sample models with equal band
		// counts works, including packed ones. readImage2 uses it to copy a gray image into a
		// packed binary one, where the destination keeps only the lowest bit of each value.
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				for (int b = 0; b < nBands; b++)
					destWR.setSample(x, y, b, srcWR.getSample(x, y, b));
	}

	/**
	 * Writes one int per pixel with the conversion the image's buffer implies: a raw copy for int
	 * buffers, widening for double and float, low-8-bit or low-16-bit narrowing for byte and
	 * ushort gray, and per-pixel raster writes for packed binary.
	 */
	public static void setPixels(int[] tab, BufferedImage result)
	{
		if (result.getHeight() * result.getWidth() != tab.length)
			throw new IllegalArgumentException("result.getHeight()*result.getWidth() != tab.length.");

		switch (result.getType())
		{
		case BufferedImage.TYPE_CUSTOM:
		{
			switch (result.getRaster().getDataBuffer().getDataType())
			{
			case DataBuffer.TYPE_INT:
				System.arraycopy(tab, 0, ((DataBufferInt) result.getRaster().getDataBuffer()).getData(), 0, tab.length);
				return;
			case DataBuffer.TYPE_DOUBLE:
				copyToDoubleArray(tab, ((DataBufferDouble) result.getRaster().getDataBuffer()).getData());
				return;
			case DataBuffer.TYPE_FLOAT:
				copyToFloatArray(tab, ((DataBufferFloat) result.getRaster().getDataBuffer()).getData());
				return;
			case DataBuffer.TYPE_USHORT:
			case DataBuffer.TYPE_SHORT:
			case DataBuffer.TYPE_BYTE:
			case DataBuffer.TYPE_UNDEFINED:
			default:
				throw new IllegalArgumentException("DataBuffer type not supported (yet)");
			}
		}
		case BufferedImage.TYPE_BYTE_GRAY: // by copy
			copyToByteArray(tab, ((DataBufferByte) result.getRaster().getDataBuffer()).getData());
			return;
		case BufferedImage.TYPE_USHORT_GRAY: // by copy
			copyToShortArray(tab, ((DataBufferUShort) result.getRaster().getDataBuffer()).getData());
			return;

		case BufferedImage.TYPE_BYTE_BINARY: // one sample per pixel, written through the raster
		{
			int k = 0;

			// Each value goes through setSample, which packs it into one bit of the padded row.
			for (int y = 0; y < result.getHeight(); y++)
				for (int x = 0; x < result.getWidth(); x++, k++)
					result.getRaster().setSample(x, y, 0, tab[k]);
		}
			return;
		case BufferedImage.TYPE_INT_RGB:
		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:
		case BufferedImage.TYPE_4BYTE_ABGR_PRE:
		default:
			throw new IllegalArgumentException("Image type not supported (yet)");
		}
	}

	/**
	 * Chooses a reader by extension: BMP, GIF, JPEG, PNG, PNM, PPM and TIFF through JAI's
	 * fileload, PGM through MatrixResult.readPgm, SER through TIA_Reader, anything else through
	 * readImage2. Any exception on the JAI path falls back to readImage2, and every throwable,
	 * checked or not, leaves through rethrow.
	 */
	public static BufferedImage readImage(String name)
	{
		try
		{
			if (name == null)
				throw new NullPointerException("Empty FileName");

			String ext = getExtension(name);

			// A name without a dot gets "000", which formatCode maps to -1, so such files go to
			// readImage2.
			if (ext == null)
				ext = "000";

			switch (formatCode(ext))
			{
			case 8:
			case 7:
			case 3:
			case 2:
			case 6:
			case 9:
			case 0:
			{
				try
				{
					System.out.print("Reading image (JAI) '" + name + "'");
					System.out.flush();

					final RenderedOp im = JAI.create("fileload", name);

					BufferedImage img = im.getAsBufferedImage();

					System.out.print(" (" + img.getWidth() + "x" + img.getHeight() + " <=> " + img.getWidth() * img.getHeight() + " pixels on " + img.getRaster().getNumBands()
							+ " channel" + (1 < img.getRaster().getNumBands() ? "s" : "") + ", Type " + imageTypeName(img.getType()) + ", DataBuffer"
							+ dataBufferTypeName(img.getRaster().getDataBuffer().getDataType()) + " on " + img.getColorModel().getPixelSize() + " bits)...");
					System.out.flush();

					// A TYPE_CUSTOM byte image from JAI is copied into a standard type by pixel
					// size: 32 bits to 4BYTE_ABGR, 24 bits to 3BYTE_BGR via setData; other sizes
					// throw, which the catch below turns into a readImage2 attempt.
					if (img.getType() == BufferedImage.TYPE_CUSTOM && img.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_BYTE)
					{
						BufferedImage tmp;

						switch (img.getColorModel().getPixelSize())
						{
						case 32:
							tmp = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);

							System.out.print(" converting in type 4BYTE_ABGR...");

							break;
						case 24:
							tmp = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
							System.out.print(" converting in type 3BYTE_BGR...");

							break;
						default:
							throw new IllegalArgumentException("Pixel size not supported (yet).");
						}
						// store
						tmp.setData(img.getData());

						System.out.println(" successfully.");
						System.out.flush();
						return tmp;
					}
					else
					{
						System.out.println(" successfully.");
						System.out.flush();
						im.dispose();
						return img;
					}
				} catch (Exception ex)
				{
					System.out.println("\033[31m FAILED! New try using BioFormat.\033[0m");
					System.out.flush();
					return readImage2(name);
				}
			}
			case 5:
			{
				return MatrixResult.readPgm(name);
			}
			case 10:
			{
				ImagePlus im;

				final String src = name;

				System.out.print("Reading image (ImageJ) '" + src + "'");
				System.out.flush();

				if (formatCode(getExtension(src)) == 10)
				{
					TIA_Reader tia = new TIA_Reader();

					im = tia.load(src);
				}
				else
				{
					Opener opener = new Opener();

					im = opener.openImage(src);
				}

				// A null ImagePlus becomes IOException, passed on unchanged by rethrow.
				if (im == null)
					throw new IOException("Unable to read '" + src + "'");

				System.out.println(" (" + im.getWidth() + "x" + im.getHeight() + " <=> " + im.getWidth() * im.getHeight() + " pixels on " + im.getNChannels() + " channel"
						+ (1 < im.getNChannels() ? "s" : "") + ", Type " + imageTypeName(im.getBufferedImage().getType()) + ", DataBuffer"
						+ dataBufferTypeName(im.getBufferedImage().getRaster().getDataBuffer().getDataType()) + " on "
						+ im.getBufferedImage().getColorModel().getPixelSize() + " bits)... successfully.");
				System.out.flush();

				return im.getBufferedImage();
			}
			default:
			{
				return readImage2(name);
			}
			}
		} catch (Throwable undeclared)
		{
			// checked exceptions are passed on unchanged
			throw rethrow(undeclared);
		}
	}

	public static BufferedImage readImageByName(String name) { return readImageFile(new File(name)); }

	/**
	 * Tries ImageIO first, except that a PGM extension goes straight to MatrixResult.readPgm; an
	 * IIOException or a null result falls back to readImage with the absolute path, which may in
	 * turn fall back to Bio-Formats.
	 */
	public static BufferedImage readImageFile(File file)
	{
		try
		{
			if (file == null)
				throw new NullPointerException();

			int code = formatCode(getExtension(file.getName()));

			if (code == 5)
			{
				return MatrixResult.readPgm(file.getAbsolutePath());
			}

			System.out.print("Reading image '" + file + "'");
			System.out.flush();
			BufferedImage img;

			try
			{
				img = ImageIO.read(file);
			} catch (IIOException ex)
			{
				System.out.println("\033[31m FAILED! New try using ReadJAI.\033[0m");
				System.out.flush();
				return readImage(file.getAbsolutePath());
			}

			// ImageIO.read returns null when no registered reader recognises the file, which takes
			// the same fallback as an IIOException.
			if (img == null)
			{
				System.out.println("\033[31m FAILED! New try using ReadJAI.\033[0m");
				System.out.flush();
				return readImage(file.getAbsolutePath());
			}

			System.out.print(
					" (" + img.getWidth() + "x" + img.getHeight() + " <=> " + img.getWidth() * img.getHeight() + " pixels on " + img.getRaster().getNumBands() + " channel"
							+ (1 < img.getRaster().getNumBands() ? "s" : "") + ", Type " + imageTypeName(img.getType()) + ", DataBuffer"
							+ dataBufferTypeName(img.getRaster().getDataBuffer().getDataType()) + " on " + img.getColorModel().getPixelSize() + " bits)...");
			System.out.flush();

			// Unlike readImage, every TYPE_CUSTOM image whose buffer is not int is normalised, not
			// only byte-backed ones; 32-bit and 24-bit pixels go to 4BYTE_ABGR and 3BYTE_BGR,
			// other sizes throw IllegalStateException, and int-backed custom images are returned
			// as read.
			if (img.getType() == BufferedImage.TYPE_CUSTOM && img.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT)
			{
				BufferedImage tmp;

				switch (img.getColorModel().getPixelSize())
				{
				case 32:
					tmp = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);

					System.out.print(" converting in type 4BYTE_ABGR...");

					break;
				case 24:
					tmp = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
					System.out.print(" converting in type 3BYTE_BGR...");

					break;
				default:
					throw new IllegalStateException("Pixel size not supported (yet).");
				}
				// store
				tmp.setData(img.getData());

				System.out.println(" successfully.");
				System.out.flush();
				return tmp;
			}
			else
			{
				System.out.println(" successfully.");
				System.out.flush();
				return img;
			}
		} catch (Throwable undeclared)
		{
			// checked exceptions are passed on unchanged
			throw rethrow(undeclared);
		}
	}

    /**
     * PGM files go to MatrixResult.readPgm. Any other file is opened by Bio-Formats, must give exactly one
     * ImagePlus, and packed int and indexed types are turned into byte types. Every failure,
     * checked IOException included, leaves through rethrow, so the method declares no exception.
     */
    public static BufferedImage readImage2(final String path) {
        try {
            // 5 is the format code of PGM files
            if (formatCode(getExtension(path)) != 5) {
                System.out.print("Reading image (Bio-Format) '" + path + "'");
                System.out.flush();
                ImagePlus[] imps;
                DebugTools.enableLogging("OFF");
                {
                    final ImporterOptions options = new ImporterOptions();
                    options.setWindowless(true);
                    options.setQuiet(true);
                    options.setId(path);
                    options.setShowMetadata(false);
                    try {
                        imps = BF.openImagePlus(options);
                    } catch (FormatException e) {
                        // FormatException is wrapped into IOException with the same message, so
                        // callers of the import see a single checked type.
                        throw new IOException(e.getMessage());
                    }
                }
                if (imps == null) {
                    throw new IOException("Cannot read the file.");
                } else if (imps.length != 1) {
                    throw new IOException("More than 1 image detected.");
                }
                final ImagePlus ip = imps[0];
                final int nChannel = ip.getNChannels();
                // Only the processor the ImagePlus currently holds is converted; for stacks of 3
                // or 4 channels the merge below treats it as channel 1 and reads the others from
                // the stack.
                final BufferedImage image = toBufferedImage(ip.getProcessor());
                System.out.print(new StringBuilder().append(" (").append(image.getWidth()).append('x')
                        .append(image.getHeight()).append(" <=> ")
                        .append(image.getWidth() * image.getHeight()).append(" pixels, ").append(nChannel)
                        .append(" channel").append(1 < nChannel ? "s" : "").append(" encoded with DataBuffer")
                        .append(dataBufferTypeName(image.getRaster().getDataBuffer().getDataType())).append(" on ")
                        .append(image.getColorModel().getPixelSize()).append(" bits)...").toString());
                BufferedImage newImage = null;
                // default is listed first, but a case is chosen by label, not position, so only
                // types without their own label land there and are returned as converted.
                switch (image.getType()) {
                default:
                    newImage = image;
                    break;
                case BufferedImage.TYPE_INT_RGB:
                case BufferedImage.TYPE_INT_BGR:
                    System.out.print(" converting to type 3BYTE_BGR...");
                    newImage = createImageOfType(image, BufferedImage.TYPE_3BYTE_BGR);
                    intToByteImage(image, newImage);
                    break;
                case BufferedImage.TYPE_INT_ARGB:
                    System.out.print(" converting to type 4BYTE_ABGR...");
                    newImage = createImageOfType(image, BufferedImage.TYPE_4BYTE_ABGR);
                    intToByteImage(image, newImage);
                    break;
                case BufferedImage.TYPE_BYTE_GRAY:
                    switch (nChannel) {
                    case 1:
                        if (1f == image.getColorModel().getColorSpace().getMaxValue(0)) {
                            System.out.print(" converting to type TYPE_BYTE_BINARY...");
                            newImage = createImageOfType(image, BufferedImage.TYPE_BYTE_BINARY);
                            copyBands(image, newImage);
                        } else {
                            newImage = image;
                        }
                        break;
                    case 3:
                        System.out.print(" merging into type 3BYTE_BGR...");
                        newImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
                        final byte[] s0 = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                        byte b[] = ((DataBufferByte) newImage.getRaster().getDataBuffer()).getData();
                        // Stack channel k goes to byte offset 3 - k of each pixel: channel 1 lands
                        // on red (offset 2), channel 2 on green, channel 3 on blue, matching
                        // TYPE_3BYTE_BGR's B, G, R order. Example: pixel 5 of channel 1 goes to
                        // byte 17.
                        for (int k = 0, j = 2; k < s0.length; ++k, j += nChannel) {
                            b[j] = s0[k];
                        }
                        final byte s1[] = (byte[]) ip.getStack().getProcessor(2).getPixels();
                        for (int k = 0, j = 1; k < s1.length; ++k, j += nChannel) {
                            b[j] = s1[k];
                        }
                        final byte s2[] = (byte[]) ip.getStack().getProcessor(3).getPixels();
                        for (int k = 0, j = 0; k < s2.length; ++k, j += nChannel) {
                            b[j] = s2[k];
                        }
                        break;
                    case 4:
                        System.out.print(" merging into type 4BYTE_ABGR...");
                        newImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
                        final byte[] r0 = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
                        b = ((DataBufferByte) newImage.getRaster().getDataBuffer()).getData();
                        // For four channels the offsets run 3, 2, 1, 0, so channel 1 goes to the
                        // last byte of each ABGR pixel (red) and channel 4 to alpha at offset 0.
                        for (int k = 0, j = 3; k < r0.length; ++k, j += nChannel) {
                            b[j] = r0[k];
                        }
                        final byte r1[] = (byte[]) ip.getStack().getProcessor(2).getPixels();
                        for (int k = 0, j = 2; k < r1.length; ++k, j += nChannel) {
                            b[j] = r1[k];
                        }
                        final byte r2[] = (byte[]) ip.getStack().getProcessor(3).getPixels();
                        for (int k = 0, j = 1; k < r2.length; ++k, j += nChannel) {
                            b[j] = r2[k];
                        }
                        final byte r3[] = (byte[]) ip.getStack().getProcessor(4).getPixels();
                        for (int k = 0, j = 0; k < r3.length; ++k, j += nChannel) {
                            b[j] = r3[k];
                        }
                        break;
                    default:
                        throw new IllegalStateException("Number of channel not supported.");
                    }
                    break;
                case BufferedImage.TYPE_BYTE_INDEXED:
                    switch (image.getRaster().getNumBands()) {
                    case 1:
                        float max = 0f;
                        for (int k = 0; k < image.getColorModel().getColorSpace().getNumComponents(); ++k) {
                            max = Math.max(max, image.getColorModel().getColorSpace().getMaxValue(k));
                        }
                        if (max == 1f) {
                            System.out.print(" converting to type TYPE_BYTE_BINARY...");
                            newImage = createImageOfType(image, BufferedImage.TYPE_BYTE_BINARY);
                        } else {
                            System.out.print(" converting to type TYPE_BYTE_GRAY...");
                            newImage = createImageOfType(image, BufferedImage.TYPE_BYTE_GRAY);
                        }
                        break;
                    case 3:
                        System.out.print(" converting to type 3BYTE_BGR...");
                        newImage = createImageOfType(image, BufferedImage.TYPE_3BYTE_BGR);
                        break;
                    case 4:
                        System.out.print(" converting to type TYPE_4BYTE_ABGR...");
                        newImage = createImageOfType(image, BufferedImage.TYPE_4BYTE_ABGR);
                        break;
                    default:
                        throw new IOException("TYPE_BYTE_INDEXED image, and number of channels/bands not supported.");
                    }
                    copyBands(image, newImage);
                    break;
                }
                System.out.println(" successfully.");
                System.out.flush();
                imps[0] = null;
                return newImage;
            } else {
                return MatrixResult.readPgm(path);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * format is matched case by case: lowercase names are upper-cased for the JAI filestore, "tif"
     * becomes "TIFF", and PGM goes to MatrixResult.writePgm. Mixed case such as "Png", as well as "jpeg" and
     * "gif", throws IllegalArgumentException. A null format throws NullPointerException at the
     * String switch.
     */
    public static void writeImageJai(
            final BufferedImage image,
            final String path,
            final String format) throws IOException {
        System.out.print(new StringBuilder().append("Writing image (JAI) '").append(path).append("'... (")
                .append(image.getWidth()).append('x').append(image.getHeight()).append(" <=> ")
                .append(image.getWidth() * image.getHeight()).append(" pixels on ")
                .append(image.getRaster().getNumBands()).append(" channel")
                .append(1 < image.getRaster().getNumBands() ? "s" : "").append(", Type ")
                .append(imageTypeName(image.getType())).append(", DataBuffer")
                .append(dataBufferTypeName(image.getRaster().getDataBuffer().getDataType())).append(" on ")
                .append(image.getColorModel().getPixelSize()).append(" bits)...").toString());
        System.out.flush();
        switch (format) {
        case "bmp":
        case "jpg":
        case "png":
        case "pnm":
        case "tiff":
            JAI.create("filestore", image, path, format.toUpperCase());
            break;
        case "BMP":
        case "JPG":
        case "PNG":
        case "PNM":
        case "TIFF":
            JAI.create("filestore", image, path, format);
            break;
        case "tif":
        case "TIF":
            JAI.create("filestore", image, path, "TIFF");
            break;
        case "PGM":
        case "pgm":
            MatrixResult.writePgm(path, image);
            break;
        default:
            throw new IllegalArgumentException("Format not supported.");
        }
        System.out.println(" successfully.");
        System.out.flush();
    }

    /**
     * Maps a formatCode value to a writer name and writes with ImageIO, going to writeImageJai
     * when ImageIO throws IllegalArgumentException or reports no writer; code 8 (TIFF) goes
     * straight to JAI. Every throwable leaves through rethrow.
     */
    public static void writeImage(
            final BufferedImage image,
            final String path,
            int imageType) {
        try {
            final String format;
            // format codes as returned by formatCode
            switch (imageType) {
            case 0:
                format = "BMP";
                break;
            case 2:
                format = "GIF";
                break;
            case 3:
                format = "JPEG";
                break;
            case 5:
                format = "PGM";
                break;
            case 6:
                format = "PNG";
                break;
            case 8:
                format = "TIFF";
                writeImageJai(image, path, format);
                return;
            case 12:
                format = "PICT";
                break;
            case 13:
                format = "IFF";
                break;
            default:
                throw new IllegalArgumentException("Format not supported.");
            }
            // The absolute path is passed to MatrixResult.writePgm and to the JAI fallback, while ImageIO
            // gets the File itself.
            final File f = new File(path);
            System.out.print(new StringBuilder().append("Writing image '").append(f).append("' (")
                    .append(image.getWidth()).append('x').append(image.getHeight()).append(" <=> ")
                    .append(image.getWidth() * image.getHeight()).append(" pixels on ")
                    .append(image.getRaster().getNumBands()).append(" channel")
                    .append(1 < image.getRaster().getNumBands() ? "s" : "").append(", Type ")
                    .append(imageTypeName(image.getType())).append(", DataBuffer")
                    .append(dataBufferTypeName(image.getRaster().getDataBuffer().getDataType())).append(" on ")
                    .append(image.getColorModel().getPixelSize()).append(" bits)...").toString());
            System.out.flush();
            boolean ret = true;
            try {
                // format holds an upper-case name at this point, so of the two tests only "PGM"
                // can match.
                if (sameChars(format, "pgm") || sameChars(format, "PGM")) {
                    MatrixResult.writePgm(f.getAbsolutePath(), image);
                } else {
                    ret = ImageIO.write(image, format, f);
                }
            } catch (IllegalArgumentException ex) {
                System.out.println("\033[31m failed! New try using JAI.\033[0m");
                System.out.flush();
                // writeImageJai accepts only BMP, JPG, PNG, PNM, TIF(F) and PGM names, so a
                // fallback for JPEG, GIF, PICT or IFF ends in its IllegalArgumentException, passed
                // on by rethrow.
                writeImageJai(image, f.getAbsolutePath(), format);
                return;
            }
            // ImageIO found no writer for this format: fall back to JAI
            if (!ret) {
                System.out.println("\033[31m failed! New try using JAI.\033[0m");
                System.out.flush();
                writeImageJai(image, f.getAbsolutePath(), format);
                return;
            }
            System.out.println(" successfully.");
            System.out.flush();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Returns a code per known extension, matched exactly in all-lower or all-upper case ("Png"
     * gives -1): 0 bmp, 1 eps, 2 gif, 3 jpg or jpeg, 4 jp2, 5 pgm, 6 png, 7 pnm, 8 tif or tiff, 9
     * ppm, 10 ser, -1 anything else. A null extension also gives -1, since sameChars returns false
     * for null.
     */
    public static int formatCode(String extension) {
        if (sameChars(extension, "bmp") || sameChars(extension, "BMP")) {
            return 0;
        } else if (sameChars(extension, "eps") || sameChars(extension, "EPS")) {
            return 1;
        } else if (sameChars(extension, "gif") || sameChars(extension, "GIF")) {
            return 2;
        } else if (sameChars(extension, "jpg") || sameChars(extension, "JPG")
                || sameChars(extension, "jpeg") || sameChars(extension, "JPEG")) {
            return 3;
        } else if (sameChars(extension, "jp2") || sameChars(extension, "JP2")) {
            return 4;
        } else if (sameChars(extension, "pgm") || sameChars(extension, "PGM")) {
            return 5;
        } else if (sameChars(extension, "ppm") || sameChars(extension, "PPM")) {
            return 9;
        } else if (sameChars(extension, "png") || sameChars(extension, "PNG")) {
            return 6;
        } else if (sameChars(extension, "pnm") || sameChars(extension, "PNM")) {
            return 7;
        } else if (sameChars(extension, "tiff") || sameChars(extension, "TIFF")
                || sameChars(extension, "tif") || sameChars(extension, "TIF")) {
            return 8;
        } else if (sameChars(extension, "ser") || sameChars(extension, "SER")) {
            return 10;
        } else {
            return -1;
        }
    }


    /**
     * Asks BufferPool for an image of the same size and type: TYPE_CUSTOM images by buffer type
     * and band count, standard types by type alone. Nothing here clears the pooled image; thin,
     * for one, clears its result itself.
     */
    public static BufferedImage createImageLike(final BufferedImage image) {
        final BufferPool imageLoader = BufferPool.getInstance();
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int channels = image.getRaster().getNumBands();
        switch (image.getType()) {
        case BufferedImage.TYPE_CUSTOM:
            switch (image.getRaster().getDataBuffer().getDataType()) {
            case DataBuffer.TYPE_DOUBLE:
                return imageLoader.getDoubleImage(width, height, channels);
            case DataBuffer.TYPE_FLOAT:
                return imageLoader.getFloatImage(width, height, channels);
            case DataBuffer.TYPE_INT:
                return imageLoader.getIntImage(width, height, channels);
            default:
                throw new IllegalArgumentException("DataBuffer type not handled.");
            }
        default:
            return imageLoader.getImage(width, height, image.getType());
        }
    }

    /**
     * Only the eight listed standard types are allowed; the pooled image gets the width and height
     * of image, not its contents.
     */
    public static BufferedImage createImageOfType(final BufferedImage image, final int type) {
        final BufferPool imageLoader;
        switch (type) {
        case BufferedImage.TYPE_3BYTE_BGR:
        case BufferedImage.TYPE_4BYTE_ABGR:
        case BufferedImage.TYPE_BYTE_BINARY:
        case BufferedImage.TYPE_BYTE_GRAY:
        case BufferedImage.TYPE_INT_ARGB:
        case BufferedImage.TYPE_INT_RGB:
        case BufferedImage.TYPE_USHORT_GRAY:
        case BufferedImage.TYPE_INT_BGR:
            imageLoader = BufferPool.getInstance();
            return imageLoader.getImage(image.getWidth(), image.getHeight(), type);
        default:
            throw new IllegalArgumentException("Type or DataBuffer not supported (yet).");
        }
    }

    /**
     * Fills a like-typed pooled image by copying the whole backing array in one arraycopy, so the
     * copy keeps the same samples in the same layout, row padding of binary images included.
     */
    public static BufferedImage copyImage(final BufferedImage image) {
        final BufferedImage copy = createImageLike(image);
        switch (image.getType()) {
        case BufferedImage.TYPE_CUSTOM:
            switch (image.getRaster().getDataBuffer().getDataType()) {
            case DataBuffer.TYPE_DOUBLE: {
                double src[] = ((DataBufferDouble) image.getRaster().getDataBuffer()).getData();
                double dst[] = ((DataBufferDouble) copy.getRaster().getDataBuffer()).getData();
                System.arraycopy(src, 0, dst, 0, src.length);
                return copy;
            }
            case DataBuffer.TYPE_FLOAT: {
                float src[] = ((DataBufferFloat) image.getRaster().getDataBuffer()).getData();
                float dst[] = ((DataBufferFloat) copy.getRaster().getDataBuffer()).getData();
                System.arraycopy(src, 0, dst, 0, src.length);
                return copy;
            }
            case DataBuffer.TYPE_INT: {
                int src[] = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                int dst[] = ((DataBufferInt) copy.getRaster().getDataBuffer()).getData();
                System.arraycopy(src, 0, dst, 0, src.length);
                return copy;
            }
            default:
                throw new IllegalArgumentException("DataBuffer type not supported (yet).");
            }
        case BufferedImage.TYPE_BYTE_BINARY:
        case BufferedImage.TYPE_BYTE_GRAY:
        case BufferedImage.TYPE_3BYTE_BGR:
        case BufferedImage.TYPE_4BYTE_ABGR: {
            byte src[] = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
            byte dst[] = ((DataBufferByte) copy.getRaster().getDataBuffer()).getData();
            System.arraycopy(src, 0, dst, 0, src.length);
            break;
        }
        case BufferedImage.TYPE_INT_ARGB:
        case BufferedImage.TYPE_INT_RGB:
        case BufferedImage.TYPE_INT_BGR: {
            int src[] = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
            int dst[] = ((DataBufferInt) copy.getRaster().getDataBuffer()).getData();
            System.arraycopy(src, 0, dst, 0, src.length);
            break;
        }
        case BufferedImage.TYPE_USHORT_GRAY: {
            short src[] = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
            short dst[] = ((DataBufferUShort) copy.getRaster().getDataBuffer()).getData();
            System.arraycopy(src, 0, dst, 0, src.length);
            break;
        }
        default:
            throw new IllegalArgumentException("Image type not supported (yet).");
        }
        return copy;
    }

    /**
     * Same wholesale array copy into an existing destination, guarded by hasSameTypeAndSize;
     * unlike copyImage, TYPE_CUSTOM byte buffers are accepted.
     */
    public static void copyPixels(
            final BufferedImage source,
            final BufferedImage destination) {
        if (!hasSameTypeAndSize(source, destination)) {
            throw new IllegalArgumentException("Images have different types or Dimensions.");
        }
        switch (source.getType()) {
        case BufferedImage.TYPE_CUSTOM:
            switch (source.getRaster().getDataBuffer().getDataType()) {
            case DataBuffer.TYPE_BYTE: {
                byte src[] = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
                byte dst[] = ((DataBufferByte) destination.getRaster().getDataBuffer()).getData();
                System.arraycopy(src, 0, dst, 0, src.length);
            }
                break;
            case DataBuffer.TYPE_DOUBLE: {
                double src[] = ((DataBufferDouble) source.getRaster().getDataBuffer()).getData();
                double dst[] = ((DataBufferDouble) destination.getRaster().getDataBuffer()).getData();
                System.arraycopy(src, 0, dst, 0, src.length);
            }
                break;
            case DataBuffer.TYPE_FLOAT: {
                float src[] = ((DataBufferFloat) source.getRaster().getDataBuffer()).getData();
                float dst[] = ((DataBufferFloat) destination.getRaster().getDataBuffer()).getData();
                System.arraycopy(src, 0, dst, 0, src.length);
            }
                break;
            case DataBuffer.TYPE_INT: {
                int src[] = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();
                int dst[] = ((DataBufferInt) destination.getRaster().getDataBuffer()).getData();
                System.arraycopy(src, 0, dst, 0, src.length);
            }
                break;
            default:
                throw new IllegalArgumentException("DataBuffer type not supported (yet).");
            }
            break;
        case BufferedImage.TYPE_BYTE_BINARY:
        case BufferedImage.TYPE_BYTE_GRAY:
        case BufferedImage.TYPE_3BYTE_BGR:
        case BufferedImage.TYPE_4BYTE_ABGR: {
            byte src[] = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
            byte dst[] = ((DataBufferByte) destination.getRaster().getDataBuffer()).getData();
            System.arraycopy(src, 0, dst, 0, src.length);
        }
            break;
        case BufferedImage.TYPE_INT_ARGB:
        case BufferedImage.TYPE_INT_RGB:
        case BufferedImage.TYPE_INT_BGR: {
            int src[] = ((DataBufferInt) source.getRaster().getDataBuffer()).getData();
            int dst[] = ((DataBufferInt) destination.getRaster().getDataBuffer()).getData();
            System.arraycopy(src, 0, dst, 0, src.length);
        }
            break;
        case BufferedImage.TYPE_USHORT_GRAY: {
            short src[] = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
            short dst[] = ((DataBufferUShort) destination.getRaster().getDataBuffer()).getData();
            System.arraycopy(src, 0, dst, 0, src.length);
        }
            break;
        default:
            throw new IllegalArgumentException("Images type not supported (yet).");
        }
    }

    public static void copyChannelInterleaved(
            final BufferedImage source,
            final BufferedImage destination,
            final int channel) {
        if (!hasSameSize(source, destination)) {
            throw new IllegalArgumentException("Images have different Dimensions.");
        }
        final int channels = destination.getRaster().getNumBands();
        switch (source.getType()) {
        case BufferedImage.TYPE_BYTE_GRAY:
            if (destination.getType() != BufferedImage.TYPE_3BYTE_BGR && destination.getType() != BufferedImage.TYPE_4BYTE_ABGR) {
                throw new IllegalArgumentException("Destination image type must be TYPE_3BYTE_BGR or TYPE_4BYTE_ABGR.");
            }
            byte[] s = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
            byte[] b = ((DataBufferByte) destination.getRaster().getDataBuffer()).getData();
            // Source pixel k goes to destination byte k * channels + channel, so channel is a
            // memory offset: in TYPE_3BYTE_BGR 0 is blue and 2 is red. Example: 3 channels,
            // channel 2, pixel 4 goes to byte 14.
            for (int k = 0, j = channel; k < s.length; ++k, j += channels) {
                b[j] = s[k];
            }
            break;
        default:
            throw new IllegalArgumentException("Source image type not supported (yet).");
        }
    }

    /**
     * Returns a float image: pooled when coded is false, otherwise a fresh image over an
     * XyzColorSpace with a float ComponentColorModel, gray for one channel and RGB otherwise.
     */
    public static BufferedImage createBufferedImage(
            final int width,
            final int height,
            final int channels,
            final boolean coded) {
        if (!coded) {
            BufferPool bufferPool = BufferPool.getInstance();
            return bufferPool.getFloatImage(width, height, channels);
        } else {
            final XyzColorSpace colorSpace = new XyzColorSpace(channels == 1 ? ColorSpace.TYPE_GRAY : ColorSpace.TYPE_RGB, channels);
            // null bit sizes let ComponentColorModel derive them from the float transfer type; the
            // model has no alpha and is opaque.
            ColorModel colorModel = new ComponentColorModel(colorSpace, null, false, false, ColorModel.OPAQUE, DataBuffer.TYPE_FLOAT);

            return new BufferedImage(colorModel, colorModel.createCompatibleWritableRaster(width, height), false, null);
        }
    }

    /**
     * Int counterpart of createBufferedImage: pooled when coded is false, otherwise a fresh int
     * image over an XyzColorSpace.
     */
    public static BufferedImage createFilledImage(
            final int width,
            final int height,
            final int channels,
            final boolean coded) {
        if (!coded) {
            BufferPool bufferPool = BufferPool.getInstance();
            return bufferPool.getIntImage(width, height, channels);
        } else {
            final XyzColorSpace colorSpace = new XyzColorSpace(channels == 1 ? ColorSpace.TYPE_GRAY : ColorSpace.TYPE_RGB, channels);
            final int[] minima = new int[channels];
            // The array passed to ComponentColorModel is the per-component bit count, 32 for each
            // channel, matching the 32-bit int transfer type.
            Arrays.fill(minima, 32);
            ColorModel colorModel = new ComponentColorModel(colorSpace, minima, false, false, Transparency.OPAQUE, DataBuffer.TYPE_INT);

            return new BufferedImage(colorModel, colorModel.createCompatibleWritableRaster(width, height), false, null);
        }
    }

    /**
     * Returns a TYPE_4BYTE_ABGR image where each label of the first band of labels gets its own
     * opaque colour and label 0 is black. The colour is the label times an odd constant modulo
     * 2^24, so labels below 2^24 never share a colour.
     */
    public static BufferedImage colorize(BufferedImage labels) {
        final int w = labels.getWidth();
        final int h = labels.getHeight();
        final WritableRaster raster = labels.getRaster();
        final BufferedImage colors = new BufferedImage(w, h, TYPE_4BYTE_ABGR);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // setRGB takes a packed ARGB int and stores it into the image's A, B, G, R bytes;
                // 0xFF000000 makes every pixel opaque.
                colors.setRGB(x, y, 0xFF000000 | ((raster.getSample(x, y, 0) * 0x9E3779B1) & 0xFFFFFF));
            }
        }
        return colors;
    }

    /**
     * Writes into max the sample-wise maximum of img1 and img2. All three
     * images must have the same type and dimensions.
     */
    public static void pixelwiseMax(BufferedImage img1, BufferedImage img2, BufferedImage max) {
        if (!hasSameTypeAndSize(img1, img2) || !hasSameTypeAndSize(img1, max)) {
            throw new IllegalArgumentException("Images must have same dimensions and type.");
        }
        switch (img1.getType()) {
            case TYPE_INT_RGB:
            case TYPE_INT_BGR:
            case TYPE_INT_ARGB: {
                int w = img1.getWidth();
                int h = img1.getHeight();
                final WritableRaster raster1 = img1.getRaster();
                final WritableRaster raster2 = img2.getRaster();
                final WritableRaster raster = max.getRaster();

                final int nChannels = raster.getNumBands();
                // Packed int pixels are compared band by band through the raster, so each of R, G,
                // B and A is maximised independently: 0x00FF0000 and 0x0000FF00 give 0x00FFFF00.
                for (int k = 0; k < nChannels; k++) {
                    for (int i = 0; i < h; i++) {
                        for (int j = 0; j < w; j++) {
                            if (raster1.getSample(j, i, k) <= raster2.getSample(j, i, k)) {
                                raster.setSample(j, i, k, raster2.getSample(j, i, k));
                            } else {
                                raster.setSample(j, i, k, raster1.getSample(j, i, k));
                            }
                        }
                    }
                }

                break;
            }
            case TYPE_3BYTE_BGR:
            case TYPE_4BYTE_ABGR:
            case TYPE_BYTE_GRAY: {

                byte[] data1 = ((DataBufferByte) img1.getRaster().getDataBuffer()).getData();
                byte[] data2 = ((DataBufferByte) img2.getRaster().getDataBuffer()).getData();
                byte[] data3 = ((DataBufferByte) max.getRaster().getDataBuffer()).getData();
                // Every byte of the buffer, all channels included, gets the unsigned maximum of
                // the two images' bytes.
                selectBytesByComparison(data1, ">=", data2, data1, data2, data3);
                break;
            }
            case TYPE_USHORT_GRAY: {

                short[] data1 = ((DataBufferUShort) img1.getRaster().getDataBuffer()).getData();
                short[] data2 = ((DataBufferUShort) img2.getRaster().getDataBuffer()).getData();
                short[] data3 = ((DataBufferUShort) max.getRaster().getDataBuffer()).getData();
                compareShortsPairSelectShorts(data1, ">=", data2, data1, data2, data3);
                break;
            }
            case TYPE_BYTE_BINARY: {

                byte[] data1 = ((DataBufferByte) img1.getRaster().getDataBuffer()).getData();
                byte[] data2 = ((DataBufferByte) img2.getRaster().getDataBuffer()).getData();
                byte[] data3 = ((DataBufferByte) max.getRaster().getDataBuffer()).getData();
                compareBitPlanesSelect(data1, ">=", data2, data1, data2, data3, img1.getWidth(), img1.getHeight());
                break;
            }
            default:
                throw new IllegalArgumentException("Image type not supported.");
        }
    }

    /**
     * Clear the image. All samples are set to zero.
     *
     * @param img the image to be cleared
     * @param value not used; the samples are always set to zero
     */
    public static void clearImage(BufferedImage img, int value) {
        // Filling the whole backing array also zeroes the padding bits of packed binary rows.
        switch (img.getType()) {
            case TYPE_CUSTOM: {
                switch (img.getRaster().getDataBuffer().getDataType()) {
                    case DataBuffer.TYPE_INT:
                        Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), 0);
                        break;
                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                }
                break;
            }
            case TYPE_INT_RGB:
            case TYPE_INT_ARGB:
            case TYPE_INT_BGR:
                Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), 0);
                break;
            case TYPE_3BYTE_BGR:
            case TYPE_4BYTE_ABGR:
            case TYPE_BYTE_GRAY:
            case TYPE_BYTE_BINARY:
                Arrays.fill(((DataBufferByte) img.getRaster().getDataBuffer()).getData(), (byte) 0);
                break;
            case TYPE_USHORT_GRAY:
                Arrays.fill(((DataBufferUShort) img.getRaster().getDataBuffer()).getData(), (short) 0);
                break;
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }
    }

    /**
     * Marks the boundary samples of the foreground of an image: a nonzero
     * sample is marked (set to the maximum value, or to 1 in a TYPE_BYTE_BINARY
     * image) in a new image of the same type and size when it lies on the
     * first/last row or column, or when one of its 4-neighbors or one of its
     * diagonal neighbors is zero. All other samples of the result are zero.
     *
     * @param img the image whose foreground boundary is marked
     * @param notStrict not used; the diagonal neighbors are always checked
     * @return the new image holding the marked samples
     */
    public static BufferedImage thin(BufferedImage img, boolean notStrict) {
        BufferedImage white = createImageLike(img);
        final int w = img.getWidth();
        final int h = img.getHeight();
        final int wMinus1 = w - 1;    // the last column
        final int hMinus1 = h - 1;    // the last row
        if (!hasSameTypeAndSize(img, white)) {
            throw new IllegalArgumentException("Images have different types or dimensions.");
        }
        // The pooled result may hold earlier samples, so it is zeroed before any mark; unmarked
        // pixels rely on this zero.
        clearImage(white, 0);
        int i, j, k;
        switch (img.getType()) {
            case TYPE_CUSTOM: {
                switch (img.getRaster().getDataBuffer().getDataType()) {
                    case DataBuffer.TYPE_INT: {
                        int[] intpixels = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
                        int[] intpixelsWhite = ((DataBufferInt) white.getRaster().getDataBuffer()).getData();
                        k = 0;
                        for (i = 0; i < h; i++) {
                            for (j = 0; j < w; j++, k++) {
                                // Example: a 3 x 3 block of nonzero samples inside a larger zero
                                // image has its centre's eight neighbours all nonzero, so the
                                // centre stays 0 and the other eight are marked with 0x7FFFFFFF,
                                // which is Integer.MAX_VALUE.
                                if (intpixels[k] != 0) {
                                    // The border test comes first, so k - 1, k + 1, k - w, k + w
                                    // and the diagonals below are only read for inner pixels and
                                    // stay inside the array.
                                    if ((j == 0) || (i == 0) || (j == wMinus1) || (i == hMinus1)) {
                                        // mark, since the sample lies on the image border
                                        intpixelsWhite[k] = 0x7FFFFFFF;
                                    } else if ((intpixels[k - 1] == 0) || (intpixels[k + 1] == 0) || (intpixels[k - w] == 0) || (intpixels[k + w] == 0)) {
                                        // mark, since at least one neighbor in four-neighborhood is background
                                        intpixelsWhite[k] = 0x7FFFFFFF;
                                    } else if ((intpixels[k - w - 1] == 0) || (intpixels[k - w + 1] == 0)) {
                                        // mark, since an upper diagonal neighbor is background
                                        intpixelsWhite[k] = 0x7FFFFFFF;
                                    } else if ((intpixels[k + w - 1] == 0) || (intpixels[k + w + 1] == 0)) {
                                        // mark, since a lower diagonal neighbor is background
                                        intpixelsWhite[k] = 0x7FFFFFFF;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("DataBuffer type not supported (yet).");
                }
                break;
            }
            case TYPE_BYTE_BINARY: {
                if (white.getType() != TYPE_BYTE_BINARY) {
                    throw new IllegalArgumentException("The resulting image is not binary.");
                }
                final WritableRaster raster = img.getRaster();
                final WritableRaster rasterWhite = white.getRaster();
                for (i = 0; i < h; i++) {
                    for (j = 0; j < w; j++) {
                        // Binary rasters are read bit by bit through getSample and marked with 1,
                        // the only nonzero value a bit holds.
                        if (raster.getSample(j, i, 0) != 0) {
                            if ((j == 0) || (i == 0) || (j == wMinus1) || (i == hMinus1)) {
                                // mark, since the sample lies on the image border
                                rasterWhite.setSample(j, i, 0, 1);
                            } else if (raster.getSample(j - 1, i, 0) == 0
                                    || raster.getSample(j + 1, i, 0) == 0
                                    || raster.getSample(j, i - 1, 0) == 0
                                    || raster.getSample(j, i + 1, 0) == 0) {
                                // mark, since at least one neighbor in four-neighborhood is background
                                rasterWhite.setSample(j, i, 0, 1);
                            } else if (raster.getSample(j - 1, i - 1, 0) == 0
                                    || raster.getSample(j + 1, i - 1, 0) == 0) {
                                // mark, since an upper diagonal neighbor is background
                                rasterWhite.setSample(j, i, 0, 1);
                            } else if (raster.getSample(j - 1, i + 1, 0) == 0
                                    || raster.getSample(j + 1, i + 1, 0) == 0) {
                                // mark, since a lower diagonal neighbor is background
                                rasterWhite.setSample(j, i, 0, 1);
                            }
                        }
                    }
                }
                break;
            }
            case TYPE_BYTE_GRAY: {
                byte[] bytepixels = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
                byte[] bytepixelsWhite = ((DataBufferByte) white.getRaster().getDataBuffer()).getData();
                k = 0;
                for (i = 0; i < h; i++) {
                    for (j = 0; j < w; j++, k++) {
                        if (((int) bytepixels[k] & 0xFF) != 0) {
                            if ((j == 0) || (i == 0) || (j == wMinus1) || (i == hMinus1)) {
                                // mark, since the sample lies on the image border
                                bytepixelsWhite[k] = (byte) 0xFF;
                            } else if (((int) bytepixels[k - 1] & 0xFF) == 0x00
                                    || ((int) bytepixels[k + 1] & 0xFF) == 0x00
                                    || ((int) bytepixels[k - w] & 0xFF) == 0x00
                                    || ((int) bytepixels[k + w] & 0xFF) == 0x00) {
                                // mark, since at least one neighbor in four-neighborhood is background
                                bytepixelsWhite[k] = (byte) 0xFF;
                            } else if (((int) bytepixels[k - w - 1] & 0xFF) == 0x00
                                    || ((int) bytepixels[k - w + 1] & 0xFF) == 0x00) {
                                // mark, since an upper diagonal neighbor is background
                                bytepixelsWhite[k] = (byte) 0xFF;
                            } else if (((int) bytepixels[k + w - 1] & 0xFF) == 0x00
                                    || ((int) bytepixels[k + w + 1] & 0xFF) == 0x00) {
                                // mark, since a lower diagonal neighbor is background
                                bytepixelsWhite[k] = (byte) 0xFF;
                            }
                        }
                    }
                }
                break;
            }
            case TYPE_USHORT_GRAY: {
                short[] sh = ((DataBufferUShort) img.getRaster().getDataBuffer()).getData();
                short[] shw = ((DataBufferUShort) white.getRaster().getDataBuffer()).getData();
                k = 0;
                for (i = 0; i < h; i++) {
                    for (j = 0; j < w; j++, k++) {
                        if (((int) sh[k] & 0xFFFF) != 0) {
                            if ((j == 0) || (i == 0) || (j == wMinus1) || (i == hMinus1)) {
                                // mark, since the sample lies on the image border
                                shw[k] = (short) 0xFFFF;
                            } else if (((int) sh[k - 1] & 0xFFFF) == 0x0000
                                    || ((int) sh[k + 1] & 0xFFFF) == 0x0000
                                    || ((int) sh[k - w] & 0xFFFF) == 0x0000
                                    || ((int) sh[k + w] & 0xFFFF) == 0x0000) {
                                // mark, since at least one neighbor in four-neighborhood is background
                                shw[k] = (short) 0xFFFF;
                            } else if (((int) sh[k - w - 1] & 0xFFFF) == 0x0000
                                    || ((int) sh[k - w + 1] & 0xFFFF) == 0x0000) {
                                // mark, since an upper diagonal neighbor is background
                                shw[k] = (short) 0xFFFF;
                            } else if (((int) sh[k + w - 1] & 0xFFFF) == 0x0000
                                    || ((int) sh[k + w + 1] & 0xFFFF) == 0x0000) {
                                // mark, since a lower diagonal neighbor is background
                                shw[k] = (short) 0xFFFF;
                            }
                        }
                    }
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }

        return white;
    }

    /**
     * Check whether both images have identical px geometry up to maybe their type.
     * I.e. whether they have the same width and the same height.
     *
     */
    public static boolean hasSameSize(BufferedImage img1, BufferedImage img2) {
        if ((img1.getWidth() == img2.getWidth()) && (img1.getHeight() == img2.getHeight())) {
            return true;
        }
        return false;
    }

    /**
     * Check whether both images have identical px geometry including also
     * their type.
     * I.e. whether they have the same width, the same height and
     * the same image type; images of TYPE_CUSTOM must also have
     * the same data buffer type.
     *
     */
    public static boolean hasSameTypeAndSize(BufferedImage img1, BufferedImage img2) {
        if (img1.getType() != img2.getType()) {
            return false;
        }
        if (img1.getType() == BufferedImage.TYPE_CUSTOM) {
            if (img1.getRaster().getDataBuffer().getDataType() != img2.getRaster().getDataBuffer().getDataType()) {
                return false;
            }
        }
        return hasSameSize(img1, img2);
    }

    
    /**
     * Tests whether the image is completely black (all pixels are zero).
     *
     */
    public static boolean isEmpty(BufferedImage img) {
        final int w = img.getWidth();
        final int h = img.getHeight();
        // Byte and ushort types scan their backing array directly; every other type, packed int
        // and custom ones included, goes through the raster sample by sample.
        switch (img.getType()) {
            case TYPE_3BYTE_BGR:
            case TYPE_BYTE_GRAY:
            case TYPE_BYTE_BINARY: {
                byte[] by = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
                for (int k = 0; k < by.length; k++) {
                    if (by[k] != 0) {
                        return false;
                    }
                }
                break;
            }
            case TYPE_4BYTE_ABGR: {
                byte[] by = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
                for (int k = 1; k < by.length; k += 4) {  // ABGR - the alpha byte of each pixel is skipped
                    if (by[k] != 0 || by[k + 1] != 0 || by[k + 2] != 0) { // it is enough to check if only BGR is zero
                        return false;
                    }
                }

                break;
            }
            case TYPE_USHORT_GRAY: {
                short[] sh = ((DataBufferUShort) img.getRaster().getDataBuffer()).getData();
                for (int k = 0; k < sh.length; k++) {
                    if (sh[k] != 0) {
                        return false;
                    }
                }

                break;
            }
            default: {
                final WritableRaster raster = img.getRaster();

                final int nBands = raster.getNumBands();

                for (int i = 0; i < h; i++) {
                    for (int j = 0; j < w; j++) {
                        for (int k = 0; k < nBands; k++) {
                            if (raster.getSample(j, i, k) != 0) {
                                return false;
                            }
                        }
                    }
                }

                break;
            }
        }

        return true;
    }

    /**
     * Estimate whether the image is grayscale (single-band) - then return true -
     * or multiband/colored - then return false.
     *
     */
    public static boolean isGray(BufferedImage img) {
        // Only TYPE_BYTE_GRAY, TYPE_USHORT_GRAY and single-band TYPE_CUSTOM count as gray; binary
        // and indexed images count as not gray, leaving isColor to decide by band count.
        switch (img.getType()) {
            case BufferedImage.TYPE_3BYTE_BGR:
                break;
            case BufferedImage.TYPE_4BYTE_ABGR:
                break;
            case BufferedImage.TYPE_BYTE_BINARY:
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
                return true;
            case BufferedImage.TYPE_BYTE_INDEXED:
                break;
            case BufferedImage.TYPE_CUSTOM:
                if (img.getRaster().getNumBands() == 1) {
                    return true;
                }
                break;
            case BufferedImage.TYPE_INT_ARGB:
                break;
            case BufferedImage.TYPE_INT_ARGB_PRE:
                break;
            case BufferedImage.TYPE_INT_BGR:
                break;
            case BufferedImage.TYPE_INT_RGB:
                break;
            case BufferedImage.TYPE_USHORT_565_RGB:
                break;
            case BufferedImage.TYPE_USHORT_555_RGB:
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Estimate whether the image is NOT grayscale but a
     * multiband/colored image: it is not gray and
     * has more than one band.
     *
     */
    public static boolean isColor(BufferedImage img) {
        if (isGray(img)) {
            return false;
        }
        // A single-band binary or indexed image is neither gray nor colour by these two tests.
        if (img.getRaster().getNumBands() > 1) {
            return true;
        }
        return false;
    }

    public static void initialize() {
        try {
            System.out.println("\u001B[34m" + "\nStart Initializations:" + "\u001B[0m");
            System.out.print("\u001B[34m" + "Environment: ");
            String osName = System.getProperty("os.name");
            String osArch = System.getProperty("os.arch");
            String osVersion = System.getProperty("os.version");
            System.out.println("\u001B[32m" + osName + " (" + osVersion + "), " + osArch + "\u001B[0m");
            CoreLoader.loadCore();
            System.out.println("\u001B[34m" + "Initializations over." + "\n" + "\u001B[0m");

        } catch (IOException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Both streams are flushed around the stack trace so trace and message come out in
            // order on a shared console.
            System.err.flush();
            System.out.flush();
            e.printStackTrace();
            System.err.flush();
            System.out.flush();
            System.err.println("Exception from Native class during the initialization. The program cannot start!");
            // The process ends here with exit status 1.
            System.exit(1);
        }
    }

    public static boolean containsInt(List inL, int val) {
        // The raw List is cast unchecked to List<Integer>; a non-Integer element throws
        // ClassCastException and a null element NullPointerException when unboxed.
        for (int x : (List<Integer>) inL) {
            if (x == val) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsString(List inL, String str) {
        // str.equals(o) tolerates null elements but needs a non-null str.
        for (Object o : inL) {
            if (str.equals(o)) {
                return true;
            }
        }
        return false;
    }

    public static List lineCells(int startx, int starty, int targetx, int targety) {
        // Bresenham's line algorithm from (0, 0) to (targetx, targety);
        // startx and starty are not used.
        List cells = new ArrayList((int) (1.15 * Math.max(Math.abs(targetx), Math.abs(targety))));
        // The list holds every grid cell of the line, both ends included: the larger absolute
        // delta plus one cells. Example: target (5, 2) gives (0,0), (1,0), (2,1), (3,1), (4,2),
        // (5,2).
        int x = 0;
        int y = 0;
        int dx = targetx;
        int dy = targety;
        int abs_dx = Math.abs(dx);
        int abs_dy = Math.abs(dy);
        // For a zero delta the increment is -1, but along that axis it is never applied: a zero
        // minor delta never lets the error term reach its threshold, and a zero major delta runs
        // no steps.
        int x_incr = (dx > 0) ? 1 : -1;
        int y_incr = (dy > 0) ? 1 : -1;

        cells.add(new IntCoordinates(0, 0));

        // Steps along the axis with the larger distance, one cell per step; the error term starts
        // at half that distance, so the minor coordinate moves near the middle of each run. A tie
        // such as (3, 3), or (0, 0), takes the y-major branch.
        if (abs_dx > abs_dy) {
            int errorT = abs_dx >> 1;
            for (int i = 1; i <= abs_dx; i++) {
                x += x_incr;
                errorT += abs_dy;
                if (errorT >= abs_dx) {
                    errorT -= abs_dx;
                    y += y_incr;
                }
                cells.add(new IntCoordinates(x, y));
            }

        } else {
            int errorT = abs_dy >> 1;
            for (int i = 1; i <= abs_dy; i++) {
                y += y_incr;
                errorT += abs_dx;
                if (errorT >= abs_dy) {
                    errorT -= abs_dy;
                    x += x_incr;
                }
                cells.add(new IntCoordinates(x, y));
            }
        }
        return cells;
    }
    
    /**
     * Builds six check images from the sorted byte images in directory header: for columns at 1/4,
     * 1/2 and 3/4 of the width, xWr[j] stacks that column of every file as one row; for rows at
     * the same fractions of the height, yWr[j] stacks that row. All six are then written as PNG
     * into homeDir.
     */
    public static void writeRegistrationCheck(String header, String homeDir) {
        BufferPool pool = BufferPool.getInstance();
        BufferedImage[] xWr = new BufferedImage[3];
        BufferedImage[] yWr = new BufferedImage[3];
        int[] x = new int[3];
        int[] y = new int[3];
        BufferedImage im;
        File d = new File(header);
        File[] files = d.listFiles(FileFilters.allImagesFilterPlus);
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            try {
                im = readImageFile(files[i]);
                int w = im.getWidth();
                int h = im.getHeight();
                byte[] by = ((DataBufferByte) im.getRaster().getDataBuffer()).getData();
                // The first file fixes the sample positions and the result sizes; later files are
                // read with the same w and h.
                if (xWr[0] == null) {
                    x[0] = w >> 2;
                    x[1] = w >> 1;
                    x[2] = (3 * w) >> 2;
                    for (int j = 0; j < 3; j++) {
                        // xWr images are h wide and files.length high, so file i's column becomes
                        // row i.
                        xWr[j] = pool.getImage(h, files.length, BufferedImage.TYPE_BYTE_GRAY);
                    }
                    y[0] = h >> 2;
                    y[1] = h >> 1;
                    y[2] = (3 * h) >> 2;
                    for (int j = 0; j < 3; j++) {
                        yWr[j] = pool.getImage(w, files.length, BufferedImage.TYPE_BYTE_GRAY);
                    }
                }
                for (int j = 0; j < 3; j++) {
                    byte[] byCur = ((DataBufferByte) xWr[j].getRaster().getDataBuffer()).getData();
                    int kF = x[j];
                    // kF walks down column x[j], w bytes per row, while kT fills row i of the
                    // column image.
                    int kT = i * h;
                    for (int k = 0; k < h; k++, kF += w) {
                        byCur[kT++] = by[kF];
                    }
                    byCur = ((DataBufferByte) yWr[j].getRaster().getDataBuffer()).getData();
                    // Row y[j] of the file is copied whole into row i of yWr[j].
                    System.arraycopy(by, y[j] * w, byCur, i * w, w);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while reading prints the trace and ends the JVM with status 0.
                System.exit(0);
            }
        }
        File ff = new File(homeDir);
        if (!ff.exists()) {
            ff.mkdirs();
        }
        for (int j = 0; j < 3; j++) {
            // 6 is the PNG code of writeImage.
            writeImage(xWr[j], ff.getAbsolutePath() + "/RegistratinCheckX_" + j + ".png", 6);
            writeImage(yWr[j], ff.getAbsolutePath() + "/RegistratinCheckY_" + j + ".png", 6);
        }
    }

    /**
     * Character-by-character equality, the same as s1.equals(s2) for non-null s2; a null s1 gives
     * false and a null s2 throws NullPointerException at s2.length().
     */
    public static boolean sameChars(String s1, String s2) {
        if (s1 == null) {
            return false;
        }
        if (s1.length() != s2.length()) {
            return false;
        }
        for (int i = 0; i < s1.length(); i++) {
            if (s1.charAt(i) != s2.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans back from the end for the last dot and returns what follows it: "a.b.tif" gives "tif",
     * "name." gives "", and a name without a dot gives null. A dot in a directory part counts too,
     * so "dir.v2/file" gives "v2/file".
     */
    public static String getExtension(String filename) {
        int pos = filename.length() - 1;
        while (pos>=0 && filename.charAt(pos) != '.') {
            pos--;
        }
        if (pos<0) {
            return null;
        }
        pos++;
        return filename.substring(pos);
    }

    /**
     * Returns what precedes the last dot: "a.b.tif" gives "a.b", ".hidden" gives "", and a name
     * without a dot gives null.
     */
    public static String stripExtension(String filename) {
        int pos = filename.length() - 1;
        while (pos>=0 && filename.charAt(pos) != '.') {
            pos--;
        }
        if (pos<0) {
            return null;
        }
        return filename.substring(0, pos);
    }
    
    /**
     * Short names of the BufferedImage type constants for log and error messages; an unknown value
     * throws IllegalArgumentException, which then surfaces from the logging or message code that
     * asked for it.
     */
    public static String imageTypeName(int imageType) {
        switch (imageType) {
            case BufferedImage.TYPE_3BYTE_BGR:
                return "3BYTE_BGR";
            case BufferedImage.TYPE_4BYTE_ABGR:
                return "4BYTE_ABGR";
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                return "4BYTE_ABGR_PRE";
            case BufferedImage.TYPE_BYTE_BINARY:
                return "BYTE_BINARY";
            case BufferedImage.TYPE_BYTE_GRAY:
                return "BYTE_GRAY";
            case BufferedImage.TYPE_BYTE_INDEXED:
                return "BYTE_INDEXED";
            case BufferedImage.TYPE_CUSTOM:
                return "CUSTOM";
            case BufferedImage.TYPE_INT_ARGB:
                return "INT_ARGB";
            case BufferedImage.TYPE_INT_ARGB_PRE:
                return "INT_ARGB_PRE";
            case BufferedImage.TYPE_INT_BGR:
                return "INT_BGR";
            case BufferedImage.TYPE_INT_RGB:
                return "INT_RGB";
            case BufferedImage.TYPE_USHORT_565_RGB:
                return "USHORT_565_RGB";
            case BufferedImage.TYPE_USHORT_555_RGB:
                return "USHORT_555_RGB";
            case BufferedImage.TYPE_USHORT_GRAY:
                return "USHORT_GRAY";
            default:
                throw new IllegalArgumentException("Default: unknow image type.");
        }
    }

    /**
     * Short names of the DataBuffer type constants for log messages; unknown values throw
     * IllegalArgumentException.
     */
    public static String dataBufferTypeName(int dataBufferType) {
        switch (dataBufferType) {
            case DataBuffer.TYPE_BYTE:
                return "Byte";
            case DataBuffer.TYPE_DOUBLE:
                return "Double";
            case DataBuffer.TYPE_FLOAT:
                return "Float";
            case DataBuffer.TYPE_INT:
                return "Int";
            case DataBuffer.TYPE_SHORT:
                return "Short";
            case DataBuffer.TYPE_UNDEFINED:
                return "Undefined";
            case DataBuffer.TYPE_USHORT:
                return "UShort";
            default:
                throw new IllegalArgumentException("Default: unknow type of DataBuffer.");
        }
    }

    /**
     * Throws thrown unchanged; the unchecked cast lets a checked exception leave a method that
     * does not declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast performs no check at run time and thrown leaves as is; the
        // RuntimeException return type only lets callers write throw rethrow(t), so the compiler
        // sees every path end.
        throw (T) thrown;
    }

}
