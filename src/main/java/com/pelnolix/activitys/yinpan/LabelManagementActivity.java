/*
 * Shows the signed-in user's labels in a grid. onCreate builds the views, reads the stored UserId
 * and creates the Retrofit LabelApi client before it calls loadLabels. loadLabels fetches on an io
 * thread and hands the list to LabelAdapter on the main thread. The userId and service fields must
 * be set before loadLabels runs, which is why onCreate fills them first.
 */
package com.pelnolix.activitys.yinpan;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.pelnolix.R;
import com.pelnolix.adapters.LabelAdapter;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.LabelApi;
import com.pelnolix.commonutils.models.Label;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class LabelManagementActivity extends BaseActivity {
    private LabelAdapter adapter;
    private RecyclerView recyclerView;
    private UserId userId = null;
    private LabelApi service = null;

    /**
     * Skips the request when the stored user id equals the login_userid string resource. Otherwise
     * one getLabels call replaces the adapter's whole list on success, and a failure goes to
     * ErrorHandler with this activity as context.
     */
    private void loadLabels() {
        if (!userId.userId.equals(getString(R.string.login_userid)))
            service.getLabels(userId.userId, userId.token).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<List<Label>>() {
                @Override
                public void onComplete() {

                }

                @Override
                public void onError(Throwable e) {
                    ErrorHandler.handle(LabelManagementActivity.this, e);
                }

                @Override
                public void onNext(List<Label> labels) {
                    adapter.setLabels(labels);
                }
            });
    }

    public void initViews() {
        recyclerView = findViewById(R.id.recyclerView);
        adapter = new LabelAdapter(this);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 6);
        recyclerView.setLayoutManager(layoutManager);
        // Each item spans 4 of the 6 columns
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Two items would need 8 spans, more than the 6 available, so GridLayoutManager
                // puts each item on its own row and leaves 2 columns empty.
                return 4;
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label_management);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        if (userId == null) {
            userId = UserPreferences.getObject(this, UserId.class);
        }
        if (service == null)
            service = BaseRequest.retrofit.create(LabelApi.class);
        loadLabels();
    }
}
