/*
 * Runs the quantifier window end to end for three thresholding methods. process writes two
 * identical 64 x 64 gray images and builds the window on the event thread. It fills the first two
 * text fields and the combo box, then clicks Process. It then polls for dialogs, recording and
 * closing each, until one titled "Processing over" shows up or 60 seconds pass. After that it
 * checks the Results folder for three images per input and two tables, each with a header and one
 * row per image.
 */
package softwares.ohsu.summer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the quantifier window (needs a display) on a generated folder of two gray images: a
 * background of 20 with a 24 x 24 object, 160 on its left half and 240 on its right half.
 */
public class Image_QuantifierTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Depth-first walk that adds every descendant, containers included, in component order.
	 */
	private static void collect(Container c, List<Component> out) {
		for (Component child : c.getComponents()) {
			out.add(child);
			if (child instanceof Container) {
				collect((Container) child, out);
			}
		}
	}

	/** Runs Process with the method and parameter; returns the rows of Measures and Measures_Cleaned. */
	private List<List<String>> process(String method, String parameter) throws Exception {
		File dir = folder.newFolder();
		for (int k = 0; k < 2; k++) {
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_GRAY);
			for (int y = 0; y < 64; y++) {
				for (int x = 0; x < 64; x++) {
					img.getRaster().setSample(x, y, 0, (20 <= x && x < 44 && 20 <= y && y < 44) ? (x < 32 ? 160 : 240) : 20);
				}
			}
			ImageIO.write(img, "png", new File(dir, "cell" + k + ".png"));
		}

		// A one-element array lets the lambda run on the event thread hand the window back.
		Image_Quantifier[] window = new Image_Quantifier[1];
		List<Component> parts = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			window[0] = new Image_Quantifier();
			collect(window[0].getContentPane(), parts);
			List<JTextField> fields = new ArrayList<>();
			for (Component c : parts) {
				// Every combo box gets the method; on a non-editable combo, a name that is not
				// among its items leaves the selection unchanged.
				if (c instanceof JTextField) fields.add((JTextField) c);
				if (c instanceof JComboBox) ((JComboBox<?>) c).setSelectedItem(method);
			}
			// Field order follows collect's traversal: the first text field takes the folder path
			// and the second the parameter.
			fields.get(0).setText(dir.getAbsolutePath());
			fields.get(1).setText(parameter);
		});
		AbstractButton processButton = null;
		// parts was filled inside invokeAndWait, which has already returned, so it is complete
		// here.
		for (Component c : parts) {
			if (c instanceof AbstractButton && "Process".equals(((AbstractButton) c).getText())) processButton = (AbstractButton) c;
		}
		// invokeLater rather than invokeAndWait, because the click may open modal dialogs that
		// would block this thread before it could close them.
		SwingUtilities.invokeLater(processButton::doClick);

		// Close the message boxes as they open; the run ends with "Processing over".
		List<String> titles = new ArrayList<>();
		long end = System.currentTimeMillis() + 60000;
		while (!titles.contains("Processing over") && System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing()) {
					titles.add(((Dialog) w).getTitle());
					w.dispose();
				}
			}
			Thread.sleep(50);
		}
		SwingUtilities.invokeAndWait(window[0]::dispose);
		// The list of titles is the failure message, showing which boxes appeared.
		assertTrue(titles.toString(), titles.contains("Processing over"));

		File results = new File(dir, "Results");
		for (int k = 0; k < 2; k++) {
			for (String suffix : new String[]{"_Bin.png", "_Seg.png", "_SegMed.png"}) {
				assertTrue(suffix, new File(results, "cell" + k + ".png" + suffix).isFile());
			}
		}
		List<List<String>> tables = new ArrayList<>();
		for (String name : new String[]{"Measures.txt", "Measures_Cleaned.txt"}) {
			List<String> lines = Files.readAllLines(new File(results, name).toPath());
			// Three lines each: the header plus one row per image.
			assertEquals(name, 3, lines.size());
			assertTrue(lines.get(0).startsWith("\"Count\""));
			tables.add(lines);
		}
		return tables;
	}

	/** In every row, Minimum and Maximum (columns 8 and 14) are the two object values. */
	private static void assertObjectMeasured(List<List<String>> tables) {
		for (List<String> lines : tables) {
			for (String line : lines.subList(1, 3)) {
				// Fields are separated by space, tab, space; there must be 16, with the quoted
				// file name last.
				String[] row = line.split(" \t ");
				assertEquals(16, row.length);
				assertTrue(row[15], row[15].matches("\"cell[01]\\.png\""));
				// 160 and 240 are the object's left and right halves, so the minimum and maximum
				// must come from the object and not the background of 20.
				assertEquals("160", row[8]);
				assertEquals("240", row[14]);
				double average = Double.parseDouble(row[2]);
				// A mean strictly between 160 and 240 needs pixels from both halves; equal halves
				// would give 200.
				assertTrue(row[2], 160 < average && average < 240);
			}
		}
	}

	@Test
	public void triangle() throws Exception {
		assertObjectMeasured(process("Triangle", ""));
	}

	@Test
	public void percentile() throws Exception {
		assertObjectMeasured(process("Percentile", "50"));
	}

	@Test
	public void doublePercentile() throws Exception {
		// Both numbers go, separated by a space, into the single parameter field.
		assertObjectMeasured(process("Double Percentile", "90 100"));
	}

}
