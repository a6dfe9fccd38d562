/*
 * Builds a 3D structuring element with an edge of 2*order+1 and turns it into arrays of
 * center-relative NeighborOffset objects: all offsets, forward offsets at the last voxel of each
 * run along x, and backward offsets one voxel before each run. The constructor picks a builder by
 * type. The mask builders (square, sphere, line) fill a boolean mask and call computeOffsets,
 * which derives the offsets and extents and then drops the mask. The LBP builder works from
 * direction vectors instead. setStride must run with the image width and height before the offset
 * indices can be used as linear voxel steps.
 */
package app.morph;

import app.math.distance.Distance;
import app.math.shape.NeighborOffset;
import imaging.ArrayCompare;
import imaging.ArrayStatistics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <pre>
 * Defines a 3D structuring element by its offsets to the center.
 * Types accepted by the constructor:
 * 	-1		square (full cube)
 * 	-2		sphere
 * 	-3,-4,-5	lines through the center
 * 	-12		empty
 * 	-15		LBP neighbour directions
 * Forward offsets are the last voxels of the runs along x, backward
 * offsets lie one voxel before the first voxels of the runs.
 * </pre>
 */
public final class StructuringElement2 {

	private int order = 0;
	private int type  = 0;
	private int size  = 0;
	private int extentX = 0;
	private int extentY = 0;
	private int extentZ = 0;

	/**
	 * The mask is indexed [z][y][x] and lives only until computeOffsets finishes; offsets collects
	 * entries in scan order and is never cleared, so each builder must run only once per instance.
	 */
	private boolean[][][] mask = null;
	private List offsets = new ArrayList(113);

	private NeighborOffset[] allOffsets		= null;
	private NeighborOffset[] forwardOffsets = null;
	private NeighborOffset[] backwardOffsets = null;

	/**
	 * Width and height from the last setStride call; -1 makes sure the first call computes the
	 * indices.
	 */
	private int cachedWidth = -1;
	private int cachedHeight = -1;
	/**
	 * Set by hasUniformWeights: true when every offset shares one distance and one level.
	 */
	private boolean symmetric = true;

	/**
	 * Constructor.
	 * @param args order (Integer, &gt; 0) and type (Integer)
	 */
	public StructuringElement2(final Object... args) {

		// Unboxes an Integer argument; order 3 gives a size of 7 with the center at index 3.
		this.order = (int)args[0];
		if (this.order <= 0) { throw new IllegalArgumentException("Order <= 0"); }
	    this.size = (this.order << 1) + 1;

	    // this.type is still 0 here, so the mask is allocated for every requested type, including
	    // the empty one.
	    if(this.type != -12) {
	    	this.mask = new boolean[this.size][this.size][this.size];
	        ArrayCompare.fillBooleanVolume(this.mask, false);
	    }

	    // construct type depending
		switch ((int) args[1]) {

			// No offsets at all; forwardOffsets and backwardOffsets stay null, which setStride
			// tolerates.
			case -12: // empty
				this.type = -12;
				this.allOffsets = new NeighborOffset[0];
				break;
	
			case -5:
			case -4:
			case -3:
				this.buildLine((int) args[1]);
				break;
	
			case -15: // LBP
				this.buildLbp();
				break;
	
	 		// Full cube: every one of the size^3 cells becomes an offset, for example 27 for order
	 		// 1.
	 		case -1: // square
	 			if (this.mask == null) {
					throw new NullPointerException("Set dimensions before construction.");
				}
	 			ArrayCompare.fillBooleanVolume(this.mask, true);
	 			this.type = -1;
	 			this.computeOffsets();
	 			break;
	 			
			case -2: // sphere
				this.buildSphere();
				break;
				
			case -13:
				throw new IllegalArgumentException("Exactly 3 parameters required (int Order/Radius, int Type, int nbPoints).");
				
			default:
				throw new IllegalArgumentException("Unknown type: " + this.type);			
		}
	}

