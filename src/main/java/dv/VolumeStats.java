/*
 * Computes per-frame statistics of a DataVolume: how many samples differ from a value, the minimum
 * and the maximum. Each method switches on dv.type, reads that frame's array through the matching
 * typed getter and passes it to ArrayStatistics. Any type code without a case throws
 * IllegalArgumentException. The class keeps no state between calls.
 */
package dv;

import imaging.ArrayStatistics;

/**
 * Volume Stats
 *
 */
public final class VolumeStats {

    /**
     * Count not equal, on the given frame.
     */
    public static int countValue(DataVolume dv, int frame, final int value) {

        // Every case either overwrites this with the result or throws, so the starting 0 is never
        // returned on its own.
        int count = 0;

        switch (dv.type) {
            case 32:
                // Float and double volumes are not accepted here.
                count = ArrayStatistics.countNotEqual(dv.getInts(frame), value);
                break;
            case 16:
                // value is narrowed to the element type, so 65535 becomes (short) -1 and matches
                // stored -1.
                count = ArrayStatistics.countNotEqual(dv.getShorts(frame), (short) value);
                break;
            case 8:
                // value is narrowed to byte, so 200 becomes -56 and 255 becomes -1. Values outside
                // -128..255 wrap modulo 256.
                count = ArrayStatistics.countNotEqual(dv.getBytes(frame), (byte) value);
                break;
            default:
                throw new IllegalArgumentException("DV type not supported (yet).");
        }

        return count;
    }

    /**
     * Min
     */
    public static double meanAt(DataVolume dv, int frame) {

        // Returns the frame's minimum widened to double.
        double mean;
        switch (dv.type) {
            // Type codes map to array kinds: 64 is double, -32 is float, 32 is int, 16 is short
            // and 8 is byte.
            case 64:
                mean = ArrayStatistics.min(dv.getDoubles(frame));
                break;
            case -32:
                mean = ArrayStatistics.min(dv.getFloats(frame));
                break;
            case 32:
                mean = ArrayStatistics.min(dv.getInts(frame));
                break;
            case 16:
                mean = ArrayStatistics.min(dv.getShorts(frame));
                break;
            case 8:
                mean = ArrayStatistics.min(dv.getBytes(frame));
                break;
            default:
                throw new IllegalArgumentException("DV type not supported (yet).");
        }

        return mean;
    }

    /**
     * Max
     */
    public static double energyAt(DataVolume dv, int frame) {

        // Returns the frame's maximum widened to double.
        double energy;
        switch (dv.type) {
            // The cases follow the same code-to-getter mapping as meanAt, so a change to one
            // switch should be made in the other.
            case 64:
                energy = ArrayStatistics.max(dv.getDoubles(frame));
                break;
            case -32:
                energy = ArrayStatistics.max(dv.getFloats(frame));
                break;
            case 32:
                energy = ArrayStatistics.max(dv.getInts(frame));
                break;
            case 16:
                energy = ArrayStatistics.max(dv.getShorts(frame));
                break;
            case 8:
                energy = ArrayStatistics.max(dv.getBytes(frame));
                break;
            default:
                throw new IllegalArgumentException("DV type not supported (yet).");
        }

        return energy;
    }

}//VolumeStats
