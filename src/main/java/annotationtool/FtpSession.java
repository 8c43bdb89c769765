/*
 * Wraps one Apache Commons Net FTPClient and offers connect, disconnect and a few listing and
 * deletion helpers used by the log-in and transfer windows. Callers connect first; apart from the
 * constructor, each method catches IOException itself and either logs it or returns a fallback
 * value instead of throwing.
 */
package annotationtool;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpSession {
    
    /**
     * A fresh client is assigned on every connect, so code reading this field from outside, such
     * as the transfer window, must read it after connecting.
     */
    public FTPClient client = new FTPClient();
    
    public FtpSession(){
    
    }
    
    public final void connect(String serverName, String username, String password){
        try {
            // Any open connection is closed and a new client created, so connect can be called
            // again with other credentials; whether login succeeded is left for checkConnection to
            // find out.
            if (client.isConnected())
                this.disconnect();
            client = new FTPClient();
            client.connect(serverName);
            client.login(username, password);
            // Passive mode is set after login so later data transfers are opened from this side.
            client.enterLocalPassiveMode();
        } catch (SocketException ex) {
            Logger.getLogger(FtpSession.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(FtpSession.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public final void disconnect(){
        if(client.isConnected())
            try {
            client.quit();
            client.disconnect();
        } catch (IOException ex) {
            Logger.getLogger(FtpSession.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public final boolean checkConnection(){
        try {
            // Changing to the root and then reading the int reply code of pwd serves as a probe:
            // only a NOT_LOGGED_IN reply or an IOException counts as not connected.
            client.cwd("/");
            if(client.pwd() == FTPReply.NOT_LOGGED_IN)
                return false;
            else
                return true;
            
        } catch (IOException ex) {
            return false;
        }
    }
    
    public final ArrayList getDirectoryNames(){
        ArrayList dirs = new ArrayList();
        try {
            
            // Only directories directly under the root are listed; if listing throws, an empty
            // list is returned.
            FTPFile files[] = client.listDirectories("/");
            for(int i=0;i<files.length;i++)
                dirs.add(files[i].getName());
        } 
            
        catch (IOException ex) {
            Logger.getLogger(FtpSession.class.getName()).log(Level.SEVERE, null, ex);
        }
        return dirs;
    }
    
    public final boolean containsName(String dir, String fileName){
        
        String []fileNames = null;
        try {
            // Matching is by exact string against the names returned for dir, and each returned
            // name is also printed to standard output.
            fileNames = client.listNames(dir);
            for(int i=0; i<fileNames.length; i++){
                System.out.println(fileNames[i]);
                if(fileName.equals(fileNames[i]))
                    return true;
            }
        } catch (IOException ex) {
            return false;
        }
        
        return false;
    }
    
    // deletes the contents of a remote directory recursively; returns true on error
    public final boolean removeDirectory(String dirName){
        
        FTPFile files[] = null;
        try {
            
            // The return value is inverted: false means the walk finished, true means an
            // IOException stopped it. Each entry is first passed to deleteFile; directory entries
            // are then emptied by recursion and removed, so deletion runs depth first.
            files = client.listFiles(dirName);
            for(int i=0; i<files.length; i++){
                client.deleteFile(dirName+"/"+files[i].getName());
                
                if(files[i].isDirectory()){
                   this.removeDirectory(dirName+"/"+files[i].getName());
                   client.removeDirectory(dirName+"/"+files[i].getName());
                }
                
            }
            
        } catch (IOException ex) {
            return true;
        }
        
        return false;
    }
}
