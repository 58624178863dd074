// Stand-in for the RenderScript support library (not served for the JVM): a context object.
// Scripts and allocations here compute in Java, on the calling thread.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private boolean destroyed;

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
        destroyed = true;
    }

    void validate() {
        if (destroyed) {
            // The library throws RSInvalidStateException here, not IllegalStateException.
            throw new IllegalStateException("RenderScript context has been destroyed");
        }
    }
}
