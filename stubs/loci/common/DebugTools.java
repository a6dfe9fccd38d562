// A small stand-in for outside code no registry serves (Bio-Formats): the reading it serves is
// handed on to ij.io.Opener, which has no logging to set, so this does nothing.
package loci.common;

public final class DebugTools
{
	private DebugTools()
	{
	}

	public static void enableLogging(String level)
	{
	}
}
