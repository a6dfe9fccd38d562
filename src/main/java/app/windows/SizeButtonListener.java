/*
 * Forwards each button press to matchSize on the WindowOrganizer passed in, so the listed windows
 * take the active one's size.
 */
package app.windows;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SizeButtonListener implements ActionListener {

    private WindowOrganizer parent;
    
    SizeButtonListener(WindowOrganizer parent) {
        this.parent = parent;
    }

    @Override
    public final void actionPerformed(ActionEvent ae) {
        // match window size
        parent.matchSize();
    }

}
