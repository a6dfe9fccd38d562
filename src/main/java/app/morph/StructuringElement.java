package app.morph;

import imaging.ArrayCompare;
import imaging.ArrayStatistics;

import app.math.distance.Distance;
import app.math.shape.Coordinates;
import app.math.shape.NeighborOffset;

import app.filter.MorphologyFilter3;
import app.filter.SeparableDilation;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class StructuringElement {

/**
 * Specifies a segment (line) with orientation arbitrary specified.
 */
private static final int SEGMENT            = -11;

/**
 * Specifies an octagon with equal lenght on sides.
 */
private static final int OCTAGON            = -10;

/**
 * Specifies an hexagon with equal lenght on sides.
 */
private static final int HEXAGON            = -9;

/**
 * Specifies a diagoanl oriented at 45 degres in up direction (from left to
 * right).
 */
private static final int DIAGONAL45         = -4;

/**
 * Specifies an horizontal line element.
 */
private static final int HORIZONTAL         = -5;

/**
 * Specifies an vertical line element.
 */
private static final int VERTICAL           = -6;

/**
 * Type of array supplied to the object under customized (mask) type.
 */
private static final int CUSTOMIZED         = -7;

/**
 * Diagond or losange.
 */
private static final int DIAMOND            = -8;

/**
 * The type for an customizable unknown mask.
 */
private static final int EMPTY              = -12;

/**
 * The type for square element.
 */
private final static int SQUARE             = -1;

/**
 * A type for a disk element.
 */
private final static int DISK               = -2;

/**
 * A type for a diagoanl oriented in direction perpendicular to <code>DIAGONAL45</code>.
 */
private final static int DIAGONAL135        = -3;

/**
 * Specifies a LBP with variable sides
 */
private final static int LBP                = -13;

/**
 * Type for an element built from a base set of vectors.
 */
private final static int LBP_EMPTY          = -14;

/**
 * Flag that indicate the type of the data set is a ordered vector set, without
 * redundancy, start from up.
 */
private final static int VECTOR_SET         = -15;

/**
 * The format, the arbitrary default value for the size of the vector of set. Not bad to adjust the number depending of
 * points.
 */
private final static int FORMAT_SIZE = 113;

/**
 * The order <i>M</i> of the square with 2M + 1 sides.
 */
private int order = 0;
/**
 * Type.
 */
private int type = 0;

/**
 * The orientation, for line element.
 */
private int orientation = -1;

/**
 * The side length 2M + 1.
 */
private int size = 0;

/**
 * The theorical width of any structuring elements. (Used to determinate where
 * to find a Neighbor. Important to note: <u>symetric structuring element only</u>).
 */
private int width = 0;

/**
 * The theorical height of any structuring elements. (Used to determinate where
 * to find a Neighbor. Important to note: <u>symetric structuring element only</u>).
 */
private int height = 0;

/**
 * The binary mask used the build the structuring element from mask.
 */
private boolean[][] mask = null;

/**
 * The points collected during construction, copied into <code>elements</code>.
 */
private List points = new ArrayList(FORMAT_SIZE);

/**
 * The neighbor offsets of the element.
 */
private NeighborOffset[] elements = null;

/**
 * A flag for a element build from a mask.
 */
private boolean fromMask = false;

/**
 * Currently unused.
 */
private boolean flagK = false;

/**
 * A flag to indicate if this element is splitted in forward/backward
 * elements.
 */
private boolean decomposed = false;

/**
 * A flag to indicate if this element contain a central element.
 */
private boolean hasCenter = false;

/**
 * Set of neighborhood points on the forward scanning direction.
 */
private NeighborOffset[] forward = null;

/**
 * Set of neighborhood points on the backward scanning direction.
 */
private NeighborOffset[] backward = null;

/**
 * The internal shift used to determine the neighbor location.
 *
 * @see #shift
 */
private int shift = -1;

/**
 * The scale the offsets were last computed for.
 */
private int shiftScale = 1;

/**
 * Specifies is the neighborhood have same distance for all offsets.
 */
private boolean symmetric = true;

/**
 * Creates a new <code>StructuringElement</code> object of one of the supported types: SQUARE, DISK,
 * SEGMENT, OCTAGON, HEXAGON, DIAMOND, VERTICAL, HORIZONTAL, DIAGONAL45, DIAGONAL135, LBP, EMPTY,
 * LBP_EMPTY and VECTOR_SET.
 *
 * @param args
 * <br>args[0] order of the element (the base set for LBP_EMPTY)
 * <br>args[1] the kind of type (DISK, SQUARE, etc)
 * <br>args[2] the number of points of the LBP (4 or 8) or the orientation for SEGMENT  (example: 30)
 * @exception IllegalArgumentException
 * wrong number of parameters, order <= 0 or type not supported
 * @exception NullPointerException
 * if the mask is not allocated
 */
public StructuringElement( final Object... args ) {
    // args[1] selects the type. args[0] is the order as an Integer, except for LBP_EMPTY. An
    // argument of another class fails with ClassCastException at the cast.
    if ( args.length != 2 && args.length != 3 ) {
        throw new IllegalArgumentException( "2 or 3 parameters required." );
    }

    // For LBP_EMPTY, args[0] holds the int[][] base, so the order check and mask allocation are
    // skipped.
    if ( (Integer)args[1] != LBP_EMPTY ) {
        if ( (Integer)args[0] <= 0 ) {
            throw new IllegalArgumentException( "Order <= 0" );
        }
        order = (Integer)args[0];
        // size is 2 * order + 1. Order 3 gives a 7 x 7 mask with the center at (3, 3).
        size = ( order << 1 ) + 1;
        if( type != EMPTY && type != VECTOR_SET ) {
            mask = new boolean[size][size];
            ArrayCompare.fillBooleanMatrix( mask, false );
        }
    }

    switch( (Integer)args[1] ) {
        case EMPTY:
            type = EMPTY;
            orientation = -1;
            fromMask = false;
            break;
        case SQUARE:    
            if( mask == null ) {
                throw new NullPointerException( "Set dimensions before construction." );
            }
            ArrayCompare.fillBooleanMatrix( mask, true );
            type = SQUARE;
            fromMask = true;
            orientation = -1;
            buildFromMask();
            break;
            
        case DISK:
            makeDisk();
            break;
        case OCTAGON:
            makeOctagon();
            break;
        case HEXAGON:
            makeHexagon();
            break;
        case VERTICAL:
        case DIAGONAL45:
        case HORIZONTAL:
        case DIAGONAL135:
            if( args.length != 2 ) {
                throw new IllegalArgumentException( "Exactly 2 parameters required " +
                        "(int Order, int Type)." );
            }
            makeLine( (Integer)args[1] );
            break;

        case SEGMENT:
            if( args.length != 3 ) {
                throw new IllegalArgumentException( "Exactly 3 parameters required " +
                        "(int Order, int Type, int Orientation)." );
            }

            makeSegment( (Integer)args[2] );
            break;

        case DIAMOND:
            makeDiamond();
            break;

        case LBP:
            if( args.length != 3 ) {
                throw new IllegalArgumentException( "Exactly 3 parameters required " +
                        "(int Order/Radius, int Type, int nbPoint)." );
            }
            if( mask == null ) {
                throw new NullPointerException( "Set dimensions before construction." );
            }

            switch( (Integer)args[2] ) {
                case 4: // standard 
                    break;
                case 8: // all around
                    // For eight points, the diagonal cells sit at order * cos 45, rounded. Order 3
                    // gives 2.12, so those cells are 2 rows and 2 columns from the center.
                    double octo = order * Math.cos( Math.PI / 4d );
                    mask[order + (int)( octo + 0.5 )][order + (int)( octo + 0.5 )] = true;
                    mask[order + (int)( octo + 0.5 )][order - (int)( octo + 0.5 )] = true;
                    mask[order - (int)( octo + 0.5 )][order + (int)( octo + 0.5 )] = true;
                    mask[order - (int)( octo + 0.5 )][order - (int)( octo + 0.5 )] = true;
                    break;
                default:
                    throw new IllegalArgumentException( "Number of points not supported." );
            }

            // The four axis cells at distance order from the center are set for both 4 and 8
            // points.
            mask[0][order] = true;
            mask[size - 1][order] = true;
            mask[order][0] = true;
            mask[order][size - 1] = true;

            fromMask = false;
            type = LBP;
            orientation = -1;
            decomposed = false;
            makeCircle( (Integer)args[2] );
            break;
        case LBP_EMPTY:
            if( args.length != 2 ) {
                throw new IllegalArgumentException( "Exactly 2 parameters required " +
                        "(int[][] base, int Type)." );
            }
            buildFromBase( (int[][])args[0] );
            break;
        case VECTOR_SET:
            if( args.length != 2 ) {
                throw new IllegalArgumentException( "Exactly 2 parameters required " +
                        "(int Order, int Type)." );
            }
            makeRadialSet();
            break;
        default:
            throw new IllegalArgumentException( "Default, type not supported: " +
                    args[1] );
    } // switch
}

/**
 * Builds an element from a rectangular weight matrix: nonzero entries become cells and keep their
 * value as weight. Row length is taken from the first row. Order is half the longer side, so a 5 x
 * 3 matrix gives order 2.
 */
public StructuringElement( final int[][] se ) {
    fromMask = false;
    size = Math.max( se.length, se[0].length );
    order = size >> 1;
    type = CUSTOMIZED;
    mask = new boolean[se.length][se[0].length];
    for ( int l = 0; l < se.length; l++ ) {
        for ( int c = 0; c < se[0].length; c++ ) {
            mask[l][c] = 0 != se[l][c];
        }
    }
    orientation = -1;

    buildWeighted( se );
}

/**
 * Create a diamond structuring element.
 *
 * @exception NullPointerException
 * if the mask is not allocated
 */
private void makeDiamond() {
    if ( mask == null ) {
        throw new NullPointerException( "Set dimensions before construction." );
    }

    ArrayCompare.fillBooleanMatrix( mask, false );
    // Rows above and below the center row widen by one cell on each side, and the center row is
    // full. Order 2 gives row widths 1, 3, 5, 3, 1.
    for ( int index = 0; index < order; index++ ) {
        for ( int jindex = -index; jindex <= index; jindex++ ) {
            mask[index][order + jindex] = true;
            mask[2 * order - index][order + jindex] = true;
        }
    }
    for ( int index = 0; index < size; index++ ) {
        mask[order][index] = true;
    }
    type = DIAMOND;
    fromMask = true;
    orientation = -1;
    buildFromMask();
}

/**
 * Fills the mask at construction time when the structuring element is a disk.
 */
private void makeDisk() {
    if ( mask == null ) {
        throw new NullPointerException( "Set dimensions before construction." );
    }

    Distance d = new Distance();
    for ( int i = 0; i < size; i++ ) {
        for ( int j = 0; j < size; j++ ) {
            // A cell is kept when its distance to the center is at most order. The 0.001 keeps
            // cells at exactly order, e.g. (0, 2) for order 2.
            mask[i][j] = d.distance( j, i, 0, order, order, 0 ) <
                ( order + 0.001 );
        }
    }
    fromMask = false;
    type = DISK;
    orientation = -1;
    // Important: the mask is destroyed in this work (no build after
    // that point)!!!!
    buildFromMask();
}

/**
 * Builds a octagon mask.
 */
private void makeOctagon() {
    MorphologyFilter3 mf = new MorphologyFilter3();
    // The canvas side is 10 * order + 1. The three dilations reach at most 3 * order from the
    // seed, so they stay inside the canvas.
    BufferedImage bi =
        new BufferedImage( 5 * order << 1 | 1, 5 * order << 1 | 1,
            BufferedImage.TYPE_BYTE_GRAY );
    BufferedImage dup = ArrayCompare.createImageLike( bi );

    bi.getRaster().setSample( 5 * order + 1, 5 * order + 1, 0, 1 );

    // Construct the octagon
    mf.applyParams( new StructuringElement( order, StructuringElement.SQUARE ) );
    // Dilating one pixel by a square and then by both diagonals gives an octagon. Each result is
    // copied back into bi because apply writes into dup.
    mf.apply( bi, dup, 1 );
    ArrayCompare.copyPixels( dup, bi );

    mf.applyParams( new StructuringElement( order,
            StructuringElement.DIAGONAL135 ) );
    mf.apply( bi, dup, 1 );
    ArrayCompare.copyPixels( dup, bi );

    mf.applyParams( new StructuringElement( order,
            StructuringElement.DIAGONAL45 ) );
    mf.apply( bi, dup, 1 );
    ArrayCompare.copyPixels( dup, bi );
    
    // compute the bounding
    int x0, y0, xn, yn;
    // xn and y0 track the smallest column and row; x0 and yn track the largest. Each starts at the
    // opposite extreme.
    xn = x0 = bi.getWidth();
    yn = y0 = bi.getHeight();
    x0 = yn = 0;
    for ( int l = 0; l < bi.getHeight(); l++ ) {
        for ( int c = 0; c < bi.getWidth(); c++ ) {
            if ( bi.getRaster().getSample( c, l, 0 ) == 1 ) {
                if ( xn > c ) {
                    xn = c;
                }
                if ( y0 > l ) {
                    y0 = l;
                }
                if ( x0 < c ) {
                    x0 = c;
                }
                if ( yn < l ) {
                    yn = l;
                }
            }
        }
    }
    // Copy image buffer in sub mask
    mask = null;
    // The crop keeps only the bounding box, so the mask size follows the octagon rather than the
    // order.
    mask = new boolean[yn - y0 + 1][x0 - xn + 1];    
    for ( int l = 0; l < mask.length; l++ ) {
        for ( int c = 0; c < mask[0].length; c++ ) {
            mask[l][c] = bi.getRaster().getSample( c + xn, l + y0, 0 ) == 1;
        }
    }
    size = mask.length;

    fromMask = true;
    type = OCTAGON;
    orientation = -1;
    buildFromMask();
}

/**
 * Builds a LSE which approximates an hexagon.
 */
private void makeHexagon() {
    // an image to create an hexagon
    BufferedImage bi =
        new BufferedImage( ( order << 1 ) + 5, ( order << 1 ) + 5,
            BufferedImage.TYPE_BYTE_GRAY );
    bi.getRaster().setSample( bi.getWidth() >> 1, bi.getHeight() >> 1, 0, 1 );
    BufferedImage dup = ArrayCompare.createImageLike( bi );
    byte[] dat = ((DataBufferByte)bi.getRaster().getDataBuffer()).getData();
    // This local mask is the raw byte buffer of dup and hides the field, which is reached as
    // this.mask below.
    byte[] mask = ((DataBufferByte)dup.getRaster().getDataBuffer()).getData();

    // dilate the hexagon
    SeparableDilation dilation = new SeparableDilation();
    dilation.process( new Object[] { dat }, bi.getWidth(), bi.getHeight(), 1, -2, order, new Object[] { mask }, 1 );
    dilation.flush();

    // compute the bounding
    int xn, x0, y0, yn;
    xn = x0 = bi.getWidth();
    yn = y0 = bi.getHeight();
    x0 = yn = 0;
    // index advances one byte per pixel, which matches a one-band byte image whose rows are stored
    // back to back.
    for ( int l = 0, index = 0; l < bi.getHeight(); l++ ) {
        for ( int c = 0; c < bi.getWidth(); c++, index++ ) {
            if ( mask[index] != 0 ) {
                if ( xn > c ) {
                    xn = c;
                }
                if ( y0 > l ) {
                    y0 = l;
                }
                if ( x0 < c ) {
                    x0 = c;
                }
                if ( yn < l ) {
                    yn = l;
                }
            }
        }
    }

    // Copy image buffer in sub mask
    this.mask = null;
    this.mask = new boolean[yn - y0 + 1][x0 - xn + 1];
    for ( int l = 0; l < this.mask.length; l++ ) {
        for ( int c = 0; c < this.mask[0].length; c++ ) {
            this.mask[l][c] = dup.getRaster().getSample( c + xn, l + y0, 0 ) != 0;
        }
    }
    type = HEXAGON;
    // The crop may not be square, so size takes the longer side.
    size = Math.max( this.mask.length, this.mask[0].length );
    fromMask = true;
    orientation = -1;
    buildFromMask();
}

/**
 * Creates a horizontal, vertical or diagonally oriented line.
 *
 * @param type either HORIZONTAL, VERTICAL, DIAGONAL45 or DIAGONAL135
 * 
 * @exception IllegalArgumentException
 * uses something else than HORIZONTAL, VERTICAL, DIAGONAL135 or DIAGONAL45
 */
private void makeLine( final int type ) {
    if( mask == null ) {
        throw new NullPointerException( "Set dimensions before construction." );
    }
    ArrayCompare.fillBooleanMatrix( mask, false );
    switch( type ) {
        case VERTICAL:
            orientation = 90;
            for( int i = 0; i < size; i++ ) {
                mask[i][order] = true;
            }
            break;
        case HORIZONTAL:
            orientation = 00;
            for( int i = 0; i < size; i++ ) {
                mask[order][i] = true;
            }
            break;
        case DIAGONAL135:
            orientation = 135;
            // In row-down image coordinates, DIAGONAL135 runs from the top-left to the
            // bottom-right cell, and DIAGONAL45 from the top-right to the bottom-left.
            for( int i = 0; i < size; i++ ) {
                mask[i][i] = true;
            }
            break;
        case DIAGONAL45:
            orientation = 45;
            for( int i = 0; i < size; i++ ) {
                mask[i][size - i - 1] = true;
            }
            break;
        default:
            throw new IllegalArgumentException( "Default, bad type (only " +
                    "multiples of 45 degres are supported): " + type );
    }
    fromMask = true;
    // The parameter hides the field of the same name.
    this.type = type;
    buildFromMask();
}

/**
 * Creates a segment with the specified orientation. Multiples of 45 use a
 * plain line, other angles are drawn from the cells of a line.
 *
 * @param orientation the angle inside of [0, 180[
 * @exception IllegalArgumentException
 * wrong angle
 */
private void makeSegment( final int orientation ) {
    if( orientation < 0 || 180 <= orientation ) {
        throw new IllegalArgumentException( "Orientation must be into [0, 180[." );
    }
    switch( orientation ) {
        case 0:
            makeLine( HORIZONTAL );
            break;
        case 45:
            makeLine( DIAGONAL45 );
            break;
        case 90:
            makeLine( VERTICAL );
            break;
        case 135:
            makeLine( DIAGONAL135 );
            break;
        default:
            // make a line from -order * radius to order * radius. Radius * 2 = 
            // length and the coords
            double angle = Math.toRadians( 180 - orientation );
            double x1 = size * Math.cos( angle ), y1 = size * Math.sin( angle );
            // and fill the mask with that in image coords system
            List l = ArrayCompare.lineCells( 0, 0, (int)( x1 +
                        ( orientation == 60 ? 0 : 0.5 ) ), (int)( y1 +
                        ( orientation == 60 ? 0 : 0.5 ) ) );
            Coordinates c;
            // Only the first order + 1 cells of the line are used, each mirrored through the
            // center, so the segment stays inside the size x size mask.
            for( int i = 0; i <= order; i++ ) {
                c = (Coordinates)l.get( i );
                mask[order + c.getY()][order + c.getX()] = true;
                // mirrored point on the other side of the center
                mask[order - c.getY()][order - c.getX()] = true;
            }
            type = SEGMENT;
            fromMask = false;
            this.orientation = orientation;
            buildFromMask();
    } // switch
}

/**
 * Build the <i>VECTOR_SET</i> with a backward and a forward vect of vect set.
 *
 * @param base the base set used to build the LSE, example:
 *       <pre>
 * 1, 0, 3<br>
 * 1, 1, 1<br>
 * 1, 1, 4<br>
 *       </pre>
 *       to get:
 *       <br>   
 *       <pre>
 * 1, 0, 3<br>
 * 1, 1, 1<br>
 * 1, 1, 4    (1, 0) 3<br>
 *            (1, 1) 1<br>
 *     1, 1 3 (0, 1) 4<br> 
 * 0, 1, 4<br>  
 * 1, 1, 1<br>  
 * 1, 0, 3<br>  
 *       </pre>
 */
private void buildFromBase( final int[][] base ) {
    if( base[0][0] != 1 || base[0][1] != 0 ) {
        throw new IllegalArgumentException( "The base first element must be [1, 0, ]." );
    }
    if( base[1][0] != 1 || base[1][1] != 1 ) {
        throw new IllegalArgumentException( "The base second element must be [1, 1, ]." );
    }
    
    // lenght = diagonal + up + down + 2 sides + center
    int half = ( base.length << 2 ) - 3;
    // The full set holds 8n - 8 offsets for a base of n rows, and the first half ends at 4n - 3.
    // For n = 2 with base (1, 0), (1, 1) this gives the eight neighbors (1, 0), (1, 1), (0, 1),
    // (-1, 1), (-1, 0), then (-1, -1), (0, -1), (1, -1).
    this.elements = new NeighborOffset[( base.length << 3 ) - 8];

    int ptr = 0;
    // HERE, an optimization is posible. Rotate only two elements.
    // half the base
    // left positive offset
    for( int i = 0; i < base.length; i++ ) {
        // Each base row is read as x, y and a third value, which every mirrored copy keeps
        // unchanged.
        elements[ptr++] = new NeighborOffset( base[i][0], base[i][1], 0, -1, base[i][2] );
    }

    // right positive offset (without dupplicate). Exchange coord
    // Start from two to avoid duplication of the pixel {1, 1}
    for( int i = 2; i < base.length; i++ ) {
        // Swapping x and y mirrors across the diagonal. Rows 0 and 1 are skipped because (1, 1)
        // maps to itself and the swap of (1, 0) is appended just below, after the other swapped
        // rows.
        elements[ptr++] = new NeighborOffset( base[i][1], base[i][0], 0, -1, base[i][2] );
    }

    // up and down symetrical position (avoid dupplicate). Use {1, 0}, look aboce.
    elements[ptr++] = new NeighborOffset( base[0][1], base[0][0], 0, -1, base[0][2] );

    // left/right negative (without dupplicate). {1, 0} we are at {0, 1}. Yes, for that
    // code -2
    for( int i = ptr - 2; i >= 0; i-- ) {
        // Negating x mirrors across the vertical axis. Starting at ptr - 2 skips the (0, 1) just
        // added, which is its own mirror, and the reverse walk makes the half end on (-1, 0).
        elements[ptr++] = new NeighborOffset( -elements[i].x, elements[i].y, 0, -1,
                elements[i].level );
    }

    // Here ptr must be 4n - 3: n rows, n - 2 swapped rows, one axis offset, then 2n - 2 x-mirrored
    // copies.
    if( ptr != half ) {
        throw new Error( "pos != half. Must not occur." );
    }

    // avoir center and dupplicate. -2 aboce is there too
    for( int i = half - 2; i > 0; i-- ) {
        // Negating y gives the lower half. Index 0 is (1, 0) and index half - 1 is (-1, 0); both
        // lie on the axis and would repeat, so the loop runs from half - 2 down to 1.
        elements[ptr++] = new NeighborOffset( elements[i].x, -elements[i].y, 0, -1,
                elements[i].level );
    }

    if( ptr != elements.length ) {
        throw new Error( "pos != se.length (" + ptr + " " + elements.length +
                ". Must not occur." );
    }

    for( int i = 0; i < elements.length; i++ ) {
        points.add( elements[i] );
    }
    fromMask = false;
    type = LBP_EMPTY;
    orientation = -1;
    decomposed = true;

    splitElements();
}

/**
 * Build a <i>VECTOR_SET</i> default radially for an order <i>N</i> (<i>M</i>? constant). 
 * <br>Example: A 3 order produce, a possible sequence using the first quadrant:
 * <pre>
 *  1  2 0
 *  0  1 0
 * </pre>
 */
private void makeRadialSet() {
    int count = 0;
    int sides = order + 1;
    boolean[][] se = new boolean[sides][sides];
    // Approximate the radius
    Distance dist = new Distance();
    for ( int i = 0; i < sides; i++ ) {
        for ( int j = 0; j < sides; j++ ) {
            // Only one octant is kept: cells with x >= y (j >= i) within sides of the origin. The
            // 0.001 keeps cells at exactly that distance.
            if ( j < i || dist.distance( 0, 0, 0, j, i, 0 ) > sides + .001 ) {
                se[i][j] = false;
            } else {
                se[i][j] = true;
            }
        }
    }
    // Now, select the form
    // Step 1 : Eliminate redondant elements
    // x0, x0 is special (alone on the oiagonal)
    // 0, 1 is special (alone at the right, column)
    for ( int i = 1; i < sides; i++ ) {
        // Degradation : no above the oiblic
        for ( int j = 0; j <= i; j++ ) {
            if ( se[j][i] ) {
                count++;
                // proper extrenction : 2 times the others dlement in same
                // direction and length
                for ( int k = 2; k * j < sides && k * i < sides; k++ ) {
                    se[k * j][k * i] = false;
                }
            }
        }
    }
    // Special case
    se[0][0] = false;
    // Allocate memory
    int half = ( count << 2 ) - 3;
    // This uses the same layout as buildFromBase: count offsets in the octant give 8 * count - 8
    // in total, and the first half ends at 4 * count - 3. Row-major filling puts (1, 0) at index 0
    // and (1, 1) at index 1 for any order >= 1, and the mirroring below relies on that.
    elements = new NeighborOffset[( count << 3 ) - 8];
    // Step 2 : fill this minimal set
    int ptr = 0;
    // The fill runs row by row, which is a different order from the counting loop; the total still
    // equals count.
    for ( int i = 0; i < sides; i++ ) {
        for ( int j = 0; j < sides; j++ ) {
            if ( se[i][j] ) {
                elements[ptr++] =
                    new NeighborOffset( j, i, 0, -1, dist.distance( 0, 0, 0, j, i,
                        0 ) );
            }
        }
    }
    // Copy symetric part (oposite direction). Avoid dupplicate.
    for ( int i = 2; i < count; i++ ) {
        elements[ptr++] =
            new NeighborOffset( elements[i].y, elements[i].x, 0, -1,
                elements[i].distance );
    }
    elements[ptr++] =
        new NeighborOffset( elements[0].y, elements[0].x, 0, -1,
            elements[0].distance );
    for ( int i = ptr - 2; i >= 0; i-- ) {
        elements[ptr++] =
            new NeighborOffset( -elements[i].x, elements[i].y, 0, -1,
                elements[i].distance );
    }
    for ( int i = half - 2; i > 0; i-- ) {
        elements[ptr++] =
            new NeighborOffset( elements[i].x, -elements[i].y, 0, -1,
                elements[i].distance );
    }

    for ( int i = 0; i < elements.length; i++ ) {
        points.add( elements[i] );
    }
    fromMask = false;
    type = VECTOR_SET;
    orientation = -1;
    decomposed = false;

    splitElements();
}

/**
 * Build a new structuring element from the binary mask. The forward and
 * backward sets are computed and the binary mask is destroyed.
 */
private void buildFromMask() {
    // The center is taken at length / 2. An odd side of 7 gives offsets -3..3; an even side puts
    // the center right of or below the middle.
    int midY = mask.length >> 1, midX = mask[0].length >> 1;
    ArrayStatistics.countTrue( mask );

    // Extract the points from the mask
    for( int y = 0; y < mask.length; y++ ) {
        for( int x = 0; x < mask[0].length; x++ ) {
            if( mask[y][x] ) {
                points.add( new NeighborOffset( x - midX, y - midY, 0, -1, 1 ) );
            }
        }
    }

    // Resize the neighbor
    height = 0;
    width = 0;
    elements = new NeighborOffset[points.size()];
    for( int i = 0; i < elements.length; i++ ) {
        NeighborOffset n = (NeighborOffset)points.get( i );
        // Track the maximal extent on each axis
        if( width < Math.abs( n.x ) ) {
            width = Math.abs( n.x );
        }
        if( height < Math.abs( n.y ) ) {
            height = Math.abs( n.y );
        }
        elements[i] = n;
    }
    // The extent is twice the largest distance from the center, plus one. A farthest |x| of 3
    // gives width 7.
    width = ( width << 1 ) + 1;
    height = ( height << 1 ) + 1;

    // Find forward part: the last pixel of each horizontal run.
    int fsize = 0;
    // Each horizontal run gives its last cell to forward and the cell just left of its first cell
    // to backward. When the element moves one pixel right, the new window is the old one plus the
    // forward cells minus the backward ones. Example: a run over x = -1..1 gives forward x = 1 and
    // backward x = -2.
    for( int y = 0; y < mask.length; y++ ) {
        for( int x = 0; x < mask[0].length; x++ ) {
            if( mask[y][x] ) {
                if( x == mask[0].length - 1 ) { // end of row is a jump (last pixel)
                    fsize++;
                } else if( !mask[y][x + 1] ) { // next pixel is empty: end of a run
                    fsize++;
                }
            }
        }
    }
    // The count pass sizes the array exactly, so the fill pass must use the same test.
    forward = new NeighborOffset[fsize];
    int ptr = 0;
    for( int y = 0; y < mask.length; y++ ) {
        for( int x = 0; x < mask[0].length; x++ ) {
            if( mask[y][x] ) {
                if( x == mask[0].length - 1 ) { // end of row is a jump (last pixel)
                    forward[ptr++] = new NeighborOffset( x - midX, y - midY, 0, -1, 1 );
                } else if( !mask[y][x + 1] ) { // next pixel is empty: end of a run
                    forward[ptr++] = new NeighborOffset( x - midX, y - midY, 0, -1, 1 );
                }
            }
        }
    }

    // Find backward part (the opposite of the previous, just check boundaries)
    fsize = 0;
    for( int y = 0; y < mask.length; y++ ) {
        for( int x = 0; x < mask[0].length; x++ ) {
            if( mask[y][x] ) {
                if( x == 0 ) { // on the first column
                    fsize++;
                } else if( !mask[y][x - 1] ) { // empty space beside first true
                    fsize++;
                }
            }
        }
    }
    backward = new NeighborOffset[fsize];
    ptr = 0;
    for( int y = 0; y < mask.length; y++ ) {
        for( int x = 0; x < mask[0].length; x++ ) {
            if( mask[y][x] ) {
                if( x == 0 ) {
                    // The minus one puts the offset one column left of the run, on the cell that
                    // leaves the window when it moves right.
                    backward[ptr++] = new NeighborOffset( x - midX - 1, y - midY, 0, -1, 1 );
                } else if( !mask[y][x - 1] ) {
                    backward[ptr++] = new NeighborOffset( x - midX - 1, y - midY, 0, -1, 1 );
                }
            }
        }
    }
    hasCenter = ( elements.length > forward.length + backward.length +
            1 );
    if( backward.length != forward.length ) {
        throw new IllegalArgumentException( "The structuring element is not " +
                "symetric. Number of pixel in forward different of backward." );
    }
    decomposed = true;
    
    // Check if the distance between each elem is homogemous
    updateSymmetric();

    // Destroy the binary mask
    mask = null;
}

/**
 * Builds a <code>StructuringElement</code> with a matrix of weight.
 * Example:
 * <code>
 *   00001
 *   00110
 *   00000
 * </code>
 *
 * @param se the weighted mask
 */
private void buildWeighted( final int[][] se ) {
    int midY = mask.length >> 1, midX = mask[0].length >> 1;
    ArrayStatistics.sum( se );

    // Extract the points from the mask and the weighted element
    for( int y = 0; y < mask.length; y++ ) {
        for( int x = 0; x < mask[0].length; x++ ) {
            if( mask[y][x] ) {
                // copy the value in weight
                points.add( new NeighborOffset( x - midX, y - midY, 0, -1, se[y][x] ) );
            }
        }
    }
    // Resize the neighbor
    height = 0;
    width = 0;
    elements = new NeighborOffset[points.size()];
    for( int i = 0; i < elements.length; i++ ) {
        NeighborOffset n = (NeighborOffset)points.get( i );
        // Track the maximal extent on each axis
        if( width < Math.abs( n.x ) ) {
            width = Math.abs( n.x );
        }
        if( height < Math.abs( n.y ) ) {
            height = Math.abs( n.y );
        }
        elements[i] = n;
    }
    width = ( width << 1 ) + 1;
    height = ( height << 1 ) + 1;

    // Find forward part: the last pixel of each horizontal run.
    int fsize = 0;
    for( int y = 0; y < mask.length; y++ ) {
        for( int x = 0; x < mask[0].length; x++ ) {
            if( mask[y][x] ) {
                if( x == mask[0].length - 1 ) { // end of row is a jump (last pixel)
                    fsize++;
                } else if( !mask[y][x + 1] ) { // next pixel is empty: end of a run
                    fsize++;
                }
            }
        }
    }
    forward = new NeighborOffset[fsize];
    int ptr = 0;
    for( int y = 0; y < mask.length; y++ ) {
        for( int x = 0; x < mask[0].length; x++ ) { // copy the value in weight
            if( mask[y][x] ) {
                if( x == mask[0].length - 1 ) { // end of row is a jump (last pixel)
                    forward[ptr++] = new NeighborOffset( x - midX, y - midY, 0, -1, se[y][x] );
                } else if( !mask[y][x + 1] ) { // next pixel is empty: end of a run
                    forward[ptr++] = new NeighborOffset( x - midX, y - midY, 0, -1, se[y][x] );
                }
            }
        }
    }

    // Find backward part (the opposite of the previous, just check boundaries)
    fsize = 0;
    for( int y = 0; y < mask.length; y++ ) {
        for( int x = 0; x < mask[0].length; x++ ) {
            if( mask[y][x] ) {
                if( x == 0 ) { // on the first column
                    fsize++;
                } else if( !mask[y][x - 1] ) { // empty space beside first true
                    fsize++;
                }
            }
        }
    }
    backward = new NeighborOffset[fsize];
    ptr = 0;
    for( int y = 0; y < mask.length; y++ ) {
        for( int x = 0; x < mask[0].length; x++ ) {
            if( mask[y][x] ) {
                if( x == 0 ) {
                    backward[ptr++] = new NeighborOffset( x - midX - 1, y - midY, 0, -1, se[y][x] ); // copy the value in weight
                } else if( !mask[y][x - 1] ) {
                    backward[ptr++] = new NeighborOffset( x - midX - 1, y - midY, 0, -1, se[y][x] );
                }
            }
        }
    }
    hasCenter = ( elements.length > forward.length + backward.length + 1 );
    if( backward.length != forward.length ) {
        throw new IllegalArgumentException( "The structuring element is not " +
                "symetric. Number of pixel in forward different of backward." );
    }
    decomposed = true;

    // Check if the distance between each elem is homogemous
    updateSymmetric();

    // Destroy the binary mask
    mask = null;
}

/**
 * Make a circle of Neighbor with constant distance, with the appropriate point of view.
 *
 * @param nbPoints the number of pixel on the border, the resulting element is always
 * symetric 1, 1
 * @exception IllegalArgumentException
 * nb points = other than 4, 8
 * @see Distance
 */
private void makeCircle( final int nbPoints ) {
    NeighborOffset offset = null;
    int distance;

    ArrayStatistics.countTrue( mask );

    switch( nbPoints ) {
        case 4:
            distance = 90;
            break;
        case 8:
            distance = 135;
            break;
        default:
            throw new IllegalArgumentException( "Number of points not supported." );
    }

    // The walk starts at 90 degrees for four points and at 135 for eight. It steps clockwise by
    // 360 / nbPoints and stops on returning to the start, so exactly nbPoints offsets fill
    // elements. Four points give 90, 0, 270, 180.
    int centerAt = distance;
    int degrees = 360 / nbPoints;
    double x, y;
    int ptr = 0;
    this.elements = new NeighborOffset[nbPoints];

    do {
        x = (double)order * Math.cos( Math.toRadians( distance ) );
        y = (double)order * Math.sin( Math.toRadians( distance ) );

        // This rounds half away from zero, so cos 90 degrees, which is slightly off zero, still
        // gives 0.
        offset = new NeighborOffset( (int)( x < 0 ? x - 0.5 : x + 0.5 ), (int)( y < 0 ? y - 0.5 : y + 0.5 ), 0, -1, 1 );
        offset.distance = 1; // weight for users that read distance on non-decomposed elements
        points.add( offset );
        elements[ptr] = offset;
        distance -= degrees;
        if( distance < 0 ) {
            distance += 360;
        }
        ptr++;
    } while( distance != centerAt );
    // Every rounded offset lies within order on both axes, so the extent is 2 * order + 1.
    width = height = ( order << 1 ) + 1;
    hasCenter = false;
    updateSymmetric();    
    mask = null;
}

/**
 * The first half of elements becomes backward and the second half forward. Both halves share the
 * offset objects of elements, so an index written through one array shows in the others.
 * Order becomes the largest x in the first half; for the eight-neighbor set that is 1, so width
 * and height are 3.
 */
private void splitElements() {
    // The first half of the elements is the backward set, the second half the forward set.
    backward = new NeighborOffset[elements.length >> 1];
    for(int src = 0, dst = 0; src < backward.length; src++, dst++) {
        backward[dst] = elements[src];
    }
    forward = new NeighborOffset[elements.length >> 1];
    for(int src = elements.length >> 1, dst = 0; src < elements.length; src++, dst++) {
        forward[dst] = elements[src];
    }
    // Find the order: max x of the backward set
    order = 0;
    for(int i = 0; i < backward.length; i++) {
        if( order < backward[i].x ) {
            order = backward[i].x;
        }
    }

    width = height = ( order << 1 ) + 1;
    hasCenter = false;
    symmetric = false;
}

/**
 * For each element, check if the distance between is unique.
 * @return result;
 */
private boolean updateSymmetric() {
    // Each element is compared with the first one. The set is symmetric only when all distances
    // and signs match, and at least one element is needed.
    double last = elements[0].distance;
    int sign = elements[0].level;
    for(int i = 1; i < elements.length; i++) {
        if(Double.compare( last, elements[i].distance ) != 0 || sign != elements[i].level) {
            return ( symmetric = false );
        }
    }
    return (symmetric = true);
}

/**
 * Shifts the structuring element so that a new locations of neighbor can be
 * determined by index field.
 *
 * @param newShift the shift that represents the number of points on a line
 */
public final void shift( final int newShift ) {
    shiftScaled( newShift, 1 );
}

/**
 * Function to use if you wish to build and offset used for scaled data (RGB
 * as an example). Be sure to get the right scale.
 *
 * @param newShift the new shift (= width of input data)
 * @param scale the scale factor (= data.length / width)
 * @see #shift
 */
public final void shiftScaled( final int newShift, final int scale ) {
    // Offsets are recomputed only when newShift or scale changes.
    if( ( shift != newShift || shiftScale != scale ) && elements != null ) {
        for( int i = 0; i < elements.length; i++ ) {
            // This is the row-major index of the neighbor. For x = 1 and y = -1, with width 100
            // and scale 3, it gives (1 - 100) * 3 = -297.
            elements[i].index =
                ( elements[i].x + elements[i].y * newShift ) * scale;
        }
        // forward and backward are always set together, so backward is non-null whenever forward
        // is. EMPTY and LBP leave both null.
        if( forward != null ) {
            for( int i = 0; i < forward.length; i++ ) {
                forward[i].index =
                    ( forward[i].x + forward[i].y * newShift ) * scale;
            }
            for( int i = 0; i < backward.length; i++ ) {
                backward[i].index =
                    ( backward[i].x + backward[i].y * newShift ) * scale;
            }
        }
        shift = newShift;
        shiftScale = scale;
    }    
}

/**
 * The the set of offsets.
 *
 * @return the array of offset
 */
public final NeighborOffset[] getElements() {
    // The array and its offset objects are returned as they are, so shift changes them for every
    // holder.
    return this.elements;
}

/**
 * Get the forward offsets.
 *
 * @return an array of forward offsets
 */
public final NeighborOffset[] getForward() {
    return this.forward;
}

/**
 * Get the backward offsets.
 *
 * @return an array of backward offsets
 */
public final NeighborOffset[] getBackward() {
    return this.backward;
}

/**
 * Gets the order <i>M</i> of the square structuring element.
 *
 * @return the value of <i>M</i>.
 */
public final int getOrder() {
    return order;
}

/**
 * Gets the type used to build the square structuring element.
 *
 * @return the type
 */
public final int getType() {
    return type;
}

/**
 * The angle of the segment.
 * 
 * @return the orientation in degress of lines
 */
public final int getOrientation() {
    return orientation;
}

/**
 * The width of the element.
 *
 * @return the width
 */
public final int getWidth() {
    return width;
}

/**
 * The height of the element.
 * 
 * @return the height
 */
public final int getHeight() {
    return height;
}

/**
 * Gets the square size, 2<i>M</i> + 1.
 *
 * @return the value of 2<i>M</i> + 1.
 */
public final int getSize() {
    return size;
}

/**
 * Get a internal variable to know if the element is build from a mask
 * (customized or SEGMENT_ORIENTED as an example).
 *
 * @return the value of the internal flag
 */
public final boolean isFromMask() {
    return fromMask;
}

/**
 * Checks if the element contains a central element.
 *
 * @return the value of the internal flag
 */
public final boolean hasCenter() {
    return hasCenter;
}

/**
 * Checks if the set is splitted in two backward and forward sets.
 *
 * @return true when the LSE is decomposed.
 */
public final boolean isDecomposed() {    
    return decomposed;
}

/**
 * Represents the type on a simple way. This method is only usefull for tracing
 * information.
 *
 * @return readable string
 */
@Override
public final String toString() {
    StringBuilder sb = new StringBuilder( FORMAT_SIZE );
    try {
        // The StringBuilder is used through Appendable, whose append declares IOException.
        Appendable out = sb;
        out.append( order + " " );

        switch( type ) {
            case SQUARE:
                out.append( "SQUARE" );
                break;
            case DISK:
                out.append( "DISK" );
                break;
            case DIAGONAL135:
                out.append( "DIAGONAL135" );
                break;
            case SEGMENT:
                out.append( "SEGMENT" );
                break;
            case CUSTOMIZED:
                out.append( "CUSTOMIZED" );
                break;
            case VERTICAL:
                out.append( "VERTICAL" );
                break;
            case HORIZONTAL:
                out.append( "HORIZONTAL" );
                break;
            case DIAGONAL45:
                out.append( "DIAGONAL45" );
                break;
            case DIAMOND:
                out.append( "DIAMOND" );
                break;
            case LBP:
                out.append( "LBP" );
                break;
            case EMPTY:
                out.append( "EMPTY" );
                break;
            case HEXAGON:
                out.append( "HEXAGON" );
                break;
            case OCTAGON:
                out.append( "OCTAGON" );
                break;
            case LBP_EMPTY:
                out.append( "LBP_EMPTY" );
                break;
            case VECTOR_SET:
                out.append( "VECTOR_SET" );
                break;
            default:
                throw new IllegalArgumentException( "Default, type not supported: " +
                        type + ". Must not occured!" );
        }
        if( type == SEGMENT ) {
            out.append( " " + orientation );
        }
    } catch( IOException e ) {
        e.printStackTrace();
    }
    return sb.toString();
}

}
