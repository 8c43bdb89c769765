/*
 * Runs the Swing main window, which keeps the open images in `images` and, at the same indices,
 * their decoded file names in the image list; the annotation list mirrors the selected image's
 * `annotations`. `actionPerformed` handles every button and menu item by comparing the event
 * source, and `valueChanged` shows the selected image and sets the grid sliders. `stateChanged`
 * turns slider moves into a tile grid unless `adjustingGrid` is set. Annotations are saved and
 * loaded as OWL, as a folder of text files, or over FTP as an image with text files and PNG masks.
 * Undo holds one copy of one annotation, and the LabelMe database path is kept in a properties
 * file.
 */
package annotationtool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.media.jai.PlanarImage;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * The main window: the open images, the annotations of the selected one and the tools that
 * edit them.
 */
public class AnnotationApp extends JFrame implements ActionListener, ListSelectionListener, ChangeListener {

    // settings file in the working directory, holding the LabelMe database path
    private static final File SETTINGS_FILE = new File("annotationtool.properties");

    public static boolean debug = false;   // tracer and shape write their debug images
    /**
     * The close handler writes each file as the image's decoded file name plus ".owl", relative to
     * the working directory.
     */
    public boolean saveOnClose = false;    // save every image's annotations as OWL on close
    public String pluginPath;

    // open images and the selected image's annotations
    public ArrayList<ImageItem> images = new ArrayList<ImageItem>();
    /**
     * Entries are added in step with `images`, so index i here always names `images.get(i)`;
     * `selectedImage` relies on this.
     */
    private DefaultListModel imageListModel = new DefaultListModel();
    public JList imageList = new JList(imageListModel);
    /**
     * Rebuilt from scratch by `refreshAnnotationList`, so its indices match the selected image's
     * `annotations` list.
     */
    public DefaultListModel labelListModel = new DefaultListModel();
    public JList list = new JList(labelListModel);
    /**
     * Shows the selected image's view; `valueChanged` swaps it in, and `resetWorkspace` empties
     * it.
     */
    private JScrollPane viewPane = new JScrollPane();

    // tools: new, delete, zoom in, zoom out, smooth, show grid, and the mode New creates
    public JButton[] toolButtons = {new JButton("New"), new JButton("Delete"), new JButton("Zoom In"),
            new JButton("Zoom Out"), new JButton("Smooth"), new JButton("Show Grid"), new JButton("Polygon")};
    /**
     * Kept equal to the text of `toolButtons[6]`, which names the type the New button creates.
     */
    public JLabel modeLabel = new JLabel("Polygon");
    public JButton openButton = new JButton("Open Image");
    public JButton nextButton = new JButton("Next Image");
    public JButton exportButton = new JButton("LabelMe Export");
    public JButton undoButton = new JButton("Undo");
    public JButton refineButton = new JButton("Refine");
    /**
     * The slider values are indices into the image's `tileWidths` and `tileHeights` lists, not
     * tile counts; `valueChanged` sets their ranges per image.
     */
    private JSlider gridWidthSlider = new JSlider(0, 0, 0);
    private JSlider gridHeightSlider = new JSlider(0, 0, 0);
    private JLabel gridLabel = new JLabel("Grid:");
    /**
     * Set while `valueChanged` moves the sliders to a newly selected image's grid, so
     * `stateChanged` does not apply a half-updated pair of values to the grid.
     */
    private boolean adjustingGrid = false;
    public JFrame secondaryWindow;

