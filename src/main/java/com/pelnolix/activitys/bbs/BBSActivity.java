/*
 * Lists bulletins through one paging routine shared by the first load, load-more and the refresh
 * after a release. loadData sends the current page and advances the counter before the reply
 * arrives, so the reply handler sees the next page number. loading blocks overlapping requests,
 * and page 0 blocks all further ones. A release is started for result with request 100, and its
 * RESULT_OK resets paging to page 1. Guests are sent to log in instead of releasing or opening
 * their own bulletins.
 */
package com.pelnolix.activitys.bbs;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.adapters.BulletinAdapter;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.BulletinApi;
import com.pelnolix.commonutils.models.Bulletin;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.views.LoadMoreRecyclerView;
import com.pelnolix.wxapi.WXEntryActivity;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * 校园论坛：分页显示所有留言。点击留言打开详情，菜单可发布留言或打开"我的留言"。
 */
public class BBSActivity extends BaseActivity implements BulletinAdapter.BulletinListener {

    private LoadMoreRecyclerView recyclerView;
    private BulletinAdapter adapter;
    /**
     * Created in onCreate from the shared Retrofit instance; the null check there keeps any
     * instance that already exists.
     */
    private BulletinApi bulletinApi = null;
    private UserId userId;
    /**
     * Next page to request, starting at 1. 0 means the end was reached.
     */
    private int page = 1;
    private boolean loading = false;

    private void loadData() {
        if (page == 0 || loading) return;
        // Cleared in both onError and onComplete, so the next load-more can run after either
        // outcome.
        loading = true;
        // A null query lists every bulletin.
        bulletinApi.searchBulletins(userId.token, null, page++)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<List<Bulletin>>() {
                    @Override
                    public void onNext(List<Bulletin> value) {
                        // page == 2 means the first page just arrived, which replaces the list.
                        if (value.size() == 0) {
                            // An empty page ends paging: page 0 makes loadData return at once, and
                            // the adapter's loading state is turned off.
                            page = 0;
                            adapter.setLoading(false);
                        } else if (page == 2)
                            adapter.setBulletins(value);
                        else
                            adapter.appendBulletins(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHandler.handle(BBSActivity.this, e);
                        loading = false;
                    }

                    @Override
                    public void onComplete() {
                        loading = false;
                    }
                });
    }

    @Override
    public void onBulletinClick(Bulletin bulletin) {
        Intent intent = new Intent(this, BBSDetailActivity.class);
        intent.putExtra("bulletin-id", String.valueOf(bulletin.bulletinId));
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 发布成功后从第一页重新加载
        if (requestCode == 100 && resultCode == RESULT_OK) {
            // With page back at 1, the next reply arrives while page is 2, so setBulletins
            // replaces the old list rather than appending. setLoading(true) undoes an earlier
            // end-of-list state.
            page = 1;
            adapter.setLoading(true);
            loadData();
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bbs);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        userId = UserPreferences.getObject(this, UserId.class);
        if (bulletinApi == null)
            bulletinApi = BaseRequest.retrofit.create(BulletinApi.class);

        recyclerView = (LoadMoreRecyclerView) findViewById(R.id.recyclerView);
        adapter = new BulletinAdapter(this);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadData();
            }
        });

        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bbs, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the release and my-bulletins items are handled here; every other item goes to the
        // superclass.
        if (id != R.id.menu_release && id != R.id.menu_my_bbs)
            return super.onOptionsItemSelected(item);
        // 游客需要先登录
        if (userId.userId.equals(getString(R.string.login_userid))) {
            Toast.makeText(this, R.string.login_prompt, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, WXEntryActivity.class));
        } else if (id == R.id.menu_release)
            startActivityForResult(new Intent(this, BBSReleaseActivity.class), 100);
        else
            startActivity(new Intent(this, MyBBSActivity.class));
        return true;
    }
}
