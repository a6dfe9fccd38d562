/*
 * Fills a band of destination rows for each channel of the parent's data, as one of
 * ThreadedMorphEngine's worker threads, for byte, short, int, float and double types. setRange
 * stores the band; run loops forever, signalling the parent, waiting on lock, then reading type,
 * width (offset), height (length), channel count and order from the parent. Each row is first
 * copied from src into dst, then ArrayCompare is called once for each neighbouring row up to order
 * steps above and below. The offsets are shifted by the row distance m, pairing dst column c with
 * column c - m of the row m above and column c + m of the row m below.
 */
package app.filter;

import imaging.ArrayCompare;

/**
 * Worker thread that fills a band of destination rows from the parent's source channels. Each
 * pixel is combined with its neighbours on the same top-left to bottom-right diagonal, up to
 * parent.order steps each way. Rows are written only from src, so bands can be split across
 * workers as long as src and dst are different arrays.
 */
final class RowCopyWorker extends Thread {

    /**
     * Half-open range [start_row, end_row) of image rows this worker writes; rows outside it are
     * only read from src.
     */
    private int start_row, end_row;
    public Object lock = new Object();
    private boolean finished = false;

    private ThreadedMorphEngine parent;

    public RowCopyWorker(ThreadedMorphEngine parent) {

        this.parent = parent;
    }

    public final void setRange(int start_row, int end_row) {

        this.start_row = start_row;
        this.end_row = end_row;
    }

