/*
 * Runs as a long-lived thread that builds each output line in its range, for every plane, from the
 * input line and up to order input lines above and below it, combined by ArrayCompare's
 * element-wise max routine for the data type. The controller shares images, dimensions, order and
 * type through the ParallelFilter object, and setRange sets the half-open line range. run loops
 * forever: it reports done, waits on lock, then processes byte, short, int, float or double data,
 * and throws for any other type. Neighbours are read only from the input image, and the output
 * offsets passed are only those of this worker's own lines.
 */
package app.filter;

import imaging.ArrayCompare;

/**
 * Helper class implementing the worker functionality for parallel processing
 * of spread filters via the Java threading framework
 */
final class SpreadWorker extends Thread
{  
   /** Synchronization lock*/
   public Object         lock = new Object();  // sync lock
   
   /** Start line for a single run*/
   private int           start;
   
   /** End line for a single run*/
   private int           end;
   
   /** Controller object*/
   private ParallelFilter signal;
   
   /** Controller flag*/
   private boolean       done = false;
   
   /**
    * Standard constructor passing the controller instance
    *
    * @param t controller object instance
    */
   public SpreadWorker(ParallelFilter t)
   {
      signal = t;
   }

   
   /**
    * Resets the line range for processing
    *
    * @param start starting line
    * @param end end line
    */
   public final void setRange(int start, int end)
   {
      // Lines run from start up to but not including end; the next pass of run reads these values,
      // so they must be set before the worker is released.
      this.start = start;
      this.end = end;
   }


