/*
 * Computes a minimum filter on 8-bit planar volumes for a band of rows. A 256-bin histogram holds
 * the values under the kernel, so that moving one column only adds the kernelTail samples and
 * removes the kernelHead samples instead of rescanning the whole kernel. Each pass reports done
 * through context.workerDone(), waits on lock, and then reads geometry, kernels and the
 * per-channel arrays srcArray and dstArray from the shared context. Rows whose kernel stays inside
 * the volume in y and z use an unchecked path in run, and the remaining rows go through
 * erodeBytePixel, which tests every axis. setRange must run before the first pass because it
 * allocates the histogram.
 */
package app.filter;

import app.math.shape.NeighborOffset;

import java.util.Arrays;

final class HistogramErosionWorker extends Thread {
	private int startY;
	private int endY;
	/**
	 * Counts per byte value of the samples currently under the kernel; run and erodeBytePixel
	 * share it, and both expect it to be all zero at the start of a row.
	 */
	private int[] histogram = null;
	public Object lock = new Object();
	private boolean paused = false;
	private ParallelRankFilter context;
	
	public HistogramErosionWorker(ParallelRankFilter context){
		this.context = context;
	}

	public final void setRange(int startY, int endY) {
		this.startY = startY;
		this.endY = endY;
		// Allocated on the first call and reused afterwards, so later calls keep the same array.
		if (histogram == null || histogram.length != 256) {
			histogram = null;
			histogram = new int[256];
		}
	}

