/*
 * Hands each action event straight to On__ApplyTransformButton_actionPerformed on the
 * StatisticalMatricesGUI stored at construction, adding nothing before or after the call.
 */
package characterization.textures.statisticalmatrices;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class GuiActionDelegate1 implements ActionListener {

    private StatisticalMatricesGUI cui;

    GuiActionDelegate1(StatisticalMatricesGUI ui) {
        cui = ui;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        cui.On__ApplyTransformButton_actionPerformed(event);
    }
}
