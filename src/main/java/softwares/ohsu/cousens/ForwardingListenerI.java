/*
 * Passes every action event it receives, unchanged, to handleActionI of the TissueSegmentation
 * supplied when the listener was built.
 */
package softwares.ohsu.cousens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardingListenerI implements ActionListener {

    private TissueSegmentation segmentation;

    ForwardingListenerI(TissueSegmentation segmentation){
        this.segmentation = segmentation;
    }

    public final void actionPerformed(ActionEvent ev)
    {
        segmentation.handleActionI(ev);
    }
}
