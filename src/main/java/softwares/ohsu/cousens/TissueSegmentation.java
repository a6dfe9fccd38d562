/*
 * Runs a batch image-segmentation tool behind a Swing form. For a chosen folder it loads a P16
 * color image, plus a DNA image for every algorithm except "P16 only", and writes a
 * region-of-interest mask, a segmentation mask and a band mask as PNG files into a subfolder named
 * after the algorithm. A button handler calls segmentDirectory, which reads every numeric setting
 * from the form and then calls, in order, applyAlgorithm to build the ROI mask, segmentP16 to
 * segment the P16 image inside it, and computeRoi to derive the band. drawEdges draws optional
 * outlined color copies along the way. The helpers share the instance's operator objects, the
 * algorithm field and the kernels built from the form, so segmentDirectory must set those before
 * it calls them.
 */
package softwares.ohsu.cousens;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;

import app.labeling.ComponentLabeler;
import imgproc.blob.filter.SmallBlobFilter;
import app.distance.ChamferDistance;
import dialogs.MessageBox;
import app.math.shape.Offset;
import imagefx.ChainedMorphology;
import imagefx.DilationOperator;
import app.morph.StructuringElement;
import imagefx.ReverseChainedMorphology;
import morph.iterative.IterativeErosion;
import app.filter.InvertFilter;
import app.threshold.EntropyThreshold;
import app.threshold.MeanThreshold;
import app.threshold.MinimumThreshold;
import app.threshold.TriangleThreshold;
import util.collections.Queue;
import markers.TimedMarkers;
import imaging.ArrayStatistics;
import imaging.ArrayCompare;

/**
 * Holds both the form and the whole processing pipeline in one frame. Processing runs inside
 * action listeners, so it runs on the Swing event thread and the window does not respond until a
 * run returns.
 */
public class TissueSegmentation extends JFrame
{
    /**
     * Builds and lays out every widget before the frame is shown. segmentDirectory reads those
     * widgets, so no processing can start before initComponents has run.
     */
    public TissueSegmentation()
    {
        initComponents();
        this.setVisible(true);
        this.setTitle("IHC Tissue Segmentation 1.10 (Northfield Lab use only)");
    }

    /**
     * Creates the frame through EventQueue.invokeLater so that all Swing components are built on
     * the event dispatch thread, as Swing requires.
     */
    public static void main(final String[] args)
    {
        EventQueue.invokeLater(() -> new TissueSegmentation());
    }
    /**
     * Text shown unchanged by the About menu item.
     */
    String aboutText = "Version 1.10\n" + "Author: Jordan Ellery\n" + "Web: www.imaging-tools.example\n" + "Copyright (c) 2006-Today\n" + "All Right Reserved";
    /**
     * Help text shown by the Documentation menu item. Each line describes one of the numeric text
     * fields that segmentDirectory parses at the start of a run.
     */
    String documentationText = " - Fill R.O.I Holes: fill the R.O.I holes with a surface smaller than the given value.\n"
            + " - Fill Segmentation Holes: fill the segmented patterns holes with a size smaller than the given value.\n"
            + " - Delete R.O.I: delete the patterns (from the R.O.I) with a number of pixels smaller than the given value.\n"
            + " - Delete Segmentation: delete the segmented patterns with a number of pixels smaller than the given value.\n"
            + " - Erase when radius: delete the segmented patterns with a radius smaller than the given value.\n"
            + " - Close valleys, width: fill the valleys having a width smaller than the given value.\n"
            + " - Invasive margin radius: the invasive margin size/width (dilation radius).\n"
            + " - Skin thickness: the minimum distance between the exterior part of the skin and the closest tumor tissue.\n";
    /**
     * Accepts an entry only when its name does not start with a dot, does not contain "DS_Store",
     * and contains ".png" or ".tif" anywhere. Because it uses contains, "a.tiff" and
     * "scan.png.bak" both pass. segmentDirectory then splits the accepted files into DNA and P16
     * images by a second substring test.
     */
    private FilenameFilter imageFilter = (File dir, String name) ->
    {
        if ((name.charAt(0) != '.') && !name.contains("DS_Store") && (name.contains(".png") || name.contains(".tif")))
        {
            return true;
        }
        return false;
    };
    /**
     * Operator objects are created once and reused for every directory processed. blobLabeler and
     * distanceTransform keep results between calls, which is why segmentDirectory resets both at
     * the end of each successful run.
     */
    private IterativeErosion roiHoleFiller = new IterativeErosion();
    private ChainedMorphology segmentCleaner = new ChainedMorphology();
    private ChamferDistance distanceTransform = new ChamferDistance();
    private DilationOperator dilator = new DilationOperator();
    private SmallBlobFilter closingOperator = new SmallBlobFilter();
    private EntropyThreshold segmenter = new EntropyThreshold();
    private InvertFilter valleyCloser = new InvertFilter();
    private MeanThreshold fallbackSegmenter = new MeanThreshold();
    private MinimumThreshold primarySegmenter = new MinimumThreshold();
    private ReverseChainedMorphology smallObjectEraser = new ReverseChainedMorphology();
    /**
     * Fixed kernel that does not come from the form. applyAlgorithm uses it for the morphology
     * passes of every ROI pipeline, and segmentP16 uses it for its roiHoleFiller pass.
     */
    private StructuringElement structuringElement = new StructuringElement(new Object[]{Integer.valueOf(3), Integer.valueOf(-2)});
    /**
     * valleyKernel, eraseKernel and skinKernel are null until segmentDirectory builds them from
     * the form values. segmentDirectory sets them back to null after each run, so segmentP16 and
     * computeRoi may only be called from inside segmentDirectory.
     */
    private StructuringElement valleyKernel = null;
    private StructuringElement eraseKernel = null;
    /**
     * Fixed kernel passed to both distance computations in computeRoi.
     */
    private StructuringElement thresholdKernel = new StructuringElement(new Object[]{Integer.valueOf(2), Integer.valueOf(-15)});
    private StructuringElement skinKernel = null;
    private TriangleThreshold triangleThreshold = new TriangleThreshold();
    private ComponentLabeler blobLabeler = new ComponentLabeler();
    /**
     * Default parameter values. initComponents copies them into the text fields, and each run
     * overwrites them with whatever the fields then contain.
     */
    private int roiHoleSize = 2003;
    private int segmentationHoleSize = 2003;
    private int roiDeleteSize = 3001;
    private int segmentationDeleteSize = 3001;
    private int valleyWidth = 11;
    private int eraseRadius = 11;
    private int invasiveMarginRadius = 43;
    private int skinThickness = 0;
    /**
     * Initial state of the color-results check box. The field is refreshed from the box at every
     * run, not by the box's listener.
     */
    private boolean saveColorResults = true;
    /**
     * Passed as availableProcessors to every operator call, so each one may split its work across
     * all cores reported at start-up.
     */
    private int threadCount = Runtime.getRuntime().availableProcessors();
    /**
     * Folder to process. Only the Select button changes it; both process handlers read this field,
     * not the text currently in directoryField.
     */
    String directory = "~/";
    /**
     * Overwritten from the combo box at the start of each run. applyAlgorithm and segmentP16
     * branch on it, so it has to be set before either of them runs.
     */
    private int algorithm = AlgorithmType.P16_ONLY;

