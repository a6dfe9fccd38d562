/*
 * Computes, for each column in rangeStart..rangeEnd of every slice and channel of params' byte
 * planes, the minimum over a vertical window reaching params.order rows above and below each
 * pixel, clipped at the top and bottom edges. It keeps the window's values as counts in 256 bins.
 * The thread loops forever: it reports to params through workerFinished, blocks on lock, and on
 * each wake-up reads the shared geometry from params and processes its columns. setRange must be
 * called before the wake-up so that the pass covers the intended columns.
 */
package app.filter;

import java.util.Arrays;

/**
 * Sliding histogram minimum
 *
 */
final class HistogramThread extends Thread {

    /**
     * First column index processed, inclusive; rangeEnd is exclusive.
     */
    private int rangeStart;
    private int rangeEnd;
    /**
     * Bin i holds how many pixels in the current window have the unsigned value i.
     */
    private int[] histogram = new int[256];
    /**
     * Monitor that the controlling code notifies to start a pass. workerFinished is called while
     * this thread holds it, so a notify made under lock cannot arrive before wait releases it.
     */
    public Object lock = new Object();
    private boolean running = false;
    private MorphEngine params;

    /**
     * Constructor
     *
     * @param parms algorithm parameters
     */
    public HistogramThread(MorphEngine parms) {
        super();
        this.params = parms;
    }

    /**
     * Set algorithm range
     *
     * @param start range start
     * @param end range end
     */
    public final void setRange(int start, int end) {
        rangeStart = start;
        rangeEnd = end;
    }

    @Override
    public final void run() {
        while (true) {
            synchronized (lock) {
                try {
                    params.workerFinished();
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Geometry is read after the wake-up, so values set in params before the notify apply
            // to this pass.
            int datatype = params.dataType;
            int imageWidth = params.width;
            int imageHeight = params.height;
            int imageStep = params.step;
            int pixelCount = params.pixelCount;
            int idx, w, j;
            int channels = params.channelCount;

            // Element offset of params.order rows within a plane; with width 100 and order 3 it is
            // 300.
            int lower = imageWidth * params.order;

            // Initialize
            Arrays.fill(histogram, 0);
            // Bins are cleared only once per pass. Each column's last loop subtracts every row it
            // added, so all bins are zero again for the next column, given a height of at least
            // 2*order.
            switch (datatype) {
                case Operations.BYTE: { // unsigned byte
                    for (int ch = 0; ch < channels; ch++) {
                        byte[] source = (byte[]) params.sourcePlanes[ch];
                        byte[] dest = (byte[]) params.destPlanes[ch];
                        for (int c = 0; c < imageStep; c++) {
                            // idx is row 0 of column w in slice c; each slice spans pixelCount
                            // elements.
                            idx = c * pixelCount + rangeStart;
                            for (w = rangeStart; w < rangeEnd; w++, idx++) {

                                // 255 is the largest unsigned byte, so the first counted pixel
                                // sets the real minimum.
                                int _min = 255;
                                // Pixels in the beginning
                                for (j = idx; j < idx + lower; j += imageWidth) {
                                    // Masking with 0xff maps the signed byte to 0..255 so it can
                                    // index a bin.
                                    int num = 0xff & (int) source[j];
                                    histogram[num]++;
                                    if (num < _min) {
                                        _min = num;
                                    }
                                }

                                // The first output values
                                for (j = idx; j < idx + lower; j += imageWidth) {
                                    // Rows order..2*order-1 enter while rows 0..order-1 are
                                    // written, so output row r covers rows 0..r+order.
                                    int num = 0xff & (int) source[j + lower];
                                    histogram[num]++;
                                    if (num < _min) {
                                        _min = num;
                                    }
                                    dest[j] = (byte) _min;
                                }
                                // The middle part
                                for (j = idx + lower; j < idx + (imageHeight - params.order) * imageWidth; j += imageWidth) {
                                    {
                                        // Row j+order enters before row j is written and row
                                        // j-order leaves afterwards, so row j covers rows
                                        // j-order..j+order; with order 2, row 5 uses rows 3..7.
                                        int num = 0xff & (int) source[j + lower];
                                        histogram[num]++;
                                        if (num < _min) {
                                            _min = num;
                                        }
                                        dest[j] = (byte) _min;
                                    } //the one in
                                    {
                                        int num = 0xff & (int) source[j - lower];
                                        histogram[num]--;
                                        // A removal can only raise the minimum, so _min steps
                                        // upward until it reaches a bin that still has a count.
                                        while (histogram[_min] == 0) {
                                            _min++;
                                        }
                                    } //the one out
                                }
                                // The last output values
                                for (j = idx + (imageHeight - params.order) * imageWidth; j < idx + pixelCount; j += imageWidth) {
                                    {
                                        // No new row enters here, so the window shrinks to rows
                                        // j-order..height-1.
                                        dest[j] = (byte) _min;
                                    } //output the remaining

                                    {
                                        int num = 0xff & (int) source[j - lower];
                                        histogram[num]--;
                                        while (histogram[_min] == 0) {
                                            _min++;
                                        }
                                    } //removes the ones not needed
                                }
                                // the pixels in the end not needed
                                for (j = idx + (imageHeight - params.order) * imageWidth; j < idx + pixelCount; j += imageWidth) {
                                    {
                                        // Rows height-order..height-1 are still counted after the
                                        // last output; removing them returns every bin to zero.
                                        int num = 0xff & (int) source[j];
                                        histogram[num]--;
                                    }
                                }
                            }
                        }
                    }
                }
                break;

                default:
                    // Only BYTE is handled; any other dataType throws inside run, which ends this
                    // thread.
                    throw new IllegalArgumentException("Type not supported (yet).");
            }
        }

    }
}
