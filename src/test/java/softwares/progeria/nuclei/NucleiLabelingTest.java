/*
 * Tests NucleiLabeling by playing one scripted expertise in a second JVM. The test builds two mask
 * and original pairs under Resultat_Extraction_Tous_Noyaux plus an Experts folder in a temporary
 * folder. It starts Expert there with the test classpath, merges its output into log.txt and waits
 * up to 60 seconds. Expert answers every dialog, starts an expertise and validates once with
 * nothing chosen. It then marks and edits foci on the next pair, picks list entries, validates
 * again and quits. Last, the test reads Experts/expert1, where Tirage must still name the
 * unlabelled pair and the foci and labelling files must each hold one line for the labelled pair.
 */
package softwares.progeria.nuclei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One expertise on two generated pairs. The window works on paths relative to its working folder
 * and ends with System.exit, so it runs in a second JVM started in a temporary folder, driven by
 * Expert (needs a display).
 */
public class NucleiLabelingTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Nucleus mask (a disc) and original (RGB, 40 x 40) in Resultat_Extraction_Tous_Noyaux/sub/. */
	private static void pair(File root, String sub) throws Exception {
		// Each pair has its own subfolder, with files named 1_nucleus.png and 2_original.png.
		File dir = new File(root, "Resultat_Extraction_Tous_Noyaux/" + sub);
		dir.mkdirs();
		BufferedImage mask = new BufferedImage(40, 40, BufferedImage.TYPE_BYTE_GRAY);
		BufferedImage original = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 40; y++) {
			for (int x = 0; x < 40; x++) {
				boolean in = Math.hypot(x - 20, y - 20) < 12;
				mask.getRaster().setSample(x, y, 0, in ? 255 : 0);
				// Both images share a disc of radius 12 centred at (20, 20).
				original.setRGB(x, y, in ? 0x8080ff : 0x202020);
			}
		}
		ImageIO.write(mask, "png", new File(dir, "1_nucleus.png"));
		ImageIO.write(original, "png", new File(dir, "2_original.png"));
	}

	private static List<String> lines(File dir, String prefix) throws Exception {
		// Output names start with the prefix and end differently, so exactly one match is
		// required.
		File[] files = dir.listFiles((d, n) -> n.startsWith(prefix));
		assertEquals(prefix, 1, files.length);
		return Files.readAllLines(files[0].toPath(), StandardCharsets.US_ASCII);
	}

	@Test
	public void anExpertiseWritesTheAnswerAndKeepsTheUnansweredPairInTirage() throws Exception {
		File root = folder.getRoot();
		new File(root, "Experts").mkdir();
		pair(root, "s1");
		pair(root, "s2");
		File log = new File(root, "log.txt");
		// The child runs the java of the current runtime with the same classpath, in root as its
		// working folder, with stdout and stderr merged into log.txt.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Expert.class.getName())
				.directory(root).redirectErrorStream(true).redirectOutput(log).start();
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		// A child still running after 60 seconds is killed; ended stays false, so the assertion
		// below fails with the log as its message.
		if (!ended) p.destroyForcibly();
		String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// Exit value 0 must come from the window itself, since Expert's own fallback exit is 3.
		assertTrue(output, ended && p.exitValue() == 0);
		// The first validation, made with nothing chosen, must open a dialog with this title; the
		// Timer prints each box as BOX title: message.
		assertTrue(output, output.contains("BOX Diagnostic incomplet"));

		File expert = new File(root, "Experts/expert1");
		List<String> tirage = Files.readAllLines(new File(expert, "Tirage").toPath());
		assertEquals(2, tirage.size());
		// Which pair the window shows first is not fixed, so the remaining pair is read from
		// Tirage and the other one is taken as labelled.
		String left = tirage.get(0).contains("/s1/") ? "s1" : "s2", done = left.equals("s1") ? "s2" : "s1";
		assertTrue(tirage.get(0), tirage.get(0).endsWith("/Resultat_Extraction_Tous_Noyaux/" + left + "/1_nucleus.png"));
		assertTrue(tirage.get(1), tirage.get(1).endsWith("/Resultat_Extraction_Tous_Noyaux/" + left + "/2_original.png"));
		// One focus is left: the click at (10, 12) was removed, and the one at (28, 23) was
		// dragged to (30, 25).
		assertEquals(Arrays.asList(done + "/1_nucleus.png 1 30 25 "), lines(expert, "FocisWholes_"));
		List<String> labeling = lines(expert, "Labeling_");
		assertEquals(1, labeling.size());
		// shape texture size foci holes rimMarked rimRegular, five flags, diagnosis, seconds, name
		assertTrue(labeling.get(0), labeling.get(0).matches("1 0 2 1 0 1 0 0 0 0 0 0 1 [0-9.E-]+  " + done + "/1_nucleus.png"));
	}

	/** Plays the expert in the second JVM; System.exit ends it. */
	public static final class Expert {

		/**
		 * Order matters: the Timer starts before the window can open its name dialog, and each
		 * later step waits for validate to be enabled again.
		 */
		public static void main(String[] args) throws Exception {
			// Message boxes are printed and answered; the name box gets "expert1".
			new Timer(100, e -> {
				// On each 100 ms tick, every showing JDialog has its message printed and is
				// answered with OK, which closes the option pane's dialog.
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						JOptionPane pane = find((JDialog) w, JOptionPane.class, c -> true);
						System.out.println("BOX " + ((JDialog) w).getTitle() + ": " + pane.getMessage());
						// Input dialogs get expert1 before OK, matching the Experts/expert1 folder
						// the test reads.
						if (pane.getWantsInput()) pane.setInputValue("expert1");
						pane.setValue(JOptionPane.OK_OPTION);
					}
				}
			}).start();
			// Building the window on another thread leaves main free to poll the frame list until
			// the window shows.
			new Thread(NucleiLabeling::new).start();
			NucleiLabeling frame = null;
			while (frame == null) {
				Thread.sleep(100);
				for (Frame f : Frame.getFrames()) if (f instanceof NucleiLabeling && f.isShowing()) frame = (NucleiLabeling) f;
			}
			final NucleiLabeling w = frame;
			AbstractButton validate = button(w, "Valider le diagnostic");

			// Menu items are triggered by a mouse release dispatched on the event thread.
			release(button(w, "Nouvelle expertise"));
			waitEnabled(validate);
			SwingUtilities.invokeAndWait(validate::doClick);
			// The pause gives the Timer time to answer the dialog from the empty validation before
			// the next step.
			Thread.sleep(500);
			SwingUtilities.invokeAndWait(() -> {
				button(w, "Marquer les focis").doClick();
				// The image panel is the scroll pane that carries a LabelingMouseListener.
				JScrollPane marked = find(w.getContentPane(), JScrollPane.class,
						c -> Arrays.stream(c.getMouseListeners()).anyMatch(l -> l instanceof LabelingMouseListener));
				// two foci; a right-click removes the second, and a drag moves the first from (28, 23)
				marked.dispatchEvent(new MouseEvent(marked, MouseEvent.MOUSE_CLICKED, 0, 0, 28, 23, 1, false, MouseEvent.BUTTON1));
				marked.dispatchEvent(new MouseEvent(marked, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 12, 1, false, MouseEvent.BUTTON1));
				marked.dispatchEvent(new MouseEvent(marked, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 12, 1, false, MouseEvent.BUTTON3));
				marked.dispatchEvent(new MouseEvent(marked, MouseEvent.MOUSE_PRESSED, 0, 0, 28, 23, 1, false, MouseEvent.BUTTON1));
				marked.dispatchEvent(new MouseEvent(marked, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 30, 25, 0, false, MouseEvent.NOBUTTON));
				marked.dispatchEvent(new MouseEvent(marked, MouseEvent.MOUSE_RELEASED, 0, 0, 30, 25, 1, false, MouseEvent.BUTTON1));
				// Lists are found by their first entry; these indices and the rim check box are
				// what the expected labelling line encodes.
				list(w, "Normale (convexe)").setSelectedIndex(1);
				list(w, "Homogene").setSelectedIndex(0);
				list(w, "Normale").setSelectedIndex(2);
				list(w, "Normal (Sain)").setSelectedIndex(1);
				button(w, "Rim marquee").setSelected(true);
				validate.doClick();
			});
			waitEnabled(validate);
			release(button(w, "Quitter"));
			// If the window never exits by itself, the pause ends in status 3, which the test
			// rejects.
			Thread.sleep(10000);
			System.exit(3);
		}

		private static void release(AbstractButton item) {
			SwingUtilities.invokeLater(() -> item.dispatchEvent(
					new MouseEvent(item, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
		}

		/**
		 * Waits without a limit; only the parent's 60 second timeout bounds it.
		 */
		private static void waitEnabled(AbstractButton b) throws InterruptedException {
			while (!b.isEnabled()) Thread.sleep(100);
		}

		private static AbstractButton button(NucleiLabeling w, String text) {
			AbstractButton b = find(w.getContentPane(), AbstractButton.class, c -> text.equals(c.getText()));
			// Searches the content pane first, then the popup of the first menu, where menu items
			// live.
			return b != null ? b : find(w.getJMenuBar().getMenu(0).getPopupMenu(), AbstractButton.class, c -> text.equals(c.getText()));
		}

		private static JList<?> list(NucleiLabeling w, String first) {
			// Matches a JList whose model's first element equals the given label.
			return find(w.getContentPane(), JList.class, c -> first.equals(c.getModel().getElementAt(0)));
		}

		/**
		 * Depth-first search that returns the first component of the type passing the test, or
		 * null.
		 */
		private static <T> T find(Container c, Class<T> type, Predicate<T> test) {
			for (Component child : c.getComponents()) {
				if (type.isInstance(child) && test.test(type.cast(child))) return type.cast(child);
				if (child instanceof Container) {
					T t = find((Container) child, type, test);
					if (t != null) return t;
				}
			}
			return null;
		}
	}
}
