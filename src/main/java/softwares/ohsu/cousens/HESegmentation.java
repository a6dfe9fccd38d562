package softwares.ohsu.cousens;

import imagefx.DilationOperator;

import imagefx.ErosionOperator;

import app.morph.StructuringElement;

import imagefx.ridge.RidgeDetector;

import app.intensity.LandmarkLinearMapper;

import app.filter.InvertFilter;

import app.filter.RankMorphologyFilter;

import app.filter.gradient.GradientMagnitude;

import morph.iterative.IterativeDilation;

import morph.reconstruction.HybridReconstruction;

import image.morphology.MorphologicalReconstruction;

import app.labeling.ComponentLabeler;

import app.math.shape.NeighborOffset;

import util.collections.Queue;

import imaging.ArrayCompare;

import imaging.ArrayStatistics;

import app.windows.ColorPalette;

import painting.ImagePainter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Segments nuclei in an RGB image inputDir/resultName using the mask
 * inputDir/final_mask/resultName with .png replaced by _.png (a.png uses a_.png). It writes the
 * cleaned nuclei, label masks, edges and an overlay into outputDir. The filter fields are created
 * once and reused, so their results carry state from call to call.
 */
public class HESegmentation {

	/*
	filters
	 */

	static {

		/*
		filters
		 */

		FilenameFilter PNG_NAME_FILTER = (File dir, String filename) -> {

			// filter extensions valid image extensions: .png or .PNG

			if (filename.charAt(0) != '.' && !filename.contains("DS_Store") && ( filename.endsWith(".png") || filename.endsWith(".PNG") )) return true;

			// mask everything else

			return false;
		};

	}

	/*
	functional data members, instanced once and for all in the constructor
	 */

	private IterativeDilation nucleiCounter = new IterativeDilation();

	// structuring elements

	private StructuringElement kernelMinus2, kernelMinus1, kernelMinus9;

	// contrast stretching of the nuclei counting image

	private LandmarkLinearMapper thresholder;

	// filter used to mark nucleies in a mask

	private DilationOperator nucleiFilter;

	// filter applied to the gray image

	private InvertFilter inverter;

	// blob detector on the nuclei counting image

	private RidgeDetector maskBuilder;

	// closing operator on the RGB image

	private RankMorphologyFilter closeOperator;

	// lapace operator

	private GradientMagnitude gradientOperator;

	// reconstruction used to clean the nuclei mask

	private HybridReconstruction overlayBuilder;

	// component labeler used to remove small areas

	private ComponentLabeler labeler;

	// reconstruction filter producing the labels and the edges

	private MorphologicalReconstruction maskFiller;

	/*
	 * processing method to discover and segment nuclei starting from the input RGB image and the relative labFX mask
	 * 
	 * @param inputDir
	 * 
	 * @param resultName
	 * 
	 * @param threshold minimum blob size
	 * 
	 * @param outputDir
	 * 
	 * @param factor
	 */

