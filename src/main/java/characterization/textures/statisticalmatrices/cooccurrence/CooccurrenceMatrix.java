package characterization.textures.statisticalmatrices.cooccurrence;

import app.math.MathUtils;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import app.morph.StructuringElement;
import app.morph.StructuringElement2;
import app.filter2.ImageFilter;
import app.labeling.ComponentLabeler;
import app.distance.ChamferDistance;
import app.distance.DistanceTransform;
import imaging.ArrayCompare;
import dv.DataVolume;

/**
 * Matrix container and tools for dependency matrix computation.
 */
public class CooccurrenceMatrix 
{
	/** Number of gray levels (2...2^n). */
	protected int grayLevels = -1;
	/** Number of distances. */
	protected int nbDistances = -1;
	/** number of bins */
	protected int distanceBins = -1;
	
	/** Flag to get the full matrix */
	protected boolean fullMatrix = false;
	/** Set the flag to use kernel centroid for distance computation or not. */
	protected boolean useCentroid = true;
	
	/** Dependency matrix [gray level][distance bin]. */
	protected double[][] matrix = null;
	
	/** Distance of each labeled component. */
	private float[] distanceMap = null;
	/** Used for component labeling. */
	private ComponentLabeler labeler = new ComponentLabeler();
	/** Used to compute distances 2D. */
	private ChamferDistance distanceComputer2D = new ChamferDistance();
	/** Used to compute distances 3D. */
	private DistanceTransform distanceComputer3D = new DistanceTransform();
	
	/** Used distance structuring elements */
	protected StructuringElement element2D = null;
	/** Used distance structuring elements */
	protected StructuringElement2 element3D = null;

	/** Used quantization method. */
	protected ImageFilter quantizer = null;
	/** Used quantization levels. */
	protected int quantLevels = -1;	
	
	/** Passed to the component labeler. */
	protected boolean wrapBorder = true;
	
