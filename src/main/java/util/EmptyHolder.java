/*
 * Declares a final class with no members, so it holds no state.
 */
package util;

public final class EmptyHolder {
    //Blank
}
