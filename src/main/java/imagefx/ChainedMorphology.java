package imagefx;

import java.awt.image.BufferedImage;

import app.intensity.ImageOperator;
import app.morph.StructuringElement;
import app.morph.StructuringElement2;
import imaging.ArrayCompare;
import app.imaging.DiagonalMorphFilter;
import app.imaging.RowMorphFilter;
import app.imaging.ThreadedMorphFilter;
import app.imaging.ZSegment;
import app.imaging.ZSegmentFilter;
import app.pool.BufferPool;

/**
 * 2D opening operator.
 */
public final class ChainedMorphology implements ImageOperator
{
	
	private StructuringElement structuringElement;
	private BufferPool sharedConfig;
	private ErosionOperator erosion;
	private DilationOperator dilation;
	private RowMorphFilter lineSupport;
	private DiagonalMorphFilter unionSupport;
	private ThreadedMorphFilter closingSupport;
	private ZSegmentFilter openingSupport;
	
	/**
	 * Erosion opening.
	 */
	public ChainedMorphology()  
	{
		this.structuringElement = null;
		this.sharedConfig = BufferPool.getInstance();
		this.erosion = new ErosionOperator();
		this.dilation = new DilationOperator();
		this.lineSupport = new RowMorphFilter();
		this.unionSupport = new DiagonalMorphFilter();
		new ZSegment();
		this.closingSupport = new ThreadedMorphFilter();
		this.openingSupport = new ZSegmentFilter();
	}
	
	/**
	 * Sets the element on both sub-operators and then runs the opening. The element stays set for
	 * later apply calls.
	 */
	public final void apply(final BufferedImage srcFrame, final StructuringElement se, final BufferedImage dstFrame, final int nbCPU) 
	{
		this.setStructuringElement(se);
		this.apply(srcFrame, dstFrame, nbCPU);
	}
	
	@Override
	public final void apply(final BufferedImage source, final BufferedImage result, final int nbCPU)
	{
		final StructuringElement se = this.structuringElement;
		// Opening.
		final BufferedImage op = ArrayCompare.createImageLike(source); 
		// Erosion must come before dilation: this order makes an opening, and swapping the two
		// steps yields a closing. op holds the eroded image between the two steps.
		this.erosion.apply(source, op, nbCPU);
		this.dilation.apply(op, result, nbCPU);
		// The temporary image goes back to the shared pool only after dilation has finished
		// reading it.
		this.sharedConfig.releaseImage(op);
	}
	
	/**
	 * Set the structuring element for both erosion and dilation.
	 * 
	 * @param se  structuring element
	 */
	public final void setStructuringElement(final StructuringElement se)  
	{
		// The same element goes to both steps, so erosion and dilation always use an identical
		// element.
		this.structuringElement = se;
		this.erosion.setStructuringElement(se);
		this.dilation.setStructuringElement(se);
	}
	
	@Override
	public final void setParameters(final Object... args)
	{
		// Exactly one argument is accepted. A StructuringElement also updates both sub-operators.
		if(args.length != 1)
			throw new IllegalArgumentException("Exactly 1 parameter required.");
		if(args[0] instanceof StructuringElement)
			this.setStructuringElement((StructuringElement)args[0]);
		else if(!(args[0] instanceof StructuringElement2))
			throw new IllegalArgumentException("Structuring element required.");
	}
}
