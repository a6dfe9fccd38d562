package softwares.progeria.nuclei;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;

/**
 * Mouse listener for NucleiLabeling Software
 *
 * markMode 1 works on the foci points, markMode 2 on the hole points.
 */
final class LabelingMouseListener implements MouseInputListener {
	private NucleiLabeling labeling;

	/**
	 * @param labeling / NucleiLabeling
	 */
	LabelingMouseListener(NucleiLabeling labeling) {
		this.labeling = labeling;
	}

	/**
	 * Add or remove points from list according to what's been clicked
	 */
	public final void mouseClicked(MouseEvent e) {
		switch (e.getButton()) {
		case MouseEvent.BUTTON1:
			// The new point goes to the list chosen by markMode; any other markMode adds
			// nothing, but the image is still redrawn.
			if (labeling.markMode == 1) {
				labeling.focisPoints.addPoint(e.getX(), e.getY(), 0);
			} else if (labeling.markMode == 2) {
				labeling.holePoints.addPoint(e.getX(), e.getY(), 0);
			}
			labeling.refreshMarkedImage();
			break;
		case MouseEvent.BUTTON2:
		case MouseEvent.BUTTON3:
			// Removes the point under the cursor; -1 means no point there and leaves both lists
			// unchanged.
			int index = labeling.markMode == 1 ? labeling.focisPoints.findIndex(e.getX(), e.getY(), 0)
					: labeling.holePoints.findIndex(e.getX(), e.getY(), 0);
			if (labeling.markMode == 1 && index != -1) {
				labeling.focisPoints.removeAt(index);
			} else if (labeling.markMode == 2 && index != -1) {
				labeling.holePoints.removeAt(index);
			}
			labeling.refreshMarkedImage();
			break;
		}
	}

	public final void mouseEntered(MouseEvent e) {
	}

	public final void mouseExited(MouseEvent e) {
	}

	/**
	 * Select the point under the cursor so it can be dragged
	 */
	public final void mousePressed(MouseEvent e) {
		switch (e.getButton()) {
		case MouseEvent.BUTTON1:
			// The findIndex result becomes the selection that mouseDragged moves and mouseReleased
			// resets.
			if (labeling.markMode == 1) {
				labeling.focisPoints
						.setIndex(labeling.focisPoints.findIndex(e.getX(), e.getY(), 0));
			} else if (labeling.markMode == 2) {
				labeling.holePoints.setIndex(labeling.holePoints.findIndex(e.getX(), e
						.getY(), 0));
			}
			break;
		}
	}

	/**
	 * Stop drag of any point
	 */
	public final void mouseReleased(MouseEvent e) {
		// The selection is cleared on release of any button, so a drag never carries over to the
		// next press.
		if (labeling.markMode == 1)
			/* Mean, there is not any point to track */
			labeling.focisPoints.setIndex(-1);
		else if (labeling.markMode == 2)
			labeling.holePoints.setIndex(-1);
	}

	/**
	 * Move the selected point along with the cursor
	 */
	public final void mouseDragged(MouseEvent e) {
		// Drag events carry no button, so the pressed button is read from the modifiers.
		if (SwingUtilities.isLeftMouseButton(e)) {
			/* Change position of current inUs point */
			if (labeling.markMode == 1
					&& labeling.focisPoints.getIndex() != -1) {
				labeling.focisPoints.setPoint(labeling.focisPoints.getIndex(), e.getX(),
						e.getY(), 0);
			} else if (labeling.markMode == 2
					&& labeling.holePoints.getIndex() != -1) {
				labeling.holePoints.setPoint(labeling.holePoints.getIndex(), e.getX(), e
						.getY(), 0);
			}
			labeling.refreshMarkedImage();
		}
	}

	public final void mouseMoved(MouseEvent e) {
	}

}
