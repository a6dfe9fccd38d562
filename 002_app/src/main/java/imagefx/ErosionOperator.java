package imagefx;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;

import image.ImageUtils;
import app.imaging.BackwardSegmenter;
import imagefx.imaging.CrossErosionFilter;
import imagefx.imaging.CustomErosionFilter;
import imagefx.imaging.DecomposedErosionFilter;
import imagefx.imaging.ErosionWarmup;
import app.imaging.ForwardSegmenter;
import imagefx.imaging.GeneralErosionFilter;
import imagefx.imaging.LineErosionFilter;
import imagefx.imaging.MorphRunner;
import imagefx.imaging.RectangleErosionFilter;
import app.imaging.SegmentFilter;

/**
 * 2D Erosion operator.
 */
public final class ErosionOperator implements ImageOperation 
{
	/**
	 * Null until set. process throws IllegalStateException while it is null.
	 */
	private Kernel structuringElement;
	private SegmentFilter binaryErosion;
	private RectangleErosionFilter rectangleErosion;
	private CrossErosionFilter crossErosion;
	private BackwardSegmenter diamondErosion;
	private ForwardSegmenter squareErosion;
	private LineErosionFilter lineErosion;
	private CustomErosionFilter customErosion;
	private DecomposedErosionFilter decomposedErosion;
	private GeneralErosionFilter generalErosion;
	
	/**
	 * Erosion operator.
	 */
	public ErosionOperator()  
	{
		this.structuringElement = null;
		this.binaryErosion = new SegmentFilter();
		this.rectangleErosion = new RectangleErosionFilter();
		this.crossErosion = new CrossErosionFilter();
		this.diamondErosion = new BackwardSegmenter();
		this.squareErosion = new ForwardSegmenter();
		this.lineErosion = new LineErosionFilter();
		this.customErosion = new CustomErosionFilter();
		new ErosionWarmup();
		this.decomposedErosion = new DecomposedErosionFilter();
		this.generalErosion = new GeneralErosionFilter();
	}

