/*
 * Keeps a tile mask for one image as a screen-compatible bitmask image, in which each tile is
 * painted or cleared as a whole rectangle. paintTile records a tile and a value and runs the fill
 * through run(), which keeps filledCount and empty in step; draw shows the mask and enables the
 * undo and refine buttons from empty. writeTiles and encode read each tile's state from its
 * top-left pixel, going down each column before moving across. getMaskImage yields a black and
 * white copy, and traceOutline turns the mask into the selected annotation's outline points using
 * ImageJ and a neighbour walk.
 */
package annotationtool;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public final class MaskLayer implements Runnable
{

    private ContourPolygon polygon;					//contour polygon for this mask
    public BufferedImage maskImage;					//stores mask of currentimage

    private Graphics2D maskGraphics;						//graphics of current maskimage
         
    private Color color;								//mask color
    public ImageItem imageItem;						//parent imageitem
    private int tileX;									//stores pending tile rectangle
    private int tileY;											//x,y,width,height
    private int tileWidth;
    private int tileHeight;		
    private boolean value;								//pending tile de/blocked?
    private Thread worker;
    private boolean empty = true;						//is mask empty?
    private boolean pending = false;					//is there a pending tile?
    private boolean dirty = false;						//has mask changed?

    private int filledCount = 0;						//number of filled tiles for mask
    public int tilesAcross = 4;						//current number of tiles across
    public int tilesDown = 4;							//current number of tiles down

    public static boolean verbose = false;

    MaskLayer(Color color, ImageItem image)
    {
        polygon = new ContourPolygon();

        // The tile counts are read from the near-divisor lists three entries past their middle, so
        // each list needs at least size/2+4 entries.
        tilesAcross = image.tileWidths.get(image.tileWidths.size()/2+3); //set number of tiles for this mask
        tilesDown = image.tileHeights.get(image.tileHeights.size()/2+3);

        imageItem = image;
        this.color = new Color(color.getRed(), color.getGreen(), color.getBlue(), 1);

        maskImage = new BufferedImage(image.image.getWidth(), image.image.getHeight(), BufferedImage.TYPE_INT_ARGB);  //create buffered image that is image size
        GraphicsEnvironment ge =  GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gd = ge.getDefaultScreenDevice();
        // Only the size of the ARGB image made above is used; the mask is replaced by a
        // screen-compatible image with bitmask transparency.
        maskImage = gd.getDefaultConfiguration().createCompatibleImage(maskImage.getWidth(), maskImage.getHeight(), BufferedImage.BITMASK); //create compatible image with different transparency

        maskGraphics = maskImage.createGraphics();
        // In XOR mode each fill is combined with the pixels already there, which is why run()
        // tests a tile's top-left pixel before it fills.
        maskGraphics.setXORMode(new Color(0,0,0,0)); //XOR painting against a fully transparent color

        tileWidth = image.grid.tileWidth;
        tileHeight = image.grid.tileHeight;
    }

    /**
     * tiles is indexed [x][y] and must span tilesAcross by tilesDown; each 1 fills its tile in the
     * given color, used unchanged, and adds to filledCount.
     */
    MaskLayer(Color color, ImageItem image, int tilesAcross, int tilesDown, int[][] tiles) //create mask from a tile grid
    {
        polygon = new ContourPolygon();

        imageItem = image;
        this.color = color;

        maskImage = new BufferedImage(image.image.getWidth(), image.image.getHeight(), BufferedImage.TYPE_INT_ARGB);  //create buffered image that is image size
        GraphicsEnvironment ge =  GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gd = ge.getDefaultScreenDevice();
        maskImage = gd.getDefaultConfiguration().createCompatibleImage(maskImage.getWidth(), maskImage.getHeight(), BufferedImage.BITMASK); //create compatible image with different transparency

        maskGraphics = maskImage.createGraphics();
        maskGraphics.setXORMode(new Color(0,0,0,0));

        tileWidth = image.grid.tileWidth;
        tileHeight = image.grid.tileHeight;

        for(int x = 0; x < tilesAcross; x++) //for each tile
        {
            for(int y = 0; y < tilesDown; y++) 
            {
                if(tiles[x][y] == 1) //only fill if 1
                {
                    maskGraphics.setColor(color);
                    // Tile (x, y) starts at x*tileWidth, y*tileHeight; for example, with 10 by 8
                    // pixel tiles, tile (2, 1) starts at (20, 8).
                    Rectangle rect = new Rectangle(x*image.grid.tileWidth, y*image.grid.tileHeight, image.grid.tileWidth, image.grid.tileHeight);
                    maskGraphics.fill(rect);
                    filledCount += 1;
                    empty = false;
                }
            }
        }
        this.tilesAcross = tilesAcross;
        this.tilesDown = tilesDown;
    }

    public final void draw(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g;
        // The mask is drawn at the origin under the graphics' current transform.
        g2.drawImage(maskImage, 0, 0, null); //draw mask tiles
        // Both buttons follow the mask holding tiles, on every repaint.
        imageItem.app.undoButton.setEnabled(!empty);

        imageItem.app.refineButton.setEnabled(!empty);
    }

    public final void paintTile(int x1, int y1, boolean value)
    {
        pending = true;

        // tileX and tileY are the pixel coordinates of the tile's top-left corner, used both as
        // the rectangle origin and as the pixel tested in run().
        this.tileX = x1;
        this.tileY = y1;

        // Grid values are read again on each call, so a changed grid applies to the next tile
        // painted.
        this.tilesAcross = imageItem.grid.tilesAcross;
        this.tilesDown = imageItem.grid.tilesDown;

        this.tileWidth = imageItem.grid.tileWidth;
        this.tileHeight = imageItem.grid.tileHeight;
        this.value = value;

        worker = new Thread(this);
        worker.setPriority(Thread.MIN_PRIORITY);
        // run() executes on the calling thread and finishes before paintTile returns.
        worker.run();
    }

    public final void run() 
    {
        {
            Rectangle r;
            r = new Rectangle(tileX, tileY, tileWidth, tileHeight);

            if(value)
            {
                // A zero top-left pixel means the tile is unset, and filling an already set tile
                // is skipped, so filledCount counts each tile once.
                if(maskImage.getRGB(tileX, tileY)==0)
                {
                    maskGraphics.setColor(color);
                    filledCount += 1;
                    // For example, filling a first tile moves filledCount from 0 to 1 and clears
                    // empty.
                    if((filledCount > 0) && empty) empty = false;
                    maskGraphics.fill(r);
                }
            } 
            else //if elim tile
            {
                if(maskImage.getRGB(tileX, tileY)!=0)
                {
                    maskGraphics.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue()));
                    filledCount -= 1;
                    // Clearing the last set tile brings filledCount from 1 to 0 and marks the mask
                    // empty again.
                    if(filledCount==0) empty = true;

                    maskGraphics.fill(r);
                }
            }
        }
        // The worker thread was never started, so interrupting it only marks it as done.
        worker.interrupt();
    }

    public final void writeTiles(OutputStreamWriter output)
    {
        try 
        {
            int pwidth = this.tileWidth;
            int pheight = this.tileHeight;
            // The header is followed by tilesAcross*tilesDown tokens, with x outer and y inner: a
            // 2 by 2 grid with only tile (1, 0) set gives "1 2 2 0 0 1 0 ".
            output.append("1 "+this.tilesAcross+" "+this.tilesDown+" "); //mask present (1) and tile grid dimensions
            for(int x=0;x<this.tilesAcross;x+=1) //for across
            {
                for(int y=0;y<this.tilesDown;y+=1) {
                    if(this.maskImage.getRGB(pwidth*x, pheight*y)!=0) output.append("1 ");
                    else output.append("0 "); //get tile status from this.maskImage
                }                    	
            }
        } catch (IOException e1) {
            // On a write error the trace is printed, and the stream may hold a partial record.
            e1.printStackTrace();
        }    		
    }    

    /**
     * Produces the same tile tokens as writeTiles in the same order, without the header, built as
     * a string.
     */
    public final String encode()
    {
        String store = "";

        int pwidth = this.tileWidth;
        int pheight = this.tileHeight;


        for(int x=0;x<this.tilesAcross;x+=1) //for across
        {
            for(int y=0;y<this.tilesDown;y+=1) {
                if(this.maskImage.getRGB(pwidth*x, pheight*y)!=0) store = store + ("1 ");
                else store = store + ("0 "); //get tile status from this.maskImage
            }                    	
        }

        return store;
    }

    public final MaskLayer copy()
    {
        // The new layer gets tile sizes from the grid and a blank image, and the pixels and
        // counters below then overwrite them.
        MaskLayer ml = new MaskLayer(this.color, this.imageItem); 

        // The copy goes pixel by pixel, so its cost grows with the image area rather than with the
        // number of tiles.
        for(int x = 0; x < this.maskImage.getWidth(); x += 1) //copy all values from old to new
        {
            for(int y = 0; y < this.maskImage.getHeight(); y += 1)
            {
                ml.maskImage.setRGB(x, y, this.maskImage.getRGB(x, y));
            }
        }

        ml.tilesAcross = this.tilesAcross;
        ml.tilesDown = this.tilesDown;
        ml.filledCount = this.filledCount;
        ml.empty = this.empty;
        return ml;
    }

    public final BufferedImage getMaskImage()
    {
        dirty = false; //clear dirty state

        // A new gray image starts all zero, that is black, so unpainted mask pixels stay black
        // after the draw.
        BufferedImage img = new BufferedImage(maskImage.getWidth(), maskImage.getHeight(), BufferedImage.TYPE_BYTE_GRAY);

        Graphics2D gre = img.createGraphics();

        gre.drawImage(this.maskImage, 0, 0, null);
        gre.dispose();

        int width = img.getWidth();
        int height = img.getHeight();
        for(int x = 0; x < width; x++){
            for(int y = 0; y < height; y++){
                // Every pixel that is not pure black becomes white, which gives a two-level image
                // with painted tiles white and the rest black.
                if(img.getRGB(x, y)!=Color.BLACK.getRGB()) img.setRGB(x, y, Color.WHITE.getRGB());
            }
        }

        return img;
    }

    public final boolean traceOutline()
    {
        // This works on the annotation at selectedIndex, so an annotation must be selected; its
        // old points are cleared before the new outline is added.
        imageItem.annotations.get(imageItem.selectedIndex).textData.canvas = imageItem;

        if(imageItem.annotations.get(imageItem.selectedIndex).textData.points!=null) {imageItem.annotations.get(imageItem.selectedIndex).textData.points.clear();}

        ColorProcessor proc = new ColorProcessor(maskImage);
        ByteProcessor procbyte = (ByteProcessor)proc.convertToByte(false);

        ImagePlus src = new ImagePlus(null, procbyte);
        // The image is inverted and thresholded, then made binary, grown twice, hole-filled and
        // reduced to an outline, so the walk below follows only the boundary.
        procbyte.invert();
        procbyte.threshold(254); 

        IJ.run(src, "Make Binary", "");
        IJ.run(src, "Dilate", "");
        IJ.run(src, "Dilate", "");
        IJ.run(src, "Fill Holes", "");

        IJ.run(src, "Outline", "");

        boolean rval = true; //default outline success result

        int startX = 0;
        int startY = 0;

        int curX = 0;
        int curY = 0;
        int prevX = 0;
        int prevY = 0;

        ArrayList<Point> usedPoints = new ArrayList<Point>();

        // The scan keeps overwriting the start, so it ends on the last white pixel found: the
        // largest x, and at that x the largest y.
        for(int a = 0; a < procbyte.getWidth(); a++) //find a pixel to start at
        {
            for(int b = 0; b < procbyte.getHeight(); b++)
            {
                if(procbyte.getPixel(a,b)==255) //getpixel returns a value from 0..255
                {
                    curX = a;
                    curY = b;
                    startX = curX;
                    startY = curY;
                }
            }
        }

        // The walk stops once it has visited as many pixels as the outline has white ones; with
        // none, numPx is 0, so the loop runs once and the method returns true with no points.
        double numPx = (procbyte.getHistogram())[255]; //number of white pixels
        // The start pixel is marked as used but never added to the annotation; only pixels stepped
        // onto are added.
        usedPoints.add(new Point(startX, startY));
        do{
            prevX = curX;
            prevY = curY;
            if(procbyte.getPixel(curX, curY)==255)
            {
                int test[][] = new int[8][2];
                //collect white neighbours, -1 marks none
                if(procbyte.getPixel(curX+1, curY)==255) 
                {
                    test[0][0] = curX+1;
                    test[0][1] = curY;
                } else {test[0][0]=-1;test[0][1]=-1;}
                if(procbyte.getPixel(curX-1, curY)==255) 
                {
                    test[1][0] = curX-1;
                    test[1][1] = curY;
                } else {test[1][0]=-1;test[1][1]=-1;}
                if(procbyte.getPixel(curX, curY+1)==255)
                {
                    test[2][0] = curX;
                    test[2][1] = curY+1;
                } else {test[2][0]=-1;test[2][1]=-1;}
                if(procbyte.getPixel(curX, curY-1)==255)
                {
                    test[3][0] = curX;
                    test[3][1] = curY-1;
                }  else {test[3][0]=-1;test[3][1]=-1;}
                if(procbyte.getPixel(curX+1, curY+1)==255) 
                {
                    test[4][0] = curX+1;
                    test[4][1] = curY+1;
                } else {test[4][0]=-1;test[4][1]=-1;}
                if(procbyte.getPixel(curX-1, curY-1)==255) 
                {
                    test[5][0] = curX-1;
                    test[5][1] = curY-1;
                } else {test[5][0]=-1;test[5][1]=-1;}
                // The two anti-diagonal cases, so all eight directions are followed.
                if(procbyte.getPixel(curX+1, curY-1)==255) 
                {
                    test[6][0] = curX+1;
                    test[6][1] = curY-1;
                } else {test[6][0]=-1;test[6][1]=-1;}
                if(procbyte.getPixel(curX-1, curY+1)==255) 
                {
                    test[7][0] = curX-1;
                    test[7][1] = curY+1;
                } else {test[7][0]=-1;test[7][1]=-1;}
                // Neighbours are tried in a fixed order (right, left, down, up, then the
                // diagonals), and the first unvisited white one is taken.
                for(int a = 0; a < test.length; a++)
                {
                    if(test[a][0]!=-1 && !containsPoint(test[a][0], test[a][1], usedPoints)) //for each outline point
                    {
                        curX = test[a][0];
                        curY = test[a][1];
                        usedPoints.add(new Point(curX, curY));
                        // Pixel coordinates are multiplied by imageItem.zoomX before they are
                        // stored.
                        imageItem.annotations.get(imageItem.selectedIndex).textData.addPoint((int)(curX*this.imageItem.zoomX), (int)(curY*this.imageItem.zoomX));
                        break;
                    }
                }

                // If no step was taken, every neighbour is already used before numPx is reached,
                // so the trace ends early and reports false.
                if(prevX == curX & prevY == curY) //no unused neighbour left
                {
                    rval = false;
                    break;
                }	
            }
        }while(usedPoints.size() < numPx);
        // The two nested loops apply thinPoints(2) four times in all.
        for(int l=0;l<2;l++)
        {
            for(int k=0;k<2;k++)
                imageItem.annotations.get(imageItem.selectedIndex).textData.thinPoints(2);
        }

        imageItem.annotations.get(imageItem.selectedIndex).textData.closed = true;

        return rval;
    }

    /**
     * This is a linear scan of the visited list, so each step of the walk costs time in proportion
     * to the points already visited.
     */
    private static boolean containsPoint(int x, int y, ArrayList<Point> list)
    {
        for(int a = 0; a < list.size(); a++)
        {
            if(list.get(a).x == x && list.get(a).y == y)
                return true;
        }
        return false;
    }

}
