package app.imagefilter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;

import app.math.shape.NeighborOffset;
import app.morph.StructuringElement;

/**
 * <h1>Thread for concurrent processing of data block of a filter operation, using
 * an integer output data type.</h1>
 */
final class IntRowFilterThread extends Thread {

    private StructuringElement  kernel  = null;
    /**
     * Configured row range, with endRow exclusive. run() clamps local copies and leaves these
     * fields as set.
     */
    private int                 startRow, endRow;
    private boolean             running = false;
    private BufferedImage       image   = null;
    private int[]               output  = null;

    // thread synchronization object
    public Object lock = new Object();

    private MorphologyFilter owner;

    // Constructors -----------------------------------------------------------

    /**
     * Default constructor.
     * @param owner (MorphologyFilter): filter notified whenever the thread becomes idle
     */
    public IntRowFilterThread(MorphologyFilter owner) {
        this.owner = owner;
    }

    // Methods ----------------------------------------------------------------

    /**
     *
     * @param image (BufferedImage): source image of the operation
     * @param output (int[]): buffer receiving the result
     * @param kernel (StructuringElement): kernel to apply
     * @param startRow (int): starting row of the operation
     * @param endRow (int): ending row of the operation (exclusive)
     */
    public final void configure(BufferedImage image, int[] output, StructuringElement kernel, int startRow, int endRow) {

        // Call this before the owner notifies lock. The notifier's synchronized block makes these
        // writes visible to the worker when it wakes.
        this.image       = image;
        this.output      = output;
        this.kernel      = kernel;
        this.startRow    = startRow;
        this.endRow      = endRow;

    }

