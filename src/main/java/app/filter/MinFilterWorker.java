/*
 * Runs a one-dimensional minimum filter along every down-right diagonal of a single-band image
 * stored as short, int, float or double samples, on a worker thread. Each cycle the thread reports
 * itself idle through settings.signalWorkerDone, waits on lock, processes the diagonals numbered
 * rowStart to rowEnd - 1, and loops. setRange must run first, because it rejects multi-band images
 * and allocates the Pass, Line and Out buffers for the current type only. Each diagonal is copied
 * into a Line buffer, filtered by the matching two-pass routine into an Out buffer, and written
 * back along the same diagonal.
 */
package app.filter;

final class MinFilterWorker extends Thread {

  /**
   * Start of the diagonal index range [rowStart, rowEnd). run numbers the h diagonals starting in
   * column 0 from the bottom row up as 0 to h-1, then the w-1 diagonals starting in row 0 at
   * columns 1 to w-1 as h onwards.
   */
  private int rowStart;

  private int rowEnd;

  /**
   * Holds the first pass's result of minFilterInts, written in reverse order. It also serves short
   * samples.
   */
  private int[] intPass;

  /**
   * One diagonal's samples as ints; intOut receives its filtered values.
   */
  private int[] intLine;

  private int[] intOut;

  /**
   * Float counterparts of the int buffers, used only by minFilterFloats.
   */
  private float[] floatPass;

  private float[] floatLine;

  private float[] floatOut;

  /**
   * Double counterparts of the int buffers, used only by minFilterDoubles.
   */
  private double[] doublePass;

  private double[] doubleLine;

  private double[] doubleOut;

  public Object lock;

  private boolean running;

  private ForwardMorph settings;

  public MinFilterWorker(ForwardMorph settings) {
    super();
    intPass = null;
    intLine = null;
    intOut = null;
    floatPass = null;
    floatLine = null;
    floatOut = null;
    doublePass = null;
    doubleLine = null;
    doubleOut = null;
    lock = new Object();
    running = false;
    this.settings = settings;
  }

  public final void setRange(int rowStart, int rowEnd) {
    // run steps along a diagonal by w + 1, which assumes one sample per pixel.
    if (settings.numBands != 1) {
      throw new IllegalArgumentException(
          "Only single channel supported (so far).");
    }
    this.rowStart = rowStart;
    this.rowEnd = rowEnd;
    // max(width, height) bounds every diagonal's length.
    final int SIZE = Math.max(settings.width, settings.height);
    switch (settings.type) {
    // int and unsigned short samples share the int buffers
    case Operations.INTEGER:
    case Operations.SHORT:
      // The buffers of the other types are dropped so that only one set stays referenced. The
      // current set is kept when its length already matches.
      floatPass = floatLine = floatOut = null;
      doublePass = doubleLine = doubleOut = null;
      // The three buffers are allocated together, so checking the length of intPass covers intLine
      // and intOut.
      if (intPass == null || intPass.length != SIZE) {
        intPass = null;
        intPass = new int[SIZE];
        intLine = new int[SIZE];
        intOut = new int[SIZE];
      }
      break;
    // float samples
    case Operations.FLOAT:
      intPass = intLine = intOut = null;
      doublePass = doubleLine = doubleOut = null;
      if (floatPass == null || floatPass.length != SIZE) {
        floatPass = null;
        floatPass = new float[SIZE];
        floatLine = new float[SIZE];
        floatOut = new float[SIZE];
      }
      break;
    // double samples
    case Operations.DOUBLE:
      intPass = intLine = intOut = null;
      floatPass = floatLine = floatOut = null;
      if (doublePass == null || doublePass.length != SIZE) {
        doublePass = null;
        doublePass = new double[SIZE];
        doubleLine = new double[SIZE];
        doubleOut = new double[SIZE];
      }
      break;
    default:
      throw new IllegalArgumentException("Type not supported (yet).");
    }
  }

