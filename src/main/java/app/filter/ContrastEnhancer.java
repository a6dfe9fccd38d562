package app.filter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.util.Arrays;

import app.hist.Histogram;
import app.intensity.ImageOperator;
import app.intensity.LandmarkLinearMapper;
import imaging.ArrayCompare;

/**
 * Applies one EnhancementMode equalization to a grayscale image; the mode persists between calls.
 */
public final class ContrastEnhancer implements ImageOperator {

    private EnhancementMode mode;

    /**
     * Used in {@link #enhance(BufferedImage, EnhancementMode, BufferedImage, int)} mode Classic, Mode1 and Mode2.
     */
    private int lut[] = null;

    /**
     * Used in {@link #enhance(BufferedImage, EnhancementMode, BufferedImage, int)} .
     */
    private Histogram histogram = new Histogram();

    /**
     * Used in {@link #enhance(BufferedImage, EnhancementMode, BufferedImage, int)} mode Stretching.
     */
    private LandmarkLinearMapper stretcher = new LandmarkLinearMapper();

    /**
     * Used in {@link #enhance(BufferedImage, EnhancementMode, BufferedImage, int)} mode CLAHE.
     */
    private int windowRadius = 256, bins = 256;

    /**
     * Used in {@link #enhance(BufferedImage, EnhancementMode, BufferedImage, int)} mode CLAHE.
     */
    private float slope = 5.0f;

    /**
     * Number of worker threads that are done with their work.<br>
     * Used in {@link #enhance(BufferedImage, EnhancementMode, BufferedImage, int)} mode CLAHE.
     * 
     * @see #workerFinished()
     */
    private int finishedWorkers = 0;

    /**
     * The worker threads used in mode CLAHE.
     */
    private ClaheWorker[] workers = null;

    /**
     * Sets the enhancement mode and enhances the contrast of the input image.
     */
    public final void enhance(final BufferedImage source, final EnhancementMode enhancementMode, final BufferedImage result, final int nWorkers) {
        // The mode stays set for later apply calls.
        mode = enhancementMode;
        apply(source, result, nWorkers);
    }

    /**
     * Enhances the contrast of the input image.<br>
     * Note:<br>
     * mode must be set first using the {@link #setParameters(Object...)} method.<br>
     * If mode is {@link EnhancementMode#CLAHE} than -windowRadius -nBins -slope must be set first using the
     * {@link #setWindowRadius(int)}, {@link #setBins(int)} and {@link #setSlope(float)} methods.
     * 
     * @param source
     *            source input, target gray SCALE image
     * @param result
     *            the image where the result will be saved, must have the same type and dimensions as source.
     * @param nWorkers
     *            the number of worker threads.
     */
    public final void apply(final BufferedImage source, final BufferedImage result, final int nWorkers) {
        int nLevels;

        switch (source.getType()) {
            case BufferedImage.TYPE_BYTE_GRAY:
                // nLevels is the largest sample value, not the count; the lut needs nLevels + 1
                // entries, e.g. 256 for bytes.
                nLevels = 0xFF;
                break;
            case BufferedImage.TYPE_USHORT_GRAY:
                nLevels = 0xFFFF;
                break;
            default:
                throw new IllegalArgumentException("Image type not supported (yet).");
        }

        // With no mode set, the switch on null throws NullPointerException.
        switch (mode) {
            case CLAHE:
                // USHORT_GRAY gets past the check above, but runClahe rejects it.
                runClahe(source, windowRadius, bins, slope, result, nWorkers);
                break;
            case Stretching:
                stretcher.applyWithBounds(source, 0, nLevels, result, nWorkers);
                break;
            default:
                // Reallocated only when the level count changes between calls.
                if (lut == null || lut.length != nLevels + 1) {
                    lut = null;
                    lut = new int[nLevels + 1];
                }
                histogram.compute(source);
                buildLut(histogram.getBins(0), nLevels, source.getWidth() * source.getHeight(), lut);
                // Apply the lookup table.
                if (!ArrayCompare.hasSameTypeAndSize(source, result)) {
                    throw new IllegalArgumentException("Images have different types or dimensions.");
                }
                switch (source.getType()) {
                    case BufferedImage.TYPE_CUSTOM:
                        switch (source.getRaster().getDataBuffer().getDataType()) {
                            case DataBuffer.TYPE_INT:
                                ArrayCompare.applyLookupTableToInts(((DataBufferInt) source.getRaster().getDataBuffer()).getData(), lut,
                                        ((DataBufferInt) result.getRaster().getDataBuffer()).getData());
                                break;
                            default:
                                throw new IllegalArgumentException("DataBuffer type not supported.");
                        }
                        break;
                    case BufferedImage.TYPE_BYTE_GRAY:
                        if (lut.length != 256) {
                            throw new IllegalArgumentException("lut.length != 256");
                        }
                        ArrayCompare.applyLookupTableToBytes(((DataBufferByte) source.getRaster().getDataBuffer()).getData(), lut,
                                ((DataBufferByte) result.getRaster().getDataBuffer()).getData());
                        break;
                    case BufferedImage.TYPE_USHORT_GRAY:
                        if (lut.length != 65536) {
                            throw new IllegalArgumentException("lut.length != 65536");
                        }
                        ArrayCompare.applyLookupTableToShorts(((DataBufferUShort) source.getRaster().getDataBuffer()).getData(), lut,
                                ((DataBufferUShort) result.getRaster().getDataBuffer()).getData());
                        break;
                    default:
                        throw new IllegalArgumentException("Image type not supported (yet).");
                }
                break;
        }
    }

