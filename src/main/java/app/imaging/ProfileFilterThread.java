/*
 * Runs a column-wise filter on its own thread: each column is scanned top to bottom with a stack
 * of runs whose values strictly decrease. Runs shorter than the minimum segment length are lifted
 * toward the higher values that follow them. The owning SlidingExtremeFilter calls prepare to hand
 * over the source and target buffers, the segment length and a column range. The run loop then
 * waits on lock, filters those columns once and reports back through onWorkerDone. The run stack
 * is kept between passes and reallocated only when the number of sample levels changes.
 */
package app.imaging;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

/**
 * Worker thread that runs the profile filter along the columns rangeStart to
 * rangeEnd of the prepared image. It waits on {@link #lock} between passes.
 */
final class ProfileFilterThread extends Thread {

	// HUGE memory consumption for ushort as it allocates a very large stack
	private SlidingExtremeFilter pool;
	/**
	 * Set only for TYPE_BYTE_BINARY images, which are read and written one sample at a time
	 * through the raster; prepare leaves them null for every other type.
	 */
	private WritableRaster sourceRaster = null;
	private WritableRaster targetRaster = null;
	private int numBands = 0;
	private int minSegment = 0;
	private int rangeStart, rangeEnd;
	private int imageType;
	private int width, height;
	/**
	 * Backing arrays of the source and target data buffers; output is written straight into the
	 * target's array, and only the pair matching the prepared type is non-null.
	 */
	private short[] shortInput = null;
	private short[] shortOutput = null;
	private byte[] byteInput = null;
	private byte[] byteOutput = null;
	/**
	 * Reused run stack whose values strictly decrease from index 0 upward, so its depth never
	 * exceeds the number of distinct sample levels; that is why its length is 256, 65536 or two to
	 * the power of the binary sample size.
	 */
	private StackEntry3[] stack = null;
	/**
	 * Monitor shared by prepare and run; a worker blocked in run resumes only after a notify on
	 * this object, which prepare does not issue itself.
	 */
	public Object lock = new Object();
	/**
	 * Guarded by lock: prepare sets it and run clears it when starting a pass, so a prepare made
	 * while a pass is running causes one more pass afterwards.
	 */
	private boolean pending = false;

	public ProfileFilterThread(SlidingExtremeFilter pool) {
		super();
		this.pool = pool;
	}

	/**
	 * Columns imStart inclusive to imEnd exclusive are filtered; target is cast to the same buffer
	 * class as source, so both must share element type and layout, and an unsupported type throws
	 * before pending is set, so no pass starts.
	 */
	public final void prepare(final BufferedImage source,
			final BufferedImage target, final int segmentLength,
			final int imStart, final int imEnd) {

		minSegment = segmentLength;
		rangeStart = imStart;
		rangeEnd = imEnd;
		imageType = source.getType();
		width = source.getWidth();
		height = source.getHeight();

		// Drop the previous pass's references so only the buffers for the current type stay set.
		byteOutput = null;
		byteInput = null;
		shortOutput = null;
		shortInput = null;
		targetRaster = null;
		sourceRaster = null;

		switch (source.getType()) {
		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:
		case BufferedImage.TYPE_BYTE_GRAY:
			byteInput = ((DataBufferByte) source.getRaster().getDataBuffer())
					.getData();
			byteOutput = ((DataBufferByte) target.getRaster().getDataBuffer())
					.getData();
			numBands = source.getRaster().getNumBands();

			if (stack == null || stack.length != 256) {
				stack = null;
				stack = new StackEntry3[256];
			}
			break;

		case BufferedImage.TYPE_USHORT_GRAY:
			shortInput = ((DataBufferUShort) source.getRaster()
					.getDataBuffer()).getData();
			shortOutput = ((DataBufferUShort) target.getRaster()
					.getDataBuffer()).getData();

			if (stack == null || stack.length != 65536) {
				stack = null;
				stack = new StackEntry3[65536];
			}
			break;
		case BufferedImage.TYPE_BYTE_BINARY:
			sourceRaster = source.getRaster();
			targetRaster = target.getRaster();

			// For example, 1-bit samples give 2 levels and 4-bit samples give 16.
			int binaryLevels = 1 << sourceRaster.getSampleModel().getSampleSize(0);
			if (stack == null || stack.length != binaryLevels) {
				stack = null;
				stack = new StackEntry3[binaryLevels];
			}
			break;
		default:
			throw new IllegalArgumentException("Unsupported image type.");

		}

		// Entries are created only in a fresh array; a reused array keeps its entries, whose
		// fields are overwritten at the start of every column.
		if (stack[0] == null) {
			for (int s = 0; s < stack.length; s++) {
				stack[s] = new StackEntry3();
			}
		}

		// Set after all the fields above, so run, which reads pending under the same lock, also
		// sees their new values.
		synchronized (lock) {
			pending = true;
		}
	}

