package characterization.textures.statisticalmatrices;

import dv.DataVolume;
import io.text.PnmReader;
import io.text.TextWriter;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;

/**
 * Sortable transport for matrix accumulation results.
 */
public class MatrixResult {

    /**
     * Angle, offset, energy and rank default to -1 until the full constructor sets them; the
     * comparators sort on energy, offset and angle.
     */
    public int angle = -1;
    public int offset = -1;
    public double energy = -1;
    public int x;
    public int y;
    public int z;
    public int seedIndex;
    public DataVolume source = null;
    public int rank = -1;

    public MatrixResult() {
    }

    public MatrixResult(int x, int y, int z, int seedIndex, int angle, int offset, double energy, int rank, DataVolume source) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.seedIndex = seedIndex;
        this.angle = angle;
        this.offset = offset;
        this.energy = energy;
        this.source = source;
        this.rank = rank;
    }

    //==================================================================================================================
    //== Static methods ================================================================================================
    //==================================================================================================================

    /**
     * Read PGM 8 bits file, grayscale only. No attempts to RGB.
     *
     * @param fileName the input PGM file name.
     * @return a BufferedImage with its ColorModel set to gray.
     * @throws java.io.IOException if anything wrong happen.
     */
    public static BufferedImage readPgm(String fileName) throws java.io.IOException {
        System.out.print("Reading image (PgmTools) '" + fileName + "'");
        System.out.flush();
        PnmReader reader = new PnmReader(fileName);
        try {

        // The first three bytes must equal "P5" followed by a newline exactly; any other separator
        // after the magic number is rejected.
        String magicNumber = "P5\n";
        byte b[] = new byte[magicNumber.length()];
        reader.read(b, 0, magicNumber.length());

        // Check magic numbers.
        if (!(magicNumber.equals(new String(b))))
            throw new IOException(fileName + ": wrong magic number");

        reader.skipComments('#');
        int ww = reader.readInt();
        int hh = reader.readInt();
        // Skips the rest of the size line, any comments, then the maxval line without reading it,
        // so data is always taken as one byte per pixel.
        reader.skipLine();
        reader.skipComments('#');
        reader.skipLine();
        System.out.print(" (" + ww + "x" + hh + " <=> " + (ww * hh) + " pixels, 8 bits " +
                "BYTE_GRAY)...");
        System.out.flush();

        // One byte per pixel, e.g. 640x480 gives 307200 bytes; the int product overflows for very
        // large sizes.
        byte data[] = new byte[ww * hh];
        reader.read(data, 0, ww * hh);

        BufferedImage readImage = new BufferedImage(ww, hh, BufferedImage.TYPE_BYTE_GRAY);
        // TYPE_BYTE_GRAY keeps one byte per pixel, row by row, so the PGM samples copy straight
        // into the raster's backing array.
        System.arraycopy(data, 0, ((DataBufferByte) readImage.getRaster().getDataBuffer()).getData(), 0, data.length);
        System.out.println(" successfully.");
        System.out.flush();
        return readImage;
        } finally {
            reader.close();
        }
    }

    /**
     * Save a BufferedImage with a gray colormap as a PGM file.
     *
     * @param fileName the written PGM file name.
     * @param image    the image to write.
     * @throws java.io.IOException if anything wrong happen.
     */
    public static void writePgm(String fileName, BufferedImage image) throws java.io.IOException {
        // The cast below needs a byte-backed raster, and the header always declares maxval 255, so
        // the image should be TYPE_BYTE_GRAY.
        int ww = image.getWidth();
        int hh = image.getHeight();
        TextWriter writer = new TextWriter(fileName);
        writer.writeString("P5\n");
        writer.writeString("#BufferedImage wrote with FiReTiTi Lib\n");
        writer.writeString(ww + " " + hh + "\n255\n");
        byte data[] = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        writer.write(data);
        writer.close();
    }

}
