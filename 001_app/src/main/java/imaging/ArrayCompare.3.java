package imaging;

public class ArrayCompare {
    public double currentValue = -1;

    /**
     * Copies each element of data to out_data where its mask bit satisfies the relation with
     * pattern, and writes out_zero elsewhere. data and out_data are row-major with at least width
     * * height elements, and maskBits uses one bit per element.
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
        // dataIndex advances once per element, while maskIndex advances once per eight columns of
        // each row.
        int dataIndex = 0;
        int maskIndex = 0;
        byte maskByte = 0;

        // A null relation throws NullPointerException from the String switch. An unknown string
        // throws before out_data is written.
        switch (relation) {
            case "==":
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // A new mask byte is loaded at x == 0 and at every later multiple of 8, so
                        // each row starts on a fresh byte. Rows are padded to whole bytes, and
                        // maskBits must hold height * ceil(width / 8) bytes. For example, width 10
                        // and height 3 read 6 bytes, and the low 6 bits of each row's second byte
                        // are ignored.
                        if ((x % 8) == 0) {
                            maskByte = maskBits[maskIndex++];
                        }
                        // Bits are read most significant first: x % 8 == 0 tests 0x80 and x % 8 ==
                        // 7 tests 0x01. The result is always 0 or 1, so a pattern other than 0 or
                        // 1 never matches under "==" and always matches under "!=".
                        int maskBit = (maskByte & (1 << (7 - (x % 8)))) != 0 ? 1 : 0;
                        // The cast keeps only the low 8 bits of out_zero. For example, 200 is
                        // stored as -56 and 256 as 0.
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
     * Uses the same bit walk as selectBytesByBitCompare, but writes out_high where the mask bit
     * satisfies the relation and out_low elsewhere. Both values keep only their low 8 bits.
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
     * Short-valued counterpart of selectBytesByBitCompare. out_zero keeps its low 16 bits, so for
     * example 65535 is stored as -1.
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
     * Short-valued counterpart of expandBitsToBytes. out_high and out_low keep their low 16 bits.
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
     * For each element of alpha, keeps the matching bit of packedBetas where the unsigned element
     * satisfies the relation with value, and writes misc otherwise. The results are packed into
     * zeta with the same layout as packedBetas: most significant bit first, each row padded to
     * ceil(cols / 8) bytes. alpha is row-major with rows * cols elements. With cols 0, one zero
     * byte per row is still written.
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
        // i counts bytes written to zeta and j counts bytes read from packedBetas; they stay equal
        // at each group start.
        int i = 0;
        int j = 0;
        byte currentByte = 0;
        byte zetaByte = 0;

        switch (method) {
            case "==":
                for (int m = 0; m < rows; m++) {
                    for (int n = 0; n < cols; n++) {
                        if (n % Byte.SIZE == 0) {
                            // The byte finished over the previous eight columns is written before
                            // a new one starts. The first group of a row has nothing pending,
                            // which is why n == 0 is skipped.
                            if (n != 0) {
                                zeta[i++] = zetaByte;
                            }
                            // packedBetas advances in step with zeta, one byte per eight columns
                            // of each row.
                            currentByte = packedBetas[j++];
                            zetaByte = 0;
                        }
                        int mask = 1 << (Byte.SIZE - 1 - (n % Byte.SIZE));
                        // & 0xFF compares the element as 0..255, so a stored -1 counts as 255, and
                        // a value outside 0..255 never equals any element.
                        int bit = ((alpha[m * cols + n] & 0xFF) == value) ? ((currentByte & mask) != 0 ? 1 : 0) : misc;
                        // The bit is shifted in as a whole int, so it should be 0 or 1. For
                        // example, misc 3 at column 5 also sets the bit of column 4. The compound
                        // |= narrows the result back to byte.
                        zetaByte |= (bit << (Byte.SIZE - 1 - (n % Byte.SIZE)));
                    }
                    // Writes the last, possibly partial, byte of the row. For example, cols 10
                    // writes two bytes per row, and the unused low 6 bits of the second stay 0.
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
     * Works like compareBytesToPackedBits but packs true_out or false_out as the bit. Both should
     * be 0 or 1, because a larger value spills into neighbouring columns, just as misc does.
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
                        if (n % Byte.SIZE == 0) {
                            if (n != 0) {
                                zeta[i++] = zetaByte;
                            }
                            // Reset so that bits from the previous group or row do not carry into
                            // the next byte.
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
     * Short-input counterpart of compareBytesToPackedBitsFixed, with the same zeta layout of
     * ceil(cols / 8) bytes per row.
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
                        // & 0xFFFF compares the element as 0..65535. For example, a stored -1 is
                        // compared as 65535, so a negative value never matches under "==".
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

    // Compares each element against zero; value, true_out and false_out are not used.
    public static void compareShortsToFloatMask(
            short[] alpha,
            String method,
            int value,
            float true_out,
            float false_out,
            float[] zeta
    ) {
        // The loop length comes from alpha alone, so zeta must be at least as long as alpha.
        int totalLength = alpha.length;

        switch (method) {
            case "==":
                for (int i = 0; i < totalLength; i++) {
                    // 3.4028235E38F is Float.MAX_VALUE. Matching elements get it, and all others
                    // get 0.0F.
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
     * Writes true_val or false_val per element by comparing the unsigned element with value. The
     * ints are stored whole, so unlike the packed variants any values may be used. out2d must be
     * at least as long as alpha.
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
     * Selects betaInt[i] where the unsigned element satisfies the relation with value, and misc
     * otherwise. betaInt and zeta must be at least as long as alpha.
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
        // The ints are compared as signed with no mask, so negative elements satisfy "<" and "<=".
        // zeta must be at least as long as alpha.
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

}
