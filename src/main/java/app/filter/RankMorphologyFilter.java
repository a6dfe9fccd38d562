/*
 * Runs one of two rank filters that share a structuring element: a plain rank filter, or a variant
 * that also takes a forbidden value. setParameters decides which one apply delegates to.
 * filterInto pushes the structuring element into both filters before running.
 */
package app.filter;

import app.contrast.ForbiddenRankFilter;
import app.contrast.RankFilter;
import imaging.ArrayCompare;
import app.intensity.ImageOperator;
import app.morph.StructuringElement;
import java.awt.image.BufferedImage;

public final class RankMorphologyFilter implements ImageOperator {

    private RankFilter erosion;
    private ForbiddenRankFilter dilation;
    /**
     * Stays false until setParameters gets two arguments; a call with one argument sets it back to
     * false.
     */
    private boolean useDilation;


    public RankMorphologyFilter() {
        erosion = new RankFilter();
        dilation = new ForbiddenRankFilter();
        useDilation = false;
    }


    /**
     * The destination starts as a copy of the source, so its type and size match before filterInto
     * writes into it.
     */
    public BufferedImage filter(BufferedImage sourceImage, StructuringElement structuringElement, int channel) {
        BufferedImage destImage = ArrayCompare.copyImage(sourceImage);
        filterInto(sourceImage, structuringElement, destImage, channel);
        return destImage;
    }


    public void filterInto(BufferedImage sourceImage, StructuringElement structuringElement, BufferedImage destImage, int channel) {
        erosion.setStructuringElement(structuringElement);
        dilation.setStructuringElement(structuringElement);
        apply(sourceImage, destImage, channel);
    }


    @Override
    public void apply(BufferedImage sourceImage, BufferedImage destImage, int channel) {
        if (useDilation) {
            dilation.apply(sourceImage, destImage, channel);
        } else {
            erosion.apply(sourceImage, destImage, channel);
        }
    }


    @Override
    public void setParameters(Object... parameters) {
        // Both branches pass the fixed rank argument 50. Only the chosen filter is reconfigured,
        // so the other keeps its earlier settings.
        switch (parameters.length) {
            case 1: // first parameter: structuring element
                erosion.setParameters(parameters[0], 50);
                useDilation = false;
                break;
            case 2: // first parameter: structuring element, second parameter: forbidden value
                dilation.setParameters(parameters[0], 50, parameters[1]);
                useDilation = true;
                break;
            default:
                throw new IllegalArgumentException("1 or 2 parameter(s) required: StructuringElement (+ int ForbiddenValue).");
        }
    }
}
