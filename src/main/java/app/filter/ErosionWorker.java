/*
 * Computes a minimum filter (each output is the smallest source value under the kernel) over a
 * band of rows of an interleaved multi-channel volume, using state shared through a
 * ParallelRankFilter. Each pass first reports completion through context.workerDone() and then
 * blocks on lock. Once woken, it reads sizes, padding, the kernel and the source and destination
 * arrays from the context, so setRange and those fields must be set before the wake-up. For every
 * slice and every row in [startY, endY) it writes, per channel, the smallest of the pixel and its
 * kernel neighbours. Interior pixels skip bounds tests, while border pixels test each neighbour
 * against the volume.
 */
package app.filter;

import app.math.shape.NeighborOffset;

final class ErosionWorker extends Thread {
	private int startY;
	private int endY;
	/**
	 * Monitor the worker blocks on between passes; code that starts a pass must synchronize on
	 * this object to notify it.
	 */
	public Object lock = new Object();
	private boolean paused = false;
	private ParallelRankFilter context;

	public ErosionWorker(ParallelRankFilter context){
		this.context = context;
	}

	/**
	 * Rows are half-open: startY is processed and endY is not. The values are only read after the
	 * next wake-up, so they apply to the following pass.
	 */
	public final void setRange(int startY, int endY) {
		this.startY = startY;
		this.endY = endY;
	}

