/*
 * Segments nuclei in one image named on the command line, first loading a nucleus mask from the
 * final_mask subfolder and returning without output when that mask is empty. The mask is reduced
 * to one band, passed through a dilation and a hybrid reconstruction, and saved. The image itself
 * yields a gradient map and a ridge-detected marker image. A scan of the mask then adds background
 * markers and raises mask-edge pixels in the gradient map. A morphological reconstruction over
 * both produces watershedImg, whose outlines are overlaid on a copy of the image and saved
 * together with a mask or edge image.
 */
package softwares.ohsu.cousens;

import app.filter.ChannelDifferenceFilter;
import app.intensity.LandmarkLinearMapper;
import app.filter.RankMorphologyFilter;
import app.filter.gradient.GradientMagnitude;
import painting.ImagePainter;
import imagefx.DilationOperator;
import app.morph.StructuringElement;
import image.morphology.MorphologicalReconstruction;
import imagefx.ridge.RidgeDetector;
import morph.iterative.IterativeErosion;
import morph.reconstruction.HybridReconstruction;
import java.awt.image.BufferedImage;
import imaging.ArrayStatistics;
import imaging.ArrayCompare;
import app.windows.ColorPalette;

public class HematoxylinSegmentation {

    private void processImage(String inputFolder, String imageName, String outputFolder, int iterations) {

        // String.replace swaps every ".tif" in the name, so "slide.tif" is read from
        // inputFolder/final_mask/slide_Nuc_mask.png.
        BufferedImage source = ArrayCompare.readImageByName(
                inputFolder
                        + "/final_mask/" + imageName.replace(".tif","_Nuc_mask.png"));

        /**
         * If there is no mask skip the image
         */
        if(ArrayCompare.isEmpty(source)){
            return;
        }

        BufferedImage original = ArrayCompare.readImageByName(
                inputFolder
                        + "/" + imageName);

        BufferedImage gray = ArrayCompare.applyToNewImage(original, 1);

        BufferedImage bw = ArrayCompare.copyImage(original);

        BufferedImage channel;
        BufferedImage colorDeconvolved;
        BufferedImage filtered;
        BufferedImage watershedImg;
        ChannelDifferenceFilter filter = new ChannelDifferenceFilter();
        IterativeErosion erosion = new IterativeErosion();
        LandmarkLinearMapper cs = new LandmarkLinearMapper();
        DilationOperator dilation = new DilationOperator();
        RidgeDetector ridgeDetector = new RidgeDetector();
        RankMorphologyFilter mf = new RankMorphologyFilter();
        GradientMagnitude mg = new GradientMagnitude();
        HybridReconstruction hr = new HybridReconstruction();
        MorphologicalReconstruction mr = new MorphologicalReconstruction();

        StructuringElement k1 = new StructuringElement(1, -1);
        StructuringElement k2 = new StructuringElement(2, -9);

        int initRow = 1;
        // The scan below runs over rows 1..height-2 and columns 1..width-2, so each
        // eight-neighbour read stays inside the image. For a height of 100 that is rows 1 to 98.
        // The mask is indexed with the image's size, so it must be at least that large.
        int maxRow = original.getHeight() - 1;
        int maxCol = original.getWidth() - 1;

        // Only the four listed raster types are accepted; any other type throws
        // IllegalArgumentException, which main rethrows. The two colour branches read different
        // channels: 0 for BGR and 1 for ABGR.
        switch (source.getType()) {
            case BufferedImage.TYPE_3BYTE_BGR:
                source = ArrayCompare.extractChannel(source, 0);
                ArrayCompare.applyScaledOperation(source, "<=", 127, 0, 255, source);
                break;
            case BufferedImage.TYPE_4BYTE_ABGR:
                source = ArrayCompare.extractChannel(source, 1);
                ArrayCompare.applyScaledOperation(source, "<=", 127, 0, 255, source);
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
                break;
            case BufferedImage.TYPE_BYTE_BINARY:
                source = ArrayCompare.toGray(source);
                break;
            default:
                throw new IllegalArgumentException("Image type not supported (yet)");
        }

        BufferedImage dilated = dilation.apply(source, k2, iterations);

        BufferedImage cleaned = hr.reconstruct(source, iterations, dilated);

        // imageName keeps its extension, so "slide.tif" gives "slide.tif - Nuclei Cleaned.png".
        // The other outputs are named the same way.
        ArrayCompare.writeImage(cleaned, outputFolder + "/"+ imageName + " - Nuclei Cleaned.png", BufferedImage.TYPE_4BYTE_ABGR);

        // foreground is only used for the red overlay near the end.
        BufferedImage foreground = ArrayCompare.thin(cleaned, false);

        mg.setScale(2);

        // gradients is changed in place by the scan below before it reaches the reconstruction.
        BufferedImage gradients = mg.filter(gray, iterations);

        BufferedImage smoothed = mf.filter(original, k1, iterations);
        mf.filterInto(smoothed, k1, original, iterations);

        colorDeconvolved = filter.apply(original, iterations);
        channel = ArrayCompare.extractChannel(colorDeconvolved,0);

        filtered = erosion.filter(channel, k2, iterations);

        cs.applyWithBounds(filtered, 0, 255, filtered, iterations);

        ArrayCompare.applyOperation(source, "!=", 0, filtered, 0, filtered);

        ridgeDetector.detect(filtered, -1, true);
        // filtered is replaced by a new image the size of the original. From here on, the earlier
        // contents reach the result only through the ridge detector's output copied in on the next
        // line.
        filtered = ArrayCompare.createFilledImage(original.getWidth(), original.getHeight(), 1, false);
        ArrayCompare.setPixels(ridgeDetector.getResult(), filtered);

        // Reused for every pixel, in the order right, left, below, above, then the four diagonals.
        // getSample takes x (column j) before y (row i).
        int[] outerAttributes = new int[]{0,0,0,0,0,0,0,0};

        // background pixels surrounded by background become markers, the others are raised in the gradient image
        for(int i=1; i<maxRow; i++){
            for(int j=1; j<maxCol; j++){
                // Only background pixels of the mask are examined; mask pixels leave both images
                // unchanged.
                if(source.getRaster().getSample(j, i, 0) == 0) {
                    outerAttributes[0] = source.getRaster().getSample(j+1, i, 0);
                    outerAttributes[1] = source.getRaster().getSample(j-1, i, 0);
                    outerAttributes[2] = source.getRaster().getSample(j, i+1, 0);
                    outerAttributes[3] = source.getRaster().getSample(j, i-1, 0);
                    outerAttributes[4] = source.getRaster().getSample(j-1, i-1, 0);
                    outerAttributes[5] = source.getRaster().getSample(j+1, i-1, 0);
                    outerAttributes[6] = source.getRaster().getSample(j-1, i+1, 0);
                    outerAttributes[7] = source.getRaster().getSample(j+1, i+1, 0);
                    if (outerAttributes[0] == 0 &&
                            outerAttributes[1] == 0 &&
                            outerAttributes[2] == 0 &&
                            outerAttributes[3] == 0 &&
                            outerAttributes[4] == 0 &&
                            outerAttributes[5] == 0 &&
                            outerAttributes[6] == 0 &&
                            outerAttributes[7] == 0
                            ) {
                        // Background pixels whose whole neighbourhood is background get
                        // Integer.MAX_VALUE, the marker value cleared again after the reconstruction.
                        filtered.getRaster().setSample(j, i, 0, Integer.MAX_VALUE);
                    }else{
                        // A background pixel with at least one non-zero neighbour lies on a mask
                        // edge. For example, if (6,5) is 255, pixel (5,5) gets gradient 255.
                        gradients.getRaster().setSample(j, i, 0, 255);
                    }
                }
            }
        }


        // Runs after the marker loop and clears only the one-pixel image border, where the loop
        // sets no markers, so the MAX_VALUE markers survive.
        ImagePainter.paintBorder(filtered, 0, 1);

        // getResult and getMarkers are read after this call, so reconstruct must run first.
        mr.reconstruct(gradients, filtered, new StructuringElement(1,-2));
        watershedImg = mr.getResult();

        ArrayCompare.applyOperation(source, "!=", 0, watershedImg, 0, watershedImg);

        // Clears the background markers set in the loop above to 0; the nucleus labels are kept.
        ArrayCompare.applyOperation(mr.getMarkers(), "!=", Integer.MAX_VALUE, mr.getMarkers(), 0, mr.getMarkers());

        // Red is drawn after blue, so where the two overlap on the copy bw, red shows.
        ImagePainter.overlay(bw, watershedImg, ColorPalette.blue);
        ImagePainter.overlay(bw, foreground, ColorPalette.red);

        ArrayCompare.writeImage(bw, outputFolder + "/"+ imageName + " - Segmented.png", BufferedImage.TYPE_4BYTE_ABGR);

        // When the ridge result's maximum is at most 65535 (for example 300), the colourised
        // markers are written as "- Masks.png". Otherwise watershedImg is written as "-
        // Edges.png".
        if(ArrayStatistics.max(ridgeDetector.getResult()) <= 0xFFFF) {
            ArrayCompare.writeImage(ArrayCompare.colorize(mr.getMarkers()), outputFolder + "/" + imageName + " - Masks.png", BufferedImage.TYPE_4BYTE_ABGR);
        }else{
            ArrayCompare.writeImage(watershedImg, outputFolder + "/"+ imageName + " - Edges.png", BufferedImage.TYPE_4BYTE_ABGR);
        }

    }

    public static void main(String args[]){
        try{

            HematoxylinSegmentation hematoxylinSegmentation = new HematoxylinSegmentation();

            // Expects exactly four arguments: input folder, image name, output folder and
            // iteration count. A non-numeric count makes Integer.valueOf throw
            // NumberFormatException, which is rethrown below.
            if(args != null && args.length == 4){

                hematoxylinSegmentation.processImage(args[0], args[1], args[2], Integer.valueOf(args[3]));

                // The program exits with status 0 only after processImage returns normally.
                System.exit(0);
            } else{
                throw new Exception("Wrong number of arguments.");
            }

        } catch (Throwable e){
            throw rethrow(e);
        }
    }

    // rethrows the original throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so checked
        // throwables pass through without a throws clause. The RuntimeException return type lets
        // callers write "throw rethrow(e)".
        throw (T) thrown;
    }
}
