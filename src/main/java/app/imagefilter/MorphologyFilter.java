package app.imagefilter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.util.Arrays;

import app.intensity.LandmarkLinearMapper;
import app.math.shape.NeighborOffset;
import imaging.ArrayCompare;
import imaging.ArrayStatistics;
import app.pool.BufferPool;
import app.morph.StructElement;
import app.morph.StructuringElement;
import app.morph.StructuringElement2;

/**
 * Provides an interface to mathematical morphology
 * operations over 'BufferedImages', computing the weighted
 * neighborhood sum given by a structuring element.
 * 
 *
 */
public final class MorphologyFilter implements StructElement, ImageFilterOp {
	/** Instance of BuffersPool used as global buffers pool */
	private BufferPool buffers = BufferPool.getInstance(); // the buffers pool

	/**
	 * Correction applied to the result: 0 none, 1 linear mapping,
	 * 2 absolute values then linear mapping, 3 cut off values outside
	 * the range, 4 absolute values.
	 */
	private int correctionMode = 0;

	/**
	 * computeBounds fills these on every apply with the sums of the negative and positive weights.
	 * The correction steps may overwrite them, but only until the next apply.
	 */
	private double lowerBound = 0.0;
	private double upperBound = 0.0;
	private LandmarkLinearMapper linearMapper = new LandmarkLinearMapper();

	/** The current StrucuringElement. Maybe it must be decomposed or not */
	private StructuringElement structuringElement = null;

	/**
	 * Largest value of the destination pixel type, set after each run: 255 for bytes and 65535 for
	 * unsigned shorts.
	 */
	private int maxValue = 255;

	/** A set of worker sort-of threads to parallelize filtering */
	private IntRowFilterThread[] intWorkers = null;
	/**
	 * Worker pools are kept between calls and rebuilt only when the requested worker count
	 * changes.
	 */
	private RowFilterThread[] doubleWorkers = null;
	private ByteShortWorker[] byteWorkers = null;

	/**
	 * Counts onWorkerFinished calls. It is reset before each batch of slices and waited on under
	 * this object's monitor.
	 */
	private int finishedWorkers = 0;

	/**
	 * Instantiates a new morphology filter.
	 */
	public MorphologyFilter() {
	}

