/*
 * Runs a one-dimensional minimum filter along every down-right diagonal of an interleaved byte
 * image, one band at a time, on a worker thread. Each cycle the thread reports itself idle through
 * settings.signalWorkerDone, waits on lock, then filters only the diagonals whose index lies in
 * [rowStart, rowEnd) before looping. setRange must be called first so that the line buffers exist.
 * minFilterBytes turns lineBuf into outBuf using a 256-bin histogram and leaves that histogram
 * empty between lines.
 */
package app.filter;

import java.util.Arrays;

final class ByteMinFilterWorker extends Thread {

  /**
   * Start of the diagonal index range [rowStart, rowEnd). run numbers the diagonals starting in
   * column 0 from the bottom row up as 0 to h-1, then those starting in row 0 at columns 1 to w-1
   * as h onwards, which makes h + w - 1 in all.
   */
  private int rowStart;

  private int rowEnd;

  /**
   * Counts of each unsigned sample value in the current window. minFilterBytes relies on every
   * count being zero when a line starts.
   */
  private int[] histogram;

  /**
   * Scratch copy of one diagonal, with outBuf holding its filtered values. setRange sizes both to
   * max(width, height), which is at least any diagonal's length.
   */
  private byte[] lineBuf;

  private byte[] outBuf;

  public Object lock;

  private boolean running;

  private ForwardMorph settings;

  public ByteMinFilterWorker(ForwardMorph settings) {
    super();
    histogram = new int[256];
    lineBuf = null;
    outBuf = null;
    lock = new Object();
    running = false;
    this.settings = settings;
  }

  public final void setRange(int rowStart, int rowEnd) {
    this.rowStart = rowStart;
    this.rowEnd = rowEnd;
    final int SIZE = Math.max(settings.width, settings.height);
    // The buffers are kept between calls and replaced only when the image size changes.
    if (lineBuf == null || lineBuf.length != SIZE) {
      outBuf = null;
      lineBuf = null;
      lineBuf = new byte[SIZE];
      outBuf = new byte[SIZE];
    }
  }

  @Override
  public final void run() {
    while (true) {
      // signalWorkerDone is called while lock is held, and wait then releases it. The filtering
      // below starts only after wait returns.
      synchronized (lock) {
        try {
          settings.signalWorkerDone();
          lock.wait();
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }
      }

      int x, y, idx, ii;
      int loopCount, loopCountOld, li;
      final int type = settings.type;
      final int w = settings.width;
      final int h = settings.height;
      final int bands = settings.numBands;
      final int pixStride = w * bands;
      // step from one sample to the next along a diagonal
      int tw = (w + 1) * bands;

      Arrays.fill(histogram, 0);

      switch (type) {
      // byte samples
      case Operations.BYTE:
        byte[] filterDataB, dstDataB;
        filterDataB = (byte[]) settings.sourceData;
        dstDataB = (byte[]) settings.targetData;
        for (int band = 0; band < bands; band++) {
          li = 0;
          y = h - 1;
          // The walk starts at column 0 of the bottom row. band selects the sample within the
          // interleaved pixel, and each step up one row subtracts pixStride.
          idx = y * pixStride + band;
          // diagonals starting in the first column, bottom to top
          while (y >= 0) {
            if (rowStart <= li && li < rowEnd) {
              loopCountOld = 0;
              ii = idx;
              int y2 = y;
              // A diagonal from (0, y) stops at the bottom or the right edge, whichever comes
              // first, so it holds at most min(w, h - y) samples.
              for (x = 0; x < w; x++, y2++) {
                if (y2 >= h) {
                  break;
                }
                lineBuf[loopCountOld++] = filterDataB[ii];
                ii += tw;
              }
              // Only the first loopCountOld entries are valid; the rest of outBuf is never written
              // back.
              minFilterBytes(lineBuf, settings.order, outBuf, loopCountOld);
              loopCount = 0;
              ii = idx;
              while (loopCount < loopCountOld) {
                dstDataB[ii] = (byte) (outBuf[loopCount++] & 0xFF);
                ii += tw;
              }
            }
            --y;
            ++li;
            idx -= pixStride;
          }
          // diagonals starting in the first row
          x = 1;
          // The walk starts at pixel (1, 0), and moving one column right adds bands.
          idx = bands + band;
          while (x < w) {
            if (rowStart <= li && li < rowEnd) {
              loopCountOld = 0;
              ii = idx;
              int y2 = 0;
              for (int x2 = x; x2 < w; x2++, y2++) {
                if (y2 >= h) {
                  break;
                }
                lineBuf[loopCountOld++] = filterDataB[ii];
                ii += tw;
              }
              minFilterBytes(lineBuf, settings.order, outBuf, loopCountOld);
              loopCount = 0;
              ii = idx;
              while (loopCount < loopCountOld) {
                dstDataB[ii] = (byte) (outBuf[loopCount++] & 0xFF);
                ii += tw;
              }
            }
            ++x;
            ++li;
            idx += bands;
          }
        }
        break;

      default:
        throw new IllegalArgumentException("Type not supported (yet).");
      }

    }

  }

