/*
 * Passes every action event it receives to On__CollectWitnessButton_actionPerformed on the
 * StatisticalMatricesGUI instance given to the constructor, with no logic of its own.
 */
package characterization.textures.statisticalmatrices;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class GuiActionDelegate0 implements ActionListener {

    private StatisticalMatricesGUI cui;

    GuiActionDelegate0(StatisticalMatricesGUI ui) {
        cui = ui;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        cui.On__CollectWitnessButton_actionPerformed(event);
    }
}
