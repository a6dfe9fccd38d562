package util.collections;

import java.util.List;

/**
 * A set of utility methods to work with list objects.
 *
 */
public final class ListUtils {

    /**
     * Appends all of the elements in the specified list to the end of the current list, in the order that they are returned
     * by the specified list's iterator.
     * 
     * @param currentList	the current list holding objects.
     * @param stack			the list holding the objects to be added to the current list.
     */
    public static void addAll( List currentList, List stack ) {

        // Elements are added one at a time in iteration order. Passing the same list twice makes
        // the loop change the list it is iterating.
        for( Object object : stack )
			currentList.add( object );
	}
}
