/*
 * Loads an OWL ontology from a URL into a Protege Jena model and shows its classes in a
 * ClassTreePanel with a Select button, so the user can pick a class as the label of the annotation
 * currently selected in the main frame. The constructor does all the loading and layout. Pressing
 * Select matches the chosen tree node's text against labelMap and writes the formatted label, the
 * class URI and this editor's ontology location into that annotation. The location is also an
 * entry in the main frame's openOntologies list, and it is removed from there when loading fails
 * or when the window is closed with a non-negative index.
 */
package annotationtool;

import edu.stanford.smi.protegex.owl.ProtegeOWL;
import edu.stanford.smi.protegex.owl.model.OWLModel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Frame for choosing the label of the selected annotation
 * from the classes of an ontology.
 */
public final class AnnotationEditor extends JFrame implements ActionListener, WindowListener
{

    /**
     * Location of the ontology shown here. It is read through a URLConnection, so it must be a URL
     * string such as a file: or http: URL, and it is copied into the annotation's termId on
     * selection.
     */
    private String uri;
    /**
     * Text of the last chosen tree node, replaced by its formatted form once a labelMap entry
     * matches it.
     */
    public String selectedLabel="";
    private JButton selectButton;
    JLabel detailsLabel;
    ClassTreePanel treePanel;
    private AnnotationApp mainFrame;
    /**
     * Position given by the caller in the open-ontologies list. It is only checked for being
     * non-negative when the window closes.
     */
    private int index;
    private OWLModel owlModel = null;
    
    /**
     * Maps the labels shown in the tree to resource names, which owlModel turns into class URIs on
     * selection.
     */
    Map labelMap = new HashMap();
    
