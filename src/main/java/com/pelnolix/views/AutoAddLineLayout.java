/*
 * Vertical LinearLayout whose direct children must each be ViewGroups. removeAllViews empties
 * every child before detaching it, then resets the line counter and current-line reference;
 * setDivider only stores a spacing value.
 */
package com.pelnolix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class AutoAddLineLayout extends LinearLayout {
    private int lineCount;
    private int divider;
    private LinearLayout currentLine = null;

    public AutoAddLineLayout(Context context) {
        super(context);
        init();
    }

    public AutoAddLineLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public AutoAddLineLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init();
    }

    private void init() {
        this.setOrientation(VERTICAL);
    }

    @Override
    public void removeAllViews() {
        // Each child is cast to ViewGroup, so any other child type makes this throw
        // ClassCastException.
        for(int i=0; i<getChildCount(); i++) {
            ((ViewGroup)getChildAt(i)).removeAllViews();
        }

        // Cleared along with the children so neither the counter nor the line reference outlives
        // the views they describe.
        currentLine = null;
        lineCount = 0;

        super.removeAllViews();
    }

    public void setDivider(int divider) {
        this.divider = divider;
    }
}
