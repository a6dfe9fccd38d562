package processing.registration;

import imaging.ArrayCompare;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Registers the 2D slices of a folder onto one reference slice by integer translation.
 */
public final class SliceRegistration {

	public SliceRegistration() {

	}

	/**
	 * Every slice of inputDir accepted by filter is moved by the translation that makes its first
	 * band closest, in mean absolute difference over the overlap, to the reference slice. The
	 * translation is searched from (0, 0) by unit steps towards the best of the 8 neighbours, at
	 * most iterations steps. The moved slice keeps its name and type, is written to outputDir in
	 * the given format, and the uncovered border is 0.
	 *
	 * @param inputDir folder of the slices
	 * @param referenceName name of the reference slice in inputDir
	 * @param filter selects the slices
	 * @param mask pixels of the reference compared (nonzero), or null for all
	 * @param format format code of ArrayCompare.writeImage
	 * @param iterations maximum number of unit steps
	 * @param outputDir folder of the registered slices, created if missing
	 * @param threads number of slices registered at once
	 */
	public void register(String inputDir, String referenceName, FilenameFilter filter, BufferedImage mask, int format, int iterations,
			String outputDir, int threads) {
		final Raster reference = ArrayCompare.readImageFile(new File(inputDir, referenceName)).getRaster();
		final Raster maskRaster = (mask == null) ? null : mask.getRaster();
		File[] slices = new File(inputDir).listFiles(filter);
		Arrays.sort(slices);
		new File(outputDir).mkdirs();

		ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, threads));
		for (File slice : slices) {
			pool.execute(() -> {
				BufferedImage image = ArrayCompare.readImageFile(slice);
				Raster raster = image.getRaster();
				int dx = 0, dy = 0;
				double best = difference(reference, maskRaster, raster, 0, 0);
				for (int step = 0; step < iterations; step++) {
					int bestX = dx, bestY = dy;
					for (int y = dy - 1; y <= dy + 1; y++) {
						for (int x = dx - 1; x <= dx + 1; x++) {
							double d = difference(reference, maskRaster, raster, x, y);
							if (d < best) {
								best = d;
								bestX = x;
								bestY = y;
							}
						}
					}
					if (bestX == dx && bestY == dy) {
						break;
					}
					dx = bestX;
					dy = bestY;
				}
				BufferedImage moved = new BufferedImage(image.getColorModel(), raster.createCompatibleWritableRaster(),
						image.isAlphaPremultiplied(), null);
				WritableRaster target = moved.getRaster();
				for (int y = 0; y < target.getHeight(); y++) {
					for (int x = 0; x < target.getWidth(); x++) {
						int sx = x + dx, sy = y + dy;
						if (0 <= sx && sx < raster.getWidth() && 0 <= sy && sy < raster.getHeight()) {
							target.setPixel(x, y, raster.getPixel(sx, sy, (double[]) null));
						}
					}
				}
				ArrayCompare.writeImage(moved, new File(outputDir, slice.getName()).getAbsolutePath(), format);
			});
		}
		pool.shutdown();
		try {
			pool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Mean absolute difference of the first bands, reference(x, y) against slice(x + dx, y + dy),
	 * over the overlap (and the mask); no overlap gives positive infinity.
	 */
	private static double difference(Raster reference, Raster mask, Raster slice, int dx, int dy) {
		double sum = 0;
		long count = 0;
		for (int y = 0; y < reference.getHeight(); y++) {
			int sy = y + dy;
			if (sy < 0 || slice.getHeight() <= sy) {
				continue;
			}
			for (int x = 0; x < reference.getWidth(); x++) {
				int sx = x + dx;
				if (sx < 0 || slice.getWidth() <= sx || (mask != null && mask.getSample(x, y, 0) == 0)) {
					continue;
				}
				sum += Math.abs(reference.getSampleDouble(x, y, 0) - slice.getSampleDouble(sx, sy, 0));
				count++;
			}
		}
		return (count == 0) ? Double.POSITIVE_INFINITY : sum / count;
	}

}
