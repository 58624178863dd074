/*
 * Shows a paged list of orders requested with the status "notConfirmed": the first page loads when
 * the view is built, and further pages load as the list is scrolled to its end. loadOrders is the
 * only path to the server; it sends the current page number, advances it, and uses the loading
 * flag so that only one request runs at a time. The observer fills the adapter on the main thread
 * and clears loading when the request ends. page also marks the end of the list: an empty page
 * sets it to -1, which stops further loads until a refresh or pull-to-refresh sets it back to 0.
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

import java.util.List;

public class UnReceiveOrderFragment extends BaseFragment2 {


    /**
     * Its refreshing state decides in onNext whether a page replaces the list or is appended to
     * it.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout emptyView;
    private OrderAdapter orderAdapter;
    private UserId userId;
    private OrderApi orderService = null;
    /**
     * Number of the next page to request. The value -1 means an empty page came back and paging
     * has stopped.
     */
    private int page = 0;
    /**
     * True from the moment a request is sent until onComplete or onError runs, or until a refresh
     * disposes the request.
     */
    private boolean loading = false;
    /**
     * Holds the observer of the latest request, so that a refresh can dispose it and its page is
     * never added after the refreshed one.
     */
    private io.reactivex.observers.DisposableObserver<List<TotalOrder>> orderSubscriber;

    public static UnReceiveOrderFragment newInstance() {
        return new UnReceiveOrderFragment();
    }

    public UnReceiveOrderFragment() {
    }


    private void loadOrders() {
        // Example: after pages 0 and 1 load, page is 2. If page 2 comes back empty, page becomes
        // -1, and every later call returns here.
        if (page == -1 || loading) return;
        loading = true;
        // Without a stored user, the activity is finished and no request is sent.
        if (userId == null) {
            getActivity().finish();
        } else {
            // page++ sends the current number and then advances it, so a request for page 0 leaves
            // page at 1. Results are delivered on the main thread because they touch the adapter
            // and views.
            orderService.getOrders(userId.userId, userId.token, page++, "notConfirmed")
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribeWith(orderSubscriber = new io.reactivex.observers.DisposableObserver<List<TotalOrder>>() {
                        @Override
                        public void onNext(List<TotalOrder> pagination) {
                            // When swipeRefreshLayout.isRefreshing() is true, this page replaces the
                            // adapter's contents; otherwise it is appended.
                            if (swipeRefreshLayout.isRefreshing()) {
                                orderAdapter.setOrders(pagination);
                            } else {
                                orderAdapter.appendOrders(pagination);
                            }
                            if (pagination.size() == 0) {
                                page = -1;
                            }
                            // The empty view is shown only when the adapter holds no items after
                            // this page is applied.
                            emptyView.setVisibility(orderAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (page != 0)
                                ErrorHandler.handle(getContext(), e);
                            // page was advanced at the request; stepping it back makes the next
                            // load ask for the failed page again.
                            page--;
                            // Clearing loading lets the next scroll or refresh try again.
                            loading = false;
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        @Override
                        public void onComplete() {
                            // Clearing the spinner here also ends the refreshing state, so later
                            // pages from scrolling are appended.
                            loading = false;
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
        }
    }

    @Override
    public void refresh() {
        // Posted so the spinner and reload run later on the UI thread. Resetting page to 0 also
        // restarts paging after an empty page set it to -1; a page still in flight is dropped.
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
    public void updateCountdowns() {
        orderAdapter.decrementCountdowns();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_un_receive_order, container, false);
        // The user is read again each time the view is created. A null result makes loadOrders
        // finish the activity instead of loading.
        userId = UserPreferences.getObject(getContext(), UserId.class);
        emptyView = (LinearLayout) rootView.findViewById(R.id.ll_null);
        // recyclerView is not declared in this class, so it is the field inherited from
        // BaseFragment2.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        orderAdapter = new OrderAdapter(getContext(), 2);
        recyclerView.setAdapter(orderAdapter);
        // Each scroll calls loadOrders once lastVisibleItemPosition reaches orderAdapter.getItemCount() - 1.
        // The page and loading guard turn repeated calls into no-ops.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                // Example: with 20 items, a scroll that makes position 19 visible triggers a load.
                if (orderAdapter.getItemCount() - 1 <= lastVisibleItemPosition) {
                    loadOrders();
                }
            }
        });
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.sky_blue);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh starts again from the first page, dropping a page in flight.
                page = 0;
                if (loading) {
                    orderSubscriber.dispose();
                    loading = false;
                }
                loadOrders();
            }
        });
        // The spinner is turned on before the first load, so onNext sees a refreshing state and
        // the first page goes through setOrders.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                loadOrders();
            }
        });
        // The service is created after the initial load is posted; the posted runnable runs later,
        // so the service exists by then. It is created once per fragment instance and kept when
        // the view is recreated.
        if (orderService == null) {
            orderService = BaseRequest.retrofit.create(OrderApi.class);
        }
        return rootView;
    }


}
