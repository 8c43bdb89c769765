/*
 * Builds and shows a window that either sets the LabelMe database directory or, in export mode,
 * exports the selected image and its annotations into that directory. The constructor clears a
 * stored database path that no longer exists on disk. It shows the directory panel when the dialog
 * is not exporting or when no database is set, and it builds the export panel only for export mode
 * with a database set. In the export panel, choosing an entry from the Images folder or typing a
 * file name refreshes a read-only preview of the XML path through updateOutputPath. On OK the
 * picked directory goes to AnnotationApp.saveDatabasePath; in export mode the image is instead
 * copied as JPEG and LabelMeXmlIo writes the XML to the previewed path.
 */
package annotationtool;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class ConfigDialog extends JFrame implements ActionListener, KeyListener, ListSelectionListener 
{
	/**
	 * Holds a separator plus the selected list entry, for example "/street/" for entry "street/"
	 * with a "/" separator. It stays empty until an entry is selected, so the preview then lacks
	 * the folder part.
	 */
	private String sub_path = "";
	
    private JTextField databaseField;

    private JButton changeDirButton;
 
    private JList exportList;
    private DefaultListModel listModel;
    private AnnotationApp app;
 
    private JButton okButton;
    private JButton cancelButton;
    private JTextField fileNameField;
    
	private boolean exportMode;
	
    /**
     * Holds the directory picked with the change button; it stays empty until a pick, and only OK
     * copies it into app.databasePath.
     */
    private String selectedDirectory = "";

	private JTextField outputPathField;
    
    ConfigDialog(AnnotationApp app, boolean exportMode)
    {
    	this.setIconImage(app.getIconImage());
    	
    	this.app = app;
        this.exportMode = exportMode;
        
        // A stored path that no longer exists on disk is cleared, so the rest of the constructor
        // treats the database as unset.
        File db = new File(app.databasePath);
        if(!db.exists()) app.databasePath = "";
        
    	this.setTitle("LabelMe Configuration");

        JPanel configPanel = new JPanel(new BorderLayout());
        
        JPanel databasePanel = new JPanel(new GridLayout(2, 1, 0, 5));
        
        // The directory panel appears whenever the dialog is not exporting, but in export mode
        // only while no database is set, so a database must be chosen first.
        if(!exportMode || app.databasePath.isEmpty()){
        
        TitledBorder databaseBorder = BorderFactory.createTitledBorder("LabelMe Database:");
        changeDirButton = new JButton("Change Database Directory");
        changeDirButton.addActionListener(this);

        if(!app.databasePath.isEmpty() && app.databasePath != null)
        	databaseField = new JTextField(app.databasePath);
        else {
        	JOptionPane.showMessageDialog(this, "LabelMe Database Directory has not been set. Please select a path as your default source or export destination for your LabelMe annotations...", "Info", JOptionPane.WARNING_MESSAGE); databaseField = new JTextField("<-Empty->");
        	
        }
        databaseField.setEditable(false);
        databaseField.setSize(databaseField.getPreferredSize());
        
        databasePanel.add(changeDirButton);
        databasePanel.add(databaseField);
        
        databasePanel.setBorder(databaseBorder);
        configPanel.add(databasePanel, BorderLayout.NORTH);
        }
        
        if(this.exportMode)
        {
        	this.setTitle("LabelMe Export Settings");
        	JPanel exportPanel = new JPanel(new BorderLayout());
        	JPanel listPanel = new JPanel(new BorderLayout());
        	
        	TitledBorder exportBorder = BorderFactory.createTitledBorder("Export Settings:");
        	
        	// Without a database path the export controls are not built, which leaves exportList,
        	// listModel, fileNameField and outputPathField null, and OK then only handles the
        	// directory.
        	if(!app.databasePath.isEmpty()){
            listModel = new DefaultListModel();
        	exportList = new JList(listModel);
        	exportList.addListSelectionListener(this);
        	
        	JLabel label = new JLabel("Select Export Directory :");
        	listPanel.add(new JScrollPane(exportList), BorderLayout.CENTER);
        	listPanel.add(label, BorderLayout.NORTH);
        	exportPanel.add(listPanel, BorderLayout.CENTER);
        	
        	
        	JPanel inputPanel = new JPanel(new GridLayout(4, 1));
        	JLabel inputLabel = new JLabel("Annotation File Name :");
        	fileNameField = new JTextField("");
        	fileNameField.addKeyListener(this);
        	JLabel outputLabel = new JLabel("XML File will be exported at :");
        	outputPathField = new JTextField("");
        	inputPanel.add(inputLabel);
        	inputPanel.add(fileNameField);
        	inputPanel.add(outputLabel);
        	outputPathField.setEditable(false);
            inputPanel.add(outputPathField);
        	exportPanel.add(inputPanel, BorderLayout.SOUTH);
        	
        	exportPanel.setBorder(exportBorder);
            configPanel.add(exportPanel, BorderLayout.CENTER);
        	
            // populateList may already select the entry matching the image's recorded folder;
            // otherwise the first entry is selected, and through valueChanged that fills the path
            // preview.
            populateList();
            if(!listModel.isEmpty() && exportList.getSelectedIndex() < 0) 
            exportList.setSelectedIndex(0);
       
        	}
   
        }
        
        okButton = new JButton("OK");
        okButton.addActionListener(this);
        this.cancelButton = new JButton("Cancel");
        this.cancelButton.addActionListener(this);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add(okButton);
        buttonPanel.add(this.cancelButton);
        configPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        add(configPanel);
        
        pack(); 
        setResizable(false);
        setLocationRelativeTo(null);
        setVisible(true);
    }
    
    /**
     * Adds every name listed under the database's Images folder, each with a separator appended,
     * so an entry can be joined directly before a file name.
     */
    private void populateList()
    {
    	// Without an Images folder under the database, list() returns null and nothing is listed.
    	File imgs = new File(this.app.databasePath+File.separator+"Images");
    	
    	
    	System.out.println(this.app.databasePath+File.separator+"Images");
    	for(int a=0; imgs.list() != null && a<imgs.list().length; a++)
    	{
    		listModel.addElement(imgs.list()[a]+File.separator);
    		
    		// Preselects the folder recorded for the selected image and proposes its file name
    		// without the extension.
    		if(!this.app.images.isEmpty() && this.app.images.get(this.app.imageList.getSelectedIndex()).metadata.folder.equals(imgs.list()[a]))
    		{
    		System.out.println(this.app.images.get(this.app.imageList.getSelectedIndex()).metadata.filename);
    		// Strips the last extension: "photo.jpg" gives "photo", "a.b.png" gives "a.b", and a
    		// name without a dot is kept whole.
    		String replace = this.app.images.get(this.app.imageList.getSelectedIndex()).metadata.filename.replaceFirst("\\.[^.]*$", "");
    		fileNameField.setText(replace);
    		// The file name is set before the selection, so the valueChanged call that the
    		// selection triggers builds the preview with it.
    		exportList.setSelectedIndex(a);
    		
    		}
    	}
    }
    
    @Override
    public void actionPerformed(ActionEvent event) {

    	// The method carries on after dispose, but the other source checks do not match the cancel
    	// button.
    	if(event.getSource() == cancelButton)
    	{
    		this.dispose();
    	}
    	
        if (event.getSource() == changeDirButton) {
        	
        	this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        	
            // The result is shown only when non-empty, so an empty result leaves the field as it
            // was; the path is not applied until OK.
            selectedDirectory = this.app.chooseDatabaseDirectory();    
            if(!selectedDirectory.isEmpty())
            databaseField.setText(selectedDirectory);
            
            this.setCursor(Cursor.getDefaultCursor());
        }

        if (event.getSource() == okButton) {
        	
        	//set database path string here
        	if(!exportMode || exportMode && this.app.databasePath.isEmpty())
        	{
        		if(!selectedDirectory.isEmpty()){
        		databaseField.setText(selectedDirectory);
        		   
        		this.app.databasePath = selectedDirectory;
        		   //change the path of the database
        			 AnnotationApp.saveDatabasePath(this.app.databasePath);
        			 
        			 // A fresh export dialog is opened now that a database is set, so that its
        			 // export panel gets built; this dialog is then disposed.
        			 if(exportMode)
        			 this.app.exportDialog = new ConfigDialog(this.app, true);
            	}
        		this.dispose();
        	}
        	
             // Both fields exist only when the export panel was built, so this part runs just for
             // an export dialog opened with a database set.
             if(fileNameField != null && exportList != null){
            	 if(!this.app.databasePath.isEmpty() && !fileNameField.getText().isEmpty() && exportList.getSelectedIndex() >= 0){
			
            	if(exportMode)
            	 {
            	 // f1 is the local file behind the image URL, and its name becomes the metadata
            	 // file name.
            	 File f1 = new File(this.app.images.get(this.app.imageList.getSelectedIndex()).imageUrl.getFile());
            	 
            	 this.app.images.get(this.app.imageList.getSelectedIndex()).metadata.filename = f1.getName();
            	 // The list entry carries a trailing separator, which File.getName drops:
            	 // "street/" gives folder "street".
            	 this.app.images.get(this.app.imageList.getSelectedIndex()).metadata.folder = new File(listModel.get(exportList.getSelectedIndex()).toString()).getName();
            	 
            	 // This matches the preview path: database "/db", entry "street/" and name "img1"
            	 // give "/db/annotations/street/img1.xml" with a "/" separator.
            	 File f2 = new File(this.app.databasePath+File.separatorChar+"annotations"+File.separatorChar+listModel.get(exportList.getSelectedIndex())+this.fileNameField.getText()+".xml");
            	
            	 // img is the same name as f1's, and the JPEG copy keeps it, extension included.
            	 String img = (new File(this.app.images.get(this.app.imageList.getSelectedIndex()).imageUrl.getFile())).getName();
            	 // The image is re-encoded as JPEG into the chosen folder; a failure is shown and
            	 // the XML is still written.
            	 File copyLoc = new File(this.app.databasePath+File.separator+"Images"+File.separator+listModel.get(exportList.getSelectedIndex())+img);
            	 
            	 try{
            		 // ImageIO.write returns false instead of throwing when no writer fits, so the
            		 // throw routes that case into the same error dialog.
            		 if(!ImageIO.write(this.app.images.get(this.app.imageList.getSelectedIndex()).image.getAsBufferedImage(), "jpg", copyLoc))
            			 throw new IOException("no JPEG writer for this image");
            	 } catch(IOException ex) {
            		 System.out.println("Error in copying Image File");
            		 JOptionPane.showMessageDialog(this, "Unable to copy the image to "+copyLoc.getPath()+" .", "Error", JOptionPane.ERROR_MESSAGE);
            	 }
	
            	 System.out.println(f2.getPath());
            	 
            		 // The writer gets the target file and the app, and writeXml reports success
            		 // as a boolean.
            		 LabelMeXmlIo writer = new LabelMeXmlIo(f2, this.app); 

         			this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
         			boolean written = writer.writeXml();
         			
         			this.setCursor(Cursor.getDefaultCursor());
         			
         			this.dispose();
         			
         			// The dialog is disposed before the message whatever writeXml returned, and
         			// the message appears only on success.
         			if(written)
         			JOptionPane.showMessageDialog(this, "Annotations exported: "+f2.getPath(), "Info", JOptionPane.INFORMATION_MESSAGE);
            	 }
            	}
            	 else
            	 {
            		 // Reached when the database path or the file name is empty, or when no list
            		 // entry is selected.
            		 JOptionPane.showMessageDialog(this, "Please fill in the missing data before exporting.", "Caution", JOptionPane.WARNING_MESSAGE);
            	 }
            }
        }    
    }
    
	@Override
	public void valueChanged(ListSelectionEvent e) {

		if(e.getSource() == exportList)
		{
			// getSelectedValue is the entry text including its trailing separator, and selecting
			// an entry rebuilds the preview.
			sub_path = File.separator+(String)exportList.getSelectedValue();
			updateOutputPath();
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {

	}
	
	@Override
	public void keyPressed(KeyEvent e) {
		
	}
	
	@Override
	public void keyReleased(KeyEvent e) {
		
		// keyReleased fires once the field text holds the key's edit
		if(e.getSource() == fileNameField)
		{
			// Every key released in the name field refreshes the preview, so the preview follows
			// typing.
			updateOutputPath();
		}
	}
	
	
	private void updateOutputPath()
	{
		// sub_path starts with a separator and ends with one from the list entry, so this is the
		// path of f2, the file that OK writes.
		outputPathField.setText(this.app.databasePath+File.separator+"annotations"+sub_path+fileNameField.getText()+".xml");
	}

}
