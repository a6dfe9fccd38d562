/*
 * Forwards each action event unchanged to On__LoadParametersButton_actionPerformed on the
 * StatisticalMatricesGUI captured at construction; the listener has no behaviour of its own.
 */
package characterization.textures.statisticalmatrices;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class GuiActionDelegate4 implements ActionListener {

    private StatisticalMatricesGUI cui;

    GuiActionDelegate4(StatisticalMatricesGUI ui) {
        cui = ui;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        cui.On__LoadParametersButton_actionPerformed(event);
    }
}