	/**
	 * numWorkers must be at least 1, because the row split divides the height by it and 0 throws
	 * ArithmeticException.
	 */
	@Override
	public final void apply(BufferedImage src, BufferedImage dst, int numWorkers) {
		if (ArrayCompare.isColor(src) || ArrayCompare.isColor(dst)) {
			throw new IllegalArgumentException("Only gray level or binary images supported.");
		}
		if (!ArrayCompare.hasSameSize(src, dst)) {
			throw new IllegalArgumentException("Images source and result must have identic dimensions.");
		}
		if (structuringElement == null) {
			throw new NullPointerException("Any structuring element defined.");
		}

		// tells the structuring element how image is arranged 
		structuringElement.shift(src.getWidth());

		// computes the bounds the weighted neighborhood sum can reach,
		// used later to renormalize the correction step.
		computeBounds();

		// A decomposed element goes to the int or double row workers and a non-decomposed one to
		// ByteShortWorker. computeBounds sums level or distance to match.
		switch (src.getType()) {
			case BufferedImage.TYPE_CUSTOM:
				switch (src.getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_INT:
						if (structuringElement.isDecomposed()) {
							runIntWorkers(src, dst, numWorkers);
						} else {
							runByteWorkers(src, dst, numWorkers);
						}
						break;

					case DataBuffer.TYPE_FLOAT:
					case DataBuffer.TYPE_DOUBLE:
						if (structuringElement.isDecomposed()) {
							runDoubleWorkers(src, dst, numWorkers);
						} else {
							throw new IllegalStateException(
									"Configuration Double SE Double/Float Data not supported (yet)");
						}
						break;

					default:
						throw new IllegalArgumentException("DataBuffer type not supported (yet).");
				}

				break;
			case BufferedImage.TYPE_BYTE_GRAY:
			case BufferedImage.TYPE_USHORT_GRAY:
				if (structuringElement.isDecomposed()) {
					runIntWorkers(src, dst, numWorkers);
				} else {
					runByteWorkers(src, dst, numWorkers);
				}
				break;
			default:
				throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}

	/**
	 * Rows are split into slices of h / workers, and the last worker also takes the remainder: h =
	 * 100 with 3 workers gives 0..33, 33..66 and 66..100. With more workers than rows, every slice
	 * but the last is empty.
	 */
	private void runIntWorkers(BufferedImage src, BufferedImage dst, int workers) {
		int w = src.getWidth();
		int h = src.getHeight();
		int nPixels = w * h;

		int inc = h / workers;

		// One pooled array is shared by all workers, and each writes only its own rows.
		int[] srcArray = buffers.getIntArray(nPixels);

		if (intWorkers == null || intWorkers.length < workers) {
			// create workers to work in parallel; the pool only grows
			int started = intWorkers == null ? 0 : intWorkers.length;
			finishedWorkers = 0;
			intWorkers = intWorkers == null ? new IntRowFilterThread[workers] : Arrays.copyOf(intWorkers, workers);

			for (int i = started; i < workers; i++) {
				intWorkers[i] = new IntRowFilterThread(this);
				intWorkers[i].start();
			}

			// Each freshly started worker reports once before its first wait, so this blocks until
			// all of them are parked on their locks.
			synchronized (this) {
				// waits to all workers being ready
				while (finishedWorkers != workers - started)
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
						intWorkers = null;
						buffers.releaseIntArray(srcArray);
						throw new IllegalStateException("Interrupted while waiting for workers.", e);
					}
			}
		}

		// The count is reset before any worker is released, so the wait below counts only slices
		// finished in this call.
		finishedWorkers = 0;
		int idx = 0;
		// unlock workers one by one
		for(; idx<workers-1; idx++){
			// configure must come before notify, since the worker reads these fields as soon as it
			// wakes.
			intWorkers[idx].configure(src, srcArray, structuringElement, idx * inc, (idx + 1) * inc);
			synchronized (intWorkers[idx].lock) {
				intWorkers[idx].lock.notify();
			}
		}

		// last worker gets heavier, but no problem with that
		intWorkers[idx].configure(src, srcArray, structuringElement, idx * inc, h);
		synchronized (intWorkers[idx].lock) {
			intWorkers[idx].lock.notify();
		}

		synchronized (this) {
			// waits to all workers being ready
			while (finishedWorkers != workers)
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}

		// the original image max value
		switch (dst.getType()) {
			// Only 8- and 16-bit gray and custom destinations pass this switch; a custom one takes
			// the int range.
			case BufferedImage.TYPE_CUSTOM:
				maxValue = Integer.MAX_VALUE;
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				maxValue = 255;
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				maxValue = 65535;
				break;
			default:
				throw new IllegalArgumentException("Unsupported image type.");
		}

		switch (correctionMode) {
			case 0: // no correction
				break;

			// Falls through to the linear mapping on purpose. After abs, the sum lies in
			// 0..max(-lower, upper), so bounds -4 and 6 become 0 and 6.
			case 2: // absolute values, then linear mapping
				// abs(f(x))
				ArrayCompare.absoluteInts(srcArray, srcArray);
				// only regard absolute values for image bounds calculus
				upperBound = Math.max(-lowerBound, upperBound);
				lowerBound = 0.0;
			case 1: // linear mapping
				// it was a float values that is now a int value
				// so bounds must be expanded to new int range
				linearMapper.mapInts(srcArray, srcArray, (int) (lowerBound * maxValue - 0.5),
						(int) (upperBound * maxValue + 0.5), 0, maxValue);
				break;

			case 3: // cut off values outside the range
				// saturation to in a byte or short max value
				ArrayCompare.selectIntsByComparisonMixed(srcArray, "<=", maxValue, srcArray, maxValue, srcArray);
				// saturation to 0 in a byte
				ArrayCompare.selectIntsByComparisonMixed(srcArray, ">=", 0, srcArray, 0, srcArray);
				break;

			case 4: // absolute values
				// abs(f(x))
				ArrayCompare.absoluteInts(srcArray, srcArray);
				break;

			default:
				throw new IllegalArgumentException("Correction value unknown.");
		}

		switch (dst.getType()) {
			case BufferedImage.TYPE_CUSTOM:
				switch (dst.getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_INT:
						System.arraycopy(srcArray, 0, ((DataBufferInt) dst.getRaster().getDataBuffer()).getData(),
								0, nPixels);
						break;
					default:
						throw new IllegalArgumentException("DataBuffer type not supported (yet).");
				}
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				ArrayCompare.copyToByteArray(srcArray, ((DataBufferByte) dst.getRaster().getDataBuffer()).getData());
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				ArrayCompare.copyToShortArray(srcArray, ((DataBufferUShort) dst.getRaster().getDataBuffer()).getData());
				break;

			default:
				throw new IllegalArgumentException("Image type not supported (yet).");
		}

		buffers.releaseIntArray(srcArray);
	}


