/*
 * A round drag handle: it fills its bounds with a sky_blue oval and reports its centre in parent
 * coordinates for the crop layout's geometry.
 */
package com.pelnolix.views.FourPointCropView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pelnolix.R;

public class PointView extends View {
    private Paint paint;
    private RectF rect;

    public PointView(Context context) {
        super(context);
        init();
    }

    public PointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PointView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        rect = new RectF();
    }

    public float getCX() {
        // getX includes any translation set through setX, so the centre follows a dragged handle;
        // width/2 uses integer division.
        return getX() + getWidth()/2;
    }

    public float getCY() {
        return getY() + getHeight()/2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(getResources().getColor(R.color.sky_blue));

        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawOval(rect, paint);

    }
}
