package RatsnakePlugIn;

import ij.process.ByteProcessor;

/**
 * The contour refinement's plug-in point. DistanceTracer hands it the blurred image and keeps
 * what it leaves in the pixels; this default replaces them with the image's edge map.
 */
public class PlugIn {

    public static void function(ByteProcessor image) {
        // findEdges rewrites the pixels in place, and callers read the result from the same
        // processor.
        image.findEdges();
    }
}
