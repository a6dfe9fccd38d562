package app.morphology.parallel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * A worker thread of the PercentileFilter. Each job filters a range of image columns
 * with a vertical sliding window histogram.
 */
@SuppressWarnings("unused")
final class MedianWorker extends Thread {

    private PercentileFilter pf = null;
    
    // Input to worker thread
    private WritableRaster sourceRaster = null, targetRaster = null;
    /**
     * startRow and endRow are column indices. windowSize1D is half the window, so the full window
     * spans 2*windowSize1D+1 rows.
     */
    private int   bandCount = 0,
                  startRow, endRow, imageType, windowSize1D, width, height;
    private double percentile;
    private short[] shortSource = null, shortTarget = null;
    private byte[] byteSource  = null, byteTarget = null;
    /**
     * Reused across jobs with the same sample depth. It must hold only zeros between columns.
     * configure clears it once, and each column's clearing loop returns it to zeros.
     */
    private int[] histogram = null;

    // Objects to synchronize worker thread and main thread
    public  Object lock = new Object();
    private boolean pending = false;

    /**
     * minValue and maxValue bound the occupied bins of the histogram, so the percentile search
     * starts on an occupied end. medianValue holds the result of the last search.
     */
    private int   medianValue = -1, pixelCount, minValue, maxValue;

    /**
     * Constructor.
     *
     * @param pf An object of class PercentileFilter. Its method <I>signalWorkerDone</I>
     * is invoked when the execution of a worker thread is completed.
     */
    public MedianWorker(PercentileFilter pf) {
      super();
      this.pf = pf;
    }



    /**
     *  Initialize the worker thread prior to every execution. This method also contains code to determine the image type of the
     *  source and target image, and assignment of the image data reference to a corresponding type specific variable.
     *
     * @param source        Image data of the source image.
     * @param target        Image data of the target image.
     * @param windowSize    Size of the filter window.
     * @param percentile    percentile (0..100)
     * @param startRow      First image column to process.
     * @param endRow        End (exclusive) of the image columns to process.
     */
    public final void configure(BufferedImage source, BufferedImage target, int windowSize, int percentile, int startRow, int endRow) {

      // Half the window height, e.g. window 5 gives 2 and a full window of rows x-2..x+2. An even
      // size is rounded up: 4 also gives 2 and a 5-row window.
      this.windowSize1D = windowSize >> 1;
      // Stored as a fraction 0..1, so 50 becomes 0.5.
      this.percentile =  percentile/100d;
      this.startRow = startRow;
      this.endRow = endRow;    
      imageType = source.getType();
      width  = source.getWidth();
      height = source.getHeight();

      // Every typed reference is cleared first, so only the buffers of the current image type stay
      // set.
      byteTarget = null;
      byteSource = null;
      shortTarget = null;
      shortSource = null;
      targetRaster = null;
      sourceRaster = null;

      switch (source.getType()) {
        case BufferedImage.TYPE_3BYTE_BGR:
        case BufferedImage.TYPE_4BYTE_ABGR:
        case BufferedImage.TYPE_BYTE_GRAY:
          byteSource= ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
          // The target is cast to the source's buffer type and indexed with the source dimensions,
          // so it must have the same type and size.
          byteTarget= ((DataBufferByte) target.getRaster().getDataBuffer()).getData();
          // 3 for BGR, 4 for ABGR with alpha filtered like any other band, 1 for gray.
          bandCount = source.getRaster().getNumBands();
          // One bin per 8-bit sample value. The array is kept when its size already matches.
          if (histogram==null || histogram.length!=256) histogram = new int[256];
          break;
  
        case  BufferedImage.TYPE_USHORT_GRAY:
          shortSource = ((DataBufferUShort) source.getRaster().getDataBuffer()).getData();
          shortTarget = ((DataBufferUShort) target.getRaster().getDataBuffer()).getData();
          if (histogram==null || histogram.length!=65536) histogram = new int[65536];
          break;
  
        case BufferedImage.TYPE_BYTE_BINARY:
          // Binary images pack several pixels per byte, so samples go through the raster instead
          // of a data array.
          sourceRaster = source.getRaster();
          targetRaster = target.getRaster();
          int binaryLevels = 1 << sourceRaster.getSampleModel().getSampleSize(0);
          if (histogram==null || histogram.length!=binaryLevels) histogram = new int[binaryLevels];
          break;
  
        default:
          throw new IllegalArgumentException("Unsupported image type.");
      }
      // The column loops in run rely on an empty histogram at the start.
      Arrays.fill(histogram,0);
      synchronized(lock) { pending = true; }
    }
  


