package app.filter;

import app.math.MathUtils;

import app.pool.BufferPool;

import imaging.ArrayCompare;

/**
 * This class implements the erosion operation with a flat rectangular structuring
 * element. The units are in pixels.
 */
public final class ErosionOp implements MorphPass {
		
	/**
	 * Pool of used memory that has been made available for reuse
	 */
	private BufferPool bufferPool;
	
	/**
	 * ErosionOp constructor
	 */
	public ErosionOp() {
		// This is a shared pool. erodeIterated borrows scratch arrays from it and returns them
		// before it finishes.
		bufferPool = BufferPool.getInstance();
	}
	
	/**
	 * Processes the specified <code>src</code> array of datatype
	 * <code>mode</code> with the specified rectangular structuring
	 * element of order <code>order</code>.
	 * 
	 * @param src Array data to process
	 * @param width Width in pixels of image associated with array
	 * @param height Height in pixels of image associated with array
	 * @param channels Number of channel components for image; must be 1.
	 * @param mode Data type of src array
	 * @param order SE order (# pixels)
	 * @param dest Array in which to put values after this
	 * erosion operation has been performed; must be the same
	 * type as the <code>src</code> param. 
	 */
	@Override
	public final void process(Object src, int width, int height, int depth, int channels, 
			int mode, int order, Object dest, int offset) {
		
		// Basic integrity checks
		if (channels != 1)
			throw new IllegalArgumentException
				("Single channel required.");
		// A zero or negative order is rejected before any array is touched.
		if (order <= 0)
			throw new IllegalArgumentException
				("The structuring element order must be positive.");
		
		// The mode codes follow the casts: -2 byte, -1 int, -3 short, -4 float, -5 double. A src
		// or dest of another type throws ClassCastException. As for the array path, the single
		// channel is eroded by order unit passes. depth and offset are not read.
		switch (mode) {
		
		case Operations.BYTE:
			erodeIterated(((byte[])src), width, height, 1, order, (byte[])dest);
			break;
		case Operations.INTEGER:
			erodeIterated(((int[])src), width, height, 1, order, (int[])dest);
			break;
		case Operations.SHORT:
			erodeIterated(((short[])src), width, height, 1, order, (short[])dest);
			break;
		case Operations.FLOAT:
			erodeIterated(((float[])src), width, height, 1, order, (float[])dest);
			break;
		case Operations.DOUBLE:
			erodeIterated(((double[])src), width, height, 1, order, (double[])dest);
			break;
		default:
			throw new IllegalArgumentException
				("Object type unknown.");		
		}
		
	}
	
	/**
	 * Processes the specified <code>src</code> 3D array of datatype
	 * <code>mode</code> with the specified rectangular structuring
	 * element of order <code>order</code>.
	 * 
	 * @param src Array data to process
	 * @param width Width in pixels of image associated with array
	 * @param height Height in pixels of image associated with array
	 * @param mode Data type of src array
	 * @param order SE order (# pixels)
	 * @param dest Array in which to put values after this
	 * erosion operation has been performed; must be the same
	 * type as the <code>src</code> param. 
	 */
	@Override
	public final void process (Object[] src, int width, int height, int depth, int mode, 
			int order, Object[] dest, int offset) {
		
		// Basic integrity checks
		if (order <= 0)
			throw new IllegalArgumentException
				("The structuring element order must be positive.");
		
		// Elements 0 to depth - 1 of src and dest are processed. Each is eroded by order unit
		// passes with W fixed at 1. offset is not read here either.
		switch (mode) {
		
		case Operations.BYTE:
			for (int k = 0; k <= (depth - 1); k++)
				erodeIterated(((byte[])src[k]), width, height, 1, order, (byte[])dest[k]);
			break;
		case Operations.INTEGER:
			for (int k = 0; k <= (depth - 1); k++)
				erodeIterated(((int[])src[k]), width, height, 1, order, (int[])dest[k]);
			break;
		case Operations.SHORT:
			for (int k = 0; k <= (depth - 1); k++)
				erodeIterated(((short[])src[k]), width, height, 1, order, (short[])dest[k]);
			break;
		case Operations.FLOAT:
			for (int k = 0; k <= (depth - 1); k++)
				erodeIterated(((float[])src[k]), width, height, 1, order, (float[])dest[k]);
			break;
		case Operations.DOUBLE:
			for (int k = 0; k <= (depth - 1); k++)
				erodeIterated(((double[])src[k]), width, height, 1, order, (double[])dest[k]);
			break;
		default:
			throw new IllegalArgumentException
				("Object type unknown.");		
		}
		
	}
	
