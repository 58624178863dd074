/*
 * Lists the files that carry one label, whose id comes from the "labelId" extra. onCreate reads
 * that id, creates the LabelApi client and loads the stored UserId, then loadFiles replaces the
 * adapter's contents with the server result. Deleting a row goes through YinPanViewModel rather
 * than calling the API here. onFileRemoved asks the view model to remove the file, and the adapter
 * drops it only when onRefresh reports success.
 */
package com.pelnolix.activitys.yinpan;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.pelnolix.R;
import com.pelnolix.adapters.YinPanFileAdapter;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.LabelApi;
import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.listeners.FileListener;
import com.pelnolix.yinpan.YinPanViewModel;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

public class YinPanViaLabelActivity extends BaseActivity implements FileListener, YinPanViewModel.Callback {
    private YinPanFileAdapter adapter;
    private YinPanViewModel viewModel;
    private RecyclerView recyclerView;
    private LabelApi service = null;
    private UserId userId = null;
    private String labelId;

    /**
     * Skipped when the stored user id equals the login_userid string resource. A successful fetch
     * replaces the adapter's contents, and a failure goes to ErrorHandler.
     */
    private void loadFiles() {
        if (!userId.userId.equals(getString(R.string.login_userid)))
            service.getLabelFiles(userId.userId, labelId, userId.token).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<List<File>>() {
                @Override
                public void onComplete() {

                }

                @Override
                public void onError(Throwable e) {
                    ErrorHandler.handle(YinPanViaLabelActivity.this, e);
                }

                @Override
                public void onNext(List<File> files) {
                    adapter.replaceFiles(files);
                    Log.d("fff", files.size() + "");
                }
            });
    }

    public void initViews() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new YinPanFileAdapter(this);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        viewModel = new YinPanViewModel(this);
        viewModel.setCallback(this);
    }

    @Override
    public void onFileSelected(File file) {
    }

    /**
     * The row's delete action, as on the drive tab.
     */
    @Override
    public void onFileRemoved(File file) {
        // Wraps the file in an immutable one-element list because removeFiles takes a list. The
        // row stays until the view model answers through onRefresh.
        viewModel.removeFiles(Collections.singletonList(file));
    }

    /**
     * The view model callbacks for data, pages and lists are left empty; of the four, only
     * onRefresh acts here.
     */
    @Override
    public void onData(YinPanViewModel.PageData data, Throwable error) {
    }

    @Override
    public void onPage(List<File> files, Throwable error) {
    }

    @Override
    public void onList(List<File> files, Throwable error) {
    }

    @Override
    public void onRefresh(List<File> files, Throwable error) {
        // On error the rows are kept and ErrorHandler reports the failure; otherwise the files
        // passed in are removed from the adapter.
        if (error != null) {
            ErrorHandler.handle(this, error);
        } else {
            adapter.removeFiles(files);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yin_pan_via_label);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        // Read before loadFiles, which sends it as the label id of the request.
        labelId = getIntent().getStringExtra("labelId");
        if (service == null)
            service = BaseRequest.retrofit.create(LabelApi.class);
        if (userId == null) {
            userId = UserPreferences.getObject(this, UserId.class);
        }
        loadFiles();
    }
}
