// Stand-in for the RenderScript support library (not served for the JVM): the 2D shape of an
// allocation of U8_4 pixels.
package android.support.v8.renderscript;

public class Type {

    private final int x;
    private final int y;

    /**
     * Two dimensions only, unlike the library's Type.
     */
    Type(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
