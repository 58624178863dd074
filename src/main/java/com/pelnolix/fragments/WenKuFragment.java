/*
 * Shows a paged, endlessly scrolling list of Copy items fetched with an empty search query, with
 * pull-to-refresh and a toolbar double-tap that jumps to the top. loadPage is the only place
 * requests start; page and loading guard it so at most one page request runs at a time and none
 * run after the end of the list. The load-more listener, the refresh listener and the first view
 * build all call loadPage. The refresh path resets page and drops any request still in flight
 * through pageObserver before loading again.
 */
package com.pelnolix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnolix.R;
import com.pelnolix.activitys.wenku.WenKuSearchActivity;
import com.pelnolix.adapters.WenKuAdapter;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.CopyApi;
import com.pelnolix.commonutils.models.Copy;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.views.LoadMoreRecyclerView;

import java.util.List;

public class WenKuFragment extends BaseFragment
{
    private LoadMoreRecyclerView recyclerView;
    private WenKuAdapter adapter;
    private SwipeRefreshLayout refreshLayout;

    private CopyApi copyService = null;

    /**
     * Index of the next page to request; -1 means an empty page came back and no more pages are
     * requested until a refresh sets it to 0.
     */
    private int page = 0;
    /**
     * True from the moment a request starts until onComplete or onError, or until a refresh
     * disposes it.
     */
    private boolean loading = false;
    /**
     * Kept so onRefresh can dispose the request in flight; only meaningful while loading is true.
     */
    private io.reactivex.observers.DisposableObserver<List<Copy>> pageObserver;

    /**
     * Does nothing when the end has been reached or a request is running, so repeated load-more
     * calls while scrolling do not pile up.
     */
    private void loadPage()
    {
        if (page != -1 && !loading) {
            loading = true;
            // Post-increment: the current page is requested and page already points at the next
            // one. Example: the first call asks for page 0 and leaves page at 1.
            copyService.searchCopies("", page++)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(pageObserver = new io.reactivex.observers.DisposableObserver<List<Copy>>()
                {
                    @Override
                    public void onNext(List<Copy> copies)
                    {
                        // An empty page marks the end of the list; setLoading(false) on the
                        // adapter is undone only by a refresh.
                        if (copies.size() == 0) {
                            page = -1;
                            adapter.setLoading(false);
                        }
                        else {
                            // page is 1 only right after page 0 was requested, so the first page
                            // replaces the list and later pages are appended.
                            if (page == 1) {
                                adapter.setCopies(copies);
                            } else {
                                adapter.appendCopies(copies);
                            }
                        }
                    }

                    @Override
                    public void onComplete()
                    {
                        // Clears loading on success, including after an empty page, so a refresh
                        // can start again.
                        loading = false;
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Throwable throwable)
                    {
                        ErrorHandler.handle(getActivity(), throwable);
                        // page was advanced before the request; stepped back so the next load asks
                        // for the page that failed again.
                        page--;
                        loading = false;
                        refreshLayout.setRefreshing(false);
                    }
                });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_wenku, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // A rebuilt view reuses the saved root, so listeners, the adapter and the first loadPage
        // are set up only once per fragment instance.
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.activity_wen_ku, container, false);

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(R.string.wenku);

        recyclerView = (LoadMoreRecyclerView) rootView.findViewById(R.id.recyclerView);
        adapter = new WenKuAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        // The recycler view calls this when more items are needed; loadPage's guards decide
        // whether a request actually starts.
        recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener()
        {
            @Override
            public void onLoadMore()
            {
                loadPage();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy)
            {
                super.onScrolled(view, dx, dy);
                // Called on every scroll event, and again in onPause.
                adapter.resetCurrentPager();
            }
        });

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.sky_blue);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Go back to the first page and undo the setLoading(false) from the end-of-list
                // case. The reload then replaces the list. A page still in flight is dropped so
                // that it neither blocks the reload nor lands in the new list.
                page = 0;
                adapter.setLoading(true);
                if (loading) {
                    pageObserver.dispose();
                    loading = false;
                }
                loadPage();
            }
        });

        toolbar.setOnClickListener(new View.OnClickListener()
        {
            //使toolbar双击滑动页面回到顶部
            public long lastClickTime = 0;

            @Override
            public void onClick(View view)
            {
                // Double-tap test: two clicks under 200 ms apart. Example: clicks at 1000 and 1150
                // give 150 < 200 and scroll to the top, while clicks at 1000 and 1300 do not.
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastClickTime < 200) {
                    recyclerView.scrollToPosition(0);
                }
                lastClickTime = currentTime;
            }
        });

        // Must exist before the loadPage call below, which uses it straight away.
        if (copyService == null) {
            copyService = BaseRequest.retrofit.create(CopyApi.class);
        }

        // Starts page 0 as soon as the view is first built; the refresh spinner is not shown for
        // this load.
        loadPage();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId()) {
            case R.id.menu_search:
                startActivity(new Intent(getActivity(), WenKuSearchActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause()
    {
        // Resets the adapter's pager before the fragment pauses.
        adapter.resetCurrentPager();
        super.onPause();
    }
}
