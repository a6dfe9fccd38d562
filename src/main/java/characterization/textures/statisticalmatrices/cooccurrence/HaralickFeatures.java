package characterization.textures.statisticalmatrices.cooccurrence;

import java.awt.image.BufferedImage;

import characterization.Characterizer;
import dv.DataVolume;

/**
 * Computes 16 texture features from the gray level / distance matrix, see feature names.
 */
public final class HaralickFeatures extends CooccurrenceMatrix implements Characterizer
{
	/**
	 * Filled in place on every characterize call. getFeatures hands out this same array, so a
	 * later call overwrites values a caller kept. Index i is named by featureNames[i].
	 */
	private double[] features = new double[16];
	/** Sum of all matrix entries. */
	private double sum = 0;
	private String[] featureNames;
	
	/**
	 * Constructor.
	 */
	public HaralickFeatures()
	{
		// Order must match the feature indices set in computeHaralickFeatures: entry i names
		// features[i].
		this.featureNames =new String [] {	
			"DZM_SDE",
			"DZM_HDE",
			"DZM_LGDE",
			"DZM_HGZE",
			"DZM_SDLGE",
			"DZM_SDHGE",
			"DZM_HDLGE",
			"DZM_HDHGE",
			"DZM_GLNU",
			"DZM_DZNU",
			"DZM_DPC",
			"DZM_BARYGL",
			"DZM_BARYD",
			"DZM_VARGL",
			"DZM_VARD",
			"DZM_ORIE"
		};
	}
	
	/**
	 * Compute features from the input image.
	 * 
	 * @param im
	 *            the image to characterize.
	 * @param param
	 *            not used.
	 */
	@Override
	public final void characterizeImage(BufferedImage im, int param)
	{
		// Runs on the settings stored by configure. compute2D fills matrix and sets distanceBins,
		// and both must be ready before the features are read.
		compute2D(im, this.grayLevels, this.nbDistances, this.element2D, this.useCentroid, this.fullMatrix, this.quantizer, this.quantLevels, this.wrapBorder);
		computeHaralickFeatures();
	}
	
	/**
	 * Compute features from the input volume.
	 * 
	 * @param vol the volume to characterize.
	 * @param param not used.
	 */
	@Override
	public final void characterizeVolume(DataVolume vol, int param)
	{
		// Same as the 2D path. The 3D computation takes no wrapBorder argument.
		compute3D(vol, this.grayLevels, this.nbDistances, this.element3D, this.useCentroid, this.fullMatrix, this.quantizer, this.quantLevels);
		computeHaralickFeatures();
	}
	
