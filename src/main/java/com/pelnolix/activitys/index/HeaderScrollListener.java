/*
 * Listens to the index list's scrolling and sets the alpha of the toolbar background from the
 * header row's top and the activity's headerHeight.
 */
package com.pelnolix.activitys.index;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.pelnolix.R;

/**
 * Fades the toolbar in as the header row scrolls away: clear at the top, opaque once the header
 * has moved up by its height less the toolbar's.
 */
class HeaderScrollListener extends RecyclerView.OnScrollListener {
    private final NewIndexActivity activity;

    HeaderScrollListener(NewIndexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
        // Once the header has scrolled off the screen nothing is set, so the toolbar keeps its
        // last alpha.
        if (layoutManager.findFirstVisibleItemPosition() == 0) {
            android.view.View toolbar = activity.findViewById(R.id.toolbar);
            // getTop is zero or negative while the header shows. With header 300 and toolbar 100,
            // a top of -100 gives alpha 127, and a top of -250 gives 318, which the next line
            // clamps to 255. mutate keeps the change off other users of the same drawable.
            int alpha = layoutManager.findViewByPosition(0).getTop() * -255 / (activity.headerHeight - toolbar.getHeight());
            toolbar.getBackground().mutate().setAlpha(alpha > 255 ? 255 : alpha);
        }
    }
}
