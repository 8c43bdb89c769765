/*
 * Drives AnnotationApp through Swing to check contour refinement. Polygons are drawn by clicking
 * points around a dark disc in a generated 200 x 200 image, refinement buttons are pressed, and
 * the contour's mean distance from the image centre is measured. UI work runs on the event thread
 * through onEdt. Each refinement is followed by polling until the tracer status is back to 0, so
 * points are read only after the run ends. Other tests cover the debug images, grid annotations
 * turned into polygons, and settings fields feeding the static AnnotationShape.radius and divisor.
 */
package annotationtool;

import static annotationtool.AnnotationAppTest.*;
import static annotationtool.TestSupport.*;
import static org.junit.Assert.*;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JSlider;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RefinementTest {

    /**
     * TemporaryFolder gives each test a fresh directory for its generated images and deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // Disposes every frame and clears queued answers and recorded messages, so no window or
        // leftover answer from one test reaches the next.
        reset();
        // AnnotationApp.debug is static and outlives a test, so it is cleared here before the next
        // one runs.
        AnnotationApp.debug = false;
    }

    /** A loose closed polygon of 36 points at radius 60 around a disc of radius 40 in a 200 x 200 image. */
    static ImageView discWithPolygon(ImageView view) {
        for (int i = 0; i < 36; i++) {
            // Steps of 10 degrees; coordinates are truncated toward zero, so i = 1 gives 60 * cos
            // 10° = 59.09 and 60 * sin 10° = 10.42, the point (159, 110).
            double angle = Math.PI * 2 * i / 36;
            click(view, (int) (100 + 60 * Math.cos(angle)), (int) (100 + 60 * Math.sin(angle)), MouseEvent.BUTTON1, 1);
        }
        // Ends back on the first vertex, (160, 100), with a click count of 2.
        click(view, 160, 100, MouseEvent.BUTTON1, 2);
        return view;
    }

    /**
     * Average distance of the points from (100, 100), the disc centre: about 60 for the loose
     * polygon and 40 on the disc edge. An empty list gives 0 / 0, NaN.
     */
    static double meanRadius(List<Point> points) {
        double sum = 0;
        for (Point p : points) {
            sum += p.distance(100, 100);
        }
        return sum / points.size();
    }

    /** Presses a refinement button and returns the steps it set the tracer to; waits for them to run. */
    static int refine(AnnotationApp app, String button) {
        // A one-element array lets the event-thread lambda hand a value back, since a captured
        // local must be effectively final.
        int[] steps = new int[1];
        onEdt(app.refineButton::doClick);
        // Status is read in the same event-thread task as the click, catching the step count
        // before later event-thread work can lower it. Auto-Refine gives 100 and Next Step 2 in
        // the tests below.
        onEdt(() -> {
            button(app.secondaryWindow, button).doClick();
            steps[0] = selected(app).textData.tracer.status;
        });
        // Done when the status is back to 0 and the cursor is default again; waitFor fails after
        // 20 s.
        waitFor(() -> selected(app).textData.tracer.status == 0 && app.getCursor().getType() == Cursor.DEFAULT_CURSOR);
        return steps[0];
    }

    static List<Point> pointsOnEdt(AnnotationApp app) {
        Object[] points = new Object[1];
        // Points are read on the event thread, where clicks and buttons act; the cast back to
        // List<Point> is unchecked.
        onEdt(() -> points[0] = points(app));
        return (List<Point>) points[0];
    }

    @Test
    public void autoRefineMovesTheContourToTheDiscAndUndoPutsItBack() throws Exception {
        AnnotationApp app = app();
        discWithPolygon(annotate(app, image(folder.getRoot(), "disc.png", 200, 200, 40), "disc", false));
        // Kept so the undo below can be checked against the exact point list from before
        // refinement.
        List<Point> loose = pointsOnEdt(app);
        assertEquals(100, refine(app, "Auto-Refine"));
        double radius = meanRadius(pointsOnEdt(app));
        // The contour must end within 6 px of the disc edge at 40, down from about 60.
        assertTrue("mean radius " + radius, radius < 46 && radius > 34);
        onEdt(app.undoButton::doClick);
        assertEquals(loose, pointsOnEdt(app));
    }

    @Test
    public void nextStepMovesTheContourByItsOwnFewerSteps() throws Exception {
        AnnotationApp app = app();
        ImageView view = annotate(app, image(folder.getRoot(), "disc.png", 200, 200, 40), "disc", false);
        // the first point clicked four times: its copies go
        for (int i = 0; i < 3; i++) {
            click(view, 160, 100, MouseEvent.BUTTON1, 1);
        }
        discWithPolygon(view);
        double start = meanRadius(pointsOnEdt(app));
        assertEquals(2, refine(app, "Next Step"));
        double radius = meanRadius(pointsOnEdt(app));
        // Two steps must pull the contour inward by more than 1 px on average while keeping it
        // above 50, short of the disc edge at 40.
        assertTrue("mean radius " + radius + " from " + start, radius < start - 1 && radius > 50);
        assertEquals(36, pointsOnEdt(app).size());
    }

    @Test
    public void debugOnWritesTheRefinementsImagesAndADoubleClickKeepsTheBandWidth() throws Exception {
        // Files the refinement writes to the working directory when debug is on.
        String[] names = {"blured", "GradWithBand", "PlugInWithoutBand", "PlugInWithBand", "bracelet"};
        for (String name : names) {
            // Deleted first, so the reads below can only find files written in this run.
            new java.io.File(name + ".png").delete();
        }
        Main.main(new String[]{"DebugOn", image(folder.getRoot(), "disc.png", 200, 200, 40).getAbsolutePath()});
        AnnotationApp app = window(AnnotationApp.class);
        // Queued for the next dialog the watcher in TestSupport answers.
        answer("disc");
        onEdt(app.toolButtons[0]::doClick);
        ImageView view = discWithPolygon(app.images.get(0).view);
        // a band of 200 / 4 px about the polygon, narrower than the image, holding the disc edge
        JSlider bandWidth = ((RefinementSettingsFrame) app.secondaryWindow).bandWidthSlider;
        onEdt(() -> bandWidth.setValue(4));
        // The double click here is followed by a wait for the tracer; the band width must then
        // still be 4.
        click(view, 100, 100, MouseEvent.BUTTON1, 2);
        waitFor(() -> selected(app).textData.tracer.status == 0);
        assertEquals(4, AnnotationShape.radius);
        int[] plugIn = null;
        for (String name : names) {
            java.awt.image.Raster written = javax.imageio.ImageIO.read(new java.io.File(name + ".png")).getData();
            // getPixels returns every band's samples for all 200 x 200 pixels in one interleaved
            // array.
            int[] pixels = written.getPixels(0, 0, 200, 200, (int[]) null);
            // Each written image must not be one flat value: its largest sample must exceed its
            // smallest.
            assertTrue(name, java.util.Arrays.stream(pixels).max().getAsInt() > java.util.Arrays.stream(pixels).min().getAsInt());
            // Keeps the samples of PlugInWithoutBand to compare with the file Next Step writes.
            plugIn = name.equals("PlugInWithoutBand") ? pixels : plugIn;
        }
        // Next Step's recompute runs the plug-in on the blurred image again, not on its own output
        refine(app, "Next Step");
        assertArrayEquals(plugIn, javax.imageio.ImageIO.read(new java.io.File("PlugInWithoutBand.png")).getData().getPixels(0, 0, 200, 200, (int[]) null));
    }

    static void paintTiles(AnnotationApp app, ImageView view, int... xy) {
        ImageItem image = app.images.get(0);
        onEdt(() -> {
            // A 4 x 4 grid of 50 px tiles. The pairs (60, 60), (110, 60), (60, 110) and (110, 110)
            // fall in the second and third tile of each axis, a 2 x 2 block spanning 50 to 150.
            image.grid.tilesAcross = 4;
            image.grid.tilesDown = 4;
            image.grid.tileWidth = 50;
            image.grid.tileHeight = 50;
        });
        // Reads xy two at a time; an odd count would throw ArrayIndexOutOfBoundsException on the
        // last x.
        for (int i = 0; i < xy.length; i += 2) {
            mouse(view, MouseEvent.MOUSE_PRESSED, xy[i], xy[i + 1], MouseEvent.BUTTON1, 1);
            mouse(view, MouseEvent.MOUSE_RELEASED, xy[i], xy[i + 1], MouseEvent.BUTTON1, 1);
        }
    }

    @Test
    public void aContinuousGridBecomesAPolygonAndASplitOneStaysAGrid() throws Exception {
        AnnotationApp app = app();
        ImageView view = annotate(app, image(folder.getRoot(), "g.png", 200, 200, 40), "block", true);
        paintTiles(app, view, 60, 60, 110, 60, 60, 110, 110, 110);
        refine(app, "Auto-Refine");
        Annotation block = selected(app);
        // After Auto-Refine the annotation's type is 2 and it is closed.
        assertEquals(2, block.type);
        assertTrue(block.textData.closed);
        java.awt.Rectangle bounds = new java.awt.Polygon(
                pointsOnEdt(app).stream().mapToInt(p -> p.x).toArray(),
                pointsOnEdt(app).stream().mapToInt(p -> p.y).toArray(), pointsOnEdt(app).size()).getBounds();
        // The polygon's left and right edges must lie within 12 px of 50 and 150, the 2 x 2
        // block's outline.
        assertTrue(bounds.toString(), Math.abs(bounds.x - 50) < 12 && Math.abs(bounds.x + bounds.width - 150) < 12);

        answer("split");
        onEdt(app.toolButtons[0]::doClick);
        // (10, 10) and (160, 160) fall in the first and fourth tile of each axis, so the painted
        // tiles do not touch.
        paintTiles(app, view, 10, 10, 160, 160);
        // lastMessage is read right after, so this relies on the error dialog being answered and
        // its text recorded before this event-thread task ends.
        onEdt(() -> button(app.secondaryWindow, "Auto-Refine").doClick());
        assertTrue(lastMessage().startsWith("Grid Annotations must contain only continuous lines"));
        // The type stays 1: the grid is not turned into a polygon.
        assertEquals(1, selected(app).type);
    }

    @Test
    public void aFieldLeftMovesItsSliderAndEngineAndResetRestoresThem() {
        AnnotationApp app = app();
        RefinementSettingsFrame settings = (RefinementSettingsFrame) app.secondaryWindow;
        // The text field paired with a slider is the second child of the slider's parent.
        JTextField field = (JTextField) settings.bandWidthSlider.getParent().getComponent(1);
        onEdt(() -> {
            field.setText("7");
            for (java.awt.event.FocusListener listener : field.getFocusListeners()) {
                // Leaving the field is imitated by handing each focus listener a FOCUS_LOST event.
                listener.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
            }
        });
        assertEquals(7, settings.bandWidthSlider.getValue());
        // The value reaches both the slider and AnnotationShape.radius.
        assertEquals(7, AnnotationShape.radius);
        JTextField windowSize = (JTextField) settings.windowSizeSlider.getParent().getComponent(1);
        onEdt(() -> {
            windowSize.setText("10");
            // postActionEvent fires the field's action listeners, as Enter would.
            windowSize.postActionEvent();
        });
        assertEquals(10, settings.windowSizeSlider.getValue());
        assertEquals(10, AnnotationShape.divisor);
        onEdt(() -> button(settings, "Reset").doClick());
        // Reset sets band width back to 1 in the slider, AnnotationShape.radius and the field's
        // text.
        assertEquals(1, settings.bandWidthSlider.getValue());
        assertEquals(1, AnnotationShape.radius);
        assertEquals("1", field.getText());
    }
}
