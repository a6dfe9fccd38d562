package app.imaging;

import app.intensity.ImageOperator;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import imaging.ArrayCompare;

/**
 * Morphological filter that splits the work among several worker threads.
 */
public final class MorphFilter implements ImageOperator {
    private MorphWorker[] workers = null;
    private int doneCount = 0;
    private int width = 0;

    /**
     * Processes the &quot;src&quot; image and stores the result in &quot;dst&quot;, using &quot;nthreads&quot; Threads.
     *
     * @param src      The source image
     * @param dst      Where the result of the operation will be stored. It must be already allocated with the same
     *                 dimensions that the source image.
     * @param nthreads How many Threads will be used for this operation
     * @throws IllegalArgumentException when src and dst have different dimensions.<br>
     *                                  Or "width" not defined (0).
     */
    public final void apply(BufferedImage src, BufferedImage dst, int nthreads) {
        // A width of 0 means neither setParameters nor applyWithWidth has set it.
        if(width == 0) throw new IllegalArgumentException("Structuring element's width not defined or less/equals than 0.");
        applyWithWidth(src, width, dst, nthreads);
    }

    /**
     * Similar to apply(BufferedImage src, BufferedImage dst, int nthreads), but sets the width of the structuring element to
     * process the specified image without setParameters() method
     */
    public final void applyWithWidth(BufferedImage src, int width, BufferedImage dst, int nthreads) {
        if (!ArrayCompare.hasSameSize(src, dst)) throw new IllegalArgumentException("Image source and result have different dimensions.");
        // Stored so that later apply calls reuse it.
        this.width = width;
        // create workers
        if ((workers == null) || (workers.length < nthreads)) {

            // The pool only grows, when more threads are asked for, and nthreads must be at
            // least 1. Each new worker reports done once when it starts waiting. Waiting for all
            // the new workers' reports ensures none misses the notify below.
            int started = workers == null ? 0 : workers.length;
            doneCount = 0;
            workers = workers == null ? new MorphWorker[nthreads] : Arrays.copyOf(workers, nthreads);

            for (int i = started; i < nthreads; i++) {
                workers[i] = new MorphWorker(this);
                workers[i].start();
            }

            synchronized (this) {
                boolean interrupted = false;
                while (doneCount != nthreads - started) {
                    try {
                        this.wait();
                    } catch (InterruptedException ex) {
                        interrupted = true;
                    }
                }
                if (interrupted) Thread.currentThread().interrupt();
            }
        }
        // Reset before any worker is woken, because each finished worker adds one through rowDone.
        doneCount = 0;
        int i;
        //divide task
        int rowsPerThread = src.getWidth() / nthreads;

        for (i = 0; i < (nthreads - 1); i++) {
            workers[i].configure(src, dst, width, i * rowsPerThread, (i + 1) * rowsPerThread);
            synchronized (workers[i].lock) {
                workers[i].lock.notify();
            }
        }

        workers[i].configure(src, dst, width, i * rowsPerThread, src.getWidth());
        synchronized (workers[i].lock) {
            workers[i].lock.notify();
        }

        // Return only after every worker has reported, so that dst is complete.
        synchronized (this) {
            boolean interrupted = false;
            while (doneCount != nthreads) {
                try {
                    this.wait();
                } catch (InterruptedException ex) {
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * Called from worker threads. It is synchronized so that the count and notify pair with the
     * waits on this.
     */
    protected final synchronized void rowDone() {
        doneCount++;
        this.notify();
    }

    public final void setParameters(Object... params) {
        // Expects one Integer, the structuring element width used by apply.
        if (params.length != 1) throw new IllegalArgumentException("Exactly 1 parameter required.");
        width = ((Integer) params[0]).intValue();
    }
}
