/*
 * Declares a morphology pass over either one interleaved pixel array or an array of arrays.
 */
package app.filter;

public interface MorphPass 
{
	public void process(Object src8 , int w, int h, int pixelStride, int numBands, int type, int arraySize, Object dst8, int maxThreads);
	public void process(Object[] src8 , int w, int h, int pixelStride, int type, int arraySize, Object[] dst8, int maxThreads);
}
