/*
 * Passes every action event it receives, unchanged, to handleActionA of the TissueSegmentation
 * supplied when the listener was built.
 */
package softwares.ohsu.cousens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardingListenerA implements ActionListener {

    private TissueSegmentation segmentation;

    ForwardingListenerA(TissueSegmentation segmentation){
        this.segmentation = segmentation;
    }

    public final void actionPerformed(ActionEvent ev)
    {
        segmentation.handleActionA(ev);
    }
}
