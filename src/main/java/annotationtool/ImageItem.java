/*
 * Wraps one loaded image together with its annotations, zoom factors, tile grid and view, and
 * records the tile widths and heights that split the image with at most five pixels left over.
 */
package annotationtool;

import java.awt.image.RenderedImage;
import java.net.URL;
import java.util.ArrayList;

import javax.media.jai.PlanarImage;

public final class ImageItem
{
    public PlanarImage image;
    public TileGrid grid;
    public ImageView view;
    public ArrayList<Annotation> annotations;
    public int selectedIndex = -1;
    public double zoomX;
    public double zoomY;
    public URL imageUrl;
    public AnnotationApp app;
    public ArrayList<Integer> tileWidths;
    public ArrayList<Integer> tileHeights;
    public ImageMetadata metadata = new ImageMetadata(this);
    
    ImageItem(RenderedImage image, URL url, AnnotationApp app)
    {
        this.app = app;
        this.image = (PlanarImage)image;
        // This must run before the grid is made, because the grid takes the middle entry of each
        // list; the view is made last so it receives this item with its grid set.
        computeDivisors();
        this.zoomX = 1.0;
        this.zoomY = 1.0;
        annotations = new ArrayList();
        imageUrl = url;
        grid = new TileGrid(tileWidths.get(tileWidths.size()/2), tileHeights.get(tileHeights.size()/2), this);
        this.grid.imageWidth = image.getWidth();
        this.grid.imageHeight = image.getHeight();
        view = new ImageView(this);
    }

    private void computeDivisors()
    {
        this.tileWidths = new ArrayList<Integer>();
        this.tileHeights = new ArrayList<Integer>();

        for(int a=1; a<=image.getWidth(); a++)
        {
            // Keeps any a that leaves at most 5 pixels over: for width 20, 8 stays (remainder 4),
            // while 7 and 11 go (remainders 6 and 9).
            if(image.getWidth()%a<=5) tileWidths.add(a);
        }

        for(int a=1; a<=image.getHeight(); a++)
        {
            if(image.getHeight()%a<=5) tileHeights.add(a);
        }
    }

    public final int indexOfTileWidth(int width)
    {
        // This is a linear search that returns -1 when the value is not in the list.
        for(int a=0; a < tileWidths.size(); a++)
        {
            if(tileWidths.get(a) == width) return a;
        }
        return -1;
    }

    public final int indexOfTileHeight(int height)
    {
        for(int a=0; a < tileHeights.size(); a++)
        {
            if(tileHeights.get(a) == height) return a;
        }
        return -1;
    }
}
