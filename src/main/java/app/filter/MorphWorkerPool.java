package app.filter;

import java.util.Arrays;

import app.math.shape.NeighborOffset;

/**
 * Runs one morphology pass on reusable worker threads. The package fields below carry the current
 * call's parameters to the workers, which read them only after being notified.
 */
public final class MorphWorkerPool 
{
	private DilationWorker[] rowWorkers=null;
	private HistogramFilterWorker3[] shortWorkers=null;
	private MaxFilterWorker4[] floatWorkers=null;
	private HistogramWorker2[] byteWorkers=null;
	
	Object source;
	Object destination;
	Object[] sourceArray;
	Object[] destinationArray;
	int bands;
	int width;
	int height;
	int step;
	int pixelCount;
	int dataType;
	int kernelShift;
	int kernelOffset;
	int position;
		
	NeighborOffset[] kernelForward;
	NeighborOffset[] kernelBackward;
	NeighborOffset[] kernelCenter;
	
	private int finishedWorkers=0;
	
	public final void process(Object src8,int w, int h, int slices, int bandCount, int type, NeighborOffset[] forward, NeighborOffset[] backward, NeighborOffset[] center, int shift, int offset, int centerShift, Object dst8, int threads)
	{
		source=src8;
		destination=dst8;
		width=w;
		height=h;
		// With step 1 and position 0, the workers process exactly one slice, z = 0, through their
		// middle-slice loop.
		step=1;
		pixelCount=w*h;
		bands=bandCount;
		dataType=type;
		kernelShift=shift;
		kernelOffset=offset;
		position=0;
		kernelForward=forward;
		kernelBackward=backward;
		kernelCenter=center;
				
		//byte data with a small forward and center kernel part is handled by the histogram workers
		if(dataType==Operations.BYTE && kernelForward.length + kernelCenter.length < kernelBackward.length)
		{
			// The histogram path adds the center entries and removes the forward entries per
			// pixel, which reads fewer values than a full backward scan. Threads are reused across
			// calls and are grown only when more threads are asked for.
			if(byteWorkers==null || byteWorkers.length<threads)
			{
				int started=byteWorkers==null ? 0 : byteWorkers.length;
				finishedWorkers=0;
				byteWorkers=byteWorkers==null ? new HistogramWorker2[threads]
					: Arrays.copyOf(byteWorkers,threads);
				for(int i=started;i<threads;i++) 
				{
					byteWorkers[i]=new HistogramWorker2(this);
					byteWorkers[i].start();
				}

				// Each new worker calls workerDone while holding its own lock and then waits on
				// that lock. The notify below must take the same lock, so once every new worker has
				// reported, no first wake-up can be lost.
				synchronized (this) 
				{
					while(finishedWorkers!=threads-started) 
					{
						try{wait();} catch (InterruptedException e) {e.printStackTrace();}
					}
				}
			}
						
			//split the work into stripes and notify workers
			final int stripe=height/threads;
			// Reset before any notify so that only completions from this call are counted. threads
			// must be at least 1, because the stripe divides by it.
			finishedWorkers=0;
			
			int i;
			for(i=0;i<threads-1;i++)
			{					
				byteWorkers[i].setRows(i*stripe,(i+1)*stripe);
				synchronized (byteWorkers[i].lock) 
				{
					byteWorkers[i].lock.notify();
				}
			}
			// The last worker takes the remainder. For example, height 10 with 3 threads gives
			// stripe 3 and rows 0-3, 3-6 and 6-10. With more threads than rows, stripe is 0 and
			// only the last worker gets rows.
			byteWorkers[i].setRows(i*stripe,height);
			synchronized (byteWorkers[i].lock) 
			{
				byteWorkers[i].lock.notify();
			}
						
			//...and wait until the threads are finished
			synchronized (this) 
			{
				// Returns only after every worker has reported, so the destination is fully
				// written when process returns.
				boolean interrupted=false;
				while(finishedWorkers!=threads) 
				{
					try{wait();} catch (InterruptedException e) {interrupted=true;}
				}
				if(interrupted) Thread.currentThread().interrupt();
			}
			
			return;
		}
		
		// Every case outside the histogram branch goes to MaxFilterWorker4, whatever its type tag.
		if(floatWorkers==null || floatWorkers.length<threads)
		{
			int started=floatWorkers==null ? 0 : floatWorkers.length;
			finishedWorkers=0;
			floatWorkers=floatWorkers==null ? new MaxFilterWorker4[threads]
				: Arrays.copyOf(floatWorkers,threads);
			for(int i=started;i<threads;i++) 
			{
				floatWorkers[i]=new MaxFilterWorker4(this);
				floatWorkers[i].start();
			}

			synchronized (this) 
			{
				while(finishedWorkers!=threads-started) 
				{
					try{wait();} catch (InterruptedException e) {e.printStackTrace();}
				}
			}
		}
					
		//split the work into stripes and notify workers
		final int stripe=height/threads;
		finishedWorkers=0;
		
		int i;
		for(i=0;i<threads-1;i++)
		{					
			floatWorkers[i].setRange(i*stripe,(i+1)*stripe);
			synchronized (floatWorkers[i].lock) 
			{
				floatWorkers[i].lock.notify();
			}
		}
		floatWorkers[i].setRange(i*stripe,height);
		synchronized (floatWorkers[i].lock) 
		{
			floatWorkers[i].lock.notify();
		}
					
		//...and wait until the threads are finished
		synchronized (this) 
		{
			while(finishedWorkers!=threads) 
			{
				try{wait();} catch (InterruptedException e) {e.printStackTrace();}
			}
		}		
	}
	
