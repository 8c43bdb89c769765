/*
 * Stand-in for the JAI class javax.media.jai.PlanarImage, which no reachable registry serves.
 * It holds only what this program calls: a RenderedImage wrapping a BufferedImage, its size,
 * the BufferedImage itself and the factory that wraps an image read with ImageIO.
 */
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 * A RenderedImage over one BufferedImage, with every accessor delegating to it; unlike JAI, where
 * PlanarImage is abstract, it is concrete.
 */
public class PlanarImage implements RenderedImage {

    private final BufferedImage image;

    protected PlanarImage(BufferedImage image) {
        this.image = image;
    }

    public static PlanarImage wrapRenderedImage(RenderedImage source) {
        if (source instanceof PlanarImage) {
            return (PlanarImage) source;
        }
        if (source instanceof BufferedImage) {
            return new PlanarImage((BufferedImage) source);
        }
        // A RenderedImage that is neither kind is copied at once into a new BufferedImage, where
        // JAI wraps it in an adapter without copying.
        ColorModel cm = source.getColorModel();
        WritableRaster raster = cm.createCompatibleWritableRaster(source.getWidth(), source.getHeight());
        source.copyData(raster);
        return new PlanarImage(new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null));
    }

    /**
     * Returns the wrapped image itself, so writes to it change this PlanarImage; JAI's
     * getAsBufferedImage returns a copy.
     */
    public BufferedImage getAsBufferedImage() {
        return image;
    }

    public int getWidth() { return image.getWidth(); }
    public int getHeight() { return image.getHeight(); }
    public Vector<RenderedImage> getSources() { return image.getSources(); }
    public Object getProperty(String name) { return image.getProperty(name); }
    public String[] getPropertyNames() { return image.getPropertyNames(); }
    public ColorModel getColorModel() { return image.getColorModel(); }
    public SampleModel getSampleModel() { return image.getSampleModel(); }
    public int getMinX() { return image.getMinX(); }
    public int getMinY() { return image.getMinY(); }
    public int getNumXTiles() { return image.getNumXTiles(); }
    public int getNumYTiles() { return image.getNumYTiles(); }
    public int getMinTileX() { return image.getMinTileX(); }
    public int getMinTileY() { return image.getMinTileY(); }
    public int getTileWidth() { return image.getTileWidth(); }
    public int getTileHeight() { return image.getTileHeight(); }
    public int getTileGridXOffset() { return image.getTileGridXOffset(); }
    public int getTileGridYOffset() { return image.getTileGridYOffset(); }
    public Raster getTile(int tileX, int tileY) { return image.getTile(tileX, tileY); }
    public Raster getData() { return image.getData(); }
    public Raster getData(Rectangle rect) { return image.getData(rect); }
    public WritableRaster copyData(WritableRaster raster) { return image.copyData(raster); }
}