	@Override
	public final void run() {
		while (true) {
			synchronized (lock) {
				try {
					this.context.workerDone();
					lock.wait();
				} catch (InterruptedException ex) {
					// After an interrupt the loop does not stop, and the pass runs with the
					// current context values.
					ex.printStackTrace();
				}
			}
			
			final int mode = context.mode;
			final int width = context.width;
			final int height = context.height;
			final int depth = context.depth;
			final int stride = context.stride;
			final int channels = context.channels;
			final int padX = context.padX;
			final int padY = context.padY;
			final int padZ = context.padZ;
			final int limitX = context.width  - context.padX;
			final int limitY = context.height - context.padY;
			final int limitZ = context.depth  - context.padZ;

			// rows in which the kernel never leaves the volume vertically
			int yStart = startY < padY ? padY : startY;
			// Clamp so that yStart stays a valid row; with height 10 and padY 2, a range of 0..5
			// gives 2, and a range of 6..10 keeps 6.
			if (height<=yStart) 
				yStart = height-1;  

			// yEnd caps the fast rows at limitY; with height 10 and padY 2, limitY is 8, so range
			// 6..10 takes the fast path for rows 6 and 7 and erodeBytePixel for rows 8 and 9.
			int yEnd = endY >= limitY ? limitY : endY;
			if(yEnd<0)  
				yEnd=0;

			for (int i=0; i<256; i++) 
				histogram[i] = 0;

			switch (mode) {
			case Operations.BYTE:
				for (int c=0; c<channels; c++) {
					// Each channel is a separate array, so the indices below carry no channel
					// factor.
					final byte[] srcPix = (byte[])context.srcArray[c];
					final byte[] dstPix = (byte[])context.dstArray[c];
					int z = 0;
					int y = 0;
					int xStart = 0;

					//erode top padding
					for (z = 0; z<padZ; z++) {
						// Slices in the front depth margin can reach outside the volume in z, so
						// every row takes the fully checked path.
						int i = z*stride + startY*width;
						for (y=startY; y<endY; y++) {
							erodeBytePixel(
									srcPix, width, height, depth, y, z, i,
									context.kernelHead, context.kernelFull, context.kernelTail, 
									padX, limitX,
									dstPix);
							i += width;
						}
					}

					//erode with kernel
					for (z = padZ; z<limitZ; z++) {
						int i = z*stride + startY*width;
						y = startY;

						//vertical padding top
						while (y<yStart) {
							erodeBytePixel(
									srcPix, width, height, depth, y, z, i,
									context.kernelHead, context.kernelFull, context.kernelTail, 
									padX, limitX,
									dstPix);
							i += width;
							y++;
						}

						//main section
						while (y<yEnd) {
							// Seed with 255, the largest byte, and fill the histogram with the
							// part of the kernel at x >= 0 that covers column 0; offsets with
							// negative x would fall before the start of the row.
							int minIdx = 255;
							for(int k=0;k<context.kernelFull.length;k++){
								NeighborOffset neigh = context.kernelFull[k];
								if (neigh.x >= 0){	
									int idx = srcPix[i + neigh.index] & 0xff;
									histogram[idx]++;
									if(idx < minIdx)
										minIdx = idx;
								}
							}

							dstPix[i] = (byte)minIdx;
							xStart = 1;

							// Left margin columns: tail samples are counted only while they lie
							// inside the row, and head samples are removed only when their x is
							// not negative.
							for (; xStart<padX; xStart++) {

								for (int k = 0; k < context.kernelTail.length; k++) {
									NeighborOffset neigh = context.kernelTail[k];
									if (0 <= xStart + neigh.x && xStart + neigh.x < width){	
										int nextPos = i + neigh.index + xStart;
										int idx = srcPix[nextPos] & 0xff;
										histogram[idx]++;
										if (idx < minIdx)
											minIdx = idx;
									}
								}


								for (int k = 0; k < context.kernelHead.length; k++) {
									NeighborOffset neigh = context.kernelHead[k];
									if (0 <= xStart + neigh.x) {	
										int idx = srcPix[i + neigh.index + xStart] & 0xff;
										histogram[idx]--;
										// Removing a sample can only raise the minimum, so minIdx
										// climbs to the next non-empty bin; this needs the window
										// to still hold at least one sample.
										while (histogram[minIdx] == 0)
											minIdx++;
									}
								}

								dstPix[i + xStart] = (byte) minIdx;
							}


							// Interior columns: the whole kernel lies in the volume, so the tail
							// and head offsets are applied without checks.
							for (; xStart < limitX; xStart++) {
								
								for (int k = 0; k < context.kernelTail.length; k++) {
									int nextPos=i + context.kernelTail[k].index + xStart;
									int nextPix = srcPix[nextPos] & 0xff;
									histogram[nextPix]++;
									if (nextPix < minIdx)
										minIdx = nextPix;
								}
								for (int k = 0; k < context.kernelHead.length; k++) {
									int nextPos = i + context.kernelHead[k].index + xStart;
									int nextPix = srcPix[nextPos] & 0xff;
									histogram[nextPix]--;
									while (histogram[minIdx] == 0)
										minIdx++;
								}
								dstPix[i + xStart] = (byte)minIdx;
							}


							// Right margin columns: tail samples past the last column are skipped;
							// the running minimum is kept in minIdx2 and copied back after each
							// column.
							for (; xStart < 0 + 0+ width - 0 - 0; xStart++) {
								int minIdx2 = minIdx;

								for (int k = 0; k < context.kernelTail.length; k++) {
									NeighborOffset neigh = context.kernelTail[k];
									if (xStart + neigh.x < width - 0)
									{
										int idx = srcPix[i + neigh.index + xStart] & 0xff;
										histogram[idx]++;
										if (idx < minIdx2)
											minIdx2 = idx;
									}
								}



								for (int k = 0; k < context.kernelHead.length; k++) {
									NeighborOffset neigh = context.kernelHead[k];
									if (0 <= xStart + neigh.x)
									{

										int pIdx = srcPix[i + neigh.index + xStart] & 0xff;
										histogram[pIdx]--;
										while (histogram[minIdx2] == 0) 
											minIdx2++;

									}
								}
								dstPix[i + xStart] = (byte)minIdx2;
								minIdx = minIdx2;

							}

							i = i + width;

							// Clear the histogram before the next row, which rebuilds it from
							// column 0.
							Arrays.fill(histogram, 0);

							y = y+1;  

						}

						//vertical padding bottom
						while (y < endY) {	
							// Rows from yEnd onward reach past the bottom margin in y, so they
							// take the checked path.
							erodeBytePixel(
									srcPix, width, height, depth, y, z, i,
									context.kernelHead, context.kernelFull, context.kernelTail, 
									padX, limitX,
									dstPix);
							i += width;
							y++;
						}

					}

					// Slices in the back depth margin, from limitZ to depth, are handled with the
					// same checked path as the front ones.
					for (; z<depth; z++) {
						int i = z*stride + startY*width;
						for (y=startY; y<endY; y++) {
							erodeBytePixel(
									srcPix, width, height, depth, y, z, i,
									context.kernelHead, context.kernelFull, context.kernelTail, 
									padX, limitX,
									dstPix);
							i += width;
						}
					}
				}
				break;
			
			default:
				// Only BYTE is handled, since the histogram has 256 bins; other modes throw out of
				// run and end the thread.
				throw new IllegalArgumentException("Color type not yet supported.");
			}
		}
	}

