/*
 * Computes descriptive statistics over primitive arrays: counts of true cells, sums, means, minima
 * and maxima with their positions, central moments and order-statistic percentiles. Results are
 * kept in static fields rather than returned as objects, so a caller runs one computing method and
 * then reads the result through a getter; the next computing call overwrites it, and calls from
 * several threads share the same fields. Byte and short elements are read as unsigned by masking,
 * so byte -1 counts as 255 and short -1 as 65535. The Excluding, moment and percentile variants
 * skip every element equal to a given value. The private sumNotEqual helpers set count and
 * sumLong, which the byte and short mean and moment methods then read.
 */
package imaging;

import java.util.Arrays;

public final class ArrayStatistics {

    /**
     * Shared results of the most recent call that set them; a getter returns whatever that call
     * left, which may come from a different array than the last one passed to some other method.
     */
    private static long sumLong = -1;
    private static double sumDouble = -1;
    private static int count = 0;
    private static double mean = 0;
    private static double variance = 0;
    private static double sampleVariance = 0;
    private static double stdDev = 0;
    private static double sampleStdDev = 0;
    private static double fourthMoment = 0;
    private static double excessKurtosis = 0;
    private static double thirdMoment = 0;
    /**
     * minInt and maxInt hold the int, byte and short extremes, minDouble and maxDouble hold the
     * float and double extremes, and minIndex and maxIndex are shared by all element types.
     */
    private static int minInt = 0;
    private static double minDouble = 0;
    private static int maxInt = 0;
    private static double maxDouble = 0;
    private static int minIndex = 0;
    private static int maxIndex = 0;
    /**
     * Percentile fields are filled only by computePercentiles and always hold whole numbers,
     * because they are read from a sorted int array.
     */
    private static double percentile5 = 0;
    private static double percentile10 = 0;
    private static double quartile1 = 0;
    private static double median = 0;
    private static double quartile3 = 0;
    private static double percentile90 = 0;
    private static double percentile95 = 0;

