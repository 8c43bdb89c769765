/*
 * Holds one annotation outline as a list of image-space points, with a java.awt Polygon mirror of
 * them used for filling and masking. Mouse coordinates arrive in view space and are divided by the
 * canvas zoom before they are stored. draw paints the fill, the handles and the outline, and when
 * smooth is set it rebuilds a cardinal spline through the points on every call. updateTracer
 * copies the points into a ContourPolygon and builds a DistanceTracer from a distance map of the
 * drawn outline; after that, each draw call runs one optimize step, decrements tracer.status and
 * copies the buffer's points back. toString and toCoordinateString serialise the points, and
 * createMask rasterises a closed shape.
 */
package annotationtool;

import com.graphbuilder.curve.CardinalSpline;
import com.graphbuilder.curve.ControlPath;
import com.graphbuilder.curve.GroupIterator;
import com.graphbuilder.curve.ShapeMultiPath;

import ij.plugin.filter.EDM;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Utility class that stores all the geometrical information and settings for each annotation shape.
 *
 */
public final class AnnotationShape {

    /**
     * Vertices in image coordinates, in drawing order; polygon, the spline and the mask are all
     * rebuilt from this list, so after changing it call updatePolygon before relying on polygon.
     */
    public ArrayList<Point> points = new ArrayList<Point>();

    /**
     * Set when the outline is finished; draw fills the shape and shows the center and
     * selected-point handles only when true, and createMask returns null while it is false.
     */
    public boolean closed;
    /**
     * Handle diameter in image pixels; hitsPoint accepts clicks within half of it of a point, and
     * hitsCenter accepts clicks within all of it of the center.
     */
    public static int handleSize = 15;
    /**
     * Rebuilt from points by updatePolygon; it is filled on screen when smooth is off and
     * rasterised by createMask.
     */
    public Polygon polygon;
    /**
     * Index into points of the handle that movePoint moves; draw reads it without a check when
     * closed, so it must stay below points.size().
     */
    public int selectedIndex;
    /**
     * Cached bounding-box midpoint, recomputed by computeCenter before each use.
     */
    private Point center;
    private Color color;
    private BasicStroke stroke;
    /**
     * Rotation about the center that draw rebuilds from angle; drawOutline and movePoint apply it
     * to points in place.
     */
    private AffineTransform transform;
    public ImageItem canvas; // ImageItem this shape is part of

    /**
     * Corner images drawn beside getHandlePosition; draw casts them to BufferedImage and reads
     * their sizes, so they must be non-null BufferedImage instances before a closed shape is
     * drawn.
     */
    public static Image topLeftImage;
    public static Image bottomLeftImage;
    public static Image bottomRightImage;
    public static Image topRightImage;

    /**
     * Per-call factor for scaleUp, which turns a point 100 pixels right of the center into one 110
     * pixels right; scaleDown multiplies by its reciprocal.
     */
    private static float scaleStep = 1.1f;
    /**
     * Working copy of points handed to the tracer; syncFromTracer reads its first npoints entries
     * back into points.
     */
    private ContourPolygon pointBuffer;

    /**
     * Null until updateTracer runs; while its status is positive, each draw call advances it by
     * one step.
     */
    public DistanceTracer tracer;
    /**
     * Divides the image's geometric size to give the band width: a 1000x1000 image with radius 50
     * gives sqrt(1000000)/50 = 20 pixels.
     */
    public static int radius;
    public static int pathWidth;

    // Shape Style Options
    public ShapeStyle labels;
    public boolean smooth = false;
    public double angle = 0;
    /**
     * Spline outline rebuilt by draw when smooth is set; createMask and drawOutline use whatever
     * draw built last.
     */
    private ShapeMultiPath curvePath = new ShapeMultiPath();
    private ControlPath controlPath;
    /**
     * Divides sqrt(width*height) to give the step passed to DistanceTracer.optimize in draw.
     */
    public static int divisor;

