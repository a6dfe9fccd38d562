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
		MessageBox saisie;
		/* Basic tests: 2 is an input box, 0 an error box */
		if ((saisie = new MessageBox(2,
				"Entrez votre nom", "Ouverture d'une expertise.")).getInputValue() == null
		|| saisie.getInputValue().equalsIgnoreCase("")) {
			new MessageBox(0, "Aucun nom n'a ete saisi !", "Erreur de saisie");
			return ;
		}
		labeling.baseDirectory = new StringBuilder(
				"./Experts/").append(saisie.getInputValue())
				.toString();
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
