package characterization.textures.statisticalmatrices;

import imaging.ArrayCompare;
import java.util.Comparator;

/**
 * A comparator to sort { index, offset, energy } triplets.
 * <ol start='0'>
 * <li>Sort by highest offset first.</li>
 * <li>Then, sort by most energetic parts first.</li>
 * </ol>
 */
public final class RawOffsetEnergyComparator implements Comparator {

    /**
     * Same ordering as OffsetEnergyComparator, but elements must be ArrayCompare results; anything
     * else throws ClassCastException.
     */
    @Override
    public final int compare(Object o1, Object o2) {
        ArrayCompare r1 = (ArrayCompare) o1;
        ArrayCompare r2 = (ArrayCompare) o2;

        if (r1.offset < r2.offset) {
            return 1;
        } else if (r2.offset < r1.offset) {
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