    /**
     * Body of the worker thread. Waits for a job, then filters every assigned column
     * using a sliding window histogram.
     */
    @Override
    public final void run() {

      int Loop, indexNew, indexOld, endIndex1D, windowSize1D1D;
      while (true) {
        synchronized(lock) {
          // Reports the end of the previous job, or readiness on the first pass, while holding
          // the lock. The fields set by configure are only read after the wait returns.
          pf.signalWorkerDone();
          while (!pending) {  // Wait till a job is assigned; interrupts and spurious wake-ups keep waiting
            try {
              lock.wait();
            } catch (InterruptedException ex) {
              ex.printStackTrace();
            }
          }
          pending = false;
        }

        // Array distance of windowSize1D rows within one column, e.g. half 2 and width 640 give
        // 1280.
        windowSize1D1D = windowSize1D*width;
        switch (imageType) {


          case BufferedImage.TYPE_BYTE_BINARY:
            // getSample takes the column first, so y is the column and x below is the row.
            for (int y=startRow; y<endRow; y++) {

              // Max starts below min so the first added pixel sets both bounds.
              maxValue = 0;
              minValue = 1;

              // compute histogram for first window
              for (int x=0;x<windowSize1D;x++) {
                int pixel  = sourceRaster.getSample(y,x,0);
                histogram[pixel] = histogram[pixel] + 1;
                if (maxValue < pixel) maxValue = pixel;
                if (pixel<minValue) minValue = pixel;
              }

              // Loop is the current window size. It grows by one per output row, from
              // windowSize1D+1 to 2*windowSize1D.
              Loop = windowSize1D;
              // compute percentile for top part of window, size increases while moving downwards
              for (int x=0;x<windowSize1D;x++) {

                // add new pixel to histogram
                int pixel  = sourceRaster.getSample(y,x+windowSize1D,0);
                histogram[pixel] = histogram[pixel] + 1;
                if (maxValue < pixel) maxValue = pixel;
                if (pixel<minValue) minValue = pixel;

                // The rank is zero-based. With percentile 0.5 and 3 pixels it is 1, the middle
                // pixel.
                findPercentileMaxMinByte((int)(percentile*(++Loop)),Loop);

                // set target pixel value
                targetRaster.setSample(y,x,0,medianValue);

              }

              // Zero-based rank in the full window of 2*windowSize1D+1 pixels, rounded. Window 5
              // at 50 percent gives (int)(0.5*4+0.5)=2, the third of five.
              indexNew = (int)(percentile*(2*windowSize1D)+0.5);
              indexOld = 2*windowSize1D+1;  // window full
              endIndex1D = height-windowSize1D;
              // now for main part
              for (int x=windowSize1D;x<endIndex1D;x++){

                // find pixel to add and remove
                int pixel  = sourceRaster.getSample(y,x+windowSize1D,0);
                histogram[pixel] = histogram[pixel] + 1;
                if (maxValue < pixel) maxValue = pixel;
                if (pixel<minValue) minValue = pixel;

                findPercentileMaxMinByte(indexNew,indexOld);

                // set target pixel value
                targetRaster.setSample(y,x,0,medianValue);

                // The leaving row is removed only after the output is written, so the window for
                // row x spans x-windowSize1D..x+windowSize1D. The bounds then shrink back to
                // occupied bins.
                histogram[sourceRaster.getSample(y,x-windowSize1D,0)]--;
                while(histogram[maxValue]==0) maxValue--;
                while(histogram[minValue]==0) minValue++;
              }


              // compute percentile for bottom part of window, size decreases while moving downwards
              Loop = 2*windowSize1D;
              for (int x=endIndex1D;x<height;x++) {

                // Post-decrement: the size passed is the current one (2*windowSize1D at the first
                // bottom row), and the next row sees one pixel less.
                findPercentileMaxMinByte((int)(percentile*Loop),Loop--);

                // set target pixel value
                targetRaster.setSample(y,x,0,medianValue);

                histogram[sourceRaster.getSample(y,x-windowSize1D,0)]--;
                while(histogram[maxValue]==0) maxValue--;
                while(histogram[minValue]==0) minValue++;
              }

              // clear histogram for this column
              for (int x=endIndex1D;x<height;x++) {
                // The bottom loop leaves the last windowSize1D rows counted. Removing them returns
                // the histogram to all zeros for the next column.
                histogram[sourceRaster.getSample(y,x,0)]--;
              }

            }

          break;



            // Samples are stored row by row, so stepping the index by width walks down column y.
            case BufferedImage.TYPE_BYTE_GRAY:
                //******************************************************************************************************************
                // Main filter method for gray byte type images.
                //******************************************************************************************************************
                for (int y=startRow; y<endRow; y++) {
        
                  // initialize histogram           
                  maxValue  = 0;              // value of largest index in histogram
                  minValue  = 255;            // value of smallest index in histogram
  
                  // Compute values for histogram for window start
                  endIndex1D = y+windowSize1D1D;
                  // Preloads rows 0..windowSize1D-1 of the column. Nothing is written yet.
                  for (int x=y;x<endIndex1D;x+=width) {
                      int pixel  = byteSource[x] & 0xFF;
                      histogram[pixel] = histogram[pixel] + 1;
                      if (maxValue < pixel) maxValue = pixel;
                      if (pixel<minValue) minValue = pixel;
                  }
                  
                  // at the top the window is not fully available
                  Loop = windowSize1D;
                  for (int x=y;x<endIndex1D;x+=width) {                  
                      // At output row r this adds row r+windowSize1D, so the window holds rows
                      // 0..r+windowSize1D.
                      int pixel  = byteSource[x+windowSize1D1D] & 0xFF;
                      histogram[pixel] = histogram[pixel] + 1;
                      if (maxValue < pixel) maxValue = pixel;
                      if (pixel<minValue) minValue = pixel;
                      findPercentileMaxMinByte((int)(percentile*(++Loop)),Loop);
                      // The cast keeps the low 8 bits, and reading back with & 0xFF restores
                      // 0..255.
                      byteTarget[x] = (byte)medianValue;  
                  }
                  
                  // rank and size of the full window
                  indexNew = (int)(percentile*(2*windowSize1D)+0.5);
                  indexOld= 2*windowSize1D+1;  // window full
                  
                  // ***** NOW MAIN PART
                  int xF = y+windowSize1D1D;
                  // Index of row height-windowSize1D in this column, the first row whose window
                  // would pass the bottom edge.
                  endIndex1D = y+(height-windowSize1D)*width;
                  for (int x=xF;x<endIndex1D;x+=width) {
                      int pixel  = byteSource[x+windowSize1D1D] & 0xFF;
                      histogram[pixel] = histogram[pixel] + 1;
                      if (maxValue < pixel) maxValue = pixel;
                      if (pixel<minValue) minValue = pixel;
                      findPercentileMaxMinByte(indexNew,indexOld);  
                      byteTarget[x] = (byte)medianValue;
                      // Row x-windowSize1D leaves the window once row x is written.
                      pixel  = byteSource[x-windowSize1D1D] & 0xFF;
                      histogram[pixel] = histogram[pixel] - 1;
                      while(histogram[maxValue]==0) maxValue--;
                      while(histogram[minValue]==0) minValue++;
                  }
                  
                  // ***** FINALLY COMPUTE REST
                  Loop = 2*windowSize1D;
                  int xT = endIndex1D;
                  // Exclusive end of the column, one step past row height-1.
                  endIndex1D = y+height*width;
                  for (int x=xT;x<endIndex1D;x+=width) {
                      findPercentileMaxMinByte((int)(percentile*Loop),Loop--);
                      byteTarget[x] = (byte)medianValue;
                      int pixel  = byteSource[x-windowSize1D1D] & 0xFF;
                      histogram[pixel] = histogram[pixel] - 1;
                      while(histogram[maxValue]==0) maxValue--;
                      while(histogram[minValue]==0) minValue++;
                  }


                  // clear histogram
                  for (int x=xT;x<endIndex1D;x+=width) {
                    int pixel = byteSource[x] & 0xFF;
                    histogram[pixel] = histogram[pixel] -1;
                  }
                 
                }
                break;
    
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR: {
                // interleaved samples, each band is filtered separately
                int rowStride = width*bandCount;
                // Distance of windowSize1D rows in the interleaved array.
                int offset = windowSize1D1D*bandCount;
                for (int y=startRow; y<endRow; y++) {
                  // All bands share one histogram, which the clearing loop empties after each
                  // band.
                  for (int band=0;band<bandCount;band++) {
  
                    // initialize histogram           
                    minValue  = 255;            // value of smallest index in histogram
                    maxValue  = 0;              // value of largest index in histogram
                  
                    // Compute values for histogram for window start
                    int startIndex = y*bandCount+band;
                    // Index of row windowSize1D in this column and band. The top loops cover rows
                    // 0..windowSize1D-1.
                    int topEnd = (y+windowSize1D1D)*bandCount+band;
                    for (int x=startIndex;x<topEnd;x+=rowStride) {
                        int pixel  = byteSource[x] & 0xFF;
                        histogram[pixel] = histogram[pixel] + 1;
                        if (pixel > maxValue) maxValue = pixel;
                        if (pixel<minValue) minValue = pixel;
                    }               
                  
                    Loop = windowSize1D;
                    for (int x=startIndex;x<topEnd;x+=rowStride) {
                        int pixel  = byteSource[x+offset] & 0xFF;
                        histogram[pixel] = histogram[pixel] + 1;
                        if (pixel > maxValue) maxValue = pixel;
                        if (pixel<minValue) minValue = pixel;
                        findPercentileMaxMinByte((int)(percentile*(++Loop)),Loop);  
                        byteTarget[x] = (byte)medianValue;
                    }
                  
                    // main part with full window
                    indexNew = (int)(percentile*(2*windowSize1D)+0.5);
                    indexOld = 2*windowSize1D+1;  // window full
                    // Index of row height-windowSize1D, as in the gray case but scaled by
                    // bandCount.
                    endIndex1D = (y+(height-windowSize1D)*width)*bandCount+band;
                    for (int x=topEnd;x<endIndex1D;x+=rowStride) {
                        int pixel  = byteSource[x+offset] & 0xFF;
                        histogram[pixel] = histogram[pixel] + 1;
                        if (pixel > maxValue) maxValue = pixel;
                        if (pixel<minValue) minValue = pixel;
                        findPercentileMaxMinByte(indexNew,indexOld);  
                        byteTarget[x] = (byte)medianValue;
                        pixel  = byteSource[x-offset] & 0xFF;
                        histogram[pixel] = histogram[pixel] - 1;
                        while(histogram[minValue]==0) minValue++;
                        while(histogram[maxValue]==0) maxValue--;
                    }
                  
                    // now last part
                    Loop = 2*windowSize1D;
                    // One step past row height-1 in this column and band.
                    int bottomEnd = (y+height*width)*bandCount+band;
                    for (int x=endIndex1D;x<bottomEnd;x+=rowStride) {
                        findPercentileMaxMinByte((int)(percentile*Loop),Loop--);
                        byteTarget[x] = (byte)medianValue;
                        int pixel  = byteSource[x-offset] & 0xFF;
                        histogram[pixel] = histogram[pixel] - 1;
                        while(histogram[minValue]==0) minValue++;
                        while(histogram[maxValue]==0) maxValue--;
                    }
                            
                    // clear histogram
                    for (int x=endIndex1D;x<bottomEnd;x+=rowStride) {
                        histogram[byteSource[x] & 0xFF] = histogram[byteSource[x] & 0xFF] - 1;
                    }
                  }
                }         
                break; 
            }

            case BufferedImage.TYPE_USHORT_GRAY:
                
                // Same column scheme as the byte gray case, with a 65536-bin histogram.
                for (int y=startRow; y<endRow; y++) {

                  // initialize histogram           
                  maxValue  = 0;              // value of largest index in histogram
                  // Inverted start so the first pixel sets both bounds. 65535 is the largest
                  // unsigned 16-bit sample.
                  minValue  = 65535;            // value of smallest index in histogram
  
                  // Compute values for histogram for window start
                  endIndex1D = y+windowSize1D1D;
                  for (int x=y;x<endIndex1D;x+=width) {
                      // & 0xFFFF reads the signed short as an unsigned index 0..65535.
                      int pixel  = shortSource[x] & 0xFFFF;
                      histogram[pixel] = histogram[pixel] + 1;
                      if (maxValue < pixel) maxValue = pixel;
                      if (pixel<minValue) minValue = pixel;
                  }
                  
                  // at the top the window is not fully available
                  Loop = windowSize1D;
                  for (int x=y;x<endIndex1D;x+=width) {                  
                      int pixel  = shortSource[x+windowSize1D1D] & 0xFFFF;
                      histogram[pixel] = histogram[pixel] + 1;
                      if (maxValue < pixel) maxValue = pixel;
                      if (pixel<minValue) minValue = pixel;
                      findPercentileMaxMinByte((int)(percentile*(++Loop)),Loop);
                      // The cast keeps the low 16 bits, which & 0xFFFF restores on reading.
                      shortTarget[x] = (short)medianValue;  
                  }
                  
                  // rank and size of the full window
                  indexNew = (int)(percentile*(2*windowSize1D)+0.5);
                  indexOld= 2*windowSize1D+1;  // window full
                  
                  // ***** NOW MAIN PART
                  int xF = y+windowSize1D1D;
                  endIndex1D = y+(height-windowSize1D)*width;
                  for (int x=xF;x<endIndex1D;x+=width) {
                      int pixel  = shortSource[x+windowSize1D1D] & 0xFFFF;
                      histogram[pixel] = histogram[pixel] + 1;
                      if (maxValue < pixel) maxValue = pixel;
                      if (pixel<minValue) minValue = pixel;
                      findPercentileMaxMinByte(indexNew,indexOld);  
                      shortTarget[x] = (short)medianValue;
                      pixel  = shortSource[x-windowSize1D1D] & 0xFFFF;
                      histogram[pixel] = histogram[pixel] - 1;
                      while(histogram[maxValue]==0) maxValue--;
                      while(histogram[minValue]==0) minValue++;
                  }
                  
                  // ***** FINALLY COMPUTE REST
                  Loop = 2*windowSize1D;
                  int xT = endIndex1D;
                  endIndex1D = y+height*width;
                  for (int x=xT;x<endIndex1D;x+=width) {
                      findPercentileMaxMinByte((int)(percentile*Loop),Loop--);
                      shortTarget[x] = (short)medianValue;
                      int pixel  = shortSource[x-windowSize1D1D] & 0xFFFF;
                      histogram[pixel] = histogram[pixel] - 1;
                      while(histogram[maxValue]==0) maxValue--;
                      while(histogram[minValue]==0) minValue++;
                  }

                  // clear histogram
                  for (int x=xT;x<endIndex1D;x+=width) {
                    int pixel = shortSource[x] & 0xFFFF;
                    histogram[pixel] = histogram[pixel] -1;
                  }
                 
                }

                break;
  
            default:
                throw new IllegalArgumentException("Image type not supported.");
  
        }
        
      }

    }









