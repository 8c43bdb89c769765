/*
 * Shows the image scaled by model.zoomX with the selected annotation layer drawn over it, and
 * turns mouse input into edits on that layer. For a type 1 layer, the left button marks the grid
 * tile under the pointer and the right button clears it, on press and on drag. For a type 2 layer,
 * presses add or remove polygon points, and a double click closes the polygon or, if it is already
 * closed, refreshes its tracer. Drags on a closed polygon move one point or the whole shape, and
 * presses on the handle icons rotate, scale or flip it. The dragging and pointDragged flags carry
 * state between drag events until release, and presses call model.app.saveState before changing
 * anything.
 */
package annotationtool;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * GUI component to display the image with its annotation layers.
 * Handles mouse events for mask layers (type 1) and polygon layers (type 2).
 */
public final class ImageView extends JPanel implements MouseListener, MouseMotionListener {

    /**
     * Shared state read on every event: the image, the layer list, the selected layer index, zoom,
     * grid, app and scroll view.
     */
    private ImageItem model;
    private Graphics2D graphics2d;
    /**
     * Taken once in the constructor; paint draws this object rather than asking the model again.
     */
    private BufferedImage image;
    /**
     * Same object as model.grid; paint writes its tile sizes and the handlers pass it tile
     * updates.
     */
    private TileGrid grid;
    /**
     * Static, so turning the grid on or off affects every view at once.
     */
    public static boolean showGrid = false;
    /**
     * Set by the first drag event that changes something; while set, a drag does not pick a new
     * point, so the point picked at the start stays selected.
     */
    private boolean dragging = false;
    /**
     * Set when a drag starts away from the shape's center, which stops the shape from being moved
     * for the rest of that drag.
     */
    private boolean pointDragged = false;

    /**
     * Size starts at the unzoomed image size; paint later sets the preferred size from the zoom.
     */
    ImageView(ImageItem model) {
        this.model = model;
        image = model.image.getAsBufferedImage(); //quick access for painting
        this.setSize(model.image.getWidth(), model.image.getHeight());
        grid = model.grid; //quick access

        this.addMouseMotionListener(this);
        this.addMouseListener(this);

        // Lets dragging past the edge scroll, together with the scrollRectToVisible calls in the
        // handlers.
        this.setAutoscrolls(true);
    }

    @Override
    public final void paint(Graphics g) {

        graphics2d = (Graphics2D) g;

        // Fill the background.
        graphics2d.setColor(this.getBackground());
        graphics2d.fillRect(0, 0, this.getWidth(), this.getHeight());


        //draw image
        graphics2d.setColor(Color.YELLOW);
        // zoomX scales both axes, and g is the same object, so the grid lines and overlays drawn
        // after this are in image pixel coordinates.
        graphics2d.scale(model.zoomX, model.zoomX);

        graphics2d.drawImage(image, 0, 0, this);

        //overlay annotations
        if (model.annotations.size() > 0 & model.selectedIndex >= 0) { //if there are any layers and one is selected
            if (model.annotations.get(model.selectedIndex).type == 1) { //mask layer

                //prepare grid
                grid.tileWidth = Math.round(grid.imageWidth / grid.tilesAcross);
                grid.tileHeight = Math.round(grid.imageHeight / grid.tilesDown);

                //paint grid
                if (showGrid) {
                    // Draws tilesAcross + 1 lines so both outer edges get one; with 1000/10 they
                    // fall at 0, 100, ..., 1000.
                    int lineX = 0;
                    int lineY = 0;
                    for (int i = 0; i <= grid.tilesAcross; i++) {
                        g.drawLine(lineX, 0, lineX, grid.imageHeight);
                        lineX += grid.tileWidth;
                    }
                    for (int i = 0; i <= grid.tilesDown; i++) {
                        g.drawLine(0, lineY, grid.imageWidth, lineY);
                        lineY += grid.tileHeight;
                    }
                }

                //set opacity
                graphics2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) 0.8)); //change opacity