    /**
     * Counts true cells, taking the width from row 0, so every row must be at least as long as the
     * first, and an empty outer array throws ArrayIndexOutOfBoundsException. The total is also
     * kept in sumLong; count is left unchanged.
     */
    public static long countTrue(boolean[][] array) {
        long sum = 0;
        boolean[][] array2d = array;
        int width = array2d[0].length;
        int height = array2d.length;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                if (array2d[i][j]) {
                    sum++;
                }
            }
        }
        return (int) (sumLong = sum);
    }

    /**
     * Sums into a long so large totals do not wrap as an int total would; for {{1,2},{3,4}} it
     * returns 10 and stores it in sumLong. The width comes from row 0, as in countTrue.
     */
    public static long sum(int[][] array) {
        long sum = 0;
        int[][] array2d = array;
        int width = array2d[0].length;
        int height = array2d.length;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                sum += array2d[i][j];
            }
        }
        return sumLong = sum;
    }

    /**
     * Double counterpart; the total goes to sumDouble, not sumLong.
     */
    public static double sum(double[][] array) {
        double sum = 0;
        double[][] array2d = array;
        int width = array2d[0].length;
        int height = array2d.length;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                sum += array2d[i][j];
            }
        }
        return sumDouble = sum;
    }

    public static int countNotEqual(int[] array, int value) {
        int count = 0;
        for (int i = 0, n = array.length; i < n; i++) {
            if (array[i] != value) {
                count++;
            }
        }
        // The local count shadows the field, so the field has to be named through the class to
        // publish the result.
        return ArrayStatistics.count = count;
    }

    /**
     * Averages all elements; an empty array gives 0 / 0.0, which is NaN, and sets count to 0.
     */
    public static double mean(int[] array) {
        long sum = 0;
        for (int i = 0, n = array.length; i < n; i++) {
            sum += array[i];
        }
        count = array.length;
        return mean = sum / (double) count;
    }

    /**
     * Averages only elements different from value, e.g. {0,4,8} with value 0 gives 12 / 2 = 6.0;
     * if every element equals value, count is 0 and the result is NaN.
     */
    public static double meanExcluding(int[] array, int value) {
        long sum = 0;
        count = 0;
        for (int i = 0, n = array.length; i < n; i++) {
            if (array[i] != value) {
                sum += array[i];
                count++;
            }
        }
        return mean = sum / (double) count;
    }

    /**
     * The strict comparison keeps the first occurrence of the minimum, so {3,1,1} gives 1 with
     * minIndex 1. An empty array throws ArrayIndexOutOfBoundsException at a[0].
     */
    public static int min(int[] a) {
        minIndex = 0;
        minInt = a[0];
        for (int i = 1, n = a.length; i < n; i++) {
            if (minInt > a[i]) {
                minInt = a[i];
                minIndex = i;
            }
        }
        return minInt;
    }

    public static int minExcluding(int[] a, int value) {
        int i = 0;
        int n = a.length;

        minIndex =  -1;
        minInt = Integer. MAX_VALUE;

        // Skips leading excluded elements to seed the running minimum with the first kept one; for
        // {0,5,3} with value 0 it starts at 5 (index 1) and ends at 3 (index 2).
        while (i < n && a[i] == value) {
            i++;
        }

        if (i < n) {
            minInt = a[i];
            minIndex = i++;
            for (; i < n; i++) {
                if (a[i] != value) {
                    if (minInt > a[i]) {
                        minInt = a[i];
                        minIndex = i;
                    }
                }
            }
            return minInt;
        } else {
            // Reached when every element equals value or the array is empty; minIndex stays -1 and
            // minInt stays Integer.MAX_VALUE.
            throw new IllegalStateException("No minimum found!");
        }
    }

    public static int max(int[] a) {
        // Whole-array maximum; an empty array throws at a[0].
        return maxInRange(a, 0, a.length);
    }

    /**
     * Scans the half-open range [from, to); a[from] is read before the loop, so from must be a
     * valid index even when the range is empty, and ties keep the earliest index.
     */
    public static int maxInRange(int[] a, int from, int to) {
        maxIndex = from;
        maxInt = a[from];
        for (int i = from + 1; i < to; i++) {
            if (maxInt < a[i]) {
                maxInt = a[i];
                maxIndex = i;
            }
        }
        return maxInt;
    }

    /**
     * Mirror of minExcluding: seeds with the first kept element and keeps the largest, with the
     * first occurrence winning ties.
     */
    public static int maxExcluding(int[] a, int value) {
        int i = 0;
        int n = a.length;

        maxIndex =  -1;
        maxInt = Integer.MIN_VALUE;

        while (i < n && a[i] == value) {
            i++;
        }

        if (i < n) {
            maxInt = a[i];
            maxIndex = i++;
            for (; i < n; i++) {
                if (a[i] != value) {
                    if (maxInt < a[i]) {
                        maxInt = a[i];
                        maxIndex = i;
                    }
                }
            }
            return maxInt;
        } else {
            throw new IllegalStateException("No valid value found.");
        }
    }

    /**
     * Returns the position set by maxInRange, e.g. {2,7,7} over [0,3) gives 1; maxInt receives the
     * maximum as a side effect.
     */
    public static int indexOfMax(int[] array, int from, int to) {
        maxInt = maxInRange(array, from, to);
        return maxIndex;
    }

    /**
     * Uses two passes, one for the mean and one for the powers of each deviation, to get
     * population and sample variance and standard deviation, the standardized third moment and the
     * standardized fourth moment. For {1,2,3}: mean 2, squared deviations sum to 2, variance 2/3,
     * sample variance 1, third moment 0, fourth moment 2 / (3 × 4/9) = 1.5, excess kurtosis −1.5.
     */
    public static void computeMoments(double[] array) {
        double[] a = array;

        int n = a.length;

        double sum = 0;
        for (int i = 0, m = a.length; i < m; i++) {
            sum += a[i];
        }
        count = a.length;
        mean = sum / (double) count;

        double diff;
        double sqr;
        double T4 = 0;
        double T3 = 0;
        variance = 0;

        for (int i = 0; i < n; i++) {
            diff = a[i] - mean;
            sqr = diff * diff;
            variance += sqr;
            // sqr is reused: it holds diff squared for the variance, becomes diff cubed for T3,
            // and one more factor gives diff to the fourth for T4.
            sqr *= diff;
            T3 += sqr;
            T4 += sqr * diff;
        }

        // The sample variance must be taken before the next line divides variance in place, since
        // both need the raw sum of squared deviations. With one element this is 0 / 0, NaN.
        sampleVariance = variance / (count - 1);
        variance = variance / count;
        stdDev = Math.sqrt(variance);
        sampleStdDev = Math.sqrt(sampleVariance);

        // Both moments divide by powers of the population variance, so a constant array gives 0 /
        // 0 and NaN.
        fourthMoment = T4 / (count * variance * variance);
        thirdMoment = T3 / (count * stdDev * stdDev * stdDev);
        excessKurtosis = fourthMoment - 3.0;

        Math.sqrt(variance * count / (count - 1.5 - excessKurtosis / 4.0));
    }

    /**
     * Double minimum; a NaN element never wins the comparison, but a NaN in a[0] stays the result.
     */
    public static double min(double[] a) {
        minIndex = 0;
        minDouble = a[0];
        for (int i = 1, n = a.length; i < n; i++) {
            if (minDouble > a[i]) {
                minDouble = a[i];
                minIndex = i;
            }
        }
        return minDouble;
    }

    /**
     * Same scan for the maximum, using maxDouble and the shared maxIndex.
     */
    public static double max(double[] a) {
        maxIndex = 0;
        maxDouble = a[0];
        for (int i = 1, n = a.length; i < n; i++) {
            if (maxDouble < a[i]) {
                maxDouble = a[i];
                maxIndex = i;
            }
        }
        return maxDouble;
    }

    /**
     * Adds the floats into a double sum, so the mean is computed in double precision.
     */
    public static double mean(float[] array) {
        float[] a = array;
        double sum = 0;
        for (int i = 0, n = a.length; i < n; i++) {
            sum += a[i];
        }
        count = a.length;
        return mean = sum / count;
    }

    public static double mean(double[] a) {
        double sum = 0;
        for (int i = 0, n = a.length; i < n; i++) {
            sum += a[i];
        }
        count = a.length;
        return mean = sum / count;
    }

    /**
     * The float minimum is widened to double, so it lands in minDouble, not minInt.
     */
    public static double min(float[] a) {
        minIndex = 0;
        minDouble = a[0];
        for (int i = 1, n = a.length; i < n; i++) {
            if (minDouble > (double) a[i]) {
                minDouble = a[i];
                minIndex = i;
            }
        }
        return minDouble;
    }

    public static double max(float[] a) {
        maxIndex = 0;
        maxDouble = a[0];
        for (int i = 1, n = a.length; i < n; i++) {
            if (maxDouble < a[i]) {
                maxDouble = a[i];
                maxIndex = i;
            }
        }
        return maxDouble;
    }

    /**
     * The comparison is on signed bytes, so value must be passed as the same signed byte, e.g.
     * (byte) 255 to skip 255.
     */
    public static int countNotEqual(byte[] array, byte value) {
        int count = 0;
        for (int i = 0, n = array.length; i < n; i++) {
            if (array[i] != value) {
                count++;
            }
        }
        return ArrayStatistics.count = count;
    }

    /**
     * Sums the unsigned values of the non-excluded elements in [start, end) and sets count to how
     * many were kept; callers read count right after this for their division.
     */
    private static long sumNotEqual(byte[] array, byte value, int start, int end) {
        sumLong = 0;
        count = 0;
        for (int i = start; i < end; i++) {
            if (array[i] != value) {
                sumLong += array[i] & 255;
                count++;
            }
        }
        return sumLong;
    }

    /**
     * Unsigned byte mean: {(byte)200, 100} gives 300 / 2 = 150.0, where a signed reading would
     * treat 200 as −56.
     */
    public static double mean(byte[] array) {
        sumLong = 0;
        for (byte b : array) {
            sumLong += b & 255;
        }
        count = array.length;
        return mean = sumLong / (double) count;
    }

    /**
     * Relies on sumNotEqual having just set count for the same exclusion.
     */
    public static double meanExcluding(byte[] a, byte value) {
        sumLong = sumNotEqual(a, value, 0, a.length);
        return mean = sumLong / (double) count;
    }

    /**
     * Byte version of computeMoments that skips elements equal to ignore; the mean divides by the
     * count set inside sumNotEqual, so that call must come first.
     */
    public static void computeMoments(byte[] a, byte ignore) {
        sumLong = sumNotEqual(a, ignore, 0, a.length);
        mean = (double) sumLong / count;

        double J4 = 0;
        double J3 = 0;
        variance = 0;

        double diff;
        double sqr;
        for (int i = 0, m = a.length; i < m; i++) {
            if (a[i] != ignore) {
                // The unsigned value minus the mean, so a stored byte -1 contributes 255.
                diff = (a[i] & 255) - mean;
                sqr = diff * diff;
                variance += sqr;
                sqr *= diff;
                J3 += sqr;
                J4 += sqr * diff;
            }
        }

        sampleVariance = variance / (count - 1);
        variance = variance / count;
        stdDev = Math.sqrt(variance);
        sampleStdDev = Math.sqrt(sampleVariance);

        fourthMoment = J4 / (count * variance * variance);
        thirdMoment = J3 / (count * stdDev * stdDev * stdDev);
        excessKurtosis = fourthMoment - 3.0;

        Math.sqrt(variance * count / (count - 1.5 - excessKurtosis / 4.0));
    }

    /**
     * Returns the unsigned minimum, in 0..255, through minInt.
     */
    public static int min(byte[] a) {
        minIndex = 0;
        minInt = a[0] & 255;
        for (int i = 1, n = a.length; i < n; i++) {
            int a_i = a[i] & 255;
            if (minInt > a_i) {
                minInt = (a_i);
                minIndex = i;
            }
        }
        return minInt;
    }

    /**
     * Same seeding as the int version: it compares raw bytes against value but orders elements by
     * their unsigned value.
     */
    public static int minExcluding(byte[] a, byte value) {
        int i = 0;
        int n = a.length;

        minIndex =  -1;
        minInt = Integer. MAX_VALUE;

        while (i < n && a[i] == value) {
            i++;
        }

        if (i < n) {
            minInt = (a[i] & 255);
            minIndex = i++;
            for (; i < n; i++) {
                if (a[i] != value) {
                    int a_i = a[i] & 255;
                    if (minInt > a_i) {
                        minInt = (a_i);
                        minIndex = i;
                    }
                }
            }
            return minInt;
        } else {
            throw new IllegalStateException("No valid value found.");
        }
    }

    public static int max(byte[] a) {
        maxIndex = 0;
        maxInt = a[0] & 255;
        for (int i = 1, n = a.length; i < n; i++) {
            int a_i = a[i] & 255;
            if (maxInt < a_i) {
                maxInt = (a_i);
                maxIndex = i;
            }
        }
        return maxInt;
    }

    public static int maxExcluding(byte[] a, byte value) {
        int i = 0;
        int n = a.length;

        maxIndex =  -1;
        maxInt = Integer.MIN_VALUE;

        while (i < n && a[i] == value) {
            i++;
        }

        if (i < n) {
            maxInt = (a[i] & 255);
            maxIndex = i++;
            for (; i < n; i++) {
                if (a[i] != value) {
                    int a_i = a[i] & 255;
                    if (maxInt < a_i) {
                        maxInt = (a_i);
                        maxIndex = i;
                    }
                }
            }
            return maxInt;
        } else {
            throw new IllegalStateException("No valid value found.");
        }
    }

    /**
     * Collects the non-excluded unsigned values into an int array, sorts it, and reads each
     * percentile at the truncated index count × fraction. For 10 kept values the 5th percentile is
     * v[0], the 10th v[1], Q1 v[2], the median v[5], Q3 v[7], the 90th v[9], the 95th v[9] (from
     * 9.5) and the maximum v[9]. If nothing is kept, v[0] throws ArrayIndexOutOfBoundsException.
     */
    public static void computePercentiles(byte[] array, byte value) {
        byte[] a = array;

        int n = a.length;
        count = 0;

        for (int i = 0; i < n; i++) {
            if (a[i] != value) {
                count++;
            }
        }

        int[] v = new int[count];
        // Reset so count works as the fill cursor; after the loop it again equals the number of
        // kept values.
        count = 0;

        for (int i = 0; i < n; i++) {
            if (a[i] != value) {
                v[count++] = (a[i] & 0xFF);
            }
        }

        // Ascending order puts the minimum at v[0] and the maximum at v[count - 1].
        Arrays.sort(v);

        minInt = v[0];
        percentile5 = v[(int) (count * 0.05)];
        percentile10 = v[(int) (count * 0.1)];
        quartile1 = v[(count / 4)];
        median = v[(count / 2)];
        quartile3 = v[(count * 3 / 4)];
        percentile90 = v[(int) (count * 0.9)];
        percentile95 = v[(int) (count * 0.95)];
        maxInt = v[count - 1];
    }

    public static int countNotEqual(short[] array, short value) {
        int count = 0;
        for (int i = 0, n = array.length; i < n; i++) {
            if (array[i] != value) {
                count++;
            }
        }
        return ArrayStatistics.count = count;
    }

    /**
     * Same as the byte helper, with a 0xffff mask for unsigned 16-bit values.
     */
    private static long sumNotEqual(short[] array, short value, int start, int end) {
        sumLong = 0;
        count = 0;
        for (int i = start; i < end; i++) {
            if (array[i] != value) {
                sumLong += array[i] & 0xffff;
                count++;
            }
        }
        return sumLong;
    }

    public static double mean(short[] array) {
        sumLong = 0;
        for (short s : array) {
            sumLong += s & 0xffff;
        }
        count = array.length;
        return mean = sumLong / (double) count;
    }

    public static double meanExcluding(short[] a, short value) {
        sumLong = sumNotEqual(a, value, 0, a.length);
        return mean = sumLong / (double) count;
    }

    /**
     * Short version with the same order requirement: sumNotEqual sets count before the mean
     * divides by it.
     */
    public static void computeMoments(short[] array, short ignore) {
        short[] a = array;

        sumLong = sumNotEqual(array, ignore, 0, a.length);
        mean = (double) sumLong / count;

        double J4 = 0;
        double J3 = 0;
        variance = 0;

        double diff;
        double sqr;
        for (int i = 0, m = a.length; i < m; i++) {
            if (a[i] != ignore) {
                diff = (a[i] & 0xffff) - mean;
                sqr = diff * diff;
                variance += sqr;
                sqr *= diff;
                J3 += sqr;
                J4 += sqr * diff;
            }
        }

        sampleVariance = variance / (count - 1);
        variance = variance / count;
        stdDev = Math.sqrt(variance);
        sampleStdDev = Math.sqrt(sampleVariance);

        fourthMoment = J4 / (count * variance * variance);
        thirdMoment = J3 / (count * stdDev * stdDev * stdDev);
        excessKurtosis = fourthMoment - 3.0;

        Math.sqrt(variance * count / (count - 1.5 - excessKurtosis / 4.0));
    }

    public static int min(short[] a) {
        minIndex = 0;
        minInt = a[0] & 0xffff;
        for (int i = 1, n = a.length; i < n; i++) {
            int a_i = a[i] & 0xffff;
            if (minInt > a_i) {
                minInt = (a_i);
                minIndex = i;
            }
        }
        return minInt;
    }

    public static int minExcluding(short[] a, short value) {
        int i = 0;
        int n = a.length;

        minIndex =  -1;
        minInt = Integer. MAX_VALUE;

        while (i < n && a[i] == value) {
            i++;
        }

        if (i < n) {
            minInt = (a[i] & 0xffff);
            minIndex = i++;
            for (; i < n; i++) {
                if (a[i] != value) {
                    int a_i = a[i] & 0xffff;
                    if (minInt > a_i) {
                        minInt = (a_i);
                        minIndex = i;
                    }
                }
            }
            return minInt;
        } else {
            throw new IllegalStateException("No minimum found!");
        }
    }

    public static int max(short[] a) {
        maxIndex = 0;
        maxInt = a[0] & 0xffff;
        for (int i = 1, n = a.length; i < n; i++) {
            int a_i = a[i] & 0xffff;
            if (maxInt < a_i) {
                maxInt = (a_i);
                maxIndex = i;
            }
        }
        return maxInt;
    }

    public static int maxExcluding(short[] a, short value) {
        int i = 0;
        int n = a.length;

        maxIndex =  -1;
        maxInt = Integer.MIN_VALUE;

        while (i < n && a[i] == value) {
            i++;
        }

        if (i < n) {
            maxInt = (a[i] & 0xffff);
            maxIndex = i++;
            for (; i < n; i++) {
                if (a[i] != value) {
                    int a_i = a[i] & 0xffff;
                    if (maxInt < a_i) {
                        maxInt = (a_i);
                        maxIndex = i;
                    }
                }
            }
            return maxInt;
        } else {
            throw new IllegalStateException("No valid value found.");
        }
    }

    /**
     * Same as the byte version, but over unsigned 16-bit values; masking before sorting puts short
     * 40000, stored as −25536, above 30000.
     */
    public static void computePercentiles(short[] array, short value) {
        short[] a = array;

        int n = a.length;
        count = 0;

        for (int i = 0; i < n; i++) {
            if (a[i] != value) {
                count++;
            }
        }

        int[] v = new int[count];
        count = 0;

        for (int i = 0; i < n; i++) {
            if (a[i] != value) {
                v[count++] = (a[i] & 0xFFFF);
            }
        }

        Arrays.sort(v);

        minInt = v[0];
        percentile5 = v[(int) (count * 0.05)];
        percentile10 = v[(int) (count * 0.1)];
        quartile1 = v[(count / 4)];
        median = v[(count / 2)];
        quartile3 = v[(count * 3 / 4)];
        percentile90 = v[(int) (count * 0.9)];
        percentile95 = v[(int) (count * 0.95)];
        maxInt = v[count - 1];
    }

    /**
     * Takes the height from slab 0 and the width from its row 0, so all slabs and rows must be at
     * least that long; the total is also stored in sumLong.
     */
    public static int countTrue(boolean[][][] array) {
        long sum = 0;
        boolean[][][] array3d = array;
        int width = array3d[0][0].length;
        int height = array3d[0].length;
        int depth = array3d.length;
        for (int i = 0; i < depth; i++) {
            for (int j = 0; j < height; j++) {
                for (int k = 0; k < width; k++) {
                    if (array3d[i][j][k]) {
                        sum++;
                    }
                }
            }
        }
        return (int) (sumLong = sum);
    }

    /**
     * Returns count from the last call that set it: countNotEqual, mean, meanExcluding,
     * computeMoments or computePercentiles; sum and countTrue leave it unchanged.
     */
    public static int getCount() {
        return ArrayStatistics.count;
    }

    public static double getMean() {
        return ArrayStatistics.mean;
    }

    /**
     * Population standard deviation from the last computeMoments call.
     */
    public static double getStdDev() {
        return stdDev;
    }

    public static double getFourthMoment() {
        return fourthMoment;
    }

    public static double getThirdMoment() {
        return thirdMoment;
    }

    /**
     * Set by the int, byte and short min methods and by computePercentiles; float and double
     * minima go to minDouble instead.
     */
    public static int getMinInt() {
        return minInt;
    }

    public static int getMaxInt() {
        return maxInt;
    }

    /**
     * Like the other percentile getters, returns a value from the last computePercentiles call.
     */
    public static double getPercentile5() {
        return percentile5;
    }

    public static double getQuartile1() {
        return quartile1;
    }

    public static double getMedian() {
        return median;
    }

    public static double getQuartile3() {
        return quartile3;
    }

    public static double getPercentile95() {
        return percentile95;
    }

}
