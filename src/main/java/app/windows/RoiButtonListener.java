/*
 * Forwards each button press to matchRoi on the WindowOrganizer passed to its constructor, which
 * copies the active ROI.
 */
package app.windows;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RoiButtonListener implements ActionListener {

    private WindowOrganizer parent;

    RoiButtonListener(WindowOrganizer parent) {
        this.parent = parent;
    }

    @Override
    public final void actionPerformed(ActionEvent ae) {
        // match Rois
        parent.matchRoi();
    }

}