    /**
     * AnnotationEditor (Jframe class) constructor
     * @param mainFrame the main application frame
     * @param uri the URI of the Ontology imported
     * @param index the index of the ontology in the list of open ontologies
     */
    AnnotationEditor(AnnotationApp mainFrame, String uri, int index)
    {
        super("Select Name from Ontology");

        addWindowListener(this);
        this.mainFrame = mainFrame;
        this.index = index;   
        this.uri = uri;

        try
        {
           // A null or empty location builds no content and never shows the frame. Only the icon
           // is set.
           if((this.uri!=null)&&(!this.uri.isEmpty()))
            {
                this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // The plugin folder is a path relative to the working directory and is set only
                // when the main frame has a plugin path.
                if(mainFrame.pluginPath!=null)
                {
                    //Protege plugins are read from the lib folder
                    File pluginFolder=new File("lib");
                    ProtegeOWL.setPluginFolder(pluginFolder);
                    pluginFolder = ProtegeOWL.getPluginFolder();
                    System.out.println("Plugin Fol="+pluginFolder.getAbsolutePath());
                }
                // The stream is closed by try-with-resources once the model has been built from
                // it.
                URL url = new URL(this.uri);
                URLConnection connection= url.openConnection();
                try (InputStream in= connection.getInputStream()) {
                    owlModel=ProtegeOWL.createJenaOWLModelFromInputStream(in);
                }

                File fs = new File(this.uri);

                String name=fs.getName();
                setTitle(name);
                detailsLabel=new JLabel();
                // The tree panel receives this editor and the loaded model. actionPerformed later
                // reads its tree field for the selection.
                treePanel = new ClassTreePanel(this, owlModel);
                JPanel panel = (JPanel)this.getContentPane();
                panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
                JPanel p1 = new JPanel(new GridLayout(2,1));

                selectButton = new JButton("Select");

                detailsLabel.setText("Class Details:");
                p1.add(detailsLabel);       
                Dimension d=selectButton.getMinimumSize();
                selectButton.setSize(d);
                p1.add(selectButton);
                selectButton.addActionListener(this);
                // The label and the button share a two-row grid at the bottom of the tree panel.
                treePanel.add(BorderLayout.SOUTH,p1);
                panel.add(treePanel);
                
                setBounds(100, 100, 300, 300);
                this.setVisible(true);
                // The frame is made visible before the cursor returns to the default, so the wait
                // cursor covers all of the loading.
                this.setAlwaysOnTop(true);
                this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
        catch (Exception ex) {
            // a location whose ontology failed to load is not kept as open
            mainFrame.openOntologies.remove(uri);
            JOptionPane.showMessageDialog(this, "Unable to load OWL Ontology.", "Error...", JOptionPane.ERROR_MESSAGE);
            System.out.println(ex);
        }
       // Runs after both success and failure, so even a frame that is never shown takes the main
       // frame's icon.
       this.setIconImage(mainFrame.getIconImage());
   }
    public void windowOpened(WindowEvent e)
    {
        
    }

    public void windowClosing(WindowEvent e)
    {
        // Frees the location so that a later load can open it again.
        if(index>=0)
            mainFrame.openOntologies.remove(uri);
    }

    public void windowClosed(WindowEvent e)
    {

    }

    public void windowIconified(WindowEvent e)
    {

    }

    public void windowDeiconified(WindowEvent e)
    {

    }

    public void windowActivated(WindowEvent e)
    {

    }

    public void windowDeactivated(WindowEvent e)
    {

    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == selectButton) {
            // Reads the user object of the node selected last in the tree. With nothing selected,
            // the warning below is shown instead.
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePanel.tree.getLastSelectedPathComponent();
            if (node != null) {
            selectedLabel = node.getUserObject().toString();
 
            // An empty node text changes nothing and does not refresh the list.
            if (!selectedLabel.isEmpty())
            {
                Set set = labelMap.entrySet();
                Iterator itr = set.iterator();
                while(itr.hasNext())
                {
                    Map.Entry me = (Map.Entry)itr.next();
                    String key=(String)me.getKey();
                    // The entry whose key is the chosen label gives the annotation its class.
                    if(key.equals(selectedLabel))
                    {
                        String value=(String)me.getValue();
                        System.out.println("Key :"+key+"  Value :"+value);
                        // The repeated chain below always addresses the annotation at
                        // selectedIndex of the image selected in imageList.
                        selectedLabel=AnnotationApp.formatLabel(selectedLabel);
                        mainFrame.images.get(mainFrame.imageList.getSelectedIndex()).annotations.get(mainFrame.images.get(mainFrame.imageList.getSelectedIndex()).selectedIndex).text=selectedLabel;
                        // The map value is a resource name, and the model turns it into the full
                        // class URI stored as ontologyName.
                        String classURI=owlModel.getURIForResourceName(value);
                        System.out.println(classURI);
                        mainFrame.images.get(mainFrame.imageList.getSelectedIndex()).annotations.get(mainFrame.images.get(mainFrame.imageList.getSelectedIndex()).selectedIndex).ontologyName=classURI;
                        // termId records which ontology the class came from. The OWL save step
                        // imports it from here.
                        mainFrame.images.get(mainFrame.imageList.getSelectedIndex()).annotations.get(mainFrame.images.get(mainFrame.imageList.getSelectedIndex()).selectedIndex).termId=uri;
                        System.out.println("Label :"+mainFrame.images.get(mainFrame.imageList.getSelectedIndex()).annotations.get(mainFrame.images.get(mainFrame.imageList.getSelectedIndex()).selectedIndex).text+"  Class :"+mainFrame.images.get(mainFrame.imageList.getSelectedIndex()).annotations.get(mainFrame.images.get(mainFrame.imageList.getSelectedIndex()).selectedIndex).ontologyName+"   Ontology:"+mainFrame.images.get(mainFrame.imageList.getSelectedIndex()).annotations.get(mainFrame.images.get(mainFrame.imageList.getSelectedIndex()).selectedIndex).termId);
                    }
                }
               // Called whenever the label is non-empty, even if no entry in labelMap matched it.
               mainFrame.refreshAnnotationList();
            }
            }
            else
                JOptionPane.showMessageDialog(null, "No Class Selected", "Warning", JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
