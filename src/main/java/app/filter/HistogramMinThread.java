/*
 * Worker thread for a MorphPipeline that applies a sliding minimum to 8-bit images, filtering each
 * anti-diagonal of each interleaved channel on its own. The controller calls setRange to choose
 * this worker's diagonals and to size two byte scratch arrays, then notifies lock. run reports
 * through onWorkerDone and waits; when woken, it copies each selected diagonal out of inputData,
 * filters it with slidingMinByte, and writes it to the same positions in outputData.
 * slidingMinByte keeps a 256-bin histogram of its window in valueCounts and removes every count it
 * adds.
 */
package app.filter;

import java.util.Arrays;

final class HistogramMinThread
  extends Thread
{
  /**
   * Half-open range of diagonal numbers u. Numbering restarts at 0 for each channel, so a worker
   * covers the same diagonals in every channel.
   */
  private int rangeStart, rangeEnd;
  /**
   * One counter for each unsigned byte value 0..255 in the current window.
   */
  private int[] valueCounts = new int[256];
  private byte[] byteScratch1 = null, byteScratch2 = null;
  public Object lock = new Object();
  private boolean running = false;
  private MorphPipeline source;

  // Constructor(s) ============================================================

  public HistogramMinThread(MorphPipeline source) {
    super();
    this.source = source;
  }

  // Class methods =============================================================

  /**
   * @param start index of line at which to start the extrema search.
   * @param end index of line at which to end the extrema search.
   */
  public final void setRange(int start, int end) {
    this.rangeStart = start;
    this.rangeEnd = end;
    // Any diagonal has at most min(width, height) pixels, so arrays of max(width, height) elements
    // always fit. They are reallocated only when that length changes.
    int l = Math.max(source.width, source.height);
    if (byteScratch1 == null || byteScratch1.length != l) {
      byteScratch2 = byteScratch1 = null;
      byteScratch1 = new byte[l];
      byteScratch2 = new byte[l];
    }
  }

  @Override
  public final void run() {
    for (;;) {
      // notify controller that we're done. then wait for it to come back
      // and tell us to continue with another image
      synchronized (lock) {
        try {
          source.onWorkerDone();
          lock.wait();
        } catch (InterruptedException x) {
          // The interrupt is only printed, and the status that wait cleared is not set again, so
          // the loop goes on to process the current image.
          x.printStackTrace();
        }
      }

      int type = source.dataType;
      int width = source.width;
      final int height = source.height;
      final int channels = source.channels;
      // widthPlus is one row in array elements. lastChan is the step one row down and one column
      // left between samples of the same channel.
      final int widthPlus = width * channels;
      final int lastChan = (width - 1) * channels;
      // Cleared once per image. Each slidingMinByte call removes what it added, so the counters
      // are zero again before the next diagonal.
      Arrays.fill(valueCounts, 0);

      switch (type) {
        case Operations.BYTE: {
          byte[] backByte = (byte[]) source.inputData;
          byte[] dstByte = (byte[]) source.outputData;
          for (int h = 0; h < channels; h++) {
            int v = height - 1;
            // idxVert starts at channel h of the bottom-right pixel and goes up one row per
            // diagonal, so every diagonal in this loop starts on the right-most column.
            int idxVert = backByte.length - channels + h;
            int u = 0;
            while (v >= 0) {
              if (rangeStart <= u && u < rangeEnd) {
                int count = 0;
                for (int l = width - 1, i = v, j = idxVert; l >= 0 && i < height; l--, i++) {
                  byteScratch1[count++] = backByte[j];
                  j += lastChan;
                }
                slidingMinByte(byteScratch1, source.order, byteScratch2, count);
                for (int idxAux = 0, j = idxVert; idxAux < count; idxAux++, j += lastChan) {
                  dstByte[j] = byteScratch2[idxAux];
                }
              }
              v--;
              u++;
              idxVert -= widthPlus;
            }

            int w = width - 1;
            // i starts at channel h of the top-right pixel and moves one pixel left per diagonal.
            int i = lastChan + h;
            while (w >= 0) {
              if (rangeStart <= u && u < rangeEnd) {
                int count = 0;
                for (int l = w, k = 0, j = i; l >= 0 && k < height; l--, k++) {
                  byteScratch1[count++] = backByte[j];
                  j += lastChan;
                }
                slidingMinByte(byteScratch1, source.order, byteScratch2, count);
                for (int idxAux = 0, j = i; idxAux < count; idxAux++, j += lastChan) {
                  dstByte[j] = byteScratch2[idxAux];
                }
              }
              w--;
              u++;
              i -= channels;
            }
          }

          break;
        }

        default:
          throw new IllegalArgumentException("Type not supported (yet).");
      }
    }
  }

  /**
   * Sliding minimum filter over byte values, using a histogram of the values
   * inside the window.
   * 
   * @param src
   *          input array.
   * @param size
   *          order (length) of the structuring element.
   * @param dst
   *          result of the minimum filter.
   * @param length
   *          maximum number of elements to process
   */
  private final void slidingMinByte(byte[] src, int size, byte[] dst, int length) {
    // When length <= size, every window spans the whole diagonal, so all outputs equal its minimum
    // and the histogram is not used.
    if (length <= size) {
      int m = 255;
      for (int i = 0; i < length; i++) {
        if ((src[i] & 0xFF) < m) {
          m = src[i] & 0xFF;
        }
      }
      for (int i = 0; i < length; i++) {
        dst[i] = (byte) m;
      }
    } else {
      // For size < length <= 2*size, no window both gains and loses a value. Windows first grow
      // from the start, then cover the whole diagonal, then shrink toward the end.
      if (length <= size << 1) {
        int m = 255;
        for (int i = 0; i < size; i++) {
          int v = src[i] & 0xFF;
          valueCounts[v]++;
          if (v < m) {
            m = v;
          }
        }
        int i;
        for (i = 0; i + size < length; i++) {
          int v = src[i + size] & 0xFF;
          valueCounts[v]++;
          if (v < m) {
            m = v;
          }
          dst[i] = (byte) m;
        }
        for (i = length - size; i < size && i < length; i++) {
          dst[i] = (byte) m;
        }
        for (; i < length; i++) {
          dst[i] = (byte) m;
          int vl = src[i - size] & 0xFF;
          valueCounts[vl]--;
          // Removing a value can only raise the minimum, so m climbs to the next value still
          // counted. The window is never empty here, so the scan stops within 0..255.
          while (valueCounts[m] == 0) {
            m++;
          }
        }
        // The last size samples are still counted, so subtracting them returns valueCounts to all
        // zeros.
        for (i = length - size; i < length; i++) {
          int vl = src[i] & 0xFF;
          valueCounts[vl]--;
        }
      } else {
        int m = 255;
        int i;
        for (i = 0; i < size; i++) {
          int v = src[i] & 0xFF;
          valueCounts[v]++;
          if (v < m) {
            m = v;
          }
        }
        // Windows for the first size outputs only grow: each adds src[i + size], and no value
        // leaves yet.
        for (i = 0; i < size; i++) {
          int v = src[i + size] & 0xFF;
          valueCounts[v]++;
          if (v < m) {
            m = v;
          }
          dst[i] = (byte) m;
        }
        // For src 5,2,7,4,9 and size 1, the output is 2,2,2,4,4. After dst[2] is written, the 2
        // leaves the window and m climbs from 2 to 4.
        for (i = size; i < length - size; i++) {
          int v = src[i + size] & 0xFF;
          valueCounts[v]++;
          if (v < m) {
            m = v;
          }
          dst[i] = (byte) m;
          int vl = src[i - size] & 0xFF;
          valueCounts[vl]--;
          while (valueCounts[m] == 0) {
            m++;
          }
        }
        // The last size windows only shrink: the value size places behind leaves, and nothing
        // enters.
        for (i = length - size; i < length; i++) {
          dst[i] = (byte) m;
          int vl = src[i - size] & 0xFF;
          valueCounts[vl]--;
          while (valueCounts[m] == 0) {
            m++;
          }
        }
        for (i = length - size; i < length; i++) {
          int vl = src[i] & 0xFF;
          valueCounts[vl]--;
        }
      }
    }
  }
}
