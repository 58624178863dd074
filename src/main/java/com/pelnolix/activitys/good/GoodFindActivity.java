/*
 * Searches goods as the user types and lists the results in pages. Each text change stores the
 * query, restarts at page 1, drops a request still running and loads again. The recycler view's
 * load-more listener asks for the next page of the same query. Page 1 replaces the adapter's list
 * and later pages are appended. Tapping a good opens its detail screen, and tapping a seller opens
 * either the user's own goods or that seller's goods.
 */
package com.pelnolix.activitys.good;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.pelnolix.R;
import com.pelnolix.adapters.GoodAdapter;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.GoodApi;
import com.pelnolix.commonutils.models.Good;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.views.LoadMoreRecyclerView;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class GoodFindActivity extends BaseActivity implements TextWatcher, GoodAdapter.OnGoodClickListener {
    private LoadMoreRecyclerView recyclerView;
    private GoodAdapter adapter;
    private UserId userId;
    private EditText searchEdit;

    private GoodApi goodApi = null;
    private int page = 1;
    private String query = "";
    private boolean loading = false;
    /**
     * Kept so that onTextChanged can dispose a request made for an older query.
     */
    private DisposableObserver<List<Good>> goodsSubscriber;

    /**
     * page == 0 means no more results, and loading blocks overlapping requests. page++ advances
     * before the response, so onNext sees page == 2 for the first page; a failed page steps it
     * back, so the same page is asked for again.
     */
    private void loadGoods() {
        if (page == 0 || loading) return;
        loading = true;
        goodApi.searchGoods(userId.token, query, page++, "all")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(goodsSubscriber = new DisposableObserver<List<Good>>() {
                    @Override
                    public void onNext(List<Good> value) {
                        // An empty page ends paging and turns off the load-more footer; an empty
                        // first page also empties the list of the previous query.
                        if (value.size() == 0) {
                            // Page 2 here means the response is for page 1, so even an empty
                            // result clears the list left by the previous query.
                            if (page == 2) adapter.setGoods(value);
                            page = 0;
                            adapter.setLoading(false);
                        } else if (page == 2) adapter.setGoods(value);
                        else adapter.addGoods(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(GoodFindActivity.this, e);
                        page--;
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
        // Every keystroke, including deleting all text, starts a new search with the current text.
        query = s.toString();
        // Restarting at page 1 makes the next response replace the list. A page still in flight is
        // for the old query, so it is dropped.
        page = 1;
        adapter.setLoading(true);
        if (loading) {
            // A disposed observer gets no onComplete or onError, so loading has to be cleared by
            // hand, or loadGoods would return early.
            goodsSubscriber.dispose();
            loading = false;
        }
        loadGoods();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onGoodClick(Good good) {
        Intent intent = new Intent(this, GoodDetail2Activity.class);
        intent.putExtra("good", BaseRequest.gson.toJson(good));
        startActivity(intent);
    }

    @Override
    public void onSellerClick(Good good) {
        // 如果是自己的物品，点进去没用，直接进个人的物品页面，就看到自己的物品的预览
        if (good.sellerId.equals(userId.userId)) {
            // Own goods go to GoodByMeActivity, which needs no extra.
            startActivity(new Intent(this, GoodByMeActivity.class));
        }
        else {
            Intent intent = new Intent(this, GoodByUserActivity.class);
            intent.putExtra("good", BaseRequest.gson.toJson(good));
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_find);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        searchEdit = (EditText) findViewById(R.id.et_search);
        // The query extra is put into the field before the watcher is added, so setText starts no
        // search; the single first load happens at the end of onCreate.
        String queryExtra = getIntent().getStringExtra("query");
        if (queryExtra != null) {
            query = queryExtra;
            searchEdit.setText(query);
            searchEdit.setSelection(query.length());
        }
        searchEdit.addTextChangedListener(this);

        recyclerView = (LoadMoreRecyclerView) findViewById(R.id.recyclerView);
        adapter = new GoodAdapter(this);
        adapter.setOnGoodClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadGoods();
            }
        });

        // 初始化 UserId
        userId = UserPreferences.getObject(this, UserId.class);

        // 初始化 API
        if (goodApi == null) goodApi = BaseRequest.retrofit.create(GoodApi.class);

        // 加载数据
        loadGoods();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
