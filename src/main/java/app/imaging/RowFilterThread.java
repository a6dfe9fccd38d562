/*
 * Applies a one-dimensional run filter along every down-right diagonal of an image. It reads
 * samples from a source image and writes results into a destination image, on a worker thread that
 * handles only the diagonals whose index falls in [firstRow, lastRow). The owner calls configure
 * with both images, a minimum run length and that range, then wakes the thread through the public
 * lock; the thread reports back through onWorkerDone each time it goes idle and then waits again.
 * Along each diagonal, a stack of RunEntry records holds runs of strictly decreasing value. A
 * darker dip shorter than minRun samples is raised to the brighter sample that ends it, while
 * longer runs are written out unchanged. The colour byte types, grey bytes, unsigned shorts and
 * packed binary rasters each have their own copy of the same scan, differing in sample access and
 * index arithmetic.
 */
package app.imaging;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

/**
 * Worker whose run loop is parked on lock between passes. Every field except lock is written by
 * configure and read by run, so configure has to complete before the lock is notified; a call
 * during a pass would change the buffers and range that the pass is using.
 */
final class RowFilterThread extends Thread {
    /**
     * Told through onWorkerDone once at start, before the first wait, and again after every pass.
     */
    private ThreadedMorphFilter owner;
    /**
     * Set only for TYPE_BYTE_BINARY, where samples are packed several to a byte and are reached
     * through getSample and setSample instead of a flat array.
     */
    private WritableRaster srcRaster = null, dstRaster = null;
    /**
     * bands is the number of interleaved samples per pixel for byte images. minRun is the shortest
     * run, in diagonal samples, that is kept as it is; with minRun of 0 or 1 no popped run is ever
     * shorter, so a pass copies the source samples of its diagonals unchanged.
     */
    private int bands = 0, minRun = 0;
    /**
     * maxRun is min(width, height), the length of the longest diagonal; imageType picks the branch
     * that run takes.
     */
    private int width, height, maxRun, imageType;
    /**
     * Half-open range of diagonal indices this thread processes. Indices count the left-edge
     * diagonals first, from the bottom row upward (0 to height-1), then the top-edge diagonals by
     * column (height to height+width-1).
     */
    private int firstRow, lastRow;
    /**
     * Backing sample arrays for TYPE_USHORT_GRAY; null for every other type.
     */
    private short[] srcShorts = null, dstShorts = null;
    /**
     * Backing sample arrays for the three byte types, interleaved per pixel when bands is above 1.
     */
    private byte[] srcBytes = null, dstBytes = null;
    /**
     * Stack of pending runs on the current diagonal, with entries 0 to currentNode-1 live. A push
     * needs a sample strictly below the top, and a raised dip stays below the entry beneath it.
     * Values therefore strictly decrease from bottom to top, and the depth never exceeds the
     * number of possible sample values, which is why the array is sized 256, 65536 or 2^bits.
     */
    private RunEntry[] entries = null;

    /**
     * Monitor the thread waits on between passes. Because Object.notify requires holding the
     * monitor, the owner cannot wake the thread until lock.wait has released it.
     */
    public Object lock = new Object();

    private boolean finished = false;

    public RowFilterThread(ThreadedMorphFilter owner) {
        this.owner = owner;
    }

