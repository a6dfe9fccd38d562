/*
 * Applies a one-dimensional rank (percentile) filter along every diagonal of an image that runs
 * from top-left to bottom-right, as a long-lived worker thread. configure caches the image
 * geometry, the window radius, the percentile, a half-open range of diagonal indices and direct
 * views of the source and destination pixels, and it sets a volatile flag last. run loops forever:
 * holding lock, it calls the owner's onWorkerDone, waits until the flag is set, clears it, and
 * then filters the diagonals in its range for the cached image type. Each diagonal is swept with a
 * sliding histogram, and the running minValue and maxValue bounds are shared with findMedian,
 * which leaves its answer in the median field for run to write out.
 */
package app.morphology.parallel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * Worker thread applying a rank (percentile) filter along the diagonals of an image.
 */
final class RankFilterThread extends Thread {
    /**
     * Source raster.
     */
    private WritableRaster srcRaster = null;
    /**
     * Target raster.
     */
    private WritableRaster dstRaster = null;
    /**
     * Specifies number of raster bands.
     */
    private int numBands = 0;
    /**
     * Specifies the radius.
     */
    private int radius = 0;

    /**
     * Specifies the diameter, i.e.: 2 * radius.
     */
    private int diameter = 0;

    /**
     * Specifies the percentile.
     */
    private double percentile = 0.0;

    /**
     * Specifies the first diagonal to be processed.
     */
    private int startRow;

    /**
     * Specifies the diagonal after the last one to be processed.
     */
    private int endRow;

    /**
     * Specifies the image type of source and target arrays.
     */
    private int imageType;

    /**
     * Specifies image width.
     */
    private int width;

    /**
     * Specifies image height.
     */
    private int height;

    /**
     * Specifies minimum dimension of an image (width or height).
     */
    private int minDimension = 0;

    /**
     * Specifies source array of 16-bit image type.
     */
    private short[] shortSrc = null;

    /**
     * Specifies target array of 16-bit image type.
     */
    private short[] shortDst = null;

    /**
     * Specifies source array of 8-bit image type.
     */
    private byte[] byteSrc = null;

    /**
     * Specifies target array of 8-bit image type.
     */
    private byte[] byteDst = null;

    /**
     * Specifies intensity histogram.
     */
    private int[] histogram = null;

    /**
     * Specifies maximum intensity value.
     */
    private int maxValue;

    /**
     * Specifies minimum intensity value.
     */
    private int minValue;

    /**
     * Specifies median value.
     */
    private int median = -1;

    /**
     * Specifies pixel count of the current histogram bin while searching the median.
     */
    private int medianCount;

    /**
     * Specifies lock Object for thread.
     */
    public Object lock = new Object();

    /**
     * Set by configure() and cleared when the worker takes the job.
     */
    private volatile boolean configured = false;

    /**
     * Specifies owner of current Thread.
     */
    private ThreadedRankFilter owner;

    /**
     * Constructor. It sets owner of this Thread class.
     *
     * @param owner specifies target class
     */
    public RankFilterThread(ThreadedRankFilter owner) {
        // The owner is the only object run reports to; run calls owner.onWorkerDone before every
        // wait, including the first one, so a null owner would make that first call throw a
        // NullPointerException.
        this.owner = owner;
    }

    /**
     * Thread being prepared to execution.
     *
     * @param src       source image
     * @param dst       target image
     * @param size      specifies size of window in pixels
     * @param percent   specifies percentile
     * @param startRow  first diagonal to be processed
     * @param endRow    diagonal after the last one to be processed
     */
    public final void configure(BufferedImage src, BufferedImage dst, int size,
                                int percent, int startRow, int endRow) {

        // Odd and even sizes round down to the same radius: size 5 and size 4 both give radius 2.
        // The full window in run then spans 2 * radius + 1 = 5 samples centred on the output
        // pixel, so an even size acts like the next odd one.
        radius = size >> 1;
        // diameter is the threshold run uses to pick a case. A diagonal of at most diameter pixels
        // can never hold a full centred window of 2 * radius + 1 samples, so every output on it
        // uses a clipped window.
        diameter = radius << 1;
        // percent is read as 0 to 100 and percentile is its fraction, so 50 gives 0.5. findMedian
        // counts up from the low end when percentile is below 0.5 and counts down from the high
        // end otherwise.
        percentile = ((double) percent) / 100.0d;
        // Diagonals are numbered from 0 at the bottom-left corner, going up the left column and
        // then along the top row. This worker filters only the indices in [startRow, endRow), so
        // two workers write to the same destination pixels only if their ranges overlap.
        this.startRow = startRow;
        this.endRow = endRow;
        // Only the source is queried for size, type and band count. dst is indexed with the same
        // width, height and band count, so it must share the source's dimensions and layout.
        width = src.getWidth();
        height = src.getHeight();
        imageType = src.getType();
        // No diagonal can be longer than the shorter side of the image, and run caps each
        // diagonal's length at this value. For example, a 6 x 4 image gives 4.
        minDimension = Math.min(width, height);

        // In the interleaved byte formats, sample b of pixel (col, row) sits at (row * width +
        // col) * numBands + b. This value is the pixel stride used for that index.
        numBands = src.getRaster().getNumBands();

        // Every cached view is cleared first, so that after this switch only the array or raster
        // pair that matches the current type is set. A job of one type then holds no references to
        // the buffers of an earlier job of another type.
        byteDst = null;
        byteSrc = null;
        shortDst = null;
        shortSrc = null;
        dstRaster = null;
        srcRaster = null;

        // The switch picks how run will reach the pixels: direct byte or short arrays for gray and
        // interleaved byte formats, or the raster's sample accessors for packed binary pixels. In
        // every branch the histogram gets one bin per possible sample value.
        switch (src.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
                // getData hands back the buffer's own array. Reads come straight from the source
                // image, and writes to byteDst land directly in dst without any copy back.
                byteSrc = ((DataBufferByte) src.getRaster().getDataBuffer()).getData();
                byteDst = ((DataBufferByte) dst.getRaster().getDataBuffer()).getData();
                numBands = src.getRaster().getNumBands();
                // 256 bins cover every unsigned byte sample. An existing array of that length is
                // reused and only zeroed below, so repeated 8-bit jobs allocate nothing here.
                if (histogram == null || histogram.length != 256) {
                    histogram = new int[256];
                }
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                // 16-bit gray samples range over 0 to 65535 once run masks them with 0xffff,
                // because Java shorts are signed; each masked value indexes one of these bins.
                shortSrc = ((DataBufferUShort) src.getRaster().getDataBuffer()).getData();
                shortDst = ((DataBufferUShort) dst.getRaster().getDataBuffer()).getData();
                if (histogram == null || histogram.length != 65536) {
                    histogram = new int[65536];
                }
                break;
            case BufferedImage.TYPE_BYTE_BINARY:
                // Binary images pack several pixels into each byte. run therefore goes through
                // getSample and setSample on band 0 instead of indexing a data array.
                srcRaster = src.getRaster();
                dstRaster = dst.getRaster();

                // One bin per possible band 0 sample: 2, 4 or 16 for 1, 2 or 4 bits per pixel.
                int binaryLevels = 1 << srcRaster.getSampleModel().getSampleSize(0);
                // The array is replaced only when its length differs, for example after an 8-bit
                // or 16-bit job, or after a binary image with a different bit depth.
                if (histogram == null || histogram.length != binaryLevels) {
                    histogram = new int[binaryLevels];
                }

                break;
            default:
                // Throwing here leaves configured unset, so a waiting worker does not start. The
                // fields assigned before this switch have already taken the new image's values.
                throw new IllegalArgumentException("Unsupported image type.");
        }

        // run needs an all-zero histogram at the start of every diagonal. Each of its cases
        // subtracts exactly the samples it added, so zeroing once per job is enough to meet that
        // need from then on.
        Arrays.fill(histogram, 0);
        // configured is volatile and is written after every other field. A worker that reads true
        // is therefore guaranteed by the Java memory model to see all the values set above. Each
        // call allows one job, because run clears the flag when it takes the job.
        configured = true;
    }

