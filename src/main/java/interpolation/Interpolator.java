/*
 * Estimates a value at a fractional (x, y, z) position inside a volume stored as one flat array,
 * where element (i, j, k) sits at i + j * width + k * sliceStride. Each public interpolate method
 * handles one element type, looks up a kernel code in IndexTables.table and passes the call to a
 * cubic, trilinear, Lanczos or spline routine for that type. The kernel routines weight a 4 x 4 x
 * 4 neighbourhood: they sum along x first, then weight those sums by y, then by z. Near the
 * borders they hand the call to the clamped trilinear routine instead. Byte and short elements are
 * read as unsigned and clamped to their range, and every kernel shape reads the mutable static
 * fields below, which all calls share.
 */
package interpolation;

public final class Interpolator {
    /**
     * Tension of the piecewise cubic in cubicKernel. At 0.5 the weights are 1.5|d|^3 - 2.5|d|^2 +
     * 1 inside one sample and -0.5|d|^3 + 2.5|d|^2 - 4|d| + 2 out to two samples. Because the
     * field is static and not final, a change affects every later call.
     */
    private static double cubicTension = 0.5;
    /**
     * Lanczos window width: lanczosKernel returns 0 at distance 2 or more. The Lanczos routines
     * also use it to place their first tap at x0 + 1 - kernelRadius and to set their border
     * margin.
     */
    private static int kernelRadius = 2;
    /**
     * Inclusive upper bound of the Lanczos loop counters, so a value of 3 gives four taps per axis
     * (0, 1, 2, 3).
     */
    private static int kernelSupport = 3;
    /**
     * Parameter of bSplineKernel. At 0.5 that kernel expands to the same two cubic pieces that
     * cubicKernel gives with cubicTension at 0.5.
     */
    private static double cubicTensionDerivative = 0.5;
    private static double zeroOffset = 0.0;

    // method is 1-based and is mapped through the dispatch table to the kernel to use
    public static byte interpolateBytes(double x, double y, double z, int method, byte[] samples, int width, int height, int depth, int sliceStride) {
        // The 1-based method is shifted to a 0-based index, so method 0 or a method past the
        // table's length throws ArrayIndexOutOfBoundsException before the switch runs. Only table
        // values 1 to 4 are handled; any other value reaches the IllegalArgumentException.
        switch(IndexTables.table[method - 1]) {
            case 1:
                return cubicBytes(x, y, z, samples, width, height, depth, sliceStride);
            case 2:
                return sampleBytes(x, y, z, samples, width, height, depth, sliceStride);
            case 3:
                return lanczosBytes(x, y, z, samples, width, height, depth, sliceStride);
            case 4:
                return splineBytes(x, y, z, samples, width, height, depth, sliceStride);
            default:
                throw new IllegalArgumentException("Interpolation method unknown.");
        }
    }

    /**
     * Same dispatch as interpolateBytes, but for 16-bit elements that the kernels read as unsigned
     * 0..65535.
     */
    public static short interpolateShorts(double x, double y, double z, int method, short[] samples, int width, int height, int depth, int sliceStride) {
        switch(IndexTables.table[method - 1]) {
            case 1:
                return cubicShorts(x, y, z, samples, width, height, depth, sliceStride);
            case 2:
                return sampleShorts(x, y, z, samples, width, height, depth, sliceStride);
            case 3:
                return lanczosShorts(x, y, z, samples, width, height, depth, sliceStride);
            case 4:
                return splineShorts(x, y, z, samples, width, height, depth, sliceStride);
            default:
                throw new IllegalArgumentException("Interpolation method unknown.");
        }
    }

    /**
     * Same dispatch for int elements. These are read as signed, and the kernel results are not
     * clamped.
     */
    public static int interpolateInts(double x, double y, double z, int method, int[] samples, int width, int height, int depth, int sliceStride) {
        switch(IndexTables.table[method - 1]) {
            case 1:
                return cubicInts(x, y, z, samples, width, height, depth, sliceStride);
            case 2:
                return sampleInts(x, y, z, samples, width, height, depth, sliceStride);
            case 3:
                return lanczosInts(x, y, z, samples, width, height, depth, sliceStride);
            case 4:
                return splineInts(x, y, z, samples, width, height, depth, sliceStride);
            default:
                throw new IllegalArgumentException("Interpolation method unknown.");
        }
    }

    /**
     * Same dispatch for float elements. The kernels work in double and narrow the result to float
     * at the end.
     */
    public static float interpolateFloats(double x, double y, double z, int method, float[] samples, int width, int height, int depth, int sliceStride) {
        switch(IndexTables.table[method - 1]) {
            case 1:
                return cubicFloats(x, y, z, samples, width, height, depth, sliceStride);
            case 2:
                return sampleFloats(x, y, z, samples, width, height, depth, sliceStride);
            case 3:
                return lanczosFloats(x, y, z, samples, width, height, depth, sliceStride);
            case 4:
                return splineFloats(x, y, z, samples, width, height, depth, sliceStride);
            default:
                throw new IllegalArgumentException("Interpolation method unknown.");
        }
    }