	/**
	 * Compute 2D.
	 * 
	 * @param im the input image (gray level image. see ArrayCompare.isGray()).
	 * @param grayLevels number of gray levels (a power of 2, at least 2).
	 * @param nbDistances int: number of distances.
	 * @param element2D expected to be a Montanari structuring element (its type must be -15, no other value is accepted).
	 * @param useCentroid spatial distance between connected component if false, else distance between centroids.
	 * @param fullMatrix flag to compute the full dependance matrix or not.
	 * @param quantizer (not null) filter that quantizes the image.
	 * @param quantLevels int: the number of quantization levels passed to the quantizer.
	 * @param wrapBorder passed to the component labeler.
	 */
	public final void compute2D(BufferedImage im, int grayLevels, int nbDistances, StructuringElement element2D, boolean useCentroid, boolean fullMatrix, ImageFilter quantizer, int quantLevels, boolean wrapBorder)
	{
		// All checks run before any field is assigned, so a rejected argument leaves the previous
		// configuration intact.
		if (grayLevels < 2 || !MathUtils.isPowerOfTwo(grayLevels, 2))
			throw new IllegalArgumentException("Number of gray level must be dyadic [2...2^N[");
		if (nbDistances <= 0)
			throw new IllegalArgumentException("Wrong value nbDistances: "+ nbDistances +", wait [2...[.");
		if (element2D.getType() != -15)
			throw new IllegalArgumentException("Montanari structuring element required.");
		
		this.grayLevels = grayLevels;
		this.nbDistances = nbDistances;
		this.element2D = element2D;
		this.useCentroid = useCentroid;
		this.fullMatrix = fullMatrix;
		this.quantizer = quantizer;
		
		// Dependance matrix decl
		if (fullMatrix)
		{
			// Full mode has a fixed size known up front. Reduced mode sizes the matrix only after
			// the largest distance is known.
			this.distanceBins = nbDistances +1;// full mode
			this.matrix = new double[grayLevels][distanceBins];
		}
		
		// Fields and the full-mode matrix have already been replaced when this throws.
		if (!ArrayCompare.isGray(im))
			throw new IllegalArgumentException("Only gray level images supported.");

		int h = im.getHeight();
		int w = im.getWidth();

		im = quantizer.filterImage(im, grayLevels, quantLevels);

		// The label array is indexed by the pixel index k = y*w + x. Label 0 means the pixel
		// belongs to no component.
		int numObj = labeler.labelImage(im, 0, wrapBorder);
		int[] label = labeler.getParents();
		
		// level of each object
		int[] levelMap = new int[numObj+1];// +1 for label 0 (unused object)
		// levelMap[i] receives the quantized value of component i minus 1.
		mapSamples2D(label, w, h, im, levelMap);

		// computing distance to other components
		if (distanceMap == null || distanceMap.length < numObj +1)
		{
			distanceMap = null;
			distanceMap = new float[numObj +1]; // id 0 is not used (background)
		}
		// Starting value that the per-component minimum below can only lower.
		Arrays.fill(distanceMap, w +h);

		// compute distances with the structuring element.
		distanceComputer2D.computeDistance(im, element2D);
		float[] distances = distanceComputer2D.getFloatDistances();
		
		int k, x0, y0;		
		if (!useCentroid)
		{
			switch(im.getType())
			{
				case BufferedImage.TYPE_BYTE_GRAY :
				{
					byte[] pixels = ((DataBufferByte)im.getRaster().getDataBuffer()).getData();
					// Keeps, for each component, the smallest distance found at any of its pixels.
					for (k=0; k<pixels.length; ++k) if (pixels[k] != 0)// leaves background alone
						if (distanceMap[label[k]] > distances[k])
							distanceMap[label[k]] = distances[k];
					break;
				}
				case BufferedImage.TYPE_USHORT_GRAY :
				{
					short[] pixels = ((DataBufferUShort)im.getRaster().getDataBuffer()).getData();
					for (k=0; k<pixels.length; ++k)
						if (pixels[k] != 0 && distanceMap[label[k]] > distances[k])
							distanceMap[label[k]] = distances[k];
					break;
				}
				default :
				{
					k = 0;
					for(y0=0; y0<h; ++y0)
						for(x0=0; x0<w; ++x0,++k)
							if (im.getRaster().getSample(x0, y0, 0) != 0)// leaves background alone
								if (distanceMap[label[k]] > distances[k])
									distanceMap[label[k]] = distances[k];
				}
			}
		}
		else // using labeled component centroids
		{
			// Centroid per component. For example, pixels at x 2 and 5 give 3.5, which +.5 and
			// truncation round to 4.
			float[] cx = new float[numObj+1];
			float[] cy = new float[numObj+1];
			float[] N = new float[numObj+1];
			Arrays.fill(cx, 0);
			Arrays.fill(cy, 0);
			Arrays.fill(N,  0);
			k = 0;
			for(y0=0; y0<h; ++y0)
				for(x0=0; x0<w; ++x0,++k)
					if (im.getRaster().getSample(x0, y0, 0) != 0)
					{
						cx[label[k]] += x0;
						cy[label[k]] += y0;
						N[label[k]] ++;
					}
			// distance of each component taken at its rounded centroid
			for(k=1; k<=numObj; ++k)
				distanceMap[k] = distances[((int)(cy[k]/N[k] +.5))*w +((int)(cx[k]/N[k] +.5))];
		}
		
		// Max distance = Dc
		float Dc = numObj > 0 ? distanceMap[1] : 0;
		// Dc is the largest component distance and sets the bin scale for both modes.
		for(k=2; k<=numObj; ++k)
			if (distanceMap[k] > Dc)
				Dc = distanceMap[k];
		
		if (fullMatrix)
		{
			// Normalizing factor: (nbDistances -1) / (Dc max -1)
			double kappa = ((double)(nbDistances-1)) / (Dc -1), beta = 1 - kappa;
			// kappa and beta map distance 1 to bin 1 and Dc to bin nbDistances. For example,
			// nbDistances 5 and Dc 9 give kappa 0.5 and beta 0.5, so distance 3 goes to bin 2 and
			// distance 9 to bin 5, the last of the 6 bins.
			for(double[] g : matrix)
				Arrays.fill(g, 0);
			// Each component is counted once, in the row of its level and the column of its
			// distance.
			for(k=1; k<levelMap.length; ++k)
				if (levelMap[k] >= 0)// leaves the background alone
					matrix[levelMap[k]][(int)(kappa * distanceMap[k] +beta)]++;
		}
		else
		{
			// In reduced mode nbDistances acts as a bin width. For example, Dc 23 and nbDistances
			// 5 give 23/5 + 1 = 5 bins, and distance 23 falls into bin 4.
			this.distanceBins = ((int)Dc)/nbDistances +1;// reduced mode
			this.matrix = null;
			this.matrix = new double[grayLevels][distanceBins];
			for(k=1; k<levelMap.length; ++k)
				if (levelMap[k] >= 0)// leaves the background alone
					matrix[levelMap[k]][((int)distanceMap[k])/nbDistances]++;
		}
	}
	
