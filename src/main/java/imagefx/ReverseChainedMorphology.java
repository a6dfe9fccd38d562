package imagefx;

import java.awt.image.BufferedImage;

import app.intensity.ImageOperator;
import app.morph.StructuringElement;
import app.morph.StructuringElement2;
import imaging.ArrayCompare;
import app.imaging.MorphFilter;
import app.imaging.ThreadedMorphFilterAlt;
import app.imaging.ThreadedMorphFilterRows;
import app.imaging.ThreadedMorphFilterWide;
import app.imaging.ZSegment;
import app.pool.BufferPool;

/**
 * 2D closing operator.
 */
public final class ReverseChainedMorphology implements ImageOperator {
	
	private StructuringElement structuringElement;
	private BufferPool sharedConfig;
	private DilationOperator dilation;
	private ErosionOperator erosion;
	private ThreadedMorphFilterRows lineSupport;
	private MorphFilter unionSupport;
	private ThreadedMorphFilterAlt closingSupport;
	private ThreadedMorphFilterWide openingSupport;
	
	/**
	 * Dilation closing.
	 */
	public ReverseChainedMorphology()  {
		this.structuringElement = null;
		this.sharedConfig = BufferPool.getInstance();
		this.erosion = new ErosionOperator();
		this.dilation = new DilationOperator();
		this.lineSupport = new ThreadedMorphFilterRows();
		this.unionSupport = new MorphFilter();
		new ZSegment();
		this.closingSupport = new ThreadedMorphFilterAlt();
		this.openingSupport = new ThreadedMorphFilterWide();
	}
	
	/**
	 * Closing the given image.
	 * 
	 * @param source             source image
	 * @param structuringElement structuring element
	 * @param result             image into which the result will be written
	 * @param nbCPU              number of threads
	 */
	public final void apply(final BufferedImage source, final StructuringElement structuringElement, final BufferedImage result, final int nbCPU) {
		// Sets the element on both sub-operators and then runs the closing. The element stays set
		// for later apply calls.
		this.setStructuringElement(structuringElement);
		this.apply(source, result, nbCPU);
	}
	
	@Override
	public final void apply(final BufferedImage source, final BufferedImage result, final int nbCPU)
	{
		final StructuringElement se = this.structuringElement;
		// Closing.
		final BufferedImage cl = ArrayCompare.createImageLike(source); 
		// Dilation must come before erosion: this order makes a closing, and swapping the two
		// steps yields an opening. Only the erosion step checks formats, and it runs second, so a
		// mismatched result is reported only after cl has been computed.
		this.dilation.apply(source, cl, nbCPU);
		this.erosion.apply(cl, result, nbCPU);
		// The temporary image goes back to the shared pool only after erosion has finished reading
		// it.
		this.sharedConfig.releaseImage(cl);
	}
	
	/**
	 * Set the structuring element for both dilation and erosion.
	 * 
	 * @param se  structuring element.
	 */
	public final void setStructuringElement(final StructuringElement se) 
	{
		// The same element goes to both steps, so dilation and erosion always use an identical
		// element.
		this.structuringElement = se;
		this.dilation.setStructuringElement(se);
		this.erosion.setStructuringElement(se);
	}
	
	@Override
	public final void setParameters(final Object... args)
	{
		if(args.length != 1)
			throw new IllegalArgumentException("Exactly 1 parameter required.");
		if(args[0] instanceof StructuringElement)
			this.setStructuringElement((StructuringElement)args[0]);
		else if(!(args[0] instanceof StructuringElement2))
			throw new IllegalArgumentException("Structuring element required.");
	}
}