    /**
     * Same dispatch for double elements, with no conversion on the way in or out.
     */
    public static double interpolateDoubles(double x, double y, double z, int method, double[] samples, int width, int height, int depth, int sliceStride) {
        switch(IndexTables.table[method - 1]) {
            case 1:
                return cubicDoubles(x, y, z, samples, width, height, depth, sliceStride);
            case 2:
                return sampleDoubles(x, y, z, samples, width, height, depth, sliceStride);
            case 3:
                return lanczosDoubles(x, y, z, samples, width, height, depth, sliceStride);
            case 4:
                return splineDoubles(x, y, z, samples, width, height, depth, sliceStride);
            default:
                throw new IllegalArgumentException("Interpolation method unknown.");
        }
    }

    /**
     * Separable cubic over the 4 x 4 x 4 samples around the point, with each element read as
     * unsigned 0..255. The result is clamped to that range and returned as a raw byte.
     */
    private static byte cubicBytes(double x, double y, double z, byte[] samples, int width, int height, int depth, int sliceStride) {
        int x0 = (int)Math.floor(x);
        int y0 = (int)Math.floor(y);
        int z0 = (int)Math.floor(z);
        // All four taps per axis, from x0 - 1 to x0 + 2, must lie in range. For width 10 this
        // allows x0 from 1 to 7, so 0 <= xi <= 9. Any point outside these ranges goes to the
        // trilinear fallback.
        if (x0 > 0 && width - 2 > x0 && y0 > 0 && height - 2 > y0 && z0 > 0 && depth - 2 > z0) {
            double sum = 0.0;

            // The innermost loop builds four x-weighted sums for one row, the middle loop weights
            // each row by its y distance, and the outer loop weights each slice by its z distance.
            // Because the kernel is separable, this gives the same result as one triple-product
            // weight per sample.
            for(int k = 0; k <= 3; ++k) {
                int zi = z0 - 1 + k;
                double sum1 = 0.0;

                for(int j = 0; j <= 3; ++j) {
                    int yi = y0 - 1 + j;
                    double sum2 = 0.0;

                    for(int i = 0; i <= 3; ++i) {
                        int xi = x0 - 1 + i;
                        // The & 255 mask turns a signed byte such as -1 into 255 before it is
                        // weighted.
                        sum2 += cubicKernel(x - (double)xi) * (double)(samples[xi + yi * width + zi * sliceStride] & 255);
                    }

                    sum1 += cubicKernel(y - (double)yi) * sum2;
                }

                sum += cubicKernel(z - (double)zi) * sum1;
            }

            // The cubic kernel has negative lobes, so sums can fall below 0 or rise above 255 near
            // sharp edges. Both ends are clamped here.
            if (sum < 0.0) {
                return 0;
            } else {
                // A result of 255 is returned as -1, which is the byte with all bits set and reads
                // back as 255 under & 255. Sums from 254.5 up to 255 also round to 255 and become
                // -1.
                return 255 <= (int)sum ? -1 : (byte)((int)Math.round(sum));
            }
        } else {
            // Too close to a border for the four-tap window, so the clamped trilinear sample is
            // used instead.
            return sampleBytes(x, y, z, samples, width, height, depth, sliceStride);
        }
    }

    /**
     * Same cubic as cubicBytes, for unsigned 16-bit samples clamped to 0..65535.
     */
    private static short cubicShorts(double x, double y, double z, short[] samples, int width, int height, int depth, int sliceStride) {
        int x0 = (int)Math.floor(x);
        int y0 = (int)Math.floor(y);
        int z0 = (int)Math.floor(z);
        if (x0 > 0 && width - 2 > x0 && y0 > 0 && height - 2 > y0 && z0 > 0 && depth - 2 > z0) {
            double sum = 0.0;

            for(int k = 0; k <= 3; ++k) {
                int zi = z0 - 1 + k;
                double sum1 = 0.0;

                for(int j = 0; j <= 3; ++j) {
                    int yi = y0 - 1 + j;
                    double sum2 = 0.0;

                    for(int i = 0; i <= 3; ++i) {
                        int xi = x0 - 1 + i;
                        // Masking with the char 0xFFFF promotes the short to int and drops its
                        // sign bits, giving 0..65535.
                        sum2 += cubicKernel(x - (double)xi) * (double)(samples[xi + yi * width + zi * sliceStride] & '\uffff');
                    }

                    sum1 += cubicKernel(y - (double)yi) * sum2;
                }

                sum += cubicKernel(z - (double)zi) * sum1;
            }

            if (sum < 0.0) {
                return 0;
            } else {
                // 65535 is returned as the short -1, which has all bits set.
                return 65535 <= (int)sum ? -1 : (short)((int)Math.round(sum));
            }
        } else {
            return sampleShorts(x, y, z, samples, width, height, depth, sliceStride);
        }
    }

    /**
     * Same cubic as cubicBytes, for signed int samples and without clamping.
     */
    private static int cubicInts(double x, double y, double z, int[] samples, int width, int height, int depth, int sliceStride) {
        int x0 = (int)Math.floor(x);
        int y0 = (int)Math.floor(y);
        int z0 = (int)Math.floor(z);
        if (x0 > 0 && width - 2 > x0 && y0 > 0 && height - 2 > y0 && z0 > 0 && depth - 2 > z0) {
            double sum = 0.0;

            for(int k = 0; k <= 3; ++k) {
                int zi = z0 - 1 + k;
                double sum1 = 0.0;

                for(int j = 0; j <= 3; ++j) {
                    int yi = y0 - 1 + j;
                    double sum2 = 0.0;

                    for(int i = 0; i <= 3; ++i) {
                        int xi = x0 - 1 + i;
                        sum2 += cubicKernel(x - (double)xi) * (double)samples[xi + yi * width + zi * sliceStride];
                    }

                    sum1 += cubicKernel(y - (double)yi) * sum2;
                }

                sum += cubicKernel(z - (double)zi) * sum1;
            }

            // Math.round gives the nearest whole value. Because of the kernel's negative lobes
            // this can lie a little outside the range of the 64 samples.
            return (int)Math.round(sum);
        } else {
            return sampleInts(x, y, z, samples, width, height, depth, sliceStride);
        }
    }

