/*
 * Lets the user mark four corners on a displayed bitmap and warps the enclosed quadrilateral into
 * an upright rectangular bitmap. setImage fits the bitmap into the view at 90% and places the four
 * handle views on its corners; each handle's touch listener drags it, clamped to the image, and
 * invalidates. Every dispatchDraw rebuilds cornerOrder, the trace order of the handles starting
 * from the topmost, and draws the outline in light_red when a corner angle leaves 60 to 120
 * degrees; during a drag it also draws a magnifier. cropToQuad must follow setImage: it reads the
 * latest cornerOrder, maps handle centres to bitmap pixels and applies a perspective transform.
 */
package com.pelnolix.views.FourPointCropView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnolix.R;
import com.pelnolix.helpers.BitmapSampler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CropLayout extends ViewGroup {

    /**
     * Side of each square handle view in pixels, read from the first styled attribute; it stays 0
     * when no attributes are given. pointRadius is half of it and offsets a handle's position so
     * its centre lands on a point.
     */
    private int pointSize = 0;
    private int pointRadius = 0;

    private ShapeDrawable handleDrawable;
    private Bitmap sourceBitmap;
    private List<PointView> cornerViews;
    /**
     * Screen position of this layout, taken on the first handle touch and reused for every later
     * event to turn raw screen coordinates into layout coordinates.
     */
    private int[] screenLocation = null;

    private Paint linePaint = null;

    // Position of each corner view along the quad outline, starting from the topmost one
    private int[] cornerOrder = null;

    /**
     * Child that shows the bitmap. With the MATRIX scale type, imageMatrix alone places the bitmap
     * in it.
     */
    private ImageView imageView = null;
    // Handling image matrix
    private Matrix imageMatrix = null;
    /**
     * Share of the limiting view dimension that the image fills: 0.9 leaves a 5% margin on each
     * side along that axis. setImage and cropToQuad both apply it, so the two must agree.
     */
    private float cropRatio = 0.9f;
    /**
     * Displayed image rectangle in layout pixels, set by setImage. The drag handler clamps handle
     * centres to it.
     */
    private float scaledImageWidth;
    private float scaledImageHeight;
    private float imageLeft;
    private float imageTop;
    private float fitScale;

    /**
     * Last finger position from a move, in layout coordinates; the magnifier centres on it.
     */
    private float touchX;
    private float touchY;
    // Handling touch event
    private boolean dragging = false;

    // Handling magnifier

    private float zoomFactor = 1.2f;
    /**
     * Lens radius before zoom. The lens drawn is 2 * magnifierRadius * zoomFactor across, which is
     * 240 px with these values.
     */
    private float magnifierRadius = 100;
    private Matrix shaderMatrix;
    private BitmapShader magnifierShader = null;
    /**
     * Reused buffer of handle centres in trace order, x then y, refilled on each draw for the
     * angle check.
     */
    private float[] cornerPoints = new float[8];


    public CropLayout(Context context) {
        super(context);
        init(null);
    }

    public CropLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CropLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Squared distance is enough for nearest-point comparisons and needs no square root.
     */
    private float squaredDistance(float x1, float y1, float x2, float y2) {
        return (x1-x2)*(x1-x2) + (y1-y2)*(y1-y2);
    }

    private float slope(PointView p1, PointView p2) {
        // Negates the screen dy so the slope is measured with y pointing up. With equal x the
        // division gives an infinity, which becomes +infinity when p2 is lower on screen and
        // -infinity otherwise. With both centres equal the result is NaN, and any comparison with
        // NaN is false.
        float k = -((p2.getCY() - p1.getCY()) / (p2.getCX() - p1.getCX()));

        if (Float.isInfinite(k))
            if (p2.getCY() > p1.getCY())
                k = Float.POSITIVE_INFINITY;
            else
                k = Float.NEGATIVE_INFINITY;

        return k;
    }

    private void drawEdge(Canvas canvas, PointView pv1, PointView pv2) {
        if (pv1!=null && pv2!=null)
            canvas.drawLine(pv1.getCX(), pv1.getCY(), pv2.getCX(), pv2.getCY(), linePaint);
    }

    private void init(AttributeSet attrs) {
        setWillNotDraw(false);
        linePaint = new Paint();
        cornerOrder = new int[4];
        if (attrs != null) {
            // Reads only index 0 of the styled attributes, as a dimension; the TypedArray is
            // recycled even if reading throws.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CropLayout);
            try {
                pointSize = (int)a.getDimension(0, 0);
                pointRadius = pointSize / 2;
            }
            finally {
                a.recycle();
            }

        }

        imageMatrix = new Matrix();

        imageView = new ImageView(getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        // Added before the handles. Children draw in insertion order, so the handles appear over
        // the image.
        addView(imageView);

        // Lens drawable for the magnifier; its paint receives the bitmap shader during drags.
        handleDrawable = new CropHandleDrawable();
        shaderMatrix = new Matrix();

        cornerViews = new ArrayList<>();
        // Four handles in list order 0..3; setImage later puts them at the image's top-left,
        // top-right, bottom-right and bottom-left.
        for (int i=0; i<4; i++) {
            PointView pv = new PointView(getContext());
            pv.setLayoutParams(new ViewGroup.LayoutParams(pointSize, pointSize));
            cornerViews.add(pv);
            addView(pv);

            pv.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // getLocationOnScreen here belongs to the layout, not the handle, because the
                    // listener is an inner class of the layout.
                    if (screenLocation == null) {
                        screenLocation = new int[2];
                        getLocationOnScreen(screenLocation);
                    }

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                            // Raw coordinates minus the layout's screen origin give the finger
                            // position in layout coordinates.
                            touchX = event.getRawX()-screenLocation[0];
                            touchY = event.getRawY()-screenLocation[1];

                            // Clamps the finger to the displayed image. For example, with
                            // imageLeft 54 and scaledImageWidth 972, an x of 1100 becomes 1026,
                            // the image's right edge.
                            if (touchX < imageLeft)
                                touchX = imageLeft;
                            if (touchX > imageLeft+scaledImageWidth)
                                touchX = imageLeft+scaledImageWidth;
                            if (touchY < imageTop)
                                touchY = imageTop;
                            if (touchY > imageTop+scaledImageHeight)
                                touchY = imageTop+scaledImageHeight;

                            // Offsets by the radius so the handle's centre, not its corner, sits
                            // under the finger; setX/setY move the view without a new layout pass.
                            v.setX(touchX-pointRadius);
                            v.setY(touchY-pointRadius);
                            invalidate();

                            return true;

                        // Returning true on ACTION_DOWN is what lets the view receive the move and
                        // up events that follow.
                        case MotionEvent.ACTION_DOWN:
                            // dragging turns the magnifier on in dispatchDraw until ACTION_UP.
                            dragging = true;
                            invalidate();

                            return true;

                        case MotionEvent.ACTION_UP:
                            dragging = false;
                            invalidate();

                            return true;
                    }
                    return false;
                }
            });
        }
    }

    // True if, seen from curr, cornerAfter comes before cornerBefore in the trace
    private boolean isCornerBefore(PointView curr, PointView cornerBefore, PointView cornerAfter) {
        // isLeftOf(curr, x) is true when x lies to the right of curr. When both candidates are on
        // the same side, the one with the larger slope wins; otherwise the candidate to the right
        // of curr wins.
        if (isLeftOf(curr, cornerBefore)==isLeftOf(curr, cornerAfter))
            return slope(curr, cornerAfter) > slope(curr, cornerBefore);
        else
            return isLeftOf(curr, cornerAfter);
    }

    /**
     * Checks each corner of the trace in pts: the turn from edge i→i+1 to edge i+1→i+2, with y
     * negated, must lie between 60 and 120 degrees. For screen points (0,0),(10,0),(10,10), the
     * first edge has angle 0 and the second -90, so the turn is 90 and passes. Traced the other
     * way round, the turn wraps to 270 and fails, so all four corners must turn the same way.
     */
    private boolean isValidQuad(float[] pts) {
        for (int i=0; i<4; i++) {
            int f = 2*((i+1)%4), t = 2*((i+2)%4), t0 = 2*i;
            float dx1 = pts[f]-pts[t0], dy1 = -pts[f+1]+pts[t0+1];
            float dx2 = pts[t]-pts[f], dy2 = -pts[t+1]+pts[f+1];
            double angle = angleBetween(dx1, dy1, dx2, dy2) / Math.PI * 180.;
            if (angle<60 || angle > 120)
                return false;
        }
        return true;
    }

    /**
     * Angle of a minus angle of b, wrapped into [0, 2π) so that the direction of the turn is kept.
     */
    private float angleBetween(float ax, float ay, float bx, float by) {
        double angle = Math.atan2(ay, ax) - Math.atan2(by, bx);
        if (angle < 0)
            angle += 2*Math.PI;
        return (float)angle;
    }

    /**
     * True when p1's centre is strictly left of p2's; equal x gives false.
     */
    private boolean isLeftOf(PointView p1, PointView p2) {
        float dx = p1.getCX() - p2.getCX();

        return dx < 0;
    }

    /**
     * Recomputes setImage's fit scale to map handle centres to bitmap pixels, from the bitmap that
     * setImage last showed.
     */
    public Bitmap cropToQuad() {
        // Needs sourceBitmap from setImage and an unchanged view size. For a 2000x1500 bitmap in a
        // 1080x1920 view this gives 0.54 * 0.9 = 0.486.
        float s;
        if ((getWidth()*1.f)/sourceBitmap.getWidth() > (getHeight()*1.f)/sourceBitmap.getHeight())
            s = (getHeight()*1.f)/sourceBitmap.getHeight();
        else
            s = (getWidth()*1.f)/sourceBitmap.getWidth();

        s *= cropRatio;

        // The margins are the image's top-left in layout pixels: 54 and 595.5 in that example.
        float marginX = (getWidth()-sourceBitmap.getWidth()*s)/2;
        float marginY = (getHeight()-sourceBitmap.getHeight()*s)/2;

        // Finds the handle whose centre is nearest the image's top-left corner; its trace position
        // becomes the first corner in pts.
        int topLeftIdx = -1;
        for (int i=0; i<4; i++)
            if (topLeftIdx == -1)
                topLeftIdx = i;
            else {
                float d1 = squaredDistance(marginX, marginY, cornerViews.get(i).getCX(), cornerViews.get(i).getCY());
                float d2 = squaredDistance(marginX, marginY, cornerViews.get(topLeftIdx).getCX(), cornerViews.get(topLeftIdx).getCY());
                if (d1 < d2)
                    topLeftIdx = i;
            }

        float[] pts = new float[8];
        // Copies the handles into pts in trace order, starting from that handle, and converts them
        // to bitmap pixels: a centre at x 1026 maps to (1026 - 54) / 0.486 = 2000. The order comes
        // from cornerOrder as left by the latest dispatchDraw.
        for (int i=0; i<4; i++) {
            for (int j=0; j<4; j++) {
                if (cornerOrder[j]==(cornerOrder[topLeftIdx]+i)%4) {
                    pts[i*2] = (cornerViews.get(j).getCX()-marginX)/s;
                    pts[i*2+1] = (cornerViews.get(j).getCY()-marginY)/s;
                    break;
                }
            }
        }

        // Returns null, leaving the image view untouched, when any corner angle leaves the 60 to
        // 120 degree range.
        if (!isValidQuad(pts))
            return null;
        else {
            float[] len = new float[4];
            // Side lengths, in trace order
            for (int i =0; i<4; i++) {
                // A passing trace runs clockwise on screen from the top-left, so len holds the
                // top, right, bottom and left sides in turn.
                float d = squaredDistance(pts[i*2], pts[i*2+1], pts[((i+1)%4)*2], pts[((i+1)%4)*2+1]);
                d = (float)Math.sqrt(d);
                len[i] = d;
            }

            // Output width and height are the geometric means of opposite sides; a 2000x1500
            // rectangle gives 2000 and 1500.
            float wl = (float)Math.sqrt(len[0]*len[2]);
            float hl = (float)Math.sqrt(len[1]*len[3]);

            float trX;
            float trY;

            // Fits that aspect ratio to the image view, so the result is never larger than the
            // view. In a 1080x1920 view, 1080/2000 < 1920/1500, which gives 1080 by 810.
            if ((imageView.getWidth()/wl)<(imageView.getHeight()/hl)) {
                trY = (imageView.getWidth()/wl)*hl;
                trX = imageView.getWidth();
            } else {
                trX = (imageView.getHeight()/hl)*wl;
                trY = imageView.getHeight();
            }

            // Target corners in trace order: top-left, top-right, bottom-right and bottom-left of
            // the output rectangle.
            float[] dst = new float[8];
            dst[0] = 0;
            dst[1] = 0;
            dst[2] = trX;
            dst[3] = 0;
            dst[4] = trX;
            dst[5] = trY;
            dst[6] = 0;
            dst[7] = trY;

            Matrix trM = new Matrix();
            // Perspective transform that sends each quad corner to the matching rectangle corner.
            trM.setPolyToPoly(pts, 0, dst, 0, 4);
            imageView.setImageMatrix(trM);

            // The image view's drawing cache is rendered with the warp matrix applied, and only
            // its top-left trX by trY pixels are kept.
            imageView.buildDrawingCache(true);

            Bitmap retBmp = Bitmap.createBitmap(
                    imageView.getDrawingCache(true),
                    0,
                    0,
                    (int)trX,
                    (int)trY);

            imageView.setImageMatrix(imageMatrix); // Restore image matrix
            return retBmp;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the outline and the magnifier appear over the image and the
        // handles.
        super.dispatchDraw(canvas);
        // The colour is reset on every frame and turns light_red below when the current quad fails
        // the angle check.
        linePaint.setColor(getResources().getColor(R.color.sky_blue));
        linePaint.setStrokeWidth(3);

        PointView cornerBefore = null;
        PointView cornerAfter = null;
        int nextCorner = -1;

        Arrays.fill(cornerOrder, -1);

        // The topmost handle starts the trace; on a tie, the earlier one in the list is kept.
        for (PointView pv : cornerViews)
            if (cornerBefore == null || pv.getY() < cornerBefore.getY())
                cornerBefore = pv;

        cornerOrder[cornerViews.indexOf(cornerBefore)] = 0;

        // Greedily picks each next position from the handles not yet assigned, using
        // isCornerBefore relative to the last placed handle. With handles at
        // (0,0),(10,0),(10,10),(0,10): from (0,0), (10,0) with slope -0 is kept over (10,10) with
        // slope -1, and over (0,10), which is not to the right. From (10,0), (10,10) with slope
        // +infinity is kept over (0,10) with slope 1, giving a clockwise trace.
        for (int position = 1; position<4; position++) {
            nextCorner = -1;
            for (int i=0; i<4; i++) {
                if (cornerOrder[i] == -1) {
                    if (nextCorner == -1)
                        nextCorner = i;
                    else
                        if (isCornerBefore(cornerBefore, cornerViews.get(nextCorner), cornerViews.get(i)))
                            nextCorner = i;
                }
            }
            cornerOrder[nextCorner] = position;
            cornerBefore = cornerViews.get(nextCorner);
        }

        // Fills cornerPoints in trace order for the validity check.
        for (int i=0; i<4; i++) {
            for (int j=0; j<4; j++) {
                if (cornerOrder[j] == i) {
                    cornerPoints[i*2] = cornerViews.get(j).getCX();
                    cornerPoints[i*2+1] = cornerViews.get(j).getCY();
                    break;
                }
            }
        }

        if (!isValidQuad(cornerPoints))
            linePaint.setColor(getResources().getColor(R.color.light_red));
        // Draws the closed outline, joining position i to position i+1 and the last position back
        // to the first.
        for (int i=0; i<4; i++) {
            cornerBefore = null;
            cornerAfter = null;

            for (int j=0; j<4; j++) {
                if (cornerOrder[j] == i)
                    cornerBefore = cornerViews.get(j);
                if (cornerOrder[j] == (i+1)%4)
                    cornerAfter = cornerViews.get(j);
            }
            drawEdge(canvas, cornerBefore, cornerAfter);
        }

        if (dragging) {
            // Shader is built from the image's drawing cache on the first drag after setImage and
            // reused afterwards.
            if (magnifierShader == null) {
                imageView.buildDrawingCache();
                magnifierShader = new BitmapShader(
                        imageView.getDrawingCache(),
                        Shader.TileMode.CLAMP,
                        Shader.TileMode.CLAMP);

            }

            // Maps the finger point to the lens centre. The translation puts it at (R, R), and
            // scaling by z takes it to (R*z, R*z), the centre of the 0..2Rz bounds; with R 100 and
            // z 1.2 that is (120, 120).
            shaderMatrix.setTranslate(magnifierRadius - touchX, magnifierRadius - touchY);
            shaderMatrix.postScale(zoomFactor, zoomFactor);
            magnifierShader.setLocalMatrix(shaderMatrix);

            handleDrawable.getPaint().setShader(magnifierShader);
            // The lens is drawn at the layout's top-left corner.
            handleDrawable.setBounds(0, 0, (int)(2.f*magnifierRadius*zoomFactor), (int)(2.f*magnifierRadius*zoomFactor));
            handleDrawable.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Gives the handles a default square layout at the four view corners; setImage's setX/setY
        // calls later place them over the image.
        int w = r-l, h=b-t;
        imageView.layout(0, 0, w, h);

        cornerViews.get(0).layout(0, 0, pointSize, pointSize);
        cornerViews.get(1).layout(w-pointSize, 0, w, pointSize);
        cornerViews.get(2).layout(0, h-pointSize, 0+pointSize, h);
        cornerViews.get(3).layout(w-pointSize, h-pointSize, w, h);
    }

    public void setImage(Bitmap bmp) {
        sourceBitmap = bmp;
        // The magnifier is rebuilt from this image on the next drag.
        magnifierShader = null;
        imageMatrix.reset();
        // Uses the view's current size, so the layout must already be measured; a zero width gives
        // a zero fitScale.
        float offsetX = getWidth()/2 - bmp.getWidth()/2;
        float offsetY = getHeight()/2 - bmp.getHeight()/2;
        // Centres the bitmap first, then scales it about the view centre, so it stays centred at
        // fitScale.
        imageMatrix.postTranslate(offsetX, offsetY);
        fitScale = 0;
        // Takes the smaller of the two ratios so the whole bitmap fits. A 2000x1500 bitmap in a
        // 1080x1920 view gives min(0.54, 1.28) * 0.9 = 0.486.
        if (getWidth() * 1.f/bmp.getWidth() < getHeight() * 1.f/bmp.getHeight())
            fitScale = getWidth()*1.f/bmp.getWidth();
        else
            fitScale = getHeight()*1.f/bmp.getHeight();

        fitScale *= cropRatio;

        imageMatrix.postScale(fitScale, fitScale, getWidth()/2, getHeight()/2);

        /**
         * Initializing image view drawable
         */
        imageView.setImageBitmap(bmp);
        imageView.setImageMatrix(imageMatrix);

        /**
         * Updating calculated data
         */
        imageLeft = (getWidth()-bmp.getWidth()*fitScale)/2;
        imageTop = (getHeight()-bmp.getHeight()*fitScale)/2;

        // This is the same rectangle the matrix produces: in the example the image spans 972 by
        // 729 from (54, 595.5). The drag clamp and cropToQuad rely on it.
        scaledImageWidth = bmp.getWidth()*fitScale;
        scaledImageHeight = bmp.getHeight()*fitScale;

        // Puts the handle centres on the image corners, clockwise from the top-left by list index.
        cornerViews.get(0).setX(imageLeft-pointRadius);
        cornerViews.get(0).setY(imageTop-pointRadius);
        cornerViews.get(1).setX(imageLeft+scaledImageWidth-pointRadius);
        cornerViews.get(1).setY(imageTop-pointRadius);
        cornerViews.get(2).setX(imageLeft+scaledImageWidth-pointRadius);
        cornerViews.get(2).setY(imageTop+scaledImageHeight-pointRadius);
        cornerViews.get(3).setX(imageLeft-pointRadius);
        cornerViews.get(3).setY(imageTop+scaledImageHeight-pointRadius);
    }

    public void setImage(String path) {
        // Decodes the file with BitmapSampler, passing 2000, and shows the result.
        setImage(BitmapSampler.decodeSampledBitmap(path, 2000));
    }
}
