/*
 * Lists the user's completed orders from getOrders, paged from 0, in a RecyclerView with
 * pull-to-refresh and an empty view, loading the next page when the last item scrolls into view.
 * page counts requests, -1 marks that an empty page ended paging, loading blocks overlapping
 * requests, and orderSubscriber lets a refresh cancel the one in flight. Whether a page replaces
 * or extends the list depends on whether the swipe spinner is showing, which it is for the first
 * load and for refreshes. refresh and decrementCountdowns are overrides of BaseFragment2.
 */
package com.pelnolix.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelnolix.R;
import com.pelnolix.adapters.OrderAdapter;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.OrderApi;
import com.pelnolix.commonutils.models.TotalOrder;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class OrderListFragment extends BaseFragment2 {

    private LinearLayout emptyLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private OrderAdapter completedAdapter;

    private UserId user;
    private OrderApi orderService = null;

    /**
     * Next page to request, starting at 0.
     */
    private int page = 0;//-1:only data in local

    private boolean loading = false;
    private io.reactivex.observers.DisposableObserver orderSubscriber;

    public static OrderListFragment newInstance() {
        return new OrderListFragment();
    }

    private void loadOrders() {
        if (page == -1 || loading) {
            return;
        }

        loading = true;

        // Without a stored user the host activity closes; loading stays true, so no later call
        // starts a request.
        if (user == null) {
            getActivity().finish();
            return;
        }

        // The status is fixed to completed; page++ sends the current page and moves to the next.
        orderService.getOrders(user.userId, user.token, page++, "completed")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(orderSubscriber = new io.reactivex.observers.DisposableObserver() {

            public void handleOrders(List<TotalOrder> totalOrders) {
                // A showing spinner marks the first load or a refresh, so the page replaces the
                // list; pages reached by scrolling are appended.
                if (swipeRefreshLayout.isRefreshing()) {
                    completedAdapter.setOrders(totalOrders);
                }
                else {
                    completedAdapter.appendOrders(totalOrders);
                }

                // If page 3 comes back empty, page goes from 4 to -1 and loadOrders stops until a
                // refresh.
                if (totalOrders.size() == 0) {
                    page = -1;
                }

                emptyLayout.setVisibility(completedAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNext(Object o) {
                handleOrders((List) o);
            }

            @Override
            public void onError(Throwable e) {
                // Errors that arrive after paging has ended are not shown.
                if (page != -1) {
                    ErrorHandler.handle(getContext(), e);
                }
                // page was advanced at the request; stepping it back makes the next load ask for
                // the failed page again.
                page--;

                loading = false;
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
    public void refresh() {
        // Paging restarts at 0, which also clears the -1 end marker; a page in flight is dropped.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                page = 0;
                if (loading) {
                    orderSubscriber.dispose();
                    loading = false;
                }
                loadOrders();
            }
        });
    }

    @Override
    public void decrementCountdowns() {
        // Passed straight to the adapter, which keeps the countdown state.
        completedAdapter.decrementCountdowns();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_completed_order, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        emptyLayout = (LinearLayout) view.findViewById(R.id.ll_null);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        completedAdapter = new OrderAdapter(getContext(), 2);
        recyclerView.setAdapter(completedAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                // With 10 items and last visible position 9, 9 <= 9 triggers a load; the page and
                // loading guards keep repeated scroll events from stacking requests.
                if (completedAdapter.getItemCount() - 1 <= lastVisiblePosition) {
                    loadOrders();
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.sky_blue);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe gesture already shows the spinner, so this reload replaces the list.
                page = 0;
                if (loading) {
                    orderSubscriber.dispose();
                    loading = false;
                }
                loadOrders();
            }
        });
        // Posting lets the spinner show and runs after user and orderService below are set.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                loadOrders();
            }
        });

        // The stored user supplies userId and token; null here makes loadOrders close the
        // activity.
        user = UserPreferences.getObject(getContext(), UserId.class);

        if (orderService == null) {
            orderService = BaseRequest.retrofit.create(OrderApi.class);
        }

        return view;
    }

}