    /**
     * Same cubic with float samples, accumulated in double.
     */
    private static float cubicFloats(double x, double y, double z, float[] samples, int width, int height, int depth, int sliceStride) {
        int x0 = (int)Math.floor(x);
        int y0 = (int)Math.floor(y);
        int z0 = (int)Math.floor(z);
        if (x0 > 0 && width - 2 > x0 && y0 > 0 && height - 2 > y0 && z0 > 0 && depth - 2 > z0) {
            double sum = 0.0;

            for(int k = 0; k <= 3; ++k) {
                int zi = z0 - 1 + k;
                double sum1 = 0.0;

                for(int j = 0; j <= 3; ++j) {
                    int yi = y0 - 1 + j;
                    double sum2 = 0.0;

                    for(int i = 0; i <= 3; ++i) {
                        int xi = x0 - 1 + i;
                        sum2 += cubicKernel(x - (double)xi) * (double)samples[xi + yi * width + zi * sliceStride];
                    }

                    sum1 += cubicKernel(y - (double)yi) * sum2;
                }

                sum += cubicKernel(z - (double)zi) * sum1;
            }

            // The double sum is narrowed to float only at the end.
            return (float)sum;
        } else {
            return sampleFloats(x, y, z, samples, width, height, depth, sliceStride);
        }
    }

    /**
     * Same cubic with double samples, returning the unrounded sum.
     */
    private static double cubicDoubles(double x, double y, double z, double[] samples, int width, int height, int depth, int sliceStride) {
        int x0 = (int)Math.floor(x);
        int y0 = (int)Math.floor(y);
        int z0 = (int)Math.floor(z);
        if (x0 > 0 && width - 2 > x0 && y0 > 0 && height - 2 > y0 && z0 > 0 && depth - 2 > z0) {
            double sum = 0.0;

            for(int k = 0; k <= 3; ++k) {
                int zi = z0 - 1 + k;
                double sum1 = 0.0;

                for(int j = 0; j <= 3; ++j) {
                    int yi = y0 - 1 + j;
                    double sum2 = 0.0;

                    for(int i = 0; i <= 3; ++i) {
                        int xi = x0 - 1 + i;
                        sum2 += cubicKernel(x - (double)xi) * samples[xi + yi * width + zi * sliceStride];
                    }

                    sum1 += cubicKernel(y - (double)yi) * sum2;
                }

                sum += cubicKernel(z - (double)zi) * sum1;
            }

            return sum;
        } else {
            return sampleDoubles(x, y, z, samples, width, height, depth, sliceStride);
        }
    }

    // Trilinear sample with the coordinates clamped into the volume; also the fallback near the borders
    private static byte sampleBytes(double x, double y, double z, byte[] samples, int width, int height, int depth, int sliceStride) {
        // Each coordinate is clamped into [0, size - 1). This keeps every corner read below,
        // including offset + 1, offset + width and offset + sliceStride, inside the volume.
        if (x < 0.0) {
            x = 0.0;
        }

        // The upper bound is pulled just under size - 1 so that (int)x is size - 2 and the +1
        // neighbour exists. For width 10, x = 9 becomes 8.99999, so the base column is 8 with
        // fraction 0.99999, and the result is almost exactly the sample at column 9.
        if ((double)(width - 1) <= x) {
            x = (double)width - 1.00001;
        }

        if (y < 0.0) {
            y = 0.0;
        }

        if ((double)(height - 1) <= y) {
            y = (double)height - 1.00001;
        }

        if (z < 0.0) {
            z = 0.0;
        }

        if ((double)(depth - 1) <= z) {
            z = (double)depth - 1.00001;
        }

        // The coordinates are non-negative after clamping, so the int casts here floor them.
        int index = (int)z;
        int offset = index * sliceStride + (int)y * width + (int)x;
        // The corners are passed in the order trilinearInts expects. The second digit of each name
        // is the y step and the third is the x step: offset is (x, y), offset + 1 is (x + 1, y),
        // offset + width + 1 is (x + 1, y + 1) and offset + width is (x, y + 1). The next four are
        // the same corners in the slice one sliceStride further on.
        double value = trilinearInts(x, y, z, samples[offset] & 255, samples[offset + 1] & 255, samples[offset + width + 1] & 255, samples[offset + width] & 255, samples[offset + sliceStride] & 255, samples[offset + sliceStride + 1] & 255, samples[offset + sliceStride + width + 1] & 255, samples[offset + sliceStride + width] & 255);
        if (value < 0.0) {
            return 0;
        } else {
            // Unlike the cubic path, this path truncates with Math.floor, so 12.9 gives 12. The
            // byte range is clamped in the same way, with 255 returned as -1.
            return 255 <= (int)value ? -1 : (byte)((int)Math.floor(value));
        }
    }

