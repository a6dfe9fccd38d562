package app.distance;

import static org.junit.Assert.assertEquals;

import app.morph.StructuringElement2;
import dv.DataVolume;
import java.util.Arrays;
import org.junit.Test;

public class DistanceTransformTest {

	/** Distances to the single zero voxel of a 7x7x7 byte volume, as the 3D distance zone matrix computes them. */
	@Test
	public void vectorSetGivesEuclideanDistancesInThreeDimensions() {
		DataVolume volume = new DataVolume(7, 7, 7, 1, 8);
		Arrays.fill(volume.getBytes(0), (byte) 255);
		volume.getBytes(0)[volume.index(3, 3, 3)] = 0;

		DistanceTransform transform = new DistanceTransform();
		transform.transform(volume, new StructuringElement2(new Object[] {3, -15}));
		float[] d = transform.getDistances();

		assertEquals(0f, d[volume.index(3, 3, 3)], 1e-6);
		assertEquals(1f, d[volume.index(3, 3, 4)], 1e-6);
		assertEquals(Math.sqrt(3), d[volume.index(2, 4, 2)], 1e-5);
		assertEquals(3f, d[volume.index(0, 3, 3)], 1e-5);
		assertEquals(Math.sqrt(14), d[volume.index(4, 5, 6)], 1e-5);
	}
}