    /**
     * Processes one folder end to end. It lists the images, picks the algorithm and the output
     * subfolder, parses the form, loads the images, and then runs ROI, segmentation and band
     * computation in that order. Each stage's mask is the next stage's input. Failures surface as
     * IllegalArgumentException or IOException, or as Error for a missing image; callers catch both
     * kinds.
     */
    final void segmentDirectory(String directory) throws IOException
    {
        File[] fileList;

        // listFiles returns null when the path is not a readable directory. An existing but empty
        // folder instead yields an empty array, passes this test, and fails further down with the
        // "No P16 image" Error.
        if ((fileList = new File(directory).listFiles(imageFilter)) == null)
        {
            throw new IllegalArgumentException("No images found!");
        }

        File saveFolder;
        // The combo-box index selects both the algorithm and the output subfolder. Cases 0 to 3
        // must stay in the same order as the four strings given to the combo model in
        // initComponents, or runs will use the wrong pipeline.
        switch (algorithmSelector.getSelectedIndex())
        {
            case 0:
                algorithm = AlgorithmType.P16_ONLY;
                saveFolder = new File(directory + "/Segmentation_P16only/");
                break;
            case 1:
                algorithm = AlgorithmType.DISK;
                saveFolder = new File(directory + "/Segmentation_Disk/");
                break;
            case 2:
                algorithm = AlgorithmType.FIRST;
                saveFolder = new File(directory + "/Segmentation_First/");
                break;
            case 3:
                algorithm = AlgorithmType.SENSITIVE_ROI;
                saveFolder = new File(directory + "/Segmentation_SensitiveROI/");
                break;
            default:
                throw new IllegalArgumentException("Unknown algorithm, must not occur.");
        }
        // mkdirs reports failure only through its return value. The second exists test turns a
        // folder that could not be created into an IOException before any image is read.
        if (!saveFolder.exists())
        {
            saveFolder.mkdirs();
        }
        if (!saveFolder.exists())
        {
            throw new IOException("Impossible to create the segmentation directory.");
        }

        // Integer.valueOf throws NumberFormatException for empty text, spaces or non-digits. That
        // exception reaches the caller's Exception handler after the output folder has been
        // created but before any image is loaded.
        roiHoleSize = Integer.valueOf(roiHoleField.getText()).intValue();
        roiDeleteSize = Integer.valueOf(roiDeleteField.getText()).intValue();
        segmentationDeleteSize = Integer.valueOf(segmentationDeleteField.getText()).intValue();
        segmentationHoleSize = Integer.valueOf(segmentationHoleField.getText()).intValue();
        invasiveMarginRadius = Integer.valueOf(invasiveMarginField.getText()).intValue();
        valleyWidth = Integer.valueOf(valleyWidthField.getText()).intValue();
        eraseRadius = Integer.valueOf(eraseRadiusField.getText()).intValue();
        eraseRadius = Integer.valueOf(eraseRadiusField.getText()).intValue();
        skinThickness = Integer.valueOf(skinThicknessField.getText()).intValue();

        // Kernels are rebuilt for every run so that edits to the valley width or erase radius
        // fields take effect without restarting.
        valleyKernel = new StructuringElement(
                new Object[]{Integer.valueOf(valleyWidth), Integer.valueOf(-2)});
        eraseKernel = new StructuringElement(
                new Object[]{Integer.valueOf(eraseRadius), Integer.valueOf(-2)});
        // A skin thickness of 0 or below leaves skinKernel null. computeRoi only dilates with
        // skinKernel when skinThickness is above 0, so the two tests keep the null kernel out of
        // use.
        if (skinThickness > 0)
        {
            skinKernel = new StructuringElement(
                    new Object[]{Integer.valueOf(skinThickness), Integer.valueOf(-2)});
        }
        else
        {
            skinKernel = null;
        }

        // The check box is sampled once here. Toggling it during a run changes nothing until the
        // next run.
        saveColorResults = saveColorCheckBox.isSelected();
        BufferedImage dnaImage = null;
        BufferedImage p16Image = null;

        // A name containing the DNA field's text is taken as the DNA image, except in P16-only
        // mode, where that test is skipped and the name falls through to the P16 test. Otherwise a
        // name containing the P16 text is taken as the P16 image. With the defaults "One" and
        // "Two", "x_One.tif" is DNA and "x_Two.png" is P16. A name containing both counts as DNA.
        // When several files match, the one listed last wins.
        for (int i = 0; i < fileList.length; i++)
        {
            if (fileList[i].getName().contains(dnaExtensionField.getText())
                    && (algorithm != AlgorithmType.P16_ONLY))
            {
                dnaImage = ArrayCompare.readImageFile(fileList[i]);
            }
            else if (fileList[i].getName().contains(p16ExtensionField.getText()))
            {
                p16Image = ArrayCompare.readImageFile(fileList[i]);
            }
        }
        // A missing image is reported as an Error rather than an Exception. Both process handlers
        // catch Error separately, so the run still ends with a message box.
        if ((dnaImage == null) && (algorithm != AlgorithmType.P16_ONLY))
        {
            throw new Error("No DNA image found into the directory '" + directory + "'.");
        }
        if (p16Image == null)
        {
            throw new Error("No P16 image found into the directory '" + directory + "'.");
        }

        // grayImage is a one-byte-per-pixel gray version of the P16 image. The three masks are
        // created from it so that all four buffers have the P16 image's size; computeRoi and
        // drawEdges accept only TYPE_BYTE_GRAY masks. Each helper then treats grayImage as scratch
        // space.
        BufferedImage grayImage = ArrayCompare.applyToNewImage(p16Image, BufferedImage.TYPE_BYTE_GRAY);
        BufferedImage roiMask = ArrayCompare.copyImage(grayImage);
        BufferedImage segmentedImage = ArrayCompare.copyImage(grayImage);
        BufferedImage bandMask = ArrayCompare.copyImage(grayImage);

        // The ROI is built from the DNA image for "Disk", "First" and "Sensitive ROI". For "P16
        // only" it is built from the P16 image itself. In both cases grayImage is the scratch
        // buffer and roiMask receives the result.
        if (algorithm != AlgorithmType.P16_ONLY)
        {
            this.applyAlgorithm(dnaImage, grayImage, roiMask, threadCount); // Gets the ROI
        }
        else
        {
            this.applyAlgorithm(p16Image, grayImage, roiMask, threadCount);
        }
        // The plain ROI mask is written before any colored copy, so it is saved even when color
        // results are turned off.
        ArrayCompare.writeImage(roiMask, saveFolder.getAbsolutePath() + "/ROI.png", 6);
        // The ROI outline is drawn in red on the DNA image, or in green on a copy of the P16 image
        // in P16-only mode. In both branches dnaImage ends up non-null, and the segmentation block
        // below relies on that.
        if (saveColorResults)
        {
            if (algorithm != AlgorithmType.P16_ONLY)
            {
                drawEdges(roiMask, 255, 0, 0, dnaImage);
                ArrayCompare.writeImage(dnaImage, saveFolder.getAbsolutePath() + "/ROI_DNA.png", 6);
            }
            else
            {
                // In P16-only mode dnaImage becomes a copy of the P16 image. This keeps p16Image
                // free of the ROI outline before segmentP16 reads its pixels.
                dnaImage = ArrayCompare.copyImage(p16Image);
                drawEdges(roiMask, 0, 255, 0, dnaImage);
                ArrayCompare.writeImage(dnaImage, saveFolder.getAbsolutePath() + "/ROI_P16.png", 6);
            }

        }

// Segmentation from the P16 image
        this.segmentP16(p16Image, grayImage, roiMask, segmentedImage, threadCount);
        // segmentP16 has left the final segmentation in segmentedImage and has also overwritten
        // grayImage with intermediate results.
        ArrayCompare.writeImage(segmentedImage, saveFolder.getAbsolutePath() + "/Segmentation.png", 6);
        // The first copyPixels call fills dnaImage with the clean P16 pixels, which also replaces
        // the red-outlined DNA picture written earlier. The green segmentation outline is then
        // drawn on p16Image and saved, and the second call copies the clean pixels back. The band
        // overlay below therefore starts from an unmarked P16 image. This only works because
        // dnaImage is non-null whenever saveColorResults is true.
        if (saveColorResults)
        {
            ArrayCompare.copyPixels(p16Image, dnaImage);
            drawEdges(segmentedImage, 0, 255, 0, p16Image);
            ArrayCompare.writeImage(p16Image, saveFolder.getAbsolutePath() + "/Segmentation_P16.png", 6);
            ArrayCompare.copyPixels(dnaImage, p16Image);
        }

// Computes the final ROI
        this.computeRoi(roiMask, grayImage, segmentedImage, bandMask, threadCount);
        // computeRoi has written the band into bandMask and has used grayImage again as scratch.
        ArrayCompare.writeImage(bandMask, saveFolder.getAbsolutePath() + "/Band.png", 6);
        if (saveColorResults)
        {
            // No restore follows because p16Image is not read again after the band overlay is
            // saved.
            drawEdges(bandMask, 0, 255, 0, p16Image);
            ArrayCompare.writeImage(p16Image, saveFolder.getAbsolutePath() + "/Band_P16.png", 6);
        }

        // Clears the per-run kernels and resets the stateful labeler and distance transform so the
        // next folder starts fresh; System.gc is only a request. Runs that throw never reach this
        // point, but both handlers exit the program in that case.
        skinKernel = null;
        eraseKernel = null;
        valleyKernel = null;
        blobLabeler.reset();
        distanceTransform.reset();
        System.gc();
        // Both toggle buttons stay pressed after a click. Deselecting them here shows the run has
        // finished.
        singleProcessButton.setSelected(false);
        processAllButton.setSelected(false);
    }

