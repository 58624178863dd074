// Stand-in for the RenderScript support library (not served for the JVM): a 2D buffer of U8_4
// pixels, stored as RGBA bytes row by row, as RenderScript lays out a bitmap's pixels.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

    private final RenderScript rs;
    private final Type type;
    private byte[] data;

    private Allocation(RenderScript rs, Type type) {
        rs.validate();
        this.rs = rs;
        this.type = type;
        this.data = new byte[type.getX() * type.getY() * 4];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        Allocation allocation = new Allocation(rs, new Type(bitmap.getWidth(), bitmap.getHeight()));
        allocation.copyFrom(bitmap);
        return allocation;
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(rs, type);
    }

    public Type getType() {
        return type;
    }

    public void copyFrom(Bitmap bitmap) {
        int[] pixels = new int[type.getX() * type.getY()];
        bitmap.getPixels(pixels, 0, type.getX(), 0, 0, type.getX(), type.getY());
        byte[] d = data();
        for (int i = 0; i < pixels.length; i++) {
            d[i * 4] = (byte) (pixels[i] >> 16);
            d[i * 4 + 1] = (byte) (pixels[i] >> 8);
            d[i * 4 + 2] = (byte) pixels[i];
            d[i * 4 + 3] = (byte) (pixels[i] >>> 24);
        }
    }

    public void copyTo(Bitmap bitmap) {
        byte[] d = data();
        int[] pixels = new int[type.getX() * type.getY()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (d[i * 4 + 3] & 0xff) << 24 | (d[i * 4] & 0xff) << 16
                    | (d[i * 4 + 1] & 0xff) << 8 | (d[i * 4 + 2] & 0xff);
        }
        bitmap.setPixels(pixels, 0, type.getX(), 0, 0, type.getX(), type.getY());
    }

    public void copyFrom(byte[] d) {
        // A shorter array throws ArrayIndexOutOfBoundsException here; the library checks the size
        // and throws its own RenderScript exception.
        System.arraycopy(d, 0, data(), 0, data.length);
    }

    public void copyTo(byte[] d) {
        System.arraycopy(data(), 0, d, 0, data.length);
    }

    public void destroy() {
        data = null;
    }

    byte[] data() {
        rs.validate();
        if (data == null) {
            // The library throws RSInvalidStateException for a destroyed object instead.
            throw new IllegalStateException("Allocation has been destroyed");
        }
        return data;
    }
}