    /**
     * Trilinear sample for unsigned 16-bit data, clamped to 0..65535 like sampleBytes.
     */
    private static short sampleShorts(double x, double y, double z, short[] samples, int width, int height, int depth, int sliceStride) {
        if (x < 0.0) {
            x = 0.0;
        }

        if ((double)(width - 1) <= x) {
            x = (double)width - 1.00001;
        }

        if (y < 0.0) {
            y = 0.0;
        }

        if ((double)(height - 1) <= y) {
            y = (double)height - 1.00001;
        }

        if (z < 0.0) {
            z = 0.0;
        }

        if ((double)(depth - 1) <= z) {
            z = (double)depth - 1.00001;
        }

        int index = (int)z;
        // The base slice is located with sliceStride, as are the z + 1 corners below.
        int offset = index * sliceStride + (int)y * width + (int)x;
        double value = trilinearInts(x, y, z, samples[offset] & '\uffff', samples[offset + 1] & '\uffff', samples[offset + width + 1] & '\uffff', samples[offset + width] & '\uffff', samples[offset + sliceStride] & '\uffff', samples[offset + sliceStride + 1] & '\uffff', samples[offset + sliceStride + width + 1] & '\uffff', samples[offset + sliceStride + width] & '\uffff');
        if (value < 0.0) {
            return 0;
        } else {
            return 65535 <= (int)value ? -1 : (short)((int)Math.floor(value));
        }
    }

    /**
     * Trilinear sample for signed int data. It uses the same clamping of coordinates, but the
     * result is not clamped.
     */
    private static int sampleInts(double x, double y, double z, int[] samples, int width, int height, int depth, int sliceStride) {
        if (x < 0.0) {
            x = 0.0;
        }

        if ((double)(width - 1) <= x) {
            x = (double)width - 1.00001;
        }

        if (y < 0.0) {
            y = 0.0;
        }

        if ((double)(height - 1) <= y) {
            y = (double)height - 1.00001;
        }

        if (z < 0.0) {
            z = 0.0;
        }

        if ((double)(depth - 1) <= z) {
            z = (double)depth - 1.00001;
        }

        int index = (int)z;
        int offset = index * sliceStride + (int)y * width + (int)x;
        double value = trilinearInts(x, y, z, samples[offset], samples[offset + 1], samples[offset + width + 1], samples[offset + width], samples[offset + sliceStride], samples[offset + sliceStride + 1], samples[offset + sliceStride + width + 1], samples[offset + sliceStride + width]);
        // Floors the blended value, so -2.5 gives -3 and 2.5 gives 2.
        return (int)Math.floor(value);
    }

    /**
     * Trilinear sample for float data. It widens the corners to double so the fractional blend is
     * not rounded to whole numbers.
     */
    private static float sampleFloats(double x, double y, double z, float[] samples, int width, int height, int depth, int sliceStride) {
        if (x < 0.0) {
            x = 0.0;
        }

        if ((double)(width - 1) <= x) {
            x = (double)width - 1.00001;
        }

        if (y < 0.0) {
            y = 0.0;
        }

        if ((double)(height - 1) <= y) {
            y = (double)height - 1.00001;
        }

        if (z < 0.0) {
            z = 0.0;
        }

        if ((double)(depth - 1) <= z) {
            z = (double)depth - 1.00001;
        }

        int index = (int)z;
        int offset = index * sliceStride + (int)y * width + (int)x;
        double value = trilinearDoubles(x, y, z, (double)samples[offset], (double)samples[offset + 1], (double)samples[offset + width + 1], (double)samples[offset + width], (double)samples[offset + sliceStride], (double)samples[offset + sliceStride + 1], (double)samples[offset + sliceStride + width + 1], (double)samples[offset + sliceStride + width]);
        // Narrows the double result to float.
        return (float)value;
    }

    /**
     * Trilinear sample for double data, returned without rounding.
     */
    private static double sampleDoubles(double x, double y, double z, double[] samples, int width, int height, int depth, int sliceStride) {
        if (x < 0.0) {
            x = 0.0;
        }

        if ((double)(width - 1) <= x) {
            x = (double)width - 1.00001;
        }

        if (y < 0.0) {
            y = 0.0;
        }

        if ((double)(height - 1) <= y) {
            y = (double)height - 1.00001;
        }

        if (z < 0.0) {
            z = 0.0;
        }

        if ((double)(depth - 1) <= z) {
            z = (double)depth - 1.00001;
        }

        int index = (int)z;
        int offset = index * sliceStride + (int)y * width + (int)x;
        return trilinearDoubles(x, y, z, samples[offset], samples[offset + 1], samples[offset + width + 1], samples[offset + width], samples[offset + sliceStride], samples[offset + sliceStride + 1], samples[offset + sliceStride + width + 1], samples[offset + sliceStride + width]);
    }

    // Blends the eight corner values by the fractional parts of the coordinates
    private static double trilinearInts(double a, double b, double c, int C111, int C112, int C122, int C121, int C211, int C212, int C222, int C221) {
        // Keeps only the fractional part of each coordinate. Callers clamp first, so a, b and c
        // already lie in [0, 1).
        a -= (double)((int)a);
        b -= (double)((int)b);
        c -= (double)((int)c);
        // These guards keep a negative coordinate from producing a negative blend factor. With the
        // callers shown they are never triggered.
        if (a < 0.0) {
            a = 0.0;
        }

        if (b < 0.0) {
            b = 0.0;
        }

        if (c < 0.0) {
            c = 0.0;
        }

        // Interpolates along x on each of the four edges, then along y within each slice, then
        // along z between the two slices. For example, with a = 0.5, b = c = 0, C111 = 10 and C112
        // = 20, the result is 10 + 0.5 * 10 = 15.
        return (double)C111 + a * (double)(C112 - C111) + b * ((double)C121 + a * (double)(C122 - C121) - ((double)C111 + a * (double)(C112 - C111))) + c * ((double)C211 + a * (double)(C212 - C211) + b * ((double)C221 + a * (double)(C222 - C221) - ((double)C211 + a * (double)(C212 - C211))) - ((double)C111 + a * (double)(C112 - C111) + b * ((double)C121 + a * (double)(C122 - C121) - ((double)C111 + a * (double)(C112 - C111)))));
    }

