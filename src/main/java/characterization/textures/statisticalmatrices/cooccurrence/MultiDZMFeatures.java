package characterization.textures.statisticalmatrices.cooccurrence;

import java.awt.image.BufferedImage;

import characterization.Characterizer;
import dv.DataVolume;
import app.morph.StructuringElement;
import app.morph.StructuringElement2;
import app.filter2.ImageFilter;
import imaging.ArrayCompare;

/**
 * Implementation of the multiresolution DZM description (analyzes the matrices at different levels of resolution).
 */
public final class MultiDZMFeatures implements Characterizer
{
	/**
	 * Each characterize call overwrites levels, coefficients, matrices, columns and features, so
	 * one instance must not serve concurrent calls.
	 */
	private CooccurrenceMatrix accumulator = new CooccurrenceMatrix();

	private int levels = -1;
	private int direction = -1;
	private int columns = -1;
	private boolean symmetric = false;
	private boolean normalized = true;

	private double[][] matrices = null;
	private double[] coefficients = null;

	private StructuringElement imageData = null;
	private StructuringElement2 volumeData = null;
	private ImageFilter mask = null;
	private int distance = -1;
	private boolean enabled = true;

	public MultiDZMFeatures()
	{
	}
	
	/**
	 * Characterizes the given image.
	 * @param image the image to be characterized
	 * @param fhTimes not used by this descriptor
	 */
	@Override
	public final void characterizeImage(BufferedImage image, int fhTimes)
	{
		//Direction
		int _direction = direction;
		//Image data
		StructuringElement _imageData = imageData;
		//Normalize
		boolean _normalized = normalized;
		//Symmetric
		boolean _symmetric = symmetric;
		//Image mask
		ImageFilter _mask = mask;
		//Enabled
		boolean _enabled = enabled;
		//Distance
		int _distance = distance;
		//Current level
		int currentLevel = fhTimes;
		
		//Image type
		int thisType = image.getType();

		//Number of gray levels of the image
		switch (thisType)
		{
			case BufferedImage.TYPE_BYTE_GRAY:
			//Levels of the DZMs
			levels = 256;
			//We only compute the coefficients if different from the right dimensionality
			if (coefficients == null || coefficients.length != 8)
			{
				computeCoefficients(8);
			}
			//If the dimensionality is wrong, we throw an error
			if (coefficients.length != 8)
			{
				throw new Error("Wrong number of coefficients (8 waited for BYTE_GRAY images): " + coefficients.length);
			}
			break;

			case BufferedImage.TYPE_USHORT_GRAY:
			//Levels of the DZMs
			levels = 65536;
			//We only compute the coefficients if different from the right dimensionality
			if (coefficients == null || coefficients.length != 16)
			{
				computeCoefficients(16);
			}
			//If the dimensionality is wrong, we throw an error
			if (coefficients.length != 16)
			{
				throw new Error("Wrong number of coefficients (16 waited for USHORT_GRAY images): " + coefficients.length);
			}
			break;

			// Only 8-bit and 16-bit gray images are accepted. Every other BufferedImage type is
			// rejected.
			default:
			throw new IllegalArgumentException("Only gray level images supported.");
		}

		//Reset
		matrices = null;
		
		//Compute the DZMs
		direction = _direction;
		symmetric = _symmetric;
		//We create the matrices
		double[][][] DZMs = new double[coefficients.length][][];
		//Reset
		matrices = null;
		//Index of the current level of resolution
		int newLevel = 0;
		//For all the levels at what we want to describe the image
		for (int l = 2; l <= levels; l *= 2)
		{
			//We compute the corresponding DZM
			accumulator.compute2D(image, l, _direction, _imageData, _normalized, _symmetric, _mask, _distance, _enabled);
			//New level
			DZMs[newLevel] = accumulator.matrix;
			newLevel++;
		}

		//We obtain the maximum number of columns of all the DZM descriptions
		columns = 0;
		// Levels can have different widths. The summary uses the widest one, so trailing columns
		// only get values from the wider levels. Each DZM must have at least one row.
		for (int l = 0; l < DZMs.length; l++)
		{
			if (columns < DZMs[l][0].length)
			{
				columns = DZMs[l][0].length;
			}
		}
		
		//We initialize the matrix that summarizes the resolution of the image (and reset it)
		matrices = new double[levels][columns];
		ArrayCompare.clearDoubleMatrix(matrices, 0.0);
		//We compute the new representation of the image (under the different levels of resolution)
		//For all the levels at what we want to describe the image
		int curLevel = 0;
		for (int l = 2; l <= levels; l *= 2)
		{
			//Number of rows of the summarized matrix covered by each row of the current DZM
			int newIterations = levels / l;
			int DZMScols = DZMs[curLevel][0].length;
			//Traversing the DZM for the original sub-image
			for (int i = 0; i < DZMScols; i++)
			{
				// The DZM for l gray levels is read as having l rows; column i is only read up to
				// that DZM's own width.
				for (int j = 0; j < l; j++)
				{
					for (int k = 0; k < newIterations; k++)
					{
						// Row j of the DZM for l gray levels is spread over the newIterations rows
						// it covers. With 256 levels and l = 2, newIterations is 128, so row 1
						// fills rows 128 to 255. The highest index is always levels - 1.
						matrices[(newIterations* j) + k][i] += coefficients[curLevel] * DZMs[curLevel][j][i];
					}
				}
			}
			curLevel++;
		}

		//We compute the features over the obtained matrix
		computeFeatures();
	}

