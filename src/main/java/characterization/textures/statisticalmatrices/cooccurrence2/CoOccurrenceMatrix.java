package characterization.textures.statisticalmatrices.cooccurrence2;

import java.awt.image.BufferedImage;

import imaging.ArrayCompare;
import imaging.ArrayStatistics;
import dv.DataVolume;
import app.labeling.ComponentLabeler;
import app.math.MathUtils;
import app.filter2.ImageFilter;

/*
 * Matrix of gray levels x distance bins, filled on a quantized gray level image or data array
 * -Distance: width of the distance bins, the bins cover the offsets given by the pixel reader
 * -Matrix: its dimensions are gray levels x distance bins
 */
public class CoOccurrenceMatrix
{
    //Number of gray levels
    protected int grayLevels = -1;

    //Width of the distance bins (offsets), >=1
    protected int distance = -1;

    //Number of bins
    protected int columns = -1;

    //The matrix 2D in double, on 0 the gray levels, on 1 the distance bins, filled on an image
    protected double[][] matrix = null;

    /**
     * The quantized input of the last computation; both fill methods overwrite these, so one
     * instance serves one computation at a time.
     */
    private BufferedImage image = null;
    private DataVolume imageData = null;

    //Function used to find the distance to the neighbors
    private ComponentLabeler pixelReader = new ComponentLabeler();

    //The quantizer used to give the quantized image to compute the co-occurrence on
    protected ImageFilter quantizer = null;

    //Offset passed to the quantizer
    protected int quantizationOffset = -1;

    //Set to true if the co-occurrence matrix must be symmetric
    protected boolean symmetric = true;

    //Fill the co-occurrence matrix on a gray level image
    public final void computeFromImage(BufferedImage i, int grayProposed, int distanceProposed, ImageFilter quantizerAlgorithm, int quantizationOffsetProposed, boolean sym)
    {
        //Allow only gray level images
        if(!ArrayCompare.isGray(i))
            throw new IllegalArgumentException("Only gray level images supported.");

        //Init the parameters
        if(grayProposed<2 || !(MathUtils.isPowerOfTwo(grayProposed, 2)))
            throw new IllegalArgumentException("Incorrect gray level number: "+grayProposed+", wished [2...2^N[");

        // These fields are assigned before the log2 check below, so if that check throws they
        // already hold the new values.
        grayLevels = grayProposed;
        distance = distanceProposed;
        quantizer = quantizerAlgorithm;
        quantizationOffset = quantizationOffsetProposed;
        symmetric = sym;
        if(MathUtils.log2(grayProposed)<0)
            throw new IllegalArgumentException("The gray level number must be dyadic (a power of 2): "+grayProposed);

        //Quantify the image
        image = quantizerAlgorithm.filterImage(i, grayProposed, quantizationOffsetProposed);

        //Find the neighbors, the surface pixel reader will give them
        pixelReader.labelImage(image, 0, sym);

        //Fill the matrix, according to the pixel reader
        fillMatrix(image);
    }

