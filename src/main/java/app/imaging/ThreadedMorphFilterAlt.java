/*
 * Applies a morphology step with a reused pool of ScanlineWorker threads, each given a slice of
 * the range 0 to width plus height. applyWithWidth starts any extra workers, waits for each new
 * one to report, configures and wakes the first threads workers one by one under their locks, and
 * blocks until onWorkerDone has been called threads times. finishedCount is shared with the
 * workers only through this object's monitor.
 */
package app.imaging;

import imaging.ArrayCompare;
import app.intensity.ImageOperator;
import java.awt.image.BufferedImage;
import java.util.Arrays;

public final class ThreadedMorphFilterAlt implements ImageOperator {
	private ScanlineWorker[] workers = null;
	private int finishedCount = 0;
    private int width = 0;
    
    
    public final void apply(final BufferedImage src, final BufferedImage dst, final int threads) {
		if (width == 0) throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
		applyWithWidth(src, width, dst, threads);
	}
	
	
	public final void applyWithWidth(final BufferedImage src, final int width, final BufferedImage dst, final int threads) {
		if (!ArrayCompare.hasSameTypeAndSize(src, dst)) throw new IllegalArgumentException("Image source and result have different dimensions or type.");
        this.width = width;
        
        
        // Workers are kept between calls and grown only when more threads are asked for; zero
        // threads makes the chunk division throw.
        if ((workers == null) || (workers.length < threads)) {
			int started = (workers == null) ? 0 : workers.length;
			finishedCount = 0;
			workers = (workers == null) ? new ScanlineWorker[threads] : Arrays.copyOf(workers, threads);
			
			for (int t = started; t < threads; t++) {
				workers[t] = new ScanlineWorker(this);
				workers[t].start();
			}
			
			// wait until every new worker has reported in
			synchronized (this) {
				boolean interrupted = false;
				while (finishedCount != threads - started) {
					try {
						wait();
					} catch (InterruptedException ie) {
						interrupted = true;
					}
				}
				if (interrupted) Thread.currentThread().interrupt();
			}
		}
		finishedCount = 0;
		
		// split the range width + height into one chunk per worker
		int w = 0, chunk = (src.getWidth() + src.getHeight()) / threads;
		
		
		while (w < (threads-1)) {
			workers[w].configure(src, dst, width, w * chunk, (w+1) * chunk);

			// notify needs the worker's lock held, and configure runs first so the range is in
			// place before the worker wakes.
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
			// Interrupts here are printed and the wait goes on, so the call returns only after all
			// threads workers have reported.
			while (finishedCount != threads) {
				try {
					wait();
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		}
	}
	
	
	protected final synchronized void onWorkerDone() {
		finishedCount++;
		notify();
	}

	
	
	public final void setParameters(final Object... params) {
		if (params.length != 1) throw new IllegalArgumentException("Exactly 1 parameter required.");
		// Takes exactly one Integer; a value of another type throws ClassCastException.
		width = (Integer) params[0];
	}
}
