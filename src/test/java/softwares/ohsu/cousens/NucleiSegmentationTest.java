/*
 * Runs two nuclei segmentation mains end to end and checks the PNGs they write. Each test first
 * writes a 64 x 64 RGB image with two dark discs and a gray mask of those discs into a temporary
 * in/final_mask tree. It then runs a main through exitStatus, whose SecurityManager turns
 * System.exit into a returned status so the test JVM keeps running. The previous manager is put
 * back afterwards. The checks compare the values at the two disc centres with each other and with
 * the midpoint between them, which lies outside both discs.
 */
package softwares.ohsu.cousens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.security.Permission;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the mains of HESegmentation and HematoxylinSegmentation on a generated image and mask with
 * two nuclei. Their System.exit calls are caught and turned into the returned status.
 */
public class NucleiSegmentationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final int SIZE = 64;
	/**
	 * Disc centres as {x, y}, 24 apart on row 32. The midpoint (32, 32) is 12 from each centre,
	 * outside radius 8, so it serves as a background probe.
	 */
	private static final int[][] CENTRES = {{20, 32}, {44, 32}};

	/**
	 * Carries the exit status out of checkExit, whose declared exception is SecurityException.
	 */
	private static final class ExitCalled extends SecurityException {
		final int status;

		ExitCalled(int status) {
			this.status = status;
		}
	}

	/**
	 * Runs a main and returns the status it passed to System.exit, or -1 when it returned.
	 */
	@SuppressWarnings("removal")
	private static int exitStatus(Runnable main) {
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Allowing every other permission keeps the main's file and image access working while
			// this manager is installed.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitCalled(status);
			}
		});
		try {
			main.run();
			// -1 marks a normal return, so the tests that expect 0 need the main to call
			// System.exit(0) itself.
			return -1;
		} catch (ExitCalled e) {
			return e.status;
		} finally {
			// Restoring in finally stops a failing main from leaving the throwing manager in place
			// for later tests.
			System.setSecurityManager(old);
		}
	}

	/**
	 * Writes the RGB image (light background, two dark nuclei of radius 8) and the gray mask of
	 * the nuclei (all 0 when empty), and makes the output folder.
	 */
	private File[] inputs(String image, String mask, boolean empty) throws Exception {
		File in = folder.newFolder("in");
		// The mask is written under in/final_mask, so that subfolder must exist before
		// ImageIO.write below.
		new File(in, "final_mask").mkdir();
		File out = folder.newFolder("out");
		BufferedImage rgb = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_3BYTE_BGR);
		BufferedImage gray = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < SIZE; y++) {
			for (int x = 0; x < SIZE; x++) {
				// d is the distance to the nearer centre, truncated to int; pixels with d < 8 form
				// the discs.
				int d = (int) Math.min(Math.hypot(x - CENTRES[0][0], y - CENTRES[0][1]), Math.hypot(x - CENTRES[1][0], y - CENTRES[1][1]));
				boolean nucleus = d < 8;
				// Nucleus values change with d: {80, 40, 120} at d = 0 and {108, 68, 120} at d =
				// 7, against a background of {230, 220, 235}.
				rgb.getRaster().setPixel(x, y, nucleus ? new int[]{80 + 4 * d, 40 + 4 * d, 120} : new int[]{230, 220, 235});
				// With empty set, the mask is 0 even over the discs; emptyMaskWritesNothing relies
				// on this.
				gray.getRaster().setSample(x, y, 0, nucleus && !empty ? 255 : 0);
			}
		}
		ImageIO.write(rgb, "png", new File(in, image));
		ImageIO.write(gray, "png", new File(in, "final_mask/" + mask));
		return new File[]{in, out};
	}

	private static int[] sample(File file, int band) throws Exception {
		BufferedImage img = ImageIO.read(file);
		// Returns one band in row-major order, so pixel (x, y) sits at y * SIZE + x.
		return img.getRaster().getSamples(0, 0, SIZE, SIZE, band, (int[]) null);
	}

	@Test
	public void heSegmentationLabelsEachNucleus() throws Exception {
		// The image is a.png but its mask is written as final_mask/a_.png.
		File[] io = inputs("a.png", "a_.png", false);
		// The arguments are the input folder, the image name, 5, the output folder and 1; the main
		// must exit with 0.
		assertEquals(0, exitStatus(() -> HESegmentation.main(new String[]{io[0].getPath(), "a.png", "5", io[1].getPath(), "1"})));
		for (String name : new String[]{"Nuclei Cleaned", "Masks", "Edges", "Segmented"}) {
			assertTrue(name, new File(io[1], "a.png - " + name + ".png").isFile());
		}
		// Band 0 of the Masks image is read as labels. Centre (20, 32) is at index 32 * 64 + 20 =
		// 2068.
		int[] labels = sample(new File(io[1], "a.png - Masks.png"), 0);
		int first = labels[CENTRES[0][1] * SIZE + CENTRES[0][0]];
		int second = labels[CENTRES[1][1] * SIZE + CENTRES[1][0]];
		assertNotEquals(0, first);
		assertNotEquals(0, second);
		assertNotEquals(first, second);
		assertEquals(0, labels[32 * SIZE + 32]);
	}

	@Test
	public void hematoxylinSegmentationSeparatesTheNuclei() throws Exception {
		// Here the mask has the same name as the image, s1.png.
		File[] io = inputs("s1.png", "s1.png", false);
		assertEquals(0, exitStatus(() -> HematoxylinSegmentation.main(new String[]{io[0].getPath(), "s1.png", io[1].getPath(), "1"})));
		for (String name : new String[]{"Nuclei Cleaned", "Segmented", "Masks"}) {
			assertTrue(name, new File(io[1], "s1.png - " + name + ".png").isFile());
		}
		// one colour per label, black background
		BufferedImage masks = ImageIO.read(new File(io[1], "s1.png - Masks.png"));
		// Masking with 0xFFFFFF drops alpha, so only the colour is compared.
		int first = masks.getRGB(CENTRES[0][0], CENTRES[0][1]) & 0xFFFFFF;
		int second = masks.getRGB(CENTRES[1][0], CENTRES[1][1]) & 0xFFFFFF;
		assertNotEquals(0, first);
		assertNotEquals(0, second);
		assertNotEquals(first, second);
		assertEquals(0, masks.getRGB(32, 32) & 0xFFFFFF);
	}

	@Test
	public void emptyMaskWritesNothing() throws Exception {
		File[] io = inputs("a.png", "a_.png", true);
		assertEquals(0, exitStatus(() -> HESegmentation.main(new String[]{io[0].getPath(), "a.png", "5", io[1].getPath(), "1"})));
		// Copies the empty mask to final_mask/a.png, the image's own name, before the second main
		// runs on it.
		ImageIO.write(ImageIO.read(new File(io[0], "final_mask/a_.png")), "png", new File(io[0], "final_mask/a.png"));
		assertEquals(0, exitStatus(() -> HematoxylinSegmentation.main(new String[]{io[0].getPath(), "a.png", io[1].getPath(), "1"})));
		// Neither main may leave any file in the output folder.
		assertEquals(0, io[1].list().length);
	}

	@Test
	public void wrongArgumentCountFails() {
		// HESegmentation must report a wrong argument count as exit status 1, while
		// HematoxylinSegmentation must throw with the exact message below.
		assertEquals(1, exitStatus(() -> HESegmentation.main(new String[]{"in", "a.png"})));
		try {
			HematoxylinSegmentation.main(new String[]{"in"});
			// fail throws AssertionError, an Error, so the catch of Exception below does not
			// swallow it.
			fail("no exception");
		} catch (Exception e) {
			assertEquals("Wrong number of arguments.", e.getMessage());
		}
	}
}
