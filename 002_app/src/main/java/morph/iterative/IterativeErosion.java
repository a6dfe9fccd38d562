package morph.iterative;

import java.awt.image.BufferedImage;

import imagefx.ImageOperation;
import imagefx.ReverseChainedMorphology;
import imagefx.Kernel;
import imagefx.StructuringElement;
import imagefx.ChainedMorphology;
import util.BufferPool;
import imaging.ImageUtils;

/**
 * Implements an iterative image erosion. In every iteration a kernel of the
 * configured shape is built whose size is the iteration number. The image is
 * first processed by a support step into a buffer, then the buffer is processed
 * by a morphology step back into the image.
 */
public final class IterativeErosion implements ImageOperation {

    private BufferPool pool = BufferPool.getInstance();
    private ReverseChainedMorphology morphStep = new ReverseChainedMorphology();
    private ChainedMorphology supportStep = new ChainedMorphology();
    private int shapeCode = -1;
    private int shapeParam = -1;
    /**
     * With the default 0, process still makes one pass with size 1, because the loop test comes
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
    public final BufferedImage filter(BufferedImage originalImage, Kernel k,
            int iterationCount) {

        setParams(k);

        BufferedImage result = ImageUtils.blankCopy(originalImage);
        process(originalImage, result, iterationCount);
        return result;
    }

    /**
     * The eroded image ends up in tmp, which process uses as its mask buffer, and img is only
     * read. threadCount is passed on as the iterationCount of every step.
     */
    public final void filterInPlace(BufferedImage img, Kernel k, BufferedImage tmp, int threadCount) {
        setParams(k);

        process(img, tmp, threadCount);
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
    public final void process(BufferedImage originalImage,
            BufferedImage maskBuffer, int iterationCount) {

        // This local is only a scratch buffer. It goes back to the pool at the end, while the
        // output stays in maskBuffer.
        BufferedImage result = ImageUtils.blankCopy(originalImage);

        // The caller's buffer starts as a copy of the original, so the original is never written.
        ImageUtils.copyInto(originalImage, maskBuffer);

        // Perform iterative erosion
        int iteration = 1;
        // Kernel sizes run from 1 up to iterations. A size of 3 gives kernels of size 1, 2 and 3.
        do {
            Kernel kernel;
            if (this.shapeCode == -11) { // this shape takes an additional parameter
                kernel = new Kernel(iteration, shapeCode, shapeParam);
            } else {
                kernel = new Kernel(iteration, shapeCode);
            }

            // Both steps get the same kernel before either runs.
            supportStep.setStructuringElement(kernel);
            // The support step runs first and the morphology step second, the reverse of the
            // dilation order. This way each pass ends with its write into maskBuffer.
            morphStep.setStructuringElement(kernel);

            // (1) Support step into the temporary buffer
            supportStep.process(maskBuffer, result, iterationCount);

            // (2) Morphology step back into the mask buffer
            morphStep.process(result, maskBuffer, iterationCount);

            iteration++;
        } while (iteration <= iterations);

        pool.release(result);
    }

    private void setParams(Kernel k) {
        this.iterations = k.getSize();
        this.shapeParam = k.getShapeParam();
        this.shapeCode = k.getShapeCode();
    }

    public final void setParameters(Object... input) {
        if (input.length != 1) {
            throw new IllegalArgumentException("Exactly 1 parameter required.");
        }

        if (input[0] instanceof Kernel) {
            setParams((Kernel) input[0]);
            return;
        }

        if (input[0] instanceof StructuringElement) {
            StructuringElement k = (StructuringElement) input[0];
            this.iterations = k.getSize();
            // This value only reaches a kernel when the shape code is -11.
            this.shapeParam = -1;
            this.shapeCode = k.getShapeCode();
            return;
        }

        throw new IllegalArgumentException("A structuring element is required.");
    }
}
