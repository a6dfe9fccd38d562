/*
 * Grows tolerance regions in an 8-bit grey BufferedImage, one per seed pixel found in a band of
 * rows, and records one ArrayCompare per accepted region. The ParallelQuantizer sets the image and
 * a label copy through reset and then notifies lock. run scans rows [startRow, endRow), calls
 * growRegion for each candidate seed and appends results, then reports back through workerDone and
 * waits again. labels marks pixels only during one growth and is cleared afterwards; release ends
 * the thread.
 */
package app.filter2;

import app.math.shape.NeighborOffset;
import imaging.ArrayCompare;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import util.collections.Queue;

final class ImageGrowWorker extends Thread {
   private ParallelQuantizer quantizer;
   private BufferedImage image;
   /**
    * One entry per pixel of the whole image, since growth can leave the row band; an entry is
    * non-zero only while its pixel is in the region being grown.
    */
   int[] labels = null;
   public List results;
   private List pending;
   private int startRow;
   private int endRow;
   /**
    * These strides are derived from the image width on each pass: index - lastX is the up-right
    * pixel and index - diagonalStep the up-left one.
    */
   private int lastX;
   private int diagonalStep;
   private int regionSize = 0;
   private int equalCount = -1;
   private boolean dirty;
   public Object lock;
   private boolean stopped;

   private ImageGrowWorker(ParallelQuantizer quantizer) {
      this.dirty = false;
      this.lock = new Object();
      this.stopped = false;
      this.results = new LinkedList();
      this.pending = new LinkedList();
      this.quantizer = quantizer;
   }

   // Entry point for the owning quantizer; the extra argument is ignored.
   ImageGrowWorker(ParallelQuantizer quantizer, byte marker) {
      this(quantizer);
   }

   /**
    * Sets stopped before notifying lock, so the woken loop returns instead of touching the cleared
    * image.
    */
   public final synchronized void release() {
      this.labels = null;
      this.results.clear();
      this.results = null;
      this.pending.clear();
      this.pending = null;
      this.image = null;
      this.stopped = true;
      synchronized(this.lock) {
         this.lock.notify();
      }
   }

   /**
    * A label array of matching size is reused; otherwise the old one is released, optionally
    * followed by a forced collection, and a new copy is made. Call this while the worker waits on
    * lock.
    */
   public final void reset(BufferedImage image, int[] labels, int startRow, int endRow) {
      this.image = image;
      if (this.labels != null && this.labels.length == labels.length) {
         System.arraycopy(labels, 0, this.labels, 0, labels.length);
      } else {
         this.labels = null;
         if (this.quantizer.forceGc) {
            System.gc();
         }

         this.labels = Arrays.copyOf(labels, labels.length);
      }

      this.startRow = startRow;
      this.endRow = endRow;
   }

   public final void run() {
      Queue queue = new Queue();
      Queue region = new Queue();

      while(true) {
         NeighborOffset neighbor;
         // Reports idle to the quantizer, then blocks until the next pass or release; an interrupt
         // is only printed.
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

         // Width, height and strides are read from the image at the start of each pass, so
         // consecutive passes may use images of different sizes.
         int width = this.image.getWidth();
         this.lastX = width - 1;
         this.diagonalStep = width + 1;
         int height = this.image.getHeight();
         queue.reset();
         region.reset();
         this.results.clear();

         // Only type 10, BufferedImage.TYPE_BYTE_GRAY, is handled, its bytes read as a flat array
         // indexed x + y * width; any other type throws, which ends run and the thread.
         switch(this.image.getType()) {
            case 10:
               byte[] data = ((DataBufferByte)this.image.getRaster().getDataBuffer()).getData();
               int index = startRow * width;
               for(int y = this.startRow; y < this.endRow; ++y) {
                  for(int x = 0; x < width; ++x) {
                     int value = data[index];
                     value &= 0xFF;
                     // Only seed a region where no already scanned neighbour carries the same value
                     if (this.labels[index] == 0 && (x <= 0 || value != (data[index - 1] & 0xFF)) && (y <= 0 || value != (data[index - width] & 0xFF)) && (this.quantizer.depth == 4 || y <= 0 || (x <= 0 || value != (data[index - this.diagonalStep] & 0xFF)) && (x >= width - 1 || value != (data[index - this.lastX] & 0xFF)))) {
                        neighbor = new NeighborOffset(x, y, 0, index, value);
                        queue.offer(neighbor);
                        // Growth uses the full image height, so a region seeded in this band may
                        // extend into rows of other bands.
                        if (growRegion(x, y, value, data, width, height, queue, region, quantizer.nextLabel)) {
                           regionSize = region.count();
                           BufferedImage traced;
                           int xMin;
                           int xMax;
                           int yMin;
                           Iterator it;
                           // With tracing on, the region is copied into a grey image of its
                           // bounding box plus a one-pixel border: x values 7 to 9 give xdim 5,
                           // and after xMin is lowered to 6 they land in columns 1 to 3.
                           if (quantizer.trace) {
                              it = region.getItems().iterator();
                              NeighborOffset item = (NeighborOffset)it.next();
                              xMin = item.x;
                              xMax = item.x;
                              yMin = item.y;
                              int yMax = item.y;

                              while(it.hasNext()) {
                                 item = (NeighborOffset)it.next();
                                 if (item.x < xMin) {
                                    xMin = item.x;
                                 }

                                 if (xMax < item.x) {
                                    xMax = item.x;
                                 }

                                 if (item.y < yMin) {
                                    yMin = item.y;
                                 }

                                 if (yMax < item.y) {
                                    yMax = item.y;
                                 }
                              }
                              // Pad the traced region with a one-pixel border
                              int xdim = xMax - xMin + 1 + 2;
                              int ydim = yMax - yMin + 1 + 2;
                              traced = new BufferedImage(xdim, ydim, BufferedImage.TYPE_BYTE_GRAY);
                              --xMin;
                              --yMin;
                              Iterator reg = region.getItems().iterator();
                              byte[] outData = ((DataBufferByte)traced.getRaster().getDataBuffer()).getData();
                              while(reg.hasNext()) {
                                 NeighborOffset n = (NeighborOffset)reg.next();
                                 int x1 = n.x - xMin;
                                 int y1 = n.y - yMin;
                                 outData[x1 + y1 * xdim] = (byte) value;
                              }
                           } else {
                              traced = null;
                           }

                           double energy = 0.0D;

                           // Sums functionValues of each pixel's difference from the seed and
                           // clears its label, restoring labels for the next seed; the stored
                           // value is this sum divided by regionSize.
                           while(!region.hasNoItems()) {
                              neighbor = (NeighborOffset)region.dequeue();
                              energy += quantizer.functionValues[Math.abs(value - neighbor.level)];
                              labels[neighbor.index] = 0;
                           }

                           results.add(new ArrayCompare(x, y, index, value, regionSize, energy / (double)regionSize, equalCount, traced));
                        } else {
                           // A rejected growth has its labels cleared so later seeds can use those
                           // pixels.
                           while(!region.hasNoItems()) {
                              NeighborOffset dropped = (NeighborOffset)region.dequeue();
                              labels[dropped.index] = 0;
                           }
                        }
                     }
                     index++;
                  }
               }

               // The image reference is dropped after each pass, so reset must be called before
               // the next wake-up.
               image = null;
               queue.reset();
               region.reset();
               break;
            default:
               throw new IllegalArgumentException("Image type not supported (yet).");
         }

      }

   }

