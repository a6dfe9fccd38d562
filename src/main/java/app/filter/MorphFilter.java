package app.filter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;

import app.morph.StructElement;

import app.pool.BufferPool;

import imaging.ArrayCompare;

/**
 * Applies a morphological operation on an image. Supports the following types:
 * <p>TYPE_CUSTOM (with an int, float or double DataBuffer), TYPE_3BYTE_BGR, TYPE_4BYTE_ABGR,
 * TYPE_BYTE_GRAY and TYPE_USHORT_GRAY.
 * <p>Morphology (especially for larger images) is time-consuming, therefore a multithreaded
 * implementation is provided.
 */ 
public final class MorphFilter implements StructElement {
	
	/** access manager / pool of reusable resources */
	private BufferPool bufferPool;
	
    /** will be used for copying the borders */
    private GrayMorphFilter borderCopier;
    
	/** forward and backward pass of the filter */
	private ForwardMorph forwardPass;
	private MorphPipeline backwardPass;

	/** default structuring element width */
	private int elementWidth = 0;
	    
    /**
     * Each call stores per-call state in fields of the passes. ForwardMorph also keeps its worker
     * threads between calls. So calls on one MorphFilter instance must not overlap.
     */
    public MorphFilter() {
    	bufferPool 		= BufferPool.getInstance();
    	borderCopier 	= new GrayMorphFilter();
        forwardPass 	= new ForwardMorph();
        backwardPass 	= new MorphPipeline();
    }

    /**
     * Calls {@linkplain #applyWithWidth applyWithWidth} using a 
     * predefined structuring element width, predetermined by calling {@link #setParameters setParameters}
     * The method also ensures that the structuring element's width is defined.
     */
	@Override
	public final void apply(
			BufferedImage source, BufferedImage target, int numThreads) {
		// Zero means no width has been set yet, either through setParameters or an earlier
		// applyWithWidth. Negative widths are not rejected here; the forward pass rejects order <=
		// 0, but only after the border copy has already run.
		if( elementWidth == 0 )
			throw new IllegalArgumentException(
					"Structuring element's width not defined or less/equals than 0.");
		this.applyWithWidth(source, elementWidth, target, numThreads);
	}