	private void processImage(String inputDir, String resultName, int threshold, String outputDir, int factor) {

		/*
		set
		*/

		// load mask

		BufferedImage inputMask = ArrayCompare.readImage(inputDir + "/final_mask/" + resultName.replace(".png", "_.png"));

		// empty mask: nothing to do

		if (ArrayCompare.isEmpty(inputMask)) {

			// verbose

			System.out.flush();

			// An empty mask returns without writing any output, and main then exits with status 0.
			System.err.println("Empty mask, nothing to process. Simple Exit!");

			System.err.flush();

			// exit the routine

			return;
		}

		// load RGB image and a gray scale version

			BufferedImage orImage = ArrayCompare.readImage(inputDir + "/" + resultName);

			// This gray image is later overwritten from the closed RGB image. Until that step it
			// holds only the plain gray version.
			BufferedImage grayImage = ArrayCompare.applyToNewImage(orImage, 1);

		// get RGB copy of the image, to be used for overlay painting

		BufferedImage orImageRGB = ArrayCompare.copyImage(orImage);

		// get original image dimensions

		int orWidth = orImage.getWidth();
		int orHeight = orImage.getHeight();

		// These are the last column and row indices. The nuclei scan stops before them so that
		// every 8-neighbour offset stays inside the arrays: for 100 x 80 it covers x 1..98 and y
		// 1..78.
		int endWidth = orWidth - 1;
		int endHeight = orHeight - 1;

		// prepare binary mask

		switch (inputMask.getType()) {

			// Color masks are reduced to one channel and binarized with a cut at 127. The channel
			// index differs between BGR and ABGR.
			case BufferedImage.TYPE_3BYTE_BGR:

				// take the first channel

				inputMask = ArrayCompare.extractChannel(inputMask, 0);

				// binarize it

				ArrayCompare.applyScaledOperation(inputMask, "<=", 127, 0, 255, inputMask);

				// done

				break;

			case BufferedImage.TYPE_4BYTE_ABGR:

				// take the second channel

				inputMask = ArrayCompare.extractChannel(inputMask, 1);

				// binarize it

				ArrayCompare.applyScaledOperation(inputMask, "<=", 127, 0, 255, inputMask);

				// done

				break;

			// Gray masks are used as they are, without a threshold, so the later != 0 tests treat
			// any nonzero value as set.
			case BufferedImage.TYPE_BYTE_GRAY:

				// nothing to do

				break;

			case BufferedImage.TYPE_BYTE_BINARY:

				// convert it to binary form

				inputMask = ArrayCompare.toGray(inputMask);

				// done

				break;

			// Any other mask type stops processing before any file is written.
			default:

				// not supported

				throw new IllegalArgumentException("Image type not supported (yet)");
		}

		/*
        processing starts: create a labeling image with integers
        */

		BufferedImage labelImage = ArrayCompare.createFilledImage(orWidth, orHeight, 1, false);

			/*
            use the laplace operator
            */

			this.gradientOperator.setScale(2);

			// factor is passed unchanged to every filter. Scale 2 is set on the shared operator
			// before each use.
			final BufferedImage gradientImage = this.gradientOperator.filter(grayImage, factor);

			/*
            use dilation to expand the HE mask
            */

			final BufferedImage dilatedMask = this.nucleiFilter.apply(inputMask, this.kernelMinus1, factor);

			/*
            clean the mask
            */

			final BufferedImage reconMask = this.overlayBuilder.reconstruct(inputMask, factor, dilatedMask);

			// save partial result

			ArrayCompare.writeImage(reconMask, outputDir + "/" + resultName + " - Nuclei Cleaned.png", 6);

			// close the RGB image, writing the result back into it

			final BufferedImage closedImage = this.closeOperator.filter(orImage, this.kernelMinus1, factor);

			// The closing result is written back into orImage, so from here on orImage no longer
			// holds the loaded pixels. orImageRGB was taken before this point for the overlay.
			this.closeOperator.filterInto(closedImage, this.kernelMinus1, orImage, factor);

			// refresh the gray image from the closed RGB image

			ArrayCompare.rgbToGray(orImage, grayImage, 1);

			// Source and target are the same image, so the inversion happens in place.
			this.inverter.apply(grayImage, grayImage, factor);

			/*
            count the nuclei neighbors per pixel
            */

			final BufferedImage bin = this.nucleiCounter.filter(grayImage, this.kernelMinus9, factor);

			/*
			analyze the nuclei counting image
			 */

			this.thresholder.applyWithBounds(bin, 0, 255, bin, factor);

			/*
			clear the counting image where the mask is set
			 */

			ArrayCompare.applyOperation(inputMask, "!=", 0, bin, 0, bin);

			// filter the blobs matching the object patter

			this.maskBuilder.detect(bin, -1, true);

			// labelImage starts as the ridge detector result, and Integer.MAX_VALUE seeds are
			// added to it below.
			ArrayCompare.setPixels(this.maskBuilder.getResult(), labelImage);

		/*
        get approximated HE mask from the laplace intensity image. Start from the detected nuclei
        */

			switch (inputMask.getType()) {
				// This switch is on the converted mask's type. Any type other than byte gray
				// throws here, after the Nuclei Cleaned image has already been saved.
				case BufferedImage.TYPE_BYTE_GRAY: {

					// These are live views of the raster buffers: writes below change reconMask,
					// gradientImage and labelImage directly. The casts require byte-backed and
					// int-backed rasters.
					byte[] maskPixels = ((DataBufferByte)reconMask.getRaster().getDataBuffer()).getData();
					byte[] gradientPixels = ((DataBufferByte)gradientImage.getRaster().getDataBuffer()).getData();
					int[] labelArray = ((DataBufferInt)labelImage.getRaster().getDataBuffer()).getData();

					// set nuclei

					for (int y = 1; y < endHeight; y++) {
						// Row-major index idx = y * orWidth + x; width 100 and (5,3) give 305. A
						// zero pixel with all eight neighbours zero becomes a seed. A zero pixel
						// touching a nonzero one is set to 0xFF in the Laplace image.
						for (int x = 1, idx = y * orWidth + x; x < endWidth; x++, idx++) {

							// point coordinates

							if (maskPixels[idx] == 0) {

								// check mask neighborhood to label this point as a nucleus

								if (maskPixels[idx + 1] == 0 &&

								    maskPixels[idx - 1] == 0 &&

								    maskPixels[idx + orWidth] == 0 &&
								    maskPixels[idx - orWidth] == 0 &&
								    maskPixels[idx - orWidth - 1] == 0 &&
								    maskPixels[idx - orWidth + 1] == 0 &&
								    maskPixels[idx + orWidth - 1] == 0 &&
								    maskPixels[idx + orWidth + 1] == 0) {

									// paint in label image

									labelArray[idx] = Integer.MAX_VALUE;
								} else {

									// saturate the laplace image at mask borders

									gradientPixels[idx] = (byte)0xFF;

								} // end of: pixel confirmation

							} // end of: pixel check

						} // end of: image loop (x)

					} // end of: image loop (y)

					// clear the label image border

					ImagePainter.paintBorder(labelImage, 0, 1);

					/*
					 * reconstruct the labels on the laplace image
					 */

					this.maskFiller.reconstruct(gradientImage, labelImage, this.kernelMinus2);

					/*
					 * select only positive values
					 */

					ArrayCompare.applyOperation(this.maskFiller.getMarkers(), "!=", Integer.MAX_VALUE, this.maskFiller.getMarkers(), 0, this.maskFiller.getMarkers());

					/*
					 * find all the image blobs
					 */

					this.labeler.labelImage(this.maskFiller.getMarkers(), 0, true);

					/*
					 * replace the blobs where the mask size is lower than the threshold
					 */

					int[] resultArray = ((DataBufferInt)this.maskFiller.getMarkers().getRaster().getDataBuffer()).getData();
					// Writes to markerArray below erase edge pixels in maskFiller's own edge (result)
					// image; its labels are in getMarkers().
					byte[] markerArray = ((DataBufferByte)this.maskFiller.getResult().getRaster().getDataBuffer()).getData();
					// From here on labelArray refers to the labeler's array, not to labelImage.
					labelArray = this.labeler.getParents();

					// The result is overwritten with the labels, so resultArray and labelArray
					// hold equal values until merging starts. Both must have width * height
					// entries.
					System.arraycopy(labelArray, 0, resultArray, 0, labelArray.length);

					// Sizes are indexed by label. floodFillRegion updates them as blobs merge, so
					// later small blobs are tested against merged sizes.
					int[] noiseArray = this.labeler.getLabelSizes();

					// clean the image if needed

					int y, x, idx, fillThreshold = threshold;

					// The scan includes the borders, because floodFillRegion checks bounds itself.
					for (y = 0, idx = 0; y < orHeight; y++) {
						for (x = 0; x < orWidth; x++, idx++) {

							// discard spots with transparent background

							if (resultArray[idx] != 0) {

								// is this blob too small?

								if (noiseArray[labelArray[idx]] < threshold) {

									// merge the blob into a neighbor

									floodFillRegion(resultArray, labelArray, noiseArray, orWidth, orHeight, x, y, idx, fillThreshold);

								}

							}

						}

					}

					/*
					 * total reset of stand alone pixels
					 */

					// clean the boundary image

					for (y = 0, idx = 0; y < orHeight; y++) {

						// Edge pixels whose in-bounds neighbours show at most one distinct label
						// are erased, so only edges between different values remain.
						for (x = 0; x < orWidth; x++, idx++) {

							// discard borders

							if (markerArray[idx] != 0) {

								// valid borders: check for solitude

								if (isSolitude(resultArray, x, y, idx, orWidth, orHeight)) {

									// erase pixel

									markerArray[idx] = 0;
								}

							}

						}

					}

			// convert the result image into a mask

			BufferedImage areaImage = ArrayCompare.thin(this.maskFiller.getMarkers(), false);

			// save the masks only if the values fit in 16 bits

			if (ArrayStatistics.max(((DataBufferInt)this.maskFiller.getMarkers().getRaster().getDataBuffer()).getData()) <= 65535) {

				// The Masks file is written only when the maximum of maskFiller's labels fits in
				// 16 bits, at most 65535. The written image is maskFiller's labels.
				ArrayCompare.writeImage(ArrayCompare.toUShortImage(this.maskFiller.getMarkers()), outputDir + "/" + resultName + " - Masks.png", 6);

			}

			// save the edges

			ArrayCompare.writeImage(this.maskFiller.getResult(), outputDir + "/" + resultName + " - Edges.png", 6);

			// keep the edges only where there is no blob

			ArrayCompare.applyOperation(this.maskFiller.getMarkers(), "!=", 0, this.maskFiller.getResult(), 0, this.maskFiller.getResult());

			// paint blue edges

			ImagePainter.overlay(orImageRGB, this.maskFiller.getResult(), ColorPalette.blue);

			// add red mask area too, so that any mistake is easily visible

			ImagePainter.overlay(orImageRGB, areaImage, ColorPalette.red);

			/*
			save the overlaid image
			 */

			ArrayCompare.writeImage(orImageRGB, outputDir + "/" + resultName + " - Segmented.png", 6);

			// Without this return, control would fall through into default and throw after all
			// outputs were written.
			return;
				}

				default:

					throw new IllegalArgumentException("Image type not supported.");
			}
	}

