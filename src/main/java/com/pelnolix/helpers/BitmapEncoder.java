package com.pelnolix.helpers;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapEncoder {
    /**
     * Return a byte array that contains the input bitmap image data
     * 
     * @param shouldRecycle
     *            true if this bitmap is no longer used
     */
    public static byte[] toPngBytes(Bitmap bitmap, boolean shouldRecycle) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        // Recycling must come after compress, since a recycled bitmap's pixels can no longer be
        // read.
        if (shouldRecycle) {
            bitmap.recycle();
        }
        byte[] bitmapBytes = byteArrayOutputStream.toByteArray();
        try {
            byteArrayOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmapBytes;
    }
}