	/**
	 * Stores in <code>ref</code> the elementwise minimum of each of
	 * the first <code>length</code> elements of <code>a</code> and the
	 * element <code>W</code> positions after it; the last <code>W</code>
	 * elements are copied unchanged.
	 * 
	 * @param a Source array
	 * @param length Number of elements to compare
	 * @param W Distance between compared elements
	 * @param ref Destination array
	 */
	private static final void prefixMin(byte[] a, int length, int W, byte[] ref) {
		
		// This sets ref[i] = min(a[i], a[i + W]) for i below length, then copies the last W
		// elements unchanged. Both a and ref need length + W elements. Example with W 1, a {5, 2,
		// 7, 4} and length 3: ref is {2, 2, 4, 4}.
		ArrayCompare.elementwiseMinUnsignedByte(a, 0, a, W, ref, 0, length);
		System.arraycopy(a, length, ref, length, W);
		
	}
	
	/**
	 * Stores in <code>ref</code> the elementwise minimum of each of
	 * the first <code>length</code> elements of <code>a</code> and the
	 * element <code>W</code> positions after it; the last <code>W</code>
	 * elements are copied unchanged.
	 * 
	 * @param a Source array
	 * @param length Number of elements to compare
	 * @param W Distance between compared elements
	 * @param ref Destination array
	 */
	private static final void prefixMin(short[] a, int length, int W, short[] ref) {
		
		ArrayCompare.elementwiseMinUnsignedShort(a, 0, a, W, ref, 0, length);
		System.arraycopy(a, length, ref, length, W);
		
	}
	
	/**
	 * Stores in <code>ref</code> the elementwise minimum of each of
	 * the first <code>length</code> elements of <code>a</code> and the
	 * element <code>W</code> positions after it; the last <code>W</code>
	 * elements are copied unchanged.
	 * 
	 * @param a Source array
	 * @param length Number of elements to compare
	 * @param W Distance between compared elements
	 * @param ref Destination array
	 */
	private static final void prefixMin(int[] a, int length, int W, int[] ref) {
		
		// int values are compared through ArrayCompare.elementwiseMinInt; the byte and short
		// versions go through the unsigned variants instead.
		ArrayCompare.elementwiseMinInt(a, 0, a, W, ref, 0, length);
		System.arraycopy(a, length, ref, length, W);
		
	}
	
	/**
	 * Stores in <code>ref</code> the elementwise minimum of each of
	 * the first <code>length</code> elements of <code>a</code> and the
	 * element <code>W</code> positions after it; the last <code>W</code>
	 * elements are copied unchanged.
	 * 
	 * @param a Source array
	 * @param length Number of elements to compare
	 * @param W Distance between compared elements
	 * @param ref Destination array
	 */
	private static final void prefixMin(float[] a, int length, int W, float[] ref) {

		ArrayCompare.elementwiseMinFloat(a, 0, a, W, ref, 0, length);
		System.arraycopy(a, length, ref, length, W);

	}
		
	/**
	 * Stores in <code>ref</code> the elementwise minimum of each of
	 * the first <code>length</code> elements of <code>a</code> and the
	 * element <code>W</code> positions after it; the last <code>W</code>
	 * elements are copied unchanged.
	 * 
	 * @param a Source array
	 * @param length Number of elements to compare
	 * @param W Distance between compared elements
	 * @param ref Destination array
	 */
	private static final void prefixMin(double[] a, int length, int W, double[] ref) {

		ArrayCompare.elementwiseMinDouble(a, 0, a, W, ref, 0, length);
		System.arraycopy(a, length, ref, length, W);

	}
	
