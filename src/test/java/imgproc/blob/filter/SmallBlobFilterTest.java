package imgproc.blob.filter;

import static org.junit.Assert.assertEquals;

import app.labeling.ComponentLabeler;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import org.junit.Test;

public class SmallBlobFilterTest {

	/**
	 * A 10x10 white square on black with a 1-pixel and a 3x3 hole: with a size of 5 the small
	 * hole is filled, the large hole and the outside stay black.
	 */
	@Test
	public void holesUnderTheSizeAreFilled() {
		BufferedImage src = new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster r = src.getRaster();
		for (int y = 1; y <= 10; y++) {
			for (int x = 1; x <= 10; x++) {
				r.setSample(x, y, 0, 255);
			}
		}
		r.setSample(3, 3, 0, 0);
		for (int y = 6; y <= 8; y++) {
			for (int x = 6; x <= 8; x++) {
				r.setSample(x, y, 0, 0);
			}
		}
		BufferedImage dst = new BufferedImage(12, 12, BufferedImage.TYPE_BYTE_GRAY);

		new SmallBlobFilter().removeSmallBlobs(src, new ComponentLabeler(), 5, true, dst);

		for (int y = 0; y < 12; y++) {
			for (int x = 0; x < 12; x++) {
				boolean square = x >= 1 && x <= 10 && y >= 1 && y <= 10;
				boolean bigHole = x >= 6 && x <= 8 && y >= 6 && y <= 8;
				assertEquals(x + "," + y, square && !bigHole ? 255 : 0, dst.getRaster().getSample(x, y, 0));
			}
		}
	}
}
