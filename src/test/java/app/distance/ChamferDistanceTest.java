/*
 * Checks ChamferDistance on square byte masks holding a single 0 pixel: each test fills the mask
 * with 255, zeroes its centre, runs computeDistance with a structuring element, then reads the
 * distances as a flat array indexed y * width + x, the same row-major order as the mask's byte
 * buffer.
 */
package app.distance;

import static org.junit.Assert.assertEquals;

import app.morph.StructuringElement;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Arrays;
import org.junit.Test;

public class ChamferDistanceTest {

	/** Distances to the single zero pixel of a 9x9 mask, with the order-2 vector set the segmentation uses. */
	@Test
	public void vectorSetGivesEuclideanDistancesToTheSeed() {
		BufferedImage mask = new BufferedImage(9, 9, BufferedImage.TYPE_BYTE_GRAY);
		byte[] data = ((DataBufferByte) mask.getRaster().getDataBuffer()).getData();
		Arrays.fill(data, (byte) 255);
		// Row 4, column 4 is the centre of the 9 x 9 mask; every expected distance is measured
		// from this pixel.
		data[4 * 9 + 4] = 0;

		ChamferDistance chamfer = new ChamferDistance();
		chamfer.computeDistance(mask, new StructuringElement(new Object[] {2, -15}));
		float[] d = chamfer.getFloatDistances();

		assertEquals(0f, d[4 * 9 + 4], 1e-6);
		assertEquals(1f, d[4 * 9 + 5], 1e-6);
		assertEquals(1f, d[3 * 9 + 4], 1e-6);
		assertEquals(Math.sqrt(2), d[5 * 9 + 3], 1e-5);
		// Row 5, column 6 lies 2 columns and 1 row from the seed, so the expected distance is
		// sqrt(4 + 1).
		assertEquals(Math.sqrt(5), d[5 * 9 + 6], 1e-5);
		assertEquals(4f, d[4 * 9 + 0], 1e-5);
		assertEquals(4 * Math.sqrt(2), d[8 * 9 + 8], 1e-5);
	}

	/** The integer pass with the 3-4 weights: 3 a straight step, 4 a diagonal one. */
	@Test
	public void chamferElementGivesIntegerDistancesToTheSeed() {
		BufferedImage mask = new BufferedImage(5, 5, BufferedImage.TYPE_BYTE_GRAY);
		byte[] data = ((DataBufferByte) mask.getRaster().getDataBuffer()).getData();
		Arrays.fill(data, (byte) 255);
		data[2 * 5 + 2] = 0;

		ChamferDistance chamfer = new ChamferDistance();
		chamfer.computeDistance(mask, new StructuringElement(new Object[] {new int[][] {{1, 0, 3}, {1, 1, 4}}, -14}));
		int[] d = chamfer.getDistances();

		assertEquals(0, d[2 * 5 + 2]);
		assertEquals(3, d[2 * 5 + 1]);
		assertEquals(4, d[1 * 5 + 3]);
		// Row 0, column 3 lies 1 column and 2 rows from the seed at (2, 2): one diagonal step (4)
		// plus one straight step (3) gives 7, while (4, 4) needs two diagonal steps, 8.
		assertEquals(7, d[0 * 5 + 3]);
		assertEquals(8, d[4 * 5 + 4]);
	}
}
