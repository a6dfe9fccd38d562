/*
 * Computes, for each pixel in a band of image lines, a running minimum along the slice axis by two
 * passes over that pixel's samples and a per-worker scratch buffer. The owner stores the job in
 * its own fields, calls setRange, which sizes the buffer for the data type and raises pending
 * under lock, and then notifies lock; the run loop waits until pending is set, clears it and
 * processes lines startRow to endRow. The forward pass walks slices in order and stores its
 * results in the buffer in reverse; the backward pass reads that buffer front to back, so it
 * visits slices from last to first, and writes the output. Before each wait the worker calls
 * markWorkerDone, which the owner counts to tell idle and finished workers apart.
 */
package app.filter;

/**
 * This class implements the erosion across slices by resorting to the van Herk
 * algorithm.
 * 
 */
final class VanHerkWorker extends Thread
{
  /**
   * Half-open band of line indices processed by the next job.
   */
  private int startRow, endRow;
  /**
   * Forward-pass results for one pixel, one entry per slice (owner.rowCount); the unsigned short
   * and int branches share it because short samples are widened to int.
   */
  private int[] intBuffer = null;
  /**
   * Float and double counterparts of intBuffer, kept between jobs and reallocated only when the
   * slice count changes.
   */
  private float[] floatBuffer = null;
  private double[] doubleBuffer = null;
  /**
   * Monitor the owner notifies to start a job; it also guards pending.
   */
  public Object lock = new Object();
  /**
   * Set by setRange and cleared by run, so a job starts only after a range has been given.
   */
  private boolean pending = false;

  /**
   * Source of every job parameter read in run.
   */
  private MorphologyFilter2 owner;

  public VanHerkWorker(MorphologyFilter2 owner)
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
    
