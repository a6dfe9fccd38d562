package app.morphology.parallel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * Rank filter that runs along anti-diagonals, stepping one column left and one row down. Each
 * output pixel gets the sample of 0-based ascending rank (int)(clip * count) among the pixels
 * within radius steps of it on the same diagonal. The window is cut short at the diagonal's ends.
 * One instance does one pass per notify on lock.
 */
final class AdaptiveEqualizer extends Thread {
  private WritableRaster src = null, dst = null;
  /**
   * diameter is 2 * radius. low must stay at or below the smallest occupied hist bin and high at or
   * above the largest, because findCutLevel starts its scan from them. cut carries the result of
   * findCutLevel back to run.
   */
  private int radius = 0, diameter = 0, starth = 0, stoph = 0, width, height,
    imgType = 0, maxWindow = 0, nbands = 0, cut = -1, tieCount, low, high;
  private double clip = 0.0;
  private short src_u16[] = null, dst_u16[] = null;
  private byte src_u8[] = null, dst_u8[] = null;
  /**
   * One counter per possible sample value. It must be all zeros whenever a diagonal starts, and
   * every branch in run removes exactly what it added.
   */
  private int hist[] = null;
  private ThreadedRankFilterAlt caller = null;
  /**
   * The caller starts a pass by notifying on this monitor.
   */
  public Object lock = new Object();

  public AdaptiveEqualizer(ThreadedRankFilterAlt caller) {
    this.caller = caller;
  }

  /**
   * Call this only while the worker is blocked in lock.wait(). start and stop form the half-open
   * range of diagonal indices k this worker processes. windowSize 7 gives radius 3, a full window
   * of 7. windowSize 8 gives radius 4, a full window of 9. clipPercent 25 gives clip 0.25.
   */
  public final void configure(BufferedImage src, BufferedImage dst,
    int windowSize, int clipPercent, int start, int stop) {
    radius = windowSize >> 1;
    diameter = radius << 1;
    clip = clipPercent / 100.0;
    starth = start;
    stoph = stop;
    width = src.getWidth();
    height = src.getHeight();
    imgType = src.getType();
    // No diagonal is longer than the shorter side. For 640x480, lp never exceeds 480.
    maxWindow = Math.min(width, height);
    nbands = src.getRaster().getNumBands();
    src_u8 = null;
    dst_u8 = null;
    src_u16 = null;
    dst_u16 = null;
    this.src = null;
    this.dst = null;

    // The raw arrays are the images' backing data, so writes to dst_u8 and dst_u16 go straight
    // into dst. The indexing assumes dst has the same type, size and interleaved layout as src.
    switch (src.getType()) {
    case BufferedImage.TYPE_3BYTE_BGR:
    case BufferedImage.TYPE_4BYTE_ABGR:
    case BufferedImage.TYPE_BYTE_GRAY: {
      src_u8 = ((DataBufferByte) (src.getRaster().getDataBuffer())).getData();
      dst_u8 = ((DataBufferByte) (dst.getRaster().getDataBuffer())).getData();
      nbands = src.getRaster().getNumBands();
      // The histogram is kept across calls and reallocated only when the number of bins changes.
      if (hist == null || hist.length != 256)
        hist = new int[256];
      break;
    }
    case BufferedImage.TYPE_USHORT_GRAY: {
      src_u16 = ((DataBufferUShort) (src.getRaster().getDataBuffer())).getData();
      dst_u16 = ((DataBufferUShort) (dst.getRaster().getDataBuffer())).getData();
      if (hist == null || hist.length != 65536)
        hist = new int[65536];
      break;
    }
    // Packed pixels are read and written through the raster, with one bin per possible sample
    // value.
    case BufferedImage.TYPE_BYTE_BINARY: {
      this.src = src.getRaster();
      this.dst = dst.getRaster();
      int binaryLevels = 1 << this.src.getSampleModel().getSampleSize(0);
      if (hist == null || hist.length != binaryLevels)
        hist = new int[binaryLevels];
      break;
    }
    default:
      throw new IllegalArgumentException("Unsupported image type.");
    }
    // Leftover counts from an earlier image would shift every rank.
    Arrays.fill(hist, 0);
  }

