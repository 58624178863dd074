// Stand-in for the RenderScript support library (not served for the JVM): a 3x3 convolution of
// every channel, with the edge pixels repeated past the border, as the intrinsic does.
package android.support.v8.renderscript;

public class ScriptIntrinsicConvolve3x3 {

    private final float[] coefficients = new float[9];
    private Allocation input;

    private ScriptIntrinsicConvolve3x3() {
    }

    public static ScriptIntrinsicConvolve3x3 create(RenderScript rs, Element e) {
        rs.validate();
        ScriptIntrinsicConvolve3x3 script = new ScriptIntrinsicConvolve3x3();
        script.coefficients[4] = 1;
        return script;
    }

    public void setCoefficients(float[] v) {
        System.arraycopy(v, 0, coefficients, 0, 9);
    }

    public void setInput(Allocation ain) {
        input = ain;
    }

    /**
     * Element types and sizes are not checked here; the intrinsic rejects unsupported element
     * types.
     */
    public void forEach(Allocation aout) {
        int w = input.getType().getX();
        int h = input.getType().getY();
        byte[] in = input.data();
        byte[] out = aout.data();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int c = 0; c < 4; c++) {
                    float sum = 0;
                    for (int j = 0; j < 3; j++) {
                        int yy = Math.min(h - 1, Math.max(0, y + j - 1));
                        for (int i = 0; i < 3; i++) {
                            int xx = Math.min(w - 1, Math.max(0, x + i - 1));
                            sum += (in[(yy * w + xx) * 4 + c] & 0xff) * coefficients[j * 3 + i];
                        }
                    }
                    out[(y * w + x) * 4 + c] = (byte) Math.min(255, Math.max(0, Math.round(sum)));
                }
            }
        }
    }

    public void destroy() {
        // Only drops the input here; the library's destroy also releases the native script.
        input = null;
    }
}
