/*
 * Computes, for one band of rows, a weighted sum of neighbouring pixels of a single-band image
 * whose raster holds doubles or floats, and writes the sums into a shared double array laid out
 * row by row like the image. The thread loops forever: under lock it reports itself idle to its
 * owner through onWorkerFinished, waits until configure has set running, then clears the flag and
 * processes the rows. A caller has to call configure and then notify lock for a job to start. Each
 * kernel element adds, subtracts or adds a multiple of a shifted source row.
 */
package app.imagefilter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;

import app.math.shape.NeighborOffset;
import app.morph.StructuringElement;

/**
 * <h1>Thread for concurrent processing of data block of a filter operation.</h1>
 */
final class RowFilterThread extends Thread {

    /**
     * Supplies the window size, from which the margins are derived, and the list of elements
     * applied to each row.
     */
    private StructuringElement  kernel  = null;
    private int                 startRow, endRow;
    /**
     * Set by configure and reset by the worker once it wakes; the wait loop blocks only while it
     * is false. If configure is called during a job, the next pass starts without waiting.
     */
    private boolean             running = false;
    private BufferedImage       image   = null;
    private double[]            output  = null;

    // thread synchronization object
    public Object lock = new Object();

    /**
     * Told through onWorkerFinished once before the first job and again after each job, while lock
     * is held.
     */
    private MorphologyFilter owner;

    // Constructors -----------------------------------------------------------

    public RowFilterThread(MorphologyFilter owner) {
        this.owner = owner;
    }

    // Methods ----------------------------------------------------------------

    public final void configure(BufferedImage image, double[] output, StructuringElement kernel, int startRow, int endRow) {

        // Only stores the job; nothing is computed until the worker is woken through lock.
        this.image       = image;
        this.output      = output;
        this.kernel      = kernel;
        this.startRow    = startRow;
        this.endRow      = endRow;
        // Setting this after the job fields lets the wait loop tell a real job from a spurious
        // wakeup.
        this.running     = true;

    }

    /**
     * Worker loop; an exception thrown during processing leaves it and ends the thread.
     */
    @Override
    public final void run() {

        // There is no exit condition, so the thread lives as long as the process unless an
        // exception escapes.
        while (true) {

            // wait for notification of start of job
            synchronized (lock) {
                // Called before waiting, so the owner sees this worker as idle even before it has
                // received its first job.
                owner.onWorkerFinished();
                while (!running) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ex) {
                        // An interrupt is only printed; the worker goes on waiting for a job.
                        ex.printStackTrace();
                    }
                }
                // Consumed under the lock, so each configure call starts exactly one pass.
                running = false;
            }

            // -------------------------------------------------------------

            // set vars up
            final int imageWidth     = image.getWidth();
            final int imageHeight    = image.getHeight();
            // Half the kernel size, rounded down: a width of 5 gives a margin of 2 columns, a
            // width of 4 gives 2 as well.
            final int leftMargin     = kernel.getWidth() >> 1;
            final int topMargin      = kernel.getHeight() >> 1;

            final NeighborOffset[] kernel_elements = kernel.getElements();

            // number of pixels in a row where no margins, line input==output.
            final int sizeX = imageWidth - kernel.getWidth() + 1;
            // Example: height 10 and kernel height 5 give topMargin 2 and maxEndRow 8. A requested
            // range of 0 to 10 is then processed as rows 2 to 7.
            final int maxEndRow = imageHeight - topMargin;

            // fix for margin areas (configured rows stay untouched)
            final int startRow = (this.startRow < topMargin) ? topMargin : this.startRow;
            final int endRow = (this.endRow >= maxEndRow) ? maxEndRow : this.endRow;