    /**
     * Starts open, with no points, zero rotation, an empty polygon and an empty point buffer;
     * canvas supplies the zoom and image size for every later coordinate conversion.
     */
    AnnotationShape(Color color, ImageItem canvas) {
        closed = false;
        this.color = color;
        this.canvas = canvas;
        this.polygon = new Polygon();
        this.angle = 0;
        this.transform = new AffineTransform();
        this.labels = new ShapeStyle(this);
        this.pointBuffer = new ContourPolygon();

    }

    /**
     * Transfers the points from this.points into the pointBuffer that the tracer requires.  Instantiates the tracer
     * with parameters based on the image size and the shared radius setting.
     */
    public void updateTracer() {

        // Reset first so that repeated calls do not append to a previous contour.
        pointBuffer.reset();
        for (int i = 0; i < this.points.size(); i++) {
            pointBuffer.addPointAndMeasure(this.points.get(i).x, this.points.get(i).y);
        }
        // adjust radius based on size of image; the shared setting stays as the slider set it.
        int bandWidth = (int) (Math.sqrt(canvas.image.getWidth() * canvas.image.getHeight()) / radius);
        BufferedImage imp = this.canvas.image.getAsBufferedImage();
        // The distance field is drawn at the band width just computed, using the current outline.
        tracer = new DistanceTracer(imp, pointBuffer, computeDistanceField(bandWidth), bandWidth);

    }

