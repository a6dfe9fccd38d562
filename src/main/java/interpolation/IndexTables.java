package interpolation;

/**
 * Dispatch table of the Interpolator: entry method - 1 gives the kernel of method
 * 1 cubic, 2 clamped trilinear, 3 lanczos, 4 spline.
 */
final class IndexTables {

    static final int[] table = {1, 2, 3, 4};
}