    @Override
    public final void run() {

        while (true) {

            // Wait
            synchronized (lock) {
                try {
                    // Signalling while holding lock means a notify on lock after that signal can
                    // only take the monitor once wait() has released it.
                    parent.signalWorker();
                    lock.wait();
                } catch (InterruptedException e) {
                    // The exception is only printed; the loop then goes on into processing without
                    // waiting again.
                    e.printStackTrace();
                }
            }

            int type = parent.dataType;
            // Each channel is row-major with rows width values apart, so sofs = row * width is a
            // row start.
            int width = parent.offset;
            int height = parent.length;
            int depth = parent.channels;

            switch (type) {

                case Operations.BYTE: // byte

                    for (int d = 0; d < depth; d++) {

                        // Retrieve channel arrays
                        byte[] src_data = (byte[]) parent.srcArrays[d];
                        byte[] dst_data = (byte[]) parent.dstArrays[d];

                        // Loop over selected rows
                        for (int row = start_row, sofs = row * width; row < end_row; row++, sofs += width) {

                            // Copy to destination
                            System.arraycopy(src_data, sofs, dst_data, sofs, width);

                            // Rows before
                            for (int k = -1, ofs = sofs - width; -parent.order <= k && ofs >= 0; k--, ofs -= width) {
                                // The copy before these calls makes the row's own values the
                                // starting point they compare into. For k = -1 the call pairs src
                                // row - 1 from column 0 with the dst row from column 1, width - 1
                                // values; for k = -2, row - 2 from column 0 with columns 2 onward,
                                // width - 2 values. ofs >= 0 stops at the top, so row 0 has no
                                // rows before.
                                ArrayCompare.elementwiseMaxUnsignedByte(src_data, ofs, dst_data, sofs - k, dst_data, sofs - k, width + k);
                            }

                            // Rows behind
                            for (int k = 1, ofs = sofs + width, dofs = sofs; k <= parent.order && row + k < height; k++, ofs += width) {
                                // For k = 1 the src start ofs + k is column 1 of the next row and
                                // the dst start is column 0, so dst column c meets src column c +
                                // 1; row + k < height stops at the last row.
                                ArrayCompare.elementwiseMaxUnsignedByte(src_data, ofs + k, dst_data, dofs, dst_data, dofs, width - k);
                            }
                        }
                    }

                    break;

                case Operations.SHORT: // short

                    for (int d = 0; d < depth; d++) {

                        // Retrieve channel arrays
                        short[] src_data = (short[]) parent.srcArrays[d];
                        short[] dst_data = (short[]) parent.dstArrays[d];

                        // Loop over selected rows
                        for (int row = start_row, sofs = row * width; row < end_row; row++, sofs += width) {

                            // Copy to destination
                            System.arraycopy(src_data, sofs, dst_data, sofs, width);

                            // Rows before
                            for (int k = -1, ofs = sofs - width; -parent.order <= k && ofs >= 0; k--, ofs -= width) {
                                // Same offsets as the byte case; only the ArrayCompare variant
                                // changes with the type.
                                ArrayCompare.elementwiseMaxUnsignedShort(src_data, ofs, dst_data, sofs - k, dst_data, sofs - k, width + k);
                            }

                            // Rows behind
                            for (int k = 1, ofs = sofs + width, dofs = sofs; k <= parent.order && row + k < height; k++, ofs += width) {
                                ArrayCompare.elementwiseMaxUnsignedShort(src_data, ofs + k, dst_data, dofs, dst_data, dofs, width - k);
                            }
                        }
                    }

                    break;

                case Operations.INTEGER: // int

                    for (int d = 0; d < depth; d++) {

                        // Retrieve channel arrays
                        int[] src_data = (int[]) parent.srcArrays[d];
                        int[] dst_data = (int[]) parent.dstArrays[d];

                        // Loop over selected rows
                        for (int row = start_row, sofs = row * width; row < end_row; row++, sofs += width) {

                            // Copy to destination
                            System.arraycopy(src_data, sofs, dst_data, sofs, width);

                            // Rows before
                            for (int k = -1, ofs = sofs - width; -parent.order <= k && ofs >= 0; k--, ofs -= width) {
                                // Shifted starts and lengths width + k keep every pairing inside
                                // the row, so no call reaches the next or previous row's
                                // wrap-around.
                                ArrayCompare.elementwiseMaxInt(src_data, ofs, dst_data, sofs - k, dst_data, sofs - k, width + k);
                            }

                            // Rows behind
                            for (int k = 1, ofs = sofs + width, dofs = sofs; k <= parent.order && row + k < height; k++, ofs += width) {
                                ArrayCompare.elementwiseMaxInt(src_data, ofs + k, dst_data, dofs, dst_data, dofs, width - k);
                            }
                        }
                    }

                    break;

                case Operations.FLOAT: // float

                    for (int d = 0; d < depth; d++) {

                        // Retrieve channel arrays
                        float[] src_data = (float[]) parent.srcArrays[d];
                        float[] dst_data = (float[]) parent.dstArrays[d];

                        // Loop over selected rows
                        for (int row = start_row, sofs = row * width; row < end_row; row++, sofs += width) {

                            // Copy to destination
                            System.arraycopy(src_data, sofs, dst_data, sofs, width);

                            // Rows before
                            for (int k = -1, ofs = sofs - width; -parent.order <= k && ofs >= 0; k--, ofs -= width) {
                                ArrayCompare.elementwiseMaxFloat(src_data, ofs, dst_data, sofs - k, dst_data, sofs - k, width + k);
                            }

                            // Rows behind
                            for (int k = 1, ofs = sofs + width, dofs = sofs; k <= parent.order && row + k < height; k++, ofs += width) {
                                ArrayCompare.elementwiseMaxFloat(src_data, ofs + k, dst_data, dofs, dst_data, dofs, width - k);
                            }
                        }
                    }

                    break;

                case Operations.DOUBLE: // double

                    for (int d = 0; d < depth; d++) {

                        // Retrieve channel arrays
                        double[] src_data = (double[]) parent.srcArrays[d];
                        double[] dst_data = (double[]) parent.dstArrays[d];

                        // Loop over selected rows
                        for (int row = start_row, sofs = row * width; row < end_row; row++, sofs += width) {

                            // Copy to destination
                            System.arraycopy(src_data, sofs, dst_data, sofs, width);

                            // Rows before
                            for (int k = -1, ofs = sofs - width; -parent.order <= k && ofs >= 0; k--, ofs -= width) {
                                ArrayCompare.elementwiseMaxDouble(src_data, ofs, dst_data, sofs - k, dst_data, sofs - k, width + k);
                            }

                            // Rows behind
                            for (int k = 1, ofs = sofs + width, dofs = sofs; k <= parent.order && row + k < height; k++, ofs += width) {
                                // Reads come only from src and writes only go to dst rows inside
                                // the band, so each worker's output depends on none of the others.
                                ArrayCompare.elementwiseMaxDouble(src_data, ofs + k, dst_data, dofs, dst_data, dofs, width - k);
                            }
                        }
                    }

                    break;

                default:

                    // An unknown type code ends this thread, since the exception leaves run
                    // uncaught.
                    throw new IllegalArgumentException("Type not supported (yet).");
            }
        }
    }
}
