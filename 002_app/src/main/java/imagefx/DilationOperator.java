package imagefx;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;

import image.ImageUtils;
import imagefx.imaging.CrossDilationFilter;
import imagefx.imaging.CustomDilationFilter;
import imagefx.imaging.DecomposedDilationFilter;
import imagefx.imaging.DilationWarmup;
import imagefx.imaging.GeneralDilationFilter;
import imagefx.imaging.HorizontalPassKernel;
import imagefx.imaging.LineDilationFilter;
import imagefx.imaging.MorphRunner;
import imagefx.imaging.RectangleDilationFilter;
import app.imaging.TwoPassMorphFilter;
import imagefx.imaging.VerticalPassKernel;

/**
 * 2D dilation operator.
 */
public final class DilationOperator implements ImageOperation 
{

	/**
	 * Null until set. process dereferences it at once, so calling process before setting an
	 * element throws NullPointerException.
	 */
	private Kernel structuringElement;
	private TwoPassMorphFilter binaryDilation;
	private RectangleDilationFilter rectangleDilation;
	private CrossDilationFilter crossDilation;
	private VerticalPassKernel diamondDilation;
	private HorizontalPassKernel squareDilation;
	private LineDilationFilter lineDilation;
	private CustomDilationFilter customDilation;
	private DecomposedDilationFilter decomposedDilation;
	private GeneralDilationFilter generalDilation;
	
	/**
	 * Dilation operator.
	 */
	public DilationOperator() 
	{
		this.structuringElement = null;
		this.binaryDilation = new TwoPassMorphFilter();
		this.rectangleDilation = new RectangleDilationFilter();
		this.crossDilation = new CrossDilationFilter();
		this.diamondDilation = new VerticalPassKernel();
		this.squareDilation = new HorizontalPassKernel();
		this.lineDilation = new LineDilationFilter();
		this.customDilation = new CustomDilationFilter();
		new DilationWarmup();
		this.decomposedDilation = new DecomposedDilationFilter();
		this.generalDilation = new GeneralDilationFilter();
	}

	/**
	 * Dilation of the given image.
	 * 
	 * @param source source image
	 * @param se     structuring element
	 * @param nbCPU  number of threads
	 * 
	 * @return result image
	 */
	public final BufferedImage apply(final BufferedImage source, final Kernel se, final int nbCPU) 
	{
		// The element set here persists for later process calls. The returned image is newly
		// created to match the source.
		this.structuringElement = se;
		BufferedImage dst = ImageUtils.createCompatible(source);
		this.process(source, dst, nbCPU);
		return dst;
	}
	
	@Override
	public final void process(final BufferedImage source, final BufferedImage result, final int nbCPU) 
	{
		// Callers must ensure an element is set, nbCPU is at least 1 and result has the same type
		// as the source. A result buffer of a different class fails its cast with
		// ClassCastException.
		final Kernel se = this.structuringElement;
		// Sample type codes: -1 int, -2 byte, -3 ushort, -4 float, -5 double.
		if(se.isIterable()) switch(se.getShape())
		{
		// Shapes -10, -8 and -1 take the whole BufferedImage, so they handle the image type
		// themselves.
		case -10:
			this.rectangleDilation.apply(source, se.getSize(), result, nbCPU); 
			return;
		case -8:
			this.binaryDilation.applyWithWidth(source, se.getSize(), result, nbCPU);
			return;
		case -1:
			this.decomposedDilation.apply(source, se.getSize(), result, nbCPU); 
			return;
		default:
		{
			// Remaining shapes share the raw-array runner path.
			final MorphRunner dilation;
			// An iterable shape code not listed here throws IllegalArgumentException.
			switch(se.getShape())
			{
			case -9:
				dilation = this.crossDilation;
				break;
			case -6:
				dilation = this.customDilation;
				break;
			case -5:
				dilation = this.lineDilation;
				break;
			case -4:
				dilation = this.squareDilation;
				break;
			case -3:
				dilation = this.diamondDilation;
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
				// and 4 for ABGR.
				dilation.run (((DataBufferByte)source.getRaster().getDataBuffer()).getData(), 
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
				dilation.run(smv, source.getWidth(), source.getHeight(), 1, -2, se.getSize(), dmv, nbCPU);
				smv[0] = dmv[0] = null;
				return;
			}
			case BufferedImage.TYPE_USHORT_GRAY:
			{
				final Object[] smv = {((DataBufferUShort)source.getRaster().getDataBuffer()).getData()};
				final Object[] dmv = {((DataBufferUShort)result.getRaster().getDataBuffer()).getData()};
				dilation.run(smv, source.getWidth(), source.getHeight(), 1, -3, se.getSize(), dmv, nbCPU);
				smv[0] = dmv[0] = null;
				return;
			}
			// Custom images are dispatched on the buffer's data type. Only float, double and int
			// buffers are supported; any other type throws.
			case BufferedImage.TYPE_CUSTOM:
				switch(source.getRaster().getDataBuffer().getDataType())
				{
				case DataBuffer.TYPE_FLOAT:
					dilation.run (((DataBufferFloat)source.getRaster().getDataBuffer()).getData(), 
						source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), 
						-4, 
						se.getSize(), 
						((DataBufferFloat)result.getRaster().getDataBuffer()).getData(), nbCPU);
					return;
				case DataBuffer.TYPE_DOUBLE:
					dilation.run (((DataBufferDouble)source.getRaster().getDataBuffer()).getData(), 
						source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), 
						-5, 
						se.getSize(), 
						((DataBufferDouble)result.getRaster().getDataBuffer()).getData(), nbCPU);
					return;
				case DataBuffer.TYPE_INT:
					dilation.run (((DataBufferInt)source.getRaster().getDataBuffer()).getData(), 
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
				this.generalDilation.apply 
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
				this.generalDilation.apply(smv, source.getWidth(), source.getHeight(), 1, -2, se.getOffsets(), se.getXs(), se.getYs(), se.getLengths(), se.getLevels(), 0, dmv, nbCPU);
				smv[0] = dmv[0] = null;
				return;
			}
			case BufferedImage.TYPE_USHORT_GRAY:
			{
				final Object[] smv = {((DataBufferUShort)source.getRaster().getDataBuffer()).getData()};
				final Object[] dmv = {((DataBufferUShort)result.getRaster().getDataBuffer()).getData()};
				this.generalDilation.apply(smv, source.getWidth(), source.getHeight(), 1, -3, se.getOffsets(), se.getXs(), se.getYs(), se.getLengths(), se.getLevels(), 0, dmv, nbCPU);
				smv[0] = dmv[0] = null;
				return;
			}
			case BufferedImage.TYPE_CUSTOM:
				switch(source.getRaster().getDataBuffer().getDataType())
				{
				case DataBuffer.TYPE_FLOAT:
					this.generalDilation.apply 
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
					this.generalDilation.apply 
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
					this.generalDilation.apply 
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
	 * 
	 * @param se  structuring element.
	 */
	public final void setStructuringElement(final Kernel se)  
	{
		// The element is only stored here. It is prepared at process time.
		this.structuringElement = se;
	}
	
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
