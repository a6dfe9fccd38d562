/*
 * Dilates a BufferedImage with a stored structuring element by choosing one of several filter
 * objects and handing it either the image or its raw sample array. The element is stored by
 * setStructuringElement, setParameters or the three-argument apply, and the two-argument apply
 * reads it without checking, so one must be set first. When isFromMask is true, getType picks
 * either an image-level filter that takes the element's order, or a MorphPass that receives the
 * raw arrays. Otherwise the element is rescaled to the image, and its offset tables go to the
 * general worker pool. Every path writes into the caller's result image.
 */
package imagefx;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;

import app.intensity.ImageOperator;
import app.morph.StructuringElement;
import app.morph.StructuringElement2;
import imaging.ArrayCompare;
import app.filter.SeparableDilation;
import app.filter.ParallelFilter;
import app.filter.SlidingMaxFilter;
import app.filter.ParallelMorphFilter2;
import app.filter.MorphWorkerPool;
import app.filter.MorphologyEngine;
import app.filter.ParallelMorphFilter;
import app.filter.MorphPass;
import app.filter.MorphologyFilter3;
import app.imaging.TwoPassMorphFilter;
import app.filter.ThreadedMorphEngine;

/**
 * 2D dilation operator.
 */
public final class DilationOperator implements ImageOperator 
{

	/**
	 * Null until set. apply dereferences it at once, so calling apply before setting an
	 * element throws NullPointerException.
	 */
	private StructuringElement structuringElement;
	/**
	 * Each filter is built once in the constructor and reused by every apply on this operator, so
	 * changing the element type between calls needs no new filter objects.
	 */
	private TwoPassMorphFilter binaryDilation;
	private MorphologyFilter3 rectangleDilation;
	/**
	 * crossDilation, customDilation, lineDilation, squareDilation and diamondDilation are reached
	 * only through the MorphPass type in the raw-array branch of the mask path.
	 */
	private SeparableDilation crossDilation;
	private ThreadedMorphEngine diamondDilation;
	private MorphologyEngine squareDilation;
	private ParallelMorphFilter lineDilation;
	private ParallelFilter customDilation;
	private SlidingMaxFilter decomposedDilation;
	/**
	 * Used only when isFromMask is false, with the element's backward, element and forward offset
	 * tables.
	 */
	private MorphWorkerPool generalDilation;
	
