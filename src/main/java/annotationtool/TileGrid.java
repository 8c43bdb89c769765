/*
 * Maps image coordinates to fixed-size tiles and repaints a mask tile only when a call lands in a
 * different tile or changes the selection state compared with the previous call.
 */
package annotationtool;

// divides the image into tiles so that a mask tile is only painted
// when the position or selection state changes
public final class TileGrid {
   
    public int tilesAcross, tilesDown;
    public int imageWidth, imageHeight;
    public int tileWidth, tileHeight;
    private int lastColumn, lastRow;
    private boolean lastSelected;
    private ImageItem image;

    TileGrid(int tilesAcross, int tilesDown, ImageItem image) {
        this.tilesAcross = tilesAcross;
        this.tilesDown = tilesDown;
        imageHeight = image.image.getHeight();
        imageWidth = image.image.getWidth();
        // Integer division runs before Math.round, so sizes are truncated: a width of 1000 over 3
        // tiles gives 333. tilesAcross and tilesDown must be nonzero or this throws
        // ArithmeticException.
        tileWidth = Math.round(imageWidth / this.tilesAcross);
        tileHeight = Math.round(imageHeight / this.tilesDown);
        this.image = image;
        lastSelected = false;
    }

    public final void updateTile(int x, int y, int annotationIndex, boolean selected) {
        // With tiles 333 wide, x = 700 gives column 2 and the repaint starts at x = 666; a tile
        // size of 0, from an image smaller than the tile count, makes these divisions throw.
        int tileX = x / tileWidth;
        int tileY = y / tileHeight;
        // The remembered values start at column 0, row 0 and unselected, so a first unselected
        // call in the top-left tile is not painted.
        if (!((lastColumn == tileX) & (lastRow == tileY) & (lastSelected == selected))) {
            image.annotations.get(annotationIndex).shapeData.paintTile(tileX * tileWidth, tileY * tileHeight, selected);
        }
        lastRow = tileY;
        lastColumn = tileX;
        lastSelected = selected;
    }
    
}
