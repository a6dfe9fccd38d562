package imaging;

import ij.ImagePlus;
import ij.process.BinaryProcessor;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import math.Interpolator;
import dv.DataVolume;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

public class ArrayCompare
{
			
	public double threshold = -1;
	public int depth;
	public int channelCount;
	public int channels;
	
// Bilder kopieren
	
	/**
	 * Kopiert source in target.
	 * 
	 * @param source
	 * @param target
	 * @param x
	 * @param y
	 * @param z
	 */
  public static void copyInto(DataVolume source, DataVolume target, int x, int y, int z)
  { 
    // Schnelles Kopieren der Bilder
    if (target.width < source.width || target.height < source.height || target.depth < source.depth)
      throw new IllegalArgumentException("Target has a smaller dimension than source.");
    // Channels are matched one to one by frame number and copied with the same element type, so
    // both counts and type must agree.
    if (target.frames != source.frames || target.type != source.type)
      throw new IllegalArgumentException("Source and Target have different number of channel or type.");
       
    byte[] bb, bb_target; short[] ss, ss_target;
    int[] is, is_target; float[] fs, fs_target;
    double[] ds, ds_target;
    
    // Typkennungen: -32 float, 8 byte, 16 short, 32 int, 64 double
    switch (source.type)
    {
      case -32:    
    		for (int channel = 0, source_i, target_i; channel < source.frames; channel++)
        {
    		  fs = source.getFloats(channel);
	        fs_target = target.getFloats(channel);
	        source_i = 0;
	        for (int zz = 0, yy; zz < source.depth; zz++)
	        {
	          // Each slice starts at the position target.index gives for (x, y, z + zz); inside a
	          // slice the rows step by target.width. The source is read densely, so source_i only
	          // ever advances.
	          target_i = target.index(x, y, z + zz);
	          for (yy = 0; yy < source.height; yy++)
	          {
	            System.arraycopy(fs, source_i, fs_target, target_i, source.width);
	            source_i += source.width;
	            target_i += target.width;
	          }      
	        }
        }
        break;
      case 8:     
        for (int channel = 0, source_i, target_i; channel < source.frames; channel++)
        {
          bb = source.getBytes(channel);
          bb_target = target.getBytes(channel);
          source_i = 0;
          for (int zz = 0, yy; zz < source.depth; zz++)
          {
            target_i = target.index(x, y, z + zz);
            for (yy = 0; yy < source.height; yy++)
            {
              System.arraycopy(bb, source_i, bb_target, target_i, source.width);
              source_i += source.width;
              target_i += target.width;
            }      
          }
        }          
        break;
      case 16:    
        for (int channel = 0, source_i, target_i; channel < source.frames; channel++)
        {
        	ss = source.getShorts(channel);
        	ss_target = target.getShorts(channel);
        	source_i = 0;
        	for (int zz = 0, yy; zz < source.depth; zz++)
          {
            target_i = target.index(x, y, z + zz);
            for (yy = 0; yy < source.height; yy++)
            {
            	System.arraycopy(ss, source_i, ss_target, target_i, source.width);
              source_i += source.width;
              target_i += target.width;
            }      
          }
        }
        break;
      case 32:      
        for (int channel = 0, source_i, target_i; channel < source.frames; channel++)
        {
        	is = source.getInts(channel);
        	is_target = target.getInts(channel);
        	source_i = 0;
          for (int zz = 0, yy; zz < source.depth; zz++)
          {
            target_i = target.index(x, y, z + zz);
            for (yy = 0; yy < source.height; yy++)
            {
            	System.arraycopy(is, source_i, is_target, target_i, source.width);
              source_i += source.width;
              target_i += target.width;
            }      
          }
        }
        break;
      case 64:
        for (int channel = 0, source_i, target_i; channel < source.frames; channel++)
        {
          ds = source.getDoubles(channel);
          ds_target = target.getDoubles(channel);
          source_i = 0;
          for (int zz = 0, yy; zz < source.depth; zz++)
          {
           	target_i = target.index(x, y, z + zz);
            for (yy = 0; yy < source.height; yy++)
            {
            	System.arraycopy(ds, source_i, ds_target, target_i, source.width);
              source_i += source.width;
              target_i += target.width;
            }      
          }
        }
        break;
      default:
        throw new IllegalArgumentException("DV type not supported (yet).");      
    }      
  }

