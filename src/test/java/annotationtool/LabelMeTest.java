package annotationtool;

import static annotationtool.AnnotationAppTest.*;
import static annotationtool.TestSupport.*;
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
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
        new File("annotationtool.properties").delete();
    }

    File database() {
        File db = new File(folder.getRoot(), "db");
        new File(db, "Images/street").mkdirs();
        new File(db, "annotations/street").mkdirs();
        return db;
    }

    @Test
    public void theDatabaseDirectoryIsChosenKeptAndFoundByANewWindow() throws Exception {
        File db = database();
        AnnotationApp app = app();
        answer("", db);
        menu(app, "LabelMe database...");
        ConfigDialog settings = window(ConfigDialog.class);
        assertTrue(lastMessage().startsWith("LabelMe Database Directory has not been set"));
        onEdt(() -> button(settings, "Change Database Directory").doClick());
        onEdt(() -> button(settings, "OK").doClick());
        assertEquals(db.getAbsolutePath(), app.databasePath);
        assertEquals(db.getAbsolutePath(), app().databasePath);
    }

    /** An image with a polygon (selected) and a grid annotation, exported to the database. */
    File export(AnnotationApp app, File db, String name) throws Exception {
        AnnotationApp.saveDatabasePath(db.getAbsolutePath());
        app.databasePath = db.getAbsolutePath();
        ViewState view = annotate(app, image(folder.getRoot(), "scene.png", 200, 200, 40), "tree", true);
        app.images.get(0).grid.tilesAcross = 4;
        app.images.get(0).grid.tilesDown = 4;
        for (int x : new int[]{60, 110}) {
            mouse(view, MouseEvent.MOUSE_PRESSED, x, 60, MouseEvent.BUTTON1, 1);
            mouse(view, MouseEvent.MOUSE_RELEASED, x, 60, MouseEvent.BUTTON1, 1);
        }
        onEdt(app.toolButtons[6]::doClick);
        answer("street lamp");
        onEdt(app.toolButtons[0]::doClick);
        closedPolygon(view, 20, 20, 40, 20, 30, 50);

        onEdt(app.exportButton::doClick);
        ConfigDialog dialog = app.exportDialog;
        assertEquals("street/", find(dialog, javax.swing.JList.class, l -> true).getSelectedValue());
        onEdt(() -> find(dialog, JTextField.class, JTextField::isEditable).setText(name));
        onEdt(() -> button(dialog, "OK").doClick());
        return new File(db, "annotations/street/" + name + ".xml");
    }

    @Test
    public void exportWritesTheXmlAndCopiesTheImageAndImportBringsThemBack() throws Exception {
        File db = database();
        AnnotationApp app = app();
        File xml = export(app, db, "scene");
        assertTrue(lastMessage().startsWith("Annotations exported"));
        assertTrue(xml.exists());
        assertTrue(new File(db, "Images/street/scene.png").exists());
        assertEquals("20 20 40 20 30 50", selected(app).textData.toCoordinateString());
        reset();

        AnnotationApp second = app();
        answer(xml);
        menu(second, "LabelMe Import...");
        ImageItem image = second.images.get(0);
        assertEquals(200, image.image.getWidth());
        assertEquals(2, image.annotations.size());
        assertEquals("tree", image.annotations.get(0).text);
        assertEquals("street lamp", image.annotations.get(1).text);
        for (Annotation a : image.annotations) {
            assertEquals(2, a.type);
            assertTrue(a.textData.closed);
        }
        assertEquals("20 20 40 20 30 50", image.annotations.get(1).textData.toCoordinateString());
        image.annotations.get(0).textData.updatePolygon();
        java.awt.Rectangle bounds = image.annotations.get(0).textData.polygon.getBounds();
        assertTrue(bounds.toString(), Math.abs(bounds.x - 50) < 8 && Math.abs(bounds.y - 50) < 8 && Math.abs(bounds.width - 100) < 12);
    }

    @Test
    public void exportWithoutAFileNameWarnsAndWritesNothing() throws Exception {
        File db = database();
        export(app(), db, "");
        assertEquals("Please fill in the missing data before exporting.", lastMessage());
        assertEquals(0, new File(db, "annotations/street").list().length);
    }

    @Test
    public void importOfACoordinateThatIsNotANumberEndsInTheErrorMessage() throws Exception {
        File db = database();
        image(new File(db, "Images/street"), "scene.png", 50, 50, 0);
        AnnotationApp.saveDatabasePath(db.getAbsolutePath());
        File xml = new File(db, "annotations/street/bad.xml");
        Files.write(xml.toPath(), ("<annotation><filename>scene.png</filename><folder>street</folder>"
                + "<object><name>a</name><polygon><pt><x>1O</x><y>5</y></pt></polygon></object></annotation>").getBytes("UTF-8"));
        AnnotationApp app = app();
        answer(xml);
        menu(app, "LabelMe Import...");
        assertEquals("Unable to import LabelMe Annotation.", lastMessage());
        assertTrue(app.isDisplayable());
    }
}
