/*
 * Passes every action event it receives, unchanged, to handleActionP of the TissueSegmentation
 * supplied when the listener was built.
 */
package softwares.ohsu.cousens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardingListenerP implements ActionListener {

    private TissueSegmentation segmentation;

    ForwardingListenerP(TissueSegmentation segmentation){
        this.segmentation = segmentation;
    }

    public final void actionPerformed(ActionEvent ev)
    {
        segmentation.handleActionP(ev);
    }
}