  /**
   * Returns a new volume of size width x height x depth holding the region of source that starts
   * at (x, y, z), with all channels and the same type.
   */
  public static DataVolume crop(DataVolume source, int x, int y, int z, int width, int height, int depth)
	{ 
		DataVolume res = new DataVolume(width, height, depth, source.frames, source.type);
			
		if (source.frames != res.frames || source.type != res.type)
			throw new IllegalArgumentException("src.Channel != res.Channel || src.Type != res.Type");
			 
		byte[] bb, bb_target; short[] ss, ss_target;
		int[] is, is_target; float[] fs, fs_target;
		double[] ds, ds_target;
		
		// The bounds are exclusive. The region x..x+width, y..y+height, z..z+depth must lie inside
		// source; it is not checked here.
		int yMax = y + res.height, zMax = z + res.depth;
		
		switch (source.type)
    {
			case -32:    
				for (int channel = 0, source_i, target_i; channel < source.frames; channel++)
	      {
					fs = source.getFloats(channel);
					fs_target = res.getFloats(channel);
					target_i = 0;
					for (int zz = z, yy; zz < zMax; zz++)
					{
						// Offset of the first voxel of row y in slice zz, e.g. sliceSize 100,
						// width 10, x = 2, y = 3, zz = 1 gives 100 + 30 + 2 = 132.
						yy = y; source_i = zz * source.sliceSize + yy * source.width + x;
						while (yy < yMax)
						{
							// One row of res.width values is taken per step; res is filled densely
							// from index 0.
							System.arraycopy(fs, source_i, fs_target, target_i, res.width);
							yy++;
							source_i += source.width;
							target_i += res.width;
						}      
					}
	    	}
		  	break;
			case 8:     
				for (int channel = 0, source_i, target_i; channel < source.frames; channel++)
				{
					bb = source.getBytes(channel);
					bb_target = res.getBytes(channel);
					target_i = 0;
					for (int zz = z, yy; zz < zMax; zz++)
					{
						yy = y; source_i = zz * source.sliceSize + yy * source.width + x;
						while (yy < yMax)
						{
							System.arraycopy(bb, source_i, bb_target, target_i, res.width);
							yy++;
							source_i += source.width;
							target_i += res.width;
						}      
					}
				}          
				break;
			case 16:    
				for (int channel = 0, source_i, target_i; channel < source.frames; channel++)
				{
					ss = source.getShorts(channel);
					ss_target = res.getShorts(channel);
					target_i = 0;
					for (int zz = z, yy; zz < zMax; zz++)
					{
						yy = y; source_i = zz * source.sliceSize + yy * source.width + x;
						while (yy < yMax)
						{
							System.arraycopy(ss, source_i, ss_target, target_i, res.width);
							source_i += source.width;
							target_i += res.width;
							yy++;
						}      
					}
				}
				break;
			case 32:      
				for (int channel = 0, source_i, target_i; channel < source.frames; channel++)
				{
					is = source.getInts(channel);
					is_target = res.getInts(channel);
					target_i = 0;
					for (int zz = z, yy; zz < zMax; zz++)
					{
						yy = y; source_i = zz * source.sliceSize + yy * source.width + x;
						while (yy < yMax)
						{
							System.arraycopy(is, source_i, is_target, target_i, res.width);
							source_i += source.width;
							target_i += res.width;
							yy++;
						}      
					}
				}
				break;
			case 64:
				for (int channel = 0, source_i, target_i; channel < source.frames; channel++)
				{
					ds = source.getDoubles(channel);
					ds_target = res.getDoubles(channel);
					target_i = 0;
					for (int zz = z, yy; zz < zMax; zz++)
					{
						yy = y; source_i = zz * source.sliceSize + yy * source.width + x;
						while (yy < yMax)
						{
							System.arraycopy(ds, source_i, ds_target, target_i, res.width);
							source_i += source.width;
							target_i += res.width;
							yy++;
						}      
					}
				}
				break;
			default:
				throw new IllegalArgumentException("DV type unknown.");      
    }      
		return res;
	}

