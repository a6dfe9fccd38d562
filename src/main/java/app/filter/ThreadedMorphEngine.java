/*
 * Runs one morphology pass over a flat pixel array, or over a set of single-band arrays, by
 * splitting the work across pools of worker threads. The pools are created lazily and kept between
 * calls. There are six pools, three per overload, and each call picks one from the data type, the
 * order and, for flat arrays, the channel count. process stores the arrays and sizes in
 * package-private fields the workers read. It then waits until every worker it will use is parked,
 * gives each a range and wakes it through its lock, and blocks until all of them call
 * signalWorker. finishedCount is the single counter shared by all pools.
 */
package app.filter;

import java.util.Arrays;

/**
 * Multi-threaded implementation of {@link MorphPass} using pools of worker
 * threads.
 */
public final class ThreadedMorphEngine implements MorphPass
{
    /***************************************************************************/
    /* Fields                                                                  */

    /** Object array block workers */
    private SlidingMaxWorker[] objBlockWorkers=null;

    /** Object array vertical sliding window workers */
    private MaxFilterWorker[] objColumnWorkers=null;

    /** Object array row copying workers */
    private RowCopyWorker[] objRowWorkers=null;

    /** Array of block workers */
    private ByteMaxFilterThread[] blockWorkers=null;

    /** Array of vertical sliding window workers */
    private MaxFilterThread2[] columnWorkers=null;

    /** Array of row copying workers */
    private RowWorker2[] rowWorkers=null;

    /** Finished worker counter */
    private int finishedCount = 0;

    /**
     * algorithm records which pool the last start call chose, so the dispatch switch knows which
     * worker array to wake.
     */
    private enum Algorithm { BLOCK, ROW, COLUMN };

    /** Algorithm currently used */
    private Algorithm algorithm = Algorithm.BLOCK;

    /***********************************************/
    /** Fields read by the worker threads */

    Object srcData;

    /**
     * This is the single-array destination; RowWorker2 writes its rows into it.
     */
    Object dstData;

    /**
     * srcArrays and dstArrays are the source and destination sets of the Object[] overload.
     */
    Object[] srcArrays;

    Object[] dstArrays;

    /**
     * channels is the number of samples per pixel, which RowWorker2 multiplies into its row
     * stride. The Object[] overload sets it to 1.
     */
    int channels;

    /**
     * offset is the row width in pixels; MorphologyFilter3 passes the image width here.
     */
    int offset;

    /**
     * length is the number of rows; MorphologyFilter3 passes the image height here.
     */
    int length;

    /**
     * dataType is the code the workers compare against the Operations constants to pick the array
     * class.
     */
    int dataType;

    /**
     * order is how many rows above and below each row RowWorker2 combines. It is assigned only
     * after the order check in process.
     */
    int order;

    /***************************************************************************/
    /* Methods                                                                 */

