package app.filter;

import java.util.Arrays;

/** A class that parallelizes the morphology algorithms.
 * It only has two public methods: process.
 */
public final class ParallelMorphFilter implements MorphPass {
  /** Arrays of workers. */
  private HistogramMaxWorker[] arrayWorkersA = null;
  private MultiTypeMaxWorker[] arrayWorkersB = null;
  private ShiftCopyThread[] arrayWorkersC = null;
  // primitive workers
  private MedianFilterThread[] primitiveWorkersA = null;
  private MaxFilterThread[] primitiveWorkersB = null;
  private PrimitiveDilationWorker[] primitiveWorkersC = null;
 
  /** The image to be filtered. */
  Object img1;
  /** The result image. */
  Object img2;
  /** Array input holder. */
  Object[] in1;
  /** Array output holder. */
  Object[] out1;
  /** The number of channels in the image. */
  int channels;
  /** The stride. */
  int stride;
  /** The length of the x dimension (width). */
  int length;
  /** The lateral size, or length, of the structuring element. */
  int order;
  /** The number of slices in the stack. */
  int nSlices;
  /** The type of the image (BYTE, SHORT, FLOAT, DOUBLE, etc.). */
  int type;
  /** The number of finished tasks. */
  private int done = 0;
  /** The algorithm to be applied. */
  private int algo = Algorithm.MEDIAN;

  /** This method filters an array of images using a number of threads.
   *  @param arr1 the input image.
   *  @param len size of the x dim of the image.
   *  @param hei size of the y dim of the image.
   *  @param thi number of slices in the stack.
   *  @param image_type image type.
   *  @param radius the order (size) of the structuring element.
   *  @param arr2 the resulting image.
   *  @param n the number of threads.
   */
  @Override
  public final void process(Object[] arr1, int len, int hei, int thi, int image_type, int radius, Object[] arr2, int n) {
    // The order must be positive. It also picks the pool: 3 or less uses the shift-copy workers
    // for every type, and larger uses the histogram workers for bytes and the multi-type max
    // workers otherwise.
    if (radius <= 0) throw new IllegalArgumentException("The structuring element order must be positive.");
    order = radius;

    switch (image_type) {
      case Operations.FLOAT:
      case Operations.DOUBLE:
      case Operations.SHORT:
      case Operations.INTEGER: {
        if (order <= 3) startArrayWorkersC(n);
        else startArrayWorkersB(n);
        break;
      }
      case Operations.BYTE: {
        if (order <= 3) startArrayWorkersC(n);
        else startArrayWorkersA(n);
        break;
      }
      default:
        throw new IllegalArgumentException("Object type unknown.");
    }

    // 2) Store the image shape to avoid re-calculations
    in1 = arr1; out1 = arr2;
    // Shape fields are written before any worker is notified. Workers read them only after waking
    // on their lock, which orders these writes before those reads. This overload handles one slice
    // and one channel.
    length = len;
    nSlices = 1; // For now, do not process a stack of images.
    stride = len*hei;
    channels = 1;
    type = image_type;

    // 3) Wait for all of the threads to finish
    boolean interrupted = false;
    synchronized (this) {
      // Each worker calls signal once on startup and once after each batch, then waits on its
      // lock. Waiting until done reaches n means every worker is parked in wait, so none of the
      // notifies below is lost. A reused pool left done at n after the previous call.
      while (done != n) {
        try { wait(); }
        catch (InterruptedException ie) {
          interrupted = true;
        }
      } // for threads
    } // sync

    // 4) Distribute the volume below workers for filtering
    int l = hei/n;
    int p1;
    // Reset before any notify, since each notified worker increments done once when it finishes.
    done = 0;
    // algo was set by the start method chosen above, so this dispatch reaches the pool that was
    // just started or reused.
    switch (algo) {
      case Algorithm.MEDIAN: {
        for (p1 = 0; p1 < n-1; p1++) {
          arrayWorkersA[p1].setRange(p1*l, (p1+1)*l);
          synchronized (arrayWorkersA[p1].lock) {
            arrayWorkersA[p1].lock.notify();
          } // sync
        } // for threads
        arrayWorkersA[p1].setRange(p1*l, hei);
        synchronized (arrayWorkersA[p1].lock) {
          arrayWorkersA[p1].lock.notify();
        } // sync
        break;
      }
      case Algorithm.MAX: {
        for (p1 = 0; p1 < n-1; p1++) {
          arrayWorkersB[p1].setRange(p1*l, (p1+1)*l);
          synchronized (arrayWorkersB[p1].lock) {
            arrayWorkersB[p1].lock.notify();
          } // sync
        } // for threads
        arrayWorkersB[p1].setRange(p1*l, hei);
        synchronized (arrayWorkersB[p1].lock) {
          arrayWorkersB[p1].lock.notify();
        } // sync
        break;
      }
      case Algorithm.DILATION: {
        // Assign ranges for eah worker
        for (p1 = 0; p1 < n-1; p1++) {
          arrayWorkersC[p1].setRange(p1*l, (p1+1)*l);
          synchronized (arrayWorkersC[p1].lock) {
            arrayWorkersC[p1].lock.notify();
          } // sync
        } // for threads
        // Set ranges and start
        arrayWorkersC[p1].setRange(p1*l, hei);
        synchronized (arrayWorkersC[p1].lock) {
          arrayWorkersC[p1].lock.notify();
        } // sync
        break;
      }
      default: {
        throw new IllegalArgumentException("Unknown algorithm.");
      }
    }

    // 5) Wait until threads are done
    synchronized (this) {
      // Returning only after all n workers signal means the output is complete when process
      // returns.
      while (done != n) {
        try { wait(); }
        catch (InterruptedException ie) {
          interrupted = true;
        }
      } // for threads
    } // sync
    if (interrupted) Thread.currentThread().interrupt();
  } 