  @Override
  public final void run() {
    while (true) {
      synchronized (lock) {
        try {
          settings.signalWorkerDone();
          // The worker reports itself idle while holding lock, and wait releases the lock.
          // Processing resumes only when wait returns.
          lock.wait();
        } catch (InterruptedException ex) {
          // An interrupt ends the thread after its interrupted flag is restored.
          Thread.currentThread().interrupt();
          return;
        }
      }

      int x, y, idx, ii;
      int loopCount, loopCountOld, li;
      // Settings are read afresh each cycle, so the buffers that setRange allocated must match the
      // type read here.
      final int type = settings.type;
      final int w = settings.width;
      final int h = settings.height;
      // step from one pixel to the next along a diagonal
      int tw = w + 1;

      switch (type) {
      case Operations.SHORT:
        short[] filterDataS, dstDataS;
        filterDataS = (short[]) settings.sourceData;
        dstDataS = (short[]) settings.targetData;
        li = 0;
        y = h - 1;
        // idx is row y at column 0, and moving up one row subtracts w.
        idx = y * w;
        // diagonals starting in the first column, bottom to top
        while (y >= 0) {
          if (rowStart <= li && li < rowEnd) {
            loopCountOld = 0;
            ii = idx;
            int y2 = y;
            // The walk stops at the bottom or the right edge, whichever comes first.
            for (x = 0; x < w; x++, y2++) {
              if (y2 >= h) {
                break;
              }
              // Masking reads the short as unsigned, from 0 to 65535, so the int minimum orders
              // samples that way.
              intLine[loopCountOld++] = filterDataS[ii] & 0x0000FFFF;
              ii += tw;
            }
            // Only the first loopCountOld entries of intLine are valid, and the filter reads and
            // writes no further than that.
            minFilterInts(intLine, settings.order, intOut, loopCountOld);
            loopCount = 0;
            ii = idx;
            while (loopCount < loopCountOld) {
              // The cast back to short keeps the low 16 bits, which restores the masked sample.
              dstDataS[ii] = (short) intOut[loopCount++];
              ii += tw;
            }
          }
          --y;
          ++li;
          idx -= w;
        }
        // diagonals starting in the first row
        x = 1;
        while (x < w) {
          if (rowStart <= li && li < rowEnd) {
            loopCountOld = 0;
            // In row 0 the index of column x is x itself.
            ii = x;
            int y2 = 0;
            for (int x2 = x; x2 < w; x2++, y2++) {
              if (y2 >= h) {
                break;
              }
              intLine[loopCountOld++] = filterDataS[ii] & 0x0000FFFF;
              ii += tw;
            }
            minFilterInts(intLine, settings.order, intOut, loopCountOld);
            loopCount = 0;
            ii = x;
            while (loopCount < loopCountOld) {
              dstDataS[ii] = (short) intOut[loopCount++];
              ii += tw;
            }
          }
          ++x;
          ++li;
        }
        break;

      // The int, float and double cases repeat the short case's walk with their own arrays and no
      // masking.
      case Operations.INTEGER:
        int[] filterDataI, dstDataI;
        filterDataI = (int[]) settings.sourceData;
        dstDataI = (int[]) settings.targetData;

        li = 0;
        y = h - 1;
        idx = y * w;
        while (y >= 0) {
          if (rowStart <= li && li < rowEnd) {
            loopCountOld = 0;
            ii = idx;
            int y2 = y;
            for (x = 0; x < w; x++, y2++) {
              if (y2 >= h) {
                break;
              }
              intLine[loopCountOld++] = filterDataI[ii];
              ii += tw;
            }
            minFilterInts(intLine, settings.order, intOut, loopCountOld);
            loopCount = 0;
            ii = idx;
            while (loopCount < loopCountOld) {
              dstDataI[ii] = intOut[loopCount++];
              ii += tw;
            }
          }
          --y;
          ++li;
          idx -= w;
        }
        x = 1;
        while (x < w) {
          if (rowStart <= li && li < rowEnd) {
            loopCountOld = 0;
            ii = x;
            int y2 = 0;
            for (int x2 = x; x2 < w; x2++, y2++) {
              if (y2 >= h) {
                break;
              }
              intLine[loopCountOld++] = filterDataI[ii];
              ii += tw;
            }
            minFilterInts(intLine, settings.order, intOut, loopCountOld);
            loopCount = 0;
            ii = x;
            while (loopCount < loopCountOld) {
              dstDataI[ii] = intOut[loopCount++];
              ii += tw;
            }
          }
          ++x;
          ++li;
        }
        break;

      case Operations.FLOAT:
        float[] filterDataF, dstDataF;
        filterDataF = (float[]) settings.sourceData;
        dstDataF = (float[]) settings.targetData;

        li = 0;
        y = h - 1;
        idx = y * w;
        while (y >= 0) {
          if (rowStart <= li && li < rowEnd) {
            loopCountOld = 0;
            ii = idx;
            int y2 = y;
            for (x = 0; x < w; x++, y2++) {
              if (y2 >= h) {
                break;
              }
              floatLine[loopCountOld++] = filterDataF[ii];
              ii += tw;
            }
            minFilterFloats(floatLine, settings.order, floatOut, loopCountOld);
            loopCount = 0;
            ii = idx;
            while (loopCount < loopCountOld) {
              dstDataF[ii] = floatOut[loopCount++];
              ii += tw;
            }
          }
          --y;
          ++li;
          idx -= w;
        }
        x = 1;
        while (x < w) {
          if (rowStart <= li && li < rowEnd) {
            loopCountOld = 0;
            ii = x;
            int y2 = 0;
            for (int x2 = x; x2 < w; x2++, y2++) {
              if (y2 >= h) {
                break;
              }
              floatLine[loopCountOld++] = filterDataF[ii];
              ii += tw;
            }
            minFilterFloats(floatLine, settings.order, floatOut, loopCountOld);
            loopCount = 0;
            ii = x;
            while (loopCount < loopCountOld) {
              dstDataF[ii] = floatOut[loopCount++];
              ii += tw;
            }
          }
          ++x;
          ++li;
        }
        break;

      case Operations.DOUBLE:
        double[] filterDataD, dstDataD;
        filterDataD = (double[]) settings.sourceData;
        dstDataD = (double[]) settings.targetData;

        li = 0;
        y = h - 1;
        idx = y * w;
        while (y >= 0) {
          if (rowStart <= li && li < rowEnd) {
            loopCountOld = 0;
            ii = idx;
            int y2 = y;
            for (x = 0; x < w; x++, y2++) {
              if (y2 >= h) {
                break;
              }
              doubleLine[loopCountOld++] = filterDataD[ii];
              ii += tw;
            }
            // minFilterDoubles reads only the first loopCountOld entries; the rest of doubleLine
            // holds older data.
            minFilterDoubles(doubleLine, settings.order, doubleOut,
                loopCountOld);
            loopCount = 0;
            ii = idx;
            while (loopCount < loopCountOld) {
              dstDataD[ii] = doubleOut[loopCount++];
              ii += tw;
            }
          }
          --y;
          ++li;
          idx -= w;
        }
        x = 1;
        while (x < w) {
          if (rowStart <= li && li < rowEnd) {
            loopCountOld = 0;
            ii = x;
            int y2 = 0;
            for (int x2 = x; x2 < w; x2++, y2++) {
              if (y2 >= h) {
                break;
              }
              doubleLine[loopCountOld++] = filterDataD[ii];
              ii += tw;
            }
            minFilterDoubles(doubleLine, settings.order, doubleOut,
                loopCountOld);
            loopCount = 0;
            ii = x;
            while (loopCount < loopCountOld) {
              dstDataD[ii] = doubleOut[loopCount++];
              ii += tw;
            }
          }
          ++x;
          ++li;
        }
        break;

      default:
        throw new IllegalArgumentException("Type not supported (yet).");
      }

    }
  }

