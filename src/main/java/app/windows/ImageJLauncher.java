package app.windows;

import ij.ImageJ;
import ij.WindowManager;

/**
 * ImageJ window launching class.
 */
public final class ImageJLauncher {

	/**
	 * Set only by launch(); each call replaces it with a new ImageJ instance.
	 */
	private static ImageJ imageJ = null;

	public ImageJLauncher() {

		// customized Window Manager
		new WindowOrganizer();

		// check for name duplication
		WindowManager.checkForDuplicateName = true;
		
	}

	public static void launch() {
		imageJ = new ImageJ();
		// Closing ImageJ then ends the JVM.
		imageJ.exitWhenQuitting(true);
	}

}