	/**
	 * To compute levelMap(labels) for 2D images.
	 */
	private static void mapSamples2D(
			int[] label, int w, int h, BufferedImage im, int[] levelMap)
	{
		int k, x0, y0;
		// Every labeled pixel writes its component's entry, and the last pixel visited wins.
		// Subtracting 1 maps sample 1 to row 0 and sample 0 to -1, which the counting loops skip.
		switch(im.getType())
		{
			case BufferedImage.TYPE_BYTE_GRAY :
			{
				byte[] pixels = ((DataBufferByte)im.getRaster().getDataBuffer()).getData();
				for(k=0; k<pixels.length; k++)
					if (0<label[k])
						levelMap[label[k]] = (pixels[k]&0xff)-1;
				break;
			}
			case BufferedImage.TYPE_USHORT_GRAY :
			{
				short[] pixels = ((DataBufferUShort)im.getRaster().getDataBuffer()).getData();
				for(k=0; k<pixels.length; k++)
					if (0<label[k])
						levelMap[label[k]] = (pixels[k]&0xffff)-1;
				break;
			}
			default :
			{
				k = 0;
				WritableRaster raster = im.getRaster();
				for(y0=0; y0<h; y0++)
					for(x0=0; x0<w; x0++,k++)
						if (0<label[k])
							levelMap[label[k]] = raster.getSample(x0, y0, 0)-1;
			}
		}
	}

