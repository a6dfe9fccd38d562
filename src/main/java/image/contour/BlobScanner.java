/*
 * Scans a single-channel DataVolume in one pass per analyze call, counting its nonzero voxels,
 * tracking their axis-aligned bounding box and collecting surface voxels into edgePixels. The
 * pixel array is chosen by the volume's numeric type code and walked x fastest, then y, then z, so
 * one running index reaches each voxel and its six face neighbours by fixed offsets. boundingBox
 * and edgePixels are created on the first call and reset, not replaced, on later calls, so
 * references held to them stay valid.
 */
package image.contour;

import dv.DataVolume;
import geometry.catching.CatchingAreaList;
import app.math.shape.Vector;
import geometry.region.CornerPair;

public final class BlobScanner {
	/**
	 * Number of nonzero voxels seen by the last analyze call; reset to 0 at its start.
	 */
	private int pixelCount = 0;
	/**
	 * Minimum and maximum voxel corners of the last scan; the same object is reused across calls.
	 */
	public CornerPair boundingBox = null;
	private CatchingAreaList edgePixels = null;
	private Vector origin = null;
	/**
	 * Dimensions copied from the last analyzed volume; -1 until analyze runs.
	 */
	private int width = -1;
	private int height = -1;
	private int depth = -1;

	public final void analyze(DataVolume image, boolean extractEdge) {
		// Only frame 0 is read below, so volumes with more frames are rejected before any state is
		// touched.
		if(image.frames != 1) {
			throw new IllegalArgumentException("Single channel DV required.");
		}

		this.width = image.width;
		this.height = image.height;
		this.depth = image.depth;

		// Offsets from a voxel's index to its face neighbours: 1 along x, width along y, sliceSize
		// along z. In a volume 4 wide, the voxel at index 17 checks 18 and 16 along x and 21 and
		// 13 along y.
		int deltaXP = 1;
		int deltaXN = -1;
		int deltaYP = width;
		int deltaYN = -width;
		int deltaZP = image.sliceSize;
		int deltaZN = -image.sliceSize;

		if(origin == null) origin = new Vector(0.0, 0.0, 0.0);
		if(boundingBox == null) boundingBox = new CornerPair();

		// Reset data.
		boundingBox.setPoints(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
		if(edgePixels == null) edgePixels = new CatchingAreaList();
		else {
			edgePixels.clear();
			edgePixels.setCatchingArea(0);
		}
		pixelCount = 0;

		// The minimum corner starts at the far end and the maximum at zero, so the first nonzero
		// voxel sets both. With no nonzero voxel these start values are stored unchanged, giving a
		// box whose minimum (width, height, depth) exceeds its maximum (0, 0, 0).
		int xPP = width;
		int yPP = height;
		int zPP = depth;
		int xPM = 0;
		int yPM = 0;
		int zPM = 0;

		// Grab parameters.
		byte[] pixelsByte = null;
		double[] pixelsDouble = null;
		float[] pixelsFloat = null;
		int[] pixelsInt = null;
		short[] pixelsShort = null;

		// Each case reads frame 0 in its own element type and runs the same scan. Any other code
		// throws after the reset, leaving boundingBox zeroed, edgePixels cleared and pixelCount 0.
		switch(image.type) {
		case 8:
			pixelsByte = image.getBytes(0);
			// index is never reset inside the loops, so it stays the voxel's position in the flat
			// array as long as each slice holds width times height elements.
			for(int z = 0, index = 0; z < depth; z++) {
				for(int y = 0; y < height; y++) {
					for(int x = 0; x < width; x++, index++) {
						if(0 != pixelsByte[index]) {
							// Border voxels are marked without reading neighbours, which also
							// keeps every neighbour index inside the array. Only interior voxels
							// reach the six neighbour tests, and the first zero neighbour ends the
							// chain.
							boolean alsoInside = false;
							pixelCount++;
							if(x < xPP) xPP = x;
							if(y < yPP) yPP = y;
							if(z < zPP) zPP = z;
							if(x > xPM) xPM = x;
							if(y > yPM) yPM = y;
							if(z > zPM) zPM = z;

							// Pixels on the volume border always count as edge pixels,
							// others only if a direct neighbour is background.
							if(z == 0 || y == 0 || x == 0
									|| z == (this.depth - 1) || y == (this.height - 1)
									|| x == (this.width - 1)) {
								alsoInside = true;
							}
							else if(pixelsByte[index + deltaYP] == 0) alsoInside = true;
							else if(pixelsByte[index + deltaXP] == 0) alsoInside = true;
							else if(pixelsByte[index + deltaYN] == 0) alsoInside = true;
							else if(pixelsByte[index + deltaXN] == 0) alsoInside = true;
							else if(pixelsByte[index + deltaZP] == 0) alsoInside = true;
							else if(pixelsByte[index + deltaZN] == 0) alsoInside = true;

							if(alsoInside) {
								edgePixels.addPointWithValue(x, y, z, index);
							}
						}
					}
				}
			}
			break;
		case 64:
			pixelsDouble = image.getDoubles(0);
			for(int z = 0, index = 0; z < depth; z++) {
				for(int y = 0; y < height; y++) {
					for(int x = 0; x < width; x++, index++) {
						// -0.0 equals 0.0 and counts as background, while NaN is unequal to 0.0
						// and counts as foreground.
						if(0.0 != pixelsDouble[index]) {
							boolean alsoInside = false;
							pixelCount++;
							if(x < xPP) xPP = x;
							if(y < yPP) yPP = y;
							if(z < zPP) zPP = z;
							if(x > xPM) xPM = x;
							if(y > yPM) yPM = y;
							if(z > zPM) zPM = z;

							// Pixels on the volume border always count as edge pixels,
							// others only if a direct neighbour is background.
							if(z == 0 || y == 0 || x == 0
									|| z == (this.depth - 1) || y == (this.height - 1)
									|| x == (this.width - 1)) {
								alsoInside = true;
							}
							else if(pixelsDouble[index + deltaYP] == 0.0) alsoInside = true;
							else if(pixelsDouble[index + deltaXP] == 0.0) alsoInside = true;
							else if(pixelsDouble[index + deltaYN] == 0.0) alsoInside = true;
							else if(pixelsDouble[index + deltaXN] == 0.0) alsoInside = true;
							else if(pixelsDouble[index + deltaZP] == 0.0) alsoInside = true;
							else if(pixelsDouble[index + deltaZN] == 0.0) alsoInside = true;

							if(alsoInside) {
								edgePixels.addPoint(x, y, index);
							}
						}
					}
				}
			}
			break;
		case -32:
			pixelsFloat = image.getFloats(0);
			for(int z = 0, index = 0; z < depth; z++) {
				for(int y = 0; y < height; y++) {
					for(int x = 0; x < width; x++, index++) {
						// As with doubles, -0.0f is background and NaN is foreground.
						if(0.0f != pixelsFloat[index]) {
							boolean alsoInside = false;
							pixelCount++;
							if(x < xPP) xPP = x;
							if(y < yPP) yPP = y;
							if(z < zPP) zPP = z;
							if(x > xPM) xPM = x;
							if(y > yPM) yPM = y;
							if(z > zPM) zPM = z;

							// Pixels on the volume border always count as edge pixels,
							// others only if a direct neighbour is background.
							if(z == 0 || y == 0 || x == 0
									|| z == (this.depth - 1) || y == (this.height - 1)
									|| x == (this.width - 1)) {
								alsoInside = true;
							}
							else if(pixelsFloat[index + deltaYP] == 0.0f) alsoInside = true;
							else if(pixelsFloat[index + deltaXP] == 0.0f) alsoInside = true;
							else if(pixelsFloat[index + deltaYN] == 0.0f) alsoInside = true;
							else if(pixelsFloat[index + deltaXN] == 0.0f) alsoInside = true;
							else if(pixelsFloat[index + deltaZP] == 0.0f) alsoInside = true;
							else if(pixelsFloat[index + deltaZN] == 0.0f) alsoInside = true;

							if(alsoInside) {
								edgePixels.addPoint(x, y, index);
							}
						}
					}
				}
			}
			break;
		case 32:
			pixelsInt = image.getInts(0);
			for(int z = 0, index = 0; z < depth; z++) {
				for(int y = 0; y < height; y++) {
					for(int x = 0; x < width; x++, index++) {
						if(0 != pixelsInt[index]) {
							boolean alsoInside = false;
							pixelCount++;
							if(x < xPP) xPP = x;
							if(y < yPP) yPP = y;
							if(z < zPP) zPP = z;
							if(x > xPM) xPM = x;
							if(y > yPM) yPM = y;
							if(z > zPM) zPM = z;

							// Pixels on the volume border always count as edge pixels,
							// others only if a direct neighbour is background.
							if(z == 0 || y == 0 || x == 0
									|| z == (this.depth - 1) || y == (this.height - 1)
									|| x == (this.width - 1)) {
								alsoInside = true;
							}
							else if(pixelsInt[index + deltaYP] == 0) alsoInside = true;
							else if(pixelsInt[index + deltaXP] == 0) alsoInside = true;
							else if(pixelsInt[index + deltaYN] == 0) alsoInside = true;
							else if(pixelsInt[index + deltaXN] == 0) alsoInside = true;
							else if(pixelsInt[index + deltaZP] == 0) alsoInside = true;
							else if(pixelsInt[index + deltaZN] == 0) alsoInside = true;

							if(alsoInside) {
								edgePixels.addPoint(x, y, index);
							}
						}
					}
				}
			}
			break;
		case 16:
			pixelsShort = image.getShorts(0);
			for(int z = 0, index = 0; z < depth; z++) {
				for(int y = 0; y < height; y++) {
					for(int x = 0; x < width; x++, index++) {
						// Java shorts are signed, but only the zero test matters, so stored values
						// above 32767, read back as negatives, still count as foreground.
						if(0 != pixelsShort[index]) {
							boolean alsoInside = false;
							pixelCount++;
							if(x < xPP) xPP = x;
							if(y < yPP) yPP = y;
							if(z < zPP) zPP = z;
							if(x > xPM) xPM = x;
							if(y > yPM) yPM = y;
							if(z > zPM) zPM = z;

							// Pixels on the volume border always count as edge pixels,
							// others only if a direct neighbour is background.
							if(z == 0 || y == 0 || x == 0
									|| z == (this.depth - 1) || y == (this.height - 1)
									|| x == (this.width - 1)) {
								alsoInside = true;
							}
							else if(pixelsShort[index + deltaYP] == 0) alsoInside = true;
							else if(pixelsShort[index + deltaXP] == 0) alsoInside = true;
							else if(pixelsShort[index + deltaYN] == 0) alsoInside = true;
							else if(pixelsShort[index + deltaXN] == 0) alsoInside = true;
							else if(pixelsShort[index + deltaZP] == 0) alsoInside = true;
							else if(pixelsShort[index + deltaZN] == 0) alsoInside = true;

							if(alsoInside) {
								edgePixels.addPoint(x, y, index);
							}
						}
					}
				}
			}
			break;
		default:
			throw new IllegalArgumentException("Image type not supported (yet).");
		}

		edgePixels.size();

		// Set bounding box.
		boundingBox.setPoints(xPP, yPP, zPP, xPM, yPM, zPM);
	}

}
