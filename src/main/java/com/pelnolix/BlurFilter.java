/*
 * Turns an image into pure black and white on the CPU. setAmount stores the cutoff. forEachRoot
 * copies the input allocation into a byte array, sets each pixel's three colour channels to 0 or
 * 255 by weighted luminance, and writes the array to the output allocation.
 */
package com.pelnolix;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

/**
 * Wrapper of the "blur" RenderScript kernel (the script source and its generated class are not in
 * the tree; the kernel runs here in Java). Its root kernel sees one pixel at a time and is what the
 * scanner's black-and-white button runs (ImageProcessFragment.blackAndWhite): each pixel becomes
 * white when its luminance reaches amount (0 to 1) of full brightness, black otherwise. Alpha is
 * kept.
 */
public class BlurFilter {

    private RenderScript renderScript;
    private float amount;

    public BlurFilter(RenderScript rs) {
        renderScript = rs;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void forEachRoot(Allocation ain, Allocation aout) {
        // Four bytes a pixel, so copyTo and copyFrom work on a buffer of width times height times
        // 4.
        byte[] pixels = new byte[ain.getType().getX() * ain.getType().getY() * 4];
        ain.copyTo(pixels);
        for (int i = 0; i < pixels.length; i += 4) {
            // The weights add up to 1, so luminance runs from 0 to 255, and masking with 0xff
            // reads each signed byte as 0 to 255. Example: amount 0.5 gives a cutoff of 127.5, so
            // grey (128,128,128) turns white and (127,127,127) turns black.
            float luminance = 0.299f * (pixels[i] & 0xff) + 0.587f * (pixels[i + 1] & 0xff)
                    + 0.114f * (pixels[i + 2] & 0xff);
            byte value = luminance >= amount * 255 ? (byte) 255 : 0;
            pixels[i] = value;
            pixels[i + 1] = value;
            pixels[i + 2] = value;
        }
        aout.copyFrom(pixels);
    }

    public void destroy() {
        renderScript = null;
    }
}
