package characterization.textures.statisticalmatrices;

import java.util.Comparator;

/**
 * A comparator to sort { index, energy, offset } tuples.
 * <ol start='0'>
 * <li>Sort by most energetic parts first.</li>
 * <li>Then, sort by highest offset first.</li>
 * </ol>
 */
public final class EnergyOffsetComparator implements Comparator {

    /**
     * Descending energy, then descending offset. Zero only when both are equal, and a NaN energy
     * compares equal to any energy.
     */
    @Override
    public final int compare(Object o1, Object o2) {
        MatrixResult r1 = (MatrixResult) o1;
        MatrixResult r2 = (MatrixResult) o2;

        if (r1.energy < r2.energy) {
            return 1;
        } else if (r2.energy < r1.energy) {
            return -1;
        } else {
            if (r1.offset < r2.offset) {
                return 1;
            } else if (r2.offset < r1.offset) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
