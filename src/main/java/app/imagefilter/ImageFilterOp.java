package app.imagefilter;

import app.intensity.ImageOperator;

/**
 * <h1>Image filter operator. Any operation to be used in an image filter should
 * implement this interface.</h1>
 */
public interface ImageFilterOp extends ImageOperator {}
