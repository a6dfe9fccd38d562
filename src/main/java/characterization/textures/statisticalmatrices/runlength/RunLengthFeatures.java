package characterization.textures.statisticalmatrices.runlength;

import characterization.Characterizer;
import dv.DataVolume;
import java.awt.image.BufferedImage;

/**
 * Compute statistical features from the Run Length Matrix for a given image or dv.
 */
public final class RunLengthFeatures extends RunLengthMatrix implements Characterizer {
	
	/** The feature values. */
	private double[] features = new double[13];
	
	/** The total number of runs in the matrix. */
	private double pixelCount = 0;
	
	/** The feature names. */
	private String[] featureNames = {"RLM_SRE", "RLM_LRE", "RLM_GLNU", "RLM_RLNU", "RLM_RP", "RLM_LGLRE", "RLM_HGLRE", 
									"RLM_SRLGLE", "RLM_SRHLGE", "RLM_LRLGLE", "RLM_LRHGLE", "RLM_VAR1", "RLM_VAR2"};
	
	
	@Override
	public final void characterizeImage(BufferedImage img, int distance) {
		// configure() must run first, since grayLevels starts at -1. A value of 0 passes here but
		// is rejected in computeMatrix unless the quantizer is a ParallelQuantizer. The configured
		// distance reaches the quantizer as distance, and this parameter as neighborhood.
		if(grayLevels<0) throw new IllegalArgumentException("Parameters must be set before the call to this method.");
		computeMatrix(img, grayLevels, quantizer, this.distance, distance);
		computeFeatures();
	}
	
	
	@Override
	public final void characterizeVolume(DataVolume dv, int distance) {
		// Same precondition and argument order as characterizeImage.
		if(grayLevels<0) throw new IllegalArgumentException("Parameters must be set before to call this method.");
		computeMatrixVolume(dv, grayLevels, quantizer, this.distance, distance);
		computeFeatures();
	}
	
	
	
	//-----------------------------------------------------------------------------------------------
	//---------------------------------------- Features ---------------------------------------------
	//-----------------------------------------------------------------------------------------------

	/**
	 * Computes all the RLM features.
	 */
	private void computeFeatures() {
		// pre-computation of useful data
		pixelCount = 0;
		// Total runs, averaged over the directions. Every feature divides by this, so it must be
		// summed first. An all-background input gives 0 here and NaN or infinite features.
		for(int i=0; i<grayLevels; i++)
			for(int j=0; j<maxRunLength; j++)
				pixelCount += matrix[i][j];
		
		// RLM features
		features[0] = computeSRE();
		features[1] = computeLRE();
		features[2] = computeGLNU();
		features[3] = computeRLNU();
		features[4] = computeRP();
		// gray level based RLM features
		features[5] = computeLGLRE();
		features[6] = computeHGLRE();
		features[7] = computeSRLGLE();
		features[8] = computeSRHGLE();
		features[9] = computeLRLGLE();
		features[10] = computeLRHGLE();
		// variance based RLM features
		features[11] = computeVAR1();
		features[12] = computeVAR2();
	}
	
	/**
	 * Compute the Short Run Emphasis.
	 * 
	 * @return The SRE value.
	 */
	private double computeSRE() {
		double value = 0;
		for(int i=0; i<grayLevels; i++)
			for(int j=0; j<maxRunLength; j++)
				value += matrix[i][j]/Math.pow(j+1, 2);
		// Column j holds runs of length j+1. Example: one run of length 3 adds 1/9.
		return value/pixelCount;
	}
	
	/**
	 * Compute the Long Run Emphasis.
	 * 
	 * @return The LRE value.
	 */
	private double computeLRE() {
		double value = 0;
		for(int i=0; i<grayLevels; i++)
			for(int j=0; j<maxRunLength; j++)
				value += matrix[i][j]*Math.pow(j+1, 2);
		return value/pixelCount;
	}
	
	
	/**
	 * Compute the Gray Level Non Uniformity.
	 * 
	 * @return The GLNU value.
	 */
	private double computeGLNU() {
		double value = 0;
		for(int i=0; i<grayLevels; i++){
			double s = 0;
			for(int j=0; j<maxRunLength; j++) s+= matrix[i][j];
			// Square of the run count at one gray level. The sum grows as runs concentrate on
			// fewer levels.
			value += s*s;
		}
		return value/pixelCount;
	}
	
