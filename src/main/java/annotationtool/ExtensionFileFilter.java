package annotationtool;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
* A FileFilter implementation to set the extension for the extension chooser in
* open and save locations
*/
public final class ExtensionFileFilter extends FileFilter {
    /** The extension filter description */
    private String description = new String();
    
    /** The extensions array storing all extension suffixes */
    private String[] extensions;

    /** Constructor with extension description and array of extension suffixes */
    public ExtensionFileFilter ( String description, String extensionsArray[] ) {
        this.description = description;
        
        // The array is copied, so later changes to the caller's array do not affect the filter.
        extensions = new String[extensionsArray.length];
        for ( int i = 0; i < extensionsArray.length; i++ ) {
            extensions[i] = extensionsArray[i];
        }
    }

    /** Checks if file extension is contained in suffixes and returns true
     * accordingly */
    public final boolean accept ( File fileToCheck ) {
        // Don't filter directories
        if ( fileToCheck.isDirectory() ) {
            // Directories always pass, so the user can still navigate the chooser.
            return true;
        }

        // Get extension suffix
        String extension = Annotation.getExtension ( fileToCheck );

        // Check for match with suffix
        if ( extension != null ) {
            for ( int i = 0; i < extensions.length; i++ ) {
                // The match is exact and case-sensitive against the value from
                // Annotation.getExtension. A null extension never matches.
                if ( extension.equals ( extensions[i] ) ) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /** Returns the current extension description */
    public final String getDescription() {
        return description;
    }
    
    /** Returns file with extension added */ 
    public static File withExtension ( File insertIntoThisOne, String extension ) {
        // The extension is searched anywhere in the name. For example, "a.png.bak" with "png" is
        // returned unchanged, while "a" becomes "a.png".
        if( !insertIntoThisOne.getName().contains ( "." + extension ) ) {
            return new File ( insertIntoThisOne.getAbsolutePath() + "." + extension );
        }
        return insertIntoThisOne;
    }
}