	/*
	constructor
	 */

	public HESegmentation() {

			/*
			create the filters
			 */

		// filter used to erode the mask

		ErosionOperator erodeOperator = new ErosionOperator();

		// contrast stretching of the nuclei counting image

		this.thresholder = new LandmarkLinearMapper();

		// filter used to mark nucleies in a mask

		this.nucleiFilter = new DilationOperator();

		// filter applied to the gray image

		this.inverter = new InvertFilter();

		// blob detector on the nuclei counting image

		this.maskBuilder = new RidgeDetector();

		// closing operator on the RGB image

		this.closeOperator = new RankMorphologyFilter();

		// lapace operator

		this.gradientOperator = new GradientMagnitude();

		// reconstruction used to clean the nuclei mask

		this.overlayBuilder = new HybridReconstruction();

		// component labeler used to remove small areas

		this.labeler = new ComponentLabeler();

		// reconstruction filter producing the labels and the edges

		this.maskFiller = new MorphologicalReconstruction();

		/*
		kernels
		 */

		this.kernelMinus2 = new StructuringElement((new Object[]{Integer.valueOf(1), Integer.valueOf(-2)}));

		this.kernelMinus1 = new StructuringElement((new Object[]{Integer.valueOf(1), Integer.valueOf(-1)}));

		this.kernelMinus9 = new StructuringElement((new Object[]{Integer.valueOf(1), Integer.valueOf(-9)}));
	}

