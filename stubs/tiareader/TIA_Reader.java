// A small stand-in for outside code no registry serves (the TIA .ser reader plugin): nothing
// here reads .ser files, so load refuses them with a clear message.
package tiareader;

import ij.ImagePlus;

public class TIA_Reader
{
	public TIA_Reader()
	{
	}

	public ImagePlus load(String path)
	{
		throw new UnsupportedOperationException("TIA .ser files are not supported: '" + path + "'.");
	}
}
