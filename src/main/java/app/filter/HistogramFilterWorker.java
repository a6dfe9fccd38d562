/*
 * Runs as a long-lived thread that computes a vertical running maximum over byte images, keeping a
 * 256-bin histogram per column so the current maximum can drop when values leave the window. The
 * controller shares images, dimensions, order and data type through the ParallelFilter object, and
 * setRange picks the columns this worker handles. run loops forever: it reports done, waits on
 * lock, then walks every plane, every column in the range and every interleaved channel top to
 * bottom. Each output row gets the maximum of input rows within order rows above and below it,
 * clipped at the top and bottom edges, and any type but BYTE throws.
 */
package app.filter;

import java.util.Arrays;

/**
 * Helper class implementing the worker functionality for parallel processing
 * of histogram filters via the Java threading framework
 */
final class HistogramFilterWorker extends Thread
{
   /** Histogram as an integer look-up table*/
   private int[]             histogram = new int[256];

   /** Synchronization lock*/
   public Object             lock = new Object();  // sync lock

   /** Start column for a single run*/
   private int               start;

   /** End column for a single run*/
   private int               end;

   /** Controller object*/
   private ParallelFilter    signal;

   /** Controller flag*/
   private boolean           done = false;


   /**
    * Standard constructor passing the controller instance
    *
    * @param t controller object instance
    */
   public HistogramFilterWorker(ParallelFilter t)
   {
      super();
      this.signal = t;
   }


   /**
    * Resets the column range for processing
    *
    * @param start starting column
    * @param end end column
    */
   public final void setRange(int start, int end)
   {
      // Columns run from start up to but not including end; the next pass of run reads these
      // values, so they must be set before the worker is released.
      this.start = start;
      this.end = end;
   }


   @Override
   public final void run()
   {
      int xOffsLn, yOffsLn, xOffsBox;
      int xMax, xHistVal;
      int planeSize;

      int width;
      int height;
      int stride;
      int pixelCount;
      int channelCount;
      int lineSize, cLineSize;
      int startOffs, endOffs, planeEndOffs;
      int m, w, h, n;

      // Outer loop
      while (true) {
            // reportDone and wait happen under the same monitor, so a notify, which must also hold
            // lock, cannot land between them and be lost. An interrupt is only printed, and the
            // pass then runs with whatever fields are current.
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
            channelCount = signal.channelCount;
            // lineSize is the gap between vertically adjacent samples of one channel, because
            // channels are interleaved, and cLineSize spans order such rows; width 10, 3 channels
            // and order 2 give 30 and 60.
            lineSize = width*channelCount;
            planeSize = pixelCount*channelCount;
            cLineSize = signal.order*lineSize;
            
            // initialize histogram table
            Arrays.fill(histogram, 0);

         // The histogram is cleared only once per pass; every later column relies on the reset
         // loop below to bring it back to zero.
         switch (signal.dataType) {

            case Operations.BYTE: // byte data
               byte[] iImageB = (byte[]) signal.inputImage;
               byte[] oImageB = (byte[]) signal.outputImage;

               // ------------------- Outer loop ---------------------------------
               for (m=0; m<stride; m++)
               {
                  yOffsLn = m*pixelCount;

                  w = start;

                  // ----------------- Intermediate loop --------------------------
                  while(w<end)
                  {
                     h = 0;
                     // Sample offset of the first channel in row 0 of column w; it moves up by one
                     // per channel.
                     xOffsBox = (yOffsLn + w)*channelCount;

                     // --------------- Inner loop -------------------------------
                     while (h < channelCount)
                     {
                        xMax = 0;
                        xOffsLn = xOffsBox;
                        // startOffs is row order, endOffs is row height-order, and planeEndOffs,
                        // planeSize samples past the column start, is where the tail loop stops.
                        startOffs = xOffsLn + cLineSize;
                        endOffs = xOffsBox + (height-signal.order)*lineSize;
                        planeEndOffs = xOffsBox + planeSize;
                        // Steps to the next interleaved channel of the same pixel; the offsets
                        // above already hold the current channel.
                        xOffsBox+=1;

                        // Initialize neighborhood boxes for histogram
                        for (n=-signal.order; n<0; n++)
                        {
                           // Rows 0 to order-1 only enter the histogram, since no output row can
                           // be written until order rows below it are counted.
                           xHistVal = iImageB[xOffsLn] & 0xff;
                           histogram[xHistVal]++;
                           if (xHistVal>xMax) xMax=xHistVal;
                           xOffsLn+=lineSize;
                        }

                        for (n=0; n<signal.order; n++)
                        {
                           // Rows order to 2*order-1 are added, and each one completes output for
                           // the row order above it, so rows 0 to order-1 get the maximum from the
                           // top down to order rows below.
                           xHistVal = iImageB[xOffsLn] & 0xff;
                           histogram[xHistVal]++;
                           if (xHistVal>xMax) xMax=xHistVal;
                           oImageB[xOffsLn-cLineSize] = (byte) xMax;
                           xOffsLn+=lineSize;
                        }

                        // Slide the box over the remaining lines
                        while (startOffs < endOffs)
                        {
                           // Steady state for output row r: row r+order enters, the maximum is
                           // written, then row r-order leaves, and xMax falls to the next
                           // non-empty bin only when its own bin empties. With order 1 and column
                           // 5,2,7,1, row 1 adds 7, writes 7 and removes 5.
                           xHistVal = iImageB[startOffs+cLineSize] & 0xff;
                           histogram[xHistVal]++;

                           if (xHistVal> xMax) xMax = xHistVal;

                           oImageB[startOffs] = (byte) xMax;
                           xHistVal = iImageB[startOffs-cLineSize] & 0xff;
                           histogram[xHistVal]--;

                           while (histogram[xMax]==0) xMax--;
                           startOffs+=lineSize;
                        }

                        for (n=endOffs;n<planeEndOffs;n+=lineSize)
                        {
                           // The last order rows have nothing left to add, so each one only writes
                           // the maximum and drops row r-order.
                           oImageB[n] = (byte) xMax;
                           xHistVal = iImageB[n-cLineSize] & 0xff;
                           histogram[xHistVal]--;

                           while (histogram[xMax]==0) xMax--;
                        }

                        // Reset the histogram
                        for (n=endOffs;n<planeEndOffs;n+=lineSize)
                        {
                           // Only rows height-order to the end are still counted here, so removing
                           // them zeroes the table for the next channel.
                           xHistVal = iImageB[n] & 0xff;
                           histogram[xHistVal]--;
                        }

                        h++;
                     }
                     // ---------- End inner loop -------------------------------------------------------------
                     w++;
                     yOffsLn = m*pixelCount;
                  }
                  // ---------- End intermediate loop ----------------------------------------------------------
               }
               // ---------- End outer loop ---------------------------------------------------------------------
               break;

            default:
               throw new IllegalArgumentException("Type not supported (yet).");
         }
      }
   }
}