	/**
	 * Uses the same slice split, start-up wait and correction as runIntWorkers, but the sums come
	 * from ByteShortWorker, which weights by distance.
	 */
	private void runByteWorkers(BufferedImage src, BufferedImage dst, int workers) {
		int w = src.getWidth();
		int h = src.getHeight();
		int nPixels = w * h;

		// define buffers
		int[] srcArray = buffers.getIntArray(nPixels);

		if (byteWorkers == null || byteWorkers.length < workers) {
			// create workers to work in parallel; the pool only grows
			int started = byteWorkers == null ? 0 : byteWorkers.length;
			finishedWorkers = 0;
			byteWorkers = byteWorkers == null ? new ByteShortWorker[workers] : Arrays.copyOf(byteWorkers, workers);

			for (int i = started; i < workers; i++) {
				byteWorkers[i] = new ByteShortWorker(this);
				byteWorkers[i].start();
			}

			synchronized (this) {
				// waits to all workers being ready
				while (finishedWorkers != workers - started)
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			}
		}

		finishedWorkers = 0;
		int inc = h / workers;
		int idx = 0;
		// unlock workers one by one
		for(; idx<workers-1; idx++){
			byteWorkers[idx].configure(src, srcArray, structuringElement, idx * inc, (idx + 1) * inc);
			synchronized (byteWorkers[idx].lock) {
				byteWorkers[idx].lock.notify();
			}
		}

		// last worker gets heavier, but no problem with that
		byteWorkers[idx].configure(src, srcArray, structuringElement, idx * inc, h);
		synchronized (byteWorkers[idx].lock) {
			byteWorkers[idx].lock.notify();
		}

		synchronized (this) {
			// waits to all workers being ready
			while (finishedWorkers != workers)
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}

		// the original image max value
		switch (dst.getType()) {
			case BufferedImage.TYPE_CUSTOM:
				maxValue = Integer.MAX_VALUE;
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				maxValue = 255;
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				maxValue = 65535;
				break;
			default:
				throw new IllegalArgumentException("Unsupported image type.");
		}

		switch (correctionMode) {
			case 0: // no correction
				break;

			case 2: // absolute values, then linear mapping
				// abs(f(x))
				ArrayCompare.absoluteInts(srcArray, srcArray);
				// only regard absolute values for image bounds calculus
				upperBound = Math.max(-lowerBound, upperBound);
				lowerBound = 0.0;
			case 1: // linear mapping
				// it was a float values that is now a int value
				// so bounds must be expanded to new int range
				linearMapper.mapInts(srcArray, srcArray, (int) (lowerBound * maxValue - 0.5),
						(int) (upperBound * maxValue + 0.5), 0, maxValue);
				break;

			case 3: // cut off values outside the range
				// saturation to in a byte or short max value
				ArrayCompare.selectIntsByComparisonMixed(srcArray, "<=", maxValue, srcArray, maxValue, srcArray);
				// saturation to 0 in a byte
				ArrayCompare.selectIntsByComparisonMixed(srcArray, ">=", 0, srcArray, 0, srcArray);
				break;

			case 4: // absolute values
				// abs(f(x))
				ArrayCompare.absoluteInts(srcArray, srcArray);
				break;

			default:
				throw new IllegalArgumentException("Correction value unknown.");
		}

		switch (dst.getType()) {
			case BufferedImage.TYPE_CUSTOM:
				switch (dst.getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_INT:
						System.arraycopy(srcArray, 0, ((DataBufferInt) dst.getRaster().getDataBuffer()).getData(),
								0, nPixels);
						break;
					default:
						throw new IllegalArgumentException("DataBuffer type not supported (yet).");
				}
				break;
			case BufferedImage.TYPE_BYTE_GRAY:
				ArrayCompare.copyToByteArray(srcArray, ((DataBufferByte) dst.getRaster().getDataBuffer()).getData());
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				ArrayCompare.copyToShortArray(srcArray, ((DataBufferUShort) dst.getRaster().getDataBuffer()).getData());
				break;

			default:
				throw new IllegalArgumentException("Image type not supported (yet).");
		}

		buffers.releaseIntArray(srcArray);
	}

