package imaging;

import app.pool.BufferPool;
import dv.DataVolume;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import naming.Sequence;

/**
 * A set of related features including some image processing, file management
 * and other "operations" are centralized within this class.
 *
 */
public class ArrayCompare {

	public int bitType = -1;
	public int maxIndex = -1;
	public double threshold = -1.0D;

	public int depth;
	public int channelCount;
	public int channels;

	public BufferedImage image = null;
	
	public int height = -1;

	/**
	 * Copies 3-byte groups of <code>src</code> into <code>trg</code> where the
	 * matching element of <code>arr</code> satisfies the comparison; the other
	 * groups are filled with <code>defVal</code>.
	 */
	public static void conditionalCopyBytes(byte[] arr, String op, int v, byte[] src, byte defVal, byte[] trg, int maxIndex) {
		final int length = arr.length;

		switch (op) {
			case "==":
				// Element i of arr governs bytes 3i to 3i+2, so src and trg need at least 3 *
				// arr.length bytes. For example, arr[2] = 200 with ">" and v = 128 copies
				// src[6..8]. arr is read unsigned (0 to 255), so a v outside that range makes
				// every test the same. An unknown op throws before anything is written.
				for (int i = 0, n = 0; i < length; i++, n += 3) {
					if ((arr[i] & 0xFF) == v)
						System.arraycopy(src, n, trg, n, 3);
					else
						Arrays.fill(trg, n, n + 3, defVal);
				}
				break;
			case "!=":
				for (int i = 0, n = 0; i < length; i++, n += 3) {
					if ((arr[i] & 0xFF) != v)
						System.arraycopy(src, n, trg, n, 3);
					else
						Arrays.fill(trg, n, n + 3, defVal);
				}
				break;
			case ">":
				for (int i = 0, n = 0; i < length; i++, n += 3) {
					if ((arr[i] & 0xFF) > v)
						System.arraycopy(src, n, trg, n, 3);
					else
						Arrays.fill(trg, n, n + 3, defVal);
				}
				break;
			case ">=":
				for (int i = 0, n = 0; i < length; i++, n += 3) {
					if ((arr[i] & 0xFF) >= v)
						System.arraycopy(src, n, trg, n, 3);
					else
						Arrays.fill(trg, n, n + 3, defVal);
				}
				break;
			case "<":
				for (int i = 0, n = 0; i < length; i++, n += 3) {
					if ((arr[i] & 0xFF) < v)
						System.arraycopy(src, n, trg, n, 3);
					else
						Arrays.fill(trg, n, n + 3, defVal);
				}
				break;
			case "<=":
				for (int i = 0, n = 0; i < length; i++, n += 3) {
					if ((arr[i] & 0xFF) <= v)
						System.arraycopy(src, n, trg, n, 3);
					else
						Arrays.fill(trg, n, n + 3, defVal);
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown operation");
		}
	}

    /**
	 * Performs integer array casting with narrowing primitive conversion (8
	 * bit) into a pooled array of the same length.
	 */
	public static byte[] toByteArray(int[] arr) {
		// Narrowing keeps only the low 8 bits, so 300 becomes 44 and 255 becomes -1, which reads
		// back as 255 unsigned. If the pool returns an array of another length, the copy throws.
		byte[] result = BufferPool.getInstance().getByteArray(arr.length);
		copyToByteArray(arr, result);
		return result;
	}

	public static void copyToByteArray(int[] arr, byte[] result) {
		if (arr.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");

		for (int i = 0; i < arr.length; i++)
			result[i] = (byte) arr[i];
	}

	/**
	 * Performs integer array casting with narrowing primitive conversion (16
	 * bit) into a pooled array of the same length.
	 */
	public static short[] toShortArray(int[] arr) {
		// Narrowing keeps the low 16 bits, so 70000 becomes 4464 and 40000 is stored as -25536,
		// which reads back as 40000 unsigned.
		short[] result = BufferPool.getInstance().getShortArray(arr.length);
		copyToShortArray(arr, result);
		return result;
	}

	public static void copyToShortArray(int[] arr, short[] result) {
		if (arr.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");

		for (int i = 0; i < arr.length; i++)
			result[i] = (short) arr[i];
	}

	public static void copyToFloatArray(int[] arr, float[] result) {
		if (arr.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");

		// Ints above 2^24 in magnitude may round, so 16777217 becomes 16777216.
		for (int i = 0; i < arr.length; i++)
			result[i] = arr[i];
	}

	/**
	 * Performs widening integer array primitive conversion into a pooled array
	 * of the same length.
	 */
	public static double[] toDoubleArray(int[] arr) {
		double[] result = BufferPool.getInstance().getDoubleArray(arr.length);
		copyToDoubleArray(arr, result);
		return result;
	}

	public static void copyToDoubleArray(int[] arr, double[] result) {
		if (arr.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");

		for (int i = 0; i < arr.length; i++)
			result[i] = arr[i];
	}

	public static void copyDoubleToFloat(double[] arr, float[] result) {
		if (arr.length != result.length)
			throw new IllegalArgumentException("Arrays have different dimensions");

		for (int i = 0; i < arr.length; i++)
			result[i] = (float) arr[i];
	}

	/**
	 * Copies <code>length</code> values, read from the start of
	 * <code>arr</code>, into <code>trg</code> from <code>pos2</code> on.
	 */
	public static void copyDoubleToIntRange(double[] arr, int pos1, int[] trg, int pos2, int length) {
		for (int i = 0, p = 0; i < length; i++)
			trg[pos2++] = (int) arr[p++];
	}

	/**
	 * Finds the maximum array element, element-by-element.
	 */
	public static void elementwiseMaxInt(int[] arr1, int start1, int[] arr2, int start2, int[] result, int startR, int length) {
		for (int i = 0, p1 = start1, p2 = start2, p3 = startR; i < length; i++)
			result[p3++] = (arr1[p1++] < arr2[p2++]) ? arr2[p2 - 1] : arr1[p1 - 1];
	}

	public static void elementwiseMaxDouble(double[] arr1, int start1, double[] arr2, int start2, double[] result,
			int startR, int length) {
		for (int i = 0, p1 = start1, p2 = start2, p3 = startR; i < length; i++)
			result[p3++] = (arr1[p1++] < arr2[p2++]) ? arr2[p2 - 1] : arr1[p1 - 1];
	}

	public static void elementwiseMaxFloat(float[] arr1, int start1, float[] arr2, int start2, float[] result,
			int startR, int length) {
		for (int i = 0, p1 = start1, p2 = start2, p3 = startR; i < length; i++)
			result[p3++] = (arr1[p1++] < arr2[p2++]) ? arr2[p2 - 1] : arr1[p1 - 1];
	}

	public static void elementwiseMaxUnsignedByte(byte[] arr1, int start1, byte[] arr2, int start2, byte[] result,
			int startR, int length) {
		for (int i = 0, p1 = start1, p2 = start2, p3 = startR; i < length; i++)
			result[p3++] = ((arr1[p1++] & 0xFF) < (arr2[p2++] & 0xFF)) ? arr2[p2 - 1] : arr1[p1 - 1];
	}

	public static void elementwiseMaxUnsignedShort(short[] arr1, int start1, short[] arr2, int start2, short[] result,
			int startR, int length) {
		for (int i = 0, p1 = start1, p2 = start2, p3 = startR; i < length; i++)
			result[p3++] = ((arr1[p1++] & 0xFFFF) < (arr2[p2++] & 0xFFFF)) ? arr2[p2 - 1] : arr1[p1 - 1];
	}

	/**
	 * Finds the minimum array element, element-by-element.
	 */
	public static void elementwiseMinInt(int[] arr1, int start1, int[] arr2, int start2, int[] result, int startR,
			int length) {
		for (int i = 0, p1 = start1, p2 = start2, p3 = startR; i < length; i++)
			result[p3++] = (arr1[p1++] < arr2[p2++]) ? arr1[p1 - 1] : arr2[p2 - 1];
	}

	public static void elementwiseMinDouble(double[] arr1, int start1, double[] arr2, int start2, double[] result,
			int startR, int length) {
		for (int i = 0, p1 = start1, p2 = start2, p3 = startR; i < length; i++)
			result[p3++] = (arr1[p1++] < arr2[p2++]) ? arr1[p1 - 1] : arr2[p2 - 1];
	}

	public static void elementwiseMinFloat(float[] arr1, int start1, float[] arr2, int start2, float[] result,
			int startR, int length) {
		for (int i = 0, p1 = start1, p2 = start2, p3 = startR; i < length; i++)
			result[p3++] = (arr1[p1++] < arr2[p2++]) ? arr1[p1 - 1] : arr2[p2 - 1];
	}

	public static void elementwiseMinUnsignedByte(byte[] arr1, int start1, byte[] arr2, int start2, byte[] result,
			int startR, int length) {
		for (int i = 0, p1 = start1, p2 = start2, p3 = startR; i < length; i++)
			result[p3++] = ((arr1[p1++] & 0xFF) < (arr2[p2++] & 0xFF)) ? arr1[p1 - 1] : arr2[p2 - 1];
	}

	public static void elementwiseMinUnsignedShort(short[] arr1, int start1, short[] arr2, int start2, short[] result,
			int startR, int length) {
		for (int i = 0, p1 = start1, p2 = start2, p3 = startR; i < length; i++)
			result[p3++] = ((arr1[p1++] & 0xFFFF) < (arr2[p2++] & 0xFFFF)) ? arr1[p1 - 1] : arr2[p2 - 1];
	}

	/**
	 * Full constructor.
	 * 
	 * @param depth
	 * @param channelCount
	 * @param channels
	 * @param bitType
	 * @param maxIndex
	 * @param threshold
	 * @param height
	 * @param image
	 */
	public ArrayCompare(int depth, int channelCount, int channels, int bitType, int maxIndex, double threshold,
			int height, BufferedImage image) {
		this.depth = depth;
		this.channelCount = channelCount;
		this.channels = channels;
		this.bitType = bitType;
		this.maxIndex = maxIndex;
		this.threshold = threshold;
		this.image = image;
		this.height = height;
	}

	/**
	 * Empty constructor.
	 */
	public ArrayCompare() {
	}

	public static void clearIntMatrix(int[][] arr, int value) {
		for (int i = 0; i < arr.length; i++) {
			Arrays.fill(arr[i], 0);
		}
	}

	public static void clearDoubleMatrix(double[][] arr, double value) {
		for (int i = 0; i < arr.length; i++) {
			Arrays.fill(arr[i], 0D);
		}
	}

	public static void fillBooleanMatrix(boolean[][] arr, boolean value) {
		for (int i = 0; i < arr.length; i++) {
			Arrays.fill(arr[i], value);
		}
	}

	public static void fillBooleanVolume(boolean[][][] arr, boolean value) {
		// Every row of every plane is filled. A null plane or row throws.
		for (int i = 0; i < arr.length; i++)
			fillBooleanMatrix(arr[i], value);
	}

	/**
	 * Applies the lookup to the array.
	 * 
	 * @param arr
	 * @param lut
	 * @param result
	 */
	public static void applyLookupTableToBytes(byte[] arr, int[] lut, byte[] result) {
		if (arr.length != result.length)
			throw new IllegalArgumentException("array.length != result.length.");
		for (int i = 0; i < arr.length; i++)
			result[i] = (byte) lut[arr[i] & 0xFF];
	}

	/**
	 * Applies a look up table and stores the result into the given short
	 * array.
	 * 
	 * @param arr
	 * @param lut
	 * @param result
	 */
	public static void applyLookupTableToShorts(short[] arr, int[] lut, short[] result) {
		if (arr.length != result.length)
			throw new IllegalArgumentException("array.length != result.length.");
		for (int i = 0; i < arr.length; i++)
			result[i] = (short) lut[arr[i] & 0xFFFF];
	}

	/**
	 * Applies a look up table and stores the result into the given int
	 * array.
	 * 
	 * @param arr
	 * @param lut
	 * @param result
	 */
	public static void applyLookupTableToInts(int[] arr, int[] lut, int[] result) {
		if (arr.length != result.length)
			throw new IllegalArgumentException("array.length != result.length.");
		for (int i = 0; i < arr.length; i++)
			result[i] = lut[arr[i]];
	}

	/**
	 * Test if two double array (<code>array1</code> and <code>array2</code>)
	 * have the same matrix dimension.
	 * 
	 * @param array1
	 *            The first array to test.
	 * @param array2
	 *            The second array to test.
	 * @return Returns <code>false</code> if the two arrays have different
	 *         dimension; otherwise <code>true</code>.
	 */
	public static boolean sameDimensions(double[][] array1, double[][] array2) {
		// Only row 0 of each array is measured, so both need at least one row, and rows after the
		// first are not compared.
		return (array1.length != array2.length || array1[0].length != array2[0].length) ? false : true;
	}

	/**
	 * Tests if the array contains a zero element.
	 * 
	 * @param arr
	 * @param value
	 * @return
	 */
	public static boolean containsZero(int[] arr, int value) {
		for (int item : arr) {
			if (item == 0)
				return true;
		}
		return false;
	}

	/**
	 * Copies one slice of a DataVolume object into a BufferedImage. A multi-channel
	 * DataVolume is written into a 3-byte BGR image, one channel per color component.
	 * @param dv
	 * @param chId index of the slice to copy
	 * @param bi
	 */
	public static void writeSliceToImage(DataVolume dv, int chId, BufferedImage bi) {
		if (dv.frames == 1) {
			if (dv.width != bi.getWidth() || dv.height != bi.getHeight())
				throw new IllegalArgumentException("DV and image dimensions do not match.");
			
			switch (dv.type) {
				case 8:
					if ( bi.getType() != BufferedImage.TYPE_BYTE_GRAY )
						throw new IllegalArgumentException("DV and image type do not match.");
					
					// Slice chId is read from the single channel's array at chId * sliceSize and
					// fills the image buffer from its start.
					System.arraycopy(dv.getBytes(0), chId * dv.sliceSize, 
							((DataBufferByte)bi.getRaster().getDataBuffer()).getData(), 0, dv.sliceSize);
					break;
				case 32:
					if ( bi.getType() != BufferedImage.TYPE_CUSTOM 
							&& bi.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT )
						throw new IllegalArgumentException("DV and image type do not match.");
					
					System.arraycopy(dv.getInts(0), chId * dv.sliceSize, 
							((DataBufferInt)bi.getRaster().getDataBuffer()).getData(), 0, dv.sliceSize);
					break;
				case 16:
					if ( bi.getType() != BufferedImage.TYPE_USHORT_GRAY )
						throw new IllegalArgumentException("DV and image type do not match.");
					
					System.arraycopy(dv.getShorts(0), chId * dv.sliceSize, 
							((DataBufferUShort)bi.getRaster().getDataBuffer()).getData(), 0, dv.sliceSize);
					break;
				default:
					throw new IllegalArgumentException("DV type not supported.");
			}
		}
		else {
			// each DV channel is written to one color component

			if (dv.width != bi.getWidth() || dv.height != bi.getHeight())
				throw new IllegalArgumentException("DV and image dimensions do not match.");
			
			final int width = dv.width, height = dv.height;
			// All slices of a channel sit back to back in one array, so slice chId starts at chId
			// * sliceSize. With sliceSize 100 and chId 2, elements 200 to 299 are read.
			final int rows = chId * dv.sliceSize;
			
			switch (dv.type) {
				case 8:
					if ( bi.getType() != BufferedImage.TYPE_3BYTE_BGR )
						throw new IllegalArgumentException("DV and image type do not match.");
					
					byte[] arr = ((DataBufferByte)bi.getRaster().getDataBuffer()).getData();
					for (int src = 0; src < dv.frames; src++) {
						byte[] byteData = dv.getBytes(src);
						// u starts at the channel index, so channel 0 fills the blue byte, 1 the
						// green and 2 the red of each TYPE_3BYTE_BGR pixel, and steps by 3 per
						// pixel. With width 2, channel 1 writes arr[1] and arr[4]. y starts at the
						// slice's offset within the channel array.
						int u = src, y = rows;
						for (int y2 = 0; y2 < height; y2++) {
							for (int x2 = 0; x2 < width; x2++, u += 3, y++) {
								arr[u] = byteData[y];
							}
						}
					}
					break;
				default:
					throw new IllegalArgumentException("DV type not supported (yet).");
			}
		}
	}

	/**
	 * Slices passed as a DataVolume are saved as frames into a new stack directory. 
	 * @param dv the stack of slices.
	 * @param filePath the path to the directory in which the frames will be saved.
	 * @param fileName the image filename. Incremental ids will be appended.
	 * @param type not used; the frames are always written as PNG.
	 */
	public static void exportStack(DataVolume dv, String filePath, String fileName, int type) {
		String _type = "";
		switch (dv.type) {
			case 8:
				_type = "BYTE_GRAY";
				break;
			case 16:
				_type = "SHORT_GRAY";
				break;
			case 32:
				_type = "INT_GRAY";
				break;
			case -32:
				_type = "FLOAT_GRAY";
				break;
			case 64:
				_type = "DOUBLE_GRAY";
				break;
			default:
				throw new IllegalArgumentException("Default: unknow DV type.");
		}

		// frames counts channels and depth counts slices. Each slice becomes one file.
		System.out.println("Writing DV as a stack '" + filePath + "/'... (" + dv.width + "x" + dv.height + " <=> " + dv.sliceSize
				+ " pixels on " + dv.frames + " channel" + ((1 < dv.frames) ? "s" : "") + " x " + dv.depth + " image" + ((1 < dv.depth) ? "s" : "")
				+ ", Type " + _type + "...");
		System.out.flush();

		{ // Verification of the path
			File path = new File(filePath);
			// An existing directory is reused. Files already in it with the same names are
			// overwritten.
			if (!path.exists()) {
				if (!path.mkdirs()) {
					throw new IllegalStateException("Impossible to create result directory '" + path.getAbsolutePath() + "'.");
				}
			}
		}
		filePath += "/" + fileName;
		
		// the frames are always written as PNG
		final int format = 6;
		String fileType = "";
		switch (format) {
			case 0:  fileType = "bmp"; break;
			case 1:  fileType = "eps"; break;
			case 2: fileType = "gif"; break;
			case 4: fileType = "jp2"; break;
			case 3: fileType = "jpg"; break;
			case 5: fileType = "pgm"; break;
			case 6: fileType = "png"; break;
			case 7: fileType = "pnm"; break;
			case 9: fileType = "ppm"; break;
			case 10: fileType = "ser"; break;
			case 8: fileType = "tif"; break;
			case 13: fileType = "iff"; break;
			default: throw new IllegalArgumentException("Default: undefined type.");
		}
		
		final Sequence s = new Sequence(0, dv.depth);
		
		// Writes different data types stored in the DataVolume into an image stack
		switch (dv.type) {
			case 8: {
				// TYPE_3BYTE_BGR has three components, one per channel.
				if (3 < dv.frames)
					throw new IllegalArgumentException("No more than 3 channels supported.");

				// One channel is written as gray and up to three as BGR. With two channels the red
				// component stays 0. The same image is reused for every slice, and each slice
				// overwrites its buffer before writeImage.
				BufferedImage toSave = new BufferedImage(dv.width, dv.height,
						((dv.frames == 1) ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR));
				for (int i = 0; i < dv.depth; i++) {
					System.out.print(" - ");
					writeSliceToImage(dv, i, toSave);
					writeImage(toSave, filePath + "_" + s.next() + "." + fileType, format);
				}
			} break;
			case -32: {
				if (1 < dv.frames)
					throw new IllegalArgumentException("No more than one channel supported (so far).");
				
				BufferedImage toSave = createBufferedImage(dv.width, dv.height, 1, false);
				int pos = 0;
				float[] fArr = ((DataBufferFloat)toSave.getRaster().getDataBuffer()).getData();
				float[] floatData = dv.getFloats(0);
				for (int i = 0; i < dv.depth; i++) {
					System.out.print(" - ");
					// fArr is the image's own backing array, so copying into it changes the image
					// that is written. pos walks through the slices stored back to back in
					// floatData.
					System.arraycopy(floatData, pos, fArr, 0, dv.sliceSize);
					writeImage(toSave, filePath + "_" + s.next() + "." + fileType, format);
					pos += dv.sliceSize;
				}
			} break;
			case 16: {
				if (1 < dv.frames)
					throw new IllegalArgumentException("No more than one channel supported (so far).");
				
				BufferedImage toSave = new BufferedImage(dv.width, dv.height, BufferedImage.TYPE_USHORT_GRAY);
				int pos = 0;
				short[] sArr = ((DataBufferUShort)toSave.getRaster().getDataBuffer()).getData();
				short[] shortData = dv.getShorts(0);
				for (int i = 0; i < dv.depth; i++) {
					System.out.print(" - ");
					System.arraycopy(shortData, pos, sArr, 0, dv.sliceSize);
					writeImage(toSave, filePath + "_" + s.next() + "." + fileType, format);
					pos += dv.sliceSize;
				}
			} break;
			default:
				throw new IllegalArgumentException("DV type not supported (yet).");
		}
		System.out.println("DV written successfully.");
		System.out.flush();
	}
	
	/**
	 * Slices are read from image files and loaded into a new DataVolume object.
	 * If the dimensions do not match or the files do not have the same type, then an exception will be thrown.
	 * @param filePath the path to the directory from which the frames are read.
	 * @param dir the filter to apply to read the corresponding frames.
	 * @return a new DataVolume containing the content of all the slices.
	 */
	public static DataVolume readStack(String filePath, FilenameFilter dir) {
		// Get the frames within the user-defined folder
		File path = new File(filePath);
		File[] files = path.listFiles(dir);
		// Slices are ordered by path name, which sorts as text, so "img_10" comes before "img_2".
		// If the path is not a directory, listFiles gives null and the sort throws. An empty
		// folder fails at files[0], before the check in loadImagesIntoDv.
		Arrays.sort(files);

		// The first file alone fixes the volume's type and size. Every later file must match it,
		// or loading throws.
		BufferedImage sample = readImageFile(files[0]);
		DataVolume dv;
		switch (sample.getType()) {
			case BufferedImage.TYPE_CUSTOM:
				switch (sample.getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_INT:
						dv = new DataVolume(sample.getWidth(), sample.getHeight(), files.length, 1, 32);
						loadImagesIntoDv(files, 0, files.length, dv);
						break;
					default:
						throw new IllegalArgumentException("DataBuffer type not supported (yet).");
				}
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				dv = new DataVolume(sample.getWidth(), sample.getHeight(), files.length, 1, 8);
				loadImagesIntoDv(files, 0, files.length, dv);
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				dv = new DataVolume(sample.getWidth(), sample.getHeight(), files.length, 1, 16);
				loadImagesIntoDv(files, 0, files.length, dv);
				break;
			default:
				throw new IllegalArgumentException("Image type not supported (yet).");
			}
		
		return dv;
	}
	
	public static void loadImagesIntoDv(File[] files, int start, int length, DataVolume dv) {
		if (files.length == 0)
			throw new IllegalArgumentException("No images found.");
		
		// length must equal the volume depth, so every slice slot is filled exactly once.
		if (length != dv.depth)
			throw new IllegalArgumentException(
					"The number of images to read and the DV depth do not match (" + length + " vs " + dv.depth + ")");
		
		BufferedImage imageToAnalyse;
		// Files start to start + length - 1 are read in order. pos advances by each image's buffer
		// length, so the images are packed back to back into channel 0.
		for (int i = 0, pos = 0; i < length; i++) {
			imageToAnalyse = readImageFile(files[start + i]);

			if (imageToAnalyse.getWidth() != dv.width || imageToAnalyse.getHeight() != dv.height)
				throw new IllegalArgumentException(
						"Images have different dimensions or do not match with the DV dimensions.");
			
			switch (imageToAnalyse.getType()) {
				case BufferedImage.TYPE_CUSTOM:
					switch (imageToAnalyse.getRaster().getDataBuffer().getDataType()) {
						case DataBuffer.TYPE_INT:
							if (dv.type != 32)
								throw new IllegalArgumentException(
										"Images have different types or do not match with the DV type.");
							
							int[] intData = ((DataBufferInt) imageToAnalyse.getRaster().getDataBuffer()).getData();
							System.arraycopy(intData, 0, dv.getInts(0), pos, intData.length);
							pos += intData.length;
							break;
						default:
							throw new IllegalArgumentException("DataBuffer type not supported (yet).");
					}
					break;
				case BufferedImage.TYPE_BYTE_GRAY:
					if (dv.type != 8)
						throw new IllegalArgumentException(
								"Images have different types or do not match with the DV type.");
					
					byte[] byteData = ((DataBufferByte) imageToAnalyse.getRaster().getDataBuffer()).getData();
					System.arraycopy(byteData, 0, dv.getBytes(0), pos, byteData.length);
					pos += byteData.length;
					break;
				case BufferedImage.TYPE_USHORT_GRAY:
					if (dv.type != 16)
						throw new IllegalArgumentException(
								"Images have different types or do not match with the DV type.");
					short[] shortData = ((DataBufferUShort) imageToAnalyse.getRaster().getDataBuffer()).getData();
					System.arraycopy(shortData, 0, dv.getShorts(0), pos, shortData.length);
					pos += shortData.length;
					break;
				default:
					throw new IllegalArgumentException("Image type not supported (yet).");
			}
		}
	}

	/**
	 * Creates a new, empty DataVolume with the same dimensions, channel count and type as the given one.
	 * @param dvSrc
	 * @return a new DataVolume.
	 */
	public static DataVolume copyDv(DataVolume dvSrc) {
		DataVolume dvTrg = new DataVolume(dvSrc.width, dvSrc.height, dvSrc.depth, dvSrc.frames, dvSrc.type);
		
		return dvTrg;
	}
}
