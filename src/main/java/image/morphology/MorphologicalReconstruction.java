package image.morphology;

import app.math.shape.NeighborOffset;
import app.morph.StructuringElement;
import imaging.ArrayCompare;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;

/**
 * <p>
 * Title: MorphologicalReconstruction.java
 * </p>
 * <p>
 * Description: This class contains the implementation of a morphological
 * reconstruction by dilation driven by a priority queue. It supports byte and
 * unsigned short grayscale masks with int label markers.
 * </p>
 * 
 */
public final class MorphologicalReconstruction {

    /**
     * Image width.
     */
    private int width = -1;

    /** Queue sequence number. */
    private int sequence = 0;

    /** Used to keep track of the state of each image pixel. */
    private int[] state = null;

    /** State enumeration */
    private static final int UNVISITED = 0;
    private static final int INQUEUE = 1;
    private static final int INTERIOR = 2;
    private static final int BOUNDARY = 3;

    /** The image where the dilated image will be stored. */
    private BufferedImage result = null;

    /** The image that contains the label markers. */
    private BufferedImage markers = null;

    /**
     * Linear offsets of the structuring element neighbors, in the order returned by
     * getNeighbors(), so entry i belongs to neighbor i.
     */
    private List offsets = null;

    /**
     * List of pending neighbor pixels. Defined this way to save some reinitializing time.
     */
    private List pending = null;

    /**
     * Adds marker pixels to the queue.
     * 
     * @param f
     *            the <code>BufferedImage</code> fMask to be processed.
     * @param queue
     *            <code>Priority Queue</code> to add pixels.
     * @param leftBound
     *            the left bound for processing.
     * @param topBound
     *            the top bound for processing.
     * @param rightBound
     *            the right bound for processing.
     * @param bottomBound
     *            the bottom bound for processing.
     */
    private void seedQueue(BufferedImage f, PriorityQueue queue, int leftBound, int topBound, int rightBound, int bottomBound) {
        PixelQueueEntry pixelQueueEntry;
        int i = leftBound;
        int j = topBound;
        // Linear index of (leftBound, topBound); e.g. width 10, leftBound 3 and topBound 2 give
        // 23.
        int index = this.width * topBound + leftBound;
        // Added after each row to jump from rightBound to leftBound of the next row; width 10,
        // left 3 and right 8 step 5 inside the row plus diff 5, one full row.
        int diff = this.width - rightBound + leftBound;

        // Restarts the tie order, so equal mask values leave the queue in insertion order.
        this.sequence = 0;

        int markersTypeInt[] = ((DataBufferInt) markers.getRaster().getDataBuffer()).getData();

        // Pixels outside the bounds keep -1, which matches no state, so they are never queued and
        // never turned into boundary.
        Arrays.fill(state, -1);

        switch (f.getType()) {
        case BufferedImage.TYPE_BYTE_GRAY: {
            // Load grayscale mask.
            final DataBufferByte maskDB = (DataBufferByte) f.getRaster().getDataBuffer();
            final byte[] maskTypeByte = maskDB.getData();
            for (j = topBound; j < bottomBound; j++) {
                for (i = leftBound; i < rightBound; i++ , index++) {
                    // Every nonzero marker label is a seed; its mask value, read unsigned as
                    // 0..255, is its priority.
                    if (markersTypeInt[index] != 0) {
                        pixelQueueEntry = new PixelQueueEntry(this, i, j, 0, index, maskTypeByte[index] & 0x000000FF, sequence++);
                        queue.add(pixelQueueEntry);
                        state[index] = INTERIOR;
                    } else {
                        state[index] = UNVISITED;
                    }
                }
                index += diff;
            }
            break;
        }
        case BufferedImage.TYPE_USHORT_GRAY: {
            final DataBufferUShort maskDBShort = (DataBufferUShort) f.getRaster().getDataBuffer();
            final short[] maskTypeShort = maskDBShort.getData();
            for (j = topBound; j < bottomBound; j++) {
                for (i = leftBound; i < rightBound; i++ , index++) {
                    if (markersTypeInt[index] != 0) {
                        // The unsigned read gives 0..65535 instead of a negative short.
                        pixelQueueEntry = new PixelQueueEntry(this, i, j, 0, index, maskTypeShort[index] & 0x0000FFFF, sequence++);
                        queue.add(pixelQueueEntry);
                        state[index] = INTERIOR;
                    } else {
                        state[index] = UNVISITED;
                    }
                }
                index += diff;
            }
            break;
        }
        default:
            throw new IllegalArgumentException("Image type not supported (yet).");
        }
    }