	/**
	 * Compute the Run Length Non Uniformity.
	 * 
	 * @return The RLNU value.
	 */
	private double computeRLNU() {
		double value = 0;
		for(int j=0; j<maxRunLength; j++){
			double s = 0; 
			for(int i=0; i<grayLevels; i++) s += matrix[i][j];
			value += s*s;
		}
		return value/pixelCount;
	}
	
	
	/**
	 * Compute the Run Percentage.
	 * 
	 * @return The RP value.
	 */
	private double computeRP() {
		double value = 0;
		for(int i=0; i<grayLevels; i++)
			for(int j=0; j<maxRunLength; j++)
				value += (j+1)*matrix[i][j];
		// The denominator counts run pixels (length times count), so the result is runs per pixel,
		// in (0, 1]. Example: 4 runs of length 2 give 4/8 = 0.5.
		return pixelCount/value;
	}

	
	/**
	 * Compute the Low Gray Level Run Emphasis.
	 * 
	 * @return The LGLRE value.
	 */
	private double computeLGLRE() {
		double value = 0;
		for(int i=0; i<grayLevels; i++)
			for(int j=0; j<maxRunLength; j++)
				value += matrix[i][j]/Math.pow(i+1, 2);
		// Row i holds gray level i+1, so level 1 weighs 1 and level 2 weighs 1/4.
		return value/pixelCount;
	}
	
	/**
	 * Compute the High Gray Level Run Emphasis.
	 * 
	 * @return The HGLRE value.
	 */
	private double computeHGLRE() {
		double value = 0;
		for(int i=0; i<grayLevels; i++)
			for(int j=0; j<maxRunLength; j++)
				value += matrix[i][j]*Math.pow(i+1, 2);
		return value/pixelCount;
	}
	
	/**
	 * Compute the Short Run Low Gray Level Emphasis.
	 * 
	 * @return The SRLGLE value.
	 */
	private double computeSRLGLE() {
		double value = 0;
		for(int i=0; i<grayLevels; i++)
			for(int j=0; j<maxRunLength; j++)
				value += matrix[i][j]/(Math.pow(i+1, 2)*Math.pow(j+1, 2));
		return value/pixelCount;
	}
	
	/**
	 * Compute the Short Run High Gray Level Emphasis.
	 * 
	 * @return The SRHLGE value.
	 */
	private double computeSRHGLE() {
		double value = 0;
		for(int i=0; i<grayLevels; i++)
			for(int j=0; j<maxRunLength; j++)
				value += matrix[i][j]*Math.pow((double)(i+1)/(j+1), 2);
		return value/pixelCount;
	}
	
	/**
	 * Compute the Long Run Low Gray Level Emphasis.
	 * 
	 * @return The LRLGLE value.
	 */
	private double computeLRLGLE() {
		double value = 0;
		for(int i=0; i<grayLevels; i++)
			for(int j=0; j<maxRunLength; j++)
				value += matrix[i][j]*Math.pow((double)(j+1)/(i+1), 2);
		return value/pixelCount;
	}
	
	/**
	 * Compute the Long Run High Gray Level Emphasis.
	 * 
	 * @return The LRHGE value.
	 */
	private double computeLRHGLE() {
		double value = 0;
		for(int i=0; i<grayLevels; i++)
			for(int j=0; j<maxRunLength; j++)
				value += matrix[i][j]*Math.pow(i+1, 2)*Math.pow(j+1, 2);
		return value/pixelCount;
	}

	/**
	 * Compute the Variance1.
	 * 
	 * @return The VAR1 value.
	 */
	private double computeVAR1() {
		double value, stddev = 0;
		value = 0;
		for(int i=0; i<grayLevels; i++)
			for(int j=0; j<maxRunLength; j++)
				value += (i)*matrix[i][j];
		value /= pixelCount;
		for(int i=0; i<grayLevels; i++)
			for(int j=0; j<maxRunLength; j++)
				stddev += matrix[i][j]*Math.pow((i)-value,2);
		return Math.sqrt(stddev/pixelCount);
	}
	
	/**
	 * Compute the Variance2.
	 * 
	 * @return The VAR2 value.
	 */
	private double computeVAR2() {
		double value, stddev = 0;
		value = 0;
		for(int i=0; i<grayLevels; i++)
			for(int j=0; j<maxRunLength; j++)
				value += (j)*matrix[i][j];
		value /= pixelCount;
		for(int i=0; i<grayLevels; i++)
			for(int j=0; j<maxRunLength; j++)
				stddev += matrix[i][j]*Math.pow((j)-value,2);
		return Math.sqrt(stddev/pixelCount);
	}
	
	
	
	@Override
	public final double[] getFeatures(){ return features; }
	
	/**
	 * Get the i-th feature value.
	 * 
	 * @param index Index of the feature you wish to return.
	 * @return The feature value at the given index.
	 */
	@Override
	public final double getFeature(int index){ return features[index]; }
	
	/**
	 * Get the feature names. Index of names correspond to values.
	 */
	@Override
	public final String[] getFeatureNames() {
		String qName = quantizer.getClass().getSimpleName();
		String[] names = new String[featureNames.length];
		// Requires a configured quantizer. Example: size 16 gives "RLM_SRE_" + the quantizer's
		// simple class name + "_16". Names keep the order of features.
		for(int i=0; i<featureNames.length; i++) names[i] = featureNames[i]+"_"+qName+"_"+quantizer.getSize();
		return names;
	}
	
}
