package app.intensity;

import java.awt.image.BufferedImage;

/**
 * An interface that all point-operation images op must implement.
 * 
 */
public interface ImageOperator {	

	/**
	 * Operate image intensity with the internal parameters.
	 * If the input image and the output image are equal it performs
	 * the operation "in place".
	 * 
	 * @param source The source image
	 * @param result The image resulting from the operation applied
	 * @param option An operation specific integer option
	 * @throws IllegalArgumentException If same or compatible length are not given by src or dst
	 */
	public void apply(BufferedImage source, BufferedImage result, int option);

	
	/**
	 * Sets the state parameters for this operation.
	 * 
	 * @param params The operation specific parameters.
	 * @throws IllegalArgumentException if the expected parameters
	 *         are not given.
	 */
	public void setParameters(Object... params);


}