	/**
	 * Stores in <code>ref</code>, from index <code>W</code> on, the
	 * elementwise minimum of each element of <code>a</code> and the
	 * element <code>W</code> positions before it; the first <code>W</code>
	 * elements are copied unchanged.
	 * 
	 * @param a Source array
	 * @param length Number of elements to compare
	 * @param W Distance between compared elements
	 * @param ref Destination array
	 */
	private static final void suffixMin(byte[] a, int length, int W, byte[] ref) {
		
		// This sets ref[W + i] = min(a[W + i], a[i]) for i below length, after copying the first W
		// elements unchanged. Example with W 1, a {5, 2, 7, 4} and length 3: ref is {5, 2, 2, 4}.
		// prefixMin looks W to the right and suffixMin looks W to the left.
		ArrayCompare.elementwiseMinUnsignedByte(a, W, a, 0, ref, W, length);
		System.arraycopy(a, 0, ref, 0, W);
		
	}
	
	/**
	 * Stores in <code>ref</code>, from index <code>W</code> on, the
	 * elementwise minimum of each element of <code>a</code> and the
	 * element <code>W</code> positions before it; the first <code>W</code>
	 * elements are copied unchanged.
	 * 
	 * @param a Source array
	 * @param length Number of elements to compare
	 * @param W Distance between compared elements
	 * @param ref Destination array
	 */
	private static final void suffixMin(short[] a, int length, int W, short[] ref) {
		
		ArrayCompare.elementwiseMinUnsignedShort(a, W, a, 0, ref, W, length);
		System.arraycopy(a, 0, ref, 0, W);
		
	}
	
	/**
	 * Stores in <code>ref</code>, from index <code>W</code> on, the
	 * elementwise minimum of each element of <code>a</code> and the
	 * element <code>W</code> positions before it; the first <code>W</code>
	 * elements are copied unchanged.
	 * 
	 * @param a Source array
	 * @param length Number of elements to compare
	 * @param W Distance between compared elements
	 * @param ref Destination array
	 */
	private static final void suffixMin(int[] a, int length, int W, int[] ref) {
		
		ArrayCompare.elementwiseMinInt(a, W, a, 0, ref, W, length);
		System.arraycopy(a, 0, ref, 0, W);
		
	}
	
	/**
	 * Stores in <code>ref</code>, from index <code>W</code> on, the
	 * elementwise minimum of each element of <code>a</code> and the
	 * element <code>W</code> positions before it; the first <code>W</code>
	 * elements are copied unchanged.
	 * 
	 * @param a Source array
	 * @param length Number of elements to compare
	 * @param W Distance between compared elements
	 * @param ref Destination array
	 */
	private static final void suffixMin(float[] a, int length, int W, float[] ref) {
		
		ArrayCompare.elementwiseMinFloat(a, W, a, 0, ref, W, length);
		System.arraycopy(a, 0, ref, 0, W);
		
	}
	
	/**
	 * Stores in <code>ref</code>, from index <code>W</code> on, the
	 * elementwise minimum of each element of <code>a</code> and the
	 * element <code>W</code> positions before it; the first <code>W</code>
	 * elements are copied unchanged.
	 * 
	 * @param a Source array
	 * @param length Number of elements to compare
	 * @param W Distance between compared elements
	 * @param ref Destination array
	 */
	private static final void suffixMin(double[] a, int length, int W, double[] ref) {
		
		ArrayCompare.elementwiseMinDouble(a, W, a, 0, ref, W, length);
		System.arraycopy(a, 0, ref, 0, W);
		
	}	

	/**
	 * Erodes the source by repeating the unit erosion pass
	 * <code>order</code> times.
	 * 
	 * @param src Source image.
	 * @param w Width of image.
	 * @param h Height of image.
	 * @param len Not used.
	 * @param order Number of erosion passes.
	 * @param dest Destination array.
	 */
	private final void erodeIterated(byte[] src, int w, int h, int len, int order,
			byte[] dest) {
		
		// Working on a copy leaves src unchanged even though each pass reads its own previous
		// output. Copying tmp.length elements relies on the pooled array being exactly src.length
		// long.
		byte[] tmp = bufferPool.getByteArray( src.length );
		System.arraycopy(src, 0, tmp, 0, tmp.length);
		
		// The order - 1 passes here plus the one below make order passes in all; order 1 skips the
		// loop. Each pass writes dest, which is copied back into tmp as the input for the next
		// pass.
		for (int i = 0; i < order - 1; i++) {
			erodeBlock(tmp, w, h, 1, dest);
			System.arraycopy(dest, 0, tmp, 0, tmp.length);
		}
		erodeBlock(tmp, w, h, 1, dest);
		bufferPool.releaseByteArray( tmp );
		
	}
	
