/*
 * Passes every action event it receives, unchanged, to handleActionK of the TissueSegmentation
 * supplied when the listener was built.
 */
package softwares.ohsu.cousens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardingListenerK implements ActionListener {

    private TissueSegmentation segmentation;

    ForwardingListenerK(TissueSegmentation segmentation){
        this.segmentation = segmentation;
    }

    public final void actionPerformed(ActionEvent ev)
    {
        segmentation.handleActionK(ev);
    }
}