  @Override
  public final void run() {
    int i, j, occurs;
    while (true) {
      // Java only allows notify while holding lock's monitor. Reporting inside this block means
      // the caller's notify cannot slip in between onWorkerDone and wait. The first report also
      // signals that the thread is idle before any configure call.
      synchronized (lock) {
        try {
          caller.onWorkerDone();
          lock.wait();
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }
      }

      // k numbers the diagonals across both passes. Those starting on the right column get 0 to
      // height-1, and those starting on the top row continue from height.
      switch (imgType) {
      case BufferedImage.TYPE_3BYTE_BGR:
      case BufferedImage.TYPE_4BYTE_ABGR:
        for (int b = 0; b < nbands; b++) { // Do each band
          int k = 0;
          // Diagonal k starts at (width-1, y), and its pixel i sits at (width-1-i, y+i). lp counts
          // iterations, so it equals height - y until clamped. For height 3, y = 2, 1, 0 gives lp
          // 1, 2, 3.
          for (int y = height - 1, lp = 1; y >= 0; y--, lp++, k++) {
            // The range test sits inside the loop because lp and k come from the iteration count.
            // Starting the loop at starth would desynchronise them.
            if (starth <= k && k < stoph) { // Process only in assigned ranges
              if (lp > maxWindow)
                lp = maxWindow;
              // low starts at the top value, so after loading it equals the smallest sample seen.
              high = 0;
              low = 255;
              // With lp <= radius, every pixel's window covers the whole diagonal, so one cut value
              // serves all of them.
              if (lp <= radius) { // Window is small, so update the histogram on the fly
                for (i = 0; i < lp; i++) {
                  // Interleaved layout: sample b of pixel (col, row) is at (row * width + col) *
                  // nbands + b.
                  final int pixelval = 0xff & src_u8[((y + i) * width + width - 1 - i) * nbands + b];
                  hist[pixelval]++;
                  if (high < pixelval)
                    high = pixelval;
                  if (pixelval < low)
                    low = pixelval;
                }

                // Example: clip 0.25, lp 3 gives targetRank 0, the smallest sample.
                findCutLevel((int) (clip * lp), lp);

                for (i = 0; i < lp; i++)
                  dst_u8[((y + i) * width + width - 1 - i) * nbands + b] = (byte) cut;

                // Restore the all-zero histogram for the next diagonal.
                for (i = 0; i < lp; i++)
                  hist[0xff & src_u8[((y + i) * width + width - 1 - i) * nbands + b]]--;
              } else if (lp <= diameter) { // The window is medium sized, so use a normal running histogram
                // Preload indices 0 to radius-1. These are in the window of pixel 0.
                for (i = 0; i < radius; i++) {
                  final int pixelval = 0xff & src_u8[((y + i) * width + width - 1 - i) * nbands + b];
                  hist[pixelval]++;
                  if (high < pixelval)
                    high = pixelval;
                  if (pixelval < low)
                    low = pixelval;
                }
                occurs = radius;
                // Growing edge: pixel i's window is [0, i+radius]. The i + radius < lp test stops
                // once the diagonal's end is reached, and by then hist holds all lp pixels.
                for (i = 0; i < radius && i + radius < lp; i++) {
                  final int pixelval = 0xff & src_u8[((y + i + radius) * width + width - 1 - i - radius) * nbands + b];
                  hist[pixelval]++;
                  if (high < pixelval)
                    high = pixelval;
                  if (pixelval < low)
                    low = pixelval;
                  occurs++;
                  findCutLevel((int) (clip * occurs), occurs);
                  dst_u8[((y + i) * width + width - 1 - i) * nbands + b] = (byte) cut;
                }

                // These pixels' windows reach both diagonal ends, so they reuse the last cut
                // computed over the whole diagonal. With lp 5 and radius 3, the loop above runs i =
                // 0 and 1, this loop covers i = 2, and the running loop starts at i = 3.
                for (i = lp - radius; i < radius && i < lp; i++)
                  dst_u8[((y + i) * width + width - 1 - i) * nbands + b] = (byte) cut;

                // The cut is computed before index i-radius is removed, because that pixel still
                // lies inside pixel i's window.
                occurs = lp;
                for (; i < lp; i++) {
                  // Running histogram
                  findCutLevel((int) (clip * occurs), occurs);
                  occurs--;
                  dst_u8[((y + i) * width + width - 1 - i) * nbands + b] = (byte) cut;
                  hist[0xff & src_u8[((y + i - radius) * width + width - 1 - i + radius) * nbands + b]]--;
                  // After a removal, move the bounds onto occupied bins so the next scan starts on
                  // a populated class.
                  while (hist[high] == 0)
                    high--;
                  while (hist[low] == 0)
                    low++;
                }

                // Indices lp-radius to lp-1 are still counted; clear them.
                for (i = lp - radius; i < lp; i++)
                  hist[0xff & src_u8[((y + i) * width + width - 1 - i) * nbands + b]]--;
              } else { // The window is large, so use the double running histogram method.
                // Here lp > 2 * radius, so the growing phase never reaches the diagonal's end.
                for (i = 0; i < radius; i++) {
                  final int pixelval = 0xff & src_u8[((y + i) * width + width - 1 - i) * nbands + b];
                  hist[pixelval]++;
                  if (high < pixelval)
                    high = pixelval;
                  if (pixelval < low)
                    low = pixelval;
                }
                occurs = radius;
                for (i = 0; i < radius; i++) {
                  final int pixelval = 0xff & src_u8[((y + i + radius) * width + width - 1 - i - radius) * nbands + b];
                  hist[pixelval]++;
                  if (high < pixelval)
                    high = pixelval;
                  if (pixelval < low)
                    low = pixelval;
                  occurs++;
                  findCutLevel((int) (clip * occurs), occurs);
                  dst_u8[((y + i) * width + width - 1 - i) * nbands + b] = (byte) cut;
                }

                // All full-width windows share one rank, computed once from the occurs = 2 * radius
                // left by the growing loop and rounded. Example: radius 3, clip 0.25 gives (int)
                // (1.5 + 0.5) = 2.
                i = (int) ((clip * occurs) + 0.5);
                // Steady state: add index j+radius, write pixel j, then drop index j-radius. This
                // keeps 2*radius+1 pixels counted while pixel j is written.
                for (occurs = 2 * radius + 1, j = radius; j < lp - radius; j++) {
                  // Double running histogram
                  final int pixelval = 0xff & src_u8[((y + j + radius) * width + width - 1 - j - radius) * nbands + b];
                  hist[pixelval]++;
                  if (high < pixelval)
                    high = pixelval;
                  if (pixelval < low)
                    low = pixelval;
                  // We specifically want to write under the histogram pixel
                  // before removing it here:
                  findCutLevel(i, occurs);
                  dst_u8[((y + j) * width + width - 1 - j) * nbands + b] = (byte) cut;
                  hist[0xff & src_u8[((y + j - radius) * width + width - 1 - j + radius) * nbands + b]]--;
                  while (hist[high] == 0)
                    high--; // move down to next non-zero value
                  while (hist[low] == 0)
                    low++; // move up to next non-zero value    
                }
                // Shrinking tail: hist now holds indices lp-2*radius to lp-1, exactly 2*radius
                // pixels. occurs drops by one with each removal to stay equal to that count.
                for (occurs = 2 * radius, j = lp - radius; j < lp; j++) {
                  findCutLevel((int) (clip * occurs), occurs);
                  occurs--;
                  dst_u8[((y + j) * width + width - 1 - j) * nbands + b] = (byte) cut;
                  // As the window grows smaller, remove the leading edge of the histogram
                  hist[0xff & src_u8[((y + j - radius) * width + width - 1 - j + radius) * nbands + b]]--;
                  while (hist[high] == 0)
                    high--; // move down to next non-zero value
                  while (hist[low] == 0)
                    low++; // move up to next non-zero value    
                }
                // Clear the last radius entries so hist is all zeros again.
                for (j = lp - radius; j < lp; j++)
                  hist[0xff & src_u8[((y + j) * width + width - 1 - j) * nbands + b]]--;
              } // Double running histogram
            } // Process only in assigned ranges
          } // Iterate through the rows

          // Top-row diagonals: diagonal k starts at (x, 0), and its pixel i sits at (x-i, i). k
          // carries on from the row pass.
          for (int x = width - 1, lp; x >= 0; x--, k++) {
            if (starth <= k && k < stoph) { // Process only in assigned ranges
              // Length is x + 1 until it reaches the shorter side. For 640x480, x = 99 gives 100
              // and x = 600 gives 480.
              lp = (x < maxWindow) ? (x + 1) : (maxWindow);
              high = 0;
              low = 255;
              // The steps match the right-column pass, with row i and column x-i.
              if (lp <= radius) { // Window is small, so update the histogram on the fly
                for (i = 0; i < lp; i++) {
                  final int pixelval = 0xff & src_u8[(i * width + x - i) * nbands + b];
                  hist[pixelval]++;
                  if (high < pixelval)
                    high = pixelval;
                  if (pixelval < low)
                    low = pixelval;
                }

                findCutLevel((int) (clip * lp), lp);

                for (i = 0; i < lp; i++)
                  dst_u8[(i * width + x - i) * nbands + b] = (byte) cut;

                for (i = 0; i < lp; i++)
                  hist[0xff & src_u8[(i * width + x - i) * nbands + b]]--;
              } else if (lp <= diameter) { // The window is medium sized, so use a normal running histogram
                for (i = 0; i < radius; i++) {
                  final int pixelval = 0xff & src_u8[(i * width + x - i) * nbands + b];
                  hist[pixelval]++;
                  if (high < pixelval)
                    high = pixelval;
                  if (pixelval < low)
                    low = pixelval;
                }
                occurs = radius;
                for (i = 0; i < radius && i + radius < lp; i++) {
                  final int pixelval = 0xff & src_u8[((i + radius) * width + x - i - radius) * nbands + b];
                  hist[pixelval]++;
                  if (high < pixelval)
                    high = pixelval;
                  if (pixelval < low)
                    low = pixelval;
                  occurs++;
                  findCutLevel((int) (clip * occurs), occurs);
                  dst_u8[(i * width + x - i) * nbands + b] = (byte) cut;
                }

                for (i = lp - radius; i < radius && i < lp; i++)
                  dst_u8[(i * width + x - i) * nbands + b] = (byte) cut;

                occurs = lp;
                for (; i < lp; i++) {
                  // Running histogram
                  findCutLevel((int) (clip * occurs), occurs);
                  occurs--;
                  dst_u8[(i * width + x - i) * nbands + b] = (byte) cut;
                  hist[0xff & src_u8[((i - radius) * width + x - i + radius) * nbands + b]]--;
                  while (hist[high] == 0)
                    high--;
                  while (hist[low] == 0)
                    low++;
                }

                for (i = lp - radius; i < lp; i++)
                  hist[0xff & src_u8[(i * width + x - i) * nbands + b]]--;
              } else { // The window is large, so use the double running histogram method.
                for (i = 0; i < radius; i++) {
                  final int pixelval = 0xff & src_u8[(i * width + x - i) * nbands + b];
                  hist[pixelval]++;
                  if (high < pixelval)
                    high = pixelval;
                  if (pixelval < low)
                    low = pixelval;
                }
                occurs = radius;
                for (i = 0; i < radius; i++) {
                  final int pixelval = 0xff & src_u8[((i + radius) * width + x - i - radius) * nbands + b];
                  hist[pixelval]++;
                  if (high < pixelval)
                    high = pixelval;
                  if (pixelval < low)
                    low = pixelval;
                  occurs++;
                  findCutLevel((int) (clip * occurs), occurs);
                  dst_u8[(i * width + x - i) * nbands + b] = (byte) cut;
                }
                i = (int) ((clip * occurs) + 0.5);
                for (occurs = 2 * radius + 1, j = radius; j < lp - radius; j++) {
                  final int pixelval = 0xff & src_u8[((j + radius) * width + x - j - radius) * nbands + b];
                  hist[pixelval]++;
                  if (high < pixelval)
                    high = pixelval;
                  if (pixelval < low)
                    low = pixelval;
                  findCutLevel(i, occurs);
                  dst_u8[(j * width + x - j) * nbands + b] = (byte) cut;
                  hist[0xff & src_u8[((j - radius) * width + x - j + radius) * nbands + b]]--;
                  while (hist[high] == 0)
                    high--;
                  while (hist[low] == 0)
                    low++; // move up to next non-zero value    
                }

                for (occurs = 2 * radius, j = lp - radius; j < lp; j++) {
                  findCutLevel((int) (clip * occurs), occurs);
                  occurs--;
                  dst_u8[(j * width + x - j) * nbands + b] = (byte) cut;
                  hist[0xff & src_u8[((j - radius) * width + x - j + radius) * nbands + b]]--;
                  while (hist[high] == 0)
                    high--;
                  while (hist[low] == 0)
                    low++; // move up to next non-zero value    
                }

                for (j = lp - radius; j < lp; j++)
                  hist[0xff & src_u8[(j * width + x - j) * nbands + b]]--;
              }
            }
          }
        }
        break;
      // Same procedure as the colour case, with one sample per pixel and no band offset.
      case BufferedImage.TYPE_BYTE_GRAY: {
        int k = 0;
        // Right-column diagonals, with the same lp counting and range test as the colour case.
        for (int y = height - 1, lp = 1; y >= 0; y--, lp++, k++) {
          if (starth <= k && k < stoph) { // Process only in assigned ranges
            if (lp > maxWindow)
              lp = maxWindow;
            high = 0;
            low = 255;
            if (lp <= radius) { // Window is small, so update the histogram on the fly
              for (i = 0; i < lp; i++) {
                final int pixelval = 0xff & src_u8[(y + i) * width + width - 1 - i];
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
              }

              findCutLevel((int) (clip * lp), lp);

              for (i = 0; i < lp; i++)
                dst_u8[(y + i) * width + width - 1 - i] = (byte) cut;

              for (i = 0; i < lp; i++)
                hist[0xff & src_u8[(y + i) * width + width - 1 - i]]--;
            } else if (lp <= diameter) { // The window is medium sized, so use a normal running histogram
              for (i = 0; i < radius; i++) {
                final int pixelval = 0xff & src_u8[(y + i) * width + width - 1 - i];
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
              }
              occurs = radius;
              for (i = 0; i < radius && i + radius < lp; i++) {
                final int pixelval = 0xff & src_u8[((y + i + radius) * width + width - 1 - i - radius)];
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
                occurs++;
                findCutLevel((int) (clip * occurs), occurs);
                dst_u8[((y + i) * width + width - 1 - i)] = (byte) cut;
              }

              for (i = lp - radius; i < radius && i < lp; i++)
                dst_u8[((y + i) * width + width - 1 - i)] = (byte) cut;

              occurs = lp;
              for (; i < lp; i++) {
                // Running histogram
                findCutLevel((int) (clip * occurs), occurs);
                occurs--;
                dst_u8[((y + i) * width + width - 1 - i)] = (byte) cut;
                hist[0xff & src_u8[((y + i - radius) * width + width - 1 - i + radius)]]--;
                while (hist[high] == 0)
                  high--;
                while (hist[low] == 0)
                  low++;
              }

              for (i = lp - radius; i < lp; i++)
                hist[0xff & src_u8[((y + i) * width + width - 1 - i)]]--;
            } else { // The window is large, so use the double running histogram method.
              for (i = 0; i < radius; i++) {
                final int pixelval = 0xff & src_u8[(y + i) * width + width - 1 - i];
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
              }
              occurs = radius;
              for (i = 0; i < radius; i++) {
                final int pixelval = 0xff & src_u8[(y + i + radius) * width + width - 1 - i - radius];
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
                occurs++;
                findCutLevel((int) (clip * occurs), occurs);
                dst_u8[(y + i) * width + width - 1 - i] = (byte) cut;
              }

              i = (int) ((clip * occurs) + 0.5);
              for (occurs = 2 * radius + 1, j = radius; j < lp - radius; j++) {
                final int pixelval = 0xff & src_u8[(y + j + radius) * width + width - 1 - j - radius];
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
                findCutLevel(i, occurs);
                dst_u8[(y + j) * width + width - 1 - j] = (byte) cut;
                hist[0xff & src_u8[(y + j - radius) * width + width - 1 - j + radius]]--;
                while (hist[high] == 0)
                  high--;
                while (hist[low] == 0)
                  low++; // move up to next non-zero value    
              }

              for (occurs = 2 * radius, j = lp - radius; j < lp; j++) {
                findCutLevel((int) (clip * occurs), occurs);
                occurs--;
                dst_u8[(y + j) * width + width - 1 - j] = (byte) cut;
                hist[0xff & src_u8[(y + j - radius) * width + width - 1 - j + radius]]--;
                while (hist[high] == 0)
                  high--;
                while (hist[low] == 0)
                  low++; // move up to next non-zero value    
              }

              for (j = lp - radius; j < lp; j++) // Remove the remaining terms from the histogram
                hist[0xff & src_u8[(y + j) * width + width - 1 - j]]--;
            } // Double running histogram
          } // Process only in assigned ranges
        } // Operate on the rows

        // Top-row diagonals, numbered from k = height onward.
        for (int x = width - 1, lp; x >= 0; x--, k++) {
          if (starth <= k && k < stoph) {
            // Process only in assigned ranges
            lp = (x < maxWindow) ? (x + 1) : (maxWindow);
            high = 0;
            low = 255;

            if (lp <= radius) { // Window is small, so update the histogram on the fly
              for (i = 0; i < lp; i++) {
                final int pixelval = 0xff & src_u8[i * width + x - i];
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
              }

              findCutLevel((int) (clip * lp), lp);

              for (i = 0; i < lp; i++)
                dst_u8[i * width + x - i] = (byte) cut;

              for (i = 0; i < lp; i++)
                hist[0xff & src_u8[i * width + x - i]]--;
            } else if (lp <= diameter) { // The window is medium sized, so use a normal running histogram
              for (i = 0; i < radius; i++) {
                final int pixelval = 0xff & src_u8[i * width + x - i];
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
              }
              occurs = radius;
              for (i = 0; i < radius && i + radius < lp; i++) {
                final int pixelval = 0xff & src_u8[((i + radius) * width + x - i - radius)];
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
                occurs++;
                findCutLevel((int) (clip * occurs), occurs);
                dst_u8[(i * width + x - i)] = (byte) cut;
              }

              for (i = lp - radius; i < radius && i < lp; i++)
                dst_u8[(i * width + x - i)] = (byte) cut;

              occurs = lp;
              for (; i < lp; i++) {
                // Running histogram
                findCutLevel((int) (clip * occurs), occurs);
                occurs--;
                dst_u8[(i * width + x - i)] = (byte) cut;
                hist[0xff & src_u8[((i - radius) * width + x - i + radius)]]--;
                while (hist[high] == 0)
                  high--;
                while (hist[low] == 0)
                  low++;
              }

              for (i = lp - radius; i < lp; i++)
                hist[0xff & src_u8[(i * width + x - i)]]--;
            } else { // The window is large, so use the double running histogram method.
              for (i = 0; i < radius; i++) {
                final int pixelval = 0xff & src_u8[i * width + x - i];
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
              }
              occurs = radius;
              for (i = 0; i < radius; i++) {
                final int pixelval = 0xff & src_u8[(i + radius) * width + x - i - radius];
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
                occurs++;
                findCutLevel((int) (clip * occurs), occurs);
                dst_u8[i * width + x - i] = (byte) cut;
              }

              i = (int) ((clip * occurs) + 0.5);
              for (occurs = 2 * radius + 1, j = radius; j < lp - radius; j++) {
                final int pixelval = 0xff & src_u8[(j + radius) * width + x - j - radius];
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
                findCutLevel(i, occurs);
                dst_u8[j * width + x - j] = (byte) cut;
                hist[0xff & src_u8[(j - radius) * width + x - j + radius]]--;
                while (hist[high] == 0)
                  high--;
                while (hist[low] == 0)
                  low++; // move up to next non-zero value    
              }

              for (occurs = 2 * radius, j = lp - radius; j < lp; j++) {
                findCutLevel((int) (clip * occurs), occurs);
                occurs--;
                dst_u8[j * width + x - j] = (byte) cut;
                hist[0xff & src_u8[(j - radius) * width + x - j + radius]]--;
                while (hist[high] == 0)
                  high--;
                while (hist[low] == 0)
                  low++; // move up to next non-zero value    
              }

              for (j = lp - radius; j < lp; j++) // Remove the remaining terms from the histogram
                hist[0xff & src_u8[j * width + x - j]]--;
            } // double histogram method
          } // process only in assigned ranges
        } // operate on the columns
        break;
      }
      // Samples are masked with 0xffff so they read as unsigned 0 to 65535 and index the 65536-bin
      // histogram.
      case BufferedImage.TYPE_USHORT_GRAY: {
        int k = 0;
        for (int y = height - 1, lp = 1; y >= 0; y--, lp++, k++) {
          if (starth <= k && k < stoph) {
            // Process only in assigned ranges
            if (lp > maxWindow)
              lp = maxWindow;
            high = 0;
            // 255 is still a valid lower bound here. low becomes min(255, samples), which is at or
            // below every sample, and the scans skip empty bins.
            low = 255;

            if (lp <= radius) { // Window is small, so update the histogram on the fly
              for (i = 0; i < lp; i++) {
                int pixelval = 0xffff & src_u16[(y + i) * width + width - 1 - i];
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
              }

              findCutLevel((int) (clip * lp), lp);

              for (i = 0; i < lp; i++)
                dst_u16[(y + i) * width + width - 1 - i] = (short) cut;

              for (i = 0; i < lp; i++)
                hist[0xffff & src_u16[(y + i) * width + width - 1 - i]]--;
            } else if (lp <= diameter) { // The window is medium sized, so use a normal running histogram
              for (i = 0; i < radius; i++) {
                int pixelval = 0xffff & src_u16[(y + i) * width + width - 1 - i];
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
              }
              occurs = radius;
              for (i = 0; i < radius && i + radius < lp; i++) {
                int pixelval = 0xffff & src_u16[((y + i + radius) * width + width - 1 - i - radius)];
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
                occurs++;
                findCutLevel((int) (clip * occurs), occurs);
                dst_u16[((y + i) * width + width - 1 - i)] = (short) cut;
              }

              for (i = lp - radius; i < radius && i < lp; i++)
                dst_u16[((y + i) * width + width - 1 - i)] = (short) cut;

              occurs = lp;
              for (; i < lp; i++) {
                // Running histogram
                findCutLevel((int) (clip * occurs), occurs);
                occurs--;
                dst_u16[((y + i) * width + width - 1 - i)] = (short) cut;
                hist[0xffff & src_u16[((y + i - radius) * width + width - 1 - i + radius)]]--;
                while (hist[high] == 0)
                  high--;
                while (hist[low] == 0)
                  low++;
              }

              for (i = lp - radius; i < lp; i++)
                hist[0xffff & src_u16[((y + i) * width + width - 1 - i)]]--;
            } else { // The window is large, so use the double running histogram method.
              for (i = 0; i < radius; i++) {
                int pixelval = 0xffff & src_u16[(y + i) * width + width - 1 - i];
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
              }
              occurs = radius;
              for (i = 0; i < radius; i++) {
                int pixelval = 0xffff & src_u16[(y + i + radius) * width + width - 1 - i - radius];
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
                occurs++;
                findCutLevel((int) (clip * occurs), occurs);
                dst_u16[(y + i) * width + width - 1 - i] = (short) cut;
              }
              i = (int) ((clip * occurs) + 0.5);
              for (occurs = 2 * radius + 1, j = radius; j < lp - radius; j++) {
                int pixelval = 0xffff & src_u16[(y + j + radius) * width + width - 1 - j - radius];
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
                findCutLevel(i, occurs);
                dst_u16[(y + j) * width + width - 1 - j] = (short) cut;
                hist[0xffff & src_u16[(y + j - radius) * width + width - 1 - j + radius]]--;
                while (hist[high] == 0)
                  high--;
                while (hist[low] == 0)
                  low++; // move up to next non-zero value    
              }

              for (occurs = 2 * radius, j = lp - radius; j < lp; j++) {
                findCutLevel((int) (clip * occurs), occurs);
                occurs--;
                dst_u16[(y + j) * width + width - 1 - j] = (short) cut;
                hist[0xffff & src_u16[(y + j - radius) * width + width - 1 - j + radius]]--;
                while (hist[high] == 0)
                  high--;
                while (hist[low] == 0)
                  low++; // move up to next non-zero value    
              }

              for (j = lp - radius; j < lp; j++) // Remove the remaining terms from the histogram
                hist[0xffff & src_u16[(y + j) * width + width - 1 - j]]--;
            } // double histogram method
          } // process only in assigned ranges
        } // operate on the rows

        // Top-row diagonals for 16-bit samples.
        for (int x = width - 1, lp; x >= 0; x--, k++) {
          if (starth <= k && k < stoph) {
            // Process only in assigned ranges
            lp = (x < maxWindow) ? (x + 1) : (maxWindow);
            high = 0;
            low = 255;

            if (lp <= radius) { // Window is small, so update the histogram on the fly
              for (i = 0; i < lp; i++) {
                int pixelval = 0xffff & src_u16[i * width + x - i];
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
              }

              findCutLevel((int) (clip * lp), lp);

              for (i = 0; i < lp; i++)
                dst_u16[i * width + x - i] = (short) cut;

              for (i = 0; i < lp; i++)
                hist[0xffff & src_u16[i * width + x - i]]--;
            } else if (lp <= diameter) { // The window is medium sized, so use a normal running histogram
              for (i = 0; i < radius; i++) {
                int pixelval = 0xffff & src_u16[i * width + x - i];
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
              }
              occurs = radius;
              for (i = 0; i < radius && i + radius < lp; i++) {
                int pixelval = 0xffff & src_u16[((i + radius) * width + x - i - radius)];
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
                occurs++;
                findCutLevel((int) (clip * occurs), occurs);
                dst_u16[(i * width + x - i)] = (short) cut;
              }

              for (i = lp - radius; i < radius && i < lp; i++)
                dst_u16[(i * width + x - i)] = (short) cut;

              occurs = lp;
              for (; i < lp; i++) {
                // Running histogram
                findCutLevel((int) (clip * occurs), occurs);
                occurs--;
                dst_u16[(i * width + x - i)] = (short) cut;
                hist[0xffff & src_u16[((i - radius) * width + x - i + radius)]]--;
                while (hist[high] == 0)
                  high--;
                while (hist[low] == 0)
                  low++;
              }

              for (i = lp - radius; i < lp; i++)
                hist[0xffff & src_u16[(i * width + x - i)]]--;
            } else { // The window is large, so use the double running histogram method.
              for (i = 0; i < radius; i++) {
                int pixelval = 0xffff & src_u16[i * width + x - i];
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
              }
              occurs = radius;
              for (i = 0; i < radius; i++) {
                int pixelval = 0xffff & src_u16[(i + radius) * width + x - i - radius];
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
                occurs++;
                findCutLevel((int) (clip * occurs), occurs);
                dst_u16[i * width + x - i] = (short) cut;
              }
              i = (int) ((clip * occurs) + 0.5);
              for (occurs = 2 * radius + 1, j = radius; j < lp - radius; j++) {
                int pixelval = 0xffff & src_u16[(j + radius) * width + x - j - radius];
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
                findCutLevel(i, occurs);
                dst_u16[(j * width + x - j)] = (short) cut;
                hist[0xffff & src_u16[(j - radius) * width + x - j + radius]]--;
                while (hist[high] == 0)
                  high--;
                while (hist[low] == 0)
                  low++; // move up to next non-zero value    
              }
              for (occurs = 2 * radius, j = lp - radius; j < lp; j++) {
                findCutLevel((int) (clip * occurs), occurs);
                occurs--;
                dst_u16[(j * width + x - j)] = (short) cut;
                hist[0xffff & src_u16[(j - radius) * width + x - j + radius]]--;
                while (hist[high] == 0)
                  high--;
                while (hist[low] == 0)
                  low++; // move up to next non-zero value    
              }

              for (j = lp - radius; j < lp; j++) // Remove the remaining terms from the histogram
                hist[0xffff & src_u16[(j * width + x - j)]]--;
            }
          }
        } // operate on the columns
        break;
      }

      // Binary images use band 0 through getSample and setSample, with coordinates given as
      // (column, row).
      case BufferedImage.TYPE_BYTE_BINARY: {
        int k = 0;
        for (int y = height - 1, lp = 1; y >= 0; y--, lp++, k++) {
          if (starth <= k && k < stoph) {
            // Process only in assigned ranges
            if (lp > maxWindow)
              lp = maxWindow;
            high = 0;
            // 1 is the top bin, so low ends at the smallest sample seen.
            low = 1;

            if (lp <= radius) { // Window is small, so update the histogram on the fly
              for (i = 0; i < lp; i++) {
                int pixelval = src.getSample(width - 1 - i, y + i, 0);
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
              }

              findCutLevel((int) (clip * lp), lp);

              for (i = 0; i < lp; i++)
                dst.setSample(width - 1 - i, y + i, 0, cut);

              for (i = 0; i < lp; i++)
                hist[src.getSample(width - 1 - i, y + i, 0)]--;

            } else if (lp <= diameter) { // The window is medium sized, so use a normal running histogram
              for (i = 0; i < radius; i++) {
                int pixelval = src.getSample(width - 1 - i, y + i, 0);
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
              }
              occurs = radius;
              for (i = 0; i < radius && i + radius < lp; i++) {
                // Index i+radius on the diagonal is at column width-1-i-radius, row y+i+radius.
                int pixelval = src.getSample(width - 1 - i - radius, y + i + radius, 0);
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
                occurs++;
                findCutLevel((int) (clip * occurs), occurs);
                dst.setSample(width - 1 - i, y + i, 0, cut);
              } // Leading edge

              for (i = lp - radius; i < radius && i < lp; i++) // Trailing edge, when window smaller than twice halfwidth
                dst.setSample(width - 1 - i, y + i, 0, cut);

              occurs = lp;
              for (; i < lp; i++) { // Flush the histogram at the trailing edge
                findCutLevel((int) (clip * occurs), occurs); // Clip the histogram at the current window size
                occurs--; // Now reduce window size for next iteration
                dst.setSample(width - 1 - i, y + i, 0, cut); // Write pixels to the dst image
                // Index i-radius is at column width-1-i+radius, row y+i-radius.
                hist[src.getSample(width - 1 - i + radius, y + i - radius, 0)]--; // Remove the leading edges of the histogram
                while (hist[high] == 0)
                  high--;
                while (hist[low] == 0)
                  low++; // move up to next non-zero value    
              }

              for (i = lp - radius; i < lp; i++) // Remove the remaining terms from the histogram
                hist[src.getSample(width - 1 - i, y + i, 0)]--;

            } else { // The window is large, so use the double running histogram method.
              for (i = 0; i < radius; i++) {
                int pixelval = src.getSample(width - 1 - i, y + i, 0);
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
              }
              occurs = radius;
              for (i = 0; i < radius; i++) {
                int pixelval = src.getSample(width - 1 - i - radius, y + i + radius, 0);
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
                occurs++;
                findCutLevel((int) (clip * occurs), occurs);
                dst.setSample(width - 1 - i, y + i, 0, cut);
              } // In center of window now

              i = (int) ((clip * occurs) + 0.5);
              for (occurs = 2 * radius + 1, j = radius; j < lp - radius; j++) {
                // Double running histogram
                int pixelval = src.getSample(width - 1 - j - radius, y + j + radius, 0);
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
                // We specifically want to write under the histogram pixel
                // before removing it here:
                findCutLevel(i, occurs);
                dst.setSample(width - 1 - j, y + j, 0, cut);
                hist[src.getSample(width - 1 - j + radius, y + j - radius, 0)]--;
                while (hist[high] == 0)
                  high--; // move down to next non-zero value
                while (hist[low] == 0)
                  low++; // move up to next non-zero value    
              }
              for (occurs = 2 * radius, j = lp - radius; j < lp; j++) { // Right now the trailing edge of window extends to the
                // end of the image
                // Calculate cut level with original window size
                findCutLevel((int) (clip * occurs), occurs);
                occurs--;
                dst.setSample(width - 1 - j, y + j, 0, cut);
                // As the window grows smaller, remove the leading edge of the histogram
                hist[src.getSample(width - 1 - j + radius, y + j - radius, 0)]--;
                while (hist[high] == 0)
                  high--; // move down to next non-zero value
                while (hist[low] == 0)
                  low++; // move up to next non-zero value    
              }
              for (j = lp - radius; j < lp; j++) // Remove the remaining terms from the histogram
                hist[src.getSample(width - 1 - j, y + j, 0)]--;
            } // Double running histogram
          } // Process only in assigned ranges
        } // Operate on the rows
        // Top-row diagonals for binary images.
        for (int x = width - 1, lp; x >= 0; x--, k++) {
          if (starth <= k && k < stoph) {
            // Process only in assigned ranges
            lp = (x < maxWindow) ? (x + 1) : (maxWindow);
            high = 0;
            // With two bins, min(255, samples) is still the smallest sample.
            low = 255;

            if (lp <= radius) { // Window is small, so update the histogram on the fly
              for (i = 0; i < lp; i++) {
                int pixelval = src.getSample(x - i, i, 0);
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
              }

              findCutLevel((int) (clip * lp), lp);

              for (i = 0; i < lp; i++)
                dst.setSample(x - i, i, 0, cut);

              for (i = 0; i < lp; i++)
                hist[src.getSample(x - i, i, 0)]--;
            } else if (lp <= diameter) { // The window is medium sized, so use a normal running histogram
              for (i = 0; i < radius; i++) {
                int pixelval = src.getSample(x - i, i, 0);
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
              }
              occurs = radius;
              for (i = 0; i < radius && i + radius < lp; i++) {
                int pixelval = src.getSample(x - i - radius, i + radius, 0);
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
                occurs++;
                findCutLevel((int) (clip * occurs), occurs);
                dst.setSample(x - i, i, 0, cut);
              } // Leading edge

              for (i = lp - radius; i < radius && i < lp; i++) // Trailing edge, when window smaller than twice halfwidth
                dst.setSample(x - i, i, 0, cut);

              occurs = lp;
              for (; i < lp; i++) { // Flush the histogram at the trailing edge
                findCutLevel((int) (clip * occurs), occurs); // Clip the histogram at the current window size
                occurs--; // Now reduce window size for next iteration
                dst.setSample(x - i, i, 0, cut); // Write pixels to the dst image
                hist[src.getSample(x - i + radius, i - radius, 0)]--; // Remove the leading edges of the histogram
                while (hist[high] == 0)
                  high--;
                while (hist[low] == 0)
                  low++; // move up to next non-zero value    
              }

              for (i = lp - radius; i < lp; i++) // Remove the remaining terms from the histogram
                hist[src.getSample(x - i, i, 0)]--;
            } else { // The window is large, so use the double running histogram method.
              for (i = 0; i < radius; i++) {
                int pixelval = src.getSample(x - i, i, 0);
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
              }
              occurs = radius;
              for (i = 0; i < radius; i++) {
                int pixelval = src.getSample(x - i - radius, i + radius, 0);
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
                occurs++;
                findCutLevel((int) (clip * occurs), occurs);
                dst.setSample(x - i, i, 0, cut);
              } // In center of window now

              i = (int) ((clip * occurs) + 0.5);
              for (occurs = 2 * radius + 1, j = radius; j < lp - radius; j++) {
                // Double running histogram
                int pixelval = src.getSample(x - j - radius, j + radius, 0);
                hist[pixelval]++;
                if (high < pixelval)
                  high = pixelval;
                if (pixelval < low)
                  low = pixelval;
                // We specifically want to write under the histogram pixel
                // before removing it here:
                findCutLevel(i, occurs);
                dst.setSample(x - j, j, 0, cut);
                hist[src.getSample(x - j + radius, j - radius, 0)]--;
                while (hist[high] == 0)
                  high--; // move down to next non-zero value
                while (hist[low] == 0)
                  low++; // move up to next non-zero value    

              }
              for (occurs = 2 * radius, j = lp - radius; j < lp; j++) { // Right now the trailing edge of window extends to the
                // end of the image
                findCutLevel((int) (clip * occurs), occurs);
                occurs--;
                dst.setSample(x - j, j, 0, cut);
                hist[src.getSample(x - j + radius, j - radius, 0)]--;
                while (hist[high] == 0)
                  high--; // move down to next non-zero value
                while (hist[low] == 0)
                  low++; // move up to next non-zero value    
              }

              for (j = lp - radius; j < lp; j++) // Remove the remaining terms from the histogram
                hist[src.getSample(x - j, j, 0)]--;
            } // double histogram method
          } // process only in assigned ranges
        } // operate on the columns
        break;
      }
      default:
        throw new IllegalArgumentException("Image type not supported.");
      } // Switch on image type
    } // run() forever
  }

