package app.filter2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import imaging.ArrayCompare;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.List;
import dv.DataVolume;
import dv.VolumeStats;
import math.membership.BellMembership;
import math.membership.ComplementMembership;
import math.membership.LinearMembership;
import org.junit.Test;

public class QuantizersTest {

	@Test
	public void levelFilterCodesFourLevelsAndTheBackground() {
		BufferedImage src = new BufferedImage(6, 1, BufferedImage.TYPE_BYTE_GRAY);
		src.getRaster().setPixels(0, 0, 6, 1, new int[] {0, 10, 100, 130, 200, 255});

		BufferedImage out = new LevelFilter().filterImage(src, 4, 0);

		assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 4}, ((DataBufferByte) out.getRaster().getDataBuffer()).getData());
	}

	/** At 256 levels the top sample keeps the top code instead of wrapping to the background's 0. */
	@Test
	public void levelFilterKeepsTheTopSampleOffTheBackgroundCode() {
		BufferedImage src = new BufferedImage(3, 1, BufferedImage.TYPE_BYTE_GRAY);
		src.getRaster().setPixels(0, 0, 3, 1, new int[] {0, 200, 255});

		BufferedImage out = new LevelFilter().filterImage(src, 256, 0);

		assertArrayEquals(new int[] {0, 201, 255}, out.getRaster().getPixels(0, 0, 3, 1, (int[]) null));
	}

	/** 16-bit samples: four equally frequent values in two levels, 0 kept as background. */
	@Test
	public void histogramQuantizerSplitsSixteenBitSamplesByPopulation() {
		BufferedImage src = new BufferedImage(10, 1, BufferedImage.TYPE_USHORT_GRAY);
		src.getRaster().setPixels(0, 0, 10, 1, new int[] {0, 0, 1000, 1000, 2000, 2000, 3000, 3000, 40000, 40000});

		BufferedImage out = new HistogramQuantizer().filterImage(src, 2, 0);

		assertArrayEquals(new short[] {0, 0, 1, 1, 1, 1, 2, 2, 2, 2}, ((DataBufferUShort) out.getRaster().getDataBuffer()).getData());
	}

	/**
	 * The fuzzy reducer: a background column, a flat 50 region and a 150 region with three 152
	 * pixels. Regions keep their seed value; the 150 region has energy (21 + 3 * 0.6) / 24.
	 */
	@Test
	public void parallelQuantizerGrowsOneRegionPerGrayZone() {
		BufferedImage src = new BufferedImage(8, 6, BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster r = src.getRaster();
		for (int y = 0; y < 6; y++) {
			for (int x = 1; x < 8; x++) {
				r.setSample(x, y, 0, x < 4 ? 50 : (x == 7 && y > 2 ? 152 : 150));
			}
		}
		ParallelQuantizer quantizer = new ParallelQuantizer(4, 8, new LinearMembership(new double[] {-1.0 / 5, 1.0}));

		BufferedImage out = quantizer.filterImage(src, 0, 2);

		for (int y = 0; y < 6; y++) {
			for (int x = 1; x < 8; x++) {
				assertEquals(x < 4 ? 50 : 150, out.getRaster().getSample(x, y, 0));
			}
		}
		List regions = quantizer.getRegions();
		assertEquals(2, regions.size());
		ArrayCompare second = (ArrayCompare) regions.get(1);
		assertEquals(150, second.angle);
		assertEquals(24, second.offset);
		assertEquals(0.95, second.energy, 1e-9);
	}

	/** The absolute-value functions ParallelQuantizer samples take their width, center and divisor. */
	@Test
	public void powerMembershipsUseTheirParameters() {
		assertEquals(0.5, new ComplementMembership(2, 8.0).evaluate(2), 1e-9);
		assertEquals(1.0, new BellMembership(2, 3, 4.0).evaluate(1), 1e-9);
	}

	/** The non-background count HistogramQuantizer sizes its levels with is taken on the frame asked for. */
	@Test
	public void countValueCountsTheGivenFrame() {
		DataVolume dv = new DataVolume(2, 2, 1, 2, 8);
		dv.getBytes(1)[3] = 5;
		assertEquals(0, VolumeStats.countValue(dv, 0, 0));
		assertEquals(1, VolumeStats.countValue(dv, 1, 0));
	}
}
