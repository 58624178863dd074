// Stand-in for the RenderScript support library (not served for the JVM): the element type of an
// allocation. Only U8_4 (one RGBA pixel, a byte per channel) is used.
package android.support.v8.renderscript;

public class Element {

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        rs.validate();
        // A new object each call; the library caches one per context.
        return new Element();
    }
}
