/*
 * Shows a single-choice row of text tabs on top of AutoLineLayout. addItem adds a clickable tab
 * tagged with its insertion index. A click goes to onClick, which notifies the listener only when
 * a different tab is tapped and then moves the selected state through setChildSelected. While
 * collapsed, onMeasure limits the height to the first tab's row; setIsExpanded switches this mode
 * and requests a new layout.
 */
package com.pelnolix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.pelnolix.R;

public class RadioLayout extends AutoLineLayout implements View.OnClickListener{

    /**
     * Set to -1 until a valid index is selected, so getLastSelected returns -1 before the first
     * selection.
     */
    private int                   selectedIndex = -1;
    private boolean               expanded      = false;
    private int                   tabPaddingLeft;
    private int                   tabPaddingTop;

    public RadioChangeListener changeListener=null;

    public RadioLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPadding();
    }

    public RadioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPadding();
    }

    public RadioLayout(Context context) {
        super(context);
        initPadding();
    }

    private void initPadding() {
        tabPaddingLeft = getResources().getDimensionPixelSize(R.dimen.print_order_list_specification_tab_left_padding);
        tabPaddingTop = getResources().getDimensionPixelSize(R.dimen.print_order_list_specification_tab_top_padding);
    }

    public void addItem(String text) {
        TextView child = new TextView(getContext());
        child.setBackgroundResource(R.drawable.rb_sky_blue_corner);
        child.setText(text);
        child.setTextColor(getResources().getColorStateList(R.color.text_color_white_selector));
        child.setPadding(tabPaddingLeft, tabPaddingTop, tabPaddingLeft, tabPaddingTop);
        child.setOnClickListener(this);
        // The tag is read before addView, so the first tab gets tag 0, the second gets 1, and so
        // on; onClick and setChildSelected rely on this index.
        child.setTag(getChildCount());
        child.setTextSize(getResources().getDimension(R.dimen.print_order_list_text_small));
        // The dimension is already in pixels, so the PX unit applies it without further scaling.
        child.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.print_order_list_text_small));
        addView(child);
    }

    public int getLastSelected() {
        return selectedIndex;
    }

    @Override
    public void onClick(View v) {
        // The listener runs before setChildSelected, so getLastSelected still returns the old
        // index inside the callback.
        if (selectedIndex != (Integer) v.getTag() && changeListener != null) {
            changeListener.onChildSelected(this, (Integer) v.getTag());
        }
        setChildSelected((Integer) v.getTag());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!expanded) {
            // While collapsed, the height is the first child's measured height, and the width is
            // the size from the spec.
            int maxHeight = getChildAt(0).getMeasuredHeight();
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), maxHeight);
        }
    }

    public void setChildSelected(int index) {
        int childCount = getChildCount();
        // An out-of-range index is ignored and leaves the current selection unchanged.
        if (index < childCount && index >= 0) {

            // On the first selection selectedIndex is -1, so no previous tab is cleared.
            if (selectedIndex < childCount && selectedIndex >= 0) {
                View child = getChildAt(selectedIndex);
                child.setSelected(false);
            }
            View child = getChildAt(index);
            child.setSelected(true);
            selectedIndex = index;
        }
    }

    public void setIsExpanded(boolean expanded) {
        if (this.expanded != expanded) {
            this.expanded = expanded;
            requestLayout();
        }
    }

   public  interface RadioChangeListener {
        /**
         * 点击未选中的子项时回调
         */
         void onChildSelected(View view, int tag);
    }

    public void setRadioChangeListener(RadioChangeListener changeListener) {
        this.changeListener = changeListener;
    }

}
