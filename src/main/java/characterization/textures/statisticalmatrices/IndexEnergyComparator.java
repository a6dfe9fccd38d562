package characterization.textures.statisticalmatrices;

import java.util.Comparator;

/**
 * A comparator to sort { index, offset, energy } triplets.
 * <ol start='0'>
 * <li>Sort by highest index first.</li>
 * <li>Then, sort by most energetic parts first.</li>
 * </ol>
 */
public final class IndexEnergyComparator implements Comparator {

    /**
     * Descending angle, then descending energy. Zero only when both are equal, and a NaN energy
     * compares equal to any energy.
     */
    @Override
    public final int compare(Object o1, Object o2) {
        MatrixResult r1 = (MatrixResult) o1;
        MatrixResult r2 = (MatrixResult) o2;

        if (r1.angle < r2.angle) {
            return 1;
        } else if (r2.angle < r1.angle) {
            return -1;
        } else {
            if (r1.energy < r2.energy) {
                return 1;
            } else if (r2.energy < r1.energy) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
