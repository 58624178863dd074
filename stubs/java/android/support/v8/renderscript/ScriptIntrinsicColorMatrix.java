// Stand-in for the RenderScript support library (not served for the JVM): multiplies each
// pixel's RGBA by a 4x4 colour matrix (identity until set).
package android.support.v8.renderscript;

public class ScriptIntrinsicColorMatrix {

    // m[row * 4 + column]: output channel row takes input channel column
    private final float[] m = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    private ScriptIntrinsicColorMatrix() {
    }

    public static ScriptIntrinsicColorMatrix create(RenderScript rs, Element e) {
        rs.validate();
        return new ScriptIntrinsicColorMatrix();
    }

    /** Sets every colour channel to the pixel's luminance; alpha is kept. */
    public void setGreyscale() {
        for (int row = 0; row < 3; row++) {
            m[row * 4] = 0.299f;
            m[row * 4 + 1] = 0.587f;
            m[row * 4 + 2] = 0.114f;
            m[row * 4 + 3] = 0;
        }
    }

    /**
     * Element types and sizes are not checked here; the intrinsic rejects unsupported element
     * types.
     */
    public void forEach(Allocation ain, Allocation aout) {
        byte[] in = ain.data();
        byte[] out = aout.data();
        float[] sums = new float[4];
        for (int p = 0; p < in.length; p += 4) {
            for (int row = 0; row < 4; row++) {
                sums[row] = 0;
                for (int c = 0; c < 4; c++) {
                    sums[row] += (in[p + c] & 0xff) * m[row * 4 + c];
                }
            }
            for (int row = 0; row < 4; row++) {
                out[p + row] = (byte) Math.min(255, Math.max(0, Math.round(sums[row])));
            }
        }
    }

    /**
     * Empty here; the library's destroy releases the native script.
     */
    public void destroy() {
    }
}