	/**
	 * Erodes a whole row at (y, z), starting at flat index i, for rows where the kernel may cross
	 * the y or z borders. It walks the same three column ranges as the fast path in run, but it
	 * also tests every neighbour against height and depth, and it leaves the histogram cleared for
	 * its caller.
	 */
	private void erodeBytePixel(	final byte[] srcPix, final int width, final int height, final int depth, int y, int z, int i, 
			final NeighborOffset[] headKernel, final NeighborOffset[] fullKernel, final NeighborOffset[] tailKernel, 
			final int padX, final int limitX,
			final byte[] dstPix){

		int minIdx = 255; // since we compare to minIdx later on.
		for(int k=0; k < fullKernel.length; k++){
			NeighborOffset neigh = fullKernel[k];
			if (0 <= y + neigh.y && y + neigh.y < height 
					&& 0 <= z + neigh.z && z + neigh.z < depth && neigh.x >= 0){
				int idx = srcPix[i + neigh.index] & 0xff;
				histogram[idx]++;
				if (idx < minIdx)
					minIdx = idx;
			}
		}
		dstPix[i] = (byte)minIdx;


		int xStart = 1;
		// Left margin: a tail sample counts only when its x is inside the row and its y and z are
		// inside the volume.
		for (; xStart < padX; xStart++) {

			for (int k = 0; k < tailKernel.length; k++) {
				NeighborOffset neigh = tailKernel[k];
				if ( xStart + neigh.x < width
						&& 0 <= y + neigh.y && y + neigh.y < height 
						&& 0 <= z + neigh.z && z + neigh.z < depth){	
					int idx = srcPix[i + neigh.index + xStart] & 0xff;
					histogram[idx]++;
					if (idx < minIdx)
						minIdx = idx;
				}
			}


			for (int k = 0; k < headKernel.length; k++) {
				NeighborOffset neigh = headKernel[k];
				if ( 0 <= xStart + neigh.x
						&& 0 <= y + neigh.y && y + neigh.y < height 
						&& 0 <= z + neigh.z && z + neigh.z < depth){	
					histogram[srcPix[i + neigh.index + xStart] & 0xff]--;

					while (histogram[minIdx] == 0){
						minIdx++;
					}
				}
			}

			dstPix[i + xStart] = (byte)minIdx;
		}


		// Interior columns skip the x test because padX and limitX keep x in range, but y and z
		// are still checked.
		for (; xStart < limitX; xStart++) {
			//run through kernel bottom/right
			for (int k = 0; k < tailKernel.length; k++) {
				NeighborOffset neigh = tailKernel[k];
				if  (0 <= y + neigh.y && y + neigh.y < height 
						&& 0 <= z + neigh.z && z + neigh.z < depth)
				{
					int idx = (srcPix[i + neigh.index + xStart] & 0xff);
					histogram[idx]++;
					if (idx < minIdx)
						minIdx = idx;
				}
			}

			//top
			for (int k = 0; k < headKernel.length; k++) {
				NeighborOffset neigh = headKernel[k];
				if (0 <= xStart + neigh.x
						&& 0 <= y + neigh.y && y + neigh.y < height 
						&& 0 <= z + neigh.z && z + neigh.z < depth)
				{
					int idx = srcPix[i + neigh.index + xStart] & 0xff;
					histogram[idx] -= 1;

					while (histogram[minIdx] == 0)
					{
						minIdx++;
					}
				}
			}
			dstPix[i + xStart] = (byte)minIdx;
		}

		// Right margin: tail samples past the last column are skipped, while head samples are
		// still removed with the y and z tests.
		for (; xStart < width; xStart++) {
			//run through kernel bottom/right
			for (int k = 0; k < tailKernel.length; k++) {
				NeighborOffset neigh = tailKernel[k];
				if  (xStart + neigh.x < width
						&& 0 <= y + neigh.y && y + neigh.y < height 
						&& 0 <= z + neigh.z && z + neigh.z < depth)
				{
					int idx = (srcPix[i + neigh.index + xStart] & 0xff);
					histogram[idx]++;
					if (idx < minIdx)
						minIdx = idx;
				}
			}

			//top
			for (int k = 0; k < headKernel.length; k++) {
				NeighborOffset neigh = headKernel[k];
				if ( 0 <= xStart + neigh.x
						&& 0 <= y + neigh.y && y + neigh.y < height 
						&& 0 <= z + neigh.z && z + neigh.z < depth)
				{
					int idx = srcPix[i + neigh.index + xStart] & 0xff;
					histogram[idx] -= 1;

					while (histogram[minIdx] == 0)
					{
						minIdx++;
					}
				}
			}

			dstPix[i + xStart] = (byte)minIdx;
		}

		// clear histogram
		Arrays.fill(histogram, 0);

	}
}
