package softwares.progeria.nuclei;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Quitting ends the session through saveAndExit, as closing the window does.
 */
final class QuitListener extends MouseAdapter {
	private NucleiLabeling labeling;

	QuitListener(NucleiLabeling labeling) {
		this.labeling = labeling;
	}

	@Override
	public final void mouseReleased(MouseEvent e) {
		labeling.saveAndExit();
	}

}
