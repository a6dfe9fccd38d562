/*
 * Finds regions of similar voxels in an 8-bit volume and records one MatrixResult per region. For
 * each seed voxel in a band of slices, it grows the region of voxels reachable through neighbours
 * whose value lies within quantizer.order of the seed. The owning ParallelQuantizer supplies input
 * through reset and then wakes the worker through lock. run scans the band, calls growRegion for
 * each candidate seed and appends results, then reports back through workerDone and waits again.
 * labels is a private working copy that marks voxels only during one growth and is cleared again
 * afterwards; release stops the thread.
 */
package app.filter2;

import characterization.textures.statisticalmatrices.MatrixResult;
import app.math.shape.NeighborOffset;
import dv.DataVolume;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import util.collections.Queue;

final class ByteArrayGrowWorker extends Thread {
   private ParallelQuantizer quantizer;
   /**
    * Voxels stored slice by slice, row by row, and read as unsigned 0..255; reset sets this field
    * and each scan pass nulls it at its end, so reset must precede every wake-up.
    */
   public byte[] data;
   /**
    * Per-voxel marks, non-zero only while a voxel belongs to the region being grown; it needs one
    * entry per voxel of the whole volume because growth may leave the slice band.
    */
   public int[] labels = null;
   /**
    * MatrixResult objects from the latest pass; the next pass clears them when it starts.
    */
   public List results;
   private int width;
   private int height;
   private int depth;
   private int sliceSize;
   /**
    * Seeds are looked for only in the half-open slice range [startSlice, endSlice).
    */
   private int startSlice;
   private int endSlice;
   /**
    * lastX is width - 1 and diagonalStep is width + 1, and subtracting them from an index reaches
    * the up-right and up-left neighbours: with width 5, index 12 (x 2, y 2) gives 8 (x 3, y 1) and
    * 6 (x 1, y 1).
    */
   private int lastX;
   private int diagonalStep;
   private int regionSize = 0;
   /**
    * Count of voxels with exactly the seed value in the last grown region; growRegion sets it and
    * each result copies it.
    */
   private int equalCount = -1;
   private boolean dirty = false;
   /**
    * Monitor on which run waits between passes; notifying it starts a pass or, after release, ends
    * the thread.
    */
   public Object lock;
   private boolean stopped;

   private ByteArrayGrowWorker(ParallelQuantizer quantizer) {
      this.lock = new Object();
      this.stopped = false;
      this.results = new LinkedList();
      this.quantizer = quantizer;
   }

   // Entry point for the owning quantizer; the extra argument is ignored.
   ByteArrayGrowWorker(ParallelQuantizer quantizer, byte marker) {
      this(quantizer);
   }

   /**
    * Drops all buffers and sets stopped before notifying lock, so the woken run loop sees stopped
    * and returns instead of scanning null data.
    */
   public final synchronized void release() {
      this.labels = null;
      this.results.clear();
      this.results = null;
      this.data = null;
      this.stopped = true;
      synchronized(this.lock) {
         this.lock.notify();
      }
   }

   /**
    * Installs the input for the next pass and derives the index strides; call it while the worker
    * waits on lock, before notifying it.
    */
   public final void reset(byte[] data, int width, int height, int depth, int[] labels, int startSlice, int endSlice) {
      this.data = data;
      // A label array of matching size is reused, so repeated passes on same-sized volumes avoid a
      // new allocation; otherwise the old array is dropped first and optionally collected before a
      // fresh copy is made.
      if (this.labels != null && this.labels.length == labels.length) {
         System.arraycopy(labels, 0, this.labels, 0, labels.length);
      } else {
         this.labels = null;
         if (this.quantizer.forceGc) {
            System.gc();
         }

         this.labels = Arrays.copyOf(labels, labels.length);
      }

      this.startSlice = startSlice;
      this.endSlice = endSlice;
      this.lastX = (this.width = width) - 1;
      this.diagonalStep = width + 1;
      this.height = height;
      this.depth = depth;
      // sliceSize is the stride between slices, so voxel (x, y, z) lives at x + y * width + z *
      // sliceSize.
      this.sliceSize = width * height;
   }

