package annotationtool;

import java.awt.Point;
import java.awt.Polygon;

/**
* a polygon version modified to have measurements of perimeter and distance
* between points (Inherits from {@link java.awt.Polygon Polygon})
*/
public final class ContourPolygon extends Polygon
{
    /**
     * The perimeter is kept incrementally as the sum of consecutive segment lengths. The closing
     * segment from the last point back to the first is never counted.
     */
    private double perimeter = 0;
    
    public final void addPointAndMeasure ( int x, int y ) {
        addPoint ( x, y );
        // For the first point, index -1 is out of range and adds 0.
        perimeter += segmentLength ( npoints - 1, npoints - 2 );
    }
    
    /**
     * An end point has only one neighbour; the missing one contributes 0. Indexes outside 0 to
     * npoints-1 are ignored.
     */
    public final void movePoint( int i, Point p ) { // moves one point and adjusts perimeter
        if( i < npoints && i >= 0 ){ // if point even exists ?
            int toPrev = i - 1, toNext = i + 1;
            
            // The old lengths are subtracted before the coordinates change and added back
            // afterwards, so the total stays consistent.
            perimeter -= segmentLength ( i, toPrev );
            perimeter -= segmentLength ( i, toNext );
            
            xpoints[i] = p.x;
            ypoints[i] = p.y;
            invalidate(); // the cached bounds are recomputed for the moved point
            perimeter += segmentLength ( i, toPrev );
            perimeter += segmentLength ( i, toNext );
        }
        return;
    }
    
    // removes consecutive duplicate points, keeping the perimeter up to date
    public final void removeDuplicatePoints() {
        for(int i = 0; i < npoints - 1; i++){
            // The neighbour lengths are swapped for the single segment that bridges the removed
            // point before the arrays are shifted left.
            if( i <= npoints - 1 && xpoints[i] == xpoints[i+1] && ypoints[i] == ypoints[i+1]){
                perimeter -= segmentLength( i - 1, i);
                perimeter -= segmentLength( i, i + 1);
                perimeter += segmentLength( i - 1, i + 1);
                for(int in = i; in < npoints - 1; in++){
                    xpoints[in] = xpoints[in + 1];
                    ypoints[in] = ypoints[in + 1];
                }
                npoints--;
                i--; // the point shifted into i is compared again
            }
        }
        return;
    }
    
    public final Point getPoint( int i ) {
        // The index wraps by one step only. For example, npoints gives point 0 and -1 gives the
        // last point; any index that is npoints or above gives 0.
        if(i >= npoints)
            i = 0;
        else if(i < 0)
            i = npoints - 1;
        return new Point( xpoints[i], ypoints[i] );
    }

    public final int getNumPoints() { return npoints; }
    
    // Euclidean segment length
    private double segmentLength( int pi1, int pi2 ) {
        // Indexes out of range give 0, which lets callers pass the neighbours of end points
        // without checking.
        if (pi1 < 0 || pi1 >= npoints || pi2 < 0 || pi2 >= npoints)
            return 0;
        double xDistance = xpoints[pi1] - xpoints[pi2];
        double yDistance = ypoints[pi1] - ypoints[pi2];
        return Math.sqrt ( xDistance * xDistance + yDistance * yDistance );
    }
}