  // Walks the histogram from the clipped end and stores in cut the level at which the rank targetRank is reached.
  private void findCutLevel(int targetRank, int lp) {
    // On return, cut holds the sample of 0-based ascending rank targetRank among the counted pixels.
    // targetRank must be below that count, or the walk leaves the occupied bins. The high-end walk
    // also needs lp to equal the count; the low-end walk ignores lp. Example: samples
    // 3,3,7,9,9,9,9 with targetRank 2 give 7, and with targetRank 4 give 9.
    int rank = -1;
    // Below 0.5 the wanted rank is nearer the bottom, so walking up from low visits fewer bins.
    if (clip < 0.5) { // Clip off the low end
      cut = low;
      while (true) {
        while (hist[cut] == 0)
          cut++;
        tieCount = 1;
        // rank becomes the index of the first sample in this bin.
        rank++;
        // Step through ties in the same bin without moving cut, stopping early once targetRank is
        // reached.
        while ((tieCount < hist[cut]) && (rank < targetRank)) {
          rank++;
          tieCount++;
        }
        if (rank >= targetRank)
          return;
        cut++;
      }
    }
    // Clip off the high end of the histogram
    cut = high;
    // lp counts the samples not yet passed, all at or below cut. The walk stops when targetRank >=
    // lp. For 3,3,7,9,9,9,9 with targetRank 4, lp falls from 7 to 4 inside bin 9.
    while (true) {
      while (hist[cut] == 0)
        cut--; // found a nonzero class
      tieCount = 1;
      // Each sample passed on the way down removes one from those still below.
      lp--;
      while ((tieCount < hist[cut]) && (targetRank < lp)) {
        lp--;
        tieCount++;
      }
      if (targetRank >= lp)
        return;
      cut--;
    }
  }
}