	/**
	 * Each iteration reports completion, waits for a prepared pass and filters the prepared
	 * columns, writing every output row of each column exactly once across the flushes and the
	 * end-of-column step.
	 */
	@Override
	public final void run() {
		while (true) {

			// The first pass reports done before any work. An interrupt is only printed, and the
			// thread keeps waiting until a prepare has completed.
			synchronized (lock) {
				pool.onWorkerDone();
				while (!pending) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				pending = false;
			}

			// The four cases run one algorithm and differ only in how samples are addressed and
			// stored.
			switch (imageType) {

			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR: {
				// Row stride of the interleaved array: with width 4 and 3 bands it is 12, and band
				// 2 of pixel x=1 in row 2 sits at (2*4+1)*3+2 = 29.
				final int widthNb = width * numBands;
				for (int x = rangeStart; x < rangeEnd; x++) {
					for (int nb = 0; nb < numBands; nb++) {

						// Each band of each column is filtered on its own; mark counts live stack
						// entries, and the first row starts as the single base run.
						int iterl = 0;
						int i;
						int in = x * numBands + nb;
						int out = 0;
						int mark = 1;
						// Masking reads bytes unsigned, 0 to 255, which matches the 256-entry
						// stack.
						stack[0].value = byteInput[in] & 0xff;
						stack[0].start = 0;
						stack[0].visited = 0;
						in += widthNb;

						for (i = 1; i < height; i++, in += widthNb) {
							int curr = byteInput[in] & 0xff;
							// A sample not below the top run ends or extends it; a lower sample
							// opens a new run in the else branch.
							if (stack[mark - 1].value <= curr) {

								// backtracking
								boolean push = false;
								// Pops runs lower than curr; if the top run equals curr, the loop
								// exits with push still false and curr just extends that run.
								while (curr > stack[mark - 1].value) {
									--mark;
									// A short run that is not a flushed base is lifted: if the run
									// below is no higher than curr, popping goes on; otherwise the
									// slot keeps its start and takes curr. With minSegment 3,
									// column 5,2,5 absorbs the 2 and writes 5 to all three rows.
									if (stack[mark].visited == 0
											&& i - stack[mark].start < minSegment) {
										if (mark != 0 && stack[mark - 1].value <= curr)
											continue;
										push = true;
										break;
									}
									// A long or flushed run is final: runs below it are written up
									// to the next run's start, and it is written up to row i,
									// covering any lifted runs above it; then the stack restarts
									// with one visited run at row i.
									for (iterl = 0; iterl < mark; iterl++) {
										out = (stack[iterl].start * width + x)
												* numBands + nb;
										for (int l = stack[iterl].start; l < stack[iterl + 1].start; l++, out += widthNb) {
											byteOutput[out] = (byte) stack[iterl].value;
										}
									}
									out = (stack[mark].start * width + x)
											* numBands + nb;
									for (int l = stack[mark].start; l < i; l++, out += widthNb) {
										byteOutput[out] = (byte) stack[mark].value;
									}
									stack[0].start = i;
									stack[0].visited = 1;
									stack[0].value = curr;
									mark = 1;
									break;
								}

								if (!push)
									continue;
							} else {
								// New lower run; the stack's values stay strictly decreasing.
								stack[mark].start = i;
								stack[mark].visited = 0;
							}

							// Pushes the new run or, after a lift, overwrites the reused slot's
							// value while its start is kept.
							stack[mark++].value = curr;
						}

						// End of column, i == height: if the base reaches minSegment, the topmost
						// run that is long enough to the end absorbs all runs above it, and the
						// loop stops at the base at the latest. Otherwise every remaining row
						// takes the base value, the highest on the stack.
						if (i - stack[0].start >= minSegment) {
							while (mark != 0) {
								if (i - stack[mark - 1].start >= minSegment) {
									for (iterl = 0; iterl < mark - 1; iterl++) {
										out = (stack[iterl].start * width + x)
												* numBands + nb;
										for (int l = stack[iterl].start; l < stack[iterl + 1].start; l++, out += widthNb) {
											byteOutput[out] = (byte) stack[iterl].value;
										}
									}
									out = (stack[mark - 1].start * width + x)
											* numBands + nb;
									for (int l = stack[mark - 1].start; l < i; l++, out += widthNb) {
										byteOutput[out] = (byte) stack[mark - 1].value;
									}
									break;
								}
								--mark;
							}

						} else {
							out = (stack[0].start * width + x) * numBands + nb;
							for (int l = stack[0].start; l < i; l++, out += widthNb) {
								byteOutput[out] = (byte) stack[0].value;
							}
						}
					}
				}

				break;
			}

			// Same algorithm with one band: a column steps by width, and pixel (x, y) is at y *
			// width + x.
			case BufferedImage.TYPE_BYTE_GRAY: {
				for (int x = rangeStart; x < rangeEnd; x++) {

					int iterl = 0;
					int i;
					int in = x;
					int out = 0;
					int mark = 1;
					stack[0].value = byteInput[in] & 0xff;
					stack[0].start = 0;
					stack[0].visited = 0;
					in += width;

					for (i = 1; i < height; i++, in += width) {
						int curr = byteInput[in] & 0xff;
						if (stack[mark - 1].value <= curr) {

							// backtracking
							boolean push = false;
							while (curr > stack[mark - 1].value) {
								--mark;
								if (stack[mark].visited == 0
										&& i - stack[mark].start < minSegment) {
									if (mark != 0 && stack[mark - 1].value <= curr)
										continue;
									push = true;
									break;
								}
								for (iterl = 0; iterl < mark; iterl++) {
									out = stack[iterl].start * width + x;
									for (int l = stack[iterl].start; l < stack[iterl + 1].start; l++, out += width) {
										byteOutput[out] = (byte) stack[iterl].value;
									}
								}
								out = stack[mark].start * width + x;
								for (int l = stack[mark].start; l < i; l++, out += width) {
									byteOutput[out] = (byte) stack[mark].value;
								}
								stack[0].start = i;
								stack[0].visited = 1;
								stack[0].value = curr;
								mark = 1;
								break;
							}

							if (!push)
								continue;
						} else {
							stack[mark].start = i;
							stack[mark].visited = 0;
						}

						stack[mark++].value = curr;
					}

					if (i - stack[0].start >= minSegment) {
						while (mark != 0) {
							if (i - stack[mark - 1].start >= minSegment) {
								for (iterl = 0; iterl < mark - 1; iterl++) {
									out = stack[iterl].start * width + x;
									for (int l = stack[iterl].start; l < stack[iterl + 1].start; l++, out += width) {
										byteOutput[out] = (byte) stack[iterl].value;
									}
								}
								out = stack[mark - 1].start * width + x;
								for (int l = stack[mark - 1].start; l < i; l++, out += width) {
									byteOutput[out] = (byte) stack[mark - 1].value;
								}
								break;
							}
							--mark;
						}

					} else {
						out = stack[0].start * width + x;
						for (int l = stack[0].start; l < i; l++, out += width) {
							byteOutput[out] = (byte) stack[0].value;
						}
					}
				}

				break;
			}

			// Same as the gray byte case, with 16-bit samples read unsigned through & 0xffff and
			// stored back by a narrowing cast.
			case BufferedImage.TYPE_USHORT_GRAY: {
				for (int x = rangeStart; x < rangeEnd; x++) {

					int iterl = 0;
					int i;
					int in = x;
					int out = 0;
					int mark = 1;
					stack[0].value = shortInput[in] & 0xffff;
					stack[0].start = 0;
					stack[0].visited = 0;
					in += width;

					for (i = 1; i < height; i++, in += width) {
						int curr = shortInput[in] & 0xffff;
						if (stack[mark - 1].value <= curr) {

							// backtracking
							boolean push = false;
							while (curr > stack[mark - 1].value) {
								--mark;
								if (stack[mark].visited == 0
										&& i - stack[mark].start < minSegment) {
									if (mark != 0 && stack[mark - 1].value <= curr)
										continue;
									push = true;
									break;
								}
								for (iterl = 0; iterl < mark; iterl++) {
									out = stack[iterl].start * width + x;
									for (int l = stack[iterl].start; l < stack[iterl + 1].start; l++, out += width) {
										shortOutput[out] = (short) stack[iterl].value;
									}
								}
								out = stack[mark].start * width + x;
								for (int l = stack[mark].start; l < i; l++, out += width) {
									shortOutput[out] = (short) stack[mark].value;
								}
								stack[0].start = i;
								stack[0].visited = 1;
								stack[0].value = curr;
								mark = 1;
								break;
							}

							if (!push)
								continue;
						} else {
							stack[mark].start = i;
							stack[mark].visited = 0;
						}

						stack[mark++].value = curr;
					}

					if (i - stack[0].start >= minSegment) {
						while (mark != 0) {
							if (i - stack[mark - 1].start >= minSegment) {
								for (iterl = 0; iterl < mark - 1; iterl++) {
									out = stack[iterl].start * width + x;
									for (int l = stack[iterl].start; l < stack[iterl + 1].start; l++, out += width) {
										shortOutput[out] = (short) stack[iterl].value;
									}
								}
								out = stack[mark - 1].start * width + x;
								for (int l = stack[mark - 1].start; l < i; l++, out += width) {
									shortOutput[out] = (short) stack[mark - 1].value;
								}
								break;
							}
							--mark;
						}

					} else {
						out = stack[0].start * width + x;
						for (int l = stack[0].start; l < i; l++, out += width) {
							shortOutput[out] = (short) stack[0].value;
						}
					}
				}

				break;
			}

			// Same algorithm on band 0 through getSample and setSample, since packed binary pixels
			// are not indexed one sample per array element.
			case BufferedImage.TYPE_BYTE_BINARY: {
				for (int x = rangeStart; x < rangeEnd; x++) {

					int iterl = 0;
					int i;
					int mark = 1;
					stack[0].value = sourceRaster.getSample(x, 0, 0);
					stack[0].start = 0;
					stack[0].visited = 0;

					for (i = 1; i < height; i++) {
						int curr = sourceRaster.getSample(x, i, 0);
						if (stack[mark - 1].value <= curr) {

							// backtracking
							boolean push = false;
							while (curr > stack[mark - 1].value) {
								--mark;
								if (stack[mark].visited == 0
										&& i - stack[mark].start < minSegment) {
									if (mark != 0 && stack[mark - 1].value <= curr)
										continue;
									push = true;
									break;
								}
								for (iterl = 0; iterl < mark; iterl++) {
									for (int l = stack[iterl].start; l < stack[iterl + 1].start; l++) {
										targetRaster.setSample(x, l, 0, stack[iterl].value);
									}
								}
								for (int l = stack[mark].start; l < i; l++) {
									targetRaster.setSample(x, l, 0, stack[mark].value);
								}
								stack[0].start = i;
								stack[0].visited = 1;
								stack[0].value = curr;
								mark = 1;
								break;
							}

							if (!push)
								continue;
						} else {
							stack[mark].start = i;
							stack[mark].visited = 0;
						}

						stack[mark++].value = curr;
					}

					if (i - stack[0].start >= minSegment) {
						while (mark != 0) {
							if (i - stack[mark - 1].start >= minSegment) {
								for (iterl = 0; iterl < mark - 1; iterl++) {
									for (int l = stack[iterl].start; l < stack[iterl + 1].start; l++) {
										targetRaster.setSample(x, l, 0, stack[iterl].value);
									}
								}
								for (int l = stack[mark - 1].start; l < i; l++) {
									targetRaster.setSample(x, l, 0, stack[mark - 1].value);
								}
								break;
							}
							--mark;
						}

					} else {
						for (int l = stack[0].start; l < i; l++) {
							targetRaster.setSample(x, l, 0, stack[0].value);
						}
					}
				}

				break;
			}

			// A pass runs only after a successful prepare, so this is not expected to be reached,
			// and the exception ends this thread.
			default:
				throw new IllegalArgumentException("Image type not supported.");
			}
		}
	}

}
