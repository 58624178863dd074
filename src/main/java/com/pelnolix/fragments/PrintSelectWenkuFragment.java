/*
 * Lists the copies of the retailer supplied by the host activity, loaded page by page into a
 * swipe-to-refresh, load-more list, and forwards a copy the user adds to the host's selection
 * listener. loadCopies is the only fetch path. page advances by one per request, steps back on
 * error and becomes -1 when a page comes back empty. loading keeps one request at a time. The host
 * must implement RetailerProvider and return a retailer, because every load reads its retailerId.
 */
package com.pelnolix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnolix.R;
import com.pelnolix.adapters.CopyAdapter;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.CopyApi;
import com.pelnolix.commonutils.models.Copy;
import com.pelnolix.commonutils.models.Retailer;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.views.LoadMoreRecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class PrintSelectWenkuFragment extends FileSelectBaseFragment implements CopyAdapter.CopyAddListener {

    protected LoadMoreRecyclerView recyclerView;

    private SwipeRefreshLayout refreshLayout;
    private CopyAdapter adapter;
    private CopyApi copyApi = null;

    /**
     * Index of the next page to request. -1 ends paging.
     */
    private int page = 0;
    private boolean loading = false;
    /**
     * Held so that a refresh can dispose the request in flight.
     */
    private io.reactivex.observers.DisposableObserver<List<Copy>> copySubscriber;
    /**
     * Set from the host in onAttach and cleared in onDetach.
     */
    private RetailerProvider retailerProvider = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_print_select_wenku, container, false);
        recyclerView = (LoadMoreRecyclerView) view.findViewById(R.id.recyclerView);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.sky_blue);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Restarts at page 0 and re-enables load-more, dropping a page still in flight.
                // The first response then replaces the list instead of appending to it.
                page = 0;
                adapter.setLoading(true);
                if (loading) {
                    copySubscriber.dispose();
                    loading = false;
                }
                loadCopies();
            }
        });

        // Created after the refresh listener is registered. This works because the listener only
        // reads adapter when a refresh actually fires.
        adapter = new CopyAdapter(getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Takes no offset; page already holds the next index.
                loadCopies();
            }
        });
        adapter.setOnAddListener(this);

        if (copyApi == null) {
            copyApi = BaseRequest.retrofit.create(CopyApi.class);
        }

        loadCopies();

        return view;
    }

    private void loadCopies() {
        // Skips the call when paging has ended or another request is pending.
        if (page == -1 || loading) return;

        Retailer retailer = null;
        // Without a provider, retailer stays null and the request line below dereferences it.
        if (retailerProvider != null) {
            retailer = retailerProvider.getRetailer();
        }

        loading = true;
        // Sends the current index and then advances it, so the first call sends 0 and leaves page
        // at 1.
        copyApi.getRetailerCopies(retailer.retailerId, page++)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(copySubscriber = new io.reactivex.observers.DisposableObserver<List<Copy>>() {
                    @Override
                    public void onNext(List<Copy> copies) {
                        // An empty page ends paging and leaves the copies already shown in place.
                        if (copies.size() == 0) {
                            page = -1;
                            adapter.setLoading(false);
                        } else {
                            // page was already advanced, so 1 means the first page was loaded
                            if (page == 1) {
                                adapter.setCopies(copies);
                            } else {
                                adapter.appendCopies(copies);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(getContext(), e);

                        // page was advanced at the request; stepping it back makes the next
                        // load-more ask for the failed page again. Both error and completion
                        // clear loading and stop the spinner, otherwise later refreshes and loads
                        // would be ignored.
                        page--;
                        loading = false;
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onComplete() {
                        loading = false;
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    @Override
    public void onAddClick(View view, Copy copy) {
        // Null while detached, or when the host did not implement the selection callback.
        if (listener != null) {
            listener.onCopySelected(view, copy);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An unguarded cast, unlike the base class, so a host without RetailerProvider throws at
        // attach.
        retailerProvider = (RetailerProvider) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        retailerProvider = null;
    }

    /**
     * Implemented by the host activity to say which retailer's copies to list.
     */
    public interface RetailerProvider {
        Retailer getRetailer();
    }

}
