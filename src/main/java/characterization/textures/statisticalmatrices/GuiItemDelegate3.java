/*
 * Item listener that forwards each item-state change to On_WitnessImageSel_itemStateChanged on the
 * StatisticalMatricesGUI stored when it was constructed.
 */
package characterization.textures.statisticalmatrices;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class GuiItemDelegate3 implements ItemListener {

    private StatisticalMatricesGUI cui;

    GuiItemDelegate3(StatisticalMatricesGUI ui) {
        cui = ui;
    }

    @Override
    public final void itemStateChanged(ItemEvent event) {
        cui.On_WitnessImageSel_itemStateChanged(event);
    }
}