	/**
	 * Applies the filter with the given structuring element width, which is kept
	 * for later calls of {@link #apply apply}.
	 * <p>The passes get a data type identifier: -1 int, -2 byte, -3 short, -4 float, -5 double.
	 * @param input image
	 * @param structElWidth structuring element's width
	 * @param output image
	 * @param numThreads number of threads
	 * @throws IllegalArgumentException if image type is not supported yet 
	 * @throws IllegalArgumentException if Raster DataBuffer type is not supported yet 
	 */
	public final void applyWithWidth(
			final BufferedImage input, final int structElWidth, final BufferedImage output, int numThreads) {
		// this image is only needed temporarily
        BufferedImage dbTemp = ArrayCompare.createImageLike(input);
		
		// The width is stored before the image type is checked, so it is kept for apply even if
		// this call then throws for an unsupported type.
		this.elementWidth = structElWidth;
		// These one-element wrappers carry the raw gray arrays into the Object[] overload of
		// process.
		Object bA[] = new Object[1];
		Object bB[] = new Object[1];
		Object bC[] = new Object[1];
		
        // Every branch keeps the same order. The border copier writes output first. The forward
        // pass then reads output and writes dbTemp, and the backward pass reads dbTemp and writes
        // back into output. dbTemp is created like the input because both passes index it with the
        // input's width, height and band count.
        switch (input.getType()) {
            case BufferedImage.TYPE_CUSTOM:
            	// Custom images are dispatched on the buffer element type, using ids -1 for int,
            	// -4 for float and -5 for double. Any other buffer type is rejected.
            	switch( input.getRaster().getDataBuffer().getDataType() ) {
	            	case DataBuffer.TYPE_INT:
	                    borderCopier.apply( input, structElWidth, output, numThreads );
	                    // The 1 is widthIncr, which ForwardMorph ignores.
	                    forwardPass.process( 
	                    		( (DataBufferInt) (output.getRaster().
	                    				getDataBuffer()) ).getData(), 
	                    		input.getWidth(), 
	                    		input.getHeight(), 
	                    		1, 
	                    		input.getRaster().getNumBands(), 
	                    		-1,
	                    		structElWidth, 
	                    		( (DataBufferInt) dbTemp.getRaster().getDataBuffer() ).getData(),
	                    		numThreads );
	                    backwardPass.process( 
	                    		( (DataBufferInt) (dbTemp.getRaster().
	                    				getDataBuffer()) ).getData(), 
	                    		input.getWidth(), 
	                    		input.getHeight(), 
	                    		1, 
	                    		input.getRaster().getNumBands(), 
	                    		-1,
	                    		structElWidth,
	                    		( (DataBufferInt) output.getRaster().getDataBuffer() ).getData(), 
	                    		numThreads );
	            		break;
	            	case DataBuffer.TYPE_FLOAT:
	                    borderCopier.apply( input, structElWidth, output, numThreads );
	                    forwardPass.process( 
	                    		( (DataBufferFloat) (output.getRaster().
	                    				getDataBuffer()) ).getData(), 
	                    		input.getWidth(), 
	                    		input.getHeight(), 
	                    		1,
	                    		input.getRaster().getNumBands(), 
	                    		-4,
	                    		structElWidth,
	                    		( (DataBufferFloat) dbTemp.getRaster().getDataBuffer() ).getData(),
	                    		numThreads );
	                    backwardPass.process( 
	                    		( (DataBufferFloat) (dbTemp.getRaster().
	                    				getDataBuffer()) ).getData(), 
	                    		input.getWidth(), 
	                    		input.getHeight(), 
	                    		1, 
	                    		input.getRaster().getNumBands(), 
	                    		-4,
	                    		structElWidth,
	                    		( (DataBufferFloat) output.getRaster().getDataBuffer() ).getData(), 
	                    		numThreads );
	            		break;
	            	case DataBuffer.TYPE_DOUBLE:
	                    borderCopier.apply( input, structElWidth, output, numThreads );
	                    forwardPass.process( 
	                    		( (DataBufferDouble) (output.getRaster().
	                    				getDataBuffer()) ).getData(), 
	                    		input.getWidth(), 
	                    		input.getHeight(), 
	                    		1,
	                    		input.getRaster().getNumBands(), 
	                    		-5,
	                    		structElWidth,
	                    		( (DataBufferDouble) dbTemp.getRaster().getDataBuffer() ).getData(),
	                    		numThreads );
	                    backwardPass.process( 
	                    		( (DataBufferDouble) (dbTemp.getRaster().
	                    				getDataBuffer()) ).getData(), 
	                    		input.getWidth(), 
	                    		input.getHeight(), 
	                    		1, 
	                    		input.getRaster().getNumBands(), 
	                    		-5,
	                    		structElWidth,
	                    		( (DataBufferDouble) output.getRaster().getDataBuffer() ).getData(), 
	                    		numThreads );
	            		break;
	                default : throw new IllegalArgumentException (
	                		"DataBuffer type not supported (yet)." );
            	}
            	break;
            // Both types hold interleaved byte samples and share id -2. Passing the raster's band
            // count, 3 or 4, lets the passes step whole pixels.
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
                borderCopier.apply( input, structElWidth, output, numThreads );
                forwardPass.process( 
                		( (DataBufferByte) (output.getRaster().
                				getDataBuffer()) ).getData(), 
                		input.getWidth(), 
                		input.getHeight(), 
                		1, 
                		input.getRaster().getNumBands(), 
                		-2,
                		structElWidth, 
                		( (DataBufferByte) dbTemp.getRaster().getDataBuffer() ).getData(),
                		numThreads );
                backwardPass.process( 
                		( (DataBufferByte) (dbTemp.getRaster().
                				getDataBuffer()) ).getData(), 
                		input.getWidth(), 
                		input.getHeight(), 
                		1, 
                		input.getRaster().getNumBands(), 
                		-2,
                		structElWidth,
                		( (DataBufferByte) output.getRaster().getDataBuffer() ).getData(), 
                		numThreads );
            	break;
	            // Single-band gray images use the array overload. There the forward pass fixes the
	            // band count to 1 and picks its workers by element width alone.
	            case BufferedImage.TYPE_BYTE_GRAY:
	            	bA[0] = ( (DataBufferByte) (input.getRaster().
	    					getDataBuffer()) ).getData();
	        		// Only the temp and output arrays go to the passes.
	        		bB[0] = ( (DataBufferByte) dbTemp.getRaster().getDataBuffer() ).getData();
	        		bC[0] = ( (DataBufferByte) output.getRaster().getDataBuffer() ).getData();
		                borderCopier.apply( input, structElWidth, output, numThreads );
		                forwardPass.process( bC, 
	                    		input.getWidth(), 
	                    		input.getHeight(), 
	                    		1,
	                    		-2,
	                    		structElWidth,
	                    		bB, 
	                    		numThreads );
		                backwardPass.process( bB, 
	                    		input.getWidth(), 
	                    		input.getHeight(), 
	                    		1,
	                    		-2,
	                    		structElWidth,
	                    		bC, 
	                    		numThreads );
	            		break;
	            // Unsigned short samples use id -3 and follow the same steps as the byte gray
	            // case.
	            case BufferedImage.TYPE_USHORT_GRAY:
	        		bA[0] = ( (DataBufferUShort) (input.getRaster().
	    					getDataBuffer()) ).getData();
	        		bB[0] = ( (DataBufferUShort) dbTemp.getRaster().
	        					getDataBuffer() ).getData();
	        		bC[0] = ( (DataBufferUShort) output.getRaster().
	        					getDataBuffer() ).getData();
		                borderCopier.apply( input, structElWidth, output, numThreads );
		                forwardPass.process( bC, 
	                    		input.getWidth(), 
	                    		input.getHeight(), 
	                    		1,
	                    		-3,
	                    		structElWidth,
	                    		bB, 
	                    		numThreads );
		                backwardPass.process( bB, 
	                    		input.getWidth(), 
	                    		input.getHeight(), 
	                    		1,
	                    		-3,
	                    		structElWidth,
	                    		bC, 
	                    		numThreads );		    		
	            		break;
	            default : throw new IllegalArgumentException (
	                    "Image type not supported (yet)." );
	        }
        
        // The temp image goes back to the pool only after the backward pass, which is the last
        // reader of dbTemp.
        bufferPool.releaseImage( dbTemp );
        // Clearing the wrapper slots drops their references to the raster arrays.
        bC[0] = null;
        bB[0] = null;
        bA[0] = null;
	}

	/**
	 * Implements {@link StructElement#setParameters setParameters}.
	 * @throws IllegalArgumentException if more/less than 1 param is passed
	 */
	@Override
	public final void setParameters( Object... param ) {
		// An empty or longer argument list is rejected before any field changes.
		if ( param.length != 1 ) {
			throw new IllegalArgumentException(
					"Exactly 1 parameter required.");
		}
		// param[0] must be an Integer. Another type raises ClassCastException, and null raises
		// NullPointerException. The value is not range-checked here; zero makes apply throw.
		this.elementWidth = ( (Integer) param[0] ).intValue();
	}

}