    /**
     * Same blend as trilinearInts, taking double corners so that float and double data keep their
     * fractions.
     */
    private static double trilinearDoubles(double a, double b, double c, double C111, double C112, double C122, double C121, double C211, double C212, double C222, double C221) {
        a -= (double)((int)a);
        b -= (double)((int)b);
        c -= (double)((int)c);
        if (a < 0.0) {
            a = 0.0;
        }

        if (b < 0.0) {
            b = 0.0;
        }

        if (c < 0.0) {
            c = 0.0;
        }

        return C111 + a * (C112 - C111) + b * (C121 + a * (C122 - C121) - (C111 + a * (C112 - C111))) + c * (C211 + a * (C212 - C211) + b * (C221 + a * (C222 - C221) - (C211 + a * (C212 - C211))) - (C111 + a * (C112 - C111) + b * (C121 + a * (C122 - C121) - (C111 + a * (C112 - C111)))));
    }

    /**
     * Lanczos-windowed interpolation of unsigned bytes over four taps per axis, with the byte
     * clamping used by cubicBytes.
     */
    private static byte lanczosBytes(double x, double y, double z, byte[] samples, int width, int height, int depth, int sliceStride) {
        int x0 = (int)Math.floor(x);
        int y0 = (int)Math.floor(y);
        int z0 = (int)Math.floor(z);
        // With kernelRadius 2, x0 must be at least 1 while y0 and z0 must be at least 2, and each
        // must be below size - 3. For width 10 this gives x0 from 1 to 6, and for height 10 it
        // gives y0 from 2 to 6. All other points fall back to trilinear.
        if (x0 >= kernelRadius - 1 && width - kernelRadius - 1 > x0 && y0 > kernelRadius - 1 && height - kernelRadius - 1 > y0 && z0 > kernelRadius - 1 && depth - kernelRadius - 1 > z0) {
            double sum = 0.0;
            int k = 0;

            // The int counter k advances in the loop header, while the double counter kL, which
            // ends the loop, advances at the end of the body. Together they make kernelSupport + 1
            // passes, with k running 0 to 3. The two inner loops work the same way.
            for(double kL = 0.0; kL <= (double)kernelSupport; ++k) {
                // The taps run from z0 + 1 - kernelRadius upward. With a radius of 2 and four
                // passes, that is z0 - 1 to z0 + 2.
                int zi = z0 + k - kernelRadius + 1;
                double sum1 = 0.0;
                int j = 0;

                for(double jL = 0.0; jL <= (double)kernelSupport; ++j) {
                    int yi = y0 + j - kernelRadius + 1;
                    double sum2 = 0.0;
                    int i = 0;

                    for(double iL = 0.0; iL <= (double)kernelSupport; ++i) {
                        int xi = x0 + i - kernelRadius + 1;
                        // At a fractional offset of 0.5 the four x weights are about -0.064,
                        // 0.573, 0.573 and -0.064. These add up to about 1.019 rather than exactly
                        // 1.
                        double xW = lanczosKernel(x - (double)xi);
                        sum2 += (double)(samples[xi + yi * width + zi * sliceStride] & 255) * xW;
                        ++iL;
                    }

                    double yW = lanczosKernel(y - (double)yi);
                    sum1 += sum2 * yW;
                    ++jL;
                }

                double zW = lanczosKernel(z - (double)zi);
                sum += sum1 * zW;
                ++kL;
            }

            if (sum < 0.0) {
                return 0;
            } else {
                return 255 <= (int)sum ? -1 : (byte)((int)Math.round(sum));
            }
        } else {
            return sampleBytes(x, y, z, samples, width, height, depth, sliceStride);
        }
    }

    /**
     * Lanczos for unsigned 16-bit samples, with the same bounds and loops as lanczosBytes and
     * results clamped to 0..65535.
     */
    private static short lanczosShorts(double x, double y, double z, short[] samples, int width, int height, int depth, int sliceStride) {
        int x0 = (int)Math.floor(x);
        int y0 = (int)Math.floor(y);
        int z0 = (int)Math.floor(z);
        if (x0 >= kernelRadius - 1 && width - kernelRadius - 1 > x0 && y0 > kernelRadius - 1 && height - kernelRadius - 1 > y0 && z0 > kernelRadius - 1 && depth - kernelRadius - 1 > z0) {
            double sum = 0.0;
            int k = 0;

            for(double kL = 0.0; kL <= (double)kernelSupport; ++k) {
                int zi = z0 + k - kernelRadius + 1;
                double sum1 = 0.0;
                int j = 0;

                for(double jL = 0.0; jL <= (double)kernelSupport; ++j) {
                    int yi = y0 + j - kernelRadius + 1;
                    double sum2 = 0.0;
                    int i = 0;

                    for(double iL = 0.0; iL <= (double)kernelSupport; ++i) {
                        int xi = x0 + i - kernelRadius + 1;
                        double xW = lanczosKernel(x - (double)xi);
                        sum2 += (double)(samples[xi + yi * width + zi * sliceStride] & '\uffff') * xW;
                        ++iL;
                    }

                    double yW = lanczosKernel(y - (double)yi);
                    sum1 += sum2 * yW;
                    ++jL;
                }

                double zW = lanczosKernel(z - (double)zi);
                sum += sum1 * zW;
                ++kL;
            }

            if (sum < 0.0) {
                return 0;
            } else {
                return 65535 <= (int)sum ? -1 : (short)((int)Math.round(sum));
            }
        } else {
            return sampleShorts(x, y, z, samples, width, height, depth, sliceStride);
        }
    }

