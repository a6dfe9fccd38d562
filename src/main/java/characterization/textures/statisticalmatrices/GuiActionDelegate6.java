/*
 * Sends each action event directly to On__AnalyzeButton_actionPerformed on the
 * StatisticalMatricesGUI supplied to the constructor, keeping only that one reference as state.
 */
package characterization.textures.statisticalmatrices;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class GuiActionDelegate6 implements ActionListener {

    private StatisticalMatricesGUI cui;

    GuiActionDelegate6(StatisticalMatricesGUI ui) {
        cui = ui;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        cui.On__AnalyzeButton_actionPerformed(event);
    }
}