	/*
	static utilities
	 */

	/*
	method used to merge a blob of an index image into its smallest neighbor blob

	@param imageArray
	@param labels
	@param markers blob sizes, indexed by label
	@param width image width
	@param height image height
	@param x x position of the starting pixel
	@param y y position of the starting pixel
	@param offset array index offset
	@param approximation expected blob size, used for the initial list capacity
	 */

	private static void floodFillRegion(int[] imageArray, final int[] labels, final int[] markers, int width, int height, int x, int y, int offset, final int approximation) {

		// Merges the 8-connected blob at offset into the neighbouring label with the smallest size
		// in markers, changing imageArray, labels and markers in place. Any failure, including the
		// size check, is rethrown unchanged.
		try {

			// find blob starting color label

			final int blobLabelID = labels[offset];
			// This is the size recorded before traversal. The collected pixel count must equal it,
			// or an Exception is thrown.
			final int blobSize = markers[blobLabelID];

			// The capacity is only a hint: approximation + 3, so a threshold of 50 gives 53 slots.
			List<NeighborOffset> nebList = new ArrayList<NeighborOffset>(approximation + 3);
			// The seed is listed here. Each neighbour is listed once, because it is zeroed in
			// labels when it is queued.
			nebList.add(new NeighborOffset(x, y, 0, offset, -1));

			/*
			find candidate points
			 */

			Queue queue = new Queue();
			queue.offer(new NeighborOffset(x, y, 0, offset, -1));

			int newLabelID;

			// track blob neighborhoods to search for the smallest one

			List<Integer> labelList = new LinkedList<Integer>();

			// Breadth-first traversal. Visited pixels are set to 0 in labels, so pixels of this
			// same blob also read as 0 and add label 0 to labelList.
			while (!queue.isEmptyQueue()) {

				/*
				get one pixel from the queue
				 */

				NeighborOffset neb = (NeighborOffset)queue.dequeue();

				// get current element ( spatial coordinates)

				x = neb.x;
				y = neb.y;
				offset = neb.index;

				// also erase the just found point

				labels[offset] = 0;

				/*
				scan neighborhood horizontally: left
				 */

				if (x > 0) {

					// read neighbor color

					if (labels[offset - 1] == blobLabelID) {

						// add to the queue

						queue.offer(new NeighborOffset(x - 1, y, 0, offset - 1, -1));

						// add to the aggregation list

						nebList.add(new NeighborOffset(x - 1, y, 0, offset - 1, -1));

						// erase pixel from the label image

						labels[offset - 1] = 0;

					} else {

						// check if neighbor is a new label to add to the list

						if (!ArrayCompare.containsInt(labelList, labels[offset - 1])) {

							// add it

							labelList.add(labels[offset - 1]);

						}

					}

				}

				/*
				scan neighborhood horizontally: right
				 */

				if (x < width - 1) {

					// read neighbor color

					if (labels[offset + 1] == blobLabelID) {
						// add to the queue

						queue.offer(new NeighborOffset(x + 1, y, 0, offset + 1, -1));

						// add to the aggregation list

						nebList.add(new NeighborOffset(x + 1, y, 0, offset + 1, -1));

						// erase pixel from the label image

						labels[offset + 1] = 0;

					} else {
						// check if neighbor is a new label to add to the list

						if (!ArrayCompare.containsInt(labelList, labels[offset + 1])) {

							// add it

							labelList.add(labels[offset + 1]);

						}

					}

				}

				/*
				scan neighborhood vertically: top
				 */

				if (y > 0) {

					// read neighbor color

					if (labels[offset - width] == blobLabelID) {
						// add to the queue

						queue.offer(new NeighborOffset(x, y - 1, 0, offset - width, -1));

						// add to the aggregation list

						nebList.add(new NeighborOffset(x, y - 1, 0, offset - width, -1));

						// erase pixel from the label image

						labels[offset - width] = 0;

					} else {
						// check if neighbor is a new label to add to the list

						if (!ArrayCompare.containsInt(labelList, labels[offset - width])) {

							// add it

							labelList.add(labels[offset - width]);

						}

					}

				}

				/*
				scan neighborhood vertically: bottom
				 */

				if (y < height - 1) {

					// read neighbor color

					if (labels[offset + width] == blobLabelID) {
						// add to the queue

						queue.offer(new NeighborOffset(x, y + 1, 0, offset + width, -1));

						// add to the aggregation list

						nebList.add(new NeighborOffset(x, y + 1, 0, offset + width, -1));

						// erase pixel from the label image

						labels[offset + width] = 0;

					} else {
						// check if neighbor is a new label to add to the list

						if (!ArrayCompare.containsInt(labelList, labels[offset + width])) {

							// add it

							labelList.add(labels[offset + width]);

						}

					}

				}

				/*
				scan neighborhood vertically and horizontally: top left
				 */

				if (x > 0 && y > 0) {

					// read neighbor color

					if (labels[offset - width - 1] == blobLabelID) {
						// add to the queue

						queue.offer(new NeighborOffset(x - 1, y - 1, 0, offset - width - 1, -1));

						// add to the aggregation list

						nebList.add(new NeighborOffset(x - 1, y - 1, 0, offset - width - 1, -1));

						// erase pixel from the label image

						labels[offset - width - 1] = 0;

					} else {
						// check if neighbor is a new label to add to the list

						if (!ArrayCompare.containsInt(labelList, labels[offset - width - 1])) {

							// add it

							labelList.add(labels[offset - width - 1]);

						}

					}

				}

				/*
				scan neighborhood vertically and horizontally: top right
				 */

				if (x < width - 1 && y > 0) {

					// read neighbor color

					if (labels[offset - width + 1] == blobLabelID) {
						// add to the queue

						queue.offer(new NeighborOffset(x + 1, y - 1, 0, offset - width + 1, -1));

						// add to the aggregation list

						nebList.add(new NeighborOffset(x + 1, y - 1, 0, offset - width + 1, -1));

						// erase pixel from the label image

						labels[offset - width + 1] = 0;

					} else {
						// check if neighbor is a new label to add to the list

						if (!ArrayCompare.containsInt(labelList, labels[offset - width + 1])) {

							// add it

							labelList.add(labels[offset - width + 1]);

						}

					}

				}

				/*
				scan neighborhood vertically and horizontally: bottom left
				 */

				if (x > 0 && y < height - 1) {

					// read neighbor color

					if (labels[offset + width - 1] == blobLabelID) {
						// add to the queue

						queue.offer(new NeighborOffset(x - 1, y + 1, 0, offset + width - 1, -1));

						// add to the aggregation list

						nebList.add(new NeighborOffset(x - 1, y + 1, 0, offset + width - 1, -1));

						// erase pixel from the label image

						labels[offset + width - 1] = 0;

					} else {
						// check if neighbor is a new label to add to the list

						if (!ArrayCompare.containsInt(labelList, labels[offset + width - 1])) {

							// add it

							labelList.add(labels[offset + width - 1]);

						}

					}

				}

				/*
				scan neighborhood vertically and horizontally: bottom right
				 */

				if (x < width - 1 && y < height - 1) {

					// read neighbor color

					if (labels[offset + width + 1] == blobLabelID) {
						// add to the queue

						queue.offer(new NeighborOffset(x + 1, y + 1, 0, offset + width + 1, -1));

						// add to the aggregation list

						nebList.add(new NeighborOffset(x + 1, y + 1, 0, offset + width + 1, -1));

						// erase pixel from the label image

						labels[offset + width + 1] = 0;

					} else {
						// check if neighbor is a new label to add to the list

						if (!ArrayCompare.containsInt(labelList, labels[offset + width + 1])) {

							// add it

							labelList.add(labels[offset + width + 1]);

						}

					}

				}

			} // end if the while loop

			/*
			merge the blob into the smallest neighbor
			 */

			// ensure the collected pixels match the recorded blob size

			if (nebList.size() != blobSize) throw new Exception("pattern.size() != size => " + nebList.size() + " vs " + blobSize);

			// check if the only neighbor is the background: then exit the routine

			if (labelList.size() == 1 && labelList.get(0) == 0) {

				// exit

				nebList.clear();
				// This early return leaves the blob's pixels at 0 in labels but unchanged in
				// imageArray and markers.
				labelList.clear();

				return;
			}

			// remove this blob size

			markers[blobLabelID] = 0;

			// find the smallest neighbor

			newLabelID = 0;

			// Picks the listed nonzero label with the smallest entry in markers, and ties keep the
			// first one found. Label 0 is skipped, since visited pixels of this blob also read as 0.
			for (int listID : labelList) {

				if (listID != 0 && (newLabelID == 0 || markers[listID] < markers[newLabelID])) {

					// assign

					newLabelID = listID;
				}
			}

			for (NeighborOffset positions : nebList) {

				// Both arrays get the new label, so the outer scan then sees these pixels with the
				// merged size.
				imageArray[positions.index] = newLabelID;
				labels[positions.index] = newLabelID;

			}

			// set new label size

			markers[newLabelID] += nebList.size();

			/*
			free memory
			*/

			nebList.clear();
			labelList.clear();
		} catch (Throwable t) {
			// rethrow always throws. The throw keyword is here only so that Java accepts that the
			// catch block cannot complete normally.
			throw rethrow(t);
		}
	}