	/**
	 * Compute 3D.
	 * 
	 * @param quantizer (not null)
	 * @param quantLevels int: the number of quantization levels passed to the quantizer.
	 */
	public final void compute3D(
			DataVolume vol,
			int grayLevels, int nbDistances, StructuringElement2 element3D, boolean useCentroid, boolean fullMatrix,
			ImageFilter quantizer, int quantLevels)
	{
		// Same validation as compute2D. It also runs before any field changes.
		if (grayLevels < 2 || !MathUtils.isPowerOfTwo(grayLevels, 2))
			throw new IllegalArgumentException("Number of gray level must be dyadic [2...2^N[");
		if (nbDistances <= 0)
			throw new IllegalArgumentException("Wrong value nbDistances: "+ nbDistances +", wait [2...[.");
		if (element3D.getType() != -15)
			throw new IllegalArgumentException("Montanari structuring element required.");
		
		this.grayLevels = grayLevels;
		this.nbDistances = nbDistances;
		this.element3D = element3D;
		this.useCentroid = useCentroid;
		this.fullMatrix = fullMatrix;
		this.quantizer = quantizer;
		
		// matrix declaration
		if (fullMatrix)
		{
			this.distanceBins = nbDistances +1;// full mode
			this.matrix = new double[grayLevels][distanceBins];
		}
		
		DataVolume im = vol;
		// Fields and the full-mode matrix have already been replaced when this throws.
		if (im.frames != 1)
			throw new IllegalArgumentException("Only gray level volumes are supported.");
		
		im = quantizer.filterArray(im, grayLevels, quantLevels);
		
		int numObj = labeler.labelBuffer(im, 0, wrapBorder);
		int[] label = labeler.getParents();
		
		// level of each object
		int[] levelMap = new int[numObj +1];// +1 for label 0 (unused object)
		mapSamples3D(label, im, levelMap);
		
		// computing distance to other components
		if (distanceMap == null || distanceMap.length < numObj +1)
		{
			distanceMap = null;
			distanceMap = new float[numObj +1]; // id 0 is not used
		}
		// Starting value that the per-component minimum below can only lower.
		Arrays.fill(distanceMap, vol.width +vol.height +vol.depth);
		
		distanceComputer3D.transform(im, element3D);
		float[] distances = distanceComputer3D.getDistances();
		
		int k, x0, y0, z0;		
		if (!useCentroid)
		{
			// dataType selects the backing array: bytes for 8, shorts for 16, ints for 32. Any
			// other value throws.
			switch(im.type)
			{
				case 8 :
				{
					byte[] pixels = im.getBytes(0);
					for (k=0; k<pixels.length; ++k) if (pixels[k] != 0)
						if (distanceMap[label[k]] > distances[k])
							distanceMap[label[k]] = distances[k];
					break;
				}
				case 16 :
				{
					short[] pixels = im.getShorts(0);
					for (k=0; k<pixels.length; ++k)
						if (pixels[k] != 0 && distanceMap[label[k]] > distances[k])
							distanceMap[label[k]] = distances[k];
					break;
				}
				case 32 :
				{
					int[] pixels = im.getInts(0);
					for (k=0; k<pixels.length; ++k) if (pixels[k] != 0)
						if (distanceMap[label[k]] > distances[k])
							distanceMap[label[k]] = distances[k];
					break;
				}
				default : throw new IllegalArgumentException("DV type not supported.");
			}
		}
		else // using labeled component centroids
		{
			float[] cx = new float[numObj+1];// component idx starts from 1.
			float[] cy = new float[numObj+1];
			float[] cz = new float[numObj+1];
			float[] N = new float[numObj+1];
			Arrays.fill(cx, 0);
			Arrays.fill(cy, 0);
			Arrays.fill(cz, 0);
			Arrays.fill(N,  0);
			
			// Same centroid sums as the 2D path, with a z coordinate added and one case per data
			// type.
			switch(im.type)
			{
				case 8 :
				{
					byte[] pixels = im.getBytes(0);
					k = 0;
					for(z0=0; z0<vol.depth; ++z0) 
						for(y0=0; y0<vol.height; ++y0)
							for(x0=0; x0<vol.width; ++x0,++k)
								if (pixels[k] != 0)
								{
									cx[label[k]] += x0;
									cy[label[k]] += y0;
									cz[label[k]] += z0;
									N[label[k]] ++;
								}
					break;
				}
				case 16 :
				{
					short[] pixels = im.getShorts(0);
					k = 0;
					for(z0=0; z0<vol.depth; ++z0) 
						for(y0=0; y0<vol.height; ++y0)
							for(x0=0; x0<vol.width; ++x0,++k)
								if (pixels[k] != 0)
								{
									cx[label[k]] += x0;
									cy[label[k]] += y0;
									cz[label[k]] += z0;
									N[label[k]] ++;
								}
					break;
				}
				case 32 :
				{
					int[] pixels = im.getInts(0);
					k = 0;
					for(z0=0; z0<vol.depth; ++z0) 
						for(y0=0; y0<vol.height; ++y0)
							for(x0=0; x0<vol.width; ++x0,++k)
								if (pixels[k] != 0)
								{
									cx[label[k]] += x0;
									cy[label[k]] += y0;
									cz[label[k]] += z0;
									N[label[k]] ++;
								}
					break;
				}
				default : throw new IllegalArgumentException("DV type not supported.");
			}
			
			// distance of each component taken at its rounded centroid
			for(k=1; k<=numObj; ++k)
				distanceMap[k] = distances[((int)(.5f +cz[k]/N[k]))*vol.sliceSize +((int)(.5f +cy[k]/N[k]))*vol.width +((int)(.5f +cx[k]/N[k]))];
		}
		
		// Max distance = Dc
		float Dc = numObj > 0 ? distanceMap[1] : 0;
		for(k=2; k<=numObj; ++k)
			if (distanceMap[k] > Dc)
				Dc = distanceMap[k];
		
		if (fullMatrix)
		{
			// Normalizing factor: (nbDistances -1) / (Dc max -1)
			double kappa = ((double)(nbDistances-1)) / (Dc -1), beta = 1 - kappa;
			for(double[] g : matrix)
				Arrays.fill(g, 0);
			for(k=1; k<levelMap.length; ++k)
				if (levelMap[k] >= 0)// leaves the background alone
					matrix[levelMap[k]][(int)(kappa * distanceMap[k] +beta)]++; 
		}
		else
		{
			this.distanceBins = ((int)Dc)/nbDistances +1;// reduced mode
			this.matrix = null;
			this.matrix = new double[grayLevels][distanceBins];
			for(k=1; k<levelMap.length; ++k)
				try
				{
					if (levelMap[k] >= 0)// leaves the background alone
						matrix[levelMap[k]][(int)distanceMap[k]/nbDistances] ++;
				}
				catch(Exception e)
				{
					
					System.out.println(distanceMap[k]);
					e.printStackTrace();
					throw new RuntimeException(e);
					
				}
		}
	}
	