    /**
     * Builds the band mask from the segmentation. The outer rim comes from the distance transform
     * of p16Mask, the inner rim from the distance transform of fullMask, and the two are merged by
     * pixel-wise maximum. excludedEdges is the ROI mask; fullMask is scratch and is overwritten;
     * result receives the band. All four images must have the same size, because every step
     * indexes their byte arrays with one shared pixel index.
     */
    private void computeRoi(BufferedImage excludedEdges, BufferedImage fullMask, BufferedImage p16Mask, BufferedImage result, int availableProcessors)
    {
        int xSize = excludedEdges.getWidth();
        int ySize = excludedEdges.getHeight();

        // The distance array is indexed with the same row-major index as result's bytes, so its
        // length must equal the pixel count of result.
        distanceTransform.computeDistance(p16Mask, thresholdKernel);
        // Only TYPE_BYTE_GRAY results are handled, since the loops below write one byte per pixel.
        switch (result.getType())
        {
            case BufferedImage.TYPE_BYTE_GRAY:
            {
                byte[] pixels = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
                float[] distances = distanceTransform.getFloatDistances();
                // Pixels closer than the invasive margin radius
                for (int i = 0; i < distances.length; i++)
                {
                    // The test is strict: with a radius of 43, a distance of 42.5 gives 255
                    // (stored as byte -1) and a distance of exactly 43.0 gives 0.
                    if (distances[i] < invasiveMarginRadius)
                    {
                        pixels[i] = -1;
                    }
                    else
                    {
                        pixels[i] = 0;
                    }
                }
                // Gates the outer rim by the segmentation itself, so this rim and the inner rim
                // built below come from opposite sides of p16Mask.
                ArrayCompare.applyOperation(p16Mask, "!=", 0, result, 0, result);
                // Fills fullMask from p16Mask through valleyCloser. The second distance transform
                // further down measures this image, not p16Mask.
                valleyCloser.apply(p16Mask, fullMask, availableProcessors);
                // With a skin thickness above 0, every band region that touches the largest
                // component of the dilated ROI mask is removed from result as a whole, and
                // fullMask is combined with that dilated image before the second distance pass.
                if (skinThickness > 0)
                {
// Keeps only the biggest component
                    BufferedImage skinImage = dilator.apply(excludedEdges, skinKernel, availableProcessors);
                    // Labels the value-255 regions of the dilated ROI. getParents is read as one
                    // label per pixel in the loop below, so its length must be at least xSize *
                    // ySize.
                    blobLabeler.labelImage(skinImage, 255, true);
                    int[] labels = blobLabeler.getParents();
                    int[] sizes = blobLabeler.getLabelSizes();
                    // The largest component is searched from index 1 onward, leaving index 0 out
                    // of the search. Pixels carrying the winning label become 255 in labels and
                    // all others become 0, so labels turns into a 0/255 mask.
                    ArrayCompare.selectIntsByComparisonScalar(labels, "==", ArrayStatistics.indexOfMax(sizes, 1, sizes.length), 255, 0, labels);
                    pixels = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
                    byte[] originalPixels = ((DataBufferByte) fullMask.getRaster().getDataBuffer()).getData();
                    byte[] skinPixels = ((DataBufferByte) skinImage.getRaster().getDataBuffer()).getData();
                    // Combines fullMask with the dilated skin image in place. This must happen
                    // before fullMask's distance transform at the next stage.
                    ArrayCompare.selectBytesByComparisonMixed(skinPixels, "!=", 0, originalPixels, (byte) 0, originalPixels);
                    // Scans rows top to bottom. index stays equal to y * xSize + x, the same
                    // layout floodFill assumes.
                    int index = 0;
                    for (int y = 0; y < ySize; y++)
                    {
                        for (int x = 0; x < xSize; x++)
                        {
                            // A seed needs both a pixel in the largest skin component and a band
                            // pixel that is still set. After the first fill clears a region, later
                            // pixels of that region read 0 and start no new fill, so each region
                            // is flooded at most once.
                            if ((labels[index] == 255) && (pixels[index] != 0))
                            {
                                this.floodFill(pixels, xSize, ySize, x, y, index);
                            }
                            index++;
                        }
                    }
                }
                // Second distance pass, over fullMask this time. It reuses the same
                // distanceTransform object, so the first pass's distances are gone after this
                // call.
                distanceTransform.computeDistance(fullMask, thresholdKernel);
                switch (result.getType())
                {
                    case BufferedImage.TYPE_BYTE_GRAY:
                    {
                        // From here on fullMask holds the inner rim: 255 where a pixel was set and
                        // lies closer than the radius, and 0 elsewhere.
                        byte[] sourcePixels = ((DataBufferByte) fullMask.getRaster().getDataBuffer()).getData();
                        distances = distanceTransform.getFloatDistances();
                        // Both conditions are needed: a pixel that was 0 in fullMask stays 0 even
                        // when it is near. With a radius of 43, a set pixel at distance 10 becomes
                        // 255 and a set pixel at distance 50 becomes 0.
                        for (int i = 0; i < sourcePixels.length; i++)
                        {
                            if ((distances[i] < invasiveMarginRadius) && (sourcePixels[i] != 0))
                            {
                                sourcePixels[i] = -1;
                            }
                            else
                            {
                                sourcePixels[i] = 0;
                            }
                        }
                        // Gates the inner rim by p16Mask with the opposite test from the one used
                        // on the outer rim.
                        ArrayCompare.applyOperation(p16Mask, "==", 0, fullMask, 0, fullMask);
                        // The inner rim (inside the tissue) and the outer rim (outside it) never
                        // overlap, so the band is their union: the pixel-wise maximum of both masks.
                        ArrayCompare.pixelwiseMax(result, fullMask, result);
                        // The ROI mask is applied last, after the merge, so it acts on both rims
                        // at once.
                        ArrayCompare.applyOperation(excludedEdges, "==", 255, result, 0, result);
                        break;
                    }
                    default:
                    {
                        throw new IllegalArgumentException("Image type not supported (yet).");
                    }
                }
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Image type not supported (yet).");
            }
        }
    }

