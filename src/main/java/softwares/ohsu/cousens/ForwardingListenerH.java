/*
 * Passes every action event it receives, unchanged, to handleActionH of the TissueSegmentation
 * supplied when the listener was built.
 */
package softwares.ohsu.cousens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ForwardingListenerH implements ActionListener {

    private TissueSegmentation segmentation;

    ForwardingListenerH(TissueSegmentation segmentation){
        this.segmentation = segmentation;
    }

    public final void actionPerformed(ActionEvent ev)
    {
        segmentation.handleActionH(ev);
    }
}
