/*
 * Computes a chamfer-style distance map over a 3D volume, storing for each nonzero voxel a
 * weighted path length to the zero voxels. transform sets the structuring element's stride from
 * the image size, accepts only the type tagged -15, and hands off to tMontanari. tMontanari seeds
 * a float buffer from the voxel data, then updates it in two sweeps using the element's forward
 * and then backward neighbour offsets. The buffer is kept in a field, reused between calls, and
 * exposed through getDistances.
 */
package app.distance;

import app.math.shape.NeighborOffset;

import dv.DataVolume;

import app.morph.StructuringElement2;

import imaging.ArrayCompare;

public final class DistanceTransform {
    /**
     * Set on every transform call and holds the element from the most recent one.
     */
    private StructuringElement2 structuringElement = null;
    /**
     * Result buffer, one float per voxel in the image's flat order; it is reallocated only when
     * the volume size changes.
     */
    private float[] distances = null;

    /**
     * The stride must be set before tMontanari reads the forward and backward offsets, which is
     * why it comes before the type check.
     */
    public final void transform(final DataVolume image, final StructuringElement2 structuringElement) {
        this.structuringElement = structuringElement;
        structuringElement.setStride(image.width, image.height);
        switch (structuringElement.getType()) {
            case -15: // MONTANARI
                tMontanari(image, structuringElement);
                break;
            default:
                throw new IllegalArgumentException("The StructuringElement type must be MONTANARI.");
        }
    }

    /**
     * Returns the internal array itself, so a later transform on a volume of the same size
     * overwrites what an earlier caller is still holding; it is null until the first successful
     * transform.
     */
    public final float[] getDistances() {
        return distances;
    }