	/**
	 * Compute features from the input matrix.
	 */
	private void computeHaralickFeatures()
	{
		// Reset because the same instance is reused across images. Every feature except 10 and 15
		// is divided by this total.
		this.sum = 0;
		for(int g = 0; g < this.grayLevels; g++)
			for(int d = 0; d < this.distanceBins; d++)
				this.sum += this.matrix[g][d];
		
		/** short distance */
		this.features[0] = 0.0;
		// Weights use d+1 and g+1 so that bin 0 and level 0 never divide by zero. For example, an
		// entry of 8 in bin d=1 adds 8/4 = 2.
		for(int g = 0; g < this.grayLevels; g++)
			for(int d = 0; d < this.distanceBins; d++)
				this.features[0] += this.matrix[g][d] / Math.pow(d+1, 2.0);
		this.features[0] /= this.sum;
		
		/** High distance */
		this.features[1] = 0.0;
		for(int g = 0; g < this.grayLevels; g++)
			for(int d = 0; d < this.distanceBins; d++)
				this.features[1] += this.matrix[g][d] * Math.pow(d+1, 2.0);
		this.features[1] /= this.sum;
		
		/** low gray level emphasis */
		this.features[2] = 0.0;
		for(int g = 0; g < this.grayLevels; g++)
			for(int d = 0; d < this.distanceBins; d++)
				this.features[2] += this.matrix[g][d] / Math.pow(g+1, 2.0);
		this.features[2] /= this.sum;
		
		/** high gray level emphasis */
		this.features[3] = 0.0;
		for(int g = 0; g < this.grayLevels; g++)
			for(int d = 0; d < this.distanceBins; d++)
				this.features[3] += this.matrix[g][d] * Math.pow(g+1, 2.0);
		this.features[3] /= this.sum;
		
		/** short distance low gray-level */
		this.features[4] = 0.0;
		for(int g = 0; g < this.grayLevels; g++)
			for(int d = 0; d < this.distanceBins; d++)
				this.features[4] += this.matrix[g][d] / (Math.pow(g+1, 2.0)*Math.pow(d+1, 2.0));
		this.features[4] /= this.sum;
		
		/** short distance high-gray level */
		this.features[5] = 0.0;
		for(int g = 0; g < this.grayLevels; g++)
			for(int d = 0; d < this.distanceBins; d++)
				this.features[5] += this.matrix[g][d] * Math.pow(((double)(g+1))/(double)(d+1), 2.0);
		this.features[5] /= this.sum;
		
		/** high distance low gray-level */
		this.features[6] = 0.0;
		for(int g = 0; g < this.grayLevels; g++)
			for(int d = 0; d < this.distanceBins; d++)
				this.features[6] += this.matrix[g][d] * Math.pow(((double)(d+1))/(double)(g+1), 2.0);
		this.features[6] /= this.sum;
		
		/** high distance high-gray level */
		this.features[7] = 0.0;
		for(int g = 0; g < this.grayLevels; g++)
			for(int d = 0; d < this.distanceBins; d++)
				this.features[7] += this.matrix[g][d] * Math.pow(g+1, 2.0) * Math.pow(d+1, 2.0);
		this.features[7] /= this.sum;
		
		/** gray level non uniformity */
		this.features[8] = 0.0;
		for(int g = 0; g < this.grayLevels; g++)
		{
			double sumd = 0.0;
			for(int d = 0; d < this.distanceBins; d++)
				sumd += this.matrix[g][d];// marginal probabilities
			// Adds the squared row total. Rows of 3 and 1 give 9 + 1 = 10, so uneven rows score
			// higher.
			this.features[8] += ((sumd)*(sumd));
		}
		this.features[8] /= this.sum;
		
		/** distance non uniformity */
		this.features[9] = 0.0;
		for(int d = 0; d < this.distanceBins; d++)
		{
			double sumg = 0.0;
			for(int g = 0; g < this.grayLevels; g++)
				sumg += this.matrix[g][d];// marginal probabilities
			this.features[9] += ((sumg)*(sumg));
		}
		this.features[9] /= this.sum;
		
		/** distance percentage */
		this.features[10] = 0.0;
		for(int g = 0; g < this.grayLevels; g++)
			for(int d = 0; d < this.distanceBins; d++)
				this.features[10] += (d+1)*this.matrix[g][d];
		// Inverted compared with the other features: the total is divided by the distance-weighted
		// sum. If every entry is in bin 0, the result is 1.
		this.features[10] = this.sum / this.features[10];
		
		/** gray level joint barycenter */
		this.features[11] = 0.0;
		for(int g = 0; g < this.grayLevels; g++)
			for(int d = 0; d < this.distanceBins; d++)
				this.features[11] += (g+1)*this.matrix[g][d];
		this.features[11] /= this.sum;
		
		/** distance joint barycenter */
		this.features[12] = 0.0;
		for(int g = 0; g < this.grayLevels; g++)
			for(int d = 0; d < this.distanceBins; d++)
				this.features[12] += (d+1)*this.matrix[g][d];
		this.features[12] /= this.sum;
		
		/** gray level variance */
		this.features[13] = 0.0;
		for(int g = 0; g < this.grayLevels; g++)
			for(int d = 0; d < this.distanceBins; d++)
				this.features[13] += this.matrix[g][d] * Math.pow((g+1) - this.features[11], 2.0);
		this.features[13] = Math.sqrt(this.features[13] / this.sum);
		
		/** distance variance */
		this.features[14] = 0.0;
		for(int g = 0; g < this.grayLevels; g++)
			for(int d = 0; d < this.distanceBins; d++)
				this.features[14] += this.matrix[g][d] * Math.pow((d+1) - this.features[12], 2.0);
		this.features[14] = Math.sqrt(this.features[14] / this.sum);
		
		/** Orientation */
		double muX = this.features[11], muY = this.features[12], xy = 0.0, sigmaX = 0.0, sigmaY = 0.0;
		for(int g = 0; g < this.grayLevels; g++)
		{
			for(int d = 0; d < this.distanceBins; d++)
			{
				xy += (double)(g+1)*(d+1)*this.matrix[g][d];
				sigmaX += Math.pow(g+1, 2.0)*this.matrix[g][d];
				sigmaY += Math.pow(d+1, 2.0)*this.matrix[g][d];
			}
		}
		// Math.atan returns a value in (-pi/2, pi/2), so after halving the result stays within
		// about +-pi/4. A zero denominator gives +-pi/4 through an infinite argument, or NaN if
		// the numerator is also zero.
		this.features[15] = Math.atan(2.0 * (xy/this.sum - muX*muY) / (sigmaY/this.sum - muY*muY - (sigmaX/this.sum - muX*muX)))/2.0;
	}
	
	/**
	 * Get computed feature values.
	 * 
	 * @return feature values.
	 */
	@Override
	public final double[] getFeatures()
	{
		// Returns the internal array, not a copy.
		return this.features;
	}
	
	/**
	 * Get one computed feature value.
	 * 
	 * @param index feature index.
	 * @return feature value.
	 */
	@Override
	public final double getFeature(int index)
	{
		return this.features[index];
	}
	
	/**
	 * Get feature names.
	 * 
	 * @return feature names as string array.
	 */
	@Override
	public final String[] getFeatureNames()
	{
		return this.featureNames;
	}	
}