    /**
     * Sets up the lookup table from the histogram.
     * 
     * @param histogram
     *            the source histogram from 0 to <b>n</b>.
     * @param n
     *            # levels of the histogram.
     * @param totalPixels
     *            number of pixels in the input image.
     * @param lut
     *            lookup table to fill.
     */
    private void buildLut(final int[] histogram, final int n, final int totalPixels, final int[] lut) {
        switch (mode) {
            case CLAHE:
                throw new IllegalArgumentException("Must not occur!");
            case Stretching:
                break;
            case Mode1: {
                // Compute the sum of the histogram.
                double sum = histogram[0];
                for (int k = 1; k < n; k++) {
                    sum += 2.0 * histogram[k];
                }
                sum += histogram[n];
                // Constant.
                final double a = n / sum;
                // Build lut.
                // Normalize the cumulative histogram so that it has the same
                // range as the original image.
                lut[0] = 0;
                double h0 = histogram[0];
                double h;
                // lut[k] = a * (h[0] + 2 * (h[1] + .. + h[k-1]) + h[k]), the cumulative count up
                // to the middle of bin k. With n 3 and histogram {1,1,1,1}: sum 6, a 0.5, lut
                // {0,1,2,3}.
                for (int k = 1; k < n; k++) {
                    h = histogram[k];
                    h0 += h;
                    lut[k] = (int) Math.round(h0 * a);
                    h0 += h;
                }
                // At k = n the formula gives a * sum = n, so the value is set directly.
                lut[n] = n;
                break;
            }
            case Mode2: {
                // Compute the sum of the compressed histogram.
                double sum = compressCount(histogram, 0);
                for (int k = 1; k < n; k++) {
                    sum += 2 * compressCount(histogram, k);
                }
                sum += compressCount(histogram, n);
                // Constant.
                final double a = n / sum;
                // Build lut.
                // Normalize the cumulative histogram so that it has the same
                // range as the original image.
                lut[0] = 0;
                double h0 = compressCount(histogram, 0);
                double h;
                for (int k = 1; k < n; k++) {
                    h = compressCount(histogram, k);
                    h0 += h;
                    lut[k] = (int) Math.round(h0 * a);
                    h0 += h;
                }
                lut[n] = n;
                break;
            }
            case Classic: {
                double accumulation = 0.0;
                // Cumulative fraction of pixels times n; e.g. with n 255 and half the pixels at or
                // below i, lut[i] is 128.
                for (int i = 0; i <= n; i++) {
                    accumulation += (double) histogram[i] / (double) totalPixels;
                    lut[i] = (int) Math.round(n * accumulation);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown mode.");
        }
    }

    /**
     * Helper function: the count itself below 2, its square root otherwise.
     * 
     * @param histogram
     * @param d
     * @return the compressed count of bin {@code d}.
     */
    private static double compressCount(final int[] histogram, final int d) {
        final int count = histogram[d];
        // Counts 0 and 1 are kept; larger ones become their square root, e.g. 100 becomes 10.
        if (count < 2) {
            return count;
        } else {
            return Math.sqrt(count);
        }
    }

    /**
     * Applies Contrast Limited Adaptive Histogram Equalization (CLAHE).
     * 
     * @param source
     *            the image
     * @param radius
     *            the radius for region local hisotgram
     * @param nLevels
     *            the number of levels in the region local histogram, range: [2..256]
     * @param slope
     *            the slope at which the histogram transfer function is limited
     * @param result
     *            the destination image, has to be the same size of the {@code source} image.
     * @param nWorkers
     *            the number of worker threads.
     */
    private void runClahe(final BufferedImage source, final int radius, final int nLevels, final float slope, final BufferedImage result, final int nWorkers) {
        if (source.getType() != BufferedImage.TYPE_BYTE_GRAY) {
            throw new IllegalArgumentException("Image type not supported (yet)");
        }
        if (!ArrayCompare.hasSameTypeAndSize(source, result)) {
            throw new IllegalArgumentException("Images have different  types or dimensions");
        }
        final int height = source.getHeight();
        int i, r0, r1;
        // Threads are created and started once and reused, the pool growing only when more are
        // asked for; each new one reports idle through workerFinished as soon as it starts, and
        // the kept ones are idle already and count as reported.
        if (workers == null || workers.length < nWorkers) {
            final int started = workers == null ? 0 : workers.length;
            finishedWorkers = started;
            workers = workers == null ? new ClaheWorker[nWorkers] : Arrays.copyOf(workers, nWorkers);
            for (i = started; i < nWorkers; i++) {
                workers[i] = new ClaheWorker(this);
                workers[i].start();
            }
        } else {
            finishedWorkers = nWorkers;
        }
        // Wait for workers to idle.
        boolean interrupted = false;
        synchronized (this) {
            // Waits until every worker has reported idle; an interrupt is remembered and the
            // interrupt status is restored once result is complete.
            while (this.finishedWorkers != nWorkers) {
                try {
                    this.wait();
                } catch (final InterruptedException interruptedException) {
                    interrupted = true;
                }
            }
        }
        // nWorkers must be at least 1, since 0 divides by zero here. Rows are split evenly and the
        // last worker takes the remainder, e.g. height 10 with 3 workers gives rows 0-3, 3-6 and
        // 6-10.
        final int rowsPerWorker = height / nWorkers;
        // Reset before any notify, since workers count up as soon as they finish.
        finishedWorkers = 0;
        for (i = 0; i < nWorkers - 1; i++) {
            r0 = i * rowsPerWorker;
            r1 = (i + 1) * rowsPerWorker;
            workers[i].setup(source, radius, nLevels, slope, result, r0, r1);
            // Taking the worker's lock blocks until that worker is inside lock.wait, so this
            // notify cannot be lost.
            synchronized (workers[i].lock) {
                workers[i].lock.notify();
            }
        }
        r0 = i * rowsPerWorker;
        r1 = height;
        // After the loop, i equals nWorkers - 1.
        workers[i].setup(source, radius, nLevels, slope, result, r0, r1);
        synchronized (workers[i].lock) {
            workers[i].lock.notify();
        }
        // Wait for workers to idle.
        synchronized (this) {
            // Returns only after every strip has been written to result.
            while (this.finishedWorkers != nWorkers) {
                try {
                    this.wait();
                } catch (final InterruptedException interruptedException) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Needed only if {@code enhancementMode} is {@link EnhancementMode#CLAHE}.
     * 
     * @param radius
     *            the radius for region local histogram.
     */
    public final void setWindowRadius(final int radius) {
        if (radius <= 0) {
            throw new IllegalArgumentException("WindowRadius < 1");
        } else {
            windowRadius = radius;
        }
    }

    /**
     * Sets the number of bins to use in the histogram, (default is 256).
     * 
     * @param i
     *            number of bins (range 2..256).
     */
    public final void setBins(final int i) {
        if (i < 2 || 256 < i) {
            throw new IllegalArgumentException("Bins < 2 || 256 < Bins");
        } else {
            this.bins = i;
        }
    }

    /**
     * Sets a slowpe to limit the errors in noisy situations, (default is 5.0f).
     * 
     * @param slope
     *            the slope at which the histogram transfer function is limited, range (1..)
     */
    public final void setSlope(final float slope) {
        if (slope < 1) {
            throw new IllegalArgumentException("Slope < 1");
        } else {
            this.slope = slope;
        }
    }

    /**
     * The equalization algorithm to use in enhancing the image.
     * 
     * @param parameters
     *            exactly one {@link EnhancementMode}.
     */
    @Override
    public final void setParameters(Object... parameters) {
        if (parameters.length != 1) {
            throw new IllegalArgumentException("Exactly 1 parameter required.");
        }
        mode = (EnhancementMode) parameters[0];
    }

    /**
     * Called by workers to notify that they completed their work.
     * 
     * @see #runClahe(BufferedImage, int, int, float, BufferedImage, int)
     */
    protected final synchronized void workerFinished() {
        this.finishedWorkers += 1;
        // Wakes the runClahe thread, which rechecks the count.
        this.notify();
    }
}
