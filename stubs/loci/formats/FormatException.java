// A small stand-in for outside code no registry serves (Bio-Formats): the exception
// loci.plugins.BF declares; the ij.io.Opener it hands on to never throws it.
package loci.formats;

public class FormatException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FormatException(String message)
	{
		super(message);
	}
}
