/*
 * Runs a two-pass gray-level morphology over a BufferedImage. The first pass reads the input's raw
 * pixel array and writes an intermediate image created like the input. The second pass reads that
 * intermediate and writes the caller's result. The branch is chosen by image type, or for custom
 * images by the buffer's element type, and each branch passes both passes the array, width,
 * height, band count and a per-type code. The structuring width lives in a field, so setParameters
 * or the four-argument apply must set it before the three-argument apply runs.
 */
package app.filter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;

import app.morph.StructElement;

import app.pool.BufferPool;

import imaging.ArrayCompare;

public final class GrayMorphFilter implements StructElement 
{
	private MorphologyFilter forwardPass;
	private MorphEngine backwardPass;
	
	/**
	 * Zero means no width has been supplied yet, and the three-argument apply refuses to run in
	 * that state.
	 */
	private int structuringWidth;
		
	/**
	 * Pool that takes back the intermediate image once both passes have finished.
	 */
	private BufferPool imageSink=BufferPool.getInstance();
	
	
	public GrayMorphFilter()
	{
		forwardPass=new MorphologyFilter();
		backwardPass=new MorphEngine();
		MorphologyFilter2 i= new MorphologyFilter2();
		structuringWidth=0;
	}

	@Override
	public final void apply(BufferedImage image, BufferedImage result, int maxThreads) 
	{
		// A width of zero means neither setParameters nor an earlier four-argument apply has
		// supplied one.
		if(structuringWidth==0) throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
		
		apply(image,structuringWidth,result,maxThreads);
	}