            // process image according to type of image
            switch (image.getType()) {
                // Only custom-type images are handled; their sample type is read from the data
                // buffer.
                case BufferedImage.TYPE_CUSTOM:
                    // Data types other than double and float fall through to the empty default and
                    // leave the output unchanged.
                    switch (image.getRaster().getDataBuffer().getDataType()) {
                        case DataBuffer.TYPE_DOUBLE:
                            double[] sdata = ((DataBufferDouble)(image.getRaster().getDataBuffer())).getData();

                            // Accumulates straight into the shared output, which is safe only
                            // because each worker gets its own rows.
                            double[] odata = output;

                            int outlinePtr = startRow * imageWidth;
                            double val;

                            // process all rows using kernel without margin
                            for (int y=startRow; y<endRow; ++y) {
                                // Clearing the whole row first also zeroes its leftMargin pixels
                                // at both ends, which the loops below never write.
                                java.util.Arrays.fill(odata, outlinePtr, outlinePtr + imageWidth, 0.0);
                                // Flat index of the first pixel where the kernel fits.
                                // element.index is added to reach the source sample, so offsets
                                // must stay inside the kernel window to keep reads within the
                                // buffer.
                                int inputPtr1 = outlinePtr + leftMargin;
                                int inputPtr2, outputPtr, accPtr;
                                // apply kernel elements
                                NeighborOffset element;
                                // Each element traverses the full sizeX stretch, so a row costs
                                // the number of elements times sizeX operations. Example: width 10
                                // and kernel width 5 give sizeX 6, covering columns 2 to 7.
                                for (
                                        int t=0;
                                        t < kernel_elements.length;
                                        ++t
                                    ) {
                                    element = kernel_elements[t];

                                    // A level of 1 or -1 avoids a multiplication; any other value,
                                    // including 0, goes through the weighted branch.
                                    switch (element.level) {
                                        case 1:
                                            // add operation
                                            inputPtr2 = inputPtr1 + element.index;
                                            outputPtr = inputPtr1;
                                            accPtr = inputPtr1;
                                            for (int k=0, d=sizeX; k<d; ++k) {
                                                odata[ outputPtr++] = sdata[ inputPtr2++] + odata[ accPtr++];
                                            }
                                            break;
                                        case -1:
                                            // subtract operation
                                            inputPtr2 = inputPtr1 + element.index;
                                            outputPtr = inputPtr1;
                                            accPtr = inputPtr1;
                                            for (int k=0, d=sizeX; k<d; ++k) {
                                                odata[ outputPtr++] = odata[ accPtr++] - sdata[ inputPtr2++];
                                            }
                                            break;
                                        default:
                                            // weighted add operation
                                            inputPtr2 = inputPtr1 + element.index;
                                            outputPtr = inputPtr1;
                                            accPtr = inputPtr1;
                                            // Example: level 3 and a sample of 2.5 add 7.5 to the
                                            // running sum at that pixel.
                                            val = element.level;
                                            for (int k=0, d=sizeX; k<d; ++k) {
                                                odata[ outputPtr++] = odata[ accPtr++] + ( sdata[ inputPtr2++] * val);
                                            }
                                            break;
                                    }
                                }
                                outlinePtr += imageWidth;
                            }
                            break;
                        case DataBuffer.TYPE_FLOAT:
                            // Float samples are summed in a float row buffer, so precision stays
                            // float until the copy into the double output.
                            float[] sdata2 = ((DataBufferFloat)(image.getRaster().getDataBuffer())).getData();

                            // row buffer, copied into the output after each row
                            float[] odata2 = new float[imageWidth];

                            int outlinePtr2 = startRow * imageWidth;
                            float val2;

                            // process all rows using kernel without margin
                            for (int y=startRow; y<endRow; ++y) {

                                // clear storage
                                java.util.Arrays.fill(odata2, 0.0f);

                                // Same source start as the double path, but writes go to the row
                                // buffer starting at index 0.
                                int inputPtr1 = outlinePtr2 + leftMargin;
                                int inputPtr2, outputPtr, accPtr;
                                // apply kernel elements
                                NeighborOffset element;
                                for (
                                        int t=0;
                                        t < kernel_elements.length;
                                        ++t
                                    ) {
                                    element = kernel_elements[t];

                                    switch (element.level) {
                                        case 1:
                                            // add operation
                                            inputPtr2 = inputPtr1 + element.index;
                                            // The buffer index runs from 0, so buffer entry k
                                            // corresponds to output pixel inputPtr1 + k.
                                            outputPtr = 0;
                                            accPtr = 0;
                                            for (int k=0, d=sizeX; k<d; ++k) {
                                                odata2[ outputPtr++] = sdata2[ inputPtr2++] + odata2[ accPtr++];
                                            }
                                            break;
                                        case -1:
                                            // subtract operation
                                            inputPtr2 = inputPtr1 + element.index;
                                            outputPtr = 0;
                                            accPtr = 0;
                                            for (int k=0, d=sizeX; k<d; ++k) {
                                                odata2[ outputPtr++] = odata2[ accPtr++] - sdata2[ inputPtr2++];
                                            }
                                            break;
                                        default:
                                            // weighted add operation
                                            inputPtr2 = inputPtr1 + element.index;
                                            outputPtr = 0;
                                            accPtr = 0;
                                            // The level is converted to float so that the whole
                                            // sum is computed in float arithmetic.
                                            val2 = (float)(element.level);
                                            for (int k=0, d=sizeX; k<d; ++k) {
                                                odata2[ outputPtr++] = odata2[ accPtr++] + ( sdata2[ inputPtr2++] * val2);
                                            }
                                            break;
                                    }
                                }
                                // Only the sizeX inner pixels are copied. Unlike the double path,
                                // the margin columns of this output row are not written here and
                                // keep any earlier contents.
                                for (int k=0; k<sizeX; ++k) {
                                    output[ inputPtr1 + k] = odata2[ k];
                                }
                                outlinePtr2 += imageWidth;
                            }
                            break;
                        // An unsupported custom data type is skipped silently, so the owner is
                        // still told the worker is idle on the next pass.
                        default:
                            break;
                    }
                    break;

                // Any standard image type, such as byte or short gray, throws here. The exception
                // propagates out of run and ends this worker.
                default:
                    throw new IllegalArgumentException("Image type not supported (yet).");
            }

        }

    }

}
