package app.imagefilter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.Arrays;

import app.math.shape.NeighborOffset;
import imaging.ArrayCompare;
import app.morph.StructuringElement;

/**
 * A worker-thread of the morphology filter. It accumulates the weighted
 * neighborhood sum (in gray levels) for a given horizontal slice of an image.
 * This class is final and it is local package.
 *
 */
final class ByteShortWorker extends Thread {

	/** The structuring element. It could be a decomposed one or not */
	private StructuringElement mapper = null;
	/** The first and last operating image rows */
	private int startRow, endRow;
	/** Slice completion flag, never updated by the worker */
	private boolean finished = false;
	/** The source image */
	private BufferedImage image = null;
	/** The result int array */
	private int[] output = null;

	/** An internal array to make local operations */
	private double[] accumulator = null;

	/** The Object used to lock the workers to have the filtering done asynchronously */
	public Object lock = new Object(); // a n object to synchronize with parallel runs

	/** Backlink to the MorphologyFilter that update it when workers are done with slices */
	private MorphologyFilter owner;

	/**
	 * Instantiates a new worker for the morphology filter thread.
	 * 
	 * @param owner A reference to the parent-filter to allow old style synchronization
	 * 		        between threads.
	 */
	public ByteShortWorker(MorphologyFilter owner) {
		// The thread is not started here; MorphologyFilter starts it right after construction.
		super();
		this.owner = owner;
	}

	/**
	 * Configures the operand data of the next thread execution.
	 * Not synchronized, since this is done by the filter and the results are coalesced later.
	 * @param src the source image
	 * @param dst the result int array
	 * @param mapper the structuring element
	 * @param startRow the first row of the slice to where the filter must apply
	 * @param endRow the row after the last one of the slice to where the filter must apply
	 */
	public final void configure(BufferedImage src, int[] dst, StructuringElement mapper, int startRow, int endRow) {
		// Call this while the worker is parked on lock. The fields are read only after the
		// following notify wakes it.
		this.image = src;
		this.output = dst;
		this.mapper = mapper;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	@Override
	public final void run() {
		int k;
		double distance;
		NeighborOffset[] elements;
		int imageArea;

		while (true) {
			// report readiness to the owner and wait for the next slice
			synchronized(lock){
				try {
					// The first pass reports readiness after start, and every later pass reports
					// the slice just finished. The owner's monitor is taken while this lock is
					// held.
					owner.onWorkerFinished();
					// wait until processor calls
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					return;
				}
			}

			// no necessary bounds checking was make by this time.
			// It's in responsibility of  image raster traversing method to give correct operating bounds.

			final int imgWidth = image.getWidth();
			final int imgHeight = image.getHeight();
			// These are half the element's width and height, e.g. 5 gives 2: the margin where the
			// element would reach past the image.
			final int skip = mapper.getWidth() >> 1;
			final int skipH = mapper.getHeight() >> 1;

			// prepares to go through source image and structuring element
			int imageOffset, translation = 0;

			elements = mapper.getElements();
			// Column positions where the element fits whole: image width 100 and element width 5
			// give 96, written to columns 2..97.
			imageArea = imgWidth - mapper.getWidth() + 1;

			// avoid edges pixels with wrong values (incomplete structuring elements)
			int startRow = (this.startRow < skipH) ? skipH : this.startRow;
			int endRow = (this.endRow >= (imgHeight - skipH)) ? imgHeight - skipH : this.endRow;

			// create the buffers if they are not yet allocated
			if (accumulator == null || accumulator.length != imgWidth) {
				accumulator = new double[imgWidth];
			}

			switch (image.getType()) {
				case BufferedImage.TYPE_BYTE_GRAY:
					byte[] inputByteData = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
					// Both source and image arrays must be the same length
					for (int src_row = startRow, pos_row = startRow * imgWidth; src_row < endRow; src_row++, pos_row += imgWidth) {
						// The sums accumulate, so each row starts from zero, and margin columns
						// keep that zero when copied.
						Arrays.fill(accumulator, 0.0);

						imageOffset = pos_row + skip;
						for (k = 0; k < elements.length; k++) {
							NeighborOffset element = elements[k];
							// imageOffset addresses column skip of the current row, and
							// index shifts that to the neighbour this element reads.
							translation = imageOffset + element.index;
							distance = element.distance;
							for (int src = translation, dst = skip, acc = skip + imageArea;
									dst < acc; src++, dst++) {
								// The mask reads the byte as unsigned 0..255.
								accumulator[dst] = accumulator[dst] + distance * (inputByteData[src] & 0xff);
							}
						}

						// The whole row, margins included, goes into the shared output at this
						// row's position.
						ArrayCompare.copyDoubleToIntRange(accumulator, 0, output, pos_row, imgWidth);
					}

					break;
				case BufferedImage.TYPE_USHORT_GRAY:
					short[] inputShortData = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
					// Both source and image arrays must be the same length
					for (int src_row = startRow, pos_row = startRow * imgWidth; src_row < endRow; src_row++, pos_row += imgWidth) {
						Arrays.fill(accumulator, 0.0);

						imageOffset = pos_row + skip;
						for (k = 0; k < elements.length; k++) {
							NeighborOffset element = elements[k];
							translation = imageOffset + element.index;
							distance = element.distance;
							for (int src = translation, dst = skip, acc = skip + imageArea;
									dst < acc; src++, dst++) {
								// The mask reads the value as unsigned 0..65535.
								accumulator[dst] = accumulator[dst] + distance * (inputShortData[src] & 0xffff);
							}
						}

						ArrayCompare.copyDoubleToIntRange(accumulator, 0, output, pos_row, imgWidth);
					}

					break;

				default:
					throw new IllegalArgumentException("Image type not supported (yet).");
			}
		}
	}
}
