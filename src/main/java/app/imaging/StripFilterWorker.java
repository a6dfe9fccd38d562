/*
 * Filters images along their anti-diagonals, the lines that run down and to the left. On each
 * diagonal, a dark stretch shorter than minRun samples is raised to a brighter level next to it,
 * and all other samples keep their value in the destination. configure stores the source and
 * destination sample arrays (or, for packed binary images, the rasters) and the job parameters,
 * then sets the active flag under lock. run waits for that flag, handles only the diagonals whose
 * index is in [rangeStart, rangeEnd), and reports to the listener through onWorkerDone before it
 * waits again. Every diagonal scan reuses one runStack array of RunEntryAlt entries as a stack
 * whose values strictly decrease from bottom to top.
 */
package app.imaging;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

/**
 * One instance serves job after job. run never returns normally, and configure rewrites the fields
 * below before each job.
 */
final class StripFilterWorker extends Thread {
    /**
     * Source raster, set only for TYPE_BYTE_BINARY jobs; their packed samples are read one pixel
     * at a time through getSample.
     */
    private WritableRaster srcRaster = null;

    /**
     * Destination raster for TYPE_BYTE_BINARY jobs, written through setSample with the same
     * coordinates as the source.
     */
    private WritableRaster dstRaster = null;

    /**
     * Samples per pixel of an interleaved byte image. The byte addressing moves by this much per
     * pixel and adds the band index to pick one sample.
     */
    private int bandCount = 0;

    /**
     * Shortest dark stretch, in samples along a diagonal, that is kept. With 0 or 1 the test i -
     * position < minRun never holds for a popped run, because its position is always below i, so
     * nothing is raised.
     */
    private int minRun = 0;

    /**
     * First diagonal index this worker handles, inclusive; indices count right-column diagonals
     * first, then top-row ones.
     */
    private int rangeStart;

    /**
     * End of this worker's diagonal range, exclusive.
     */
    private int rangeEnd;

    /**
     * Length of the longest diagonal, min(width, height); no diagonal scan reads more samples than
     * this.
     */
    private int maxRun;

    /**
     * BufferedImage type of the current job; run chooses its branch by it.
     */
    private int imageType;

    /**
     * Image width in pixels, used for row strides and for the start column of the right-column
     * diagonals.
     */
    private int width;

    /**
     * Image height in pixels; it also fixes how many diagonals start on the right column.
     */
    private int height;

    /**
     * Backing array of a TYPE_USHORT_GRAY source, read directly.
     */
    private short[] srcShorts = null;

    /**
     * Backing array of a TYPE_USHORT_GRAY destination; writes go straight into the image.
     */
    private short[] dstShorts = null;

    /**
     * Backing array of a byte-based source (BGR, ABGR or grey).
     */
    private byte[] srcBytes = null;

    /**
     * Backing array of a byte-based destination, addressed exactly like srcBytes.
     */
    private byte[] dstBytes = null;

    /**
     * Run-length list.
     */
    private RunEntryAlt[] runStack = null;

    /**
     * Monitor the worker waits on until the next job is started.
     */
    public Object lock;

    /**
     * True from configure until run finishes that job; guarded by lock, and run waits while it is
     * false.
     */
    private boolean active;

    /**
     * Gets onWorkerDone each time this worker becomes idle, including once when the thread first
     * starts, before any job.
     */
    private DiagonalMorphFilter listener;

    // **************************************************************************
    // *** Constructor
    // **************************************************************************

    /**
     * Constuctor.
     */
    public StripFilterWorker(DiagonalMorphFilter listener) {
        super();
        // The lock exists from construction, so configure and run can synchronize on it before any
        // job.
        lock = new Object();
        // Starts idle, so run waits until configure sets the flag.
        active = false;
        this.listener = listener;
    }

    // **************************************************************************
    // *** configure
    // **************************************************************************

    /**
     * Sets the images and the parameters of the next job. Only diagonals with
     * an index in [rangeStart, rangeEnd) are processed by this worker.
     */
    public final void configure(BufferedImage srcImage, BufferedImage dstImage,
            int minRun, int rangeStart, int rangeEnd) {
        // These three only gate and shape the scans; they are read by run after it wakes.
        this.minRun = minRun;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;

        // Type, width and height come from the source alone. dstImage is addressed exactly like
        // srcImage, so it needs the same type and size.
        final int t = srcImage.getType();
        imageType = t;
        final int w = srcImage.getWidth();
        width = w;
        final int h = srcImage.getHeight();
        height = h;

        // Longest possible diagonal: 640 by 480 gives 480 samples.
        maxRun = Math.min(width, height);

        // All buffer references are cleared, so only those for the current type stay set and none
        // from an earlier job is held.
        dstBytes = null;
        srcBytes = null;
        dstShorts = null;
        srcShorts = null;
        dstRaster = null;
        srcRaster = null;

        // Check type.
        switch (srcImage.getType()) {
            // Interleaved byte images. The DataBufferByte backing arrays are used directly, so
            // writes to dstBytes appear in dstImage without a copy.
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_BYTE_GRAY:
                srcBytes = ((DataBufferByte) srcImage.getRaster().getDataBuffer())
                        .getData();
                dstBytes = ((DataBufferByte) dstImage.getRaster().getDataBuffer())
                        .getData();
                // Gives 3 for TYPE_3BYTE_BGR and 4 for TYPE_4BYTE_ABGR; run only uses it on those
                // two types.
                bandCount = srcImage.getRaster().getNumBands();
                // Stacked values strictly decrease, so an 8-bit sample never needs more than 256
                // entries. An array that already has this size is kept across jobs.
                if (runStack == null || runStack.length != 256) {
                    runStack = null;
                    runStack = new RunEntryAlt[256];
                }
                break;
            // 16-bit grey: one short per pixel, with no band stepping.
            case BufferedImage.TYPE_USHORT_GRAY:
                srcShorts = ((DataBufferUShort) srcImage.getRaster().getDataBuffer())
                        .getData();
                dstShorts = ((DataBufferUShort) dstImage.getRaster().getDataBuffer())
                        .getData();
                // 65536 entries, one per 16-bit level, by the same bound as for bytes.
                if (runStack == null || runStack.length != 65536) {
                    runStack = null;
                    runStack = new RunEntryAlt[65536];
                }
                break;
            // Packed binary images are handled through the raster, because several pixels share
            // one byte.
            case BufferedImage.TYPE_BYTE_BINARY:
                srcRaster = srcImage.getRaster();
                dstRaster = dstImage.getRaster();
                // One entry per possible sample value: 2, 4 or 16 for 1, 2 or 4 bits per pixel.
                int binaryLevels = 1 << srcRaster.getSampleModel().getSampleSize(0);
                if (runStack == null || runStack.length != binaryLevels) {
                    runStack = null;
                    runStack = new RunEntryAlt[binaryLevels];
                }
                break;
            // Unsupported types fail here, before active is set, so the worker keeps waiting.
            default:
                throw new IllegalArgumentException("Unsupported image type.");
        }
        // A newly allocated array holds only nulls and is then filled completely, and a reused
        // array is already full, so checking slot 0 covers the whole array.
        if (runStack[0] == null) {
            for (int i = 0; i < runStack.length; i++) {
                runStack[i] = new RunEntryAlt();
            }
        }
        // The fields above are written before this block. A worker that reads active under the
        // same lock therefore sees them once it finds the flag true. This only sets the flag; the
        // waiting worker leaves lock.wait on a notify of lock, an interrupt or a spurious wakeup,
        // and then rechecks it.
        synchronized (lock) {
            active = true;
        }
    }