    @Override
    public final void process(Object srcData, int offset, int length, 
            int step, int channels, int dataType, int order,
            Object dstData, int nThreads)
    {
        // A non-positive order is rejected before any pool is touched.
        if (order<=0)
        {
            throw new IllegalArgumentException("The structuring element order "
                    + "must be positive.");
        }
        this.order=order;

        // Bytes use row workers for order up to 3 and block workers beyond. The other types use
        // column workers only for a single channel with order above 4, and row workers otherwise.
        // For example, a float image with 3 channels and order 7 still goes to row workers.
        switch (dataType)
        {
            case Operations.BYTE:
                if (order<=3)
                {
                    startRowWorkers(nThreads);
                }
                else
                {
                    startBlockWorkers(nThreads);
                }
                break;
            case Operations.DOUBLE:
            case Operations.FLOAT:
            case Operations.INTEGER:
            case Operations.SHORT:
                if (order>4&&channels==1)
                {
                    startColumnWorkers(nThreads);
                }
                else
                {
                    startRowWorkers(nThreads);
                }
                break;
            default:
                throw new IllegalArgumentException("Object type unknown.");
        }

        // Setting up workers' variables
        this.srcData=srcData;
        // The fields can be written before the idle wait, because every worker reads them only
        // after being notified below.
        this.dstData=dstData;
        this.offset=offset;
        this.length=length;
        this.channels=channels;
        this.dataType=dataType;

        // Waits until finishedCount reaches nThreads. Each newly started thread adds one when it
        // first parks, and the start method has already counted the threads that were parked.
        // Example: growing a pool from 2 to 4 starts the count at 2, and the two new threads bring
        // it to 4.
        synchronized (this)
        {
            /* Wait until all threads are idle */
            while (finishedCount!=nThreads)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // The reset is safe only after the wait above. Every worker in use is parked and will not
        // signal until notified, so from here the count tracks only this round.
        finishedCount=0;

        switch (algorithm)
        {
            case BLOCK:
                // Block ranges cover 0 to offset+length, the sum of the width and height
                // arguments, split evenly with the last worker taking the remainder. nThreads must
                // be at least 1, because 0 makes this division throw ArithmeticException.
                int workLoad = (offset+length)/nThreads;
                for (int i=0; i<nThreads-1; i++)
                {
                    blockWorkers[i].setRange(i*workLoad,(i+1)*workLoad);
                    // setRange runs before notify, and notify is sent under the worker's lock. The
                    // worker holds that lock until it is inside wait, so the wake-up is not lost.
                    synchronized (blockWorkers[i].lock)
                    {
                        blockWorkers[i].lock.notify();
                    }
                }
                blockWorkers[nThreads-1].setRange((nThreads-1)*workLoad,
                        offset+length);
                synchronized (blockWorkers[nThreads-1].lock)
                {
                    blockWorkers[nThreads-1].lock.notify();
                }
                break;
            case ROW:
                // Row ranges split the length rows, and the last worker takes the remainder. With
                // length 10 and 3 threads, workLoad is 3 and the ranges are [0,3), [3,6) and
                // [6,10). With more threads than rows, workLoad is 0 and the last worker takes
                // every row.
                workLoad = length/nThreads;
                for (int i=0; i<nThreads-1; i++)
                {
                    rowWorkers[i].setRange(i*workLoad,(i+1)*workLoad);
                    synchronized (rowWorkers[i].lock)
                    {
                        rowWorkers[i].lock.notify();
                    }
                }
                rowWorkers[nThreads-1].setRange((nThreads-1)*workLoad,length);
                synchronized (rowWorkers[nThreads-1].lock)
                {
                    rowWorkers[nThreads-1].lock.notify();
                }
                break;
            case COLUMN:
                // Column ranges span offset+length, split the same way as in the block case.
                workLoad = (offset+length)/nThreads;
                for (int i=0; i<nThreads-1; i++)
                {
                    columnWorkers[i].setRange(i*workLoad,(i+1)*workLoad);
                    synchronized (columnWorkers[i].lock)
                    {
                        columnWorkers[i].lock.notify();
                    }
                }
                columnWorkers[nThreads-1].setRange((nThreads-1)*workLoad,
                        offset+length);
                synchronized (columnWorkers[nThreads-1].lock)
                {
                    columnWorkers[nThreads-1].lock.notify();
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown algorithm.");
        }

        // Blocks until every worker used this round has signalled, so the destination is complete
        // when process returns.
        synchronized (this)
        {
            /* Check that all threads finished processing */
            while (finishedCount!=nThreads)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts the {@link ByteMaxFilterThread} thread pool.<br>
     * 
     * @param nThreads
     *            the amount of threads to instantiate
     */
    private void startBlockWorkers(int nThreads)
    {
        // The chosen algorithm is recorded even when the existing pool is reused.
        algorithm=Algorithm.BLOCK;

        /* Reuse the existing pool if it already has at least the requested size */
        if (blockWorkers!=null&&blockWorkers.length>=nThreads)
        {
            // A pool that is large enough is already parked, since each worker signalled after its
            // last range, so the count goes straight to nThreads. Workers beyond nThreads stay
            // parked and are not woken.
            finishedCount=nThreads;
            return;
        }

        // Each new thread adds 1 when it first parks. The pool only grows: its kept threads are
        // idle and already count as parked.
        int started=blockWorkers==null ? 0 : blockWorkers.length;
        finishedCount=started;

        // Arrays.copyOf keeps the existing threads in the first slots; the new slots stay null
        // until the loop below fills them.
        blockWorkers = blockWorkers==null ? new ByteMaxFilterThread[nThreads]
                : Arrays.copyOf(blockWorkers, nThreads);
        for (int i=started; i<nThreads; i++)
        {
            blockWorkers[i] = new ByteMaxFilterThread(this);
            // Each started thread calls signalWorker before its first wait, and that call is what
            // the idle wait in process counts.
            blockWorkers[i].start();
        }
    }

    /**
     * Starts the {@link MaxFilterThread2} thread pool.<br>
     * 
     * @param nThreads
     *            the amount of threads to instantiate
     */
    private void startColumnWorkers(int nThreads)
    {
        algorithm=Algorithm.COLUMN;

        /* Reuse the existing pool if it already has at least the requested size */
        if (columnWorkers!=null&&columnWorkers.length>=nThreads)
        {
            finishedCount=nThreads;
            return;
        }

        // The column pool grows by the same scheme as the block pool.
        int started=columnWorkers==null ? 0 : columnWorkers.length;
        finishedCount=started;

        columnWorkers = columnWorkers==null ? new MaxFilterThread2[nThreads]
                : Arrays.copyOf(columnWorkers, nThreads);
        for (int i=started; i<nThreads; i++)
        {
            columnWorkers[i] = new MaxFilterThread2(this);
            columnWorkers[i].start();
        }
    }

    /**
     * Starts the {@link RowWorker2} thread pool.<br>
     * 
     * @param nThreads
     *            the amount of threads to instantiate
     */
    private void startRowWorkers(int nThreads)
    {
        algorithm=Algorithm.ROW;

        /* Reuse the existing pool if it already has at least the requested size */
        if (rowWorkers!=null&&rowWorkers.length>=nThreads)
        {
            finishedCount=nThreads;
            return;
        }

        // The row pool grows by the same scheme as the block pool.
        int started=rowWorkers==null ? 0 : rowWorkers.length;
        finishedCount=started;

        rowWorkers = rowWorkers==null ? new RowWorker2[nThreads]
                : Arrays.copyOf(rowWorkers, nThreads);
        for (int i=started; i<nThreads; i++)
        {
            rowWorkers[i] = new RowWorker2(this);
            rowWorkers[i].start();
        }
    }

    /**
     * This overload follows the same protocol for a set of single-band arrays, publishing
     * srcArrays and dstArrays in place of the flat arrays.
     */
    @Override
    public final void process(Object[] srcArrays, int offset, int length, 
            int step, int dataType, int order,
            Object[] dstArrays, int nThreads)
    {
        if (order<=0)
        {
            throw new IllegalArgumentException("The structuring element order "
                    + "must be positive.");
        }
        this.order=order;

        switch (dataType)
        {
            case Operations.BYTE:
                if (order<=3)
                {
                    startObjRowWorkers(nThreads);
                }
                else
                {
                    startObjBlockWorkers(nThreads);
                }
                break;
            case Operations.DOUBLE:
            case Operations.FLOAT:
            case Operations.INTEGER:
            case Operations.SHORT:
                // Unlike the single-array overload, this choice ignores channels. Order up to 3
                // uses row-copy workers for every type; larger orders use block workers for bytes
                // and column workers for the rest.
                if (order<=3)
                {
                    startObjRowWorkers(nThreads);
                }
                else
                {
                    startObjColumnWorkers(nThreads);
                }
                break;
            default:
                throw new IllegalArgumentException("Object type unknown.");
        }

        // Setting up workers' variables
        this.srcArrays=srcArrays;
        this.dstArrays=dstArrays;
        this.offset=offset;
        this.length=length;
        // channels is fixed at 1 because this overload takes no channel count.
        channels=1;
        this.dataType=dataType;

        synchronized (this)
        {
            /* Wait until all threads are idle */
            while (finishedCount!=nThreads)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // As in the other overload, the reset follows the idle wait so that only this round's
        // signals are counted.
        finishedCount=0;

        int workLoad;

        switch (algorithm)
        {
            case BLOCK:
                workLoad = (offset+length)/nThreads;
                for (int i=0; i<nThreads-1; i++)
                {
                    objBlockWorkers[i].setRange(i*workLoad,(i+1)*workLoad);
                    synchronized (objBlockWorkers[i].lock)
                    {
                        objBlockWorkers[i].lock.notify();
                    }
                }
                objBlockWorkers[nThreads-1].setRange((nThreads-1)*workLoad,
                        offset+length);
                synchronized (objBlockWorkers[nThreads-1].lock)
                {
                    objBlockWorkers[nThreads-1].lock.notify();
                }
                break;
            case ROW:
                // The row split matches the other overload, with the last worker taking the
                // remainder.
                workLoad = length/nThreads;
                for (int i=0; i<nThreads-1; i++)
                {
                    objRowWorkers[i].setRange(i*workLoad,(i+1)*workLoad);
                    synchronized (objRowWorkers[i].lock)
                    {
                        objRowWorkers[i].lock.notify();
                    }
                }
                objRowWorkers[nThreads-1].setRange((nThreads-1)*workLoad,
                        length);
                synchronized (objRowWorkers[nThreads-1].lock)
                {
                    objRowWorkers[nThreads-1].lock.notify();
                }
                break;
            case COLUMN:
                workLoad = (offset+length)/nThreads;
                for (int i=0; i<nThreads-1; i++)
                {
                    objColumnWorkers[i].setRange(i*workLoad,(i+1)*workLoad);
                    synchronized (objColumnWorkers[i].lock)
                    {
                        objColumnWorkers[i].lock.notify();
                    }
                }
                objColumnWorkers[nThreads-1].setRange((nThreads-1)*workLoad,
                        offset+length);
                synchronized (objColumnWorkers[nThreads-1].lock)
                {
                    objColumnWorkers[nThreads-1].lock.notify();
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown algorithm.");
        }

        synchronized (this)
        {
            /* Check that all threads finished processing */
            while (finishedCount!=nThreads)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts the {@link SlidingMaxWorker} thread pool.<br>
     * 
     * @param nThreads
     *            the amount of threads to instantiate
     */
    private void startObjBlockWorkers(int nThreads)
    {
        // The object block pool grows by the same scheme as the block pool.
        algorithm=Algorithm.BLOCK;

        /* Reuse the existing pool if it already has at least the requested size */
        if (objBlockWorkers!=null&&objBlockWorkers.length>=nThreads)
        {
            finishedCount=nThreads;
            return;
        }

        int started=objBlockWorkers==null ? 0 : objBlockWorkers.length;
        finishedCount=started;

        objBlockWorkers = objBlockWorkers==null ? new SlidingMaxWorker[nThreads]
                : Arrays.copyOf(objBlockWorkers, nThreads);
        for (int i=started; i<nThreads; i++)
        {
            objBlockWorkers[i] = new SlidingMaxWorker(this);
            objBlockWorkers[i].start();
        }
    }

    /**
     * Starts the {@link MaxFilterWorker} thread pool.<br>
     * 
     * @param nThreads
     *            the amount of threads to instantiate
     */
    private void startObjColumnWorkers(int nThreads)
    {
        // The object column pool grows by the same scheme as the block pool.
        algorithm=Algorithm.COLUMN;

        /* Reuse the existing pool if it already has at least the requested size */
        if (objColumnWorkers!=null&&objColumnWorkers.length>=nThreads)
        {
            finishedCount=nThreads;
            return;
        }

        int started=objColumnWorkers==null ? 0 : objColumnWorkers.length;
        finishedCount=started;

        objColumnWorkers = objColumnWorkers==null ? new MaxFilterWorker[nThreads]
                : Arrays.copyOf(objColumnWorkers, nThreads);
        for (int i=started; i<nThreads; i++)
        {
            objColumnWorkers[i] = new MaxFilterWorker(this);
            objColumnWorkers[i].start();
        }
    }

    /**
     * Starts the {@link RowCopyWorker} thread pool.<br>
     * 
     * @param nThreads
     *            the amount of threads to instantiate
     */
    private void startObjRowWorkers(int nThreads)
    {
        // The object row pool grows by the same scheme as the block pool.
        algorithm=Algorithm.ROW;

        /* Reuse the existing pool if it already has at least the requested size */
        if (objRowWorkers!=null&&objRowWorkers.length>=nThreads)
        {
            finishedCount=nThreads;
            return;
        }

        int started=objRowWorkers==null ? 0 : objRowWorkers.length;
        finishedCount=started;

        objRowWorkers = objRowWorkers==null ? new RowCopyWorker[nThreads]
                : Arrays.copyOf(objRowWorkers, nThreads);
        for (int i=started; i<nThreads; i++)
        {
            objRowWorkers[i] = new RowCopyWorker(this);
            objRowWorkers[i].start();
        }
    }

    /***************************************************************************/
    /* Protected Methods                                                       */

    /*
     * Worker threads signal this method through this function to indicate that
     * they finished processing
     */
    protected final synchronized void signalWorker()
    {
        // Workers call this while holding their own lock. process is the only method shown that
        // waits on this monitor, and notify wakes it to recheck finishedCount against nThreads.
        finishedCount++;
        notify();
    }
}
