/*
 * JUnit tests drive `AnnotationApp` the way a user would: clicking its buttons and menu items and
 * sending mouse events to an image view, with the statically imported support helpers. Each test
 * builds small images in a temporary folder, then asserts on the annotations' points, masks, lists
 * and painted pixels. The helpers here locate menu items, read the selected annotation, copy its
 * points, draw closed polygons and click the four transform handles.
 */
package annotationtool;

import static annotationtool.TestSupport.*;
import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSlider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnnotationAppTest {

    /**
     * Each test gets a fresh folder for the images it writes.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs after every test, passing or failing, so one test's windows and settings do not reach
     * the next.
     */
    @After
    public void tearDown() {
        reset();
    }

    static void menu(AnnotationApp app, String text) {
        // Searches every menu for an item with exactly this text and fails the test if none
        // matches.
        for (int m = 0; m < app.getJMenuBar().getMenuCount(); m++) {
            JMenu menu = app.getJMenuBar().getMenu(m);
            for (int i = 0; i < menu.getItemCount(); i++) {
                JMenuItem item = menu.getItem(i);
                // `JMenu.getItem` returns null for separators, which are skipped here.
                if (item != null && item.getText().equals(text)) {
                    onEdt(item::doClick);
                    return;
                }
            }
        }
        fail("no menu item " + text);
    }

    static Annotation selected(AnnotationApp app) {
        // Reads the model directly; this throws if no image or annotation is selected.
        ImageItem image = app.images.get(app.imageList.getSelectedIndex());
        return image.annotations.get(image.selectedIndex);
    }

    static void paint(AnnotationApp app) {
        ImageItem image = app.images.get(app.imageList.getSelectedIndex());
        // Paints into an off-screen 400x400 image so the view's painting code runs; some
        // assertions come after it.
        onEdt(() -> image.view.paint(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB).getGraphics()));
    }

    /** Opens an image and starts an annotation of the mode's type through the New button. */
    static ImageView annotate(AnnotationApp app, File image, String label, boolean grid) throws Exception {
        // With `grid` set, the mode button is clicked once, changing Polygon to Grid, before New
        // creates the annotation with the label given by `answer`.
        onEdt(() -> app.loadImage(toUrl(image)));
        if (grid) {
            onEdt(app.toolButtons[6]::doClick);
        }
        answer(label);
        onEdt(app.toolButtons[0]::doClick);
        return app.images.get(app.imageList.getSelectedIndex()).view;
    }

    /**
     * Turns the checked exception into an error so the method can be called inside EDT lambdas.
     */
    static java.net.URL toUrl(File file) {
        try {
            return file.toURI().toURL();
        } catch (java.net.MalformedURLException e) {
            throw new AssertionError(e);
        }
    }

    static List<Point> points(AnnotationApp app) {
        // Copies each point, so a snapshot taken before an edit is not changed by the edit.
        List<Point> copy = new ArrayList<Point>();
        for (Point p : selected(app).textData.points) {
            copy.add(new Point(p));
        }
        return copy;
    }

    /** Clicks a point at each x, y and closes the polygon with a double click on the last one. */
    static void closedPolygon(ImageView view, int... xy) {
        // Needs at least one x, y pair; the last pair is clicked once more as a double click,
        // which closes the polygon without adding a point.
        for (int i = 0; i < xy.length; i += 2) {
            click(view, xy[i], xy[i + 1], MouseEvent.BUTTON1, 1);
        }
        click(view, xy[xy.length - 2], xy[xy.length - 1], MouseEvent.BUTTON1, 2);
    }

    /** The handle images sit 75 px left of the handle position, from its height down. */
    static void clickHandle(AnnotationApp app, ImageView view, int dx, int dy) {
        // From the tests: offset (5,3) hits rotate, (29,3) flip, (5,30) scale up and (29,30) scale
        // down, matching the icons loaded for the top-left, top-right, bottom-left and
        // bottom-right.
        Point handle = selected(app).textData.getHandlePosition();
        click(view, handle.x - 75 + dx, handle.y + dy, MouseEvent.BUTTON1, 1);
    }

    @Test
    public void startShowsTheTitledWindowWithItsIcon() {
        Main.main(new String[0]);
        AnnotationApp app = window(AnnotationApp.class);
        assertEquals("Ratsnake v1.0", app.getTitle());
        assertNotNull(app.getIconImage());
        // Component 0 is the mode label and component 1 is New, which stays disabled until an
        // image is opened.
        assertFalse(app.annotationControls.getComponent(1).isEnabled());
    }

    @Test
    public void imagesOpenFromArgumentsAndTheOpenButtonAndSwitch() throws Exception {
        File first = image(folder.getRoot(), "first.png", 120, 90, 0);
        File second = image(folder.getRoot(), "second image.png", 80, 60, 0);
        Main.main(new String[]{first.getAbsolutePath(), new File(folder.getRoot(), "missing.png").getAbsolutePath()});
        AnnotationApp app = window(AnnotationApp.class);
        // The missing file is reported, and only the first argument opens an image.
        assertTrue(lastMessage().startsWith("File not found"));
        assertEquals(1, app.images.size());

        answer(second);
        onEdt(app.openButton::doClick);
        assertEquals(2, app.images.size());
        // The list shows the decoded name, with the space restored.
        assertEquals("second image.png", app.imageList.getSelectedValue());
        onEdt(app.nextButton::doClick);
        assertEquals(0, app.imageList.getSelectedIndex());
        assertTrue(app.images.get(0).view.isShowing());
        onEdt(() -> app.imageList.setSelectedIndex(1));
        assertTrue(app.images.get(1).view.isShowing());
        assertFalse(app.images.get(0).view.isShowing());
    }

    @Test
    public void polygonIsDrawnEditedAndTransformedWithTheMouse() throws Exception {
        AnnotationApp app = app();
        ImageView view = annotate(app, image(folder.getRoot(), "a.png", 300, 300, 0), "cell", false);
        click(view, 20, 20, MouseEvent.BUTTON1, 1);
        click(view, 100, 40, MouseEvent.BUTTON1, 1);
        click(view, 90, 100, MouseEvent.BUTTON1, 1);
        click(view, 50, 120, MouseEvent.BUTTON1, 1);
        // A right click removes the last point, taking 4 points down to 3.
        click(view, 0, 0, MouseEvent.BUTTON3, 1);
        assertEquals(3, points(app).size());
        click(view, 50, 120, MouseEvent.BUTTON1, 1);
        click(view, 50, 120, MouseEvent.BUTTON1, 2);
        assertTrue(selected(app).textData.closed);
        // Clicking (50,120) adds it back, and the double click closes the polygon without adding a
        // fifth point.
        assertEquals(4, points(app).size());

        // drag the point at (90,100) in steps that stay on it
        for (int i = 0; i <= 3; i++) {
            mouse(view, i == 0 ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_DRAGGED, 90 + 4 * i, 100 + 4 * i, MouseEvent.BUTTON1, 1);
        }
        mouse(view, MouseEvent.MOUSE_RELEASED, 102, 112, MouseEvent.BUTTON1, 1);
        assertEquals(new Point(102, 112), points(app).get(2));

        // drag the whole shape by its centre (61,70) to (71,70)
        mouse(view, MouseEvent.MOUSE_PRESSED, 61, 70, MouseEvent.BUTTON1, 1);
        mouse(view, MouseEvent.MOUSE_DRAGGED, 71, 70, MouseEvent.BUTTON1, 1);
        mouse(view, MouseEvent.MOUSE_RELEASED, 71, 70, MouseEvent.BUTTON1, 1);
        assertEquals(new Point(30, 20), points(app).get(0));

        List<Point> before = points(app);
        clickHandle(app, view, 5, 30);
        assertTrue("scaled up", points(app).get(0).x < before.get(0).x);
        before = points(app);
        clickHandle(app, view, 29, 30);
        assertTrue("scaled down", points(app).get(0).x > before.get(0).x);
        before = points(app);
        clickHandle(app, view, 5, 3);
        paint(app);
        assertNotEquals("rotated", before, points(app));
        before = points(app);
        clickHandle(app, view, 29, 3);
        // A flip reverses the x offset between points 0 and 1, within 1 pixel.
        assertEquals("flipped", before.get(0).x - before.get(1).x, points(app).get(1).x - points(app).get(0).x, 1);

        onEdt(app.toolButtons[4]::doClick);
        assertTrue(selected(app).textData.smooth);
        paint(app);
        onEdt(app.toolButtons[1]::doClick);
        assertTrue(app.images.get(0).annotations.isEmpty());
        assertEquals(0, app.labelListModel.size());
    }

    @Test
    public void gridTilesArePaintedClearedResizedAndShown() throws Exception {
        AnnotationApp app = app();
        ImageView view = annotate(app, image(folder.getRoot(), "g.png", 200, 200, 0), "tissue", true);
        assertEquals("Grid", app.modeLabel.getText());
        ImageItem image = app.images.get(0);
        assertEquals(1, selected(app).type);

        List<JSlider> sliders = new ArrayList<JSlider>();
        for (java.awt.Component c : app.annotationControls.getComponents()) {
            if (c instanceof JSlider) {
                sliders.add((JSlider) c);
            }
        }
        onEdt(() -> sliders.get(0).setValue(image.indexOfTileWidth(4)));
        onEdt(() -> sliders.get(1).setValue(image.indexOfTileHeight(4)));
        assertEquals(4, image.grid.tilesAcross);
        // 200-pixel image / 4 tiles = 50-pixel tiles.
        assertEquals(50, image.grid.tileHeight);

        // The drag covers x 10 to 110 in row 0, painting the tiles that start at x 0, 50 and 100.
        mouse(view, MouseEvent.MOUSE_PRESSED, 10, 10, MouseEvent.BUTTON1, 1);
        mouse(view, MouseEvent.MOUSE_DRAGGED, 60, 10, MouseEvent.BUTTON1, 1);
        mouse(view, MouseEvent.MOUSE_DRAGGED, 110, 10, MouseEvent.BUTTON1, 1);
        mouse(view, MouseEvent.MOUSE_RELEASED, 110, 10, MouseEvent.BUTTON1, 1);
        MaskLayer mask = selected(app).shapeData;
        assertNotEquals(0, mask.maskImage.getRGB(5, 5));
        assertNotEquals(0, mask.maskImage.getRGB(105, 5));
        // A right click clears the tile covering x 50 to 99 and leaves the other tiles painted.
        mouse(view, MouseEvent.MOUSE_PRESSED, 60, 10, MouseEvent.BUTTON3, 1);
        mouse(view, MouseEvent.MOUSE_RELEASED, 60, 10, MouseEvent.BUTTON3, 1);
        assertEquals(0, mask.maskImage.getRGB(55, 5));
        assertNotEquals(0, mask.maskImage.getRGB(5, 5));

        BufferedImage plain = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        onEdt(() -> view.paint(plain.getGraphics()));
        onEdt(app.toolButtons[5]::doClick);
        BufferedImage withGrid = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        onEdt(() -> view.paint(withGrid.getGraphics()));
        onEdt(app.toolButtons[5]::doClick);
        // x=150 is a border between 50-pixel tiles, so the grid changes it; x=160 lies inside a
        // tile and stays the same.
        assertNotEquals(plain.getRGB(150, 120), withGrid.getRGB(150, 120));
        assertEquals(plain.getRGB(160, 120), withGrid.getRGB(160, 120));
    }

    @Test
    public void zoomChangesHowViewPointsMapToImagePoints() throws Exception {
        AnnotationApp app = app();
        ImageView view = annotate(app, image(folder.getRoot(), "z.png", 200, 200, 0), "a", false);
        onEdt(app.toolButtons[2]::doClick);
        // At zoom 1.25, view point (100,50) maps to image point (100/1.25, 50/1.25) = (80,40);
        // after Zoom Out it maps to (100,50) again.
        click(view, 100, 50, MouseEvent.BUTTON1, 1);
        onEdt(app.toolButtons[3]::doClick);
        click(view, 100, 50, MouseEvent.BUTTON1, 1);
        assertEquals(new Point(80, 40), points(app).get(0));
        assertEquals(new Point(100, 50), points(app).get(1));
    }

    @Test
    public void undoRestoresTheAnnotationBeforeTheLastEdit() throws Exception {
        AnnotationApp app = app();
        // a grid with a painted tile, then a polygon: Undo stays on for the polygon
        ImageView view = annotate(app, image(folder.getRoot(), "u.png", 200, 200, 0), "a", true);
        click(view, 10, 10, MouseEvent.BUTTON1, 1);
        paint(app);
        onEdt(app.toolButtons[6]::doClick);
        answer("b");
        onEdt(app.toolButtons[0]::doClick);
        paint(app);
        click(view, 10, 10, MouseEvent.BUTTON1, 1);
        click(view, 100, 10, MouseEvent.BUTTON1, 1);
        // The copy was taken before the second point was added, so Undo leaves one point.
        onEdt(app.undoButton::doClick);
        assertEquals(1, points(app).size());
        onEdt(app.undoButton::doClick);
        assertEquals("one copy is kept", 1, points(app).size());
        // The grid annotation "a" stays at index 0, and the polygon "b" at index 1.
        assertEquals("b", app.labelListModel.get(1));

        // a point that shares its y with the selected point 0 is dragged; Undo puts it back
        closedPolygon(view, 100, 10, 100, 120);
        mouse(view, MouseEvent.MOUSE_PRESSED, 100, 10, MouseEvent.BUTTON1, 1);
        mouse(view, MouseEvent.MOUSE_DRAGGED, 104, 14, MouseEvent.BUTTON1, 1);
        mouse(view, MouseEvent.MOUSE_RELEASED, 104, 14, MouseEvent.BUTTON1, 1);
        assertEquals(new Point(104, 14), points(app).get(1));
        onEdt(app.undoButton::doClick);
        assertEquals(new Point(100, 10), points(app).get(1));

        // empty space above the rotate image does nothing; one Undo takes back a scale
        List<Point> before = points(app);
        clickHandle(app, view, 5, -30);
        paint(app);
        assertEquals(before, points(app));
        clickHandle(app, view, 5, 30);
        assertNotEquals(before, points(app));
        onEdt(app.undoButton::doClick);
        assertEquals(before, points(app));
    }

    @Test
    public void newRefusesAnEmptyLabelAndLevelSetOpensFromItsMenu() throws Exception {
        AnnotationApp app = app();
        // A label of one space counts as blank, so no annotation is created.
        annotate(app, image(folder.getRoot(), "n.png", 100, 100, 0), " ", false);
        assertEquals("An annotation needs a label.", lastMessage());
        assertTrue(app.images.get(0).annotations.isEmpty());
        menu(app, "Level Set...");
        assertNotNull(window(LevelSetControls.class));
    }
}
