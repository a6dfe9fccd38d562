package app.morph;

import app.intensity.ImageOperator;

/** 
 * <pre>
 * Defines any structuring element as an image operator.
 * </pre>
 */
public interface StructElement extends ImageOperator {

}
