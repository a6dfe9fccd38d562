/*
 * Lets the user pick the input folder and copies its absolute path into the frame's inputPath and
 * inputField.
 */
package softwares.cedric;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import imaging.ArrayCompare;

final class InputFolderListener implements ActionListener
{
	private CedricIN me;

	InputFolderListener(CedricIN me){this.me = me;}

	@Override
	public final void actionPerformed(ActionEvent evt)
	{
		final File folder;
		// A null result, as on cancel, leaves both unchanged.
		if((folder = ArrayCompare.chooseFile(me.inputPath, false))!=null) {
			me.inputPath = folder.getAbsolutePath();
			me.inputField.setText(folder.getAbsolutePath());
			me.inputField.repaint();
		}
	}
}