	/**
	 * Single erosion pass over the rows of <code>dat</code>, combining
	 * each row with its neighbours using alternating prefix and suffix
	 * minimum passes.
	 */
	private final void erodeBlock(byte[] dat, int m, int n, int W, byte[] dest) {
		
		// Initialize constants
		final int length = m * W;
		// mnW is the compare count for prefixMin and suffixMin, chosen so that index plus W stays
		// inside a row buffer. Example: m 5 and W 1 give length 5 and mnW 4.
		final int mnW = length - W;
		
		// Initialize temporary structuring code arrays
		byte[] clr = new byte[ length ];
		// Six row buffers are allocated on every call. ch, cv and av are rotated in the loop
		// rather than reallocated.
		byte[] ch = new byte[ length ];
		byte[] cv = new byte[ length ];
		byte[] av = new byte[ length ];
		byte[] av1 = new byte[ length ];
		byte[] chv = new byte[ length ];

		// Row 0 seeds ch. The suffix pass then the prefix pass leave chv holding, for each x, the
		// minimum of row 0 at x - W, x and x + W. The end elements use only the neighbours that
		// exist.
		System.arraycopy(dat, 0, clr, 0, m);
		suffixMin(clr, mnW, W, ch);
		
		prefixMin(ch, mnW, W, chv);
		
		// Row 1 is read here unconditionally, so dat must hold at least two rows; with n of 1 this
		// copy throws. cv holds row 1 combined with the element W to its right.
		System.arraycopy(dat, m * W, clr, 0, m * W);
		prefixMin(clr, mnW, W, cv);
		// dest row 0 is the minimum of row 0's three-wide window and row 1 at x and x + W.
		ArrayCompare.elementwiseMinUnsignedByte(chv, 0, cv, 0, dest, 0, m * W);

		// Each iteration reads row l and completes dest row l - 1. When n is at least 2, l equals
		// n after the loop, so the tail writes the last row and every dest row is written exactly
		// once.
		int l = 2;
		for (; l < n; l++) {
			System.arraycopy(dat, l * m * W, clr, 0, m * W);
			
			// The branch on MathUtils.moduloPowerOfTwo(l, 2) switches between suffix passes, which
			// take x - W, and prefix passes, which take x + W. This switches the direction of the
			// one-sided window from row to row.
			if (MathUtils.moduloPowerOfTwo(l, 2) == 0) {
				suffixMin(clr, mnW, W, av);
				suffixMin(cv, mnW, W, chv);
			}
			else {
				prefixMin(clr, mnW, W, av);
				prefixMin(cv, mnW, W, chv);
			}
			
			// av1 combines ch (an earlier row's pass) with av (the new row) element by element
			// through the "<=" selection. dest row l - 1 is then the lower of av1 and chv.
			ArrayCompare.selectBytesByComparison(ch, "<=", av, ch, av, av1);
			ArrayCompare.elementwiseMinUnsignedByte(chv, 0, av1, 0, dest, (l - 1) * m * W, m * W);
			// The buffers rotate without copying. ch takes the previous cv, cv takes the new row's
			// av, and the old ch array becomes scratch for the next av.
			byte[] tmp = ch;
			ch = cv;
			cv = av;
			av = tmp;
		}
		
		// Handle last set of morphological calculations
		if (MathUtils.moduloPowerOfTwo(l, 2) == 0)
			suffixMin(cv, mnW, W, chv);
		else
			prefixMin(cv, mnW, W, chv);
		// There is no next row at the tail, so the last dest row combines only the final pass over
		// cv with ch.
		ArrayCompare.elementwiseMinUnsignedByte(chv, 0, ch, 0, dest, (l - 1) * m*W, m*W);
		
	}
	