	/**
	 * Single-band variant: bands is forced to 1 and the data comes as plane arrays.
	 */
	public final void process(Object[] src8,int w, int h, int slices, int type, NeighborOffset[] forward, NeighborOffset[] backward, NeighborOffset[] center, int shift, int offset, int centerShift, Object[] dst8, int threads)
	{
		sourceArray=src8;
		destinationArray=dst8;
		width=w;
		height=h;
		step=1;
		pixelCount=w*h;
		bands=1;
		dataType=type;
		kernelShift=shift;
		kernelOffset=offset;
		position=0;
		kernelForward=forward;
		kernelBackward=backward;
		kernelCenter=center;

		//byte data with a small forward and center kernel part is handled by the histogram workers
		if(dataType==Operations.BYTE && kernelForward.length + kernelCenter.length < kernelBackward.length)
		{
			// In this overload the histogram branch runs HistogramFilterWorker3 threads, and all
			// other types run DilationWorker threads.
			if(shortWorkers==null || shortWorkers.length<threads)
			{
				int started=shortWorkers==null ? 0 : shortWorkers.length;
				finishedWorkers=0;
				shortWorkers=shortWorkers==null ? new HistogramFilterWorker3[threads]
					: Arrays.copyOf(shortWorkers,threads);
				for(int i=started;i<threads;i++) 
				{
					shortWorkers[i]=new HistogramFilterWorker3(this);
					shortWorkers[i].start();
				}
	
				synchronized (this) 
				{
					while(finishedWorkers!=threads-started) 
					{
						try{wait();} catch (InterruptedException e) {e.printStackTrace();}
					}
				}
			}
						
			//split the work into stripes and notify workers
			final int stripe=height/threads;
			finishedWorkers=0;
			
			int i;
			for(i=0;i<threads-1;i++)
			{					
				shortWorkers[i].setRange(i*stripe,(i+1)*stripe);
				synchronized (shortWorkers[i].lock) 
				{
					shortWorkers[i].lock.notify();
				}
			}
			shortWorkers[i].setRange(i*stripe,height);
			synchronized (shortWorkers[i].lock) 
			{
				shortWorkers[i].lock.notify();
			}
						
			//...and wait until the threads are finished
			synchronized (this) 
			{
				while(finishedWorkers!=threads) 
				{
					try{wait();} catch (InterruptedException e) {e.printStackTrace();}
				}
			}		
			return;
		}

		if(rowWorkers==null || rowWorkers.length<threads)
		{
			int started=rowWorkers==null ? 0 : rowWorkers.length;
			finishedWorkers=0;
			rowWorkers=rowWorkers==null ? new DilationWorker[threads]
				: Arrays.copyOf(rowWorkers,threads);
			for(int i=started;i<threads;i++) 
			{
				rowWorkers[i]=new DilationWorker(this);
				rowWorkers[i].start();
			}

			synchronized (this) 
			{
				while(finishedWorkers!=threads-started) 
				{
					try{wait();} catch (InterruptedException e) {e.printStackTrace();}
				}
			}
		}
					
		//split the work into stripes and notify workers
		final int stripe=height/threads;
		finishedWorkers=0;
		
		int i;
		for(i=0;i<threads-1;i++)
		{					
			rowWorkers[i].setRange(i*stripe,(i+1)*stripe);
			synchronized (rowWorkers[i].lock) 
			{
				rowWorkers[i].lock.notify();
			}
		}
		rowWorkers[i].setRange(i*stripe,height);
		synchronized (rowWorkers[i].lock) 
		{
			rowWorkers[i].lock.notify();
		}
					
		//...and wait until the threads are finished
		synchronized (this) 
		{
			while(finishedWorkers!=threads) 
			{
				try{wait();} catch (InterruptedException e) {e.printStackTrace();}
			}
		}	
	}
	
	/**
	 * Each worker calls this once at startup and once after each finished stripe; notify wakes the
	 * pool thread waiting in process.
	 */
	protected final synchronized void workerDone() 
	{
		finishedWorkers++;
		notify();
	}
}
