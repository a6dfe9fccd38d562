/*
 * Filters a whole image as two chained passes: forwardPass reads the source pixel array and writes
 * a scratch image of the same type and size, then backwardPass reads that scratch array and writes
 * the target. Pixel arrays are taken from each image's data buffer by element type. Both passes
 * get the same width, height, band count, a negative code chosen per element type, the segment
 * length and the thread count. The segment length is stored in elementWidth by setParameters or
 * applyWithWidth, and apply needs it to be non-zero.
 */
package app.imaging;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import imaging.ArrayCompare;
import app.filter.ForwardMorph;
import app.filter.MorphPipeline;
import app.intensity.ImageOperator;

public final class SegmentFilter implements ImageOperator {

	private MorphPipeline forwardPass = new MorphPipeline();
	private ForwardMorph backwardPass = new ForwardMorph();

	private int elementWidth = 0;
	/**
	 * Kept between calls and recreated through createImageLike only when
	 * ArrayCompare.hasSameTypeAndSize rejects it for the current source.
	 */
	private BufferedImage scratchImage = null;

	public SegmentFilter() {
		super();
	}

	/**
	 * Uses the stored width and passes taskNumber on as the thread count; throws while the width
	 * is still 0, for example before setParameters or applyWithWidth has run.
	 */
	public final void apply(final BufferedImage source, final BufferedImage target, final int taskNumber) {
		if (elementWidth == 0)
			throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
		applyWithWidth(source, elementWidth, target, taskNumber);
	}

	/**
	 * Any type other than BGR or ABGR bytes, byte gray, ushort gray, or a custom image with
	 * double, float or int buffers throws IllegalArgumentException after the scratch image and
	 * elementWidth have already been updated.
	 */
	public final void applyWithWidth(final BufferedImage source, final int minSegment, final BufferedImage target,
			final int numThreads) {

		if (scratchImage == null || !ArrayCompare.hasSameTypeAndSize(source, scratchImage)) {
			scratchImage = null;
			scratchImage = ArrayCompare.createImageLike(source);
		}
		// Stored so that a later apply reuses this width.
		elementWidth = minSegment;
		Object[] inputs = new Object[1];
		Object[] outputs = new Object[1];

		switch (source.getType()) {
		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:

			// Interleaved byte images go through process with a band count. Single-band types use
			// the Object[] process with one-element wrappers.
			forwardPass.process(((DataBufferByte) source.getRaster().getDataBuffer()).getData(), source.getWidth(),
					source.getHeight(), 1, source.getRaster().getNumBands(), -2, minSegment,
					((DataBufferByte) scratchImage.getRaster().getDataBuffer()).getData(), numThreads);
			backwardPass.process(((DataBufferByte) scratchImage.getRaster().getDataBuffer()).getData(), source.getWidth(),
					source.getHeight(), 1, source.getRaster().getNumBands(), -2, minSegment,
					((DataBufferByte) target.getRaster().getDataBuffer()).getData(), numThreads);
			break;

		case BufferedImage.TYPE_BYTE_GRAY:
			inputs[0] = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
			outputs[0] = ((DataBufferByte) scratchImage.getRaster().getDataBuffer()).getData();
			forwardPass.process(inputs, source.getWidth(), source.getHeight(), 1,
					-2, minSegment, outputs, numThreads);
			// The scratch array is the forward pass's output and the backward pass's input, which
			// is why the two calls must stay in this order.
			inputs[0] = ((DataBufferByte) scratchImage.getRaster().getDataBuffer()).getData();
			outputs[0] = ((DataBufferByte) target.getRaster().getDataBuffer()).getData();
			backwardPass.process(inputs, source.getWidth(), source.getHeight(), 1,
					-2, minSegment, outputs, numThreads);
			break;

		case BufferedImage.TYPE_USHORT_GRAY:
			inputs[0] = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
			outputs[0] = ((DataBufferUShort) scratchImage.getRaster().getDataBuffer()).getData();
			forwardPass.process(inputs, source.getWidth(), source.getHeight(), 1,
					-3, minSegment, outputs, numThreads);
			inputs[0] = ((DataBufferUShort) scratchImage.getRaster().getDataBuffer()).getData();
			outputs[0] = ((DataBufferUShort) target.getRaster().getDataBuffer()).getData();
			backwardPass.process(inputs, source.getWidth(), source.getHeight(), 1,
					-3, minSegment, outputs, numThreads);
			break;
		// Custom images are dispatched on the buffer's element type and, like the interleaved byte
		// case, pass the raster's band count.
		case BufferedImage.TYPE_CUSTOM:
			switch (source.getRaster().getDataBuffer().getDataType()) {
			case DataBuffer.TYPE_DOUBLE:
				forwardPass.process(((DataBufferDouble) source.getRaster().getDataBuffer()).getData(), source.getWidth(),
						source.getHeight(), 1, source.getRaster().getNumBands(), -5,
						minSegment, ((DataBufferDouble) scratchImage.getRaster().getDataBuffer()).getData(), numThreads);
				backwardPass.process(((DataBufferDouble) scratchImage.getRaster().getDataBuffer()).getData(),
						source.getWidth(), source.getHeight(), 1, source.getRaster().getNumBands(),
						-5, minSegment,
						((DataBufferDouble) target.getRaster().getDataBuffer()).getData(), numThreads);
				break;
			case DataBuffer.TYPE_FLOAT:
				forwardPass.process(((DataBufferFloat) source.getRaster().getDataBuffer()).getData(), source.getWidth(),
						source.getHeight(), 1, source.getRaster().getNumBands(), -4,
						minSegment, ((DataBufferFloat) scratchImage.getRaster().getDataBuffer()).getData(), numThreads);
				backwardPass.process(((DataBufferFloat) scratchImage.getRaster().getDataBuffer()).getData(), source.getWidth(),
						source.getHeight(), 1, source.getRaster().getNumBands(), -4,
						minSegment, ((DataBufferFloat) target.getRaster().getDataBuffer()).getData(), numThreads);
				break;
			case DataBuffer.TYPE_INT:
				forwardPass.process(((DataBufferInt) source.getRaster().getDataBuffer()).getData(), source.getWidth(),
						source.getHeight(), 1, source.getRaster().getNumBands(), -1,
						minSegment, ((DataBufferInt) scratchImage.getRaster().getDataBuffer()).getData(), numThreads);
				backwardPass.process(((DataBufferInt) scratchImage.getRaster().getDataBuffer()).getData(), source.getWidth(),
						source.getHeight(), 1, source.getRaster().getNumBands(), -1,
						minSegment, ((DataBufferInt) target.getRaster().getDataBuffer()).getData(), numThreads);
				break;

			default:
				throw new IllegalArgumentException("DataBuffer type not supported (yet).");
			}

			break;
		default:
			throw new IllegalArgumentException("Image type not supported (yet).");

		}
		inputs[0] = outputs[0] = null;
	}

	/**
	 * Takes exactly one Integer: another class fails the cast with ClassCastException, null fails
	 * unboxing with NullPointerException, and 0 is accepted here but makes apply throw.
	 */
	public final void setParameters(final Object... params) {
		if (params.length != 1)
			throw new IllegalArgumentException("Exactly 1 parameter required.");
		elementWidth = (Integer) params[0];
	}

}