    /**
     * Main propagation routine for the morphological reconstruction.
     * 
     * @param f
     *            the <code>BufferedImage</code> fMask to be processed.
     * @param queue
     *            <code>Priority Queue</code> to add pixels.
     * @param SE
     *            the structuring element used to process the image.
     * @param leftBound
     *            the left bound for processing.
     * @param topBound
     *            the top bound for processing.
     * @param rightBound
     *            the right bound for processing.
     * @param bottomBound
     *            the bottom bound for processing.
     */
    private void propagate(BufferedImage f, PriorityQueue queue, StructuringElement SE, int leftBound, int topBound, int rightBound, int bottomBound) {
        PixelQueueEntry pixelQueueEntry, pqEntry2;
        NeighborOffset[] neighbors = SE.getElements();
        int x, y, i, dx, dy, offset, index, newX, newY;
        final int length = neighbors.length;

        /* Load neighbor offsets, one per neighbor. */
        if (this.offsets == null) {
            // Capacity is twice the neighbor count, but only one offset per neighbor is added.
            this.offsets = new ArrayList(length << 1);
        } else {
            this.offsets.clear();
        }
        for (final NeighborOffset element : neighbors) {
            // Offset is dx + dy * width; e.g. width 10 and (dx, dy) = (-1, 1) give 9.
            this.offsets.add(element.x + element.y * this.width);
        }

        /**
         * Since we do not know exactly how many pending pixels there will be, we initialize with the maximum it could
         * be, i.e. the dimensions of the image.
         */
        if (this.pending == null) {
            this.pending = new ArrayList(f.getHeight() * f.getWidth());
        } else {
            this.pending.clear();
        }

        final int markersInt[] = ((DataBufferInt) markers.getRaster().getDataBuffer()).getData();
        // These receive the samples of the mask f, not of the markers; they supply the priorities
        // of newly queued pixels.
        byte markersByte[] = null;
        short markersShort[] = null;
        switch (f.getType()) {
        case BufferedImage.TYPE_BYTE_GRAY:
            markersByte = ((DataBufferByte) f.getRaster().getDataBuffer()).getData();
            break;
        case BufferedImage.TYPE_USHORT_GRAY:
            markersShort = ((DataBufferUShort) f.getRaster().getDataBuffer()).getData();
            break;
        default:
            throw new IllegalArgumentException("Image type not supported (yet).");
        }

        // Process the pixels in the queue.
        while (!queue.isEmpty()) {
            // Lowest mask value first; equal values in the order they were queued.
            pixelQueueEntry = (PixelQueueEntry) queue.poll();
            index = pixelQueueEntry.index;
            x = pixelQueueEntry.x;
            y = pixelQueueEntry.y;

            // Set before the scan, so a label mismatch below can still turn it into BOUNDARY.
            state[index] = INTERIOR;

            /**
             * Check neighbors. First pass: collect unvisited neighbors and compare the label of the current pixel with
             * the labels of already labeled neighbors; a pixel touching a different label is declared a boundary pixel.
             * Second pass: add the collected neighbors to the queue.
             */
            i = 0;
            /** First pass. */
            for (final NeighborOffset element : neighbors) {
                dx = element.x;
                dy = element.y;
                // ignore position X,Y
                if (dx != 0 || dy != 0) {
                    newX = (x + dx);
                    newY = (y + dy);
                    // Testing x and y separately keeps a pixel in the last column from reaching
                    // the first column of the next row through its linear offset.
                    if ((leftBound <= newX) && (newX < rightBound) && (topBound <= newY) && (newY < bottomBound)) {
                        // inside image domain and inside structuring element
                        offset = (Integer) this.offsets.get(i);
                        // If neighbor is outside or inside the queue, it is discarded.
                        if (this.state[index + offset] == UNVISITED) {
                            // Neighbors already INQUEUE are skipped, so no pixel enters the queue
                            // twice.
                            pending.add(index + offset);
                        } else if (this.state[index + offset] == INTERIOR) {
                            // When the pixel is located on the boundary of one or more labeled regions, we
                            // arbitrarily assign the label of one of them to the unlabeled pixel.
                            if (markersInt[index] == 0) {
                                // The first INTERIOR neighbor in structuring element order decides
                                // the label; a later neighbor with another label still makes this
                                // pixel BOUNDARY.
                                markersInt[index] = markersInt[index + offset];
                            } else {
                                if (markersInt[index] != markersInt[index + offset]) {
                                    // A BOUNDARY pixel does not spread: the second pass is skipped
                                    // and its pending neighbors are dropped.
                                    this.state[index] = BOUNDARY;
                                }
                            }
                        }
                    }
                }
                // Counted for every neighbor, including the center, so i stays aligned with the
                // offsets list.
                i++;
            }
            /** Second pass. */
            if ((this.state[index] == INTERIOR) && !pending.isEmpty()) {
                // The mask value of each pending pixel is its priority in the queue.
                switch (f.getType()) {
                case BufferedImage.TYPE_BYTE_GRAY:
                    for (int iter = 0; iter != pending.size(); iter++) {
                        int pendingPos = (Integer) pending.get(iter);
                        // Linear index back to coordinates; width 10 and pendingPos 23 give y 2, x
                        // 3.
                        y = pendingPos / this.width;
                        x = pendingPos % this.width;
                        pqEntry2 = new PixelQueueEntry(this, x, y, 0, pendingPos, markersByte[pendingPos] & 0x000000FF, this.sequence++);

                        queue.add(pqEntry2);
                        this.state[pendingPos] = INQUEUE;
                    }
                    break;
                case BufferedImage.TYPE_USHORT_GRAY:
                    for (int iter = 0; iter != pending.size(); iter++) {
                        int pendingPos = (Integer) pending.get(iter);
                        y = pendingPos / this.width;
                        x = pendingPos % this.width;
                        pqEntry2 = new PixelQueueEntry(this, x, y, 0, pendingPos, markersShort[pendingPos] & 0x0000FFFF, this.sequence++);

                        queue.add(pqEntry2);
                        state[pendingPos] = INQUEUE;
                    }
                    break;
                default:
                    break;
                }
            }
            // Cleared on every iteration, also when the pixel became BOUNDARY and nothing was
            // queued.
            pending.clear();
        }
        // Consider all non labeled pixels as boundary.
        for (i = 0; i < markersInt.length; i++) {
            if (this.state[i] == UNVISITED) {
                this.state[i] = BOUNDARY;
            }
        }
    }

