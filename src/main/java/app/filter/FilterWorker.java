/*
 * Computes a grayscale erosion (the minimum over a neighborhood) of interleaved byte data for the
 * rows set by setRange, as a long-lived thread that the owner reuses across requests. On each
 * wake-up, run copies the geometry, padding and the three offset tables from the owner. It then
 * sweeps every band of every assigned row left to right, keeping a 256-bin histogram of the
 * window, so each one-column step only adds the kernelTail samples and removes the kernelHead
 * samples. Border rows and slices go through filterPixel, which checks each neighbor's row and
 * slice; interior rows use an inlined copy without those checks. Calls must come in this order:
 * setRange, a notify on lock, then the owner waits until workerDone reports the pass finished.
 */
package app.filter;

import app.math.shape.NeighborOffset;

import java.util.Arrays;

/**
 * Worker thread of {@link ParallelRankFilter} that erodes a range of rows of a byte image
 * with a sliding histogram.
 */
final class FilterWorker extends Thread {
    
    /**
     * startRow is inclusive and endRow exclusive, both in image rows; run reads them only after it
     * is woken, so they hold the range of the current pass.
     */
    private int startRow;
    private int endRow;
    
    /**
     * Counts of window samples indexed by unsigned byte value 0..255; only this thread touches it,
     * and every row starts from all bins at zero.
     */
    private int[] histogram = null;

    /**
     * Monitor this thread waits on between passes; the owner synchronizes on it and calls notify
     * to start the next pass.
     */
    public Object lock = new Object();
    
    private boolean ready = false;
    
    /**
     * Source of every filter parameter and of the completion counter that workerDone advances.
     */
    private ParallelRankFilter owner;
    
    /**
     * The thread is not started here; the owner calls start and then waits for this worker's first
     * workerDone before handing it rows.
     */
    public FilterWorker(ParallelRankFilter owner) {
        super();
        
        this.owner = owner;
    }
    
    /**
     * Must be called before the worker is notified, since run copies no range of its own. The
     * histogram is allocated once and kept across passes; run clears its contents, not this
     * method.
     */
    public final void setRange(int startRow, int endRow) {
        
        this.startRow = startRow;
        this.endRow = endRow;
        
        if ( (histogram == null) || (histogram.length != 256) ) {
            histogram = null;
            histogram = new int[256];
        }
        
    }
    
