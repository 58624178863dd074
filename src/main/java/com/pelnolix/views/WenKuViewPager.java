/*
 * A ViewPager whose touch handling can be switched off by a TouchGuard set through
 * setViewPagerListener.
 */
package com.pelnolix.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class WenKuViewPager extends ViewPager {

    // When set, decides whether touch events are handled by the pager
    private TouchGuard touchGuard = null;

    public WenKuViewPager(Context context) {
        super(context);
        init();
    }

    public WenKuViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    private void init() {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The guard is asked on every event. When it refuses, the superclass is not called and the
        // pager neither intercepts nor handles the touch, so the touch stays with the children.
        // Without a guard it behaves as a plain ViewPager.
        return ((touchGuard != null) ? (touchGuard.allowTouch() && super.onInterceptTouchEvent(ev)) : super.onInterceptTouchEvent(ev));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return ((touchGuard != null) ? (touchGuard.allowTouch() && super.onTouchEvent(ev)) : super.onTouchEvent(ev));
    }


    public interface TouchGuard {
        public boolean allowTouch();
    }

    public void setViewPagerListener(TouchGuard guard) {
        touchGuard = guard;
    }

}