  /**
   * Every channel is taken through getBytes, so value is written byte by byte.
   */
  public static void fill(DataVolume img, byte value)
  {
    for (int i = 0; i < img.frames; i++)
      Arrays.fill(img.getBytes(i), value);
  }

  public static void randomize(DataVolume img)
  {
    byte[] bb; short[] ss;
    int[] is; float[] fs;
    double[] ds;
    switch(img.type)
    {
      case -32:    
        for (int channel = 0; channel < img.frames; channel++)
        {
          fs = img.getFloats(channel);
          for (int i = 0; i < fs.length; i++)
          	fs[i] = (float)Math.random();
        }
        break;
      case 8:     
        for (int channel = 0; channel < img.frames; channel++)
        {
          bb = img.getBytes(channel);
          for (int i = 0; i < bb.length; i++)
          	bb[i] = (byte)(256 * Math.random());
        }          
        break;
      case 16:    
        for (int channel = 0; channel < img.frames; channel++)
        {
        	ss = img.getShorts(channel);
          for (int i = 0; i < ss.length; i++)
          	ss[i] = (short)(65536 * Math.random());
        }
        break;
      case 32:      
        for (int channel = 0; channel < img.frames; channel++)
        {
        	is = img.getInts(channel);
          for (int i = 0; i < is.length; i++)
          	is[i] = (int)(Math.random() < .5 ? Integer.MIN_VALUE * Math.random() : Integer.MAX_VALUE * Math.random());
        }
        break;
      case 64:
        for (int channel = 0; channel < img.frames; channel++)
        {
          ds = img.getDoubles(channel);
        	for (int i = 0; i < ds.length; i++)
        		ds[i] = Math.random();
        }
        break;
      default:
        throw new IllegalArgumentException("DV type not supported (yet).");      
    }      
  }

  public static boolean hasSameShape(DataVolume source, DataVolume target)
  {
  	// Two volumes have the same shape only if type and frame count match as well as all three
  	// dimensions.
  	if (source.type == target.type && source.width == target.width && source.height == target.height && source.depth == target.depth && source.frames == target.frames)
    	return true;
  	else
    	return false;
  }

  public static boolean isZero(DataVolume img)
  {
    switch(img.type)
    {
      case -32:    
        for (int channel = 0; channel < img.frames; channel++)
        {
          float[] fs = img.getFloats(channel);
          for (int i = 0; i < fs.length; i++)
          	if (fs[i] != 0.)
          		return false;
        }
        break;
      case 8:     
        for (int channel = 0; channel < img.frames; channel++)
        {
        	byte[] bb = img.getBytes(channel);
          for (int i = 0; i < bb.length; i++)
          	if (bb[i] != 0)
          		return false;
        }          
        break;
      case 16:    
        for (int channel = 0; channel < img.frames; channel++)
        {
        	short[] ss = img.getShorts(channel);
          for (int i = 0; i < ss.length; i++)
          	if (ss[i] != 0)
          		return false;
        }
        break;
      case 32:      
        for (int channel = 0; channel < img.frames; channel++)
        {
        	int[] is = img.getInts(channel);
          for (int i = 0; i < is.length; i++)
          	if (is[i] != 0)
          		return false;
        }
        break;
      case 64:
        for (int channel = 0; channel < img.frames; channel++)
        {
          double[] ds = img.getDoubles(channel);
        	for (int i = 0; i < ds.length; i++)
        		if (ds[i] != 0.)
        			return false;
        }
        break;
      default:
        throw new IllegalArgumentException("DV type not supported (yet).");      
    }
    // A volume with no frames or no voxels also counts as zero.
    return true;
  }

