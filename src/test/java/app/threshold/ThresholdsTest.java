package app.threshold;

import static org.junit.Assert.assertEquals;

import app.intensity.ImageOperator;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import org.junit.Test;

/**
 * Each threshold family on a one-row gray image whose split is known.
 */
public class ThresholdsTest {

	/** Two triangular modes, 21..79 (peak 50) and 151..255 (peak 200), with nothing in between. */
	private static BufferedImage bimodal() {
		int[] counts = new int[256];
		for (int i = 0; i < 256; i++) {
			if (i > 20 && i < 80) {
				counts[i] = 30 - Math.abs(i - 50);
			} else if (i > 150) {
				counts[i] = 60 - Math.abs(i - 200);
			}
		}
		return image(counts);
	}

	/** One pixel row holding counts[v] pixels of value v. */
	private static BufferedImage image(int[] counts) {
		int n = 0;
		for (int c : counts) {
			n += c;
		}
		BufferedImage img = new BufferedImage(n, 1, BufferedImage.TYPE_BYTE_GRAY);
		byte[] data = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
		for (int v = 0, k = 0; v < counts.length; v++) {
			for (int j = 0; j < counts[v]; j++) {
				data[k++] = (byte) v;
			}
		}
		return img;
	}

	/** Checks that the output is 0 exactly for the samples up to lastDark and set for the others. */
	private static void assertSplit(BufferedImage src, BufferedImage dst, int lastDark) {
		for (int x = 0; x < src.getWidth(); x++) {
			int v = src.getRaster().getSample(x, 0, 0);
			assertEquals("sample " + v, v <= lastDark, dst.getRaster().getSample(x, 0, 0) == 0);
		}
	}

	private static void assertSplit(ImageOperator op, BufferedImage src, int lastDark) {
		BufferedImage dst = new BufferedImage(src.getWidth(), 1, BufferedImage.TYPE_BYTE_GRAY);
		op.apply(src, dst, 1);
		assertSplit(src, dst, lastDark);
	}

	@Test
	public void meanSeparatesTheModes() {
		int[] counts = new int[256];
		counts[40] = counts[200] = 10;
		assertSplit(new MeanThreshold(), image(counts), 40);
	}

	@Test
	public void minimumCutsAtTheValleyBetweenThePeaks() {
		// Two triangular modes, 21..79 and 151..229, with an empty tail above the upper one.
		int[] counts = new int[256];
		for (int i = 0; i < 256; i++) {
			if (i > 20 && i < 80) {
				counts[i] = 30 - Math.abs(i - 50);
			} else if (i > 150 && i < 230) {
				counts[i] = 40 - Math.abs(i - 190);
			}
		}
		assertSplit(new MinimumThreshold(), image(counts), 80);
	}

	@Test
	public void colourThresholdsFollowTheBandOrderOfBgrImages() {
		// Dark pixels R=20, G=20, B=150 and light ones R=200, G=200, B=250: the mean levels are
		// 110 for red and green and 200 for blue, so only the light pixels pass.
		BufferedImage src = new BufferedImage(8, 1, BufferedImage.TYPE_3BYTE_BGR);
		for (int x = 0; x < 8; x++) {
			src.getRaster().setPixel(x, 0, x < 4 ? new int[]{20, 20, 150} : new int[]{200, 200, 250});
		}
		BufferedImage dst = new BufferedImage(8, 1, BufferedImage.TYPE_BYTE_GRAY);
		new MeanThreshold().apply(src, dst, 1);
		for (int x = 0; x < 8; x++) {
			assertEquals("pixel " + x, x < 4 ? 0 : 255, dst.getRaster().getSample(x, 0, 0));
		}
	}

	@Test
	public void entropySeparatesTheModes() {
		BufferedImage src = bimodal();
		BufferedImage dst = new BufferedImage(src.getWidth(), 1, BufferedImage.TYPE_BYTE_GRAY);
		new EntropyThreshold().thresholdWithChannel(src, dst, 0, 1);
		assertSplit(src, dst, 79);
	}

	@Test
	public void entropyKeepsTheBackgroundOfAOneLevelImage() {
		// Background 0 is not counted, so the histogram holds the single level 100.
		int[] counts = new int[256];
		counts[0] = counts[100] = 5;
		BufferedImage src = image(counts);
		BufferedImage dst = new BufferedImage(src.getWidth(), 1, BufferedImage.TYPE_BYTE_GRAY);
		new EntropyThreshold().thresholdWithChannel(src, dst, 0, 1);
		assertSplit(src, dst, 0);
	}

	@Test
	public void triangleCutsAtTheFootOfTheMainPeak() {
		// A large background peak at 30 and a flat tail 100..140 on its right.
		int[] counts = new int[256];
		counts[30] = 150;
		for (int v = 100; v <= 140; v += 10) {
			counts[v] = 10;
		}
		assertSplit(new TriangleThreshold(), image(counts), 30);
	}

	@Test
	public void percentileKeepsTheUpperHalf() {
		int[] counts = new int[256];
		counts[10] = counts[20] = counts[30] = counts[40] = 5;
		assertSplit(new PercentileThreshold(50), image(counts), 20);
	}

	@Test
	public void percentileRangeKeepsTheMiddleValues() {
		int[] counts = new int[256];
		counts[10] = counts[20] = counts[30] = counts[40] = 5;
		BufferedImage src = image(counts);
		BufferedImage dst = new BufferedImage(src.getWidth(), 1, BufferedImage.TYPE_BYTE_BINARY);
		new PercentileRangeThreshold(25, 75).apply(src, dst, 1);
		for (int x = 0; x < src.getWidth(); x++) {
			int v = src.getRaster().getSample(x, 0, 0);
			assertEquals("sample " + v, v >= 10 && v <= 30 ? 1 : 0, dst.getRaster().getSample(x, 0, 0));
		}
	}
}