	/**
	 * Apply erosion on the given image.
	 * 
	 * @param source source image
	 * @param result image into which the result will be written.
	 * @param nbCPU  number of threads
	 */
	@Override
	public final void process(final BufferedImage source, final BufferedImage result, final int nbCPU) 
	{
		// Preconditions are at least one thread, an element already set, and source and result of
		// the same format. Each failure throws before any pixel is touched.
		if(nbCPU <= 0)
			throw new IllegalArgumentException("nbCPU < 1.");
		if(this.structuringElement == null)
			throw new IllegalStateException("Any structuring element defined.");
		if(!ImageUtils.hasSameFormat(source, result))
			throw new IllegalArgumentException("Images source and result must have identic dimensions and types.");
		// Iterable elements are dispatched by shape code. Any other element goes through the
		// general offset path below.
		final Kernel se = this.structuringElement;
		// Sample type codes: -1 int, -2 byte, -3 ushort, -4 float, -5 double.
		if(se.isIterable()) switch(se.getShape())
		{
		// Shapes -10, -8 and -1 take the whole BufferedImage, so they handle the image type
		// themselves.
		case -10:
			this.rectangleErosion.apply(source, se.getSize(), result, nbCPU); 
			return;
		case -8:
			this.binaryErosion.applyWithWidth(source, se.getSize(), result, nbCPU);
			return;
		case -1:
			this.decomposedErosion.apply(source, se.getSize(), result, nbCPU); 
			return;
		default:
		{
			// Remaining shapes share the raw-array runner path.
			final MorphRunner erosion;
			// An iterable shape code not listed here throws IllegalArgumentException.
			switch(se.getShape())
			{
			case -9:
				erosion = this.crossErosion;
				break;
			case -6:
				erosion = this.customErosion;
				break;
			case -5:
				erosion = this.lineErosion;
				break;
			case -4:
				erosion = this.squareErosion;
				break;
			case -3:
				erosion = this.diamondErosion;
				break;
			default:
				throw new IllegalArgumentException("Iterable structuring element unknown! This error must not occured!"); 
			}
			// Only these image types are accepted. Predefined int types such as TYPE_INT_RGB fall
			// to the default and throw.
			switch(source.getType())
			{
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
				// Interleaved byte images pass one array plus the band count, which is 3 for BGR
				// and 4 for ABGR. The result buffer is cast to the source's buffer class, which
				// relies on the format check above.
				erosion.run (((DataBufferByte)source.getRaster().getDataBuffer()).getData(), 
					source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), 
					-2, 
					se.getSize(), 
					((DataBufferByte)result.getRaster().getDataBuffer()).getData(), nbCPU);
				return;
			case BufferedImage.TYPE_BYTE_GRAY:
			{
				// Single-band gray images are wrapped in one-element arrays and passed without a
				// band count.
				final Object[] smv = {((DataBufferByte)source.getRaster().getDataBuffer()).getData()};
				final Object[] dmv = {((DataBufferByte)result.getRaster().getDataBuffer()).getData()};
				erosion.run(smv, source.getWidth(), source.getHeight(), 1, -2, se.getSize(), dmv, nbCPU);
				smv[0] = dmv[0] = null;
				return;
			}
			case BufferedImage.TYPE_USHORT_GRAY:
			{
				final Object[] smv = {((DataBufferUShort)source.getRaster().getDataBuffer()).getData()};
				final Object[] dmv = {((DataBufferUShort)result.getRaster().getDataBuffer()).getData()};
				erosion.run(smv, source.getWidth(), source.getHeight(), 1, -3, se.getSize(), dmv, nbCPU);
				smv[0] = dmv[0] = null;
				return;
			}
			// Custom images are dispatched on the buffer's data type. Only float, double and int
			// buffers are supported; any other type throws.
			case BufferedImage.TYPE_CUSTOM:
				switch(source.getRaster().getDataBuffer().getDataType())
				{
				case DataBuffer.TYPE_FLOAT:
					erosion.run (((DataBufferFloat)source.getRaster().getDataBuffer()).getData(), 
						source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), 
						-4, 
						se.getSize(), 
						((DataBufferFloat)result.getRaster().getDataBuffer()).getData(), nbCPU);
					return;
				case DataBuffer.TYPE_DOUBLE:
					erosion.run (((DataBufferDouble)source.getRaster().getDataBuffer()).getData(), 
						source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), 
						-5, 
						se.getSize(), 
						((DataBufferDouble)result.getRaster().getDataBuffer()).getData(), nbCPU);
					return;
				case DataBuffer.TYPE_INT:
					erosion.run (((DataBufferInt)source.getRaster().getDataBuffer()).getData(), 
						source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), 
						-1, 
						se.getSize(), 
						((DataBufferInt)result.getRaster().getDataBuffer()).getData(), nbCPU);
					return;
				default:
					throw new IllegalArgumentException("DataBuffer type not supported (yet).");
				}
			default:
				throw new IllegalArgumentException("Image type not supported (yet).");
			}
		}
		}
		else
		{
			// prepare receives this image's width and band count and must run before the offset,
			// coordinate, length and level tables are read. Because it runs on every call, the
			// tables always match the current image.
			se.prepare(source.getWidth(), source.getRaster().getNumBands());
			switch(source.getType())
			{
			// Same type dispatch as the iterable path, with the element's tables passed in place
			// of its size.
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
				this.generalErosion.apply 
				(
					((DataBufferByte)source.getRaster().getDataBuffer()).getData(), 
					source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), 
					-2, 
					se.getOffsets(), se.getXs(), se.getYs(), se.getLengths(), se.getLevels(), 
					0, 
					((DataBufferByte)result.getRaster().getDataBuffer()).getData(), nbCPU
				);
				return;
			case BufferedImage.TYPE_BYTE_GRAY:
			{
				final Object[] smv = {((DataBufferByte)source.getRaster().getDataBuffer()).getData()};
				final Object[] dmv = {((DataBufferByte)result.getRaster().getDataBuffer()).getData()};
				this.generalErosion.apply(smv, source.getWidth(), source.getHeight(), 1, -2, se.getOffsets(), se.getXs(), se.getYs(), se.getLengths(), se.getLevels(), 0, dmv, nbCPU);
				smv[0] = dmv[0] = null;
				return;
			}
			case BufferedImage.TYPE_USHORT_GRAY:
			{
				final Object[] smv = {((DataBufferUShort)source.getRaster().getDataBuffer()).getData()};
				final Object[] dmv = {((DataBufferUShort)result.getRaster().getDataBuffer()).getData()};
				this.generalErosion.apply(smv, source.getWidth(), source.getHeight(), 1, -3, se.getOffsets(), se.getXs(), se.getYs(), se.getLengths(), se.getLevels(), 0, dmv, nbCPU);
				smv[0] = dmv[0] = null;
				return;
			}
			case BufferedImage.TYPE_CUSTOM:
				switch(source.getRaster().getDataBuffer().getDataType())
				{
				case DataBuffer.TYPE_FLOAT:
					this.generalErosion.apply 
					(
						((DataBufferFloat)source.getRaster().getDataBuffer()).getData(), 
						source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), 
						-4, 
						se.getOffsets(), se.getXs(), se.getYs(), se.getLengths(), se.getLevels(), 
						0, 
						((DataBufferFloat)result.getRaster().getDataBuffer()).getData(), nbCPU
					);
					return;
				case DataBuffer.TYPE_DOUBLE:
					this.generalErosion.apply 
					(
						((DataBufferDouble)source.getRaster().getDataBuffer()).getData(), 
						source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), 
						-5, 
						se.getOffsets(), se.getXs(), se.getYs(), se.getLengths(), se.getLevels(), 
						0, 
						((DataBufferDouble)result.getRaster().getDataBuffer()).getData(), nbCPU
					);
					return;
				case DataBuffer.TYPE_INT:
					this.generalErosion.apply 
					(
						((DataBufferInt)source.getRaster().getDataBuffer()).getData(), 
						source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), 
						-1, 
						se.getOffsets(), se.getXs(), se.getYs(), se.getLengths(), se.getLevels(), 
						0, 
						((DataBufferInt)result.getRaster().getDataBuffer()).getData(), nbCPU
					);
					return;
				default:
					throw new IllegalArgumentException("DataBuffer type not supported (yet).");
				}
			default:
				throw new IllegalArgumentException("Image type not supported (yet).");
			}
		}
	}
	
	/**
	 * Set the structuring element for this operator.
	 */
	public final void setStructuringElement(final Kernel se)  
	{
		// The element is only stored here. It is checked and prepared at process time.
		this.structuringElement = se;
	}
	
	/**
	 * Set the structuring element for this operator.
	 * 
	 * @param args  structuring element
	 */
	@Override
	public final void setParameters(final Object... args)
	{
		// Exactly one argument is accepted. A Kernel replaces the stored element.
		if(args.length != 1)
			throw new IllegalArgumentException("Exactly 1 parameter required.");
		if(args[0] instanceof Kernel)
			this.structuringElement = (Kernel)args[0];
		else if(!(args[0] instanceof StructuringElement))
			throw new IllegalArgumentException("The parameter is not a structuring element.");
	}
}
