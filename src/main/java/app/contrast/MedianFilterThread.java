/*
 * Applies a rank filter (minimum, quartiles, median, maximum, any other percentile, or an adaptive
 * rank) to a band of rows of an image, as a worker thread that reports back to a RankFilter
 * controller. prepare stores the kernel, the percentile and the row range, and picks up the source
 * and destination pixel storage for the image type; it must run before each task, and it ends by
 * setting taskPending. run loops forever: under lock it calls the controller's onWorkerDone, waits
 * until taskPending is set, clears it, then filters the band. Int-packed and binary images gather
 * each window through raster samples and sort it, while gray, ushort and interleaved byte images
 * slide a histogram along each row and read the rank from it with findRank. Pixels near the image
 * border use only the part of the window that lies inside the image.
 */
package app.contrast;

import app.morph.StructuringElement;
import app.math.shape.NeighborOffset;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * <i>MedianFilterThread</i> provides a thread task to apply a rank (median)
 * filter to a region of an image.
 */
final class MedianFilterThread extends Thread {
    /**
     * Used only by the int-packed RGB types and TYPE_BYTE_BINARY, whose pixels are read and
     * written one band sample at a time through getSample and setSample.
     */
    private WritableRaster srcRaster = null;
    private WritableRaster dstRaster = null;

    private int         radius = 0;

    // Neighbors of a pixel
    private int         neighbourCount = 0;
    /**
     * Kernel offsets relative to the centre pixel; each carries x and y steps and a flat index
     * that is added to a row base and column position to address the source array directly.
     */
    private NeighborOffset[]  neighbours = null;
    /**
     * addNeighbours are the offsets that enter the window when it moves one column right, and
     * removeNeighbours are those that leave it; the histogram paths apply both at every step
     * instead of rescanning the full window.
     */
    private NeighborOffset[]  addNeighbours = null;
    private NeighborOffset[]  removeNeighbours = null;

    // The area that will be processed by this task.
    private int startColumn;
    /**
     * Rows startRow up to but excluding endRow, and columns startColumn up to but excluding
     * endColumn, are written by this task; startColumn is always 0 after prepare.
     */
    private int startRow;
    private int endColumn;
    private int endRow;

    /**
     * Cached from the source by prepare so that run's switch picks the same storage layout that
     * prepare set up.
     */
    private int        imageType;
    private int        width;
    private int        height;
    /**
     * bands is the samples per pixel; stride is bands * width, the byte length of one row in the
     * interleaved 3-byte and 4-byte layouts.
     */
    private int        bands, stride;
    /**
     * Direct views of the ushort gray data buffers; writes to dstShorts change the destination
     * image's pixels in place.
     */
    private short[]    srcShorts = null;
    private short[]    dstShorts = null;
    /**
     * Direct views of the byte data buffers, used for TYPE_BYTE_GRAY and the interleaved 3-byte
     * and 4-byte types; writes land straight in the destination image.
     */
    private byte[]     srcBytes = null;
    private byte[]     dstBytes = null;

    // Monitor the thread waits on between tasks.
    public Object           lock = new Object();

    // Set by prepare when a new task is ready, cleared when the thread takes it.
    private volatile boolean taskPending = false;

    /**
     * Scratch array for the sorted paths, sized to the full kernel; the border pass fills only its
     * first a entries.
     */
    private int[]       windowValues = null;
    /**
     * Count of each sample value in the current window: 256 bins for 8-bit data, 65536 for ushort.
     * Each row's sweep must start from all zeros, which the Arrays.fill calls at the row ends
     * restore.
     */
    private int[]       histogram = null;

    // Index of the requested percentile in the sorted window values.
    private int         percentileIndex = 0;

    /**
     * The requested percent as a fraction; findRank's target index is (int)(percentFraction * a),
     * truncated, so for a = 9 at 50 percent it is 4.
     */
    private double      percentFraction = 0.0;

    /**
     * minValue and maxValue bound the filled histogram bins so findRank can start its walk at the
     * lowest or highest value present; median holds findRank's result and count its scratch
     * counter.
     */
    private int         minValue, maxValue, count, median;

    /**
     * Called back each time the worker becomes idle; its rank field also chooses between fixed and
     * adaptive rank and the direction of the histogram walk.
     */
    private RankFilter controller;

    /**
     * The thread is only constructed here; it does no work until started and handed a task through
     * prepare.
     */
    public MedianFilterThread(RankFilter controller) {
        super();

        this.controller = controller;
    }

