/*
 * Routes every action event, together with the stored CedricIN owner, to CedricIN's static
 * chooseOutputFolder handler.
 */
package softwares.cedric;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/*
 * I'm an event listener delegate.
 */

final class CedricActionDelegateA implements ActionListener {

	private CedricIN	owner;

	CedricActionDelegateA(final CedricIN owner) {
		// Stored as given, without a null check.
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(final ActionEvent event) {
		CedricIN.chooseOutputFolder(this.owner, event);
	}

}