	/**
	 * Characterizes the given volume.
	 * @param volume the volume to be characterized
	 * @param fhTimes not used by this descriptor
	 */
	@Override
	public final void characterizeVolume(DataVolume volume, int fhTimes)
	{
		//Direction
		int _direction = direction;
		//Volume data
		StructuringElement2 _volumeData = volumeData;
		//Normalize
		boolean _normalized = normalized;
		//Symmetric
		boolean _symmetric = symmetric;
		//Image mask
		ImageFilter _mask = mask;
		//Distance
		int _distance = distance;
		//Enabled
		boolean _enabled = enabled;
		//Current level
		int currentLevel = fhTimes;
		
		//Bit depth of the volume
		int thisType = volume.type;

		//Number of gray levels of the volume
		switch (thisType)
		{
			case 8:
			//Levels of the DZMs
			levels = 256;
			//We only compute the coefficients if different from the right dimensionality
			if (coefficients == null || coefficients.length != 8)
			{
				computeCoefficients(8);
			}
			//If the dimensionality is wrong, we throw an error
			if (coefficients.length != 8)
			{
				throw new Error("Wrong number of coefficients (8 waited for BYTE_GRAY volumes): " + coefficients.length);
			}
			break;

			case 16:
			//Levels of the DZMs
			levels = 65536;
			//We only compute the coefficients if different from the right dimensionality
			if (coefficients == null || coefficients.length != 16)
			{
				computeCoefficients(16);
			}
			//If the dimensionality is wrong, we throw an error
			if (coefficients.length != 16)
			{
				throw new Error("Wrong number of coefficients (16 waited for USHORT_GRAY volumes): " + coefficients.length);
			}
			break;

			// Only bit depths 8 and 16 are accepted.
			default:
			throw new IllegalArgumentException("Only gray level volumess supported.");
		}

		//Reset
		matrices = null;
		
		//Compute the DZMs
		direction = _direction;
		symmetric = _symmetric;
		//We create the matrices
		double[][][] DZMs = new double[coefficients.length][][];
		//Reset
		matrices = null;
		//Index of the current level of resolution
		int newLevel = 0;
		//For all the levels at what we want to describe the volume
		for (int l = 2; l <= levels; l *= 2)
		{
			//We compute the corresponding DZM
			accumulator.compute3D(volume, l, _direction, _volumeData, _normalized, _symmetric, _mask, _distance);
			//New level
			DZMs[newLevel] = accumulator.matrix;
			newLevel++;
		}

		//We obtain the maximum number of columns of all the DZM descriptions
		columns = 0;
		for (int l = 0; l < DZMs.length; l++)
		{
			if (columns < DZMs[l][0].length)
			{
				columns = DZMs[l][0].length;
			}
		}
		
		//We initialize the matrix that summarizes the resolution of the volume (and reset it)
		matrices = new double[levels][columns];
		ArrayCompare.clearDoubleMatrix(matrices, 0.0);
		//We compute the new representation of the volume (under the different levels of resolution)
		//For all the levels at what we want to describe the volume
		int curLevel = 0;
		// Same spreading as for images: row j of a DZM fills rows newIterations*j to
		// newIterations*(j+1)-1.
		for (int l = 2; l <= levels; l *= 2)
		{
			//Number of rows of the summarized matrix covered by each row of the current DZM
			int newIterations = levels / l;
			int DZMScols = DZMs[curLevel][0].length;
			//Traversing the DZM for the original sub-volume
			for (int i = 0; i < DZMScols; i++)
			{
				for (int j = 0; j < l; j++)
				{
					for (int k = 0; k < newIterations; k++)
					{
						matrices[(newIterations* j) + k][i] += coefficients[curLevel] * DZMs[curLevel][j][i];
					}
				}
			}
			curLevel++;
		}

		//We compute the features over the obtained matrix
		computeFeatures();
	}

