/*
 * Runs as a long-lived thread that computes, for single-channel short, int, float or double
 * images, the maximum within order rows above and below each pixel, column by column, without a
 * histogram. setRange checks the channel count, stores the column range and sizes a scratch buffer
 * of height entries for the data type. run reads that buffer without allocating it, so setRange
 * must follow the controller's setup of dimensions and type and come before the worker is
 * released. Each pass reports done, waits on lock, then for every plane and column makes a
 * top-down pass that stores a one-sided maximum in reversed order, and a second pass over that
 * buffer that writes the final values back in row order.
 */
package app.filter;

/**
 * Helper class implementing the worker functionality for parallel processing
 * of spread filters via the Java threading framework
 */
final class MaxFilterWorker3 extends Thread
{
   /** Synchronization lock*/
   public Object         lock = new Object();  // sync lock

   /** Start column for a single run*/
   private int           start;

   /** End column for a single run*/
   private int           end;

   /** Integer buffer*/
   private int[]         intBuffer = null;

   /** Float Buffer*/
   private float[]       floatBuffer = null;

   /** Double Buffer*/
   private double[]      doubleBuffer = null;

   /** Controller object*/
   private ParallelFilter signal;

   /** Controller flag*/
   private boolean       done = false;

   /**
    * Standard constructor passing the controller instance
    *
    * @param t controller object instance
    */
   public MaxFilterWorker3(ParallelFilter t)
   {
      signal = t;
   }


   /**
    * Resets the column range for processing
    *
    * @param start starting column
    * @param end end column
    */
   public final void setRange(int start, int end)
   {
      // Multi-channel data is rejected here, before any field changes; byte data passes this check
      // but reaches the default branch below after start and end are already stored.
      if (signal.channelCount != 1) throw new IllegalArgumentException("Only single channel signal supported (so far).");

      this.start = start;
      this.end = end;

      // Only the buffer for the current type is kept and the others are released; an existing
      // buffer is reused when its length already equals height, so repeated passes on the same
      // size allocate nothing.
      switch (signal.dataType)
      {
         case Operations.DOUBLE: // double data
            intBuffer = null;
            floatBuffer = null;

            if ((doubleBuffer == null) ||
                (doubleBuffer.length != signal.height)) {
               doubleBuffer = null;
               doubleBuffer = new double[signal.height];
            }
            break;

         case Operations.FLOAT: // float data
            intBuffer = null;
            doubleBuffer = null;

            if ((floatBuffer == null) ||
                (floatBuffer.length != signal.height)) {
               floatBuffer = null;
               floatBuffer = new float[signal.height];
            }
            break;

         // Short and int data share intBuffer, because short samples are widened to unsigned ints
         // before they are stored.
         case Operations.SHORT: // short data
         case Operations.INTEGER: // int data
            doubleBuffer = null;
            floatBuffer = null;

            if ((intBuffer == null) ||
                (intBuffer.length != signal.height)) {
               intBuffer = null;
               intBuffer =new int[signal.height];
            }
            break;

         default:
            throw new IllegalArgumentException("Type not supported (yet).");
      }
   }


