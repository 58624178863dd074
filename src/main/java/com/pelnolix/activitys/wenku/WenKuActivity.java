/*
 * Shows a paged list of copies fetched with an empty search text, one page per request, into a
 * WenKuAdapter. onCreate builds the views, creates the CopyApi service and asks for the first
 * page. Scrolling to the end of the list and pulling to refresh both call the same loadNextPage.
 * Those paths share two fields: page holds the next page to ask for, with 0 meaning no more pages,
 * and loading blocks a second request until the current one ends. The options menu opens the
 * search screen.
 */
package com.pelnolix.activitys.wenku;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.pelnolix.R;
import com.pelnolix.adapters.WenKuAdapter;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.CopyApi;
import com.pelnolix.commonutils.models.Copy;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.views.LoadMoreRecyclerView;

import java.util.List;

public class WenKuActivity extends BaseActivity {
    private LoadMoreRecyclerView recyclerView;
    private WenKuAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    private CopyApi service = null;

    /**
     * Page numbers start at 1 here. 0 is the end-of-data mark, set when a reply comes back empty,
     * and only a refresh puts the counter back to 1.
     */
    private int page = 1;
    /**
     * True from sending a request until onComplete or onError runs. While it is true, further
     * load-more and refresh calls to loadNextPage return at once.
     */
    private boolean loading = false;

    private void loadNextPage() {
        if (page == 0 || loading)
            return;
        loading = true;
        // Post-increment: the request carries the current page, and the field already holds the
        // next one. The server counts pages from 0, so page 1 is sent as 0.
        service.searchCopies("", page++ - 1)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.observers.DisposableObserver<List<Copy>>() {
                    @Override
                    public void onNext(List<Copy> copies) {
                        // An empty reply ends paging: page becomes 0 so loadNextPage returns
                        // early, and the adapter is told loading has stopped. Because page was
                        // already incremented when the request went out, page == 2 means the reply
                        // is for the first page, which replaces the list. Later pages are
                        // appended, so the third request (page 3 sent as 2) adds to the list.
                        if (copies.size() == 0) {
                            page = 0;
                            adapter.setLoading(false);
                        } else if (page == 2)
                            adapter.setCopies(copies);
                        else
                            adapter.appendCopies(copies);
                    }

                    @Override
                    public void onError(Throwable t) {
                        ErrorHandler.handle(WenKuActivity.this, t);
                        // Both onError and onComplete clear loading and stop the refresh spinner,
                        // so either ending lets the next scroll or refresh send a request.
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

    public void initViews() {
        recyclerView = (LoadMoreRecyclerView) findViewById(R.id.recyclerView);
        adapter = new WenKuAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadNextPage();
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Every scroll event resets the adapter's current pager, and onPause does the
                // same.
                adapter.resetCurrentPager();
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.sky_blue);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Restarting at 1 makes the reply land in the page == 2 branch, so the refreshed
                // first page replaces the list instead of being appended.
                page = 1;
                adapter.setLoading(true);
                loadNextPage();
            }
        });
        
        toolbar.setOnClickListener(new View.OnClickListener() {
            // Time of the previous tap in milliseconds. A tap counts as a double tap only when it
            // comes within 200 ms of the one before.
            public long lastClickTime = 0;
            @Override
            public void onClick(View v) {
                long clickTime = System.currentTimeMillis();
                if((clickTime - lastClickTime) < 200) //两次点击时间小于200毫秒
                {
                    //讓RecycleView自動往上滑到第一個item的位置
                    recyclerView.scrollToPosition(0);
                }
                lastClickTime = clickTime;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wen_ku);
        setExitOnDoubleBack(true);

        initViews();

        if (service == null)
            service = BaseRequest.retrofit.create(CopyApi.class);

        // The service is created just above because loadNextPage calls it without a null check.
        loadNextPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_wenku, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search) {
            startActivity(new Intent(this, WenKuSearchActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        adapter.resetCurrentPager();
        super.onPause();
    }
}
