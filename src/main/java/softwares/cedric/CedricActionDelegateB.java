package softwares.cedric;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/*
 * I'm an event listener delegate.
 */

final class CedricActionDelegateB implements ActionListener {

	private CedricIN	owner;

	CedricActionDelegateB(final CedricIN owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(final ActionEvent event) {
		// Forwards the event to the owner's quit handler.
		CedricIN.quit(this.owner, event);
	}

}
