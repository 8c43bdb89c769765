package annotationtool;

import java.awt.Cursor;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
* The Main class of the GUI application.
*/
public class Main 
{
    public static void main(String[] args)
    {
        String userDir = System.getProperty("user.dir");
        System.out.println("userDir = " + userDir);
        // The second argument is passed as null; the title is built from a fixed version string.
        AnnotationApp app = new AnnotationApp ( "Ratsnake v" + "1.0" , null);
        // The icon is loaded from the classpath root, so the resource must be packaged under
        // /icons.
        app.setIconImage ( new ImageIcon ( app.getClass().getResource("/icons/ratsnake.gif")).getImage() );
        
        // Load commandline provided Files:
        if(args.length > 0){
            // The window stays disabled while the arguments are processed in order, so the user
            // cannot act on a half-loaded state; it is enabled again only after the whole loop.
            app.setEnabled( false );
            for(int i = 0; i < args.length; i++){
                app.setCursor( Cursor.WAIT_CURSOR );
                // Flag arguments are matched exactly and case-sensitively. They only set fields,
                // so their position relative to file arguments decides whether files opened
                // earlier saw them.
                if ( args[i].equals("SaveOnClose") ){
                    app.saveOnClose = true;
                } else if (args[i].equals("DebugOn")){
                    app.debug = true;
                } else if (args[i].contains("ftp://")){
                    // Each FTP argument opens its own connection, which is closed again at the end
                    // of this branch, also when the download or the opening fails.
                    FtpAnnotationClient base = new FtpAnnotationClient();
		    base.connect("ftp.annotations.example", "test", "<password>");
                    try {
                        args[i] = args[i].replace("ftp://ftp.annotations.example", "");
                        File tmp = new File("Tmp");
                        tmp.mkdir();
                        base.changeToRootDirectory();
                        base.downloadAnnotations(args[i]);
                        // The downloaded copy is opened before its local folder is deleted below, so
                        // openFile must have finished reading it by then.
                        app.openFile("Tmp" + args[i], true);
                        //REMOVE TMP FILE
                        FtpLoginFrame.deleteRecursively(new File("Tmp" + args[i]));
                    } finally {
                        base.disconnect();
                    }
                } else if(         args[i].toLowerCase().endsWith("gif")
                        || args[i].toLowerCase().endsWith("png")
                        || args[i].toLowerCase().endsWith("jpg")       ){
                    // The suffix is compared in any case, so a four-letter one such as "jpeg"
                    // falls through to openFile.
                    try{
                        URL imageURL = null;
                        if(args[i].contains("http://") || args[i].contains("https://"))
                            imageURL = new URL(args[i]);// import from web
                        else
                            imageURL = new File(args[i]).toURI().toURL(); // import from local directory or intranet, relative to the working directory
                        app.loadImage(imageURL);
                    } catch(Exception e){
                        JOptionPane.showMessageDialog(app, "File not found: " + args[i], "Error", JOptionPane.ERROR_MESSAGE);
                    }
                } else {
                    app.openFile(args[i], true);
                }
            }
            // The cursor is reset once after the loop, not after each argument.
            app.setCursor( Cursor.DEFAULT_CURSOR );
            app.setEnabled( true );
        }
    }
}