    /**
     * Lanczos for signed int samples, rounded to nearest and not clamped.
     */
    private static int lanczosInts(double x, double y, double z, int[] samples, int width, int height, int depth, int sliceStride) {
        int x0 = (int)Math.floor(x);
        int y0 = (int)Math.floor(y);
        int z0 = (int)Math.floor(z);
        if (x0 >= kernelRadius - 1 && width - kernelRadius - 1 > x0 && y0 > kernelRadius - 1 && height - kernelRadius - 1 > y0 && z0 > kernelRadius - 1 && depth - kernelRadius - 1 > z0) {
            double sum = 0.0;
            int k = 0;

            for(double kL = 0.0; kL <= (double)kernelSupport; ++k) {
                int zi = z0 + k - kernelRadius + 1;
                double sum1 = 0.0;
                int j = 0;

                for(double jL = 0.0; jL <= (double)kernelSupport; ++j) {
                    int yi = y0 + j - kernelRadius + 1;
                    double sum2 = 0.0;
                    int i = 0;

                    for(double iL = 0.0; iL <= (double)kernelSupport; ++i) {
                        int xi = x0 + i - kernelRadius + 1;
                        double xW = lanczosKernel(x - (double)xi);
                        sum2 += (double)samples[xi + yi * width + zi * sliceStride] * xW;
                        ++iL;
                    }

                    double yW = lanczosKernel(y - (double)yi);
                    sum1 += sum2 * yW;
                    ++jL;
                }

                double zW = lanczosKernel(z - (double)zi);
                sum += sum1 * zW;
                ++kL;
            }

            return (int)Math.round(sum);
        } else {
            return sampleInts(x, y, z, samples, width, height, depth, sliceStride);
        }
    }

    /**
     * Lanczos for float samples, accumulated in double and narrowed at the end.
     */
    private static float lanczosFloats(double x, double y, double z, float[] samples, int width, int height, int depth, int sliceStride) {
        int x0 = (int)Math.floor(x);
        int y0 = (int)Math.floor(y);
        int z0 = (int)Math.floor(z);
        if (x0 >= kernelRadius - 1 && width - kernelRadius - 1 > x0 && y0 > kernelRadius - 1 && height - kernelRadius - 1 > y0 && z0 > kernelRadius - 1 && depth - kernelRadius - 1 > z0) {
            double sum = 0.0;
            int k = 0;

            for(double kL = 0.0; kL <= (double)kernelSupport; ++k) {
                int zi = z0 + k - kernelRadius + 1;
                double sum1 = 0.0;
                int j = 0;

                for(double jL = 0.0; jL <= (double)kernelSupport; ++j) {
                    int yi = y0 + j - kernelRadius + 1;
                    double sum2 = 0.0;
                    int i = 0;

                    for(double iL = 0.0; iL <= (double)kernelSupport; ++i) {
                        int xi = x0 + i - kernelRadius + 1;
                        double xW = lanczosKernel(x - (double)xi);
                        sum2 += (double)samples[xi + yi * width + zi * sliceStride] * xW;
                        ++iL;
                    }

                    double yW = lanczosKernel(y - (double)yi);
                    sum1 += sum2 * yW;
                    ++jL;
                }

                double zW = lanczosKernel(z - (double)zi);
                sum += sum1 * zW;
                ++kL;
            }

            return (float)sum;
        } else {
            return sampleFloats(x, y, z, samples, width, height, depth, sliceStride);
        }
    }

    /**
     * Lanczos for double samples, returning the raw weighted sum.
     */
    private static double lanczosDoubles(double x, double y, double z, double[] samples, int width, int height, int depth, int sliceStride) {
        int x0 = (int)Math.floor(x);
        int y0 = (int)Math.floor(y);
        int z0 = (int)Math.floor(z);
        if (x0 >= kernelRadius - 1 && width - kernelRadius - 1 > x0 && y0 > kernelRadius - 1 && height - kernelRadius - 1 > y0 && z0 > kernelRadius - 1 && depth - kernelRadius - 1 > z0) {
            double sum = 0.0;
            int k = 0;

            for(double kL = 0.0; kL <= (double)kernelSupport; ++k) {
                int zi = z0 + k - kernelRadius + 1;
                double sum1 = 0.0;
                int j = 0;

                for(double jL = 0.0; jL <= (double)kernelSupport; ++j) {
                    int yi = y0 + j - kernelRadius + 1;
                    double sum2 = 0.0;
                    int i = 0;

                    for(double iL = 0.0; iL <= (double)kernelSupport; ++i) {
                        int xi = x0 + i - kernelRadius + 1;
                        double xW = lanczosKernel(x - (double)xi);
                        sum2 += samples[xi + yi * width + zi * sliceStride] * xW;
                        ++iL;
                    }

                    double yW = lanczosKernel(y - (double)yi);
                    sum1 += sum2 * yW;
                    ++jL;
                }

                double zW = lanczosKernel(z - (double)zi);
                sum += sum1 * zW;
                ++kL;
            }

            return sum;
        } else {
            return sampleDoubles(x, y, z, samples, width, height, depth, sliceStride);
        }
    }

