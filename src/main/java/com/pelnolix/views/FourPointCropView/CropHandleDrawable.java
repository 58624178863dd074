/*
 * Draws the round magnifier lens. It first fills a black oval, then draws the ShapeDrawable's own
 * oval with whatever shader the caller has put on getPaint(). Last it draws a white crosshair at
 * the centre, marking the point under the finger.
 */
package com.pelnolix.views.FourPointCropView;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class CropHandleDrawable extends ShapeDrawable {

    /**
     * Kept apart from the ShapeDrawable's paint, so the black fill and the crosshair colour never
     * disturb the shader set on getPaint().
     */
    private Paint paint;

    public CropHandleDrawable() {
        super(new OvalShape());
        paint = new Paint();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();

        paint.setColor(Color.BLACK);
        RectF bounds = new RectF(r);
        bounds.set(r.left, r.top, r.right, r.bottom);

        canvas.drawOval(bounds, paint);

        // The black fill lies beneath this shaded oval and shows only where the shader leaves
        // pixels transparent. The crosshair is drawn after it so it stays on top.
        super.draw(canvas);

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3);
        // Crosshair arms reach 10 px each way from the centre.
        int centerY =(r.top+r.bottom)/2, centerX=(r.right+r.left)/2;

        canvas.drawLine(centerX, centerY-10, centerX, centerY+10, paint);
        canvas.drawLine(centerX-10, centerY, centerX+10, centerY, paint);

    }
}