  /**
   * Applies two passes of a running-minimum scan to src[0..len-1] with window parameter order.
   * Each pass reads its input forwards and writes to index len2 - i, so the second pass restores
   * the original order in dst. With order 1 and src = 5,3,7,2,9, the first pass leaves 2,2,3,3,5
   * in intPass and the second writes 3,3,2,2,2, where each value is the minimum of its neighbours
   * within one position.
   */
  private void minFilterInts(int[] src, int order, int[] dst, int len) {
    int i, p1, p2, c1, c2, p2a, q2;
    int len2;

    p2a = 0;
    len2 = len - 1;
    q2 = len2 - order;
    // p2 is the held candidate and p2a counts how many further samples it has been kept. q2 = len
    // - 1 - order marks where the last order samples begin, and only past q2 does p1 collect a
    // running minimum.
    p1 = Integer.MAX_VALUE;
    p2 = Integer.MAX_VALUE;
    // first pass: scan src forwards, store reversed in intPass
    for (i = 0; i < len; i++) {
      c1 = src[i];
      if (i > q2) {
        p1 = p1 > c1 ? c1 : p1;
      } else {
        p1 = Integer.MAX_VALUE;
      }
      // The candidate is kept while it is smaller than the new sample and has been held fewer than
      // order times. Otherwise it is replaced by the new sample, or by p1 when a full hold ends
      // within the last order positions.
      if (p2 < c1 && p2a < order) {
        p2a++;
      } else {
        if (i > q2 && p2a >= order)
          p2 = p1;
        else
          p2 = c1;
        p2a = 0;
        p1 = Integer.MAX_VALUE;
      }

      // The first order outputs have no sample order positions back to combine with.
      if (i - order < 0) {
        intPass[len2 - i] = p2;
      } else {
        intPass[len2 - i] = Math.min(p2, src[i - order]);
      }
    }
    p1 = Integer.MAX_VALUE;
    p2 = Integer.MAX_VALUE;
    p2a = 0;
    // c1 starts at MAX_VALUE so that c2 holds a defined value on the first step, where the i == 0
    // branch ignores it.
    c1 = Integer.MAX_VALUE;

    // second pass: scan intPass forwards, store reversed in dst
    for (i = 0; i < len; i++) {
      c2 = c1;
      c1 = intPass[i];
      // Here p1 starts from the first value and is lowered only by a value smaller than both its
      // predecessor and p1.
      if (i == 0) {
        p1 = c1;
      } else if (c1 < c2 && p1 > c1) {
        p1 = c1;
      }

      if (p2 < c1 && p2a < order) {
        p2a++;
      } else {
        // Unlike the first pass, a full hold hands over to p1 anywhere in the line. In the order 1
        // example p1 is MAX_VALUE at that point, so dst[1] comes from intPass[i - order], which is
        // 3.
        if (p2a >= order)
          p2 = p1;
        else
          p2 = c1;
        p2a = 0;
        p1 = Integer.MAX_VALUE;
      }

      if (i < order) {
        dst[len2 - i] = p2;
      } else {
        dst[len2 - i] = Math.min(p2, intPass[i - order]);
      }
    }

  }

