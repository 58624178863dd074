/*
 * Translucent overlay for cropping. It dims its whole area with a gray fill and clears a centered
 * square whose side is 80% of the view width, so content beneath shows through that square.
 */
package com.pelnolix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class CropCoverView extends View {
    private Paint paint = new Paint();
    private PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

    public CropCoverView(Context context) {
        super(context);
        // A software layer gives the view its own bitmap, so the CLEAR transfer mode in onDraw
        // erases pixels of this view only.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public CropCoverView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public CropCoverView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        // The side depends on width alone, so a 1000 × 1600 view gives side 800, left 100 and top
        // 400.
        int side = width * 8 / 10;
        int left = (width - side) / 2;
        int top = (height - side) / 2;

        // Dim the whole view, then clear a centered square window
        canvas.drawARGB(80, 80, 80, 80);
        paint.setXfermode(clearMode);
        canvas.drawRect(left, top, left + side, top + side, paint);
        // Restores normal drawing on the shared paint after the clearing pass.
        paint.setXfermode(null);
    }
}
