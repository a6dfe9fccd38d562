/*
 * Forwards the window-closing event to NucleiLabeling.saveAndExit, so closing the frame rewrites
 * Tirage and ends the program.
 */
package softwares.progeria.nuclei;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ClosingListener extends WindowAdapter
{
	private NucleiLabeling reference;
	
	ClosingListener( NucleiLabeling p )
	{
		super();
		reference = p;
	}
	
	@Override
	public final void windowClosing( WindowEvent e )
	{
		reference.saveAndExit();
	}
	
}
