/*
 * Filters image rows on a worker thread: each row is scanned left to right with a stack of rising
 * levels, and a bright run narrower than minLength pixels is lowered to the level around it.
 * configure binds the source and destination pixel data, the row range and a stack sized to the
 * number of sample levels. run then loops without end: it reports through the callback, waits on
 * lock for a notify, and filters rows startRow up to endRow. configure must complete before each
 * notify, since run reads only the fields it sets.
 */
package app.imaging;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

/**
 * Buffers, stack and row range are reused from job to job, so an instance can run only one job at
 * a time.
 */
final class MorphThread extends Thread {
    /**
     * configure sets only the pair that matches the image type and nulls the others.
     */
    private WritableRaster srcRaster = null;
    private WritableRaster dstRaster = null;
    private int numBands = 0;
    /**
     * Shortest run, in pixels, that keeps its level; MorphFilter passes its structuring width
     * here, while the field width holds the image width.
     */
    private int minLength = 0;
    private short[] srcShorts = null;
    private short[] dstShorts = null;
    private byte[] srcBytes = null;
    private byte[] dstBytes = null;
    /**
     * Scratch stack of runs for one row. Levels rise strictly from bottom to top, so its depth
     * never exceeds the number of sample levels, which is why configure sizes it to 256, 65536 or
     * 2 to the sample bit count.
     */
    private StackEntry[] stack = null;
    /**
     * Monitor that run waits on between jobs; MorphFilter calls configure and then notifies it.
     */
    public Object lock = new Object();
    private boolean running = false;
    /**
     * Rows run from startRow inclusive to endRow exclusive.
     */
    private int startRow;
    private int endRow;
    private int imageType;
    private int width;
    /**
     * Called each time the thread is about to wait, both before its first job and after each
     * finished one.
     */
    private ThreadedMorphFilterRows callback;

    public MorphThread(ThreadedMorphFilterRows callback) {
        super();
        this.callback = callback;
    }

    /**
     * getData returns the rasters' backing arrays, so run writes dst in place with no copy back.
     * The stack is reallocated only when the needed level count changes.
     */
    public final void configure(BufferedImage src, BufferedImage dst, int minLength, int startRow, int endRow) {
        this.minLength = minLength;
        this.startRow = startRow;
        this.endRow = endRow;
        imageType = src.getType();
        width = src.getWidth();
        // Clear every buffer reference so only the arrays for this image type are held.
        srcShorts = dstShorts = null;
        srcBytes = dstBytes = null;
        srcRaster = dstRaster = null;

        switch (src.getType()) {
        case BufferedImage.TYPE_3BYTE_BGR:
        case BufferedImage.TYPE_4BYTE_ABGR:
        case BufferedImage.TYPE_BYTE_GRAY:
            srcBytes = ((DataBufferByte) src.getRaster().getDataBuffer()).getData();
            dstBytes = ((DataBufferByte) dst.getRaster().getDataBuffer()).getData();
            // Interleaved byte images hold numBands samples per pixel, and run filters each band
            // as a separate row.
            numBands = src.getRaster().getNumBands();

            if((stack == null) || (stack.length != 256)) { // create stack
                stack = null;
                stack = new StackEntry[256]; // enough elements for a
                            // stack 8 bits
            }
            break;
        case BufferedImage.TYPE_USHORT_GRAY:
            // 16-bit grey has one short per pixel, so numBands is not used on this path.
            srcShorts = ((DataBufferUShort) src.getRaster().getDataBuffer()).getData();
            dstShorts = ((DataBufferUShort) dst.getRaster().getDataBuffer()).getData();

            if ((stack == null) || (stack.length != 65536)) { // create stack
                stack = null;
                stack = new StackEntry[65536]; // enough elements for a
                                // stack 16 bits
            }
            break;
        case BufferedImage.TYPE_BYTE_BINARY:
            srcRaster = src.getRaster();
            dstRaster = dst.getRaster();

            // A binary sample has 1, 2 or 4 bits, so at most 2, 4 or 16 levels stack.
            int binaryLevels = 1 << srcRaster.getSampleModel().getSampleSize(0);
            if ((stack == null) || (stack.length != binaryLevels)) { // create stack
                stack = null;
                stack = new StackEntry[binaryLevels]; // enough elements for a
                            // stack of that sample size
            }
            break;
        default:
            throw new IllegalArgumentException("Unsupported image type.");
        }
        // A new array holds only nulls, so testing the first slot shows whether entries must be
        // created; a reused array keeps its entries.
        if (stack[0] == null) { // create stack's entries
            for (int i = 0; i < stack.length; i++) {
                stack[i] = new StackEntry();
            }
        }
    }


