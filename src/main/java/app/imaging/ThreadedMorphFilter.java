/*
 * Runs a morphology step on an image by splitting the combined range of width plus height among a
 * reused pool of RowFilterThread workers. applyWithWidth grows the pool if needed, gives each
 * worker its bounds through configure, wakes it by notifying its lock, and then waits on this
 * object until onWorkerDone has been counted once per worker. finishedCount, guarded by this
 * object's monitor, is the only state shared with the workers.
 */
package app.imaging;

import imaging.ArrayCompare;
import app.intensity.ImageOperator;
import java.awt.image.BufferedImage;
import java.util.Arrays;

public class ThreadedMorphFilter implements ImageOperator {
	private RowFilterThread[] workers = null;
	private int finishedCount = 0;
    private int width = 0;
    
    
    
    public final void apply(final BufferedImage src, final BufferedImage dst, final int threads) {
		// Zero is the unset value, so apply fails until setParameters or applyWithWidth stores a
		// width.
		if (width == 0) throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
		applyWithWidth(src, width, dst, threads);
	}
	
	
	public final void applyWithWidth(final BufferedImage src, final int width, final BufferedImage dst, final int threads) {
		if (!ArrayCompare.hasSameTypeAndSize(src, dst)) throw new IllegalArgumentException("Image source and result have different dimensions or type.");
        this.width = width;
        
        
        // Workers are reused across calls and grown only when more threads are asked for; threads
        // must be at least 1, or the chunk division throws ArithmeticException.
        if ((workers == null) || (workers.length < threads)) {
			int started = (workers == null) ? 0 : workers.length;
			finishedCount = 0;
			workers = (workers == null) ? new RowFilterThread[threads] : Arrays.copyOf(workers, threads);
			
			for (int t = started; t < threads; t++) {
				workers[t] = new RowFilterThread(this);
				workers[t].start();
			}
			
			// wait until every new worker has reported in
			synchronized (this) {
				boolean interrupted = false;
				// Each newly started worker must report once through onWorkerDone; an interrupt
				// does not end the wait, it is only restored afterwards.
				while (finishedCount != threads - started) {
					try {
						wait();
					} catch (InterruptedException ie) {
						ie.printStackTrace();
						interrupted = true;
					}
				}
				if (interrupted) Thread.currentThread().interrupt();
			}
		}
		finishedCount = 0;
		
		// split the range width + height into one chunk per worker
		int w = 0, chunk = (src.getWidth() + src.getHeight()) / threads;
		
		
		
		// With a 100 by 81 image and 3 threads, chunk is 60 and the bounds are 0-60, 60-120 and
		// 120-181, the last worker taking the remainder.
		while (w < (threads-1)) {
			workers[w].configure(src, dst, width, w * chunk, (w+1) * chunk);

			synchronized (workers[w].lock) {
				workers[w].lock.notify();
				w++;
			}
		}
		
		workers[w].configure(src, dst, width, w * chunk, (src.getWidth() + src.getHeight()));
		
		synchronized (workers[w].lock) {
			workers[w].lock.notify();
		}
		
		synchronized (this) {
			boolean interrupted = false;
			while (finishedCount != threads) {
				try {
					wait();
				} catch (InterruptedException ie) {
					ie.printStackTrace();
					interrupted = true;
				}
			}
			if (interrupted) Thread.currentThread().interrupt();
		}
	}
	
	
	protected final synchronized void onWorkerDone() {
		finishedCount++;
		notify();
	}

	
	
	public final void setParameters(final Object... params) {
		if (params.length != 1) throw new IllegalArgumentException("Exactly 1 parameter required.");
		width = (Integer) params[0];
	}
}
