package app.filter;

import java.util.Arrays;

/**
 * This class is a multiple-thread filter that implements erosion using
 * van Herk algorithm.
 *
 * This filter do not check the entry image properties. The caller must ensure
 * that the images to filter have the same size.
 * 
 */
public final class MorphologyFilter2 implements MorphPass
{
  /**
   * workers used for unsigned byte data when the order is above 3
   */
  private HuangRowWorker[] zWorkers = null;
  
  /**
   * workers used for the other types when the order is above 3
   */
  private VanHerkWorker[] yWorkers = null;
  
  /**
   * workers used when the order is at most 3
   */
  private SimpleRowWorker[] xWorkers = null;
  
  /**
   * used to check that workers are finished their current task.
   */
  private int finishedCount = 0;
  
  int structuringOrder = 0;
  
  /**
   * which algorithm to use
   */
  private int algorithm = Algorithm.HUANG_ROW;
  
  /**
   * The workers read these through their owner reference on every job, so they must not be
   * replaced while a job runs.
   */
  Object[] inputArrays, outputArrays;
  
  /** number of columns */
  int lineLength;
  /** number of lines, in this implementation, it is always equal to 1. */
  int rowCount;
  /** number of elements in one slice (columns times lines) */
  int elementStride;
  /** type of the array or primitive type */
  int dataType;
  /** number of arrays processed, always 1 here */
  int channelCount;
  
  /** Not supported by this filter. */
  @Override
  public final void process(Object input, int xmin, int xmax, int ymin, int ymax, int zmin, int zmax, Object output, int structuringOrder)
  {
    throw new UnsupportedOperationException("Method not implemented.");
  }
  
  /**
   * Erodes the given arrays and writes the results in the output arrays.
   * The lines are split between the worker threads.
   * 
   * <p>If the structuring element has an order of at most 3, the 
   * simple algorithm will be used.</p>
   * 
   * @param inputs the input arrays
   * @param numCols the number of columns of the image
   * @param numLines the number of lines of the image
   * @param numSlices the number of slices of the image (not used)
   * @param dataType the type of the arrays
   * @param order the structuring element order
   * @param outputs the output arrays
   * @param threadCount the number of worker threads
   */
  @Override
  public final void process(Object[] inputs, int numCols, int numLines, int numSlices, int dataType, int order, Object[] outputs, int threadCount)
  {
    // check order positive
    if (order <= 0)
      throw new IllegalArgumentException(
      "The structuring element order must be positive.");
    // Stored before any worker is woken. The workers read it during the job, so it must stay
    // unchanged until the final wait below returns.
    structuringOrder = order;
    
    // create the adequate threads
    switch (dataType)
    {
      // Signed int and the floating types make the same choice: an order of 3 or less uses the
      // simple row workers, a larger order the van Herk workers.
      case Operations.DOUBLE: // double
      case Operations.FLOAT: // float
      case Operations.INTEGER: // int
    	  if (order <= 3)
    	    startXWorkers(threadCount);
    	  else
    		startYWorkers(threadCount);
      break;
      case Operations.SHORT: // unsigned short
        if (order <= 3)
    	    startXWorkers(threadCount);
    	  else
    		startYWorkers(threadCount);
        break;
      // Unsigned byte with an order above 3 goes to the Huang row workers. VanHerkWorker.setRange
      // has no case for this type.
      case Operations.BYTE: // unsigned byte
        if (order <= 3)
    	  startXWorkers(threadCount);
        else
          startZWorkers(threadCount);
        break;
      default: // unknown
        throw new IllegalArgumentException("Object type unknown.");
    }

    // The workers read these fields only after they are woken below, and setRange already reads
    // dataType. All of them must be assigned before the dispatch switch.
    this.inputArrays = inputs;
    this.outputArrays = outputs;
    this.lineLength = numCols;
    this.rowCount = 1; // only one row
    this.elementStride = numCols * numLines;
    this.channelCount = 1;
    this.dataType = dataType;
    
    boolean interrupted = false;
    // check that workers are effectively waiting
    synchronized (this)
    {
      // Fresh workers each call markWorkerDone once before their first wait. Reused workers were
      // already counted at the end of the previous call, so in that case this loop passes at once.
      while (finishedCount != threadCount)
      {
        try
        {
          wait();
        }
        catch (InterruptedException ex)
        {
          interrupted = true;
        }
      }
    }
    // reset the counter
    finishedCount = 0;
    
    // call the filter depending on the algorithm
    int incr = numLines / threadCount;
    // The counter was set back to zero just above, so the wait after this switch counts only this
    // job's completions. The algorithm field was set by whichever start method ran, so its worker
    // array is the one filled.
    switch (algorithm)
    {
      case Algorithm.HUANG_ROW:
        // Every worker except the last gets numLines / threadCount rows. For example, 10 lines and
        // 3 threads give incr 3 and the ranges [0,3), [3,6) and [6,10). A threadCount of 0 has
        // already thrown ArithmeticException at the division.
        int j = 0;
        for (; j < threadCount - 1; j++)
        {
          zWorkers[j].setRange(j * incr, (j + 1) * incr);
          // A worker holds its lock from markWorkerDone until wait releases it, so this block
          // cannot notify before that worker is waiting. setRange runs first on this thread, so a
          // type it rejects throws here and that worker is not woken.
          synchronized (zWorkers[j].lock)
          {
            zWorkers[j].lock.notify();
          }
        }
        zWorkers[j].setRange(j * incr, numLines);
        synchronized (zWorkers[j].lock)
        {
          zWorkers[j].lock.notify();
        }
      break;
      case Algorithm.SIMPLE_ROW: // simple algorithm
        j = 0;
        for (; j < threadCount - 1; j++)
        {
          xWorkers[j].setRange(j * incr, (j + 1) * incr);
          synchronized (xWorkers[j].lock)
          {
            xWorkers[j].lock.notify();
          }
        }
        xWorkers[j].setRange(j * incr, numLines);
        synchronized (xWorkers[j].lock)
        {
          xWorkers[j].lock.notify();
        }
      break;
      case Algorithm.VAN_HERK: // van Herk Algorithm
          j = 0;
          for (; j < threadCount - 1; j++)
          {
            yWorkers[j].setRange(j * incr, (j + 1) * incr);
            synchronized (yWorkers[j].lock)
            {
              yWorkers[j].lock.notify();
            }
          }
          yWorkers[j].setRange(j * incr, numLines);
          synchronized (yWorkers[j].lock)
          {
            yWorkers[j].lock.notify();
          }
      break;
      default:
        throw new IllegalArgumentException("Unknown algorithm.");
    }
    
    // check that the workers are done
    synchronized (this)
    {
      // Each worker calls markWorkerDone at the top of its loop after finishing. That call counts
      // both as done for this job and as ready for the next call.
      while (finishedCount != threadCount)
      {
        try
        {
          wait();
        }
        catch (InterruptedException ex)
        {
          interrupted = true;
        }
      }
    }
    if (interrupted)
      Thread.currentThread().interrupt();
  }
  
