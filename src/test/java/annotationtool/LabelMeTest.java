/*
 * Exercises the LabelMe database features: choosing and keeping the database directory, exporting
 * an image's annotations as XML into the database, and importing that XML into a new window. A
 * temporary database gets four folder pairs under Images and annotations, and the export helper
 * fills in the export dialog with one of them. One test chains an export, an import, an unedited
 * re-export and a pretty-printed re-import. Others check the messages for a missing file name, an
 * unwritable target and a coordinate that is not a number.
 */
package annotationtool;

import static annotationtool.AnnotationAppTest.*;
import static annotationtool.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LabelMeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        reset();
        // The chosen database path outlives the window, as the first test shows; deleting this
        // file keeps it from carrying over into the next test.
        new File("annotationtool.properties").delete();
    }

    /**
     * Creates Images/<name> and annotations/<name> for each of city, park, zoo and street, so that
     * whichever image folder the export picks has a matching annotations folder to write into.
     */
    File database() {
        File db = new File(folder.getRoot(), "db");
        for (String name : new String[]{"city", "park", "zoo", "street"}) {
            new File(db, "Images/" + name).mkdirs();
            new File(db, "annotations/" + name).mkdirs();
        }
        return db;
    }

    @Test
    public void theDatabaseDirectoryIsChosenKeptAndFoundByANewWindow() throws Exception {
        File db = database();
        AnnotationApp app = app();
        // Two answers are queued before the menu opens: an empty one, and then db, which the
        // Change Database Directory button is expected to take.
        answer("", db);
        menu(app, "LabelMe database...");
        ConfigDialog settings = window(ConfigDialog.class);
        assertTrue(lastMessage().startsWith("LabelMe Database Directory has not been set"));
        onEdt(() -> button(settings, "Change Database Directory").doClick());
        onEdt(() -> button(settings, "OK").doClick());
        assertEquals(db.getAbsolutePath(), app.databasePath);
        // A second, fresh app() reports the same path, so the choice persists beyond the first
        // window.
        assertEquals(db.getAbsolutePath(), app().databasePath);
    }

    /**
     * An image with a polygon (selected) and a grid annotation, exported to the last folder that
     * the database lists, never the one the dialog starts on.
     */
    File export(AnnotationApp app, File db, String name) throws Exception {
        AnnotationApp.saveDatabasePath(db.getAbsolutePath());
        app.databasePath = db.getAbsolutePath();
        ImageView view = annotate(app, image(folder.getRoot(), "scene.png", 200, 200, 40), "tree", true);
        // The tiles painted here become the "tree" annotation. Import later returns it as a closed
        // polygon whose bounds are checked near x 50, y 50 and width 100.
        RefinementTest.paintTiles(app, view, 60, 60, 110, 60);
        onEdt(app.toolButtons[6]::doClick);
        // a name with XML's special characters
        answer("lamp & <post>");
        onEdt(app.toolButtons[0]::doClick);
        closedPolygon(view, 20, 20, 40, 20, 30, 50);

        onEdt(app.exportButton::doClick);
        ConfigDialog dialog = app.exportDialog;
        String[] folders = new File(db, "Images").list();
        // File.list gives no fixed order, so "last" is whichever entry comes last in this run. The
        // dialog's list shows folder names with a trailing slash, hence last + "/".
        String last = folders[folders.length - 1];
        onEdt(() -> {
            find(dialog, javax.swing.JList.class, l -> true).setSelectedValue(last + "/", false);
            find(dialog, JTextField.class, JTextField::isEditable).setText(name);
            button(dialog, "OK").doClick();
        });
        // Where the XML should land. With an empty name this is annotations/<folder>/.xml, whose
        // parent folder the empty-name test inspects.
        return new File(db, "annotations/" + last + "/" + name + ".xml");
    }

    @Test
    public void exportWritesTheXmlAndCopiesTheImageAndImportBringsThemBack() throws Exception {
        File db = database();
        AnnotationApp app = app();
        File xml = export(app, db, "scene");
        String last = xml.getParentFile().getName();
        assertEquals("Annotations exported: " + xml.getPath(), lastMessage());
        assertTrue(xml.exists());
        assertTrue(new File(db, "Images/" + last + "/scene.png").exists());
        // Exporting leaves the polygon selected, with its coordinates unchanged.
        assertEquals("20 20 40 20 30 50", selected(app).textData.toCoordinateString());
        reset();

        AnnotationApp second = app();
        answer(xml);
        menu(second, "LabelMe Import...");
        ImageItem image = second.images.get(0);
        assertEquals(200, image.image.getWidth());
        assertEquals(2, image.annotations.size());
        // The tree comes back first and the polygon second, and both are closed type 2 polygons,
        // so the painted grid is imported as an outline.
        assertEquals("tree", image.annotations.get(0).text);
        // The name survives XML escaping of the ampersand and angle brackets.
        assertEquals("lamp & <post>", image.annotations.get(1).text);
        for (Annotation a : image.annotations) {
            assertEquals(2, a.type);
            assertTrue(a.textData.closed);
        }
        assertEquals("20 20 40 20 30 50", image.annotations.get(1).textData.toCoordinateString());
        // updatePolygon runs first so that polygon reflects textData before its bounds are read.
        image.annotations.get(0).textData.updatePolygon();
        java.awt.Rectangle bounds = image.annotations.get(0).textData.polygon.getBounds();
        // The tolerances of 8 and 12 pixels allow for tiles turning into an outline; for example,
        // x 52, y 47 and width 108 pass, since 2 < 8, 3 < 8 and 8 < 12.
        assertTrue(bounds.toString(), Math.abs(bounds.x - 50) < 8 && Math.abs(bounds.y - 50) < 8 && Math.abs(bounds.width - 100) < 12);

        // exported again without edits: to the imported file's folder and name
        assertTrue(xml.delete());
        // With no edits, pressing OK alone re-exports to the imported file's folder and name, so
        // the same xml path is written again.
        onEdt(second.exportButton::doClick);
        onEdt(() -> button(second.exportDialog, "OK").doClick());
        assertEquals("Annotations exported: " + xml.getPath(), lastMessage());
        String xmlText = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
        assertTrue(xmlText.contains("<folder>" + last + "</folder>"));
        // The cursor must be back to default once the export finishes.
        assertEquals(java.awt.Cursor.DEFAULT_CURSOR, second.getCursor().getType());

        // the same file pretty-printed reads the same
        File pretty = new File(xml.getParentFile(), "pretty.xml");
        // Puts a line break and two spaces between every pair of adjacent tags, so "<a><b>"
        // becomes "<a>", a line break, then "  <b>". This checks that import ignores whitespace
        // between elements.
        Files.write(pretty.toPath(), xmlText.replace("><", ">\n  <").getBytes("UTF-8"));
        reset();
        AnnotationApp third = app();
        answer(pretty);
        menu(third, "LabelMe Import...");
        ImageItem prettyImage = third.images.get(0);
        assertEquals(2, prettyImage.annotations.size());
        assertEquals("lamp & <post>", prettyImage.annotations.get(1).text);
        assertEquals("20 20 40 20 30 50", prettyImage.annotations.get(1).textData.toCoordinateString());

        // a file that can't be written is reported, not exported
        assertTrue(xml.delete() && pretty.delete() && xml.getParentFile().delete());
        onEdt(third.exportButton::doClick);
        onEdt(() -> button(third.exportDialog, "OK").doClick());
        assertEquals("Unable to write " + xml.getAbsolutePath() + " .", lastMessage());
    }

    @Test
    public void exportWithoutAFileNameWarnsAndWritesNothing() throws Exception {
        File db = database();
        AnnotationApp app = app();
        File xml = export(app, db, "");
        assertEquals("Please fill in the missing data before exporting.", lastMessage());
        // The annotations folder stays empty, so no file named .xml was written.
        assertEquals(0, xml.getParentFile().list().length);

        // a database without an Images folder lists none
        app.databasePath = folder.newFolder("bare").getAbsolutePath();
        onEdt(app.exportButton::doClick);
        onEdt(() -> button(app.exportDialog, "OK").doClick());
        assertEquals("Please fill in the missing data before exporting.", lastMessage());
    }

    @Test
    public void importOfACoordinateThatIsNotANumberEndsInTheErrorMessage() throws Exception {
        File db = database();
        // A 50 by 50 image is placed where the XML's filename and folder point.
        image(new File(db, "Images/street"), "scene.png", 50, 50, 0);
        AnnotationApp.saveDatabasePath(db.getAbsolutePath());
        File xml = new File(db, "annotations/street/bad.xml");
        // The x coordinate "1O" is not a number, so import must fail while parsing it.
        Files.write(xml.toPath(), ("<annotation><filename>scene.png</filename><folder>street</folder>"
                + "<object><name>a</name><polygon><pt><x>1O</x><y>5</y></pt></polygon></object></annotation>").getBytes("UTF-8"));
        AnnotationApp app = app();
        answer(xml);
        menu(app, "LabelMe Import...");
        assertEquals("Unable to import LabelMe Annotation.", lastMessage());
        // The main window stays displayable after the failed import.
        assertTrue(app.isDisplayable());
    }
}
