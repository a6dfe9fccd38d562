package app.imaging;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import app.intensity.ImageOperator;
import imaging.ArrayCompare;

// Filter that splits the image into column ranges processed by worker threads.
// Its single parameter is the structuring element's width.

public final class SlidingExtremeFilter implements ImageOperator
{
	// Workers
	private ProfileFilterThread[] workers = null;
	/**
	 * Counts onWorkerDone calls since the last reset.
	 */
	private int finishedCount = 0;
	
	// Size
	private int width = 0;
	
	public final void apply(BufferedImage src,BufferedImage dst,int threads)
	{
		// Reuses the width from setWidth or from the last filterWidth call. 0 means none has been
		// set.
		if(width != 0) filterWidth(src,width,dst,threads);
		else throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
	}
	
	public final void filterWidth(BufferedImage src,int width,BufferedImage dst,int threads)
	{
		// Check if image given has same dimension as destination.
		if(!ArrayCompare.hasSameTypeAndSize(src,dst))
			throw new IllegalArgumentException("Image source and result have different dimensions or type.");
		
		// Set width
		this.width = width;
		
		// Create and start workers if more threads are asked for than the pool holds
		if(workers == null || workers.length < threads)
		{
			int started = workers == null ? 0 : workers.length;
			finishedCount = 0;
			workers = workers == null ? new ProfileFilterThread[threads] : Arrays.copyOf(workers, threads);
			for(int t=started;t < threads;t++)
			{
				workers[t] = new ProfileFilterThread(this);
				workers[t].start();
			}
			
			// Wait for all to notify for next signal.
			synchronized(this)
			{
				// New workers each report once on start-up. Waiting for all of them makes sure
				// each is waiting on its lock before it is notified, because a notify with no
				// waiter is lost.
				while(finishedCount != threads - started)
				{
					try { wait(); }
					catch (InterruptedException e) { e.printStackTrace(); }
				}
			}
		}
		
		// Hand a column range to each worker and wake it
		finishedCount = 0;
		// Width 10 with 3 threads gives chunk 3 and ranges [0,3), [3,6), [6,10). With more threads
		// than columns, chunk is 0 and the last worker gets every column. Zero threads throws
		// ArithmeticException here.
		int chunk = src.getWidth()/threads;
		int t=0;
		for(;t < threads-1;t++)
		{
			workers[t].prepare(src,dst,width,(t)*chunk,(t+1)*chunk);
			synchronized(workers[t].lock) { workers[t].lock.notify(); }
		}
		
		// The last thread gets the leftovers!
		workers[t].prepare(src,dst,width,(t)*chunk,src.getWidth());
		synchronized(workers[t].lock) { workers[t].lock.notify(); }

		// Wait for all to notify for finish.
		synchronized(this)
		{
			// Returns only after every worker has reported finishing its range.
			while(finishedCount != threads)
			{
				try { wait(); }
				catch (InterruptedException e) { e.printStackTrace(); }
			}
		}
	}

	// Called by worker threads when done.
	protected final synchronized void onWorkerDone()
	{	
		finishedCount++;
		notify();
	}
	
	// Parameters
	public final void setParameters(Object... parameters)
	{
		// A non-Integer argument throws ClassCastException, and null throws NullPointerException
		// on unboxing.
		if(parameters.length == 1) width = (Integer)parameters[0];
		else throw new IllegalArgumentException("Exactly 1 parameter required.");
	}
}