   @Override
   public final void run()
   {
      int zOffs, offset, xOffs;      
      int width;
      int height;
      int stride;
      int pixelCount;
      int channelCount;
      int x, y, z;
      int kernelLineSize;

      // Outer loop
      while (true) {
            // reportDone and wait share one monitor, so a notify on lock cannot slip in between
            // them. An interrupt is only printed, and the pass still runs.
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
            // Base kernel dimension
            kernelLineSize = width * channelCount;
            
         // kernelLineSize counts the samples in one image line with all channels interleaved;
         // width 640 with 3 channels gives 1920.
         switch (signal.dataType) {
  
            case Operations.BYTE: // byte data
               byte[] iImageB = (byte[]) signal.inputImage;
               byte[] oImageB = (byte[]) signal.outputImage;

               for (z=0; z<stride; z++) {
                  y = start;
                  zOffs = z*pixelCount;
                  // First sample of line start in plane z; width 4, 3 channels, z 0 and start 2
                  // give 24.
                  xOffs = (zOffs+y*width)*channelCount;
            
                  // The output line starts as a copy of the input line, so with order 0, or with
                  // no neighbour line inside the image, the output equals the input.
                  while (y<end) {
                     // Get initial line
                     System.arraycopy(iImageB, xOffs, oImageB, xOffs, kernelLineSize);
                     // Element-wise max over neighbouring lines, per channel

                     // line above current one
                     x = -1;
                     offset = xOffs-kernelLineSize;
                     while ((-signal.order<=x) && (0<=y+x)) {
                        // The output line sits in both the second and the third array slot, so
                        // each call works on what earlier calls left there, and the running
                        // maximum builds up in place.
                        ArrayCompare.elementwiseMaxUnsignedByte(iImageB, offset, oImageB, xOffs, oImageB, xOffs, kernelLineSize);
                        x--;
                        offset -= kernelLineSize;
                     }
                     // Below current one
                     x = 1;
                     // Walks downward the same way and stops after line height-1; y height-2 with
                     // order 3 visits only the last line.
                     offset = xOffs+kernelLineSize;
                     while ((x<=signal.order) && (y+x<height)) {
                        ArrayCompare.elementwiseMaxUnsignedByte(iImageB, offset, oImageB, xOffs, oImageB, xOffs, kernelLineSize);
                        x++;
                        offset += kernelLineSize;
                     }

                     // Next line: the index moves by one full line of samples.
                     y++;
                     xOffs += kernelLineSize;
                  }
               }
               break;

            // Short data follows the same line walk as the byte path, using the short routine.
            case Operations.SHORT: // short data
               short[] iImageS = (short[]) signal.inputImage;
               short[] oImageS = (short[]) signal.outputImage;

               for (z=0; z<stride; z++) {
                  y = start;
                  zOffs = z*pixelCount;
                  xOffs = (zOffs+y*width)*channelCount;
            
                  while (y<end) {
                     // Get initial line
                     System.arraycopy(iImageS, xOffs, oImageS, xOffs, kernelLineSize);
                     // Element-wise max over neighbouring lines, per channel

                     // line above current one
                     x = -1;
                     offset = xOffs-kernelLineSize;
                     while ((-signal.order<=x) && (0<=y+x)) {
                        ArrayCompare.elementwiseMaxUnsignedShort(iImageS, offset, oImageS, xOffs, oImageS, xOffs, kernelLineSize);
                        x--;
                        offset -= kernelLineSize;
                     }
                     // Below current one
                     x = 1;
                     offset = xOffs+kernelLineSize;
                     while ((x<=signal.order) && (y+x<height)) {
                        ArrayCompare.elementwiseMaxUnsignedShort(iImageS, offset, oImageS, xOffs, oImageS, xOffs, kernelLineSize);
                        x++;
                        offset += kernelLineSize;
                     }

                     y++;
                     xOffs += kernelLineSize;
                  }
               }
               break;

            // Int data follows the same line walk, using the int routine.
            case Operations.INTEGER: // int data
               int[] iImageI = (int[]) signal.inputImage;
               int[] oImageI = (int[]) signal.outputImage;

               for (z=0; z<stride; z++) {
                  y = start;
                  zOffs = z*pixelCount;
                  xOffs = (zOffs+y*width)*channelCount;
            
                  while (y<end) {
                     // Get initial line
                     System.arraycopy(iImageI, xOffs, oImageI, xOffs, kernelLineSize);
                     // Element-wise max over neighbouring lines, per channel

                     // line above current one
                     x = -1;
                     offset = xOffs-kernelLineSize;
                     while ((-signal.order<=x) && (0<=y+x)) {
                        ArrayCompare.elementwiseMaxInt(iImageI, offset, oImageI, xOffs, oImageI, xOffs, kernelLineSize);
                        x--;
                        offset -= kernelLineSize;
                     }
                     // Below current one
                     x = 1;
                     offset = xOffs+kernelLineSize;
                     while ((x<=signal.order) && (y+x<height)) {
                        ArrayCompare.elementwiseMaxInt(iImageI, offset, oImageI, xOffs, oImageI, xOffs, kernelLineSize);
                        x++;
                        offset += kernelLineSize;
                     }

                     y++;
                     xOffs += kernelLineSize;
                  }
               }
               break;

            // Float data follows the same line walk, using the float routine.
            case Operations.FLOAT: // float data
                 float[] iImageF = (float[]) signal.inputImage;
                 float[] oImageF = (float[]) signal.outputImage;

                 for (z=0; z<stride; z++) {
                    y = start;
                    zOffs = z*pixelCount;
                    xOffs = (zOffs+y*width)*channelCount;
              
                    while (y<end) {
                       // Get initial line
                       System.arraycopy(iImageF, xOffs, oImageF, xOffs, kernelLineSize);
                       // Element-wise max over neighbouring lines, per channel

                       // line above current one
                       x = -1;
                       offset = xOffs-kernelLineSize;
                       while ((-signal.order<=x) && (0<=y+x)) {
                          ArrayCompare.elementwiseMaxFloat(iImageF, offset, oImageF, xOffs, oImageF, xOffs, kernelLineSize);
                          x--;
                          offset -= kernelLineSize;
                       }
                       // Below current one
                       x = 1;
                       offset = xOffs+kernelLineSize;
                       while ((x<=signal.order) && (y+x<height)) {
                          ArrayCompare.elementwiseMaxFloat(iImageF, offset, oImageF, xOffs, oImageF, xOffs, kernelLineSize);
                          x++;
                          offset += kernelLineSize;
                       }

                       y++;
                       xOffs += kernelLineSize;
                    }
                 }
                 break;

            // Double data follows the same line walk, using the double routine.
            case Operations.DOUBLE: // double data
               double[] iImageD = (double[]) signal.inputImage;
               double[] oImageD = (double[]) signal.outputImage;

               for (z=0; z<stride; z++) {
                  y = start;
                  zOffs = z*pixelCount;
                  xOffs = (zOffs+y*width)*channelCount;
            
                  while (y<end) {
                     // Get initial line
                     System.arraycopy(iImageD, xOffs, oImageD, xOffs, kernelLineSize);
                     // Element-wise max over neighbouring lines, per channel

                     // line above current one
                     x = -1;
                     offset = xOffs-kernelLineSize;
                     while ((-signal.order<=x) && (0<=y+x)) {
                        ArrayCompare.elementwiseMaxDouble(iImageD, offset, oImageD, xOffs, oImageD, xOffs, kernelLineSize);
                        x--;
                        offset -= kernelLineSize;
                     }
                     // Below current one
                     x = 1;
                     offset = xOffs+kernelLineSize;
                     while ((x<=signal.order) && (y+x<height)) {
                        ArrayCompare.elementwiseMaxDouble(iImageD, offset, oImageD, xOffs, oImageD, xOffs, kernelLineSize);
                        x++;
                        offset += kernelLineSize;
                     }

                     y++;
                     xOffs += kernelLineSize;
                  }
               }
               break;

            // Any type not listed above throws here on every pass.
            default:
               throw new IllegalArgumentException("Type not supported (yet).");
         }
      }
   }
}
