/*
 * Flow layout that places children left to right and wraps to a new row when the next child would
 * not fit, using the divider as both the horizontal and the vertical gap. onMeasure counts rows
 * and sizes the view, assuming every row is as tall as the first child. onLayout then repeats the
 * same fit test to place each child, and getLine reports the row count after a measure pass.
 */
package com.pelnolix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.pelnolix.R;

public class AutoLineLayout extends ViewGroup {
    private int divider = 0;
    private int line = 0;

    public AutoLineLayout(Context context) {
        super(context);
    }

    public AutoLineLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(attributeSet);
    }

    public AutoLineLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        readAttributes(attributeSet);
    }

    /**
     * Reads index 0 of the styleable as a pixel dimension, truncated to int, with a default of 0;
     * the one-argument constructor never calls this, so divider stays 0 there.
     */
    private void readAttributes(AttributeSet attributeSet) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.AutoLineLayout);
        try {
            this.divider = (int) typedArray.getDimension(0, 0);
        } finally {
            typedArray.recycle();
        }
    }

    public int getDivider() {
        return divider;
    }

    public int getLine() {
        return line;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int i = 0;
        int count = getChildCount();
        int measureWidth = r - l;
        int top = 0;
        int offsetX = 0;
        for (; i < count; i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            // The test is strict, so a child that would end exactly at the right edge wraps. The
            // gap is added only after the first child in a row, and offsetX is the right edge of
            // the last child placed.
            if (((offsetX == 0) ? 0 : this.divider) + (offsetX + width) < measureWidth) {
                offsetX = ((offsetX == 0) ? 0 : this.divider) + (offsetX + width);
                child.layout(offsetX - width, top, offsetX, child.getMeasuredHeight() + top);
            } else {
                top = (child.getMeasuredHeight() + top) + this.divider;
                child.layout(0, top, width, child.getMeasuredHeight() + top);
                offsetX = width;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        this.line = 0;
        int measureWidth = 0;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            int width = getChildAt(i).getMeasuredWidth();
            // For example, with widthSize 100, divider 10 and widths 40, 40, 40: the first gives
            // 40, then 10+80=90 fits, then 10+130=140 does not, so line becomes 1 and measureWidth
            // restarts at 40.
            if (((measureWidth == 0) ? 0 : this.divider) + (measureWidth + width) < widthSize) {
                measureWidth = ((measureWidth == 0) ? 0 : this.divider) + (measureWidth + width);
            } else {
                this.line++;
                measureWidth = width;
            }
        }

        int measureHeight = 0;
        if (count != 0) {
            // Rows equal wraps plus one, so the example gives 2 × the first child's height + 1 ×
            // 10. After that, line is bumped to hold the row count; with no children, height and
            // line stay 0.
            measureHeight = getChildAt(0).getMeasuredHeight() * (this.line + 1);
            measureHeight += this.line * this.divider;
            this.line++;
        }

        setMeasuredDimension(widthSize, measureHeight);
    }

    public void setDivider(int divider) {
        this.divider = divider;
    }
}