    /**
     * Worker loop: report idle, wait on lock, process the rows, repeat. Only an exception or an
     * interrupt while waiting leaves it.
     */
    @Override
    public final void run() {

        while (true) {

            // wait for notification of start of job
            synchronized (lock) {
                try {
                    // This is reported while holding lock. A notify needs lock, so it cannot
                    // arrive before wait() releases it, and no start signal is lost.
                    owner.onWorkerFinished();
                    lock.wait();
                } catch (InterruptedException ex) {
                    // An interrupt is printed, the interrupt status is restored and the worker
                    // ends without processing the current configuration.
                    ex.printStackTrace();
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            // -------------------------------------------------------------

            // set vars up
            final int imageWidth        = image.getWidth();
            final int imageHeight       = image.getHeight();
            // Margins are half the kernel size, rounded down. Example: width 100, height 50 and a
            // 5x5 kernel give margins of 2, sizeX 96 and rows 2 up to 48.
            final int leftMargin        = kernel.getWidth() >> 1;
            final int topMargin         = kernel.getHeight() >> 1;

            final NeighborOffset[] kernel_strel = kernel.getElements();

            // number of pixels in a row where no margins, line input==output.
            final int sizeX = imageWidth - kernel.getWidth() + 1;
            final int maxEndRow = imageHeight - topMargin;

            // fix for margin areas (configured rows stay untouched)
            final int startRow = (this.startRow < topMargin) ? topMargin : this.startRow;
            final int endRow = (this.endRow >= maxEndRow) ? maxEndRow : this.endRow;

            // process image according to type of image
            switch (image.getType()) {
                // using ushort-buffer rasters
                case BufferedImage.TYPE_USHORT_GRAY:
                    // Indexing assumes one sample per pixel and rows of imageWidth samples
                    // starting at index 0.
                    short[] sdata2 = ((DataBufferUShort)(image.getRaster().getDataBuffer())).getData();

                    // mask to read the short as unsigned (lower 16 bits only)
                    final int mask = 0xFFFF;

                    int outlinePtr2 = startRow * imageWidth;
                    int val2;

                    // process all rows using kernel without margin
                    for (int y=startRow; y<endRow; ++y) {

                        // clear storage
                        java.util.Arrays.fill(output, outlinePtr2, outlinePtr2 + imageWidth, 0);

                        // The row is cleared first, so its leftMargin pixels at each end stay 0.
                        // element.index is added to this flat index to read the source sample.
                        int inputPtr1 = outlinePtr2 + leftMargin;
                        int inputPtr2, outputPtr, accPtr;
                        // apply kernel elements
                        NeighborOffset element;
                        for (
                                int t=0;
                                t < kernel_strel.length;
                                ++t
                            ) {
                            element = kernel_strel[t];

                            // Levels 1 and -1 skip the multiply; any other level is a weight
                            // applied to the sample.
                            switch (element.level) {
                                case 1:
                                    // add operation
                                    inputPtr2 = inputPtr1 + element.index;
                                    outputPtr = inputPtr1;
                                    accPtr = inputPtr1;
                                    for (int k=0, d=sizeX; k<d; ++k) {
                                        // The mask reads the sample as unsigned: a stored short of
                                        // -1 adds 65535, not -1.
                                        output[ outputPtr++] = (sdata2[ inputPtr2++] & mask) + output[ accPtr++];
                                    }
                                    break;
                                case -1:
                                    // subtract operation
                                    inputPtr2 = inputPtr1 + element.index;
                                    outputPtr = inputPtr1;
                                    accPtr = inputPtr1;
                                    for (int k=0, d=sizeX; k<d; ++k) {
                                        output[ outputPtr++] = output[ accPtr++] - (sdata2[ inputPtr2++] & mask);
                                    }
                                    break;
                                default:
                                    // weighted add operation
                                    inputPtr2 = inputPtr1 + element.index;
                                    outputPtr = inputPtr1;
                                    accPtr = inputPtr1;
                                    val2 = (element.level);
                                    for (int k=0, d=sizeX; k<d; ++k) {
                                        // Sums use plain int arithmetic without clamping, so large
                                        // weights on samples up to 65535 can wrap past the int
                                        // range.
                                        output[ outputPtr++] = output[ accPtr++] + ( (sdata2[ inputPtr2++] & mask) * val2);
                                    }
                                    break;
                            }
                        }

                        outlinePtr2 += imageWidth;
                    }
                    break;
                // using byte-buffer rasters
                case BufferedImage.TYPE_BYTE_GRAY:
                    byte[] sdata3 = ((DataBufferByte)(image.getRaster().getDataBuffer())).getData();

                    // mask to read the byte as unsigned (lower 8 bits only)
                    final int mask2 = 0xFF;

                    int outlinePtr3 = startRow * imageWidth;
                    int val3;

                    // process all rows using kernel without margin
                    for (int y=startRow; y<endRow; ++y) {
                        java.util.Arrays.fill(output, outlinePtr3, outlinePtr3 + imageWidth, 0);
                        int inputPtr1 = outlinePtr3 + leftMargin;
                        int inputPtr2, outputPtr, accPtr;
                        // apply kernel elements
                        NeighborOffset element;
                        for (
                                int t=0;
                                t < kernel_strel.length;
                                ++t
                            ) {
                            element = kernel_strel[t];

                            switch (element.level) {
                                case 1:
                                    // add operation
                                    inputPtr2 = inputPtr1 + element.index;
                                    outputPtr = inputPtr1;
                                    accPtr = inputPtr1;
                                    for (int k=0, d=sizeX; k<d; ++k) {
                                        // The mask reads the sample as unsigned: a stored byte of
                                        // -1 adds 255, not -1.
                                        output[ outputPtr++] = (sdata3[ inputPtr2++] & mask2) + output[ accPtr++];
                                    }
                                    break;
                                case -1:
                                    // subtract operation
                                    inputPtr2 = inputPtr1 + element.index;
                                    outputPtr = inputPtr1;
                                    accPtr = inputPtr1;
                                    for (int k=0, d=sizeX; k<d; ++k) {
                                        output[ outputPtr++] = output[ accPtr++] - (sdata3[ inputPtr2++] & mask2);
                                    }
                                    break;
                                default:
                                    // weighted add operation
                                    inputPtr2 = inputPtr1 + element.index;
                                    outputPtr = inputPtr1;
                                    accPtr = inputPtr1;
                                    val3 = (element.level);
                                    for (int k=0, d=sizeX; k<d; ++k) {
                                        output[ outputPtr++] = output[ accPtr++] + ( (sdata3[ inputPtr2++] & mask2) * val3);
                                    }
                                    break;
                            }
                        }
                        outlinePtr3 += imageWidth;
                    }
                    break;
                default:
                    // This exception propagates out of run(), so the thread ends and no further
                    // onWorkerFinished call follows.
                    throw new IllegalArgumentException("Image type not supported (yet).");
            }

        }

    }

}
