package app.filter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Arrays;

/**
 * Internal worker thread class used during the CLAHE.
 */
final class ClaheWorker extends Thread {
    /**
     * Worker thread responsibility
     */
    private int startRow, endRow;

    /**
     * Parameters for worker thread.
     */
    private BufferedImage source, target;

    /**
     * Parameters for worker thread.
     */
    private int radius, levels;

    /** */
    private float clipLimit;

    /**
     * Monitor the worker waits on until a new task is set up.
     **/
    public Object lock;

    private boolean done;

    /** Internal reference **/
    private ContrastEnhancer owner;

    /**
     * CLAHE internal worker class builder.
     */
    public ClaheWorker(final ContrastEnhancer owner) {
        super();
        lock = new Object();
        done = false;
        this.owner = owner;
    }

    /**
     * Setup a new call to worker.
     * 
     * @param source
     *            the image source to process
     * 
     * @param radius
     *            the radius for region local histogram
     * 
     * @param levels
     *            the number of levels in the region local histogram, range: [2..256]
     * 
     * @param clipLimit
     *            the slope at which the histogram transfer function is limited
     * 
     * @param target
     *            the destination image, has to be the same size of the {@code source} image.
     * 
     * @param startRow
     *            first row to process.
     * 
     * @param endRow
     *            end row to process.
     */
    public void setup(final BufferedImage source, final int radius, final int levels, final float clipLimit, final BufferedImage target, final int startRow, final int endRow) {
        this.source = source;
        this.radius = radius;
        this.levels = levels;
        this.clipLimit = clipLimit;
        this.target = target;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    /**
     * main process function of worker
     */
    @Override
    public void run() {
        while (true) {
            // Set as idle.
            // Wait for new task
            synchronized (lock) {
                try {
                    // Reporting idle and waiting happen under the same lock, so runClahe can
                    // notify only once this thread waits; the lock also makes the fields written
                    // by setup visible after the wake-up.
                    owner.workerFinished();
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
            // Process
            int i0 = startRow;
            int i1 = endRow;
            // source
            int width = source.getWidth();
            int height = source.getHeight();
            // First pixel of startRow; advanced by one row per iteration.
            int index0 = (startRow) * width;
            int rl;
            int cl;
            int cr;
            int limit;
            // levels + 1 bins because samples map to 0..levels by rounding; with levels 256, 0
            // maps to 0 and 255 maps to 256.
            int localHist[] = new int[levels + 1];
            int localHistCp[] = new int[levels + 1];
            // target
            byte[] is = ((DataBufferByte) source.getRaster().getDataBuffer()).getData();
            byte[] os = ((DataBufferByte) target.getRaster().getDataBuffer()).getData();
            // Main computational region:
            for (int i = i0; i < i1; i++) {
                // Rows of the window around row i, clipped to the image.
                int rs = Math.max(0, i - radius);
                // Window rows are [rs, re), clipped to the image at top and bottom.
                int re = Math.min(height, i + radius + 1);
                int rn = re - rs; // number of rows to consider

                int actualWindow = radius;
                // Clear histogram
                Arrays.fill(localHist, 0);
                // Initialize histogram with the first columns of the window.
                for (int k = rs; k < re; k++) {
                    int indexs = k * width;
                    // Preloads columns 0..radius-1; the j = 0 step below adds column radius.
                    // Assumes radius does not exceed width.
                    for (int kk = 0, indexk = indexs; kk < actualWindow; kk++, indexk++) {
                        localHist[(int) ((is[indexk] & 0xFF) / 255.0f * levels + 0.5f)]++;
                    }
                }

                // Main loop will slide the histogram window 1 pixel at a time, from left to right on this row.
                // current pixel to be mapped
                int index = index0;
                for (int j = 0; j < width; j++) {
                    int value = (int) ((is[index] & 0xFF) / 255.0f * levels + 0.5f);
                    // calculate the two columns of pixels to add/subtract
                    // (each column is the full height of the window).
                    // This is more efficient since it does sliding on the local histogram.
                    cl = Math.max(0, j - radius);
                    cr = j + radius + 1;
                    // Window area, then the clip limit relative to this region.
                    rl = rn * (Math.min(width, cr) - cl);
                    // Per-bin limit from slope and window area; e.g. a 21 x 21 window, slope 5 and
                    // 256 levels give 5 * 441 / 256 + 0.5, truncated to 9.
                    rl = (int) (clipLimit * rl / levels + 0.5f);
                    if (cl > 0) {
                        int l = cl - 1;
                        int indexl = rs * width + l;
                        for (int k = rs; k < re; k++ , indexl += width) {
                            localHist[(int) ((is[indexl] & 0xFF) / 255.0f * levels + 0.5f)]--;
                        }
                    }
                    if (cr <= width) {
                        int r = cr - 1;
                        int indexr = rs * width + r;
                        for (int k = rs; k < re; k++ , indexr += width) {
                            localHist[(int) ((is[indexr] & 0xFF) / 255.0f * levels + 0.5f)]++;
                        }
                    }
                    // Clip histogram to limit contrast and redistribute clipped pixels evenly over all bins.
                    java.lang.System.arraycopy(localHist, 0, localHistCp, 0, localHist.length);
                    int sumClipped, sumClippeAnt;
                    sumClipped = 0;
                    // Redistribution can push bins above rl again, so clipping repeats until the
                    // clipped total matches the previous pass.
                    do {
                        sumClippeAnt = sumClipped;
                        sumClipped = 0;
                        for (int k = 0; k <= levels; k++) {
                            limit = localHistCp[k] - rl;
                            if (limit > 0) {
                                sumClipped += limit;
                                localHistCp[k] = rl;
                            }
                        }
                        // integer division truncation.
                        int avgLeftOver = sumClipped / localHist.length;
                        // when not divisible by the histogram size, these
                        // leftovers will be redistributed incrementally.
                        int leftOver = sumClipped % localHist.length;
                        // redistribute the amount evenly.
                        for (int k = 0; k <= levels; k++) {
                            localHistCp[k] += avgLeftOver;
                        }
                        // redistribute the <leftOver> amount evenly.
                        // For speed, this is implemented by finding the step size rather than just incrementing by
                        // 1-pixel
                        if (leftOver != 0) {
                            // leftOver is below levels + 1, so step is at least 1; e.g. levels 256
                            // and leftOver 100 give step 2.
                            int step = levels / leftOver;
                            for (int k = 0; k <= levels; k += step) {
                                localHistCp[k]++;
                            }
                        }
                        // Iterate until the clipped amount no longer changes.
                    } while (sumClipped != sumClippeAnt);
                    // First non-empty bin.
                    int getBin = levels;
                    // Setting getBin to k also ends the loop, so it stops at the first non-empty
                    // bin; it stays levels when no bin below is non-empty.
                    for (int k = 0; k < getBin; k++) {
                        if (localHistCp[k] != 0) {
                            getBin = k;
                        }
                    }
                    int sumAccumulate = 0;
                    for (int k = getBin; k <= value; k++ ) {
                        sumAccumulate += localHistCp[k];
                    }
                    int visibleBins = sumAccumulate;
                    for (int k = value + 1; k <= levels; k++) {
                        visibleBins += localHistCp[k];
                    }
                    // hmin is subtracted so the first non-empty bin maps to 0. If visibleBins and
                    // sumAccumulate both equal hmin, 0/0 gives NaN, which the int cast turns into
                    // 0.
                    int hmin = localHistCp[getBin];

                    /*
                     * (sumAccumulate - hmin) / (visibleBins - hmin), scaled to 255.
                     */
                    int sum = (int) ((float) (sumAccumulate - hmin) / (visibleBins - hmin) * 255.0f + 0.5f);
                    // The value lies in 0..255 and is stored as an unsigned byte.
                    os[index] = (byte) sum;
                    index++;
                }
                index0 += width;
            }
        }
    }
}