    /**
     * This method makes the reconstruction by dilation of a <code>BufferedImage</code>.
     * 
     * @param imMask
     *            the <code>BufferedImage</code> to be used as mask.
     * @param imMarkers
     *            the <code>BufferedImage</code> to be used as marker.
     * @param SE
     *            the structuring element used for the reconstruction.
     */
    public final void reconstruct(BufferedImage imMask, BufferedImage imMarkers, StructuringElement SE) {
        /* Variables. */
        final int x0 = 0, y0 = 0;
        final int x1 = imMask.getWidth();
        final int y1 = imMask.getHeight();
        PriorityQueue queue;
        /* Parametric check. */
        // 8-connexity forces a SQUARE; 4-connexity forces a DISK;
        if (!ArrayCompare.hasSameSize(imMask, imMarkers)) {
            throw new IllegalArgumentException("Images have different dimensions.");
        }
        if (SE.getOrder() != 1) {
            throw new IllegalArgumentException("Structuring element is not unitary (order = 1).");
        }
        if ((SE.getType() != -1) && (SE.getType() != -2)) {
            throw new IllegalArgumentException("The structuring element must be of " + "type SQUARE (8-connexity) or " + "DISK (4-connexity).");
        }
        // seedQueue and propagate cast the working copy's buffer to DataBufferInt, so any other
        // buffer type would fail there.
        if (imMarkers.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT) {
            throw new IllegalArgumentException("The imMarkers must have a DataBuffer of " + "type int (DataBuffer.TYPE_INT).");
        }
        /* Initialization. */
        this.width = imMask.getWidth();
        imMask.getHeight();
        // Initial capacity is three quarters of the pixel count, e.g. 100 x 100 gives 7500. Below
        // 4 pixels it is raised to 1, since PriorityQueue rejects 0 with IllegalArgumentException.
        queue = new PriorityQueue(Math.max(1, (x1 * y1 >> 2) * 3));

        // state is reused across calls while the buffer size matches; seedQueue rewrites every
        // entry.
        if (state == null || imMask.getRaster().getDataBuffer().getSize() != state.length) {
            state = new int[imMask.getRaster().getDataBuffer().getSize()];
        }

        // result is reused across calls and cleared to 0, so only BOUNDARY pixels end up nonzero.
        if ((this.result == null) || (!ArrayCompare.hasSameTypeAndSize(imMask, this.result))) {
            this.result = ArrayCompare.createImageLike(imMask);
        } else {
            ArrayCompare.clearImage(this.result, 0x00000000);
        }
        if ((this.markers == null) || (!ArrayCompare.hasSameTypeAndSize(imMarkers, this.markers))) {
            this.markers = ArrayCompare.createImageLike(imMarkers);
        }
        // propagate writes labels into this.markers rather than into imMarkers.
        ArrayCompare.copyPixels(imMarkers, markers);

        /* Seed the queue with marker pixels. */
        seedQueue(imMask, queue, x0, y0, x1, y1);

        /**
         * Propagate flat zones. This stage is important to make sure the adjoining zones are treated propertly. Pending
         * zones are pushed to the queue.
         */
        propagate(imMask, queue, SE, x0, y0, x1, y1);

        // Compare the markers with -1 and write the outcome back to the markers.
        ArrayCompare.applyOperation(this.markers, "!=", -1, this.markers, 0, this.markers);

        /* Release the priority queue. */
        queue.clear();

        byte resultByte[] = null;
        short resultShort[] = null;

        // Mark the boundary pixels in the result.
        switch (imMask.getType()) {
        case BufferedImage.TYPE_BYTE_GRAY:
            resultByte = ((DataBufferByte) this.result.getRaster().getDataBuffer()).getData();
            for (int i = 0; i < this.state.length; i++) {
                // Label as max
                if (this.state[i] == BOUNDARY) {
                    // Boundary pixels get the maximum value 255; all others stay 0.
                    resultByte[i] = (byte) 0xFF;
                }
            }
            break;
        case BufferedImage.TYPE_USHORT_GRAY:
            resultShort = ((DataBufferUShort) this.result.getRaster().getDataBuffer()).getData();
            for (int i = 0; i < this.state.length; i++) {
                // Label as max
                if (this.state[i] == BOUNDARY) {
                    // 0xFFFF reads back unsigned as 65535.
                    resultShort[i] = (short) 0xFFFF;
                }
            }
            break;
        default:
            throw new IllegalArgumentException("Image type not supported (yet).");
        }
    }

    /**
     * @return the result
     */
    public final BufferedImage getResult() {
        // The same image is returned across calls and is overwritten by the next reconstruct with
        // matching type and dimensions.
        return result;
    }

    /**
     * @return the markers
     */
    public final BufferedImage getMarkers() {
        // Holds the labels spread by propagate after applyCondition; it is reused across calls as
        // well.
        return markers;
    }
}