    /**
     * Separable interpolation of unsigned bytes using bSplineKernel weights. It has the same
     * one-sample border rule and clamping as cubicBytes.
     */
    private static byte splineBytes(double x, double y, double z, byte[] samples, int width, int height, int depth, int sliceStride) {
        int x0 = (int)Math.floor(x);
        int y0 = (int)Math.floor(y);
        int z0 = (int)Math.floor(z);
        if (x0 > 0 && width - 2 > x0 && y0 > 0 && height - 2 > y0 && z0 > 0 && depth - 2 > z0) {
            double sum = 0.0;
            int k = 0;

            // Like the Lanczos loops, the double counters end each loop after four passes while
            // the int counters choose the tap. The result is the same as the plain int loops in
            // the other spline routines.
            for(double kL = 0.0; kL <= 3.0; ++k) {
                int zi = z0 + k - 1;
                double sum1 = 0.0;
                int j = 0;

                for(double jL = 0.0; jL <= 3.0; ++j) {
                    int yi = y0 + j - 1;
                    double sum2 = 0.0;
                    int i = 0;

                    for(double iL = 0.0; iL <= 3.0; ++i) {
                        int xi = x0 + i - 1;
                        double xW = bSplineKernel(x - (double)xi);
                        sum2 += (double)(samples[xi + yi * width + zi * sliceStride] & 255) * xW;
                        ++iL;
                    }

                    double yW = bSplineKernel(y - (double)yi);
                    sum1 += sum2 * yW;
                    ++jL;
                }

                double zW = bSplineKernel(z - (double)zi);
                sum += sum1 * zW;
                ++kL;
            }

            if (sum < 0.0) {
                return 0;
            } else {
                return 255 <= (int)sum ? -1 : (byte)((int)Math.round(sum));
            }
        } else {
            return sampleBytes(x, y, z, samples, width, height, depth, sliceStride);
        }
    }

    /**
     * Spline interpolation of unsigned 16-bit samples, using int loop counters and the same four
     * taps from x0 - 1 to x0 + 2.
     */
    private static short splineShorts(double x, double y, double z, short[] samples, int width, int height, int depth, int sliceStride) {
        int x0 = (int)Math.floor(x);
        int y0 = (int)Math.floor(y);
        int z0 = (int)Math.floor(z);
        if (x0 > 0 && width - 2 > x0 && y0 > 0 && height - 2 > y0 && z0 > 0 && depth - 2 > z0) {
            double sum = 0.0;

            for(int k = 0; k <= 3; ++k) {
                int zi = z0 + k - 1;
                double sum1 = 0.0;

                for(int j = 0; j <= 3; ++j) {
                    int yi = y0 + j - 1;
                    double sum2 = 0.0;

                    for(int i = 0; i <= 3; ++i) {
                        int xi = x0 + i - 1;
                        double xW = bSplineKernel(x - (double)xi);
                        sum2 += (double)(samples[xi + yi * width + zi * sliceStride] & '\uffff') * xW;
                    }

                    double yW = bSplineKernel(y - (double)yi);
                    sum1 += sum2 * yW;
                }

                double zW = bSplineKernel(z - (double)zi);
                sum += sum1 * zW;
            }

            if (sum < 0.0) {
                return 0;
            } else {
                return 65535 <= (int)sum ? -1 : (short)((int)Math.round(sum));
            }
        } else {
            return sampleShorts(x, y, z, samples, width, height, depth, sliceStride);
        }
    }

    /**
     * Spline interpolation of signed ints, rounded to nearest and not clamped.
     */
    private static int splineInts(double x, double y, double z, int[] samples, int width, int height, int depth, int sliceStride) {
        int x0 = (int)Math.floor(x);
        int y0 = (int)Math.floor(y);
        int z0 = (int)Math.floor(z);
        if (x0 > 0 && width - 2 > x0 && y0 > 0 && height - 2 > y0 && z0 > 0 && depth - 2 > z0) {
            double sum = 0.0;

            for(int k = 0; k <= 3; ++k) {
                int zi = z0 + k - 1;
                double sum1 = 0.0;

                for(int j = 0; j <= 3; ++j) {
                    int yi = y0 + j - 1;
                    double sum2 = 0.0;

                    for(int i = 0; i <= 3; ++i) {
                        int xi = x0 + i - 1;
                        double xW = bSplineKernel(x - (double)xi);
                        sum2 += (double)samples[xi + yi * width + zi * sliceStride] * xW;
                    }

                    double yW = bSplineKernel(y - (double)yi);
                    sum1 += sum2 * yW;
                }

                double zW = bSplineKernel(z - (double)zi);
                sum += sum1 * zW;
            }

            return (int)Math.round(sum);
        } else {
            return sampleInts(x, y, z, samples, width, height, depth, sliceStride);
        }
    }

