/*
 * Fetches an image's annotation files from an FTP server into local temporary folders through a
 * single client held for the whole life of the object. Callers connect first, may change to the
 * root directory, then call downloadAnnotations with the remote image folder name, and disconnect
 * at the end. Each method catches its own network and FTP errors. connect and disconnect only log
 * them, changeToRootDirectory drops them, fileExists turns them into false, and
 * downloadAnnotations logs them and also shows an error dialog.
 */
package annotationtool;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * The only state is the client, so one instance can be reconnected any number of times, and each
 * connect closes the previous session first.
 */
public class FtpAnnotationClient {
    
    /**
     * Created once in the constructor and never replaced, so the connected state read by connect
     * and disconnect always refers to this same client.
     */
    private FTPClient ftpClient;
    
    public FtpAnnotationClient(){
        ftpClient = new FTPClient();
    }
    
    /**
     * Returns nothing and throws nothing, so a caller cannot tell a failed login from a good one
     * until a later call fails.
     */
    public final void connect(String hostName, String userName, String password){
        try{
            // An open session is closed first. Connect and login errors are only logged, so the
            // later calls run on whatever state results.
            if (this.ftpClient.connected()) {
                this.disconnect();
            }
            
            // set remote host
            ftpClient.setRemoteHost(hostName);
            
            // connect to the server
            ftpClient.connect();
            
            // log in
            ftpClient.login(userName, password);
            
            // binary transfers, so the masks and the annotation files arrive as stored
            ftpClient.setType(FTPTransferType.BINARY);
            
        } catch (IOException ex) {
            Logger.getLogger(FtpAnnotationClient.class.getName()).log(Level.SEVERE, null, ex);
        } catch (FTPException ex) {
            Logger.getLogger(FtpAnnotationClient.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Sends QUIT only while the client reports a connection, so calling this twice, or before any
     * connect, does nothing.
     */
    public final void disconnect(){
        try{
            //disconnect from the server
            if (this.ftpClient.connected())
                ftpClient.quit();
        } catch (IOException ex){
            Logger.getLogger(FtpAnnotationClient.class.getName()).log(Level.SEVERE, null, ex);
        } catch (FTPException ex){
            Logger.getLogger(FtpAnnotationClient.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Prints the resulting remote directory to standard output, and any failure is dropped without
     * a log entry.
     */
    public final void changeToRootDirectory(){
        try{
            ftpClient.chdir("/");
            System.out.println(ftpClient.pwd());
        } catch (IOException ioe){
            
        } catch (FTPException ex){
            
        }
    }
    
    /**
     * Compares canonical paths, so ".", ".." and symbolic links in localPath are resolved before
     * the prefix test. The separator appended to the base keeps a sibling such as Tmp2 from
     * passing as inside Tmp. Example: with the working folder /work, "Tmp/../a" resolves to
     * /work/a, which does not start with /work/Tmp/, so the result is false.
     */
    private static boolean isInsideDirectory( File base, String localPath ) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return new File(localPath).getCanonicalPath().startsWith(basePath);
    }
    
    /**
     * Lists the server root and looks for an entry equal to name, matched exactly and
     * case-sensitively; a listing failure reads as not found.
     */
    private boolean fileExists( String name ){
        String[] ls = null;
        try {
            ls = ftpClient.dir("/");
            for(int i = 0; i < ls.length; i++){
                if(name.equals(ls[i])){
                    return true;
                }
            }
        } catch (IOException ex) {
            return false;
        } catch (FTPException ex) {
            return false;
        }
        return false;
    }
    
    /**
     * Creates local folders named "Tmp" plus the image name, then lists the image's
     * mask_annotations and text_annotations folders on the server and fetches each listed entry.
     * The remote paths are relative, so they depend on the current remote directory, which Main
     * sets to the root first.
     */
    public final void downloadAnnotations(String imageName){
        
        //CREATE TMP DIR
        File f = new File("Tmp" + imageName);
        String[] ls = null;
        // mkdir makes only the last level and its result is not checked; an existing folder is
        // reused.
        if(!f.exists()){
            f.mkdir();
        }
        // A missing image folder is only reported on standard output; the listings below still
        // run, and their failure ends in the catch blocks.
        if(!fileExists(imageName)){
            System.out.println("file not found");
        }
        try{
            //MASK ANNOTATIONS
            f = new File("Tmp" + imageName + File.separatorChar + File.separatorChar + "mask_annotations");
            f.mkdirs();
            ls = ftpClient.dir(imageName + "/mask_annotations/");
            for(int i = 0; i < ls.length; i++){
                // Each listed name becomes the local path "Tmp/" plus the name. Entries that would
                // resolve outside Tmp are logged and skipped.
                if(!isInsideDirectory(new File("Tmp"), "Tmp" + File.separator + ls[i])){
                    Logger.getLogger(FtpAnnotationClient.class.getName()).log(Level.WARNING, "Skipping entry outside of Tmp: {0}", ls[i]);
                    continue;
                }
                // get takes the local path first and the remote name second, and the remote name
                // is the entry exactly as listed.
                ftpClient.get("Tmp" + File.separator + ls[i], ls[i]);
            }
            
            //TEXT ANNOTATIONS
            f = new File("Tmp" + imageName + File.separatorChar + "text_annotations");
            f.mkdirs();
            ls = ftpClient.dir(imageName + "/text_annotations/");
            for(int i = 0; i < ls.length; i++){
                if(!isInsideDirectory(new File("Tmp"), "Tmp" + File.separator + ls[i])){
                    Logger.getLogger(FtpAnnotationClient.class.getName()).log(Level.WARNING, "Skipping entry outside of Tmp: {0}", ls[i]);
                    continue;
                }
                ftpClient.get("Tmp" + File.separator + ls[i], ls[i]);
            }
        } catch (IOException ex){
            // A failure in either listing or transfer stops the whole download, so the text
            // annotations are not fetched when the mask step fails. The dialog has no parent
            // window.
            JOptionPane.showMessageDialog(null, "Unable to download Annotations...", "Error...", JOptionPane.ERROR_MESSAGE);
            Logger.getLogger(FtpAnnotationClient.class.getName()).log(Level.SEVERE, null, ex);
        } catch (FTPException ex){
            JOptionPane.showMessageDialog(null, "Unable to download Annotations...", "Error...", JOptionPane.ERROR_MESSAGE);
            Logger.getLogger(FtpAnnotationClient.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
