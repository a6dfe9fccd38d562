package util.collections;

import java.util.LinkedList;
import java.util.List;

/**
 * A Queue (FIFO list) data structure implementation.
 *
 */
public final class Queue {


	/**
	 * The list of queue items.
	 */
	private List list = null;

    /**
     * Constructs an empty queue.
     */
	public Queue( ) {
		// Backed by a LinkedList, so removing the head in dequeue takes constant time.
		list = new LinkedList< Object >( );

	}


    /**
     * Removes all of the elements from the queue.
     * The queue will be empty after this call returns.
     */
	public final void clear( ) {

		list.clear( );
	}



    /**
     * Removes all of the elements from the queue, as clear does.
     * The queue will be empty after this call returns.
     */
	public final void reset( ) {

		// Same effect as clear.
		list.clear( );
	}


    /**
     * Appends the specified element to the end of this queue.
     *
     * @param object				the item to be added to this queue.
     */
	public final void enqueue( Object object ) {

		list.add( object );
	}


    /**
     * Appends the specified element to the end of this queue.
     *
     * @param object				the item to be added to this queue.
     */
	public final void offer( Object object ) {

		// Same as enqueue. There is no capacity limit, so the element is always appended.
		list.add( object );
	}


    /**
     * Removes the first element in the queue.
     *
     * @return						the object at the head of the queue.
     */
	public final Object dequeue( ) {

		// On an empty queue this throws IndexOutOfBoundsException rather than returning null.
		return list.remove( 0 );
	}


    /**
     * Returns true if the queue contains no elements.
     *
     * @return						true if the queue contains no elements.
     */
	public final boolean isEmpty( ) {

		return list.isEmpty( );
	}


    /**
     * Returns true if the queue contains no elements.
     * 
     * @return	true if the queue contains no elements.
     */
	public final boolean isEmptyQueue( ) {

		// Same result as isEmpty.
		return list.isEmpty( );
	}


    /**
     * Returns true if the queue contains no elements.
     * 
     * @return	true if the queue contains no elements.
     */
	public final boolean hasNoItems( ) {

		// Same result as isEmpty.
		return list.isEmpty( );
	}


    /**
     * Returns the number of elements in this queue.
     *
     * @return	the number of elements in this queue.
     */
	public final int size( ) {

		return list.size( );
	}


    /**
     * Returns the number of elements in this queue.
     * 
     * @return	the number of elements in this queue.
     */
	public final int count( ) {

		// Same result as size.
		return list.size( );
	}


    /**
     * Returns the internal list object.
     *
     * @return	the internal list object.
     */
	public final List getItems( ) {
		// Returns the backing list itself, so changes made through it change the queue.
		return list;
	}
}
