package filesAndFolders;

import java.io.FilenameFilter;

//Filters defined here to be shared between all related Classes
public final class FileFilters
{
    //// Filtres de fichiers ////////////////////////////////////////////////////////////////////////////////////////////
    //Filter for image files, only PNG images
    public static FilenameFilter pngFilter = (file, s) ->
    {
        // charAt(0) throws StringIndexOutOfBoundsException on an empty name. Names starting with a
        // dot or containing DS_Store are rejected. Only all-lowercase or all-uppercase extensions
        // match, so ".Png" is refused.
        if(s.charAt(0) != '.'
        && !s.contains("DS_Store")
        && (s.endsWith(".png") || s.endsWith(".PNG")))
            return true;
        else
            return false;
    };

    //Filter for image files, PNG and TIFF images
    public static FilenameFilter pngTifFilter;

    //Filter for PNG, TIFF, JPG, BMP, PGM and GIF images
    public static FilenameFilter allImagesFilterPlus;

    /**
     * Only pngTifFilter and allImagesFilterPlus are stored in fields; the other filters built here
     * are local to this block.
     */
    static
    {
        //Filter for image files, only TIFF images
        FilenameFilter tifFilter = (file, s) ->
        {
            // Both the three- and four-letter TIFF extensions are accepted, in lower or upper
            // case.
            if(s.charAt(0) != '.'
                    && !s.contains("DS_Store")
                    && (s.endsWith(".tif") || s.endsWith(".TIF") || s.endsWith(".tiff") || s.endsWith(".TIFF")))
                return true;
            else
                return false;
        };

        // Same hidden-file and DS_Store rules as pngFilter, plus the TIFF extensions.
        pngTifFilter = (file, s) ->
        {
            if(s.charAt(0) != '.'
                    && !s.contains("DS_Store")
                    && (s.endsWith(".png") || s.endsWith(".PNG")
                    || s.endsWith(".tif") || s.endsWith(".TIF") || s.endsWith(".tiff") || s.endsWith(".TIFF")))
                return true;
            else
                return false;
        };

        //Filter for PNG, JPG and TIFF images
        FilenameFilter allImagesFilter = (file, s) ->
        {
            if(s.charAt(0)!='.'
                    && !s.contains("DS_Store")
                    && (s.endsWith(".png") || s.endsWith(".PNG") || s.endsWith(".jpg") || s.endsWith(".JPG")
                    || s.endsWith(".tif") || s.endsWith(".TIF") || s.endsWith(".tiff") || s.endsWith(".TIFF")))
                return true;
            else
                return false;
        };

        allImagesFilterPlus = (file, s) ->
        {
            // Same name rules as the other filters, applied to the widest list of extensions.
            if(s.charAt(0)!='.'
                    && !s.contains("DS_Store")
                    && (s.endsWith(".png") || s.endsWith(".PNG")
                        || s.endsWith(".tif") || s.endsWith(".TIF") || s.endsWith(".tiff") || s.endsWith(".TIFF")
                        || s.endsWith(".jpg") || s.endsWith(".JPG")
                        || s.endsWith(".bmp") || s.endsWith(".BMP")
                        || s.endsWith(".pgm") || s.endsWith(".PGM")
                        || s.endsWith(".gif") || s.endsWith(".GIF")))
                return true;
            else
                return false;
        };

        //Filter for ARFF files, WEKA files
        FilenameFilter arffFilter = (file, s) ->
        {
            // ARFF is the WEKA data file format; the same hidden-file rules apply.
            if(s.charAt(0)!='.' && !s.contains("DS_Store") && (s.endsWith(".arff") || s.endsWith(".ARFF")))
                return true;
            else
                return false;
        };

        //Filter for DAT files
        FilenameFilter datFilter = (file, s) ->
        {
            if(s.charAt(0)!='.' && !s.contains("DS_Store") && (s.endsWith(".dat") || s.endsWith(".DAT")))
                return true;
            else
                return false;
        };
    }

}