    /**
     * Clears, in place, the 8-connected region of 255 bytes (stored as -1) that contains the seed
     * pixel, using a breadth-first queue. buffer must be row-major with index = y * xSize + x. The
     * x and y bounds checks stop a step from wrapping into the previous or next row, which index
     * arithmetic alone would allow at row ends. Example: a 3 by 3 block of 255 seeded at its
     * centre (index 4, xSize 3) clears 4 first, queues its eight neighbours, and ends with all
     * nine at 0.
     */
    private static void floodFill(byte[] buffer, int xSize, int ySize, int x, int y, int index)
    {
        Queue queue = new Queue();
        int currentIndex;
        Offset data;

        // The Offset stores x, y and the precomputed index, so neighbours can be bounds-checked by
        // coordinate and addressed by index without multiplying.
        queue.offer(new Offset(x, y, 0, index));
        while (!queue.isEmptyQueue())
        {
            // The queue stores plain Objects, hence the cast.
            data = (Offset) queue.dequeue();
            // A pixel can be queued by several neighbours before it is processed. Re-testing it
            // here means a duplicate entry finds 0 and is skipped, so each pixel is cleared and
            // expanded once.
            if (buffer[data.index] == -1)
            {
                buffer[data.index] = 0;
                // The four edge neighbours come first and the four diagonals follow. Dropping the
                // diagonal checks would split regions that touch only at corners into separate
                // regions.
                if (data.x > 0)
                {
                    currentIndex = data.index - 1;
                    if (buffer[currentIndex] == -1)
                    {
                        queue.enqueue(new Offset(data.x - 1, data.y, 0, currentIndex));
                    }
                }
                if ((data.x + 1) < xSize)
                {
                    currentIndex = data.index + 1;
                    if (buffer[currentIndex] == -1)
                    {
                        queue.enqueue(new Offset(data.x + 1, data.y, 0, currentIndex));
                    }
                }
                if (data.y > 0)
                {
                    currentIndex = data.index - xSize;
                    if (buffer[currentIndex] == -1)
                    {
                        queue.enqueue(new Offset(data.x, data.y - 1, 0, currentIndex));
                    }
                }
                if ((data.y + 1) < ySize)
                {
                    currentIndex = data.index + xSize;
                    if (buffer[currentIndex] == -1)
                    {
                        queue.enqueue(new Offset(data.x, data.y + 1, 0, currentIndex));
                    }
                }
                if ((data.x > 0) && (data.y > 0))
                {
                    currentIndex = data.index - xSize - 1;
                    if (buffer[currentIndex] == -1)
                    {
                        queue.enqueue(new Offset(data.x - 1, data.y - 1, 0, currentIndex));
                    }
                }
                if (((data.x + 1) < xSize) && (data.y > 0))
                {
                    currentIndex = data.index - xSize + 1;
                    if (buffer[currentIndex] == -1)
                    {
                        queue.enqueue(new Offset(data.x + 1, data.y - 1, 0, currentIndex));
                    }
                }
                if ((data.x > 0) && ((data.y + 1) < ySize))
                {
                    currentIndex = data.index + xSize - 1;
                    if (buffer[currentIndex] == -1)
                    {
                        queue.enqueue(new Offset(data.x - 1, data.y + 1, 0, currentIndex));
                    }
                }
                if (((data.x + 1) < xSize) && ((data.y + 1) < ySize))
                {
                    currentIndex = data.index + xSize + 1;
                    if (buffer[currentIndex] == -1)
                    {
                        queue.enqueue(new Offset(data.x + 1, data.y + 1, 0, currentIndex));
                    }
                }
            }
        }
    }

    /**
     * Segments the P16 image inside the ROI. It builds a per-pixel chroma map in dst, runs it
     * through roiHoleFiller into outputRoi, gates that by originalRoi, thresholds according to the
     * algorithm, and then cleans the mask. dst and outputRoi are used alternately as input and
     * output, and the final mask ends in outputRoi. It needs valleyKernel and eraseKernel already
     * built by segmentDirectory.
     */
    private void segmentP16(BufferedImage src, BufferedImage dst, BufferedImage originalRoi, BufferedImage outputRoi, int availableProcessors)
    {
        // Only TYPE_3BYTE_BGR input is handled, because the loop reads three bytes per pixel in
        // blue, green, red order.
        switch (src.getType())
        {
            case BufferedImage.TYPE_3BYTE_BGR:
            {
                byte[] srcPixels = ((DataBufferByte) src.getRaster().getDataBuffer()).getData();
                byte[] dstPixels = ((DataBufferByte) dst.getRaster().getDataBuffer()).getData();
                byte blueValue;
                byte greenValue;
                byte redValue;

                // in walks three bytes per pixel and out walks one, so dst must hold exactly one
                // byte per source pixel. Each output byte is the largest absolute difference
                // between two channels. Example: B=200, G=120, R=90 gives 80, 110 and 30, so 110
                // is stored. A neutral gray pixel gives 0. The result is between 0 and 255, so the
                // byte cast loses nothing when read back unsigned.
                for (int in = 0, out = 0; in < srcPixels.length; in += 3, out++)
                {
                    blueValue = srcPixels[in];
                    greenValue = srcPixels[in + 1];
                    redValue = srcPixels[in + 2];
// Maximum difference between the three color channels of the pixel
                    dstPixels[out] = (byte) Math.max(Math.abs((blueValue & 0xFF) - (greenValue & 0xFF)), Math.max(Math.abs((blueValue & 0xFF) - (redValue & 0xFF)), Math.abs((greenValue & 0xFF) - (redValue & 0xFF))));
                }
                // outputRoi is overwritten here; the ROI is applied to it only by the next line.
                roiHoleFiller.filterInPlace(dst, structuringElement, outputRoi, availableProcessors);
                // Gates the result by the ROI mask from applyAlgorithm, so the thresholds below
                // work only on pixels the ROI allows.
                ArrayCompare.applyOperation(originalRoi, "!=", 0, outputRoi, 0, outputRoi);

                // The three DNA-based algorithms combine a triangleThreshold pass with a segmenter
                // pass and then gate the result by dst. "P16 only" uses the segmenter pass alone.
                // Any other value throws, which cannot happen when algorithm was set by
                // segmentDirectory.
                switch (algorithm)
                {
                    case AlgorithmType.DISK:
                    case AlgorithmType.FIRST:
                    case AlgorithmType.SENSITIVE_ROI:
                    {
                        triangleThreshold.thresholdWithChannel(outputRoi, dst, 0, availableProcessors);
                        segmenter.thresholdWithChannel(outputRoi, outputRoi, 0, availableProcessors);
                        ArrayCompare.applyOperation(dst, "!=", 0, outputRoi, 0, outputRoi);
                        break;
                    }
                    // In P16-only mode dst still holds the roiHoleFiller input when the cleaning
                    // chain below overwrites it.
                    case AlgorithmType.P16_ONLY:
                    {
                        segmenter.thresholdWithChannel(outputRoi, outputRoi, 0, availableProcessors);
                        break;
                    }
                    default:
                    {
                        throw new IllegalArgumentException("Unknown algorithm, must not occur.");
                    }
                }
                // segmentCleaner runs with valleyKernel from outputRoi into dst. smallObjectEraser
                // then runs with eraseKernel from dst back into outputRoi, so the changing width
                // and radius fields act at these two steps.
                segmentCleaner.apply(outputRoi, valleyKernel, dst, availableProcessors);
                smallObjectEraser.apply(dst, eraseKernel, outputRoi, availableProcessors);
                // Removes small blobs in place using the segmentation hole size, with the labeler
                // passed in for the operation to use.
                closingOperator.removeSmallBlobs(outputRoi, blobLabeler, segmentationHoleSize, true, outputRoi);
                // Relabels after blob removal so filterBySize sees the current mask. Components
                // smaller than the delete size are then dropped from outputRoi.
                blobLabeler.labelImage(outputRoi, 0, true);
                blobLabeler.filterBySize(outputRoi, segmentationDeleteSize);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Image P16 type not supported (yet).");
            }
        }
    }