    /**
     * Stores the pass parameters and takes the sample storage of both images. dstImage is cast to
     * the same buffer class as image and indexed with image's width and height, so it needs the
     * same type and dimensions. Any type outside the five handled here throws
     * IllegalArgumentException.
     */
    public final void configure(BufferedImage image, BufferedImage dstImage, int minRun, int firstRow, int lastRow) {
        this.minRun = minRun;
        this.firstRow = firstRow;
        this.lastRow = lastRow;
        imageType = image.getType();
        width = image.getWidth();
        height = image.getHeight();
        // Example: a 640x480 image gives 480. Every top-edge diagonal starting at x up to 160
        // reaches that length, since min(640-x, 480) is 480 there.
        maxRun = Math.min(width, height);

        // Every array and raster reference is cleared first, so only the pair matching the new
        // type stays set and arrays from an earlier image are not held.
        dstBytes = null;
        srcBytes = null;
        dstShorts = null;
        srcShorts = null;
        dstRaster = null;
        srcRaster = null;

        switch (image.getType()) {
            case BufferedImage.TYPE_3BYTE_BGR :
            case BufferedImage.TYPE_4BYTE_ABGR :
            case BufferedImage.TYPE_BYTE_GRAY :
                // getData returns the buffer's backing array, so writes to dstBytes change
                // dstImage directly. The index arithmetic in run treats the array as tightly
                // packed rows of width*bands samples starting at index 0.
                srcBytes = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
                dstBytes = ((DataBufferByte)dstImage.getRaster().getDataBuffer()).getData();
                // 3 for TYPE_3BYTE_BGR, 4 for TYPE_4BYTE_ABGR and 1 for TYPE_BYTE_GRAY; only the
                // two colour types use it in run.
                bands = image.getRaster().getNumBands();
                // The stack is reallocated only when its required size changes, so repeated passes
                // on images of the same kind reuse the same RunEntry objects.
                if (entries == null || entries.length != 256) {
                    entries = null;
                    entries = new RunEntry[256];
                }
                break;

            case BufferedImage.TYPE_USHORT_GRAY :
                srcShorts = ((DataBufferUShort)image.getRaster().getDataBuffer()).getData();
                dstShorts = ((DataBufferUShort)dstImage.getRaster().getDataBuffer()).getData();
                // Unsigned 16-bit samples take 65536 levels, so the strictly decreasing stack may
                // grow that deep.
                if (entries == null || entries.length != 65536) {
                    entries = null;
                    entries = new RunEntry[65536];
                }
                break;

            case BufferedImage.TYPE_BYTE_BINARY :
                // Packed binary rasters are kept as rasters because samples of 1, 2 or 4 bits
                // share bytes and have no index of their own in an array.
                srcRaster = image.getRaster();
                dstRaster = dstImage.getRaster();
                // One entry per possible sample value: 2, 4 or 16 for 1, 2 or 4 bits per pixel.
                int binaryLevels = 1 << srcRaster.getSampleModel().getSampleSize(0);
                if (entries == null || entries.length != binaryLevels) {
                    entries = null;
                    entries = new RunEntry[binaryLevels];
                }
                break;

            default:
                throw new IllegalArgumentException("Unsupported image type.");
        }

        // A freshly allocated array holds only nulls, so slot 0 tells whether the RunEntry objects
        // still have to be created; a reused array is already filled.
        if (entries[0] == null) {
            for (int i = 0; i < entries.length; i++) entries[i] = new RunEntry();
        }
    }