    // the tool panel; enabling or disabling it does the same to its tools
    public JPanel annotationControls = new JPanel(new GridLayout(0, 1)) {
        // Only the panel's direct children are switched; `loadImage` enables them and
        // `resetWorkspace` disables them.
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            for (Component c : getComponents()) {
                c.setEnabled(enabled);
            }
        }
    };

    // undo: a copy of the annotation before the last edit, and its place in its image
    private Annotation undoState;
    /**
     * Index of `undoState` in its owner's annotation list at the time it was copied.
     */
    private int undoIndex;

    // ontologies
    public ArrayList<String> openOntologies = new ArrayList<String>();
    /**
     * The location most recently opened by `openOntology`.
     */
    public String ontologyLocation;

    // LabelMe
    public String databasePath = "";
    public ConfigDialog exportDialog;

    // last FTP log-in
    public String ftpServer, ftpUsername, ftpPassword;

    /**
     * `actionPerformed` tells these items apart by identity, so each must be the instance
     * `addMenuItem` returned.
     */
    private JMenuItem openImageItem, openAnnotationsItem, saveAnnotationsItem, importLabelMeItem,
            exportLabelMeItem, databaseItem, ftpSaveItem, ftpLoadItem, exitItem, ontologyFileItem,
            ontologyUrlItem, refinementItem, levelSetItem;

    /**
     * The database path is read before any dialog can use it. The four handle icons go into static
     * fields of `AnnotationShape`, so every shape shares them.
     */
    AnnotationApp(String title, String pluginPath) {
        super(title);
        this.pluginPath = pluginPath;
        databasePath = readDatabasePath();

        try {
            AnnotationShape.topLeftImage = ImageIO.read(getClass().getResource("/icons/rotate.png"));
            AnnotationShape.topRightImage = ImageIO.read(getClass().getResource("/icons/flip.png"));
            AnnotationShape.bottomLeftImage = ImageIO.read(getClass().getResource("/icons/scale_up.png"));
            AnnotationShape.bottomRightImage = ImageIO.read(getClass().getResource("/icons/scale_down.png"));
        } catch (IOException e) {
            // Wrapped so the constructor declares no checked exception; a missing icon stops the
            // window from opening.
            throw new UncheckedIOException(e);
        }

        // menus
        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        openImageItem = addMenuItem(fileMenu, "Open Image...");
        openAnnotationsItem = addMenuItem(fileMenu, "Open Annotations...");
        saveAnnotationsItem = addMenuItem(fileMenu, "Save Annotations...");
        fileMenu.addSeparator();
        importLabelMeItem = addMenuItem(fileMenu, "LabelMe Import...");
        exportLabelMeItem = addMenuItem(fileMenu, "LabelMe Export...");
        databaseItem = addMenuItem(fileMenu, "LabelMe database...");
        fileMenu.addSeparator();
        ftpSaveItem = addMenuItem(fileMenu, "FTP save...");
        ftpLoadItem = addMenuItem(fileMenu, "FTP load...");
        fileMenu.addSeparator();
        exitItem = addMenuItem(fileMenu, "Exit");
        JMenu ontologyMenu = new JMenu("Ontology");
        ontologyFileItem = addMenuItem(ontologyMenu, "Open Ontology File...");
        ontologyUrlItem = addMenuItem(ontologyMenu, "Open Ontology URL...");
        JMenu toolsMenu = new JMenu("Tools");
        refinementItem = addMenuItem(toolsMenu, "Refinement Settings...");
        levelSetItem = addMenuItem(toolsMenu, "Level Set...");
        menuBar.add(fileMenu);
        menuBar.add(ontologyMenu);
        menuBar.add(toolsMenu);
        setJMenuBar(menuBar);

        // image buttons (north)
        JPanel imagePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (JButton button : new JButton[]{openButton, nextButton, exportButton}) {
            button.addActionListener(this);
            imagePanel.add(button);
        }

        // annotation tools (west)
        annotationControls.setBorder(BorderFactory.createTitledBorder("Annotation:"));
        annotationControls.add(modeLabel);
        for (JButton button : toolButtons) {
            button.addActionListener(this);
            annotationControls.add(button);
        }
        undoButton.addActionListener(this);
        refineButton.addActionListener(this);
        annotationControls.add(undoButton);
        annotationControls.add(refineButton);
        annotationControls.add(gridLabel);
        gridWidthSlider.addChangeListener(this);
        gridHeightSlider.addChangeListener(this);
        annotationControls.add(gridWidthSlider);
        annotationControls.add(gridHeightSlider);
        // Stays disabled until `loadImage` opens a first image.
        annotationControls.setEnabled(false);

        // image and annotation lists (east)
        imageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Both lists report to `valueChanged`, which tells them apart by the event source.
        imageList.addListSelectionListener(this);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(this);
        JPanel listPanel = new JPanel(new GridLayout(2, 1));
        JScrollPane imagePane = new JScrollPane(imageList);
        imagePane.setBorder(BorderFactory.createTitledBorder("Images:"));
        JScrollPane labelPane = new JScrollPane(list);
        labelPane.setBorder(BorderFactory.createTitledBorder("Annotations:"));
        listPanel.add(imagePane);
        listPanel.add(labelPane);

        add(imagePanel, BorderLayout.NORTH);
        add(annotationControls, BorderLayout.WEST);
        add(viewPane, BorderLayout.CENTER);
        add(listPanel, BorderLayout.EAST);

        // hidden until Refine; it sets the tracer's defaults
        secondaryWindow = new RefinementSettingsFrame(this);

        // `JFrame` notifies window listeners before it carries out `EXIT_ON_CLOSE`, so the saves
        // below finish before the program exits.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (saveOnClose) {
                    for (ImageItem image : images) {
                        // Example: an image at ".../a%20b.png" is saved as "a b.png.owl" in the
                        // working directory.
                        File owl = new File(imageFileName(image) + ".owl");
                        new OwlAnnotationStore(null, AnnotationApp.this, false).saveAnnotations(owl.toURI().toString(), image);
                    }
                }
            }
        });
        setSize(1000, 700);
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * Every item reports to this frame's `actionPerformed`.
     */
    private JMenuItem addMenuItem(JMenu menu, String text) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(this);
        menu.add(item);
        return item;
    }

    private ImageItem selectedImage() {
        // A selected index of -1 (nothing selected or the list cleared) gives null.
        return imageList.getSelectedIndex() < 0 ? null : images.get(imageList.getSelectedIndex());
    }

    private Annotation selectedAnnotation() {
        ImageItem image = selectedImage();
        // The image's `selectedIndex` is -1 when it has no selected annotation.
        return image == null || image.selectedIndex < 0 ? null : image.annotations.get(image.selectedIndex);
    }

    private static String imageFileName(ImageItem image) {
        // Takes the last segment of the URL path and decodes it, so ".../second%20image.png"
        // becomes "second image.png".
        return decodeString(new File(image.imageUrl.getPath()).getName());
    }

    /** Reads an image, adds it to the open images and shows it; unchecked exception if it can't. */
    public ImageItem loadImage(URL url) {
        // `ImageIO.read` returns null for a format it has no reader for; that case becomes an
        // `IllegalArgumentException`, so callers catch `RuntimeException`.
        BufferedImage read;
        try {
            read = ImageIO.read(url);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read " + url, e);
        }
        if (read == null) {
            throw new IllegalArgumentException("Not an image: " + url);
        }
        ImageItem image = new ImageItem(PlanarImage.wrapRenderedImage(read), url, this);
        // The image goes into `images` before its name goes into the list model, because selecting
        // the new row fires `valueChanged`, which looks it up by index.
        images.add(image);
        imageListModel.addElement(imageFileName(image));
        imageList.setSelectedIndex(images.size() - 1);
        annotationControls.setEnabled(true);
        return image;
    }

    public void refreshAnnotationList() {
        // Clearing the model can fire a selection event with no selection; `valueChanged` ignores
        // it because the list's selected index is then -1.
        labelListModel.clear();
        ImageItem image = selectedImage();
        if (image == null) {
            return;
        }
        for (Annotation annotation : image.annotations) {
            labelListModel.addElement(annotation.text);
        }
        // The range check skips a stale index, so nothing is selected in the list.
        if (image.selectedIndex >= 0 && image.selectedIndex < image.annotations.size()) {
            list.setSelectedIndex(image.selectedIndex);
        }
    }

    public void refreshDisplay() {
        refreshAnnotationList();
        if (selectedImage() != null) {
            selectedImage().view.repaint();
        }
    }

    /** Starts a new annotation (1 grid, 2 polygon) on the selected image and selects it. */
    public void setShapeProperty(int type, String label) {
        // Callers check first that an image is selected. `nextInt(255)` gives each colour channel
        // a value from 0 to 254. The new annotation becomes the selected one.
        ImageItem image = selectedImage();
        Random rnd = new Random();
        image.annotations.add(new Annotation(type, label, new Color(rnd.nextInt(255), rnd.nextInt(255), rnd.nextInt(255)), image));
        image.selectedIndex = image.annotations.size() - 1;
        refreshDisplay();
    }

    /** Records the selected annotation as it is, for undo; it replaces the copy recorded before. */
    public void saveState() {
        // With no selected annotation, the previous copy is kept.
        Annotation annotation = selectedAnnotation();
        if (annotation != null) {
            undoState = annotation.copy();
            undoIndex = selectedImage().selectedIndex;
        }
    }

    /**
     * The copy goes back into its own owner's list, which need not be the image now shown. If that
     * list has shrunk below the saved index, the copy is dropped. Clearing `undoState` makes a
     * second Undo do nothing.
     */
    private void undo() {
        if (undoState == null) {
            return;
        }
        if (undoIndex < undoState.owner.annotations.size()) {
            undoState.owner.annotations.set(undoIndex, undoState);
            undoState.owner.selectedIndex = undoIndex;
        }
        undoState = null;
        refreshDisplay();
    }

    public void prepareRefinement() {
        // Refinement is taken back through the same single undo copy.
        saveState();
    }

    /** Applies the grid size controls to the selected image's tile grid. */
    public void updateGrid() {
        ImageItem image = selectedImage();
        if (image == null) {
            return;
        }
        // Slider values are indices into the image's lists of allowed tile counts.
        image.grid.tilesAcross = image.tileWidths.get(gridWidthSlider.getValue());
        image.grid.tilesDown = image.tileHeights.get(gridHeightSlider.getValue());
        // Integer division: a 200-pixel image with 4 tiles across gives tiles 50 wide, and a
        // 201-pixel image also gives 50, with the extra pixel outside every tile.
        image.grid.tileWidth = image.grid.imageWidth / image.grid.tilesAcross;
        image.grid.tileHeight = image.grid.imageHeight / image.grid.tilesDown;
        gridLabel.setText("Grid: " + image.grid.tilesAcross + " x " + image.grid.tilesDown);
        image.view.repaint();
    }

    public static String formatLabel(String label) {
        // Example: "  red cell " becomes "red_cell".
        return label.trim().replace(" ", "_");
    }

    /** Undoes percent escapes; text without them comes back unchanged. */
    public static String decodeString(String text) {
        try {
            // A literal plus sign is escaped first, because `URLDecoder` would otherwise turn it
            // into a space. Text with a broken escape such as "100%" throws and is returned as it
            // was.
            return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    public String chooseDatabaseDirectory() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // Returns an empty string when the chooser is cancelled.
        return chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile().getAbsolutePath() : "";
    }

    public static void saveDatabasePath(String path) {
        // The file is rewritten with this single property. A failed write is only printed, so the
        // path then lasts only for this session.
        Properties settings = new Properties();
        settings.setProperty("databasePath", path);
        try (OutputStream out = new FileOutputStream(SETTINGS_FILE)) {
            settings.store(out, "annotation tool settings");
        } catch (IOException e) {
            System.out.println("Unable to save " + SETTINGS_FILE + ": " + e.getMessage());
        }
    }

    private static String readDatabasePath() {
        Properties settings = new Properties();
        // A missing or unreadable file gives the empty path, which means no database.
        if (SETTINGS_FILE.exists()) {
            try (InputStream in = new FileInputStream(SETTINGS_FILE)) {
                settings.load(in);
            } catch (IOException e) {
                System.out.println("Unable to read " + SETTINGS_FILE + ": " + e.getMessage());
            }
        }
        return settings.getProperty("databasePath", "");
    }

    /** Opens an ontology's editor, unless it is open already. */
    private void openOntology(String location) {
        if (!openOntologies.contains(location)) {
            ontologyLocation = location;
            openOntologies.add(location);
            // The last argument is the new location's index in `openOntologies`.
            new AnnotationEditor(this, location, openOntologies.size() - 1);
        }
    }

    /** An OWL annotation file, or a folder of annotation files read onto the selected image. */
    public void openFile(String path, boolean open) {
        // The `open` flag is passed only to the OWL loader; for a folder, the files are read onto
        // the selected image.
        File file = new File(path);
        if (!file.isDirectory()) {
            new OwlAnnotationStore(null, this, true).loadAnnotations(file.toURI().toString(), open);
            return;
        }
        // `listFiles` returns null when the folder has no "text_annotations" subfolder.
        File[] files = new File(file, "text_annotations").listFiles();
        if (files == null || selectedImage() == null) {
            return;
        }
        // Sorted by name, so files written as annotation000, annotation001 and so on load in index
        // order.
        Arrays.sort(files);
        try {
            for (File annotationFile : files) {
                readAnnotationFile(annotationFile, selectedImage(), false);
            }
        } catch (IOException | RuntimeException e) {
            JOptionPane.showMessageDialog(this, "Unable to read the annotations in " + path + ".", "Error", JOptionPane.ERROR_MESSAGE);
        }
        refreshDisplay();
    }

    /**
     * Reads one annotation file: its data (a polygon's or a tile grid's, as they write it), text,
     * term id and ontology name, one a line.
     */
    private void readAnnotationFile(File file, ImageItem image, boolean loadOntologies) throws IOException {
        // A polygon line reads "2 smooth count x0 y0 x1 y1 ...", and any other first number is
        // read as a grid. A file with fewer than four lines or a short data line throws a
        // `RuntimeException`, which both callers catch.
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        String[] data = lines.get(0).trim().split(" ");
        Random rnd = new Random();
        Color color = new Color(rnd.nextInt(255), rnd.nextInt(255), rnd.nextInt(255));
        Annotation annotation;
        if (Integer.parseInt(data[0]) == 2) {
            annotation = new Annotation(2, lines.get(1), color, image);
            // Smoothing is on only when the flag is exactly 1.
            annotation.textData.smooth = Integer.parseInt(data[1]) == 1;
            for (int i = 0; i < Integer.parseInt(data[2]); i++) {
                annotation.textData.points.add(new Point(Integer.parseInt(data[3 + 2 * i]), Integer.parseInt(data[4 + 2 * i])));
            }
            annotation.textData.closed = true;
        } else {
            int across = Integer.parseInt(data[1]);
            int down = Integer.parseInt(data[2]);
            // Tile values are stored column by column: with across=2 and down=3, value i=4 goes to
            // `tiles[4/3][4%3]`, which is `tiles[1][1]`.
            int[][] tiles = new int[across][down];
            for (int i = 0; i < across * down; i++) {
                tiles[i / down][i % down] = Integer.parseInt(data[3 + i]);
            }
            // A grid file resets the whole image's grid to its own size, which every grid
            // annotation on that image shares.
            image.grid.tilesAcross = across;
            image.grid.tilesDown = down;
            image.grid.tileWidth = image.grid.imageWidth / across;
            image.grid.tileHeight = image.grid.imageHeight / down;
            annotation = new Annotation(1, lines.get(1), color, image);
            annotation.shapeData = new MaskLayer(color, image, across, down, tiles);
        }
        annotation.termId = lines.get(2);
        annotation.ontologyName = lines.get(3);
        image.annotations.add(annotation);
        image.selectedIndex = image.annotations.size() - 1;
        // "Null" is what `annotationText` writes for a missing term id, so such annotations open
        // no ontology; any other term id is opened as an ontology location.
        if (loadOntologies && !annotation.termId.contains("Null")) {
            openOntology(annotation.termId);
        }
    }

    /**
     * Writes the four-line format that `readAnnotationFile` reads: the shape line, the text, the
     * term id or "Null", and the ontology name, in UTF-8.
     */
    private static byte[] annotationText(Annotation annotation) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStreamWriter out = new OutputStreamWriter(bytes, StandardCharsets.UTF_8);
        if (annotation.type == 1) {
            annotation.shapeData.writeTiles(out);
        } else {
            out.write(annotation.textData.toString());
        }
        out.write("\n" + annotation.text + "\n" + (annotation.termId == null ? "Null" : annotation.termId)
                + "\n" + annotation.ontologyName + "\n");
        // Closing flushes the writer's buffered characters into `bytes`; without it, `toByteArray`
        // could miss the end of the text.
        out.close();
        return bytes.toByteArray();
    }

    /** Replaces the server directory with the selected image and its annotations. */
    public void uploadAnnotations(FtpSession ftp, String dirName) throws IOException {
        ImageItem image = selectedImage();
        FTPClient client = ftp.client;
        ftp.removeDirectory(dirName);
        client.makeDirectory(dirName);
        client.makeDirectory(dirName + "/text_annotations");
        client.makeDirectory(dirName + "/mask_annotations");
        // Binary mode comes before any upload, so FTP does not alter line endings inside the
        // encoded image and PNG bytes.
        client.setFileType(FTP.BINARY_FILE_TYPE);
        // the open image's pixels, in the format its file name names: its file may be gone
        store(client, dirName + "/" + imageFileName(image), image.image.getAsBufferedImage(),
                Annotation.getExtension(new File(imageFileName(image))));
        for (int i = 0; i < image.annotations.size(); i++) {
            Annotation annotation = image.annotations.get(i);
            // The name follows the list index: annotation 7 becomes "annotation007", with the
            // matching text file and PNG mask.
            String name = String.format("annotation%03d", i);
            store(client, dirName + "/text_annotations/" + name + ".txt", new ByteArrayInputStream(annotationText(annotation)));
            BufferedImage mask = annotation.type == 1 ? annotation.shapeData.getMaskImage() : annotation.textData.createMask();
            // An annotation without a mask gets only its text file.
            if (mask != null) {
                store(client, dirName + "/mask_annotations/" + name + ".png", mask, "png");
            }
        }
    }

    /**
     * The picture is encoded in memory in the given format, then uploaded as bytes.
     */
    private static void store(FTPClient client, String path, BufferedImage picture, String format) throws IOException {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        ImageIO.write(picture, format, encoded);
        store(client, path, new ByteArrayInputStream(encoded.toByteArray()));
    }

    private static void store(FTPClient client, String path, InputStream in) throws IOException {
        // `storeFile` reports failure by returning false; the server's reply goes into the
        // exception.
        if (!client.storeFile(path, in)) {
            throw new IOException("Unable to upload " + path + ": " + client.getReplyString());
        }
    }

    /**
     * Downloads into a local file, which is created even when the transfer then fails.
     */
    private static void retrieve(FTPClient client, String path, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            if (!client.retrieveFile(path, out)) {
                throw new IOException("Unable to download " + path + ": " + client.getReplyString());
            }
        }
    }

    /**
     * Reads one annotation file of a server directory onto its image, which the first call
     * downloads and opens.
     */
    public boolean downloadAnnotation(FtpSession ftp, String dir, String fileName, boolean continueLoad,
            boolean loadOntologies, boolean first) {
        FTPClient client = ftp.client;
        try {
            client.setFileType(FTP.BINARY_FILE_TYPE);
            if (first) {
                String imageName = null;
                for (FTPFile file : client.listFiles(dir)) {
                    if (file.isFile()) {
                        imageName = file.getName();
                    }
                }
                if (imageName == null) {
                    throw new IOException("No image in " + dir);
                }
                // The image is saved as "tmpImage.png" in the working directory whatever its
                // format; `ImageIO` picks the reader from the file's content. `loadImage` decodes
                // it at once, so a later download may overwrite the file.
                File tmpImage = new File("tmpImage.png");
                retrieve(client, dir + "/" + imageName, tmpImage);
                loadImage(tmpImage.toURI().toURL());
            }
            // Only the last path segment of `fileName` is used, e.g. "x/annotation001.txt" gives
            // "Tmp/annotation001.txt".
            File tmp = new File("Tmp", fileName.substring(fileName.lastIndexOf('/') + 1));
            tmp.getParentFile().mkdirs();
            retrieve(client, dir + "/text_annotations/" + tmp.getName(), tmp);
            readAnnotationFile(tmp, selectedImage(), loadOntologies);
            refreshDisplay();
            return true;
        } catch (IOException | RuntimeException e) {
            JOptionPane.showMessageDialog(this, "Unable to download the annotations of " + dir + ".", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /** Closes every image and annotation. */
    public void resetWorkspace() {
        // The undo copy is dropped as well, since it refers to a closed image.
        images.clear();
        imageListModel.clear();
        labelListModel.clear();
        viewPane.setViewportView(null);
        undoState = null;
        annotationControls.setEnabled(false);
    }

    private File chooseFile(String description, String[] extensions, boolean save) {
        // Starts in the working directory; returns null when cancelled.
        JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
        chooser.setFileFilter(new ExtensionFileFilter(description, extensions));
        int result = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
        return result == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    private void newAnnotation() {
        // A cancelled dialog returns null and closes quietly; a blank label gets a warning
        // instead.
        String label = JOptionPane.showInputDialog(this, "Label:", "New Annotation", JOptionPane.QUESTION_MESSAGE);
        if (label == null) {
            return;
        }
        if (label.trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "An annotation needs a label.", "New Annotation", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The mode button's text names the current mode, so "Grid" creates type 1 and anything
        // else creates type 2.
        setShapeProperty(toolButtons[6].getText().equals("Grid") ? 1 : 2, label);
    }

    private void zoom(double factor) {
        ImageItem image = selectedImage();
        // Both axes scale together; Zoom In (1.25) followed by Zoom Out (0.8) brings the zoom back
        // to about 1.
        image.zoomX *= factor;
        image.zoomY *= factor;
        // `revalidate` lays out the scroll pane again around the view before it repaints.
        image.view.revalidate();
        image.view.repaint();
    }

    /**
     * The selected image and annotation are read once at the start. Actions that need no image
     * come first; after the `image == null` check, every branch can use `image`.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        ImageItem image = selectedImage();
        Annotation annotation = selectedAnnotation();
        if (source == openButton || source == openImageItem) {
            File file = chooseFile("Images (gif, png, jpg)", new String[]{"gif", "png", "jpg"}, false);
            if (file != null) {
                try {
                    loadImage(file.toURI().toURL());
                } catch (MalformedURLException | RuntimeException ex) {
                    JOptionPane.showMessageDialog(this, "File not found: " + file, "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        } else if (source == nextButton && !images.isEmpty()) {
            // Wraps around: with 3 images, index 2 moves to 0, and no selection (-1) moves to 0.
            imageList.setSelectedIndex((imageList.getSelectedIndex() + 1) % images.size());
        } else if ((source == exportButton || source == exportLabelMeItem) && image != null) {
            exportDialog = new ConfigDialog(this, true);
        } else if (source == databaseItem) {
            new ConfigDialog(this, false);
        } else if (source == importLabelMeItem) {
            File file = chooseFile("LabelMe XML", new String[]{"xml"}, false);
            if (file != null) {
                try {
                    // LabelMe import uses the database only when a path has been set.
                    new LabelMeXmlIo(file.toURI().toURL(), this, !databasePath.isEmpty(), databasePath).loadFromUrl();
                } catch (MalformedURLException ex) {
                    JOptionPane.showMessageDialog(this, "File not found: " + file, "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        } else if (source == openAnnotationsItem) {
            File file = chooseFile("OWL annotations", new String[]{"owl"}, false);
            if (file != null) {
                openFile(file.getPath(), true);
            }
        } else if (source == saveAnnotationsItem && image != null) {
            File file = chooseFile("OWL annotations", new String[]{"owl"}, true);
            if (file != null) {
                new OwlAnnotationStore(null, this, false).saveAnnotations(ExtensionFileFilter.withExtension(file, "owl").toURI().toString(), image);
            }
        } else if (source == ftpSaveItem || source == ftpLoadItem) {
            // Fields are filled in from the last log-in, when there has been one.
            FtpLoginFrame login = new FtpLoginFrame(this, source == ftpSaveItem);
            if (ftpServer != null) {
                login.serverField.setText(ftpServer);
                login.usernameField.setText(ftpUsername);
                login.passwordField.setText(ftpPassword);
            }
        } else if (source == exitItem) {
            // Exit sends the same event as the close box, so save-on-close and `EXIT_ON_CLOSE`
            // both apply.
            dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
        } else if (source == ontologyFileItem) {
            File file = chooseFile("OWL ontologies", new String[]{"owl"}, false);
            if (file != null) {
                openOntology(file.toURI().toString());
            }
        } else if (source == ontologyUrlItem) {
            String url = JOptionPane.showInputDialog(this, "Ontology URL:", "Open Ontology", JOptionPane.QUESTION_MESSAGE);
            if (url != null && !url.trim().isEmpty()) {
                openOntology(url.trim());
            }
        } else if (source == refineButton || source == refinementItem) {
            secondaryWindow.setVisible(true);
        } else if (source == levelSetItem) {
            new LevelSetControls(this);
        } else if (source == undoButton) {
            undo();
        } else if (image == null) {
            return;
        } else if (source == toolButtons[0]) {
            newAnnotation();
        } else if (source == toolButtons[1] && annotation != null) {
            // After a delete, the last remaining annotation is selected (or -1 when none is left).
            // The undo copy is dropped because its index may now point at another annotation.
            image.annotations.remove(image.selectedIndex);
            image.selectedIndex = image.annotations.size() - 1;
            undoState = null;
            refreshDisplay();
        } else if (source == toolButtons[2]) {
            zoom(1.25);
        } else if (source == toolButtons[3]) {
            zoom(0.8);
        } else if (source == toolButtons[4] && annotation != null && annotation.type == 2) {
            // The state is saved first, so Undo turns smoothing back.
            saveState();
            annotation.textData.smooth = !annotation.textData.smooth;
            image.view.repaint();
        } else if (source == toolButtons[5]) {
            // `showGrid` is static, so the toggle applies to every image's view; only the visible
            // one is repainted here.
            ImageView.showGrid = !ImageView.showGrid;
            image.view.repaint();
        } else if (source == toolButtons[6]) {
            // Toggles between the two modes and keeps the label in step.
            String mode = toolButtons[6].getText().equals("Grid") ? "Polygon" : "Grid";
            toolButtons[6].setText(mode);
            modeLabel.setText(mode);
        }
    }

    public void valueChanged(ListSelectionEvent e) {
        ImageItem image = selectedImage();
        if (image == null) {
            return;
        }
        if (e.getSource() == imageList) {
            viewPane.setViewportView(image.view);
            adjustingGrid = true;
            // The maximum is the count minus one, because the slider values are list indices.
            gridWidthSlider.setMaximum(image.tileWidths.size() - 1);
            gridWidthSlider.setValue(image.indexOfTileWidth(image.grid.tilesAcross));
            gridHeightSlider.setMaximum(image.tileHeights.size() - 1);
            gridHeightSlider.setValue(image.indexOfTileHeight(image.grid.tilesDown));
            adjustingGrid = false;
            gridLabel.setText("Grid: " + image.grid.tilesAcross + " x " + image.grid.tilesDown);
            refreshAnnotationList();
        } else if (list.getSelectedIndex() >= 0) {
            // The list index is copied into the image, since list and image share indices.
            image.selectedIndex = list.getSelectedIndex();
            // a grid sets Undo and Refine as it draws; a polygon, started or selected, has both
            if (selectedAnnotation().type == 2) {
                undoButton.setEnabled(true);
                refineButton.setEnabled(true);
            }
            image.view.repaint();
        }
    }

    /**
     * Moves made by `valueChanged` are skipped while `adjustingGrid` is set.
     */
    public void stateChanged(ChangeEvent e) {
        if (!adjustingGrid) {
            updateGrid();
        }
    }
}
