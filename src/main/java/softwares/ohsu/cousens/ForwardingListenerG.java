/*
 * Passes every action event it receives, unchanged, to handleActionG of the TissueSegmentation
 * supplied when the listener was built.
 */
package softwares.ohsu.cousens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardingListenerG implements ActionListener {

    private TissueSegmentation segmentation;

    ForwardingListenerG(TissueSegmentation segmentation){
        this.segmentation = segmentation;
    }

    public final void actionPerformed(ActionEvent ev)
    {
        segmentation.handleActionG(ev);
    }
}
