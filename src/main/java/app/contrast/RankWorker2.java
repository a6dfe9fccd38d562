package app.contrast;

import app.morph.StructuringElement;
import app.math.shape.NeighborOffset;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * Worker thread that rank-filters the rows it is given, leaving out samples equal to the pool's
 * forbidden value. Between jobs it waits on lock.
 */
final class RankWorker2 extends Thread {

	private WritableRaster srcRaster = null, dstRaster = null;

	private StructuringElement lastKernel = null;

	private int border = 0;
	private int kernelSize = 0;
	private NeighborOffset[] offsets = null;

	/**
	 * NeighborOffset positions turned into offsets into the flat data array; used only for the byte and
	 * ushort image types.
	 */
	private int[] flatOffsets = null;

	private int xStart, yStart, xEnd, yEnd;
	private int imageType, width, height, numBands, rowStride;

	private short[] shortSrc = null, shortDst = null;
	private byte[] byteSrc = null, byteDst = null;

	public Object lock = new Object(); // lock to run

	private int[] window = null;

	private int rankIndex = 0;

	private ForbiddenRankFilter pool;

	public RankWorker2(ForbiddenRankFilter owner) {
		pool = owner;
	}

	public final void setup(BufferedImage src, BufferedImage dst,
			StructuringElement kernel, int rank, int minX, int minY, int maxX, int maxY) {

		// Half the kernel size, e.g. size 5 gives a border of 2. Pixels closer than this to an
		// edge go through the bounds-checked loops.
		this.border = kernel.getSize() >> 1;

		this.offsets = kernel.getElements();
		this.kernelSize = this.offsets.length;

		// columns always start at the first one, minX is not used
		this.xStart = 0;
		this.yStart = minY;
		this.xEnd = maxX;
		this.yEnd = maxY;

		this.width = src.getWidth();
		this.height = src.getHeight();

		this.imageType = src.getType();

		// prepares window for data
		if (this.window == null || this.window.length != this.kernelSize) {
			this.window = null;
			// Reused across jobs; it holds at most kernelSize collected samples.
			this.window = new int[this.kernelSize];
		}

		// calculates rank index from percentile
		this.rankIndex = (int) ((double) (this.kernelSize - 1) * rank / 100.0 + 0.5);

		// adjusts for percentiles 0, 25, 50, 75 and 100
		switch (rank) {
		// The rounded formula gives, for 9 samples and rank 30, (8 * 30 / 100 + 0.5) = 2.9,
		// truncated to 2. These cases use the same integer fractions as selectRankOfCount instead,
		// so full and partial windows pick alike.
		case 0:
			this.rankIndex = 0;
			break;
		case 25:
			this.rankIndex = this.kernelSize / 4;
			break;
		case 50:
			this.rankIndex = this.kernelSize / 2;
			break;
		case 75:
			this.rankIndex = 3 * this.kernelSize / 4;
			break;
		case 100:
			this.rankIndex = this.kernelSize - 1;
			break;
		// Other ranks keep the rounded index. Rank -1 is resolved in selectRank, which reads
		// pool.rank rather than this argument, so the two are expected to match.
		default:
			break;
		}

		switch (src.getType()) {
		case BufferedImage.TYPE_INT_RGB:
		case BufferedImage.TYPE_INT_ARGB:
		case BufferedImage.TYPE_INT_BGR:
			// INT types are read per sample through the raster, so no flat offsets are needed.
			this.numBands = src.getRaster().getNumBands();
			this.srcRaster = src.getRaster();
			this.dstRaster = dst.getRaster();

			break;

		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:

			this.numBands = src.getRaster().getNumBands();
			// Interleaved bytes, so one row is width * numBands bytes, e.g. 100 wide with 3 bands
			// gives 300.
			this.rowStride = this.width * this.numBands;

			// Offsets are recomputed only when the kernel differs from the one in the previous
			// setup.
			if (this.lastKernel == null || !this.lastKernel.equals(kernel)) {
				if (this.flatOffsets == null
						|| this.flatOffsets.length != this.offsets.length) {
					this.flatOffsets = null;
					this.flatOffsets = new int[this.offsets.length];
				}

				// E.g. with 3 bands and a row stride of 300, neighbor dx = -1, dy = 1 becomes -3 +
				// 300 = 297.
				for (int i = 0; i < this.offsets.length; i++)
					this.flatOffsets[i] = this.offsets[i].x * this.numBands
							+ this.offsets[i].y * this.rowStride;
			}

			// The backing arrays are written directly, so results land in dst without a copy back.
			this.byteSrc = ((DataBufferByte) src.getRaster().getDataBuffer())
					.getData();
			this.byteDst = ((DataBufferByte) dst.getRaster().getDataBuffer())
					.getData();
			break;

		case BufferedImage.TYPE_BYTE_GRAY:

			if (this.lastKernel == null || !this.lastKernel.equals(kernel)) {
				if (this.flatOffsets == null
						|| this.flatOffsets.length != this.offsets.length) {
					this.flatOffsets = null;
					this.flatOffsets = new int[this.offsets.length];
				}

				// One band, so a row is width samples; dx = -1, dy = 1 at width 100 gives 99.
				for (int i = 0; i < this.offsets.length; i++)
					this.flatOffsets[i] = this.offsets[i].x
							+ this.offsets[i].y * this.width;
			}

			this.byteSrc = ((DataBufferByte) src.getRaster().getDataBuffer())
					.getData();
			this.byteDst = ((DataBufferByte) dst.getRaster().getDataBuffer())
					.getData();
			break;

		case BufferedImage.TYPE_USHORT_GRAY:

			if (this.lastKernel == null || !this.lastKernel.equals(kernel)) {
				if (this.flatOffsets == null
						|| this.flatOffsets.length != this.offsets.length) {
					this.flatOffsets = null;
					this.flatOffsets = new int[this.offsets.length];
				}

				for (int i = 0; i < this.offsets.length; i++)
					this.flatOffsets[i] = this.offsets[i].x
							+ this.offsets[i].y * this.width;
			}

			this.shortSrc = ((DataBufferUShort) src.getRaster().getDataBuffer())
					.getData();
			this.shortDst = ((DataBufferUShort) dst.getRaster().getDataBuffer())
					.getData();
			break;

		default:
			throw new IllegalArgumentException("Unsupported image type.");
		}

		// Recorded only after the switch succeeds, so a rejected image keeps the previous kernel
		// as reference.
		this.lastKernel = kernel;
	}

