package softwares.progeria.nuclei;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;

import dialogs.MessageBox;

/**
 * Listener for create button for Expert
 * Create a new directory and the task for the expert to begin
 *
 */
final class ExpertCreateListener implements MouseListener {
	private NucleiLabeling labeling;

	/**
	 * @param labeling / NucleiLabeling
	 */
	ExpertCreateListener(NucleiLabeling labeling) {
		this.labeling = labeling;
	}

	/**
	 * Asks the expert's name and sets baseDirectory to ./Experts/name
	 * @return false, after an error box, when no name was typed
	 */
	static boolean askExpertName(NucleiLabeling labeling, String title) {
		MessageBox saisie;
		/* Basic tests: 2 is an input box, 0 an error box */
		if ((saisie = new MessageBox(2,
				"Entrez votre nom", title)).getInputValue() == null
		|| saisie.getInputValue().equalsIgnoreCase("")) {
			new MessageBox(0, "Aucun nom n'a ete saisi !", "Erreur de saisie");
			return false;
		}
		labeling.baseDirectory = new StringBuilder(
				"./Experts/").append(saisie.getInputValue())
				.toString();
		return true;
	}

	public final void mouseClicked(MouseEvent e) {
	}

	public final void mouseEntered(MouseEvent e) {
	}

	public final void mouseExited(MouseEvent e) {
	}

	public final void mousePressed(MouseEvent e) {
	}

	/**
	 * Create a new directory with the name specified by the user
	 */
	public final void mouseReleased(MouseEvent e) {
		// This runs on release because AWT skips mouseClicked when the pointer moves between press
		// and release.
		if (!askExpertName(labeling, "Creation d'une nouvelle expertise."))
			return ;
		File directory;
		if ((directory = new File(labeling.baseDirectory)).exists()) {
			new MessageBox(0,
					"Il existe deje une expertise avec ce nom !",
					"Erreur de saisie, nom existant");
			return ;
		}
		/* If there is no problem , create the task */
		File newFile = new File(labeling.baseDirectory
				+ "/Tirage");
		// mkdir creates only the last level, so ./Experts must already exist for Tirage to be
		// created; on an IOException the expertise is not started.
		try {
			directory.mkdir();
			newFile.createNewFile();
		} catch (IOException ex) {
			ex.printStackTrace();
			new MessageBox(0, "Impossible de creer l'expertise !", "Erreur de creation");
			return ;
		}

		// The file is set before notify so the thread waiting on lock sees it. notify must run
		// while holding lock, or it throws IllegalMonitorStateException.
		labeling.setTirageFile(newFile);
		synchronized (labeling.lock) {
			labeling.lock.notify();
		}
	}

}
