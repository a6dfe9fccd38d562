/*
 * Holds the single BufferPool, built when this class first initializes.
 */
package app.pool;

final class InstanceHolder {
    
    static final BufferPool INSTANCE = new BufferPool((byte) 0);
}
