/*
 * Ignores every action event; the CedricIN owner is kept in a private field but never read.
 */
package softwares.cedric;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/*
 * I'm doing nothing.
 */

final class CedricNoOpActionListenerA implements ActionListener {

	private CedricIN	owner;

	/**
	 * Stores the owner as given, without a null check.
	 */
	CedricNoOpActionListenerA(final CedricIN owner) {
		this.owner = owner;
	}

	@Override
	public final void actionPerformed(final ActionEvent eventA) {
	}

}