	public final void apply(BufferedImage image, int width, BufferedImage result, int maxThreads) 
	{	
		// Target of the first pass; its buffer is cast to the same class as the input's, so it
		// must share the input's storage type and size.
		BufferedImage resultImage=ArrayCompare.createImageLike(image);
		// Stored so that later three-argument calls reuse this width.
		this.structuringWidth=width;
		// Single-slot holders for the array-of-arrays overload; the same two holders are refilled
		// between the passes.
		Object[] byteArraySrc=new Object[1];
		Object[] byteArrayDst=new Object[1];
		
		switch (image.getType())
		{
			// Both interleaved byte layouts share one path, and getNumBands gives the samples per
			// pixel, e.g. 4 for ABGR and 3 for BGR.
			case BufferedImage.TYPE_4BYTE_ABGR:
			case BufferedImage.TYPE_3BYTE_BGR:
			{
				forwardPass.process(((DataBufferByte)image.getRaster().getDataBuffer()).getData() , image.getWidth(), image.getHeight(), 1, image.getRaster().getNumBands(), -2, structuringWidth, ((DataBufferByte)resultImage.getRaster().getDataBuffer()).getData(), maxThreads);
				// This must follow the first pass, because it reads resultImage, which that pass
				// has just filled; result must use the same buffer class as the input.
				backwardPass.process(((DataBufferByte)resultImage.getRaster().getDataBuffer()).getData() , image.getWidth(), image.getHeight(), 1, image.getRaster().getNumBands(), -2, structuringWidth, ((DataBufferByte)result.getRaster().getDataBuffer()).getData(), maxThreads);
				break;
			}
			case BufferedImage.TYPE_USHORT_GRAY:
			{
				// Gray images use the holder overload without a band count, so each pixel is a
				// single sample.
				byteArraySrc[0]=((DataBufferUShort)image.getRaster().getDataBuffer()).getData();
				byteArrayDst[0]=((DataBufferUShort)resultImage.getRaster().getDataBuffer()).getData();
				forwardPass.process(byteArraySrc, image.getWidth(), image.getHeight(), 1, -3, structuringWidth, byteArrayDst, maxThreads);
				// Repoint the holders so the intermediate becomes the source and the caller's
				// result the destination.
				byteArraySrc[0]=((DataBufferUShort)resultImage.getRaster().getDataBuffer()).getData();
				byteArrayDst[0]=((DataBufferUShort)result.getRaster().getDataBuffer()).getData();
				backwardPass.process(byteArraySrc, image.getWidth(), image.getHeight(), 1, -3, structuringWidth, byteArrayDst, maxThreads);
				break;
			}
			case BufferedImage.TYPE_BYTE_GRAY:
			{
				byteArraySrc[0]=((DataBufferByte)image.getRaster().getDataBuffer()).getData();
				byteArrayDst[0]=((DataBufferByte)resultImage.getRaster().getDataBuffer()).getData();
				forwardPass.process(byteArraySrc, image.getWidth(), image.getHeight(), 1, -2, structuringWidth, byteArrayDst, maxThreads);
				byteArraySrc[0]=((DataBufferByte)resultImage.getRaster().getDataBuffer()).getData();
				byteArrayDst[0]=((DataBufferByte)result.getRaster().getDataBuffer()).getData();
				backwardPass.process(byteArraySrc, image.getWidth(), image.getHeight(), 1, -2, structuringWidth, byteArrayDst, maxThreads);
				break;
			}
			case BufferedImage.TYPE_CUSTOM:
			{
				// Custom images are routed by buffer element type: int, float and double are
				// handled, and any other type throws before either pass runs.
				switch (image.getRaster().getDataBuffer().getDataType())
				{
					case DataBuffer.TYPE_INT:
					{
						forwardPass.process(((DataBufferInt)image.getRaster().getDataBuffer()).getData() , image.getWidth(), image.getHeight(), 1, image.getRaster().getNumBands(), -1, structuringWidth, ((DataBufferInt)resultImage.getRaster().getDataBuffer()).getData(), maxThreads);
						backwardPass.process(((DataBufferInt)resultImage.getRaster().getDataBuffer()).getData() , image.getWidth(), image.getHeight(), 1, image.getRaster().getNumBands(), -1, structuringWidth, ((DataBufferInt)result.getRaster().getDataBuffer()).getData(), maxThreads);
						break;
					}
					case DataBuffer.TYPE_FLOAT:
					{
						forwardPass.process(((DataBufferFloat)image.getRaster().getDataBuffer()).getData() , image.getWidth(), image.getHeight(), 1, image.getRaster().getNumBands(), -4, structuringWidth, ((DataBufferFloat)resultImage.getRaster().getDataBuffer()).getData(), maxThreads);
						backwardPass.process(((DataBufferFloat)resultImage.getRaster().getDataBuffer()).getData() , image.getWidth(), image.getHeight(), 1, image.getRaster().getNumBands(), -4, structuringWidth, ((DataBufferFloat)result.getRaster().getDataBuffer()).getData(), maxThreads);
						break;
					}
					case DataBuffer.TYPE_DOUBLE:
					{
						forwardPass.process(((DataBufferDouble)image.getRaster().getDataBuffer()).getData() , image.getWidth(), image.getHeight(), 1, image.getRaster().getNumBands(), -5, structuringWidth, ((DataBufferDouble)resultImage.getRaster().getDataBuffer()).getData(), maxThreads);
						backwardPass.process(((DataBufferDouble)resultImage.getRaster().getDataBuffer()).getData() , image.getWidth(), image.getHeight(), 1, image.getRaster().getNumBands(), -5, structuringWidth, ((DataBufferDouble)result.getRaster().getDataBuffer()).getData(), maxThreads);
						break;
					}
					default:
					{
						throw new IllegalArgumentException("DataBuffer type not supported (yet).");
					}
				}
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Image type not supported (yet).");
			}			
		}		
		
		// The intermediate goes back to the pool only after both passes, since the second pass
		// reads from it.
		imageSink.releaseImage(resultImage);
		byteArrayDst[0]=null;
		byteArraySrc[0]=null;
	}

	@Override
	public final void setParameters(Object... parameters) 
	{
		// Takes exactly one argument, which must be an Integer; any other class fails the cast
		// with a ClassCastException.
		if(parameters.length!=1) throw new IllegalArgumentException("Exactly 1 parameter required.");
		else structuringWidth=((Integer)parameters[0]).intValue();
	}

}
