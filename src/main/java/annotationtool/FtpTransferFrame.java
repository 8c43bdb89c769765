/*
 * Lists the directories at the FTP root and lets the user pick where to save annotations or which
 * sets to load. In save mode the list allows one selection, whose name is copied into an editable
 * text field, and OK uploads through AnnotationApp.uploadAnnotations after asking before reusing
 * an existing directory. In load mode several directories may be selected; OK clears the workspace
 * and downloads, for each, the files listed under its text_annotations folder through
 * AnnotationApp.downloadAnnotation. OK in either mode and Cancel end by disconnecting the shared
 * FtpSession and hiding the frame.
 */
package annotationtool;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

// Frame used to choose FTP directories for upload or download
public class FtpTransferFrame extends JFrame implements ActionListener, ListSelectionListener {

    private JList directoryList;
    private DefaultListModel listModel = new DefaultListModel();
    private JButton okButton, cancelButton;
    /**
     * Holds the names in the same order they are added to listModel, so a selected list index also
     * indexes this list.
     */
    private ArrayList directories;
    private FtpSession ftp;
    private AnnotationApp parent;
    private JTextField directoryNameField = new JTextField(15);
    private JCheckBox loadOntologies = new JCheckBox("Load the Ontologies that were used to annotate");
    private boolean saveMode;

