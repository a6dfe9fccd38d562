/*
 * Applies a morphology step in two passes: horizontalPass reads the source pixels and writes into
 * a scratch image, and verticalPass reads that scratch image and writes into the destination. The
 * scratch image is kept between calls and rebuilt when ArrayCompare.hasSameTypeAndSize reports a
 * mismatch with the source. Both passes work directly on the images' backing pixel arrays, picked
 * by image type, and receive the same dimensions, band count, per-type code, width and thread
 * count.
 */
package app.imaging;

import imaging.ArrayCompare;
import app.filter.MorphologyEngine;
import app.filter.ThreadedMorphEngine;
import app.intensity.ImageOperator;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;

public final class TwoPassMorphFilter implements ImageOperator {
	private MorphologyEngine horizontalPass = new MorphologyEngine();
	private ThreadedMorphEngine verticalPass = new ThreadedMorphEngine();
	private int width = 0;
	private BufferedImage scratchImage = null;
	
	
	
	public final void apply(final BufferedImage src, final BufferedImage dst, final int threads) {
		// A zero width means no width has been set yet.
		if (width == 0) throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
		applyWithWidth(src, width, dst, threads);
	}
	
	
	public final void applyWithWidth(final BufferedImage src, final int width, final BufferedImage dst, final int threads) {
		// Rebuilt on the first call or on a type or size mismatch with the source, so a series of
		// equal-sized images reuses one buffer.
		if ((scratchImage == null) || (!ArrayCompare.hasSameTypeAndSize(src, scratchImage))) {
			scratchImage = null;
			scratchImage = ArrayCompare.createImageLike(src);
		}
        
        this.width = width;

        Object[] srcArr = new Object[1];
        Object[] dstArr = new Object[1];

        // first pass writes into the scratch image, second pass into the result
		switch (src.getType()) {
			// Custom images are dispatched by their DataBuffer's element type; int, float and
			// double are handled, any other throws.
			case BufferedImage.TYPE_CUSTOM:
				switch (src.getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_INT: 
						// getData returns each raster's backing array, so writes to the scratch
						// array change the scratch image itself; the source's band count is passed
						// along with the other sizes.
						horizontalPass.process(
								((DataBufferInt)src.getRaster().getDataBuffer()).getData(),
								src.getWidth(), src.getHeight(),
								1, src.getRaster().getNumBands(), -1,
								width, 
								((DataBufferInt)scratchImage.getRaster().getDataBuffer()).getData(), threads
						);

						// Reads the scratch array the first pass just filled; both passes use the
						// source's width, height and band count, since scratch is built to match
						// the source.
						verticalPass.process(
								((DataBufferInt)scratchImage.getRaster().getDataBuffer()).getData(),
								src.getWidth(), src.getHeight(),
								1, src.getRaster().getNumBands(), -1,
								width, 
								((DataBufferInt)dst.getRaster().getDataBuffer()).getData(), threads
						);
						srcArr[0] = null;
						dstArr[0] = null;
						
						break;
					case DataBuffer.TYPE_FLOAT:
						horizontalPass.process(
								((DataBufferFloat)src.getRaster().getDataBuffer()).getData(),
								src.getWidth(), src.getHeight(),
								1, src.getRaster().getNumBands(), -4,
								width, 
								((DataBufferFloat)scratchImage.getRaster().getDataBuffer()).getData(), threads
						);

						verticalPass.process(
								((DataBufferFloat)scratchImage.getRaster().getDataBuffer()).getData(),
								src.getWidth(), src.getHeight(),
								1, src.getRaster().getNumBands(), -4,
								width, 
								((DataBufferFloat)dst.getRaster().getDataBuffer()).getData(), threads
						);
						srcArr[0] = null;
						dstArr[0] = null;
						
						break;
					case DataBuffer.TYPE_DOUBLE:
						horizontalPass.process(
								((DataBufferDouble)src.getRaster().getDataBuffer()).getData(),
								src.getWidth(), src.getHeight(),
								1, src.getRaster().getNumBands(), -5,
								width, 
								((DataBufferDouble)scratchImage.getRaster().getDataBuffer()).getData(), threads
						);

						verticalPass.process(
								((DataBufferDouble)scratchImage.getRaster().getDataBuffer()).getData(),
								src.getWidth(), src.getHeight(),
								1, src.getRaster().getNumBands(), -5,
								width, 
								((DataBufferDouble)dst.getRaster().getDataBuffer()).getData(), threads
						);
						srcArr[0] = null;
						dstArr[0] = null;
						
						break;
					default:
						throw new IllegalArgumentException("DataBuffer type not supported (yet).");
				}
				
				break;
			// Both byte-backed colour types share this path; only the band count passed in
			// differs, 3 for BGR and 4 for ABGR.
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
				horizontalPass.process(
						((DataBufferByte)src.getRaster().getDataBuffer()).getData(),
						src.getWidth(), src.getHeight(),
						1, src.getRaster().getNumBands(), -2,
						width, 
						((DataBufferByte)scratchImage.getRaster().getDataBuffer()).getData(), threads
				);

				verticalPass.process(
						((DataBufferByte)scratchImage.getRaster().getDataBuffer()).getData(),
						src.getWidth(), src.getHeight(),
						1, src.getRaster().getNumBands(), -2,
						width, 
						((DataBufferByte)dst.getRaster().getDataBuffer()).getData(), threads
				);

				break;
			// Grayscale images use the other process overload, which takes its arrays wrapped in
			// one-element Object arrays and no band count.
			case BufferedImage.TYPE_BYTE_GRAY:
				srcArr[0] = ((DataBufferByte)src.getRaster().getDataBuffer()).getData();
				dstArr[0] = ((DataBufferByte)scratchImage.getRaster().getDataBuffer()).getData();
				
				horizontalPass.process(srcArr, src.getWidth(), src.getHeight(), 1, -2, width, dstArr, threads);

				
				// The same holders are refilled so the second pass reads the scratch image and
				// writes into the destination.
				srcArr[0] = ((DataBufferByte)scratchImage.getRaster().getDataBuffer()).getData();
				dstArr[0] = ((DataBufferByte)dst.getRaster().getDataBuffer()).getData();
				
				verticalPass.process(srcArr, src.getWidth(), src.getHeight(), 1, -2, width, dstArr, threads);

				break;
			// Same two-step pattern as the byte case, with short arrays and the ushort type code.
			case BufferedImage.TYPE_USHORT_GRAY:
				srcArr[0] = ((DataBufferUShort)src.getRaster().getDataBuffer()).getData();
				dstArr[0] = ((DataBufferUShort)scratchImage.getRaster().getDataBuffer()).getData();
				
				horizontalPass.process(srcArr, src.getWidth(), src.getHeight(), 1, -3, width, dstArr, threads);

				
				srcArr[0] = ((DataBufferUShort)scratchImage.getRaster().getDataBuffer()).getData();
				dstArr[0] = ((DataBufferUShort)dst.getRaster().getDataBuffer()).getData();
				
				verticalPass.process(srcArr, src.getWidth(), src.getHeight(), 1, -3, width, dstArr, threads);

				break;
			// Any other image type, for example TYPE_INT_RGB, is rejected here.
			default:
				throw new IllegalArgumentException("Image type not supported (yet).");
		}
		
		srcArr[0] = null;
		dstArr[0] = null;
	}
	

	
	public final void setParameters(final Object... params) {
		if (params.length != 1) throw new IllegalArgumentException("Exactly 1 parameter required.");
		// Exactly one Integer is accepted; a null element fails on unboxing with
		// NullPointerException.
		width = (Integer) params[0];
	}
}