	/**
	 * Erodes the source by repeating the unit erosion pass
	 * <code>order</code> times.
	 * 
	 * @param src Source image.
	 * @param w Width of image.
	 * @param h Height of image.
	 * @param len Not used.
	 * @param order Number of erosion passes.
	 * @param dest Destination array.
	 */
	private final void erodeIterated(short[] src, int w, int h, int len, int order,
			short[] dest) {
		
		// This follows the same scheme as the byte version, including the rule that the pooled
		// array is exactly src.length long.
		short[] tmp = bufferPool.getShortArray( src.length );
		System.arraycopy(src, 0, tmp, 0, tmp.length);
		
		for (int i = 0; i < order - 1; i++) {
			erodeBlock(tmp, w, h, 1, dest);
			System.arraycopy(dest, 0, tmp, 0, tmp.length);
		}
		erodeBlock(tmp, w, h, 1, dest);
		bufferPool.releaseShortArray( tmp );
		
	}
	
	/**
	 * Single erosion pass over the rows of <code>dat</code>, combining
	 * each row with its neighbours using alternating prefix and suffix
	 * minimum passes.
	 */
	private final void erodeBlock(short[] dat, int m, int n, int W, short[] dest) {
		
		// Initialize constants
		final int length = m * W;
		final int mnW = length - W;
		
		// Initialize temporary structuring code arrays
		short[] clr = new short[ length ];
		short[] ch = new short[ length ];
		short[] cv = new short[ length ];
		short[] av = new short[ length ];
		short[] av1 = new short[ length ];
		short[] chv = new short[ length ];

		System.arraycopy(dat, 0, clr, 0, m);
		suffixMin(clr, mnW, W, ch);
		
		prefixMin(ch, mnW, W, chv);
		
		System.arraycopy(dat, m * W, clr, 0, m * W);
		prefixMin(clr, mnW, W, cv);
		ArrayCompare.elementwiseMinUnsignedShort(chv, 0, cv, 0, dest, 0, m * W);

		int l = 2;
		for (; l < n; l++) {
			System.arraycopy(dat, l * m * W, clr, 0, m * W);
			
			if (MathUtils.moduloPowerOfTwo(l, 2) == 0) {
				suffixMin(clr, mnW, W, av);
				suffixMin(cv, mnW, W, chv);
			}
			else {
				prefixMin(clr, mnW, W, av);
				prefixMin(cv, mnW, W, chv);
			}
			
			// This uses the same selection as the byte version, applied to shorts.
			ArrayCompare.compareShortsPairSelectShorts(ch, "<=", av, ch, av, av1);
			ArrayCompare.elementwiseMinUnsignedShort(chv, 0, av1, 0, dest, (l - 1) * m * W, m * W);
			short[] tmp = ch;
			ch = cv;
			cv = av;
			av = tmp;
		}
		
		// Handle last set of morphological calculations
		if (MathUtils.moduloPowerOfTwo(l, 2) == 0)
			suffixMin(cv, mnW, W, chv);
		else
			prefixMin(cv, mnW, W, chv);
		ArrayCompare.elementwiseMinUnsignedShort(chv, 0, ch, 0, dest, (l - 1) * m*W, m*W);
		
	}
	
	/**
	 * Erodes the source by repeating the unit erosion pass
	 * <code>order</code> times.
	 * 
	 * @param src Source image.
	 * @param w Width of image.
	 * @param h Height of image.
	 * @param len Not used.
	 * @param order Number of erosion passes.
	 * @param dest Destination array.
	 */
	private final void erodeIterated(int[] src, int w, int h, int len, int order,
			int[] dest) {
		
		int[] tmp = bufferPool.getIntArray( src.length );
		System.arraycopy(src, 0, tmp, 0, tmp.length);
		
		for (int i = 0; i < order - 1; i++) {
			erodeBlock(tmp, w, h, 1, dest);
			System.arraycopy(dest, 0, tmp, 0, tmp.length);
		}
		erodeBlock(tmp, w, h, 1, dest);
		bufferPool.releaseIntArray( tmp );
		
	}
	