    /**
     * Layers are painted in order: spline stroke, anchor dots, fill, rotation and selected-point
     * handles, corner images, outline, and last one tracer step, so later layers cover earlier
     * ones.
     */
    public void draw(Graphics g) {
        Graphics2D g2 = ((Graphics2D) g);
        // With smooth set, the control path and curvePath are rebuilt from the current points on
        // every call, so moved points show up on the next repaint.
        if (this.smooth) {
            controlPath = new ControlPath();
            for (int i = 0; i < this.points.size(); i++) {
                controlPath.addPoint(new ShapePoint(new double[]{points.get(i).x, points.get(i).y}));
            }
            CardinalSpline curve = new CardinalSpline(controlPath, new GroupIterator("0,0:n-1,n-1", controlPath.numPoints()));
            controlPath.addCurve(curve);
            curvePath = new ShapeMultiPath();
            curvePath.setFlatness(1.0);
            for (int i = 0; i < controlPath.numCurves(); i++) {
                controlPath.getCurve(i).appendTo(curvePath);
            }

            g2.draw(curvePath);
        }

        if ((closed)) {
            g2.setColor(this.color);
            if (this.smooth) {
                g2.fill(curvePath);

            }
            // Display anchor points (i.e. circle that represent points in the
            // polygon).
            for (int i = 0; i < this.points.size(); i++) {
                g2.setColor(Color.GREEN);
                g2.fillArc(this.points.get(i).x - handleSize / 4, (this.points.get(i).y - handleSize / 4), handleSize / 2, handleSize / 2, 0, 360);
                g2.setColor(this.color);
            }
        }

        // BEGIN Display the selection handles
        if (!this.points.isEmpty()) {
            if ((this.closed)) {
                // Recomputed on every frame because points may have moved or scaled since the last
                // draw.
                this.center = this.computeCenter();
                this.updatePolygon();

                // Transform based on rotation of shape
                this.transform.setToRotation(this.angle, this.center.x, this.center.y);
                g2.setColor(this.color);
                if (!smooth) {
                    g2.fill(this.polygon);
                }
                g2.setColor(this.color);
                // Draw rotation handle.
                g2.setColor(Color.WHITE);
                g2.fillArc(this.center.x - handleSize / 2, this.center.y - handleSize / 2, handleSize, handleSize,
                        0, 360);
                g2.setColor(Color.GREEN);
                g2.fillArc(this.center.x - handleSize / 4, this.center.y - handleSize / 4, handleSize / 2, handleSize / 2,
                        0, 360);
                // Draw move selected point handle
                g2.setColor(this.color);
                // selectedIndex must be a valid index here or get throws.
                Point p = this.points.get(this.selectedIndex);
                g2.setColor(Color.WHITE);
                g2.fillArc(p.x - handleSize / 2, p.y - handleSize / 2, handleSize, handleSize, 0, 360);
                g2.setColor(Color.GREEN);
                g2.fillArc(p.x - handleSize / 4, p.y - handleSize / 4, handleSize / 2, handleSize / 2, 0, 360);

                g2.setColor(this.color);
                stroke = new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);
                g2.setStroke(stroke);

                g2.setColor(Color.GREEN);

                g2.setColor(color);
                stroke = new BasicStroke(5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);
                g2.setStroke(stroke);
                stroke = new BasicStroke(5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);
                g2.setStroke(stroke);
                g2.setColor(Color.RED);

                // Draw the four corner images next to the handle position
                g2.drawImage((BufferedImage) topLeftImage, null,
                        getHandlePosition().x - 5 * handleSize, getHandlePosition().y);
                g2.drawImage((BufferedImage) topRightImage, null,
                        getHandlePosition().x - 5 * handleSize + topLeftImage.getWidth(null), getHandlePosition().y);
                g2.drawImage((BufferedImage) bottomLeftImage, null,
                        getHandlePosition().x - 5 * handleSize, getHandlePosition().y + topLeftImage.getHeight(null));
                g2.drawImage((BufferedImage) bottomRightImage, null,
                        getHandlePosition().x - 5 * handleSize + bottomLeftImage.getWidth(null),
                        getHandlePosition().y + topLeftImage.getHeight(null));
                g2.setColor(this.color);
            }
            // END

            // BEGIN Draw outline
            drawOutline(g2, 4, false);
            // END

            if (!this.closed) {
                if (this.smooth) {
                    // Display anchor points (i.e. circle that represent points in the
                    // polygon).
                    for (int i = 0; i < this.points.size(); i++) {
                        g2.setColor(Color.GREEN);
                        g2.fillArc(this.points.get(i).x - handleSize / 4, (this.points.get(i).y - handleSize / 4), handleSize / 2, handleSize / 2, 0, 360);
                        g2.setColor(this.color);
                    }
                } else {
                    // An open straight-edged shape marks only its first point, with a white ring
                    // and a smaller green dot.
                    g2.setColor(Color.WHITE);
                    g2.fillArc(this.points.get(0).x - handleSize / 2, this.points.get(0).y
                            - handleSize / 2, handleSize, handleSize, 0, 360);
                    g2.setColor(Color.GREEN);
                    g2.fillArc(this.points.get(0).x - handleSize / 4, this.points.get(0).y
                            - handleSize / 4, handleSize / 2, handleSize / 2, 0, 360);
                    g2.setColor(this.color);
                }
            }

            // drawOutline has already rotated the points in place, so resetting angle keeps the
            // same rotation from being applied again on every repaint.
            this.angle = 0;
        }
        // Each repaint advances the tracer one step and shows a wait cursor until status
        // reaches zero.
        if (this.tracer != null) {
            // optimize is static, and its step is sqrt(width*height)/divisor; a 1000x1000 image
            // with divisor 100 uses 10.
            if (tracer.status > 0) {
                if (this.canvas.app.secondaryWindow != null) {
                    this.canvas.app.secondaryWindow.setCursor(Cursor.WAIT_CURSOR);
                }
                this.canvas.app.setCursor(Cursor.WAIT_CURSOR);

                DistanceTracer.optimize((int) (Math.sqrt(this.canvas.image.getWidth()
                        * this.canvas.image.getHeight()) / divisor));
                tracer.status--;
                // Copies the tracer's updated contour back into points after each step, so the
                // next repaint shows the progress.
                this.syncFromTracer();

            } else {
                // Once status reaches zero, the cursors are restored on every repaint.
                this.canvas.app.setCursor(Cursor.DEFAULT_CURSOR);
                if (this.canvas.app.secondaryWindow != null) {
                    this.canvas.app.secondaryWindow.setCursor(Cursor.DEFAULT_CURSOR);
                    this.canvas.app.setCursor(Cursor.DEFAULT_CURSOR);
                }
            }
        }

    }

    /**
     * Draws straight segments between consecutive points when smooth is off, or strokes curvePath
     * when both usePoints and smooth are set; usePoints draws in white so that the outline stands
     * out on the black raster that computeDistanceField builds.
     */
    private void drawOutline(Graphics2D g, int lineWidth, boolean usePoints) {

        int lastX = 0;
        int lastY = 0;
        stroke = new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);
        g.setStroke(stroke);

        if (!usePoints)
            g.setColor(this.color);
        else
            g.setColor(Color.WHITE);

        for (int i = 0; i < this.points.size(); i++) {
            // transform based on rotation of shape
            if (0 != this.angle) {
                // Rotates each point in place, so the change is permanent; this is why draw resets
                // angle afterwards.
                this.transform.transform(this.points.get(i), this.points.get(i));
                if (smooth)
                    this.curvePath.getPathIterator(this.transform);

            }
            // Draw outline.
            if (i > 0) {
                if (!this.smooth)
                    g.drawLine(lastX, lastY, this.points.get(i).x, this.points.get(i).y);
            }
            lastX = this.points.get(i).x;
            lastY = this.points.get(i).y;
        }

        // Closes the loop from the last point back to the first for straight-edged shapes.
        if (this.closed && (!this.smooth))
            g.drawLine(this.points.get(0).x, this.points.get(0).y,
                    this.points.get(this.points.size() - 1).x,
                    this.points.get(this.points.size() - 1).y);
        if (usePoints)
             if (this.smooth)
                g.draw(this.curvePath);

    }

    // Adds a point at the given view location, scaled by the zoom level
    public void addPoint(int X, int Y) {
        // Both coordinates are divided by zoomX; at zoom 2, a click at (300,200) stores (150,100).
        // The polygon is extended directly rather than rebuilt.
        this.points.add(new Point((int) (X / this.canvas.zoomX),
                (int) (Y / this.canvas.zoomX)));
        this.polygon.addPoint(this.points.get(this.points.size() - 1).x,
                this.points.get(this.points.size() - 1).y);

    }

    // Remove last point
    public void removeLastPoint() {
        // Removing a point reopens the shape, so draw stops filling it; an empty list is left
        // unchanged.
        if (this.points.size() > 0) {
            this.points.remove(this.points.size() - 1);
            this.closed = false;
            this.updatePolygon();
        }
    }

    // Return true when the specified location hits the point at the given index.
    public boolean hitsPoint(int X, int Y, int index) {
        // Box test in image space: at zoom 2 with handleSize 15 and a point at (100,100), X/2 must
        // lie within 93..107, so view X from 186 to 214 hits.
        boolean hitsX = ((X / this.canvas.zoomX) >= this.points.get(index).x - handleSize / 2)
                & ((X / this.canvas.zoomX) <= this.points.get(index).x
                + handleSize / 2);
        if (hitsX) {
            boolean hitsY = ((Y / this.canvas.zoomX) >= this.points.get(index).y - handleSize / 2)
                    & ((Y
                        / this.canvas.zoomX) <= this.points.get(index).y
                    + handleSize / 2);
            return hitsY;
        }
        return false;
    }

    // Return true when the specified location hits the center of this annotation
    public boolean hitsCenter(int X, int Y) {
        boolean hitsX;
        // Uses the full handleSize on each side, so the center target is twice as wide as a point
        // target.
        this.center = this.computeCenter();
        hitsX = ((X / this.canvas.zoomX) >= this.center.x - handleSize)
                & ((X / this.canvas.zoomX) <= this.center.x + handleSize);
        if (hitsX) {
            boolean hitsY = ((Y / this.canvas.zoomX) >= this.center.y - handleSize)
                    & ((Y / this.canvas.zoomX) <= this.center.y + handleSize);
            return hitsY;
        } else
            return false;
    }

    public void movePoint(int X, int Y) {
        // The view position is converted to image space in the same way as addPoint.
        this.points.get(this.selectedIndex).x = (int) (X / this.canvas.zoomX);
        this.points.get(this.selectedIndex).y = (int) (Y / this.canvas.zoomX);
        // Applies a rotation still pending to the moved point after it is placed.
        if (0 != this.angle)
            this.transform.transform(this.points.get(this.selectedIndex),
                    this.points.get(this.selectedIndex));
        this.updatePolygon();
    }

    // Moves the annotation to the specified position.
    public void setCenter(int X, int Y) {
        // Shifts every point by the difference between the target (divided by zoom) and the
        // current bounding-box center; for example, with the center at (50,50) and a view target
        // of (200,200) at zoom 2, every point moves by (+50,+50).
        this.center = this.computeCenter();
        for (int i = 0; i < this.points.size(); i++) {
            this.points.get(i).x = ((int) (X / this.canvas.zoomX) + this.points.get(i).x) - this.center.x;
            this.points.get(i).y = ((int) (Y / this.canvas.zoomX) + this.points.get(i).y) - this.center.y;
        }

        // The cached center is set to the view coordinates passed in; other methods call
        // computeCenter again before reading it.
        this.center.x = X;
        this.center.y = Y;
        this.polygon.reset();
        this.updatePolygon();
    }

    public void updatePolygon() {
        this.polygon.reset();

        for (int i = 0; i < this.points.size(); i++) {

            this.polygon.addPoint(this.points.get(i).x, this.points.get(i).y);

        }

    }

    /**
     * Bounds from the last computeCenter call, kept only for printBounds.
     */
    private int maxX = 0;
    private int maxY = 0;
    private int minX = 0;
    private int minY = 0;

    public void printBounds() {
        System.out.println("maxX=" + maxX + " maxY=" + maxY + " minX=" + minX + " minY=" + minY + " centerX=" + (maxX + minX) / 2 + " centerY=" + (maxY + minY) / 2);
    }

    // Computes the center point of this annotation
    private Point computeCenter() {

        // Min starts at the image size and max at zero, so with no points the result is (width/2,
        // height/2), and points outside the image leave those start values unchanged.
        int maxX = 0;
        int maxY = 0;
        int minX = canvas.image.getWidth();
        int minY = canvas.image.getHeight();
        if (this.points.size() > 0) {
            for (int i = 0; i < this.points.size(); i++) {
                if (this.points.get(i).x > maxX) {
                    maxX = this.points.get(i).x;
                }
                if (this.points.get(i).y > maxY) {
                    maxY = this.points.get(i).y;
                }
                if (this.points.get(i).x < minX) {
                    minX = this.points.get(i).x;

                }
                if (this.points.get(i).y < minY) {
                    minY = this.points.get(i).y;
                }

            }
        }
        this.maxX = maxX;
        this.maxY = maxY;
        this.minX = minX;
        this.minY = minY;

        // Integer midpoint, truncated: bounds 3..8 give 5.
        return new Point((maxX + minX) / 2, (maxY + minY) / 2);
    }

    /**
     * Mirrors x across the image width while keeping the center in place: it moves the shape to
     * the origin, mirrors it, then moves it back. setCenter expects view coordinates, so the saved
     * center is multiplied by zoomX.
     */
    public void flipHorizontal() {
        Point flipCenter = this.computeCenter();
        this.setCenter(0, 0);

        if (this.points.size() > 0) {
            for (int i = 0; i < this.points.size(); i++) {
                this.points.get(i).x = canvas.image.getWidth() - this.points.get(i).x;

            }
        }

        this.setCenter((int) (flipCenter.x * canvas.zoomX), (int) (flipCenter.y * canvas.zoomX));

    }

    // Removes every second point; the argument is not used.
    public void thinPoints(int keepOneInN) {
        // Removes the 2nd, 4th, 6th and later even-positioned points; five points become the 1st,
        // 3rd and 5th.
        ListIterator itr = this.points.listIterator();
        int cnt = 0;
        while (itr.hasNext()) {
            itr.next();
            cnt++;
            if (cnt == 2) {
                itr.remove();
                cnt = 0;
            }
        }
    }

    /**
     * 100 pixels right of the largest x, at the largest y, in image space; with no points it is
     * (100,0), and negative coordinates never lower the starting zeros.
     */
    public Point getHandlePosition() {
        int maxX = 0;
        int maxY = 0;
        if (this.points.size() > 0) {
            for (int i = 0; i < this.points.size(); i++) {
                if (this.points.get(i).x > maxX) {
                    maxX = this.points.get(i).x;
                }
                if (this.points.get(i).y > maxY) {
                    maxY = this.points.get(i).y;
                }
            }
        }

        return new Point(maxX + 100, maxY);
    }

    /**
     * Points are copied as new Point objects so that editing the copy does not move the original;
     * the copy gets fresh labels, angle 0, no tracer and a random color.
     */
    public AnnotationShape copy() {
        AnnotationShape shape = new AnnotationShape(this.color, this.canvas);

        // do a deep copy of the points list
        for (int i = 0; i < this.points.size(); i++) {
            shape.points.add(new Point(this.points.get(i).x, this.points.get(i).y));

        }
        shape.updatePolygon();
        shape.closed = this.closed;
        shape.smooth = this.smooth;
        // Set random shape color
        Random rnd = new Random();
        // nextInt(255) yields 0 to 254 for each channel.
        int red = rnd.nextInt(255);
        int green = rnd.nextInt(255);
        int blue = rnd.nextInt(255);
        shape.color = new Color(red, green, blue);
        return shape;
    }

    /**
     * Format: the value 2, the smooth flag as 1 or 0, the point count, then space-separated x y
     * pairs; a smooth triangle (1,2),(3,4),(5,6) gives "2 1 3 1 2 3 4 5 6".
     */
    public String toString() {
        // Save shape points in a string as (2 SMOOTH POINT_COUNT POINTS..)
        String data = new String();

        data = data + (2) + " " + ((smooth) ? 1 : 0) + " " + (this.points.size()) + " ";

        for (int k = 0; k < this.points.size(); k++) {
            data = data + this.points.get(k).x;
            data = data + (" ");
            data = data + this.points.get(k).y;

            // Add white space only if the next value exist in the array (not
            // last point) .
            if (k < this.points.size() - 1) {
                data = data + (" ");
            }
        }
        return data;
    }

    /**
     * The same x y pairs as toString, without the header fields.
     */
    public String toCoordinateString() {
        String data = new String();
        for (int k = 0; k < this.points.size(); k++) {
            data = data + this.points.get(k).x;
            data = data + (" ");
            data = data + this.points.get(k).y;

            if (k < this.points.size() - 1) {
                data = data + (" ");
            }
        }

        return data;
    }

    /**
     * Returns a grayscale image the size of the source, with the shape filled in the Graphics
     * default color; smooth shapes use the curvePath built by the last draw, so the mask matches
     * the most recent repaint.
     */
    public BufferedImage createMask() {
        if (!this.closed)
            return null;
        BufferedImage buf = new BufferedImage(this.canvas.image.getWidth(), this.canvas.image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g2 = (Graphics2D) buf.getGraphics();
        g2.drawImage(buf, 0, 0, null);
        if (!this.smooth) {
            this.updatePolygon();
            g2.fill(this.polygon);
        } else if (this.curvePath != null)
            g2.fill(this.curvePath);
        g2.dispose();
        return buf;
    }

    /**
     * Adds midpoints for line segments.
     *
     */
    public void insertMidpoints() {
        // Inserts a midpoint after each point: between points i and i+1, and after the last one
        // the midpoint of the first and last (when there are more than two). (0,0),(10,0),(10,10)
        // becomes (0,0),(5,0),(10,0),(10,5),(10,10),(5,5). With two points, the last pass reuses
        // the previous pair, so the same midpoint appears twice.
        ArrayList newPoints = new ArrayList();

        int index2 = 0;
        int i = 0;
        Point pt2 = new Point(0, 0);
        Point pt1 = new Point(0, 0);

        // add the points to newPoints array list
        for (i = 0; i < this.points.size(); i++) {
            newPoints.add(this.points.get(i));

            index2++;
            index2 = index2 % this.points.size();

            if (i < this.points.size() - 1) {
                pt1 = this.points.get(i);
                pt2 = this.points.get(index2);
            } else {
                if (this.points.size() > 2) {
                    pt1 = this.points.get(0);
                    pt2 = this.points.get(points.size() - 1);
                }
            }

            int midpointX = Math.abs((pt1.x + pt2.x) / 2);
            int midpointY = Math.abs((pt1.y + pt2.y) / 2);
            newPoints.add(new Point(midpointX, midpointY));

        }
        // add all the points from the array list newPoints to the original
        // points ArrayList
        this.points.clear();
        // The original Point objects are kept and the polygon is not rebuilt here; updatePolygon
        // or the next closed draw does that.
        this.points.addAll(newPoints);

    }

    /**
     * Scales about the bounding-box center; the int cast truncates each result toward zero.
     */
    public void scaleUp() {
        Point originalCenter = computeCenter();
        for (int i = 0; i < this.points.size(); i++) {
            int xNorm = this.points.get(i).x - originalCenter.x;
            int yNorm = this.points.get(i).y - originalCenter.y;
            this.points.get(i).x = (int) (xNorm * scaleStep + originalCenter.x);
            this.points.get(i).y = (int) (yNorm * scaleStep + originalCenter.y);
        }
    }

    /**
     * Inverse step about the same kind of center; a point 110 right of center moves to about 100.
     */
    public void scaleDown() {
        Point originalCenter = computeCenter();
        for (int i = 0; i < this.points.size(); i++) {
            int xNorm = this.points.get(i).x - originalCenter.x;
            int yNorm = this.points.get(i).y - originalCenter.y;
            this.points.get(i).x = (int) ((1 / scaleStep) * xNorm + originalCenter.x);
            this.points.get(i).y = (int) ((1 / scaleStep) * yNorm + originalCenter.y);
        }
    }

    /**
     * Synchronizes the visual display of a shape based on the current state of the shape's
     * DistanceTracer object.
     */
    private void syncFromTracer() {

        // set point locations according to tracer
        for (int i = 0; i < this.pointBuffer.npoints; i++) {
            // Requires points to hold at least pointBuffer.npoints entries, since it writes
            // through indexes directly.
            this.points.get(i).x = this.pointBuffer.getPoint(i).x;
            this.points.get(i).y = this.pointBuffer.getPoint(i).y;
        }
        // remove points that are no longer in contour, from the end so none is skipped
        for (int i = this.points.size() - 1; i >= pointBuffer.npoints; i--) {
            // The selected point is spared, and selectedIndex is then reset to 0.
            if (this.selectedIndex != i)
                this.points.remove(i);
        }
        this.selectedIndex = 0;

    }

    /**
     * Draws the outline in white on a black RGB image at width lineWidth, converts it to 8-bit and
     * replaces it with ImageJ's Euclidean distance map; the result is indexed [x][y], width first.
     */
    private double[][] computeDistanceField(int lineWidth) {
        BufferedImage binaryImage = new BufferedImage(this.canvas.image.getWidth(), this.canvas.image.getHeight(), BufferedImage.TYPE_INT_RGB);
        double[][] result = new double[binaryImage.getWidth()][binaryImage.getHeight()];
        Graphics2D g2 = (Graphics2D) binaryImage.getGraphics();

        this.drawOutline(g2, lineWidth, true);

        EDM edt = new EDM();

        ByteProcessor bp = (ByteProcessor) new ColorProcessor(binaryImage).convertToByte(true);
        edt.toEDM(bp);
        // When AnnotationApp.debug is set, the map is also written as a PNG in the working
        // directory; a write failure is only printed.
        if(AnnotationApp.debug) {

            File outputfile = new File("bracelet.png");
            try {
                ImageIO.write(bp.getBufferedImage(), "png", outputfile);
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }

        for (int x = 0; x < binaryImage.getWidth(); x++) {
            for (int y = 0; y < binaryImage.getHeight(); y++) {
                result[x][y] = bp.get(x, y);
            }
        }
        return result;
    }
}