  /**
   * Bestimmt jeden Wert von target durch Interpolation von source
   * mit der vorgegebenen Methode.
   * 
   * @param source
   * @param method
   * @param target
   */
  public static void resample(DataVolume source, int method, DataVolume target)
  {
  	// Scale from target to source coordinates, e.g. source width 100 and target width 50 give dX =
  	// 2, so target x 10 samples source x 20. The first target sample always lies at source
  	// position 0.
  	double dX = (double)source.width / (double)target.width, dY = (double)source.height / (double)target.height, dZ = (double)source.depth / (double)target.depth;
  	
  	byte[] bb, bb_target; short[] ss, ss_target;
    int[] is, is_target; float[] fs, fs_target;
    double[] ds, ds_target;
    
    // Types other than the five listed leave target unchanged.
    switch (source.type)
    {
      case -32:    
        for (int channel = 0, t; channel < source.frames; channel++)
        {
        	fs = source.getFloats(channel);
        	fs_target = target.getFloats(channel);
        	t = 0;
        	// t runs through target linearly with x fastest, then y, then z; target must have at
        	// least source.frames channels.
        	for (int zz = 0, yy, xx; zz < target.depth; zz++)
        		for (yy = 0; yy < target.height; yy++)
        			for (xx = 0; xx < target.width; xx++)
        				fs_target[t++] = Interpolator.interpolate(xx * dX, yy * dY, zz * dZ, method, fs, source.width, source.height, source.depth, source.sliceSize);
        }
        break;
      case 8:     
        for (int channel = 0, t; channel < source.frames; channel++)
        {
          bb = source.getBytes(channel);
          bb_target = target.getBytes(channel);
          t = 0;
        	for (int zz = 0, yy, xx; zz < target.depth; zz++)
        		for (yy = 0; yy < target.height; yy++)
        			for (xx = 0; xx < target.width; xx++)
        				bb_target[t++] = Interpolator.interpolate(xx * dX, yy * dY, zz * dZ, method, bb, source.width, source.height, source.depth, source.sliceSize);
        }          
        break;
      case 16:    
        for (int channel = 0, t; channel < source.frames; channel++)
        {
        	ss = source.getShorts(channel);
        	ss_target = target.getShorts(channel);
        	t = 0;
        	for (int zz = 0, yy, xx; zz < target.depth; zz++)
        		for (yy = 0; yy < target.height; yy++)
        			for (xx = 0; xx < target.width; xx++)
        				ss_target[t++] = Interpolator.interpolate(xx * dX, yy * dY, zz * dZ, method, ss, source.width, source.height, source.depth, source.sliceSize);
        }
        break;
      case 32:      
        for (int channel = 0, t; channel < source.frames; channel++)
        {
        	is = source.getInts(channel);
        	is_target = target.getInts(channel);
        	t = 0;
        	for (int zz = 0, yy, xx; zz < target.depth; zz++)
        		for (yy = 0; yy < target.height; yy++)
        			for (xx = 0; xx < target.width; xx++)
        				is_target[t++] = Interpolator.interpolate(xx * dX, yy * dY, zz * dZ, method, is, source.width, source.height, source.depth, source.sliceSize);
        }
        break;
      case 64:
        for (int channel = 0, t; channel < source.frames; channel++)
        {
          ds = source.getDoubles(channel);
          ds_target = target.getDoubles(channel);
          t = 0;
        	for (int zz = 0, yy, xx; zz < target.depth; zz++)
        		for (yy = 0; yy < target.height; yy++)
        			for (xx = 0; xx < target.width; xx++)
        				ds_target[t++] = Interpolator.interpolate(xx * dX, yy * dY, zz * dZ, method, ds, source.width, source.height, source.depth, source.sliceSize);
        }
        break;
    }
  }
  