    FtpTransferFrame(AnnotationApp parent, FtpSession ftp,
            String username, String password, String server, boolean saveMode) {

        this.saveMode = saveMode;
        this.parent = parent;

        // set the frame properties
        this.setAlwaysOnTop(true);
        this.setIconImage(parent.getIconImage());
        if (!saveMode) {
            this.setTitle("FTP Load");
        } else {
            this.setTitle("FTP Save");
        }
        this.ftp = ftp;
        // The session must already be connected; the names are fetched once here and never
        // refreshed while the frame is open.
        directories = ftp.getDirectoryNames();

        // create the directory list
        directoryList = new JList(listModel);
        directoryList.addListSelectionListener(this);
        directoryList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        directoryList.setVisibleRowCount(10);
        Border etched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
        directoryList.setBorder(etched);

        // set selection mode
        if (!saveMode) {
            // Load may fetch several directories at once, while save targets exactly one.
            directoryList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        } else {
            directoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        // add the list to a scroll pane
        JScrollPane directoryPane = new JScrollPane(directoryList);

        // populate the list
        for (int i = 0; i < directories.size(); i++) {
            listModel.addElement(directories.get(i));
        }

        // create the main panel
        JPanel mainPanel = new JPanel(new BorderLayout());

        // create the directory selection panel
        JPanel sPanel = new JPanel(new BorderLayout());
        
        // create a lower panel (used for Save option)
        JPanel lowerPanel = null;

        TitledBorder title = null;
        if (!saveMode) {
            title = BorderFactory.createTitledBorder("Select FTP Directories:");
        } else {
            title = BorderFactory.createTitledBorder("Select FTP Directory:");
        }
        sPanel.setBorder(title);
        sPanel.add(directoryPane, BorderLayout.CENTER);
        if (!saveMode) {
            sPanel.add(loadOntologies, BorderLayout.SOUTH);
        }
        sPanel.setSize(this.getMaximumSize());

        okButton = new JButton("OK");
        okButton.addActionListener(this);
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(this);
        // The name field is added only in save mode, which is also the only mode whose OK handling
        // reads it.
        if (saveMode) {
            lowerPanel = new JPanel(new BorderLayout());
            lowerPanel.setBorder(BorderFactory.createTitledBorder("Enter Directory Name:"));
            lowerPanel.add(directoryNameField);
        }
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        JPanel superLower = new JPanel(new BorderLayout());

        if (saveMode) {
            superLower.add(lowerPanel, BorderLayout.CENTER);
        }
        superLower.add(buttonPanel, BorderLayout.SOUTH);
        mainPanel.add(sPanel, BorderLayout.CENTER);
        mainPanel.add(superLower, BorderLayout.SOUTH);
        this.add(mainPanel);
        this.setSize(500, 300);
        this.setResizable(false);
        this.setLocationRelativeTo(null);
        this.setVisible(true);
    }

    // method to handle action events
    public void actionPerformed(ActionEvent ae) {
        boolean dirExists;
        if (ae.getSource() == okButton) {
            if (saveMode) {
                // The returned value is not used; the call still changes the remote working
                // directory to the root before the listing below.
                ftp.checkConnection();
                this.setVisible(false);
                String dirName = directoryNameField.getText();
                // Names are lower-cased before the existence check and the upload, so typing Foo
                // saves into foo.
                dirName = dirName.toLowerCase();

                // check if the directoy exists
                dirExists = ftp.containsName("/", "/" + dirName);
                if (dirExists) {
                    Object[] options = {"Yes", "No"};
                    // The default button is No; only Yes (index 0) goes on to upload, while No or
                    // closing the dialog (which returns -1) disconnects and returns.
                    int n = JOptionPane.showOptionDialog(this, "Directory contents will be deleted. Do you want to continue?",
                            "Directory Exists",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE,
                            null,
                            options,
                            options[1]);
                    if (n == 0) {
                        try {                           
                            // Any exception from the upload is reported as a possible permission
                            // problem, and the session is disconnected in both outcomes.
                            parent.uploadAnnotations(ftp, dirName);
                            ftp.disconnect();                         
                        } catch (Exception e) {
                            JOptionPane.showMessageDialog(this, "Unable to upload annotations. "
                                    + "Possible permission denial.", "Error !", JOptionPane.ERROR_MESSAGE);
                            ftp.disconnect();
                        }

                    } else {
                        ftp.disconnect();
                        this.setVisible(false);
                        return;
                    }
                } else {
                    try {
                        parent.uploadAnnotations(ftp, dirName);
                        ftp.disconnect();       
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(this, "Unable to upload annotations. "
                                + "Possible permission denial.", "Error !", JOptionPane.ERROR_MESSAGE);
                        ftp.disconnect();
                    }
                }
            } else {
                this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                ftp.checkConnection();
                boolean loadOntologiesB = loadOntologies.isSelected();
                // The workspace is cleared before any download starts, even if a selected
                // directory later fails to list.
                parent.resetWorkspace();

                // Download the selected directories' contents
                for (int k = 0; k < directoryList.getSelectedIndices().length; k++) {
                    try {
                        // FTPClient returns null from listNames when the listing fails, which is
                        // reported in the else branch below.
                        String[] fileNames = ftp.client.listNames((String) directories.get(directoryList.getSelectedIndices()[k]) + "/text_annotations/");
                        // continueLoad starts false for each directory and is passed both as is
                        // and negated, so the first call gets false and true; if it returns true
                        // the next call gets true and false, and a false return stops the
                        // remaining files of that directory and moves on to the next one.
                        boolean continueLoad = false;
                        if (fileNames != null) {
                            for (int i = 0; i < fileNames.length; i++) {
                                continueLoad = parent.downloadAnnotation(ftp, (String) directories.get(
                                        directoryList.getSelectedIndices()[k]),
                                        fileNames[i], continueLoad, loadOntologiesB, !continueLoad);
                                if (!continueLoad) {
                                    break;
                                }
                            }
                        } else {
                            JOptionPane.showMessageDialog(this, "Unable to download annotations.", "Error", JOptionPane.ERROR_MESSAGE);
                            // The cursor is reset here, yet the loop still goes on with the next
                            // selected directory.
                            this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                        }
                    } catch (IOException ex) {
                        // An IOException is only logged, and the loop moves on to the next
                        // directory.
                        Logger.getLogger(FtpTransferFrame.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                          
                ftp.disconnect();
                this.setVisible(false);
                this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

                // delete temporary image file
                File file = new File("tmpImage.png");
                file.delete();
                
                // delete temporary files
                FtpLoginFrame.deleteRecursively(new File("Tmp"));
            }
        }
        if (ae.getSource() == cancelButton) {
            ftp.disconnect();
            this.setVisible(false);
        }
    }

    public void valueChanged(ListSelectionEvent lse) {
        if (this.directoryList.getSelectedValue() != null) {
            // Every slash is removed from the selected name, so an entry such as /foo fills the
            // field with foo; this runs in both modes, although only save mode shows the field.
            directoryNameField.setText(((String) this.directoryList.getSelectedValue()).replace("/", ""));
        }
    }
}
