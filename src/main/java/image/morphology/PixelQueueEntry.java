package image.morphology;

/**
 * <p>
 * Title: PixelQueueEntry.java
 * </p>
 * <p>
 * Description: This class implements the Comparable interface to be used on the Morphological Reconstruction algorithms<br>
 * Used to compare two values of each queue entry using a {@link java.util.PriorityQueue}<br>
 * <b>note</b> Equal values are treated using the queue sequence number.
 * </p>
 * 
 */
final class PixelQueueEntry implements Comparable {

	/**
	 * Image coordinates.
	 */
	public int x, y;

	/**
	 * Queue element value.
	 */
	private int value;

	/**
	 * The value of the offset from the starting pixel.
	 */
	public int index;

	/**
	 * Sequence value used to sort equal values in the queue.
	 */
	private int sequence;

	/**
	 * Creates a queue entry; the owner and the depth are not stored.
	 */
	public PixelQueueEntry(final MorphologicalReconstruction morphologicalReconstruction, final int x, final int y, final int depth, final int index,
			final int value, final int sequence) {
		this.x = x;
		this.y = y;
		this.index = index;
		this.value = value;
		this.sequence = sequence;
	}

	/**
	 * The smaller value sorts first; equal values fall back to the smaller sequence, e.g. values 5
	 * and 5 with sequences 3 and 7 put 3 first. Never returns 0, not even for equal sequences.
	 */
	@Override
	public final int compareTo(final Object o) {
		final PixelQueueEntry pqe = (PixelQueueEntry) o;

		if (this.value == pqe.value) {
			return pqe.sequence < this.sequence ? 1 : -1;
		} else {
			return pqe.value < this.value ? 1 : -1;
		}
	}
}
