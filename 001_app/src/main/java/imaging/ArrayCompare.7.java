package imaging;

import app.pool.BufferPool;
import ij.ImagePlus;
import ij.io.Opener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import tiareader.TIA_Reader;

/**
 * Some functionalities for BufferedImage by comparison with a BufferedImage
 * reference, pixels by pixels.
 * 
 * Reference must be either a BufferedImage either an array.
 * 
 */
@SuppressWarnings("unused")
public class ArrayCompare
{

	public double threshold = -1.0;
	public int channelCount;
	public int height;
	public int depth = -1;

	/**
	 * <p>
	 * Convert a 3-channels RGB image into new one in gray levels.
	 * </p>
	 * <br>
	 * <p>
	 * <b>Recommendations :</b>
	 * </p>
	 * <ul>
	 * <li><strong>Luma :</strong> Y = .299R +.587G +.114B is for standard TV
	 * encoding (Y is for luminance)</li>
	 * <li><strong>GIMP :</strong> I = .2125R +.7154G +.0721B ITU-BT709 is for
	 * more modern HDTV standards.</li>
	 * <li><strong>Estimation :</strong> I = (R+2G+B)>>2 is not as accurate, but
	 * is much faster because you don't have to do floating point</li>
	 * </ul>
	 * 
	 * @param rgb      BufferedImage RGB initial.
	 * @param result   BufferedImage lvl of gray, for store result.
	 * @param standard The recommendation : 0 for Luma, 1 for GIMP, 2 for
	 *                 Estimation.
	 * 
	 * @throws IllegalArgumentException If <code>result</code> is not the same size
	 *                                  that <code>rgb</code>.
	 * 
	 * @see #hasSameSize(BufferedImage, BufferedImage)
	 */
	public static void rgbToGray(BufferedImage rgb, BufferedImage result, int standard)
	{
		if (!hasSameSize(rgb, result))
			throw new IllegalArgumentException("Images have different dimensions.");

		if (result.getType() != BufferedImage.TYPE_BYTE_GRAY)
			throw new IllegalArgumentException("Result image is not byte gray level.");

		int numBands = rgb.getRaster().getNumBands();

		double red;
		double gre;
		double blu;

		switch (standard)
		{
		case 0:
			red = 0.299;
			gre = 0.587;
			blu = 0.114;
			break;
		case 1:
			red = 0.2125;
			gre = 0.7154;
			blu = 0.0721;
			break;
		// The estimation path uses integer shifts and never reads these weights; they are set only
		// so the variables are definitely assigned.
		case 2:
			red = 0.;
			gre = 0.;
			blu = 0.;
			break;
		default:
			throw new IllegalArgumentException("Default: unknow recommandation : " + standard);
		}

		int y, x;
		int w, h;

		h = rgb.getHeight();
		w = rgb.getWidth();

		switch (rgb.getType())
		{
		// For both packed int types the raster bands are ordered red, green, blue, so sample bands
		// 0, 1 and 2 are R, G and B whatever the bit layout.
		case BufferedImage.TYPE_INT_RGB:
		case BufferedImage.TYPE_INT_BGR:
		{
			WritableRaster rgbWR = rgb.getRaster();
			WritableRaster resultWR = result.getRaster();

			if (standard == 2)
			{
				for (y = 0; y < h; y++)
					for (x = 0; x < w; x++)
						resultWR.setSample(x, y, 0, (rgbWR.getSample(x, y, 0) + (rgbWR.getSample(x, y, 1) << 1) + rgbWR.getSample(x, y, 2)) >> 2);
			}
			else
			{
				for (y = 0; y < h; y++)
					for (x = 0; x < w; x++)
						resultWR.setSample(x, y, 0, (int) (red * rgbWR.getSample(x, y, 0) + gre * rgbWR.getSample(x, y, 1) + blu * rgbWR.getSample(x, y, 2) + .5));
			}
		}
			return;
		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:
		{
			// The byte buffer holds pixels as B,G,R or A,B,G,R, so the offset starts at 1 for four
			// bands to skip the alpha byte; rgbDB[offset] is then always blue and rgbDB[offset +
			// 2] red.
			int offset = numBands == 3 ? 0 : 1;

			DataBufferByte db = (DataBufferByte) (rgb.getRaster().getDataBuffer());

			byte[] rgbDB = db.getData();
			db = (DataBufferByte) (result.getRaster().getDataBuffer());
			byte[] resultDB = db.getData();

			if (standard == 2)
			{
				// i advances one byte per pixel in the gray result while offset advances numBands
				// bytes in the source; both arrays are read as packed rows with no padding.
				for (int i = y = 0; y < h; y++)
					for (x = 0; x < w; x++, i++, offset += numBands)
						resultDB[i] = (byte) ((int) (rgbDB[offset] & 0xFF) + ((rgbDB[offset + 1] & 0xFF) << 1) + (rgbDB[offset + 2] & 0xFF) >> 2);
			}
			else
			{
				// The weights are applied in buffer order (blue first, red last), unlike the
				// raster path above. For Luma with B=60, G=200, R=100: 0.114*60 + 0.587*200 +
				// 0.299*100 + .5 = 154.74, stored as 154.
				for (int i = y = 0; y < h; y++)
					for (x = 0; x < w; x++, i++, offset += numBands)
						resultDB[i] = (byte) (blu * (int) (rgbDB[offset] & 0xFF) + gre * (rgbDB[offset + 1] & 0xFF) + red * (rgbDB[offset + 2] & 0xFF) + .5);
			}

			return;
		}
		default:
			throw new IllegalArgumentException("Default: RGB or BGR image required.");
		}
	}

