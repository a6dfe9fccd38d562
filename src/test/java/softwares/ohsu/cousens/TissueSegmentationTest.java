/*
 * Tests TissueSegmentation.segmentDirectory on a folder of generated images. The window's private
 * text fields and algorithm selector are set through reflection. In the first test, caseOne.png is
 * a uniform disc and caseTwo.png is a two-tone disc with a near-gray corner. For each selector
 * index, the test reads ROI, Segmentation and Band back from Segmentation_<mode> and checks that
 * they nest. The segmentation must lie inside the ROI, and the band inside the ROI and within 6
 * pixels of a segmentation edge. A second test expects an Error when only caseTwo.png is present,
 * and each window is disposed in finally.
 */
package softwares.ohsu.cousens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives segmentDirectory of the window (needs a display) on a generated DNA/P16 pair.
 */
public class TissueSegmentationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final int SIZE = 64;

	/**
	 * White background with a tissue disk of radius 20 at the centre and a stained disk of radius
	 * 10 inside it.
	 */
	private static BufferedImage pair(int[] tissue, int[] stain) {
		BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_3BYTE_BGR);
		for (int y = 0; y < SIZE; y++) {
			for (int x = 0; x < SIZE; x++) {
				double d = Math.hypot(x - 32, y - 32);
				// Rings by distance from (32, 32): stain below 10, tissue below 20, white beyond,
				// so the corners of the 64 x 64 image stay white.
				int[] c = d < 10 ? stain : (d < 20 ? tissue : new int[]{255, 255, 255});
				// Colours are given as {c0, c1, c2} and written to the raster in reversed band
				// order.
				img.getRaster().setPixel(x, y, new int[]{c[2], c[1], c[0]});
			}
		}
		return img;
	}

	private static void set(TissueSegmentation window, String field, String text) throws Exception {
		// getDeclaredField sees only fields declared in TissueSegmentation itself, and a renamed
		// field throws NoSuchFieldException; setAccessible allows writing private fields.
		Field f = TissueSegmentation.class.getDeclaredField(field);
		f.setAccessible(true);
		((JTextField) f.get(window)).setText(text);
	}

	private static int[] gray(File file) throws Exception {
		BufferedImage img = ImageIO.read(file);
		return img.getRaster().getSamples(0, 0, SIZE, SIZE, 0, (int[]) null);
	}

	@Test
	public void segmentDirectoryWritesTheMasksOfEveryAlgorithm() throws Exception {
		File dir = folder.newFolder("t");
		// Tissue and stain colours are equal, so this image is one uniform disc of radius 20.
		ImageIO.write(pair(new int[]{110, 40, 60}, new int[]{110, 40, 60}), "png", new File(dir, "caseOne.png"));
		// The P16 image has a near-gray corner whose channels straddle 128: background for its ROI.
		BufferedImage p16 = pair(new int[]{70, 90, 110}, new int[]{20, 40, 110});
		// With x = i % 8 and y = i / 8, the 64 steps fill the 8 x 8 top-left corner.
		for (int i = 0; i < 64; i++) {
			p16.getRaster().setPixel(i % 8, i / 8, new int[]{127, 129, 128});
		}
		ImageIO.write(p16, "png", new File(dir, "caseTwo.png"));

		TissueSegmentation window = new TissueSegmentation();
		try {
			set(window, "roiHoleField", "50");
			set(window, "segmentationHoleField", "50");
			set(window, "roiDeleteField", "10");
			set(window, "segmentationDeleteField", "10");
			set(window, "eraseRadiusField", "1");
			set(window, "valleyWidthField", "1");
			set(window, "invasiveMarginField", "5");
			Field combo = TissueSegmentation.class.getDeclaredField("algorithmSelector");
			combo.setAccessible(true);

			// Names are tied to selector indices 0 to 3 by position and used only to find each
			// output folder, so reordering the selector breaks this mapping.
			String[] modes = {"P16only", "Disk", "First", "SensitiveROI"};
			for (int m = 0; m < modes.length; m++) {
				((JComboBox<?>) combo.get(window)).setSelectedIndex(m);
				window.segmentDirectory(dir.getPath());

				File out = new File(dir, "Segmentation_" + modes[m]);
				int[] roi = gray(new File(out, "ROI.png"));
				int[] seg = gray(new File(out, "Segmentation.png"));
				int[] band = gray(new File(out, "Band.png"));
				// Index of (32, 32), inside the stained disc: it must be in the ROI and outside
				// the band, while pixel 0, a white corner, must be outside the ROI.
				int centre = 32 * SIZE + 32;
				assertEquals(modes[m], 255, roi[centre]);
				assertEquals(modes[m], 0, roi[0]);
				boolean segmented = false;
				int bandPixels = 0;
				for (int i = 0; i < roi.length; i++) {
					assertTrue(modes[m] + " segmentation outside the ROI", seg[i] == 0 || roi[i] != 0);
					segmented |= seg[i] != 0;
					if (band[i] != 0) {
						bandPixels++;
						// the band lies inside the ROI, within the margin of the segmentation edge
						assertTrue(modes[m] + " band outside the ROI", roi[i] != 0);
						// With r = 6, near looks for a pixel of the opposite segmentation state in
						// the 13 x 13 square around the band pixel.
						assertTrue(modes[m] + " band far from the edge", near(seg, i, 6));
					}
				}
				assertTrue(modes[m] + " empty segmentation", segmented);
				assertTrue(modes[m] + " empty band", bandPixels > 0);
				assertEquals(modes[m], 0, band[centre]);
				assertTrue(new File(out, "Segmentation_P16.png").isFile());
				assertTrue(new File(out, "Band_P16.png").isFile());
				// Index 0 must write ROI_P16.png and the other modes ROI_DNA.png.
				assertTrue(new File(out, m == 0 ? "ROI_P16.png" : "ROI_DNA.png").isFile());
			}
		} finally {
			window.dispose();
		}
	}

	/**
	 * Tells whether a pixel with a value other than that of pixel i lies within r of it.
	 */
	private static boolean near(int[] mask, int i, int r) {
		// Scans the square of side 2r + 1 centred on i, clipped to the image; for i at (0, 0) and
		// r = 6, that is x and y from 0 to 6.
		int x = i % SIZE, y = i / SIZE;
		for (int v = Math.max(0, y - r); v <= Math.min(SIZE - 1, y + r); v++) {
			for (int u = Math.max(0, x - r); u <= Math.min(SIZE - 1, x + r); u++) {
				// Compares whether pixels are nonzero rather than their raw values, so any two
				// foreground values count as equal.
				if ((mask[v * SIZE + u] != 0) != (mask[i] != 0)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void missingDnaImageIsAnError() throws Exception {
		File dir = folder.newFolder("p16");
		ImageIO.write(pair(new int[]{70, 90, 110}, new int[]{20, 40, 110}), "png", new File(dir, "caseTwo.png"));
		TissueSegmentation window = new TissueSegmentation();
		try {
			Field combo = TissueSegmentation.class.getDeclaredField("algorithmSelector");
			combo.setAccessible(true);
			((JComboBox<?>) combo.get(window)).setSelectedIndex(1);
			window.segmentDirectory(dir.getPath());
			fail("no error");
		} catch (Error e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("No DNA image found"));
		} finally {
			window.dispose();
		}
	}
}