	/**
	 * Dilation operator.
	 */
	public DilationOperator() 
	{
		this.structuringElement = null;
		this.binaryDilation = new TwoPassMorphFilter();
		this.rectangleDilation = new MorphologyFilter3();
		this.crossDilation = new SeparableDilation();
		this.diamondDilation = new ThreadedMorphEngine();
		this.squareDilation = new MorphologyEngine();
		this.lineDilation = new ParallelMorphFilter();
		this.customDilation = new ParallelFilter();
		new ParallelMorphFilter2();
		this.decomposedDilation = new SlidingMaxFilter();
		this.generalDilation = new MorphWorkerPool();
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
	public final BufferedImage apply(final BufferedImage source, final StructuringElement se, final int nbCPU) 
	{
		// The element set here persists for later apply calls. The returned image is newly
		// created to match the source.
		this.structuringElement = se;
		BufferedImage dst = ArrayCompare.createImageLike(source);
		// Delegates to the two-argument apply, which reads the element just stored in the field
		// rather than the parameter.
		this.apply(source, dst, nbCPU);
		return dst;
	}
	
	/**
	 * nbCPU and the pairing of source and result go to the chosen filter unchecked here.
	 */
	@Override
	public final void apply(final BufferedImage source, final BufferedImage result, final int nbCPU) 
	{
		// The field is read once into a local, so the whole dispatch below works on one element.
		final StructuringElement se = this.structuringElement;
		// Sample type codes: -1 int, -2 byte, -3 ushort, -4 float, -5 double.
		if(se.isFromMask()) switch(se.getType())
		{
		// The types -10, -8 and -1 hand the whole image and the element's order to image-level
		// filters and return at once, with no sample-type dispatch. This -1 is an element type,
		// not the sample code -1 listed above.
		case -10:
			this.rectangleDilation.filterWithWidth(source, se.getOrder(), result, nbCPU); 
			return;
		case -8:
			this.binaryDilation.applyWithWidth(source, se.getOrder(), result, nbCPU);
			return;
		case -1:
			this.decomposedDilation.filterWithWidth(source, se.getOrder(), result, nbCPU); 
			return;
		default:
		{
			// Remaining shapes share the raw-array runner path.
			final MorphPass dilation;
			// The element type is switched on a second time to pick a MorphPass. -10, -8 and -1
			// never reach this switch, and any other unlisted value throws
			// IllegalArgumentException.
			switch(se.getType())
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
			// The arrays of source and result are cast to the same DataBuffer class, so result
			// must share source's image type, or the cast of result fails with ClassCastException.
			// Image types not listed here, such as TYPE_INT_RGB, reach the default and throw.
			switch(source.getType())
			{
			// Both byte layouts share one call. The raster's band count, 3 for TYPE_3BYTE_BGR and
			// 4 for TYPE_4BYTE_ABGR, tells the pass how many samples each pixel holds.
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
				dilation.process (((DataBufferByte)source.getRaster().getDataBuffer()).getData(), 
					source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), 
					-2, 
					se.getOrder(), 
					((DataBufferByte)result.getRaster().getDataBuffer()).getData(), nbCPU);
				return;
			case BufferedImage.TYPE_BYTE_GRAY:
			{
				// Single-band gray images use the other process overload, which takes the arrays
				// wrapped in Object[] and no band count.
				final Object[] smv = {((DataBufferByte)source.getRaster().getDataBuffer()).getData()};
				final Object[] dmv = {((DataBufferByte)result.getRaster().getDataBuffer()).getData()};
				dilation.process(smv, source.getWidth(), source.getHeight(), 1, -2, se.getOrder(), dmv, nbCPU);
				// Clearing the slots drops the wrappers' references to the pixel arrays once the
				// pass has returned.
				smv[0] = dmv[0] = null;
				return;
			}
			case BufferedImage.TYPE_USHORT_GRAY:
			{
				final Object[] smv = {((DataBufferUShort)source.getRaster().getDataBuffer()).getData()};
				final Object[] dmv = {((DataBufferUShort)result.getRaster().getDataBuffer()).getData()};
				dilation.process(smv, source.getWidth(), source.getHeight(), 1, -3, se.getOrder(), dmv, nbCPU);
				smv[0] = dmv[0] = null;
				return;
			}
			// TYPE_CUSTOM images are told apart only by their DataBuffer type. A custom image
			// backed by bytes or shorts reaches the default and throws.
			case BufferedImage.TYPE_CUSTOM:
				switch(source.getRaster().getDataBuffer().getDataType())
				{
				case DataBuffer.TYPE_FLOAT:
					dilation.process (((DataBufferFloat)source.getRaster().getDataBuffer()).getData(), 
						source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), 
						-4, 
						se.getOrder(), 
						((DataBufferFloat)result.getRaster().getDataBuffer()).getData(), nbCPU);
					return;
				case DataBuffer.TYPE_DOUBLE:
					dilation.process (((DataBufferDouble)source.getRaster().getDataBuffer()).getData(), 
						source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), 
						-5, 
						se.getOrder(), 
						((DataBufferDouble)result.getRaster().getDataBuffer()).getData(), nbCPU);
					return;
				case DataBuffer.TYPE_INT:
					dilation.process (((DataBufferInt)source.getRaster().getDataBuffer()).getData(), 
						source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), 
						-1, 
						se.getOrder(), 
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
			// shiftScaled receives this image's width and band count and must run before the
			// offset tables are read. Because it runs on every call, the tables always match the
			// current image. The x margin is half the width plus one, because the backward cells
			// lie one column left of each run.
			se.shiftScaled(source.getWidth(), source.getRaster().getNumBands());
			switch(source.getType())
			{
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
				// For a 5 by 3 element the margins passed are (5>>1)+1 = 3 in x and 3>>1 = 1 in y.
				this.generalDilation.process 
				(
					((DataBufferByte)source.getRaster().getDataBuffer()).getData(), 
					source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), 
					-2, 
					se.getBackward(), se.getElements(), se.getForward(), (se.getWidth()>>1)+1, (se.getHeight()>>1), 
					0, 
					((DataBufferByte)result.getRaster().getDataBuffer()).getData(), nbCPU
				);
				return;
			case BufferedImage.TYPE_BYTE_GRAY:
			{
				final Object[] smv = {((DataBufferByte)source.getRaster().getDataBuffer()).getData()};
				final Object[] dmv = {((DataBufferByte)result.getRaster().getDataBuffer()).getData()};
				// The gray case wraps the arrays in Object[] and omits the band count, as in the
				// mask branch.
				this.generalDilation.process(smv, source.getWidth(), source.getHeight(), 1, -2, se.getBackward(), se.getElements(), se.getForward(), (se.getWidth()>>1)+1, (se.getHeight()>>1), 0, dmv, nbCPU);
				smv[0] = dmv[0] = null;
				return;
			}
			case BufferedImage.TYPE_USHORT_GRAY:
			{
				final Object[] smv = {((DataBufferUShort)source.getRaster().getDataBuffer()).getData()};
				final Object[] dmv = {((DataBufferUShort)result.getRaster().getDataBuffer()).getData()};
				this.generalDilation.process(smv, source.getWidth(), source.getHeight(), 1, -3, se.getBackward(), se.getElements(), se.getForward(), (se.getWidth()>>1)+1, (se.getHeight()>>1), 0, dmv, nbCPU);
				smv[0] = dmv[0] = null;
				return;
			}
			// As in the mask branch, TYPE_CUSTOM accepts only float, double and int buffers here.
			case BufferedImage.TYPE_CUSTOM:
				switch(source.getRaster().getDataBuffer().getDataType())
				{
				case DataBuffer.TYPE_FLOAT:
					this.generalDilation.process 
					(
						((DataBufferFloat)source.getRaster().getDataBuffer()).getData(), 
						source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), 
						-4, 
						se.getBackward(), se.getElements(), se.getForward(), (se.getWidth()>>1)+1, (se.getHeight()>>1), 
						0, 
						((DataBufferFloat)result.getRaster().getDataBuffer()).getData(), nbCPU
					);
					return;
				case DataBuffer.TYPE_DOUBLE:
					this.generalDilation.process 
					(
						((DataBufferDouble)source.getRaster().getDataBuffer()).getData(), 
						source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), 
						-5, 
						se.getBackward(), se.getElements(), se.getForward(), (se.getWidth()>>1)+1, (se.getHeight()>>1), 
						0, 
						((DataBufferDouble)result.getRaster().getDataBuffer()).getData(), nbCPU
					);
					return;
				case DataBuffer.TYPE_INT:
					this.generalDilation.process 
					(
						((DataBufferInt)source.getRaster().getDataBuffer()).getData(), 
						source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), 
						-1, 
						se.getBackward(), se.getElements(), se.getForward(), (se.getWidth()>>1)+1, (se.getHeight()>>1), 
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
	public final void setStructuringElement(final StructuringElement se)  
	{
		// The element is only stored here. It is prepared at apply time.
		this.structuringElement = se;
	}
	
	@Override
	public final void setParameters(final Object... args)
	{
		// Exactly one argument is accepted. A StructuringElement replaces the stored element.
		if(args.length != 1)
			throw new IllegalArgumentException("Exactly 1 parameter required.");
		// A StructuringElement2 argument passes the check but changes nothing, so the previous
		// element stays in place. Any other type throws IllegalArgumentException.
		if(args[0] instanceof StructuringElement)
			this.structuringElement = (StructuringElement)args[0];
		else if(!(args[0] instanceof StructuringElement2))
			throw new IllegalArgumentException("The parameter is not a structuring element.");
	}
}
