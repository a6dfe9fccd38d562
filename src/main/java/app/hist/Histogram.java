package app.hist;

import dv.DataVolume;
import imaging.ArrayCompare;
import imaging.ArrayStatistics;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * Image histogram per channel.
 *		
 * <pre>
 * Keeps per channel and overall the maximum bin count and the
 * indices of the first and last non empty bins.
 * </pre>
 */
public final class Histogram
{

	private int channels		 = -1; 
	private int binCount         = -1;
	/**
	 * -1 excludes nothing, as no bin index is negative. updateStatistics skips this bin.
	 */
	private int excludedValue    = -1;
	private int[][] bins		 = null;

	private int[] channelMaxCount	= null;
	private int maxCount			= 0;

	private int[] channelMaxIndices	= null;
	private int maxIndex			= 0;

	private int[] channelMinIndices	= null;
	private int minIndex			= 0;

	/**
	 * Computes the image histogram without excluding any value.
	 *
	 * @param img
	 */
	public final void compute(final BufferedImage img) 
	{
		this.computeExcluding(img, -1);
	}
	
	/**
	 * Computes the image histogram, not counting samples equal to the
	 * given value (a negative value excludes nothing).
	 *
	 * @param img
	 * @param color excluded sample value
	 */
	public final void computeExcluding(final BufferedImage img, final int color) 
	{
		final int width					= img.getWidth();
		final int height				= img.getHeight();
		final WritableRaster dataRaster	= img.getRaster();

		this.excludedValue = color;

		// consider type
		switch (img.getType()) {

		case BufferedImage.TYPE_CUSTOM:
			
			switch (img.getRaster().getDataBuffer().getDataType()) {
			// int
			case DataBuffer.TYPE_INT:

				final int[] intBuffer = ((DataBufferInt)			img.getRaster().getDataBuffer()).getData();
				// One bin per value from 0 to the maximum, so every sample must be non-negative.
				final int intMax = ArrayStatistics.max(intBuffer);

				// Custom int data is counted as a single channel.
				this.allocate(intMax + 1, 1);

				final int[]  _bins = this.bins[0];
				for (int i = 0; i < intBuffer.length; 			++i) {
					_bins[intBuffer[i]]++;
				}

				if (color >= 0 && color <= intMax) {
					_bins[color] = 0; // drops the excluded value
				}
				this.updateStatistics();
				break;
			case DataBuffer.TYPE_DOUBLE:
					
				final double[] dbleBuffer = ((DataBufferDouble) img.getRaster().getDataBuffer()).getData(); 
				// Samples are truncated toward zero, e.g. 3.7 counts in bin 3.
				final int dbleMax = (int) ArrayStatistics.max(dbleBuffer);

				this.allocate(dbleMax + 1, 1);
				for (int i = 0; i < dbleBuffer.length; ++i) {
				
					final int dbleValue = (int) dbleBuffer[i];
					// Compares the truncated value, so excluding 3 also drops 3.7.
					if (dbleValue == color) { continue; }	
					this.bins[0][dbleValue]++; 
				}
				

				this.updateStatistics();
				
					break;
				default:
					throw new IllegalArgumentException("Default: DataBuffer not supported (yet) for TYPE_CUSTOM images.");
				}
				break;
			
			case BufferedImage.TYPE_INT_RGB:
			case BufferedImage.TYPE_INT_BGR:
			
				// Three bands of 0 to 255, read through the raster one sample at a time. A
				// negative color never matches.
				this.allocate(256, 3);
				for (int y = 0; y < height; ++y) {
					for (int x = 0; x < width; ++x) {
						for (int c = 0; c < 3; ++c) {
							if (dataRaster.getSample(x, y, c) != color) {
								this.bins[c][dataRaster.getSample(x, y, c)]++;
							}
						}
					}
				}
				break;

			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_4BYTE_ABGR:
			
				// interleaved bytes, one bin array per band
				byte bytePixels[] = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
				// Bytes are stored in reverse band order: byte c of a pixel goes to band channels - 1 - c.
				int channels = dataRaster.getNumBands();
				
				this.allocate(256, channels);
				int i = 0;
				// The do-while reads at least one pixel, so it assumes the buffer is not empty.
				do {
					for (int c = 0; c < channels; ++c) {
						// Masking turns signed bytes into 0 to 255, e.g. byte -1 counts in bin
						// 255.
						this.bins[channels - 1 - c][bytePixels[i++] & 0xFF]++;
					}
				} while (i < bytePixels.length);
				
				if (color >= 0) {
					for (int c = 0; c < channels; ++c) {
						this.bins[c][color] = 0;
					}
				}
				break;

			case BufferedImage.TYPE_BYTE_GRAY:
			
				bytePixels = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
				this.allocate(256, 1);
				int[] _bins = this.bins[0];
				for (int p = 0; p < bytePixels.length; ++p) {
					_bins[bytePixels[p] & 0xFF]++;
				}
				
				if (color >= 0) {
					_bins[color] = 0; // drops the excluded value
				}
				this.updateStatistics();
				break;

			case BufferedImage.TYPE_USHORT_GRAY:
			
				final short[] shortPixels = ((DataBufferUShort) img.getRaster().getDataBuffer()).getData();
				// 65536 bins cover every unsigned 16-bit sample.
				this.allocate(65536, 1);
				_bins = this.bins[0];
				for (int p = 0; p < shortPixels.length; ++p) {
					_bins[shortPixels[p] & 0xFFFF]++; // unsigned 16 bit value
				}

				if (color >= 0) {
					_bins[color] = 0; // drops the excluded value
				}				
				this.updateStatistics();
				
				break;

			case BufferedImage.TYPE_BYTE_BINARY:
			
				// Only two bins, so samples must be 0 or 1.
				this.allocate(2, 1);
				for (int y = 0; y < height; ++y) {
					for (int x = 0; x < width; ++x) {
						if (dataRaster.getSample(x, y, 0) != color) {
							this.bins[0][dataRaster.getSample(x, y, 0)]++;
						}
					}
				}
				
				break;
				
			default:
				throw new IllegalArgumentException("Default: Format not supported (yet): " + img.getType() + " <=> " + ArrayCompare.imageTypeName(img.getType()));
		}
		// Runs for every type. The RGB, interleaved byte and binary branches rely on it; the
		// others repeat it with the same result.
		this.updateStatistics();
	}

