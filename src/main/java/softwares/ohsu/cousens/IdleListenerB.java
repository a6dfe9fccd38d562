/*
 * Stores the TissueSegmentation given at construction and does nothing when an action event
 * arrives.
 */
package softwares.ohsu.cousens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class IdleListenerB implements ActionListener {

    private TissueSegmentation segmentation;

    IdleListenerB(TissueSegmentation segmentation){
        this.segmentation = segmentation;
    }

    public final void actionPerformed(ActionEvent ev)
    {


    }
}
