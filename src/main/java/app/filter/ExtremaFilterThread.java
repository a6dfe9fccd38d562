/*
 * Worker thread for a MorphPipeline that runs a minimum filter along the anti-diagonals of a
 * single-channel image. For each diagonal it owns, it copies the diagonal from inputData into a
 * scratch array, filters it with a two-pass sliding minimum, and writes the result back to the
 * same pixel positions in outputData. The controller first calls setRange to choose this worker's
 * diagonals and to size the scratch arrays for the current data type, then notifies lock. Between
 * images, run reports through onWorkerDone and sleeps on lock. The three slidingExtrema methods
 * run the same algorithm on different element types, and each uses that type's first scratch array
 * as its intermediate buffer.
 */
package app.filter;

final class ExtremaFilterThread
  extends Thread
{
  /**
   * Half-open range [rangeStart, rangeEnd) of diagonal numbers u. u runs from 0 to height-1 over
   * the diagonals that start on the right-most column, then continues up to height+width-1 over
   * those that start on the top row.
   */
  private int rangeStart, rangeEnd;
  /**
   * In each set, scratch1 is the reversed intermediate buffer inside the filter, scratch2 holds
   * the diagonal copied out of the input, and scratch3 holds the filtered diagonal. Only the set
   * for the current data type is allocated, and SHORT uses the int set.
   */
  private int[] intScratch1 = null, intScratch2 = null, intScratch3 = null;
  private float[] floatScratch1 = null, floatScratch2 = null, floatScratch3 = null;
  private double[] doubleScratch1 = null, doubleScratch2 = null, doubleScratch3 = null;
  /**
   * Monitor that run waits on between images. Under Java's rules, the controller must hold it to
   * call notify and start a pass.
   */
  public Object lock = new Object();
  private boolean running = false;
  /**
   * Shared pipeline state, read on every pass: width, height, channel count, data type, order, and
   * the input and output arrays.
   */
  private MorphPipeline source;

  // Constructor(s) ============================================================

  public ExtremaFilterThread(MorphPipeline source) {
    super();
    this.source = source;
  }

  // Class methods =============================================================

  /**
   * @param start index of line at which to start the extrema search.
   * @param end index of line at which to end the extrema search.
   */
  public final void setRange(int start, int end) {
    // The diagonal stride in run assumes one sample per pixel, so multi-channel images are
    // rejected here before any field changes.
    if (source.channels != 1) {
      throw new IllegalArgumentException("Only single channel supported (so far).");
    }

    this.rangeStart = start;
    this.rangeEnd = end;
    // A diagonal has at most min(width, height) pixels, so arrays of max(width, height) elements
    // fit every diagonal of the image.
    int length = Math.max(source.width, source.height);
    switch (source.dataType) {
      case Operations.SHORT:
      case Operations.INTEGER:
        // Arrays of the other types are dropped so that only one set is held. The current set is
        // reallocated only when the required length changes, so images of the same size reuse it.
        doubleScratch1 = doubleScratch2 = doubleScratch3 = null;
        floatScratch1 = floatScratch2 = floatScratch3 = null;
        if (intScratch1 == null || intScratch1.length != length) {
          intScratch1 = intScratch2 = intScratch3 = null;
          intScratch1 = new int[length];
          intScratch2 = new int[length];
          intScratch3 = new int[length];
        }

        break;

      case Operations.FLOAT:
        intScratch1 = intScratch2 = intScratch3 = null;
        doubleScratch1 = doubleScratch2 = doubleScratch3 = null;
        if (floatScratch1 == null || floatScratch1.length != length) {
          floatScratch1 = floatScratch2 = floatScratch3 = null;
          floatScratch1 = new float[length];
          floatScratch2 = new float[length];
          floatScratch3 = new float[length];
        }

        break;

      case Operations.DOUBLE:
        intScratch1 = intScratch2 = intScratch3 = null;
        floatScratch1 = floatScratch2 = floatScratch3 = null;
        if (doubleScratch1 == null || doubleScratch1.length != length) {
          doubleScratch1 = doubleScratch2 = doubleScratch3 = null;
          doubleScratch1 = new double[length];
          doubleScratch2 = new double[length];
          doubleScratch3 = new double[length];
        }

        break;

      // Any other data type is rejected, which leaves the scratch arrays as they were after the
      // previous call.
      default:
        throw new IllegalArgumentException("Type not supported (yet).");
    }
  }

  @Override
  public final void run() {
    // Each iteration handles one image. The worker reports through onWorkerDone before waiting, so
    // the very first call announces that the thread is idle, and later calls announce that the
    // previous image is finished.
    for (;;) {
      synchronized (lock) {
        try {
          // onWorkerDone is called while holding lock, and wait releases it only afterwards. A
          // controller that notifies while synchronized on lock therefore cannot signal before
          // this thread is waiting.
          source.onWorkerDone();
          lock.wait();
        } catch (InterruptedException x) {
          Thread.currentThread().interrupt();
          return;
        }
      }

      // These values are read after waking, so each pass sees the current image. They must match
      // the dimensions and type that setRange sized the scratch arrays for, or the scratch
      // references may be null or too short.
      int type = source.dataType;
      int width = source.width;
      int height = source.height;
      // Adding width - 1 to an index moves one row down and one column left, which is the step
      // between neighbours on an anti-diagonal.
      int last = width - 1;

      // each image is processed along its anti-diagonals: first those starting
      // at the right-most column (bottom row upwards), then those starting at
      // the top row (right to left)
      switch (type) {
        case Operations.SHORT: {
          short[] backShort = (short[]) source.inputData;
          short[] dstShort = (short[]) source.outputData;
          // idxHorz0 starts at the last element, the bottom-right pixel, and goes up one row per
          // v. It is therefore always the right-most pixel of row v, where diagonal u = height-1-v
          // begins.
          int idxHorz0 = backShort.length - 1;
          int u = 0;
          for (int v = height - 1; v >= 0; v--, u++, idxHorz0 -= width) {
            // Diagonals outside the range are skipped, but u still advances for them, so diagonal
            // numbers mean the same thing in every worker.
            if (rangeStart <= u && u < rangeEnd) {
              // copy diagonal from back buffer into scratch array
              int idxAux = 0;
              // The walk stops at whichever limit comes first, the left edge (k) or the bottom row
              // (j), so the diagonal from row v has min(width, height - v) pixels. For example,
              // with width 4, height 3 and v = 1, it copies 2 pixels, at indices 7 and 10.
              for (int k = last, j = v, i = idxHorz0; k >= 0 && j < height; k--, j++) {
                // Masking with 0xFFFF reads SHORT samples as unsigned values 0..65535, so the
                // minimum orders them that way. The cast back when writing restores the same 16
                // bits.
                intScratch2[idxAux++] = (backShort[i] & 0xFFFF);
                i += last;
              }

              // filter the scratch array
              slidingExtremaInt(intScratch2, source.order, intScratch3, idxAux);

              // copy result back to (destination) buffer
              for (int n = 0, i = idxHorz0; n < idxAux; n++, i += last) {
                dstShort[i] = (short) intScratch3[n];
              }
            }
          }
          // Diagonals that start on the top row at column h continue the u numbering after the
          // first family. They run down-left for min(h + 1, height) pixels.
          for (int h = last; h >= 0; h--, u++) {
            if (rangeStart <= u && u < rangeEnd) {
              int idxAux = 0;
              for (int l = h, j = 0, i = h; l >= 0 && j < height; l--, j++) {
                intScratch2[idxAux++] = (backShort[i] & 0xFFFF);
                i += last;
              }

              slidingExtremaInt(intScratch2, source.order, intScratch3, idxAux);

              for (int n = 0, i = h; n < idxAux; n++, i += last) {
                dstShort[i] = (short) intScratch3[n];
              }
            }
          }

          break;
        }

        // Same traversal as the SHORT case, except that int samples are copied without masking.
        case Operations.INTEGER: {
          int[] backInt = (int[]) source.inputData;
          int[] dstInt = (int[]) source.outputData;
          int idxHorz0 = backInt.length - 1;
          int u = 0;
          for (int v = height - 1; v >= 0; v--, u++, idxHorz0 -= width) {
            if (rangeStart <= u && u < rangeEnd) {
              // copy diagonal from back buffer into scratch array
              int idxAux = 0;
              for (int k = last, j = v, i = idxHorz0; k >= 0 && j < height; k--, j++) {
                intScratch2[idxAux++] = backInt[i];
                i += last;
              }

              // filter the scratch array
              slidingExtremaInt(intScratch2, source.order, intScratch3, idxAux);

              // copy result back to (destination) buffer
              for (int n = 0, i = idxHorz0; n < idxAux; n++, i += last) {
                dstInt[i] = intScratch3[n];
              }
            }
          }
          for (int h = last; h >= 0; h--, u++) {
            if (rangeStart <= u && u < rangeEnd) {
              int idxAux = 0;
              for (int l = h, j = 0, i = h; l >= 0 && j < height; l--, j++) {
                intScratch2[idxAux++] = backInt[i];
                i += last;
              }

              slidingExtremaInt(intScratch2, source.order, intScratch3, idxAux);

              for (int n = 0, i = h; n < idxAux; n++, i += last) {
                dstInt[i] = intScratch3[n];
              }
            }
          }

          break;
        }

        // FLOAT and DOUBLE repeat this traversal with their own scratch arrays and their own
        // filter method.
        case Operations.FLOAT: {
          float[] backFloat = (float[]) source.inputData;
          float[] dstFloat = (float[]) source.outputData;
          int idxHorz0 = backFloat.length - 1;
          int u = 0;
          for (int v = height - 1; v >= 0; v--, u++, idxHorz0 -= width) {
            if (rangeStart <= u && u < rangeEnd) {
              // copy diagonal from back buffer into scratch array
              int idxAux = 0;
              for (int k = last, j = v, i = idxHorz0; k >= 0 && j < height; k--, j++) {
                floatScratch2[idxAux++] = backFloat[i];
                i += last;
              }

              // filter the scratch array
              slidingExtremaFloat(floatScratch2, source.order, floatScratch3, idxAux);

              // copy result back to (destination) buffer
              for (int n = 0, i = idxHorz0; n < idxAux; n++, i += last) {
                dstFloat[i] = floatScratch3[n];
              }
            }
          }
          for (int h = last; h >= 0; h--, u++) {
            if (rangeStart <= u && u < rangeEnd) {
              int idxAux = 0;
              for (int l = h, j = 0, i = h; l >= 0 && j < height; l--, j++) {
                floatScratch2[idxAux++] = backFloat[i];
                i += last;
              }

              slidingExtremaFloat(floatScratch2, source.order, floatScratch3, idxAux);

              for (int n = 0, i = h; n < idxAux; n++, i += last) {
                dstFloat[i] = floatScratch3[n];
              }
            }
          }

          break;
        }

        case Operations.DOUBLE: {
          double[] backDouble = (double[]) source.inputData;
          double[] dstDouble = (double[]) source.outputData;
          int idxHorz0 = backDouble.length - 1;
          int u = 0;
          for (int v = height - 1; v >= 0; v--, u++, idxHorz0 -= width) {
            if (rangeStart <= u && u < rangeEnd) {
              // copy diagonal from back buffer into scratch array
              int idxAux = 0;
              for (int k = last, j = v, i = idxHorz0; k >= 0 && j < height; k--, j++) {
                doubleScratch2[idxAux++] = backDouble[i];
                i += last;
              }

              // filter the scratch array
              slidingExtremaDouble(doubleScratch2, source.order, doubleScratch3, idxAux);

              // copy result back to (destination) buffer
              for (int n = 0, i = idxHorz0; n < idxAux; n++, i += last) {
                dstDouble[i] = doubleScratch3[n];
              }
            }
          }
          for (int h = last; h >= 0; h--, u++) {
            if (rangeStart <= u && u < rangeEnd) {
              int idxAux = 0;
              for (int l = h, j = 0, i = h; l >= 0 && j < height; l--, j++) {
                doubleScratch2[idxAux++] = backDouble[i];
                i += last;
              }

              slidingExtremaDouble(doubleScratch2, source.order, doubleScratch3, idxAux);

              for (int n = 0, i = h; n < idxAux; n++, i += last) {
                dstDouble[i] = doubleScratch3[n];
              }
            }
          }

          break;
        }

        default:
          // Only types that setRange also rejects reach this branch.
          throw new IllegalArgumentException("Type not supported (yet).");
      }
    }
  }

  /**
   * Sliding minimum filter, done in two passes: the first one writes into the
   * scratch array in reverse order, the second one reads it forwardly and
   * writes the result in reverse order again.
   * 
   * @param input input array.
   * @param size order (length) of the structuring element.
   * @param output result of the extremum filter.
   * @param length maximum number of elements to process
   */
  private final void slidingExtremaInt(int[] input, int size, int[] output, int length) {
    // Pass one overwrites intScratch1, so neither input nor output may be that array; run passes
    // intScratch2 and intScratch3. min accumulates only in the tail, where i > bound (the last
    // size positions), and is reset whenever ff restarts.
    int min = Integer.MAX_VALUE;
    int count = 0;
    int last = length - 1;
    int bound = last - size;
    // ff is the held candidate. It is kept while it stays below each incoming value, for at most
    // size steps (counted by count). Otherwise it restarts from the current value, or from the
    // tail minimum once a full hold ends in the tail.
    int ff = Integer.MAX_VALUE;
    int lastFF;
    int val, lastMin;
    for (int i = 0, k = last; i < length; i++) {
      lastMin = min;
      lastFF = ff;
      val = input[i];
      if (i > bound) {
        min = lastMin > val ? val : lastMin;
      } else {
        min = Integer.MAX_VALUE;
      }
      if (lastFF < val && count < size) {
        ff = lastFF;
        count++;
      } else {
        if (i > bound && count >= size) {
          ff = min;
        } else {
          ff = val;
        }
        min = Integer.MAX_VALUE;
        count = 0;
      }

      // The first size outputs have no value that has left the window. Later outputs also fold in
      // input[i - size], the oldest value the window covers. Writing at k - i stores this pass in
      // reverse order.
      if (i - size < 0) {
        intScratch1[k - i] = ff;
      } else {
        intScratch1[k - i] = Math.min(ff, input[i - size]);
      }
    }

    // go over the filtered array forwardly
    int h = Integer.MAX_VALUE;
    int lastH;
    ff = Integer.MAX_VALUE;
    count = 0;
    val = Integer.MAX_VALUE;
    int lastVal;
    for (int i = 0, k = last; i < length; i++) {
      lastH = h;
      lastFF = ff;
      lastVal = val;
      val = intScratch1[i];
      // h starts at the first value and afterwards is lowered only by a value below both its
      // predecessor and h. When a full hold of size steps ends, h replaces ff.
      if (i == 0) {
        h = val;
      } else {
        if (val < lastVal && h > val) {
          h = val;
        } else {
          h = lastH;
        }
      }
      if (lastFF < val && count < size) {
        ff = lastFF;
        count++;
      } else {
        ff = count >= size ? h : val;
        h = Integer.MAX_VALUE;
        count = 0;
      }

      // Trace for input 3,1,2 with size 1: pass one stores 1,1,3, which are the backward minima
      // 3,1,1 in reverse, and pass two writes 1,1,1, the minimum of each value and its neighbours
      // on both sides.
      output[k - i] = (i < size) ? ff : Math.min(ff, intScratch1[i - size]);
    }
  }

  /**
   * Same two passes as slidingExtremaInt, with Double.MAX_VALUE as the empty value and
   * doubleScratch1 as the reversed intermediate buffer. input and output must therefore be other
   * arrays.
   */
  private final void slidingExtremaDouble(double[] input, int size, double[] output, int length) {
    double min = Double.MAX_VALUE;
    int count = 0;
    int last = length - 1;
    int bound = last - size;
    double ff = Double.MAX_VALUE;
    double lastFF;
    double val, lastMin;
    for (int i = 0, k = last; i < length; i++) {
      lastMin = min;
      lastFF = ff;
      val = input[i];
      if (i > bound) {
        min = lastMin > val ? val : lastMin;
      } else {
        min = Double.MAX_VALUE;
      }
      if (lastFF < val && count < size) {
        ff = lastFF;
        count++;
      } else {
        if (i > bound && count >= size) {
          ff = min;
        } else {
          ff = val;
        }
        min = Double.MAX_VALUE;
        count = 0;
      }

      if (i - size < 0) {
        doubleScratch1[k - i] = ff;
      } else {
        doubleScratch1[k - i] = Math.min(ff, input[i - size]);
      }
    }

    // go over the filtered array forwardly
    double h = Double.MAX_VALUE;
    double lastH;
    ff = Double.MAX_VALUE;
    count = 0;
    val = Double.MAX_VALUE;
    double lastVal;
    for (int i = 0, k = last; i < length; i++) {
      lastH = h;
      lastFF = ff;
      lastVal = val;
      val = doubleScratch1[i];
      if (i == 0) {
        h = val;
      } else {
        if (val < lastVal && h > val) {
          h = val;
        } else {
          h = lastH;
        }
      }
      if (lastFF < val && count < size) {
        ff = lastFF;
        count++;
      } else {
        ff = count >= size ? h : val;
        h = Double.MAX_VALUE;
        count = 0;
      }

      output[k - i] = (i < size) ? ff : Math.min(ff, doubleScratch1[i - size]);
    }
  }

  /**
   * Same two passes as slidingExtremaInt, with Float.MAX_VALUE as the empty value and
   * floatScratch1 as the intermediate buffer. input and output must therefore be other arrays.
   */
  private final void slidingExtremaFloat(float[] input, int size, float[] output, int length) {
    float min = Float.MAX_VALUE;
    int count = 0;
    int last = length - 1;
    int bound = last - size;
    float ff = Float.MAX_VALUE;
    float lastFF;
    float val, lastMin;
    for (int i = 0, k = last; i < length; i++) {
      lastMin = min;
      lastFF = ff;
      val = input[i];
      if (i > bound) {
        min = lastMin > val ? val : lastMin;
      } else {
        min = Float.MAX_VALUE;
      }
      if (lastFF < val && count < size) {
        ff = lastFF;
        count++;
      } else {
        if (i > bound && count >= size) {
          ff = min;
        } else {
          ff = val;
        }
        min = Float.MAX_VALUE;
        count = 0;
      }

      if (i - size < 0) {
        floatScratch1[k - i] = ff;
      } else {
        floatScratch1[k - i] = Math.min(ff, input[i - size]);
      }
    }

    // go over the filtered array forwardly
    float h = Float.MAX_VALUE;
    float lastH;
    ff = Float.MAX_VALUE;
    count = 0;
    val = Float.MAX_VALUE;
    float lastVal;
    for (int i = 0, k = last; i < length; i++) {
      lastH = h;
      lastFF = ff;
      lastVal = val;
      val = floatScratch1[i];
      if (i == 0) {
        h = val;
      } else {
        if (val < lastVal && h > val) {
          h = val;
        } else {
          h = lastH;
        }
      }
      if (lastFF < val && count < size) {
        ff = lastFF;
        count++;
      } else {
        ff = count >= size ? h : val;
        h = Float.MAX_VALUE;
        count = 0;
      }

      output[k - i] = (i < size) ? ff : Math.min(ff, floatScratch1[i - size]);
    }
  }
}
