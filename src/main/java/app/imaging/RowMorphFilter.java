/*
 * Runs a row-split image operation on a pool of RowFilterWorker threads that is kept between
 * calls. applyWithWidth checks the images, starts any extra workers and waits for them to check
 * in. It then gives each worker a band of rows through configure before notifying its lock.
 * Finally it blocks until every worker has called onWorkerDone, which counts under this object's
 * monitor.
 */
package app.imaging;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import imaging.ArrayCompare;
import app.intensity.ImageOperator;

/**
 * Linear ROW DIFFERENT FILTER
 */
public final class RowMorphFilter implements ImageOperator {
	private RowFilterWorker workers[] = null;
	
	private int finished = 0;
	
	private int width = 0;

	@Override
	public final void apply(BufferedImage src, BufferedImage dst, int numberOfThreads) {
		// The width stays 0 until setParameters or applyWithWidth sets it.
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
			
			workers = workers==null ? new RowFilterWorker[numberOfThreads] : Arrays.copyOf(workers, numberOfThreads);
			for(int x=started;x<numberOfThreads;x++) {
				workers[x] = new RowFilterWorker(this);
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
				if(interrupted) {
					Thread.currentThread().interrupt();
				}
			}
		}
		
		// Startup check-ins were counted in finished, so the job count starts over.
		finished=0;
		
		// Example: a height of 10 over 3 threads gives 3 rows each, so 0-3 and 3-6, and the last
		// worker takes 6-10 with the remainder. numberOfThreads must be at least 1.
		final int rowsPerThread = src.getHeight()/numberOfThreads;
			
		int x=0;
		for(;x<numberOfThreads-1;x++) {
			workers[x].configure(src,dst,width, x*rowsPerThread, (x+1)*rowsPerThread);
			// Notify
			synchronized(workers[x].lock) {
				workers[x].lock.notify();
			}
		}
		
		workers[x].configure(src,dst,width, x*rowsPerThread, src.getHeight());
		// Notify
		synchronized(workers[x].lock) {
			workers[x].lock.notify();
		}
		
		synchronized(this) {
			while(finished!=numberOfThreads) {
				try {
					wait();
				} catch (InterruptedException e) {
					// An interrupt is printed and the wait goes on, so the method still returns
					// only after every worker is done.
					e.printStackTrace();
				}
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
	 * Called from workers; notify wakes applyWithWidth while it waits on this monitor.
	 */
	protected final synchronized void onWorkerDone() {
		finished++;
		notify();
	}
}
