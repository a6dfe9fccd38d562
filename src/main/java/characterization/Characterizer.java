package characterization;

import dv.DataVolume;
import java.awt.image.BufferedImage;

/**
 * Classes implementing this interface can be used to extract features from an image or volume.
 */
public interface Characterizer {
    /**
     * Configure parameters.
     */
    void configure(Object... o);

    /**
     * Process an image and produce an amount of caracteristics.
     *
     * @param image Image to process.
     * @param level Current level.
     */
    void characterizeImage(BufferedImage image, int level);

    /**
     * Process a volume and produce an ammount of caracteristics.
     *
     * @param volume Volume to process.
     * @param level  Current level.
     */
    void characterizeVolume(DataVolume volume, int level);

    /**
     * Return a feature.
     *
     * @param i Feature index.
     * @return Feature value.
     */
    double getFeature(int i);

    /**
     * Get feature list.
     *
     * @return An array containing the features.
     */
    double[] getFeatures();

    /**
     * Get feature names.
     *
     * @return An array containing feature names.
     */
    String[] getFeatureNames();
}
