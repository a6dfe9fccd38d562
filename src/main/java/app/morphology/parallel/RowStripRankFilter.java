package app.morphology.parallel;

import app.intensity.ImageOperator;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import imaging.ArrayCompare;

/**
 * Rank filter whose workers each take a strip of rows; the pool is kept between calls and grown
 * only when more threads are asked for.
 */
public final class RowStripRankFilter implements ImageOperator {
	private PercentileWorker[] workers = null;

	private int finishedCount = 0;

	private int seWidth = 0, seHeight;

	/**
	 * @see app.intensity.ImageOperator#apply(java.awt.image.BufferedImage,
	 *      java.awt.image.BufferedImage, int)
	 */
	public final void apply(BufferedImage src, BufferedImage dst,
			int nrOfThreads) {
		// The field starts at 0, so this rejects a call made before setParameters stored a width.
		if (seWidth == 0)
			throw new IllegalArgumentException(
					"Structuring element's width not defined or less/equals than 0.");

		this.filterParallel(src, seWidth, seHeight, dst, nrOfThreads);
	}

	/**
	 * Filters the given input image with the structuring element, over the
	 * specified number of threads, each one working on a strip of rows.
	 * 
	 * @param src
	 *            the source image
	 * @param elementWidth
	 *            the width of the structuring element
	 * @param elementHeight
	 *            the height of the structuring element
	 * @param dst
	 *            the destination image
	 * @param nrOfThreads
	 *            the number of threads
	 * 
	 * @throws IllegalArgumentException
	 *             if the given images do not have the same dimensions
	 */
	public final void filterParallel(BufferedImage src, int elementWidth,
			int elementHeight, BufferedImage dst, int nrOfThreads) {

		// checks image dimensions
		if (!ArrayCompare.hasSameSize(src, dst))
			throw new IllegalArgumentException(
					"Image source and result have different dimensions.");

		// sets structuring element shape and size
		this.setParameters(elementWidth, elementHeight);

		// creates threads
		if (this.workers == null || this.workers.length < nrOfThreads) {
			int started = this.workers == null ? 0 : this.workers.length;
			// Reset because each new worker reports once when it is ready.
			this.finishedCount = 0;

			this.workers = this.workers == null ? new PercentileWorker[nrOfThreads]
					: Arrays.copyOf(this.workers, nrOfThreads);

			// instantiates and starts the workers
			for (int i = started; i < nrOfThreads; i++) {
				this.workers[i] = new PercentileWorker(this);
				this.workers[i].start();
			}
			// waits until all threads are ready
			synchronized (this) {
				// Blocks until onWorkerDone has been called once per new worker, so no job is
				// handed out before all have reported.
				while (this.finishedCount != nrOfThreads - started)
					try {
						this.wait();
					} catch (final InterruptedException e) {
						e.printStackTrace();
					}
			}
		}
		// From here the count covers only this run's completions.
		this.finishedCount = 0;

		// A thread count of 0 makes the division below throw ArithmeticException.
		int i = 0;
		// partitions the work load
		final int lRows = src.getHeight() / nrOfThreads;
		// Strips are height / nrOfThreads rows each; e.g. height 100 over 3 threads gives 0 to 33
		// and 33 to 66, and the last worker takes 66 to 100 with the remainder.
		for (; i < nrOfThreads - 1; i++) {
			// configures next thread
			this.workers[i].configure(src, dst, elementWidth, elementHeight, i
					* lRows, (i + 1) * lRows);
			// wakes up the thread sleeping
			synchronized (this.workers[i].lock) {
				// notify must be called while holding the same lock the worker waits on.
				this.workers[i].lock.notify();
			}
		}
		// configures last thread, which finishes the last source rows
		this.workers[i].configure(src, dst, elementWidth, elementHeight, i
				* lRows, src.getHeight());
		// wakes up the thread sleeping
		synchronized (this.workers[i].lock) {
			this.workers[i].lock.notify();
		}
		// waits until all threads have finished execution
		synchronized (this) {
			while (this.finishedCount != nrOfThreads)
				try {
					this.wait();
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Synchronized on this, the monitor filterParallel waits on, so notify wakes that wait.
	 */
	protected final synchronized void onWorkerDone() {
		this.finishedCount++;
		this.notify();
	}

	/**
	 * Sets structuring element shape.
	 * 
	 * @param params
	 *            an {@code Object} array with two {@code Integer} values,
	 *            respectively for width and height
	 * 
	 * @throws IllegalArgumentException
	 *             if the argument array number is not two
	 */
	public final void setParameters(final Object... params) {
		if (params.length != 2)
			throw new IllegalArgumentException("Exactly 2 parameter required.");

		// A non-Integer argument throws ClassCastException, and a null one NullPointerException on
		// unboxing.
		this.seWidth = (Integer) params[0];
		this.seHeight = (Integer) params[1];
	}
}
