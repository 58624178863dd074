/*
 * FrameLayout that lays out its children normally, then moves the last child so it straddles the
 * top edge of the second-to-last child.
 */
package com.pelnolix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MyShoppingCartLayout extends FrameLayout {
    public MyShoppingCartLayout(Context context) {
        super(context);
    }

    public MyShoppingCartLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public MyShoppingCartLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int count = getChildCount();
        // Place the last child vertically centered on the top edge of the one before it
        if (count >= 2) {
            View anchor = getChildAt(count - 2);
            View placed = getChildAt(count - 1);
            // The left edge is the anchor's right padding, not its x. The top is the anchor's y
            // minus half the child's height, so y 200 and height 40 give 180 to 220; getY includes
            // translation.
            placed.layout(anchor.getPaddingRight(), ((int) anchor.getY()) - (placed.getMeasuredHeight() / 2), anchor.getPaddingRight() + placed.getMeasuredWidth(), (((int) anchor.getY()) - (placed.getMeasuredHeight() / 2)) + placed.getMeasuredHeight());
        }
    }
}