    /**
     * Loops forever: each turn reports idle to the owner, waits on lock, then filters every
     * diagonal in [firstRow, lastRow) of the configured type. Each destination sample on those
     * diagonals is written from the run stack. Only the source is read, so the output for a
     * diagonal depends only on the source samples along it and not on the order in which diagonals
     * or workers run.
     */
    @Override
    public final void run() {
        // Shared scan variables reused by every branch: pos is the offset along the diagonal,
        // readIndex the source index, and whitePosition the destination index. pos ends each scan
        // equal to runLen, which the closing flush relies on.
        int pos, srcIndex, readIndex, val, currentNode, whitePosition, k, i, x, y;
        int rowCount, runLen, rowStride, diagStep;

        while (true) {
            synchronized (lock) {
                try {
                    // onWorkerDone is called while holding lock, just before wait. Since any
                    // notify on lock needs the same monitor, the owner cannot wake this thread in
                    // the gap between the report and the wait, so no wake-up is lost.
                    owner.onWorkerDone();
                    lock.wait();
                }
                catch (InterruptedException error) {
                    // An interrupt is only printed; the loop still goes on to run a pass with
                    // whatever configure last stored.
                    error.printStackTrace();
                }
            }

            // imageType stays 0 until configure has run. A wake-up before any successful configure
            // lands in the default case and ends the thread with an exception.
            switch (imageType) {
                case BufferedImage.TYPE_3BYTE_BGR :
                case BufferedImage.TYPE_4BYTE_ABGR :
                    // Interleaved layout: the sample for band b at (x, y) sits at y*rowStride +
                    // x*bands + b. For a 100-pixel-wide BGR image, rowStride is 300.
                    rowStride = width * bands;
                    // One step down-right moves one row and one pixel; in the 100-wide BGR example
                    // that is 303 array positions.
                    diagStep = rowStride + bands;
                    // Each band is filtered as its own signal, so for TYPE_4BYTE_ABGR the alpha
                    // samples go through the same filter as the colour samples.
                    for (int band = 0; band < bands; band++) {
                        // The diagonal counter restarts for every band, so each band covers the
                        // same diagonal range.
                        rowCount = 0;
                        // Diagonals starting on the left edge, bottom row first
                        for (y = height - 1, runLen = 1, srcIndex = y * rowStride + band; y >= 0; y--, runLen++, srcIndex -= rowStride) {
                            // Diagonals outside this thread's range are only counted, so the
                            // numbering matches the one the range was given in.
                            if ((rowCount < firstRow) || (rowCount >= lastRow)) {
                                rowCount++;
                                continue;
                            }
                            // The diagonal from row y has min(height-y, width) samples, and runLen
                            // grows by one per row upward, so the cap supplies the width limit.
                            // Example: width 4 and height 6 give maxRun 4; row 0 reaches runLen 6
                            // and is capped to 4.
                            if (runLen > maxRun) {
                                runLen = maxRun;
                            }
                            // The stack starts with one entry: the first sample, at offset 0.
                            // flushed 0 lets this leading run be raised if it turns out shorter
                            // than minRun.
                            currentNode = 1;
                            // Masking makes the byte unsigned, so 200 compares above 100 instead
                            // of as -56.
                            val = srcBytes[srcIndex] & 0xFF;
                            entries[0].value = val;
                            entries[0].position = 0;
                            entries[0].flushed = 0;

                            // Reads start at pixel (1, y+1), one step along the diagonal; pos
                            // counts offsets from the diagonal's first sample.
                            for (pos = 1, readIndex = (y + 1) * rowStride + bands + band; pos < runLen; pos++, readIndex += diagStep) {
                                val = srcBytes[readIndex] & 0xFF;
                                // An equal sample just extends the top run. Only a strictly
                                // brighter one enters the pop loop, and a darker one is pushed.
                                if (val >= entries[currentNode - 1].value) {
                                    // Pops runs darker than the new sample until it is no brighter
                                    // than the new top, or a flush happens. Example with minRun 3
                                    // and samples 50 50 10 10 50 50: the 10s are pushed at offset
                                    // 2, and the 50 at offset 4 pops them after 2 samples. Since
                                    // 50 is not above the base 50, the loop ends with the dip
                                    // dropped, and the final flush writes 50 over all six samples.
                                    while (val > entries[currentNode - 1].value) {
                                        currentNode--;
                                        // A popped run that began with a drop (flushed 0) and is
                                        // shorter than minRun counts as a dip to fill. A run that
                                        // began at a flush, or is long enough, is kept, which
                                        // forces a flush.
                                        if ((entries[currentNode].flushed == 0) && ((pos - entries[currentNode].position) < minRun)) {
                                            // If the run below is no brighter than the new sample,
                                            // the dip merges into it; popping on lets that lower
                                            // entry's span cover the dip.
                                            if ((currentNode != 0) && (val >= entries[currentNode - 1].value)) {
                                                continue;
                                            }
                                            // Otherwise the dip stays at its old offset with the
                                            // new, brighter value, so its span and the samples
                                            // that follow read as one run. Example with minRun 3
                                            // and samples 80 20 40: the 20 at offset 1 becomes a
                                            // run of 40 from offset 1, still below 80.
                                            entries[currentNode++].value = val;
                                            break;
                                        }
                                        // Flush: every run below the popped one is final, so each
                                        // live entry i is written over offsets [position of i,
                                        // position of i+1) on the destination diagonal.
                                        for (i = 0; i < currentNode; i++) {
                                            // Offset k on this diagonal is pixel (k, y+k), so the
                                            // write index starts at (y+k)*rowStride + k*bands +
                                            // band and then moves by diagStep.
                                            for (k = entries[i].position, whitePosition = (y + k) * rowStride + k * bands + band; k < entries[i + 1].position; k++, whitePosition += diagStep) {
                                                dstBytes[whitePosition] = (byte)entries[i].value;
                                            }
                                        }
                                        // The popped run, no longer a dip to fill, covers its
                                        // start up to the sample before pos.
                                        for (k = entries[currentNode].position, whitePosition = (y + k) * rowStride + k * bands + band; k < pos; k++, whitePosition += diagStep) {
                                            dstBytes[whitePosition] = (byte)entries[currentNode].value;
                                        }
                                        // Everything before pos is now written, so the stack
                                        // restarts with the brighter sample. flushed 1 keeps this
                                        // run from being raised later, which preserves steps on a
                                        // rising edge. Example with minRun 3 and samples 60 10 10
                                        // 10 30 70: the 30 starts a flushed run and stays 30 even
                                        // though 70 follows one sample later.
                                        entries[0].position = pos;
                                        entries[0].flushed = 1;
                                        entries[0].value = val;
                                        currentNode = 1;
                                        break;
                                    }
                                }
                                else {
                                    // A darker sample starts a new run on top of the stack with
                                    // flushed 0, the mark of a dip that may later be filled.
                                    entries[currentNode].position = pos;
                                    entries[currentNode].flushed = 0;
                                    entries[currentNode++].value = val;
                                }
                            }

                            // End of the diagonal, with pos equal to runLen. If the bottom run,
                            // counted to the end, is shorter than minRun, its value is written
                            // over every pending offset, which also fills all the dips above it.
                            if (pos - entries[0].position < minRun) {
                                for (k = entries[0].position, whitePosition = (y + k) * rowStride + k * bands + band; k < pos; k++, whitePosition += diagStep) {
                                    dstBytes[whitePosition] = (byte)entries[0].value;
                                }
                            }
                            else {
                                // Otherwise, top runs whose stretch to the end is shorter than
                                // minRun are dropped, and the first one that reaches minRun takes
                                // over their span. A write always happens before currentNode
                                // reaches 0, because the bottom run passed the length test above.
                                // Example with minRun 3 and samples 90 90 90 40: the 40 run has 1
                                // sample, so 90 is written over all four.
                                while (currentNode != 0) {
                                    if (pos - entries[currentNode - 1].position >= minRun) {
                                        for (i = 0; i < currentNode - 1; i++) {
                                            for (k = entries[i].position, whitePosition = (y + k) * rowStride + k * bands + band; k < entries[i + 1].position; k++, whitePosition += diagStep) {
                                                dstBytes[whitePosition] = (byte)entries[i].value;
                                            }
                                        }
                                        for (k = entries[currentNode - 1].position, whitePosition = (y + k) * rowStride + k * bands + band; k < pos; k++, whitePosition += diagStep) {
                                            dstBytes[whitePosition] = (byte)entries[currentNode - 1].value;
                                        }
                                        break;
                                    }
                                    else {
                                        currentNode--;
                                    }
                                }
                            }
                            // Counts processed and skipped diagonals alike.
                            rowCount++;
                        }

                        // Diagonals starting on the top edge
                        for (x = 0, srcIndex = band; x < width; x++, srcIndex += bands) {
                            if ((rowCount < firstRow) || (rowCount >= lastRow)) {
                                rowCount++;
                                continue;
                            }
                            // Example: width 10 and height 4 give maxRun 4, so columns 0 to 6 get
                            // 4 samples and column 8 gets 2.
                            runLen = (width - x) < maxRun ? width - x : maxRun;
                            currentNode = 1;

                            val = srcBytes[srcIndex] & 0xFF;
                            entries[0].value = val;
                            entries[0].position = 0;
                            entries[0].flushed = 0;

                            // Offset 1 of the diagonal from (x, 0) is pixel (x+1, 1), at index
                            // rowStride + (x+1)*bands + band.
                            for (pos = 1, readIndex = rowStride + (x + 1) * bands + band; pos < runLen; pos++, readIndex += diagStep) {
                                val = srcBytes[readIndex] & 0xFF;
                                if (val >= entries[currentNode - 1].value) {
                                    while (val > entries[currentNode - 1].value) {
                                        currentNode--;
                                        if ((entries[currentNode].flushed == 0) && ((pos - entries[currentNode].position) < minRun)) {
                                            if ((currentNode != 0) && (val >= entries[currentNode - 1].value)) {
                                                continue;
                                            }
                                            entries[currentNode++].value = val;
                                            break;
                                        }
                                        for (i = 0; i < currentNode; i++) {
                                            // Here offset k is pixel (x+k, k), at index
                                            // k*rowStride + (x+k)*bands + band.
                                            for (k = entries[i].position, whitePosition = k * rowStride + (x + k) * bands + band; k < entries[i + 1].position; k++, whitePosition += diagStep) {
                                                dstBytes[whitePosition] = (byte)entries[i].value;
                                            }
                                        }
                                        for (k = entries[currentNode].position, whitePosition = k * rowStride + (x + k) * bands + band; k < pos; k++, whitePosition += diagStep) {
                                            dstBytes[whitePosition] = (byte)entries[currentNode].value;
                                        }
                                        // Restart after a flush, marked so this run is never
                                        // raised as a dip.
                                        entries[0].position = pos;
                                        entries[0].flushed = 1;
                                        entries[0].value = val;
                                        currentNode = 1;
                                        break;
                                    }
                                }
                                else {
                                    entries[currentNode].position = pos;
                                    entries[currentNode].flushed = 0;
                                    entries[currentNode++].value = val;
                                }
                            }

                            // Closing flush for a top-edge diagonal, with the same two cases as
                            // for the left-edge ones.
                            if (pos - entries[0].position < minRun) {
                                for (k = entries[0].position, whitePosition = k * rowStride + (x + k) * bands + band; k < pos; k++, whitePosition += diagStep) {
                                    dstBytes[whitePosition] = (byte)entries[0].value;
                                }
                            }
                            else {
                                while (currentNode != 0) {
                                    if (pos - entries[currentNode - 1].position >= minRun) {
                                        for (i = 0; i < currentNode - 1; i++) {
                                            for (k = entries[i].position, whitePosition = k * rowStride + (x + k) * bands + band; k < entries[i + 1].position; k++, whitePosition += diagStep) {
                                                dstBytes[whitePosition] = (byte)entries[i].value;
                                            }
                                        }
                                        for (k = entries[currentNode - 1].position, whitePosition = k * rowStride + (x + k) * bands + band; k < pos; k++, whitePosition += diagStep) {
                                            dstBytes[whitePosition] = (byte)entries[currentNode - 1].value;
                                        }
                                        break;
                                    }
                                    else {
                                        currentNode--;
                                    }
                                }
                            }
                            rowCount++;
                        }
                    }
                    break;

                // Single-band bytes: the sample at (x, y) is at y*width + x, so one diagonal step
                // is width + 1.
                case BufferedImage.TYPE_BYTE_GRAY :
                    // Here the counter runs once, over height + width diagonals, with no band loop
                    // around it.
                    rowCount = 0;
                    // Diagonals starting on the left edge, bottom row first
                    for (y = height - 1, runLen = 1, srcIndex = y * width; y >= 0; y--, runLen++, srcIndex -= width) {
                        if ((rowCount < firstRow) || (rowCount >= lastRow)) {
                            rowCount++;
                            continue;
                        }
                        if (runLen > maxRun) {
                            runLen = maxRun;
                        }
                        currentNode = 1;
                        // srcIndex is y*width, the left-edge pixel (0, y).
                        val = srcBytes[srcIndex] & 0xFF;
                        entries[0].value = val;
                        entries[0].position = 0;
                        entries[0].flushed = 0;

                        // Example: width 5 and row 2 read indices 16, 22 and 28 for offsets 1, 2
                        // and 3, that is pixels (1, 3), (2, 4) and (3, 5).
                        for (pos = 1, readIndex = (y + 1) * width + 1; pos < runLen; pos++, readIndex += (width + 1)) {
                            val = srcBytes[readIndex] & 0xFF;
                            if (val >= entries[currentNode - 1].value) {
                                while (val > entries[currentNode - 1].value) {
                                    currentNode--;
                                    if ((entries[currentNode].flushed == 0) && ((pos - entries[currentNode].position) < minRun)) {
                                        if ((currentNode != 0) && (val >= entries[currentNode - 1].value)) {
                                            continue;
                                        }
                                        entries[currentNode++].value = val;
                                        break;
                                    }
                                    for (i = 0; i < currentNode; i++) {
                                        // Write index (y+k)*width + k is pixel (k, y+k).
                                        for (k = entries[i].position, whitePosition = (y + k) * width + k; k < entries[i + 1].position; k++, whitePosition += (width + 1)) {
                                            dstBytes[whitePosition] = (byte)entries[i].value;
                                        }
                                    }
                                    for (k = entries[currentNode].position, whitePosition = (y + k) * width + k; k < pos; k++, whitePosition += (width + 1)) {
                                        dstBytes[whitePosition] = (byte)entries[currentNode].value;
                                    }
                                    entries[0].position = pos;
                                    // The restarted run is marked as flushed, so a brighter sample
                                    // right after it flushes instead of raising it.
                                    entries[0].flushed = 1;
                                    entries[0].value = val;
                                    currentNode = 1;
                                    break;
                                }
                            }
                            else {
                                entries[currentNode].position = pos;
                                entries[currentNode].flushed = 0;
                                entries[currentNode++].value = val;
                            }
                        }

                        if (pos - entries[0].position < minRun) {
                            // A short bottom run at the end covers every pending offset, including
                            // any dips still stacked above it.
                            for (k = entries[0].position, whitePosition = (y + k) * width + k; k < pos; k++, whitePosition += (width + 1)) {
                                dstBytes[whitePosition] = (byte)entries[0].value;
                            }
                        }
                        else {
                            while (currentNode != 0) {
                                if (pos - entries[currentNode - 1].position >= minRun) {
                                    for (i = 0; i < currentNode - 1; i++) {
                                        for (k = entries[i].position, whitePosition = (y + k) * width + k; k < entries[i + 1].position; k++, whitePosition += (width + 1)) {
                                            dstBytes[whitePosition] = (byte)entries[i].value;
                                        }
                                    }
                                    for (k = entries[currentNode - 1].position, whitePosition = (y + k) * width + k; k < pos; k++, whitePosition += (width + 1)) {
                                        dstBytes[whitePosition] = (byte)entries[currentNode - 1].value;
                                    }
                                    break;
                                }
                                else {
                                    currentNode--;
                                }
                            }
                        }
                        rowCount++;
                    }

                    // Diagonals starting on the top edge
                    for (x = 0; x < width; x++) {
                        if ((rowCount < firstRow) || (rowCount >= lastRow)) {
                            rowCount++;
                            continue;
                        }
                        runLen = (width - x) < maxRun ? width - x : maxRun;
                        currentNode = 1;

                        // Row 0 starts at index 0, so the diagonal's first sample is simply
                        // srcBytes[x].
                        val = srcBytes[x] & 0xFF;
                        entries[0].value = val;
                        entries[0].position = 0;
                        entries[0].flushed = 0;

                        // Offset 1 is pixel (x+1, 1), at index width + x + 1.
                        for (pos = 1, readIndex = width + x + 1; pos < runLen; pos++, readIndex += (width + 1)) {
                            val = srcBytes[readIndex] & 0xFF;
                            if (val >= entries[currentNode - 1].value) {
                                while (val > entries[currentNode - 1].value) {
                                    currentNode--;
                                    if ((entries[currentNode].flushed == 0) && ((pos - entries[currentNode].position) < minRun)) {
                                        if ((currentNode != 0) && (val >= entries[currentNode - 1].value)) {
                                            continue;
                                        }
                                        entries[currentNode++].value = val;
                                        break;
                                    }
                                    for (i = 0; i < currentNode; i++) {
                                        // Offset k is pixel (x+k, k), at index k*width + x + k;
                                        // for example, width 5, x 1 and k 2 give 13, which is
                                        // pixel (3, 2).
                                        for (k = entries[i].position, whitePosition = k * width + x + k; k < entries[i + 1].position; k++, whitePosition += (width + 1)) {
                                            dstBytes[whitePosition] = (byte)entries[i].value;
                                        }
                                    }
                                    for (k = entries[currentNode].position, whitePosition = k * width + x + k; k < pos; k++, whitePosition += (width + 1)) {
                                        dstBytes[whitePosition] = (byte)entries[currentNode].value;
                                    }
                                    entries[0].position = pos;
                                    entries[0].flushed = 1;
                                    entries[0].value = val;
                                    currentNode = 1;
                                    break;
                                }
                            }
                            else {
                                entries[currentNode].position = pos;
                                entries[currentNode].flushed = 0;
                                entries[currentNode++].value = val;
                            }
                        }

                        if (pos - entries[0].position < minRun) {
                            for (k = entries[0].position, whitePosition = k * width + x + k; k < pos; k++, whitePosition += (width + 1)) {
                                dstBytes[whitePosition] = (byte)entries[0].value;
                            }
                        }
                        else {
                            while (currentNode != 0) {
                                if (pos - entries[currentNode - 1].position >= minRun) {
                                    for (i = 0; i < currentNode - 1; i++) {
                                        for (k = entries[i].position, whitePosition = k * width + x + k; k < entries[i + 1].position; k++, whitePosition += (width + 1)) {
                                            dstBytes[whitePosition] = (byte)entries[i].value;
                                        }
                                    }
                                    for (k = entries[currentNode - 1].position, whitePosition = k * width + x + k; k < pos; k++, whitePosition += (width + 1)) {
                                        dstBytes[whitePosition] = (byte)entries[currentNode - 1].value;
                                    }
                                    break;
                                }
                                else {
                                    currentNode--;
                                }
                            }
                        }
                        rowCount++;
                    }
                    break;

                // Same scan as the single-band byte case on 16-bit samples, with the stack sized
                // for 65536 levels.
                case BufferedImage.TYPE_USHORT_GRAY :
                    rowCount = 0;
                    // Diagonals starting on the left edge, bottom row first
                    for (y = height - 1, runLen = 1, srcIndex = y * width; y >= 0; y--, runLen++, srcIndex -= width) {
                        if ((rowCount < firstRow) || (rowCount >= lastRow)) {
                            rowCount++;
                            continue;
                        }
                        if (runLen > maxRun) {
                            runLen = maxRun;
                        }
                        currentNode = 1;
                        // 0xFFFF reads the short as unsigned, so 40000 is not taken as negative.
                        val = srcShorts[srcIndex] & 0xFFFF;
                        entries[0].value = val;
                        entries[0].position = 0;
                        entries[0].flushed = 0;

                        for (pos = 1, readIndex = (y + 1) * width + 1; pos < runLen; pos++, readIndex += (width + 1)) {
                            val = srcShorts[readIndex] & 0xFFFF;
                            if (val >= entries[currentNode - 1].value) {
                                while (val > entries[currentNode - 1].value) {
                                    currentNode--;
                                    if ((entries[currentNode].flushed == 0) && ((pos - entries[currentNode].position) < minRun)) {
                                        if ((currentNode != 0) && (val >= entries[currentNode - 1].value)) {
                                            continue;
                                        }
                                        entries[currentNode++].value = val;
                                        break;
                                    }
                                    for (i = 0; i < currentNode; i++) {
                                        for (k = entries[i].position, whitePosition = (y + k) * width + k; k < entries[i + 1].position; k++, whitePosition += (width + 1)) {
                                            // The cast keeps the low 16 bits, which restores the
                                            // stored unsigned sample exactly, since entry values
                                            // come from masked samples.
                                            dstShorts[whitePosition] = (short)entries[i].value;
                                        }
                                    }
                                    for (k = entries[currentNode].position, whitePosition = (y + k) * width + k; k < pos; k++, whitePosition += (width + 1)) {
                                        dstShorts[whitePosition] = (short)entries[currentNode].value;
                                    }
                                    entries[0].position = pos;
                                    entries[0].flushed = 1;
                                    entries[0].value = val;
                                    currentNode = 1;
                                    break;
                                }
                            }
                            else {
                                entries[currentNode].position = pos;
                                entries[currentNode].flushed = 0;
                                entries[currentNode++].value = val;
                            }
                        }

                        if (pos - entries[0].position < minRun) {
                            for (k = entries[0].position, whitePosition = (y + k) * width + k; k < pos; k++, whitePosition += (width + 1)) {
                                dstShorts[whitePosition] = (short)entries[0].value;
                            }
                        }
                        else {
                            while (currentNode != 0) {
                                if (pos - entries[currentNode - 1].position >= minRun) {
                                    for (i = 0; i < currentNode - 1; i++) {
                                        for (k = entries[i].position, whitePosition = (y + k) * width + k; k < entries[i + 1].position; k++, whitePosition += (width + 1)) {
                                            dstShorts[whitePosition] = (short)entries[i].value;
                                        }
                                    }
                                    for (k = entries[currentNode - 1].position, whitePosition = (y + k) * width + k; k < pos; k++, whitePosition += (width + 1)) {
                                        dstShorts[whitePosition] = (short)entries[currentNode - 1].value;
                                    }
                                    break;
                                }
                                else {
                                    currentNode--;
                                }
                            }
                        }
                        rowCount++;
                    }

                    // Diagonals starting on the top edge
                    for (x = 0; x < width; x++) {
                        if ((rowCount < firstRow) || (rowCount >= lastRow)) {
                            rowCount++;
                            continue;
                        }
                        runLen = (width - x) < maxRun ? width - x : maxRun;
                        currentNode = 1;

                        // The top-edge diagonal's first sample is srcShorts[x], on row 0.
                        val = srcShorts[x] & 0xFFFF;
                        entries[0].value = val;
                        entries[0].position = 0;
                        entries[0].flushed = 0;

                        for (pos = 1, readIndex = width + x + 1; pos < runLen; pos++, readIndex += (width + 1)) {
                            // Offset pos of the diagonal from (x, 0) is pixel (x+pos, pos), at
                            // index width + x + 1 plus (pos-1)*(width+1).
                            val = srcShorts[readIndex] & 0xFFFF;
                            if (val >= entries[currentNode - 1].value) {
                                while (val > entries[currentNode - 1].value) {
                                    currentNode--;
                                    if ((entries[currentNode].flushed == 0) && ((pos - entries[currentNode].position) < minRun)) {
                                        if ((currentNode != 0) && (val >= entries[currentNode - 1].value)) {
                                            continue;
                                        }
                                        entries[currentNode++].value = val;
                                        break;
                                    }
                                    for (i = 0; i < currentNode; i++) {
                                        for (k = entries[i].position, whitePosition = k * width + x + k; k < entries[i + 1].position; k++, whitePosition += (width + 1)) {
                                            dstShorts[whitePosition] = (short)entries[i].value;
                                        }
                                    }
                                    for (k = entries[currentNode].position, whitePosition = k * width + x + k; k < pos; k++, whitePosition += (width + 1)) {
                                        dstShorts[whitePosition] = (short)entries[currentNode].value;
                                    }
                                    entries[0].position = pos;
                                    entries[0].flushed = 1;
                                    entries[0].value = val;
                                    currentNode = 1;
                                    break;
                                }
                            }
                            else {
                                entries[currentNode].position = pos;
                                entries[currentNode].flushed = 0;
                                entries[currentNode++].value = val;
                            }
                        }

                        if (pos - entries[0].position < minRun) {
                            for (k = entries[0].position, whitePosition = k * width + x + k; k < pos; k++, whitePosition += (width + 1)) {
                                dstShorts[whitePosition] = (short)entries[0].value;
                            }
                        }
                        else {
                            while (currentNode != 0) {
                                if (pos - entries[currentNode - 1].position >= minRun) {
                                    for (i = 0; i < currentNode - 1; i++) {
                                        for (k = entries[i].position, whitePosition = k * width + x + k; k < entries[i + 1].position; k++, whitePosition += (width + 1)) {
                                            dstShorts[whitePosition] = (short)entries[i].value;
                                        }
                                    }
                                    for (k = entries[currentNode - 1].position, whitePosition = k * width + x + k; k < pos; k++, whitePosition += (width + 1)) {
                                        dstShorts[whitePosition] = (short)entries[currentNode - 1].value;
                                    }
                                    break;
                                }
                                else {
                                    currentNode--;
                                }
                            }
                        }
                        rowCount++;
                    }
                    break;

                // Packed 1, 2 or 4 bit samples are read and written on band 0 of the rasters by
                // (x, y) coordinates, so no index arithmetic is needed.
                case BufferedImage.TYPE_BYTE_BINARY :
                    rowCount = 0;
                    // Diagonals starting on the left edge, bottom row first
                    for (y = height - 1, runLen = 1; y >= 0; y--, runLen++) {
                        if ((rowCount < firstRow) || (rowCount >= lastRow)) {
                            rowCount++;
                            continue;
                        }
                        if (runLen > maxRun) {
                            runLen = maxRun;
                        }
                        currentNode = 1;
                        // getSample returns an int from 0 to 2^bits - 1, and the levels allocated
                        // in configure bound the stack depth accordingly.
                        val = srcRaster.getSample(0, y, 0);
                        entries[0].value = val;
                        entries[0].position = 0;
                        entries[0].flushed = 0;

                        for (pos = 1; pos < runLen; pos++) {
                            // Offset pos of the diagonal from (0, y) is pixel (pos, y+pos).
                            val = srcRaster.getSample(pos, y + pos, 0);
                            if (val >= entries[currentNode - 1].value) {
                                while (val > entries[currentNode - 1].value) {
                                    currentNode--;
                                    if ((entries[currentNode].flushed == 0) && ((pos - entries[currentNode].position) < minRun)) {
                                        if ((currentNode != 0) && (val >= entries[currentNode - 1].value)) {
                                            continue;
                                        }
                                        entries[currentNode++].value = val;
                                        break;
                                    }
                                    for (i = 0; i < currentNode; i++) {
                                        for (k = entries[i].position; k < entries[i + 1].position; k++) {
                                            // setSample packs the value back into the destination
                                            // raster's bits at pixel (k, y+k).
                                            dstRaster.setSample(k, y + k, 0, entries[i].value);
                                        }
                                    }
                                    for (k = entries[currentNode].position; k < pos; k++) {
                                        dstRaster.setSample(k, y + k, 0, entries[currentNode].value);
                                    }
                                    entries[0].position = pos;
                                    entries[0].flushed = 1;
                                    entries[0].value = val;
                                    currentNode = 1;
                                    break;
                                }
                            }
                            else {
                                entries[currentNode].position = pos;
                                entries[currentNode].flushed = 0;
                                entries[currentNode++].value = val;
                            }
                        }

                        if (pos - entries[0].position < minRun) {
                            for (k = entries[0].position; k < pos; k++) {
                                dstRaster.setSample(k, y + k, 0, entries[0].value);
                            }
                        }
                        else {
                            while (currentNode != 0) {
                                if (pos - entries[currentNode - 1].position >= minRun) {
                                    for (i = 0; i < currentNode - 1; i++) {
                                        for (k = entries[i].position; k < entries[i + 1].position; k++) {
                                            dstRaster.setSample(k, y + k, 0, entries[i].value);
                                        }
                                    }
                                    for (k = entries[currentNode - 1].position; k < pos; k++) {
                                        dstRaster.setSample(k, y + k, 0, entries[currentNode - 1].value);
                                    }
                                    break;
                                }
                                else {
                                    currentNode--;
                                }
                            }
                        }
                        rowCount++;
                    }

                    // Diagonals starting on the top edge
                    for (x = 0; x < width; x++) {
                        if ((rowCount < firstRow) || (rowCount >= lastRow)) {
                            rowCount++;
                            continue;
                        }
                        runLen = (width - x) < maxRun ? width - x : maxRun;
                        currentNode = 1;

                        // The top-edge diagonal starts at pixel (x, 0).
                        val = srcRaster.getSample(x, 0, 0);
                        entries[0].value = val;
                        entries[0].position = 0;
                        entries[0].flushed = 0;

                        for (pos = 1; pos < runLen; pos++) {
                            // Offset pos is pixel (x+pos, pos).
                            val = srcRaster.getSample(x + pos, pos, 0);
                            if (val >= entries[currentNode - 1].value) {
                                while (val > entries[currentNode - 1].value) {
                                    currentNode--;
                                    if ((entries[currentNode].flushed == 0) && ((pos - entries[currentNode].position) < minRun)) {
                                        if ((currentNode != 0) && (val >= entries[currentNode - 1].value)) {
                                            continue;
                                        }
                                        entries[currentNode++].value = val;
                                        break;
                                    }
                                    for (i = 0; i < currentNode; i++) {
                                        for (k = entries[i].position; k < entries[i + 1].position; k++) {
                                            // Flushed runs are written at pixel (x+k, k) for each
                                            // offset k in their span.
                                            dstRaster.setSample(x + k, k, 0, entries[i].value);
                                        }
                                    }
                                    for (k = entries[currentNode].position; k < pos; k++) {
                                        dstRaster.setSample(x + k, k, 0, entries[currentNode].value);
                                    }
                                    entries[0].position = pos;
                                    entries[0].flushed = 1;
                                    entries[0].value = val;
                                    currentNode = 1;
                                    break;
                                }
                            }
                            else {
                                entries[currentNode].position = pos;
                                entries[currentNode].flushed = 0;
                                entries[currentNode++].value = val;
                            }
                        }

                        if (pos - entries[0].position < minRun) {
                            for (k = entries[0].position; k < pos; k++) {
                                dstRaster.setSample(x + k, k, 0, entries[0].value);
                            }
                        }
                        else {
                            while (currentNode != 0) {
                                if (pos - entries[currentNode - 1].position >= minRun) {
                                    for (i = 0; i < currentNode - 1; i++) {
                                        for (k = entries[i].position; k < entries[i + 1].position; k++) {
                                            dstRaster.setSample(x + k, k, 0, entries[i].value);
                                        }
                                    }
                                    for (k = entries[currentNode - 1].position; k < pos; k++) {
                                        dstRaster.setSample(x + k, k, 0, entries[currentNode - 1].value);
                                    }
                                    break;
                                }
                                else {
                                    currentNode--;
                                }
                            }
                        }
                        rowCount++;
                    }
                    break;

                // Reached only when imageType was never set by a successful configure, since
                // configure throws for every other type; the exception leaves run and so ends the
                // thread.
                default:
                    throw new IllegalArgumentException("Image type not supported.");
            }
        }
    }
}