                //overlay mask on top of the data
                model.annotations.get(model.selectedIndex).shapeData.draw(g);

            } else if (model.annotations.get(model.selectedIndex).type == 2) { //polygon layer

                // The composite set here stays on the graphics for the rest of this paint call.
                graphics2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) 0.4)); //change opacity

                model.annotations.get(model.selectedIndex).textData.draw(g);
            }
        }

        //Notify Swing that this component requires repainting
        this.repaint();

        //update JScrollPane.updateUI()
        Dimension newPreferredSize = new Dimension();
        // Preferred size is the zoomed image size, e.g. 800x600 at zoom 1.5 gives 1200x900;
        // revalidate lets an enclosing scroll pane pick up the change.
        newPreferredSize.height = (int) (model.image.getHeight() * model.zoomX);
        newPreferredSize.width = (int) (model.image.getWidth() * model.zoomX);
        this.setPreferredSize(newPreferredSize);
        this.revalidate();
    }

    /**
     * Each getModifiersEx test compares for equality, so painting or erasing happens only when
     * that one button is held and no modifier keys or other buttons are down.
     */
    public final void mouseDragged(MouseEvent me) {

        if (model.annotations.size() > 0) { //check if layer exists

            // When the list is not empty, selectedIndex must point at an existing layer, since it
            // is used here without a bounds check.
            if (model.annotations.get(model.selectedIndex).type == 1) {

                // Compares view coordinates with the zoomed image size; only the right and bottom
                // edges are checked.
                if (me.getX() < model.image.getWidth() * model.zoomX & me.getY() < model.image.getHeight() * model.zoomX) { //if inside image

                    if (me.getModifiersEx() == InputEvent.BUTTON1_DOWN_MASK) { //if painting

                        // Dividing by zoomX maps view pixels to image pixels, e.g. x = 300 at zoom
                        // 1.5 is image column 200.
                        grid.updateTile((int) (me.getX() / model.zoomX), (int) (me.getY() / model.zoomX), model.selectedIndex, true);

                    }

                    if (me.getModifiersEx() == InputEvent.BUTTON3_DOWN_MASK) { //erase tiles

                        grid.updateTile((int) (me.getX() / model.zoomX), (int) (me.getY() / model.zoomX), model.selectedIndex, false);
                    }

                    Rectangle mouseRect = new Rectangle(me.getX(), me.getY(), 1, 1);
                    //Scroll the area into view
                    model.view.scrollRectToVisible(mouseRect);
                }
            } else {

                // Dragging edits only closed polygons; open ones are built point by point in
                // mousePressed.
                if (model.annotations.get(model.selectedIndex).textData.closed) { //only for closed polygons

                    if (me.getModifiersEx() == InputEvent.BUTTON1_DOWN_MASK) {

                        // Only the first drag event away from the center picks a point, because it
                        // sets dragging.
                        if (!model.annotations.get(model.selectedIndex).textData.hitsCenter(me.getX(), me.getY()) && !dragging) {

                            pointDragged = true;
                            dragging = true;

                            for (int i = 0; i < model.annotations.get(model.selectedIndex).textData.points.size(); i++) {
                                if (model.annotations.get(model.selectedIndex).textData.hitsPoint(me.getX(), me.getY(), i)) {

                                    // The selection changes if the hit point differs from the
                                    // selected one in x or in y.
                                    if (model.annotations.get(model.selectedIndex).textData.points.get(model.annotations.get(model.selectedIndex).textData.selectedIndex).x != model.annotations.get(model.selectedIndex).textData.points.get(i).x
                                            | model.annotations.get(model.selectedIndex).textData.points.get(model.annotations.get(model.selectedIndex).textData.selectedIndex).y != model.annotations.get(model.selectedIndex).textData.points.get(i).y) {
                                        // If several points are hit, a later index replaces an
                                        // earlier one when its coordinates differ from the point
                                        // selected at that moment.
                                        model.annotations.get(model.selectedIndex).textData.selectedIndex = i;

                                    }
                                }


                            }

                        }

                        //move shape
                        if (model.annotations.get(model.selectedIndex).textData.hitsCenter(me.getX(), me.getY()) && !pointDragged) {

                            dragging = true;

                            model.annotations.get(model.selectedIndex).textData.setCenter(me.getX(), me.getY());

                            // Returning here keeps the same event from also moving the selected
                            // point.
                            return;
                        }

                        // The selected point moves only while the pointer still hits it, so a drag
                        // that outruns the point leaves it where it was.
                        if (model.annotations.get(model.selectedIndex).textData.hitsPoint(me.getX(), me.getY(), model.annotations.get(model.selectedIndex).textData.selectedIndex)) {
                            model.annotations.get(model.selectedIndex).textData.movePoint(me.getX(), me.getY());
                        }

                    }

                }
            }
        }
    }

    /**
     * Clearing both flags lets the next drag choose afresh between moving a point and moving the
     * shape.
     */
    public final void mouseReleased(MouseEvent me) {

        if (dragging) {
            dragging = false;
        }

        if (pointDragged) {
            pointDragged = false;
        }
    }

    public final void mouseMoved(MouseEvent me) {
        // With no selected layer the cursor is left as it is; otherwise polygon layers get the
        // default cursor and mask layers get a crosshair only while MaskLayer.verbose is set.
        if (model.selectedIndex >= 0) {
            if (model.annotations.get(model.selectedIndex).type == 2) {

                Cursor cr1 = new Cursor(Cursor.DEFAULT_CURSOR);
                setCursor(cr1);

            } else if (MaskLayer.verbose) { //change cursor

                Cursor cr1 = new Cursor(Cursor.CROSSHAIR_CURSOR);
                setCursor(cr1);
            } else {
                Cursor cr1 = new Cursor(Cursor.DEFAULT_CURSOR);
                setCursor(cr1);
            }
        }
    }

    /**
     * Clicks, double clicks included, are handled in mousePressed through getClickCount.
     */
    public final void mouseClicked(MouseEvent me) {
    }

    public final void mousePressed(MouseEvent me) {

        if (model.annotations.size() > 0) { //check if layer exists

            if (model.annotations.size() > 0) { // if layers have been already created in the array

                //save state before editing
                model.app.saveState();

                if (me.getX() < model.image.getWidth() * model.zoomX & me.getY() < model.image.getHeight() * model.zoomX) { //if inside image

                    if (model.annotations.get(model.selectedIndex).type == 2) {

                        // Points are added in view coordinates, not divided by zoomX, and only
                        // while the polygon is still open.
                        if (me.getButton() == MouseEvent.BUTTON1) { //add point
                            if (!model.annotations.get(model.selectedIndex).textData.closed) {
                                model.annotations.get(model.selectedIndex).textData.addPoint(me.getX(), me.getY());
                            }
                        } else if (me.getButton() == MouseEvent.BUTTON3) { //remove last point
                            // Right click removes the last point whether or not the polygon is
                            // closed, and resets the selected point to the first one.
                            model.annotations.get(model.selectedIndex).textData.removeLastPoint();
                            model.annotations.get(model.selectedIndex).textData.selectedIndex = 0;
                        }

                        //close the polygon on double click
                        if (me.getClickCount() == 2 & me.isConsumed() == false & me.getButton() == MouseEvent.BUTTON1) {
                           // The closed test comes before the closing step below, so the double
                           // click that closes an open polygon does not refresh the tracer; only a
                           // later double click inside it does. The containment test divides by
                           // zoomX.
                           if (model.annotations.get(model.selectedIndex).textData.closed && model.annotations.get(model.selectedIndex).textData.polygon.contains(me.getX()/model.zoomX, me.getY()/model.zoomX)) { //update tracer components if the click is inside the polygon
    
                                if (model.selectedIndex >= 0 && model.annotations.get(model.selectedIndex).type == 2) {

                                    // The refresh runs on the event thread, so the wait cursor
                                    // stays until it ends.
                                    Cursor cr = new Cursor(Cursor.WAIT_CURSOR);
                                    setCursor(cr);
                                    model.annotations.get(model.selectedIndex).textData.updateTracer(); //update shape component if it already exists
                                    // refresh blurs the image again with the current blur sigma
                                    // and recomputes the gradient and the plug-in values the
                                    // tracer works from.
                                    model.annotations.get(model.selectedIndex).textData.tracer.refresh(); //re-compute gradient and plug-in image
                                    cr = new Cursor(Cursor.DEFAULT_CURSOR);
                                    setCursor(cr);

                                }

                           }

                            // On a double click the second press has already added a point above,
                            // so dropping the last point leaves one vertex at the double-click
                            // spot before the polygon is closed.
                            if (!model.annotations.get(model.selectedIndex).textData.closed) {
                                //remove last point, the one registered on the first click
                                model.annotations.get(model.selectedIndex).textData.points.remove(model.annotations.get(model.selectedIndex).textData.points.size() - 1);

                                //close the shape
                                model.annotations.get(model.selectedIndex).textData.closed = true;

                               
                            }

                        }

                    } else if (model.annotations.get(model.selectedIndex).type == 1) {

                        if (me.getButton() == MouseEvent.BUTTON1) { //if painting

                            // A press marks one tile at once; mouseDragged goes on painting while
                            // the button stays down.
                            grid.updateTile((int) (me.getX() / model.zoomX), (int) (me.getY() / model.zoomX), model.selectedIndex, true);
                        }

                        if (me.getButton() == MouseEvent.BUTTON3) { //erase tiles

                            grid.updateTile((int) (me.getX() / model.zoomX), (int) (me.getY() / model.zoomX), model.selectedIndex, false);
                        }

                        Rectangle mouseRect = new Rectangle(me.getX(), me.getY(), 1, 1);
                        //Scroll the area into view
                        model.view.scrollRectToVisible(mouseRect);
                    }

                }

            }


            // The handle tests run after the layer handling above, for any layer type and whether
            // or not the press was inside the image, and they compare image coordinates.
            if (model.annotations.get(model.selectedIndex).textData.closed) {

                // The icons form a two by two block whose left edge is the handle x minus five
                // handle sizes; with the handle at (100, 50), handle size 2 and 20x20 icons, the
                // left column covers x 90 to 110.
                if (me.getX() / model.zoomX >= model.annotations.get(model.selectedIndex).textData.getHandlePosition().x - AnnotationShape.handleSize * 5
                        & me.getX() / model.zoomX <= model.annotations.get(model.selectedIndex).textData.getHandlePosition().x + AnnotationShape.topLeftImage.getWidth(null) - AnnotationShape.handleSize * 5) {
                    // The upper half of the top-left icon rotates counterclockwise; the lower
                    // half, in the else branch, rotates clockwise.
                    if (me.getY() / model.zoomX >= model.annotations.get(model.selectedIndex).textData.getHandlePosition().y
                            & me.getY() / model.zoomX <= model.annotations.get(model.selectedIndex).textData.getHandlePosition().y + AnnotationShape.topLeftImage.getHeight(null) / 2) {

                        // In that example a press at y 50 to 60 sets angle to -0.1111 and one at y
                        // 60 to 70 sets 0.1111; the layer applies angle outside this class.
                        model.app.saveState();
                        //rotate counterclockwise
                        model.annotations.get(model.selectedIndex).textData.angle = -0.1111;

                    } else if (me.getY() / model.zoomX >= model.annotations.get(model.selectedIndex).textData.getHandlePosition().y + AnnotationShape.topLeftImage.getHeight(null) / 2
                            & me.getY() / model.zoomX <= model.annotations.get(model.selectedIndex).textData.getHandlePosition().y + AnnotationShape.topLeftImage.getHeight(null)) {

                        model.app.saveState();
                        //rotate clockwise
                        model.annotations.get(model.selectedIndex).textData.angle = 0.1111;
                    }
                }
            }



            if (model.annotations.get(model.selectedIndex).textData.closed) {

                if (me.getX() / model.zoomX >= model.annotations.get(model.selectedIndex).textData.getHandlePosition().x - AnnotationShape.handleSize * 5
                        & me.getX() / model.zoomX <= model.annotations.get(model.selectedIndex).textData.getHandlePosition().x + AnnotationShape.bottomLeftImage.getWidth(null) - AnnotationShape.handleSize * 5) {
                    // The bottom-left icon sits right below the top-left one, at y 70 to 90 in the
                    // example, and scales the shape up.
                    if (me.getY() / model.zoomX >= model.annotations.get(model.selectedIndex).textData.getHandlePosition().y + AnnotationShape.topLeftImage.getHeight(null)
                            & me.getY() / model.zoomX <= model.annotations.get(model.selectedIndex).textData.getHandlePosition().y + AnnotationShape.topLeftImage.getHeight(null) + AnnotationShape.bottomLeftImage.getHeight(null)) {

                        model.app.saveState();
                        model.annotations.get(model.selectedIndex).textData.scaleUp();

                    }
                }

                // The bottom-right icon is one bottom-left width to the right, x 110 to 130 in the
                // example, and scales the shape down.
                if (me.getX() / model.zoomX >= model.annotations.get(model.selectedIndex).textData.getHandlePosition().x - AnnotationShape.handleSize * 5 + AnnotationShape.bottomLeftImage.getWidth(null)
                        & me.getX() / model.zoomX <= model.annotations.get(model.selectedIndex).textData.getHandlePosition().x + AnnotationShape.bottomLeftImage.getWidth(null) - AnnotationShape.handleSize * 5 + AnnotationShape.bottomRightImage.getWidth(null)) {
                    if (me.getY() / model.zoomX >= model.annotations.get(model.selectedIndex).textData.getHandlePosition().y + AnnotationShape.topLeftImage.getHeight(null)
                            & me.getY() / model.zoomX <= model.annotations.get(model.selectedIndex).textData.getHandlePosition().y + AnnotationShape.topLeftImage.getHeight(null) + AnnotationShape.bottomLeftImage.getHeight(null)) {

                        model.app.saveState();
                        model.annotations.get(model.selectedIndex).textData.scaleDown();

                    }
                }


                // The top-right icon is to the right of the top-left one and flips the shape
                // horizontally.
                if (me.getX() / model.zoomX >= model.annotations.get(model.selectedIndex).textData.getHandlePosition().x - AnnotationShape.handleSize * 5 + AnnotationShape.topLeftImage.getWidth(null)
                        & me.getX() / model.zoomX <= model.annotations.get(model.selectedIndex).textData.getHandlePosition().x + AnnotationShape.topLeftImage.getWidth(null) - AnnotationShape.handleSize * 5 + AnnotationShape.topRightImage.getWidth(null)) {
                    if (me.getY() / model.zoomX >= model.annotations.get(model.selectedIndex).textData.getHandlePosition().y
                            & me.getY() / model.zoomX <= model.annotations.get(model.selectedIndex).textData.getHandlePosition().y + AnnotationShape.topRightImage.getHeight(null)) {

                        model.app.saveState();
                        model.annotations.get(model.selectedIndex).textData.flipHorizontal();

                    }
                }
            }
        }

    }

    public final void mouseEntered(MouseEvent me) {
    }

    public final void mouseExited(MouseEvent me) {
    }
}