  /**
   * Starts the HuangRowWorker threads unless enough are already running.
   * @param threadCount the number of worker threads
   */
  private void startZWorkers(int threadCount)
  {
    algorithm = Algorithm.HUANG_ROW;
    // Threads are kept between calls and reused when there are enough; the pool only grows.
    if (zWorkers != null && zWorkers.length >= threadCount)
    {
      // Reused workers are all idle, but the counter may hold another family's count.
      finishedCount = threadCount;
      return;
    }
    
    // Each new thread counts once when it first waits; the kept threads are idle and already count.
    int started = zWorkers == null ? 0 : zWorkers.length;
    finishedCount = started;
    zWorkers = zWorkers == null ? new HuangRowWorker[threadCount]
        : Arrays.copyOf(zWorkers, threadCount);
    for (int j = started; j < threadCount; j++)
    {
      zWorkers[j] = new HuangRowWorker(this);
      zWorkers[j].start();
    }
  }
  /**
   * Starts the VanHerkWorker threads unless enough are already running.
   * @param threadCount the number of worker threads
   */
  private void startYWorkers(int threadCount)
  {
	  algorithm = Algorithm.VAN_HERK;
	  if (yWorkers != null && yWorkers.length >= threadCount)
	  {
	      finishedCount = threadCount;
	      return;
	  }
	    
	    int started = yWorkers == null ? 0 : yWorkers.length;
	    finishedCount = started;
	    yWorkers = yWorkers == null ? new VanHerkWorker[threadCount]
	        : Arrays.copyOf(yWorkers, threadCount);
	    for (int j = started; j < threadCount; j++)
	    {
	      yWorkers[j] = new VanHerkWorker(this);
	      yWorkers[j].start();
	    }
  }
  
  /**
   * Starts the SimpleRowWorker threads unless enough are already running.
   * @param threadCount the number of worker threads
   */
  private void startXWorkers(int threadCount)
  {
	  algorithm = Algorithm.SIMPLE_ROW;
	  if (xWorkers != null && xWorkers.length >= threadCount)
	  {
	      finishedCount = threadCount;
	      return;
	  }
	  
	  int started = xWorkers == null ? 0 : xWorkers.length;
	  finishedCount = started;
	  xWorkers = xWorkers == null ? new SimpleRowWorker[threadCount]
	      : Arrays.copyOf(xWorkers, threadCount);
	  for (int j = started; j < threadCount; j++)
	  {
		  xWorkers[j] = new SimpleRowWorker(this);
	      xWorkers[j].start();
	  }
  }
  
  /**
   * Called by a worker when it is ready for a new task.
   */
  protected final synchronized void markWorkerDone()
  {
    finishedCount++;
    // Wakes the dispatcher blocked in process, which then rechecks the count in its loop.
    notify();
  }
}
