package app.imaging;

final class WorkerRange {
	/**
	 * All three fields start at zero; the constructor ignores its worker argument.
	 */
	public int start = 0;
	public int end = 0;
	public int step = 0;

	// belongs to the given worker
	WorkerRange(final ImageWorker worker) {
	}
}
