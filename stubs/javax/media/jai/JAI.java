// A small stand-in for outside code no registry serves (Java Advanced Imaging): only the
// "fileload" and "filestore" operations imaging.ArrayCompare calls, handing on to javax.imageio.
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

public final class JAI
{
	private JAI()
	{
	}

	/**
	 * "fileload" (name) reads the file with ImageIO; "filestore" (image, path, format) writes
	 * the image with ImageIO. A file no reader or writer takes, or an I/O failure, throws
	 * unchecked, as JAI does.
	 */
	public static RenderedOp create(String op, Object... args)
	{
		try
		{
			switch (op)
			{
			case "fileload":
			{
				BufferedImage image = ImageIO.read(new File((String) args[0]));
				if (image == null)
					throw new IllegalArgumentException("No reader for '" + args[0] + "'.");
				return new RenderedOp(image);
			}
			case "filestore":
			{
				RenderedImage image = (RenderedImage) args[0];
				if (!ImageIO.write(image, (String) args[2], new File((String) args[1])))
					throw new IllegalArgumentException("No " + args[2] + " writer for this image.");
				return null;
			}
			default:
				throw new IllegalArgumentException("Operation '" + op + "' not supported.");
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