    @Override
    public final void run() {
        
        // Each iteration is one filter pass; the break near the end of the case leaves only the
        // switch, so the thread loops back to report and wait again.
        while (true) {

            // workerDone is called while holding lock, and lock.wait releases it, so the owner,
            // which must take lock to notify, cannot send its notify before this thread is
            // waiting; an earlier notify would be lost.
            synchronized (lock) {
                try {
                    // Free the owner to continue:
                    owner.workerDone();
                    // Then suspend again until woken by owner with the next
                    // filter request.
                    lock.wait();
                } catch (InterruptedException per) {
                    per.printStackTrace();
                }
            }
            
            // The parameters of the filtering operations need to be copied
            // from the owner, i.e. any parameter that may have changed with a
            // new filter request...:
            final int mode = owner.mode;

            final int width = owner.width;
            final int height = owner.height;
            final int depth = owner.depth;
            final int stride = owner.stride;
            final int channels = owner.channels;
            // Distance between the starts of consecutive rows in the interleaved array; with width
            // 10 and channels 3 it is 30.
            final int rowSkip = width * channels;
    
            final int padX = owner.padX;
            final int padY = owner.padY;
            final int padZ = owner.padZ;
            
            // px, py and pz end the interior in x, y and z; with width 100 and padX 2, columns
            // 2..97 are swept without column checks.
            final int px = width - padX;
            final int py = height - padY;
            final int pz = depth - padZ;
            
            // row0 is startRow raised to padY and capped at height - 1, and row1 is endRow lowered
            // to py and raised to 0. With height 100 and padY 2, a range [0, 25) gives row0 2 and
            // row1 25, so rows 0 and 1 use filterPixel; a range [75, 100) gives 75 and 98, leaving
            // rows 98 and 99 to filterPixel.
            int row0 = startRow < padY ? padY : startRow;
            row0 = height <= row0 ? height - 1 : row0;
            
            final int row1_ = endRow >= py ? py : endRow;
            final int row1 = row1_ < 0 ? 0 : row1_;      
            
            // Each row's sweep counts on starting from an all-zero histogram; every row also
            // clears it when it finishes.
            Arrays.fill(histogram, 0);
            
    
            // Only Operations.BYTE is handled; any other mode throws out of run, which ends this
            // thread.
            switch (mode) {

                case Operations.BYTE:
                    
                    // Reads come only from srcData and writes go only to dstData; if both were one
                    // array, later pixels would see already eroded neighbors.
                    byte[] dataByte = (byte[]) owner.srcData;
                    byte[] dataByte2 = (byte[]) owner.dstData;
                   
                    // z carries over between the three slice loops, so slices [0, padZ), [padZ,
                    // pz) and [pz, depth) are each visited once. Since the owner sets padZ to 0
                    // and depth to 1, only slice 0 runs, in the middle loop.
                    int z;
                    for (z = 0; z < padZ; z++) {
                        // Front slices go entirely through filterPixel, because their neighbors
                        // may fall before slice 0.
                        for (int y = startRow, i0 = (z * stride + y * width) * channels; y < endRow; y++, i0 += rowSkip) {
                            for ( int band = 0; band < channels; band++) {
                                filterPixel(
                                        dataByte,
                                        width,
                                        height,
                                        depth,
                                        channels,
                                        y,
                                        z,
                                        i0 + band,                                        
                                        owner.kernelHead,
                                        owner.kernelFull,
                                        owner.kernelTail,                                                                
                                        padX, px, 
                                        dataByte2);
                            }
                        }
                    }
                    // Middle slices split their rows into those above row0, the interior [row0,
                    // row1), and those from row1 to endRow.
                    for (; z < pz; z++) {

                        // i0 is the index of column 0, band 0 of row y in slice z; with width 10,
                        // height 10 (stride 100), channels 3, y 2 and z 0 it is 60.
                        int y = startRow;
                        int i0 = (z * stride + y * width) * channels;

                        // rows above the interior
                        for (; y < row0; y++, i0 += rowSkip) {
                            for ( int band = 0; band < channels; band++) {
                                filterPixel(
                                        dataByte,
                                        width,
                                        height,
                                        depth,
                                        channels,
                                        y,
                                        z,
                                        i0 + band,                                         
                                        owner.kernelHead,
                                        owner.kernelFull,
                                        owner.kernelTail,                                                                
                                        padX, px, 
                                        dataByte2);
                            }
                        }
                        // interior rows: no row or slice bounds checks needed
                        for (; y < row1; y++, i0 += rowSkip) {
                            for ( int band = 0; band < channels; band++) {
                            
                                // i0_ is column 0 of the current band; column x of that band is at
                                // i0_ + x * channels, so with i0 60, band 1 and x 4 the index is
                                // 73.
                                final int i0_ = i0 + band;
                                final NeighborOffset[] kernelHead = owner.kernelHead;
                                final NeighborOffset[] kernelFull = owner.kernelFull;
                                final NeighborOffset[] kernelTail = owner.kernelTail;
                                // Starts at the largest byte value, so the first smaller sample
                                // replaces it.
                                int erodedValue =  255;
                                
                                // Column 0 seeds the window from the kernelFull entries with dx >=
                                // 0, since negative dx would fall left of the image. Rows and
                                // slices are not checked, because this path runs only between row0
                                // and row1 and between padZ and pz.
                                for ( int index = 0; index < kernelFull.length; index++) {
                                    final NeighborOffset offset = kernelFull[ index ];

                                    if ( offset.x >= 0 ) {
                                        
                                        // offset.index must be the interleaved index delta of
                                        // (dx, dy, dz), already multiplied by channels. With width
                                        // 10 and channels 3, dx 1 and dy 1 give 33.
                                        final int sourceValue = (dataByte[ i0_ + offset.index ] & 0xFF);
                                        
                                        // The histogram keeps every sample in the window, not only
                                        // the minimum, so the next minimum can be found when
                                        // samples leave.
                                        histogram[ sourceValue ]++;
                                        
                                        if ( sourceValue < erodedValue) {
                                            erodedValue = sourceValue;
                                        }
                                    }
                                }    
                                // The result is written at the same interleaved position as the
                                // centre pixel in the destination.
                                dataByte2[i0_] = (byte) ( erodedValue );
                                // x carries across the left, interior and right column loops. Each
                                // step first adds the samples entering at column x, then removes
                                // those leaving, and writes the current minimum.
                                int x;
                                // across left
                                for (x = 1; x < padX; x++) { 
                                    
                                    // In the left part, entering samples are checked against both
                                    // 0 and width.
                                    for ( int index = 0; index < kernelTail.length; index++) {
                                        final NeighborOffset offset = kernelTail[ index ];

                                        if ( 0 <= ( x + offset.x ) && x + offset.x < width ) {
                                            final int sourceValue = (dataByte[ i0_ + offset.index + x * channels ] & 0xFF);
                                            histogram[ sourceValue ]++;

                                            if ( sourceValue < erodedValue) {
                                                erodedValue = sourceValue;
                                            }
                                        }
                                    }
                                    
                                    // Removal comes after adding, so the minimum only climbs over
                                    // bins that stay empty once the new column is in. With window
                                    // {5, 9}, 7 entering and 5 leaving: 7 is counted first, bin 5
                                    // then empties, and the minimum moves from 5 to 7.
                                    for ( int index = 0; index < kernelHead.length; index++) {
                                        final NeighborOffset offset = kernelHead[ index ];

                                        if ( 0 <= ( x + offset.x ) ) {
                                            histogram[ (dataByte[ i0_ + offset.index + x * channels ] & 0xFF) ]--;

                                            // Advance the minimum past emptied bins:
                                            while ( histogram[ erodedValue ] == 0 ) {
                                                erodedValue++;
                                            }
                                        }
                                    }
                                    dataByte2[i0_ + x * channels] = (byte) ( erodedValue );
                                }
                                // filled interior
                                for ( ; x < px; x++) { 
                                    
                                    // For columns padX through px - 1 every kernel column lies
                                    // inside the row, so kernelTail and kernelHead are applied
                                    // without offset checks.
                                    for ( int index = 0; index < kernelTail.length; index++) {
                                        final int sourceValue = (dataByte[ i0_ + kernelTail[ index ].index + x * channels ] & 0xFF);
                                        histogram[ sourceValue ]++;

                                        if ( sourceValue < erodedValue) {
                                            erodedValue = sourceValue;
                                        }
                                    }    
                                    
                                    for ( int index = 0; index < kernelHead.length; index++) {
                                        histogram[ (dataByte[ i0_ + kernelHead[ index ].index + x * channels ] & 0xFF) ]--;

                                        // Advance the minimum past emptied bins:
                                        while ( histogram[ erodedValue ] == 0 ) {
                                            erodedValue++;
                                        }
                                    }
                                    // The write comes after both updates, so it reflects the
                                    // window centred at column x.
                                    dataByte2[i0_ + x * channels] = (byte) ( erodedValue );
                                }  
                                // across right
                                for ( ; x < width; x++) { 
                                    
                                    for ( int index = 0; index < kernelTail.length; index++) {
                                        final NeighborOffset offset = kernelTail[ index ];

                                        // In the right part, only the far edge can be crossed by
                                        // entering samples, so they are checked against width
                                        // alone.
                                        if ( x + offset.x < width ) {
                                            final int sourceValue = (dataByte[ i0_ + offset.index + x * channels ] & 0xFF);
                                            histogram[ sourceValue ]++;

                                            if ( sourceValue < erodedValue) {
                                                erodedValue = sourceValue;
                                            }
                                        }
                                    }
                                                                            
                                    for ( int index = 0; index < kernelHead.length; index++) {
                                        final NeighborOffset offset = kernelHead[ index ];

                                        // Leaving samples are checked only against column 0, as in
                                        // the left part.
                                        if ( 0 <= ( x + offset.x ) ) {
                                            histogram[ (dataByte[ i0_ + offset.index + x * channels ] & 0xFF) ]--;

                                            // Advance the minimum past emptied bins:
                                            while ( histogram[ erodedValue ] == 0 ) {
                                                erodedValue++;
                                            }
                                        }
                                    }
                                    dataByte2[i0_ + x * channels] = (byte) ( erodedValue );                                                           
                                }                       
                                // flush the histogram
                                Arrays.fill(histogram, 0);
                            }
                                
                        }
                        // rows below the interior
                        for (; y < endRow; y++, i0 += rowSkip) {
                            // Rows from row1 up to endRow may have neighbors past the last row, so
                            // they go back to filterPixel.
                            for ( int band = 0; band < channels; band++) {
                                filterPixel(
                                        dataByte,
                                        width,
                                        height,
                                        depth,
                                        channels,
                                        y,
                                        z,
                                        i0 + band,                                        
                                        owner.kernelHead,
                                        owner.kernelFull,
                                        owner.kernelTail,                                                                
                                        padX, px, 
                                        dataByte2);
                            }
                        }
                    }

                    // Back slices from pz on go entirely through filterPixel, because their
                    // neighbors may fall past the last slice.
                    for (; z < depth; z++) {
                        for (int y = startRow, i0 = (z * stride + y * width) * channels; y < endRow; y++, i0 += rowSkip) {
                            for ( int band = 0; band < channels; band++) {
                                filterPixel(
                                        dataByte,
                                        width,
                                        height,
                                        depth,
                                        channels,
                                        y,
                                        z,
                                        i0 + band,
                                        owner.kernelHead,
                                        owner.kernelFull,
                                        owner.kernelTail,                                                                
                                        padX, px, 
                                        dataByte2);
                            }
                        }
                    }
                    break;

                default:
                    throw new IllegalArgumentException("Color type not yet supported.");
            }
        }
    }
   