    //*********************************************************************************************************************
    // Find the value of the given rank in the histogram and store it in medianValue. For percentiles below 0.5 the
    // search starts at the smallest value and moves upward, otherwise it starts at the largest value and moves
    // downward, with size the number of pixels in the window.
    //*********************************************************************************************************************
    private void findPercentileMaxMinByte(int rank, int size) {
        // Counter is the zero-based position of the last pixel counted from the smallest value.
        int Counter = -1;
        // The search starts from the end nearer the rank, so fewer bins are scanned.
        if (percentile<0.5)  {
            medianValue = minValue;
            do {
                while (histogram[medianValue]==0) medianValue++;
                pixelCount = 1;
                Counter++;
                // Stops inside a bin as soon as the rank is reached. Otherwise the search
                // continues with the next bin.
                while (pixelCount < histogram[medianValue] && Counter < rank) {
                    pixelCount++;
                    Counter++;
                }
                if (Counter<rank) medianValue++;
            } while(Counter<rank);
            
        } else {
            // From the top, size drops once per pixel and reaches rank after size-rank pixels,
            // which is the pixel of zero-based rank from the bottom. E.g. size 5 and rank 2 stop
            // after three pixels. With rank equal to size, as at percentile 1.0 in the edge parts,
            // the first pixel ends the search at maxValue.
            medianValue = maxValue;
            do {
                while (histogram[medianValue]==0) medianValue--;
                pixelCount = 1;
                size--;
                while (pixelCount < histogram[medianValue] && rank < size) {
                    pixelCount++;
                    size--;
                }
                if (rank<size) medianValue--;
            } while(rank<size);
        }        
    }
    

    
    

}
