/*
 * An image view that the user pans by scrolling and zooms by pinching, and from which a centred
 * square is cropped. Images set through setImageBitmap or setImageResource are applied in a posted
 * runnable, cached as a bitmap and fitted to the view. Touch events feed a scale detector, and a
 * gesture detector when no pinch is in progress; their callbacks edit one shared matrix, which is
 * pushed to the view after every event. getCropImage reads that matrix back to turn the crop
 * window into bitmap pixels.
 */
package com.pelnolix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ScaleImageView extends AppCompatImageView implements
        GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener{

    private Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    private float offsetX;
    private float offsetY;

    private Bitmap bitmap = null;

    public ScaleImageView(Context context) {
        super(context);
        initDetectors(context);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDetectors(context);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDetectors(context);
    }

    private void initDetectors(Context context) {
        scaleDetector  = new ScaleGestureDetector(context, this);
        gestureDetector = new GestureDetector(context, this);
    }

    private void cacheDrawableBitmap() {
        // Cache the bitmap of the image currently shown
        BitmapDrawable bitmapDrawable = (BitmapDrawable) getDrawable();
        // The drawable must be a BitmapDrawable or the cast throws; with no drawable, nothing is
        // cached or fitted.
        if (bitmapDrawable != null) {
            bitmap = bitmapDrawable.getBitmap();
            fitImageToView();
        }
    }

    public void fitImageToView() {
        setScaleType(ImageView.ScaleType.MATRIX);
        // Starts from the identity, so an earlier image's fit, pans and zooms don't stack.
        matrix.reset();
        // Needs a cached bitmap. Centres the bitmap, then scales it about the view centre by the
        // view width over the bitmap's shorter side: a 2000x1500 bitmap in a 1080-wide view gets
        // 1080/1500 = 0.72 and shows at 1440 by 1080.
        offsetX = getWidth()/2  - bitmap.getWidth()/2;
        offsetY = getHeight()/2 - bitmap.getHeight()/2;
        matrix.postTranslate(offsetX, offsetY);

        float scale;
        if (getWidth()*1.f/bitmap.getWidth() > getWidth()*1.f/bitmap.getHeight())
            scale = getWidth()*1.f/bitmap.getWidth();
        else
            scale = getWidth()*1.f/bitmap.getHeight();
        matrix.postScale(scale, scale, getWidth()/2, getHeight()/2);

        setImageMatrix(matrix);
    }

    public Bitmap getCropImage() {
        float[] m = new float[9];
        matrix.getValues(m);
        // The crop window is a centred square 80% of the view width. m[0] is the scale and m[2],
        // m[5] the translation; that is all the matrix holds, because only translations and
        // uniform scales are applied to it.
        int cropWindowSize = getWidth()*8/10;

        int cropSize = (int)(cropWindowSize/m[0]);

        int marginX = (getWidth()-cropWindowSize)/2;
        int marginY = (getHeight()-cropWindowSize)/2;

        // Inverts the matrix for the window's top-left. In a 1080x1920 view after the fit above,
        // tx is -180 and ty is 420. So left = (108 + 180) / 0.72 = 400, top = (528 - 420) / 0.72 =
        // 150, and the square is 864 / 0.72 = 1200 pixels.
        int left    = (int)((marginX+(-m[2]))/m[0]);
        int top     = (int)((marginY+(-m[5]))/m[0]);
        int right   = left+cropSize;
        int bottom  = top+cropSize;

        // Returns null when the window reaches past any bitmap edge; in the example, right 1600
        // and bottom 1350 fit within 2000 by 1500.
        if (left >= 0
                && top >= 0
                && right <= bitmap.getWidth()
                && bottom <= bitmap.getHeight())
            return Bitmap.createBitmap(
                    bitmap,
                    left,
                    top,
                    cropSize,
                    cropSize);
        else
            return null;
    }

    //** OnGestureListener methods
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceX/Y are the previous position minus the current one, so negating them moves the
        // image with the finger.
        matrix.postTranslate(-distanceX, -distanceY);
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    //** ScaleGestureListener methods
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Scales by the span ratio since the last event, about the pinch focus; a span going from
        // 200 to 220 zooms by 1.1.
        float s = detector.getCurrentSpan()/detector.getPreviousSpan();
        matrix.postScale(s, s, detector.getFocusX(), detector.getFocusY());

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    //** Handling apps behavior on touch
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        scaleDetector.onTouchEvent(e);
        // Panning is skipped during a pinch, so two fingers do not also drag the image.
        if (!scaleDetector.isInProgress())
            gestureDetector.onTouchEvent(e);

        setImageMatrix(matrix);
        return true;
    }


    // Sets the image on a later pass of the UI loop, then fits it into the view
    @Override
    public void setImageBitmap(final Bitmap bm) {
        this.post(new Runnable() {
            @Override
            public void run() {
                ScaleImageView.super.setImageBitmap(bm);
                ScaleImageView.this.cacheDrawableBitmap();
            }
        });
    }

    @Override
    public void setImageResource(final int resId) {
        this.post(new Runnable() {
            @Override
            public void run() {
                ScaleImageView.super.setImageResource(resId);
                ScaleImageView.this.cacheDrawableBitmap();
            }
        });
    }
}
