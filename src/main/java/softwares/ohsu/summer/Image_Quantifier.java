/*
 * Shows a small Swing window, usable as an ImageJ plugin or on its own, where the user picks a
 * folder and a threshold method with its parameters. Process checks those inputs on the event
 * thread, builds the segmenter, then runs processFolder on a new thread. For each image,
 * processFolder chains a rank filter, the threshold, a byte mask and two morphology passes. It
 * restricts the original and the filtered image to that mask, records statistics in two tables and
 * writes three PNGs to a Results subfolder. The working images are fields reused across files and
 * runs.
 */
package softwares.ohsu.summer;

import imagestats.ImageStats;

import imaging.ArrayCompare;

import dialogs.MessageBox;

import filesAndFolders.fichiersTabules.DataTable;

import ij.IJ;
import ij.plugin.PlugIn;

import imagefx.ChainedMorphology;
import imagefx.ReverseChainedMorphology;

import app.filter.RankMorphologyFilter;
import app.intensity.ImageOperator;
import app.morph.StructuringElement;
import app.threshold.PercentileRangeThreshold;
import app.threshold.PercentileThreshold;
import app.threshold.TriangleThreshold;

import app.pool.BufferPool;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class Image_Quantifier extends JFrame implements PlugIn {

	/**
	 * Accepts names that do not start with '.' and contain ".tif", ".czi" or ".png" anywhere, so
	 * "a.tiff" and "x.png.bak" pass while ".hidden.tif" does not.
	 */
	private FilenameFilter imageFilter;

	private RankMorphologyFilter morphologyFilter;
	private ImageOperator segmenter;
	/**
	 * Working images sized to the current input, allocated lazily in processFolder and reused
	 * while consecutive images keep the same size.
	 */
	private BufferedImage filtered;
	private BufferedImage maskScratch;
	private BufferedImage mask;
	private BufferedImage binaryImage;

	/**
	 * One structuring element is shared by the rank filter and both morphology passes.
	 */
	private StructuringElement offsets;

	/**
	 * Always applied as frontEnd then backEnd on the mask.
	 */
	private ReverseChainedMorphology frontEnd;
	private ChainedMorphology backEnd;

	/**
	 * Start folder handed to chooseFile; after each choice it becomes the chosen file's parent
	 * folder.
	 */
	private String lastDirectory;

	/**
	 * The window is built here, so creating the object is enough to show it.
	 */
	public Image_Quantifier() {
		imageFilter = (dir, name) -> {
			if (name.charAt(0) == '.' || (!name.contains(".tif") && !name.contains(".czi") && !name.contains(".png"))) {
				return false;
			} else {
				return true;
			}
		};
		morphologyFilter = new RankMorphologyFilter();
		segmenter = null;
		filtered = null;
		maskScratch = null;
		mask = null;
		binaryImage = null;
		offsets = new StructuringElement(2, -2);
		frontEnd = new ReverseChainedMorphology();
		backEnd = new ChainedMorphology();
		lastDirectory = "~/";
		buildGui();
	}

	/**
	 * ImageJ entry point; it calls buildGui again on this already built frame.
	 */
	@Override
	public void run(String arg) {
		buildGui();
	}

	/**
	 * Closing the window and pressing Done both call System.exit, which ends the whole JVM,
	 * including a hosting ImageJ.
	 */
	private void buildGui() {
		addWindowListener(new ExitOnCloseListener(this));

		setSize(500, 150);
		setLocation(200, 0);

		// First Box
		JLabel directoryLabel = new JLabel("Directory");
		JTextField directoryField;
		(directoryField = new JTextField("", 23)).setEditable(false);
		JButton chooseButton;
		(chooseButton = new JButton("Choose")).addActionListener((event) -> {
			File file;
			// A null result leaves both the field and lastDirectory unchanged.
			if ((file = ArrayCompare.chooseFile(lastDirectory, false)) == null) {
				return;
			}
			lastDirectory = file.getParentFile().getAbsolutePath();
			directoryField.setText(file.getAbsolutePath());
			directoryField.repaint();
		});
		Box box2;
		(box2 = Box.createHorizontalBox()).add(chooseButton);
		box2.add(directoryLabel);
		box2.add(directoryField);

		// Second Box
		JComboBox<String> thresholdCombo;
		(thresholdCombo = new JComboBox<>()).addItem("Triangle");
		thresholdCombo.addItem("Percentile");
		thresholdCombo.addItem("Double Percentile");
		JLabel  parameterLabel = new JLabel("Parameter(s)");
		JTextField parameterField;
		(parameterField = new JTextField("", 7)).setEditable(true);
		Box box3;
		(box3 = Box.createHorizontalBox()).add(thresholdCombo);
		box3.add(parameterLabel);
		box3.add(parameterField);

		// Third Box
		JButton processButton;
		(processButton = new JButton("Process")).addActionListener((event) -> {
			int threads;
			// Leaves one core free, with at least one thread: 8 processors give 7, and 1 processor
			// gives 0, which becomes 1.
			if ((threads = Runtime.getRuntime().availableProcessors() - 1) <= 0) {
				threads = 1;
			}
			// Each case either sets a new segmenter or shows a message and returns, so the worker
			// starts only with a segmenter built from the current inputs.
			switch ((String) thresholdCombo.getSelectedItem()) {
			case "Triangle":
				segmenter = new TriangleThreshold();
				break;
			case "Percentile":
				int percentile;
				try {
					// Text with spaces or decimals, such as " 50" or "50.5", throws and is
					// reported here.
					percentile = Integer.valueOf(parameterField.getText());
				} catch (Exception ex) {
					new MessageBox(0, "The percentile is not a number!", "Error");
					return;
				}
				// The range is inclusive: 0 and 100 pass, 101 is rejected.
				if (percentile < 0 || 100 < percentile) {
					new MessageBox(0, "The percentile is not into the range [0,100].", "Error");
					return;
				}
				segmenter = new PercentileThreshold(percentile);
				break;
			case "Double Percentile":
				int min;
				int max;
				String[] minMax;
				try {
					// Splits on each single space: "10 90" gives two parts, while "10  90" with
					// two spaces gives three and is rejected.
					if ((minMax = parameterField.getText().split(" ")).length != 2) {
						new MessageBox(0, "Two percentiles are required!" + "\n" + "Use space(s) to separate them.", "Error");
						return;
					}
					min = Integer.valueOf(minMax[0]);
					max = Integer.valueOf(minMax[1]);
				} catch (Exception ex) {
					new MessageBox(0, "One of the percentile is not a number!", "Error");
					return;
				}
				// Any exception from the constructor is shown with its own message, and nothing is
				// started.
				try {
					segmenter = new PercentileRangeThreshold(min, max);
				} catch (Exception ex) {
					new MessageBox(0, ex.getMessage(), "Error");
					return;
				}
				break;
			default:
				// Unreachable while the combo holds only the three items above.
				throw new Error("Must not occur.");
			}
			// Values are read on the event thread before the worker starts; threads is copied into
			// an effectively final variable for the lambda.
			String folder = directoryField.getText();
			int nThreads = threads;
			JButton source = (JButton) event.getSource();
			// Disabling Process keeps a second run from sharing the working-image fields. The
			// finally block re-enables it on the event thread even if processFolder throws.
			source.setEnabled(false);
			new Thread(() -> {
				try {
					processFolder(folder, nThreads);
				} finally {
					SwingUtilities.invokeLater(() -> source.setEnabled(true));
				}
			}).start();
		});

		// Fourth Box
		JButton doneButton;
		(doneButton = new JButton("Done")).addActionListener((event) -> {
			System.exit(0);
		});

		// Buttons Box
		Box bbox;
		(bbox = Box.createVerticalBox()).add(box2);
		bbox.add(box3);
		bbox.add(processButton);
		bbox.add(doneButton);

		// JPanel
		JPanel panel;
		(panel = new JPanel()).add(bbox);
		panel.setVisible(true);
		panel.setPreferredSize(new Dimension(500, 150));
		panel.setDoubleBuffered(true);
		setContentPane(panel);
		setVisible(true);
	}

	/**
	 * Runs on the worker thread and writes every output into folder/Results.
	 */
	private void processFolder(String folder, int threads) {
		File[] items;
		// listFiles returns null when the path is not a readable directory; an empty folder gives
		// an empty array. Both end here.
		if ((items = new File(folder).listFiles(imageFilter)) == null || items.length == 0) {
			new MessageBox(0, "No images found!", "Error");
			return;
		}
		File resultsFolder;
		// Created only when absent; an existing folder is reused.
		if (!(resultsFolder  = new File(folder + "/Results/")).exists()) {
			resultsFolder.mkdir();
		}
		String[] names;
		// Column type codes: 0 for int, 1 for double and 2 for string. These match the
		// setIntValue, setDoubleValue and setStringValue calls below column by column.
		int[] types = {
			0,	// IMAGE_COUNT
			1,	// IMAGE_COVERING
			1,	// IMAGE_AVERAGE
			1,	// IMAGE_SD
			1,	// IMAGE_SKEW
			1,	// IMAGE_KURT
			1,	// IMAGE_CONTRAST
			1,	// IMAGE_MICHELSON
			0,	// IMAGE_MIN
			0,	// IMAGE_RANK05
			0,	// IMAGE_RANK25
			0,	// IMAGE_MEDIAN
			0,	// IMAGE_RANK75
			0,	// IMAGE_RANK95
			0,	// IMAGE_MAX
			2	// IMAGE_NAME
		};
		DataTable measures;
		(measures = new DataTable(items.length, types, "Results")).setColumnNames(names = new String[] {
			"Count",
			"Surface Percentage",
			"Average",
			"SD",
			"Skewness",
			"Kurtosis",
			"Contrast",
			"Michelson",
			"Minimum",
			"Rank05",
			"Rank25",
			"Rank50",
			"Rank75",
			"Rank95",
			"Maximum",
			"Image"
		});
		DataTable clean;
		(clean = new DataTable(items.length, types, "Results Cleaned")).setColumnNames(names);
		// Text placed between columns in both saved files.
		String separator = " \t ";
		measures.setSeparator(separator);
		clean.setSeparator(separator);

		IJ.showStatus("Quantifier On");
		IJ.showProgress(0);

		// Row i belongs to items[i]; an exception is caught per file, so the loop goes on and that
		// row keeps whatever was set before the failure.
		for (int i = 0; i < items.length; i++) {
			try {
				BufferedImage image = ArrayCompare.readImageFile(items[i]);

				// Reallocate the working images when the image size changes
				if (binaryImage == null || !ArrayCompare.hasSameSize(image, binaryImage)) {
					maskScratch = null;
					binaryImage = null;
					binaryImage = BufferPool.getInstance().getImage(image.getWidth(), image.getHeight(), 12);
					mask = ArrayCompare.copyImage(image);
					maskScratch = ArrayCompare.copyImage(image);
					filtered = ArrayCompare.copyImage(image);
				}

				// Order matters: filtered feeds the threshold, whose binary output becomes the
				// byte mask.
				morphologyFilter.filterInto(image, offsets, filtered, threads);
				segmenter.apply(filtered, binaryImage, threads);
				ArrayCompare.binaryToByteMask(binaryImage, mask);

				// Ping-pong order: mask to maskScratch, then back to mask, so the cleaned mask ends
				// in mask.
				frontEnd.apply(mask, offsets, maskScratch, threads);
				backEnd.apply(maskScratch, offsets, mask, threads);

				// With an empty mask only the name columns are set, no PNG is written and the
				// progress bar is not advanced.
				if (ArrayCompare.isEmpty(mask)) {
					measures.setStringValue(i, measures.getColumnCount() - 1, items[i].getName());
					clean.setStringValue(i, clean.getColumnCount() - 1, items[i].getName());
				} else {
					// The result is written back into image itself, so the _Seg PNG below holds
					// the masked original.
					ArrayCompare.applyOperation(mask, "!=", 0, image, 0, image);

					// ImageStats keeps static state, so every getter must run before the next
					// measure call overwrites it.
					ImageStats.computeStats(image, 0);

					measures.setIntValue(i, 0, (int) ImageStats.getCount());
					// The count is cast to double before dividing, so the result is not truncated:
					// 2621 pixels of 512*512 give about 1.0 percent.
					measures.setDoubleValue(i, 1, (double) ImageStats.getCount() / (image.getWidth() * image.getHeight()) * 100);
					measures.setDoubleValue(i, 2, ImageStats.getMean());
					measures.setDoubleValue(i, 3, ImageStats.getVariance());
					measures.setDoubleValue(i, 4, ImageStats.getMaximum());
					measures.setDoubleValue(i, 5, ImageStats.getMinimum());
					measures.setDoubleValue(i, 6, ImageStats.computeRatio(image, 0));
					measures.setDoubleValue(i, 7, ImageStats.computeContrast(image, 0));
					ImageStats.computeStatsB(image, 0);
					measures.setIntValue(i, 8, (int) ImageStats.getEnergyA());
					measures.setIntValue(i, 9, (int) ImageStats.getEntropyA());
					measures.setIntValue(i, 10, (int) ImageStats.getEntropyB());
					measures.setIntValue(i, 11, (int) ImageStats.getPeakA());
					measures.setIntValue(i, 12, (int) ImageStats.getPeakB());
					measures.setIntValue(i, 13, (int) ImageStats.getPeak());
					measures.setIntValue(i, 14, (int) ImageStats.getEnergyB());
					measures.setStringValue(i, 15, items[i].getName());

					// The same masking is applied to filtered, so the clean table describes
					// filtered pixels inside the cleaned mask.
					ArrayCompare.applyOperation(mask, "!=", 0, filtered, 0, filtered);

					ImageStats.computeStats(filtered, 0);

					clean.setIntValue(i, 0, (int) ImageStats.getCount());
					// Uses the original's size as the denominator; filtered has the same size.
					clean.setDoubleValue(i, 1, (double) ImageStats.getCount() / (image.getWidth() * image.getHeight()) * 100);
					clean.setDoubleValue(i, 2, ImageStats.getMean());
					clean.setDoubleValue(i, 3, ImageStats.getVariance());
					clean.setDoubleValue(i, 4, ImageStats.getMaximum());
					clean.setDoubleValue(i, 5, ImageStats.getMinimum());
					clean.setDoubleValue(i, 6, ImageStats.computeRatio(filtered, 0));
					clean.setDoubleValue(i, 7, ImageStats.computeContrast(filtered, 0));
					ImageStats.computeStatsB(filtered, 0);
					clean.setIntValue(i, 8, (int) ImageStats.getEnergyA());
					clean.setIntValue(i, 9, (int) ImageStats.getEntropyA());
					clean.setIntValue(i, 10, (int) ImageStats.getEntropyB());
					clean.setIntValue(i, 11, (int) ImageStats.getPeakA());
					clean.setIntValue(i, 12, (int) ImageStats.getPeakB());
					clean.setIntValue(i, 13, (int) ImageStats.getPeak());
					clean.setIntValue(i, 14, (int) ImageStats.getEnergyB());
					clean.setStringValue(i, 15, items[i].getName());

					// Output names keep the full source name: "cell.tif" gives "cell.tif_Bin.png",
					// "cell.tif_Seg.png" and "cell.tif_SegMed.png".
					ArrayCompare.writeImage(mask, resultsFolder.getAbsolutePath() + "/" + items[i].getName() + "_Bin.png", 6);
					ArrayCompare.writeImage(image, resultsFolder.getAbsolutePath() + "/" + items[i].getName() + "_Seg.png", 6);
					ArrayCompare.writeImage(filtered, resultsFolder.getAbsolutePath() + "/" + items[i].getName() + "_SegMed.png", 6);

					// Fraction of files done, for example 0.5 after the 5th of 10.
					IJ.showProgress((double) (i + 1) / items.length);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				new MessageBox(0, "Could not process " + items[i].getName() + "\n" + ex.getMessage(), "Error");
			}
		}

		// Both tables are saved even when some files failed or had empty masks.
		measures.saveToFile(resultsFolder.getAbsolutePath() + "/Measures.txt", false);
		clean.saveToFile(resultsFolder.getAbsolutePath() + "/Measures_Cleaned.txt", false);

		IJ.showStatus("Quantifier Done");
		IJ.showMessage("Quantifier", "Done");

		// With binaryImage null, the first image of the next run reallocates all working images;
		// filtered is kept until then.
		binaryImage = null;
		maskScratch = null;
		mask = null;
		new MessageBox(0, "Done!", "Processing over");
	}

	/**
	 * Standalone start: the constructor builds and shows the window.
	 */
	public static void main(String[] arg) {
		new Image_Quantifier();
	}

}
