/*
 * Declares getters for x, y and z, plus setters taking either two coordinates or all three.
 */
package app.geometry;

public interface Position3D {
    
    public double getX();
    
    public double getY();

    public double getZ();
    
    public void setPosition(final double x, final double y) ;

    public void setPosition(final double x, final double y, final double z) ;

}
