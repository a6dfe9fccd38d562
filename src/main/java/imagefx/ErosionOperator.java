/*
 * Erodes a BufferedImage with a stored structuring element after checking the thread count, the
 * element and the match between source and result. If isFromMask is true, getType picks either an
 * image-level filter that takes the element's order, or a MorphPass that receives the raw sample
 * arrays for the image's sample type. Otherwise the element's offset tables are rescaled to the
 * image and passed to the general rank filter. The element comes from setStructuringElement or
 * setParameters and stays set across calls, and each filter object is created once and reused.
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
import app.filter.ForwardMorph;
import app.filter.ErosionOp;
import app.filter.MorphEngine;
import app.filter.GrayMorphFilter;
import app.filter.MorphologyFilter2;
import app.filter.MorphPipeline;
import app.filter.ParallelRankFilter;
import app.filter.MorphologyFilter;
import app.filter.MorphPass;
import app.filter.MorphFilter;
import app.imaging.SegmentFilter;

/**
 * 2D Erosion operator.
 */
public final class ErosionOperator implements ImageOperator 
{
	/**
	 * Null until set. apply throws IllegalStateException while it is null.
	 */
	private StructuringElement structuringElement;
	/**
	 * One filter per element type, all built in the constructor and reused on every apply, so
	 * switching element types between calls creates no new filters.
	 */
	private SegmentFilter binaryErosion;
	private MorphFilter rectangleErosion;
	/**
	 * crossErosion, customErosion, lineErosion, squareErosion and diamondErosion are reached only
	 * through the MorphPass type in the raw-array branch.
	 */
	private ErosionOp crossErosion;
	private ForwardMorph diamondErosion;
	private MorphPipeline squareErosion;
	private MorphologyFilter lineErosion;
	private MorphEngine customErosion;
	private GrayMorphFilter decomposedErosion;
	/**
	 * Used only when isFromMask is false. It takes raw arrays through filterObjects and wrapped
	 * gray arrays through filterArrays.
	 */
	private ParallelRankFilter generalErosion;
	
	/**
	 * Erosion operator.
	 */
	public ErosionOperator()  
	{
		this.structuringElement = null;
		this.binaryErosion = new SegmentFilter();
		this.rectangleErosion = new MorphFilter();
		this.crossErosion = new ErosionOp();
		this.diamondErosion = new ForwardMorph();
		this.squareErosion = new MorphPipeline();
		this.lineErosion = new MorphologyFilter();
		this.customErosion = new MorphEngine();
		new MorphologyFilter2();
		this.decomposedErosion = new GrayMorphFilter();
		this.generalErosion = new ParallelRankFilter();
	}

