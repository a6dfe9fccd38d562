package softwares.cedric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the "Lancer" job (RunListener) of the window (needs a display) on generated gray PNGs. The
 * message boxes are answered by a timer that keeps their texts.
 */
public class CedricINTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<String> messages = new CopyOnWriteArrayList<String>();
	private Timer closer;

	@Before
	public void answerMessageBoxes() {
		closer = new Timer(100, e -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					JOptionPane pane = pane(w);
					messages.add(String.valueOf(pane.getMessage()));
					pane.setValue(JOptionPane.OK_OPTION);
				}
			}
		});
		closer.start();
	}

	@After
	public void stop() {
		closer.stop();
	}

	private static JOptionPane pane(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JOptionPane) return (JOptionPane) child;
			if (child instanceof Container && pane((Container) child) != null) return pane((Container) child);
		}
		return null;
	}

	/** A w x h gray image whose pixel k holds base + k*step/2 (each level on two pixels). */
	private static BufferedImage ramp(int type, int w, int h, int base, int step) {
		BufferedImage img = new BufferedImage(w, h, type);
		for (int k = 0; k < w * h; k++) img.getRaster().setSample(k % w, k / w, 0, base + (k / 2) * step);
		return img;
	}

	private static int[] minMaxAndTails(BufferedImage img, int top) {
		int min = Integer.MAX_VALUE, max = -1, zeros = 0, tops = 0;
		for (int v : img.getRaster().getPixels(0, 0, img.getWidth(), img.getHeight(), (int[]) null)) {
			min = Math.min(min, v);
			max = Math.max(max, v);
			if (v == 0) zeros++;
			if (v == top) tops++;
		}
		return new int[]{min, max, zeros, tops};
	}

	private CedricIN window(File in, File out, int algorithm) {
		CedricIN me = new CedricIN();
		me.inputField.setText(in.getAbsolutePath());
		me.outputField.setText(out.getAbsolutePath());
		me.typeFilterField.setText(".png");
		me.algorithmCombo.setSelectedIndex(algorithm);
		return me;
	}

	@Test
	public void stretchClipsTheTailsAndSpreadsEachImageOverItsFullRange() throws Exception {
		File in = folder.newFolder("in"), out = folder.newFolder("out");
		// 200 pixels on levels 50..149 (8 bits) and 1000..10900 (16 bits); the text file is filtered out.
		ImageIO.write(ramp(BufferedImage.TYPE_BYTE_GRAY, 20, 10, 50, 1), "png", new File(in, "a.png"));
		ImageIO.write(ramp(BufferedImage.TYPE_USHORT_GRAY, 20, 10, 1000, 100), "png", new File(in, "b.png"));
		// The same 8-bit levels as a palette image, whose index i stands for the gray 149 - i.
		byte[] grays = new byte[100];
		for (int i = 0; i < 100; i++) grays[i] = (byte) (149 - i);
		BufferedImage palette = new BufferedImage(20, 10, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 100, grays, grays, grays));
		for (int k = 0; k < 200; k++) palette.getRaster().setSample(k % 20, k / 20, 0, 99 - k / 2);
		ImageIO.write(palette, "png", new File(in, "p.png"));
		new File(in, "notes.txt").createNewFile();
		CedricIN me = window(in, out, 0);
		me.minField.setText("10");
		me.maxField.setText("10");

		new RunListener(me).actionPerformed(null);

		assertEquals(1, messages.size());
		assertTrue(messages.get(0), messages.get(0).startsWith("Opérations terminées avec succès sur 3 images."));
		// The summary gives the mean of the standard deviations: two ramps of 100 levels and one 100 times wider.
		double ramp = Math.sqrt((100 * 100 - 1) / 12.0);
		assertEquals(34 * ramp, Double.parseDouble(messages.get(0).replaceAll("(?s).*- Avant = (\\S+)\n.*", "$1")), 1e-6);
		assertEquals(3, out.list().length);
		BufferedImage p = ImageIO.read(new File(out, "p.png"));
		assertArrayEquals(ImageIO.read(new File(out, "a.png")).getRaster().getPixels(0, 0, 20, 10, (int[]) null),
				p.getRaster().getPixels(0, 0, 20, 10, (int[]) null));
		// 10 % of the pixels on each side are clipped to the tail level, which then maps to 0 or to the top.
		int[] a = minMaxAndTails(ImageIO.read(new File(out, "a.png")), 255);
		assertEquals(0, a[0]);
		assertEquals(255, a[1]);
		assertEquals(20, a[2]);
		assertEquals(20, a[3]);
		BufferedImage b = ImageIO.read(new File(out, "b.png"));
		assertEquals(BufferedImage.TYPE_USHORT_GRAY, b.getType());
		int[] s = minMaxAndTails(b, 65535);
		assertEquals(0, s[0]);
		assertEquals(65535, s[1]);
		assertEquals(20, s[2]);
	}

	@Test
	public void claheWritesAnEnhancedCopyOfEachImage() throws Exception {
		File in = folder.newFolder("in"), out = folder.newFolder("out");
		// Levels 100..131 only: a left to right gradient, and a small ramp.
		BufferedImage gradient = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_GRAY);
		for (int k = 0; k < 64 * 64; k++) gradient.getRaster().setSample(k % 64, k / 64, 0, 100 + (k % 64) / 2);
		ImageIO.write(gradient, "png", new File(in, "c.png"));
		ImageIO.write(ramp(BufferedImage.TYPE_BYTE_GRAY, 8, 8, 100, 1), "png", new File(in, "d.png"));
		CedricIN me = window(in, out, 4);
		me.radiusField.setText("8");
		me.binsField.setText("256");
		me.slopeField.setText("3");

		new RunListener(me).actionPerformed(null);

		assertEquals(1, messages.size());
		assertTrue(messages.get(0), messages.get(0).startsWith("Opérations terminées avec succès sur 2 images."));
		int[] c = minMaxAndTails(ImageIO.read(new File(out, "c.png")), 255);
		// The slope limits the local gain, but the spread must exceed the source's 31 levels.
		assertTrue(c[0] + ".." + c[1], c[1] - c[0] > 31 + 10);
	}

	@Test
	public void percentagesSummingTo100StopBeforeAnyImage() throws Exception {
		File in = folder.newFolder("in"), out = folder.newFolder("out");
		ImageIO.write(ramp(BufferedImage.TYPE_BYTE_GRAY, 20, 10, 50, 1), "png", new File(in, "a.png"));
		CedricIN me = window(in, out, 0);
		me.minField.setText("60");
		me.maxField.setText("40");

		new RunListener(me).actionPerformed(null);

		assertEquals(1, messages.size());
		assertTrue(messages.get(0), messages.get(0).contains("(Andouille 4)"));
		assertFalse(new File(out, "a.png").exists());
	}
}
