/*
 * Looping image carousel: a ViewPager fills the frame, with a row of dot indicators over it at
 * bottom center. The wrap logic expects the adapter to hold two more pages than there are dots,
 * with the first and last pages added without a dot; settling on either jumps without animation to
 * an inner page. Each page selection moves the dot highlight and resets a countdown, which
 * startAutoPlay lowers once a second to advance the pager.
 */
package com.pelnolix.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnolix.R;
import com.pelnolix.adapters.ViewPagerAdapter;

public class ImageGallery extends FrameLayout {
    private ViewPager viewPager;
    private LinearLayout dotContainer;
    private ViewPagerAdapter adapter = null;

    private final int maxDots = 5;
    private int countdown = 0;

    public ImageGallery(Context context) {
        super(context);
        initViews();
    }

    public ImageGallery(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    public ImageGallery(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initViews();
    }

    private void initViews() {
        viewPager = new ViewPager(getContext());
        viewPager.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        adapter = new ViewPagerAdapter();
        viewPager.setAdapter(adapter);
        addView(viewPager);

        this.dotContainer = new LinearLayout(getContext());
        LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layoutParams.setMargins(0, 0, 0, 10);
        dotContainer.setLayoutParams(layoutParams);
        dotContainer.setOrientation(LinearLayout.HORIZONTAL);
        dotContainer.setGravity(Gravity.CENTER);
        addView(this.dotContainer);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				// Wrap around from the boundary pages once scrolling stops settling
				if (state != ViewPager.SCROLL_STATE_SETTLING) {
					int position = ImageGallery.this.viewPager.getCurrentItem();
					// For example, with 3 dots and 5 pages, settling on page 0 jumps to page 3 and
					// settling on page 4 jumps to page 1.
					if (position == 0) {
						ImageGallery.this.setCurrentPage(adapter.getCount() - 2);
					} else if (position == adapter.getCount() - 1) {
						ImageGallery.this.setCurrentPage(1);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float posOffset, int posOffsetPixels ) {
			}

			@Override
			public void onPageSelected(int position) {
				clearDotSelection();
				// Page p maps to dot p - 1, so page 0 maps to the last dot and page dots+1 maps to
				// dot 0. At least one dot must exist, or getChildAt returns null here.
				int index = position - 1;
                if(index < 0) index = ImageGallery.this.dotContainer.getChildCount() - 1;
                if(index == dotContainer.getChildCount()) index = 0;
                ImageGallery.this.dotContainer.getChildAt(index).setSelected(true);
                // A manual swipe also resets the countdown, so auto-advance waits five full ticks
                // after any page change.
                ImageGallery.this.countdown = 5;
			}
		});
    }

    private void clearDotSelection() {
        int count = this.dotContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            dotContainer.getChildAt(i).setSelected(false);
        }
    }

    public void nextPage() {
        int count = this.adapter.getCount();
        if (count != 0) {
            // The modulo wraps the last page back to 0, which the scroll-state listener then
            // redirects.
            viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % count, true);
        }
    }

    public void addImage(ImageView view, boolean showDot) {
        this.adapter.addView(view);
        if (showDot) {
            view = new ImageView(getContext());
            view.setImageResource(R.drawable.viewpager_dot);
            view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            int dotPadding = 10;
            view.setPadding(dotPadding, 0, dotPadding, 0);
            this.dotContainer.addView(view);
            // The first dot added starts selected before any page change has run.
            if (this.dotContainer.getChildCount() == 1) {
                view.setSelected(true);
            }
        }
    }

    public void startAutoPlay() {
        this.countdown = 5;
        // The runnable reposts itself every 1000 ms indefinitely. nextPage runs when the count
        // reaches 0, and the page change it causes resets the count to 5.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                ImageGallery.this.countdown = ImageGallery.this.countdown - 1;
                if (ImageGallery.this.countdown == 0) {
                    ImageGallery.this.nextPage();
                }
                ImageGallery.this.postDelayed(this, 1000);
            }
        }, 1000);
    }

    public void setCurrentPage(int page) {
        // No animation, so the boundary jumps are not visible.
        this.viewPager.setCurrentItem(page, false);
    }
}