  /**
   * Sets g[i] to the minimum of f from index i - order to i + order, clipped to [0, p), for the
   * first p samples. For order 1 and f = 5,3,7,2,9 it gives 3,3,2,2,2. The branches cover lines no
   * longer than order, no longer than 2*order, and longer ones.
   */
  private void minFilterBytes(byte[] f, int order, byte[] g, int p) {
    int i, v, j, min;

    if (p <= order) {
      // line shorter than the window: every output is the line minimum
      min = 255;
      for (i=0; i < p; i++) {
        if ((f[i]&0xFF) < min) {
          min = (f[i]&0xFF);
        }
      }
      for (i=0; i < p; i++) {
        g[i] = (byte) min;
      }
    } else if (p <= 2 * order) {
      min = 255;
      // Preloading the first order samples means the window for g[0] only needs f[order] added.
      for (i = 0; i < order; i++) {
        v = (f[i]&0xFF);
        histogram[v]++;
        if (v < min) {
          min = v;
        }
      }

      for (i = 0; i + order < p; i++) {
        v = (f[i + order]&0xFF);
        histogram[v]++;
        if (v < min) {
          min = v;
        }
        g[i] = (byte) min;
      }
      // When p - order < order, the outputs between those indices see the whole line, so they take
      // the line minimum already held in min.
      for (i = p - order; i < order && i < p; i++) {
        g[i] = (byte) min;
      }

      for (; i < p; i++) {
        g[i] = (byte) min;
        histogram[f[i - order]&0xFF]--;
        j = min;
        // Removing a sample can only raise the minimum, so scanning upward from the old minimum
        // finds the new one. The histogram still holds f[i-order+1 .. p-1].
        while (histogram[j] == 0) {
          j++;
        }
        min = j;
      }

      // leave the histogram empty for the next line
      for (i = p - order; i < p; i++) {
        v = (f[i]&0xFF);
        histogram[v]--;
      }
    } else {
      min = 255;
      for (i = 0; i < order; i++) {
        v = (f[i]&0xFF);
        histogram[v]++;
        if (v < min) {
          min = v;
        }
      }

      for (i = 0; i < order; i++) {
        v = (f[i + order]&0xFF);
        histogram[v]++;
        if (v < min) {
          min = v;
        }
        g[i] = (byte) min;
      }

      // In the steady state, add the sample entering at i + order, record the minimum, then drop
      // the sample leaving at i - order.
      for (; i < p - order; i++) {
        v = (f[i + order]&0xFF);
        histogram[v]++;
        if (v < min) {
          min = v;
        }
        g[i] = (byte) min;
        histogram[(f[i - order]&0xFF)]--;
        j = min;
        while (histogram[j] == 0) {
          j++;
        }
        min = j;
      }

      // For the last order outputs no sample enters, and one sample leaves per step.
      for (i = p - order; i < p; i++) {
        g[i] = (byte) min;
        histogram[(f[i - order]&0xFF)]--;
        j = min;
        while (histogram[j] == 0) {
          j++;
        }
        min = j;
      }

      // leave the histogram empty for the next line
      for (i = p - order; i < p; i++) {
        v = (f[i]&0xFF);
        histogram[v]--;
      }
    }

  }

}