	/**
	 * Builds a spherical structuring element.
	 */
	private void buildSphere() {

		if (this.mask == null) {
			throw new NullPointerException("Set dimensions before construction.");
		}
		
		final Distance distance = new Distance();
		for (int z = 0; z < this.size; ++z) {
			for (int y = 0; y < this.size; ++y) {
				for (int x = 0; x < this.size; ++x) {
					// A cell belongs to the sphere when its distance to (order, order, order) is
					// below order plus a small tolerance, so cells at exactly distance order still
					// qualify despite rounding.
					this.mask[z][y][x] = distance.distance(
							x, y, z,
							this.order, this.order, this.order) < this.order + 0.0001;
				}
			}
		}
		
		this.type = -2;
		this.computeOffsets();
	}

	/**
	 * Builds a line through the center.
	 * @param type -5, -4 or -3
	 */
	private void buildLine(final int type) {

		if (this.mask == null) {
			throw new NullPointerException("Set dimensions before construction.");
		} 

		// Sets the size cells on the center line of the chosen axis; type -3 fills the x row in a
		// single call.
		switch (type){  
	        // line[z][y][x]
	        case -5: // along z
	            for(int i = 0; i < this.size; ++i) {
	                this.mask[i][this.order][this.order] = true;
	            }
	            break;
	            
	        case -4: // along y
	            for(int i = 0; i < this.size; ++i) {
	                this.mask[this.order][i][this.order] = true;
	            }
	            break;
	            
	        case -3: // along x
	            Arrays.fill(this.mask[this.order][this.order], 0, this.size, true);
	            break;
		}
		this.type = type;
		this.computeOffsets();
	}