  /**
   * Kopiert source in target.<br>
   * Voraussetzung: target.width >= source.width, target.height >= source.height und target.depth >= source.depth.<br>
   * Nach dem Kopieren liegt mitten in target das Bild source.
   * 
   * @param source
   * @param target
   */
  public static void copyCentered(DataVolume source, DataVolume target)
  { 
    if (target.width < source.width)
      throw new IllegalArgumentException("result.SizeX < source.SizeX");
    if (target.height < source.height)
      throw new IllegalArgumentException("result.SizeY < source.SizeY");
    if (target.depth < source.depth)
    	throw new IllegalArgumentException("result.SizeZ < source.SizeZ");
    // The offsets are half the size difference rounded down, e.g. source width 5 in target width
    // 10 gives x = 2, so an odd spare column ends up on the right, bottom or back side.
    copyInto(source, target, ((target.width - source.width) >> 1), ((target.height - source.height) >> 1), ((target.depth - source.depth) >> 1));
  }

// Files etc.

	
  /**
   * Zeigt einen FileChooser fuer ein Verzeichnis, ausgehend von startPath.
   * 
   * @param startPath - Startpfad des FileChooser. Kann null sein.
   * @param checkOnlyDirectories - wird nicht ausgewertet.
   * @return Das gewuenschte Verzeichnis oder null, wenn der Dialog nicht bestaetigt wird.
   */
  public static File chooseFile(String startPath, boolean checkOnlyDirectories)
  {
  	JFileChooser chooser;
  	
  	// Without a start path the chooser opens in its default folder.
  	if (startPath != null)
  		chooser = new JFileChooser(startPath);
  	else
  		chooser = new JFileChooser();
  		
    // Select a folder
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    // Don't allow multi-selections
    chooser.setMultiSelectionEnabled(false);
    
    // Show the dialog
    if (chooser.showOpenDialog(new JFrame()) != JFileChooser.APPROVE_OPTION)
    	return null;

    return chooser.getSelectedFile();
  }
  
  /**
   * Kopiert source nach targetCopy.
   * 
   * @param source
   * @param targetCopy
   * @return
   */
  public static boolean copyFile(File source, File targetCopy)
  {
    try 
    {
    	FileChannel inChannel = new FileInputStream(source).getChannel();
      FileChannel outChannel;
      // A directory target keeps the source file's name inside it; any other target is written, or
      // overwritten, as the file itself.
      if (targetCopy.isDirectory())
      	outChannel = new FileOutputStream(targetCopy.getAbsolutePath() + "/" + source.getName()).getChannel();
      else // targetCopy ist eine Datei
      	outChannel = new FileOutputStream(targetCopy).getChannel();

      // The whole content is transferred from position 0 in one call.
      inChannel.transferTo(0, inChannel.size(), outChannel);
      inChannel.close();
      outChannel.close();
    }
    catch (Exception e)
    {
      // Any failure is printed and reported as false instead of being thrown.
      e.printStackTrace();
      return false;
    }
    return true;
  }
  
  /**
   * Schreibt den gesamten Pfad von currentDirectory in destinationDirectory, sowie alle Dateien.
   * 
   * @param currentDirectory
   * @param destinationDirectory
   */
  public static boolean copyDirectory(File currentDirectory, File destinationDirectory)
  {
    // A missing destination is created first, so it passes the directory check below.
    if (!destinationDirectory.exists())
      destinationDirectory.mkdirs();
    
    if (!currentDirectory.isDirectory())
      throw new IllegalArgumentException("Source file is not a directory.");
    if (!destinationDirectory.isDirectory())
      throw new IllegalArgumentException("Destination file is not a directory.");
    
    // Verzeichnis erzeugen
    File newPath = new File(destinationDirectory.getAbsolutePath() + "/" + currentDirectory.getName());
    if (!newPath.exists())
      newPath.mkdirs();
    
    // Pfad aufbauen
    boolean ok = copyTree(currentDirectory, currentDirectory.getAbsoluteFile(), newPath);
    // Original loeschen
    if (ok)
    	ok &= deleteRecursive(currentDirectory);
    return ok;
  }
  
