// A small stand-in for outside code no registry serves (Java Advanced Imaging): holds the image
// the JAI stand-in read through javax.imageio.
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp
{
	private BufferedImage image;

	RenderedOp(BufferedImage image)
	{
		this.image = image;
	}

	public BufferedImage getAsBufferedImage()
	{
		return image;
	}

	public void dispose()
	{
		image = null;
	}
}