	/**
	 * Builds the LBP neighbour directions: all offsets within distance
	 * order+1 that are not multiples of a shorter offset, mirrored
	 * along x, y and z.
	 */
	private void buildLbp()	{
		
		// Only the non-negative octant 0..order is scanned; the negative directions come from the
		// mirroring below.
		final int mtx3Prim = this.order+1;

		final boolean[][][] adjacencyMatrix = new boolean[mtx3Prim][mtx3Prim][mtx3Prim]; 
		final Distance distance = new Distance();

		for (int z=0; z<mtx3Prim;++z) {
			for (int y=0; y<mtx3Prim;++y) {
				for (int x=0; x<mtx3Prim;++x) {
					adjacencyMatrix[z][y][x] = distance.distance(0, 0, 0, x, y, z) <= mtx3Prim + 0.0001;
				}
			}
		}
		
		// kick vector zero out of the matrix
		adjacencyMatrix[0][0][0] = false;
		
		// kick multiples of shorter offsets
		for (int z=0; z<mtx3Prim;++z) {
			for (int y=0; y<mtx3Prim;++y) {
				for (int x=0; x<mtx3Prim;++x) {
					if (adjacencyMatrix[z][y][x] ==  true) {
						// Clears r*(x,y,z) for r = 2, 3, ... while it stays inside the grid, so
						// only the shortest step in each direction survives; for example, (1,0,0)
						// removes (2,0,0) when order is 2 or more.
						for (int r=2;(r*z)<mtx3Prim && (r*y)<mtx3Prim && (r*x)<mtx3Prim;++r) {
							adjacencyMatrix[r*z][r*y][r*x] = false;
						}
					}
				}
			}
		}

		for (int z=0; z<mtx3Prim;++z) {
			for (int y=0; y<mtx3Prim;++y) {
				for (int x=0; x<mtx3Prim;++x) {
					if (adjacencyMatrix[z][y][x] ==  true) {
						// The double overload is used here, so level stays -1, index stays -1, and
						// distance holds the vector length.
						this.offsets.add(new NeighborOffset(x, y, z, -1, distance.distance(0, 0, 0, x, y, z)));
					}
				}
			}
		}
		
		// mirror offsets with positive x, then y, then z
		for (int o=0, o_size = this.offsets.size(); o<o_size;++o) {
			// Each pass walks only the entries present when it starts, because o_size is fixed,
			// and appends their mirrors. Running x, then y, then z yields every sign combination:
			// if all seven first-octant offsets of order 1 are kept, the list grows to 11, then
			// 17, then 26.
			final NeighborOffset off_x = (NeighborOffset) offsets.get(o);
			if (off_x.x > 0) {
				this.offsets.add(new NeighborOffset(-off_x.x, off_x.y, off_x.z, -1, off_x.distance));
			}
		}
		for (int o=0, o_size = this.offsets.size(); o<o_size;++o) {
			final NeighborOffset off_y = (NeighborOffset) offsets.get(o);
			if (off_y.y > 0) {
				this.offsets.add(new NeighborOffset(off_y.x, -off_y.y, off_y.z, -1, off_y.distance));
			}
		}
		for (int o=0, o_size = this.offsets.size(); o<o_size;++o) {
			final NeighborOffset off_z = (NeighborOffset) offsets.get(o);
			if (off_z.z > 0) {
				this.offsets.add(new NeighborOffset(off_z.x, off_z.y, -off_z.z, -1, off_z.distance));
			}
		}

		this.allOffsets = new NeighborOffset[offsets.size()];
		for (int a=0; a<this.allOffsets.length;++a) {
			this.allOffsets[a] = (NeighborOffset)this.offsets.get(a);
		}

		this.type 			= -15;
		int f			= 0;
		int b			= 0; 

		// The mirroring makes the set symmetric in z, so the count with z >= 0 equals the count
		// with z <= 0, and both arrays can take size f.
		for (int a = 0; a < this.allOffsets.length; ++a) {		
			 if (this.allOffsets[a].z >= 0) {
				f++;
			} 
		}			
		this.forwardOffsets		= new NeighborOffset[f]; // offsets with z <= 0
		this.backwardOffsets	= new NeighborOffset[f]; // offsets with z >= 0

		f = 0;
		for (int a = 0; a < this.allOffsets.length; ++a) {

			final NeighborOffset self = this.allOffsets[a];
			// Offsets with z == 0 go into both arrays, those with z > 0 only into backward, and
			// those with z < 0 only into forward.
			if (self.z == 0) {
				 this.backwardOffsets[b++] = this.allOffsets[a];
			} else if (self.z > 0)  {
				 this.backwardOffsets[b++] = this.allOffsets[a];
				 continue;
			}
			this.forwardOffsets[f++]	= this.allOffsets[a];
		}
	}

