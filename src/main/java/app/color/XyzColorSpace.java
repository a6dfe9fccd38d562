package app.color;

import java.awt.color.ColorSpace;

/**
 * Color space whose components are passed through unchanged as RGB values.
 * Conversions from and to CIE XYZ go through the standard sRGB color space.
 */
public final class XyzColorSpace extends ColorSpace {

	/**
	 * Only this sRGB instance converts to and from CIE XYZ. The components of this space are read
	 * as sRGB values.
	 */
	private ColorSpace xyzSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);

	/**
	 * Constructor.
	 * @param type
	 * @param numcomponents
	 */
	public XyzColorSpace(final int type, final int numcomponents) {
		super(type, numcomponents);
	}

	@Override
	public final float[] fromCIEXYZ(final float[] colorValue) { 
		return this.fromRGB (this.xyzSpace.fromCIEXYZ (colorValue)); 
	};

	/**
	 * Returns the argument array itself, not a copy. toRGB does the same.
	 */
	@Override
	public final float[] fromRGB(final float[] rgb) { return rgb; }

	@Override
	public final float[] toCIEXYZ(final float[] colorValue) {
		return this.xyzSpace.toCIEXYZ ( this.toRGB (colorValue) ); 
	}
	
	@Override
	public final float[] toRGB(final float[] rgb) { return rgb; }

}