  /** Starts the workers that perform the max parallel filter (for byte).
   */
  private void startArrayWorkersA(int n) {
    algo = Algorithm.MEDIAN;
    // algo is set before this early return so a reused pool is still the one dispatched. The
    // pool is grown only when n exceeds its current size.
    if (arrayWorkersA != null && arrayWorkersA.length >= n) { done = n; return; }

    // 1) Keep the old workers, which are idle
    int started = arrayWorkersA == null ? 0 : arrayWorkersA.length;
    done = started;
    arrayWorkersA = arrayWorkersA == null ? new HistogramMaxWorker[n]
        : Arrays.copyOf(arrayWorkersA, n);
    for (int p = started; p < n; p++) {
      arrayWorkersA[p] = new HistogramMaxWorker(this);
      arrayWorkersA[p].start();
    }
  }

  /** Starts the workers that perform the max parallel filter (for others).
   */
  private void startArrayWorkersB(int n) {
    algo = Algorithm.MAX;
    if (arrayWorkersB != null && arrayWorkersB.length >= n) { done = n; return; }

    // 1) Keep the old workers, which are idle
    int started = arrayWorkersB == null ? 0 : arrayWorkersB.length;
    done = started;
    // 2) Allocate workers
    arrayWorkersB = arrayWorkersB == null ? new MultiTypeMaxWorker[n]
        : Arrays.copyOf(arrayWorkersB, n);
    for (int p = started; p < n; p++) {
      arrayWorkersB[p] = new MultiTypeMaxWorker(this);
      arrayWorkersB[p].start();
    }
  }

  /** Starts the workers that perform the morphological dilation
   *  (for any type).
   */
  private void startArrayWorkersC(int n) {
    algo = Algorithm.DILATION;
    if (arrayWorkersC != null && arrayWorkersC.length >= n) { done = n; return; }


    // 1) Keep the old workers, which are idle
    int started = arrayWorkersC == null ? 0 : arrayWorkersC.length;
    done = started;
    // 2) Allocate workers
    arrayWorkersC = arrayWorkersC == null ? new ShiftCopyThread[n]
        : Arrays.copyOf(arrayWorkersC, n);
    for (int p = started; p < n; p++) {
      arrayWorkersC[p] = new ShiftCopyThread(this);
      arrayWorkersC[p].start();
    }
  }