	/**
	 * Computes all, forward and backward offsets and the extents from
	 * the mask, then releases the mask.
	 */
	private void computeOffsets() {

		// For an odd edge of 2*order+1, length >> 1 equals order, so xLT shifts mask index 0 to
		// offset -order.
		final int xCenter    		= this.mask[0][0].length >> 1;
		final int xLT        = -(xCenter);

		final int yCenter    		= this.mask[0].length >> 1;
		final int yLT        = -(yCenter);

		final int zCenter    	= this.mask.length >> 1;
		final int zLT        = -(zCenter);

		final int maskWidth  		= this.mask[0][0].length;
		final int maskHeight 		= this.mask[0].length;
		final int maskDepth     	= this.mask.length;

		ArrayStatistics.countTrue(this.mask);

		for (int z = 0; z < maskDepth; ++z)  {
			for (int y = 0; y < maskHeight; ++y)  {
				for (int x = 0; x < maskWidth; ++x)  {
					if(this.mask[z][y][x] == true) {
						// The literal 1 is an int, so the int-level overload runs: level becomes
						// 1, distance stays -1, and index stays -1 until setStride.
						this.offsets.add(
								new NeighborOffset(
										x + xLT,
										y + yLT,
										z + zLT,
										-1, // set by setStride
										1));
					}
				}
			}
		}

		this.extentX = 0;
		this.extentY = 0;
		this.extentZ = 0;
		this.allOffsets = new NeighborOffset[this.offsets.size()];
		
		for (int a=0; a<this.allOffsets.length;++a) {
			final NeighborOffset self = (NeighborOffset)this.offsets.get(a);	
			if (this.extentX < Math.abs(self.x) ) {
				this.extentX = Math.abs(self.x);
			} 
			if (this.extentY < Math.abs(self.y) ) {
				this.extentY = Math.abs(self.y);
			} 
			if (this.extentZ < Math.abs(self.z) ) {
				this.extentZ = Math.abs(self.z);
			} 
			this.allOffsets[a] = self;
		}

		// Turns the largest absolute offsets into full widths; a line along x with order 2 has x =
		// -2..2, giving extentX 5 and extentY and extentZ 1.
		this.extentX = 2*this.extentX+1;
		this.extentY = 2*this.extentY+1;
		this.extentZ = 2*this.extentZ+1;

		int f			= 0;
		int b			= 0; 
		int mx			= xCenter; 
		int my			= yCenter; 
		int mz			= zCenter; 

		// forward: last voxel of each run along x
		for (int z = 0; z < maskDepth; ++z)  {
			for (int y = 0; y < maskHeight; ++y)  {
				for (int x = 0; x < maskWidth; ++x)  {
					if(this.mask[z][y][x] == true) {
						 // A cell ends a run when it is in the last column or its right neighbour
						 // is false. This first pass only counts, so the array can be sized
						 // exactly before the second pass fills it.
						 if (x == maskWidth - 1) {
							 f++;
						 } else if (this.mask[z][y][x +1] == false) {
							 f++;
						 } 
					}
				}
			}			
		}
		
		this.forwardOffsets		= new NeighborOffset[f];

		f = 0;
		for (int z = 0; z < maskDepth; ++z)  {
			for (int y = 0; y < maskHeight; ++y)  {
				for (int x = 0; x < maskWidth; ++x)  {
					if(this.mask[z][y][x] == true) {

						 if (x == maskWidth - 1) {
							 // For the order 2 line along x, the single run ends at x = 4, which
							 // gives the forward offset (2,0,0).
							 this.forwardOffsets[f++] =
							 new NeighborOffset(
										x -mx,
										y -my,
										z -mz,
										-1,
										1);
		
						 } else if (this.mask[z][y][x +1] == false) {
							 this.forwardOffsets[f++] =
									new NeighborOffset(
															x -mx,
															y -my,
															z -mz,
															-1,
															1);
					 
						 } 
					}
				}
			}
		}
		
		// backward: one voxel before the first voxel of each run along x
		for (int z = 0; z < maskDepth; ++z)  {
			for (int y = 0; y < maskHeight; ++y)  {
				for (int x=0; x < maskWidth; ++x)  {
					if(this.mask[z][y][x] == true) {
						 // A run starts in column 0 or right after a false cell.
						 if (x == 0) {
							 b++;
						 } else if (this.mask[z][y][x -1] == false) {
							 b++;
						 } 
					}
				}
			}			
		}
		
		this.backwardOffsets	= new NeighborOffset[b];

		b=0; 
		for (int z = 0; z < maskDepth; ++z)  {
			for (int y = 0; y < maskHeight; ++y)  {
				for (int x = 0; x < maskWidth; ++x)  {
					if(this.mask[z][y][x] == true) {

						 if (x== 0) {
							 // The extra -1 places the offset left of the run; the order 2 line
							 // along x starts at x = 0, so its backward offset is (-3,0,0).
							 this.backwardOffsets[b++] =
							 new NeighborOffset(
									x -mx -1,
									y -my,
									z -mz,
										-1,
									1);
						 } else if (this.mask[z][y][x -1] == false) {
							 this.backwardOffsets[b++] =
							 new NeighborOffset(
									x -mx -1,
									y -my,
									z -mz,
										-1,
									1);

						 } 
					}
				}
			}			
		}

		// Every run along x has exactly one start and one end, so the two counts agree for any
		// mask.
		if (this.backwardOffsets.length != this.forwardOffsets.length) {
			throw new IllegalArgumentException("The structuring element is not symetric. Number of pixel in forward different of backward.");
		}
		
		// Called to set symmetric; offsets built from a mask all carry level 1 and distance -1, so
		// they count as uniform.
		this.hasUniformWeights();

		// From here on only the offset arrays describe the element.
		this.mask = null;
	}