   public final void run() {
      // queue holds voxels waiting to be examined during growth and region holds those accepted;
      // both are reused across seeds and passes.
      Queue queue = new Queue();
      Queue region = new Queue();

      while(true) {
         NeighborOffset neighbor;
         // Each pass starts by telling the quantizer this worker is idle and then blocks until
         // lock is notified; an interrupt is only printed, and the pass continues.
         synchronized(this.lock) {
            try {
               this.quantizer.workerDone();
               this.lock.wait();
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }

         if (this.stopped) {
            return;
         }

         queue.reset();
         region.reset();
         this.results.clear();

         // Start at the first voxel of the band; index then advances by one per voxel in x, y, z
         // order, matching the storage layout.
         int index = this.startSlice * this.sliceSize;
         for(int z = this.startSlice; z < this.endSlice; ++z) {
            for(int y = 0; y < this.height; ++y) {
               for(int x = 0; x < this.width; ++x) {
                  byte raw = data[index];
                  int value = raw & 0xFF;// transform number -128...+127 to 0...255
                  // Only seed a region where no already scanned neighbour carries the same value
                  if (this.labels[index] == 0 && (x <= 0 || value != (this.data[index - 1] & 0xFF)) && (y <= 0 || value != (this.data[index - this.width] & 0xFF)) && (z <= 0 || value != (this.data[index - this.sliceSize] & 0xFF)) && (this.quantizer.depth == 6 || y <= 0 || (x <= 0 || value != (this.data[index - this.diagonalStep] & 0xFF)) && (x >= this.lastX || value != (this.data[index - this.lastX] & 0xFF))) && (this.quantizer.depth == 6 || z <= 0 || (y <= 0 || (x <= 0 || value != (this.data[index - this.sliceSize - this.diagonalStep] & 0xFF)) && (x >= this.lastX || value != (this.data[index - this.sliceSize - this.lastX] & 0xFF)) && value != (this.data[index - this.sliceSize - this.width] & 0xFF)) && (y >= this.height - 1 || (x <= 0 || value != (this.data[index - this.sliceSize + this.lastX] & 0xFF)) && value != (this.data[index - this.sliceSize + this.width] & 0xFF) && (x >= this.lastX || value != (this.data[index - this.sliceSize + this.diagonalStep] & 0xFF))) && (x <= 0 || value != (this.data[index - this.sliceSize - 1] & 0xFF)) && (x >= this.lastX || value != (this.data[index - this.sliceSize + 1] & 0xFF)))) {
                     // The seed is queued first, so growRegion starts from it and counts it in
                     // equalCount.
                     queue.offer(new NeighborOffset(x, y, z, index, value));
                     // quantizer.nextLabel marks this growth, which may cover the whole volume
                     // depth, not only this band.
                     if (this.growRegion(x, y, z, value, this.data, this.width, this.height, this.depth, queue, region, this.quantizer.nextLabel)) {
                        // The size is read here because the region queue is drained further down.
                        this.regionSize = region.count();
                        DataVolume traced = null;
                        int traceValue;
                        int regiondata;
                        int xMax;
                        int yMax;
                        Iterator it;
                        int xMin;
                        int yMin;
                        int zMax;
                        // With tracing on, the region is copied into its own 8-bit volume sized to
                        // its bounding box plus a one-voxel margin on every side.
                        if (this.quantizer.trace) {
                           traceValue = value;
                           it = region.getItems().iterator();
                           NeighborOffset i = (NeighborOffset)it.next();
                           xMin = i.x;
                           xMax = i.x;
                           yMin = i.y;
                           yMax = i.y;
                           int zMin = i.z;
                           zMax = i.z;

                           while(it.hasNext()) {
                              i = (NeighborOffset)it.next();
                              if (i.x < xMin) {
                                 xMin = i.x;
                              }

                              if (xMax < i.x) {
                                 xMax = i.x;
                              }

                              if (i.y < yMin) {
                                 yMin = i.y;
                              }

                              if (yMax < i.y) {
                                 yMax = i.y;
                              }

                              if (i.z < zMin) {
                                 zMin = i.z;
                              }

                              if (zMax < i.z) {
                                 zMax = i.z;
                              }
                           }

                           // Example: x values 4 to 6 give px = 3 + 2 = 5.
                           int px = xMax - xMin + 1 + 2;
                           int py = yMax - yMin + 1 + 2;
                           int pz = zMax - zMin + 1 + 2;
                           DataVolume traceImage = new DataVolume(px, py, pz, 1, 8);

                           // Lowering each minimum by one shifts every cell one step in from the
                           // edge, so x 4 maps to 1 and x 6 to 3, leaving columns 0 and 4 as a
                           // zero border.
                           --xMin;
                           --yMin;
                           --zMin;

                           Iterator cells = region.getItems().iterator();
                           byte[] data = traceImage.getBytes(0);

                           while(cells.hasNext()) {
                              NeighborOffset cell = (NeighborOffset)cells.next();
                              regiondata = cell.x - xMin;
                              int ydata = cell.y - yMin;
                              int zdata = cell.z - zMin;
                              // Region voxels get the seed value; every other voxel of the traced
                              // volume stays zero.
                              data[regiondata + ydata * px + zdata * px * py] = (byte)traceValue;
                           }

                           traced = traceImage;
                        }

                        double energy = 0.0;

                        // Draining the region sums functionValues over each voxel's absolute
                        // difference from the seed and clears its label. The next seed therefore
                        // sees labels as they were before this growth, so regions from different
                        // seeds can overlap.
                        while(!region.hasNoItems()) {
                           NeighborOffset nei = (NeighborOffset)region.dequeue();
                           energy += this.quantizer.functionValues[Math.abs(value - nei.level)];
                           this.labels[nei.index] = 0;
                        }

                        // The stored energy is the mean over regionSize: levels 10, 10 and 12 with
                        // seed 10 give size 3, equalCount 2 and energy (2 * functionValues[0] +
                        // functionValues[2]) / 3.
                        this.results.add(new MatrixResult(x, y, z, index, value, this.regionSize, energy / (double)this.regionSize, this.equalCount, traced));
                     } else {
                        // A rejected growth leaves a partial region whose labels are cleared here
                        // so later seeds can reach those voxels.
                        while(!region.hasNoItems()) {
                           neighbor = (NeighborOffset)region.dequeue();
                           this.labels[neighbor.index] = 0;
                        }
                     }
                  }

                  ++index;
               }
            }
         }

         // The data reference is dropped after each pass, so reset must supply it again before the
         // next wake-up.
         this.data = null;
         queue.reset();
         region.reset();
      }
   }

   /**
    * Breadth-first growth from the queued seed at (x, y, z): each dequeued unlabelled voxel is
    * labelled and moved to region, and its neighbours within quantizer.order of value are queued.
    * It returns true once the queue empties. It returns false as soon as it reaches an
    * equal-valued voxel earlier in scan order, and the caller then clears the labels of what
    * region already holds; zMax is the volume depth.
    */
   public final boolean growRegion(int x, int y, int z, int value, byte[] regionData, int width, int height, int zMax, Queue queue, Queue region, int label) {
      this.equalCount = 0;

      while(!queue.isEmpty()) {
         NeighborOffset item = (NeighborOffset)queue.dequeue();
         // A voxel can be queued several times before it is labelled; later copies are skipped
         // here.
         if (this.labels[item.index] != 0) {
            continue;
         }

         // An equal-valued voxel earlier in scan order means another seed owns this region
         if (value == item.level && (item.z < z || item.z == z && (item.y < y || item.y == y && item.x < x))) {
            // The remaining queued voxels are discarded; only region needs its labels cleared by
            // the caller.
            queue.clear();
            return false;
         }

         // The seed itself matches, so equalCount is at least 1 on success.
         if (value == item.level) {
            ++this.equalCount;
         }

         region.offer(item);
         // Labelling on acceptance rather than on enqueue is what makes the skip at the top of the
         // loop necessary.
         this.labels[item.index] = label;
         int next;
         // Face neighbours come first: left, up, right, down, then the previous and next slice,
         // each bound-checked before its index is computed.
         if (item.x > 0 && this.labels[next = item.index - 1] == 0 && Math.abs((regionData[next] & 0xFF) - value) <= quantizer.order) {
            queue.offer(new NeighborOffset(item.x - 1, item.y, item.z, next, regionData[next] & 0xFF));
         }

         if (item.y > 0 && this.labels[next = item.index - width] == 0 && Math.abs((regionData[next] & 0xFF) - value) <= quantizer.order) {
            queue.offer(new NeighborOffset(item.x, item.y - 1, item.z, next, regionData[next] & 0xFF));
         }

         if (item.x < this.lastX && this.labels[next = item.index + 1] == 0 && Math.abs((regionData[next] & 0xFF) - value) <= quantizer.order) {
            queue.offer(new NeighborOffset(item.x + 1, item.y, item.z, next, regionData[next] & 0xFF));
         }

         if (item.y < height - 1 && this.labels[next = item.index + width] == 0 && Math.abs((regionData[next] & 0xFF) - value) <= quantizer.order) {
            queue.offer(new NeighborOffset(item.x, item.y + 1, item.z, next, regionData[next] & 0xFF));
         }

         if (item.z > 0 && this.labels[next = item.index - this.sliceSize] == 0 && Math.abs((regionData[next] & 0xFF) - value) <= quantizer.order) {
            queue.offer(new NeighborOffset(item.x, item.y, item.z - 1, next, regionData[next] & 0xFF));
         }

         if (item.z < zMax - 1 && this.labels[next = item.index + this.sliceSize] == 0 && Math.abs((regionData[next] & 0xFF) - value) <= quantizer.order) {
            queue.offer(new NeighborOffset(item.x, item.y, item.z + 1, next, regionData[next] & 0xFF));
         }

         // Unless quantizer.depth is 6, this adds the four in-slice diagonals and the eight
         // non-face neighbours in the previous slice; in the next slice only the face neighbour at
         // z + 1 is examined.
         if (this.quantizer.depth != 6) {
            if (item.x > 0 && item.y > 0 && this.labels[next = item.index - this.diagonalStep] == 0 && Math.abs((regionData[next] & 0xFF) - value) <= quantizer.order) {
               queue.offer(new NeighborOffset(item.x - 1, item.y - 1, item.z, next, regionData[next] & 0xFF));
            }

            if (item.x < this.lastX && item.y > 0 && this.labels[next = item.index - this.lastX] == 0 && Math.abs((regionData[next] & 0xFF) - value) <= quantizer.order) {
               queue.offer(new NeighborOffset(item.x + 1, item.y - 1, item.z, next, regionData[next] & 0xFF));
            }

            if (item.x > 0 && item.y < height - 1 && this.labels[next = item.index + this.lastX] == 0 && Math.abs((regionData[next] & 0xFF) - value) <= quantizer.order) {
               queue.offer(new NeighborOffset(item.x - 1, item.y + 1, item.z, next, regionData[next] & 0xFF));
            }

            if (item.x < this.lastX && item.y < height - 1 && this.labels[next = item.index + this.diagonalStep] == 0 && Math.abs((regionData[next] & 0xFF) - value) <= quantizer.order) {
               queue.offer(new NeighborOffset(item.x + 1, item.y + 1, item.z, next, regionData[next] & 0xFF));
            }

            if (item.x > 0 && item.y > 0 && item.z > 0 && this.labels[next = item.index - this.sliceSize - this.diagonalStep] == 0 && Math.abs((regionData[next] & 0xFF) - value) <= quantizer.order) {
               queue.offer(new NeighborOffset(item.x - 1, item.y - 1, item.z - 1, next, regionData[next] & 0xFF));
            }

            if (item.y > 0 && item.z > 0 && this.labels[next = item.index - this.sliceSize - width] == 0 && Math.abs((regionData[next] & 0xFF) - value) <= quantizer.order) {
               queue.offer(new NeighborOffset(item.x, item.y - 1, item.z - 1, next, regionData[next] & 0xFF));
            }

            if (item.x < this.lastX && item.y > 0 && item.z > 0 && this.labels[next = item.index - this.sliceSize - this.lastX] == 0 && Math.abs((regionData[next] & 0xFF) - value) <= quantizer.order) {
               queue.offer(new NeighborOffset(item.x + 1, item.y - 1, item.z - 1, next, regionData[next] & 0xFF));
            }

            if (item.x > 0 && item.z > 0 && this.labels[next = item.index - this.sliceSize - 1] == 0 && Math.abs((regionData[next] & 0xFF) - value) <= quantizer.order) {
               queue.offer(new NeighborOffset(item.x - 1, item.y, item.z - 1, next, regionData[next] & 0xFF));
            }

            if (item.x < this.lastX && item.z > 0 && this.labels[next = item.index - this.sliceSize + 1] == 0 && Math.abs((regionData[next] & 0xFF) - value) <= quantizer.order) {
               queue.offer(new NeighborOffset(item.x + 1, item.y, item.z - 1, next, regionData[next] & 0xFF));
            }

            if (item.x > 0 && item.y < height - 1 && item.z > 0 && this.labels[next = item.index - this.sliceSize + this.lastX] == 0 && Math.abs((regionData[next] & 0xFF) - value) <= quantizer.order) {
               queue.offer(new NeighborOffset(item.x - 1, item.y + 1, item.z - 1, next, regionData[next] & 0xFF));
            }

            if (item.y < height - 1 && item.z > 0 && this.labels[next = item.index - this.sliceSize + width] == 0 && Math.abs((regionData[next] & 0xFF) - value) <= quantizer.order) {
               queue.offer(new NeighborOffset(item.x, item.y + 1, item.z - 1, next, regionData[next] & 0xFF));
            }

            if (item.x < this.lastX && item.y < height - 1 && item.z > 0 && this.labels[next = item.index - this.sliceSize + this.diagonalStep] == 0 && Math.abs((regionData[next] & 0xFF) - value) <= quantizer.order) {
               queue.offer(new NeighborOffset(item.x + 1, item.y + 1, item.z - 1, next, regionData[next] & 0xFF));
            }
         }
      }

      return true;
   }
}