	/**
	 * Computes the histogram of a data volume, one channel per frame.
	 *
	 * @param dv
	 */
	public final void computeFromData(final DataVolume dv) 
	{
		this.excludedValue = -1;

		// consider type
		switch (dv.type) {

			case 8: // byte samples
		
				// One channel per frame, each with its own 256 bins.
				this.allocate(256, dv.frames);
				for (int f = 0; f < dv.frames; ++f) {
					
					byte bytePixels[] = dv.getBytes(f);	
					int intVal = 0;
					int _bins[] = this.bins[f];

					// Counts the first dv.volumeSize samples of each frame.
					for (int p = 0; p < dv.volumeSize; ++p) {
						intVal = bytePixels[p] & 0xFF;
						
						if (intVal == -1) {
							continue;
						}
						_bins[intVal]++;
					}
				}
				break;

			case 16: // short samples
				
				this.allocate(65536, dv.frames);
				
				for (int f = 0; f < dv.frames; ++f) {
					
					short shortPixels[] = dv.getShorts(f);	
					int intVal = 0;
					int _bins[] = this.bins[f];

					for (int p = 0; p < dv.volumeSize; ++p) {
						intVal = shortPixels[p] & 0xFFFF;	
						
						if (intVal == -1) {
							continue;
						}
						_bins[intVal]++;
					}
				}
				
				break;

			default:
				throw new IllegalArgumentException("Default: DV type not supported (yet).");
		}
		this.updateStatistics();
	}