	/**
	 * Checks whether all offsets share the same distance and level.
	 * @return boolean
	 */
	private boolean hasUniformWeights() {

		final NeighborOffset[] data0 			= this.allOffsets;
		double weight               	= data0[0].distance;
		int level               		= data0[0].level;

		for (int i = 1; i < data0.length; ++i) {
			// Double.compare gives exact equality for equal values, including the -1 placeholder
			// distance.
			if (Double.compare(weight, data0[i].distance) != 0 || (level != data0[i].level)) {
				this.symmetric = false;
				return this.symmetric;
			}
		}
		this.symmetric = true;
		return this.symmetric;
	}

	/**
	 * Sets the voxel index of every offset for the given image width and
	 * height. Does nothing if the size did not change.
	 * @param width
	 * @param height
	 */
	public final void setStride(final int width, final int height) {

		// The offsets are shared objects, so a call with a new size rewrites the indices inside
		// arrays already returned by the getters.
		if (this.cachedWidth == width && this.cachedHeight == height) {
			return;
		}

		final int slice = width * height;
		for (int a=0; a<this.allOffsets.length;++a) {

			final NeighborOffset self = this.allOffsets[a];
			// Row-major linear step: with width 10 and height 8, the offset (-1,1,2) becomes -1 +
			// 10 + 160 = 169.
			self.index	= self.x + self.y*width + self.z * slice;
		}

		// Every builder assigns forward and backward together, so checking one covers both; only
		// the empty type leaves them null.
		if (this.forwardOffsets != null) {
			for (int a=0; a<this.forwardOffsets.length;++a) {

				final NeighborOffset self = this.forwardOffsets[a];
				self.index	= self.x + self.y*width + self.z * slice;
			}
			for (int a=0; a<this.backwardOffsets.length;++a) {

				final NeighborOffset self = this.backwardOffsets[a];
				self.index	= self.x + self.y*width + self.z * slice;
			}
		}
			
		this.cachedWidth = width;
		this.cachedHeight = height;
	}

	/**
	 * Method getForwardOffsets.
	 * @return NeighborOffset[]
	 */
	public final NeighborOffset[] getForwardOffsets() { 
			return this.forwardOffsets;
	}
	
	/**
	 * Method getBackwardOffsets.
	 * @return NeighborOffset[]
	 */
	public final NeighborOffset[] getBackwardOffsets() { 
		return this.backwardOffsets;
	}
	
	/**
	 * Method getOrder.
	 * @return int
	 */
	public final int getOrder() { 
		return this.order;
	}
	
	/**
	 * Method getType.
	 * @return int
	 */
	public final int getType() { 
		return this.type;
	}

	/**
	 * Method toString.
	 */
	@Override
	public final String toString() {

		final StringBuilder strBuilder = new StringBuilder(113);
		// Appendable.append declares IOException, which forces the try even though a StringBuilder
		// does not throw it.
		try {
			final Appendable out = strBuilder;
			out.append(this.order+ " ");
			
			switch (this.type) {
				case -12: 	out.append("EMPTY");	break;
				case -7: 	out.append("CUSTOMIZED");	break;
				case -1: 			out.append("SQUARE");		break;
				case -2: 		out.append("SPHERE");	break;
				case -15: 		out.append("LBP");	break;
				// Types -3, -4 and -5 all print LINE, so the axis does not appear in the text.
				case -3:
				case -4:
				case -5: 		out.append("LINE");	break;

				default:
					throw new IllegalArgumentException("Default, type not supported: " + this.type + ". Must not occured!");
			}
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		return strBuilder.toString();
	}
}