  public static boolean deleteRecursive(File currentDirectory)
  {
  	boolean ok = true;
  	
  	if (currentDirectory.exists())
  	{
  		if (currentDirectory.isDirectory())
  		{
  			File[] files = currentDirectory.listFiles();
        for (int i = 0; i < files.length; i++)
        {
        	// Subfolders are emptied recursively before delete is called on them, since only empty
        	// folders can be deleted.
        	if (files[i].isDirectory())
        		ok &= deleteRecursive(files[i]);
        	ok &= files[i].delete();
        }
  		}
  	}
  	// The directory itself is removed last, after its content. If it did not exist, delete returns
  	// false and so does the method.
  	ok &= currentDirectory.delete();
    return ok;
  }

  /**
   * Geht den Pfad currentPath in root rekursiv ab bis keine Unterverzeichnis mehr gefunden werden.
   * Es wird rekursiv currentPath unterhalb von directory angelegt und entsprechend der Struktur unter
   * currentPath und root werden die Dateien dort hinein kopiert.
   * 
   * @param root
   * @param currentDirectory
   * @param destinationDirectory
   */
  private static boolean copyTree(File root, File currentDirectory, File destinationDirectory)
  {
    if (!currentDirectory.isDirectory())
      throw new IllegalArgumentException("CurrentPath is not a directory.");
    
  	// The result stays false if any exception leaves the loop early.
  	boolean success = false;
  	
  	File[] files = currentDirectory.listFiles();
  	try
  	{
  		for (int i = 0; i < files.length; i++)
    	{
  			if (files[i].isDirectory())
	    	{
  				// The part of currentDirectory below root is cut off by string length, e.g. root
  				// /a and currentDirectory /a/b/c give "/b/c", so the subfolder is made at
  				// destination + "/b/c/" + name.
  				File newPath = new File(destinationDirectory.getAbsolutePath() + "/" + currentDirectory.getAbsolutePath().substring(root.getAbsolutePath().length()) + "/" + files[i].getName() + "/");
	  			if (!newPath.exists())
	  				newPath.mkdirs();
    			
    			// rekursiv weiter suchen
    			copyTree(root, files[i].getAbsoluteFile(), destinationDirectory);
    		}
	  		else
     		{
     			// Datei gefunden
     			// anlegen
     			if (!currentDirectory.exists())
     				currentDirectory.mkdir();
     			
     			// Datei kopieren
     			File dir = new File(destinationDirectory.getAbsolutePath() + "/" + currentDirectory.getAbsolutePath().substring(root.getAbsolutePath().length()));
     			copyFile(files[i].getAbsoluteFile(), dir);
     		}
    	}
  		success = true;
  	}
  	catch (Exception e)
  	{
  		e.printStackTrace();
  	}
  	return success;
  }
  

