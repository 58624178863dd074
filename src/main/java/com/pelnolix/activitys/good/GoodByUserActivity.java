/*
 * Builds a seller's page from a Good passed as JSON. The good supplies the seller id, portrait,
 * name and university for a header row. loadGoods pages that seller's goods under it with a page
 * counter and loading flag. selfMode is on only when the seller id equals the logged-in user id.
 * Withdraw, reopen and delete go through onGoodAction, which sends the action string to updateGood
 * and changes the adapter only after the request completes. Clicking a good opens its detail page
 * with the good in the same JSON form.
 */
package com.pelnolix.activitys.good;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.adapters.GoodListAdapter;
import com.pelnolix.commonutils.imageloader.ImageLoaderHelper;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.GoodApi;
import com.pelnolix.commonutils.models.Good;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.views.LoadMoreRecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * One seller's goods on sale, paged below the seller's portrait, name and university. The extra
 * "good" is the Good json of one of them. On the seller's own list (selfMode) goods are withdrawn,
 * reopened and deleted.
 */
public class GoodByUserActivity extends BaseActivity implements GoodListAdapter.OnGoodActionListener {
    private GoodListAdapter adapter;
    private GoodApi goodApi = null;
    private UserId userId;
    /**
     * Only the seller fields of this good are read; it serves as the seller's record.
     */
    private Good seller;
    /** Next page to request, starting at 1; 0 once an empty page came back. */
    private int page = 1;
    private boolean loading = false;

    private void loadGoods() {
        // page 0 means an empty page already came back, and loading blocks overlapping requests.
        if (page == 0 || loading) return;
        loading = true;
        // page++ sends the current page and advances the counter. Example: the first call sends 1
        // and leaves 2, so the reply handler tests page == 2 to spot the first page.
        goodApi.getSellerGoods(seller.sellerId, userId.token, page++)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<List<Good>>() {
                    @Override
                    public void onNext(List<Good> value) {
                        if (value.size() == 0) {
                            // An empty page ends paging and turns off the adapter's loading state.
                            page = 0;
                            adapter.setLoading(false);
                        } else if (page == 2) adapter.setGoods(value);
                        else adapter.appendGoods(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(GoodByUserActivity.this, e);
                        loading = false;
                    }

                    @Override
                    public void onComplete() {
                        loading = false;
                    }
                });
    }

    @Override
    public void onGoodClick(Good good) {
        Intent intent = new Intent(this, GoodDetail2Activity.class);
        // Serialized with the shared Gson, the same form that onCreate here reads from the "good"
        // extra.
        intent.putExtra("good", BaseRequest.gson.toJson(good));
        startActivity(intent);
    }

    @Override
    public void onGoodAction(final Good good, final String action) {
        // The action string is sent as given, and the same string is later passed to handleAction.
        goodApi.updateGood(userId.userId, good.goodId, userId.token, action)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String value) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(GoodByUserActivity.this, e);
                    }

                    @Override
                    public void onComplete() {
                        // The list changes only here, after completion; an error leaves the
                        // adapter untouched.
                        adapter.handleAction(good, action);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_by_user);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        userId = UserPreferences.getObject(this, UserId.class);
        // The "good" extra is required, since the header and loadGoods read the seller fields from
        // it.
        seller = BaseRequest.gson.fromJson(getIntent().getStringExtra("good"), Good.class);

        LoadMoreRecyclerView recyclerView = (LoadMoreRecyclerView) findViewById(R.id.recyclerView);
        View header = getLayoutInflater().inflate(R.layout.header_good_by_user, recyclerView, false);
        ImageLoader.getInstance().displayImage(seller.sellerPortrait, (ImageView) header.findViewById(R.id.iv_icon), ImageLoaderHelper.displayOptions);
        ((TextView) header.findViewById(R.id.tv_name)).setText(seller.sellerName);
        ((TextView) header.findViewById(R.id.tv_university)).setText(seller.sellerUniversityName);

        adapter = new GoodListAdapter(this);
        adapter.setHeaderView(header);
        // selfMode follows from string equality of the seller id and the stored user id.
        adapter.setSelfMode(seller.sellerId.equals(userId.userId));
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadGoods();
            }
        });

        // Must exist before the first loadGoods call below, which uses it straight away.
        if (goodApi == null) goodApi = BaseRequest.retrofit.create(GoodApi.class);
        loadGoods();
    }
}
