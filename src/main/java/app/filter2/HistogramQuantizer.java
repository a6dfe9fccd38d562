package app.filter2;

import app.hist.Histogram;
import dv.DataVolume;
import dv.VolumeStats;
import imaging.ArrayCompare;
import imagestats.ImageStats;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.util.Arrays;

/**
 * An Image quantizer that considers the image gray level histogram and 
 * combines the gray levels as frequently found. Every 
 * (<code>area/numberLevels</code>) pixels are considered a single quantized level.
 *
 */
public class HistogramQuantizer implements ImageFilter {
	private Histogram histogram = new Histogram();
	private int[] lookup = null;
	private int levels = -1;

	/**
	 * @see app.filter2.ImageFilter#filterImage(java.awt.image.BufferedImage, int, int)
	 */
	@Override
	public BufferedImage filterImage(BufferedImage source, int levels, int options) {
		final BufferedImage result = ArrayCompare.createImageLike(source);
		quantizeImage (source, result, levels, options);
		return result;
	}
	/**
	 * Quantizes a specified source image considering a background label 
	 * and a number of levels, and stores the result into another 
	 * specified destination image.
	 * 
	 * @param source the non-null source image to be quantized, which can have either type 
	 * {@link BufferedImage#TYPE_BYTE_GRAY} or {@link BufferedImage#TYPE_USHORT_GRAY}.
	 * @param destination another image of the same dimensions and 
	 * type of the source one, to which the result is written.
	 * @param levels the number of desired output gray levels. The image is quantized 
	 * into {levels} gray levels, plus the background label gray 0.
	 * @param background the background label of the source image.
	 */
	public void quantizeImage (
		final BufferedImage source, 
		final BufferedImage destination, 
		final int levels, 
		final int background) 
	{
		if (!ArrayCompare.isGray(source)) throw new IllegalArgumentException("Gray level image required."); //$NON-NLS-1$
		if (!ArrayCompare.hasSameTypeAndSize(source, destination))
			throw new IllegalArgumentException("Images source and result must have identic dimensions and types."); //$NON-NLS-1$
		this.levels = levels;
		histogram.compute(source);
		final int[] histo = histogram.getBins(0);
		// One lookup entry per possible sample value: 256 for byte images, the larger table
		// otherwise.
		final int lookupSize = (source.getType() == BufferedImage.TYPE_BYTE_GRAY ? 256 : 65536);
		final int sourceArea = (int)ImageStats.countNotEqual(source, 0, background);
		// levels must be positive, since zero throws ArithmeticException. With 1000 counted pixels
		// and 4 levels, a new level starts about every 250 pixels.
		final int stepSize = sourceArea / levels;
		if (lookup == null || lookup.length != lookupSize) {
			lookup = new int[lookupSize];
		} else
			Arrays.fill (lookup, 0);
		int absSum = 0, currentLevel = 1;
		// Values are walked in ascending order with a running pixel count. The value whose count
		// reaches stepSize stays in the current level, and the next value starts the following
		// one. Levels stop at levels, so any leftover values join the last one. When stepSize is
		// 0, each value gets its own level until that cap.
		for (int i = 0; i < lookupSize; i++) {
			// The background value always maps to 0 and adds nothing to the running count.
			if (i == background) { lookup[i] = 0; continue; }
			absSum += histo[i];
			lookup[i] = currentLevel;
			if (absSum >= stepSize) {
				if (currentLevel < levels)
					++currentLevel;
				absSum = 0;
			}
		}
		switch (source.getType()) {
			case BufferedImage.TYPE_BYTE_GRAY:
				byte[] sourceData = ((DataBufferByte)source.getRaster().getDataBuffer()).getData();
				byte[] resultData = ((DataBufferByte)destination.getRaster().getDataBuffer()).getData();
				// Samples are masked to unsigned before indexing, because Java bytes and shorts
				// are signed.
				for (int i = 0; i < sourceData.length; i++)
					resultData[i] = (byte)lookup[sourceData[i]&0xFF];
				break;
			case BufferedImage.TYPE_USHORT_GRAY:
				short[] sourceShorts = ((DataBufferUShort)source.getRaster().getDataBuffer()).getData();
				short[] resultShorts = ((DataBufferUShort)destination.getRaster().getDataBuffer()).getData();
				for (int i = 0; i < sourceShorts.length; i++)
					resultShorts[i] = (short)lookup[sourceShorts[i]&0xFFFF];
				break;
			default:
				throw new IllegalArgumentException ("Image type not supported."); //$NON-NLS-1$
		}
	}
	/**
	 * @see app.filter2.ImageFilter#filterArray(data.ImageData, int, int)
	 */
	@Override
	public DataVolume filterArray(DataVolume source, int levels, int options) {
		final DataVolume result = ArrayCompare.copyDv(source);
		processArray (source, result, levels, options);
		return result;
	}
	/**
	 * @see app.filter2.ImageFilter#processArray(data.ImageData, data.ImageData, int, int)
	 */
	@Override
	public void processArray(DataVolume source, DataVolume dest, int levels, int options) {
		if (!ArrayCompare.hasSameShape(source, dest))
			throw new IllegalArgumentException ("DVs source and result must have equal dimensions and types.");
		if (source.frames != 1) throw new IllegalArgumentException("Only 1 channel required"); //$NON-NLS-1$
		this.levels = levels;
		histogram.computeFromData(source);
		final int[] histo = histogram.getBins(0);
		int l = -1;
		switch (source.type) {
			case 8: l = 256; break;
			case 16: l = 65536; break;
			default:
				throw new IllegalArgumentException ("DV type not supported (yet).");
		}
		final int lookupSize = l;
		final int sourceArea = VolumeStats.countValue(source, 0, options);
		final int stepSize = sourceArea / levels;
		if (lookup == null || lookup.length != lookupSize) {
			lookup = new int[lookupSize];
		} else
			Arrays.fill (lookup, 0);
		int absSum = 0, currentLevel = 1;
		for (int i = 0; i < lookupSize; i++) {
			// Here options is used as the background value.
			if (i == options) { lookup[i] = 0; continue; }
			absSum += histo[i];
			lookup[i] = currentLevel;
			if (absSum >= stepSize) {
				// Same cumulative splitting as in quantizeImage.
				if (currentLevel < levels) ++currentLevel;
				absSum = 0;
			}
		}
		switch (source.type) {
			case 8:
				byte[] sourceData = source.getBytes(0);
				byte[] resultData = dest.getBytes(0);
				for (int i = 0; i < sourceData.length; i++)
					resultData[i] = (byte)lookup[sourceData[i]&0xFF];
				break;
			case 16:
				short[] sourceShorts = source.getShorts(0);
				short[] resultShorts = dest.getShorts(0);
				for (int i = 0; i < sourceShorts.length; i++)
					resultShorts[i] = (short)lookup[sourceShorts[i]&0xFFFF];
				break;
			default:
				throw new IllegalArgumentException ("Image type not supported."); //$NON-NLS-1$
		}
	}
	/* (non-Javadoc)
	 * @see app.filter2.ImageFilter#getSize()
	 */
	@Override
	public int getSize() {
		return levels;
	}
	/* (non-Javadoc)
	 * @see app.filter2.ImageFilter#getName()
	 */
	@Override
	public String getName() {
		return new StringBuilder(getClass().getSimpleName()).append("_").append(getSize()).toString(); //$NON-NLS-1$
	}
}