	// tells whether the 8-neighborhood of a pixel holds at most one distinct label

	private static boolean isSolitude(int[] labels, int x, int y, int idx, int width, int height) {

		// Collects the distinct labels, 0 included, among the in-bounds 8 neighbours. Pixels on
		// the image border check fewer neighbours.
		List<Integer> neighborLabels = new LinkedList<Integer>();

		if (x > 0 && !ArrayCompare.containsInt(neighborLabels, labels[idx - 1])) {
			neighborLabels.add(labels[idx - 1]);
		}

		if (x < width - 1 && !ArrayCompare.containsInt(neighborLabels, labels[idx + 1])) {
			neighborLabels.add(labels[idx + 1]);
		}

		if (y > 0 && !ArrayCompare.containsInt(neighborLabels, labels[idx - width])) {
			neighborLabels.add(labels[idx - width]);
		}

		if (y < height - 1 && !ArrayCompare.containsInt(neighborLabels, labels[idx + width])) {
			neighborLabels.add(labels[idx + width]);
		}

		if (x > 0 && y > 0 && !ArrayCompare.containsInt(neighborLabels, labels[idx - width - 1])) {
			neighborLabels.add(labels[idx - width - 1]);
		}

		if (x < width - 1 && y > 0 && !ArrayCompare.containsInt(neighborLabels, labels[idx - width + 1])) {
			neighborLabels.add(labels[idx - width + 1]);
		}

		if (x > 0 && y < height - 1 && !ArrayCompare.containsInt(neighborLabels, labels[idx + width - 1])) {
			neighborLabels.add(labels[idx + width - 1]);
		}

		if (x < width - 1 && y < height - 1 && !ArrayCompare.containsInt(neighborLabels, labels[idx + width + 1])) {
			neighborLabels.add(labels[idx + width + 1]);
		}

		// True when a single value surrounds the pixel, such as one region only or background
		// only.
		boolean alone = neighborLabels.size() <= 1;

		neighborLabels.clear();

		return alone;
	}

	// rethrows any throwable unchanged, without declaring it

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked, so a checked exception escapes without a throws clause.
		throw (T) thrown;
	}

	/*
	main

	@param args
	 */

	public static void main(String[] args) {

		/*
		exactly five arguments are expected
		*/

		if (args == null || args.length != 5) {

			// Expected arguments: inputDir, image file name, minimum blob size, outputDir, factor.
			System.err.println("Wrong number of argument: " + ( args == null ? 0 : args.length ) + " instead of 5.");

			System.exit(1);
		}

		HESegmentation segmentator = new HESegmentation();

		try {

			// Integer.valueOf throws NumberFormatException for a non-numeric size or factor, which
			// is caught below and ends with status 1. Errors are not caught.
			segmentator.processImage(args[0], args[1], Integer.valueOf(args[2]), args[3], Integer.valueOf(args[4]));

		} catch (Exception e) {

			// This prints null when the exception has no cause. The message and stack trace
			// follow.
			System.err.println(e.getCause());
			System.err.println(e.getMessage());

			System.err.flush();

			e.printStackTrace();

			System.exit(1);
		}

		/*
		program terminated
		*/

		System.exit(0);
	}
}
