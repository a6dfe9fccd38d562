/*
 * Holds one run on MorphThread's stack: its level, first column and flush mark.
 */
package app.imaging;

final class StackEntry {
    public int value = 0;
    public int start = 0;
    public int marked = 0;
}