	/** Computes the coefficients for the different matrix to be used. */
	private void computeCoefficients(int numberOfCoefficients)
	{
		double sum = 0;
		// Weights follow a bell curve centred on the middle level, divided by 8 rather than by
		// 2*sigma^2. With 8 coefficients, mu is 3.5: index 0 gets exp(-12.25/8) = 0.216 and
		// indices 3 and 4 get exp(-0.25/8) = 0.969, before normalizing to a sum of 1.
		double mu = 0 + (numberOfCoefficients - 1) / 2d;
		double sigma = 8;

		//We check the dimensionality of the coefficients
		if (coefficients == null || coefficients.length != numberOfCoefficients)
		{
			coefficients = null;
			coefficients = new double[numberOfCoefficients];
		}

		//Compute the values for the array of coefficients
		for (int lx = 0; lx < numberOfCoefficients; lx++)
		{
			double theta = (mu - lx) * (mu - lx) / sigma;
			coefficients[lx] = Math.exp(-(theta));
			sum += coefficients[lx];
		}

		//Sum to one
		double[] original = coefficients;
		// Both names refer to the same array, so the division happens in place. Each entry reads
		// only itself, so the order of the loop does not matter.
		double[] normalized = coefficients;
		double denominator = sum;
		for (int i = 0; i < original.length; i++)
		{
			normalized[i] = original[i] / denominator;
		}
	}

	/** We compute the statistical features over the resulting matrix. */
	private void computeFeatures()
	{
		//Total value accumulation: sum of all the values of the matrix
		total = 0;
		for (int i = 0; i < levels; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				total += matrices[i][j];
			}
		}

