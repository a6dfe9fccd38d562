package interpolation;

/**
 * Interpolation methods passed to the Interpolator.
 */
public final class InterpolationMode {

    /** Method used to resize volumes: clamped trilinear sampling. */
    public static final int RESIZE = 2;
}
