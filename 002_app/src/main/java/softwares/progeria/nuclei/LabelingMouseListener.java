package softwares.progeria.nuclei;

import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputListener;

/**
 * Mouse listener for NucleiLabeling Software
 *
 * circleType 1 works on the foci points, circleType 2 on the hole points.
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
			// The new point goes to the list chosen by circleType; any other circleType adds
			// nothing, but the image is still redrawn.
			if (labeling.circleType == 1) {
				labeling.focisPoints.addPoint(e.getX(), e.getY(), 0);
			} else if (labeling.circleType == 2) {
				labeling.holePoints.addPoint(e.getX(), e.getY(), 0);
			}
			labeling.refreshMarkedImage();
			break;
		case MouseEvent.BUTTON2:
		case MouseEvent.BUTTON3:
			// Removal needs a selected index; -1 means no selection and leaves both lists
			// unchanged.
			if (labeling.circleType == 1
					&& labeling.focisPoints.getSelectedIndex() != -1) {
				labeling.focisPoints.removePoint(labeling.focisPoints.getSelectedIndex());
			} else if (labeling.circleType == 2
					&& labeling.holePoints.getSelectedIndex() != -1) {
				labeling.holePoints.removePoint(labeling.holePoints.getSelectedIndex());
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
			// The findPoint result becomes the selection that mouseDragged moves and mouseReleased
			// resets.
			if (labeling.circleType == 1) {
				labeling.focisPoints
						.setSelectedIndex(labeling.focisPoints.findPoint(e.getX(), e.getY(), 0));
			} else if (labeling.circleType == 2) {
				labeling.holePoints.setSelectedIndex(labeling.holePoints.findPoint(e.getX(), e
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
		if (labeling.circleType == 1)
			/* Mean, there is not any point to track */
			labeling.focisPoints.setSelectedIndex(-1);
		else if (labeling.circleType == 2)
			labeling.holePoints.setSelectedIndex(-1);
	}

	/**
	 * Move the selected point along with the cursor
	 */
	public final void mouseDragged(MouseEvent e) {
		switch (e.getButton()) {
		case MouseEvent.BUTTON1:
			/* Change position of current inUs point */
			if (labeling.circleType == 1
					&& labeling.focisPoints.getSelectedIndex() != -1) {
				labeling.focisPoints.movePoint(labeling.focisPoints.getSelectedIndex(), e.getX(),
						e.getY(), 0);
			} else if (labeling.circleType == 2
					&& labeling.holePoints.getSelectedIndex() != -1) {
				labeling.holePoints.movePoint(labeling.holePoints.getSelectedIndex(), e.getX(), e
						.getY(), 0);
			}
			labeling.refreshMarkedImage();
			break;
		}
	}

	public final void mouseMoved(MouseEvent e) {
	}

}
