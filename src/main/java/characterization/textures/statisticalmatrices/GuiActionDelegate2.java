/*
 * Relays every action event to On__QuantifyButton_actionPerformed on the StatisticalMatricesGUI
 * passed to the constructor, so the GUI itself does the actual handling.
 */
package characterization.textures.statisticalmatrices;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class GuiActionDelegate2 implements ActionListener {

    private StatisticalMatricesGUI cui;

    GuiActionDelegate2(StatisticalMatricesGUI ui) {
        cui = ui;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        cui.On__QuantifyButton_actionPerformed(event);
    }
}