	/**
	 * Uses the same worker protocol as runIntWorkers, with a pooled double array.
	 */
	private void runDoubleWorkers(BufferedImage src, BufferedImage dst, int workers) {
		int w = src.getWidth();
		int h = src.getHeight();
		int nPixels = w * h;

		// define buffers
		double[] srcArray = buffers.getDoubleArray(nPixels);

		int inc = h / workers;

		if (doubleWorkers == null || doubleWorkers.length < workers) {
			// create workers to work in parallel; the pool only grows
			int started = doubleWorkers == null ? 0 : doubleWorkers.length;
			finishedWorkers = 0;
			doubleWorkers = doubleWorkers == null ? new RowFilterThread[workers] : Arrays.copyOf(doubleWorkers, workers);

			for (int i = started; i < workers; i++) {
				doubleWorkers[i] = new RowFilterThread(this);
				doubleWorkers[i].start();
			}

			synchronized (this) {
				// waits to all workers being ready
				while (finishedWorkers != workers - started)
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			}
		}

		finishedWorkers = 0;
		int idx = 0;
		// unlock workers one by one
		for(; idx<workers-1; idx++){
			doubleWorkers[idx].configure(src, srcArray, structuringElement, idx * inc, (idx + 1) * inc);
			synchronized (doubleWorkers[idx].lock) {
				doubleWorkers[idx].lock.notify();
			}
		}

		// last worker gets heavier, but no problem with that
		doubleWorkers[idx].configure(src, srcArray, structuringElement, idx * inc, h);
		synchronized (doubleWorkers[idx].lock) {
			doubleWorkers[idx].lock.notify();
		}

		synchronized (this) {
			// waits to all workers being ready
			while (finishedWorkers != workers)
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}

		// the value range of the destination data type
		switch (dst.getType()) {
			// Here the bounds from computeBounds are replaced by the full range of the destination
			// type.
			case BufferedImage.TYPE_CUSTOM:
				switch (dst.getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_FLOAT:
						upperBound = Float.MAX_VALUE;
						lowerBound = -Float.MAX_VALUE;
						break;
					case DataBuffer.TYPE_DOUBLE:
						upperBound = Double.MAX_VALUE;
						lowerBound = -Double.MAX_VALUE;
						break;
					default:
						throw new IllegalArgumentException("Unsupported DataBuffer type.");
				}
				break;
			default:
				throw new IllegalArgumentException("Unsupported image type.");
		}

		switch (correctionMode) {
			case 0: // no correction
				break;

			case 2: // absolute values, then linear mapping
				// abs(f(x))
				ArrayCompare.absoluteDoubles(srcArray, srcArray);
				// Falls through to the mapping with a lower output bound of 0, since values are
				// non-negative after abs.
				lowerBound = 0.0;
			// Mode 1 stretches the observed minimum..maximum of the data onto
			// lowerBound..upperBound. When all values are equal, min equals max and setLandmarks
			// throws IllegalArgumentException.
			case 1: // linear mapping
				// map the value range of the result into the destination range
				linearMapper.mapDoubles(srcArray, srcArray, ArrayStatistics.min(srcArray),
						ArrayStatistics.max(srcArray), lowerBound, upperBound);
				break;

			case 3: // cut off values outside the range
				throw new java.lang.UnsupportedOperationException("Correction value not implemented (yet)");

			case 4: // absolute values
				// abs(f(x))
				ArrayCompare.absoluteDoubles(srcArray, srcArray);
				break;

			default:
				throw new IllegalArgumentException("Correction value unknown.");
		}

		switch (dst.getType()) {
			case BufferedImage.TYPE_CUSTOM:
				switch (dst.getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_FLOAT:
						ArrayCompare.copyDoubleToFloat(srcArray, ((DataBufferFloat) dst.getRaster().getDataBuffer()).getData());
						break;
					case DataBuffer.TYPE_DOUBLE:
						System.arraycopy(srcArray, 0, ((DataBufferDouble) dst.getRaster().getDataBuffer()).getData(), 0,
								nPixels);
						break;
					default:
						throw new IllegalArgumentException("DataBuffer type not supported (yet).");
				}
				break;

			default:
				throw new IllegalArgumentException("Image type not supported (yet).");
		}

		buffers.releaseDoubleArray(srcArray);
	}

