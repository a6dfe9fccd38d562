/*
 * Lends out zeroed primitive arrays and images for reuse, so callers can borrow a buffer and give
 * it back instead of allocating a new one. The get methods scan their queue for an exact match
 * (array length, or image kind, width and height), remove and return the first match, and
 * otherwise allocate. The release methods queue the object and then clear its contents. Every get
 * and release method locks the one instance handed out by getInstance, so a get never sees an
 * object between its queuing and its clearing.
 */
package app.pool;

import app.color.XyzColorSpace;
import imaging.ArrayCompare;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BufferPool {
    
    /**
     * Holds returned int arrays of any length, with no limit on count; lookups scan it in
     * insertion order.
     */
    private ConcurrentLinkedQueue intArrays = new ConcurrentLinkedQueue();
    
    private ConcurrentLinkedQueue byteArrays = new ConcurrentLinkedQueue();
    
    private ConcurrentLinkedQueue shortArrays = new ConcurrentLinkedQueue();
    
    private ConcurrentLinkedQueue floatArrays = new ConcurrentLinkedQueue();
    
    private ConcurrentLinkedQueue doubleArrays = new ConcurrentLinkedQueue();
    
    /**
     * Shared by getImage and the three typed image getters, so it mixes images of every type and
     * buffer kind, told apart only at lookup.
     */
    private ConcurrentLinkedQueue images;
    
    /**
     * Private, so instances come only through the package constructor that InstanceHolder calls.
     */
    private BufferPool() {
        new ConcurrentLinkedQueue();
        images = new ConcurrentLinkedQueue();
    }
    
    /**
     * The byte argument is ignored; it only gives InstanceHolder a non-private constructor inside
     * the package.
     */
    BufferPool(byte unused) {
        this();
    }
    
    /**
     * JVM class initialization of InstanceHolder builds the pool once, on first access to that
     * class.
     */
    public static BufferPool getInstance() {
        return InstanceHolder.INSTANCE;
    }
    
    /**
     * The array is queued first and zeroed after, both under the instance lock, so getIntArray
     * cannot hand it out half-cleared. Always returns null, so writing a = pool.releaseIntArray(a)
     * drops the caller's reference.
     */
    public final synchronized int[] releaseIntArray(int[] array) {
        intArrays.add(array);
        Arrays.fill(array, 0);

        return null;
    }
    
    /**
     * Only an exact length matches; for example, a pooled length-100 array is not reused for size
     * 99. Remove matches by identity because arrays do not override equals. With no match, a new
     * zero-filled array is returned, just as released arrays are zeroed.
     */
    public final synchronized int[] getIntArray(int size) {
        Iterator iter = intArrays.iterator();
        
        while (iter.hasNext()) {
            int[] array = (int[]) iter.next();
            if (array.length == size) {
                intArrays.remove(array);
                return array;
            }
        }
        return new int[size];
    }
    
    /**
     * Same queue-then-zero steps as releaseIntArray.
     */
    public final synchronized byte[] releaseByteArray(byte[] array) {
        byteArrays.add(array);
        Arrays.fill(array, (byte) 0);
        
        return null;
    }
    
    /**
     * Same exact-length lookup as getIntArray.
     */
    public final synchronized byte[] getByteArray(int size) {
        Iterator iter = byteArrays.iterator();
        
        while (iter.hasNext()) {
            byte[] array = (byte[]) iter.next();
            if (array.length == size) {
                byteArrays.remove(array);
                return array;
            }
        }
        return new byte[size];
    }
    
    /**
     * Same queue-then-zero steps as releaseIntArray.
     */
    public final synchronized short[] releaseShortArray(short[] array) {
        shortArrays.add(array);
        Arrays.fill(array, (short) 0);
        
        return null;
    }

    public final synchronized short[] getShortArray(int size) {
        Iterator iter = shortArrays.iterator();
        
        while (iter.hasNext()) {
            short[] array = (short[]) iter.next();
            if (array.length == size) {
                shortArrays.remove(array);
                return array;
            }
        }
        return new short[size];
    }
    
    /**
     * Same queue-then-zero steps as releaseIntArray.
     */
    public final synchronized float[] releaseFloatArray(float[] array) {
        floatArrays.add(array);
        Arrays.fill(array, 0f);
        
        return null;
    }

    public final synchronized float[] getFloatArray(int size) {
        Iterator iter = floatArrays.iterator();

        while (iter.hasNext()) {
            float[] array = (float[]) iter.next();
            if (array.length == size) {
                floatArrays.remove(array);
                return array;
            }
        }
        return new float[size];
    }

    public final synchronized double[] releaseDoubleArray(double[] array) {
        doubleArrays.add(array);
        Arrays.fill(array, 0d);

        return null;
    }

    /**
     * Same exact-length lookup as getIntArray.
     */
    public final synchronized double[] getDoubleArray(int size) {
        Iterator iter = doubleArrays.iterator();

        while (iter.hasNext()) {
            double[] array = (double[]) iter.next();
            if (array.length == size) {
                doubleArrays.remove(array);
                return array;
            }
        }
        return new double[size];
    }
    
    /**
     * Queues the image, then clears its pixels by raster buffer type. Integral buffers go through
     * ArrayCompare.clearImage, and float or double buffers, which need a TYPE_CUSTOM image, are
     * zero-filled here. Any other buffer type throws UnsupportedOperationException.
     */
    public final synchronized BufferedImage releaseImage(BufferedImage image) {
        images.add(image);
        
        // Vacíamos el BufferedImage dependiendo del tipo de DataBuffer utilizado
        switch (image.getRaster().getDataBuffer().getDataType()) {
            case DataBuffer.TYPE_BYTE:
                ArrayCompare.clearImage(image, 0x00);
                break;
            case DataBuffer.TYPE_USHORT:
                ArrayCompare.clearImage(image, 0x00);
                break;
            case DataBuffer.TYPE_SHORT:
                ArrayCompare.clearImage(image, 0x00);
                break;
            case DataBuffer.TYPE_INT:
                ArrayCompare.clearImage(image, 0x00);
                break;
            case DataBuffer.TYPE_FLOAT: {
                if (image.getType() != BufferedImage.TYPE_CUSTOM) {
                    throw new IllegalArgumentException("A float value can be set only in a TYPE_CUSTOM image with a DataBufferFloat.");
                }
                if (image.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_FLOAT) {
                    throw new IllegalArgumentException("TYPE_FLOAT DataBuffer required.");
                }
                // getData returns the bank-0 array behind the raster, so filling it clears the
                // pixels in place.
                Arrays.fill(((DataBufferFloat) image.getRaster().getDataBuffer()).getData(), 0f);
                break;
            }
            case DataBuffer.TYPE_DOUBLE: {
                if (image.getType() != BufferedImage.TYPE_CUSTOM) {
                    throw new IllegalArgumentException("A double value can be set only in a TYPE_CUSTOM image with a DataBufferDouble.");
                }
                if (image.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_DOUBLE) {
                    throw new IllegalArgumentException("TYPE_DOUBLE DataBuffer required.");
                }
                Arrays.fill(((DataBufferDouble) image.getRaster().getDataBuffer()).getData(), 0d);
                break;
            }
            default:
                throw new UnsupportedOperationException("DataBuffer type unknown: " + image.getRaster().getDataBuffer().getDataType());
        }
        
        return null;
    }

    /**
     * Pools only standard image types, matched on type, width and height. TYPE_CUSTOM is refused
     * because its buffer kind matters, so callers use the int, float or double getters instead.
     */
    public final synchronized BufferedImage getImage(int width, int height, int type) {
        Iterator iter;

        if (type != BufferedImage.TYPE_CUSTOM) {
            iter = images.iterator();
            
            while (iter.hasNext()) {
                BufferedImage image = (BufferedImage) iter.next();
                if (image.getType() == type) {
                    if ((image.getWidth() == width) && (image.getHeight() == height)) {
                        images.remove(image);
                        return image;
                    }
                }
            }
            return new BufferedImage(width, height, type);
        }
        throw new IllegalArgumentException("Unsupported type, use the dedicated methods.");
    }
    
    /**
     * Matches any TYPE_CUSTOM image with an int buffer and the same size. The type argument is not
     * compared with pooled images; it reaches only ArrayCompare.createFilledImage when a new image
     * is built.
     */
    public final synchronized BufferedImage getIntImage(int width, int height, int type) {
        Iterator iter = images.iterator();
        
        while (iter.hasNext()) {
            BufferedImage image = (BufferedImage) iter.next();
            if (image.getType() == BufferedImage.TYPE_CUSTOM) {
                if (image.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_INT) {
                    if ((image.getWidth() == width) && (image.getHeight() == height)) {
                        images.remove(image);
                        return image;
                    }
                }
            }
        }
        return ArrayCompare.createFilledImage(width, height, type, true);
    }
    
    /**
     * Matches TYPE_CUSTOM images with a double buffer and the same width and height.
     */
    public final synchronized BufferedImage getDoubleImage(int width, int height, int type) {
        Iterator iter = images.iterator();
        
        while (iter.hasNext()) {
            BufferedImage image = (BufferedImage) iter.next();
            if (image.getType() == BufferedImage.TYPE_CUSTOM) {
                if (image.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_DOUBLE) {
                    if ((image.getWidth() == width) && (image.getHeight() == height)) {
                        images.remove(image);
                        return image;
                    }
                }
            }
        }
        
        // A type of 1 selects a gray color space and any other value RGB; type is also passed on
        // to XyzColorSpace.
        ColorSpace colorSpace 
                = new XyzColorSpace(type == 1 ? ColorSpace.TYPE_GRAY : ColorSpace.TYPE_RGB, type);
        // No alpha, opaque, one double per component. The raster therefore gets a DataBufferDouble
        // and the image reports TYPE_CUSTOM, as the lookup above and the double branch in
        // releaseImage require.
        ColorModel colorModel 
                = new ComponentColorModel(colorSpace, null, false, false, Transparency.OPAQUE, DataBuffer.TYPE_DOUBLE);
        WritableRaster raster 
                = colorModel.createCompatibleWritableRaster(width, height);
        
        return new BufferedImage(colorModel, raster, false, null);
    }
    
    /**
     * Matches TYPE_CUSTOM images with a float buffer and the same width and height.
     */
    public final synchronized BufferedImage getFloatImage(int width, int height, int type) {
        Iterator iter = images.iterator();
        
        while (iter.hasNext()) {
            BufferedImage image = (BufferedImage) iter.next();
            if (image.getType() == BufferedImage.TYPE_CUSTOM) {
                if (image.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT) {
                    if ((image.getWidth() == width) && (image.getHeight() == height)) {
                        images.remove(image);
                        return image;
                    }
                }
            }
        }
        return ArrayCompare.createBufferedImage(width, height, type, true);
    }
}