    //Fill the matrix from the quantized image
    private void fillMatrix(BufferedImage i)
    {
        // Offset k of the pixel reader falls in bin k/distance. With a largest offset of 7 and
        // distance 3 that gives 7/3+1 = 3 bins: offsets 0-2, 3-5 and 6-7. A distance of 0 throws
        // ArithmeticException in the division.
        int maxRadiiId;
        int[] offsetList;
        // Byte and short pixels are read unsigned through the masks below, so a stored 0xFF counts
        // as 255 and not -1.
        byte[] pixelBytes;
        short[] pixelShorts;
        // Row neighborId-1 is used, so rows 0 to grayLevels-1 hold gray levels 1 to grayLevels;
        // the pixel values read must stay in that range to land inside the matrix.
        int neighborId;

        //Allow only gray level images
        if(!ArrayCompare.isGray(i))
            throw new IllegalArgumentException("Only gray level images supported.");

        image = i;

        //Find the bin number: a bin for each offset in the surface pixel reader
        //Index 0 is skipped
        //1. Find the maximum
        offsetList = pixelReader.getLabelSizes();
        // The maximum is taken from index 1 on because entry 0 of the offset list belongs to the
        // pixel itself.
        maxRadiiId = ArrayStatistics.maxInRange(offsetList, 1, offsetList.length);

        //2. Deduce the bin number
        columns = maxRadiiId/distance+1;

        //Create the matrix
        matrix = null;
        // A new matrix is allocated on every fill, so counts never carry over from one call to the
        // next.
        matrix = new double[grayLevels][columns];

        //Fill the 2D array
        switch(image.getType())
        {
            //8-bit gray level images
            case BufferedImage.TYPE_BYTE_GRAY:
                //The pixel reader gives the pixels
                pixelBytes = (byte[]) pixelReader.getLabels();

                //All but the first, which correspond to the pixels and not the neighbors
                for (int n=1; n < offsetList.length; n++)
                {
                    //Get the gray level as an index
                    neighborId = (pixelBytes[n]&0x00FF);

                    //Fill the matrix at 0's axis (gray level, 1 subtracted to start at 0)
                    //Here, the gray level 0 is not counted
                    matrix[neighborId-1][offsetList[n]/distance]++;
                }
                break;

            //16-bit gray level images
            case BufferedImage.TYPE_USHORT_GRAY:
                //The pixel reader gives the pixels
                pixelShorts = (short[]) pixelReader.getLabels();

                //All but the first, which correspond to the pixels and not the neighbors
                for (int n=1; n < offsetList.length; n++)
                {
                    //Get the gray level as an index
                    neighborId = (pixelShorts[n]&0xFFFF);

                    //Fill the matrix at 0's axis (gray level)
                    //Here, the gray level 0 is not counted
                    matrix[neighborId-1][offsetList[n]/distance]++;
                }
                break;

            //Other types of images, 32-bit int pixels
            default:
                //The pixel reader gives the pixels
                int[] pixelInts = (int[]) pixelReader.getLabels();

                //All but the first, which correspond to the pixels and not the neighbors
                for (int n=1; n < offsetList.length; n++)
                {
                    //Get the gray level as an index
                    neighborId = pixelInts[n];

                    //Fill the matrix at 0's axis (gray level, 1 subtracted to start at 0)
                    //Here, the gray level 0 is not counted
                    matrix[neighborId-1][offsetList[n]/distance]++;
                }
                break;
        }
    }

    //Fill the co-occurrence matrix on a Data matrix, from a DataArray
    public final void computeFromData(DataVolume data, int grayProposed, int distanceProposed, ImageFilter quantizerAlgorithm, int quantizationOffsetProposed, boolean sym)
    {
        // Only 8 and 16 bits configure the pixel reader below.
        int bitPerPixels;

        //Init the parameters
        if(grayProposed<2 || !(MathUtils.isPowerOfTwo(grayProposed, 2)))
            throw new IllegalArgumentException("Incorrect gray level number: "+grayProposed+", wished [2...2^N[");

        grayLevels = grayProposed;
        distance = distanceProposed;
        quantizer = quantizerAlgorithm;
        quantizationOffset = quantizationOffsetProposed;
        symmetric = sym;

        //The compatible copy of the input data array, reused while compatible
        if(imageData==null || !ArrayCompare.hasSameShape(data, imageData))
        {
            imageData = null;
            imageData =  ArrayCompare.copyDv(data);
        }

        //Apply the prefiltering, depending on the quantifier
        quantizerAlgorithm.processArray(data, imageData, grayProposed, quantizationOffsetProposed);

        //Configure the surface pixel reader from this data object
        bitPerPixels = data.type; //8, 16, ...
        // Any other depth is rejected, since the pixel reader cannot be set up for it.
        switch(bitPerPixels)
        {
            case 8:
                // The symmetric flag passed here is the field just set from sym.
                pixelReader.labelByteVolume(imageData.getBytes(0), imageData.width, imageData.height, imageData.depth, (byte) 0, symmetric);
                break;

            case 16:
                pixelReader.labelShortVolume(imageData.getShorts(0), imageData.width, imageData.height, imageData.depth, (short) 0, symmetric);
                break;

            default:
                throw new IllegalArgumentException("Unsupported data type: "+bitPerPixels+" bits, wished 8 or 16");
        }

        //Fill the matrix from this data
        fillMatrix(imageData);
    }

