/*
 * Runs a 3 x 3 median over a flat 100 image sprinkled with twelve 255 pixels and expects the flat
 * image back.
 */
package app.filter;

import static org.junit.Assert.assertArrayEquals;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import org.junit.Test;

import app.morph.StructuringElement;

/**
 * The median smoothing of the nuclei program: a 3 x 3 median through RankMorphologyFilter
 * (RankFilter, rank 50).
 */
public class RankMorphologyFilterTest {

	@Test
	public void medianRemovesSaltNoise() {
		final int size = 20;
		BufferedImage src = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_GRAY);
		byte[] d = ((DataBufferByte) src.getRaster().getDataBuffer()).getData();
		java.util.Arrays.fill(d, (byte) 100);
		byte[] flat = d.clone();
		// The salt pixels fall on rows 3 and 10 only, at columns 2, 4, 6, 10, 12, 16 and 5, 7, 9,
		// 11, 15, 17, so no 3 x 3 window holds more than two of them and its median of nine stays
		// 100.
		for (int i = 0; i < 12; i++)
			d[(3 + (i * 7) % 14) * size + 2 + (i * 5) % 16] = (byte) 255;

		BufferedImage dst = new RankMorphologyFilter().filter(src, new StructuringElement(1, -1), 2);

		assertArrayEquals(flat, ((DataBufferByte) dst.getRaster().getDataBuffer()).getData());
	}
}
