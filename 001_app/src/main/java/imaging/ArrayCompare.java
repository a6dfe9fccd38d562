package imaging;
import java.awt.image.BufferedImage;

/**
 * Static element-wise helpers that write into arrays the caller supplies. Only divideMatrix
 * allocates its result. The select methods take the operator as a string, which must be exactly
 * one of "==", "!=", ">", ">=", "<" or "<=".
 */
public class ArrayCompare {

    public int bitType = -1;
    public int maxIndex = -1;
    public double threshold = -1.0;
    public int channels;
    public int channelCount;
    public int depth;
    public BufferedImage image = null;
    public int height = -1;

    /**
     * Writes the absolute value of v[i] into v2[i]. v2 must already have v's length, and a
     * mismatch throws before anything is written. Passing the same array for both works in place,
     * since each element is read before it is written.
     */
    public static void absoluteInts(int[] v, int[] v2) {
        if (v.length != v2.length) {
            throw new IllegalArgumentException("Arrays have different dimensions.");
        }
        for (int i = 0; i < v.length; i++) {
            // Math.abs(Integer.MIN_VALUE) overflows and returns Integer.MIN_VALUE, so the output
            // can still hold that one negative value.
            v2[i] = Math.abs(v[i]);
        }
    }

   

    public static void absoluteDoubles(double[] v, double[] v2) {
        if (v.length != v2.length) {
            throw new IllegalArgumentException("Arrays have different dimensions.");
        }
        for (int i = 0; i < v.length; i++) {
            // Math.abs turns -0.0 into 0.0 and leaves NaN as NaN.
            v2[i] = Math.abs(v[i]);
        }
    }

