// A small stand-in for outside code no registry serves (Bio-Formats): keeps the file path for
// loci.plugins.BF, which hands on to ij.io.Opener; the display options have no effect there.
package loci.plugins.in;

public class ImporterOptions
{
	private String id;

	public ImporterOptions()
	{
	}

	public void setWindowless(boolean windowless)
	{
	}

	public void setQuiet(boolean quiet)
	{
	}

	public void setShowMetadata(boolean showMetadata)
	{
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}
}