    @Override
    public final void run() {
        // Each pass of this loop is one job; the thread never leaves it.
        while(true) {
            synchronized(lock) {
                try {
                    // The report is made while holding lock, and wait releases it. A notify needs
                    // the same monitor, so it cannot arrive between the report and the wait.
                    callback.onWorkerDone();
                    lock.wait();
                } catch(InterruptedException ex) {
                    // An interrupt only prints the trace, and the job then runs with the values
                    // configure last set.
                    ex.printStackTrace();
                }
            }

            int offset;
            int rowMul;
            int sp;
            int x;
            int y;
            int pos;
            int value;
            int nband;
            int index;

            // Every branch runs the same stack scan on each row; they differ only in how samples
            // are read and written.
            switch (imageType) {
                case BufferedImage.TYPE_3BYTE_BGR:
                case BufferedImage.TYPE_4BYTE_ABGR:
                    // Byte distance between rows. With 3 bands, width 4, row 2 and band 1, offset
                    // is 3*4*2 + 1 = 25, and pixel 3 of that band is at 25 + 3*3 = 34.
                    rowMul = (width * numBands);
                    for (y = startRow; y < endRow; y++) {
                        for (nband = 0; nband < numBands; nband++) {

                            offset = (rowMul * y) + nband;
                            pos = offset;
                            // A row starts with one base entry that holds the first pixel; sp
                            // counts the entries in use.
                            sp = 1;
                            value = srcBytes[pos] & 0xff;
                            stack[0].value = value;
                            stack[0].start = 0;
                            stack[0].marked = 0;
                            pos += numBands;

                            for (x = 1; x < width; x++) {
                                // A pixel equal to the top level changes nothing, a lower one pops
                                // runs, and a higher one opens a new run in the else branch.
                                if ((value = srcBytes[pos] & 0xff) <= stack[sp - 1].value) {
                                    while (value < stack[sp - 1].value) {
                                        // Pop the top run; it ends at x, so its length is x -
                                        // start.
                                        sp--;

                                        // very big object
                                        if ((stack[sp].marked != 0) || ((x - stack[sp].start) >= minLength)) {
                                            // print
                                            for (int i = 0; i < sp; i++) {
                                                // Flush: each entry below the popped run fills from
                                                // its start to the next entry's start, and the
                                                // popped run fills up to x. With minLength 3 and row
                                                // 10,50,50,50,10, at x = 4 the run of 50 from column
                                                // 1 has length 3, so pixel 0 gets 10 and pixels 1 to
                                                // 3 get 50.
                                                final int end = stack[i + 1].start;
                                                index = stack[i].start * numBands;
                                                for (int j = stack[i].start; j < end; j++) {
                                                    // The byte cast keeps the low 8 bits, which gives
                                                    // back the unsigned level read with & 0xff.
                                                    dstBytes[index + offset] = (byte) stack[i].value;
                                                    index += numBands;
                                                }
                                            }

                                            index = stack[sp].start * numBands;
                                            for (int j = stack[sp].start; j < x; j++) {
                                                dstBytes[index + offset] = (byte) stack[sp].value;
                                                index += numBands;
                                            }

                                            // The stack restarts at x with the current level.
                                            // marked = 1 records that every pixel left of x is
                                            // already written, so lowering this base later always
                                            // flushes it.
                                            stack[0].start = x;
                                            stack[0].marked = 1;
                                            stack[0].value = value;
                                            sp = 1;
                                            break;
                                        }

                                        // object shorter than minLength: keeps its start, takes the new value
                                        if (sp != 0) {
                                            // The short run keeps its start and merges into a
                                            // lower level. With minLength 3 and row 10,50,50,10,
                                            // at x = 3 the run of 50 has length 2, and 10 is not
                                            // below 10, so the loop ends with the base of 10
                                            // covering pixels 0 to 3.
                                            if (stack[sp - 1].value < value) {
                                                // The popped slot is reused with its start kept and
                                                // the lower level, so levels on the stack still rise
                                                // strictly.
                                                stack[sp++].value = value;
                                                break;
                                            }
                                        } else { // if sp == 0
                                            // The base was popped without a flush; it keeps its
                                            // start and takes the lower level.
                                            stack[sp++].value = value;
                                            break;
                                        }
                                    }
                                } else {
                                    // A brighter pixel opens a new unmarked run at x.
                                    stack[sp].start = x;
                                    stack[sp].marked = 0;
                                    stack[sp++].value = value;
                                }
                                pos += numBands;
                            }
                            // print de end
                            if ((x - stack[0].start) >= minLength) {
                                // At row end x equals width. The topmost run that reaches
                                // minLength survives, and runs above it are dropped, so their
                                // pixels take its level. With minLength 3 and row 10,10,10,50,50,
                                // the run of 50 has length 2 and is dropped, and 10 fills all five
                                // pixels.
                                while (sp != 0) {
                                    if ((x - stack[sp - 1].start) >= minLength)
                                    {
                                        // Entries below the survivor fill up to the next entry's
                                        // start, and the survivor fills up to the row end.
                                        for (int i = 0; i < (sp - 1); i++) {
                                            index = stack[i].start * numBands;
                                            for (int j = stack[i].start; j < stack[i + 1].start; j++) {
                                                dstBytes[index + offset] = (byte) stack[i].value;
                                                index += numBands;
                                            }
                                        }

                                        index = stack[sp - 1].start * numBands;
                                        for (int j = stack[sp - 1].start; j < x; j++) {
                                            dstBytes[index + offset] = (byte) stack[sp - 1].value;
                                            index += numBands;
                                        }
                                        break;
                                    }
                                    sp--;
                                }
                            } else { // object which is smaller than min halt
                                // The base is shorter than minLength, either because it began
                                // after a flush or because the row is narrower than minLength. Its
                                // level fills from its start to the row end, and every run above
                                // it is dropped.
                                index = stack[0].start * numBands;
                                for (int j = stack[0].start; j < x; j++) {
                                    dstBytes[index + offset] = (byte) stack[0].value;
                                    index += numBands;
                                }
                            }
                        }
                    }
                    break;
                case BufferedImage.TYPE_BYTE_GRAY:
                    // One byte per pixel, so pos starts at startRow * width and just advances, and
                    // writes use j + y * width.
                    for (y = startRow, pos = (startRow * width); y < endRow; y++) {
                        sp = 1;
                        value = srcBytes[pos++] & 0xff; // value 0x00-0xff
                        stack[0].value = value;
                        stack[0].start = 0;
                        stack[0].marked = 0;

                        for (x = 1; x < width; x++) {
                            if ((value = srcBytes[pos] & 0xff) <= stack[sp - 1].value) {
                                while (value < stack[sp - 1].value) {
                                    // Same pop as the interleaved case, with plain row offsets.
                                    sp--;

                                    // very big object
                                    if ((stack[sp].marked != 0) || ((x - stack[sp].start) >= minLength)) {
                                        // print
                                        for (int i = 0; i < sp; i++) {
                                            final int end = stack[i + 1].start;
                                            for (int j = stack[i].start; j < end; j++) {
                                                dstBytes[j + (y * width)] = (byte) stack[i].value;
                                            }
                                        }

                                        for (int j = stack[sp].start; j < x; j++) {
                                            dstBytes[j + (y * width)] = (byte) stack[sp].value;
                                        }

                                        // Restart after a flush, as in the interleaved case; the
                                        // pixels left of x are final.
                                        stack[0].start = x;
                                        stack[0].marked = 1;
                                        stack[0].value = value;
                                        sp = 1;
                                        break;
                                    }

                                    // object shorter than minLength: keeps its start, takes the new value
                                    if (sp != 0) {
                                        if (stack[sp - 1].value < value) {
                                            stack[sp++].value = value;
                                            break;
                                        }
                                    } else { // if sp == 0
                                        stack[sp++].value = value;
                                        break;
                                    }
                                }
                            } else {
                                stack[sp].start = x;
                                stack[sp].marked = 0;
                                stack[sp++].value = value;
                            }
                            pos++;
                        }
                        // print de end
                        if ((x - stack[0].start) >= minLength) {
                            // End-of-row resolution as in the interleaved case, indexed by j + y *
                            // width.
                            while (sp != 0) {
                                if ((x - stack[sp - 1].start) >= minLength)
                                {
                                    for (int i = 0; i < (sp - 1); i++) {
                                        for (int j = stack[i].start; j < stack[i + 1].start; j++) {
                                            dstBytes[j + (y * width)] = (byte) stack[i].value;
                                        }
                                    }

                                    for (int j = stack[sp - 1].start; j < x; j++) {
                                        dstBytes[j + (y * width)] = (byte) stack[sp - 1].value;
                                    }
                                    break;
                                }
                                sp--;
                            }
                        } else { // object which is smaller than min halt
                            for (int j = stack[0].start; j < x; j++) {
                                dstBytes[j + (y * width)] = (byte) stack[0].value;
                            }
                        }
                    }
                    break;
                case BufferedImage.TYPE_USHORT_GRAY:
                    // Same scan on 16-bit samples; & 0xffff gives an unsigned level of at most
                    // 65535, which fits the 65536-entry stack.
                    for (y = startRow, pos = (startRow * width); y < endRow; y++) {
                        sp = 1;
                        value = srcShorts[pos++] & 0xffff; // value 0x0000-0xffff
                        stack[0].value = value;
                        stack[0].start = 0;
                        stack[0].marked = 0;

                        for (x = 1; x < width; x++) {
                            if ((value = srcShorts[pos] & 0xffff) <= stack[sp - 1].value) {
                                while (value < stack[sp - 1].value) {
                                    sp--;

                                    // very big object
                                    if ((stack[sp].marked != 0) || ((x - stack[sp].start) >= minLength)) {
                                        // print
                                        for (int i = 0; i < sp; i++) {
                                            final int end = stack[i + 1].start;
                                            for (int j = stack[i].start; j < end; j++) {
                                                // The short cast keeps the low 16 bits, which gives
                                                // back the stored unsigned sample.
                                                dstShorts[j + (y * width)] = (short) stack[i].value;
                                            }
                                        }

                                        for (int j = stack[sp].start; j < x; j++) {
                                            dstShorts[j + (y * width)] = (short) stack[sp].value;
                                        }

                                        stack[0].start = x;
                                        stack[0].marked = 1;
                                        stack[0].value = value;
                                        sp = 1;
                                        break;
                                    }

                                    // object shorter than minLength: keeps its start, takes the new value
                                    if (sp != 0) {
                                        // Levels on the stack still rise strictly here, so depth
                                        // stays within 65536.
                                        if (stack[sp - 1].value < value) {
                                            stack[sp++].value = value;
                                            break;
                                        }
                                    } else { // if sp == 0
                                        stack[sp++].value = value;
                                        break;
                                    }
                                }
                            } else {
                                stack[sp].start = x;
                                stack[sp].marked = 0;
                                stack[sp++].value = value;
                            }
                            pos++;
                        }
                        // print de end
                        if ((x - stack[0].start) >= minLength) {
                            // The topmost run reaching minLength survives, as in the byte
                            // branches.
                            while (sp != 0) {
                                if ((x - stack[sp - 1].start) >= minLength)
                                {
                                    for (int i = 0; i < (sp - 1); i++) {
                                        for (int j = stack[i].start; j < stack[i + 1].start; j++) {
                                            dstShorts[j + (y * width)] = (short) stack[i].value;
                                        }
                                    }

                                    for (int j = stack[sp - 1].start; j < x; j++) {
                                        dstShorts[j + (y * width)] = (short) stack[sp - 1].value;
                                    }
                                    break;
                                }
                                sp--;
                            }
                        } else { // object which is smaller than min halt
                            for (int j = stack[0].start; j < x; j++) {
                                dstShorts[j + (y * width)] = (short) stack[0].value;
                            }
                        }
                    }
                    break;
                case BufferedImage.TYPE_BYTE_BINARY:
                    // slow getpixel/setpixel
                    for (y = startRow; y < endRow; y++) {
                        // Only band 0 is read and written, and the raster unpacks each 1, 2 or
                        // 4-bit sample, so no buffer offsets are tracked.
                        sp = 1;
                        stack[0].value = srcRaster.getSample(0, y, 0);
                        stack[0].start = 0;
                        stack[0].marked = 0;

                        for (x = 1; x < width; x++) {
                            // No pos counter here, because x and y address the sample directly.
                            if ((value = srcRaster.getSample(x, y, 0)) <= stack[sp - 1].value) {
                                while (value < stack[sp - 1].value) {
                                    sp--;

                                    // very big object
                                    if ((stack[sp].marked != 0) || ((x - stack[sp].start) >= minLength)) {
                                        // print
                                        for (int i = 0; i < sp; i++) {
                                            final int end = stack[i + 1].start;
                                            for (int j = stack[i].start; j < end; j++) {
                                                dstRaster.setSample(j, y, 0, stack[i].value);
                                            }
                                        }

                                        // Flush up to x through setSample, as in the other
                                        // branches.
                                        for (int j = stack[sp].start; j < x; j++) {
                                            dstRaster.setSample(j, y, 0, stack[sp].value);
                                        }

                                        stack[0].start = x;
                                        stack[0].marked = 1;
                                        stack[0].value = value;
                                        sp = 1;
                                        break;
                                    }

                                    // object shorter than minLength: keeps its start, takes the new value
                                    if (sp != 0) {
                                        if (stack[sp - 1].value < value) {
                                            stack[sp++].value = value;
                                            break;
                                        }
                                    } else { // if sp == 0
                                        stack[sp++].value = value;
                                        break;
                                    }
                                }
                            } else {
                                stack[sp].start = x;
                                stack[sp].marked = 0;
                                stack[sp++].value = value;
                            }
                        }

                        // print de end
                        if ((x - stack[0].start) >= minLength) {
                            // End of row, resolved in the same way as the other branches.
                            while (sp != 0) {
                                if ((x - stack[sp - 1].start) >= minLength) {
                                    for (int i = 0; i < (sp - 1); i++) {
                                        for (int j = stack[i].start; j < stack[i + 1].start; j++) {
                                            dstRaster.setSample(j, y, 0, stack[i].value);
                                        }
                                    }

                                    for (int j = stack[sp - 1].start; j < x; j++) {
                                        dstRaster.setSample(j, y, 0, stack[sp - 1].value);
                                    }
                                    break;
                                }
                                sp--;
                            }
                        } else { // object which is smaller than min halt
                            for (int j = stack[0].start; j < x; j++) {
                                dstRaster.setSample(j, y, 0, stack[0].value);
                            }
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Image type not supported.");
            }
        }
    }
}
