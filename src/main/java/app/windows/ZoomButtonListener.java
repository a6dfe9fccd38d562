/*
 * Forwards each button press to the zoom matching of the WindowOrganizer given at construction,
 * which aligns magnification and view center.
 */
package app.windows;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ZoomButtonListener implements ActionListener {

    private WindowOrganizer parent;
    
    ZoomButtonListener(WindowOrganizer parent) {
        this.parent = parent;
    }

    @Override
    public final void actionPerformed(ActionEvent ae) {
        // match zoom
        parent.matchZoom();
        parent.matchZoom();
    }

}
