/*
 * Wraps a gray-level or binary BufferedImage and runs contour extraction on it through process,
 * keeping the foreground count in labelCount and the candidate areas in the public labels field.
 */
package image.contour;

import imaging.ArrayCompare;
import app.labeling.ComponentLabeler;
import geometry.catching.CatchingAreaList;

import java.awt.image.BufferedImage;

public final class BlobAnalyzer {
	private int labelCount;
	private BufferedImage image = null;
	private ContourExtractor labeler = new ContourExtractor();

	public CatchingAreaList labels = null;

	public BlobAnalyzer(BufferedImage image) {
		ComponentLabeler labeler = new ComponentLabeler();
		if(!ArrayCompare.isGray(image)
					&& image.getType() != BufferedImage.TYPE_BYTE_BINARY)
			throw new IllegalArgumentException(
					"Binary or gray levels image required.");

		this.image = image;
		this.labelCount = -1;
	}

	public final void process(boolean allLabels, boolean forceFill) {
		// Work is skipped only once a positive count is stored; with the constructor's -1 or a
		// count of 0, extraction runs again on the next call.
		if(labelCount > 0) return;

		labeler.extractContour(this.image, true);
		this.labelCount = labeler.getForegroundCount();
		this.labels = labeler.candidates;
		return;
	}

}
