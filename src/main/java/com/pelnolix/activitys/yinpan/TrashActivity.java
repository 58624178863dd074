/*
 * Lists the user's trashed files and lets them be restored or deleted for good. onCreate builds
 * the list, creates the FileApi client and reads the stored UserId before loadTrash fills
 * TrashFileAdapter. The adapter holds the selection and calls back onSelectionChanged, which
 * retitles the select-all menu item. The menu item, the restore button and the delete button all
 * read adapter.getSelectedFiles(). Restore and delete send one request per selected file, and each
 * row is removed only when its own request completes.
 */
package com.pelnolix.activitys.yinpan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.pelnolix.R;
import com.pelnolix.adapters.TrashFileAdapter;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.FileApi;
import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class TrashActivity extends BaseActivity implements View.OnClickListener, TrashFileAdapter.TrashSelectionListener {
    private RecyclerView recyclerView;
    private TrashFileAdapter adapter;
    /**
     * Set in onCreateOptionsMenu, so it is null until the menu has been built.
     */
    private MenuItem selectAllItem;
    private FileApi service = null;
    private UserId userId = null;

    /**
     * Does nothing for the literal "guest" user id. Otherwise it passes 0 and Integer.MAX_VALUE as
     * the range, so no paging is done here, and the single result replaces the adapter's contents.
     */
    private void loadTrash() {
        if (!userId.userId.equals("guest"))
            service.getFilesByOffset(userId.userId, userId.token, 0, Integer.MAX_VALUE, true).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<List<File>>() {
                @Override
                public void onComplete() {

                }

                @Override
                public void onError(Throwable e) {
                    ErrorHandler.handle(TrashActivity.this, e);
                }

                @Override
                public void onNext(List<File> files) {
                    adapter.setFiles(files);
                }
            });
    }

    /**
     * Restores run in parallel, so their completions arrive in any order. Each observer holds its
     * own final file, so the row it removes is the one its request was for.
     */
    private void restoreSelected() {
        final List<File> files = adapter.getSelectedFiles();
        for (int i = 0; i < files.size(); i++) {
            final File file = files.get(i);
            // Concatenating with "" turns the numeric id into the String the API takes.
            service.restoreFile(userId.userId, "" + file.getInspaceUserFileId(), userId.token)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver<String>() {
                        @Override
                        public void onComplete() {
                            adapter.removeFile(file);
                            Intent intent = new Intent();
                            intent.setAction("com.pelnolix.activitys.refresh");
                            // After each successful restore, a "com.pelnolix.activitys.refresh"
                            // broadcast lets receivers elsewhere reload, since the file has left
                            // the trash. Three restored files send three broadcasts.
                            sendBroadcast(intent);
                        }

                        @Override
                        public void onError(Throwable e) {
                            ErrorHandler.handle(TrashActivity.this, e);
                        }

                        @Override
                        public void onNext(String s) {
                        }
                    });
        }
    }

    /**
     * Follows the same per-file pattern as restoreSelected but sends no refresh broadcast. A
     * failed delete leaves its row in place and shows no message.
     */
    private void deleteSelected() {
        final List<File> files = adapter.getSelectedFiles();
        for (int i = 0; i < files.size(); i++) {
            final File file = files.get(i);
            service.deleteFromTrash(userId.userId, "" + file.getInspaceUserFileId(), userId.token)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver<String>() {
                        @Override
                        public void onComplete() {
                            adapter.removeFile(file);
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onNext(String s) {
                        }
                    });
        }
    }

    public void initViews() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TrashFileAdapter(this);
        adapter.setSelectionListener(this);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.ll_fully_delete).setOnClickListener(this);
        findViewById(R.id.ll_restore).setOnClickListener(this);
    }

    @Override
    public void onSelectionChanged() {
        // Compares counts. With 3 items and 3 selected, the title offers to cancel the selection;
        // with 2 of 3, it offers select-all. An empty list counts as all selected, since 0 equals
        // 0.
        if (adapter.getSelectedFiles().size() == adapter.getItemCount()) {
            selectAllItem.setTitle(R.string.trash_cancell_all_select);
        } else {
            selectAllItem.setTitle(R.string.trash_all_selected);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_restore:
                restoreSelected();
                break;
            case R.id.ll_fully_delete:
                // Restore runs at once, but permanent deletion waits for the positive button of
                // this dialog. The negative button only closes it.
                new AlertDialog.Builder(this).setTitle(R.string.delete_prompt)
                        .setMessage(R.string.delete_trash)
                        .setPositiveButton(R.string.delete_ack, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteSelected();
                            }
                        }).setNegativeButton(R.string.delete_back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trash);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        if (service == null)
            service = BaseRequest.retrofit.create(FileApi.class);
        userId = UserPreferences.getObject(this, UserId.class);
        loadTrash();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_yin_pan_trash, menu);
        selectAllItem = menu.findItem(R.id.menu_all_selected);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_all_selected) {
            // Uses the same all-selected test as onSelectionChanged, so a tap toggles between
            // selecting every row and clearing the selection. Other items, such as home-as-up,
            // fall through to the superclass.
            if (adapter.getSelectedFiles().size() == adapter.getItemCount()) {
                adapter.deselectAll();
            } else {
                adapter.selectAll();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
