package filesAndFolders;

import java.io.FilenameFilter;

//Filter for visible entries, files and folders alike
public final class VisibleFilters
{
    //Every name not starting with a dot and not containing DS_Store
    public static final FilenameFilter visibleFilter = (file, s) -> s.charAt(0) != '.' && !s.contains("DS_Store");
}
