package app.filter;

import java.util.Arrays;

/** Internal class that performs the separable maximum filters.
 *  This class takes a range of lines that it must process,
 *  configured with method {@link #setRange(int, int)}.
 */
final class ByteMaxWorker extends Thread {
  /** The range of lines to process. */
  private int lowLimit, hiLimit;
  /** The map of occurrences of values in each window. */
  private int[] map = new int[256];
  /** Used as buffers for reading and writing. */
  private byte[] buf = null, tmp = null;
  /** Lock object. */
  public Object lock = new Object();
  /** A flag to indicate there is new work. */
  private boolean ready = false;
  /** Reference to the morphological filter that owns this worker. */
  private MorphologyEngine owner;

  /** Sole constructor. */
  public ByteMaxWorker(MorphologyEngine owner) {
    super();
    this.owner = owner;
  }

  /** Sets the range of lines to be processed.
   *  @param l1 start line.
   *  @param l2 end line.
   */
  public final void setRange(int l1, int l2) {
    this.lowLimit = l1;
    this.hiLimit = l2;
    // Buffers hold one anti-diagonal, which is never longer than the larger image side. They are
    // reallocated only when that size changes, so batches of the same shape reuse them.
    int m = Math.max(owner.width, owner.height);
    if (buf == null || buf.length != m) {
      tmp = null;
      buf = null;
      buf = new byte[m];
      tmp = new byte[m];
    }
  }

  /** This method runs the thread.
   */
  public final void run() {
    while (true) {
      synchronized (lock) {
        try {
          // Reporting idle while holding the lock, right before wait, means the owner's notify on
          // this lock cannot arrive before this thread waits, because it blocks until wait
          // releases the lock. The first pass reports readiness with no work done.
          owner.workerFinished();
          lock.wait();
        } catch (InterruptedException ie) {
          ie.printStackTrace();
        }
      } // sync

      int t = owner.type;
      int l = owner.width;
      int c = owner.height;
      int p = owner.channels;
      int q = l-1;
      int k = 0;
      int n = 0;

      // slidingMax leaves every histogram count back at zero, so one clear per batch serves all
      // channels and diagonals.
      Arrays.fill(map, 0);

      switch (t) {
        case Operations.BYTE: {
          byte[] src, dst;
          for (int pl = 0; pl < p; pl++) {
            src = (byte[])owner.inputRows[pl];
            dst = (byte[])owner.outputRows[pl];
            // k numbers the anti-diagonals of this channel: first those starting at the last
            // column, then those starting at the first row. Only indices in [lowLimit, hiLimit)
            // are filtered here, so the range counts diagonals, not lines.
            k = 0;
            // Filter the anti-diagonals that start at the last column
            for (int i = c-1, j = src.length-1; i >= 0; i--, j -= l) {
              n = 0;
              if (lowLimit <= k && k < hiLimit) {
                // Adding width-1 to b moves one row down and one column left, and a and row stop
                // the walk at the first column or the last row. For width 4 and height 3, starting
                // at index 3 reads 3, 6, 9.
                for (int b = j, a = q, row = i; a >= 0 && row < c; a--, row++, b += q) buf[n++] = src[b];
                slidingMax(buf, owner.order, tmp, n);
                for (int b = j, a = 0; a < n; a++, b += q)
                  dst[b] = tmp[a];
              }
              k++;
            }
            // Filter the anti-diagonals that start at the first row
            for (int i = q; i >= 0; i--) {
              n = 0;
              if (lowLimit <= k && k < hiLimit) {
                for (int b = i, a = i, row = 0; a >= 0 && row < c; a--, row++, b += q) buf[n++] = src[b];
                slidingMax(buf, owner.order, tmp, n);
                for (int b = i, a = 0; a < n; a++, b += q)
                  dst[b] = tmp[a];
              }
              k++;
            }
          } // for channels
          break;
        }
        default: {
          throw new IllegalArgumentException("Type not supported (yet).");
        }
      } // switch

    } // while(true)
  }

  /** Computes the sliding maximum filter.
   */
  private void slidingMax(final byte[] in, final int w, final byte[] out, final int n) {
    // out[i] is the maximum of in[max(0,i-w)..min(n-1,i+w)]. With w=1, in={3,1,4,1,5} gives
    // out={3,4,4,5,5}. Values are read unsigned through &0xFF to index the 256-entry histogram,
    // which must be all zero on entry and is all zero on return.
    int max = 0, v = 0;

    // When n<=w every window spans the whole signal, so all outputs equal its maximum and the
    // histogram is untouched.
    if (n <= w) {
      max = 0;
      for (int j = 0; j < n; j++) if (max < (in[j]&0xFF)) max = in[j]&0xFF;
      for (int j = 0; j < n; j++) out[j] = (byte)max;
    } else if (n <= (w<<1)) { // If the window size is larger than half the signal size, then use the Huang's algorithm.
      max = 0;
      // Initialize the histogram and find the maximum of the first window
      for (int i = 0; i < w; i++) {
        v = in[i]&0xFF;
        map[v]++;
        if (max < v) max = v;
      }
      // Initialize the first output values.
      for (int i = 0; i+w < n; i++) {
        v = in[i+w]&0xFF;
        map[v]++;
        if (max < v) max = v;
        out[i] = (byte)max;
      }
      // Initialize the last output values.
      int i;
      // These windows cover the whole signal.
      for (i = n-w; i < w && i < n; i++) out[i] = (byte)max;
      // From index w on, the leftmost value leaves after each output. The maximum can then only
      // fall, so scanning downward finds the new one, and the scan stops because the window is
      // never empty.
      for (; i < n; i++) {
        out[i] = (byte)max;
        map[in[i-w]&0xFF]--; // delete the entry that just went out of the window
        while (map[max] == 0) max--; // update the maximum
      }
      // Only in[n-w..n-1] are still counted here, and removing them restores the all-zero
      // histogram for the next call.
      for (i = n-w; i < n; i++) map[in[i]&0xFF]--; // delete the repeating initialized entries from the histogram.
    } else { // traditional case
      max = 0;
      // Initialize the histogram and find the maximum of the first window
      for (int i = 0; i < w; i++) {
        v = in[i]&0xFF;
        map[v]++;
        if (max < v) max = v;
      }
      // Initialize the first output values.
      int i;
      for (i = 0; i < w; i++) {
        v = in[i+w]&0xFF;
        map[v]++;
        if (max < v) max = v;
        out[i] = (byte)max;
      }
      // Initialize the middle and lower output values.
      for (; i < n-w; i++) {
        v = in[i+w]&0xFF;
        map[v]++;
        if (max < v) max = v;
        out[i] = (byte)max;
        map[(in[i-w]&0xFF)]--; // delete the entry that just went out of the window
        while (map[max] == 0) max--; // update the maximum
      }
      // Initialize the last output values.
      for (i = n-w; i < n; i++) {
        out[i] = (byte)max;
        map[(in[i-w]&0xFF)]--; // delete the entry that just went out of the window
        while (map[max] == 0) max--; // update the maximum
      }
      for (i = n-w; i < n; i++) map[in[i]&0xFF]--; // delete the repeating initialized entries from the histogram.
    }
  } // slidingMax

} // ByteMaxWorker
