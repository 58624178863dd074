/*
 * Searches copies by the text in the search box and lists the results page by page. Each text
 * change resets the query to page 0, disposes any request still running and starts a new one.
 * Reaching the end of the list asks for the next page of the same query. The query, page, loading
 * and searchObserver fields are shared by these paths: page is the next page to request, with -1
 * marking the end, and loading allows one request at a time. A query passed in the "query" extra
 * is searched when the screen opens.
 */
package com.pelnolix.activitys.wenku;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.pelnolix.R;
import com.pelnolix.adapters.WenKuAdapter;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.CopyApi;
import com.pelnolix.commonutils.models.Copy;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.views.LoadMoreRecyclerView;

import java.util.List;

public class WenKuSearchActivity extends BaseActivity implements TextWatcher {
    private LoadMoreRecyclerView recyclerView;
    private WenKuAdapter adapter;
    private EditText searchInput;

    private CopyApi service = null;

    /**
     * Pages count from 0 and are sent to the server unchanged. -1 marks that an empty page came
     * back and stops further loads until the text changes.
     */
    private int page = 0;
    private String query = "";
    private boolean loading = false;
    /**
     * Holds the observer of the latest request so onTextChanged can dispose it when the text
     * changes mid-request.
     */
    private io.reactivex.observers.DisposableObserver<List<Copy>> searchObserver;

    private void loadResults() {
        if (page == -1 || loading)
            return;
        loading = true;
        service.searchCopies(query,page++)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(searchObserver = new io.reactivex.observers.DisposableObserver<List<Copy>>() {
                    @Override
                    public void onNext(List<Copy> copies) {
                        // Since page was incremented when the request went out, page == 1 means
                        // the reply is for the first page, so it replaces the list and later pages
                        // are appended. An empty reply sets page to -1 and tells the adapter
                        // loading has stopped.
                        if (copies.size() == 0) {
                            // An empty first page empties the list of the previous query.
                            if (page == 1)
                                adapter.setCopies(copies);
                            page = -1;
                            adapter.setLoading(false);
                        } else if (page == 1)
                            adapter.setCopies(copies);
                        else
                            adapter.appendCopies(copies);
                    }

                    @Override
                    public void onError(Throwable t) {
                        ErrorHandler.handle(WenKuSearchActivity.this,t);
                        // loading is cleared on error as well as on completion, so a later scroll
                        // or text change can send a request.
                        loading = false;
                    }

                    @Override
                    public void onComplete() {
                        loading = false;
                    }
                });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A request still in flight is for the old text, so its answer is dropped and the new
        // text is searched from page 0.
        query = s.toString();
        // Each new text starts from page 0, so the first reply for it replaces the old results.
        page = 0;
        adapter.setLoading(true);
        if (loading) {
            searchObserver.dispose();
            loading = false;
        }
        loadResults();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wen_ku_search);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        searchInput = (EditText) findViewById(R.id.et_search);
        String arg = getIntent().getStringExtra("query");
        // The text is set before the listener is added, so this setText does not trigger
        // onTextChanged, which would use the adapter before it exists. The passed query is
        // searched by the loadResults call at the end of onCreate instead.
        if (arg != null) {
            query = arg;
            searchInput.setText(query);
            searchInput.setSelection(query.length());
        }

        searchInput.addTextChangedListener(this);

        recyclerView = (LoadMoreRecyclerView) findViewById(R.id.recyclerView);
        adapter = new WenKuAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadResults();
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Every scroll event resets the adapter's current pager, and onPause does the
                // same.
                adapter.resetCurrentPager();
            }
        });

        if (service == null)
            service = BaseRequest.retrofit.create(CopyApi.class);

        // The first search runs only after the service is created above, because loadResults calls
        // it without a null check.
        loadResults();
    }

    @Override
    protected void onPause() {
        adapter.resetCurrentPager();
        super.onPause();
    }
}
