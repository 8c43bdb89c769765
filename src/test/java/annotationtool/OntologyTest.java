/*
 * Tests opening an OWL ontology into the class tree, labelling the selected annotation with a
 * chosen class, and saving annotations as OWL and reading them back, both through the menu and as
 * a command-line argument. Another test covers the save-on-close option. A small ontology file is
 * written on demand, and the static helpers ontology, select, pressSelect and openOntology are
 * also used by FtpTest. The save test chains four app instances to check the round trip and the
 * messages for an unknown ontology, a deleted ontology and an unwritable target.
 */
package annotationtool;

import static annotationtool.AnnotationAppTest.*;
import static annotationtool.TestSupport.*;
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OntologyTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        reset();
    }

    /** An ontology with a labelled class, an unlabelled one and its subclass. */
    static File ontology(File dir) throws Exception {
        // Heart carries the label "Heart muscle", Lung has no label so the tree shows its local
        // name, and LeftLung is a subclass of Lung.
        File file = new File(dir, "anatomy.owl");
        Files.write(file.toPath(), ("<?xml version=\"1.0\"?>\n"
                + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
                + " xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\" xmlns:owl=\"http://www.w3.org/2002/07/owl#\""
                + " xmlns=\"http://example.org/anatomy#\">\n"
                + "<owl:Ontology rdf:about=\"http://example.org/anatomy\"/>\n"
                + "<owl:Class rdf:about=\"http://example.org/anatomy#Heart\"><rdfs:label>Heart muscle</rdfs:label></owl:Class>\n"
                + "<owl:Class rdf:about=\"http://example.org/anatomy#Lung\"/>\n"
                + "<owl:Class rdf:about=\"http://example.org/anatomy#LeftLung\">"
                + "<rdfs:subClassOf rdf:resource=\"http://example.org/anatomy#Lung\"/></owl:Class>\n"
                + "</rdf:RDF>\n").getBytes("UTF-8"));
        return file;
    }

    /**
     * Expands rows first, since collapsed children have no row. The loop bound is re-read on each
     * pass, so rows added by expanding are expanded too. The second loop selects every row whose
     * node prints as label, so among duplicates the last match wins.
     */
    static void select(AnnotationEditor editor, String label) {
        onEdt(() -> {
            javax.swing.JTree tree = editor.treePanel.tree;
            for (int row = 0; row < tree.getRowCount(); row++) {
                tree.expandRow(row);
            }
            for (int row = 0; row < tree.getRowCount(); row++) {
                TreePath path = tree.getPathForRow(row);
                if (((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject().toString().equals(label)) {
                    tree.setSelectionPath(path);
                }
            }
        });
    }

    static void pressSelect(AnnotationEditor editor) {
        onEdt(() -> button(editor, "Select").doClick());
    }

    /**
     * Queues the file for the chooser and opens it through the menu. It then waits, because the
     * editor window may appear only after the menu call returns.
     */
    static AnnotationEditor openOntology(AnnotationApp app, File ontology) {
        answer(ontology);
        menu(app, "Open Ontology File...");
        waitFor(() -> window(AnnotationEditor.class) != null);
        return window(AnnotationEditor.class);
    }

    @Test
    public void aClassChosenInTheTreeLabelsTheSelectedAnnotation() throws Exception {
        AnnotationApp app = app();
        annotate(app, image(folder.getRoot(), "o.png", 100, 100, 0), "first", false);
        // a location that failed to load opens once its file is there
        File ontology = new File(folder.getRoot(), "anatomy.owl");
        answer(ontology);
        menu(app, "Open Ontology File...");
        // The first attempt fails because the file has not been written yet.
        assertEquals("Unable to load OWL Ontology.", lastMessage());
        ontology(folder.getRoot());
        AnnotationEditor editor = openOntology(app, ontology);
        assertEquals(1, app.openOntologies.size());
        // The sorted path strings show Lung both on its own and with its subclass LeftLung, while
        // Heart appears under its label.
        assertEquals("[[Classes, Heart muscle], [Classes, Lung, LeftLung], [Classes, Lung], [Classes]]",
                paths(editor.treePanel.tree));

        // Pressing Select with nothing chosen in the tree warns, and the annotation keeps its text
        // "first".
        pressSelect(editor);
        assertEquals("No Class Selected", lastMessage());
        assertEquals("first", selected(app).text);

        select(editor, "Heart muscle");
        pressSelect(editor);
        // The label's space becomes an underscore, ontologyName gets the class IRI, and termId is
        // the ontology file's URI.
        assertEquals("Heart_muscle", selected(app).text);
        assertEquals("http://example.org/anatomy#Heart", selected(app).ontologyName);
        assertEquals(ontology.toURI().toString(), selected(app).termId);
        assertEquals("Heart_muscle", app.labelListModel.get(0));

        // Lung, not its subclass LeftLung, whose name holds it
        select(editor, "Lung");
        pressSelect(editor);
        assertEquals("http://example.org/anatomy#Lung", selected(app).ontologyName);
        // detailsLabel holds HTML that ends with the class name.
        assertTrue(editor.detailsLabel.getText(), editor.detailsLabel.getText().endsWith("Class Name= Lung</html>"));

        // Opening the same file again adds no second entry.
        openOntology(app, ontology);
        assertEquals(1, app.openOntologies.size());
    }

    /**
     * Expands each row while walking, so children appear on later rows. The collected strings are
     * sorted so that the result does not depend on row order.
     */
    static String paths(javax.swing.JTree tree) {
        java.util.List<String> paths = new java.util.ArrayList<String>();
        onEdt(() -> {
            for (int row = 0; row < tree.getRowCount(); row++) {
                tree.expandRow(row);
                paths.add(tree.getPathForRow(row).toString());
            }
        });
        java.util.Collections.sort(paths);
        return paths.toString();
    }

    @Test
    public void annotationsSavedAsOwlOpenAgainWithTheirOntology() throws Exception {
        AnnotationApp app = app();
        File imageFile = image(folder.getRoot(), "saved image.png", 200, 200, 0);
        ImageView view = annotate(app, imageFile, "left lung", false);
        closedPolygon(view, 20, 20, 120, 30, 60, 110);
        // Tool button 4 is pressed while the first polygon is in place; checkLoaded later expects
        // that polygon to be smooth and the heart polygon not.
        onEdt(app.toolButtons[4]::doClick);
        onEdt(app.toolButtons[6]::doClick);
        // a grid sharing the polygon's label
        answer("left lung");
        onEdt(app.toolButtons[0]::doClick);
        ImageItem image = app.images.get(0);
        // A click at (5,5) marks one grid tile. Its encoding and tiles-across count are kept so
        // that the reloaded grid can be compared exactly.
        mouse(view, MouseEvent.MOUSE_PRESSED, 5, 5, MouseEvent.BUTTON1, 1);
        mouse(view, MouseEvent.MOUSE_RELEASED, 5, 5, MouseEvent.BUTTON1, 1);
        String tiles = selected(app).shapeData.encode();
        int across = selected(app).shapeData.tilesAcross;
        onEdt(app.toolButtons[6]::doClick);
        answer("heart");
        onEdt(app.toolButtons[0]::doClick);
        closedPolygon(view, 150, 150, 190, 150, 170, 190);
        select(openOntology(app, ontology(folder.getRoot())), "Heart muscle");
        pressSelect(window(AnnotationEditor.class));

        File owl = new File(folder.getRoot(), "saved");
        // The file is chosen without an extension, and the save adds .owl, so the check looks for
        // saved.owl.
        answer(owl);
        menu(app, "Save Annotations...");
        assertTrue(lastMessage().startsWith("Annotations succesfully saved"));
        owl = new File(folder.getRoot(), "saved.owl");
        assertTrue(owl.exists());
        reset();

        AnnotationApp second = app();
        answer(owl);
        menu(second, "Open Annotations...");
        checkLoaded(second, tiles, across);
        reset();

        // Passing the OWL path as the only argument opens it at startup, with the same result as
        // the menu.
        Main.main(new String[]{owl.getAbsolutePath()});
        AnnotationApp third = window(AnnotationApp.class);
        checkLoaded(third, tiles, across);

        // an annotation whose ontology is unknown: the save asks, and No writes nothing
        File refused = new File(folder.getRoot(), "refused.owl");
        // Clearing termId leaves this annotation's ontology unknown.
        third.images.get(0).annotations.get(0).termId = null;
        answer(refused, "No");
        menu(third, "Save Annotations...");
        assertTrue(lastMessage().contains("could not be found"));
        assertFalse(refused.exists());
        reset();

        // its ontology gone, the file still opens, and says so
        assertTrue(new File(folder.getRoot(), "anatomy.owl").delete());
        AnnotationApp fourth = app();
        answer(owl);
        menu(fourth, "Open Annotations...");
        assertEquals("Unable to load the Ontologies that were used to annotate.", lastMessage());
        // All three annotations still load without their ontology.
        assertEquals(3, fourth.images.get(0).annotations.size());

        // a term whose ontology can't be imported is saved without its link; a file that can't be
        // written is reported
        for (Annotation a : fourth.images.get(0).annotations) {
            // Every annotation now points at the deleted ontology file, so its import fails; the
            // save drops the link but still writes the file.
            a.termId = new File(folder.getRoot(), "anatomy.owl").toURI().toString();
        }
        File unlinked = new File(folder.getRoot(), "unlinked.owl");
        answer(unlinked);
        menu(fourth, "Save Annotations...");
        assertTrue(lastMessage().startsWith("Annotations succesfully saved"));
        assertTrue(unlinked.exists());
        // A parent directory that does not exist makes the write fail.
        answer(new File(folder.getRoot(), "missing/unwritten.owl"));
        menu(fourth, "Save Annotations...");
        assertTrue(lastMessage().startsWith("Unable to save the annotations"));
    }

    @Test
    public void saveOnCloseWritesEachImagesAnnotationsWhenTheWindowCloses() throws Exception {
        // The save-on-close file is named after the image plus .owl, in the working directory. It
        // is deleted first so that a leftover copy cannot pass the test.
        File owl = new File("closing.png.owl");
        owl.delete();
        Main.main(new String[]{image(folder.getRoot(), "closing.png", 200, 200, 0).getAbsolutePath(), "SaveOnClose"});
        AnnotationApp app = window(AnnotationApp.class);
        answer("kidney");
        onEdt(app.toolButtons[0]::doClick);
        closedPolygon(app.images.get(0).view, 20, 20, 120, 30, 60, 110);
        onEdt(() -> {
            // Setting DISPOSE_ON_CLOSE before dispatching WINDOW_CLOSING makes the close dispose
            // the frame rather than take any exit action set earlier.
            app.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
            app.dispatchEvent(new java.awt.event.WindowEvent(app, java.awt.event.WindowEvent.WINDOW_CLOSING));
        });
        String saved = new String(Files.readAllBytes(owl.toPath()), "UTF-8");
        // The file must hold both the label and the polygon's coordinates.
        assertTrue(saved, saved.contains("kidney") && saved.contains("20 20 120 30 60 110"));
    }

    /**
     * Waiting for an editor window confirms that loading reopened the ontology. Annotations are
     * matched by label and type rather than position: the type 2 "left lung" is the smooth closed
     * polygon, the other "left lung" must be the grid with identical tiles, and any other must be
     * the labelled heart polygon.
     */
    static void checkLoaded(AnnotationApp app, String tiles, int across) {
        waitFor(() -> window(AnnotationEditor.class) != null);
        ImageItem image = app.images.get(0);
        assertEquals(1, app.images.size());
        assertEquals("saved image.png", app.imageList.getSelectedValue());
        assertEquals(3, image.annotations.size());
        for (Annotation a : image.annotations) {
            if (a.text.equals("left lung") && a.type == 2) {
                assertTrue(a.textData.smooth && a.textData.closed);
                assertEquals("20 20 120 30 60 110", a.textData.toCoordinateString());
            } else if (a.text.equals("left lung")) {
                assertEquals(1, a.type);
                assertEquals(across, a.shapeData.tilesAcross);
                assertEquals(tiles, a.shapeData.encode());
            } else {
                assertEquals("Heart_muscle", a.text);
                assertEquals("http://example.org/anatomy#Heart", a.ontologyName);
                assertFalse(a.textData.smooth);
                assertEquals("150 150 190 150 170 190", a.textData.toCoordinateString());
            }
        }
    }
}
