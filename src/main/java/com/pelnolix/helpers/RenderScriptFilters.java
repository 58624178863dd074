/*
 * Applies image filters to a Bitmap with RenderScript and returns the filtered bitmap. Each method
 * creates its own RenderScript context, wraps the bitmaps in Allocations, runs one intrinsic or
 * custom script and copies the output back into a bitmap. It then destroys every allocation,
 * script and context before returning, so the calls share no RenderScript state.
 */
package com.pelnolix.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicColorMatrix;
import android.support.v8.renderscript.ScriptIntrinsicConvolve3x3;

import com.pelnolix.BlurFilter;
import com.pelnolix.EdgeDetectFilter;

public class RenderScriptFilters {

    public static Bitmap sharpen(Context context ,Bitmap source) {

        // The output has the source's size in ARGB_8888, whose four 8-bit channels fit the U8_4
        // element the intrinsics use.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        // The 3x3 kernel is row-major: the centre pixel has weight 5 and its four direct
        // neighbours -1. The weights sum to 1, so a flat area keeps its value: 5*100 - 4*100 =
        // 100.
        float[] sharpenWeights = {0, -1, 0, -1, 5, -1, 0, -1, 0};
        RenderScript renderScript = RenderScript.create(context);
        ScriptIntrinsicConvolve3x3 scriptIntrinsicConvolve3x3 =
                ScriptIntrinsicConvolve3x3.create(renderScript, Element.U8_4(renderScript));
        scriptIntrinsicConvolve3x3.setCoefficients(sharpenWeights);

        Allocation inAllocation = Allocation.createFromBitmap(renderScript, source);
        Allocation outAllocation = Allocation.createFromBitmap(renderScript, result);

        scriptIntrinsicConvolve3x3.setInput(inAllocation);
        // The convolution reads the input set just above and writes every pixel of the output
        // allocation.
        scriptIntrinsicConvolve3x3.forEach(outAllocation);

        // copyTo must run before the destroy calls. After it, the result bitmap no longer depends
        // on the allocations.
        outAllocation.copyTo(result);

        inAllocation.destroy();
        outAllocation.destroy();
        scriptIntrinsicConvolve3x3.destroy();
        renderScript.destroy();

        return result;
    };

    public static Bitmap greyscale(Context context, Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        RenderScript renderScript = RenderScript.create(context);

        Allocation inAllocation = Allocation.createFromBitmap(renderScript, source);
        Allocation outAllocation = Allocation.createFromBitmap(renderScript, result);

        ScriptIntrinsicColorMatrix matrixScript = ScriptIntrinsicColorMatrix.create(renderScript, Element.U8_4(renderScript));
        // setGreyscale loads a colour matrix that replaces each pixel's colour channels with its
        // luminance.
        matrixScript.setGreyscale();
        matrixScript.forEach(inAllocation, outAllocation);

        outAllocation.copyTo(result);

        inAllocation.destroy();
        outAllocation.destroy();
        matrixScript.destroy();
        renderScript.destroy();

        return result;
    }

    public static Bitmap blur(Context context, Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        RenderScript renderScript = RenderScript.create(context);

        Allocation inAllocation = Allocation.createFromBitmap(renderScript, source);
        Allocation outAllocation = Allocation.createFromBitmap(renderScript, result);

        BlurFilter filter = new BlurFilter(renderScript);
        filter.setAmount(0.5f);

        filter.forEachRoot(inAllocation, outAllocation);
        outAllocation.copyTo(result);

        inAllocation.destroy();
        outAllocation.destroy();
        filter.destroy();
        renderScript.destroy();

        return result;
    }

    public static Bitmap edgeDetect(Context context, Bitmap source) {
        // Unlike the other filters, the result is a mutable copy of the source in the source's own
        // config. The script passes data back and forth between two allocations of the same type.
        RenderScript rs = RenderScript.create(context);

        // Create mutable bitmap for RenderScript input
        Bitmap bmpMonochrome = source.copy(source.getConfig(), true);

        Allocation ain = Allocation.createFromBitmap(rs, bmpMonochrome);

        // Creation of output Allocation
        Allocation aOut = Allocation.createTyped(rs, ain.getType());

        // Instanciate custom script
        EdgeDetectFilter edgeDetectFilter = new EdgeDetectFilter(rs);
        // The width, the height and their product are set on the script before any kernel runs,
        // and the threshold 100 is passed as is.
        edgeDetectFilter.setWidth(source.getWidth());
        edgeDetectFilter.setHeight(source.getHeight());

        edgeDetectFilter.setPixelCount(source.getWidth() * source.getHeight());

        edgeDetectFilter.setThreshold(100);

        // Execute pre-processing
        edgeDetectFilter.forEachPreprocess(ain, aOut);
        // invokeCompute runs after the preprocess pass has filled aOut. The edge pass then reads
        // aOut and writes back into ain, which is why the result is copied from ain.
        edgeDetectFilter.invokeCompute();

        // Execute edge detection
        edgeDetectFilter.forEachEdgeDetect(aOut, ain);

        ain.copyTo(bmpMonochrome);

        // Resources are released only after the copy, as in the other methods.
        ain.destroy();
        aOut.destroy();
        edgeDetectFilter.destroy();
        rs.destroy();
        return bmpMonochrome;
    }
}
