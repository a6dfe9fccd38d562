/*
 * Button listener that forwards each press to the WindowOrganizer given at construction, calling
 * its matchPosition to align window locations.
 */
package app.windows;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PositionButtonListener implements ActionListener {

    private WindowOrganizer parent;
    
    PositionButtonListener(WindowOrganizer parent) {
        this.parent = parent;
    }

    @Override
    public final void actionPerformed(ActionEvent ae) {
        // match window position
        parent.matchPosition();
    }

}