    /**
     * Builds the ROI mask in dst from src, with tmp as scratch. "Disk" and "P16 only" threshold a
     * per-pixel chroma test and finish with their own cleanup, then return. "First" and "Sensitive
     * ROI" break out to the shared cleanup after the switch. Every path ends with small-hole
     * removal, labeling and size filtering driven by roiHoleSize and roiDeleteSize.
     */
    private void applyAlgorithm(BufferedImage src, BufferedImage tmp, BufferedImage dst, int availableProcessors)
    {
        // Branches on the algorithm field, which segmentDirectory sets just before calling here.
        switch (algorithm)
        {
            case AlgorithmType.DISK:
            {
                switch (src.getType())
                {
                    case BufferedImage.TYPE_3BYTE_BGR:
                    {
                        byte[] outputData = ((DataBufferByte) tmp.getRaster().getDataBuffer()).getData();
                        byte[] inputData = ((DataBufferByte) src.getRaster().getDataBuffer()).getData();

                        // p walks three bytes per pixel in blue, green, red order and index walks
                        // one byte per pixel in tmp.
                        for (int p = 0, index = 0; p < inputData.length; p += 3, index++)
                        {
                            byte blueValue = inputData[p];
                            byte greenValue = inputData[p + 1];
                            byte redValue = inputData[p + 2];
                            // A pixel is marked 255 when any two channels differ by more than 5.
                            // Example: B=100, G=104, R=107 gives differences 4, 7 and 3; since 7 >
                            // 5 the pixel is set. A gray pixel with equal channels stays 0.
                            if ((5 < Math.abs((blueValue & 0xFF) - (greenValue & 0xFF))) || (5 < Math.abs((blueValue & 0xFF) - (redValue & 0xFF))) || (5 < Math.abs((greenValue & 0xFF) - (redValue & 0xFF))))
                            {
                                outputData[index] = (byte) -1;
                            }
                            else
                            {
                                outputData[index] = 0;
                            }
                        }
                        // The mask passes from tmp to dst and back to tmp, so removeSmallBlobs
                        // reads tmp and writes the final ROI into dst.
                        segmentCleaner.apply(tmp, structuringElement, dst, availableProcessors);
                        smallObjectEraser.apply(dst, structuringElement, tmp, availableProcessors);
                        closingOperator.removeSmallBlobs(tmp, blobLabeler, roiHoleSize, true, dst);
                        blobLabeler.labelImage(dst, 0, true);
                        // Returns here instead of breaking so the shared cleanup after the switch
                        // does not run a second time.
                        blobLabeler.filterBySize(dst, roiDeleteSize);
                        return;
                    }
                    default:
                    {
                        throw new IllegalArgumentException("Image type not supported (yet). Color image with 3 channels required!");
                    }
                }
            }
            // Thresholds src with segmenter into tmp, runs valleyCloser on tmp in place, and then
            // applies the same two-step morphology as the other pipelines. The shared cleanup
            // after the switch finishes the mask.
            case AlgorithmType.FIRST:
            {
                // Unlike "Disk" and "P16 only", this path does not check the image type itself and
                // relies on the operators to accept src.
                segmenter.apply(src, tmp, availableProcessors);
                valleyCloser.apply(tmp, tmp, availableProcessors);
                segmentCleaner.apply(tmp, structuringElement, dst, availableProcessors);
                smallObjectEraser.apply(dst, structuringElement, tmp, availableProcessors);
                break;
            }
            // Combines two thresholds: the minimum threshold, or the mean threshold if the minimum
            // one throws any exception, goes into tmp, and the triangle threshold goes into dst.
            // The two are merged into tmp by keeping the smaller value at each pixel.
            case AlgorithmType.SENSITIVE_ROI:
            {
                // Any exception from primarySegmenter is swallowed and replaced by the fallback
                // result. Nothing records which threshold was used.
                try
                {
                    primarySegmenter.apply(src, tmp, availableProcessors);
                }
                catch (Exception e)
                {
                    fallbackSegmenter.apply(src, tmp, availableProcessors);
                }
                // Writes into dst, which at this point is only scratch; the final ROI is written
                // to dst later by the shared cleanup.
                triangleThreshold.apply(src, dst, availableProcessors);
                // Keeps, pixel by pixel, the minimum of both masks
                if (ArrayCompare.hasSameTypeAndSize(tmp, dst) && ArrayCompare.hasSameTypeAndSize(tmp, tmp))
                {
                    // Each supported pixel layout needs the helper that matches its data buffer:
                    // ints, bytes, unsigned shorts, or packed one-bit pixels.
                    switch (tmp.getType())
                    {
                        case BufferedImage.TYPE_INT_RGB:
                        case BufferedImage.TYPE_INT_ARGB:
                        case BufferedImage.TYPE_INT_BGR:
                        {
                            int[] tmpData = ((DataBufferInt) tmp.getRaster().getDataBuffer()).getData();
                            int[] dstData = ((DataBufferInt) dst.getRaster().getDataBuffer()).getData();
                            // For each element, keeps tmp when tmp <= dst and dst otherwise,
                            // storing the result in tmp. Example: 255 against 0 leaves 0, so a
                            // pixel survives only where both thresholds set it.
                            ArrayCompare.selectIntsByComparison(tmpData, "<=", dstData, tmpData, dstData, tmpData);
                            break;
                        }
                        case BufferedImage.TYPE_3BYTE_BGR:
                        case BufferedImage.TYPE_4BYTE_ABGR:
                        case BufferedImage.TYPE_BYTE_GRAY:
                        {
                            byte[] tmpData = ((DataBufferByte) tmp.getRaster().getDataBuffer()).getData();
                            byte[] dstData = ((DataBufferByte) dst.getRaster().getDataBuffer()).getData();
                            ArrayCompare.selectBytesByComparison(tmpData, "<=", dstData, tmpData, dstData, tmpData);
                            break;
                        }
                        case BufferedImage.TYPE_USHORT_GRAY:
                        {
                            short[] tmpData = ((DataBufferUShort) tmp.getRaster().getDataBuffer()).getData();
                            short[] dstData = ((DataBufferUShort) dst.getRaster().getDataBuffer()).getData();
                            ArrayCompare.compareShortsPairSelectShorts(tmpData, "<=", dstData, tmpData, dstData, tmpData);
                            break;
                        }
                        // TYPE_BYTE_BINARY packs several pixels into each byte, so this helper
                        // needs the width and height to find each pixel's bits.
                        case BufferedImage.TYPE_BYTE_BINARY:
                        {
                            byte[] tmpData = ((DataBufferByte) tmp.getRaster().getDataBuffer()).getData();
                            byte[] dstData = ((DataBufferByte) dst.getRaster().getDataBuffer()).getData();
                            ArrayCompare.compareBitPlanesSelect(tmpData, "<=", dstData, tmpData, dstData, tmpData, tmp.getWidth(), tmp.getHeight());
                            break;
                        }
                        default:
                        {
                            throw new IllegalArgumentException("Image type not supported.");
                        }
                    }
                    // After the merge, tmp passes through valleyCloser and then the two-step
                    // morphology, and the shared cleanup finishes the mask.
                    valleyCloser.apply(tmp, tmp, availableProcessors);
                    segmentCleaner.apply(tmp, structuringElement, dst, availableProcessors);
                    smallObjectEraser.apply(dst, structuringElement, tmp, availableProcessors);
                    break;
                }
                // Reached only when the size and type check fails, because a successful merge
                // breaks out of the switch before this line.
                throw new IllegalArgumentException("Images must have same dimensions and type.");
            }
            // Same steps as "Disk", but with a chroma limit of 19 and with smallObjectEraser
            // running before segmentCleaner.
            case AlgorithmType.P16_ONLY:
            {
                switch (src.getType())
                {
                    case BufferedImage.TYPE_3BYTE_BGR:
                    {
                        byte[] outputData = ((DataBufferByte) tmp.getRaster().getDataBuffer()).getData();
                        byte[] inputData = ((DataBufferByte) src.getRaster().getDataBuffer()).getData();

                        for (int p = 0, index = 0; p < inputData.length; p += 3, index++)
                        {
                            byte blueValue = inputData[p];
                            byte greenValue = inputData[p + 1];
                            byte redValue = inputData[p + 2];
                            // A pixel is set only when two channels differ by more than 19.
                            // Example: B=100, G=104, R=107 has a largest difference of 7, so it
                            // stays 0 here, although "Disk" would set it.
                            if ((19 < Math.abs((blueValue & 0xFF) - (greenValue & 0xFF))) || (19 < Math.abs((blueValue & 0xFF) - (redValue & 0xFF))) || (19 < Math.abs((greenValue & 0xFF) - (redValue & 0xFF))))
                            {
                                outputData[index] = (byte) -1;
                            }
                            else
                            {
                                outputData[index] = 0;
                            }
                        }
                        // Runs in the opposite order to the "Disk" path, but still ends in tmp,
                        // which is what removeSmallBlobs reads.
                        smallObjectEraser.apply(tmp, structuringElement, dst, availableProcessors);
                        segmentCleaner.apply(dst, structuringElement, tmp, availableProcessors);
                        // Writes the final ROI into dst before labeling and size filtering, the
                        // same as the shared cleanup at the end of the method.
                        closingOperator.removeSmallBlobs(tmp, blobLabeler, roiHoleSize, true, dst);
                        blobLabeler.labelImage(dst, 0, true);
                        blobLabeler.filterBySize(dst, roiDeleteSize);
                        return;
                    }
                    default:
                    {
                        throw new IllegalArgumentException("Image type not supported (yet). Color image with 3 channels required!");
                    }
                }
            }
            default:
            {
                throw new IllegalArgumentException("Unknown algorithm, must not occur.");
            }
        }
        // Shared cleanup for "First" and "Sensitive ROI": holes up to roiHoleSize are filled from
        // tmp into dst, and components smaller than roiDeleteSize are then removed from dst.
        closingOperator.removeSmallBlobs(tmp, blobLabeler, roiHoleSize, true, dst);
        blobLabeler.labelImage(dst, 0, true);
        blobLabeler.filterBySize(dst, roiDeleteSize);
    }