    /**
     * Erodes one whole row of one band starting at interleaved index i0, with the same
     * add-then-remove sweep as the inlined interior path in run. It also drops every neighbor
     * whose row falls outside 0..height-1 or whose slice falls outside 0..depth-1. It works on the
     * histogram field and clears it before returning, so calls can follow each other or the
     * inlined path. kernelFull is used only for column 0; padX and px split the column range just
     * as in run.
     */
    private void filterPixel(
            byte[] sourceData,
            int width,
            int height,
            int depth,            
            int channels,
            int y,
            int z,
            int i0,            
            NeighborOffset[] kernelHead,
            NeighborOffset[] kernelFull,
            NeighborOffset[] kernelTail,                                                              
            int padX, int px, 
            byte[] destination) {
        
        int erodedValue =  255;
        
        for ( int index = 0; index < kernelFull.length; index++) {

            final NeighborOffset offset = kernelFull[ index ];

            if ( offset.x >= 0 ) {
                // Out-of-range neighbors are left out rather than replaced, so the minimum at the
                // border covers fewer samples. If none is in range at column 0, the value written
                // there stays 255.
                if ( ( 0 <= (y + offset.y ) ) && ( (y + offset.y ) < height )
                        && ( 0 <= (z + offset.z ) ) && ( (z + offset.z ) < depth ) )
                {
                    final int sourceValue = (sourceData[ i0 + offset.index ] & 0xFF);

                    histogram[ sourceValue ]++;

                    if ( sourceValue < erodedValue) {
                        erodedValue = sourceValue;
                    }
                }
            }
        } 
        
        destination[i0] = (byte) ( erodedValue );
                    
        int x;
        // In the left part, entering samples are checked only against width and leaving ones only
        // against column 0, on top of the row and slice checks.
        for (x = 1; x < padX; x++) { 
            for ( int index = 0; index < kernelTail.length; index++) {
                final NeighborOffset offset = kernelTail[ index ];
                
                if ( ( x + offset.x < width ) && ( 0 <= (y + offset.y ) ) && ( (y + offset.y ) < height )
                        && ( 0 <= (z + offset.z ) ) && ( (z + offset.z ) < depth ) )
                {
                    final int sourceValue = sourceData[ i0 + offset.index + x * channels] & 0xFF;
                    histogram[ sourceValue ]++;

                    if ( sourceValue < erodedValue) {
                        erodedValue = sourceValue;
                    }
                }
            }             
            
            for ( int index = 0; index < kernelHead.length; index++) {
                final NeighborOffset offset = kernelHead[ index ];

                if ( ( 0 <= ( x + offset.x ) ) && ( 0 <= (y + offset.y ) ) && ( (y + offset.y ) < height )
                        && ( 0 <= (z + offset.z ) ) && ( (z + offset.z ) < depth ) )
                {
                    histogram[ (sourceData[ i0 + offset.index + x * channels ] & 0xFF) ]--;

                    // Advance the minimum past emptied bins:
                    while ( histogram[ erodedValue ] == 0 ) {
                        erodedValue++;
                    }
                }
            }             
            destination[i0 + x * channels] = (byte) ( erodedValue );
        }
        
        // Interior columns need no column checks, but the row and slice checks remain, since this
        // row may lie on the border.
        for ( ; x < px; x++) { 
            for ( int index = 0; index < kernelTail.length; index++) {
                final NeighborOffset offset = kernelTail[ index ];
                
                if ( ( 0 <= (y + offset.y ) ) && ( (y + offset.y ) < height ) 
                        && ( 0 <= (z + offset.z ) ) && ( (z + offset.z ) < depth ) )
                {
                    final int sourceValue = (sourceData[ i0 + offset.index + x * channels ] & 0xFF);
                    histogram[ sourceValue ]++;

                    if ( sourceValue < erodedValue) {
                        erodedValue = sourceValue;
                    }
                }
            }              
            
            for ( int index = 0; index < kernelHead.length; index++) {
                final NeighborOffset offset = kernelHead[ index ];

                if ( ( 0 <= ( x + offset.x ) ) && ( 0 <= (y + offset.y ) ) && ( (y + offset.y ) < height )
                        && ( 0 <= (z + offset.z ) ) && ( (z + offset.z ) < depth ) )
                {
                    histogram[ (sourceData[ i0 + offset.index + x * channels ] & 0xFF) ]--;

                    // Advance the minimum past emptied bins:
                    while ( histogram[ erodedValue ] == 0 ) {
                        erodedValue++;
                    }
                
                }
            }                
            destination[i0 + x * channels] = (byte) ( erodedValue );
        }   
        
        // In the right part, entering samples are checked against width and leaving ones against
        // column 0.
        for ( ; x < width; x++) { 
            for ( int index = 0; index < kernelTail.length; index++) {
                final NeighborOffset offset = kernelTail[ index ];
                
                if ( ( x + offset.x < width ) && ( 0 <= (y + offset.y ) ) && ( (y + offset.y ) < height )
                        && ( 0 <= (z + offset.z ) ) && ( (z + offset.z ) < depth ) )
                {
                    final int sourceValue = (sourceData[ i0 + offset.index + x * channels ] & 0xFF);
                    histogram[ sourceValue ]++;

                    if ( sourceValue < erodedValue) {
                        erodedValue = sourceValue;
                    }
                } 
            }              
            
            for ( int index = 0; index < kernelHead.length; index++) {
                final NeighborOffset offset = kernelHead[ index ];

                if ( ( 0 <= ( x + offset.x ) ) && ( 0 <= (y + offset.y ) ) && ( (y + offset.y ) < height )
                        && ( 0 <= (z + offset.z ) ) && ( (z + offset.z ) < depth ) )
                {

                    histogram[ (sourceData[ i0 + offset.index + x * channels ] & 0xFF) ]--;

                    // Advance the minimum past emptied bins:
                    while ( histogram[ erodedValue ] == 0 ) {
                        erodedValue++;
                    }

                }
            }                 
            // Each column's value is written once, after both the add and the remove steps for
            // that column.
            destination[i0 + x * channels] = (byte) ( erodedValue );
        }    
        
        // flush the histogram
        Arrays.fill(histogram, 0);
    }  
}
