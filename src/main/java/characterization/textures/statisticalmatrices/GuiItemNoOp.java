/*
 * Item listener whose itemStateChanged has an empty body, so registering it on a component makes
 * item-state changes there have no effect.
 */
package characterization.textures.statisticalmatrices;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class GuiItemNoOp implements ItemListener {

    private StatisticalMatricesGUI cui;

    GuiItemNoOp(StatisticalMatricesGUI ui) {
        cui = ui;
    }

    @Override
    public final void itemStateChanged(ItemEvent event) {
    }
}