    // Two-pass chamfer distance: a forward sweep followed by a backward sweep over all voxels.
    private void tMontanari(final DataVolume image, final StructuringElement2 structuringElement) {
        // A buffer from an earlier call is kept when its length matches, which saves an
        // allocation; it is fully re-seeded below either way.
        if (distances == null || distances.length != image.volumeSize) {
            distances = null;
            distances = new float[image.volumeSize];
        }

        // Voxel data is read as byte, short or int arrays for types 8, 16 and 32; any other type
        // throws after the buffer has already been sized.
        switch (image.type) {
            case 8:
                final byte[] bytes = image.getBytes(0);

                // The mask call gets Float.MAX_VALUE and 0.0f as its fill values for the "!= 0"
                // test. Zero voxels therefore act as sources, and nonzero voxels start out
                // effectively unreached.
                ArrayCompare.compareBytesToFloatMask(bytes, "!=", 0, Float.MAX_VALUE, 0.0f, distances);
                // The forward sweep moves in raster order: i fastest, then j, then k, while kk
                // tracks the flat index. Values written earlier in the sweep are read again later,
                // so one sweep can carry a distance across the whole volume.
                NeighborOffset[] neighbors = structuringElement.getForwardOffsets();
                for (int k = 0, kk = 0; k < image.depth; k++) {
                    for (int j = 0; j < image.height; j++) {
                        for (int i = 0; i < image.width; i++, kk++) {
                            // Zero voxels are skipped, so they keep their seed and are never
                            // changed by either sweep.
                            if (bytes[kk] != 0) {
                                float min = distances[kk];
                                int x, y, z;
                                for (int l = 0; l < neighbors.length; l++) {
                                    final NeighborOffset n = neighbors[l];
                                    // Each neighbour is checked against the volume edges one axis
                                    // at a time. Without this, kk + n.index could wrap into the
                                    // next row or slice or fall outside the array.
                                    if ((x = i + n.x) >= 0 && image.width > x && (y = j + n.y) >= 0 && image.height > y && (z = k + n.z) >= 0 && image.depth > z) {
                                        // Example: a row seeded [0, MAX, MAX, MAX] and an offset
                                        // with x = -1 and distance 1 gives [0, 1, 2, 3] after this
                                        // sweep. MAX plus a small non-negative weight rounds back
                                        // to MAX (or rises to infinity), so it never wins the
                                        // comparison, and an unreached neighbour cannot lower min.
                                        final float t = distances[kk + n.index] + (float) n.distance;
                                        if (t < min) {
                                            min = t;
                                        }
                                    }
                                }
                                // If no neighbour gives a smaller sum, the voxel keeps its current
                                // value.
                                distances[kk] = min;
                            }
                        }
                    }
                }
                // The backward sweep walks in exact reverse order, starting kk at the last index.
                // It picks up sources that lie after a voxel in raster order: a row seeded [MAX,
                // MAX, 0], left unchanged by the forward sweep, becomes [2, 1, 0] here with an x =
                // +1, distance 1 offset.
                neighbors = structuringElement.getBackwardOffsets();
                for (int k = image.depth - 1, kk = image.volumeSize - 1; k >= 0; k--) {
                    for (int j = image.height - 1; j >= 0; j--) {
                        for (int i = image.width - 1; i >= 0; i--, kk--) {
                            if (bytes[kk] != 0) {
                                float min = distances[kk];
                                int x, y, z;
                                for (int l = 0; l < neighbors.length; l++) {
                                    final NeighborOffset n = neighbors[l];
                                    if ((x = i + n.x) >= 0 && image.width > x && (y = j + n.y) >= 0 && image.height > y && (z = k + n.z) >= 0 && image.depth > z) {
                                        final float t = distances[kk + n.index] + (float) n.distance;
                                        if (t < min) {
                                            min = t;
                                        }
                                    }
                                }
                                distances[kk] = min;
                            }
                        }
                    }
                }

                break;
            // Same seeding and two sweeps as the byte case, reading voxels as shorts.
            case 16:
                final short[] shorts = image.getShorts(0);
                ArrayCompare.compareShortsToFloatMask(shorts, "!=", 0, Float.MAX_VALUE, 0.0f, distances);
                // This reassigns the neighbour variable declared in the byte case; a switch body
                // shares one scope, so the declaration still covers this branch.
                neighbors = structuringElement.getForwardOffsets();
                for (int k = 0, kk = 0; k < image.depth; k++) {
                    for (int j = 0; j < image.height; j++) {
                        for (int i = 0; i < image.width; i++, kk++) {
                            if (shorts[kk] != 0) {
                                float min = distances[kk];
                                int x, y, z;
                                for (int l = 0; l < neighbors.length; l++) {
                                    final NeighborOffset n = neighbors[l];
                                    if ((x = i + n.x) >= 0 && image.width > x && (y = j + n.y) >= 0 && image.height > y && (z = k + n.z) >= 0 && image.depth > z) {
                                        final float t = distances[kk + n.index] + (float) n.distance;
                                        if (t < min) {
                                            min = t;
                                        }
                                    }
                                }
                                distances[kk] = min;
                            }
                        }
                    }
                }
                neighbors = structuringElement.getBackwardOffsets();
                for (int k = image.depth - 1, kk = image.volumeSize - 1; k >= 0; k--) {
                    for (int j = image.height - 1; j >= 0; j--) {
                        for (int i = image.width - 1; i >= 0; i--, kk--) {
                            if (shorts[kk] != 0) {
                                float min = distances[kk];
                                int x, y, z;
                                for (int l = 0; l < neighbors.length; l++) {
                                    final NeighborOffset n = neighbors[l];
                                    if ((x = i + n.x) >= 0 && image.width > x && (y = j + n.y) >= 0 && image.height > y && (z = k + n.z) >= 0 && image.depth > z) {
                                        final float t = distances[kk + n.index] + (float) n.distance;
                                        if (t < min) {
                                            min = t;
                                        }
                                    }
                                }
                                distances[kk] = min;
                            }
                        }
                    }
                }
                break;
            // Same seeding and two sweeps again, reading voxels as ints.
            case 32:
                final int[] integers = image.getInts(0);
                ArrayCompare.compareIntsToFloatMask(integers, "!=", 0, Float.MAX_VALUE, 0.0f, distances);
                neighbors = structuringElement.getForwardOffsets();
                for (int k = 0, kk = 0; k < image.depth; k++) {
                    for (int j = 0; j < image.height; j++) {
                        for (int i = 0; i < image.width; i++, kk++) {
                            if (integers[kk] != 0) {
                                float min = distances[kk];
                                int x, y, z;
                                for (int l = 0; l < neighbors.length; l++) {
                                    final NeighborOffset n = neighbors[l];
                                    if ((x = i + n.x) >= 0 && image.width > x && (y = j + n.y) >= 0 && image.height > y && (z = k + n.z) >= 0 && image.depth > z) {
                                        final float t = distances[kk + n.index] + (float) n.distance;
                                        if (t < min) {
                                            min = t;
                                        }
                                    }
                                }
                                distances[kk] = min;
                            }
                        }
                    }
                }
                neighbors = structuringElement.getBackwardOffsets();
                for (int k = image.depth - 1, kk = image.volumeSize - 1; k >= 0; k--) {
                    for (int j = image.height - 1; j >= 0; j--) {
                        for (int i = image.width - 1; i >= 0; i--, kk--) {
                            if (integers[kk] != 0) {
                                float min = distances[kk];
                                int x, y, z;
                                for (int l = 0; l < neighbors.length; l++) {
                                    final NeighborOffset n = neighbors[l];
                                    if ((x = i + n.x) >= 0 && image.width > x && (y = j + n.y) >= 0 && image.height > y && (z = k + n.z) >= 0 && image.depth > z) {
                                        final float t = distances[kk + n.index] + (float) n.distance;
                                        if (t < min) {
                                            min = t;
                                        }
                                    }
                                }
                                distances[kk] = min;
                            }
                        }
                    }
                }
                break;
            // Unsupported voxel types leave distances allocated but not seeded for this call.
            default:
                throw new IllegalArgumentException(
                        "DV type not supported (yet)."
                );
        }
    }
}
