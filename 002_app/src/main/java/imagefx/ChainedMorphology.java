package imagefx;

import java.awt.image.BufferedImage;

import image.ImageUtils;
import imagefx.imaging.AlgorithmIndex;
import app.imaging.DiagonalMorphFilter;
import app.imaging.RowMorphFilter;
import app.imaging.ThreadedMorphFilter;
import app.imaging.ZSegmentFilter;
import util.BufferPool;

/**
 * 2D opening operator.
 */
public final class ChainedMorphology implements ImageOperation
{
	
	private Kernel structuringElement;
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
		new AlgorithmIndex();
		this.closingSupport = new ThreadedMorphFilter();
		this.openingSupport = new ZSegmentFilter();
	}
	
	/**
	 * Sets the element on both sub-operators and then runs the opening. The element stays set for
	 * later process calls.
	 */
	public final void apply(final BufferedImage srcFrame, final Kernel se, final BufferedImage dstFrame, final int nbCPU) 
	{
		this.setStructuringElement(se);
		this.process(srcFrame, dstFrame, nbCPU);
	}
	
	@Override
	public final void process(final BufferedImage source, final BufferedImage result, final int nbCPU)
	{
		final Kernel se = this.structuringElement;
		// Opening.
		final BufferedImage op = ImageUtils.createCompatible(source); 
		// Erosion must come before dilation: this order makes an opening, and swapping the two
		// steps yields a closing. op holds the eroded image between the two steps.
		this.erosion.process(source, op, nbCPU);
		this.dilation.process(op, result, nbCPU);
		// The temporary image goes back to the shared pool only after dilation has finished
		// reading it.
		this.sharedConfig.release(op);
	}
	
	/**
	 * Set the structuring element for both erosion and dilation.
	 * 
	 * @param se  structuring element
	 */
	public final void setStructuringElement(final Kernel se)  
	{
		// The same Kernel goes to both steps, so erosion and dilation always use an identical
		// element.
		this.structuringElement = se;
		this.erosion.setStructuringElement(se);
		this.dilation.setStructuringElement(se);
	}
	
	@Override
	public final void setParameters(final Object... args)
	{
		// Exactly one argument is accepted. A Kernel also updates both sub-operators.
		if(args.length != 1)
			throw new IllegalArgumentException("Exactly 1 parameter required.");
		if(args[0] instanceof Kernel)
			this.setStructuringElement((Kernel)args[0]);
		else if(!(args[0] instanceof StructuringElement))
			throw new IllegalArgumentException("Structuring element required.");
	}
}