   @Override
   public final void run()
   {
      int xOffsZ, xOffsY;
      int cMax, cMaxOut, cNum, tNum;
      int width;
      int height;
      int stride;
      int pixelCount;
      int k, z, x;
      int zOffs;
      int endOffs;

      // Outer loop
      while (true)
      {
         // reportDone and wait share one monitor, so a notify on lock cannot fall between them. An
         // interrupt is printed, and the pass then goes ahead.
         synchronized (lock) {
            try {
               signal.reportDone();
               lock.wait();
            } catch (InterruptedException e) {
               e.printStackTrace();
            } 
         }
         width = signal.width;
         height = signal.height;
         stride = signal.stride;
         pixelCount = signal.pixelCount;
         // Rows beyond this index lie in the trailing border
         endOffs = height-signal.order-1;

         // endOffs is the last row before the trailing order rows; height 10 and order 2 give 7,
         // so rows 8 and 9 are the trailing rows where cMax accumulates.
         switch (signal.dataType)
         {
           case Operations.SHORT: // short data
              // Short samples are read through & 0xffff, so they compare as 0 to 65535 and 0 works
              // as the lowest starting value.
              short[] iImageS = (short[]) signal.inputImage;
              short[] oImageS = (short[]) signal.outputImage;

              for (z=0; z<stride; z++)
              {
                 k = 0;
                 x = start;
                 zOffs = z*pixelCount;
                 // Index of row 0 of column x in plane z; with one channel, vertically adjacent
                 // samples lie width apart.
                 xOffsZ = x + zOffs;

                 while (x<end)
                 {
                    k = 0;
                    // Carry state restarts for each column so nothing leaks from the previous one.
                    cMax = 0;
                    cMaxOut = 0;
                    cNum = 0;
                    xOffsY = xOffsZ;

                    // First pass, top to bottom. cMaxOut carries an earlier larger value down for
                    // at most order rows, and cNum counts the rows carried. When the carry runs
                    // out or a sample at least as large arrives, cMaxOut restarts from the sample,
                    // or from cMax in the trailing rows. Order 2 and column 9,1,1,1 fill
                    // buffer[3], buffer[2] and buffer[1] with 9 and buffer[0] with 1, so each row
                    // holds the maximum of itself and the order rows above.
                    while (k<height)
                    {
                       // Snapshots of the previous step, so the updates below all read the old
                       // values.
                       int cMaxB = cMax;
                       int cMaxOutB = cMaxOut;

                       int b = iImageS[xOffsY] & 0xffff;

                       // cMax grows only in the trailing rows past endOffs; elsewhere it is held
                       // at the starting value.
                       if (k>endOffs)
                       {
                          // Update potential maximal value
                          if (cMaxB<b) cMax =  b;
                          else cMax = cMaxB;
                       }
                       else cMax = 0;

                       // Keep carrying the earlier value while it is larger and has been carried
                       // fewer than order rows.
                       if ((cMaxOutB>b) && (cNum<signal.order))
                       {
                          cMaxOut = cMaxOutB;
                          cNum++;
                       }
                       else
                       {
                          // In the trailing rows, an expired carry hands over to cMax, the largest
                          // sample seen there since the last reset; everywhere else it restarts
                          // from the current sample.
                          cMaxOut = (k>endOffs)&&(cNum>=signal.order)?cMax:b;
                          cMax = 0;
                          cNum = 0;
                       }

                       // Row k is stored at index height-k-1, so the second pass walks the column
                       // bottom to top with a rising index. From k equal to order on, the sample
                       // order rows above, which has just left the carry window, is folded in with
                       // max.
                       if (k-signal.order<0) intBuffer[height-k-1] = cMaxOut;
                       else intBuffer[height-k-1] = Math.max(cMaxOut, iImageS[xOffsZ+width*(k-signal.order)]&0xffff);

                       k++;
                       xOffsY+=width;
                    }

                    // Reset before the second pass; xOffsY goes back to row 0 and stays there,
                    // since output indices are computed from it.
                    k = 0;
                    cNum = 0;
                    tNum = 0;
                    cMax = 0;
                    cMaxOut = 0;
                    xOffsY = xOffsZ;

                    // Second pass over the reversed buffer, moving upward and carrying values up
                    // by at most order rows. For the buffer 1,9,9,9 from the example above it
                    // writes rows 3, 2, 1 and 0 as 1, 9, 9 and 9, so the final column reads
                    // 9,9,9,1.
                    while (k<height)
                    {
                       int cMaxB = cMax;
                       int cMaxOutB = cMaxOut;
                       int tNumB = tNum;

                       tNum = intBuffer[k];

                       // cMax follows the buffer only when the value rises above both the previous
                       // buffer value and the current cMax; at k 0 it simply takes the first
                       // value.
                       if (k==0) cMax = tNum;
                       else if ((tNum>tNumB) && (cMaxB<tNum)) cMax = tNum;
                       else cMax = cMaxB;

                       if ((cMaxOutB>tNum) && (cNum<signal.order))
                       {
                          cMaxOut = cMaxOutB;
                          cNum++;
                       }
                       else
                       {
                          // An expired carry hands over to cMax, and a carry that stopped early
                          // because a larger value arrived restarts from that value.
                          cMaxOut = cNum<signal.order?tNum:cMax;
                          cMax = 0;
                          cNum = 0;
                       }

                       // Output goes to row height-k-1, putting the column back in its original
                       // order; from k equal to order on, the buffer value order positions back is
                       // folded in with max, and the cast keeps the low 16 bits, which hold the
                       // unsigned value.
                       if (k<signal.order) oImageS[xOffsY+(height-k-1)*width] = (short) cMaxOut;
                       else oImageS[xOffsY+(height-k-1)*width] = (short) Math.max(cMaxOut, intBuffer[k-signal.order]);
                       k++;
                    }

                    // Next column: both the column counter and the row-0 index move one sample
                    // right.
                    x++;
                    xOffsZ++;
                 }
              }
              break;

           // Same two passes as the short path on signed ints, starting from Integer.MIN_VALUE so
           // that any sample replaces it.
           case Operations.INTEGER: // int data
               int[] iImageI = (int[]) signal.inputImage;
               int[] oImageI = (int[]) signal.outputImage;

               for (z=0; z<stride; z++)
               {
                  k = 0;
                  x = start;
                  zOffs = z*pixelCount;
                  xOffsZ = x + zOffs;

                  while (x<end)
                  {
                     k = 0;
                     cMax = Integer.MIN_VALUE;
                     cMaxOut = Integer.MIN_VALUE;
                     cNum = 0;
                     xOffsY = xOffsZ;

                     while (k<height)
                     {
                        int cMaxB = cMax;
                        int cMaxOutB = cMaxOut;

                        // No masking here, since int samples are compared as signed values.
                        int b = iImageI[xOffsY];

                        if (k>endOffs)
                        {
                           // Update potential maximal value
                           if (cMaxB<b) cMax =  b;
                           else cMax = cMaxB;
                        }
                        else cMax = Integer.MIN_VALUE;

                        if ((cMaxOutB>b) && (cNum<signal.order))
                        {
                           cMaxOut = cMaxOutB;
                           cNum++;
                        }
                        else
                        {
                           cMaxOut = (k>endOffs)&&(cNum>=signal.order)?cMax:b;
                           cMax = Integer.MIN_VALUE;
                           cNum = 0;
                        }

                        // The int path writes to intBuffer too, which setRange sized for both
                        // short and int data.
                        if (k-signal.order<0) intBuffer[height-k-1] = cMaxOut;
                        else intBuffer[height-k-1] = Math.max(cMaxOut, iImageI[xOffsZ+width*(k-signal.order)]);

                        k++;
                        xOffsY+=width;
                     }

                     k = 0;
                     cNum = 0;
                     tNum = 0;
                     cMax = Integer.MIN_VALUE;
                     cMaxOut = Integer.MIN_VALUE;
                     xOffsY = xOffsZ;

                     while (k<height)
                     {
                        int cMaxB = cMax;
                        int cMaxOutB = cMaxOut;
                        int tNumB = tNum;

                        tNum = intBuffer[k];

                        if (k==0) cMax = tNum;
                        else if ((tNum>tNumB) && (cMaxB<tNum)) cMax = tNum;
                        else cMax = cMaxB;

                        if ((cMaxOutB>tNum) && (cNum<signal.order))
                        {
                           cMaxOut = cMaxOutB;
                           cNum++;
                        }
                        else
                        {
                           cMaxOut = cNum<signal.order?tNum:cMax;
                           cMax = Integer.MIN_VALUE;
                           cNum = 0;
                        }

                        if (k<signal.order) oImageI[xOffsY+(height-k-1)*width] =  cMaxOut;
                        else oImageI[xOffsY+(height-k-1)*width] = Math.max(cMaxOut, intBuffer[k-signal.order]);
                        k++;
                     }

                     x++;
                     xOffsZ++;
                  }
               }
               break;

            // Same two passes with floatBuffer, starting from -Float.MAX_VALUE, the most negative
            // finite float.
            case Operations.FLOAT: // float data
                float[] iImageF = (float[]) signal.inputImage;
                float[] oImageF = (float[]) signal.outputImage;
                float cMaxF, cMaxOutF, tNumF;

                for (z=0; z<stride; z++)
                {
                   k = 0;
                   x = start;
                   zOffs = z*pixelCount;
                   xOffsZ = x + zOffs;

                   while (x<end)
                   {
                      k = 0;
                      cMaxF = -Float.MAX_VALUE;
                      cMaxOutF = -Float.MAX_VALUE;
                      cNum = 0;
                      xOffsY = xOffsZ;

                      while (k<height)
                      {
                         float cMaxB = cMaxF;
                         float cMaxOutB = cMaxOutF;

                         float b = iImageF[xOffsY];

                         if (k>endOffs)
                         {
                            // Update potential maximal value
                            if (cMaxB<b) cMaxF =  b;
                            else cMaxF = cMaxB;
                         }
                         else cMaxF = -Float.MAX_VALUE;

                         if ((cMaxOutB>b) && (cNum<signal.order))
                         {
                            cMaxOutF = cMaxOutB;
                            cNum++;
                         }
                         else
                         {
                            cMaxOutF = (k>endOffs)&&(cNum>=signal.order)?cMaxF:b;
                            cMaxF = -Float.MAX_VALUE;
                            cNum = 0;
                         }

                         if (k-signal.order<0) floatBuffer[height-k-1] = cMaxOutF;
                         else floatBuffer[height-k-1] = Math.max(cMaxOutF, iImageF[xOffsZ+width*(k-signal.order)]);

                         k++;
                         xOffsY+=width;
                      }

                      k = 0;
                      cNum = 0;
                      // The start value of tNumF is never compared, because step 0 assigns cMaxF
                      // straight from the buffer.
                      tNumF = -Float.MAX_VALUE;
                      cMaxF = -Float.MAX_VALUE;
                      cMaxOutF = -Float.MAX_VALUE;
                      xOffsY = xOffsZ;

                      while (k<height)
                      {
                         float cMaxB = cMaxF;
                         float cMaxOutB = cMaxOutF;
                         float tNumB = tNumF;

                         tNumF = floatBuffer[k];

                         if (k==0) cMaxF = tNumF;
                         else if ((tNumF>tNumB) && (cMaxB<tNumF)) cMaxF = tNumF;
                         else cMaxF = cMaxB;

                         if ((cMaxOutB>tNumF) && (cNum<signal.order))
                         {
                            cMaxOutF = cMaxOutB;
                            cNum++;
                         }
                         else
                         {
                            cMaxOutF = cNum<signal.order?tNumF:cMaxF;
                            cMaxF = -Float.MAX_VALUE;
                            cNum = 0;
                         }

                         if (k<signal.order) oImageF[xOffsY+(height-k-1)*width] =  cMaxOutF;
                         else oImageF[xOffsY+(height-k-1)*width] = Math.max(cMaxOutF, floatBuffer[k-signal.order]);
                         k++;
                      }

                      x++;
                      xOffsZ++;
                   }
                }
                break;

           // Same two passes with doubleBuffer, starting from -Double.MAX_VALUE.
           case Operations.DOUBLE: // double data
               double[] iImageD = (double[]) signal.inputImage;
               double[] oImageD = (double[]) signal.outputImage;
               double cMaxD, cMaxOutD, tNumD;

               for (z=0; z<stride; z++)
               {
                  k = 0;
                  x = start;
                  zOffs = z*pixelCount;
                  xOffsZ = x + zOffs;

                  while (x<end)
                  {
                     k = 0;
                     cMaxD = -Double.MAX_VALUE;
                     cMaxOutD = -Double.MAX_VALUE;
                     cNum = 0;
                     xOffsY = xOffsZ;

                     while (k<height)
                     {
                        double cMaxB = cMaxD;
                        double cMaxOutB = cMaxOutD;

                        double b = iImageD[xOffsY];

                        if (k>endOffs)
                        {
                           // Update potential maximal value
                           if (cMaxB<b) cMaxD =  b;
                           else cMaxD = cMaxB;
                        }
                        else cMaxD = -Double.MAX_VALUE;

                        if ((cMaxOutB>b) && (cNum<signal.order))
                        {
                           cMaxOutD = cMaxOutB;
                           cNum++;
                        }
                        else
                        {
                           cMaxOutD = (k>endOffs)&&(cNum>=signal.order)?cMaxD:b;
                           cMaxD = -Double.MAX_VALUE;
                           cNum = 0;
                        }

                        if (k-signal.order<0) doubleBuffer[height-k-1] = cMaxOutD;
                        else doubleBuffer[height-k-1] = Math.max(cMaxOutD, iImageD[xOffsZ+width*(k-signal.order)]);

                        k++;
                        xOffsY+=width;
                     }

                     k = 0;
                     cNum = 0;
                     tNumD = -Double.MAX_VALUE;
                     cMaxD = -Double.MAX_VALUE;
                     cMaxOutD = -Double.MAX_VALUE;
                     xOffsY = xOffsZ;

                     while (k<height)
                     {
                        double cMaxB = cMaxD;
                        double cMaxOutB = cMaxOutD;
                        double tNumB = tNumD;

                        tNumD = doubleBuffer[k];

                        if (k==0) cMaxD = tNumD;
                        else if ((tNumD>tNumB) && (cMaxB<tNumD)) cMaxD = tNumD;
                        else cMaxD = cMaxB;

                        if ((cMaxOutB>tNumD) && (cNum<signal.order))
                        {
                           cMaxOutD = cMaxOutB;
                           cNum++;
                        }
                        else
                        {
                           cMaxOutD = cNum<signal.order?tNumD:cMaxD;
                           cMaxD = -Double.MAX_VALUE;
                           cNum = 0;
                        }

                        if (k<signal.order) oImageD[xOffsY+(height-k-1)*width] =  cMaxOutD;
                        else oImageD[xOffsY+(height-k-1)*width] = Math.max(cMaxOutD, doubleBuffer[k-signal.order]);
                        k++;
                     }

                     x++;
                     xOffsZ++;
                  }
               }
               break;

            // Byte data and any other unlisted type throw here on every pass.
            default:
               throw new IllegalArgumentException("Type not supported (yet).");
         }
      }
   }
}
