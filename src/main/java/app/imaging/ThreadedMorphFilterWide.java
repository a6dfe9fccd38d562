/*
 * Performs a morphology step by handing slices of the range 0 to width plus height to a pool of
 * ImageWorker threads kept between calls. applyWithWidth first tops up the pool and waits for each
 * new worker's startup report, then configures and notifies the first threads workers in order,
 * and finally blocks on this object until onWorkerDone has counted one report per worker.
 */
package app.imaging;

import imaging.ArrayCompare;
import app.intensity.ImageOperator;
import java.awt.image.BufferedImage;
import java.util.Arrays;

public final class ThreadedMorphFilterWide implements ImageOperator {
	private ImageWorker[] workers = null;
	private int finishedCount = 0;
    private int width = 0;
    
    
    public final void apply(final BufferedImage src, final BufferedImage dst, final int threads) {
		if (width == 0) throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
		applyWithWidth(src, width, dst, threads);
	}
	
	
	public final void applyWithWidth(final BufferedImage src, final int width, final BufferedImage dst, final int threads) {
		if (!ArrayCompare.hasSameTypeAndSize(src, dst)) throw new IllegalArgumentException("Image source and result have different dimensions or type.");
        this.width = width;
        
        
        // The pool survives between calls and is grown only when more threads are asked for;
        // threads must be at least 1, or the chunk division throws.
        if ((workers == null) || (workers.length < threads)) {
			int started = (workers == null) ? 0 : workers.length;
			finishedCount = 0;
			workers = (workers == null) ? new ImageWorker[threads] : Arrays.copyOf(workers, threads);
			
			for (int t = started; t < threads; t++) {
				workers[t] = new ImageWorker(this);
				workers[t].start();
			}
			
			// wait until every new worker has reported in
			synchronized (this) {
				// Only the newly created workers are counted here, which is why the target is
				// threads minus started.
				while (finishedCount != threads - started) {
					try {
						wait();
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				}
			}
		}
		finishedCount = 0;
		
		// split the range width + height into one chunk per worker
		int w = 0, chunk = (src.getWidth() + src.getHeight()) / threads;
		
		
		while (w < (threads-1)) {
			workers[w].configure(src, dst, width, w * chunk, (w+1) * chunk);

			synchronized (workers[w].lock) {
				workers[w].lock.notify();
				w++;
			}
		}
		
		// The last worker runs to width plus height so the division remainder is covered; with
		// threads 1 it gets the whole range 0 to width plus height.
		workers[w].configure(src, dst, width, w * chunk, (src.getWidth() + src.getHeight()));
		
		synchronized (workers[w].lock) {
			workers[w].lock.notify();
		}
		
		synchronized (this) {
			while (finishedCount != threads) {
				try {
					wait();
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Called by workers; holding the monitor keeps the increment and the notify of the waiting
	 * caller together.
	 */
	protected final synchronized void onWorkerDone() {
		finishedCount++;
		notify();
	}

	
	
	public final void setParameters(final Object... params) {
		if (params.length != 1) throw new IllegalArgumentException("Exactly 1 parameter required.");
		width = (Integer) params[0];
	}
}