	/***
	 * Fill a gray image by a color's channel.
	 * 
	 * @param rgb           The color image.
	 * @param typeOfChannel The index of the channel to extract.
	 * 
	 * @return The gray image.
	 */
	public static BufferedImage extractChannel(BufferedImage rgb, int typeOfChannel)
	{
		BufferPool bp = BufferPool.getInstance();

		BufferedImage result; // gray

		// The result's buffer type is chosen to follow the source, so that copyChannel's check for
		// matching DataBuffer types can accept the pair.
		switch (rgb.getRaster().getDataBuffer().getDataType())
		{
		case DataBuffer.TYPE_BYTE:
			result = bp.getImage(rgb.getWidth(), rgb.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
			break;
		case DataBuffer.TYPE_INT:
			result = bp.getIntImage(rgb.getWidth(), rgb.getHeight(), 1);
			break;
		case DataBuffer.TYPE_SHORT:
			result = bp.getImage(rgb.getWidth(), rgb.getHeight(), BufferedImage.TYPE_USHORT_GRAY);
			break;
		case DataBuffer.TYPE_FLOAT:
			result = bp.getFloatImage(rgb.getWidth(), rgb.getHeight(), 1);
			break;
		case DataBuffer.TYPE_DOUBLE:
			result = bp.getDoubleImage(rgb.getWidth(), rgb.getHeight(), 1);
			break;
		case DataBuffer.TYPE_USHORT:
		case DataBuffer.TYPE_UNDEFINED:
		default:
			throw new IllegalArgumentException("DataBuffer not supported (yet).");
		}

		copyChannel(rgb, typeOfChannel, result);

		return result;
	}

	/***
	 * Extract in 'dest' one channel/band from 'src'.
	 * 
	 * @param src           The color image.
	 * @param typeOfChannel The index of the channel to extract.
	 * @param dest          The copy receiver.
	 * 
	 */
	public static void copyChannel(BufferedImage src, int typeOfChannel, BufferedImage dest)
	{
		int numBands = src.getRaster().getNumBands();

		if (!hasSameSize(src, dest))
			throw new IllegalArgumentException("Images have different dimensions.");

		// Raw-array copies below require matching element types, so mismatched buffers are
		// rejected before any cast.
		if (src.getRaster().getDataBuffer().getDataType() != dest.getRaster().getDataBuffer().getDataType())
			throw new IllegalArgumentException("Images have different DataBufferType.");

		if (!isColor(src))
			throw new IllegalArgumentException("The RGB image is not a color image.");

		switch (src.getType())
		{
		// Every inner case returns or throws, so control never falls through into the packed int
		// cases below.
		case BufferedImage.TYPE_CUSTOM:
			switch (src.getRaster().getDataBuffer().getDataType())
			{
			case DataBuffer.TYPE_FLOAT:
			{
				DataBufferFloat db = (DataBufferFloat) (src.getRaster().getDataBuffer());

				float[] srcDB = db.getData();

				db = (DataBufferFloat) (dest.getRaster().getDataBuffer());

				float[] destDB = db.getData();

				// This reads the float array as pixel-interleaved with no offset or padding; one
				// destination sample is written per source pixel.
				for (int i = typeOfChannel, j = 0; i < srcDB.length; i += numBands, j++)
					destDB[j] = srcDB[i];
			}
				return;
			case DataBuffer.TYPE_INT:
			{
				WritableRaster srcWR = src.getRaster();
				WritableRaster destWR = dest.getRaster();

				final int w = src.getWidth();
				final int h = src.getHeight();

				for (int y = 0; y < h; y++)
					for (int x = 0; x < w; x++)
						destWR.setSample(x, y, 0, srcWR.getSample(x, y, typeOfChannel));

			}
				return;
			case DataBuffer.TYPE_DOUBLE:
			{
				DataBufferDouble db = (DataBufferDouble) (src.getRaster().getDataBuffer());

				double[] srcDB = db.getData();

				db = (DataBufferDouble) (dest.getRaster().getDataBuffer());

				double[] destDB = db.getData();

				for (int i = typeOfChannel, j = 0; i < srcDB.length; i += numBands, j++)
					destDB[j] = srcDB[i];
			}
				return;
			case DataBuffer.TYPE_BYTE:
			case DataBuffer.TYPE_SHORT:
			case DataBuffer.TYPE_UNDEFINED:
			case DataBuffer.TYPE_USHORT:
			default:
				throw new IllegalArgumentException("DataBuffer type not supported (yet).");
			}
		case BufferedImage.TYPE_INT_RGB:
		case BufferedImage.TYPE_INT_ARGB:
		case BufferedImage.TYPE_INT_BGR:
		{
			WritableRaster srcWR = src.getRaster();
			WritableRaster destWR = dest.getRaster();

			final int w = src.getWidth();
			final int h = src.getHeight();

			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					destWR.setSample(x, y, 0, srcWR.getSample(x, y, typeOfChannel));
		}
			return;
		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:
		{
			DataBufferByte db = (DataBufferByte) (src.getRaster().getDataBuffer());

			byte[] srcDB = db.getData();

			db = (DataBufferByte) (dest.getRaster().getDataBuffer());

			byte[] destDB = db.getData();

			// i starts at the channel index and steps one pixel (numBands samples) at a time. With
			// 3 bands and channel 1, indices 1, 4, 7 go to 0, 1, 2. In byte BGR data, channel 0 is
			// blue, whereas in the int cases band 0 is red.
			for (int i = typeOfChannel, j = 0; i < srcDB.length; i += numBands, j++)
				destDB[j] = srcDB[i];
		}
			return;
		case BufferedImage.TYPE_INT_ARGB_PRE:
		case BufferedImage.TYPE_USHORT_565_RGB:
		case BufferedImage.TYPE_USHORT_555_RGB:
		default:
			throw new IllegalArgumentException("Image type not supported (yet).");
		}
	}

	public static void intToByteImage(BufferedImage src, BufferedImage byteDest)
	{
		// Both casts run before any type check, so a source not backed by ints, or a destination
		// not backed by bytes, fails here with ClassCastException rather than
		// IllegalArgumentException.
		byte[] byteDestDB = ((DataBufferByte) byteDest.getRaster().getDataBuffer()).getData();

		int[] intSrcDB = ((DataBufferInt) src.getRaster().getDataBuffer()).getData();

		int t = 0;
		int j = 0;

		switch (src.getType())
		{
		case BufferedImage.TYPE_CUSTOM: // single band int image to byte gray image
			switch (src.getRaster().getDataBuffer().getDataType())
			{
			case DataBuffer.TYPE_INT:
				if (byteDest.getType() == BufferedImage.TYPE_BYTE_GRAY && src.getRaster().getNumBands() == 1)
				{
					copyToByteArray(intSrcDB, byteDestDB);
					return;
				}
				throw new IllegalArgumentException("Result image type does not match.");
			default:
				throw new IllegalArgumentException("DataBuffer type not supported.");
			}
		// An INT_RGB pixel is 0x00RRGGBB, and 3BYTE_BGR stores B,G,R, so red goes to j + 2. For
		// example, 0x00112233 becomes the bytes 0x33, 0x22, 0x11.
		case BufferedImage.TYPE_INT_RGB: // need return byte image 3 bytes
			if (byteDest.getType() != BufferedImage.TYPE_3BYTE_BGR)
				throw new IllegalArgumentException("Result image type does not match.");

			// Three destination bytes are needed per source int; a 10x10 image needs 300 bytes for
			// 100 ints.
			if (byteDestDB.length != 3 * intSrcDB.length)
				throw new IllegalArgumentException("Images dimensions do not match.");

			while (t < intSrcDB.length)
			{
				int rgb = intSrcDB[t++];

				byteDestDB[j + 2] = (byte) (rgb >> 16 & 0xFF);
				byteDestDB[j + 1] = (byte) (rgb >> 8 & 0xFF);
				byteDestDB[j] = (byte) (rgb & 0xFF);
				j += 3;
			}
			return;
		// ARGB 0xAARRGGBB is written as A,B,G,R: 0x80112233 becomes 0x80, 0x33, 0x22, 0x11.
		case BufferedImage.TYPE_INT_ARGB:
			if (byteDest.getType() != BufferedImage.TYPE_4BYTE_ABGR)
				throw new IllegalArgumentException("Result image type does not match.");

			// The shift by 2 multiplies by 4, one byte each for A, B, G and R.
			if (byteDestDB.length != intSrcDB.length << 2)
				throw new IllegalArgumentException("Images dimensions do not match.");

			while (t < intSrcDB.length)
			{
				int argb = intSrcDB[t++];

				byteDestDB[j] = (byte) (argb >> 24 & 0xFF);
				byteDestDB[j + 3] = (byte) (argb >> 16 & 0xFF);
				byteDestDB[j + 2] = (byte) (argb >> 8 & 0xFF);
				byteDestDB[j + 1] = (byte) (argb & 0xFF);
				j += 4;
			}
			return;
		// An INT_BGR pixel keeps blue in bits 16-23, so writing from the high byte down already
		// gives B,G,R order with no swap.
		case BufferedImage.TYPE_INT_BGR:
			if (byteDest.getType() != BufferedImage.TYPE_3BYTE_BGR)
				throw new IllegalArgumentException("Result image type does not match.");

			if (byteDestDB.length != 3 * intSrcDB.length)
				throw new IllegalArgumentException("Images dimensions do not match.");

			while (t < intSrcDB.length)
			{
				int rgb = intSrcDB[t++];

				byteDestDB[j++] = (byte) (rgb >> 16 & 0xFF);
				byteDestDB[j++] = (byte) (rgb >> 8 & 0xFF);
				byteDestDB[j++] = (byte) (rgb & 0xFF);
			}
			return;
		case BufferedImage.TYPE_INT_ARGB_PRE:
		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:
		case BufferedImage.TYPE_4BYTE_ABGR_PRE:
		case BufferedImage.TYPE_BYTE_INDEXED:
		case BufferedImage.TYPE_BYTE_BINARY:
		case BufferedImage.TYPE_BYTE_GRAY:
		case BufferedImage.TYPE_USHORT_GRAY:
		case BufferedImage.TYPE_USHORT_555_RGB:
		case BufferedImage.TYPE_USHORT_565_RGB:
		default:
			throw new IllegalArgumentException("Image type not supported (wished 'BufferedImage.TYPE_INT_'");
		}
	}

	public static BufferedImage toUShortImage(BufferedImage src)
	{
		int[] intSrcDB;
		short[] shortDestDB;

		BufferedImage result;

		// Only single-band TYPE_CUSTOM images backed by ints are accepted; every other type throws
		// before any pool buffer is taken.
		switch (src.getType())
		{
		case BufferedImage.TYPE_CUSTOM:
			switch (src.getRaster().getDataBuffer().getDataType())
			{
			case DataBuffer.TYPE_INT:
			{
				if ((src.getRaster().getNumBands()) != 1)
					throw new IllegalArgumentException("Single channel/band required to convert CUSTOM images.");

				BufferPool pool = BufferPool.getInstance();

				result = pool.getImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_USHORT_GRAY);

				break;
			}
			default:
				throw new IllegalArgumentException("DataBuffer type not supported.");
			}
			break;
		default:
			throw new IllegalArgumentException("Image type not supported (wished 'BufferedImage.TYPE_INT_'");
		}

		switch (src.getType())
		{
		case BufferedImage.TYPE_CUSTOM:
			switch (src.getRaster().getDataBuffer().getDataType())
			{
			case DataBuffer.TYPE_INT:
				if (result.getType() != BufferedImage.TYPE_USHORT_GRAY || src.getRaster().getNumBands() != 1)
					throw new IllegalArgumentException("Result image type does not match.");

				intSrcDB = ((DataBufferInt) src.getRaster().getDataBuffer()).getData();
				shortDestDB = ((DataBufferUShort) result.getRaster().getDataBuffer()).getData();

				copyToShortArray(intSrcDB, shortDestDB);

				return result;
			default:
				throw new IllegalArgumentException("DataBuffer type not supported.");
			}
		default:
			throw new IllegalArgumentException("Image type not supported;");
		}
	}