    //Fill the matrix from this data, with the pixel reader already configured
    private void fillMatrix(DataVolume data)
    {
        //Init
        int maxRadiiId;
        int[] offsetList;
        byte[] pixelBytes;
        short[] pixelShorts;
        int neighborId;

        // The only shown caller passes imageData itself, so this rebinds the field to the same
        // object.
        imageData = data; //not thread safe

        //Find the bin number (the distances)
        //1. Find the maximum
        offsetList = pixelReader.getLabelSizes();
        // Same binning as for images: bin = offset/distance, columns = max offset/distance + 1.
        maxRadiiId = ArrayStatistics.maxInRange(offsetList, 1, offsetList.length);

        //2. Deduce the bin number
        columns = maxRadiiId/distance+1;

        //Create the matrix
        matrix = null;
        matrix = new double[grayLevels][columns];

        //Fill the 2D array
        switch(data.type)
        {
            //8-bit gray level images
            case 8:
                //The pixel reader gives the pixels
                pixelBytes = (byte[]) pixelReader.getLabels();

                //All but the first, which correspond to the pixels and not the neighbors
                for (int n=1; n < offsetList.length; n++)
                {
                    //Get the gray level as an index
                    neighborId = (pixelBytes[n]&0x00FF);

                    //Fill the matrix at 0's axis (gray level)
                    //Here, the gray level 0 is not counted
                    matrix[neighborId-1][offsetList[n]/distance]++;
                }
                break;

            //16-bit gray level images
            case 16:
                //The pixel reader gives the pixels
                pixelShorts = (short[]) pixelReader.getLabels();

                //All but the first, which correspond to the pixels and not the neighbors
                for (int n=1; n < offsetList.length; n++)
                {
                    //Get the gray level as an index
                    neighborId = (pixelShorts[n]&0xFFFF);

                    //Fill the matrix at 0's axis (gray level)
                    //Here, the gray level 0 is not counted
                    matrix[neighborId-1][offsetList[n]/distance]++;
                }
                break;

            //Other types of data, 32-bit int pixels
            default:
                //The pixel reader gives the pixels
                int[] pixelInts = (int[]) pixelReader.getLabels();

                //All but the first, which correspond to the pixels and not the neighbors
                for (int n=1; n < offsetList.length; n++)
                {
                    //Get the gray level as an index
                    neighborId = pixelInts[n];

                    //Fill the matrix at 0's axis (gray level)
                    //Here, the gray level 0 is not counted
                    matrix[neighborId-1][offsetList[n]/distance]++;
                }
                break;
        }
    }

    //Compute the matrix on a single image, with the stored parameters
    //No checks are done here; the gray level argument is not used
    public void characterizeImage(BufferedImage i, int grayLevels)
    {
        // Relies entirely on the stored fields. Before configure or a compute call, grayLevels is
        // -1 and the check in computeFromImage throws IllegalArgumentException.
        this.computeFromImage(i, this.grayLevels, distance, quantizer, quantizationOffset, symmetric);
        return;
    }

    //Init the computation parameters
    //Do not check if the parameters are correct, it should be done upstream
    public final void configure(Object... params)
    {
        // The order is gray levels, distance, quantizer, quantization offset, symmetric. A wrong
        // type throws ClassCastException, and a null Integer or Boolean throws
        // NullPointerException on unboxing.
        if(params.length!=5)
            throw new IllegalArgumentException("5 parameters required.");

        grayLevels = (Integer) params[0];
        distance = (Integer) params[1];
        quantizer = (ImageFilter) params[2];
        quantizationOffset = (Integer) params[3];
        symmetric = (Boolean) params[4];
    }

    //Print the matrix as a string
    @Override
    public String toString()
    {
        // The capacity is only a starting size, and the builder grows as needed. Before any fill
        // columns is -1, so no cell is read and each row prints as an empty line.
        StringBuilder s = new StringBuilder(grayLevels*distance*3); //rough estimate

        //For each gray level
        for( int i = 0; i < grayLevels; i++ )
        {
            //For each distance bin
            for( int j = 0; j < columns; j++ )
                s.append(matrix[i][j]).append(" ");

            s.append( "\n" );
        }

        // One line per gray level, with cells separated by a space, including a trailing space.
        return s.toString();
    }
}
