package characterization.textures.statisticalmatrices.runlength;

import app.filter2.ImageFilter;
import app.filter2.ParallelQuantizer;
import dv.DataVolume;
import app.math.MathUtils;
import imaging.ArrayCompare;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * The basic Run Length Matrix class. 
 *
 */
public class RunLengthMatrix {

	/** The number of gray levels. (can be set by configuration function) */
	protected int grayLevels = -1;
	
	/** The matrix maximum run length (or connection). */
	protected int maxRunLength = -1;

	
	/** The 2D run length matrix. */
	protected double[][] matrix = null;

	/** The internal 2D matrix used as a buffer. */
	private double[][] rawMatrix = null;
	

	/** Offset values of the run direction along X axis (for 2D images). */
	private int[] dx2D = {1,1,0,-1};

	/** Offset values of the run direction along Y axis (for 2D images). */
	private int[] dy2D = {0,1,1,1};
	

	/** The image needed for the computation of the matrix for 2D images. */
	private BufferedImage image = null;
	
	/** The gray level quantization method (can be set by configuration function). */
	protected ImageFilter quantizer = null;	

	/** The image local relationship distance/radius (can be set by configuration function). */
	protected int distance = -1;


	/** Offset values of the run direction along X axis (for 3D data). */
	private int[] dx3D =  {-1, 0, 1, 1,-1,0,1,1};

	/** Offset values of the run direction along Y axis (for 3D data). */
	private int[] dy3D =  {1, 1, 1, 0, 1,1,1,0};

	/** Offset values of the run direction along Z axis (for 3D data). */
	private int[] dz3D =  {0, 0, 0, 0, 1,1,1,1};

	
	/** The volume needed for the computation of the matrix for 3D data. */
	private DataVolume volume = null;
	
	
	
