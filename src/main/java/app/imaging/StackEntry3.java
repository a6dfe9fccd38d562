package app.imaging;

/**
 * Stack entry for profile filter
 * 
 */
final class StackEntry3 {

	/**
	 * Each entry holds the value of one run, its first row, and visited set to 1 once it is a
	 * restarted base.
	 */
	public int value = 0;
	public int start = 0;
	public int visited = 0;

	StackEntry3() {
		super();
	}

}