	/**
	 * Single erosion pass over the rows of <code>dat</code>, combining
	 * each row with its neighbours using alternating prefix and suffix
	 * minimum passes.
	 */
	private final void erodeBlock(int[] dat, int m, int n, int W, int[] dest) {
		
		// Initialize constants
		final int length = m * W;
		final int mnW = length - W;
		
		// Initialize temporary structuring code arrays
		int[] clr = new int[ length ];
		int[] ch = new int[ length ];
		int[] cv = new int[ length ];
		int[] av = new int[ length ];
		int[] av1 = new int[ length ];
		int[] chv = new int[ length ];

		System.arraycopy(dat, 0, clr, 0, m);
		suffixMin(clr, mnW, W, ch);
		
		prefixMin(ch, mnW, W, chv);
		
		System.arraycopy(dat, m * W, clr, 0, m * W);
		prefixMin(clr, mnW, W, cv);
		ArrayCompare.elementwiseMinInt(chv, 0, cv, 0, dest, 0, m * W);

		int l = 2;
		for (; l < n; l++) {
			System.arraycopy(dat, l * m * W, clr, 0, m * W);
			
			if (MathUtils.moduloPowerOfTwo(l, 2) == 0) {
				suffixMin(clr, mnW, W, av);
				suffixMin(cv, mnW, W, chv);
			}
			else {
				prefixMin(clr, mnW, W, av);
				prefixMin(cv, mnW, W, chv);
			}
			
			ArrayCompare.selectIntsByComparison(ch, "<=", av, ch, av, av1);
			ArrayCompare.elementwiseMinInt(chv, 0, av1, 0, dest, (l - 1) * m * W, m * W);
			int[] tmp = ch;
			ch = cv;
			cv = av;
			av = tmp;
		}
		
		// Handle last set of morphological calculations
		if (MathUtils.moduloPowerOfTwo(l, 2) == 0)
			suffixMin(cv, mnW, W, chv);
		else
			prefixMin(cv, mnW, W, chv);
		ArrayCompare.elementwiseMinInt(chv, 0, ch, 0, dest, (l - 1) * m*W, m*W);
		
	}
	
	/**
	 * Erodes the source by repeating the unit erosion pass
	 * <code>order</code> times.
	 * 
	 * @param src Source image.
	 * @param w Width of image.
	 * @param h Height of image.
	 * @param len Not used.
	 * @param order Number of erosion passes.
	 * @param dest Destination array.
	 */
	private final void erodeIterated(float[] src, int w, int h, int len, int order,
			float[] dest) {
		
		float[] tmp = bufferPool.getFloatArray( src.length );
		System.arraycopy(src, 0, tmp, 0, tmp.length);
		
		for (int i = 0; i < order - 1; i++) {
			erodeBlock(tmp, w, h, 1, dest);
			System.arraycopy(dest, 0, tmp, 0, tmp.length);
		}
		erodeBlock(tmp, w, h, 1, dest);
		bufferPool.releaseFloatArray( tmp );
		
	}
	
