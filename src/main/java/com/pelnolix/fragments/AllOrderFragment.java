/*
 * Shows a paged, scroll-to-load list of all the user's orders, fetched from OrderApi with the type
 * "all". Every load goes through loadNextPage, which is called by the first posted load,
 * swipe-to-refresh, refresh() and the scroll listener, and which guards itself with the shared
 * page and loading fields. While the refresh spinner shows, a response replaces the adapter's
 * contents; otherwise it is appended. Each refresh path therefore runs with the spinner on and
 * page reset to 0. An empty page sets page to -1, which stops further loads until a refresh.
 */
package com.pelnolix.fragments;

import android.content.Context;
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
import com.pelnolix.listeners.OrderListener;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

public class AllOrderFragment extends BaseOrderFragment {
    private OrderAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout emptyView;

    private UserId user;
    private OrderApi orderApi = null;
    /**
     * Zero-based index of the next page to request; -1 means the last request returned no orders.
     */
    private int page = 0;
    /**
     * Set when a request starts and cleared in onComplete or onError; loadNextPage returns early
     * while it is true.
     */
    private boolean loading = false;
    /**
     * Kept so a refresh can dispose a request that is still running, before its page lands in the
     * reloaded list.
     */
    private io.reactivex.observers.DisposableObserver orderSubscriber;
    private OrderListener listener = null;

    public static AllOrderFragment newInstance() {
        return new AllOrderFragment();
    }

    /**
     * Does nothing while a request is running. The refresh paths set page to 0 and drop a page
     * still in flight before calling it.
     */
    private void loadNextPage() {
        // page is -1 once an empty page has been returned
        if (page != -1 && !loading) {
            loading = true;
            if (user == null) {
                getActivity().finish();
            } else {
                // page++ sends the current index and then advances it, so the next call asks for
                // the following page; for example page 0 is sent and page becomes 1.
                orderApi.getOrders(user.userId, user.token, page++, "all")
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(orderSubscriber = new io.reactivex.observers.DisposableObserver() {
                            public void deliverOrders(List<TotalOrder> orders) {
                                // The spinner separates a reload from a scroll load: while it
                                // shows, the delivered page replaces the list instead of extending
                                // it.
                                if (refreshLayout.isRefreshing()) {
                                    adapter.setOrders(orders);
                                } else {
                                    adapter.appendOrders(orders);
                                }

                                // An empty page marks the end of the list, and later calls to
                                // loadNextPage do nothing until a refresh sets page back to 0.
                                if (orders.size() == 0) {
                                    page = -1;
                                }

                                // Uses the adapter's total rather than this page, so an empty last
                                // page after earlier pages keeps the list visible.
                                emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                            }

                            @Override
                            public void onComplete() {
                                loading = false;
                                refreshLayout.setRefreshing(false);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // The index was already advanced at the request, so it is stepped
                                // back and a later call asks for the failed page again. Errors are
                                // not shown once the end has been reached.
                                if (page != -1) {
                                    ErrorHandler.handle(getContext(), e);
                                }
                                page--;
                                loading = false;
                                refreshLayout.setRefreshing(false);
                            }

                            @Override
                            public void onNext(Object value) {
                                deliverOrders((List<TotalOrder>) value);
                            }
                        });
            }
        }
    }

    @Override
    public void refresh() {
        // Posted so the spinner and reload run on the UI thread after pending work, with the same
        // steps as a swipe.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                page = 0;
                // The running request is disposed so its page, numbered for the old list, is not
                // delivered into the new one; clearing loading lets loadNextPage go ahead.
                if (loading) {
                    orderSubscriber.dispose();
                    loading = false;
                }
                loadNextPage();
            }
        });
    }

    @Override
    public void onCountdownTick() {
        adapter.decrementCountdowns();
    }

    @Override
    public void onAttach(Context context) {
        // The hosting activity must implement OrderListener, or this cast throws
        // ClassCastException when the fragment attaches.
        listener = (OrderListener) getActivity();
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_all_order, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        emptyView = (LinearLayout) view.findViewById(R.id.ll_null);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new OrderAdapter(getContext(), 0);
        // listener is already set here because onAttach runs before onCreateView.
        adapter.setListener(listener);
        recyclerView.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.sky_blue);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 0;
                if (loading) {
                    orderSubscriber.dispose();
                    loading = false;
                }
                loadNextPage();
            }
        });

        // First load; as a posted runnable it runs after this method returns, by which point user
        // and orderApi below have been assigned.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadNextPage();
            }
        });

        user = UserPreferences.getObject(getContext(), UserId.class);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisible = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();

                // Loads more once the last item is visible; for example with 10 items, showing
                // position 9 triggers a call, which loadNextPage ignores while loading or after
                // the end.
                if (adapter.getItemCount() - 1 <= lastVisible) {
                    loadNextPage();
                }
            }
        });

        // The service object lives on the fragment, so a recreated view reuses the one already
        // built.
        if (orderApi == null) {
            orderApi = BaseRequest.retrofit.create(OrderApi.class);
        }

        return view;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

}