   /**
    * Breadth-first growth from the queued seed (x, y): dequeued unlabelled pixels are labelled and
    * added to region, and neighbours within quantizer.order of regionValue are queued. It discards
    * the queue and returns false on reaching a pixel with exactly regionValue earlier in scan
    * order. Otherwise it returns true, with region and equalCount filled.
    */
   public final boolean growRegion(int x, int y, int regionValue, byte[] data, int width, int height, Queue queue, Queue region, int label) {
      equalCount = 0;
      while(!queue.isEmpty()) {
         NeighborOffset item = (NeighborOffset)queue.dequeue();
         // Pixels queued more than once before being labelled are skipped on later dequeues.
         if (labels[item.index] != 0) {
            continue;
         }

         // An equal-valued pixel earlier in scan order means another seed owns this region
         if (regionValue == item.level && (item.y < y || item.y == y && item.x < x)) {
            queue.clear();
            return false;
         }

         // The count includes the seed, so a successful region has equalCount of at least 1.
         if (regionValue == item.level) {
            ++equalCount;
         }

         region.offer(item);
         labels[item.index] = label;
         int index;
         // The four edge neighbours are always tested, and each bound check precedes the index
         // arithmetic.
         if (item.x > 0 && labels[index = item.index - 1] == 0 && Math.abs((data[index] & 0xFF) - regionValue) <= quantizer.order) {
            queue.offer(new NeighborOffset(item.x - 1, item.y, 0, index, data[index] & 0xFF));
         }

         if (item.y > 0 && labels[index = item.index - width] == 0 && Math.abs((data[index] & 0xFF) - regionValue) <= quantizer.order) {
            queue.offer(new NeighborOffset(item.x, item.y - 1, 0, index, data[index] & 0xFF));
         }

         if (item.x < lastX && labels[index = item.index + 1] == 0 && Math.abs((data[index] & 0xFF) - regionValue) <= quantizer.order) {
            queue.offer(new NeighborOffset(item.x + 1, item.y, 0, index, data[index] & 0xFF));
         }

         if (item.y < height - 1 && labels[index = item.index + width] == 0 && Math.abs((data[index] & 0xFF) - regionValue) <= quantizer.order) {
            queue.offer(new NeighborOffset(item.x, item.y + 1, 0, index, data[index] & 0xFF));
         }

         // Unless quantizer.depth is 4, the four diagonals are also tested, giving eight
         // neighbours.
         if (quantizer.depth != 4) {
            if (item.x > 0 && item.y > 0 && labels[index = item.index - diagonalStep] == 0 && Math.abs((data[index] & 0xFF) - regionValue) <= quantizer.order) {
               queue.offer(new NeighborOffset(item.x - 1, item.y - 1, 0, index, data[index] & 0xFF));
            }

            if (item.x < lastX && item.y > 0 && labels[index = item.index - lastX] == 0 && Math.abs((data[index] & 0xFF) - regionValue) <= quantizer.order) {
               queue.offer(new NeighborOffset(item.x + 1, item.y - 1, 0, index, data[index] & 0xFF));
            }

            if (item.x > 0 && item.y < height - 1 && labels[index = item.index + lastX] == 0 && Math.abs((data[index] & 0xFF) - regionValue) <= quantizer.order) {
               queue.offer(new NeighborOffset(item.x - 1, item.y + 1, 0, index, data[index] & 0xFF));
            }

            if (item.x < lastX && item.y < height - 1 && labels[index = item.index + diagonalStep] == 0 && Math.abs((data[index] & 0xFF) - regionValue) <= quantizer.order) {
               queue.offer(new NeighborOffset(item.x + 1, item.y + 1, 0, index, data[index] & 0xFF));
            }
         }
      }
      return true;
   }

}
