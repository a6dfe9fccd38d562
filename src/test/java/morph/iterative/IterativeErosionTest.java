package morph.iterative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import org.junit.Test;

import app.morph.StructuringElement;

/**
 * The ROI hole filler of the tissue program: filterInPlace with a disk of order 3 runs opening and
 * closing with disks of order 1, 2 and 3 into the second image.
 */
public class IterativeErosionTest {

	private static final int SIZE = 40;

	private static byte[] pixels(BufferedImage img) {
		return ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
	}

	@Test
	public void removesSpeckAndFillsHole() {
		BufferedImage src = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_BYTE_GRAY);
		byte[] d = pixels(src);
		for (int y = 10; y < 30; y++)
			for (int x = 10; x < 30; x++)
				d[y * SIZE + x] = (byte) 200;
		d[20 * SIZE + 20] = 0;
		d[3 * SIZE + 3] = (byte) 200;
		byte[] before = d.clone();
		BufferedImage roi = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_BYTE_GRAY);

		new IterativeErosion().filterInPlace(src, new StructuringElement(3, -2), roi, 2);

		assertArrayEquals(before, d);
		assertEquals(0, pixels(roi)[3 * SIZE + 3]);
		assertEquals((byte) 200, pixels(roi)[20 * SIZE + 20]);
		assertEquals((byte) 200, pixels(roi)[15 * SIZE + 25]);
		assertEquals(0, pixels(roi)[10 * SIZE + 10]);
	}
}