		//Compute of the general features
		features[0] = 0;
		for (int i = 0; i < levels; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				// Indices are shifted to one-based, so the weights 1/(j+1)^2 and 1/(i+1)^2 never
				// divide by zero.
				features[0] += matrices[i][j] / Math.pow(j + 1, 2);
			}
		}
		features[0] /= total;

		features[1] = 0;
		for (int i = 0; i < levels; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				features[1] += matrices[i][j] * Math.pow(j + 1, 2);
			}
		}
		features[1] /= total;

		features[2] = 0;
		for (int i = 0; i < levels; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				features[2] += matrices[i][j] / Math.pow(i + 1, 2);
			}
		}
		features[2] /= total;

		features[3] = 0;
		for (int i = 0; i < levels; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				features[3] += matrices[i][j] * Math.pow(i + 1, 2);
			}
		}
		features[3] /= total;

		features[4] = 0;
		for (int i = 0; i < levels; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				features[4] += matrices[i][j] / (Math.pow(i + 1, 2) * Math.pow(j + 1, 2));
			}
		}
		features[4] /= total;

		features[5] = 0;
		for (int i = 0; i < levels; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				features[5] += matrices[i][j] * Math.pow(((double) (i + 1) / (j + 1)), 2);
			}
		}
		features[5] /= total;

		features[6] = 0;
		for (int i = 0; i < levels; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				features[6] += matrices[i][j] * Math.pow(((double) (j + 1) / (i + 1)), 2);
			}
		}
		features[6] /= total;

		features[7] = 0;
		for (int i = 0; i < levels; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				features[7] += matrices[i][j] * Math.pow((i + 1), 2) * Math.pow((j + 1), 2);
			}
		}
		features[7] /= total;

		features[8] = 0;
		for (int i = 0; i < levels; i++)
		{
			double sum = 0;
			for (int j = 0; j < columns; j++)
			{
				sum += matrices[i][j];
			}
			features[8] += sum * sum;
		}
		features[8] /= total;

		features[9] = 0;
		for (int j = 0; j < columns; j++)
		{
			double sum = 0;
			for (int i = 0; i < levels; i++)
			{
				sum += matrices[i][j];
			}
			features[9] += sum * sum;
		}
		features[9] /= total;

		features[10] = 0;
		for (int i = 0; i < levels; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				features[10] += (j + 1) * matrices[i][j];
			}
		}
		// Unlike the other features, this is inverted: total divided by the weighted sum, i.e. the
		// reciprocal of the mean one-based column index.
		features[10] = total / features[10];

		features[11] = 0;
		for (int i = 0; i < levels; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				features[11] += (i + 1) * matrices[i][j];
			}
		}
		features[11] /= total;

		features[12] = 0;
		for (int i = 0; i < levels; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				features[12] += (j + 1) * matrices[i][j];
			}
		}
		features[12] /= total;

		features[13] = 0;
		// This centres on features[11], so features[11] must be computed before this step.
		double u = features[11];
		for (int i = 0; i < levels; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				features[13] += Math.pow((i + 1) - u, 2) * matrices[i][j];
			}
		}
		features[13] = Math.sqrt(features[13] / total);

		features[14] = 0;
		u = features[12];
		for (int i = 0; i < levels; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				features[14] += Math.pow((j + 1) - u, 2) * matrices[i][j];
			}
		}
		features[14] = Math.sqrt(features[14] / total);

		features[15] = 0;
		// Uses the two barycentres computed above, so features[11] and [12] must come before this
		// step.
		double uy = features[11];
		double ux = features[12];
		double sum1 = 0;
		double sum2 = 0;
		double sum3 = 0;
		for (int i = 0; i < levels; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				double eij = matrices[i][j];
				sum1 += (double) (i + 1) * (j + 1) * eij;
				sum2 += Math.pow(i + 1, 2) * eij;
				sum3 += Math.pow(j + 1, 2) * eij;
			}
		}
		double theta = 2 * ((sum1 / total) - (uy * ux));
		double eta = (sum3 / total) - (ux * ux);
		double beta = (sum2 / total) - (uy * uy);

		// This uses atan, not atan2, so the orientation lies in [-pi/4, pi/4]. When eta equals
		// beta the quotient is infinite and gives +/-pi/4, or NaN if theta is also 0.
		features[15] = (Math.atan(theta / (eta - beta))) / 2;
	}

	/** Returns the 16 computed features. */
	@Override
	public final double[] getFeatures()
	{
		// Returns the internal array, so a later characterize call changes what callers already
		// hold.
		return features;
	}

	/** Returns a single computed feature. */
	@Override
	public final double getFeature(int pos)
	{
		return features[pos];
	}

	/** Returns the corresponding featureNames (IDs) to describe the image. */
	@Override
	public final String[] getFeatureNames()
	{
		return featureNames;
	}

	/**
	 * Sets the parameters required for the descriptor.
	 * @param parameters direction to analyze, kernel or structuring element, normalize values (yes - no), symmetric matrix (yes - no), image mask, distance, enabled (yes - no)
	 */
	@Override
	public final void configure(Object... parameters)
	{
		//direction, structuring element (or morphological kernel), normalize, symmetric, mask, distance, enabled
		if (parameters.length != 7)
		{
			// The casts below throw ClassCastException on wrong types. A null Integer or Boolean
			// throws NullPointerException when unboxed.
			throw new IllegalArgumentException("Exactly 7 parameters are required.");
		}

		direction = (Integer) parameters[0];

		// Only one of imageData and volumeData is set here. The other keeps its previous value.
		if (parameters[1] instanceof StructuringElement)
		{
			imageData = (StructuringElement) parameters[1];
		}
		else
		{
			if (!(parameters[1] instanceof StructuringElement2))
			{
				throw new IllegalArgumentException("The second parameter is not ");
			}

			volumeData = (StructuringElement2) parameters[1];
		}

		normalized = (Boolean) parameters[2];
		symmetric = (Boolean) parameters[3];
		mask = (ImageFilter) parameters[4];
		distance = (Integer) parameters[5];
		enabled = (Boolean) parameters[6];
	}

	//Names of the features
	private String[] featureNames =
	{
		"MultiDZM_SDE",
		"MultiDZM_HDE",
		"MultiDZM_LGDE",
		"MultiDZM_HGZE",
		"MultiDZM_SDLGE",
		"MultiDZM_SDHGE",
		"MultiDZM_HDLGE",
		"MultiDZM_HDHGE",
		"MultiDZM_GLNU",
		"MultiDZM_DZNU",
		"MultiDZM_DPC",
		"MultiDZM_BARYGL",
		"MultiDZM_BARYD",
		"MultiDZM_VARGL",
		"MultiDZM_VARD",
		"MultiDZM_ORIE"
	};

	//Computed 16 features
	private double[] features = new double[16];
	//Sum of all the values of the summarized matrix
	private double total = 0;
}