	@Override
	public final void run() {
		// Each iteration is one pass; the first iteration reports done before doing any work, so a
		// freshly started worker signals that it is idle.
		while (true) {
			synchronized (lock) {
				try {
					context.workerDone();
					lock.wait();
				} catch (InterruptedException ex) {
					ex.printStackTrace();
					Thread.currentThread().interrupt();
					return;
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
			// Each limit is the first coordinate past the interior; for example width 10 and padX
			// 2 give limitX 8, so x from 2 to 7 has the whole kernel inside the row.
			final int limitX = context.width  - context.padX;
			final int limitY = context.height - context.padY;
			final int limitZ = context.depth  - context.padZ;
			final NeighborOffset[] kernel = context.kernelFull;

			switch (mode) {
			case Operations.INTEGER:{
				final int[] srcPix = (int[])context.srcData;
				final int[] dstPix = (int[])context.dstData;
				for (int z = 0; z<context.depth; z++) {

					int y = startY;
					// Samples are interleaved, so the flat index is scaled by channels; with
					// stride 100, width 10, channels 3, z 1 and startY 2 the first sample is (100
					// + 20) * 3 = 360. i then advances by one per channel, walking the band's rows
					// contiguously up to endY.
					int i = (z*stride + y*width)*channels;

					for (; y < endY; y++) {
						for (int x = 0; x < context.width; x++) {
							// Inside the padding margin every kernel offset lands in the volume,
							// so neigh.index is added to i without any checks.
							if (x>=padX && limitX>x && y>=padY && limitY>y && z>=padZ && limitZ>z ) {
								for (int c=0; c<channels; c++) {
									// Starting from the centre sample means the result never
									// exceeds it, even if the kernel holds no entry for the
									// centre.
									int minIdx = srcPix[i];

									for(int k=0;k<kernel.length;k++){
										NeighborOffset neigh = kernel[k];
										int idx = srcPix[i + neigh.index];
										if(idx<minIdx){
											minIdx = idx;
										}
									}
									dstPix[i] = minIdx;
									i++;
								}

							} else {
								for (int c = 0; c<channels; c++) {
									int minIdx = srcPix[i];

									for(int k=0;k<kernel.length;k++){
										NeighborOffset neigh = kernel[k];
										// Near a border, only neighbours whose x, y and z fall
										// inside the volume take part; the others are ignored
										// rather than replaced by a fill value.
										if( 0<= x + neigh.x && x + neigh.x < width &&
												0 <= y + neigh.y && y + neigh.y < height &&
												0 <= z + neigh.z && z + neigh.z < depth){
											int idx = srcPix[i + neigh.index];
											if(idx<minIdx){
												minIdx = idx;
											}
										}
									}
									dstPix[i] = minIdx;
									i++;
								}	
							}
						}
					}
				}
				break;}
			case Operations.BYTE:{
				final byte[] srcPix = (byte[])context.srcData;
				final byte[] dstPix = (byte[])context.dstData;
				for (int z = 0; z<context.depth; z++) {

					int y = startY;
					int i = (z*stride + y*width)*channels;

					for ( ; y < endY; y++) {
						for (int x = 0; x < context.width; x++) {
							if (x>=padX && limitX>x && y>=padY && limitY>y && z>=padZ && limitZ>z ) {

								for (int c=0; c<channels; c++) {
									// Bytes are masked to 0..255 so values above 127 compare as
									// large instead of negative, then narrowed back when stored.
									int minIdx = srcPix[i] & 0xff;

									for(int k=0;k<kernel.length;k++){
										NeighborOffset neigh = kernel[k];
										int idx = srcPix[i + neigh.index] & 0xff;
										if(idx<minIdx){
											minIdx = idx;
										}
									}
									
									dstPix[i] = (byte)minIdx;
									i++;
								}

							} else {
								for (int c = 0; c<channels; c++) {
									int minIdx = srcPix[i] & 0xff;

									for(int k=0;k<kernel.length;k++){
										NeighborOffset neigh = kernel[k];
										if( 0<= x + neigh.x && x + neigh.x < width &&
												0 <= y + neigh.y && y + neigh.y < height &&
												0 <= z + neigh.z && z + neigh.z < depth){
											int idx = srcPix[i + neigh.index] & 0xff;
											if(idx<minIdx){
												minIdx = idx;
											}
										}
									}
									dstPix[i] = (byte)minIdx;
									i++;
								}	
							}
						}
					}
				}
				break;
			}
			case Operations.SHORT:{
				final short[] srcPix = (short[])context.srcData;
				final short[] dstPix = (short[])context.dstData;
				for (int z = 0; z<context.depth; z++) {

					int y = startY;
					int i = (z*stride + y*width)*channels;

					for ( ; y < endY; y++) {
						for (int x = 0; x < context.width; x++) {
							if (x>=padX && limitX>x && y>=padY && limitY>y && z>=padZ && limitZ>z ) {
								for (int c=0; c<channels; c++) {
									// The mask reads shorts as unsigned 0..65535 before comparing;
									// the cast on store restores the same bit pattern.
									int minIdx = srcPix[i] & 0xffff;

									for(int k=0;k<kernel.length;k++){
										NeighborOffset neigh = kernel[k];
										int idx = srcPix[i + neigh.index] & 0xffff;
										if(idx<minIdx){
											minIdx = idx;
										}
									}
									dstPix[i] = (short)minIdx;
									i++;
								}

							} else {
								for (int c = 0; c<channels; c++) {
									int minIdx = srcPix[i] & 0xffff;

									for(int k=0;k<kernel.length;k++){
										NeighborOffset neigh = kernel[k];
										if( 0<= x + neigh.x && x + neigh.x < width &&
												0 <= y + neigh.y && y + neigh.y < height &&
												0 <= z + neigh.z && z + neigh.z < depth){
											int idx = srcPix[i + neigh.index] & 0xffff;
											if(idx<minIdx){
												minIdx = idx;
											}
										}
									}
									dstPix[i] = (short)minIdx;
									i++;
								}	
							}
						}
					}
				}
				break;}

			case Operations.FLOAT:{
				final float[] srcPix = (float[])context.srcData;
				final float[] dstPix = (float[])context.dstData;
				for (int z = 0; z<context.depth; z++) {

					int y = startY;
					int i = (z*stride + y*width)*channels;

					for ( ; y < endY; y++) {
						for (int x = 0; x < context.width; x++) {
							if (x>=padX && limitX>x && y>=padY && limitY>y && z>=padZ && limitZ>z ) {
								
								for (int c=0; c<channels; c++) {
									// Because the test is idx < minIdx, a NaN centre sample stays
									// as the result and NaN neighbours never replace a value.
									float minIdx = srcPix[i];

									for(int k=0;k<kernel.length;k++){
										NeighborOffset neigh = kernel[k];
										float idx = srcPix[i + neigh.index];
										if(idx<minIdx){
											minIdx = idx;
										}
									}
									dstPix[i] = minIdx;
									i++;
								}

							} else {
								for (int c = 0; c<channels; c++) {
									float minIdx = srcPix[i];

									for(int k=0;k<kernel.length;k++){
										NeighborOffset neigh = kernel[k];
										if( 0<= x + neigh.x && x + neigh.x < width &&
												0 <= y + neigh.y && y + neigh.y < height &&
												0 <= z + neigh.z && z + neigh.z < depth){
											float idx = srcPix[i + neigh.index];
											if(idx<minIdx){
												minIdx = idx;
											}
										}
									}
									dstPix[i] = minIdx;
									i++;
								}	
							}
						}
					}
				}
				break;}

			case Operations.DOUBLE:{
				final double[] srcPix = (double[])context.srcData;
				final double[] dstPix = (double[])context.dstData;
				for (int z = 0; z<context.depth; z++) {

					int y = startY;
					int i = (z*stride + y*width)*channels;

					for ( ; y < endY; y++) {
						for (int x = 0; x < context.width; x++) {
							if (x>=padX && limitX>x && y>=padY && limitY>y && z>=padZ && limitZ>z ) {

								for (int c=0; c<channels; c++) {
									double minIdx = srcPix[i];

									for(int k=0;k<kernel.length;k++){
										NeighborOffset neigh = kernel[k];
										double idx = srcPix[i + neigh.index];
										if(idx<minIdx){
											minIdx = idx;
										}
									}
									dstPix[i] = minIdx;
									i++;
								}

							} else {
								for (int c = 0; c<channels; c++) {
									double minIdx = srcPix[i];

									for(int k=0;k<kernel.length;k++){
										NeighborOffset neigh = kernel[k];
										if( 0<= x + neigh.x && x + neigh.x < width &&
												0 <= y + neigh.y && y + neigh.y < height &&
												0 <= z + neigh.z && z + neigh.z < depth){
											double idx = srcPix[i + neigh.index];
											if(idx<minIdx){
												minIdx = idx;
											}
										}
									}
									dstPix[i] = minIdx;
									i++;
								}	
							}
						}
					}
				}
				break;}
			
			default:
				// Any other mode throws out of run, which ends this worker thread without a
				// further call to workerDone.
				throw new IllegalArgumentException("Color type not yet supported.");
			}


		}

	}

}