    /**
     * prepare() allocates memory for arrays afterwards it does not require
     * memory allocation.
     * <p>
     * @param   src             source Image
     * @param   dst             destination Image
     * @param   kernel          filter kernel
     * @param   percent         rank in percent
     * @param   columnWidth     column width (not used)
     * @param   first_row       first row to process
     * @param   end_col         column after the last one to process
     * @param   end_row         row after the last one to process
     */
    public final void prepare(final BufferedImage src,
                                   BufferedImage dst,
                                   final StructuringElement  kernel,
                                   final int     percent,
                                   final int     columnWidth,
                                   final int     first_row,
                                   final int     end_col,
                                   final int     end_row) {
        // Half the kernel size, rounded down: a size of 5 gives radius 2, so pixels within 2 of an
        // edge are treated as border pixels.
        radius = kernel.getSize() >> 1;
        percentFraction = (double)percent / 100.0;
        neighbours = kernel.getElements();
        addNeighbours = kernel.getForward();
        removeNeighbours = kernel.getBackward();
        neighbourCount = neighbours.length;

        // Columns always start at 0, because every histogram sweep in run builds its first window
        // at column 0 and slides right from there; the columnWidth argument plays no part.
        this.startColumn = 0;
        this.startRow = first_row;
        this.endColumn = end_col;
        this.endRow = end_row;

        // Taken from the source; the destination is addressed with the same width, height and
        // layout, so it has to match the source in size and type.
        width = src.getWidth();
        height = src.getHeight();
        imageType = src.getType();

        // Reallocated only when the kernel size changes, so repeated tasks with the same kernel
        // allocate nothing here.
        if((windowValues == null) || 
            (windowValues.length != neighbourCount)) {
            windowValues = null;
            windowValues = new int[neighbourCount];
        }

        // Rounds (n - 1) * percent / 100 to the nearest index. With 9 window values and 30
        // percent: 8 * 0.3 + 0.5 = 2.9, giving index 2.
        percentileIndex = (int)((double)(neighbourCount - 1) * 
            (double)percent / 100.0  + 0.5);
        // For the five common ranks the index is replaced by a shift-based one; with 9 values, 25
        // percent gives 9 >> 2 = 2, 50 percent gives 4, and 75 percent gives 27 >> 2 = 6.
        switch(percent) {
            case    0:  percentileIndex = 0;                        
                        break;
            case   25:  percentileIndex = neighbourCount >> 2;       
                        break;
            case   50:  percentileIndex = neighbourCount >> 1;
                        break;
            case   75:  percentileIndex = (3 * neighbourCount) >> 2; 
                        break;
            case  100:  percentileIndex = neighbourCount - 1;
                        break;
            default:
                        break;
        } 

        // Each supported type sets up the storage run will use; an unsupported type throws here,
        // before taskPending is set, so the worker never starts such a task.
        switch(src.getType()) {
            case BufferedImage.TYPE_INT_RGB:            // FALL THROUGH
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_BGR:
            case BufferedImage.TYPE_BYTE_BINARY:
                // These types are handled through the rasters rather than a flat array, so no
                // histogram is allocated for them.
                bands = src.getRaster().getNumBands();
                srcRaster = src.getRaster();
                dstRaster = dst.getRaster();
                break;
            case BufferedImage.TYPE_3BYTE_BGR:          // FALL THROUGH
            case BufferedImage.TYPE_4BYTE_ABGR:
                bands = src.getRaster().getNumBands();
                // Samples for one pixel sit next to each other, so a row spans bands * width bytes
                // and band b of pixel x lies at row base plus x * bands + b.
                stride = bands * width;

                // 8-bit samples need 256 bins; the array is kept when it already has that size.
                if((histogram == null) || 
                    (histogram.length != 256)) {
                    histogram = null;
                    histogram = new int[256];
                }

                // The casts assume byte-backed rasters, which these image types use.
                srcBytes = ((DataBufferByte)src.getRaster().
                                                getDataBuffer()).getData();
                dstBytes = ((DataBufferByte)dst.getRaster().
                                                getDataBuffer()).getData();
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
                if((histogram == null) || 
                    (histogram.length != 256)) {
                    histogram = null;
                    histogram = new int[256];
                }

                srcBytes = ((DataBufferByte) src.getRaster().
                                                getDataBuffer()).getData();

                dstBytes = ((DataBufferByte) dst.getRaster().
                                                getDataBuffer()).getData();
                break;
            // Ushort samples range over 0 to 65535, so the histogram is resized to 65536 bins when
            // it was last sized for byte data.
            case BufferedImage.TYPE_USHORT_GRAY:
                srcShorts = ((DataBufferUShort) src.getRaster().
                                                getDataBuffer()).getData();

                dstShorts = ((DataBufferUShort) dst.getRaster().
                                                getDataBuffer()).getData();
                if((histogram == null) || (histogram.length != 65536)) {
                    histogram = null;
                    histogram = new int[65536];
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported image type.");
        }

        // Set last: being volatile, this write publishes every field assigned above to the worker
        // once it reads the flag. No notify is issued here, so a waiting worker only resumes once
        // lock is notified.
        taskPending = true;
    }

    /**
     * Main function to execute the thread task.
     * <p>
     */
    @Override
    public final void run() {
        // Shared loop variables: x and y are pixel coordinates, b the band, t the kernel index, s
        // the row base offset, a the current window count, and px the byte column offset x *
        // bands.
        int x, y, b, s, t, a, px;

        // The thread never exits normally; it ends only when interrupted while waiting for work.
        for(; ;) {
            synchronized(lock) {
                try {
                    // Called under lock on every pass, including the first one right after start,
                    // so the controller learns the worker is idle before it sleeps.
                    controller.onWorkerDone();

                    // The loop re-checks the flag after each wake-up, so a spurious or early
                    // notify does not start a task before prepare has finished.
                    while(!taskPending) {
                        lock.wait();
                    }
                    // Cleared while still holding lock, so one prepare yields exactly one
                    // filtering pass.
                    taskPending = false;
                } catch(final InterruptedException ex) {
                    // Restores the interrupt status and leaves run, which ends the thread.
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            //
            // Apply median filter
            //
            int startX = startColumn < radius ? radius : startColumn;
            // startX and startY are the first column and row whose whole window fits inside the
            // image; with startColumn 0 and radius 2, startX is 2.
            int startY = startRow < radius ? radius : startRow;

            // endX and endY stop radius before the right and bottom edges: width 100 and radius 2
            // give at most 98, so the last fully inside column is 97.
            int endX = endColumn >= width - radius ? width - radius: endColumn;
            int endY = endRow >= height - radius ? height - radius: endRow;

            // Each branch implements the same filter for one storage layout.
            switch(imageType) {
                case BufferedImage.TYPE_INT_RGB:            // FALL THROUGH
                case BufferedImage.TYPE_INT_ARGB:
                case BufferedImage.TYPE_INT_BGR:
                    // First pass: pixels whose whole window lies inside the image, read without
                    // bounds checks. This holds as long as every kernel offset lies within radius
                    // of the centre.
                    for(y = startY; y < endY; ++y) {    // Inside the margin.
                        for(x = startX; x < endX; ++x) {
                            for(b = 0; b < bands; ++b) {
                                for(t = 0; t < neighbourCount; ++t) {
                                    NeighborOffset n = neighbours[t];

                                    // windowValues[t] receives the sample under kernel element t,
                                    // so all neighbourCount entries are filled before the sort.
                                    windowValues[t] = srcRaster.
                                                            getSample(
                                                                x + n.x, 
                                                                y + n.y, b);
                                }
                                // selectMedian sorts the full window, so each band of each pixel
                                // costs a sort of neighbourCount values.
                                dstRaster.setSample(x, y, b, selectMedian());
                            }
                        }
                    }

                    // Second pass over the whole task region that writes only the border pixels
                    // the first pass skipped; the two passes never write the same pixel.
                    for(y = startRow; y < endRow; ++y) {
                        for(x = startColumn; x < endColumn; ++x) {
                            // A pixel within radius of any image edge has part of its window
                            // outside the image.
                            if(y < radius || x < radius || y >= height - radius ||
                                                           x >= width  - radius) {
                                for(b = 0; b < bands; ++b) {
                                    a = 0;
                                    for(t = 0; t < neighbourCount; ++t) {
                                        NeighborOffset n = neighbours[t];

                                        // Offsets that land outside the image are dropped, so the
                                        // window shrinks near edges instead of being padded.
                                        if(y + n.y < 0 || 
                                            y + n.y >= height ||
                                            x + n.x < 0 ||
                                            x + n.x >= width) {
                                            continue;
                                        }

                                        // Kept samples are packed at the front of windowValues,
                                        // and a ends as their count: a corner pixel of a 3 x 3
                                        // kernel keeps 4.
                                        windowValues[a++] = srcRaster.
                                                                getSample(
                                                                    x + n.x,
                                                                    y + n.y, b);
                                    }
                                    // The rank is taken among the a clipped samples only.
                                    dstRaster.setSample(x, y, b, 
                                                selectMedianPartial(a));
                                }
                            }
                        } 
                    }
                    break;
                case BufferedImage.TYPE_3BYTE_BGR:          // FALL THROUGH
                case BufferedImage.TYPE_4BYTE_ABGR:
                    // Bands are filtered one after another, each as an independent histogram sweep
                    // over all rows of the task.
                    for(b = 0; b < bands; ++b) {
                        // s is the byte offset of row y, starting at startRow * stride and
                        // advancing by one row each step.
                        for(y = startRow, s = startRow * stride;
                                y < endRow; ++y, s += stride) {
                            // Rows whose window fits vertically need no row checks, only column
                            // checks near the left and right edges.
                            if((y >= startY) && (y < endY)) {  // Between top and bottom margin
                                // Each row starts a new window at column 0 with an empty
                                // histogram, so a, maxValue and minValue start from their
                                // extremes.
                                a = 0;
                                maxValue = 0;
                                minValue = 255;
                                // Builds the window for column 0: only offsets with n.x of 0 or
                                // more are counted, because the others lie left of the image.
                                for(t = 0; t < neighbourCount; ++t) {
                                    NeighborOffset n = neighbours[t];
                                    if(n.x < 0) {
                                        continue;
                                    }

                                    // Column 0 adds nothing for the column, so the address is the
                                    // row base plus the kernel's flat index plus the band.
                                    int    u = s + neighbours[t].index + b;
                                    int    v = srcBytes[u] & 0xff;

                                    // Each sample is counted in its bin and widens the minimum and
                                    // maximum range that findRank walks.
                                    ++histogram[v];
                                    if(maxValue < v) {
                                        maxValue = v;
                                    }
                                    if(minValue > v) {
                                        minValue = v;
                                    }
                                    ++a;
                                }
                                // With a samples counted, the target index is percentFraction * a
                                // truncated; at 50 percent and a = 6 it is 3.
                                findRank((int)(percentFraction * a), a);
                                // Column 0 of this band is written at the row base plus the band,
                                // since px is 0 there.
                                dstBytes[s + b] = (byte) median;
                                // Left edge: columns 1 through startX inclusive, where samples
                                // leaving the window may lie left of the image. px tracks x *
                                // bands, so it starts at bands for x = 1.
                                for(x = 1, px = bands; x < startX + 1; ++x, px += bands) {
                                    // Add new neighbors.
                                    for(t = 0; t < addNeighbours.length; ++t) {
                                        // Entering samples are counted without a column check,
                                        // since moving right they lie to the right of x.
                                        int su = s + addNeighbours[t].index + px + b;
                                        int du = srcBytes[su] & 0xff;

                                        ++histogram[du];
                                        if(maxValue < du) {
                                            maxValue = du;
                                        }
    
                                        if(minValue > du) {
                                            minValue = du;
                                        }

                                        ++a;
                                    }
    
                                    // Remove old neighbors.
                                    for(t = 0; t < removeNeighbours.length; ++t) {
                                        // A sample whose column x + n.x is below 0 was never
                                        // counted when the window was built, so it must not be
                                        // removed either.
                                        if(x + removeNeighbours[t].x < 0) {
                                            continue;
                                        }
    
                                        // Dropping a sample may empty the bin at either end of the
                                        // range; the two scans below pull maxValue down and
                                        // minValue up to the nearest filled bins.
                                        int    rem = srcBytes[s + removeNeighbours[t].index + px + b] & 0xff;
                                        --histogram[rem];
                                        // These scans stop because the entering samples stay
                                        // counted, keeping at least one filled bin inside the
                                        // range.
                                        while(histogram[maxValue] == 0) {
                                             --maxValue;
                                        }
                                        while(histogram[minValue] == 0) {
                                            ++minValue;
                                        }
                                        --a;
                                    }
    
                                    // The window count a changes with each edge clip, so the
                                    // target index is recomputed for every pixel.
                                    findRank((int) (percentFraction * a), a);
                                    dstBytes[s + px + b] = (byte) median;
                                }
    
                                // Inside the margin.
                                for( ;x < endX; ++x, px += bands) {
                                    // Add new neighbors at right.
                                    for(t = 0; t < addNeighbours.length; ++t) {
                                        // One update costs addNeighbours.length plus
                                        // removeNeighbours.length histogram changes, rather than a
                                        // fresh pass over the whole kernel.
                                        int    v = srcBytes[s + addNeighbours[t].index + 
                                                                px + b] & 0xff;
                                        ++histogram[v];
                                        if(maxValue < v) {
                                            maxValue = v;
                                        }
                                        if(minValue > v) {
                                            minValue = v;
                                        }
                                        ++a;
                                    }
    
                                    // Remove old neighbors at left.
                                    for(t = 0; t < removeNeighbours.length; ++t) {
                                        // The leaving column lies at or to the right of column 0
                                        // here, so every removed sample was counted earlier in the
                                        // sweep.
                                        int    vv = srcBytes[s + removeNeighbours[t].index +
                                                                px + b] & 0xff;
    
                                        --histogram[vv];
                                        while(histogram[maxValue] == 0) {
                                            --maxValue;
                                        }
                                        while(histogram[minValue] == 0) {
                                            ++minValue;
                                        }
                                        --a;
                                    }
                                    // Same rank lookup as at the left edge, with a equal to the
                                    // full kernel size in rows that fit vertically.
                                    findRank((int)(percentFraction * a), a);
                                    dstBytes[s + px + b] = (byte) median;
                                }
    
                                // Right edge.
                                for( ;x < endColumn; ++x, px += bands) {
                                    // Add new neighbors.                                   
                                    for(t = 0; t < addNeighbours.length; ++t) {
                                        // Near the right edge, entering samples past the last
                                        // column are skipped and never counted.
                                        if(x + addNeighbours[t].x >= width) {
                                            continue;
                                        }
    
                                        int    h = srcBytes[s + addNeighbours[t].index +
                                                                px + b] & 0xff;
                                        ++histogram[h];
                                        if(maxValue < h) {
                                            maxValue = h;
                                        }
                                        if(minValue > h) {
                                            minValue = h;
                                        }
                                        ++a;
                                    }
    
                                    // Remove old neighbors.
                                    for(t = 0; t < removeNeighbours.length; ++t) {                                            
                                        // Removals here need no column check, because the leaving
                                        // column lies to the left of x.
                                        int vvv = srcBytes[s + removeNeighbours[t].index +
                                                                px + b] & 0xff;

                                        --histogram[vvv];
                                        while(histogram[maxValue] == 0) {
                                            --maxValue;
                                        }
                                        while(histogram[minValue] == 0) {
                                            ++minValue;
                                        }
                                        --a;
                                    }
    
                                    findRank((int)(percentFraction * a), a);
                                    dstBytes[s + px + b] = (byte) median;
                                }

                                // Clears the bins this row left filled so that the next row, or
                                // the next band, starts from an empty histogram.
                                Arrays.fill(histogram, 0);
                            } else {                                // Top or bottom margin
                                // Top or bottom rows: the window is clipped by rows as well as
                                // columns, so every add and remove also checks y + n.y.
                                a = 0;
                                maxValue = 0;
                                minValue = 255; 
                                for(t = 0; t < neighbourCount; ++t) {
                                    NeighborOffset n = neighbours[t];

                                    // Offsets left of column 0 or above or below the image are
                                    // skipped; the same test must hold when the sample is later
                                    // removed, or the counts would drift.
                                    if((n.x < 0) || 
                                        (0 > y + n.y) || 
                                        (y + n.y >= height)) {
                                        continue;
                                    }
    
                                    int    u = s + neighbours[t].index + b;
                                    int    v = srcBytes[u] & 0xff;

                                    ++histogram[v];
                                    if(maxValue < v) {
                                        maxValue = v;
                                    }
                                    if(minValue > v) {
                                        minValue = v;
                                    }
                                    ++a;
                                }

                                findRank((int)(percentFraction * a), a);
                                dstBytes[s + b] = (byte)median;
    
                                // Left edge of a clipped row: entering and leaving samples are
                                // both tested against the left edge and the image rows.
                                for(x = 1, px = bands; x < startX + 1; ++x, px += bands) {
                                    // Add new neighbors.
                                    for(t = 0; t < addNeighbours.length; ++t) {
                                        NeighborOffset nb = addNeighbours[t];

                                        // The entering column is checked against 0 as well,
                                        // matching the rows kept in the initial window.
                                        if((0 > x + nb.x) || 
                                            (0 > y + nb.y) || 
                                            (y + nb.y >= height)) {
                                            continue;
                                        }
    
                                        int    u = s + addNeighbours[t].index + px + b;
                                        int    v = srcBytes[u] & 0xff;

                                        ++histogram[v];
                                        if(maxValue < v) {
                                            maxValue = v;
                                        }
                                        if(minValue > v) {
                                            minValue = v;
                                        }
                                        ++a;
                                    }
    
                                    // Remove old neighbors.
                                    for(t = 0; t < removeNeighbours.length; ++t) {
                                        NeighborOffset n = removeNeighbours[t];

                                        // The removal test mirrors the add test, so only samples
                                        // that were counted are removed and no bin goes below
                                        // zero.
                                        if((0 > x + n.x) || 
                                            (0 > y + n.y) || 
                                            (y + n.y >= height)) {
                                            continue;
                                        }
    
                                        int    u = s + removeNeighbours[t].index + px + b;
                                        int    v = srcBytes[u] & 0xff;

                                        --histogram[v];
                                        while(histogram[maxValue] == 0) {
                                            --maxValue;
                                        }
                                        while(histogram[minValue] == 0) {
                                            ++minValue;
                                        }
                                        --a;
                                    }
    
                                    findRank((int) (percentFraction * a), a);
                                    dstBytes[s + px + b] = (byte) median;
                                }
    
                                // Inside the margin.
                                for( ;x < endX; ++x, px += bands) {
                                    // Add new neighbors at right.
                                    for(t = 0; t < addNeighbours.length; ++t) {
                                        // Interior columns of a clipped row still need row checks,
                                        // but no column checks.
                                        NeighborOffset nb = addNeighbours[t];

                                        // Skips samples from rows above or below the image, as
                                        // when the window was built.
                                        if((0 > y + nb.y) || (y + nb.y >= height)) {
                                            continue;
                                        }
    
                                        int    u = s + addNeighbours[t].index + px + b;
                                        int    v = srcBytes[u] & 0xff;

                                        ++histogram[v];
                                        if(maxValue < v) {
                                            maxValue = v;
                                        }
                                        if(minValue > v) {
                                            minValue = v;
                                        }

                                        ++a;
                                    }
    
                                    // Remove old neighbors at left.
                                    for(t = 0; t < removeNeighbours.length; ++t) {
                                        NeighborOffset n = removeNeighbours[t];

                                        // Same row test as for adds, so counted and removed
                                        // samples always match.
                                        if((0 > y + n.y) || (y + n.y >= height)) {
                                            continue;
                                        }
    
                                        int    u = s + removeNeighbours[t].index + px + b;
                                        int    v = srcBytes[u] & 0xff;

                                        --histogram[v];
                                        while(histogram[maxValue] == 0) {
                                            --maxValue;
                                        }
                                        while(histogram[minValue] == 0) {
                                            ++minValue;
                                        }
                                        --a;
                                    }
                                    findRank((int) (percentFraction * a), a);
                                    dstBytes[s + px + b] = (byte) median;
                                }
    
                                // Right edge.
                                for( ;x < endColumn; ++x, px += bands) {
                                    // Add new neighbors.                                    
                                    for(t = 0; t < addNeighbours.length; ++t) {
                                        // Right edge of a clipped row: samples must lie inside
                                        // both the columns and the rows.
                                        NeighborOffset nb = addNeighbours[t];
    
                                        // Entering samples past the last column are dropped,
                                        // shrinking a as the window runs off the right edge.
                                        if((x + nb.x >= width) ||
                                            (0 > y + nb.y) || 
                                            (y + nb.y >= height)) {
                                            continue;
                                        }
    
                                        int    u = s + addNeighbours[t].index + px + b;
                                        int    v = srcBytes[u] & 0xff;

                                        ++histogram[v];
                                        if(maxValue < v) {
                                            maxValue = v;
                                        }
                                        if(minValue > v) {
                                            minValue = v;
                                        }
                                        ++a;
                                    }
    
                                    // Remove old neighbors.
                                    for(t = 0; t < removeNeighbours.length; ++t) {
                                        NeighborOffset nb = removeNeighbours[t];
    
                                        // Leaving samples get the same column and row test, so
                                        // only counted samples are removed.
                                        if((x + nb.x >= width) || (0 > y + nb.y) || (y + nb.y >= height)) {
                                            continue;
                                        }
    
                                        int    u = s + removeNeighbours[t].index + px + b;
                                        int    v = srcBytes[u] & 0xff;

                                        --histogram[v];
                                        while(histogram[maxValue] == 0) {
                                            --maxValue;
                                        }
                                        while(histogram[minValue] == 0) {
                                            ++minValue;
                                        }
                                        --a;
                                    }
    
                                    findRank((int) (percentFraction * a), a);
                                    // Equivalent to s + px + b, because px has been advanced by
                                    // bands once per column since x = 1.
                                    dstBytes[s + x * bands + b] = (byte) median;
                                }

                                // Resets the histogram before the next clipped row or band.
                                Arrays.fill(histogram, 0);
                            }
                        }
                    }
                    break;
                // Single-band 8-bit gray: the same sweep as the interleaved types, but one sample
                // per pixel, so the column offset is x itself and rows advance by width.
                case BufferedImage.TYPE_BYTE_GRAY:
                    // s is the array offset of row y, which is y * width in this layout.
                    for(y = startRow, s = startRow * width;
                            y < endRow; ++y, s += width) {
                        // Rows whose full window fits vertically need column checks only near the
                        // left and right edges.
                        if((y >= startY) && (y < endY)) {      // Between top and bottom margin
                            a = 0;
                            maxValue = 0;
                            minValue = 255;

                            // Builds the column-0 window from non-negative column offsets; offsets
                            // left of the image are skipped.
                            for(t = 0; t < neighbourCount; ++t) {
                                NeighborOffset n = neighbours[t];

                                if(n.x < 0) {
                                    continue;
                                }

                                int    u = s + neighbours[t].index;
                                int    v = srcBytes[u] & 0xff;

                                ++histogram[v];
                                if(maxValue < v) {
                                    maxValue = v;
                                }
                                if(minValue > v) {
                                    minValue = v;
                                }
                                ++a;
                            }

                            // The target index truncates percentFraction * a; with a = 6 at 25
                            // percent it is 1, the second smallest value.
                            findRank((int)(percentFraction * a), a);
                            dstBytes[s] = (byte)median;

                            // Left edge: x runs 1 through startX, so every column whose leaving
                            // samples may lie left of column 0 passes through the removal check.
                            for(x = 1; x < startX + 1; ++x) { // Left edge.
                                // Add new neighbors.
                                for(t = 0; t < addNeighbours.length; ++t) {
                                    int    u = s + addNeighbours[t].index + x;
                                    int    v = srcBytes[u] & 0xff;
  
                                    ++histogram[v];
                                    if(maxValue < v) {
                                        maxValue = v;
                                    }
                                    if(minValue > v) {
                                        minValue = v;
                                    }

                                    ++a;
                                }

                                // Remove old neighbors.
                                for(t = 0; t < removeNeighbours.length; ++t) {
                                    NeighborOffset nb = removeNeighbours[t];

                                    // A leaving column left of the image holds no counted samples,
                                    // so nothing is removed for it.
                                    if(0 > x + nb.x) {
                                        continue;
                                    }

                                    int    u = s + removeNeighbours[t].index + x;
                                    int    v = srcBytes[u] & 0xff;

                                    --histogram[v];
                                    while(histogram[maxValue] == 0) {
                                        --maxValue;
                                    }
                                    while(histogram[minValue] == 0) {
                                        ++minValue;
                                    }
                                    --a;
                                }

                                findRank((int) (percentFraction * a), a);
                                dstBytes[s + x] = (byte) median;
                            }

                            // Interior columns: entering and leaving columns both lie inside the
                            // image, so neither side is checked.
                            for( ;x < endX; ++x) { // Inside the margin.
                                // Add new neighbors at right.
                                for(t = 0; t < addNeighbours.length; ++t) {
                                    int    u = s + addNeighbours[t].index + x;
                                    int    v = srcBytes[u] & 0xff;

                                    ++histogram[v];
                                    if(maxValue < v) {
                                        maxValue = v;
                                    }
                                    if(minValue > v) {
                                        minValue = v;
                                    }
                                    ++a;
                                }

                                // Remove old neighbors at left.
                                for(t = 0; t < removeNeighbours.length; ++t) {
                                    int    u = s + removeNeighbours[t].index + x;
                                    int    v = srcBytes[u] & 0xff;

                                    --histogram[v];
                                    while(histogram[maxValue] == 0) {
                                        --maxValue;
                                    }
                                    while(histogram[minValue] == 0) {
                                        ++minValue;
                                    }
                                    --a;
                                }

                                // a stays at the full kernel count through the interior of a row
                                // that fits vertically.
                                findRank((int) (percentFraction * a), a);
                                dstBytes[s + x] = (byte) median;
                            }

                            // Right edge: entering samples past the last column are skipped.
                            for( ;x < endColumn; ++x) {         // Right edge.
                                // Add new neighbors.
                                for(t = 0; t < addNeighbours.length; ++t) {
                                    NeighborOffset nb = addNeighbours[t];

                                    // Columns past width - 1 are outside the row and are not
                                    // counted.
                                    if(x + nb.x >= width) {
                                        continue;
                                    }

                                    int    u = s + addNeighbours[t].index + x;
                                    int    v = srcBytes[u] & 0xff;

                                    ++histogram[v];
                                    if(maxValue < v) {
                                        maxValue = v;
                                    }
                                    if(minValue > v) {
                                        minValue = v;
                                    }
                                    ++a;
                                }

                                // Remove old neighbors.
                                for(t = 0; t < removeNeighbours.length; ++t) {
                                    // Leaving samples lie left of x, inside the image, so they are
                                    // removed unchecked.
                                    int    u = s + removeNeighbours[t].index + x;
                                    int    v = srcBytes[u] & 0xff;

                                    --histogram[v];
                                    while(histogram[maxValue] == 0) {
                                        --maxValue;
                                    }
                                    while(histogram[minValue] == 0) {
                                        ++minValue;
                                    }
                                    --a;
                                }

                                findRank((int) (percentFraction * a), a);
                                dstBytes[s + x] = (byte) median;
                            }

                            // Clears the bins before the next row so counts never carry over
                            // between rows.
                            Arrays.fill(histogram, 0);
                        } else {                                // Top or bottom margin
                            // Top or bottom rows: both row and column limits clip the window.
                            a = 0;
                            maxValue = 0;
                            minValue = 255;
                            for(t = 0; t < neighbourCount; ++t) {
                                NeighborOffset n = neighbours[t];

                                // The build test; every later add and remove uses a matching test
                                // so the histogram counts only samples inside the image.
                                if((n.x < 0) || 
                                    (0 > y + n.y) || 
                                    (y + n.y >= height)) {
                                    continue;
                                }

                                int    u = s + neighbours[t].index;
                                int    v = srcBytes[u] & 0xff;

                                ++histogram[v];
                                if(maxValue < v) {
                                    maxValue = v;
                                }
                                if(minValue > v) {
                                    minValue = v;
                                }
                                ++a;
                            }

                            findRank((int)(percentFraction * a), a);
                            dstBytes[s] = (byte)median;

                            // Left edge of a clipped row: adds and removes both check the left
                            // edge and the image rows.
                            for(x = 1; x < startX + 1; ++x) { // Left edge.
                                // Add new neighbors.
                                for(t = 0; t < addNeighbours.length; ++t) {
                                    NeighborOffset nb = addNeighbours[t];

                                    // An entering sample is kept only if its column is at least 0
                                    // and its row lies inside the image.
                                    if((0 > x + nb.x) || 
                                        (0 > y + nb.y) || 
                                        (y + nb.y >= height)) {
                                        continue;
                                    }

                                    int    u = s + addNeighbours[t].index + x;
                                    int    v = srcBytes[u] & 0xff;

                                    ++histogram[v];
                                    if(maxValue < v) {
                                        maxValue = v;
                                    }
                                    if(minValue > v) {
                                        minValue = v;
                                    }
                                    ++a;
                                }

                                // Remove old neighbors.
                                for(t = 0; t < removeNeighbours.length; ++t) {
                                    NeighborOffset nb = removeNeighbours[t];

                                    // Removes only samples that passed the same test when they
                                    // were added or built in.
                                    if((0 > x + nb.x) || 
                                        (0 > y + nb.y) || 
                                        (y + nb.y >= height)) {
                                        continue;
                                    }

                                    int    u = s + removeNeighbours[t].index + x;
                                    int    v = srcBytes[u] & 0xff;

                                    --histogram[v];
                                    while(histogram[maxValue] == 0) {
                                        --maxValue;
                                    }
                                    while(histogram[minValue] == 0) {
                                        ++minValue;
                                    }
                                    --a;
                                }

                                findRank((int) (percentFraction * a), a);
                                dstBytes[s + x] = (byte) median;
                            }

                            // Interior columns of a clipped row: row checks only.
                            for( ;x < endX; ++x) { // Inside the margin.
                                // Add new neighbors at right.
                                for(t = 0; t < addNeighbours.length; ++t) {
                                    NeighborOffset nb = addNeighbours[t];

                                    // Samples from rows outside the image are skipped, as when
                                    // they would have been added.
                                    if((0 > y + nb.y) || (y + nb.y >= height)) {
                                        continue;
                                    }

                                    int    u = s + addNeighbours[t].index + x;
                                    int    v = srcBytes[u] & 0xff;

                                    ++histogram[v];
                                    if(maxValue < v) {
                                        maxValue = v;
                                    }
                                    if(minValue > v) {
                                        minValue = v;
                                    }
                                    ++a;
                                }

                                // Remove old neighbors at left.
                                for(t = 0; t < removeNeighbours.length; ++t) {
                                    NeighborOffset nb = removeNeighbours[t];

                                    // Mirrors the add test so that no bin is decremented for a
                                    // sample that was never counted.
                                    if((0 > y + nb.y) || (y + nb.y >= height)) {
                                        continue;
                                    }

                                    int    u = s + removeNeighbours[t].index + x;
                                    int    v = srcBytes[u] & 0xff;

                                    --histogram[v];
                                    while(histogram[maxValue] == 0) {
                                        --maxValue;
                                    }
                                    while(histogram[minValue] == 0) {
                                        ++minValue;
                                    }
                                    --a;
                                }

                                findRank((int) (percentFraction * a), a);
                                dstBytes[s + x] = (byte) median;
                            }

                            // Right edge of a clipped row: column and row checks together.
                            for( ;x < endColumn; ++x) {             // Right edge.
                                // Add new neighbors.
                                for(t = 0; t < addNeighbours.length; ++t) {
                                    NeighborOffset nb = addNeighbours[t];

                                    // Entering samples past the right edge or outside the rows are
                                    // skipped.
                                    if((x + nb.x >= width) ||
                                        (0 > y + nb.y) || 
                                        (y + nb.y >= height)) {
                                        continue;
                                    }

                                    int    u = s + addNeighbours[t].index + x;
                                    int    v = srcBytes[u] & 0xff;

                                    ++histogram[v];
                                    if(maxValue < v) {
                                        maxValue = v;
                                    }
                                    if(minValue > v) {
                                        minValue = v;
                                    }
                                    ++a;
                                }

                                // Remove old neighbors.
                                for(t = 0; t < removeNeighbours.length; ++t) {
                                    NeighborOffset nb = removeNeighbours[t];

                                    // Leaving samples get the same three tests as they had on
                                    // entry.
                                    if((x + nb.x >= width) || 
                                        (0 > y + nb.y) || 
                                        (y + nb.y >= height)) {
                                        continue;
                                    }

                                    int    u = s + removeNeighbours[t].index + x;
                                    int    v = srcBytes[u] & 0xff;

                                    --histogram[v];
                                    while(histogram[maxValue] == 0) {
                                        --maxValue;
                                    }
                                    while(histogram[minValue] == 0) {
                                        ++minValue;
                                    }
                                    --a;
                                }

                                findRank((int) (percentFraction * a), a);
                                dstBytes[s + x] = (byte) median;
                            }

                            // Empties the histogram before the next row.
                            Arrays.fill(histogram, 0);
                        }
                    }
                    break;
                // 16-bit gray: the same sweep as 8-bit gray, but with 65536 bins and ushort
                // samples.
                case BufferedImage.TYPE_USHORT_GRAY:
                    for(y = startRow, s = startRow * width;
                            y < endRow; ++y, s += width) {
                        if((y >= startY) && (y < endY)) {      // Between top and bottom margin
                            a = 0;
                            maxValue = 0;
                            // minValue starts at the largest 16-bit value so that the first sample
                            // counted lowers it.
                            minValue = 65535;

                            for(t = 0; t < neighbourCount; ++t) {
                                NeighborOffset n = neighbours[t];

                                if(n.x < 0) {
                                    continue;
                                }

                                int    u = s + neighbours[t].index;
                                // Masking with 0xffff reads the short as unsigned, 0 to 65535, so
                                // it indexes the histogram directly.
                                int    v = srcShorts[u] & 0xffff;

                                ++histogram[v];
                                if(maxValue < v) {
                                    maxValue = v;
                                }
                                if(minValue > v) {
                                    minValue = v;
                                }
                                ++a;
                            }

                            findRank((int)(percentFraction * a), a);
                            dstShorts[s] = (short)median;

                            // Left edge of a full-height row: removals whose column lies left of
                            // the image are skipped.
                            for(x = 1; x < startX + 1; ++x) { // Left edge.
                                // Add new neighbors.
                                for(t = 0; t < addNeighbours.length; ++t) {
                                    int    u = s + addNeighbours[t].index + x;
                                    int    v = srcShorts[u] & 0xffff;

                                    ++histogram[v];
                                    if(maxValue < v) {
                                        maxValue = v;
                                    }
                                    if(minValue > v) {
                                        minValue = v;
                                    }
                                    ++a;
                                }

                                // Remove old neighbors.
                                for(t = 0; t < removeNeighbours.length; ++t) {
                                    NeighborOffset is = removeNeighbours[t];

                                    // A leaving column below 0 was never counted, so it is not
                                    // removed.
                                    if(0 > x + is.x) {
                                        continue;
                                    }

                                    int    u = s + removeNeighbours[t].index + x;
                                    int    v = srcShorts[u] & 0xffff;

                                    --histogram[v];
                                    while(histogram[maxValue] == 0) {
                                        --maxValue;
                                    }
                                    while(histogram[minValue] == 0) {
                                        ++minValue;
                                    }
                                    --a;
                                }

                                findRank((int) (percentFraction * a), a);
                                dstShorts[s + x] = (short) median;
                            }

                            // Interior columns: no bounds checks on either side.
                            for( ;x < endX; ++x) {  // Inside the margin.
                                // Add new neighbors at right.
                                for(t = 0; t < addNeighbours.length; ++t) {
                                    int    u = s + addNeighbours[t].index + x;
                                    int    v = srcShorts[u] & 0xffff;

                                    ++histogram[v];
                                    if(maxValue < v) {
                                        maxValue = v;
                                    }
                                    if(minValue > v) {
                                        minValue = v;
                                    }
                                    ++a;
                                }

                                // Remove old neighbors at left.
                                for(t = 0; t < removeNeighbours.length; ++t) {
                                    int    u = s + removeNeighbours[t].index + x;
                                    int    v = srcShorts[u] & 0xffff;

                                    --histogram[v];
                                    while(histogram[maxValue] == 0) {
                                        --maxValue;
                                    }
                                    while(histogram[minValue] == 0) {
                                        ++minValue;
                                    }
                                    --a;
                                }

                                findRank((int) (percentFraction * a), a);
                                dstShorts[s + x] = (short) median;
                            }

                            // Right edge: entering samples beyond the last column are skipped.
                            for( ;x < endColumn; ++x) {         // Right edge.
                                // Add new neighbors.
                                for(t = 0; t < addNeighbours.length; ++t) {
                                    NeighborOffset nb = addNeighbours[t];

                                    // Columns past width - 1 lie outside the image and are not
                                    // counted.
                                    if(x + nb.x >= width) {
                                        continue;
                                    }

                                    int    u = s + addNeighbours[t].index + x;
                                    int    v = srcShorts[u] & 0xffff;

                                    ++histogram[v];
                                    if(maxValue < v) {
                                        maxValue = v;
                                    }
                                    if(minValue > v) {
                                        minValue = v;
                                    }
                                    ++a;
                                }

                                // Remove old neighbors.
                                for(t = 0; t < removeNeighbours.length; ++t) {
                                    int    u = s + removeNeighbours[t].index + x;
                                    int    v = srcShorts[u] & 0xffff;

                                    --histogram[v];
                                    while(histogram[maxValue] == 0) {
                                        --maxValue;
                                    }
                                    while(histogram[minValue] == 0) {
                                        ++minValue;
                                    }
                                    --a;
                                }

                                findRank((int) (percentFraction * a), a);
                                dstShorts[s + x] = (short) median;
                            }

                            // Clears all 65536 bins after each row, ready for the next.
                            Arrays.fill(histogram, 0);
                        } else {                        // Top or bottom margin
                            // Top or bottom rows: the window is clipped by rows as well as
                            // columns.
                            a = 0;
                            maxValue = 0;
                            minValue = 65535;

                            for(t = 0; t < neighbourCount; ++t) {
                                NeighborOffset n = neighbours[t];

                                if((n.x < 0) || 
                                    (0 > y + n.y) || 
                                    (y + n.y >= height)) {
                                    continue;
                                }

                                int    u = s + neighbours[t].index;
                                int    v = srcShorts[u] & 0xffff;

                                ++histogram[v];
                                if(maxValue < v) {
                                    maxValue = v;
                                }
                                if(minValue > v) {
                                    minValue = v;
                                }
                                ++a;
                            }

                            findRank((int)(percentFraction * a), a);
                            dstShorts[s] = (short)median;

                            // Left edge of a clipped row.
                            for(x = 1; x < startX + 1; ++x) { // Left edge.
                                // Add new neighbors.
                                for(t = 0; t < addNeighbours.length; ++t) {
                                    NeighborOffset nb = addNeighbours[t];

                                    if((nb.x < 0) || 
                                        (0 > y + nb.y) || 
                                        (y + nb.y >= height)) {
                                        continue;
                                    }

                                    int    u = s + addNeighbours[t].index + x;
                                    int    v = srcShorts[u] & 0xffff;

                                    ++histogram[v];
                                    if(maxValue < v) {
                                        maxValue = v;
                                    }
                                    if(minValue > v) {
                                        minValue = v;
                                    }
                                    ++a;
                                }

                                // Remove old neighbors.
                                for(t = 0; t < removeNeighbours.length; ++t) {
                                    NeighborOffset nb = removeNeighbours[t];

                                    // Only samples inside the image columns and rows are removed,
                                    // matching what was counted.
                                    if((0 > x + nb.x) || 
                                        (0 > y + nb.y) || 
                                        (y + nb.y >= height)) {
                                        continue;
                                    }

                                    int    u = s + removeNeighbours[t].index + x;
                                    int    v = srcShorts[u] & 0xffff;

                                    --histogram[v];
                                    while(histogram[maxValue] == 0) {
                                        --maxValue;
                                    }
                                    while(histogram[minValue] == 0) {
                                        ++minValue;
                                    }
                                    --a;
                                }

                                findRank((int) (percentFraction * a), a);
                                dstShorts[s + x] = (short) median;
                            }

                            // Interior columns of a clipped row: row checks only.
                            for( ;x < endX; ++x) {  // Inside the margin.
                                // Add new neighbors at right.
                                for(t = 0; t < addNeighbours.length; ++t) {
                                    NeighborOffset nb = addNeighbours[t];

                                    if((0 > y + nb.y) || (y + nb.y >= height)) {
                                        continue;
                                    }

                                    int    u = s + addNeighbours[t].index + x;
                                    int    v = srcShorts[u] & 0xffff;

                                    ++histogram[v];
                                    if(maxValue < v) {
                                        maxValue = v;
                                    }
                                    if(minValue > v) {
                                        minValue = v;
                                    }
                                    ++a;
                                }

                                // Remove old neighbors at left.
                                for(t = 0; t < removeNeighbours.length; ++t) {
                                    NeighborOffset nb = removeNeighbours[t];

                                    // The row test here is the same as for adds, so the counts
                                    // stay consistent.
                                    if((0 > y + nb.y) || (y + nb.y >= height)) {
                                        continue;
                                    }

                                    int    u = s + removeNeighbours[t].index + x;
                                    int    v = srcShorts[u] & 0xffff;

                                    --histogram[v];
                                    while(histogram[maxValue] == 0) {
                                        --maxValue;
                                    }
                                    while(histogram[minValue] == 0) {
                                        ++minValue;
                                    }
                                    --a;
                                }

                                findRank((int) (percentFraction * a), a);
                                dstShorts[s + x] = (short) median;
                            }

                            // Right edge of a clipped row: columns past the edge and rows outside
                            // the image are skipped.
                            for( ;x < endColumn; ++x) {         // Right edge.
                                // Add new neighbors.
                                for(t = 0; t < addNeighbours.length; ++t) {
                                    NeighborOffset nb = addNeighbours[t];

                                    if((x + nb.x >= width) ||
                                        (0 > y + nb.y) || 
                                        (y + nb.y >= height)) {
                                        continue;
                                    }

                                    int    u = s + addNeighbours[t].index + x;
                                    int    v = srcShorts[u] & 0xffff;

                                    ++histogram[v];
                                    if(maxValue < v) {
                                        maxValue = v;
                                    }
                                    if(minValue > v) {
                                        minValue = v;
                                    }
                                    ++a;
                                }

                                // Remove old neighbors.
                                for(t = 0; t < removeNeighbours.length; ++t) {
                                    NeighborOffset nb = removeNeighbours[t];

                                    // Removals use the same tests as adds.
                                    if((x + nb.x >= width) || 
                                        (0 > y + nb.y) || 
                                        (y + nb.y >= height)) {
                                        continue;
                                    }

                                    int    u = s + removeNeighbours[t].index + x;
                                    int    v = srcShorts[u] & 0xffff;

                                    --histogram[v];
                                    while(histogram[maxValue] == 0) {
                                        --maxValue;
                                    }
                                    while(histogram[minValue] == 0) {
                                        ++minValue;
                                    }
                                    --a;
                                }

                                findRank((int) (percentFraction * a), a);
                                dstShorts[s + x] = (short) median;
                            }

                            // Resets the histogram for the next row.
                            Arrays.fill(histogram, 0);
                        }
                    }
                    break;
                // Binary images use band 0 only and the same two-pass scheme as the int-packed
                // types: a full window for interior pixels, then a clipped one for border pixels.
                case BufferedImage.TYPE_BYTE_BINARY:
                    // Interior pixels: the whole window lies inside the image, so samples are read
                    // unchecked.
                    for(y = startY; y < endY; ++y) {    // Inside the margin.
                        for(x = startX; x < endX; ++x) {
                            for(t = 0; t < neighbourCount; ++t) {
                                NeighborOffset n = neighbours[t];

                                windowValues[t] = srcRaster.
                                                        getSample(
                                                            x + n.x, 
                                                            y + n.y, 0);
                            }
                            // Sorting binary samples places all 0s before all 1s, so the chosen
                            // index decides which value is written.
                            dstRaster.setSample(x, y, 0, selectMedian());
                        }
                    }

                    // Border pass over the whole task region; only pixels near an edge are
                    // rewritten.
                    for(y = startRow; y < endRow; ++y) {
                        for(x = startColumn; x < endColumn; ++x) {
                            // Same border test as for the int-packed types.
                            if(y < radius || x < radius || y >= height - radius ||
                                                           x >= width  - radius) {
                                a = 0;
                                for(t = 0; t < neighbourCount; ++t) {
                                    NeighborOffset n = neighbours[t];
                                    if(y + n.y < 0 || 
                                        y + n.y >= height ||
                                        x + n.x < 0 ||
                                        x + n.x >= width) {
                                        continue;
                                    }
                                    windowValues[a++] = srcRaster.
                                                            getSample(
                                                                x + n.x,y + n.y,0);
                                }
                                // The rank is taken among the a samples that fall inside the
                                // image.
                                dstRaster.setSample(x, y, 0, selectMedianPartial(a));
                            }
                        }
                    }
                    break;
                default:    
                    // run handles the same eight types that prepare accepts, and prepare throws
                    // before any other type can start a task.
                    throw new IllegalArgumentException(
                                    "Color type not yet supported.");
            }
        }
    }

    /**
     * Returns the selected rank value of the full neighbor window.
     * <p>
     * @return                          the selected median.
     */
    private int selectMedian() {
        // Picks a value from the full window of neighbourCount samples: a fixed index for a fixed
        // rank, or a position derived from the value spread for the adaptive rank.
        int         i, mid;

        // Sorts in place; windowValues holds exactly neighbourCount entries here, all filled by
        // the caller.
        Arrays.sort(windowValues);

        // Any rank other than -1 uses percentileIndex, which prepare derived from the percent
        // argument.
        if(controller.rank != -1) {
            return windowValues[percentileIndex];
        }

        // Adaptive rank: position from the summed deviation of the sorted
        // values from a straight line between the smallest and largest.
        // ci = ai - a0 - (an - a0)*i/ n , c = Sum(ci)

        double sum = 0;
        // The spread between the largest and smallest value scales the straight line that the
        // sorted values are compared against.
        double range = (double)windowValues[neighbourCount - 1] -
                       (double)windowValues[0];

        // Each term is how far value i lies above the line from the minimum up to minimum + range
        // * i / n; values bunched high give positive terms and values bunched low give negative
        // ones.
        for(i = 0; i < neighbourCount; ++i) {
            sum += (double)windowValues[i] - (double)windowValues[0] -
                   range * i / (double)neighbourCount;
        }
        // Normalises the summed deviation by n * range. If every value is equal, range is 0 and
        // the quotient is NaN; the int cast below then gives index 0, which holds the common
        // value.
        sum /= (double)neighbourCount * range;
        
        // Shifts the index from the middle by the normalised sum. With values 0, 0, 0, 8: the sum
        // is -4, / 32 = -0.125, and 4 * 0.375 gives index 1, value 0. With 0, 8, 8, 8: 12 / 32 =
        // 0.375, and 4 * 0.875 gives index 3, value 8.
        mid = (int)(neighbourCount * (sum + 0.5));

        return windowValues[mid];
    }

    /**
     * Picks the rank value among the first a entries of windowValues, for border pixels whose
     * window was clipped to the image; the index scales with a instead of with the full kernel
     * size.
     */
    private int selectMedianPartial(int a) {
        // Sorts only the a samples gathered for this pixel; entries beyond them are left over from
        // earlier pixels and are ignored.
        Arrays.sort(windowValues, 0, a);

        // Here the rank comes from controller.rank rather than from prepare's percentileIndex.
        switch(controller.rank) {
            case 0:                                     // Minimum
                return windowValues[0];

            // The same adaptive formula as selectMedian, applied to the a clipped samples.
            case -1:                                    // Adaptive rank
                int mid;
                double range, sum;
                sum = 0;
 
                // ci = ai - a0 - (an - a0)*i/ n , c = Sum(ci)
                range = (double)windowValues[a - 1] - (double)windowValues[0];

                for(int i = 0; i < a; ++i) {
                    sum += (double)windowValues[i] - (double)windowValues[0] -
                           range * i / (double)a;
                }
                sum /= (double)a * range;

                // With a = 4 and values 0, 0, 0, 8 the normalised sum is -0.125, giving index
                // (int) 1.5 = 1.
                mid = (int)(a * (sum + 0.5));

                return windowValues[mid];

            // Quartile indices use shifts: a = 6 gives 1 for 25 percent, 3 for 50 percent and 18
            // >> 2 = 4 for 75 percent.
            case  25:                                   // Lower quartile
                return windowValues[a >> 2];

            case  50:                                   // Median
                return windowValues[a >> 1];

            case  75:                                   // Upper quartile
                return windowValues[(3 * a) >> 2];

            case 100:                                   // Maximum
                return windowValues[a - 1];

            // Integer arithmetic truncates: a = 6 and rank 30 give 180 / 100 = 1.
            default:                                    // Use other value:
                return windowValues[a * controller.rank / 100];
        }
    }   
        
    /**
     * Walks the histogram from the minimum (or maximum) value until the
     * requested rank is reached and stores the value found in median.
     */
    private void findRank(final int k0, int k1) {
        // i counts samples passed so far, starting at -1 so that the first sample counted has
        // index 0.
        int i = -1;

        // For a rank below 0.5, which covers 0 and the adaptive -1, the walk goes up from
        // minValue; any other rank walks down from maxValue. Both stop at the value at sorted
        // index k0.
        if(controller.rank < 0.5) {
            // minValue holds a filled bin, so the first bin the walk lands on is the smallest
            // value in the window.
            median = minValue;

            for(; ; ) {
                // Empty bins hold no samples and are stepped over.
                if(histogram[median] == 0) {
                    ++median;
                    continue;
                }

                // count covers the samples in this bin, and the inner loop advances i through them
                // until it reaches k0 or the bin runs out.
                count = 1;
                ++i;
                for( ; (count < histogram[median]) && (i < k0); ++i) {
                    ++count;
                }

                // Once i reaches k0, the sample at index k0 has this bin's value. For values 3, 3,
                // 5 and k0 = 2: the bin for 3 ends with i = 1, and the bin for 5 brings i to 2, so
                // 5 is returned.
                if(i >= k0) {
                    return;
                }
                ++median;
            }
        }

        // Downward walk: k1 starts at the window count a and drops by one for each sample passed,
        // from the largest value down.
        median = maxValue;

        for(; ;) {
            if(histogram[median] == 0) {
                --median;
                continue;
            }

            count = 1;
            // Each sample in the bin lowers k1, until k1 falls to k0 or the bin runs out.
            --k1;
            for( ; (count < histogram[median]) && (k0 < k1); --k1) {
                ++count;
            }

            // When k1 reaches k0, the sample at sorted index k0 is in this bin. For 3, 3, 5 with a
            // = 3 and k0 = 1: the 5 brings k1 to 2, and the first 3 brings it to 1, so 3 is
            // returned.
            if(k0 >= k1) {
                return;
            }
            // This bin lies wholly above index k0, so the walk moves on to the next lower value.
            --median;
        }
    }
}