    /**
     * Stores v1[i] + v2[i] into v. All three lengths are checked before any write, so a mismatch
     * leaves v untouched. v may be the same array as v1 or v2.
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
     * Returns a new matrix with every element divided by divideBy, and m is left as it was. For
     * {{2, 4}, {6, 8}} divided by 2.0 the result is {{1.0, 2.0}, {3.0, 4.0}}.
     */
    public static double[][] divideMatrix(double[][] m, double divideBy) {
        int rows;
        int cols;
        double out[][] = new double[m.length][];
        for (int i = 0; i < m.length; i++) {
            out[i] = new double[m[i].length];
        }
        rows = m.length;
        // m needs at least one row, because for an empty m the access to m[0] throws
        // ArrayIndexOutOfBoundsException. The column count for every row is taken from m[0].
        cols = m[0].length;
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                // This is floating-point division, so it never throws. With divideBy = 0, 3.0
                // becomes Infinity and 0.0 becomes NaN.
                out[j][i] = m[j][i] / divideBy;
            }
        }
        return out;
    }

    /**
     * Picks v3[i] where the comparison of v1[i] with v2[i] holds, and v4[i] otherwise. The count
     * comes from v1 alone and is never checked. v2, v3, v4 and output must each hold at least
     * v1.length elements; otherwise ArrayIndexOutOfBoundsException is thrown partway, leaving
     * output partly written. Entries of output past v1.length keep their old values. output may be
     * one of the inputs, since each index is read before it is written.
     */
    public static void selectIntsByComparison(int[] v1, String comparison, int[] v2, int[] v3, int[] v4, int[] output) {
        int n = v1.length;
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
                // An unknown operator throws before any element is written, so output stays
                // unchanged. A null comparison makes the string switch throw NullPointerException
                // instead.
                throw new IllegalArgumentException("Unknown operation");
        }
    }

    /**
     * For each element, takes v2[i] if the comparison of v1[i] with the scalar s1 holds, otherwise
     * the fixed value v3. v1 sets the count, and v2 and output must be at least as long.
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
     * Writes s2 where the comparison of v1[i] with s1 holds and s3 otherwise, so the first
     * v1.length entries of output hold only those two values. For v1 = {1, 5, 9}, ">", s1 = 4, s2
     * = 1 and s3 = 0, output becomes {0, 1, 1}.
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
     * Same selection as selectIntsByComparisonScalar, but it writes bytes. The test compares full
     * int values, so v1 is never narrowed to a byte.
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
     * v1 is compared as full ints, and v2 bytes are copied as they are. The fallback s2 is an int,
     * of which only the low byte is stored.
     */
    public static void selectIntsByComparisonBytes(int[] v1, String comparison, int s1, byte[] v2, int s2, byte[] output) {
        int n = v1.length;
        switch (comparison) {
            case "==":
                for (int i = 0; i < n; i++) {
                    if (v1[i] == s1) {
                        output[i] = v2[i];
                    } else {
                        // The cast keeps only the low 8 bits of s2: s2 = 300 stores 44, and s2 =
                        // 255 stores -1. v2[i] is copied with no conversion.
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
     * Same selection as selectIntsByComparison, but ordered by Double.compare instead of the
     * primitive operators. This changes the outcome only for NaN and signed zero.
     */
    public static void selectDoublesByComparison(double[] v1, String comparison, double[] v2, double[] v3, double[] v4, double[] output) {
        int n = v1.length;
        switch (comparison) {
            case "==":
                for (int i = 0; i < n; i++) {
                    // Double.compare uses a total order, not IEEE comparison rules. NaN equals NaN
                    // and ranks above positive infinity, and -0.0 ranks below 0.0. With v1[i] =
                    // NaN and v2[i] = NaN, "==" picks v3[i], where the primitive == operator would
                    // pick v4[i]. With -0.0 against 0.0, "==" picks v4[i].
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
     * For each element, takes v2[i] if the comparison of v1[i] with s1 holds under Double.compare,
     * otherwise the fixed value v3.
     */
    public static void selectDoublesByComparisonMixed(double[] v1, String comparison, double s1, double[] v2, double v3, double[] output) {
        int n = v1.length;
        switch (comparison) {
            case "==":
                for (int i = 0; i < n; i++) {
                    // Because Double.compare ranks NaN highest, s1 = NaN matches only NaN elements
                    // under "==". Under "<" it matches every element that is not NaN.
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
     * Same selection as selectDoublesByComparison, for floats and ordered by Float.compare.
     */
    public static void selectFloatsByComparison(float[] v1, String comparison, float[] v2, float[] v3, float[] v4, float[] output) {
        int n = v1.length;
        switch (comparison) {
            case "==":
                for (int i = 0; i < n; i++) {
                    // Float.compare uses the same total order as Double.compare. NaN equals NaN
                    // and sorts above positive infinity, and -0.0f sorts below 0.0f, so "<" picks
                    // v3[i] for -0.0f against 0.0f.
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
     * v1 and v2 are compared as unsigned bytes, while the selected v3[i] or v4[i] keeps its raw
     * byte value.
     */
    public static void selectBytesByComparison(byte[] v1, String comparison, byte[] v2, byte[] v3, byte[] v4, byte[] output) {
        int n = v1.length;
        switch (comparison) {
            case "==":
                for (int i = 0; i < n; i++) {
                    // Both sides are masked to 0..255, so bytes compare as unsigned: (byte) -1
                    // counts as 255 and beats (byte) 1 under ">". The chosen v3[i] or v4[i] is
                    // copied unchanged, because the masking applies only to the test.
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

    public static void selectBytesByComparisonMixed(byte[] v1, String comparison, int s1, byte[] v2, byte v3, byte[] output) {
        // s1 is compared against the unsigned byte values of v1
        int n = v1.length;
        // Every masked v1 value lies in 0..255, so an s1 outside that range gives the same result
        // for every element. s1 = -1 makes all elements pass "!=", ">" and ">=". s1 = 256 makes
        // all elements fail "==", ">" and ">=".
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
     * v1 is read as unsigned, and both v2[i] and v3 are copied as shorts with no conversion. As in
     * selectBytesByComparisonMixed, an s1 outside 0..255 gives the same result for every element.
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
     * v1 is read as unsigned. Selected v2 values are stored as ints in 0..255, with v3 written
     * unchanged wherever the test fails.
     */
    public static void selectBytesToIntsByComparison(byte[] v1, String comparison, int s1, byte[] v2, int v3, int[] output) {
        int n = v1.length;
        switch (comparison) {
            case "==":
                for (int i = 0; i < n; i++) {
                    if ((v1[i] & 0xFF) == s1) {
                        // v2[i] is widened as unsigned, so a selected (byte) -1 is stored as 255.
                        // v3 is stored as given. A negative v3 such as -1 therefore never equals a
                        // selected value, which always lies in 0..255.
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

}
