/*
 * RecyclerView whose height is computed rather than measured from its items. One row layout is
 * inflated and measured as a sample, and the view is sized to that row height times the item
 * count, at most five rows. super.onMeasure is never called, so the width is simply the spec size.
 */
package com.pelnolix.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

public class MaxHeightRecyclerView extends RecyclerView {
    private int itemResId = 0;

    public MaxHeightRecyclerView(Context context) {
        super(context);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        RecyclerView.Adapter adapter = getAdapter();

        int itemHeight = 0;
        // Any nonzero itemResId turns this on and is the layout inflated. With 0, itemHeight stays
        // 0 and the list measures 0 tall.
        if (itemResId != 0) {
            // A fresh sample is inflated on every measure pass and is never attached; all rows are
            // assumed to share its height.
            View view = LayoutInflater.from(getContext()).inflate(itemResId, this, false);
            if (view != null) {
                measureChild(view, widthMeasureSpec, heightMeasureSpec);
                itemHeight = view.getMeasuredHeight();
            }
        }

        // Height grows with the item count, capped at five items
        if (adapter != null) {
        	int count = adapter.getItemCount();
        	if(count != 0) {
	            if (count >= 5) {
	                // With a sample height of 120, 7 items give 600 and 3 items give 360.
	                setMeasuredDimension(widthSize, itemHeight * 5);
	            } else {
	                setMeasuredDimension(widthSize, itemHeight * count);
	            }
        	}else {
                setMeasuredDimension(widthSize, 0);
            }
        } else {
            setMeasuredDimension(widthSize, 0);
        }
    }

    public void setItemResId(int itemResId) {
        this.itemResId = itemResId;
    }
}