    /**
     * Draws the outline of every region of a gray label image onto a three-byte color image. A
     * pixel counts as outline when its value is above 1 and it lies on the image border or differs
     * from any of its four edge neighbours. Width and height come from output, so input must have
     * the same size. The byte offsets assume output stores three bytes per pixel in blue, green,
     * red order.
     */
    private static void drawEdges(BufferedImage input, int redValue, int greenValue, int blueValue, BufferedImage output)
    {
        // outIndex advances by 3 for each step of index, which ties every mask pixel to its three
        // color bytes.
        int xSize = output.getWidth();
        int ySize = output.getHeight();

        // Only TYPE_BYTE_GRAY label images are handled.
        switch (input.getType())
        {
            case BufferedImage.TYPE_BYTE_GRAY:
            {
                byte[] labelArray = ((DataBufferByte) input.getRaster().getDataBuffer()).getData();
                byte[] outputArray = ((DataBufferByte) output.getRaster().getDataBuffer()).getData();

                int index = 0;
                int outIndex = 0;
                for (int y = 0; y < ySize; y++)
                {
                    for (int x = 0; x < xSize; x++)
                    {
                        // Bytes are read unsigned, so a mask value stored as -1 counts as 255 and
                        // passes the test.
                        int temp = labelArray[index] & 0xFF;
                        // Values 0 and 1 are treated as background and are never outlined.
                        if (temp > 1)
                        {
                            boolean found = false;
                            // Border pixels are outlined without reading their neighbours. Testing
                            // them first also keeps the index - 1, index + 1 and index ± xSize
                            // reads inside the array for the other pixels.
                            if ((x == 0) || (y == 0) || (x == (xSize - 1)) || (y == (ySize - 1)))
                            {
                                found = true;
                            }
                            else if ((labelArray[index - 1] & 0xFF) != temp)
                            {
                                found = true;
                            }
                            else if ((labelArray[index + 1] & 0xFF) != temp)
                            {
                                found = true;
                            }
                            else if ((labelArray[index - xSize] & 0xFF) != temp)
                            {
                                found = true;
                            }
                            else if ((labelArray[index + xSize] & 0xFF) != temp)
                            {
                                found = true;
                            }
                            // Example: in a mask where a region of 255 meets 0, each 255 pixel
                            // next to a 0 gets the outline color, while the region's interior
                            // keeps its image colors.
                            if (found)
                            {
                                // The first byte of a pixel is set to 0 and the next two to
                                // greenValue and redValue, so (255, 0, 0) gives pure red and (0,
                                // 255, 0) pure green.
                                outputArray[outIndex] = (byte) 0;
                                outputArray[outIndex + 1] = (byte) greenValue;
                                outputArray[outIndex + 2] = (byte) redValue;
                            }
                        }
                        index++;
                        outIndex += 3;
                    }
                }
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Image type not supported (yet).");
            }
        }
    }

    /**
     * Form widgets, all created in initComponents. segmentDirectory reads the text fields, the
     * check box and the combo box only when a run starts.
     */
    private JComboBox algorithmSelector;
    private JMenuItem aboutItem;
    private JMenuItem quitItem;
    private JMenuBar menuBar;
    private JMenu fileMenu;
    private JMenu helpMenu;
    private JToggleButton selectButton;
    private JToggleButton processAllButton;
    private JToggleButton singleProcessButton;
    private JCheckBox saveColorCheckBox;
    private JLabel algorithmLabel;
    private JMenuItem documentationItem;
    private JLabel invasiveMarginLabel;
    private JLabel directoryLabel;
    private JLabel valleyLabel;
    private JLabel roiDeleteLabel;
    private JLabel segmentationDeleteLabel;
    private JLabel dnaExtensionLabel;
    private JLabel roiHoleLabel;
    private JLabel segmentationHoleLabel;
    private JLabel eraseRadiusLabel;
    private JLabel p16ExtensionLabel;
    private JLabel skinThicknessLabel;
    private JTextField invasiveMarginField;
    /**
     * Package-private and used only to display the folder chosen through the Select button.
     */
    JTextField directoryField;
    private JTextField valleyWidthField;
    private JTextField roiDeleteField;
    private JTextField segmentationDeleteField;
    private JTextField dnaExtensionField;
    private JTextField roiHoleField;
    private JTextField segmentationHoleField;
    private JTextField eraseRadiusField;
    private JTextField p16ExtensionField;
    private JTextField skinThicknessField;

