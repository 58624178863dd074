/*
 * RecyclerView with a built-in vertical LinearLayoutManager that calls a listener whenever the
 * last item is visible. The check runs after each layout pass and on each scroll, so the listener
 * can be called many times while the end stays on screen and must tolerate repeats.
 */
package com.pelnolix.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class LoadMoreRecyclerView extends RecyclerView {

    private LoadMoreListener loadMoreListener = null;
    private LinearLayoutManager layoutManager = null;

    /**
     * 可加载更多的RecyclerView
     * @param context
     */
    public LoadMoreRecyclerView(Context context) {
        super(context);
        init();
    }

    public LoadMoreRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public LoadMoreRecyclerView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init();
    }

    /**
     * 初始化View
     */
    private void init() {
        layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);

                int visibleItemPosition = findLastVisibleItemPosition();
                // With an empty adapter, itemCount-1 is -1 and the last position is
                // RecyclerView.NO_POSITION (-1), so the listener fires even on an empty list.
                if(getAdapter().getItemCount()-1 <= visibleItemPosition) {
                    if (loadMoreListener != null)
                        loadMoreListener.onLoadMore();
                }
            }
        };
        setLayoutManager(layoutManager);
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // This uses the field rather than getLayoutManager(), so both checks assume the
                // manager installed in init stays in place.
                int visibleItemPosition = layoutManager.findLastVisibleItemPosition();
                if(getAdapter().getItemCount()-1 <= visibleItemPosition) {
                    if (loadMoreListener != null)
                        loadMoreListener.onLoadMore();
                }
            }
        });
    }

    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public int getVisiblePosition() {
        // Returns RecyclerView.NO_POSITION when nothing is visible.
        return layoutManager.findFirstVisibleItemPosition();
    }

    public interface LoadMoreListener {
        void onLoadMore();
    }
}