	/**
	 * Apply erosion on the given image.
	 * 
	 * @param source source image
	 * @param result image into which the result will be written.
	 * @param nbCPU  number of threads
	 */
	@Override
	public final void apply(final BufferedImage source, final BufferedImage result, final int nbCPU) 
	{
		// The checks run in this order, so with nbCPU 0 and no element set the caller gets
		// IllegalArgumentException, not IllegalStateException.
		if(nbCPU <= 0)
			throw new IllegalArgumentException("nbCPU < 1.");
		if(this.structuringElement == null)
			throw new IllegalStateException("Any structuring element defined.");
		// Dispatch goes on only when hasSameTypeAndSize returns true. The casts below take
		// result's buffer to the same class as source's.
		if(!ArrayCompare.hasSameTypeAndSize(source, result))
			throw new IllegalArgumentException("Images source and result must have identic dimensions and types.");
		// The field is read once into a local, so every branch below sees one element.
		final StructuringElement se = this.structuringElement;
		// Sample type codes: -1 int, -2 byte, -3 ushort, -4 float, -5 double.
		if(se.isFromMask()) switch(se.getType())
		{
		// The types -10, -8 and -1 pass the whole image and the element's order to image-level
		// filters and return at once. This -1 is an element type, not the sample code -1 above.
		case -10:
			this.rectangleErosion.applyWithWidth(source, se.getOrder(), result, nbCPU); 
			return;
		case -8:
			this.binaryErosion.applyWithWidth(source, se.getOrder(), result, nbCPU);
			return;
		case -1:
			this.decomposedErosion.apply(source, se.getOrder(), result, nbCPU); 
			return;
		default:
		{
			// Remaining shapes share the raw-array runner path.
			final MorphPass erosion;
			// The element type is switched on a second time to pick a MorphPass. -10, -8 and -1
			// cannot arrive here, and any unlisted value throws IllegalArgumentException.
			switch(se.getType())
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
			// Image types not listed, such as TYPE_INT_RGB, reach the default and throw
			// IllegalArgumentException.
			switch(source.getType())
			{
			// Both byte layouts share one call. The band count, 3 for TYPE_3BYTE_BGR and 4 for
			// TYPE_4BYTE_ABGR, tells the pass how many samples each pixel has.
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
				erosion.process (((DataBufferByte)source.getRaster().getDataBuffer()).getData(), 
					source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), 
					-2, 
					se.getOrder(), 
					((DataBufferByte)result.getRaster().getDataBuffer()).getData(), nbCPU);
				return;
			case BufferedImage.TYPE_BYTE_GRAY:
			{
				// Single-band gray images go through the overload that takes Object[] wrappers and
				// no band count.
				final Object[] smv = {((DataBufferByte)source.getRaster().getDataBuffer()).getData()};
				final Object[] dmv = {((DataBufferByte)result.getRaster().getDataBuffer()).getData()};
				erosion.process(smv, source.getWidth(), source.getHeight(), 1, -2, se.getOrder(), dmv, nbCPU);
				// Clearing the slots drops the wrappers' references to the pixel arrays after the
				// pass returns.
				smv[0] = dmv[0] = null;
				return;
			}
			case BufferedImage.TYPE_USHORT_GRAY:
			{
				final Object[] smv = {((DataBufferUShort)source.getRaster().getDataBuffer()).getData()};
				final Object[] dmv = {((DataBufferUShort)result.getRaster().getDataBuffer()).getData()};
				erosion.process(smv, source.getWidth(), source.getHeight(), 1, -3, se.getOrder(), dmv, nbCPU);
				smv[0] = dmv[0] = null;
				return;
			}
			// TYPE_CUSTOM is resolved by DataBuffer type alone. A custom image with a byte or
			// short buffer reaches the default and throws.
			case BufferedImage.TYPE_CUSTOM:
				switch(source.getRaster().getDataBuffer().getDataType())
				{
				case DataBuffer.TYPE_FLOAT:
					erosion.process (((DataBufferFloat)source.getRaster().getDataBuffer()).getData(), 
						source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), 
						-4, 
						se.getOrder(), 
						((DataBufferFloat)result.getRaster().getDataBuffer()).getData(), nbCPU);
					return;
				case DataBuffer.TYPE_DOUBLE:
					erosion.process (((DataBufferDouble)source.getRaster().getDataBuffer()).getData(), 
						source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(), 
						-5, 
						se.getOrder(), 
						((DataBufferDouble)result.getRaster().getDataBuffer()).getData(), nbCPU);
					return;
				case DataBuffer.TYPE_INT:
					erosion.process (((DataBufferInt)source.getRaster().getDataBuffer()).getData(), 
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
				// For a 7 by 7 element the margins passed are (7>>1)+1 = 4 in x and 7>>1 = 3 in y.
				this.generalErosion.filterObjects 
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
				// The gray case uses filterArrays with Object[] wrappers, while the byte and
				// custom cases use filterObjects with a band count.
				this.generalErosion.filterArrays(smv, source.getWidth(), source.getHeight(), 1, -2, se.getBackward(), se.getElements(), se.getForward(), (se.getWidth()>>1)+1, (se.getHeight()>>1), 0, dmv, nbCPU);
				smv[0] = dmv[0] = null;
				return;
			}
			case BufferedImage.TYPE_USHORT_GRAY:
			{
				final Object[] smv = {((DataBufferUShort)source.getRaster().getDataBuffer()).getData()};
				final Object[] dmv = {((DataBufferUShort)result.getRaster().getDataBuffer()).getData()};
				this.generalErosion.filterArrays(smv, source.getWidth(), source.getHeight(), 1, -3, se.getBackward(), se.getElements(), se.getForward(), (se.getWidth()>>1)+1, (se.getHeight()>>1), 0, dmv, nbCPU);
				smv[0] = dmv[0] = null;
				return;
			}
			// As in the mask branch, TYPE_CUSTOM accepts only float, double and int buffers.
			case BufferedImage.TYPE_CUSTOM:
				switch(source.getRaster().getDataBuffer().getDataType())
				{
				case DataBuffer.TYPE_FLOAT:
					this.generalErosion.filterObjects 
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
					this.generalErosion.filterObjects 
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
					this.generalErosion.filterObjects 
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
	 */
	public final void setStructuringElement(final StructuringElement se)  
	{
		// The element is only stored here. It is checked and prepared at apply time.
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
		// Exactly one argument is accepted. A StructuringElement replaces the stored element.
		if(args.length != 1)
			throw new IllegalArgumentException("Exactly 1 parameter required.");
		// A StructuringElement2 argument is accepted but leaves the stored element unchanged, and
		// any other type throws IllegalArgumentException.
		if(args[0] instanceof StructuringElement)
			this.structuringElement = (StructuringElement)args[0];
		else if(!(args[0] instanceof StructuringElement2))
			throw new IllegalArgumentException("The parameter is not a structuring element.");
	}
}
