package app.filter;

import imaging.ArrayCompare;

/** Internal class that performs the morphological separable dilation algorithm.
 *  This class takes a range of rows that it must process,
 *  configured with method {@link #setRange(int, int)}.
 */
final class PrimitiveDilationWorker extends Thread {

  /** The range of lines to process. */
  private int lowLimit, hiLimit;
  /** Lock object. */
  public Object lock = new Object();
  /** A flag to indicate there is new work. */
  private boolean ready = false;
  /** Reference the the parallel morphological filter. */
  private ParallelMorphFilter owner;

  /** Sole constructor.
   *  @param owner the parallel morphological filter.
   */
  public PrimitiveDilationWorker(ParallelMorphFilter owner) {
    super();
    this.owner = owner;
  }

  /** Sets the range of lines to be processed.
   *  @param l1 start line.
   *  @param l2 end line.
   */
  public final void setRange(int l1, int l2) {
    lowLimit = l1;
    hiLimit = l2;
  }

  /** This method runs the thread.
   */
  public final void run() {
    while (true) {
      synchronized (lock) {
        try {
          // Reporting idle while holding the lock, right before wait, means the owner's notify
          // cannot arrive before this thread waits. The first pass reports readiness with no work
          // done.
          owner.signal();
          lock.wait();
        } catch (InterruptedException ie) {
          ie.printStackTrace();
        }
      } // sync
      int t = owner.type;
      int l = owner.length;
      int c = owner.nSlices;
      int p = owner.stride;
      int q = owner.channels;
      // ll is one row in array elements, with q interleaved channel samples per pixel. Shifts are
      // multiples of q, so channels never mix.
      int ll = l*q;
      int pl, off;

      // 4) Process corresponding ranges
      int a, b, c1;
      switch (t) {
        case Operations.DOUBLE: {
          double[] f2; double[] f4;
          f2 = (double[])owner.img1;
          f4 = (double[])owner.img2;
          for (pl = 0; pl < c; pl++) {
            // Start of row lowLimit in plane pl. For l=100, q=3, lowLimit=10, pl=0 this gives
            // off=3000.
            off = (pl*p + lowLimit*l)*q;
            for (a = lowLimit; a < hiLimit; a++) {
              // The row is copied first, so each shifted comparison below can only raise values in
              // f4.
              System.arraycopy(f2, off, f4, off, ll);
              // Shift left
              b = off;
              // Each pass compares the row with itself shifted c1 pixels, and the length shrinks
              // by c1*q so reads stay inside the row. After both loops each pixel holds the
              // maximum over up to order pixels on either side, clipped at the row ends.
              for (c1 = 1; c1 <= owner.order; c1++) ArrayCompare.elementwiseMaxDouble(f2, b+c1*q, f4, off, f4, off, ll-c1*q);
              // Shift right
              b = off;
              // A negative c1 moves the destination start right by |c1| pixels and shortens the
              // length to match.
              for (c1 = -1; -owner.order <= c1; c1--) ArrayCompare.elementwiseMaxDouble(f2, b, f4, b-c1*q, f4, b-c1*q, ll+c1*q);
              // Rows are contiguous, so the next row starts ll elements later.
              off += ll;
            }
          } // for
          break;
        }
        case Operations.FLOAT: {
          float[] f2; float[] f4;
          f2 = (float[])owner.img1;
          f4 = (float[])owner.img2;
          for (pl = 0; pl < c; pl++) {
            off = (pl*p + lowLimit*l)*q;
            for (a = lowLimit; a < hiLimit; a++) {
              System.arraycopy(f2, off, f4, off, ll);
              // Shift left
              b = off;
              for (c1 = 1; c1 <= owner.order; c1++) ArrayCompare.elementwiseMaxFloat(f2, b+c1*q, f4, off, f4, off, ll-c1*q);
              // Shift right
              b = off;
              for (c1 = -1; -owner.order <= c1; c1--) ArrayCompare.elementwiseMaxFloat(f2, b, f4, b-c1*q, f4, b-c1*q, ll+c1*q);
              off += ll;
            }
          } // for
          break;
        }
        case Operations.SHORT: {
          short[] f2; short[] f4;
          f2 = (short[])owner.img1;
          f4 = (short[])owner.img2;
          for (pl = 0; pl < c; pl++) {
            off = (pl*p + lowLimit*l)*q;
            for (a = lowLimit; a < hiLimit; a++) {
              System.arraycopy(f2, off, f4, off, ll);
              // Shift left
              b = off;
              for (c1 = 1; c1 <= owner.order; c1++)
                ArrayCompare.elementwiseMaxUnsignedShort(f2, b+c1*q, f4, off, f4, off, ll-c1*q);
              // Shift right
              b = off;
              for (c1 = -1; -owner.order <= c1; c1--)
                ArrayCompare.elementwiseMaxUnsignedShort(f2, b, f4, b-c1*q, f4, b-c1*q, ll+c1*q);
              off += ll;
            }
          } // for
          break;
        }
        case Operations.INTEGER: {
          int[] f2; int[] f4;
          f2 = (int[])owner.img1;
          f4 = (int[])owner.img2;
          for (pl = 0; pl < c; pl++) {
            off = (pl*p + lowLimit*l)*q;
            for (a = lowLimit; a < hiLimit; a++) {
              System.arraycopy(f2, off, f4, off, ll);
              // Shift left
              b = off;
              for (c1 = 1; c1 <= owner.order; c1++) ArrayCompare.elementwiseMaxInt(f2, b+c1*q, f4, off, f4, off, ll-c1*q);
              // Shift right
              b = off;
              for (c1 = -1; -owner.order <= c1; c1--) ArrayCompare.elementwiseMaxInt(f2, b, f4, b-c1*q, f4, b-c1*q, ll+c1*q);
              off += ll;
            }
          } // for
          break;
        }
        case Operations.BYTE: {
          byte[] f2; byte[] f4;
          f2 = (byte[])owner.img1;
          f4 = (byte[])owner.img2;
          for (pl = 0; pl < c; pl++) {
            off = (pl*p + lowLimit*l)*q;
            for (a = lowLimit; a < hiLimit; a++) {
              System.arraycopy(f2, off, f4, off, ll);
              // Shift left
              b = off;
              for (c1 = 1; c1 <= owner.order; c1++)
                ArrayCompare.elementwiseMaxUnsignedByte(f2, b+c1*q, f4, off, f4, off, ll-c1*q);
              // Shift right
              b = off;
              for (c1 = -1; -owner.order <= c1; c1--)
                ArrayCompare.elementwiseMaxUnsignedByte(f2, b, f4, b-c1*q, f4, b-c1*q, ll+c1*q);
              off += ll;
            }
          } // for
          break;
        }
        default: {
          throw new IllegalArgumentException("Type not supported (yet).");
        }
      } // switch
    } // while(true)
  }

}
