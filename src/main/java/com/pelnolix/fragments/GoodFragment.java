/*
 * Shows a paged list of goods from searchGoods in a LoadMoreRecyclerView inside a
 * SwipeRefreshLayout, with a layout shown when there is nothing to list. page counts requests from
 * 1, 0 marks that an empty page ended paging, loading stops overlapping requests, and
 * goodSubscriber lets a refresh cancel the one in flight. The first load and the load-more
 * listener are set up in a runnable posted to the swipe layout, so the spinner can be shown and
 * the fields set later in onCreateView are ready. Clicks open the detail screen or the seller's
 * goods, and every scroll reports the item count to an optional ItemCountListener.
 */
package com.pelnolix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelnolix.R;
import com.pelnolix.activitys.good.GoodByMeActivity;
import com.pelnolix.activitys.good.GoodByUserActivity;
import com.pelnolix.activitys.good.GoodDetail2Activity;
import com.pelnolix.adapters.GoodAdapter;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.GoodApi;
import com.pelnolix.commonutils.models.Good;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.views.LoadMoreRecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class GoodFragment extends android.support.v4.app.Fragment implements GoodAdapter.OnGoodClickListener {

    private LoadMoreRecyclerView recyclerView;

    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout emptyLayout;
    private GoodAdapter adapter;
    private UserId user;
    private GoodApi goodService = null;

    private int page = 1;
    private boolean loading = false;
    private io.reactivex.observers.DisposableObserver goodSubscriber;

    private ItemCountListener listener = null;

    public interface ItemCountListener {
        void onItemCountChanged(int count);
    }

    /**
     * Read at request time, so setFilter followed by refresh reloads the list with the new filter.
     */
    private String filter = "all";

    public static GoodFragment newInstance() {
        return new GoodFragment();
    }

    private void loadGoods() {
        // An ended list (page 0) or a request already running makes this a no-op.
        if (page == 0 || loading) {
            return;
        }

        loading = true;

        // The search text is always empty; only page and filter vary, and page++ sends the current
        // page and moves to the next.
        goodService.searchGoods(user.token, "", page++, filter)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(goodSubscriber = new io.reactivex.observers.DisposableObserver() {

            public void handleGoods(List<Good> goods) {
                // page was already incremented, so page == 2 marks the first page, which replaces
                // the list (an empty one too). The empty view appears only when an empty page
                // arrives while the adapter holds no data, and a first page with goods hides it.
                if (goods.size() == 0) {
                    if (page == 2) adapter.setGoods(goods);
                    page = 0;
                    // getDataCount, not the item count, decides the empty view: an empty page
                    // after ten goods leaves it hidden, an empty first page shows it.
                    emptyLayout.setVisibility(adapter.getDataCount() == 0 ? View.VISIBLE : View.GONE);
                    adapter.setLoading(false);
                }
                else if (page == 2) {
                    adapter.setGoods(goods);
                    emptyLayout.setVisibility(View.GONE);
                }
                else {
                    adapter.addGoods(goods);
                }
            }

            @Override
            public void onNext(Object o) {
                handleGoods((List) o);
            }

            @Override
            public void onError(Throwable e) {
                // Errors that arrive after paging has ended (page 0) are not shown. page was
                // advanced at the request; stepping it back makes the next load ask for the failed
                // page again.
                if (page != 0) {
                    ErrorHandler.handle(getContext(), e);
                }
                page--;

                loading = false;
                // Every finished or failed request stops the pull-to-refresh spinner.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onComplete() {
                loading = false;
                swipeRefreshLayout.setRefreshing(false);
            }

        });
    }

    @Override
    public void onGoodClick(Good good) {
        Intent intent = new Intent(getContext(), GoodDetail2Activity.class);
        intent.putExtra("good", BaseRequest.gson.toJson(good));
        startActivity(intent);
    }

    public void setListener(ItemCountListener listener) {
        this.listener = listener;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * Shows the spinner and restarts from page 1 on the view's message queue, dropping a page
     * still in flight.
     */
    public void refresh() {
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                page = 1;
                if (loading) {
                    goodSubscriber.dispose();
                    loading = false;
                }
                loadGoods();
            }
        });
    }

    @Override
    public void onSellerClick(Good good) {
        // Calling equals on sellerId means a good with a null sellerId throws here.
        if (good.sellerId.equals(user.userId)) {
            startActivity(new Intent(getContext(), GoodByMeActivity.class));
        }
        else {
            Intent intent = new Intent(getContext(), GoodByUserActivity.class);
            intent.putExtra("good", BaseRequest.gson.toJson(good));
            startActivity(intent);
        }
    }

    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    public int getItemCount() {
        // Returns -1 before the view exists; otherwise the adapter's getItemCount, which can
        // differ from the getDataCount used for the empty view.
        return recyclerView != null ? recyclerView.getAdapter().getItemCount() : -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_good, container, false);

        recyclerView = (LoadMoreRecyclerView) view.findViewById(R.id.recyclerView);

        adapter = new GoodAdapter(getContext());
        adapter.setOnGoodClickListener(this);
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.sky_blue);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Unlike refresh, pull-to-refresh also calls adapter.setLoading(true), then resets
                // paging and cancels a page in flight.
                page = 1;
                adapter.setLoading(true);
                if (loading) {
                    goodSubscriber.dispose();
                    loading = false;
                }
                loadGoods();
            }
        });
        // The posted runnable runs after this method returns, by which time user and goodService
        // below are set.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                loadGoods();
                // Load-more is hooked up only after the first load has started, so scrolling
                // cannot request a page before it.
                recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() {
                    @Override
                    public void onLoadMore() {
                        loadGoods();
                    }
                });
            }
        });

        user = UserPreferences.getObject(getContext(), UserId.class);

        emptyLayout = (LinearLayout) view.findViewById(R.id.fg_null);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (listener != null) {
                    // Reported on every scroll, not only when the count changes.
                    listener.onItemCountChanged(getItemCount());
                }
            }
        });

        if (goodService == null) {
            goodService = BaseRequest.retrofit.create(GoodApi.class);
        }

        return view;
    }

}