	/**
	 * Compute the run length matrix for a given image.
	 * @param img Input image.
	 * @param grayLevels The number of gray levels.
	 * @param distance Maximal neighborhood distance.
	 */
	public final void computeMatrix(BufferedImage img, int grayLevels, ImageFilter quantizer, int distance, int neighborhood) {
		// check image type
		if(!ArrayCompare.isGray(img))
			throw new IllegalArgumentException("Only gray level images supported.");
		boolean quantMinMax = false;

		if(quantizer instanceof ParallelQuantizer) quantMinMax = true;
		else if(grayLevels <= 0)
			throw new IllegalArgumentException("Bad gray level: "+grayLevels+", wished [1..2^n < 65535]");

		// check for dyadic number of gray levels
		if(!quantMinMax && MathUtils.log2(grayLevels)==-1)
			throw new IllegalArgumentException("The gray level number must be dyadic (power of 2): "+grayLevels);

		// quantize image
		image = null;
		// With a ParallelQuantizer the arguments are (distance, neighborhood) and grayLevels is
		// not checked. The row count then follows the image type.
		if(quantMinMax) image = quantizer.filterImage(img, distance, neighborhood);
		else image = quantizer.filterImage(img, grayLevels, distance);

		// compute maximum run length for bounds
		maxRunLength = Math.max(img.getWidth(), img.getHeight()) + 1;

		// define gray level (depending on quant purpose)
		if(!quantMinMax) this.grayLevels = grayLevels;
		else{
			switch(img.getType()){
				case BufferedImage.TYPE_BYTE_GRAY:
					this.grayLevels = 256;
					break;
				case BufferedImage.TYPE_USHORT_GRAY:
					this.grayLevels = 65536;
					break;
				default:
					throw new IllegalArgumentException("Image type not supported (yet).");
			}
		}

		// init matrices
		if(matrix!=null && rawMatrix.length==this.grayLevels && rawMatrix[0].length==maxRunLength){
			// rawMatrix keeps its full bound size and is reused only when both dimensions match.
			// matrix is always reallocated.
			ArrayCompare.clearDoubleMatrix(rawMatrix, 0d);
		}else{
			rawMatrix = null;
			// The width is the longest axis + 1 because tail counts are indexed by length before
			// the shift. Example: a horizontal run of 5 in a 5x3 image writes index 5.
			rawMatrix = new double[this.grayLevels][maxRunLength];
		}

		// compute matrix
		for(int i=0; i<dx2D.length; i++){
			// Four forward directions: horizontal, down-right, vertical and down-left. Each line
			// is walked one way only, so no run is counted twice.
			countRuns2D(0, 0, img.getWidth()-1, img.getHeight()-1, dx2D[i], dy2D[i]);
		}

		// compute the longest run actually found
		int maxRunLength = 0;
		for(int i=0; i<rawMatrix.length; i++){
			for(int j=0; j<this.maxRunLength; j++){
				// j is zero-based, so the longest run has length j+1. Example: a longest run of 4
				// sits at index 3 and gives 4 columns after trimming.
				if(rawMatrix[i][j]>0 && j>maxRunLength) maxRunLength = j;
			}
		}

		// average matrices for the different direction (i.e. divide by the number of directions)
		rawMatrix = ArrayCompare.divideMatrix(rawMatrix, dx2D.length);

		// Drops the empty trailing columns. With no runs at all, one zero column remains.
		this.maxRunLength = maxRunLength + 1;
		matrix = null;
		// A fresh array keeps matrix apart from the rawMatrix buffer that the next call reuses.
		matrix = new double[rawMatrix.length][this.maxRunLength];
		for(int i=0; i<rawMatrix.length; i++){
			for(int j=0; j<this.maxRunLength; j++){
				matrix[i][j] = rawMatrix[i][j];
			}
		}
	}
	
	
	private void countRuns2D(int x0, int y0, int x1, int y1, int dX, int dY) {
		int height = image.getHeight();
		int width = image.getWidth();
		int pixelRun, nextPixel;
		int[][] matrix;
		boolean loop;
		
		matrix = new int[rawMatrix.length][rawMatrix[0].length];
		ArrayCompare.clearIntMatrix(matrix, 0);
		
		WritableRaster imgRaster = image.getRaster();
		
		for(int y=0; y<=y1; y++){
			for(int x=0; x<=x1; x++){
				// 0 is background and never starts or continues a run. Value v goes to row v-1, so
				// samples must not exceed grayLevels.
				if(imgRaster.getSample(x,y,0)==0) continue; // skip background point
				
				// start counting
				pixelRun = imgRaster.getSample(x,y,0);
				loop = true;
				nextPixel = 1;
				int xN = x, yN = y;
				do{
					xN += dX; yN += dY;
					// Bounds are checked before sampling. The && below skips getSample once a
					// bound is crossed.
					if(xN<0 || xN>=width) { loop = false; }
					if(yN<0 || yN>=height){ loop = false; }
					if(loop && imgRaster.getSample(xN,yN,0)!=0 && imgRaster.getSample(xN,yN,0)==pixelRun){ nextPixel++; }
					else loop = false;
				}while(loop);
				// Every pixel records the length of its run from itself to the end, so a run of
				// length 3 adds 1 at indices 3, 2 and 1. The differencing below turns that into a
				// single count at index 3.
				matrix[pixelRun-1][nextPixel]++;
			}
		}
		
		// keep only the complete runs (every pixel of a run also counted its remaining tail), shifted so that index 0 is length 1
		for(int i=0; i<grayLevels; i++)
			for(int j=1; j<maxRunLength; j++)
				matrix[i][j-1] -= matrix[i][j];
		// The differencing above must go in ascending j, so each entry is read before it is
		// reduced. Index 0 is never copied, and rawMatrix[j-1] receives the runs of exactly length
		// j.
		for(int i=0; i<grayLevels; i++)
			for(int j=1; j<maxRunLength; j++)
				rawMatrix[i][j-1] += matrix[i][j];
	}
	
	
	/**
	 * Compute the run length matrix for a dv volume.
	 * @param dv Input image.
	 * @param grayLevels The number of gray levels.
	 * @param distance Max neighborhood distance.
	 */
	public final void computeMatrixVolume(DataVolume dv, int grayLevels, ImageFilter quantizer, int distance, int neighborhood) {
		// check gray levels
		boolean quantMinMax = false;
		if(quantizer instanceof ParallelQuantizer) quantMinMax = true;
		else if(grayLevels <= 0)
			throw new IllegalArgumentException("Bad gray level: "+grayLevels+", wished [1..2^n < 65535]");

		// check for dyadic number of gray levels
		if(!quantMinMax && MathUtils.log2(grayLevels)==-1)
			throw new IllegalArgumentException("The gray level number must be dyadic (power of 2): "+grayLevels);

		// quantize image
		volume = null;
		if(quantMinMax) volume = quantizer.filterArray(dv, distance, neighborhood);
		else volume = quantizer.filterArray(dv, grayLevels, distance);

		// compute maximum run length for bounds
		maxRunLength = Math.max(Math.max(dv.width, dv.height), dv.depth) + 1;

		// define gray level (depending on quant purpose)
		if(!quantMinMax) this.grayLevels = grayLevels;
		else{
			switch(dv.type){
				case 8:
					this.grayLevels = 256;
					break;
				case 16:
					this.grayLevels = 65536;
					break;
				default:
					throw new IllegalArgumentException("DV type not supported (yet).");
			}
		}

		// init matrices
		if(matrix!=null && rawMatrix.length==this.grayLevels && rawMatrix[0].length==maxRunLength){
			ArrayCompare.clearDoubleMatrix(rawMatrix, 0d);
		}else{
			rawMatrix = null;
			rawMatrix = new double[this.grayLevels][maxRunLength];
		}

		// compute matrix
		for(int i=0; i<dx3D.length; i++){
			// Eight forward directions: four within the slice and the same four with one slice
			// step.
			countRuns3D(0, 0, 0, dv.width-1, dv.height-1, dv.depth-1, dx3D[i], dy3D[i], dz3D[i]);
		}
		
		// compute the longest run actually found
		int maxRunLength = 0;
		for(int i=0; i<rawMatrix.length; i++){
			for(int j=0; j<this.maxRunLength; j++){
				if(rawMatrix[i][j]>0 && j>maxRunLength) maxRunLength = j;
			}
		}

		// average matrices for the different direction (i.e. divide by the number of directions)
		rawMatrix = ArrayCompare.divideMatrix(rawMatrix, dx3D.length);

		this.maxRunLength = maxRunLength + 1;
		matrix = null;
		matrix = new double[rawMatrix.length][this.maxRunLength];
		for(int i=0; i<rawMatrix.length; i++){
			for(int j=0; j<this.maxRunLength; j++){
				matrix[i][j] = rawMatrix[i][j];
			}
		}
	}
	
	
	private void countRuns3D(int x0, int y0, int z0, int x1, int y1, int z1, int dX, int dY, int dZ) {
		int width, height, depth, offset, offZ;
		byte[] bytes;
		int pixelRun, nextPixel;
		int[][] runCount;
		boolean loop;
		
		width = volume.width;
		height = volume.height;
		depth = volume.depth;
		// Linear step per move in the byte buffer. Example: width 10, sliceSize 100 and
		// direction (-1,1,1) give 109.
		offset = dX+dY*width+dZ*volume.sliceSize;
		runCount = new int[rawMatrix.length][rawMatrix[0].length];
		ArrayCompare.clearIntMatrix(runCount, 0);
		
		switch(volume.type){
			case 8:
				bytes = volume.getBytes(0);
				
				for(int z=0; z<=z1; z++){
					offZ = z*volume.sliceSize;
					for(int y=0; y<=y1; y++){
						// Assumes rows are packed with stride width inside each slice.
						for(int x=0,pos=x+offZ+y*width; x<=x1; x++,pos++){
							if((bytes[pos]&0xff)==0) continue; // skip background point
							
							// start counting
							pixelRun = (bytes[pos]&0xff)&0xff;
							loop = true;
							nextPixel = 1;
							int xN = x, yN = y, zN = z, posN=pos;
							do{
								// new position
								xN += dX; yN += dY; zN += dZ;
								if(xN<0 || xN>=width) { loop = false; }
								if(yN<0 || yN>=height){ loop = false; }
								if(zN<0 || zN>=depth) { loop = false; }
								// posN still moves after a bound is crossed, but the loop test
								// below prevents reading it.
								posN += offset;
								// check
								if(loop && (bytes[posN]&0xff)!=0 && (bytes[posN]&0xff)==pixelRun){ nextPixel++; }
								else loop = false;
							}while(loop);
							runCount[pixelRun-1][nextPixel]++;
						}
					}
				}
				break;
			default:
				// Only 8-bit data is read here. Any other type throws, even when
				// computeMatrixVolume accepted it.
				throw new IllegalArgumentException("DV type not supported (yet).");
		}
		
		// keep only the complete runs (every voxel of a run also counted its remaining tail), shifted so that index 0 is length 1
		for(int i=0; i<grayLevels; i++)
			for(int j=1; j<maxRunLength; j++)
				runCount[i][j-1] -= runCount[i][j];
		for(int i=0; i<grayLevels; i++)
			for(int j=1; j<maxRunLength; j++)
				rawMatrix[i][j-1] += runCount[i][j];
	}
	
	
	/**
	 * Configuration of the characterization functions.
	 * @param args Contains 3 parameters (gray levels (Integer), quantizer (ImageFilter), neighborhood (Integer)).
	 * @see characterization.Characterizer
	 */
	public final void configure(Object...args) {
		// Order is gray levels, quantizer, distance. A wrong type throws ClassCastException, and a
		// null Integer throws NullPointerException on unboxing.
		if(args.length!=3) throw new IllegalArgumentException("3 parameters required.");
		grayLevels = (Integer)args[0];
		quantizer = (ImageFilter) args[1];
		distance = (Integer) args[2];
	}
	
	
}
