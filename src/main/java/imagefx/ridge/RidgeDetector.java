package imagefx.ridge;

import java.awt.image.BufferedImage;
import app.labeling.ComponentLabeler;

/**
 *****************************************************************************************************************************************
 * Implementation of a ridgeDetector. <br>
 * The pixels of the image are labelled into components; a component is removed if
 * one of its pixels has a neighbor of larger intensity.
 *
 *
 *****************************************************************************************************************************************
 */
public final class RidgeDetector {



  // Operators and necessary variables for unpacking of pictures
  private ComponentLabeler labeler=new ComponentLabeler();


  /**
   * Flag for each label: 1 keeps the component, 0 removes it.
   */
  private  int[]   keepFlags = null;

  /**
   * This array will have the label of each pixel
   */
  private  int[]   labels = null;


  public RidgeDetector() {
  }
  
  
    
    
    //******************************************************************************************************************
    // Main filter for gray images
    //******************************************************************************************************************
    /**
     * Labels the components of the image and removes every component that has a neighbor pixel of larger intensity.
     * On output, the label of each removed pixel is 0 and the remaining components are labelled anew.
     * @param source gray image (byte or unsigned short)
     * @param n not used
     * @param equalValuesAreRidge not used
     */
  public final void detect(BufferedImage source, int n, boolean equalValuesAreRidge) {

    final int   h=source.getHeight();
    final int   w=source.getWidth();
    final int   w2=w-1;
    final int   h2=h-1;
    final int   pixelCount=w*h;
    
    // The neighbor comparisons need at least one pixel to the right and one below.
    if (source.getWidth()==1 || source.getHeight()==1 ) {
      throw new IllegalArgumentException("The image must avec at least two columns and two rows.");
    }

    // Labels run 0..maxLabel, so keepFlags needs maxLabel+1 entries.
    // Plateaus are labeled on an int copy, where the background -1 matches no sample (on bytes it would be 255).
    if (labels == null || labels.length != pixelCount) {
          labels=new int[pixelCount];
    }
    source.getRaster().getPixels(0,0,w,h,labels);
    int maxLabel=labeler.labelIntArray(labels,w,h,-1,true);
    if (keepFlags == null || keepFlags.length != maxLabel+1) {
          keepFlags=null;           
          keepFlags=new int[maxLabel+1];            
    }
    // Every component starts as kept, and a comparison can only clear its flag.
    java.util.Arrays.fill(keepFlags,1);

    if (labels == null || labels.length != pixelCount) {
          labels=null;           
          labels=new int[pixelCount];            
    }
    // Works on a copy, so the labels stay fixed while flags are cleared and can be rewritten
    // afterwards.
    System.arraycopy(labeler.getParents(),0,labels,0,labels.length);

    
    
    if (source.getType()==BufferedImage.TYPE_BYTE_GRAY) {          
      final byte[] sourceData = ( (java.awt.image.DataBufferByte) source.getRaster().getDataBuffer()).getData();
      // Each pixel is compared with its right, lower, lower-right and lower-left neighbors, so
      // each such pair is compared once from its upper or left pixel.
      int x = 0;     // current pixel
      int x1 = x+1;  // right neighbor
      int x2 = w;    // lower neighbor
      int x3 = w+1;  // lower right neighbor
      int x4 = w2;   // lower left neighbor
      for (int y=0;y<h;y++) {
        for (int z=0;z<w2;z++) {  // z goes from 0 to w2
          
          // if point P=x is smaller than a neighbor, its component is removed,
          // if it is larger, the component of the neighbor is removed
          final int pixelContent = sourceData[x] & 0xFF;
          final int currentPixelLabel = labels[x];
          
          // Strict comparisons: equal neighbors remove neither component.
          if (pixelContent<(sourceData[x1] & 0xFF)) {
            keepFlags[currentPixelLabel]=0;
          } else if (pixelContent>(sourceData[x1] & 0xFF)) {
            keepFlags[ labels[x1] ]=0;
          }
          if (y<h2 && pixelContent<(sourceData[x2] & 0xFF)) {
            keepFlags[currentPixelLabel]=0;
          } else if (y<h2 && pixelContent>(sourceData[x2] & 0xFF)) {
            keepFlags[ labels[x2] ]=0;
          }
          if (y<h2 && pixelContent<(sourceData[x3] & 0xFF)) {
            keepFlags[currentPixelLabel]=0;
          } else if (y<h2 && pixelContent>(sourceData[x3] & 0xFF)) {
            keepFlags[ labels[x3] ]=0;
          }
          
          // At z=0, x4 is the last pixel of the current row, not a neighbor.
          if (z>0 && y<h2) {
            if (pixelContent<(sourceData[x4] & 0xFF)) {
              keepFlags[currentPixelLabel]=0;
            } else if (pixelContent>(sourceData[x4] & 0xFF)) {
              keepFlags[labels[x4]]=0;
            }
          }
          
          x++;
          x1++;
          x2++;
          x3++;
          x4++;
        }
        // The last column is compared with its lower and lower-left neighbors.
        if (y<h2) {
          final int pixelContent = sourceData[x] & 0xFF;
          if (pixelContent<(sourceData[x2] & 0xFF)) {
            keepFlags[ labels[x] ]=0;
          } else if (pixelContent>(sourceData[x2] & 0xFF)) {
            keepFlags[ labels[x2] ]=0;
          }
          if (pixelContent<(sourceData[x4] & 0xFF)) {
            keepFlags[ labels[x] ]=0;
          } else if (pixelContent>(sourceData[x4] & 0xFF)) {
            keepFlags[ labels[x4] ]=0;
          }
        }
        // Skips the last column, so all five indices move to the start of the next row.
        x++;
        x1++;
        x2++;
        x3++;
        x4++;        
      }
    } else if (source.getType()==BufferedImage.TYPE_USHORT_GRAY) {          
      // Same pass as above, with unsigned 16-bit samples.
      final short[] sourceData = ( (java.awt.image.DataBufferUShort) source.getRaster().getDataBuffer()).getData();
      int x = 0;     // current pixel
      int x1 = x+1;  // right neighbor
      int x2 = w;    // lower neighbor
      int x3 = w+1;  // lower right neighbor
      int x4 = w2;   // lower left neighbor
      for (int y=0;y<h;y++) {
        for (int z=0;z<w2;z++) {  // z goes from 0 to w2
          
          // if point P=x is smaller than a neighbor, its component is removed,
          // if it is larger, the component of the neighbor is removed
          final int pixelContent = sourceData[x] & 0xFFFF;
          final int currentPixelLabel = labels[x];
          
          if (pixelContent<(sourceData[x1] & 0xFFFF)) {
            keepFlags[currentPixelLabel]=0;
          } else if (pixelContent>(sourceData[x1] & 0xFFFF)) {
            keepFlags[ labels[x1] ]=0;
          }
          if (y<h2 && pixelContent<(sourceData[x2] & 0xFFFF)) {
            keepFlags[currentPixelLabel]=0;
          } else if (y<h2 && pixelContent>(sourceData[x2] & 0xFFFF)) {
            keepFlags[ labels[x2] ]=0;
          }
          if (y<h2 && pixelContent<(sourceData[x3] & 0xFFFF)) {
            keepFlags[currentPixelLabel]=0;
          } else if (y<h2 && pixelContent>(sourceData[x3] & 0xFFFF)) {
            keepFlags[ labels[x3] ]=0;
          }
          
          if (z>0 && y<h2) {
            if (pixelContent<(sourceData[x4] & 0xFFFF)) {
              keepFlags[currentPixelLabel]=0;
            } else if (pixelContent>(sourceData[x4] & 0xFFFF)) {
              keepFlags[labels[x4]]=0;
            }
          }
          
          x++;
          x1++;
          x2++;
          x3++;
          x4++;
        }
        if (y<h2) {
          final int pixelContent = sourceData[x] & 0xFFFF;
          if (pixelContent<(sourceData[x2] & 0xFFFF)) {
            keepFlags[ labels[x] ]=0;
          } else if (pixelContent>(sourceData[x2] & 0xFFFF)) {
            keepFlags[ labels[x2] ]=0;
          }
          if (pixelContent<(sourceData[x4] & 0xFFFF)) {
            keepFlags[ labels[x] ]=0;
          } else if (pixelContent>(sourceData[x4] & 0xFFFF)) {
            keepFlags[ labels[x4] ]=0;
          }
        }
        x++;
        x1++;
        x2++;
        x3++;
        x4++;        
      }
      
    } else {
      throw new IllegalArgumentException("Image type not supported.");
    }

    // Pixels of removed components get label 0, and kept labels are left for relabel.
    for (int x=0;x<pixelCount;x++) {
      if (keepFlags[ labels[x] ]==0) labels[x]=0;
    }
    
    
    // "reorder" labels
    labeler.labelIntArray(labels,w,h,0,true);
    // Takes the renumbered labels back into the private array.
    System.arraycopy(labeler.getParents(),0,labels,0,labels.length);
  }


  /**
   * get the labels of the remaining components; removed pixels have label 0.
   * @return the calculated labels
   */
  public final int[] getResult() {
    // Returns the internal array, which the next detect call overwrites.
    return labels;
  }


}
