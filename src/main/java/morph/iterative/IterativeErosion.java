package morph.iterative;

import java.awt.image.BufferedImage;

import app.intensity.ImageOperator;
import app.morph.StructuringElement;
import app.morph.StructuringElement2;
import imagefx.ReverseChainedMorphology;
import imagefx.ChainedMorphology;
import app.pool.BufferPool;
import imaging.ArrayCompare;

/**
 * Implements an iterative image erosion. In every iteration a kernel of the
 * configured shape is built whose size is the iteration number. The image is
 * first processed by a support step into a buffer, then the buffer is processed
 * by a morphology step back into the image.
 */
public final class IterativeErosion implements ImageOperator {

    private BufferPool pool = BufferPool.getInstance();
    private ReverseChainedMorphology morphStep = new ReverseChainedMorphology();
    private ChainedMorphology supportStep = new ChainedMorphology();
    private int shapeCode = -1;
    private int shapeParam = -1;
    /**
     * With the default 0, apply still makes one pass with size 1, because the loop test comes
     * after the body.
     */
    private int iterations = 0;

    /**
     * Filters a given image with an iterative erosion operation. No parts of the
     * original image are altered and a new instance of BufferedImage is created.
     *
     * @param originalImage the input image
     * @param k the kernel giving the number of iterations and the shape
     * @param iterationCount passed on to every morphology step
     * @return the filtered image
     */
    public final BufferedImage filter(BufferedImage originalImage, StructuringElement k,
            int iterationCount) {

        setParams(k);

        BufferedImage result = ArrayCompare.createImageLike(originalImage);
        apply(originalImage, result, iterationCount);
        return result;
    }

    /**
     * The eroded image ends up in tmp, which apply uses as its mask buffer, and img is only
     * read. threadCount is passed on as the iterationCount of every step.
     */
    public final void filterInPlace(BufferedImage img, StructuringElement k, BufferedImage tmp, int threadCount) {
        setParams(k);

        apply(img, tmp, threadCount);
    }

    /**
     * An iterative erosion operation. The original image is copied into the
     * mask buffer, which is then processed in place.
     *
     * @param originalImage the input image
     * @param maskBuffer an image that has the same size as the original one
     * and the desired type
     * @param iterationCount passed on to every morphology step
     */
    public final void apply(BufferedImage originalImage,
            BufferedImage maskBuffer, int iterationCount) {

        // This local is only a scratch buffer. It goes back to the pool at the end, while the
        // output stays in maskBuffer.
        BufferedImage result = ArrayCompare.createImageLike(originalImage);

        // The caller's buffer starts as a copy of the original, so the original is never written.
        ArrayCompare.copyPixels(originalImage, maskBuffer);

        // Perform iterative erosion
        int iteration = 1;
        // Kernel sizes run from 1 up to iterations. A size of 3 gives kernels of size 1, 2 and 3.
        do {
            StructuringElement kernel;
            if (this.shapeCode == -11) { // this shape takes an additional parameter
                kernel = new StructuringElement(iteration, shapeCode, shapeParam);
            } else {
                kernel = new StructuringElement(iteration, shapeCode);
            }

            // Both steps get the same kernel before either runs.
            supportStep.setStructuringElement(kernel);
            // The support step runs first and the morphology step second, the reverse of the
            // dilation order. This way each pass ends with its write into maskBuffer.
            morphStep.setStructuringElement(kernel);

            // (1) Support step into the temporary buffer
            supportStep.apply(maskBuffer, result, iterationCount);

            // (2) Morphology step back into the mask buffer
            morphStep.apply(result, maskBuffer, iterationCount);

            iteration++;
        } while (iteration <= iterations);

        pool.releaseImage(result);
    }

    private void setParams(StructuringElement k) {
        this.iterations = k.getOrder();
        this.shapeParam = k.getOrientation();
        this.shapeCode = k.getType();
    }

    public final void setParameters(Object... input) {
        if (input.length != 1) {
            throw new IllegalArgumentException("Exactly 1 parameter required.");
        }

        if (input[0] instanceof StructuringElement) {
            setParams((StructuringElement) input[0]);
            return;
        }

        if (input[0] instanceof StructuringElement2) {
            StructuringElement2 k = (StructuringElement2) input[0];
            this.iterations = k.getOrder();
            // This value only reaches a kernel when the shape code is -11.
            this.shapeParam = -1;
            this.shapeCode = k.getType();
            return;
        }

        throw new IllegalArgumentException("A structuring element is required.");
    }
}
