package annotationtool;

import RatsnakePlugIn.PlugIn;

import ij.plugin.filter.GaussianBlur;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Distance tracing algorithm
 */
public class DistanceTracer {

    /**
     * All state is static, so constructing a tracer replaces the image, contour, band and derived
     * arrays for every instance, and the static optimize works on whatever the last constructor or
     * refresh stored. maxValue is larger than any cost or gradient computed here; it starts
     * bestVal, minGrad and currentValue.
     */
    private static int maxValue = 1000000000;
    private static ContourPolygon contour; //desired contour to be traced

    private static int[][] grayLevels; //original blurred grayscale pixel values, i.e. gray level for each pixel

    private static double[][] gradient; //gradient of the original image

    private static double[][] pluginValues; //values of the blurred image processed by the plug-in

    private static int width;
    private static int height;

    private static double weightCurvature;
    private static double weightDistance;
    private static double weightIntensity;
    private static double weightPlugin;
    private static double blurSigma;

    private static BufferedImage image;
    private static ByteProcessor blurred;

    private static double[][] band;
    private static int bandWidth;

    int status = 0;

    /**
     * Initializes the tracer
     *
     * @param image currently selected image in the app
     * @param contour contour to be traced
     * @param band band matrix
     * @param bandWidth width of the band; the band correction is applied only if positive
     */
    public DistanceTracer(BufferedImage image, ContourPolygon contour, double[][] band, int bandWidth) {

        // band and bandWidth are stored before computeGradient and applyPlugIn run below, because
        // both of them read these fields.
        this.band = band;

        //blur the currently viewed image
        final ColorProcessor rgbProcessor = new ColorProcessor(image);
        blurred = (ByteProcessor) rgbProcessor.convertToByte(false);
        // Uses the static blurSigma, so setBlur has to be called before construction; it is
        // not set here.
        new GaussianBlur().blur(blurred, blurSigma);

        this.bandWidth = bandWidth;
        this.contour = contour;
        width = image.getWidth();
        height = image.getHeight();
        this.image = image;

        //initialize matrix for original image's pixel values
        grayLevels = new int[image.getWidth()][image.getHeight()];

        // The arrays here are indexed [x][y], unlike the row-major pixel buffers of the
        // processors.
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                grayLevels[i][j] = blurred.get(i, j);
            }
        }

        //save blurred image
        if (AnnotationApp.debug) {
            try {
                ImageIO.write(blurred.getBufferedImage(), "png", new File("blured.png"));
            } catch (IOException ex) {
                Logger.getLogger(DistanceTracer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        //gradient for contour tracing
        computeGradient();

        //plug-in processed image
        applyPlugIn();

    }

    /**
     * Optimization code. Moves each contour point to the best position within a window around it
     *
     * @param contourWindow width of the square window to look around.
     * @return number of points displaced along the contour
     */
    public static int optimize(int contourWindow) {

        // For contourWindow 5 the radius is 2 and the window spans 5x5 pixels. An even value such
        // as 4 gives radius 1 and only a 3x3 window. Either fits the matrices below, which are
        // sized contourWindow.
        int windowRadius = (contourWindow - 1) / 2;
        int nPoints = contour.getNumPoints();
        int count = 0;

        // With fewer than five points nothing is moved and 0 is returned.
        if (nPoints < 5) {
            return 0;
        }

        Point newPosition = new Point(0, 0);

        double bestVal = 0.0, dValue = 0.0, d2Value = 0.0, gValue = 0, pValue = 0;
        double value, currentValue;
        double maxDistance, maxCurvature;
        double gradRange, minGrad, maxGrad;
        double pluginRange, minPlugin, maxPlugin;


        // Allocated once and reused for every point. Indices are relative to xMin and yMin, so a
        // window clipped at the border fills only the upper-left part.
        double[][] dMat = new double[contourWindow][contourWindow];
        double[][] d2Mat = new double[contourWindow][contourWindow];
        double[][] gMat = new double[contourWindow][contourWindow];
        double[][] pMat = new double[contourWindow][contourWindow];

        contour.removeDuplicatePoints();
        nPoints = contour.getNumPoints();

        // Points are moved in place, so the distance and curvature terms of each point already see
        // the new position of the point before it.
        for (int index = 0; index < nPoints; index++) {

            maxDistance = -1.0;
            maxCurvature = -1.0;
            maxGrad = -1.0; //maximum gradient within the window.
            minGrad = maxValue;
            maxPlugin = -1.0;
            // Both extrema start outside 0..255, so the first candidate sets both plug-in extrema.
            minPlugin = 256.0;
            bestVal = maxValue;

            Point currentPos = contour.getPoint(index);

            final int centerX = currentPos.x;
            final int centerY = currentPos.y;

            int xMin = centerX - windowRadius,
                    xMax = centerX + windowRadius,
                    yMin = centerY - windowRadius,
                    yMax = centerY + windowRadius;

            // Clamp to 1..width-2 and 1..height-2. computeGradient never fills the outer ring,
            // which stays 0, so border pixels are never candidates.
            if (xMin <= 0) {
                xMin = 1;
            }
            if (xMax > width - 2) {
                xMax = width - 2;
            }
            if (yMin <= 0) {
                yMin = 1;
            }
            if (yMax > height - 2) {
                yMax = height - 2;
            }

            //collects extrema within the current window.
            for (int j = yMin; j <= yMax; j++) {

                for (int i = xMin; i <= xMax; i++) {

                    newPosition.move(i, j);

                    // At index 0 and nPoints-1 these calls pass -1 and nPoints, so the contour's
                    // getPoint has to accept an index one past either end.
                    dValue = newPosition.distanceSq(contour.getPoint(index - 1)); //squared distance from the previous point

                    final Point center = newPosition;
                    final Point left = contour.getPoint(index - 1);
                    final Point right = contour.getPoint(index + 1);

                    // Second difference of the three points. For left (0,0), candidate (1,1) and
                    // right (2,0) it gives (0,-2) and curvature 4. A straight line gives 0.
                    double x2 = (double) left.x - 2 * center.x + right.x;
                    double y2 = (double) left.y - 2 * center.y + right.y;

                    d2Value = x2 * x2 + y2 * y2; //curvature at the candidate position

                    gValue = gradient[i][j]; //pixel value in the gradient image

                    pValue = pluginValues[i][j]; //plug-in image

                    dMat[i - xMin][j - yMin] = dValue;

                    d2Mat[i - xMin][j - yMin] = d2Value;

                    gMat[i - xMin][j - yMin] = gValue;

                    pMat[i - xMin][j - yMin] = pValue;

                    if (dValue > maxDistance) {
                        maxDistance = dValue;
                    }

                    if (d2Value > maxCurvature) {
                        maxCurvature = d2Value;
                    }
                    if (gValue > maxGrad) {
                        maxGrad = gValue;
                    }
                    if (gValue < minGrad) {
                        minGrad = gValue;
                    }

                    if (pValue > maxPlugin) {
                        maxPlugin = pValue;
                    }
                    if (pValue < minPlugin) {
                        minPlugin = pValue;
                    }

                }

            }

            // In a flat window both ranges are clamped to 1, so the divisions below stay finite
            // and every candidate gets a term of 1.
            gradRange = maxGrad - minGrad;
            pluginRange = maxPlugin - minPlugin;

            if (gradRange < 1.0) {
                gradRange = 1.0;
            }
            if (pluginRange < 1.0) {
                pluginRange = 1.0;
            }

            Point newPt = new Point(0, 0);
            currentValue = maxValue;

            /**
             * Evaluate all possible positions for the contour point
             */
            for (int j = yMin; j <= yMax; j++) {

                for (int i = xMin; i <= xMax; i++) {

                    // Lower is better. Distance and curvature are divided by their window maxima,
                    // giving 0..1. The gradient and plug-in terms map the window range to 1..0, so
                    // the strongest pixel costs 0. With minGrad 10 and maxGrad 60, a pixel of 60
                    // gives (10-60)/50+1 = 0 and a pixel of 10 gives 1.
                    value = weightDistance * dMat[i - xMin][j - yMin] / maxDistance
                            + weightCurvature * d2Mat[i - xMin][j - yMin] / maxCurvature
                            + weightIntensity * ((minGrad - gMat[i - xMin][j - yMin])) / gradRange + 1.0
                            + weightPlugin * ((minPlugin - pMat[i - xMin][j - yMin])) / pluginRange + 1.0;

                    // Strict < keeps the first of several equal candidates in row order.
                    if (value < bestVal) {
                        newPt.move(i, j);
                        bestVal = value;
                    }

                    // If the current position lies outside the clipped window, currentValue stays
                    // maxValue and any best candidate is accepted.
                    if (i == centerX && j == centerY) {
                        currentValue = value;
                    }


                }

            }

            /**
             * Update point's location
             */
            if (!newPt.equals(currentPos)) {
                // The point moves only on a strict improvement over staying put, so a tie never
                // shifts it.
                if (bestVal < currentValue) {
                    contour.movePoint(index, newPt);
                    count++;
                }

            }

        }//end nPoints

        return count;
    }

    /**
     * Computes a gradient using Sobel matrix
     */
    private static void computeGradient() {

        // A fresh array is made on each call; the one-pixel border is left at 0.
        gradient = new double[width][height];
        int mat1, mat2;
        //prepare a gradient image
        final BufferedImage gradImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        final ByteProcessor gradPro = new ByteProcessor(gradImage);

        // Starts at 1 and stops one short of each edge because the 3x3 kernel reads all eight
        // neighbours.
        for (int y = 1; y < height - 1; y++) { //remove top row

            for (int x = 1; x < width - 1; x++) { //remove left col

                //Convolve image with Sobel operators
                mat1 = grayLevels[x - 1][y - 1] + 2 * grayLevels[x][y - 1] + grayLevels[x + 1][y - 1]; //top
                mat2 = grayLevels[x - 1][y + 1] + 2 * grayLevels[x][y + 1] + grayLevels[x + 1][y + 1]; //bottom
                // Sobel weights are 1,2,1. For 8-bit input Gx and Gy each lie in -1020..1020, so
                // the magnitude can reach about 1442 before the clamp to 255.
                int Gy = mat2 - mat1;

                mat1 = grayLevels[x - 1][y - 1] + 2 * grayLevels[x - 1][y] + grayLevels[x - 1][y + 1]; //left
                mat2 = grayLevels[x + 1][y - 1] + 2 * grayLevels[x + 1][y] + grayLevels[x + 1][y + 1]; //right
                int Gx = mat2 - mat1;

                //Sobel gradient
                if (bandWidth > 0) {
                    gradient[x][y] = Math.sqrt(Gx * Gx + Gy * Gy);
                    // Band factor 1 - exp(-2b/255): a band value of 0 removes the gradient, and
                    // 255 keeps about 86% of it (1 - e^-2 ≈ 0.865).
                    gradient[x][y] = gradient[x][y] * (1.0 - Math.exp((-2 * band[x][y] / 255))); //reduction of the gradient by the band
                } else {
                    gradient[x][y] = Math.sqrt(Gx * Gx + Gy * Gy);
                }

                //truncate values
                if (gradient[x][y] > 255) {
                    // Clamped to 0..255 so the gradient shares the plug-in image's scale and fits
                    // the 8-bit debug image.
                    gradient[x][y] = 255;
                }

                if (gradient[x][y] < 0) {
                    gradient[x][y] = 0;
                }

                //visualise gradient
                if (AnnotationApp.debug) {
                    gradPro.set(x, y, (int) gradient[x][y]);
                }

            }

        }

        //save gradient image
        if (AnnotationApp.debug) {
            final File output = new File("GradWithBand.png");
            try {
                ImageIO.write(gradPro.getBufferedImage(), "png", output);
            } catch (IOException ex) {
                System.out.println(ex.getMessage());
            }
        }

    }

    /**
     * Runs the plug-in on the stored blurred image and keeps its output, reduced by the band if a band width is set.
     * Uses stored variable blurred!
     */
    private static void applyPlugIn() {

        final BufferedImage rawImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        final ByteProcessor resProc = new ByteProcessor(rawImage);
        final ByteProcessor bandProc = new ByteProcessor(rawImage);

        // The plug-in works on a copy of blurred, so a recompute runs it on the blurred image
        // again; whatever it leaves in the copy's pixels becomes pluginValues.
        final ByteProcessor processed = (ByteProcessor) blurred.duplicate();
        PlugIn.function(processed);

        //get values
        byte[] pixels = (byte[]) processed.getPixels(); //single processed image
        final int w = blurred.getWidth();
        final int h = blurred.getHeight();

        pluginValues = new double[blurred.getWidth()][blurred.getHeight()];

        for (int y = 0; y < h; y++) {
            // Processor pixels are row-major: pixel (x, y) sits at y*w + x.
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                // & 255 reads the signed Java byte as 0..255; for example, byte -1 becomes 255.
                pluginValues[x][y] = pixels[offset + x] & 255;
            }
        }

        //save result image
        if (AnnotationApp.debug) {
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {
                    resProc.set(i, j, (int) (pluginValues[i][j])); //output difference image
                }
            }
        }

        //save result image
        if (AnnotationApp.debug) {
            final File output = new File("PlugInWithoutBand.png");
            try {
                ImageIO.write(resProc.getBufferedImage(), "png", output);
            } catch (IOException ex) {
                Logger.getLogger(DistanceTracer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        //correct for band
        if (bandWidth > 0) {
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {
                    // Same band factor as in computeGradient, followed by the same clamp to
                    // 0..255.
                    pluginValues[i][j] = pluginValues[i][j] * (1.0 - Math.exp((-2 * band[i][j] / 255)));
                    if (pluginValues[i][j] > 255) {
                        pluginValues[i][j] = 255;
                    }

                    if (pluginValues[i][j] < 0) {
                        pluginValues[i][j] = 0;
                    }

                    //visualize
                    if (AnnotationApp.debug) {
                        bandProc.set(i, j, (int) pluginValues[i][j]); //output difference image
                    }
                }
            }

        } else {
            //visualize
            if (AnnotationApp.debug) {
                for (int i = 0; i < width; i++) {
                    for (int j = 0; j < height; j++) {
                        bandProc.set(i, j, (int) pluginValues[i][j]); //output difference image
                    }
                }
            }
        }

        //save band corrected image
        if (AnnotationApp.debug) {
            final File output = new File("PlugInWithBand.png");
            try {
                ImageIO.write(bandProc.getBufferedImage(), "png", output);
            } catch (IOException ex) {
                Logger.getLogger(DistanceTracer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }


    /**
     * Set blur for the original image
     *
     * @param val sigma for Gaussian blurring
     */
    public static void setBlur(final double val) {
        // Takes effect on the next construction or refresh; recompute keeps the current blur.
        blurSigma = val;
    }

    /**
     * Distance tracer parameter for effect of contour smoothing
     *
     * @param val new value
     */
    public static void setCurvature(final double val) {
        // The weights are read on every optimize call, so a change applies to the next pass.
        weightCurvature = val;
    }

    /**
     * Distance tracer parameter for effect of the distance to the previous contour point
     *
     * @param val new value
     */
    public static void setContinuity(final double val) {
        weightDistance = val;
    }

    /**
     * Distance tracer parameter for effect of the gradient of the original image
     *
     * @param val new value
     */
    public static void setGradient(final double val) {
        weightIntensity = val;
    }

    /**
     * Distance tracer parameter for effect of the plug-in image
     *
     * @param val new value
     */
    public static void setPluginInfluence(final double val) {
        weightPlugin = val;
    }

    /**
     * Recalculates image properties under the new blur
     */
    public final void refresh() {

        //blur the currently viewed image
        ColorProcessor rgbProcessor = new ColorProcessor(image);
        blurred = (ByteProcessor) rgbProcessor.convertToByte(false);
        new GaussianBlur().blur(blurred, blurSigma);

        // grayLevels keeps its size from construction; the stored image is unchanged, so width and
        // height still match.
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                grayLevels[i][j] = blurred.get(i, j);
            }
        }

        //save blurred image
        if (AnnotationApp.debug) {
            try {
                ImageIO.write(blurred.getBufferedImage(), "png", new File("blured.png"));
            } catch (IOException ex) {
                Logger.getLogger(DistanceTracer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        //gradient for contour tracing
        computeGradient();

        //plug-in processed image
        applyPlugIn();

        status = 100;
    }

    /**
     * Recalculates the gradient and the plug-in image
     */
    public final void recompute() {
        // Does not blur again; it reuses grayLevels and blurred as they are.
        computeGradient();
        applyPlugIn();
        status = 2;
    }
}
