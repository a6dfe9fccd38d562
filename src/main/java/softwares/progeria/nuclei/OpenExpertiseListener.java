package softwares.progeria.nuclei;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import dialogs.MessageBox;

/**
 * Listener for open button for Expert
 * Goes on with the remaining task of an existing expert
 *
 */
final class OpenExpertiseListener extends MouseAdapter {
	private NucleiLabeling labeling;

	/**
	 * @param labeling / NucleiLabeling
	 */
	OpenExpertiseListener(NucleiLabeling labeling) {
		this.labeling = labeling;
	}

	/**
	 * Open the directory with the name specified by the user
	 */
	@Override
	public final void mouseReleased(MouseEvent e) {
		if (!ExpertCreateListener.askExpertName(labeling, "Ouverture d'une expertise."))
			return ;
		if (!new File(labeling.baseDirectory).isDirectory()) {
			new MessageBox(0,
					"Il n'existe pas d'expertise avec ce nom !",
					"Erreur de saisie, nom inconnu");
			return ;
		}
		// The waiting constructor reads Tirage from baseDirectory.
		synchronized (labeling.lock) {
			labeling.lock.notify();
		}
	}

}