	/**
	 * Single erosion pass over the rows of <code>dat</code>, combining
	 * each row with its neighbours using alternating prefix and suffix
	 * minimum passes.
	 */
	private final void erodeBlock(float[] dat, int m, int n, int W, float[] dest) {
		
		// Initialize constants
		final int length = m * W;
		final int mnW = length - W;
		
		// Initialize temporary structuring code arrays
		float[] clr = new float[ length ];
		float[] ch = new float[ length ];
		float[] cv = new float[ length ];
		float[] av = new float[ length ];
		float[] av1 = new float[ length ];
		float[] chv = new float[ length ];

		System.arraycopy(dat, 0, clr, 0, m);
		suffixMin(clr, mnW, W, ch);
		
		prefixMin(ch, mnW, W, chv);
		
		System.arraycopy(dat, m * W, clr, 0, m * W);
		prefixMin(clr, mnW, W, cv);
		ArrayCompare.elementwiseMinFloat(chv, 0, cv, 0, dest, 0, m * W);

		int l = 2;
		for (; l < n; l++) {
			System.arraycopy(dat, l * m * W, clr, 0, m * W);
			
			if (MathUtils.moduloPowerOfTwo(l, 2) == 0) {
				suffixMin(clr, mnW, W, av);
				suffixMin(cv, mnW, W, chv);
			}
			else {
				prefixMin(clr, mnW, W, av);
				prefixMin(cv, mnW, W, chv);
			}
			
			ArrayCompare.selectFloatsByComparison(ch, "<=", av, ch, av, av1);
			ArrayCompare.elementwiseMinFloat(chv, 0, av1, 0, dest, (l - 1) * m * W, m * W);
			float[] tmp = ch;
			ch = cv;
			cv = av;
			av = tmp;
		}
		
		// Handle last set of morphological calculations
		if (MathUtils.moduloPowerOfTwo(l, 2) == 0)
			suffixMin(cv, mnW, W, chv);
		else
			prefixMin(cv, mnW, W, chv);
		ArrayCompare.elementwiseMinFloat(chv, 0, ch, 0, dest, (l - 1) * m*W, m*W);
		
	}
	
	/**
	 * Erodes the source by repeating the unit erosion pass
	 * <code>order</code> times.
	 * 
	 * @param src Source image.
	 * @param w Width of image.
	 * @param h Height of image.
	 * @param len Not used.
	 * @param order Number of erosion passes.
	 * @param dest Destination array.
	 */
	private final void erodeIterated(double[] src, int w, int h, int len, int order,
			double[] dest) {
		
		double[] tmp = bufferPool.getDoubleArray( src.length );
		System.arraycopy(src, 0, tmp, 0, tmp.length);
		
		for (int i = 0; i < order - 1; i++) {
			erodeBlock(tmp, w, h, 1, dest);
			System.arraycopy(dest, 0, tmp, 0, tmp.length);
		}
		erodeBlock(tmp, w, h, 1, dest);
		bufferPool.releaseDoubleArray( tmp );
		
	}
	
	/**
	 * Single erosion pass over the rows of <code>dat</code>, combining
	 * each row with its neighbours using alternating prefix and suffix
	 * minimum passes.
	 */
	private final void erodeBlock(double[] dat, int m, int n, int W, double[] dest) {
		
		// Initialize constants
		final int length = m * W;
		final int mnW = length - W;
		
		// Initialize temporary structuring code arrays
		double[] clr = new double[ length ];
		double[] ch = new double[ length ];
		double[] cv = new double[ length ];
		double[] av = new double[ length ];
		double[] av1 = new double[ length ];
		double[] chv = new double[ length ];

		System.arraycopy(dat, 0, clr, 0, m);
		suffixMin(clr, mnW, W, ch);
		
		prefixMin(ch, mnW, W, chv);
		
		System.arraycopy(dat, m * W, clr, 0, m * W);
		prefixMin(clr, mnW, W, cv);
		ArrayCompare.elementwiseMinDouble(chv, 0, cv, 0, dest, 0, m * W);

		int l = 2;
		for (; l < n; l++) {
			System.arraycopy(dat, l * m * W, clr, 0, m * W);
			
			if (MathUtils.moduloPowerOfTwo(l, 2) == 0) {
				suffixMin(clr, mnW, W, av);
				suffixMin(cv, mnW, W, chv);
			}
			else {
				prefixMin(clr, mnW, W, av);
				prefixMin(cv, mnW, W, chv);
			}
			
			ArrayCompare.selectDoublesByComparison(ch, "<=", av, ch, av, av1);
			ArrayCompare.elementwiseMinDouble(chv, 0, av1, 0, dest, (l - 1) * m * W, m * W);
			double[] tmp = ch;
			ch = cv;
			cv = av;
			av = tmp;
		}
		
		// Handle last set of morphological calculations
		if (MathUtils.moduloPowerOfTwo(l, 2) == 0)
			suffixMin(cv, mnW, W, chv);
		else
			prefixMin(cv, mnW, W, chv);
		ArrayCompare.elementwiseMinDouble(chv, 0, ch, 0, dest, (l - 1) * m*W, m*W);
		
	}
	
}
