/*
 * Builds an edge map in three calls that share state and must run in this order. forEachPreprocess
 * fills the luminance array and writes a grey copy of the image. invokeCompute turns luminance
 * into a gradient magnitude per pixel. forEachEdgeDetect reads that gradient and writes black or
 * white. width, height and pixelCount must be set first and must agree, with pixelCount equal to
 * width times height. destroy clears both arrays, so preprocess has to run again before compute.
 */
package com.pelnolix;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

/**
 * Wrapper of the edge detection RenderScript kernel (the script source and its generated class are
 * not in the tree; the kernels run here in Java). It draws a scanned page as dark strokes on white:
 * preprocess turns the pixels grey, compute takes the Sobel gradient of every pixel, and edgeDetect
 * paints a pixel black where the gradient exceeds threshold and white elsewhere. Alpha is kept.
 */
public class EdgeDetectFilter {

    private RenderScript renderScript;
    private int width;
    private int height;
    private int pixelCount;
    /**
     * Compared with the gradient magnitude, where gx and gy each lie between -1020 and 1020 for
     * 8-bit grey levels.
     */
    private int threshold;

    /**
     * Holds the rounded grey level of each pixel in row-major order (index y times width plus x),
     * which is the only input of invokeCompute.
     */
    private int[] luminance;
    private int[] gradient;

    public EdgeDetectFilter(RenderScript rs) {
        renderScript = rs;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setPixelCount(int pixelCount) {
        this.pixelCount = pixelCount;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void forEachPreprocess(Allocation ain, Allocation aout) {
        byte[] pixels = new byte[pixelCount * 4];
        ain.copyTo(pixels);
        luminance = new int[pixelCount];
        for (int i = 0; i < pixelCount; i++) {
            // The rounded value lies between 0 and 255. Cast to byte, values above 127 become
            // negative, but they read back correctly through the 0xff mask.
            int grey = Math.round(0.299f * (pixels[i * 4] & 0xff) + 0.587f * (pixels[i * 4 + 1] & 0xff)
                    + 0.114f * (pixels[i * 4 + 2] & 0xff));
            luminance[i] = grey;
            pixels[i * 4] = (byte) grey;
            pixels[i * 4 + 1] = (byte) grey;
            pixels[i * 4 + 2] = (byte) grey;
        }
        aout.copyFrom(pixels);
    }

    public void invokeCompute() {
        gradient = new int[pixelCount];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // gx is the right column minus the left column, and gy is the lower row minus the
                // upper row, each with weights 1, 2, 1. Example: a vertical step from grey 0 on
                // the left to 255 on the right gives gx = 4 × 255 = 1020 and gy = 0, so the
                // gradient is 1020.
                int gx = grey(x + 1, y - 1) + 2 * grey(x + 1, y) + grey(x + 1, y + 1)
                        - grey(x - 1, y - 1) - 2 * grey(x - 1, y) - grey(x - 1, y + 1);
                int gy = grey(x - 1, y + 1) + 2 * grey(x, y + 1) + grey(x + 1, y + 1)
                        - grey(x - 1, y - 1) - 2 * grey(x, y - 1) - grey(x + 1, y - 1);
                // gx squared plus gy squared is at most 2 × 1020², about 2.08 million, which fits
                // in an int. The cast then truncates the square root.
                gradient[y * width + x] = (int) Math.sqrt(gx * gx + gy * gy);
            }
        }
    }

    public void forEachEdgeDetect(Allocation ain, Allocation aout) {
        byte[] pixels = new byte[pixelCount * 4];
        ain.copyTo(pixels);
        for (int i = 0; i < pixelCount; i++) {
            // The comparison is strict, so a gradient equal to threshold stays white, and a flat
            // area with gradient 0 is white for any threshold of 0 or more.
            byte value = gradient[i] > threshold ? 0 : (byte) 255;
            pixels[i * 4] = value;
            pixels[i * 4 + 1] = value;
            pixels[i * 4 + 2] = value;
        }
        aout.copyFrom(pixels);
    }

    public void destroy() {
        renderScript = null;
        luminance = null;
        gradient = null;
    }

    // Pixels past the border repeat the edge pixel.
    private int grey(int x, int y) {
        // Example: at corner (0,0), the neighbour (-1,-1) reads (0,0) itself, so a uniform image
        // gives gradient 0 at its border rather than a false edge.
        x = Math.min(width - 1, Math.max(0, x));
        y = Math.min(height - 1, Math.max(0, y));
        return luminance[y * width + x];
    }
}
