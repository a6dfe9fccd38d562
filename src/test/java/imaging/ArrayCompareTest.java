/*
 * Checks ArrayCompare's image helpers on small generated images. PNG and TIFF round trips are
 * compared pixel by pixel through getRGB. applyOperation is checked for which pixels take the then
 * image and which take the constant, and copyImage for a separate label image.
 */
package imaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArrayCompareTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Red, green and blue grow with x, y and x + y. At the sizes used, each band stays at or below
	 * 210, so no value spills into the next band. Gray images keep the converted gray of that
	 * colour.
	 */
	private static BufferedImage image(int type, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, type);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, (x * 40) << 16 | (y * 60) << 8 | (x + y) * 30);
		return img;
	}

	private static int[] pixels(BufferedImage img) {
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	@Test
	public void pngWrittenIsReadBackUnchanged() throws Exception {
		BufferedImage img = image(BufferedImage.TYPE_3BYTE_BGR, 5, 4);
		File f = new File(folder.getRoot(), "a.png");
		ArrayCompare.writeImage(img, f.getPath(), ArrayCompare.formatCode("png"));
		// The File reader and the path-name reader must both give the source's pixels.
		assertArrayEquals(pixels(img), pixels(ArrayCompare.readImageFile(f)));
		assertArrayEquals(pixels(img), pixels(ArrayCompare.readImageByName(f.getPath())));
	}

	@Test
	public void tiffWrittenIsReadBackUnchanged() throws Exception {
		BufferedImage img = image(BufferedImage.TYPE_BYTE_GRAY, 6, 3);
		String path = new File(folder.getRoot(), "b.tif").getPath();
		ArrayCompare.writeImage(img, path, ArrayCompare.formatCode("tif"));
		BufferedImage back = ArrayCompare.readImage(path);
		// The TIFF round trip must also keep the single 8-bit gray band.
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, back.getType());
		assertArrayEquals(pixels(img), pixels(back));
	}

	@Test
	public void applyOperationKeepsThenValuesWhereTheUnsignedComparisonHolds() {
		BufferedImage source = new BufferedImage(6, 1, BufferedImage.TYPE_BYTE_GRAY);
		source.getRaster().setPixels(0, 0, 6, 1, new int[] { 0, 50, 100, 150, 200, 250 });
		BufferedImage then = new BufferedImage(6, 1, BufferedImage.TYPE_BYTE_GRAY);
		then.getRaster().setPixels(0, 0, 6, 1, new int[] { 7, 7, 7, 7, 7, 7 });
		BufferedImage result = new BufferedImage(6, 1, BufferedImage.TYPE_BYTE_GRAY);
		// Where the comparison holds, the result takes the then pixel (7); elsewhere it takes the
		// constant 9. The samples 150, 200 and 250 are negative as signed bytes and would fail >=
		// 100, so the last three 7s show the comparison is unsigned.
		ArrayCompare.applyOperation(source, ">=", 100, then, 9, result);
		assertArrayEquals(new int[] { 9, 9, 7, 7, 7, 7 }, result.getRaster().getPixels(0, 0, 6, 1, (int[]) null));
	}

	@Test
	public void applyOperationOnGrayMaskCopiesWholeColourPixels() {
		BufferedImage mask = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_GRAY);
		mask.getRaster().setPixels(0, 0, 2, 1, new int[] { 10, 200 });
		BufferedImage colour = image(BufferedImage.TYPE_3BYTE_BGR, 2, 1);
		colour.setRGB(0, 0, 0x123456);
		colour.setRGB(1, 0, 0xABCDEF);
		BufferedImage result = new BufferedImage(2, 1, BufferedImage.TYPE_3BYTE_BGR);
		// Pixel 0 (10) fails > 100 and becomes the constant 0, black. Pixel 1 (200) passes and
		// takes all three bands of the colour pixel.
		ArrayCompare.applyOperation(mask, ">", 100, colour, 0, result);
		assertEquals(0x000000, result.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0xABCDEF, result.getRGB(1, 0) & 0xFFFFFF);
	}

	@Test
	public void copyImageGivesAnIndependentImageOfTheSameKind() {
		BufferedImage labels = ArrayCompare.createFilledImage(3, 2, 1, false);
		// 70000 does not fit in 16 bits, so the copy must keep a data type wide enough for it.
		labels.getRaster().setPixels(0, 0, 3, 2, new int[] { 1, 2, 3, 70000, 0, 5 });
		BufferedImage copy = ArrayCompare.copyImage(labels);
		assertNotSame(labels.getRaster().getDataBuffer(), copy.getRaster().getDataBuffer());
		assertEquals(labels.getType(), copy.getType());
		assertEquals(labels.getRaster().getDataBuffer().getDataType(), copy.getRaster().getDataBuffer().getDataType());
		assertArrayEquals(new int[] { 1, 2, 3, 70000, 0, 5 }, copy.getRaster().getPixels(0, 0, 3, 2, (int[]) null));
		// Writing into the copy must leave the source label at 1.
		copy.getRaster().setSample(0, 0, 0, 42);
		assertEquals(1, labels.getRaster().getSample(0, 0, 0));
	}
}