	/***
	 * Copy all the bands of an image into a new byte gray image.
	 * 
	 * @param src           The source image.
	 * @param typeOfChannel Not used.
	 * 
	 * @return The copy.
	 */
	public static BufferedImage duplicateImage(BufferedImage src, int typeOfChannel)
	{
		BufferPool bp = BufferPool.getInstance();

		BufferedImage result = bp.getImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_BYTE_GRAY);

		// copyBands requires equal band counts, and the result has a single gray band, so only
		// single-band sources are accepted.
		copyBands(src, result);

		return result;
	}

	/***
	 * Copy in 'dest' all the channels/bands of 'src'.
	 * 
	 * @param src  The source image.
	 * @param dest The copy receiver.
	 * 
	 */
	public static void copyBands(BufferedImage src, BufferedImage dest)
	{
		if (!hasSameSize(src, dest))
			throw new IllegalArgumentException("Images have differents dimensions.");

		WritableRaster srcWR = src.getRaster();
		WritableRaster destWR = dest.getRaster();

		if (srcWR.getNumBands() != destWR.getNumBands())
			throw new IllegalArgumentException("Images have differents number of bands/channels.");

		final int w = src.getWidth();
		final int h = src.getHeight();
		final int nBands = dest.getRaster().getNumBands();

		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				for (int b = 0; b < nBands; b++)
					destWR.setSample(x, y, b, srcWR.getSample(x, y, b));
	}

	public static void setPixels(int[] tab, BufferedImage result)
	{
		// One sample per pixel is required: a 640x480 image needs exactly 307200 values.
		if (result.getHeight() * result.getWidth() != tab.length)
			throw new IllegalArgumentException("result.getHeight()*result.getWidth() != tab.length.");

		switch (result.getType())
		{
		case BufferedImage.TYPE_CUSTOM:
		{
			switch (result.getRaster().getDataBuffer().getDataType())
			{
			case DataBuffer.TYPE_INT:
				System.arraycopy(tab, 0, ((DataBufferInt) result.getRaster().getDataBuffer()).getData(), 0, tab.length);
				return;
			case DataBuffer.TYPE_DOUBLE:
				copyToDoubleArray(tab, ((DataBufferDouble) result.getRaster().getDataBuffer()).getData());
				return;
			case DataBuffer.TYPE_FLOAT:
				copyToFloatArray(tab, ((DataBufferFloat) result.getRaster().getDataBuffer()).getData());
				return;
			case DataBuffer.TYPE_USHORT:
			case DataBuffer.TYPE_SHORT:
			case DataBuffer.TYPE_BYTE:
			case DataBuffer.TYPE_UNDEFINED:
			default:
				throw new IllegalArgumentException("DataBuffer type not supported (yet)");
			}
		}
		case BufferedImage.TYPE_BYTE_GRAY: // by copy
			copyToByteArray(tab, ((DataBufferByte) result.getRaster().getDataBuffer()).getData());
			return;
		case BufferedImage.TYPE_USHORT_GRAY: // by copy
			copyToShortArray(tab, ((DataBufferUShort) result.getRaster().getDataBuffer()).getData());
			return;

		// A binary image packs several pixels per byte, so a flat array copy would not line up;
		// setSample handles the packing.
		case BufferedImage.TYPE_BYTE_BINARY: // one sample per pixel, written through the raster
		{
			int k = 0;

			for (int y = 0; y < result.getHeight(); y++)
				for (int x = 0; x < result.getWidth(); x++, k++)
					result.getRaster().setSample(x, y, 0, tab[k]);
		}
			return;
		case BufferedImage.TYPE_INT_RGB:
		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:
		case BufferedImage.TYPE_4BYTE_ABGR_PRE:
		default:
			throw new IllegalArgumentException("Image type not supported (yet)");
		}
	}

	public static BufferedImage readImage(String name)
	{
		try
		{
			if (name == null)
				throw new NullPointerException("Empty FileName");

			String ext = getExtension(name);

			// A missing extension is replaced by a placeholder so that formatCode always receives
			// a non-null string.
			if (ext == null)
				ext = "000";

			switch (formatCode(ext))
			{
			case 8:
			case 7:
			case 3:
			case 2:
			case 6:
			case 9:
			case 0:
			{
				try
				{
					System.out.print("Reading image (JAI) '" + name + "'");
					System.out.flush();

					final RenderedOp im = JAI.create("fileload", name);

					BufferedImage img = im.getAsBufferedImage();

					System.out.print(" (" + img.getWidth() + "x" + img.getHeight() + " <=> " + img.getWidth() * img.getHeight() + " pixels on " + img.getRaster().getNumBands()
							+ " channel" + (1 < img.getRaster().getNumBands() ? "s" : "") + ", Type " + imageTypeName(img.getType()) + ", DataBuffer"
							+ dataBufferTypeName(img.getRaster().getDataBuffer().getDataType()) + " on " + img.getColorModel().getPixelSize() + " bits)...");
					System.out.flush();

					// Custom byte images from JAI are copied into a standard 3BYTE_BGR or
					// 4BYTE_ABGR image chosen by pixel size, so later code can rely on those typed
					// layouts; other pixel sizes are rejected.
					if (img.getType() == BufferedImage.TYPE_CUSTOM && img.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_BYTE)
					{
						BufferedImage tmp;

						switch (img.getColorModel().getPixelSize())
						{
						case 32:
							tmp = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);

							System.out.print(" converting in type 4BYTE_ABGR...");

							break;
						case 24:
							tmp = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
							System.out.print(" converting in type 3BYTE_BGR...");

							break;
						default:
							throw new IllegalArgumentException("Pixel size not supported (yet).");
						}
						// store
						tmp.setData(img.getData());

						System.out.println(" successfully.");
						System.out.flush();
						return tmp;
					}
					else
					{
						System.out.println(" successfully.");
						System.out.flush();
						im.dispose();
						return img;
					}
				} catch (Exception ex)
				{
					// The escape sequences print the message in red on ANSI terminals and then
					// reset the colour.
					System.out.println("\033[31m FAILED! New try using BioFormat.\033[0m");
					System.out.flush();
					return readImage2(name);
				}
			}
			case 5:
			{
				return characterization.textures.statisticalmatrices.PgmImageIo.read(name);
			}
			case 10:
			{
				ImagePlus im;

				final String src = name;

				System.out.print("Reading image (ImageJ) '" + src + "'");
				System.out.flush();

				if (formatCode(getExtension(src)) == 10)
				{
					TIA_Reader tia = new TIA_Reader();

					im = tia.load(src);
				}
				else
				{
					Opener opener = new Opener();

					im = opener.openImage(src);
				}

				if (im == null)
					throw new IOException("Unable to read '" + src + "'");

				System.out.println(" (" + im.getWidth() + "x" + im.getHeight() + " <=> " + im.getWidth() * im.getHeight() + " pixels on " + im.getNChannels() + " channel"
						+ (1 < im.getNChannels() ? "s" : "") + ", Type " + imageTypeName(im.getBufferedImage().getType()) + ", DataBuffer"
						+ dataBufferTypeName(im.getBufferedImage().getRaster().getDataBuffer().getDataType()) + " on "
						+ im.getBufferedImage().getColorModel().getPixelSize() + " bits)... successfully.");
				System.out.flush();

				BufferedImage bi = im.getBufferedImage();

				return bi;
			}
			default:
			{
				return readImage2(name);
			}
			}
		} catch (Throwable undeclared)
		{
			// checked exceptions are passed on unchanged
			throw rethrow(undeclared);
		}
	}

	public static BufferedImage readImageByName(String name) { return readImageFile(new File(name)); }

	public static BufferedImage readImageFile(File file)
	{
		try
		{
			if (file == null)
				throw new NullPointerException();

			int code = formatCode(getExtension(file.getName()));

			// Code 5 files go straight to the PGM reader and never reach ImageIO.
			if (code == 5)
			{
				return characterization.textures.statisticalmatrices.PgmImageIo.read(file.getAbsolutePath());
			}

			System.out.print("Reading image '" + file + "'");
			System.out.flush();
			BufferedImage img;

			try
			{
				// ImageIO.read returns null when no registered reader accepts the file, so both
				// the exception and the null result fall back to readImage with the absolute path.
				img = ImageIO.read(file);
			} catch (IIOException ex)
			{
				System.out.println("\033[31m FAILED! New try using ReadJAI.\033[0m");
				System.out.flush();
				return readImage(file.getAbsolutePath());
			}

			if (img == null)
			{
				System.out.println("\033[31m FAILED! New try using ReadJAI.\033[0m");
				System.out.flush();
				return readImage(file.getAbsolutePath());
			}

			System.out.print(
					" (" + img.getWidth() + "x" + img.getHeight() + " <=> " + img.getWidth() * img.getHeight() + " pixels on " + img.getRaster().getNumBands() + " channel"
							+ (1 < img.getRaster().getNumBands() ? "s" : "") + ", Type " + imageTypeName(img.getType()) + ", DataBuffer"
							+ dataBufferTypeName(img.getRaster().getDataBuffer().getDataType()) + " on " + img.getColorModel().getPixelSize() + " bits)...");
			System.out.flush();

			// Unlike readImage, any custom image not backed by ints is converted here, not only
			// byte-backed ones, and only pixel sizes of 24 and 32 bits are accepted.
			if (img.getType() == BufferedImage.TYPE_CUSTOM && img.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT)
			{
				BufferedImage tmp;

				switch (img.getColorModel().getPixelSize())
				{
				case 32:
					tmp = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);

					System.out.print(" converting in type 4BYTE_ABGR...");

					break;
				case 24:
					tmp = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
					System.out.print(" converting in type 3BYTE_BGR...");

					break;
				default:
					throw new IllegalStateException("Pixel size not supported (yet).");
				}
				// store
				tmp.setData(img.getData());

				System.out.println(" successfully.");
				System.out.flush();
				return tmp;
			}
			else
			{
				System.out.println(" successfully.");
				System.out.flush();
				return img;
			}
		} catch (Throwable undeclared)
		{
			// checked exceptions are passed on unchanged
			throw rethrow(undeclared);
		}
	}

}