	@Override
	public final void run() {
		int i, j;
		int rowOffset, colOffset;

		for (;;) {
			// reports completion and waits for the next job
			synchronized (this.lock) {
				try {
					// Reporting while holding lock means the pool's notify, which needs the same
					// lock, cannot arrive before wait() releases it. The first report comes before
					// any job and marks the worker as ready.
					this.pool.onWorkerDone();
					this.lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Clamps to the inner region, where every neighbor lies inside the image, so the first
			// loops need no bounds checks; e.g. width 100 with border 2 limits columns to 2..97.
			final int xStartBorder = this.xStart < this.border ? this.border
					: this.xStart;
			final int yStartBorder = this.yStart < this.border ? this.border
					: this.yStart;
			final int xEndBorder = this.xEnd >= this.width - this.border ? this.width
					- this.border : this.xEnd;
			final int yEndBorder = this.yEnd >= this.height - this.border ? this.height
					- this.border : this.yEnd;

			switch (this.imageType) {

			case BufferedImage.TYPE_INT_RGB:
			case BufferedImage.TYPE_INT_ARGB:
			case BufferedImage.TYPE_INT_BGR:

				for (i = yStartBorder; i < yEndBorder; i++) {
					for (j = xStartBorder; j < xEndBorder; j++) {
						for (int pos = 0; pos < this.numBands; pos++) {

							// collects the valid samples
							int n = 0;
							int value;

							// Forbidden samples are left out, so n can be below kernelSize; only a
							// full window uses the precomputed rankIndex.
							for (int m = 0; m < this.kernelSize; m++) {
								final NeighborOffset offset = this.offsets[m];
								// samples the pixel at the given position
								if ((value = this.srcRaster.getSample(j
										+ offset.x, i + offset.y, pos)) != this.pool.forbiddenValue)
									this.window[n++] = value;
							}

							// sets the ranked value
							value = n == this.kernelSize ? selectRank()
									: selectRankOfCount(n);
							this.dstRaster.setSample(j, i, pos, value);
						}
					}
				}

				// treats image borders separately
				for (i = this.yStart; i < this.yEnd; i++) {
					// Revisits the whole range but handles only pixels within border of an edge;
					// the inner ones were done above.
					for (j = this.xStart; j < this.xEnd; j++) {

						if (i < this.border || j < this.border
								|| i >= this.height - this.border
								|| j >= this.width - this.border) {

							for (int pos = 0; pos < this.numBands; pos++) {

								// collects the valid samples
								int n = 0;
								int value;

								// Off-image neighbors are skipped, so n can drop to 0, in which
								// case the pixel gets 0.
								for (int m = 0; m < this.kernelSize; m++) {
									final NeighborOffset offset = this.offsets[m];

									// (i+dy,j+dx) are valid coordinates?
									if (i + offset.y < 0
											|| i + offset.y >= this.height
											|| j + offset.x < 0
											|| j + offset.x >= this.width)
										continue;

									// samples the pixel at the given position
									if ((value = this.srcRaster.getSample(j
											+ offset.x, i + offset.y, pos)) != this.pool.forbiddenValue)
										this.window[n++] = value;
								}
								// sets the ranked value
								this.dstRaster.setSample(j, i, pos,
										selectRankOfCount(n));
							}
						}
					}
				}
				break;

			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:

				// processes each band
				for (int k = 0; k < this.numBands; k++) {
					// Sample (row i, column j, band k) is at i * rowStride + j * numBands + k.
					for (i = yStartBorder, rowOffset = i * this.rowStride; i < yEndBorder; i++, rowOffset += this.rowStride) {
						for (j = xStartBorder, colOffset = j * this.numBands; j < xEndBorder; j++, colOffset += this.numBands) {

							// collects the valid samples
							int n = 0;
							int value;

							// & 0xff reads the byte as 0..255 before comparing it with the
							// forbidden value.
							for (int m = 0; m < this.kernelSize; m++) {
								// samples the pixel at the given position
								if ((value = this.byteSrc[rowOffset
										+ this.flatOffsets[m] + colOffset + k] & 0xff) != this.pool.forbiddenValue)
									this.window[n++] = value;
							}

							// sets the ranked value
							this.byteDst[rowOffset + colOffset + k] = (byte) (n == this.kernelSize ? selectRank()
									: selectRankOfCount(n));
						}
					}

					// treats image borders separately
					for (i = this.yStart, rowOffset = i * this.rowStride; i < this.yEnd; i++, rowOffset += this.rowStride) {
						for (j = this.xStart, colOffset = j * this.numBands; j < this.xEnd; j++, colOffset += this.numBands) {
							if (i < this.border || j < this.border
									|| i >= this.height - this.border
									|| j >= this.width - this.border) {

								// collects the valid samples
								int n = 0;
								int value;

								for (int m = 0; m < this.kernelSize; m++) {
									final NeighborOffset offset = this.offsets[m];

									// if (i + ky, j + kx) are valid coordinates
									if (i + offset.y < 0
											|| i + offset.y >= this.height
											|| j + offset.x < 0
											|| j + offset.x >= this.width)
										continue;

									// The flat offset is applied only after the bounds check,
									// since on its own it would wrap into the adjacent row.
									if ((value = this.byteSrc[rowOffset
											+ this.flatOffsets[m] + colOffset + k] & 0xff) != this.pool.forbiddenValue)
										this.window[n++] = value;
								}

								// sets the ranked value
								this.byteDst[rowOffset + colOffset + k] = (byte) selectRankOfCount(n);
							}
						}
					}
				}
				break;

			case BufferedImage.TYPE_BYTE_GRAY:

				for (i = yStartBorder, rowOffset = i * this.width; i < yEndBorder; i++, rowOffset += this.width) {
					for (j = xStartBorder; j < xEndBorder; j++) {

						// collects the valid samples
						int n = 0;
						int value;

						for (int k = 0; k < this.kernelSize; k++) {
							// samples the pixel at the given position
							if ((value = this.byteSrc[rowOffset
									+ this.flatOffsets[k] + j] & 0xff) != this.pool.forbiddenValue)
								this.window[n++] = value;
						}

						// sets the ranked value
						this.byteDst[rowOffset + j] = (byte) (n == this.kernelSize ? selectRank()
								: selectRankOfCount(n));
					}
				}

				// treats image borders separately
				for (i = this.yStart, rowOffset = i * this.width; i < this.yEnd; i++, rowOffset += this.width) {
					for (j = this.xStart; j < this.xEnd; j++) {
						if (i < this.border || j < this.border
								|| i >= this.height - this.border
								|| j >= this.width - this.border) {

							// collects the valid samples
							int n = 0;
							int value;

							for (int k = 0; k < this.kernelSize; k++) {
								final NeighborOffset offset = this.offsets[k];

								// if (i + ky, j + kx) are valid coordinates
								if (i + offset.y < 0
										|| i + offset.y >= this.height
										|| j + offset.x < 0
										|| j + offset.x >= this.width)
									continue;

								if ((value = this.byteSrc[rowOffset
										+ this.flatOffsets[k] + j] & 0xff) != this.pool.forbiddenValue)
									this.window[n++] = value;
							}

							// sets the ranked value
							this.byteDst[rowOffset + j] = (byte) selectRankOfCount(n);
						}
					}
				}
				break;

			case BufferedImage.TYPE_USHORT_GRAY:

				for (i = yStartBorder, rowOffset = i * this.width; i < yEndBorder; i++, rowOffset += this.width) {
					for (j = xStartBorder; j < xEndBorder; j++) {

						// collects the valid samples
						int n = 0;
						int value;

						// & 0xffff reads the short as unsigned 0..65535.
						for (int k = 0; k < this.kernelSize; k++) {
							// samples the pixel at the given position
							if ((value = this.shortSrc[rowOffset
									+ this.flatOffsets[k] + j] & 0xffff) != this.pool.forbiddenValue)
								this.window[n++] = value;
						}

						// sets the ranked value
						this.shortDst[rowOffset + j] = (short) (n == this.kernelSize ? selectRank()
								: selectRankOfCount(n));
					}
				}

				// treats image borders separately
				for (i = this.yStart, rowOffset = i * this.width; i < this.yEnd; i++, rowOffset += this.width) {
					for (j = this.xStart; j < this.xEnd; j++) {
						if (i < this.border || j < this.border
								|| i >= this.height - this.border
								|| j >= this.width - this.border) {

							// collects the valid samples
							int n = 0;
							int value;

							for (int k = 0; k < this.kernelSize; k++) {
								final NeighborOffset offset = this.offsets[k];

								// if (i + ky, j + kx) are valid coordinates
								if (i + offset.y < 0
										|| i + offset.y >= this.height
										|| j + offset.x < 0
										|| j + offset.x >= this.width)
									continue;

								if ((value = this.shortSrc[rowOffset
										+ this.flatOffsets[k] + j] & 0xffff) != this.pool.forbiddenValue)
									this.window[n++] = value;
							}

							// sets the ranked value
							this.shortDst[rowOffset + j] = (short) selectRankOfCount(n);
						}
					}
				}
				break;

			default:
				throw new IllegalArgumentException(
						"Color type not yet supported.");
			}
		}
	}

	/**
	 * Sorts the whole window and returns the value stored at the rank
	 * position, or at an automatically chosen position when the rank is -1.
	 */
	private int selectRank() {
		int i, j;

		// sorts window of data
		Arrays.sort(this.window);

		// returns data at the rank position
		if (this.pool.rank != -1)
			return this.window[this.rankIndex];
		else {
			// Sums how far each sorted value lies above a straight line from window[0] rising by
			// delta / kernelSize per step, and moves the index up from the middle in proportion.
			// E.g. 0,1,2,3: delta 3, sum 0 + 0.25 + 0.5 + 0.75 = 1.5, index 4 * (0.5 + 1.5 / 12) =
			// 2.5, truncated to 2.
			double count = 0;
			// If all values are equal, delta and the sum are 0, 0 / 0 is NaN and the int cast
			// gives index 0.
			double delta = this.window[this.kernelSize - 1] - this.window[0];
			// sums the deviations from a linear spread of the values
			for (i = 0; i < this.kernelSize; i++) {
				j = i;
				count += (double) this.window[j] - this.window[0] - i * delta
						/ this.kernelSize;
			}
			// returns data at the specific position (auto)
			return this.window[(int) (this.kernelSize * (0.5 + count / (this.kernelSize * delta)))];
		}
	}

	/**
	 * Sorts the first {@code count} values of the window and returns the one
	 * at the rank position for that count; returns 0 when there are none.
	 */
	private int selectRankOfCount(int count) {
		// No usable sample, so the pixel gets 0.
		if (count == 0)
			return 0;

		// sorts the collected values
		Arrays.sort(this.window, 0, count);

		// returns data at the specific position (rank)
		switch (this.pool.rank) {
		case 0:
			return this.window[0];
		case 25:
			return this.window[count / 4];
		case 50:
			return this.window[count / 2];
		case 75:
			return this.window[3 * count / 4];
		case 100:
			return this.window[count - 1];
		// Same automatic choice as in selectRank, over the first count values only.
		case -1: // automatic adjustment
			double tempData = 0;
			double delta = this.window[count - 1] - this.window[0];
			for (int i = 0; i < count; i++)
				tempData += (double) this.window[i] - this.window[0] - i * delta
						/ count;

			return this.window[(int) (count * (0.5 + tempData / (count * delta)))];

		default:
			// Integer arithmetic truncates: rank 30 over 7 samples gives 210 / 100 = 2.
			return this.window[(this.pool.rank * count / 100)];

		}
	}
}
