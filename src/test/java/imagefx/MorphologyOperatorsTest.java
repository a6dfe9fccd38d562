package imagefx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import org.junit.Test;

import app.math.shape.NeighborOffset;
import app.morph.StructuringElement;

/**
 * Opening and closing through the 2D operators, as the segmentation programs call them,
 * compared with a plain min/max over the element's cells.
 */
public class MorphologyOperatorsTest {

	private static final int SIZE = 24, THREADS = 2;

	/** A 10 x 10 block of 255 at (7..16, 7..16), optionally with a hole at its center, plus a speck at (3, 3). */
	private static BufferedImage blockWithSpeck(boolean hole) {
		BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_BYTE_GRAY);
		byte[] d = pixels(img);
		for (int y = 7; y < 17; y++)
			for (int x = 7; x < 17; x++)
				d[y * SIZE + x] = (byte) 255;
		if (hole)
			d[11 * SIZE + 11] = 0;
		d[3 * SIZE + 3] = (byte) 255;
		return img;
	}

	private static byte[] pixels(BufferedImage img) {
		return ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
	}

	/** Max (dilate) or min (erode) over the element's cells that lie inside the image. */
	private static byte[] reference(byte[] in, StructuringElement se, boolean dilate) {
		byte[] out = new byte[in.length];
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++) {
				int v = dilate ? 0 : 255;
				for (NeighborOffset n : se.getElements()) {
					int u = x + n.x, w = y + n.y;
					if (u < 0 || w < 0 || u >= SIZE || w >= SIZE)
						continue;
					int p = in[w * SIZE + u] & 0xff;
					v = dilate ? Math.max(v, p) : Math.min(v, p);
				}
				out[y * SIZE + x] = (byte) v;
			}
		return out;
	}

	@Test
	public void openingWithDiskRemovesSpeck() {
		StructuringElement disk = new StructuringElement(2, -2);
		BufferedImage src = blockWithSpeck(false);
		BufferedImage dst = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_BYTE_GRAY);
		new ChainedMorphology().apply(src, disk, dst, THREADS);

		assertEquals(0, pixels(dst)[3 * SIZE + 3]);
		assertEquals((byte) 255, pixels(dst)[11 * SIZE + 11]);
		assertArrayEquals(reference(reference(pixels(src), disk, false), disk, true), pixels(dst));
	}

	@Test
	public void closingWithDiskFillsHole() {
		StructuringElement disk = new StructuringElement(2, -2);
		BufferedImage src = blockWithSpeck(true);
		BufferedImage dst = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_BYTE_GRAY);
		new ReverseChainedMorphology().apply(src, disk, dst, THREADS);

		assertEquals((byte) 255, pixels(dst)[11 * SIZE + 11]);
		assertArrayEquals(reference(reference(pixels(src), disk, true), disk, false), pixels(dst));
	}

	@Test
	public void ridgeDetectorComparesTheLastColumnAndTheLastRow() {
		// Each marked pixel has a brighter neighbour below it or to its right, in the last column or row.
		BufferedImage b = new BufferedImage(3, 3, BufferedImage.TYPE_BYTE_GRAY);
		b.getRaster().setSample(2, 0, 0, 5);
		b.getRaster().setSample(2, 1, 0, 9);
		b.getRaster().setSample(0, 2, 0, 3);
		b.getRaster().setSample(1, 2, 0, 7);
		imagefx.ridge.RidgeDetector r = new imagefx.ridge.RidgeDetector();
		r.detect(b, -1, true);
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 1, 0, 0, 0 }, r.getResult());
	}

	/** An element shifted for a gray image is shifted again for a colour image of the same width. */
	@Test
	public void dilationOfAColourImageAfterAGrayOneOfTheSameWidth() {
		StructuringElement disk = new StructuringElement(2, -2);
		BufferedImage gray = blockWithSpeck(false);
		DilationOperator dilation = new DilationOperator();
		dilation.apply(gray, disk, THREADS);
		BufferedImage colour = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_3BYTE_BGR);
		colour.createGraphics().drawImage(gray, 0, 0, null);

		byte[] out = pixels(dilation.apply(colour, disk, THREADS));

		byte[] expected = reference(pixels(gray), disk, true);
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], out[3 * i + 1]);
	}
}