  /** This method filters an image using a number of threads.
   *  @param img the input image.
   *  @param length2 the length of the x dimension.
   *  @param height2 the number of lines of the image.
   *  @param nSlices2 the number of slices in the stack (currently ignored).
   *  @param channels2 the number of channels in the image.
   *  @param image_type the type of image.
   *  @param order2 the order of the structuring element.
   *  @param res the resulting image.
   *  @param n the number of threads.
   */
  @Override
  public final void process(Object img, int length2, int height2, int nSlices2, int channels2, int image_type, int order2, Object res, int n) {
    if (order2 <= 0) throw new IllegalArgumentException("The structuring element order must be positive.");
    order = order2;
    switch (image_type) {

      case Operations.BYTE: {
        if (order <= 3) startPrimitiveWorkersC(n);
        else startPrimitiveWorkersA(n);
        break;
          }

      case Operations.FLOAT:
      case Operations.DOUBLE:
      case Operations.INTEGER: { 
        // Max workers are used only for single-channel images with order above 4; otherwise the
        // shift-copy dilation handles interleaved channels.
        if (order > 4 && channels2 == 1) startPrimitiveWorkersB(n);
        else startPrimitiveWorkersC(n);
        break;
        }
      case Operations.SHORT: {
        if (order > 4 && channels2 == 1) startPrimitiveWorkersB(n);
        else startPrimitiveWorkersC(n);
        break;
      }
      default:
        throw new IllegalArgumentException("Object type unknown.");
    }

    // 2) Store the image shape to avoid re-calculations
    img1 = img; img2 = res;
    length = length2;
    nSlices = 1;
    // stride counts pixels per slice; workers multiply offsets by channels to index interleaved
    // samples.
    stride = length2*height2;
    channels = channels2;
    type = image_type;

    // 3) Wait for all of the threads to finish
    synchronized (this) {
      while (done != n) {
        try { wait(); }
        catch (InterruptedException ie) {
          ie.printStackTrace();
        }
      } // for threads
    } // sync

    // 4) Distribute the volume below workers for filtering
    int l = height2/n;
    int p1;
    done = 0;
    switch (algo) {
      case Algorithm.MEDIAN: {
        for (p1 = 0; p1 < n-1; p1++) {
          primitiveWorkersA[p1].setRange(p1*l, (p1+1)*l);
          synchronized (primitiveWorkersA[p1].lock) {
            primitiveWorkersA[p1].lock.notify();
          } // sync
        } // for threads
        // p1 contains the offset for the last part of the array.
        primitiveWorkersA[p1].setRange(p1*l, height2);
        synchronized (primitiveWorkersA[p1].lock) {
          primitiveWorkersA[p1].lock.notify();
        } // sync
        break;
      }
      case Algorithm.MAX: {
        for (p1 = 0; p1 < n-1; p1++) {
          primitiveWorkersB[p1].setRange(p1*l, (p1+1)*l);
          synchronized (primitiveWorkersB[p1].lock) {
            primitiveWorkersB[p1].lock.notify();
          } // sync
        } // for threads
        // p1 contains the offset for the last part of the array.
        primitiveWorkersB[p1].setRange(p1*l, height2);
        synchronized (primitiveWorkersB[p1].lock) {
          primitiveWorkersB[p1].lock.notify();
        } // sync
        break;
      }
      case Algorithm.DILATION: {
        for (p1 = 0; p1 < n-1; p1++) {
          primitiveWorkersC[p1].setRange(p1*l, (p1+1)*l);
          synchronized (primitiveWorkersC[p1].lock) {
            primitiveWorkersC[p1].lock.notify();
          } // sync
        } // for threads
        // p1 contains the offset for the last part of the array.
        primitiveWorkersC[p1].setRange(p1*l, height2);
        synchronized (primitiveWorkersC[p1].lock) {
          primitiveWorkersC[p1].lock.notify();
        } // sync
        break;
      }
      default: {
        throw new IllegalArgumentException("Unknown algorithm.");
      }
    }

    // 5) Wait until threads are done
    synchronized (this) {
      while (done != n) {
        try { wait(); }
        catch (InterruptedException ie) {
          ie.printStackTrace();
        }
      } // for threads
    } // sync
  } // process

  /** Starts the workers that perform the median separable filter.
   */
  private void startPrimitiveWorkersA(int n) {
    algo = Algorithm.MEDIAN;
    if (primitiveWorkersA != null && primitiveWorkersA.length >= n) { done = n; return; }

    // 1) Keep the old workers, which are idle
    int started = primitiveWorkersA == null ? 0 : primitiveWorkersA.length;
    done = started;
    // 2) Allocate workers
    primitiveWorkersA = primitiveWorkersA == null ? new MedianFilterThread[n]
        : Arrays.copyOf(primitiveWorkersA, n);
    for (int p = started; p < n; p++) {
      primitiveWorkersA[p] = new MedianFilterThread(this);
      primitiveWorkersA[p].start();
    }
  }

  /** Starts the workers that perform the max separable filter.
   */
  private void startPrimitiveWorkersB(int n) {
    algo = Algorithm.MAX;
    if (primitiveWorkersB != null && primitiveWorkersB.length >= n) { done = n; return; }

    // 1) Keep the old workers, which are idle
    int started = primitiveWorkersB == null ? 0 : primitiveWorkersB.length;
    done = started;
    // 2) Allocate workers
    primitiveWorkersB = primitiveWorkersB == null ? new MaxFilterThread[n]
        : Arrays.copyOf(primitiveWorkersB, n);
    for (int p = started; p < n; p++) {
      primitiveWorkersB[p] = new MaxFilterThread(this);
      primitiveWorkersB[p].start();
    }
  }

  /** Starts the workers that perform the dilation algorithm.
   */
  private void startPrimitiveWorkersC(int n) {
    algo = Algorithm.DILATION;
    if (primitiveWorkersC != null && primitiveWorkersC.length >= n) { done = n; return; }

    // 1) Keep the old workers, which are idle
    int started = primitiveWorkersC == null ? 0 : primitiveWorkersC.length;
    done = started;
    // 2) Allocate workers
    primitiveWorkersC = primitiveWorkersC == null ? new PrimitiveDilationWorker[n]
        : Arrays.copyOf(primitiveWorkersC, n);
    for (int p = started; p < n; p++) {
      primitiveWorkersC[p] = new PrimitiveDilationWorker(this);
      primitiveWorkersC[p].start();
    }
  }

  /** This method is called back when a task finishes.
   */
  protected final synchronized void signal() {
    // Each worker calls this from its run loop. It is synchronized so the increment and notify
    // pair with the waits in process.
    done++;
    notify();
  } // signal
}
