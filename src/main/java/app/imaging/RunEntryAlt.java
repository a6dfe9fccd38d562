/*
 * A plain mutable holder of three int fields, all starting at zero.
 */
package app.imaging;

final class RunEntryAlt {
	public int value=0;
	public int position=0;
	public int flushed = 0;
}
