package characterization.textures.statisticalmatrices;

import imaging.ArrayCompare;
import java.util.Comparator;

/**
 * A comparator to sort { index, offset, energy } triplets.
 * <ol start='0'>
 * <li>Sort by highest index first.</li>
 * <li>Then, sort by most energetic parts first.</li>
 * </ol>
 */
public final class RawIndexEnergyComparator implements Comparator {

    /**
     * Same ordering as IndexEnergyComparator, but elements must be ArrayCompare results; anything
     * else throws ClassCastException.
     */
    @Override
    public final int compare(Object o1, Object o2) {
        ArrayCompare r1 = (ArrayCompare) o1;
        ArrayCompare r2 = (ArrayCompare) o2;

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
