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
 * Implements an iterative image dilation. In every iteration a kernel of the
 * configured shape is built whose size is the iteration number. The image is
 * first processed by a morphology step into a mask buffer, then the mask buffer
 * is processed by a support step back into the result.
 */
public final class IterativeDilation implements ImageOperator {

    private BufferPool pool = BufferPool.getInstance();
    private ReverseChainedMorphology morphStep = new ReverseChainedMorphology();
    private ChainedMorphology supportStep = new ChainedMorphology();
    /**
     * These fields hold -1 until filter or setParameters runs, and apply reads them as they
     * stand.
     */
    private int shapeCode = -1;
    private int shapeParam = -1;
    private int iterations = -1;

    /**
     * Filters a given image with an iterative dilation operation. No parts of the
     * original image are altered and a new instance of BufferedImage is created.
     * @param originalImage the input image
     * @param k the kernel giving the number of iterations and the shape
     * @param iterationCount passed on to every morphology step
     * @return the filtered image
     */
    public final BufferedImage filter(BufferedImage originalImage, StructuringElement k,
            int iterationCount) {

        // This overwrites the shape and size kept from any earlier setParameters call.
        setParams(k);

        BufferedImage result = ArrayCompare.createImageLike(originalImage);
        apply(originalImage, result, iterationCount);

        return result;
    }

    /**
     * An iterative dilation operation. The original image is copied into the
     * result, which is then processed in place.
     * @param originalImage the input image
     * @param result an image that has the same size as the original one
     * and the desired type
     * @param iterationCount passed on to every morphology step
     */
    public final void apply(BufferedImage originalImage,
            BufferedImage result, int iterationCount) {

        // The mask buffer goes back to the pool at the end, so it must not escape this method.
        BufferedImage maskBuffer = ArrayCompare.createImageLike(originalImage);

        // Copying first lets the first morphology step read the original pixels out of result. The
        // original itself is never written.
        ArrayCompare.copyPixels(originalImage, result);

        // Perform iterative dilation
        int iteration = 1;
        // The body runs at least once, so a size of 0 or less still gives one pass with size 1. A
        // size of 3 uses kernels of size 1, 2 and 3, each through both steps.
        do {
            StructuringElement kernel;

            // shapeParam only reaches a kernel for this shape code. Every other code ignores it.
            if (this.shapeCode == -11) { // this shape takes an additional parameter
                kernel = new StructuringElement(iteration, shapeCode, shapeParam);
            } else {
                kernel = new StructuringElement(iteration, shapeCode);
            }

            // Both steps get the same kernel before either runs, so each pass works with one size.
            supportStep.setStructuringElement(kernel);
            morphStep.setStructuringElement(kernel);

            // (1) Morphology step into the mask buffer
            morphStep.apply(result, maskBuffer, iterationCount);

            // (2) Support step back into the result
            supportStep.apply(maskBuffer, result, iterationCount);

            iteration++;
        } while (iteration <= iterations);

        pool.releaseImage(maskBuffer);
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
            this.shapeParam = Integer.MIN_VALUE;
            this.shapeCode = k.getType();
            return;
        }

        throw new IllegalArgumentException("A structuring element is required.");
    }
}