    /**
     * Spline interpolation of floats, accumulated in double.
     */
    private static float splineFloats(double x, double y, double z, float[] samples, int width, int height, int depth, int sliceStride) {
        int x0 = (int)Math.floor(x);
        int y0 = (int)Math.floor(y);
        int z0 = (int)Math.floor(z);
        if (x0 > 0 && width - 2 > x0 && y0 > 0 && height - 2 > y0 && z0 > 0 && depth - 2 > z0) {
            double sum = 0.0;

            for(int k = 0; k <= 3; ++k) {
                int zi = z0 + k - 1;
                double sum1 = 0.0;

                for(int j = 0; j <= 3; ++j) {
                    int yi = y0 + j - 1;
                    double sum2 = 0.0;

                    for(int i = 0; i <= 3; ++i) {
                        int xi = x0 + i - 1;
                        double xW = bSplineKernel(x - (double)xi);
                        sum2 += (double)samples[xi + yi * width + zi * sliceStride] * xW;
                    }

                    double yW = bSplineKernel(y - (double)yi);
                    sum1 += sum2 * yW;
                }

                double zW = bSplineKernel(z - (double)zi);
                sum += sum1 * zW;
            }

            return (float)sum;
        } else {
            return sampleFloats(x, y, z, samples, width, height, depth, sliceStride);
        }
    }

    /**
     * Spline interpolation of doubles, returning the raw sum.
     */
    private static double splineDoubles(double x, double y, double z, double[] samples, int width, int height, int depth, int sliceStride) {
        int x0 = (int)Math.floor(x);
        int y0 = (int)Math.floor(y);
        int z0 = (int)Math.floor(z);
        if (x0 > 0 && width - 2 > x0 && y0 > 0 && height - 2 > y0 && z0 > 0 && depth - 2 > z0) {
            double sum = 0.0;

            for(int k = 0; k <= 3; ++k) {
                int zi = z0 + k - 1;
                double sum1 = 0.0;

                for(int j = 0; j <= 3; ++j) {
                    int yi = y0 + j - 1;
                    double sum2 = 0.0;

                    for(int i = 0; i <= 3; ++i) {
                        int xi = x0 + i - 1;
                        double xW = bSplineKernel(x - (double)xi);
                        sum2 += samples[xi + yi * width + zi * sliceStride] * xW;
                    }

                    double yW = bSplineKernel(y - (double)yi);
                    sum1 += sum2 * yW;
                }

                double zW = bSplineKernel(z - (double)zi);
                sum += sum1 * zW;
            }

            return sum;
        } else {
            return sampleDoubles(x, y, z, samples, width, height, depth, sliceStride);
        }
    }

    /**
     * Weight for a tap at signed distance x. It is symmetric, 1 at distance 0, 0 at every other
     * whole distance and 0 from distance 2 outward. With tension 0.5, a distance of 0.5 gives
     * 0.5625 and 1.5 gives -0.0625, so the four taps at a half-sample offset sum to exactly 1.
     */
    private static double cubicKernel(double x) {
        if (x < 0.0) {
            x = -x;
        }

        double y = 0.0;
        // The inner piece, for a distance under one sample.
        if (x < 1.0) {
            y = x * x * (x * (2.0 - cubicTension) + cubicTension - 3.0) + 1.0;
        } else if (x < 2.0) {
            // The outer piece, between one and two samples. It is never positive for positive
            // tension, which is what lets results overshoot the sample range.
            y = cubicTension * (-x * x * x + 5.0 * x * x - 8.0 * x + 4.0);
        }

        return y;
    }

    /**
     * Lanczos weight with window kernelRadius: a * sin(pi x / a) * sin(pi x) / (pi^2 x^2), where
     * 9.869604401089358 is pi squared.
     */
    private static double lanczosKernel(double x) {
        double xa;
        // At distance 0 the formula divides zero by zero, so any distance under 0.001 returns the
        // limiting value 1.
        if ((xa = Math.abs(x)) < 0.001) {
            return 1.0;
        } else if (xa < (double)kernelRadius) {
            // With radius 2, a distance of 0.5 gives 2 * 0.7071 * 1 / (9.8696 * 0.25), about
            // 0.573.
            return (double)kernelRadius * Math.sin(3.141592653589793 * xa / (double)kernelRadius) * Math.sin(3.141592653589793 * xa) / (9.869604401089358 * xa * xa);
        } else {
            return 0.0;
        }
    }

    /**
     * Piecewise cubic weight for distances under 2, computed as six times the value and divided by
     * 6 at the end. With cubicTensionDerivative at 0.5, a distance of 0 gives 6 / 6 = 1 and a
     * distance of 1 gives (9 - 15 + 6) / 6 = 0.
     */
    private static double bSplineKernel(double x) {
        if (x < 0.0) {
            x = -x;
        }

        double y = 0.0;
        if (x < 1.0) {
            // With the parameter at 0.5 this piece is 9x^3 - 15x^2 + 6.
            y = (-6.0 * cubicTensionDerivative + 12.0) * x * x * x + (6.0 * cubicTensionDerivative + 0.0 - 18.0) * x * x + 6.0;
        } else if (x < 2.0) {
            // With the parameter at 0.5 this piece is -3x^3 + 15x^2 - 24x + 12, which is 0 at x =
            // 2.
            y = -6.0 * cubicTensionDerivative * x * x * x + (30.0 * cubicTensionDerivative + 0.0) * x * x + -48.0 * cubicTensionDerivative * x + 24.0 * cubicTensionDerivative + 0.0;
        }

        return y / 6.0;
    }
}
