/*
 * Tests SlideProcessor on folder trees built in a temporary folder. The first test writes a
 * 20-slice, 30 x 30 picture stack and a mask stack with the same box. It then checks that the
 * output volume is 47 cubed, with the picture value kept inside the box and 0 elsewhere. The
 * second test checks that copyMaskedFiles copies only the listed names into the same relative path
 * and leaves the source in place. Because processSlides logs into the working folder, the names
 * there are recorded when the test instance is built, and dropLog deletes newer log files.
 */
package softwares.ohsu.slide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs processSlides and copyMaskedFiles on generated trees.
 */
public class SlideProcessorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit builds one instance per test method, so this snapshot is taken fresh before each test.
	 */
	private final Set<String> logsBefore = new HashSet<>(Arrays.asList(new File(".").list()));

	/** processSlides writes its log in the working folder; drop the new one. */
	@After
	public void dropLog() {
		for (File f : new File(".").listFiles()) {
			// Only log files missing from the snapshot are deleted; earlier ones stay.
			if (f.getName().startsWith("Log_SlideProcessor_") && !logsBefore.contains(f.getName())) {
				f.delete();
			}
		}
	}

	/** 20 slices of 30 x 30; voxels inside x 5..14, y 8..17, z 3..12 get inside, others outside. */
	private static void stack(File dir, int inside, int outside) throws Exception {
		dir.mkdirs();
		for (int z = 0; z < 20; z++) {
			BufferedImage img = new BufferedImage(30, 30, BufferedImage.TYPE_BYTE_GRAY);
			for (int y = 0; y < 30; y++) {
				for (int x = 0; x < 30; x++) {
					// Half-open ranges make a 10 x 10 x 10 box of 1000 voxels.
					boolean in = 5 <= x && x < 15 && 8 <= y && y < 18 && 3 <= z && z < 13;
					img.getRaster().setSample(x, y, 0, in ? inside : outside);
				}
			}
			// Two-digit names keep the name order equal to the z order.
			ImageIO.write(img, "png", new File(dir, String.format("s_%02d.png", z)));
		}
	}

	@Test
	public void processSlidesCropsToTheMaskBoxAndSavesA47Volume() throws Exception {
		File input = folder.newFolder("in");
		File masks = folder.newFolder("masks");
		File target = new File(folder.getRoot(), "out");
		stack(new File(input, "BC7/BC7_T0V1/picture"), 200, 50);
		// The mask stack marks the same box with 255 on 0.
		stack(new File(masks, "BC7/BC7_T0V1/_chiFXL"), 255, 0);

		new SlideProcessor().processSlides(input.getPath(), masks.getPath(), 43, target.getPath());

		File[] slices = new File(target, "picture/BC7_T0V1/BC7").listFiles();
		assertEquals(47, slices.length);
		// listFiles gives no defined order, so the slices are sorted by name before being indexed
		// by z.
		Arrays.sort(slices);
		assertEquals("Slide_00.png", slices[0].getName());
		// The 10^3 box is centred: 16 voxels of padding to 43, then 2 to 47, so it spans 18..27.
		int box = 0;
		for (int z = 0; z < 47; z++) {
			BufferedImage img = ImageIO.read(slices[z]);
			assertEquals(47, img.getWidth());
			for (int y = 0; y < 47; y++) {
				for (int x = 0; x < 47; x++) {
					int v = img.getRaster().getSample(x, y, 0);
					// The padding is uneven: 18 voxels before the box and 19 after, and 18 + 10 +
					// 19 = 47 on each axis.
					boolean in = 18 <= x && x < 28 && 18 <= y && y < 28 && 18 <= z && z < 28;
					assertEquals(x + "," + y + "," + z, in ? 200 : 0, v);
					box += in ? 1 : 0;
				}
			}
		}
		// Counting the in-box voxels confirms that all 1000 were seen with value 200.
		assertEquals(1000, box);
	}

	@Test
	public void copyMaskedFilesCopiesOnlyTheListedFiles() throws Exception {
		File input = folder.newFolder("training");
		File v1 = new File(input, "KtransFXL/BC2_T0V1");
		v1.mkdirs();
		for (String name : new String[]{"BC2", "BC6", "BC15"}) {
			// Files are named BC2, BC6 and BC15 with no extension; each holds a blank 4 x 4 PNG,
			// used only to compare lengths.
			ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_GRAY), "png", new File(v1, name));
		}
		File target = new File(folder.getRoot(), "testing");

		new SlideProcessor().copyMaskedFiles(input.getPath(), Arrays.asList("BC2", "BC15"), target.getPath());

		File copies = new File(target, "KtransFXL/BC2_T0V1");
		String[] names = copies.list();
		Arrays.sort(names);
		// Names sort as strings, so BC15 comes before BC2.
		assertEquals(Arrays.asList("BC15", "BC2"), Arrays.asList(names));
		assertEquals(new File(v1, "BC2").length(), new File(copies, "BC2").length());
		assertFalse(new File(copies, "BC6").exists());
		// BC6 must still exist in the source, so copying must not move files.
		assertTrue(new File(v1, "BC6").exists());
	}

}