  /**
   * Runs the same two passes as minFilterInts on doubles, with doublePass as the intermediate
   * buffer and Double.MAX_VALUE as the starting candidate.
   */
  private void minFilterDoubles(double[] src, int order, double[] dst, int len) {
    int i, p2a, q2;
    int len2;
    double p1, p2, c1, c2;

    p2a = 0;
    len2 = len - 1;
    q2 = len2 - order;
    p1 = Double.MAX_VALUE;
    p2 = Double.MAX_VALUE;
    // first pass: scan src forwards, store reversed in doublePass
    for (i = 0; i < len; i++) {
      c1 = src[i];
      if (i > q2) {
        p1 = p1 > c1 ? c1 : p1;
      } else {
        p1 = Double.MAX_VALUE;
      }
      if (p2 < c1 && p2a < order) {
        p2a++;
      } else {
        if (i > q2 && p2a >= order)
          p2 = p1;
        else
          p2 = c1;
        p2a = 0;
        p1 = Double.MAX_VALUE;
      }

      if (i - order < 0) {
        doublePass[len2 - i] = p2;
      } else {
        doublePass[len2 - i] = Math.min(p2, src[i - order]);
      }
    }
    p1 = Double.MAX_VALUE;
    p2 = Double.MAX_VALUE;
    p2a = 0;
    c1 = Double.MAX_VALUE;

    // second pass: scan doublePass forwards, store reversed in dst
    for (i = 0; i < len; i++) {
      c2 = c1;
      c1 = doublePass[i];
      if (i == 0) {
        p1 = c1;
      } else if (c1 < c2 && p1 > c1) {
        p1 = c1;
      }

      if (p2 < c1 && p2a < order) {
        p2a++;
      } else {
        if (p2a >= order)
          p2 = p1;
        else
          p2 = c1;
        p2a = 0;
        p1 = Double.MAX_VALUE;
      }

      if (i < order) {
        dst[len2 - i] = p2;
      } else {
        dst[len2 - i] = Math.min(p2, doublePass[i - order]);
      }
    }
  }

  /**
   * Runs the float version of the same two passes, with floatPass as the intermediate buffer and
   * Float.MAX_VALUE as the starting candidate.
   */
  private void minFilterFloats(float[] src, int order, float[] dst, int len) {
    int i, p2a, q2;
    int len2;
    float p1, p2, c1, c2;

    p2a = 0;
    len2 = len - 1;
    q2 = len2 - order;
    p1 = Float.MAX_VALUE;
    p2 = Float.MAX_VALUE;
    // first pass: scan src forwards, store reversed in floatPass
    for (i = 0; i < len; i++) {
      c1 = src[i];
      if (i > q2) {
        p1 = p1 > c1 ? c1 : p1;
      } else {
        p1 = Float.MAX_VALUE;
      }
      if (p2 < c1 && p2a < order) {
        p2a++;
      } else {
        if (i > q2 && p2a >= order)
          p2 = p1;
        else
          p2 = c1;
        p2a = 0;
        p1 = Float.MAX_VALUE;
      }

      if (i - order < 0) {
        floatPass[len2 - i] = p2;
      } else {
        floatPass[len2 - i] = Math.min(p2, src[i - order]);
      }
    }
    p1 = Float.MAX_VALUE;
    p2 = Float.MAX_VALUE;
    p2a = 0;
    c1 = Float.MAX_VALUE;

    // second pass: scan floatPass forwards, store reversed in dst
    for (i = 0; i < len; i++) {
      c2 = c1;
      c1 = floatPass[i];
      if (i == 0) {
        p1 = c1;
      } else if (c1 < c2 && p1 > c1) {
        p1 = c1;
      }

      if (p2 < c1 && p2a < order) {
        p2a++;
      } else {
        if (p2a >= order)
          p2 = p1;
        else
          p2 = c1;
        p2a = 0;
        p1 = Float.MAX_VALUE;
      }

      if (i < order) {
        dst[len2 - i] = p2;
      } else {
        dst[len2 - i] = Math.min(p2, floatPass[i - order]);
      }
    }
  }

}
