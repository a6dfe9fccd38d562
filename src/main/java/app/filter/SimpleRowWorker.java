/*
 * Copies a band of image lines from the owner's input arrays into its output arrays and folds in
 * the same lines of nearby slices along the slice axis, as a pooled thread woken once per job.
 * MorphologyFilter2 creates and starts the thread, stores the job in its own fields, calls
 * setRange and then notifies lock; the worker reads those fields only after it wakes. Before every
 * wait the run loop calls markWorkerDone, and the owner counts these calls to learn that all
 * workers are idle before dispatch and that a dispatched job has finished.
 */
package app.filter;

import imaging.ArrayCompare;

/**
 * This class erodes a range of rows of the image.
 * 
 */
final class SimpleRowWorker extends Thread
{
  /**
   * Half-open band of line indices [startRow, endRow); the owner gives each worker numLines /
   * threadCount lines and gives the last one every line up to numLines, e.g. 10 lines over 3
   * threads gives 0-3, 3-6 and 6-10.
   */
  private int startRow, endRow;
  /**
   * Monitor the owner notifies to start a job; the worker waits on it between jobs.
   */
  public Object lock = new Object();
  private boolean pending = false;

  /**
   * Source of every job parameter read in run: arrays, sizes, data type and structuring order.
   */
  private MorphologyFilter2 owner;

  public SimpleRowWorker(MorphologyFilter2 owner)
  {
    super();
    this.owner = owner;
  }

  /**
   * Method called to specify the start and end indexes.
   * 
   * @param start starting index (inclusive)
   * @param end ending indes (exclusive)
   */
  public final void setRange(int start, int end)
  {
    startRow = start;
    endRow = end;
    
    // No type needs a per-worker buffer here, so each accepted case only breaks; an unknown type
    // throws on the owner's thread, before the worker is notified.
    switch (owner.dataType)
    {
      case Operations.DOUBLE: // DOUBLE
      case Operations.FLOAT: // FLOAT
      case Operations.SHORT: // UNSIGNED_SHORT
      case Operations.BYTE: // UNSIGNED_BYTE
        break;
      case Operations.INTEGER: // Int
        break;
      default:
        throw new IllegalArgumentException("Type not supported (yet).");
    }
  }