    /**
     * Method where Thread's body starts.
     */
    @Override
    public final void run() {
        // Scratch variables shared by every branch: xb and yb hold the diagonal's start pixel, and
        // k, k2 and k3 step along it. hw, hwrp12 and hwm1 hold samples that enter or leave the
        // histogram, and rank counts the samples held while a window grows.
        int yb, xb, diagonal;
        int hw, hwrp12, rp12, hwm1, rp12m1;
        int col, row, k, k2;
        int actheight, windowSize, rank;

        /* Begin Thread's life */
        while (true) {
            // lock.wait requires holding lock's monitor. Doing the idle call, the check of
            // configured and the wait inside one synchronized block keeps them atomic with respect
            // to any other code that synchronizes on the same public lock.
            synchronized (lock) {
                try {
                    // Notify main thread about status
                    owner.onWorkerDone();

                    // The loop re-checks configured after every wake-up. A spurious wake-up, or a
                    // notify that comes without a new configure call, sends the thread back to
                    // waiting.
                    while (!configured) {
                        lock.wait(); // waiting for unlock signal from main thread
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                // Clearing the flag before doing the job means the next pass through the outer
                // loop waits for a fresh configure call instead of repeating this job.
                configured = false;
            }

            // Unlocked, so do the job
            switch (imageType) {
                // Colour images are filtered one band at a time. Each band is treated as an
                // independent gray channel with its own full pass over the diagonals, and for ABGR
                // the alpha band is filtered like the colour bands.
                case BufferedImage.TYPE_3BYTE_BGR:
                case BufferedImage.TYPE_4BYTE_ABGR: {
                    // The histogram is back to all zeros at the end of every processed diagonal,
                    // so it carries over from band to band without being cleared.
                    for (int b = 0; b < numBands; b++) {
                        // First pass: start pixels are (0, yb), from the bottom row up to row 0.
                        // actheight is the diagonal's length before capping, 1 for the lone
                        // bottom-left pixel, and it grows by one per row.
                        yb = height - 1;
                        xb = 0;
                        actheight = 1;
                        diagonal = 0;

                        // diagonals starting in the left column, from bottom to top
                        while (yb >= 0) {
                            // Diagonals outside [startRow, endRow) are skipped, but the counters
                            // at the end of the loop still advance, so every worker numbers the
                            // diagonals the same way.
                            if (startRow <= diagonal && diagonal < endRow) {
                                // For a 6 x 4 image, the start (0, 1) has actheight 3: the pixels
                                // (0,1), (1,2) and (2,3). When the image is taller than it is
                                // wide, actheight would exceed the width and is capped at
                                // minDimension.
                                if (actheight > minDimension) {
                                    actheight = minDimension;
                                }

                                // find window size
                                windowSize = actheight;

                                // find max/min value of window
                                maxValue = 0;
                                // With max starting at 0 and min at 255, the first sample sets
                                // both. Afterwards they bracket the non-empty bins, and findMedian
                                // starts its scan from one of them.
                                minValue = 255;

                                // find how many pixels contain window
                                if (windowSize <= radius) {
                                    // Short diagonal: the window of every pixel, clipped to the
                                    // diagonal, covers the whole diagonal, so one histogram and
                                    // one findMedian serve all of its pixels. With radius 2 and
                                    // windowSize 2, both windows [k - 2, k + 2] clip to [0, 1].
                                    for (k = 0; k < windowSize; k++) {
                                        col = xb + k;
                                        row = yb + k;

                                        // find histogram
                                        hw = byteSrc[(row * width + col) * numBands + b] & (0xff);
                                        // The & 0xff above turns the signed Java byte into 0 to
                                        // 255, so the value can be used directly as a bin index.
                                        histogram[hw]++;

                                        // update max and min values
                                        if (maxValue < hw) maxValue = hw;
                                        if (hw < minValue) minValue = hw;
                                    }

                                    // find percentile
                                    findMedian((int) (windowSize * percentile), windowSize);

                                    // update dstBand
                                    for (k = 0; k < windowSize; k++) {
                                        // Every pixel of a short diagonal receives the same
                                        // percentile value.
                                        col = xb + k;
                                        row = yb + k;

                                        byteDst[(row * width + col) * numBands + b] = (byte) median;
                                    }

                                    // reset histogram in window
                                    for (k = 0; k < windowSize; k++) {
                                        // Subtracting the same samples again returns the histogram
                                        // to all zeros for the next diagonal, which the next
                                        // diagonal's counting relies on.
                                        col = xb + k;
                                        row = yb + k;
                                        histogram[byteSrc[(row * width + col) * numBands + b] & (0xff)]--;
                                    }
                                } else if (windowSize <= diameter) {
                                    // Medium diagonal (radius < windowSize <= diameter): no full
                                    // window fits, so every output uses a window clipped on one or
                                    // both sides. The first radius samples belong to the window of
                                    // position 0 and are loaded before any output is written.
                                    for (k = 0; k < radius; k++) {
                                        col = xb + k;
                                        row = yb + k;

                                        hw = byteSrc[(row * width + col) * numBands + b] & (0xff);
                                        histogram[hw]++;

                                        if (maxValue < hw) maxValue = hw;
                                        if (hw < minValue) minValue = hw;
                                    }

                                    // Here rank is the number of samples currently in the
                                    // histogram, not a sorted index. It grows by one with each
                                    // sample added.
                                    rank = radius;

                                    // Rising edge: output k uses the clipped window [0, k +
                                    // radius]. The guard stops adding once k + radius would pass
                                    // the last pixel. For example, radius 3 and windowSize 5 write
                                    // positions 0 and 1, from 4 and then 5 samples.
                                    for (k = 0; k < radius; k++) {
                                        if (k + radius < windowSize) {
                                            col = xb + radius + k;
                                            row = yb + radius + k;

                                            hwrp12 = byteSrc[(row * width + col) * numBands + b] & (0xff);
                                            histogram[hwrp12]++;

                                            // Update maxValue and minValue
                                            if (maxValue < hwrp12) maxValue = hwrp12;
                                            if (hwrp12 < minValue) minValue = hwrp12;

                                            // Now window is wider, so we have to recompute median
                                            rank++;
                                            // findMedian receives the 0-based sorted index
                                            // (int)(rank * percentile) among rank samples. With
                                            // percentile 0.5 and 4 samples that is index 2, the
                                            // upper of the two middle values.
                                            findMedian((int) (rank * percentile), rank);

                                            // Update destination band
                                            byteDst[((yb + k) * width + (xb + k)) * numBands + b] = (byte) median;
                                        }
                                    }

                                    // left top
                                    k = windowSize - radius;
                                    // These middle positions have a clipped window that is the
                                    // whole diagonal. They reuse the median left by the last
                                    // findMedian above, which already counted all windowSize
                                    // samples. In the radius 3, windowSize 5 example this is
                                    // position 2 only.
                                    while (k < radius && k < windowSize) {
                                        // update destination band
                                        byteDst[((yb + k) * width + (xb + k)) * numBands + b] = (byte) median;
                                        k++;
                                    }
                                    // left bottom
                                    int win = windowSize;
                                    // Falling edge: output k uses [k - radius, windowSize - 1], so
                                    // the window shrinks by one each step and win tracks its size.
                                    // The median is taken before removing sample k - radius,
                                    // because that sample still lies in the window of position k.
                                    while (k < windowSize) {
                                        // find percentile
                                        findMedian((int) (win * percentile), win);
                                        win--;

                                        // Update destination band value
                                        byteDst[((yb + k) * width + (xb + k)) * numBands + b] = (byte) median;

                                        // The sample that leaves is the one exactly radius steps
                                        // behind the position just written.
                                        rp12 = radius;

                                        // find value to be removed (layed by k - rp12)
                                        hw = byteSrc[((yb + k - rp12) * width + (xb + k - rp12)) * numBands + b] & (0xff);

                                        // histogram[hw] suppose to be >= 1
                                        histogram[hw]--;

                                        // Update maxValue and minValue
                                        while (histogram[maxValue] == 0) maxValue--;
                                        while (histogram[minValue] == 0) minValue++;
                                        // After a removal the bounds are pulled in past empty
                                        // bins. They cannot run off the array, because at least
                                        // radius samples, and radius is at least 1 here, stay in
                                        // the histogram through the last step.
                                        k++;
                                    }
                                    // Reset histogram
                                    for (k = windowSize - radius; k < windowSize; k++) {
                                        // After the falling edge the histogram still holds the
                                        // last radius samples, windowSize - radius to windowSize -
                                        // 1. Removing them restores all zeros.
                                        col = xb + k;
                                        row = yb + k;
                                        histogram[byteSrc[(row * width + col) * numBands + b] & (0xff)]--;
                                    }
                                } else {
                                    // Long diagonal (windowSize > diameter): the full window of 2
                                    // * radius + 1 samples fits for positions radius to windowSize
                                    // - radius - 1, with a rising edge before it and a falling
                                    // edge after it. With radius 0 both edges are empty and the
                                    // middle loop filters every pixel on one-sample windows.
                                    for (k = 0; k < radius; k++) {
                                        col = xb + k;
                                        row = yb + k;

                                        hw = byteSrc[(row * width + col) * numBands + b] & (0xff);
                                        histogram[hw]++;

                                        if (maxValue < hw) maxValue = hw;
                                        if (hw < minValue) minValue = hw;
                                    }
                                    rank = radius;

                                    // No guard is needed on this rising edge: windowSize > 2 *
                                    // radius keeps k2 + radius inside the diagonal. Position k2
                                    // sees radius + k2 + 1 samples.
                                    for (k2 = 0; k2 < radius; k2++) {
                                        col = xb + radius + k2;
                                        row = yb + radius + k2;

                                        hwrp12 = byteSrc[(row * width + col) * numBands + b] & (0xff);
                                        histogram[hwrp12]++;

                                        if (maxValue < hwrp12) maxValue = hwrp12;
                                        if (hwrp12 < minValue) minValue = hwrp12;

                                        rank++;

                                        findMedian((int) (rank * percentile), rank);

                                        // Positions 0 to radius - 1 are written from left-clipped
                                        // windows.
                                        byteDst[((yb + k2) * width + (xb + k2)) * numBands + b] = (byte) median;
                                    }

                                    // rp12m1 is the sorted index for a full window, computed once
                                    // and scaled by 2 * radius rather than by the 2 * radius + 1
                                    // samples held. It rounds to nearest where the edge ranks
                                    // truncate: radius 2 and percent 40 give 1.6 + 0.5, so index
                                    // 2, where truncation would give 1.
                                    k2 = 2 * radius;
                                    rp12m1 = (int) ((k2 * percentile) + 0.5d);
                                    // Steady state: add the sample radius steps ahead, take the
                                    // percentile of the 2 * radius + 1 samples centred on k, then
                                    // drop the sample radius steps behind. Each step costs one
                                    // add, one remove and one scan of findMedian.
                                    for (k = radius; k < windowSize - radius; k++) {
                                        // Adding before the median and removing after it keeps
                                        // both k - radius and k + radius inside the window for
                                        // position k. At k = radius this add makes the window 0 to
                                        // 2 * radius.
                                        hwrp12 = byteSrc[((yb + k + radius) * width + (xb + k + radius)) * numBands + b] & (0xff);
                                        histogram[hwrp12]++;

                                        if (maxValue < hwrp12) maxValue = hwrp12;
                                        if (hwrp12 < minValue) minValue = hwrp12;

                                        // ksize is 2 * radius + 1, the exact number of samples
                                        // held at this point. findMedian's downward count starts
                                        // from it when percentile is at least 0.5.
                                        findMedian(rp12m1, k2 + 1);

                                        byteDst[((yb + k) * width + (xb + k)) * numBands + b] = (byte) median;

                                        // find value to be removed (layed by k - radius)
                                        hwm1 = byteSrc[((yb + k - radius) * width + (xb + k - radius)) * numBands + b] & (0xff);

                                        // After this removal the histogram holds k - radius + 1 to
                                        // k + radius. The next step then adds k + 1 + radius to
                                        // complete that position's window.
                                        histogram[hwm1]--;

                                        while (histogram[maxValue] == 0) maxValue--;
                                        while (histogram[minValue] == 0) minValue++;
                                    }

                                    // Falling edge: at k3 = windowSize - radius the histogram
                                    // holds the last 2 * radius samples, and each step drops one.
                                    // k2 therefore counts the window size down as 2 * radius, 2 *
                                    // radius - 1, and so on.
                                    k2 = 2 * radius;
                                    for (int k3 = windowSize - radius; k3 < windowSize; k3++) {

                                        // Edge ranks truncate. With radius 2 and percentile 0.5
                                        // this gives index 2 of 4 samples, then index 1 of 3.
                                        findMedian((int) (k2 * percentile), k2);
                                        k2--;

                                        byteDst[((yb + k3) * width + (xb + k3)) * numBands + b] = (byte) median;

                                        // find value to be removed (layed by k3 - radius)
                                        hwm1 = byteSrc[((yb + k3 - radius) * width + (xb + k3 - radius)) * numBands + b] & (0xff);

                                        // The sample that leaves is the first of this position's
                                        // window, so it is removed only after the write.
                                        histogram[hwm1]--;

                                        while (histogram[maxValue] == 0) maxValue--;
                                        while (histogram[minValue] == 0) minValue++;
                                    }

                                    // Reset histogram
                                    for (k = windowSize - radius; k < windowSize; k++) {
                                        // Only the final radius samples remain after the falling
                                        // edge, and subtracting them returns every bin to zero.
                                        col = xb + k;
                                        row = yb + k;
                                        histogram[byteSrc[(row * width + col) * numBands + b] & (0xff)]--;
                                    }
                                }
                            }

                            // Update windowPos y
                            yb--;
                            // The index and length advance even for skipped diagonals. actheight
                            // keeps growing past the cap and is only clamped when a diagonal is
                            // processed.
                            diagonal++;
                            actheight++;
                        }

                        // diagonals starting in the top row, from left to right
                        yb = 0;
                        // Second pass: start pixels are (xb, 0) along the top row. xb is still 0
                        // from the first pass, so this pass begins at (0, 0) with index height and
                        // ends at (width - 1, 0) with index height + width - 1.
                        while (xb < width) {
                            // The length from (xb, 0) is width - xb, capped at minDimension. For
                            // example, width 6, height 4 and xb 3 give 3 pixels: (3,0), (4,1) and
                            // (5,2).
                            if (startRow <= diagonal && diagonal < endRow) {
                                // find window size
                                windowSize = width - xb < minDimension ? width - xb : minDimension;

                                // find max/min value of window
                                maxValue = 0;
                                // The bounds are reset for every diagonal, because they must
                                // describe only the samples of the window being counted.
                                minValue = 255;

                                // find how many pixels contain window
                                if (windowSize <= radius) {
                                    // The three cases below repeat those of the first pass; only
                                    // the start pixel and the way the length is found differ.
                                    for (k = 0; k < windowSize; k++) {
                                        col = xb + k;
                                        row = yb + k;

                                        // find histogram
                                        hw = byteSrc[(row * width + col) * numBands + b] & (0xff);
                                        histogram[hw]++;

                                        // update max and min values
                                        if (maxValue < hw) maxValue = hw;
                                        if (hw < minValue) minValue = hw;
                                    }

                                    // find percentile
                                    findMedian((int) (windowSize * percentile), windowSize);

                                    // update dstBand
                                    for (k = 0; k < windowSize; k++) {
                                        col = xb + k;
                                        row = yb + k;

                                        byteDst[(row * width + col) * numBands + b] = (byte) median;
                                    }

                                    // reset histogram in window
                                    for (k = 0; k < windowSize; k++) {
                                        col = xb + k;
                                        row = yb + k;
                                        histogram[byteSrc[(row * width + col) * numBands + b] & (0xff)]--;
                                    }
                                } else if (windowSize <= diameter) {
                                    // Medium case: load the first radius samples, then grow the
                                    // window over the rising edge, exactly as in the first pass.
                                    for (k = 0; k < radius; k++) {
                                        col = xb + k;
                                        row = yb + k;

                                        hw = byteSrc[(row * width + col) * numBands + b] & (0xff);
                                        histogram[hw]++;

                                        if (maxValue < hw) maxValue = hw;
                                        if (hw < minValue) minValue = hw;
                                    }

                                    rank = radius;

                                    // The guard again stops the rising edge once k + radius would
                                    // pass the end of this shorter diagonal.
                                    for (k = 0; k < radius; k++) {
                                        if (k + radius < windowSize) {
                                            col = xb + radius + k;
                                            row = yb + radius + k;

                                            hwrp12 = byteSrc[(row * width + col) * numBands + b] & (0xff);
                                            histogram[hwrp12]++;

                                            // Update maxValue and minValue
                                            if (maxValue < hwrp12) maxValue = hwrp12;
                                            if (hwrp12 < minValue) minValue = hwrp12;

                                            // Now window is wider, so we have to recompute median
                                            rank++;
                                            findMedian((int) (rank * percentile), rank);

                                            // Update destination band
                                            byteDst[((yb + k) * width + (xb + k)) * numBands + b] = (byte) median;
                                        }
                                    }

                                    // left top
                                    k = windowSize - radius;
                                    // Positions whose clipped window is the whole diagonal take
                                    // the median already computed for all windowSize samples.
                                    while (k < radius && k < windowSize) {
                                        // update destination band
                                        byteDst[((yb + k) * width + (xb + k)) * numBands + b] = (byte) median;
                                        k++;
                                    }
                                    // left bottom
                                    int win = windowSize;
                                    // Shrinking edge: the median is taken first, then the sample
                                    // radius steps behind is removed, and win drops by one each
                                    // step.
                                    while (k < windowSize) {
                                        // find percentile
                                        findMedian((int) (win * percentile), win);
                                        win--;

                                        // Update destination band value
                                        byteDst[((yb + k) * width + (xb + k)) * numBands + b] = (byte) median;

                                        rp12 = radius;

                                        // find value to be removed (layed by k - rp12)
                                        hw = byteSrc[((yb + k - rp12) * width + (xb + k - rp12)) * numBands + b] & (0xff);

                                        // histogram[hw] suppose to be >= 1
                                        histogram[hw]--;

                                        // Update maxValue and minValue
                                        while (histogram[maxValue] == 0) maxValue--;
                                        while (histogram[minValue] == 0) minValue++;
                                        k++;
                                    }
                                    // Reset histogram
                                    for (k = windowSize - radius; k < windowSize; k++) {
                                        col = xb + k;
                                        row = yb + k;
                                        histogram[byteSrc[(row * width + col) * numBands + b] & (0xff)]--;
                                    }
                                } else {
                                    // Long case: the same preload, rising edge, steady state and
                                    // falling edge as in the first pass.
                                    for (k = 0; k < radius; k++) {
                                        col = xb + k;
                                        row = yb + k;

                                        hw = byteSrc[(row * width + col) * numBands + b] & (0xff);
                                        histogram[hw]++;

                                        if (maxValue < hw) maxValue = hw;
                                        if (hw < minValue) minValue = hw;
                                    }
                                    rank = radius;

                                    for (k2 = 0; k2 < radius; k2++) {
                                        col = xb + radius + k2;
                                        row = yb + radius + k2;

                                        hwrp12 = byteSrc[(row * width + col) * numBands + b] & (0xff);
                                        histogram[hwrp12]++;

                                        if (maxValue < hwrp12) maxValue = hwrp12;
                                        if (hwrp12 < minValue) minValue = hwrp12;

                                        rank++;

                                        findMedian((int) (rank * percentile), rank);

                                        byteDst[((yb + k2) * width + (xb + k2)) * numBands + b] = (byte) median;
                                    }

                                    k2 = 2 * radius;
                                    // This is the same rounded full-window rank as in the first
                                    // pass, computed once per diagonal.
                                    rp12m1 = (int) ((k2 * percentile) + 0.5d);
                                    // Each step adds k + radius, writes position k from 2 * radius
                                    // + 1 samples, then removes k - radius.
                                    for (k = radius; k < windowSize - radius; k++) {
                                        hwrp12 = byteSrc[((yb + k + radius) * width + (xb + k + radius)) * numBands + b] & (0xff);
                                        histogram[hwrp12]++;

                                        if (maxValue < hwrp12) maxValue = hwrp12;
                                        if (hwrp12 < minValue) minValue = hwrp12;

                                        findMedian(rp12m1, k2 + 1);

                                        byteDst[((yb + k) * width + (xb + k)) * numBands + b] = (byte) median;

                                        // find value to be removed (layed by k - radius)
                                        hwm1 = byteSrc[((yb + k - radius) * width + (xb + k - radius)) * numBands + b] & (0xff);

                                        histogram[hwm1]--;

                                        while (histogram[maxValue] == 0) maxValue--;
                                        while (histogram[minValue] == 0) minValue++;
                                    }

                                    k2 = 2 * radius;
                                    // k2 shrinks from 2 * radius as the window loses its oldest
                                    // sample on each step.
                                    for (int k3 = windowSize - radius; k3 < windowSize; k3++) {

                                        findMedian((int) (k2 * percentile), k2);
                                        k2--;

                                        byteDst[((yb + k3) * width + (xb + k3)) * numBands + b] = (byte) median;

                                        // find value to be removed (layed by k3 - radius)
                                        hwm1 = byteSrc[((yb + k3 - radius) * width + (xb + k3 - radius)) * numBands + b] & (0xff);

                                        histogram[hwm1]--;

                                        while (histogram[maxValue] == 0) maxValue--;
                                        while (histogram[minValue] == 0) minValue++;
                                    }

                                    // Reset histogram
                                    for (k = windowSize - radius; k < windowSize; k++) {
                                        // Removing the remaining radius samples leaves the
                                        // histogram zeroed for the next diagonal or band.
                                        col = xb + k;
                                        row = yb + k;
                                        histogram[byteSrc[(row * width + col) * numBands + b] & (0xff)]--;
                                    }
                                }
                            }

                            // Update windowPos x
                            xb++;
                            // Only the index advances here; the length is recomputed from xb at
                            // the next processed diagonal.
                            diagonal++;
                        }
                    }

                    // The colour case ends after all bands have been filtered. run then goes back
                    // to the top of its loop to report and wait for the next job.
                    break;
                }

                // Single-band gray uses the same two passes without a band loop. Pixels are
                // indexed as row * width + col, since each one occupies exactly one byte.
                case BufferedImage.TYPE_BYTE_GRAY: {
                    // The first pass again starts from the bottom-left pixel with a diagonal of
                    // length 1.
                    yb = height - 1;
                    xb = 0;
                    actheight = 1;
                    diagonal = 0;

                    // diagonals starting in the left column, from bottom to top
                    while (yb >= 0) {
                        if (startRow <= diagonal && diagonal < endRow) {
                            // The cap matters when the image is taller than it is wide; otherwise
                            // height - yb never exceeds minDimension.
                            if (actheight > minDimension) actheight = minDimension;

                            // find window size
                            windowSize = actheight;

                            // find max/min value of window
                            maxValue = 0;
                            // The first sample replaces both starting bounds, as in the colour
                            // case.
                            minValue = 255;

                            // find how many pixels contain window
                            if (windowSize <= radius) {
                                // Short diagonal: one percentile over all its pixels, written to
                                // each of them.
                                for (k = 0; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;

                                    // find histogram
                                    hw = byteSrc[row * width + col] & (0xff);
                                    histogram[hw]++;

                                    // update max and min values
                                    if (maxValue < hw) maxValue = hw;
                                    if (hw < minValue) minValue = hw;
                                }

                                // find percentile
                                findMedian((int) (windowSize * percentile), windowSize);

                                // update dstBand
                                for (k = 0; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;

                                    // The value written is a bin index from 0 to 255, and it is
                                    // narrowed back to a byte.
                                    byteDst[row * width + col] = (byte) median;
                                }
                                // reset histogram in window
                                for (k = 0; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;
                                    // Undo the counts of this short diagonal so the histogram
                                    // returns to zero.
                                    histogram[byteSrc[row * width + col] & (0xff)]--;
                                }
                            } else if (windowSize <= diameter) {
                                // Medium diagonal: every window is clipped; preload the first
                                // radius samples.
                                for (k = 0; k < radius; k++) {
                                    col = xb + k;
                                    row = yb + k;

                                    hw = byteSrc[row * width + col] & (0xff);
                                    histogram[hw]++;

                                    if (maxValue < hw) maxValue = hw;
                                    if (hw < minValue) minValue = hw;
                                }

                                rank = radius;

                                // The rising edge adds one sample per output while k + radius
                                // stays on the diagonal, using the count rank as the window size.
                                for (k = 0; k < radius; k++) {
                                    if (k + radius < windowSize) {
                                        col = xb + radius + k;
                                        row = yb + radius + k;

                                        hwrp12 = byteSrc[row * width + col] & (0xff);
                                        histogram[hwrp12]++;

                                        // Update maxValue and minValue
                                        if (maxValue < hwrp12) maxValue = hwrp12;
                                        if (hwrp12 < minValue) minValue = hwrp12;

                                        // Now window is wider, so we have to recompute median
                                        rank++;
                                        findMedian((int) (rank * percentile), rank);

                                        // Update destination band
                                        byteDst[(yb + k) * width + (xb + k)] = (byte) median;
                                    }
                                }

                                // left top
                                k = windowSize - radius;
                                // The fully clipped middle positions share the median from the
                                // last rising-edge step.
                                while (k < radius && k < windowSize) {
                                    // update destination band
                                    byteDst[(yb + k) * width + (xb + k)] = (byte) median;
                                    k++;
                                }
                                // left bottom
                                int win = windowSize;
                                // Shrinking windows from the right end: compute, write, then drop
                                // the sample radius behind.
                                while (k < windowSize) {
                                    // find percentile
                                    findMedian((int) (win * percentile), win);
                                    win--;

                                    // Update destination band value
                                    byteDst[(yb + k) * width + (xb + k)] = (byte) median;

                                    rp12 = radius;

                                    // find value to be removed (layed by k - rp12)
                                    hw = byteSrc[(yb + k - rp12) * width + (xb + k - rp12)] & (0xff);

                                    // histogram[hw] suppose to be >= 1
                                    histogram[hw]--;

                                    // Update maxValue and minValue
                                    while (histogram[maxValue] == 0) maxValue--;
                                    while (histogram[minValue] == 0) minValue++;
                                    k++;
                                }
                                // Reset histogram
                                for (k = windowSize - radius; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;
                                    histogram[byteSrc[row * width + col] & (0xff)]--;
                                }
                            } else {
                                // Long diagonal: preload radius samples before the rising edge,
                                // which then writes positions 0 to radius - 1.
                                for (k = 0; k < radius; k++) {
                                    col = xb + k;
                                    row = yb + k;

                                    hw = byteSrc[row * width + col] & (0xff);
                                    histogram[hw]++;

                                    if (maxValue < hw) maxValue = hw;
                                    if (hw < minValue) minValue = hw;
                                }

                                rank = radius;

                                for (k2 = 0; k2 < radius; k2++) {
                                    col = xb + radius + k2;
                                    row = yb + radius + k2;

                                    hwrp12 = byteSrc[row * width + col] & (0xff);
                                    histogram[hwrp12]++;

                                    if (maxValue < hwrp12) maxValue = hwrp12;
                                    if (hwrp12 < minValue) minValue = hwrp12;

                                    rank++;

                                    findMedian((int) (rank * percentile), rank);

                                    byteDst[(yb + k2) * width + (xb + k2)] = (byte) median;
                                }

                                k2 = 2 * radius;
                                // The full-window rank is rounded once per diagonal, while the
                                // edges below truncate their own ranks.
                                rp12m1 = (int) ((k2 * percentile) + 0.5d);
                                // The steady state keeps exactly 2 * radius + 1 samples while the
                                // median is computed.
                                for (k = radius; k < windowSize - radius; k++) {
                                    hwrp12 = byteSrc[(yb + k + radius) * width + (xb + k + radius)] & (0xff);
                                    histogram[hwrp12]++;

                                    if (maxValue < hwrp12) maxValue = hwrp12;
                                    if (hwrp12 < minValue) minValue = hwrp12;

                                    findMedian(rp12m1, k2 + 1);

                                    byteDst[(yb + k) * width + (xb + k)] = (byte) median;

                                    // find value to be removed (layed by k - radius)
                                    hwm1 = byteSrc[(yb + k - radius) * width + (xb + k - radius)] & (0xff);

                                    // The oldest sample leaves after the write, so the next step's
                                    // add completes the next centred window.
                                    histogram[hwm1]--;

                                    while (histogram[maxValue] == 0) maxValue--;
                                    while (histogram[minValue] == 0) minValue++;
                                }

                                // The falling edge reuses k2 as the shrinking window size,
                                // starting from the 2 * radius samples left after the steady
                                // state.
                                k2 = 2 * radius;
                                for (int k3 = windowSize - radius; k3 < windowSize; k3++) {
                                    findMedian((int) (k2 * percentile), k2);
                                    k2--;

                                    byteDst[(yb + k3) * width + (xb + k3)] = (byte) median;

                                    // find value to be removed (layed by k3 - radius)
                                    hwm1 = byteSrc[(yb + k3 - radius) * width + (xb + k3 - radius)] & (0xff);

                                    histogram[hwm1]--;

                                    while (histogram[maxValue] == 0) maxValue--;
                                    while (histogram[minValue] == 0) minValue++;
                                }

                                // Reset histogram
                                for (k = windowSize - radius; k < windowSize; k++) {
                                    // Clear the last radius counts so the next diagonal starts
                                    // from zeros.
                                    col = xb + k;
                                    row = yb + k;
                                    histogram[byteSrc[row * width + col] & (0xff)]--;
                                }
                            }
                        }

                        // Update windowPos y
                        yb--;
                        diagonal++;
                        // Both counters advance whether or not this diagonal was in range.
                        actheight++;
                    }

                    // diagonals starting in the top row, from left to right
                    yb = 0;
                    // The top-row pass continues the numbering from height, starting again at
                    // column 0.
                    while (xb < width) {
                        // Only diagonals in this worker's range are filtered; the others still
                        // advance xb and diagonal below.
                        if (startRow <= diagonal && diagonal < endRow) {
                            // find window size
                            windowSize = width - xb < minDimension ? width - xb : minDimension;

                            // find max/min value of window
                            maxValue = 0;
                            // The bounds are reset per diagonal for the top-row pass.
                            minValue = 255;

                            // find how many pixels contain window
                            if (windowSize <= radius) {
                                // The short-diagonal case is the same as in the first pass.
                                for (k = 0; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;

                                    // find histogram
                                    hw = byteSrc[row * width + col] & (0xff);
                                    histogram[hw]++;

                                    // update max and min values
                                    if (maxValue < hw) maxValue = hw;
                                    if (hw < minValue) minValue = hw;
                                }

                                // find percentile
                                findMedian((int) (windowSize * percentile), windowSize);

                                // update dstBand
                                for (k = 0; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;

                                    byteDst[row * width + col] = (byte) median;
                                }
                                // reset histogram in window
                                for (k = 0; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;
                                    histogram[byteSrc[row * width + col] & (0xff)]--;
                                }
                            } else if (windowSize <= diameter) {
                                // The medium-diagonal case is the same as in the first pass:
                                // preload, rising edge, shared middle and falling edge.
                                for (k = 0; k < radius; k++) {
                                    col = xb + k;
                                    row = yb + k;

                                    hw = byteSrc[row * width + col] & (0xff);
                                    histogram[hw]++;

                                    if (maxValue < hw) maxValue = hw;
                                    if (hw < minValue) minValue = hw;
                                }

                                rank = radius;

                                for (k = 0; k < radius; k++) {
                                    if (k + radius < windowSize) {
                                        col = xb + radius + k;
                                        row = yb + radius + k;

                                        hwrp12 = byteSrc[row * width + col] & (0xff);
                                        histogram[hwrp12]++;

                                        // Update maxValue and minValue
                                        if (maxValue < hwrp12) maxValue = hwrp12;
                                        if (hwrp12 < minValue) minValue = hwrp12;

                                        // Now window is wider, so we have to recompute median
                                        rank++;
                                        findMedian((int) (rank * percentile), rank);

                                        // Update destination band
                                        byteDst[(yb + k) * width + (xb + k)] = (byte) median;
                                    }
                                }

                                // left top
                                k = windowSize - radius;
                                // The whole-diagonal median is reused for positions whose window
                                // is clipped on both sides.
                                while (k < radius && k < windowSize) {
                                    // update destination band
                                    byteDst[(yb + k) * width + (xb + k)] = (byte) median;
                                    k++;
                                }
                                // left bottom
                                int win = windowSize;
                                // The window shrinks from the left as the right end stays pinned
                                // at windowSize - 1.
                                while (k < windowSize) {
                                    // find percentile
                                    findMedian((int) (win * percentile), win);
                                    win--;

                                    // Update destination band value
                                    byteDst[(yb + k) * width + (xb + k)] = (byte) median;

                                    rp12 = radius;

                                    // find value to be removed (layed by k - rp12)
                                    hw = byteSrc[(yb + k - rp12) * width + (xb + k - rp12)] & (0xff);

                                    // histogram[hw] suppose to be >= 1
                                    histogram[hw]--;

                                    // Update maxValue and minValue
                                    while (histogram[maxValue] == 0) maxValue--;
                                    while (histogram[minValue] == 0) minValue++;
                                    k++;
                                }
                                // Reset histogram
                                for (k = windowSize - radius; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;
                                    histogram[byteSrc[row * width + col] & (0xff)]--;
                                }
                            } else {
                                for (k = 0; k < radius; k++) {
                                    col = xb + k;
                                    row = yb + k;

                                    hw = byteSrc[row * width + col] & (0xff);
                                    histogram[hw]++;

                                    if (maxValue < hw) maxValue = hw;
                                    if (hw < minValue) minValue = hw;
                                }

                                rank = radius;

                                // The long-diagonal rising edge needs no guard, because windowSize
                                // exceeds 2 * radius.
                                for (k2 = 0; k2 < radius; k2++) {
                                    col = xb + radius + k2;
                                    row = yb + radius + k2;

                                    hwrp12 = byteSrc[row * width + col] & (0xff);
                                    histogram[hwrp12]++;

                                    if (maxValue < hwrp12) maxValue = hwrp12;
                                    if (hwrp12 < minValue) minValue = hwrp12;

                                    rank++;

                                    findMedian((int) (rank * percentile), rank);

                                    byteDst[(yb + k2) * width + (xb + k2)] = (byte) median;
                                }

                                k2 = 2 * radius;
                                // The rounded full-window rank is used for the steady-state
                                // positions only.
                                rp12m1 = (int) ((k2 * percentile) + 0.5d);
                                for (k = radius; k < windowSize - radius; k++) {
                                    hwrp12 = byteSrc[(yb + k + radius) * width + (xb + k + radius)] & (0xff);
                                    histogram[hwrp12]++;

                                    if (maxValue < hwrp12) maxValue = hwrp12;
                                    if (hwrp12 < minValue) minValue = hwrp12;

                                    findMedian(rp12m1, k2 + 1);

                                    byteDst[(yb + k) * width + (xb + k)] = (byte) median;

                                    // find value to be removed (layed by k - radius)
                                    hwm1 = byteSrc[(yb + k - radius) * width + (xb + k - radius)] & (0xff);

                                    histogram[hwm1]--;

                                    while (histogram[maxValue] == 0) maxValue--;
                                    while (histogram[minValue] == 0) minValue++;
                                }

                                k2 = 2 * radius;
                                // The falling edge counts k2 down with the window size.
                                for (int k3 = windowSize - radius; k3 < windowSize; k3++) {
                                    findMedian((int) (k2 * percentile), k2);
                                    k2--;

                                    byteDst[(yb + k3) * width + (xb + k3)] = (byte) median;

                                    // find value to be removed (layed by k3 - radius)
                                    hwm1 = byteSrc[(yb + k3 - radius) * width + (xb + k3 - radius)] & (0xff);

                                    histogram[hwm1]--;

                                    while (histogram[maxValue] == 0) maxValue--;
                                    while (histogram[minValue] == 0) minValue++;
                                }

                                // Reset histogram
                                for (k = windowSize - radius; k < windowSize; k++) {
                                    // Remove the remaining counts so the next diagonal starts from
                                    // zeros.
                                    col = xb + k;
                                    row = yb + k;
                                    histogram[byteSrc[row * width + col] & (0xff)]--;
                                }
                            }
                        }

                        // Update windowPos x
                        xb++;
                        // The index advances for every top-row start pixel, processed or not.
                        diagonal++;
                    }

                    // The gray case is complete; control returns to the outer loop to wait again.
                    break;
                }

                // 16-bit gray follows the same algorithm with 65536 bins. Each sample is masked
                // with 0xffff to read it as unsigned, and the chosen bin index is cast back to
                // short when stored. Because findMedian scans only between minValue and maxValue,
                // narrow windows avoid walking the whole array.
                case BufferedImage.TYPE_USHORT_GRAY: {
                    yb = height - 1;
                    xb = 0;
                    actheight = 1;
                    diagonal = 0;

                    // diagonals starting in the left column, from bottom to top
                    while (yb >= 0) {
                        if (startRow <= diagonal && diagonal < endRow) {
                            // Cap the diagonal length at the shorter side, as in the 8-bit cases.
                            if (actheight > minDimension) actheight = minDimension;

                            // find window size
                            windowSize = actheight;

                            // find max/min value of window
                            maxValue = 0;
                            // Every masked 16-bit sample is below this starting value, so the
                            // first sample replaces it.
                            minValue = 655355;

                            // find how many pixels contain window
                            if (windowSize <= radius) {
                                for (k = 0; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;

                                    // find histogram
                                    hw = shortSrc[row * width + col] & 0xffff;

                                    // The masked sample indexes the histogram directly, from 0 to
                                    // 65535.
                                    histogram[hw]++;

                                    // update max and min values
                                    if (maxValue < hw) maxValue = hw;
                                    if (hw < minValue) minValue = hw;
                                }

                                // find percentile
                                findMedian((int) (windowSize * percentile), windowSize);

                                // update dstBand
                                for (k = 0; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;

                                    // Casting a bin index above 32767 back to short wraps it to a
                                    // negative short. Reading it later with & 0xffff gives the
                                    // same unsigned value.
                                    shortDst[row * width + col] = (short) median;
                                }

                                // reset histogram in window
                                for (k = 0; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;
                                    // Undo this short diagonal's counts.
                                    histogram[shortSrc[row * width + col] & 0xffff]--;
                                }
                            } else if (windowSize <= diameter) {
                                // Medium diagonal: the preload and rising edge are as in the 8-bit
                                // cases.
                                for (k = 0; k < radius; k++) {
                                    col = xb + k;
                                    row = yb + k;

                                    hw = shortSrc[row * width + col] & 0xffff;
                                    histogram[hw]++;

                                    if (maxValue < hw) maxValue = hw;
                                    if (hw < minValue) minValue = hw;
                                }

                                rank = radius;

                                for (k = 0; k < radius; k++) {
                                    if (k + radius < windowSize) {
                                        col = xb + radius + k;
                                        row = yb + radius + k;

                                        hwrp12 = shortSrc[row * width + col] & 0xffff;
                                        histogram[hwrp12]++;

                                        // Update maxValue and minValue
                                        if (maxValue < hwrp12) maxValue = hwrp12;
                                        if (hwrp12 < minValue) minValue = hwrp12;

                                        // Now window is wider, so we have to recompute median
                                        rank++;
                                        findMedian((int) (rank * percentile), rank);

                                        // Update destination band
                                        shortDst[(yb + k) * width + (xb + k)] = (short) median;
                                    }
                                }

                                // left top
                                k = windowSize - radius;
                                // Middle positions with fully clipped windows reuse the last
                                // median.
                                while (k < radius && k < windowSize) {
                                    // update destination band
                                    shortDst[(yb + k) * width + (xb + k)] = (short) median;
                                    k++;
                                }
                                // left bottom
                                int win = windowSize;
                                // Falling edge: median first, then remove the sample radius steps
                                // behind.
                                while (k < windowSize) {
                                    // find percentile
                                    findMedian((int) (win * percentile), win);
                                    win--;

                                    // Update destination band value
                                    shortDst[(yb + k) * width + (xb + k)] = (short) median;

                                    rp12 = radius;

                                    // find value to be removed (layed by k - rp12)
                                    hw = shortSrc[(yb + k - rp12) * width + (xb + k - rp12)] & 0xffff;

                                    // histogram[hw] suppose to be >= 1
                                    histogram[hw]--;

                                    // Update maxValue and minValue
                                    while (histogram[maxValue] == 0) maxValue--;
                                    while (histogram[minValue] == 0) minValue++;
                                    k++;
                                }

                                // Reset histogram
                                for (k = windowSize - radius; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;
                                    histogram[shortSrc[row * width + col] & 0xffff]--;
                                }
                            } else {
                                // Long diagonal: preload the first radius samples before the
                                // rising edge.
                                for (k = 0; k < radius; k++) {
                                    col = xb + k;
                                    row = yb + k;

                                    hw = shortSrc[row * width + col] & 0xffff;
                                    histogram[hw]++;

                                    if (maxValue < hw) maxValue = hw;
                                    if (hw < minValue) minValue = hw;
                                }

                                rank = radius;

                                for (k2 = 0; k2 < radius; k2++) {
                                    col = xb + radius + k2;
                                    row = yb + radius + k2;

                                    hwrp12 = shortSrc[row * width + col] & 0xffff;
                                    histogram[hwrp12]++;

                                    if (maxValue < hwrp12) maxValue = hwrp12;
                                    if (hwrp12 < minValue) minValue = hwrp12;

                                    rank++;

                                    findMedian((int) (rank * percentile), rank);

                                    shortDst[(yb + k2) * width + (xb + k2)] = (short) median;
                                }

                                k2 = 2 * radius;
                                // The full-window rank is rounded once per diagonal with + 0.5.
                                rp12m1 = (int) ((k2 * percentile) + 0.5d);
                                for (k = radius; k < windowSize - radius; k++) {
                                    hwrp12 = shortSrc[(yb + k + radius) * width + (xb + k + radius)] & 0xffff;
                                    histogram[hwrp12]++;

                                    if (maxValue < hwrp12) maxValue = hwrp12;
                                    if (hwrp12 < minValue) minValue = hwrp12;

                                    // so we have to recompute median everytime
                                    findMedian(rp12m1, k2 + 1);

                                    // Update destination band value
                                    shortDst[(yb + k) * width + (xb + k)] = (short) median;

                                    // find value to be removed (layed by k - radius)
                                    hwm1 = shortSrc[(yb + k - radius) * width + (xb + k - radius)] & 0xffff;

                                    // Drop the oldest sample after writing, so the window stays
                                    // centred on the next k.
                                    histogram[hwm1]--;

                                    while (histogram[maxValue] == 0) maxValue--;
                                    while (histogram[minValue] == 0) minValue++;
                                }

                                // The falling edge shrinks the window from 2 * radius samples down
                                // to radius + 1.
                                k2 = 2 * radius;
                                for (int k3 = windowSize - radius; k3 < windowSize; k3++) {
                                    findMedian((int) (k2 * percentile), k2);
                                    k2--;

                                    shortDst[(yb + k3) * width + (xb + k3)] = (short) median;

                                    // find value to be removed (layed by k3 - radius)
                                    hwm1 = shortSrc[(yb + k3 - radius) * width + (xb + k3 - radius)] & 0xffff;

                                    histogram[hwm1]--;

                                    while (histogram[maxValue] == 0) maxValue--;
                                    while (histogram[minValue] == 0) minValue++;
                                }

                                // Reset histogram
                                for (k = windowSize - radius; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;
                                    // Removing the last radius samples returns all 65536 bins to
                                    // zero without clearing the whole array.
                                    histogram[shortSrc[row * width + col] & 0xffff]--;
                                }
                            }
                        }

                        // Update windowPos y
                        yb--;
                        diagonal++;
                        // The length grows with each row climbed and is clamped only when a
                        // diagonal is processed.
                        actheight++;
                    }

                    // diagonals starting in the top row, from left to right
                    yb = 0;
                    // Top-row pass for 16-bit samples; the numbering continues from height.
                    while (xb < width) {
                        if (startRow <= diagonal && diagonal < endRow) {
                            // find window size
                            windowSize = width - xb < minDimension ? width - xb : minDimension;

                            // find max/min value of window
                            maxValue = 0;
                            // The largest 16-bit value is the starting minimum, so any sample
                            // lowers it or equals it.
                            minValue = 65535;

                            // find how many pixels contain window
                            if (windowSize <= radius) {
                                // Short diagonal: one shared percentile for all of its pixels.
                                for (k = 0; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;

                                    // find histogram
                                    hw = shortSrc[row * width + col] & 0xffff;

                                    histogram[hw]++;

                                    // update max and min values
                                    if (maxValue < hw) maxValue = hw;
                                    if (hw < minValue) minValue = hw;
                                }

                                // find percentile
                                findMedian((int) (windowSize * percentile), windowSize);

                                // update dstBand
                                for (k = 0; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;

                                    shortDst[row * width + col] = (short) median;
                                }

                                // reset histogram in window
                                for (k = 0; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;
                                    histogram[shortSrc[row * width + col] & 0xffff]--;
                                }
                            } else if (windowSize <= diameter) {
                                for (k = 0; k < radius; k++) {
                                    col = xb + k;
                                    row = yb + k;

                                    hw = shortSrc[row * width + col] & 0xffff;
                                    histogram[hw]++;

                                    if (maxValue < hw) maxValue = hw;
                                    if (hw < minValue) minValue = hw;
                                }

                                rank = radius;

                                for (k = 0; k < radius; k++) {
                                    if (k + radius < windowSize) {
                                        col = xb + radius + k;
                                        row = yb + radius + k;

                                        hwrp12 = shortSrc[row * width + col] & 0xffff;
                                        histogram[hwrp12]++;

                                        // Update maxValue and minValue
                                        if (maxValue < hwrp12) maxValue = hwrp12;
                                        if (hwrp12 < minValue) minValue = hwrp12;

                                        // Now window is wider, so we have to recompute median
                                        rank++;
                                        findMedian((int) (rank * percentile), rank);

                                        // Update destination band
                                        shortDst[(yb + k) * width + (xb + k)] = (short) median;
                                    }
                                }

                                // left top
                                k = windowSize - radius;
                                // The shared whole-diagonal median fills the middle positions.
                                while (k < radius && k < windowSize) {
                                    // update destination band
                                    shortDst[(yb + k) * width + (xb + k)] = (short) median;
                                    k++;
                                }
                                // left bottom
                                int win = windowSize;
                                // The window shrinks from the left while win counts its size down.
                                while (k < windowSize) {
                                    // find percentile
                                    findMedian((int) (win * percentile), win);
                                    win--;

                                    // Update destination band value
                                    shortDst[(yb + k) * width + (xb + k)] = (short) median;

                                    rp12 = radius;

                                    // find value to be removed (layed by k - rp12)
                                    hw = shortSrc[(yb + k - rp12) * width + (xb + k - rp12)] & 0xffff;

                                    // histogram[hw] suppose to be >= 1
                                    histogram[hw]--;

                                    // Update maxValue and minValue
                                    while (histogram[maxValue] == 0) maxValue--;
                                    while (histogram[minValue] == 0) minValue++;
                                    k++;
                                }

                                // Reset histogram
                                for (k = windowSize - radius; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;
                                    histogram[shortSrc[row * width + col] & 0xffff]--;
                                }
                            } else {
                                for (k = 0; k < radius; k++) {
                                    col = xb + k;
                                    row = yb + k;

                                    hw = shortSrc[row * width + col] & 0xffff;
                                    histogram[hw]++;

                                    if (maxValue < hw) maxValue = hw;
                                    if (hw < minValue) minValue = hw;
                                }

                                rank = radius;

                                for (k2 = 0; k2 < radius; k2++) {
                                    col = xb + radius + k2;
                                    row = yb + radius + k2;

                                    hwrp12 = shortSrc[row * width + col] & 0xffff;
                                    histogram[hwrp12]++;

                                    if (maxValue < hwrp12) maxValue = hwrp12;
                                    if (hwrp12 < minValue) minValue = hwrp12;

                                    rank++;

                                    findMedian((int) (rank * percentile), rank);

                                    shortDst[(yb + k2) * width + (xb + k2)] = (short) median;
                                }

                                k2 = 2 * radius;
                                // Rounded full-window rank, computed once per diagonal.
                                rp12m1 = (int) ((k2 * percentile) + 0.5d);
                                for (k = radius; k < windowSize - radius; k++) {
                                    hwrp12 = shortSrc[(yb + k + radius) * width + (xb + k + radius)] & 0xffff;
                                    histogram[hwrp12]++;

                                    if (maxValue < hwrp12) maxValue = hwrp12;
                                    if (hwrp12 < minValue) minValue = hwrp12;

                                    // so we have to recompute median everytime
                                    findMedian(rp12m1, k2 + 1);

                                    // Update destination band value
                                    shortDst[(yb + k) * width + (xb + k)] = (short) median;

                                    // find value to be removed (layed by k - radius)
                                    hwm1 = shortSrc[(yb + k - radius) * width + (xb + k - radius)] & 0xffff;

                                    histogram[hwm1]--;

                                    while (histogram[maxValue] == 0) maxValue--;
                                    while (histogram[minValue] == 0) minValue++;
                                }

                                k2 = 2 * radius;
                                // Falling edge with k2 as the shrinking window size.
                                for (int k3 = windowSize - radius; k3 < windowSize; k3++) {
                                    findMedian((int) (k2 * percentile), k2);
                                    k2--;

                                    shortDst[(yb + k3) * width + (xb + k3)] = (short) median;

                                    // find value to be removed (layed by k3 - radius)
                                    hwm1 = shortSrc[(yb + k3 - radius) * width + (xb + k3 - radius)] & 0xffff;

                                    histogram[hwm1]--;

                                    while (histogram[maxValue] == 0) maxValue--;
                                    while (histogram[minValue] == 0) minValue++;
                                }

                                // Reset histogram
                                for (k = windowSize - radius; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;
                                    histogram[shortSrc[row * width + col] & 0xffff]--;
                                }
                            }
                        }

                        // Update windowPos x
                        xb++;
                        diagonal++;
                    }
                    // The 16-bit case is complete; control returns to the outer loop.
                    break;
                }

                // Packed binary images read band 0 with getSample and write it with setSample. The
                // unpacked sample value, 0 to 2^bits - 1, is the bin index directly. The two
                // passes and three cases are the same as for gray images.
                case BufferedImage.TYPE_BYTE_BINARY: {
                    yb = height - 1;
                    xb = 0;
                    actheight = 1;
                    diagonal = 0;

                    // diagonals starting in the left column, from bottom to top
                    while (yb >= 0) {
                        if (startRow <= diagonal && diagonal < endRow) {
                            if (actheight > minDimension) actheight = minDimension;

                            // find window size
                            windowSize = actheight;

                            // find max/min value of window
                            maxValue = 0;
                            // If no sample is 0, minValue stays at 1 and the scans move past any
                            // empty bins above it; a 0 sample lowers it.
                            minValue = 1;

                            // find how many pixels contain window
                            if (windowSize <= radius) {
                                for (k = 0; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;

                                    // find histogram
                                    hw = srcRaster.getSample(col, row, 0);
                                    // The histogram was sized in configure to one bin per sample
                                    // value the raster's bit depth allows.
                                    histogram[hw]++;

                                    // update max and min values
                                    if (maxValue < hw) maxValue = hw;
                                    if (hw < minValue) minValue = hw;
                                }

                                // find percentile
                                findMedian((int) (windowSize * percentile), windowSize);

                                // update dstBand
                                for (k = 0; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;

                                    // setSample packs the chosen value back into the destination's
                                    // bits for this pixel.
                                    dstRaster.setSample(col, row, 0, median);
                                }

                                // reset histogram in window
                                for (k = 0; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;
                                    histogram[srcRaster.getSample(col, row, 0)]--;
                                }
                            } else if (windowSize <= diameter) {
                                // Medium diagonal: preload radius samples through the raster
                                // accessors.
                                for (k = 0; k < radius; k++) {
                                    col = xb + k;
                                    row = yb + k;

                                    hw = srcRaster.getSample(col, row, 0);
                                    histogram[hw]++;

                                    if (maxValue < hw) maxValue = hw;
                                    if (hw < minValue) minValue = hw;
                                }

                                rank = radius;

                                for (k = 0; k < radius; k++) {
                                    if (k + radius < windowSize) {
                                        col = xb + radius + k;
                                        row = yb + radius + k;

                                        hwrp12 = srcRaster.getSample(col, row, 0);
                                        histogram[hwrp12]++;

                                        // Update maxValue and minValue
                                        if (maxValue < hwrp12) maxValue = hwrp12;
                                        if (hwrp12 < minValue) minValue = hwrp12;

                                        // Now window is wider, so we have to recompute median
                                        rank++;
                                        findMedian((int) (rank * percentile), rank);

                                        // Update destination band
                                        dstRaster.setSample(xb + k, yb + k, 0, median);
                                    }
                                }

                                // left top
                                k = windowSize - radius;
                                // Positions with fully clipped windows reuse the whole-diagonal
                                // median.
                                while (k < radius && k < windowSize) {
                                    // update destination band
                                    dstRaster.setSample(xb + k, yb + k, 0, median);
                                    k++;
                                }
                                // left bottom
                                int win = windowSize;
                                // The falling edge computes, writes and then removes the sample
                                // radius steps behind.
                                while (k < windowSize) {
                                    // find percentile
                                    findMedian((int) (win * percentile), win);
                                    win--;

                                    // Update destination band value
                                    dstRaster.setSample(xb + k, yb + k, 0, median);

                                    rp12 = radius;

                                    // find value to be removed (layed by k - rp12)
                                    hw = srcRaster.getSample((xb + k - rp12), (yb + k - rp12), 0);

                                    // histogram[hw] suppose to be >= 1
                                    histogram[hw]--;

                                    // Update maxValue and minValue
                                    while (histogram[maxValue] == 0) maxValue--;
                                    while (histogram[minValue] == 0) minValue++;
                                    k++;
                                }
                                // Reset histogram
                                for (k = windowSize - radius; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;
                                    // Undo the remaining counts so the small histogram is zero for
                                    // the next diagonal.
                                    histogram[srcRaster.getSample(col, row, 0)]--;
                                }

                            } else {
                                for (k = 0; k < radius; k++) {
                                    col = xb + k;
                                    row = yb + k;

                                    hw = srcRaster.getSample(col, row, 0);
                                    histogram[hw]++;

                                    if (maxValue < hw) maxValue = hw;
                                    if (hw < minValue) minValue = hw;
                                }

                                rank = radius;

                                for (k2 = 0; k2 < radius; k2++) {
                                    col = xb + radius + k2;
                                    row = yb + radius + k2;

                                    hwrp12 = srcRaster.getSample(col, row, 0);
                                    histogram[hwrp12]++;

                                    if (maxValue < hwrp12) maxValue = hwrp12;
                                    if (hwrp12 < minValue) minValue = hwrp12;

                                    rank++;

                                    findMedian((int) (rank * percentile), rank);

                                    dstRaster.setSample(xb + k2, yb + k2, 0, median);
                                }

                                k2 = 2 * radius;
                                // Rounded full-window rank for the steady-state positions.
                                rp12m1 = (int) ((k2 * percentile) + 0.5d);
                                for (k = radius; k < windowSize - radius; k++) {
                                    hwrp12 = srcRaster.getSample(xb + k + radius, yb + k + radius, 0);
                                    histogram[hwrp12]++;

                                    if (maxValue < hwrp12) maxValue = hwrp12;
                                    if (hwrp12 < minValue) minValue = hwrp12;

                                    findMedian(rp12m1, k2 + 1);

                                    dstRaster.setSample(xb + k, yb + k, 0, median);

                                    // find value to be removed (layed by k - radius)
                                    hwm1 = srcRaster.getSample(xb + k - radius, yb + k - radius, 0);

                                    histogram[hwm1]--;

                                    while (histogram[maxValue] == 0) maxValue--;
                                    while (histogram[minValue] == 0) minValue++;
                                }

                                k2 = 2 * radius;
                                // The falling edge shrinks k2 with the window.
                                for (int k3 = windowSize - radius; k3 < windowSize; k3++) {
                                    findMedian((int) (k2 * percentile), k2);
                                    k2--;

                                    dstRaster.setSample(xb + k3, yb + k3, 0, median);

                                    // find value to be removed (layed by k3 - radius)
                                    hwm1 = srcRaster.getSample(xb + k3 - radius, yb + k3 - radius, 0);

                                    histogram[hwm1]--;

                                    while (histogram[maxValue] == 0) maxValue--;
                                    while (histogram[minValue] == 0) minValue++;
                                }

                                // Reset histogram
                                for (k = windowSize - radius; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;
                                    // Clear the last radius counts.
                                    histogram[srcRaster.getSample(col, row, 0)]--;
                                }
                            }
                        }

                        // Update windowPos y
                        yb--;
                        diagonal++;
                        // The counters advance for every left-column start pixel.
                        actheight++;
                    }

                    // diagonals starting in the top row, from left to right
                    yb = 0;
                    // Top-row pass for binary images; numbering continues from height.
                    while (xb < width) {
                        if (startRow <= diagonal && diagonal < endRow) {
                            // find window size
                            windowSize = width - xb < minDimension ? width - xb : minDimension;

                            // find max/min value of window
                            maxValue = 0;
                            // This starting value exceeds every binary sample, so the first sample
                            // replaces it.
                            minValue = 255;

                            // find how many pixels contain window
                            if (windowSize <= radius) {
                                for (k = 0; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;

                                    // find histogram
                                    hw = srcRaster.getSample(col, row, 0);
                                    histogram[hw]++;

                                    // update max and min values
                                    if (maxValue < hw) maxValue = hw;
                                    if (hw < minValue) minValue = hw;
                                }

                                // find percentile
                                findMedian((int) (windowSize * percentile), windowSize);

                                // update dstBand
                                for (k = 0; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;

                                    // Every pixel of the short diagonal gets the same value.
                                    dstRaster.setSample(col, row, 0, median);
                                }

                                // reset histogram in window
                                for (k = 0; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;
                                    histogram[srcRaster.getSample(col, row, 0)]--;
                                }
                            } else if (windowSize <= diameter) {
                                for (k = 0; k < radius; k++) {
                                    col = xb + k;
                                    row = yb + k;

                                    hw = srcRaster.getSample(col, row, 0);
                                    histogram[hw]++;

                                    if (maxValue < hw) maxValue = hw;
                                    if (hw < minValue) minValue = hw;
                                }

                                rank = radius;

                                for (k = 0; k < radius; k++) {
                                    if (k + radius < windowSize) {
                                        col = xb + radius + k;
                                        row = yb + radius + k;

                                        hwrp12 = srcRaster.getSample(col, row, 0);
                                        histogram[hwrp12]++;

                                        // Update maxValue and minValue
                                        if (maxValue < hwrp12) maxValue = hwrp12;
                                        if (hwrp12 < minValue) minValue = hwrp12;

                                        // Now window is wider, so we have to recompute median
                                        rank++;
                                        findMedian((int) (rank * percentile), rank);

                                        // Update destination band
                                        dstRaster.setSample(xb + k, yb + k, 0, median);
                                    }
                                }

                                // left top
                                k = windowSize - radius;
                                // Middle positions share the median computed over the whole
                                // diagonal.
                                while (k < radius && k < windowSize) {
                                    // update destination band
                                    dstRaster.setSample(xb + k, yb + k, 0, median);
                                    k++;
                                }
                                // left bottom
                                int win = windowSize;
                                // The window shrinks from the left; win tracks its size.
                                while (k < windowSize) {
                                    // find percentile
                                    findMedian((int) (win * percentile), win);
                                    win--;

                                    // Update destination band value
                                    dstRaster.setSample(xb + k, yb + k, 0, median);

                                    rp12 = radius;

                                    // find value to be removed (layed by k - rp12)
                                    hw = srcRaster.getSample((xb + k - rp12), (yb + k - rp12), 0);

                                    // histogram[hw] suppose to be >= 1
                                    histogram[hw]--;

                                    // Update maxValue and minValue
                                    while (histogram[maxValue] == 0) maxValue--;
                                    while (histogram[minValue] == 0) minValue++;
                                    k++;
                                }
                                // Reset histogram
                                for (k = windowSize - radius; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;
                                    histogram[srcRaster.getSample(col, row, 0)]--;
                                }

                            } else {
                                for (k = 0; k < radius; k++) {
                                    col = xb + k;
                                    row = yb + k;

                                    hw = srcRaster.getSample(col, row, 0);
                                    histogram[hw]++;

                                    if (maxValue < hw) maxValue = hw;
                                    if (hw < minValue) minValue = hw;
                                }

                                rank = radius;

                                for (k2 = 0; k2 < radius; k2++) {
                                    col = xb + radius + k2;
                                    row = yb + radius + k2;

                                    hwrp12 = srcRaster.getSample(col, row, 0);
                                    histogram[hwrp12]++;

                                    if (maxValue < hwrp12) maxValue = hwrp12;
                                    if (hwrp12 < minValue) minValue = hwrp12;

                                    rank++;

                                    findMedian((int) (rank * percentile), rank);

                                    dstRaster.setSample(xb + k2, yb + k2, 0, median);
                                }

                                k2 = 2 * radius;
                                // The full-window rank is rounded once per diagonal.
                                rp12m1 = (int) ((k2 * percentile) + 0.5d);
                                for (k = radius; k < windowSize - radius; k++) {
                                    hwrp12 = srcRaster.getSample(xb + k + radius, yb + k + radius, 0);
                                    histogram[hwrp12]++;

                                    if (maxValue < hwrp12) maxValue = hwrp12;
                                    if (hwrp12 < minValue) minValue = hwrp12;

                                    findMedian(rp12m1, k2 + 1);

                                    dstRaster.setSample(xb + k, yb + k, 0, median);

                                    // find value to be removed (layed by k - radius)
                                    hwm1 = srcRaster.getSample(xb + k - radius, yb + k - radius, 0);

                                    histogram[hwm1]--;

                                    while (histogram[maxValue] == 0) maxValue--;
                                    while (histogram[minValue] == 0) minValue++;
                                }

                                k2 = 2 * radius;
                                // Falling edge with a shrinking window size k2.
                                for (int k3 = windowSize - radius; k3 < windowSize; k3++) {
                                    findMedian((int) (k2 * percentile), k2);
                                    k2--;

                                    dstRaster.setSample(xb + k3, yb + k3, 0, median);

                                    // find value to be removed (layed by k3 - radius)
                                    hwm1 = srcRaster.getSample(xb + k3 - radius, yb + k3 - radius, 0);

                                    histogram[hwm1]--;

                                    while (histogram[maxValue] == 0) maxValue--;
                                    while (histogram[minValue] == 0) minValue++;
                                }

                                // Reset histogram
                                for (k = windowSize - radius; k < windowSize; k++) {
                                    col = xb + k;
                                    row = yb + k;
                                    // Returning the counts to zero keeps the histogram ready for
                                    // the next diagonal.
                                    histogram[srcRaster.getSample(col, row, 0)]--;
                                }
                            }
                        }

                        // Update windowPos x
                        xb++;
                        // Only the index advances; the length is recomputed from xb.
                        diagonal++;
                    }
                    // The binary case is complete; control returns to the outer loop.
                    break;
                }

                // Nothing in run catches this exception, so it ends the loop and, with it, the
                // thread.
                default:
                    throw new IllegalArgumentException("Image type not supported.");
            }
        }
    }


    /**
     * Method finds median value. Median is stored in <code>median</code> variable.
     *
     * @param rank    rank to be found in histogram
     * @param ksize   window size
     */
    private void findMedian(int rank, int ksize) {
        // The result goes only into median; histogram, minValue and maxValue are read, never
        // changed. pos is the sorted index of the last sample counted, and -1 means none counted
        // yet in the upward search.
        int pos = -1;

        // find median
        if (percentile < 0.5d) {
            // Low percentiles count up from the smallest value present. rank is a 0-based index
            // from the low end, so rank 0 returns minValue itself.
            median = minValue;

            while (true) {
                // Empty bins are skipped. While rank is below the number of samples held, the scan
                // stops before passing maxValue.
                if (histogram[median] == 0) {
                    median++;
                } else {
                    // The first sample of a non-empty bin takes the next index; the remaining
                    // samples of the bin are counted one at a time only until pos reaches rank.
                    medianCount = 1;
                    pos++;

                    // medianCount holds how many of the bin's samples have been counted; the count
                    // stops early once the target index falls inside this bin.
                    while (medianCount < histogram[median]) {
                        if (pos < rank) {
                            medianCount++;
                            pos++;
                        } else {
                            break;
                        }
                    }

                    // For samples 3, 7, 7, 9 and rank 1: bin 3 puts pos at 0, bins 4 to 6 are
                    // empty, and the first sample of bin 7 brings pos to 1, so the search stops
                    // with median 7.
                    if (pos < rank) {
                        median++;
                    } else {
                        break;
                    }
                }
            }

        } else {
            // High percentiles count down from the largest value. pos starts at ksize, so the
            // largest sample gets index ksize - 1, and ksize must equal the number of samples held
            // for the indices to line up.
            pos = ksize;    // search from right to left positions
            // Starting at maxValue means the scan begins at a non-empty bin after the bounds have
            // been tightened.
            median = maxValue;

            while (true) {
                // Empty bins between maxValue and the target are stepped over downward.
                if (histogram[median] == 0) {
                    median--;
                } else {
                    // Each sample counted moves pos down by one, from the top of the sorted order.
                    medianCount = 1;
                    pos--;

                    // The count stops inside this bin as soon as pos reaches rank.
                    while (medianCount < histogram[median]) {
                        if (rank < pos) {
                            medianCount++;
                            pos--;
                        } else {
                            break;
                        }
                    }

                    // For samples 3, 7, 7, 9 with ksize 4 and rank 2: bin 9 gives pos 3, bin 8 is
                    // empty, and the first sample of bin 7 gives pos 2, so the search stops with
                    // median 7, sorted index 2. With percent 100, rank equals ksize and maxValue
                    // is returned.
                    if (rank < pos) {
                        median--;
                    } else {
                        // Stopping here leaves median on the bin that holds sorted index rank.
                        break;
                    }
                }
            }
        }
    }
}
