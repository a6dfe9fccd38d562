/*
 * Passes every action event to On__ExportMatListButton_actionPerformed of the
 * StatisticalMatricesGUI given at construction, leaving all handling to that GUI method.
 */
package characterization.textures.statisticalmatrices;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class GuiActionDelegate7 implements ActionListener {

    private StatisticalMatricesGUI cui;

    GuiActionDelegate7(StatisticalMatricesGUI ui) {
        cui = ui;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        cui.On__ExportMatListButton_actionPerformed(event);
    }
}
