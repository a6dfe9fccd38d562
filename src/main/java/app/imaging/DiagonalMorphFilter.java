/*
 * Runs an image operation in parallel on a pool of StripFilterWorker threads kept between calls.
 * applyWithWidth checks that the source and result images match, starts any extra workers and
 * waits for them to check in, then gives each worker its share of the width + height line range
 * through configure and wakes it on its lock. The caller then blocks until the finished counter
 * reaches the thread count; workers raise that counter through onWorkerDone under this object's
 * monitor.
 */
package app.imaging;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import imaging.ArrayCompare;
import app.intensity.ImageOperator;

/**
 * Splits the filter over worker threads, each one getting a range
 * of the width + height lines of the image.
 */
public final class DiagonalMorphFilter implements ImageOperator {
	private StripFilterWorker workers[] = null;
	
	private int finished = 0;
	
	private int width = 0;

	@Override
	public final void apply(BufferedImage src, BufferedImage dst, int numberOfThreads) {
		// The width stays 0 until setParameters or applyWithWidth stores one.
		if(width==0) throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
		applyWithWidth(src, width, dst, numberOfThreads);
	}
	
	public final void applyWithWidth(BufferedImage src, final int width, BufferedImage dst, final int numberOfThreads) {
		if(!ArrayCompare.hasSameTypeAndSize(src, dst)) {
			throw new IllegalArgumentException("Image source and result have different dimensions or type.");
		}
		
		this.width = width;
		
		// Threads are created only when more are asked for than the pool holds. Each new one reports
		// once through onWorkerDone, and the wait below blocks until all new ones have.
		if(workers==null || workers.length<numberOfThreads) {
			int started = workers==null ? 0 : workers.length;
			finished=0;
			
			workers = workers==null ? new StripFilterWorker[numberOfThreads] : Arrays.copyOf(workers, numberOfThreads);
			for(int x=started;x<numberOfThreads;x++) {
				workers[x] = new StripFilterWorker(this);
				// Start
				workers[x].start();
			}

			synchronized(this) {
				boolean interrupted = false;
				while(finished!=numberOfThreads-started) {
					try {
						wait();
					} catch (InterruptedException e) {
						interrupted = true;
					}
				}
				// The flag is restored only after the loop, so an interrupt cannot cut the wait
				// short while workers are still starting.
				if(interrupted) {
					Thread.currentThread().interrupt();
				}
			}
		}
		
		// Startup check-ins were counted in finished, so the count starts over for the real job.
		finished=0;
		
		// Example: a 100x50 image over 4 threads gives 150/4 = 37 lines each, so 0-37, 37-74 and
		// 74-111, and the last worker takes 111-150 with the remainder. numberOfThreads must be at
		// least 1.
		final int linesPerThread = (src.getWidth()+src.getHeight())/numberOfThreads;
			
		int x=0;
		for(;x<numberOfThreads-1;x++) {
			workers[x].configure(src,dst,width, x*linesPerThread, (x+1)*linesPerThread);
			// Notify
			synchronized(workers[x].lock) {
				workers[x].lock.notify();
			}
		}
		
		workers[x].configure(src,dst,width, x*linesPerThread, src.getWidth()+src.getHeight());
		// Notify
		synchronized(workers[x].lock) {
			workers[x].lock.notify();
		}
		
		synchronized(this) {
			boolean interrupted = false;
			while(finished!=numberOfThreads) {
				try {
					wait();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			if(interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public final void setParameters(Object... parameters) {
		if(parameters.length!=1) {
			throw new IllegalArgumentException("Exactly 1 parameter required.");
		}
		// A parameter that is not an Integer fails the cast with ClassCastException.
		this.width = (Integer)parameters[0];
	}
	
	/**
	 * Called from workers; this monitor guards finished, and notify wakes applyWithWidth from its
	 * wait.
	 */
	protected final synchronized void onWorkerDone() {
		finished++;
		notify();
	}
}