	/**
	 * Method getMinIndex.
	 * @return int, index of first non zero histgram entry
	 */
	public final int getMinIndex() { 
		return this.minIndex; 
	}

	/**
	 * Method getMaxIndex.
	 * @return int, index of last non zero histgram entry
	 */
	public final int getMaxIndex() { 
		return this.maxIndex; 
	}

	/**
	 * Method getChannelMinIndices.
	 * @return int[channel] index of first non zero entry
	 */
	public final int[] getChannelMinIndices() { 
		// Returns the internal array, which changes on the next compute.
		return this.channelMinIndices;
	}

	/**
	 * Method getChannelMaxIndices.
	 * @return int[channel] index of last non zero entry
	 */
	public final int[] getChannelMaxIndices() { 
		return this.channelMaxIndices;
	}

	/**
	 * Method getBins.
	 */
	public final int[] getBins(final int ch) { 
		// Returns the internal bin array, not a copy; it is cleared and refilled by the next
		// compute.
		return this.bins[ch];
	}

	/**
	 * Recomputes per channel and overall the maximum count and the
	 * first and last non empty bin, skipping the excluded value.
	 */
	private void updateStatistics() 
	{
		// fill in not present values
		Arrays.fill(this.channelMaxCount, -1);
		// Sentinels mark empty channels: max count and max index -1, min index binCount+1. A
		// channel with no counted bin keeps its min above its max.
		Arrays.fill(this.channelMaxIndices, -1);
		Arrays.fill(this.channelMinIndices, this.binCount+1);

		// Example: counts only at 10 and 200 give minIndex 10 and maxIndex 200.
		this.minIndex	= binCount+1;
		this.maxIndex	= -1;
		this.maxCount	= -1;
	
		for (int c = 0; c < this.channels; ++c) {
		
			// single scan with branches
			final int[] _bins	= this.bins[c];
			for (int i = 0; i < this.binCount; ++i) {	

				// The excluded bin is skipped even where a branch counted it.
				if ((_bins[i] <= 0) || (i == this.excludedValue)) {	
					continue;
				}

				if (_bins[i] > this.channelMaxCount[c]) {
					this.channelMaxCount[c] = _bins[i];
				}

				if (i < this.channelMinIndices[c]) {
					this.channelMinIndices[c] = i;
				}
				
				if (i > this.channelMaxIndices[c]) {
					this.channelMaxIndices[c] = i; 
				}
			}

			// Overall values are the extremes over channels. An empty channel keeps its sentinels
			// and leaves them unchanged.
			if (this.channelMaxCount[c] > this.maxCount) {
				this.maxCount = this.channelMaxCount[c];
			}

			if (this.channelMinIndices[c] < this.minIndex) {
				this.minIndex = this.channelMinIndices[c]; 
			}
			if (this.channelMaxIndices[c] > this.maxIndex) {
				this.maxIndex = this.channelMaxIndices[c]; 
			}
		}
	}

	/**
	 * Method allocate.
	 * Reallocates the arrays when the sizes change and clears the bins.
	 * @param binCount
	 * @param channels
	 */
	private void allocate(final int binCount, final int channels) {

		// Arrays are reused when sizes match; bins are cleared on every call.
		if ((this.binCount != binCount) || (this.channels != channels)) {

			this.binCount	= binCount;
			this.channels	= channels;
			
			this.bins = null;
			this.bins = new int[channels][this.binCount];

			this.channelMaxCount = null;
			this.channelMaxCount = new int[channels];

			this.channelMaxIndices = null;
			this.channelMaxIndices = new int[channels];
			
			this.channelMinIndices = null;
			this.channelMinIndices = new int[channels];
		} 
		ArrayCompare.clearIntMatrix(this.bins, 0);
	}
}
