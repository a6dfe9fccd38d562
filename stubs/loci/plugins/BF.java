// A small stand-in for outside code no registry serves (Bio-Formats): opens the file with
// ImageJ's ij.io.Opener instead.
package loci.plugins;

import ij.ImagePlus;
import ij.io.Opener;
import java.io.IOException;
import loci.formats.FormatException;
import loci.plugins.in.ImporterOptions;

public final class BF
{
	private BF()
	{
	}

	/**
	 * Returns the one image ij.io.Opener reads from the options' path, or null when it cannot
	 * read the file.
	 */
	public static ImagePlus[] openImagePlus(ImporterOptions options) throws FormatException, IOException
	{
		ImagePlus imp = new Opener().openImage(options.getId());
		return imp == null ? null : new ImagePlus[] { imp };
	}
}