	/**
	 * To compute levelMap(labels) for 3D images
	 */
	private static void mapSamples3D(int[] label, DataVolume im, int[] levelMap)
	{
		int k;
		switch(im.type)
		{
			case 8 :
			{
				byte[] pixels = im.getBytes(0);
				for(k=0; k<pixels.length; ++k)
					if (0<label[k])
						levelMap[label[k]] = (pixels[k]&0xff)-1;
				break;
			}
			case 16 :
			{
				short[] pixels = im.getShorts(0);
				for(k=0; k<pixels.length; ++k)
					if (0<label[k])
						levelMap[label[k]] = (pixels[k]&0xffff)-1;
				break;
			}
			case 32 :
			{
				int[] pixels = im.getInts(0);
				for(k=0; k<pixels.length; ++k)
					if (0<label[k])
						levelMap[label[k]] = pixels[k]-1;
				break;
			}
			default : throw new IllegalArgumentException("DV type not supported.");
		}
	}
	
	@Override
	public String toString()
	{
		// The capacity is only an initial size hint, and the builder grows as needed. Rows are
		// printed up to distanceBins, which depends on the mode.
		StringBuilder str = new StringBuilder(this.grayLevels*this.nbDistances*3);
		int g, d;
		for(g=0; g<this.grayLevels; ++g)
		{
			for(d=0; d<this.distanceBins; ++d)
				str.append(matrix[g][d]).append(" ");
			str.append("\n");
		}
		return str.toString();
	}
	
	/**
	 * Positional order: gray levels, distances, element, centroid flag, full flag, quantizer,
	 * quantization levels, wrap flag. Values are not range-checked here; compute2D and compute3D
	 * validate them. A wrong type throws ClassCastException, and a null where a number or flag is
	 * expected throws NullPointerException on unboxing.
	 */
	public final void configure(Object... params)
	{
		if (params.length != 8)
			throw new IllegalArgumentException("Exactly 8 parameters are required.");
				
		grayLevels	= (Integer) params[0];
		nbDistances	= (Integer) params[1];
		// The element's type selects which field is set. The element for the other dimension keeps
		// its earlier value.
		if (params[2] instanceof StructuringElement) element2D	= (StructuringElement)  params[2];
		else if (params[2] instanceof StructuringElement2) element3D	= (StructuringElement2) params[2];
		else throw new IllegalArgumentException("The third parameter is not a structuring element (2D or 3D).");
		useCentroid	= (Boolean) params[3];
		fullMatrix	= (Boolean) params[4];
		quantizer	= (ImageFilter)     params[5];
		quantLevels	= (Integer) params[6];
		wrapBorder	= (Boolean) params[7];
	}
}
