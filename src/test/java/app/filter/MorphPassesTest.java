/*
 * Drives each 2D dilation, erosion and weighted-sum pass directly and compares its output with the
 * expected footprint or value. A single bright point dilated on a dark field, or a single dark
 * point eroded on a bright field, spreads over the structuring element's cells, so the result
 * drawn as text must equal the element drawn around the same centre. The helpers build 15 x 15
 * gray images and turn both images and elements into strings of 'X' and '.', so a failing
 * assertion shows the two shapes side by side. Other tests cover wide images, saturation, a
 * non-square vertical erosion and the reuse of worker threads.
 */
package app.filter;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import org.junit.Test;

import app.math.shape.NeighborOffset;
import app.morph.StructuringElement;

/**
 * Dilation of a bright point and erosion of a dark point, through the passes the 2D dilation and
 * erosion operators run for each shape, give the structuring element's shape.
 */
public class MorphPassesTest {

	/**
	 * C is the centre of the SIZE x SIZE test images, so element offsets up to 7 in each direction
	 * stay inside the drawing.
	 */
	private static final int SIZE = 15, C = 7, THREADS = 2;

	private static BufferedImage point(int background, int value) {
		BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_BYTE_GRAY);
		byte[] data = pixels(img);
		java.util.Arrays.fill(data, (byte) background);
		// The byte buffer of a TYPE_BYTE_GRAY image is row-major with a stride equal to the width,
		// so C * SIZE + C is pixel (C, C).
		data[C * SIZE + C] = (byte) value;
		return img;
	}

	private static byte[] pixels(BufferedImage img) {
		return ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
	}

	/** The element's cells drawn around the center, as 'X' on '.', one row a line. */
	private static String shape(StructuringElement se) {
		char[] c = new char[SIZE * SIZE];
		java.util.Arrays.fill(c, '.');
		for (NeighborOffset n : se.getElements())
			c[(C + n.y) * SIZE + C + n.x] = 'X';
		return draw(c);
	}

	/** Pixels equal to value drawn as 'X'. */
	private static String shape(BufferedImage img, int value) {
		byte[] data = pixels(img);
		char[] c = new char[SIZE * SIZE];
		for (int i = 0; i < c.length; i++)
			c[i] = (data[i] & 0xff) == value ? 'X' : '.';
		return draw(c);
	}

	private static String draw(char[] c) {
		StringBuilder s = new StringBuilder();
		for (int y = 0; y < SIZE; y++)
			s.append(c, y * SIZE, SIZE).append('\n');
		return s.toString();
	}

	/**
	 * Wraps the image's byte array as the single plane the array-based passes read and write, so
	 * their results land directly in the image.
	 */
	private static Object[] planes(BufferedImage img) {
		return new Object[] { pixels(img) };
	}

	@Test
	public void squareDilationAndErosion() {
		StructuringElement se = new StructuringElement(2, -1);
		BufferedImage src = point(0, 200), dst = point(0, 0);
		new SlidingMaxFilter().filterWithWidth(src, se.getOrder(), dst, THREADS);
		// Dilating one 200 pixel on a 0 field must give 200 exactly on the element's cells.
		assertEquals(shape(se), shape(dst, 200));

		src = point(200, 0);
		dst = point(0, 0);
		new GrayMorphFilter().apply(src, se.getOrder(), dst, THREADS);
		// Eroding one 0 pixel on a 200 field must give 0 exactly on the element's cells.
		assertEquals(shape(se), shape(dst, 0));
	}

	@Test
	public void horizontalLineDilationAndErosion() {
		StructuringElement se = new StructuringElement(2, -5);
		BufferedImage src = point(0, 200), dst = point(0, 0);
		new ParallelMorphFilter().process(planes(src), SIZE, SIZE, 1, -2, se.getOrder(), planes(dst), THREADS);
		assertEquals(shape(se), shape(dst, 200));

		src = point(200, 0);
		dst = point(0, 0);
		new MorphologyFilter().process(planes(src), SIZE, SIZE, 1, -2, se.getOrder(), planes(dst), THREADS);
		assertEquals(shape(se), shape(dst, 0));
	}

	@Test
	public void diskDilationAndErosion() {
		StructuringElement se = new StructuringElement(3, -2);
		se.shiftScaled(SIZE, 1);
		BufferedImage src = point(0, 200), dst = point(0, 0);
		new MorphWorkerPool().process(planes(src), SIZE, SIZE, 1, -2, se.getBackward(), se.getElements(),
				se.getForward(), (se.getWidth() >> 1) + 1, se.getHeight() >> 1, 0, planes(dst), THREADS);
		assertEquals(shape(se), shape(dst, 200));

		src = point(200, 0);
		dst = point(0, 0);
		new ParallelRankFilter().filterArrays(planes(src), SIZE, SIZE, 1, -2, se.getBackward(), se.getElements(),
				se.getForward(), (se.getWidth() >> 1) + 1, se.getHeight() >> 1, 0, planes(dst), THREADS);
		assertEquals(shape(se), shape(dst, 0));
	}

	@Test
	public void hexagonErosionOfASingleArrayGivesTheHexagon() {
		// Float, double and int images reach ErosionOp through its single-array overload.
		StructuringElement se = new StructuringElement(3, -9);
		float[] src = new float[SIZE * SIZE], dst = new float[SIZE * SIZE];
		java.util.Arrays.fill(src, 200f);
		src[C * SIZE + C] = 0f;
		new ErosionOp().process(src, SIZE, SIZE, 1, 1, -4, se.getOrder(), dst, THREADS);
		BufferedImage result = point(0, 0);
		// The float result is copied into a byte image so the shared drawing helper can mark the
		// pixels eroded to 0.
		for (int i = 0; i < dst.length; i++)
			pixels(result)[i] = (byte) dst[i];
		assertEquals(shape(se), shape(result, 0));
	}

	@Test
	public void squareDilationOfAWideImageReachesItsLastColumns() {
		BufferedImage src = new BufferedImage(20, 10, BufferedImage.TYPE_3BYTE_BGR);
		BufferedImage dst = new BufferedImage(20, 10, BufferedImage.TYPE_3BYTE_BGR);
		src.getRaster().setPixel(15, 5, new int[] { 200, 200, 200 });
		new SlidingMaxFilter().filterWithWidth(src, 4, dst, THREADS);
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 20; x++)
				assertEquals(x + "," + y, Math.abs(x - 15) <= 4 && Math.abs(y - 5) <= 4 ? 200 : 0, dst.getRaster().getSample(x, y, 0));
	}

	@Test
	public void gradientMagnitudeOfAStrongEdgeSaturates() {
		// 0 above the anti-diagonal and 255 below it: the magnitude on the edge exceeds 255.
		BufferedImage src = new BufferedImage(9, 9, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 9; y++)
			for (int x = 0; x < 9; x++)
				src.getRaster().setSample(x, y, 0, x + y >= 9 ? 255 : 0);
		// Pixel (7, 1) has x + y = 8 and is 0, while its neighbours (8, 1) and (7, 2) have x + y =
		// 9 and are 255, so it sits on the edge and its magnitude must be held at 255.
		assertEquals(255, new app.filter.gradient.GradientMagnitude().filter(src, 1).getRaster().getSample(7, 1, 0));
	}

	@Test(timeout = 10000)
	public void verticalErosionOfANonSquareImage() {
		int w = 20, h = 12, r = 4;
		byte[] src = new byte[w * h], dst = new byte[w * h];
		// A fixed seed makes the random image the same on every run, so a failing pixel can be
		// reproduced.
		new java.util.Random(7).nextBytes(src);
		new MorphEngine().process(src, w, h, 1, 1, -2, r, dst, THREADS);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				// Expected value: the minimum over the column window y - r to y + r, clipped to
				// the image rows, so rows near the top and bottom use a shorter window.
				int m = 255;
				for (int d = -r; d <= r; d++)
					if (y + d >= 0 && y + d < h)
						m = Math.min(m, src[(y + d) * w + x] & 0xff);
				assertEquals(x + "," + y, m, dst[y * w + x] & 0xff);
			}
	}

	/** A call with more threads grows the worker pool; calls with other counts leave no threads behind. */
	@Test
	public void changingTheThreadCountKeepsTheWorkers() {
		long before = threadsNamed("MorphWorker");
		app.imaging.MorphFilter filter = new app.imaging.MorphFilter();
		BufferedImage src = point(0, 200), dst = point(0, 0);
		// The largest count in the sequence is 3, so exactly three more worker threads are
		// expected afterwards, whatever order the counts come in.
		for (int threads : new int[] { 1, 3, 2, 3 })
			filter.applyWithWidth(src, 3, dst, threads);
		assertEquals(before + 3, threadsNamed("MorphWorker"));
	}

	private static long threadsNamed(String simpleName) {
		// Counts the live threads whose runtime class has the given simple name, so only workers
		// that are Thread subclasses of that name are counted.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getSimpleName().equals(simpleName)).count();
	}

	/** A weighted sum of a gray image into an int image keeps its signed values instead of refusing the image. */
	@Test
	public void weightedSumIntoAnIntImage() {
		BufferedImage src = new BufferedImage(5, 5, BufferedImage.TYPE_BYTE_GRAY);
		BufferedImage dst = imaging.ArrayCompare.createFilledImage(5, 5, 1, true);
		src.getRaster().setSample(2, 2, 0, 10);
		app.imagefilter.MorphologyFilter sum = new app.imagefilter.MorphologyFilter();
		sum.setParameters(new StructuringElement(new int[][] { { -1, 0, 1 }, { -2, 0, 2 }, { -1, 0, 1 } }), 0);

		sum.apply(src, dst, THREADS);

		// The centre's neighbours are all 0, so its sum is 0; the left and right neighbours see
		// the 10 through the weight of magnitude 2, giving 20 with opposite signs.
		assertEquals(0, dst.getRaster().getSample(2, 2, 0));
		assertEquals(20, Math.abs(dst.getRaster().getSample(1, 2, 0)));
		assertEquals(-dst.getRaster().getSample(1, 2, 0), dst.getRaster().getSample(3, 2, 0));
	}
}
