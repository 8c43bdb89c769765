/*
 * Adapts a double[] coordinate pair to the curve library's Point interface, keeping the caller's
 * array itself.
 */
package annotationtool;

import com.graphbuilder.curve.Point;

/**
 * Utility class that implements <code>com.graphbuilder.curve.Point</code>.
 * 
 */
final class ShapePoint implements Point {

	private double[] coords;

	ShapePoint(double[] pt) {
		this.coords = pt;
	}

	public double[] getLocation() {
		return coords;
	}

	public void setLocation(double[] pt) {
		coords[0] = pt[0];
		coords[1] = pt[1];
	}
	
}