    /**
     * Creates every widget, copies the default parameter fields into the text fields, connects
     * each listener to its handler method, and arranges everything with GroupLayout. It must
     * finish before any handler can run, since segmentDirectory reads these widgets.
     */
    private void initComponents()
    {
        directoryField = new JTextField();
        directoryLabel = new JLabel();
        singleProcessButton = new JToggleButton();
        processAllButton = new JToggleButton();
        dnaExtensionLabel = new JLabel();
        p16ExtensionLabel = new JLabel();
        dnaExtensionField = new JTextField();
        p16ExtensionField = new JTextField();
        roiHoleLabel = new JLabel();
        roiHoleField = new JTextField();
        segmentationHoleField = new JTextField();
        segmentationHoleLabel = new JLabel();
        invasiveMarginLabel = new JLabel();
        saveColorCheckBox = new JCheckBox();
        selectButton = new JToggleButton();
        invasiveMarginField = new JTextField();
        algorithmSelector = new JComboBox<>();
        algorithmLabel = new JLabel();
        roiDeleteField = new JTextField();
        roiDeleteLabel = new JLabel();
        segmentationDeleteLabel = new JLabel();
        segmentationDeleteField = new JTextField();
        eraseRadiusLabel = new JLabel();
        valleyLabel = new JLabel();
        eraseRadiusField = new JTextField();
        valleyWidthField = new JTextField();
        skinThicknessLabel = new JLabel();
        skinThicknessField = new JTextField();
        menuBar = new JMenuBar();
        fileMenu = new JMenu();
        quitItem = new JMenuItem();
        helpMenu = new JMenu();
        aboutItem = new JMenuItem();
        documentationItem = new JMenuItem();

        // Closing the window ends the JVM.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setResizable(false);
        directoryField.setText(directory);

        directoryLabel.setText("Directory(ies)");

        singleProcessButton.setText("Single Process");
        singleProcessButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                singleProcessButtonActionPerformed(evt);
            }
        });

        processAllButton.setText("Process All");
        processAllButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                processAllButtonActionPerformed(evt);
            }
        });

        dnaExtensionLabel.setText("DNA extension");

        p16ExtensionLabel.setText("P16 extension");

        // Default substrings used to tell DNA files from P16 files. They are matched with
        // contains, not as extensions.
        dnaExtensionField.setText("One");

        // The P16 substring is tested only for files that did not match the DNA test, except in
        // P16-only mode.
        p16ExtensionField.setText("Two");
        p16ExtensionField.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                p16ExtensionFieldActionPerformed(evt);
            }
        });

        roiHoleLabel.setText("Fill R.O.I holes               <=");
        roiHoleLabel.setPreferredSize(new java.awt.Dimension(110, 16));

        roiHoleField.setText(String.valueOf(roiHoleSize));
        roiHoleField.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                roiHoleFieldActionPerformed(evt);
            }
        });

        segmentationHoleField.setText(String.valueOf(segmentationHoleSize));
        segmentationHoleField.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                segmentationHoleFieldActionPerformed(evt);
            }
        });

        segmentationHoleLabel.setText("Fill Segmentation holes <=");
        segmentationHoleLabel.setPreferredSize(new java.awt.Dimension(110, 16));
        segmentationHoleLabel.setSize(new java.awt.Dimension(45, 16));

        invasiveMarginLabel.setText("Invasive margin radius    =");
        invasiveMarginLabel.setPreferredSize(new java.awt.Dimension(110, 16));
        invasiveMarginLabel.setSize(new java.awt.Dimension(45, 16));

        saveColorCheckBox.setSelected(saveColorResults);
        saveColorCheckBox.setText("Save color results?");
        saveColorCheckBox.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                saveColorCheckBoxActionPerformed(evt);
            }
        });

        selectButton.setText("Select");
        selectButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                selectButtonActionPerformed(evt);
            }
        });

        invasiveMarginField.setText(String.valueOf(invasiveMarginRadius));
        invasiveMarginField.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                invasiveMarginFieldActionPerformed(evt);
            }
        });

        // The order of these four names defines the indices 0 to 3 that segmentDirectory maps to
        // algorithms and output folders.
        algorithmSelector.setModel(new DefaultComboBoxModel<>(new String[]
        {
            "P16 only", "Disk", "First", "Sensitive ROI"
        }));
        algorithmSelector.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                algorithmSelectorActionPerformed(evt);
            }
        });

        algorithmLabel.setText("Algorithm");

        roiDeleteField.setText(String.valueOf(roiDeleteSize));
        roiDeleteField.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                roiDeleteFieldActionPerformed(evt);
            }
        });

        roiDeleteLabel.setText("Delete R.O.I                   <=");
        roiDeleteLabel.setPreferredSize(new java.awt.Dimension(110, 16));

        segmentationDeleteLabel.setText("Delete Segmentation     <=");
        segmentationDeleteLabel.setPreferredSize(new java.awt.Dimension(110, 16));
        segmentationDeleteLabel.setSize(new java.awt.Dimension(45, 16));

        segmentationDeleteField.setText(String.valueOf(segmentationDeleteSize));
        segmentationDeleteField.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                segmentationDeleteFieldActionPerformed(evt);
            }
        });

        eraseRadiusLabel.setText("Erase when radius         <=");
        eraseRadiusLabel.setPreferredSize(new java.awt.Dimension(110, 16));
        eraseRadiusLabel.setSize(new java.awt.Dimension(45, 16));

        valleyLabel.setText("Close valleys, width      <=");
        valleyLabel.setPreferredSize(new java.awt.Dimension(110, 16));
        valleyLabel.setSize(new java.awt.Dimension(45, 16));

        eraseRadiusField.setText(String.valueOf(eraseRadius));
        eraseRadiusField.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                eraseRadiusFieldActionPerformed(evt);
            }
        });

        valleyWidthField.setText(String.valueOf(valleyWidth));
        valleyWidthField.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                valleyWidthFieldActionPerformed(evt);
            }
        });

        skinThicknessLabel.setText("Skin thickness                 =");
        skinThicknessLabel.setPreferredSize(new java.awt.Dimension(110, 16));
        skinThicknessLabel.setSize(new java.awt.Dimension(45, 16));

        skinThicknessField.setText(String.valueOf(skinThickness));
        skinThicknessField.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                skinThicknessFieldActionPerformed(evt);
            }
        });

        fileMenu.setText("File");

        quitItem.setText("Quit");
        quitItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                quitItemActionPerformed(evt);
            }
        });

        fileMenu.add(quitItem);

        menuBar.add(fileMenu);

        helpMenu.setText("Help");

        aboutItem.setText("About");
        aboutItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                aboutItemActionPerformed(evt);
            }
        });

        helpMenu.add(aboutItem);

        documentationItem.setLabel("Documentation");
        documentationItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                documentationItemActionPerformed(evt);
            }
        });

        helpMenu.add(documentationItem);

        menuBar.add(helpMenu);

        setJMenuBar(menuBar);

        // GroupLayout requires every component to appear in both the horizontal and the vertical
        // group. Adding a widget to only one of them makes layout fail.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(directoryLabel, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addComponent(singleProcessButton)
                                                                .addGap(86, 86, 86)
                                                                .addComponent(processAllButton))
                                                        .addComponent(directoryField, GroupLayout.PREFERRED_SIZE, 337, GroupLayout.PREFERRED_SIZE))
                                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                                .addGroup(layout.createSequentialGroup()
                                                                                        .addComponent(dnaExtensionLabel)
                                                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                                                        .addComponent(dnaExtensionField, GroupLayout.PREFERRED_SIZE, 102, GroupLayout.PREFERRED_SIZE))
                                                                                .addGroup(layout.createSequentialGroup()
                                                                                        .addComponent(p16ExtensionLabel)
                                                                                        .addGap(18, 18, 18)
                                                                                        .addComponent(p16ExtensionField, GroupLayout.PREFERRED_SIZE, 102, GroupLayout.PREFERRED_SIZE)))
                                                                        .addGroup(layout.createSequentialGroup()
                                                                                .addComponent(algorithmLabel, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                                .addComponent(algorithmSelector, GroupLayout.PREFERRED_SIZE, 118, GroupLayout.PREFERRED_SIZE)))
                                                                .addGap(18, 18, 18)
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addGroup(layout.createSequentialGroup()
                                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                                                                        .addGroup(layout.createSequentialGroup()
                                                                                                .addComponent(segmentationHoleLabel, GroupLayout.PREFERRED_SIZE, 177, GroupLayout.PREFERRED_SIZE)
                                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 18, Short.MAX_VALUE)
                                                                                                .addComponent(segmentationHoleField, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE))
                                                                                        .addGroup(layout.createSequentialGroup()
                                                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                                                                                        .addComponent(segmentationDeleteLabel, GroupLayout.DEFAULT_SIZE, 189, Short.MAX_VALUE)
                                                                                                        .addComponent(roiDeleteLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                                                        .addComponent(eraseRadiusLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 189, Short.MAX_VALUE)
                                                                                                        .addComponent(valleyLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 189, Short.MAX_VALUE))
                                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                                                        .addComponent(roiDeleteField, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE)
                                                                                                        .addComponent(segmentationDeleteField, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE)
                                                                                                        .addComponent(eraseRadiusField, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE)
                                                                                                        .addComponent(valleyWidthField, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE)))
                                                                                .addComponent(selectButton))
                                                                        .addGap(0, 0, Short.MAX_VALUE))
                                                                .addGroup(layout.createSequentialGroup()
                                                                        .addComponent(roiHoleLabel, GroupLayout.PREFERRED_SIZE, 177, GroupLayout.PREFERRED_SIZE)
                                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                        .addComponent(roiHoleField, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE))
                                                                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                                        .addGap(0, 0, Short.MAX_VALUE)
                                                                        .addComponent(saveColorCheckBox))))
                                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                                .addGap(0, 0, Short.MAX_VALUE)
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                                        .addComponent(skinThicknessLabel, GroupLayout.PREFERRED_SIZE, 177, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(invasiveMarginLabel, GroupLayout.PREFERRED_SIZE, 177, GroupLayout.PREFERRED_SIZE))
                                                                .addGap(18, 18, 18)
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addComponent(invasiveMarginField, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(skinThicknessField, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 103, GroupLayout.PREFERRED_SIZE))))
                                                .addContainerGap())))
        );
        // Rows run top to bottom: the extension fields beside the hole-fill fields, then the
        // delete, erase, valley, margin and skin rows, then the check box and algorithm selector,
        // the folder row, and finally the two process buttons.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(23, 23, 23)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                        .addComponent(dnaExtensionLabel)
                                                        .addComponent(dnaExtensionField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                        .addComponent(p16ExtensionLabel)
                                                        .addComponent(p16ExtensionField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                                                .addGroup(layout.createSequentialGroup()
                                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                                .addComponent(roiHoleLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                .addComponent(roiHoleField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                                .addComponent(segmentationHoleLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                .addComponent(segmentationHoleField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(roiDeleteLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(roiDeleteField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(segmentationDeleteLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(segmentationDeleteField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(eraseRadiusLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(eraseRadiusField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(valleyWidthField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(valleyLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(invasiveMarginField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(invasiveMarginLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(skinThicknessField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(skinThicknessLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 12, Short.MAX_VALUE)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(saveColorCheckBox)
                                                .addComponent(algorithmSelector, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(algorithmLabel))
                                        .addGap(18, 18, 18)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(directoryLabel)
                                                .addComponent(directoryField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(selectButton))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(singleProcessButton)
                                                .addComponent(processAllButton))
                                        .addContainerGap())
        );

        // Sizes the frame to its preferred layout. The frame was made non-resizable earlier, so
        // that size is kept.
        pack();
    }

    /**
     * Ends the program immediately with status 0.
     */
    private void quitItemActionPerformed(java.awt.event.ActionEvent evt)
    {
        System.exit(0);
    }

    /**
     * Times one call of segmentDirectory on the current directory field. The completion message is
     * shown only when the call returns normally.
     */
    private void singleProcessButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        TimedMarkers chronometer = new TimedMarkers();
        int timerId = chronometer.addMarker();
        try
        {
            this.segmentDirectory(directory);
        }
        catch (Error e)
        {
            // After showing the message box and printing the stack trace, the program exits with
            // status 0, so a failed run also closes the tool.
            new MessageBox(0, e.toString(), "Error: " + e.getMessage());
            e.printStackTrace();
            System.exit(0);
        }
        catch (Exception e)
        {
            new MessageBox(0, e.toString(), "Exception: " + e.getMessage());
            e.printStackTrace();
            System.exit(0);
        }
        // Elapsed time in seconds since the marker was added. The marker is removed once it has
        // been read.
        double seconds = chronometer.elapsedSeconds(timerId);
        chronometer.removeMarker(timerId);
        System.out.println("Done: single directory processed in " + seconds + "s");
        new MessageBox(0, "Done!\nSingle directory segmented in " + seconds + "s", "Segmentation over");
    }

    /**
     * Processes each immediate subfolder of the current directory in turn; the directory itself is
     * not processed. The frame is disabled during the loop and re-enabled afterwards. A failure in
     * any subfolder ends the program, so the summary appears only when all of them succeed.
     */
    private void processAllButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        File[] directories;
        // null means the path could not be listed. A folder without subfolders gives an empty
        // array instead, which runs zero iterations and reports "0 directories".
        if ((directories = new File(directory).listFiles(file -> file.isDirectory())) == null)
        {
            new MessageBox(0, "No sub-directories found!", "Nothing to process");
            return;
        }
        // Disables the form for the length of the loop. This only matters once control returns to
        // the event thread, because the loop itself holds that thread.
        this.setEnabled(false);
        TimedMarkers chronometer = new TimedMarkers();
        int timerId = chronometer.addMarker();
        // Each subfolder goes through the full segmentDirectory run, so the algorithm, parameters
        // and kernels are re-read from the form for every folder.
        for (int i = 0; i < directories.length; i++)
        {
            try
            {
                this.segmentDirectory(directories[i].getAbsolutePath());
            }
            catch (Error e)
            {
                new MessageBox(0, e.toString(), "Error: " + e.getMessage());
                e.printStackTrace();
                System.exit(0);
            }
            catch (Exception e)
            {
                new MessageBox(0, e.toString(), "Exception: " + e.getMessage());
                e.printStackTrace();
                System.exit(0);
            }
        }
        double seconds = chronometer.elapsedSeconds(timerId);
        chronometer.removeMarker(timerId);
        this.setEnabled(true);
        // The suffix is chosen by count: 1 gives "directory", while 0 or 3 give "directories".
        System.out.println("Done:" + directories.length + " director" + (directories.length == 1 ? "y" : "ies") + " in " + seconds + "s");
        new MessageBox(0, "All Done!\n" + directories.length + " director" + (directories.length == 1 ? "y" : "ies") + " in " + seconds + "s",
                "Segmentations over");
    }

    /**
     * Opens a chooser starting at the current directory. A null result leaves directory and the
     * text field unchanged.
     */
    private void selectButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        File file;
        // The chosen path becomes the folder both process buttons will use.
        if ((file = ArrayCompare.chooseFile(directory, false)) != null)
        {
            directory = file.getAbsolutePath();
            directoryField.setText(file.getAbsolutePath());
            directoryField.repaint();
        }
    }

    /**
     * Does nothing; the check box's state is read by segmentDirectory when a run starts.
     */
    private void saveColorCheckBoxActionPerformed(java.awt.event.ActionEvent evt)
    {
    }

    /**
     * Shows aboutText in a message box.
     */
    private void aboutItemActionPerformed(java.awt.event.ActionEvent evt)
    {
        new MessageBox(0, aboutText, "About this software");
    }

    /**
     * Shows documentationText in a message box.
     */
    private void documentationItemActionPerformed(java.awt.event.ActionEvent evt)
    {
        new MessageBox(0, documentationText, "Quick Documentation");
    }

    /**
     * Does nothing, like the other field handlers below. Each field's value is parsed only when
     * segmentDirectory starts a run, so pressing Enter in a field changes nothing by itself.
     */
    private void roiDeleteFieldActionPerformed(java.awt.event.ActionEvent evt)
    {
    }

    private void segmentationDeleteFieldActionPerformed(java.awt.event.ActionEvent evt)
    {
    }

    private void eraseRadiusFieldActionPerformed(java.awt.event.ActionEvent evt)
    {
    }

    private void valleyWidthFieldActionPerformed(java.awt.event.ActionEvent evt)
    {
    }

    private void skinThicknessFieldActionPerformed(java.awt.event.ActionEvent evt)
    {
    }

    private void roiHoleFieldActionPerformed(java.awt.event.ActionEvent evt)
    {
    }

    private void segmentationHoleFieldActionPerformed(java.awt.event.ActionEvent evt)
    {
    }

    private void invasiveMarginFieldActionPerformed(java.awt.event.ActionEvent evt)
    {
    }

    /**
     * Does nothing; segmentDirectory reads the selected index when a run starts.
     */
    private void algorithmSelectorActionPerformed(java.awt.event.ActionEvent evt)
    {
    }

    private void p16ExtensionFieldActionPerformed(java.awt.event.ActionEvent evt)
    {
    }
}