    // Byte data has no case here: the owner routes byte arrays with orders above 3 to its other
    // worker family, so they do not reach this class.
    switch (owner.dataType)
    {
      case Operations.DOUBLE: // DOUBLE
        // A buffer of the right length from an earlier job is reused; with rowCount 1 it holds one
        // element.
        if (doubleBuffer == null || doubleBuffer.length != owner.rowCount)
        {
        	doubleBuffer = null;
        	doubleBuffer = new double[owner.rowCount];
        }
        break;
      case Operations.FLOAT: // FLOAT
        if (floatBuffer == null || floatBuffer.length != owner.rowCount)
        {
        	floatBuffer = null;
        	floatBuffer = new float[owner.rowCount];
        }
        break;
      case Operations.SHORT: // UNSIGNED_SHORT
      case Operations.INTEGER: // Int
        if (intBuffer == null || intBuffer.length != owner.rowCount)
        {
        	intBuffer = null;
        	intBuffer = new int[owner.rowCount];
        }
        break;
      default:
        throw new IllegalArgumentException("Type not supported (yet).");
    }
    // pending is written under lock because run tests it under the same monitor; setRange runs
    // before the owner's notify, so the flag is set by the time the worker wakes.
    synchronized (lock)
    {
      pending = true;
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
          // Called while lock is held, so the owner's notify, which also needs lock, cannot run
          // before wait releases it and be lost; the call raises the owner's finished count for
          // the previous job.
          owner.markWorkerDone();
          // Looping on pending sends the thread back to waiting on any wake-up that brings no new
          // range; clearing it afterwards consumes the job.
          do
          {
            lock.wait();
          }
          while (!pending);
          pending = false;
        }
        catch (InterruptedException ex)
        {
          ex.printStackTrace();
        }
      }
      // Now perform the actual job using the Van Herk Algorithm
      // The radius is the Structuring order of the element.
      int numElts = owner.dataType;
      
      int lineLength = owner.lineLength;
      int rowCount = owner.rowCount;
      int rowStride = owner.elementStride;
      int slc = 0;
      int numSlices = owner.channelCount;
      // Index of the last slice before the final structuringOrder slices; fs collects samples only
      // beyond it. With rowCount 10 and order 4 it is 5, so slices 6 to 9 feed fs; with rowCount 1
      // and order 4 it is -4, so every slice lies beyond it.
      int pivotIdx = rowCount - owner.structuringOrder - 1;
      switch (numElts)
      {
        case Operations.DOUBLE: // DOUBLE
        {
          for (; slc < numSlices; slc++)
          {
            int i = 0, colStart, colStop, indexB;
            double[] w = (double[]) owner.inputArrays[slc];
            double[] v = (double[]) owner.outputArrays[slc];
            for (int row = startRow; row < endRow; row++)
            {
              // colStart counts pixels along the line, and i++ at the end of each pass moves to
              // the next one; each pass reads one pixel through all slices at indexB = i + colStop
              // * rowStride.
              for (colStart = 0, i = row * lineLength; colStart < lineLength; colStart++)
              {
                // forward scan
                double fs = Double.MAX_VALUE, ss = fs, modulo = fs, newValue = ss;
                // fs and ss start at the type's largest value so any sample replaces them; ls
                // counts how many steps ss has been kept unchanged.
                int ls = 0;
                // Trace with rowCount 1 and order 4: sample x lies past pivotIdx -4, so fs becomes
                // x; ss at the maximum is not below x, so ss becomes x; colStop 0 - 4 < 0 stores x
                // in buffer[0]. The backward pass then seeds fs and ss with x and writes x to
                // v[i], so the output equals the input.
                for (colStop = 0, indexB = i; colStop < rowCount; colStop++, indexB += rowStride)
                {
                  newValue = w[indexB];
                  // Past pivotIdx, fs keeps the smallest sample since it was last cleared; before
                  // that point it stays at the maximum.
                  if (colStop > pivotIdx)
                  { // compute fs
                    if (fs > newValue)
                      fs = newValue;
                  }
                  else
                  { // forget old min wrt new block configuration
                    fs = Double.MAX_VALUE;
                  }
                  // ss is kept while it is strictly below the new sample and has been kept fewer
                  // than structuringOrder times; an equal or smaller sample, or reaching that
                  // count, replaces it.
                  if (ss < newValue && ls < owner.structuringOrder)
                  { // current min still holds
                    ss = ss;
                    ls++;
                  }
                  else
                  {
                    // On replacement, past pivotIdx and after structuringOrder holds ss takes fs,
                    // otherwise the new sample; fs and ls restart in both cases.
                    if (colStop > pivotIdx && ls >= owner.structuringOrder)
                    { // reached the limit [>-radius,=-radius]
                      ss = fs;
                    }
                    else
                    { // reset ss and ls
                      ss = newValue;
                    }
                    fs = Double.MAX_VALUE;
                    ls = 0;
                  }
                  // Results are stored at the reversed index rowCount - colStop - 1, e.g. with
                  // rowCount 5 the slice 0 result lands at 4. From colStop = structuringOrder on,
                  // the stored value is also reduced with the input sample structuringOrder slices
                  // earlier.
                  if ((colStop - owner.structuringOrder) < 0)
                  { // no min of modulo
                	doubleBuffer[rowCount - colStop - 1] = ss;
                  }
                  else
                  {
                	doubleBuffer[rowCount - colStop - 1] = Math.min(ss, 
                	  w[i + (colStop - owner.structuringOrder) * rowStride]);
                  }
                } // end - forward scan
                // backward scan
                fs = Double.MAX_VALUE; ss = fs; modulo = fs; newValue = ss;
                ls = 0;
                for (colStop = 0, indexB = i; colStop < rowCount; colStop++, indexB += rowStride)
                {
                  // modulo keeps the previous value
                  modulo = newValue;
                  // newValue is the buffered forward result; modulo keeps the previous one, so fs
                  // takes a value only when it falls below its predecessor.
                  newValue = doubleBuffer[colStop];
                  // The first buffered value seeds fs, since no predecessor exists to compare
                  // with.
                  if (colStop == 0)
                  { // compute fs
                    fs = newValue;
                  }
                  else
                  {
                    if (newValue < modulo && fs > newValue)
                      fs = newValue;
                  }
            
                  if (ss < newValue && ls < owner.structuringOrder)
                  { // current min still holds
                    ss = ss;
                    ls++;
                  }
                  else
                  {
                    // Unlike the forward pass, replacement takes fs whenever ls has reached
                    // structuringOrder, with no pivot test.
                    if (ls >= owner.structuringOrder)
                    { // reached the limit [>-radius,=-radius]
                      ss = fs;
                    }
                    else
                    { // no block recomputation possible
                      ss = newValue; 
                    }
                    fs = Double.MAX_VALUE;
                    ls = 0;
                  }
                  // The index rowCount - colStop - 1 undoes the buffer's reversal, so each result
                  // lands on its own slice; from colStop = structuringOrder on it is also reduced
                  // with the buffered value structuringOrder entries back.
                  if (colStop < owner.structuringOrder)
                  {
                	v[i + (rowCount - colStop - 1) * rowStride] = ss;
                  }
                  else
                  {
                	v[i + (rowCount - colStop - 1) * rowStride] = Math.min(
                      ss, doubleBuffer[colStop - owner.structuringOrder]);
                  }
                } // end - backward scan
                i++;
              }
            }
          }
        }
        break;
        // Same two passes as the double branch, with floatBuffer and Float.MAX_VALUE as the
        // starting value.
        case Operations.FLOAT: // FLOAT
        {
          for (; slc < numSlices; slc++)
          {
        	int i = 0, colStart, colStop, indexB;
            float[] w = (float[]) owner.inputArrays[slc];
            float[] v = (float[]) owner.outputArrays[slc];
            for (int row = startRow; row < endRow; row++)
            {
              for (colStart = 0, i = row * lineLength; colStart < lineLength; colStart++)
              {
                // forward scan
                float fs = Float.MAX_VALUE, ss = fs, modulo = fs, newValue = ss;
                int ls = 0;
                for (colStop = 0, indexB = i; colStop < rowCount; colStop++, indexB += rowStride)
                {
                  newValue = w[indexB];
                  if (colStop > pivotIdx)
                  { // compute fs
                    if (fs > newValue)
                      fs = newValue;
                  }
                  else
                  { // forget old min wrt new block configuration
                    fs = Float.MAX_VALUE;
                  }
                  if (ss < newValue && ls < owner.structuringOrder)
                  { // current min still holds
                    ss = ss;
                    ls++;
                  }
                  else
                  {
                    if (colStop > pivotIdx && ls >= owner.structuringOrder)
                    { // reached the limit [>-radius,=-radius]
                      ss = fs;
                    }
                    else
                    { // reset ss and ls
                      ss = newValue;
                    }
                    fs = Float.MAX_VALUE;
                    ls = 0;
                  }
                  if ((colStop - owner.structuringOrder) < 0)
                  { // no min of modulo
                	floatBuffer[rowCount - colStop - 1] = ss;
                  }
                  else
                  {
                	floatBuffer[rowCount - colStop - 1] = Math.min(ss, 
                	  w[i + (colStop - owner.structuringOrder) * rowStride]);
                  }
                } // end - forward scan
                // backward scan
                fs = Float.MAX_VALUE; ss = fs; modulo = fs; newValue = ss;
                ls = 0;
                for (colStop = 0, indexB = i; colStop < rowCount; colStop++, indexB += rowStride)
                {
                  // modulo keeps the previous value
                  modulo = newValue;
                  newValue = floatBuffer[colStop];
                  if (colStop == 0)
                  { // compute fs
                    fs = newValue;
                  }
                  else
                  {
                    if (newValue < modulo && fs > newValue)
                      fs = newValue;
                  }
                  if (ss < newValue && ls < owner.structuringOrder)
                  { // current min still holds
                    ss = ss;
                    ls++;
                  }
                  else
                  {
                    if (ls >= owner.structuringOrder)
                    { // reached the limit [>-radius,=-radius]
                      ss = fs;
                    }
                    else
                    { // no block recomputation possible
                      ss = newValue; 
                    }
                    fs = Float.MAX_VALUE;
                    ls = 0;
                  }
                  if (colStop < owner.structuringOrder)
                  {
                	v[i + (rowCount - colStop - 1) * rowStride] = ss;
                  }
                  else
                  {
                	v[i + (rowCount - colStop - 1) * rowStride] = Math.min(
                      ss, floatBuffer[colStop - owner.structuringOrder]);
                  }
                } // end - backward scan
                i += 1;
              }
            }
          }
        }
        break;
        // Short samples are masked with 0xffff so they compare as unsigned values from 0 to 65535
        // held in int; 0xffff, the largest of these, takes the place of the maximum used by the
        // other branches.
        case Operations.SHORT: // UNSIGNED_SHORT
        {
          for (; slc < numSlices; slc++)
          {
        	int i = 0, colStart, colStop, indexB;
            short[] w = (short[]) owner.inputArrays[slc];
            short[] v = (short[]) owner.outputArrays[slc];
            for (int row = startRow; row < endRow; row++)
            {
              for (colStart = 0, i = row * lineLength; colStart < lineLength; colStart++)
              {
                // forward scan
                int fs = 0xffff, ss = fs, modulo = fs, newValue = ss;
                int ls = 0;
                for (colStop = 0, indexB = i; colStop < rowCount; colStop++, indexB += rowStride)
                {
                  // Masking keeps a sample such as (short) -1 as 65535 rather than -1, so
                  // comparisons follow the unsigned order.
                  newValue = ((int) w[indexB]) & 0xffff;
                  if (colStop > pivotIdx)
                  { // compute fs
                    if (fs > newValue)
                      fs = newValue;
                  }
                  else
                  { // forget old min wrt new block configuration
                    fs = 0xffff;
                  }
                  if (ss < newValue && ls < owner.structuringOrder)
                  { // current min still holds
                    ss = ss;
                    ls++;
                  }
                  else
                  {
                    if (colStop > pivotIdx && ls >= owner.structuringOrder)
                    { // reached the limit [>-radius,=-radius]
                      ss = fs;
                    }
                    else
                    { // reset ss and ls
                      ss = newValue;
                    }
                    fs = 0xffff;
                    ls = 0;
                  }
                  if ((colStop - owner.structuringOrder) < 0)
                  { // no min of modulo
                	intBuffer[rowCount - colStop - 1] = ss;
                  }
                  else
                  {
                	// The earlier input sample is masked the same way before the comparison.
                	intBuffer[rowCount - colStop - 1] = Math.min(ss, 
                	  ((int) w[i + (colStop - owner.structuringOrder) * rowStride]) & 0xffff);
                  }
                } // end - forward scan
                // backward scan
                fs = 0xffff; ss = fs; modulo = fs; newValue = ss;
                ls = 0;
                for (colStop = 0, indexB = i; colStop < rowCount; colStop++, indexB += rowStride)
                {
                  // modulo keeps the previous value
                  modulo = newValue;
                  newValue = intBuffer[colStop];
                  if (colStop == 0)
                  { // compute fs
                    fs = newValue;
                  }
                  else
                  {
                    if (newValue < modulo && fs > newValue)
                      fs = newValue;
                  }
                  if (ss < newValue && ls < owner.structuringOrder)
                  { // current min still holds
                    ss = ss;
                    ls++;
                  }
                  else
                  {
                    if (ls >= owner.structuringOrder)
                    { // reached the limit [>-radius,=-radius]
                      ss = fs;
                    }
                    else
                    { // no block recomputation possible
                      ss = newValue; 
                    }
                    fs = 0xffff;
                    ls = 0;
                  }
                  if (colStop < owner.structuringOrder)
                  {
                	// The cast keeps the low 16 bits, restoring the unsigned sample's bit pattern
                	// in the short array.
                	v[i + (rowCount - colStop - 1) * rowStride] = (short) ss;
                  }
                  else
                  {
                	v[i + (rowCount - colStop - 1) * rowStride] = (short) Math.min(
                      ss, intBuffer[colStop - owner.structuringOrder]);
                  }
                } // end - backward scan
                i += 1;
              }
            }
          }
        }
        break;
        // Same passes as the short branch without masking, using Integer.MAX_VALUE as the starting
        // value and sharing intBuffer.
        case Operations.INTEGER: // Int
        {
          for (; slc < numSlices; slc++)
          {
        	int i = 0, colStart, colStop, indexB;
            int[] w = (int[]) owner.inputArrays[slc];
            int[] v = (int[]) owner.outputArrays[slc];
            for (int row = startRow; row < endRow; row++)
            {
              for (colStart = 0, i = row * lineLength; colStart < lineLength; colStart++)
              {
                // forward scan
                int fs = Integer.MAX_VALUE, ss = fs, modulo = fs, newValue = ss;
                int ls = 0;
                for (colStop = 0, indexB = i; colStop < rowCount; colStop++, indexB += rowStride)
                {
                  newValue = w[indexB];
                  if (colStop > pivotIdx)
                  { // compute fs
                    if (fs > newValue)
                      fs = newValue;
                  }
                  else
                  { // forget old min wrt new block configuration
                    fs = Integer.MAX_VALUE;
                  }
                  if (ss < newValue && ls < owner.structuringOrder)
                  { // current min still holds
                    ss = ss;
                    ls++;
                  }
                  else
                  {
                    if (colStop > pivotIdx && ls >= owner.structuringOrder)
                    { // reached the limit [>-radius,=-radius]
                      ss = fs;
                    }
                    else
                    { // reset ss and ls
                      ss = newValue;
                    }
                    fs = Integer.MAX_VALUE;
                    ls = 0;
                  }
                  if ((colStop - owner.structuringOrder) < 0)
                  { // no min of modulo
                	intBuffer[rowCount - colStop - 1] = ss;
                  }
                  else
                  {
                	intBuffer[rowCount - colStop - 1] = Math.min(ss, 
                	  w[i + (colStop - owner.structuringOrder) * rowStride]);
                  }
                } // end - forward scan
                // backward scan
                fs = Integer.MAX_VALUE; ss = fs; modulo = fs; newValue = ss;
                ls = 0;
                for (colStop = 0, indexB = i; colStop < rowCount; colStop++, indexB += rowStride)
                {
                  // modulo keeps the previous value
                  modulo = newValue;
                  newValue = intBuffer[colStop];
                  if (colStop == 0)
                  { // compute fs
                    fs = newValue;
                  }
                  else
                  {
                    if (newValue < modulo && fs > newValue)
                      fs = newValue;
                  }
                  if (ss < newValue && ls < owner.structuringOrder)
                  { // current min still holds
                    ss = ss;
                    ls++;
                  }
                  else
                  {
                    if (ls >= owner.structuringOrder)
                    { // reached the limit [>-radius,=-radius]
                      ss = fs;
                    }
                    else
                    { // no block recomputation possible
                      ss = newValue; 
                    }
                    fs = Integer.MAX_VALUE;
                    ls = 0;
                  }
                  if (colStop < owner.structuringOrder)
                  {
                	v[i + (rowCount - colStop - 1) * rowStride] = ss;
                  }
                  else
                  {
                	v[i + (rowCount - colStop - 1) * rowStride] = Math.min(
                      ss, intBuffer[colStop - owner.structuringOrder]);
                  }
                } // end - backward scan
                i += 1;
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
