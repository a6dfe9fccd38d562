/*
 * Routes every action event to On__SaveParametersButton_actionPerformed of the
 * StatisticalMatricesGUI held since construction, doing nothing else with the event itself.
 */
package characterization.textures.statisticalmatrices;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class GuiActionDelegate5 implements ActionListener {

    private StatisticalMatricesGUI cui;

    GuiActionDelegate5(StatisticalMatricesGUI ui) {
        cui = ui;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        cui.On__SaveParametersButton_actionPerformed(event);
    }
}