    // **************************************************************************
    // *** run
    // **************************************************************************

    /**
     * Waits for a job, then filters the assigned diagonals of the image. The
     * diagonals starting on the right column are processed first, then the
     * ones starting on the top row.
     */
    @Override
    public final void run() {
        // Each pass handles one job. The loop has no exit, and only the default branch leaves it,
        // by throwing.
        for (;;) {
            // Going idle and waiting happen inside one lock, so an active flag set by configure
            // cannot slip in between the check and the wait.
            synchronized (lock) {
                active = false;
                // Runs on this worker thread while it holds lock, also on the very first pass
                // before any job has been set.
                listener.onWorkerDone();
                // The loop guards against wakeups that come before configure has set the flag.
                while (!active) {
                    try {
                        // wait releases lock while blocked, which lets configure take it and set
                        // active.
                        lock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt only prints the stack trace. The worker then keeps
                        // waiting until configure has set up the next job.
                        e.printStackTrace();
                    }
                }
            }

            // Dispatches on the type saved by configure. Each branch scans the same two families
            // of diagonals with its own addressing.
            switch (imageType) {
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR: {
                // Bytes per image row. Pixels are interleaved with bandCount bytes each, and band
                // b sits at offset b inside a pixel; width 4 with 3 bands gives 12.
                int rowStride = width * bandCount;
                // Each band is filtered as a separate grey image along the same diagonals; for
                // TYPE_4BYTE_ABGR this includes alpha.
                for (int band = 0; band < bandCount; band++) {
                    // Number of samples on the next right-column diagonal: 1 for the bottom-right
                    // corner, one more per row upward, and capped at maxRun.
                    int runLen = 1;
                    // Numbers the diagonals across both loops, in the same order for every worker,
                    // so the ranges set in configure split the work without gaps.
                    int diagonal = 0;
                    /*
                     * Diagonals starting on the right column.
                     */
                    int srcAddress = height * rowStride - bandCount + band; // First pixel of the diagonal.
                    // Diagonals start at (width - 1, y), from the bottom row upward, and sample i
                    // lies at (width - 1 - i, y + i).
                    for (int y = height - 1; y >= 0; y--) {
                        // Only the diagonals assigned to this worker.
                        if (rangeStart <= diagonal && diagonal < rangeEnd) {
                            // With width 4 and height 6, runLen would pass 4 from y = 1 upward and
                            // is cut to 4, where the diagonal reaches the left edge.
                            if (runLen > maxRun) {
                                runLen = maxRun;
                            }
                            // stackPtr counts the stack entries in use; entry 0 holds the first
                            // sample at position 0.
                            int stackPtr = 1; // Stack pointer.
                            // Masking with 0xff reads the signed byte as a level from 0 to 255, so
                            // the comparisons below order levels correctly.
                            int value = srcBytes[srcAddress] & 0xff;
                            runStack[0].value = value;
                            runStack[0].position = 0;
                            // flushed 0 marks a run that may still be raised if it turns out
                            // shorter than minRun.
                            runStack[0].flushed = 0;
                            // (y + 2) * rowStride - 2 * bandCount is pixel (width - 2, y + 1), the
                            // second sample of the diagonal.
                            int src2Address = (y + 1 + 1) * rowStride - 2 * bandCount + band; // Next pixel along the diagonal.
                            int i;
                            // i is the position along the diagonal. The loop leaves i equal to
                            // runLen, and the end-of-diagonal code uses that as the end of the
                            // last runs.
                            for (i = 1; i < runLen; i++) { // Position.
                                int inext = srcBytes[src2Address] & 0xff;
                                // A darker sample opens a new run on top, which keeps the stacked
                                // values strictly decreasing. A sample equal to the top adds
                                // nothing, and the top run simply continues.
                                if (inext < runStack[stackPtr - 1].value) {
                                    runStack[stackPtr].position = i;
                                    runStack[stackPtr].flushed = 0;
                                    runStack[stackPtr++].value = inext; // Push data.
                                } else {
                                    // A brighter sample closes the darker runs it rises above, one
                                    // at a time from the top.
                                    while (inext > runStack[stackPtr - 1].value) {
                                        stackPtr--;
                                        // A closed run that is shorter than minRun and not yet
                                        // written is a valley to fill. With minRun 3 and samples
                                        // 9, 2, 9, at i = 2 the run of 2 at position 1 has length
                                        // 1 and is dropped, because 9 is not below entry 0's 9;
                                        // entry 0 continues, and the output is 9, 9, 9.
                                        if ((runStack[stackPtr].flushed == 0)
                                                && ((i - runStack[stackPtr].position) < minRun)) {
                                            // If the sample also reaches the run below, the short
                                            // run merges into that run and popping goes on.
                                            if (stackPtr != 0 && inext >= runStack[stackPtr - 1].value) {
                                                continue;
                                            }
                                            // Short run is extended with the brighter value.
                                            runStack[stackPtr++].value = inext;
                                            // The raised run keeps its position and is still below
                                            // the run under it. With minRun 3 and samples 9, 2, 5,
                                            // 5, 5, the 2 becomes 5 at position 1, and the output
                                            // is 9, 5, 5, 5, 5.
                                            break;
                                        }
                                        /*
                                         * Values under current position have enough
                                         * run values or run is already written out to
                                         * destination image.
                                         */
                                        for (int idst = 0; idst < stackPtr; idst++) {
                                            // Each entry below the popped one covers its own
                                            // position up to the next entry's position; for idst =
                                            // stackPtr - 1 that next entry is the popped run
                                            // itself.
                                            int rLen = runStack[idst + 1].position;
                                            int pos = runStack[idst].position;
                                            // Together with the subtraction of pos * bandCount
                                            // below, this addresses pixel (width - 1 - pos, y +
                                            // pos). Width 4, 3 bands, y 2 and pos 1 give 48 - 3 -
                                            // 3 = 42 plus the band, which is pixel (2, 3).
                                            int dstPtr = (y + pos + 1) * rowStride - bandCount + band; // Destination address.
                                            while (pos < rLen) {
                                                dstBytes[dstPtr - pos * bandCount] = (byte) runStack[idst].value;
                                                pos++;
                                                dstPtr += rowStride;
                                            }
                                        }

                                        /*
                                         * Write lowest run out.
                                         */
                                        int pos = runStack[stackPtr].position;
                                        // The popped run, long enough or already flushed, keeps
                                        // its own value from its position up to i, the sample that
                                        // ended it.
                                        int dstPtr = (y + pos + 1) * rowStride - bandCount + band;
                                        while (pos < i) {
                                            dstBytes[dstPtr - pos * bandCount] = (byte) runStack[stackPtr].value;
                                            pos++;
                                            dstPtr += rowStride;
                                        }
                                        // Everything before i is now written, so the stack
                                        // restarts with one run at i holding the brighter sample.
                                        // Marking it flushed sends it to the write path if it is
                                        // popped later, instead of raising it.
                                        runStack[0].position = i; // Save current
                                                                  // position in the
                                                                  // stack.
                                        runStack[0].flushed = 1; // Make sure run is
                                                                 // not written again.
                                        runStack[0].value = inext;
                                        // One entry is left, since all earlier runs have been
                                        // written out.
                                        stackPtr = 1;
                                        break;
                                    }
                                }
                                // Moves one row down and one pixel left: rowStride - bandCount
                                // bytes.
                                src2Address += rowStride - bandCount;
                            } // For
                            // At the end of the diagonal i equals runLen. If the stretch since the
                            // last flush spans at least minRun samples, the topmost run that still
                            // spans minRun up to the end takes the rest of the diagonal, and the
                            // shorter, darker runs above it are dropped. Entry 0 always qualifies,
                            // so the loop ends with a write.
                            if ((i - runStack[0].position) >= minRun) {
                                while (stackPtr != 0) {
                                    if ((i - runStack[stackPtr - 1].position) >= minRun) {
                                        // Entries below the chosen run keep their own spans.
                                        for (int idst = 0; idst < stackPtr - 1; idst++) {
                                            int rLen = runStack[idst + 1].position;
                                            int pos = runStack[idst].position;
                                            // Same pixel (width - 1 - pos, y + pos) addressing as
                                            // in the loop above.
                                            int dstPtr = (y + pos + 1) * rowStride - bandCount + band; // Destination address.
                                            while (pos < rLen) {
                                                dstBytes[dstPtr - pos * bandCount] = (byte) runStack[idst].value;
                                                pos++;
                                                dstPtr += rowStride;
                                            }
                                        }
                                        /*
                                         * Write highest run out.
                                         */
                                        int pos = runStack[stackPtr - 1].position;
                                        // The chosen run covers everything from its position to
                                        // the end of the diagonal, over the short runs that were
                                        // above it.
                                        int dstPtr = (y + pos + 1) * rowStride - bandCount + band;
                                        while (pos < i) {
                                            dstBytes[dstPtr - pos * bandCount] = (byte) runStack[stackPtr - 1].value;
                                            pos++;
                                            dstPtr += rowStride;
                                        }
                                        // Written once; no later entry needs handling.
                                        break;
                                    }
                                    // The top run is too short to stand alone at the end, so it is
                                    // dropped and its samples go to a run below.
                                    stackPtr--;
                                }
                            } else {
                                /*
                                 * Write out whole run.
                                 */
                                int pos = runStack[0].position;
                                // The stretch since the last flush is shorter than minRun, so all
                                // of it takes entry 0's value, the highest level on the stack.
                                // With minRun 4, runLen 3 and samples 7, 3, 3, i = 3 is below 4
                                // and the output is 7, 7, 7.
                                int dstPtr = (y + pos + 1) * rowStride - bandCount + band; // Destination address.
                                while (pos < i) {
                                    dstBytes[dstPtr - pos * bandCount] = (byte) runStack[0].value;
                                    pos++;
                                    dstPtr += rowStride;
                                }
                            }
                        }
                        // These advance even for diagonals outside the range, so lengths and
                        // addresses stay right for the diagonals that follow.
                        diagonal++;
                        runLen++;
                        srcAddress -= rowStride;
                    }

                    /*
                     * Diagonals starting on the top row.
                     */
                    for (int x = width - 1; x >= 0; x--) {
                        // Diagonals start at (x, 0), from the right end of the top row leftward,
                        // and sample i lies at (x - i, i). Their indices follow the height
                        // right-column diagonals; with width 4 and height 3, indices 3 to 6 start
                        // at x = 3, 2, 1, 0.
                        if (rangeStart <= diagonal && diagonal < rangeEnd) {
                            // min(x + 1, maxRun) samples: x + 1 samples reach the left edge, and
                            // maxRun stops the diagonal at the bottom. Width 4 and height 3 give
                            // 3, 3, 2, 1 for x = 3 down to 0.
                            int runLen2 = (x < maxRun ? x + 1 : maxRun);
                            int stackPtr = 1; // Stack pointer.
                            // x * bandCount + band is pixel (x, 0) in this band.
                            int value = srcBytes[x * bandCount + band] & 0xff;
                            runStack[0].value = value;
                            runStack[0].position = 0;
                            runStack[0].flushed = 0;
                            // Pixel (x - 1, 1). For x = 0 the length is 1, so this address is
                            // never read.
                            int src2Address = rowStride + (x - 1) * bandCount + band; // Next pixel along the diagonal.
                            int i;
                            // Same run tracking as for the right-column diagonals; only the start
                            // differs.
                            for (i = 1; i < runLen2; i++) { // Position.
                                int inext2 = srcBytes[src2Address] & 0xff;
                                // Darker sample: push a new run at position i.
                                if (inext2 < runStack[stackPtr - 1].value) {
                                    runStack[stackPtr].position = i;
                                    runStack[stackPtr].flushed = 0;
                                    runStack[stackPtr++].value = inext2; // Push data.
                                } else {
                                    // Brighter sample: pop the runs it rises above, filling short
                                    // ones and flushing the rest.
                                    while (inext2 > runStack[stackPtr - 1].value) {
                                        stackPtr--;
                                        // A short unwritten valley is either merged into the run
                                        // below or raised to this sample.
                                        if ((runStack[stackPtr].flushed == 0)
                                                && ((i - runStack[stackPtr].position) < minRun)) {
                                            // Merge if the sample reaches the level of the run
                                            // below.
                                            if (stackPtr != 0 && inext2 >= runStack[stackPtr - 1].value) {
                                                continue;
                                            }
                                            // Short run is extended with the brighter value.
                                            runStack[stackPtr++].value = inext2;
                                            // The raised run stays on the stack and can still grow
                                            // or be closed later.
                                            break;
                                        }
                                        /*
                                         * Values under current position have enough
                                         * run values or run is already written out to
                                         * destination image.
                                         */
                                        for (int idst = 0; idst < stackPtr; idst++) {
                                            // Spans of the entries below the popped one run up to
                                            // the next entry's position.
                                            int rLen = runStack[idst + 1].position;
                                            int pos = runStack[idst].position;
                                            // Together with the subtraction of pos * bandCount
                                            // this is pixel (x - pos, pos). x 3, 3 bands, width 4
                                            // and pos 2 give 24 + 9 - 6 = 27 plus the band, which
                                            // is pixel (1, 2).
                                            int dstPtr = pos * rowStride + x * bandCount + band; // Destination address.
                                            while (pos < rLen) {
                                                dstBytes[dstPtr - pos * bandCount] = (byte) runStack[idst].value;
                                                pos++;
                                                dstPtr += rowStride;
                                            }
                                        }

                                        /*
                                         * Write lowest run out.
                                         */
                                        int pos = runStack[stackPtr].position;
                                        // The popped run keeps its value up to i; after that the
                                        // stack restarts at i.
                                        int dstPtr = pos * rowStride + x * bandCount + band;
                                        while (pos < i) {
                                            dstBytes[dstPtr - pos * bandCount] = (byte) runStack[stackPtr].value;
                                            pos++;
                                            dstPtr += rowStride;
                                        }
                                        // Position i starts the only run left, flushed so it is
                                        // never raised later.
                                        runStack[0].position = i; // Save current
                                                                  // position in the
                                                                  // stack.
                                        runStack[0].flushed = 1; // Make sure run is
                                                                 // not written again.
                                        runStack[0].value = inext2;
                                        stackPtr = 1;
                                        break;
                                    }
                                }
                                // Next sample: one row down, one pixel left.
                                src2Address += rowStride - bandCount;
                            } // For
                            // End of the top-row diagonal: the same closing rules as for the
                            // right-column diagonals.
                            if ((i - runStack[0].position) >= minRun) {
                                while (stackPtr != 0) {
                                    if ((i - runStack[stackPtr - 1].position) >= minRun) {
                                        // All entries below the chosen top run keep their spans.
                                        for (int idst = 0; idst < stackPtr - 1; idst++) {
                                            int rLen = runStack[idst + 1].position;
                                            int pos = runStack[idst].position;
                                            // Pixel (x - pos, pos) again.
                                            int dstPtr = pos * rowStride + x * bandCount + band; // Destination address.
                                            while (pos < rLen) {
                                                dstBytes[dstPtr - pos * bandCount] = (byte) runStack[idst].value;
                                                pos++;
                                                dstPtr += rowStride;
                                            }
                                        }
                                        /*
                                         * Write highest run out.
                                         */
                                        int pos = runStack[stackPtr - 1].position;
                                        // The chosen run extends to the end of the diagonal.
                                        int dstPtr = pos * rowStride + x * bandCount + band;
                                        while (pos < i) {
                                            dstBytes[dstPtr - pos * bandCount] = (byte) runStack[stackPtr - 1].value;
                                            pos++;
                                            dstPtr += rowStride;
                                        }
                                        break;
                                    }
                                    // Drop a top run too short to reach minRun by the end.
                                    stackPtr--;
                                }
                            } else {
                                /*
                                 * Write out whole run.
                                 */
                                int pos = runStack[0].position;
                                // Short final stretch: all of it takes the value of entry 0.
                                int dstPtr = pos * rowStride + x * bandCount + band; // Destination address.
                                while (pos < i) {
                                    dstBytes[dstPtr - pos * bandCount] = (byte) runStack[0].value;
                                    pos++;
                                    dstPtr += rowStride;
                                }
                            }
                        }
                        // Counted whether or not this worker processed the diagonal.
                        diagonal++;
                    }
                }
                break;
            }
            // One byte per pixel, so an address is y * width + x and no band offset is needed.
            case BufferedImage.TYPE_BYTE_GRAY: {
                int runLen = 1;
                int diagonal = 0;
                /*
                 * Diagonals starting on the right column.
                 */
                int srcAddress = (height - 1) * width + width - 1; // First pixel of the diagonal.
                // Sample i of the diagonal from (width - 1, y) lies at (width - 1 - i, y + i).
                for (int y = height - 1; y >= 0; y--) {
                    if (rangeStart <= diagonal && diagonal < rangeEnd) {
                        if (runLen > maxRun) {
                            runLen = maxRun;
                        }
                        int stackPtr = 1; // Stack pointer.
                        int value = srcBytes[srcAddress] & 0xff;
                        runStack[0].value = value;
                        runStack[0].position = 0;
                        runStack[0].flushed = 0;
                        // (y + 1) * width + width - 2 is pixel (width - 2, y + 1).
                        int src2Address = (y + 1) * width + width - 1 - 1; // Next pixel along the diagonal.
                        int i;
                        // Stops at runLen; afterwards i equals runLen.
                        for (i = 1; i < runLen; i++) { // Position.
                            int inext = srcBytes[src2Address] & 0xff;
                            if (inext < runStack[stackPtr - 1].value) {
                                runStack[stackPtr].position = i;
                                runStack[stackPtr].flushed = 0;
                                runStack[stackPtr++].value = inext; // Push data.
                            } else {
                                // Pops until the sample no longer rises above the top run.
                                while (inext > runStack[stackPtr - 1].value) {
                                    stackPtr--;
                                    // Short, unflushed run: fill it instead of writing it.
                                    if ((runStack[stackPtr].flushed == 0)
                                            && ((i - runStack[stackPtr].position) < minRun)) {
                                        if (stackPtr != 0 && inext >= runStack[stackPtr - 1].value) {
                                            continue;
                                        }
                                        // Short run is extended with the brighter value.
                                        runStack[stackPtr++].value = inext;
                                        break;
                                    }
                                    /*
                                     * Values under current position have enough
                                     * run values or run is already written out to
                                     * destination image.
                                     */
                                    for (int idst = 0; idst < stackPtr; idst++) {
                                        // Spans run from each entry's position to the next entry's
                                        // position.
                                        int rLen = runStack[idst + 1].position;
                                        int pos = runStack[idst].position;
                                        // After subtracting pos this is (y + pos) * width + width
                                        // - 1 - pos, pixel (width - 1 - pos, y + pos). Width 5, y
                                        // 1 and pos 2 give 20 - 1 - 2 = 17, row 3, column 2.
                                        int dstPtr = (y + pos + 1) * width - 1; // Destination address.
                                        while (pos < rLen) {
                                            dstBytes[dstPtr - pos] = (byte) runStack[idst].value;
                                            pos++;
                                            dstPtr += width;
                                        }
                                    }

                                    /*
                                     * Write lowest run out.
                                     */
                                    int pos = runStack[stackPtr].position;
                                    // The popped run is written with its own value up to i.
                                    int dstPtr = (y + pos + 1) * width - 1;
                                    while (pos < i) {
                                        dstBytes[dstPtr - pos] = (byte) runStack[stackPtr].value;
                                        pos++;
                                        dstPtr += width;
                                    }
                                    // The stack restarts at i with the brighter sample, already
                                    // flushed.
                                    runStack[0].position = i; // Save current
                                                              // position in the
                                                              // stack.
                                    runStack[0].flushed = 1; // Make sure run is
                                                             // not written again.
                                    runStack[0].value = inext;
                                    stackPtr = 1;
                                    break;
                                }
                            }
                            // width - 1 moves one row down and one pixel left.
                            src2Address += width - 1;
                        } // For
                        // End of diagonal: extend the topmost run long enough to the end, or fill
                        // the whole short stretch.
                        if ((i - runStack[0].position) >= minRun) {
                            while (stackPtr != 0) {
                                if ((i - runStack[stackPtr - 1].position) >= minRun) {
                                    for (int idst = 0; idst < stackPtr - 1; idst++) {
                                        int rLen = runStack[idst + 1].position;
                                        int pos = runStack[idst].position;
                                        // Same diagonal addressing as above.
                                        int dstPtr = (y + pos + 1) * width - 1; // Destination address.
                                        while (pos < rLen) {
                                            dstBytes[dstPtr - pos] = (byte) runStack[idst].value;
                                            pos++;
                                            dstPtr += width;
                                        }
                                    }
                                    /*
                                     * Write highest run out.
                                     */
                                    int pos = runStack[stackPtr - 1].position;
                                    // The chosen run covers the rest of the diagonal.
                                    int dstPtr = (y + pos + 1) * width - 1;
                                    while (pos < i) {
                                        dstBytes[dstPtr - pos] = (byte) runStack[stackPtr - 1].value;
                                        pos++;
                                        dstPtr += width;
                                    }
                                    break;
                                }
                                // Too-short top runs are dropped one by one; entry 0 ends the
                                // loop.
                                stackPtr--;
                            }
                        } else {
                            /*
                             * Write out whole run.
                             */
                            int pos = runStack[0].position;
                            // The short stretch takes entry 0's value.
                            int dstPtr = (y + pos + 1) * width - 1; // Destination address.
                            while (pos < i) {
                                dstBytes[dstPtr - pos] = (byte) runStack[0].value;
                                pos++;
                                dstPtr += width;
                            }
                        }
                    }
                    // Advance for every diagonal, in range or not.
                    diagonal++;
                    runLen++;
                    // Start pixel of the next right-column diagonal: one row up.
                    srcAddress -= width;
                }

                /*
                 * Diagonals starting on the top row.
                 */
                for (int x = width - 1; x >= 0; x--) {
                    // Top-row diagonals, indices height and above.
                    if (rangeStart <= diagonal && diagonal < rangeEnd) {
                        // x + 1 samples reach the left edge; maxRun caps the count at the bottom.
                        int runLen2 = (x < maxRun ? x + 1 : maxRun);
                        int stackPtr = 1; // Stack pointer.
                        // Byte x of row 0 is pixel (x, 0).
                        int value = srcBytes[x] & 0xff;
                        runStack[0].value = value;
                        runStack[0].position = 0;
                        runStack[0].flushed = 0;
                        // width + x - 1 is pixel (x - 1, 1).
                        int src2Address = width + x - 1; // Next pixel along the diagonal.
                        int i;
                        for (i = 1; i < runLen2; i++) { // Position.
                            int inext2 = srcBytes[src2Address] & 0xff;
                            if (inext2 < runStack[stackPtr - 1].value) {
                                runStack[stackPtr].position = i;
                                runStack[stackPtr].flushed = 0;
                                runStack[stackPtr++].value = inext2; // Push data.
                            } else {
                                while (inext2 > runStack[stackPtr - 1].value) {
                                    stackPtr--;
                                    // Short unwritten valley: merge it or raise it.
                                    if ((runStack[stackPtr].flushed == 0)
                                            && ((i - runStack[stackPtr].position) < minRun)) {
                                        if (stackPtr != 0 && inext2 >= runStack[stackPtr - 1].value) {
                                            continue;
                                        }
                                        // Short run is extended with the brighter value.
                                        runStack[stackPtr++].value = inext2;
                                        break;
                                    }
                                    /*
                                     * Values under current position have enough
                                     * run values or run is already written out to
                                     * destination image.
                                     */
                                    for (int idst = 0; idst < stackPtr; idst++) {
                                        int rLen = runStack[idst + 1].position;
                                        int pos = runStack[idst].position;
                                        // After subtracting pos this is pos * width + x - pos,
                                        // pixel (x - pos, pos).
                                        int dstPtr = (width * pos) + x; // Destination address.
                                        while (pos < rLen) {
                                            dstBytes[dstPtr - pos] = (byte) runStack[idst].value;
                                            pos++;
                                            dstPtr += width;
                                        }
                                    }

                                    /*
                                     * Write lowest run out.
                                     */
                                    int pos = runStack[stackPtr].position;
                                    // Pixel (x - pos, pos) again, from the popped run's position
                                    // up to i.
                                    int dstPtr = (width * pos) + x;
                                    while (pos < i) {
                                        dstBytes[dstPtr - pos] = (byte) runStack[stackPtr].value;
                                        pos++;
                                        dstPtr += width;
                                    }
                                    runStack[0].position = i; // Save current
                                                              // position in the
                                                              // stack.
                                    runStack[0].flushed = 1; // Make sure run is
                                                             // not written again.
                                    runStack[0].value = inext2;
                                    stackPtr = 1;
                                    break;
                                }
                            }
                            src2Address += width - 1;
                        } // For
                        // End of the top-row diagonal, under the same rules.
                        if ((i - runStack[0].position) >= minRun) {
                            while (stackPtr != 0) {
                                if ((i - runStack[stackPtr - 1].position) >= minRun) {
                                    for (int idst = 0; idst < stackPtr - 1; idst++) {
                                        int rLen = runStack[idst + 1].position;
                                        int pos = runStack[idst].position;
                                        int dstPtr = (width * pos) + x; // Destination address.
                                        while (pos < rLen) {
                                            dstBytes[dstPtr - pos] = (byte) runStack[idst].value;
                                            pos++;
                                            dstPtr += width;
                                        }
                                    }
                                    /*
                                     * Write highest run out.
                                     */
                                    int pos = runStack[stackPtr - 1].position;
                                    // The chosen run runs to the end of this diagonal.
                                    int dstPtr = (width * pos) + x;
                                    while (pos < i) {
                                        dstBytes[dstPtr - pos] = (byte) runStack[stackPtr - 1].value;
                                        pos++;
                                        dstPtr += width;
                                    }
                                    break;
                                }
                                stackPtr--;
                            }
                        } else {
                            /*
                             * Write out whole run.
                             */
                            int pos = runStack[0].position;
                            // The short stretch is filled with entry 0's value.
                            int dstPtr = (width * pos) + x; // Destination address.
                            while (pos < i) {
                                dstBytes[dstPtr - pos] = (byte) runStack[0].value;
                                pos++;
                                dstPtr += width;
                            }
                        }
                    }
                    // Counted for every top-row diagonal.
                    diagonal++;
                }
                break;
            }
            // The same scans over 16-bit grey samples. Values are masked to 0..65535 and cast back
            // to short on write, which keeps the low 16 bits.
            case BufferedImage.TYPE_USHORT_GRAY: {
                int runLen = 1;
                int diagonal = 0;
                /*
                 * Diagonals starting on the right column.
                 */
                int srcAddress = (height - 1) * width + width - 1; // First pixel of the diagonal.
                for (int y = height - 1; y >= 0; y--) {
                    if (rangeStart <= diagonal && diagonal < rangeEnd) {
                        if (runLen > maxRun) {
                            runLen = maxRun;
                        }
                        int stackPtr = 1; // Stack pointer.
                        // Masking with 0xffff reads the short as unsigned, so high levels compare
                        // as large values rather than negative ones.
                        int value = srcShorts[srcAddress] & 0xffff;
                        runStack[0].value = value;
                        runStack[0].position = 0;
                        runStack[0].flushed = 0;
                        // Pixel (width - 2, y + 1), the second sample.
                        int src2Address = (y + 1) * width + width - 1 - 1; // Next pixel along the diagonal.
                        int i;
                        for (i = 1; i < runLen; i++) { // Position.
                            // Unsigned next sample along the diagonal.
                            int inext = srcShorts[src2Address] & 0xffff;
                            if (inext < runStack[stackPtr - 1].value) {
                                runStack[stackPtr].position = i;
                                runStack[stackPtr].flushed = 0;
                                runStack[stackPtr++].value = inext; // Push data.
                            } else {
                                while (inext > runStack[stackPtr - 1].value) {
                                    // Pop the runs this sample rises above.
                                    stackPtr--;
                                    // A short unwritten valley is filled rather than written.
                                    if ((runStack[stackPtr].flushed == 0)
                                            && ((i - runStack[stackPtr].position) < minRun)) {
                                        if (stackPtr != 0 && inext >= runStack[stackPtr - 1].value) {
                                            continue;
                                        }
                                        // Short run is extended with the brighter value.
                                        runStack[stackPtr++].value = inext;
                                        break;
                                    }
                                    /*
                                     * Values under current position have enough
                                     * run values or run is already written out to
                                     * destination image.
                                     */
                                    for (int idst = 0; idst < stackPtr; idst++) {
                                        int rLen = runStack[idst + 1].position;
                                        int pos = runStack[idst].position;
                                        // Pixel (width - 1 - pos, y + pos) once pos is subtracted.
                                        int dstPtr = (y + pos + 1) * width - 1; // Destination address.
                                        while (pos < rLen) {
                                            dstShorts[dstPtr - pos] = (short) runStack[idst].value;
                                            pos++;
                                            dstPtr += width;
                                        }
                                    }

                                    /*
                                     * Write lowest run out.
                                     */
                                    int pos = runStack[stackPtr].position;
                                    // Popped run up to i, with its own value.
                                    int dstPtr = (y + pos + 1) * width - 1;
                                    while (pos < i) {
                                        dstShorts[dstPtr - pos] = (short) runStack[stackPtr].value;
                                        pos++;
                                        dstPtr += width;
                                    }
                                    // Restart the stack at i with one flushed run.
                                    runStack[0].position = i; // Save current
                                                              // position in the
                                                              // stack.
                                    runStack[0].flushed = 1; // Make sure run is
                                                             // not written again.
                                    runStack[0].value = inext;
                                    stackPtr = 1;
                                    break;
                                }
                            }
                            // One row down, one pixel left.
                            src2Address += width - 1;
                        } // For
                        // End of diagonal: same extension and fill rules as for bytes.
                        if ((i - runStack[0].position) >= minRun) {
                            while (stackPtr != 0) {
                                if ((i - runStack[stackPtr - 1].position) >= minRun) {
                                    for (int idst = 0; idst < stackPtr - 1; idst++) {
                                        int rLen = runStack[idst + 1].position;
                                        int pos = runStack[idst].position;
                                        int dstPtr = (y + pos + 1) * width - 1; // Destination address.
                                        while (pos < rLen) {
                                            dstShorts[dstPtr - pos] = (short) runStack[idst].value;
                                            pos++;
                                            dstPtr += width;
                                        }
                                    }
                                    /*
                                     * Write highest run out.
                                     */
                                    int pos = runStack[stackPtr - 1].position;
                                    int dstPtr = (y + pos + 1) * width - 1;
                                    while (pos < i) {
                                        // The chosen run takes the rest of the diagonal.
                                        dstShorts[dstPtr - pos] = (short) runStack[stackPtr - 1].value;
                                        pos++;
                                        dstPtr += width;
                                    }
                                    break;
                                }
                                stackPtr--;
                            }
                        } else {
                            /*
                             * Write out whole run.
                             */
                            int pos = runStack[0].position;
                            // The short stretch takes entry 0's value.
                            int dstPtr = (y + pos + 1) * width - 1; // Destination address.
                            while (pos < i) {
                                dstShorts[dstPtr - pos] = (short) runStack[0].value;
                                pos++;
                                dstPtr += width;
                            }
                        }
                    }
                    // Advanced even for skipped diagonals.
                    diagonal++;
                    runLen++;
                    srcAddress -= width;
                }

                /*
                 * Diagonals starting on the top row.
                 */
                for (int x = width - 1; x >= 0; x--) {
                    // Top-row diagonals of the 16-bit image.
                    if (rangeStart <= diagonal && diagonal < rangeEnd) {
                        int runLen2 = (x < maxRun ? x + 1 : maxRun);
                        int stackPtr = 1; // Stack pointer.
                        // Short x of row 0, read unsigned.
                        int value = srcShorts[x] & 0xffff;
                        runStack[0].value = value;
                        runStack[0].position = 0;
                        runStack[0].flushed = 0;
                        // Pixel (x - 1, 1); never read when x is 0.
                        int src2Address = width + x - 1; // Next pixel along the diagonal.
                        int i;
                        for (i = 1; i < runLen2; i++) { // Position.
                            // Next sample along the diagonal, read unsigned.
                            int inext2 = srcShorts[src2Address] & 0xffff;
                            if (inext2 < runStack[stackPtr - 1].value) {
                                runStack[stackPtr].position = i;
                                runStack[stackPtr].flushed = 0;
                                runStack[stackPtr++].value = inext2; // Push data.
                            } else {
                                while (inext2 > runStack[stackPtr - 1].value) {
                                    stackPtr--;
                                    if ((runStack[stackPtr].flushed == 0)
                                            && ((i - runStack[stackPtr].position) < minRun)) {
                                        if (stackPtr != 0 && inext2 >= runStack[stackPtr - 1].value) {
                                            continue;
                                        }
                                        // Short run is extended with the brighter value.
                                        runStack[stackPtr++].value = inext2;
                                        break;
                                    }
                                    /*
                                     * Values under current position have enough
                                     * run values or run is already written out to
                                     * destination image.
                                     */
                                    for (int idst = 0; idst < stackPtr; idst++) {
                                        int rLen = runStack[idst + 1].position;
                                        int pos = runStack[idst].position;
                                        // pos * width + x - pos addresses pixel (x - pos, pos).
                                        int dstPtr = (pos * width) + x; // Destination address.
                                        while (pos < rLen) {
                                            dstShorts[dstPtr - pos] = (short) runStack[idst].value;
                                            pos++;
                                            dstPtr += width;
                                        }
                                    }

                                    /*
                                     * Write lowest run out.
                                     */
                                    int pos = runStack[stackPtr].position;
                                    // Popped run written up to i.
                                    int dstPtr = (pos * width) + x;
                                    while (pos < i) {
                                        dstShorts[dstPtr - pos] = (short) runStack[stackPtr].value;
                                        pos++;
                                        dstPtr += width;
                                    }
                                    runStack[0].position = i; // Save current
                                                              // position in the
                                                              // stack.
                                    runStack[0].flushed = 1; // Make sure run is
                                                             // not written again.
                                    runStack[0].value = inext2;
                                    stackPtr = 1;
                                    break;
                                }
                            }
                            // Step to (x - i - 1, i + 1).
                            src2Address += width - 1;
                        } // For
                        // End of the top-row diagonal, under the same rules.
                        if ((i - runStack[0].position) >= minRun) {
                            while (stackPtr != 0) {
                                if ((i - runStack[stackPtr - 1].position) >= minRun) {
                                    for (int idst = 0; idst < stackPtr - 1; idst++) {
                                        int rLen = runStack[idst + 1].position;
                                        int pos = runStack[idst].position;
                                        // Same addressing for the spans below the chosen run.
                                        int dstPtr = (pos * width) + x; // Destination address.
                                        while (pos < rLen) {
                                            dstShorts[dstPtr - pos] = (short) runStack[idst].value;
                                            pos++;
                                            dstPtr += width;
                                        }
                                    }
                                    /*
                                     * Write highest run out.
                                     */
                                    int pos = runStack[stackPtr - 1].position;
                                    int dstPtr = (pos * width) + x;
                                    while (pos < i) {
                                        dstShorts[dstPtr - pos] = (short) runStack[stackPtr - 1].value;
                                        pos++;
                                        dstPtr += width;
                                    }
                                    break;
                                }
                                stackPtr--;
                            }
                        } else {
                            /*
                             * Write out whole run.
                             */
                            int pos = runStack[0].position;
                            // Whole short stretch at entry 0's value.
                            int dstPtr = (pos * width) + x; // Destination address.
                            while (pos < i) {
                                dstShorts[dstPtr - pos] = (short) runStack[0].value;
                                pos++;
                                dstPtr += width;
                            }
                        }
                    }
                    // Counted for every top-row diagonal.
                    diagonal++;
                }
                break;
            }
            // Packed 1-, 2- or 4-bit samples are read and written through the raster by
            // coordinates, so there is no address arithmetic; only band 0 is filtered.
            case BufferedImage.TYPE_BYTE_BINARY: {
                int runLen = 1;
                int diagonal = 0;
                /*
                 * Diagonals starting on the right column.
                 */
                for (int y = height - 1; y >= 0; y--) {
                    // Right-column diagonals, with the same indices and lengths as the other
                    // types.
                    if (rangeStart <= diagonal && diagonal < rangeEnd) {
                        if (runLen > maxRun) {
                            runLen = maxRun;
                        }
                        int stackPtr = 1; // Stack pointer.
                        // Sample (width - 1, y) of band 0.
                        int value = srcRaster.getSample((width - 1), y, 0);
                        runStack[0].value = value;
                        runStack[0].position = 0;
                        runStack[0].flushed = 0;
                        // A while loop with i advanced at its end, so afterwards i equals runLen,
                        // as in the for loops.
                        int i = 1;
                        while (i < runLen) {
                            // Sample i of this diagonal lies at (width - 1 - i, y + i).
                            int inext = srcRaster.getSample((width - i - 1), (y + i), 0);
                            if (inext < runStack[stackPtr - 1].value) {
                                runStack[stackPtr].position = i;
                                runStack[stackPtr].flushed = 0;
                                runStack[stackPtr++].value = inext; // Push data.
                            } else {
                                // A brighter sample pops the runs it rises above.
                                while (inext > runStack[stackPtr - 1].value) {
                                    stackPtr--;
                                    // A short unwritten valley is merged or raised.
                                    if ((runStack[stackPtr].flushed == 0)
                                            && ((i - runStack[stackPtr].position) < minRun)) {
                                        if (stackPtr != 0 && inext >= runStack[stackPtr - 1].value) {
                                            continue;
                                        }
                                        // Short run is extended with the brighter value.
                                        runStack[stackPtr++].value = inext;
                                        break;
                                    }
                                    /*
                                     * Values under current position have enough
                                     * run values or run is already written out to
                                     * destination image.
                                     */
                                    int idst = 0;
                                    // Writes each entry below the popped one over its span, by
                                    // coordinates.
                                    while (idst < stackPtr) {
                                        int pos = runStack[idst].position;
                                        // A span ends at the next entry's position.
                                        while (pos < runStack[idst + 1].position) {
                                            // Pixel (width - 1 - pos, y + pos).
                                            dstRaster.setSample((width - pos - 1), (y + pos), 0, runStack[idst].value);
                                            pos++;
                                        }
                                        idst++;
                                    }

                                    /*
                                     * Write lowest run out.
                                     */
                                    int pos = runStack[stackPtr].position;
                                    // The popped run keeps its value up to i.
                                    while (pos < i) {
                                        dstRaster.setSample((width - pos - 1), (y + pos), 0, runStack[stackPtr].value);
                                        pos++;
                                    }

                                    // The stack restarts at i with one flushed run.
                                    runStack[0].position = i; // Save current
                                                              // position in the
                                                              // stack.
                                    runStack[0].flushed = 1; // Make sure run is
                                                             // not written again.
                                    runStack[0].value = inext;
                                    stackPtr = 1;
                                    break;
                                }
                            }
                            // Advance to the next position.
                            i++;
                        } // For
                        // End of diagonal: the same rules as in the other branches.
                        if ((i - runStack[0].position) >= minRun) {
                            while (stackPtr != 0) {
                                if ((i - runStack[stackPtr - 1].position) >= minRun) {
                                    int idst = 0;
                                    // Entries below the chosen run keep their spans.
                                    while (idst < stackPtr - 1) {
                                        int pos = runStack[idst].position;
                                        while (pos < runStack[idst + 1].position) {
                                            // Same coordinates as in the scan loop.
                                            dstRaster.setSample((width - pos - 1), (y + pos), 0, runStack[idst].value);
                                            pos++;
                                        }
                                        idst++;
                                    }
                                    /*
                                     * Write highest run out.
                                     */
                                    int pos = runStack[stackPtr - 1].position;
                                    // The chosen run fills the rest of the diagonal.
                                    while (pos < i) {
                                        dstRaster.setSample((width - pos - 1), (y + pos), 0, runStack[stackPtr - 1].value);
                                        pos++;
                                    }
                                    break;
                                }
                                stackPtr--;
                            }
                        } else {
                            /*
                             * Write out whole run.
                             */
                            int pos = runStack[0].position;
                            // The short stretch takes entry 0's value.
                            while (pos < i) {
                                dstRaster.setSample((width - pos - 1), (y + pos), 0, runStack[0].value);
                                pos++;
                            }
                        }
                    }
                    // diagonal is numbered for every right-column diagonal; coordinates come from
                    // y, so no address needs moving.
                    diagonal++;
                    // The next diagonal up is one sample longer, before the cap.
                    runLen++;
                }

                /*
                 * Diagonals starting on the top row.
                 */
                for (int x = width - 1; x >= 0; x--) {
                    // Top-row diagonals of the binary image.
                    if (rangeStart <= diagonal && diagonal < rangeEnd) {
                        // Length min(x + 1, maxRun).
                        int runLen2 = (x < maxRun ? x + 1 : maxRun);
                        int stackPtr = 1; // Stack pointer.
                        // Sample (x, 0) of band 0.
                        int value = srcRaster.getSample(x, 0, 0);
                        runStack[0].value = value;
                        runStack[0].position = 0;
                        runStack[0].flushed = 0;
                        int i = 1;
                        // Runs until i equals runLen2.
                        while (i < runLen2) {
                            // Sample i lies at (x - i, i).
                            int inext2 = srcRaster.getSample((x - i), i, 0);
                            if (inext2 < runStack[stackPtr - 1].value) {
                                runStack[stackPtr].position = i;
                                runStack[stackPtr].flushed = 0;
                                runStack[stackPtr++].value = inext2; // Push data.
                            } else {
                                // Pop the runs this sample rises above.
                                while (inext2 > runStack[stackPtr - 1].value) {
                                    stackPtr--;
                                    if ((runStack[stackPtr].flushed == 0)
                                            && ((i - runStack[stackPtr].position) < minRun)) {
                                        if (stackPtr != 0 && inext2 >= runStack[stackPtr - 1].value) {
                                            continue;
                                        }
                                        // Short run is extended with the brighter value.
                                        runStack[stackPtr++].value = inext2;
                                        break;
                                    }
                                    /*
                                     * Values under current position have enough
                                     * run values or run is already written out to
                                     * destination image.
                                     */
                                    int idst = 0;
                                    // Flush each entry below the popped one over its span.
                                    while (idst < stackPtr) {
                                        int pos = runStack[idst].position;
                                        while (pos < runStack[idst + 1].position) {
                                            // Pixel (x - pos, pos).
                                            dstRaster.setSample((x - pos), pos, 0, runStack[idst].value);
                                            pos++;
                                        }
                                        idst++;
                                    }

                                    /*
                                     * Write lowest run out.
                                     */
                                    int pos = runStack[stackPtr].position;
                                    // The popped run keeps its value up to i.
                                    while (pos < i) {
                                        dstRaster.setSample((x - pos), pos, 0, runStack[stackPtr].value);
                                        pos++;
                                    }

                                    runStack[0].position = i; // Save current
                                                              // position in the
                                                              // stack.
                                    runStack[0].flushed = 1; // Make sure run is
                                                             // not written again.
                                    runStack[0].value = inext2;
                                    stackPtr = 1;
                                    break;
                                }
                            }
                            // Advance along the diagonal.
                            i++;
                        } // For
                        // End of the top-row diagonal: extend the chosen run or fill the short
                        // stretch.
                        if ((i - runStack[0].position) >= minRun) {
                            while (stackPtr != 0) {
                                if ((i - runStack[stackPtr - 1].position) >= minRun) {
                                    int idst = 0;
                                    while (idst < stackPtr - 1) {
                                        int pos = runStack[idst].position;
                                        while (pos < runStack[idst + 1].position) {
                                            // Spans below the chosen run, by coordinates.
                                            dstRaster.setSample((x - pos), pos, 0, runStack[idst].value);
                                            pos++;
                                        }
                                        idst++;
                                    }
                                    /*
                                     * Write highest run out.
                                     */
                                    int pos = runStack[stackPtr - 1].position;
                                    // The chosen run takes the rest of the diagonal.
                                    while (pos < i) {
                                        dstRaster.setSample((x - pos), pos, 0, runStack[stackPtr - 1].value);
                                        pos++;
                                    }
                                    break;
                                }
                                stackPtr--;
                            }
                        } else {
                            /*
                             * Write out whole run.
                             */
                            int pos = runStack[0].position;
                            // The short stretch takes entry 0's value.
                            while (pos < i) {
                                dstRaster.setSample((x - pos), pos, 0, runStack[0].value);
                                pos++;
                            }
                        }
                    }
                    // Counted for every top-row diagonal.
                    diagonal++;
                }
                break;
            }
            default:
                // A throw here ends run, so the thread stops taking jobs and no further
                // onWorkerDone call is made.
                throw new IllegalArgumentException("Image type not supported.");
            }
        }
    }
}
