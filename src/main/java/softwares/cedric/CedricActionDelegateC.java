package softwares.cedric;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/*
 * I'm an event listener delegate.
 */

final class CedricActionDelegateC implements ActionListener {

	private CedricIN	owner;

	CedricActionDelegateC(final CedricIN owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(final ActionEvent event) {
		// Every action event is forwarded unchanged to the owner's about handler.
		CedricIN.showAbout(this.owner, event);
	}

}