	/**
	 * Computes the lower and upper bounds the weighted neighborhood sum
	 * can reach, as the sums of the negative and the positive weights
	 * of the structuring element. These bounds are used to renormalize
	 * the linear correction step.
	 */
	private void computeBounds() {
		// Example: weights -1, -1 and 2 give a lower bound of -2 and an upper bound of 2. A
		// decomposed element contributes its level values and any other its distance values;
		// ByteShortWorker multiplies by distance.
		NeighborOffset[] neighbors = structuringElement.getElements();

			upperBound = 0.0;
			lowerBound = 0.0;

			if (structuringElement.isDecomposed()) {
				for (int i = 0; i < neighbors.length; i++)
					if (neighbors[i].level < 0)
						lowerBound += neighbors[i].level;
					else
						upperBound += neighbors[i].level;

			} else {
				for (int i = 0; i < neighbors.length; i++)
					if (neighbors[i].distance < 0)
						lowerBound += neighbors[i].distance;
					else
						upperBound += neighbors[i].distance;

			}

		// in this point upperBound is the upper capacity the neighborhood could reach
	}

	/**
	 * Internal message from workers to the filter.
	 */
	protected final synchronized void onWorkerFinished() {
		// Each worker calls this once after start-up and once after each slice. notify wakes the
		// run method waiting on this monitor.
		finishedWorkers++;
		notify();
	}

	/**
	 * params[0] must be a StructuringElement, or a StructuringElement2, which leaves the current
	 * element unchanged. params[1] must be an Integer correction mode; values outside 0..4 are
	 * rejected only when a run reaches the correction switch.
	 */
	@Override
	public final void setParameters(Object... params) {
		// test parameters
		if (params.length != 2) {
			throw new IllegalArgumentException("Exactly 2 parameters required.");
		}

		// saves first parameter as the new StructuringElement
		if (params[0] instanceof StructuringElement)
			structuringElement = (StructuringElement) params[0];
		else if (params[0] instanceof StructuringElement2)
			// assumes configuration is already done
			;
		else
			throw new IllegalArgumentException("The first parameter is not a structuring element.");

		correctionMode = ((Integer) params[1]).intValue();
	}
}