  @Override
  public final void run()
  {
    while (true)
    {// KEEP waiting for the next process request

      synchronized (lock)
      {// wait notification from the dispatcher: class MorphologyFilter2.
        try
        {
          // This call runs while the thread holds lock, and wait releases lock only once the
          // thread is waiting; since the owner notifies inside synchronized (lock), its notify
          // cannot slip in between and be lost. The call also raises the owner's finished count,
          // which marks both the end of the previous job and readiness for the next.
          owner.markWorkerDone();
          lock.wait();
        }
        catch (InterruptedException ex)
        {
          ex.printStackTrace();
        }
      }
      
      // numElts holds the owner's data type code, which picks the branch below.
      int numElts = owner.dataType;
      int rowStart, indexStop, indexB;
      int rowLength = owner.lineLength;
      // The owner sets rowCount to 1, so each line is handled for one slice.
      int rowCount = owner.rowCount;
      // elementStride is numCols * numLines, so adding it to an index reaches the same pixel in
      // the next slice.
      int rowStride = owner.elementStride;
      int slc = 0;
      int numSlices = owner.channelCount;
      switch (numElts)
      {
        case Operations.DOUBLE: // DOUBLE
        {
          // slc runs over the owner's channelCount arrays, which the owner sets to 1.
          for (; slc < numSlices; slc++)
          {
            int i = 0;
            double[] w = (double[]) owner.inputArrays[slc];
            double[] v = (double[]) owner.outputArrays[slc];
            for (int row = startRow; row < endRow; row++)
            {
              // i starts at the first element of line row (row * rowLength) and each rowStart pass
              // moves it one slice on.
              for (rowStart = 0, i = row * rowLength; rowStart < rowCount; rowStart++)
              {
            	// initialize output with input values
            	System.arraycopy(w, i, v, i, rowLength);
            	// erode along z
                for(indexStop = -1, indexB = i - rowStride; 
                    -owner.structuringOrder <= indexStop && 0 <= rowStart + indexStop;
                    indexB -= rowStride, indexStop--)
                {
                  // v already holds the copied input, so each pass folds the slice indexStop steps
                  // back (indexB = i + indexStop * rowStride) into v in place over rowLength
                  // elements, accumulating across passes. The loop stops after structuringOrder
                  // steps or before slice rowStart + indexStop drops below 0; with rowCount 5,
                  // rowStart 1 and order 3 only indexStop -1 passes.
                  ArrayCompare.elementwiseMinDouble(w, indexB, v, i, v, i, rowLength);
                }
                for(indexStop = 1, indexB = i + rowStride; 
                    indexStop <= owner.structuringOrder && rowStart + indexStop < rowCount;
                    indexB += rowStride, indexStop++)
                {
                  // Forward counterpart of the loop above; with rowCount 5, rowStart 3 and order
                  // 3, indexStop 1 passes (4 < 5) and 2 fails, so one later slice is folded in.
                  ArrayCompare.elementwiseMinDouble(w, indexB, v, i, v, i, rowLength);
                }
                // i is reset to row * rowLength when the next line begins.
                i += rowStride;
              }
            }
          }
        }
        break;
        case Operations.FLOAT: // FLOAT
        {
          for (; slc < numSlices; slc++)
          {
        	int i = 0;
            float[] w = (float[]) owner.inputArrays[slc];
            float[] v = (float[]) owner.outputArrays[slc];
            for (int row = startRow; row < endRow; row++)
            {
              for (rowStart = 0, i = row * rowLength; rowStart < rowCount; rowStart++)
              {
            	// initialize output with input values
            	System.arraycopy(w, i, v, i, rowLength);
            	// erode along z
                for(indexStop = -1, indexB = i - rowStride; 
                    -owner.structuringOrder <= indexStop && 0 <= rowStart + indexStop;
                    indexB -= rowStride, indexStop--)
                {
                  ArrayCompare.elementwiseMinFloat(w, indexB, v, i, v, i, rowLength);
                }
                for(indexStop = 1, indexB = i + rowStride; 
                    indexStop <= owner.structuringOrder && rowStart + indexStop < rowCount;
                    indexB += rowStride, indexStop++)
                {
                  ArrayCompare.elementwiseMinFloat(w, indexB, v, i, v, i, rowLength);
                }
                i += rowStride;
              }
            }
          }
        }
        break;
        // Same traversal as the double branch; only the array type and the ArrayCompare method
        // differ.
        case Operations.SHORT: // UNSIGNED_SHORT
        {
          for (; slc < numSlices; slc++)
          {
        	int i = 0;
            short[] w = (short[]) owner.inputArrays[slc];
            short[] v = (short[]) owner.outputArrays[slc];
            for (int row = startRow; row < endRow; row++)
            {
              for (rowStart = 0, i = row * rowLength; rowStart < rowCount; rowStart++)
              {
            	// initialize output with input values
            	System.arraycopy(w, i, v, i, rowLength);
            	// erode along z
                for(indexStop = -1, indexB = i - rowStride; 
                    -owner.structuringOrder <= indexStop && 0 <= rowStart + indexStop;
                    indexB -= rowStride, indexStop--)
                {
                  ArrayCompare.elementwiseMinUnsignedShort(w, indexB, v, i, v, i, rowLength);
                }
                for(indexStop = 1, indexB = i + rowStride; 
                    indexStop <= owner.structuringOrder && rowStart + indexStop < rowCount;
                    indexB += rowStride, indexStop++)
                {
                  ArrayCompare.elementwiseMinUnsignedShort(w, indexB, v, i, v, i, rowLength);
                }
                i += rowStride;
              }
            }
          }
        }
        break;
        // Byte arrays reach this worker only for orders of at most 3; the owner sends larger byte
        // orders to its other worker family.
        case Operations.BYTE: // UNSIGNED_BYTE
        {
          for (; slc < numSlices; slc++)
          {
        	int i = 0;
            byte[] w = (byte[]) owner.inputArrays[slc];
            byte[] v = (byte[]) owner.outputArrays[slc];
            for (int row = startRow; row < endRow; row++)
            {
              for (rowStart = 0, i = row * rowLength; rowStart < rowCount; rowStart++)
              {
            	// initialize output with input values
            	System.arraycopy(w, i, v, i, rowLength);
            	// erode along z
                for(indexStop = -1, indexB = i - rowStride; 
                    -owner.structuringOrder <= indexStop && 0 <= rowStart + indexStop;
                    indexB -= rowStride, indexStop--)
                {
                  ArrayCompare.elementwiseMinUnsignedByte(w, indexB, v, i, v, i, rowLength);
                }
                for(indexStop = 1, indexB = i + rowStride; 
                    indexStop <= owner.structuringOrder && rowStart + indexStop < rowCount;
                    indexB += rowStride, indexStop++)
                {
                  ArrayCompare.elementwiseMinUnsignedByte(w, indexB, v, i, v, i, rowLength);
                }
                i += rowStride;
              }
            }
          }
        }
        break;
        // Same traversal for int arrays.
        case Operations.INTEGER: // Int
        {
          for (; slc < numSlices; slc++)
          {
        	int i = 0;
            int[] w = (int[]) owner.inputArrays[slc];
            int[] v = (int[]) owner.outputArrays[slc];
            for (int row = startRow; row < endRow; row++)
            {
              for (rowStart = 0, i = row * rowLength; rowStart < rowCount; rowStart++)
              {
            	// initialize output with input values
            	System.arraycopy(w, i, v, i, rowLength);
            	// erode along z
                for(indexStop = -1, indexB = i - rowStride; 
                    -owner.structuringOrder <= indexStop && 0 <= rowStart + indexStop;
                    indexB -= rowStride, indexStop--)
                {
                  ArrayCompare.elementwiseMinInt(w, indexB, v, i, v, i, rowLength);
                }
                for(indexStop = 1, indexB = i + rowStride; 
                    indexStop <= owner.structuringOrder && rowStart + indexStop < rowCount;
                    indexB += rowStride, indexStop++)
                {
                  ArrayCompare.elementwiseMinInt(w, indexB, v, i, v, i, rowLength);
                }
                i += rowStride;
              }
            }
          }
        }
        break;
        default:
          throw new IllegalArgumentException("Type not supported (yet).");
      }// END switch
    }// END while-next
  }// END function-run
}
