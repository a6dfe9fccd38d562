package image.contour;

import imaging.ArrayCompare;
import geometry.catching.CatchingAreaList;
import app.math.shape.Vector;
import geometry.region.Selection;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

/**
 * This class holds an extracted contour and
 * its associated data (bounding box, etc.).
 *
 */
public final class ContourExtractor {


	/**
	 * Number of contour points.
	 */
	private int pointCount = 0;

	/**
	 * Count of nonzero pixels seen by the last extractContour call; reset at the start of each
	 * call.
	 */
	private int foregroundCount = 0;

	/**
	 * Bounding box of the foreground points.
	 */
	public Selection boundingBox = null;

	/**
	 * The list of points composing the contour.
	 */
	public CatchingAreaList candidates = null;

	/**
	 * A secondary list of points.
	 */
	public CatchingAreaList secondary = null;
	
	/**
	 * Reference to a vector component-wise container.
	 */
	public Vector scratch = null;

	/**
	 * The width of the image where the
	 * current contour has been found.
	 */
	private int imageWidth = -1;

	/**
	 * The height of the image where the
	 * current contour has been found.
	 */
	private int imageHeight = -1;

	/**
	 * Records the connectivity of the last scan; set only once a scan completes.
	 */
	private boolean fourConnected = false;


	/**
	 * Extracts the contour of the foreground of the input image.
	 * 
	 * @param image					a gray level or binary image.
	 * @param fourConnectivity		whether border points are searched for on a
	 * 								4-neighborhood (true) or 8-neighborhood (false) basis.
	 */
	public final void extractContour( BufferedImage image, boolean fourConnectivity ) {

        int			x, y;
        
        // index of the current pixel
        int			index= 0;
        
		//to further simplify if statements
		int			upIndex, downIndex, leftIndex, rightIndex;
		int			upLeftIndex, upRightIndex, downLeftIndex, downRightIndex;

		//check whether the image is gray level
		if( !( ArrayCompare.isGray( image ) || image.getType() == BufferedImage.TYPE_BYTE_BINARY ) ) {
            // Thrown before any state is touched, so results from an earlier call are kept.
            throw new IllegalArgumentException( "Only gray level or binary images supported." ); //$NON-NLS-1$
        }

        // These locals shadow the fields, which are updated only after a successful scan.
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        
        //initialize reference points
        upIndex = -imageWidth;
        // Offsets into the row-major pixel array: neighbor (x+dx, y+dy) is index + dy*width + dx.
        // With width 100 and pixel (50, 2) at index 250, up is 150 and downRight is 351. This
        // assumes one sample per pixel with no row padding.
        downIndex = imageWidth;

        leftIndex = -1;
        rightIndex = +1;

        upLeftIndex = -imageWidth - 1;
        upRightIndex = -imageWidth + 1;

        downLeftIndex = imageWidth - 1;
        downRightIndex = imageWidth + 1;
        
		//init if necessary (first call)
		if( scratch == null ) {
			// Created once and kept across calls; this method does not use it.
			scratch = new Vector( 0.0, 0.0 );
		}
		
		if( boundingBox == null ) {
			boundingBox = new Selection( );
		}
		// Zeroed before the scan and overwritten with the found box at the end.
		boundingBox.setCorners( 0, 0, 0, 0 );

		if( candidates == null ) {
			// A new list is array-backed.
			candidates = new CatchingAreaList( );
		}
		else
		{
			//reset to initial state
			candidates.clear( );
			// A reused list gets its catching area reset to 0, matching a freshly built one.
			candidates.setCatchingArea( 0 );
		}
		
		foregroundCount = 0;

		// Mins start at the image size and maxes at 0. If no foreground pixel is found, the box
		// stays inverted; an empty 100x50 image gives corners (100, 50) to (0, 0).
		int xmin = imageWidth;
		int ymin = imageHeight;

		int ymax = 0;
		int xmax = 0;
		
        switch( image.getType() ) {

            // Gray types read the data buffer array directly; the binary type reads samples
            // through the raster.
            case BufferedImage.TYPE_USHORT_GRAY:

                DataBufferUShort bufUShort = ( DataBufferUShort )image.getRaster().getDataBuffer();
                short[] bDataShort = bufUShort.getData();
                index = 0;
                // Declared in this case but visible in the later cases, since a switch body is one
                // scope; each case assigns it before use.
                boolean isBorder = false;

                for( y = 0; y < imageHeight; y++ ) {
                    for( x = 0; x < imageWidth; x++ ) {

                        // if it is a foreground point then check its neighborhood
                        if( bDataShort[ index ] != 0 ) {

                        	//reset border point flag
                        	isBorder = false;
                        	
                            foregroundCount++;
							
                            //update bounding box corners
                            if( y < ymin ) ymin = y;
                            if( x < xmin ) xmin = x;
                            if( y > ymax ) ymax = y;
                            if( x > xmax ) xmax = x;
							
                            //Border point check hint: at least one neighbor background point
							if( y == 0 || x == 0 || y == imageHeight - 1 || x == imageWidth - 1 ) {
								// Pixels on the image edge count as border without reading
								// neighbors. This also keeps every neighbor offset below inside
								// the array.
								isBorder = true;
							}
							else
							if( bDataShort[ index+downIndex ] == 0 ) {
								isBorder = true;
							}
							else
							if( bDataShort[ index+rightIndex ] == 0 ) {
								isBorder = true;
							}
							else
							if( bDataShort[ index+upIndex ] == 0 ) {
								isBorder = true;
							}
							else
							if( bDataShort[ index+leftIndex ] == 0 ) {
								isBorder = true;
							}

							// Diagonals are checked only when all four direct neighbors are
							// foreground.
							if( !fourConnectivity ) {
								if( !isBorder ) {
									if( bDataShort[ index+downRightIndex ] == 0 ) {
										isBorder = true;
									}
									else
									if( bDataShort[ index+downLeftIndex ] == 0 ) {
										isBorder = true;
									}
									else
									if( bDataShort[ index+upLeftIndex ] == 0 ) {
										isBorder = true;
									}
									else
									if( bDataShort[ index+upRightIndex ] == 0 ) {
										isBorder = true;
									}
								}
							}

                            // it is a border point
							if( isBorder ) {
                                    // Points are added in row-by-row order, z is always 0, and the
                                    // array index is stored as the value.
                                    candidates.addPointWithValue( x, y, 0, index );
                            }
                        }

                        //next point
                        index++;
                    }
                }

                break; //end BufferedImage.TYPE_USHORT_GRAY
                
            case BufferedImage.TYPE_BYTE_GRAY:

                // Java bytes are signed, but the test is only != 0, so stored values 128 to 255
                // count as foreground too.
                DataBufferByte buf = ( DataBufferByte )image.getRaster().getDataBuffer();
                byte[] bData = buf.getData();
                index = 0;
                isBorder = false;

                for( y = 0; y < imageHeight; y++ ) {
                    for( x = 0; x < imageWidth; x++ ) {

                        // if it is a foreground point then check its neighborhood
                        if( bData[ index ] != 0 ) {

                        	//reset border point flag
                        	isBorder = false;
                        	
                            foregroundCount++;
							
                            //update bounding box corners
                            if( y < ymin ) ymin = y;
                            if( x < xmin ) xmin = x;
                            if( y > ymax ) ymax = y;
                            if( x > xmax ) xmax = x;
							
                            //Border point check hint: at least one neighbor background point
							if( y == 0 || x == 0 || y == imageHeight - 1 || x == imageWidth - 1 ) {
								isBorder = true;
							}
							else
							if( bData[ index+downIndex ] == 0 ) {
								isBorder = true;
							}
							else
							if( bData[ index+rightIndex ] == 0 ) {
								isBorder = true;
							}
							else
							if( bData[ index+upIndex ] == 0 ) {
								isBorder = true;
							}
							else
							if( bData[ index+leftIndex ] == 0 ) {
								isBorder = true;
							}

							if( !fourConnectivity ) {
								if( !isBorder ) {
									if( bData[ index+downRightIndex ] == 0 ) {
										isBorder = true;
									}
									else
									if( bData[ index+downLeftIndex ] == 0 ) {
										isBorder = true;
									}
									else
									if( bData[ index+upLeftIndex ] == 0 ) {
										isBorder = true;
									}
									else
									if( bData[ index+upRightIndex ] == 0 ) {
										isBorder = true;
									}
								}
							}

                            // it is a border point
							if( isBorder ) {
                                    candidates.addPointWithValue( x, y, 0, index );
                            }
                        }

                        //next point
                        index++;
                    }
                }

                break; //end BufferedImage.TYPE_BYTE_GRAY
                
            case BufferedImage.TYPE_BYTE_BINARY:
            	
            	// TYPE_BYTE_BINARY packs several pixels per byte, so samples are read by (x, y)
            	// through the raster.
            	WritableRaster	raster = image.getRaster( );
            	
    	        index = 0;
    	        isBorder = false;
    	        
                // y goes through all image rows
                for( y = 0; y < imageHeight; y++ ) {

                	// x goes through all image columns
                    for( x = 0; x < imageWidth; x++ ) {

                        // if it is a foreground point then check its neighborhood
                    	if( raster.getSample( x, y, 0 ) > 0 ) {

                        	//reset border point flag
                        	isBorder = false;
                        	
                            foregroundCount++;
							
                            //update bounding box corners
                            if( y < ymin ) ymin = y;
                            if( x < xmin ) xmin = x;
                            if( y > ymax ) ymax = y;
                            if( x > xmax ) xmax = x;
							
                            //Border point check hint: at least one neighbor background point
							if( y == 0 || x == 0 || y == imageHeight - 1 || x == imageWidth - 1 ) {
								isBorder = true;
							}
							else
							if( raster.getSample( x, y + 1, 0 ) == 0 ) {
								isBorder = true;
							}
							else
							if( raster.getSample( x + 1, y, 0 ) == 0 ) {
								isBorder = true;
							}
							else
							if( raster.getSample( x, y - 1, 0 ) == 0 ) {
								isBorder = true;
							}
							else
							if( raster.getSample( x - 1, y, 0 ) == 0 ) {
								isBorder = true;
							}

							if( !fourConnectivity ) {
								if( !isBorder ) {
									// The diagonal order differs from the gray branches; this only
									// changes which check stops first, not the result.
									if( raster.getSample( x + 1, y + 1, 0 ) == 0 ) {
										isBorder = true;
									}
									else
									if( raster.getSample( x + 1, y - 1, 0 ) == 0 ) {
										isBorder = true;
									}
									else
									if( raster.getSample( x - 1, y - 1, 0 ) == 0 ) {
										isBorder = true;
									}
									else
									if( raster.getSample( x - 1, y + 1, 0 ) == 0 ) {
										isBorder = true;
									}
								}
							}

                            // it is a border point
							if( isBorder ) {
                                    // index counts pixels as in the gray branches, even though the
                                    // raster is not read through it here.
                                    candidates.addPointWithValue( x, y, 0, index );
                            }
                        }

                        //next point
                        index++;
                    }
                }

                break; //end BufferedImage.TYPE_BYTE_BINARY
                
            default:
                // Reached after the candidates and bounding box have been reset, so an unsupported
                // type leaves them cleared.
                throw new IllegalArgumentException( "Image type not supported (yet)." ); //$NON-NLS-1$
        }
		// Equals the number of border points found.
		pointCount = candidates.size( );
		boundingBox.setCorners( xmin, ymin, xmax, ymax );
		
		// The fields describe the last image only after a scan has completed.
		this.fourConnected = fourConnectivity;
		this.imageWidth = image.getWidth();
		this.imageHeight = image.getHeight();
	}


	/**
	 * Returns the number of foreground points identified
	 * while scanning the input image.
	 * 
	 * @return	the number of foreground points identified
	 * 			while scanning the input image.
	 */
	public final int getForegroundCount() {

		return foregroundCount;
	}
}
