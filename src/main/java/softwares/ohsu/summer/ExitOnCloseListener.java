package softwares.ohsu.summer;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing the window ends the whole JVM; the quantifier argument is unused.
 */
final class ExitOnCloseListener extends WindowAdapter {

	ExitOnCloseListener(Image_Quantifier quantifier) {

	}

	@Override
	public final void windowClosing(WindowEvent event) {
		System.exit(0);
	}

}