  public static ImagePlus toImagePlus(BufferedImage src)
  {
  	ImageProcessor ip;
  	
  	int width = src.getWidth(), height = src.getHeight();
  	switch (src.getType())
  	{
  		case BufferedImage.TYPE_BYTE_BINARY:
  			ip = new BinaryProcessor(new ByteProcessor((Image)src));
  			break;
  		case BufferedImage.TYPE_CUSTOM:
        DataBuffer dataBuffer = src.getRaster().getDataBuffer();
        // Only single-band custom rasters are accepted; the band's buffer is used as one plane of
        // width x height.
        if (src.getRaster().getNumBands() != 1)
          throw new IllegalArgumentException("Images with more than 1 band/channel/bank not (yet) supported => Split channels.");
        switch (dataBuffer.getDataType())
        {
        	case DataBuffer.TYPE_FLOAT:
        		ip = new FloatProcessor(width, height, ((DataBufferFloat)dataBuffer).getData());
        		break;
        	case DataBuffer.TYPE_DOUBLE:
        		// The double samples go into a FloatProcessor and are converted to float
        		// precision.
        		ip = new FloatProcessor(width, height, ((DataBufferDouble)dataBuffer).getData());
        		break;
        	case DataBuffer.TYPE_INT:
        		int[] is = ((DataBufferInt)dataBuffer).getData();
        		int min = ArrayStatistics.min(is), max = ArrayStatistics.max(is);
        		
        		// The smallest processor that holds every value is chosen: any negative value
        		// gives float, a maximum of 255 gives bytes, 65535 gives shorts, anything larger
        		// gives float again. Example: values 0..300 become a ShortProcessor.
        		if (min < 0)
        			ip = new FloatProcessor(width, height, is);
        		else if (max < 256)
        			ip = new ByteProcessor(width, height, toByteArray(is));
        		else if (max < 65536)
        			ip = new ShortProcessor(width, height, toShortArray(is), null);
        		else
        			ip = new FloatProcessor(width, height, is);
        		break;
        	default:
        		throw new IllegalArgumentException("DataBuffer type not supported for TYPE_CUSTOM images.");
        }
        break;

      case BufferedImage.TYPE_BYTE_GRAY:
      	ip = new ByteProcessor(src);
      	break;
  		case BufferedImage.TYPE_USHORT_GRAY:
  			ip = new ShortProcessor(src);
  			break;
  		case BufferedImage.TYPE_INT_RGB:
  		case BufferedImage.TYPE_INT_ARGB:
  		case BufferedImage.TYPE_INT_ARGB_PRE:
  		case BufferedImage.TYPE_INT_BGR:
  		case BufferedImage.TYPE_3BYTE_BGR:
  		case BufferedImage.TYPE_4BYTE_ABGR:
  			ip = new ColorProcessor(src);
  			break;
  		default:
  			throw new IllegalArgumentException("BufferedImage type not supported: " + src.getType() + " <=> " + imageTypeName(src.getType()));
  	}
  	// Every converted image gets the same fixed title.
  	return new ImagePlus("BufferedImageToImagePlus", ip);
  }

  public static BufferedImage toBufferedImage(ImageProcessor img)
  {
  	BufferedImage res;
  	int w = img.getWidth(), h = img.getHeight();
  	
  	// BinaryProcessor is tested before ByteProcessor because it is a subclass and would otherwise
  	// be handled as plain gray.
  	if (img instanceof BinaryProcessor)
  	{
  		res = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
  		WritableRaster raster = res.getRaster();
  		for (int y = 0; y < h; y++)
  			for (int x = 0; x < w; x++)
     			raster.setSample(x, y, 0, img.get(x, y));
  	}
  	else if (img instanceof ByteProcessor)
  	{
  		res = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
  		// Both arrays hold w * h bytes row after row with width w, so one bulk copy fills the new
  		// gray image.
  		System.arraycopy((byte[])img.getPixels(), 0, ((DataBufferByte)res.getRaster().getDataBuffer()).getData(), 0, w * h);
  	}
  	else if (img instanceof ShortProcessor)
  	{
  		// ImageJ builds the 16-bit gray image itself.
  		res = ((ShortProcessor)img).get16BitBufferedImage();
  	}
  	else if (img instanceof ColorProcessor)
  	{
  		// TYPE_3BYTE_BGR stores blue, green, red per pixel, so red goes to j + 2 and blue to j.
  		// Example: 0x00FF8040 gives data[j] = 0x40, data[j+1] = 0x80, data[j+2] = 0xFF. The top
  		// byte of the packed pixel is dropped.
  		res = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
  		byte[] data = ((DataBufferByte)res.getRaster().getDataBuffer()).getData();
  		int[] pixels = (int[])img.getPixels();
  		for (int i = 0, j = 0, v; i < pixels.length; i++, j += 3)
  		{
  			v = pixels[i];
  			data[j + 2] = (byte)((v >> 16) & 0xff);
  			data[j + 1] = (byte)((v >> 8) & 0xff);
  			data[j] = (byte)(v & 0xff);
  		}
  	}
  	else
  		throw new IllegalArgumentException("ImageProcessor type not supported. Must not occur!");
  	return res;
  }
}
