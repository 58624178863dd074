/*
 * Lists the user's unpaid orders with endless paging and pull-to-refresh. A page counter and a
 * loading flag ensure that only one request runs at a time and stop requests once an empty page
 * arrives. Scrolling to the last item loads the next page, and a pull or reloadOrders resets to
 * page 0 and drops any request in flight. Results replace the list during a refresh and are
 * appended otherwise, with an empty view shown when no orders remain.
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

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class UnPaidOrderFragment extends BaseOrderFragment {
    private OrderAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout emptyView;
    private UserId userId;
    /**
     * Created once in onCreateView and reused if the view is recreated.
     */
    private OrderApi request = null;
    /**
     * Zero-based index of the next page to request; set to -1 once a request returns no orders.
     */
    private int page = 0;
    /**
     * True while a request is in flight; scroll-triggered loads are ignored until it clears.
     */
    private boolean loading = false;
    /**
     * Kept so a refresh can dispose the request in flight.
     */
    private io.reactivex.observers.DisposableObserver orderSubscriber;
    private OrderListener listener = null;

    public static UnPaidOrderFragment newInstance() {
        return new UnPaidOrderFragment();
    }

    // page == -1 means there is nothing more to load
    private void loadOrders() {
        // Loads at most one page at a time. The post-increment requests the current page and
        // advances the counter in one step: from page 0 the call asks for page 0 and leaves page
        // at 1.
        if (page != -1 && !loading) {
            loading = true;
            // With no stored user, the host activity is finished and loading stays true, so no
            // later call starts a request.
            if (userId == null)
                getActivity().finish();
            else
                request.getOrders(userId.userId, userId.token, page++, "unpaid")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(orderSubscriber = new io.reactivex.observers.DisposableObserver() {
                            public void showOrders(List<TotalOrder> orders) {
                                // A refresh replaces the list and a scroll load appends to it. An
                                // empty page ends paging, and the empty view shows only when the
                                // adapter holds no orders at all.
                                if (refreshLayout.isRefreshing())
                                    adapter.setOrders(orders);
                                else
                                    adapter.appendOrders(orders);
                                if (orders.size() == 0)
                                    page = -1;
                                emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                            }

                            @Override
                            public void onComplete() {
                                // Clearing loading here rather than in onNext keeps a scroll
                                // during delivery from starting another request.
                                loading = false;
                                refreshLayout.setRefreshing(false);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // The error is reported unless paging has already ended.
                                if (page != -1)
                                    ErrorHandler.handle(getContext(), e);
                                // page was advanced at the request; stepping it back makes the
                                // next load ask for the failed page again.
                                page--;
                                loading = false;
                                refreshLayout.setRefreshing(false);
                            }

                            @Override
                            public void onNext(Object o) {
                                showOrders((List) o);
                            }
                        });
        }
    }

    @Override
    public void reloadOrders() {
        // Posted so the spinner is set once the layout exists. Resetting page re-enables paging
        // after the last page was reached; a page still in flight is dropped.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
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
        // Passes the tick straight to the adapter, which holds the countdown state.
        adapter.decrementCountdowns();
    }

    @Override
    public void onAttach(Context context) {
        // The host activity must implement OrderListener; otherwise this cast throws
        // ClassCastException.
        listener = (OrderListener) getActivity();
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_un_paid_order, container, false);

        emptyView = (LinearLayout) rootView.findViewById(R.id.ll_null);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new OrderAdapter(getContext(), 1);
        // The listener comes from onAttach, which the fragment lifecycle runs before onCreateView.
        adapter.setListener(listener);
        recyclerView.setAdapter(adapter);
        // load the next page when the last item becomes visible
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                // For example, with 10 orders loaded the load fires once position 9 is visible;
                // the loading flag and page stop repeated requests while scrolling continues.
                if (adapter.getItemCount() - 1 <= lastVisibleItem) {
                    loadOrders();
                }
            }
        });
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.sky_blue);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reset so a pull works even after the last page was reached, or while a later
                // page is in flight.
                page = 0;
                if (loading) {
                    orderSubscriber.dispose();
                    loading = false;
                }
                loadOrders();
            }
        });
        // The posted run happens after onCreateView returns, by which time userId and request
        // below are set, and loadOrders needs both.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadOrders();
            }
        });
        userId = UserPreferences.getObject(getContext(), UserId.class);
        if (request == null) request = BaseRequest.retrofit.create(OrderApi.class);
        return rootView;
    }

    @Override
    public void onDetach() {
        // Cleared so the fragment keeps no reference to an activity it has left.
        listener = null;
        super.onDetach();
    }
}
