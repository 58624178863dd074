/*
 * Shows the cloud file list with paging, sorting, selection and storage use, and adds new uploads
 * to it. Loads go out through YinPanViewModel and come back on its callbacks: onData for a full
 * reload with storage, onPage for the next page, onList for preview polling and onRefresh for
 * removals. loading and refreshNeeded tie these loads to the lifecycle, so a load cut off by
 * onPause, or a refresh asked for while paused, is done on resume. Uploads start and bind
 * UploadService, and onDestroy releases both the receiver and the binding.
 */
package com.pelnolix.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.activitys.scannerCrop.PDFMakeActivity;
import com.pelnolix.activitys.yinpan.LabelManagementActivity;
import com.pelnolix.activitys.yinpan.OfflineFileActivity;
import com.pelnolix.activitys.yinpan.TrashActivity;
import com.pelnolix.adapters.YinPanFileAdapter;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.helpers.UriPathUtils;
import com.pelnolix.listeners.FileListener;
import com.pelnolix.services.UploadService;
import com.pelnolix.views.LoadMoreRecyclerView;
import com.pelnolix.wxapi.WXEntryActivity;
import com.pelnolix.yinpan.YinPanViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 印盘 tab (tag "tab2" of Navigation2Activity): the user's cloud files and storage use, loaded
 * through YinPanViewModel; uploads go through UploadService (shared files arrive by addImage /
 * addImages). The menu leads to the labels, trash, offline files and scan-to-PDF screens. The list
 * reloads after the "com.pelnolix.activitys.refresh" broadcast.
 */
public class CloudFragment extends BaseFragment implements YinPanViewModel.Callback, FileListener,
        UploadService.UploadListener, YinPanRemindFragment.OnUploadPictureListener {

    private LoadMoreRecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private TextView storageView;
    private YinPanFileAdapter adapter;
    private YinPanViewModel viewModel;
    /**
     * Read once in onCreate; isGuest compares its userId, so every later check depends on it.
     */
    private UserId user;

    /**
     * True from the start of a load until onData or onPage answers. It stops onLoadMore from
     * sending a second page request, and onPause folds it into refreshNeeded.
     */
    private boolean loading = false;
    /**
     * Set when the list changed elsewhere or a result was dropped while paused; onResume reloads.
     */
    private boolean refreshNeeded = true;
    /**
     * True only when bindService succeeded; it prevents a second bind in upload and guards the
     * unbind in onDestroy.
     */
    private boolean bound = false;
    /**
     * Set in onServiceConnected; onServiceDisconnected leaves it as it is.
     */
    private UploadService uploadService;

    /**
     * Points the service's upload callbacks at this fragment once the binding is ready.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            uploadService = ((UploadService.LocalBinder) service).getService();
            uploadService.setListener(CloudFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Refreshes at once only while resumed; otherwise it just sets refreshNeeded and lets onResume
     * do the load.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isResumed()) {
                refresh();
            } else {
                refreshNeeded = true;
            }
        }
    };

    /**
     * Compares the stored user id with the login_userid string resource; a match makes loading,
     * paging and uploading skip their work.
     */
    private boolean isGuest() {
        return user.userId.equals(getString(R.string.login_userid));
    }

    /**
     * Clears refreshNeeded first, so a broadcast or pause during this load can set it again. For a
     * guest it only stops the adapter footer and the pull spinner. Otherwise it marks loading and
     * asks for the first page plus storage in the adapter's current sort order, and onData carries
     * the answer.
     */
    private void refresh() {
        refreshNeeded = false;
        if (isGuest()) {
            adapter.setLoading(false);
            refreshLayout.setRefreshing(false);
        } else {
            loading = true;
            adapter.setLoading(true);
            viewModel.loadWithStorage(adapter.getSortOrder());
        }
    }

    /**
     * Starts UploadService with one "path" or a "paths" json list, and binds it to hear of the
     * uploaded files.
     */
    private void upload(String extra, String value) {
        // A guest gets a prompt and the log-in screen instead of an upload.
        if (isGuest()) {
            Toast.makeText(getActivity(), R.string.login_prompt, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getActivity(), WXEntryActivity.class));
        } else if (value == null) {
            Toast.makeText(getActivity(), R.string.yinpan_error_upload, Toast.LENGTH_SHORT).show();
        } else {
            // Start, bind and unbind all use the application context, because unbindService has to
            // use the same context that bound.
            Context app = getActivity().getApplicationContext();
            // startService runs every time, so each upload reaches the service even when the
            // binding already exists.
            app.startService(new Intent(app, UploadService.class).putExtra(extra, value));
            if (!bound) {
                // If bindService fails, bound stays false and the next upload tries to bind again.
                bound = app.bindService(new Intent(app, UploadService.class), connection, Context.BIND_AUTO_CREATE);
            } else if (uploadService != null) {
                // Another screen's tab may have taken the listener since this one connected
                uploadService.setListener(this);
            }
        }
    }

    /**
     * Converts the uri with UriPathUtils; if that gives null, upload shows the error toast.
     */
    public void addImage(Uri uri) {
        upload("path", UriPathUtils.getFilePath(getActivity(), uri));
    }

    /**
     * Skips uris that give no path. For example, three uris of which one fails upload two paths as
     * one JSON array; if all of them fail, null is passed and the error toast shows.
     */
    public void addImages(List<Uri> uris) {
        List<String> paths = new ArrayList<>();
        for (Uri uri : uris) {
            String path = UriPathUtils.getFilePath(getActivity(), uri);
            if (path != null) {
                paths.add(path);
            }
        }
        upload("paths", paths.isEmpty() ? null : BaseRequest.gson.toJson(paths));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = UserPreferences.getObject(getActivity(), UserId.class);
        // Registered on the activity here and unregistered in onDestroy, so broadcasts arrive
        // while paused as well.
        getActivity().registerReceiver(refreshReceiver, new IntentFilter("com.pelnolix.activitys.refresh"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // When rootView is already set it is returned as it is, so the adapter, view model and
        // listeners are built only on the first call.
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_cloud, container, false);

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(R.string.tab_yinpan);
        storageView = (TextView) rootView.findViewById(R.id.tv_storage);

        adapter = new YinPanFileAdapter(getActivity());
        adapter.setListener(this);
        recyclerView = (LoadMoreRecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The next page starts after the files already shown
                if (!loading && adapter.isLoading() && !isGuest()) {
                    loading = true;
                    viewModel.loadPage(adapter.getDataCount(), adapter.getSortOrder());
                }
            }
        });

        // Pulling to refresh reloads from the first page along with the storage line.
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.sky_blue);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Created here, before the first onResume, which calls resume and startPolling on it.
        viewModel = new YinPanViewModel(getActivity());
        viewModel.setCallback(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumed before any load is made, so the answer to the refresh below reaches the
        // callbacks.
        viewModel.resume();
        if (!isGuest()) {
            // Keeps the preview state of files still being processed up to date
            viewModel.startPolling();
        }
        // Holds on the first resume, since refreshNeeded starts true, and after any broadcast,
        // upload or cut-off load that happened while paused.
        if (refreshNeeded) {
            refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Results are dropped while paused, so a load still running is made again on resume
        refreshNeeded = refreshNeeded || loading;
        // Paused after the flag is updated, so a load still running is recorded first.
        viewModel.pause();
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(refreshReceiver);
        // Unbinds through the same application context; clearing bound keeps the unbind from
        // running twice.
        if (bound) {
            getActivity().getApplicationContext().unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }

    @Override
    public boolean isBackEnabled() {
        // Back first clears a selection
        if (adapter != null && adapter.getSelectedFiles().size() > 0) {
            adapter.clearSelection();
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_cloud, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_upload:
                // Shows the upload reminder; its onUploadPictureClick comes back to this fragment
                // to pick an image.
                YinPanRemindFragment remind = new YinPanRemindFragment();
                remind.setListener(this);
                remind.show(getFragmentManager());
                return true;
            case R.id.menu_scan:
                startActivity(new Intent(getActivity(), PDFMakeActivity.class));
                return true;
            case R.id.menu_sort_name:
                // Each toggle changes the adapter's sort order, and refresh reloads from the first
                // page because loads pass getSortOrder to the view model.
                adapter.toggleNameSort();
                refresh();
                return true;
            case R.id.menu_sort_time:
                adapter.toggleTimeSort();
                refresh();
                return true;
            case R.id.menu_delete:
                // Sends the selected files for deletion; onRefresh removes them from the list when
                // the answer arrives.
                viewModel.removeFiles(adapter.getSelectedFiles());
                return true;
            case R.id.menu_label:
                startActivity(new Intent(getActivity(), LabelManagementActivity.class));
                return true;
            case R.id.menu_trash:
                startActivity(new Intent(getActivity(), TrashActivity.class));
                return true;
            case R.id.menu_offline:
                startActivity(new Intent(getActivity(), OfflineFileActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUploadPictureClick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Request code 100 is the one onActivityResult checks.
        startActivityForResult(intent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored; data.getData() is the uri of the
        // picked image.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            addImage(data.getData());
        }
    }

    @Override
    public void onUploaded(File file) {
        // Inserted at its sorted place at once, and the refresh below then reloads both the list
        // and the storage line. While paused only the flag is set, so onResume does the load.
        adapter.insertSorted(file);
        // The storage line follows the upload
        if (isResumed()) {
            refresh();
        } else {
            refreshNeeded = true;
        }
    }

    /**
     * The row's print action: files are printed from a shop's page, reached from the home tab.
     */
    @Override
    public void onFileSelected(File file) {
        // Sends TRANSITION_ACTION to the host through listener when one is set; the file itself is
        // not passed on.
        if (listener != null) {
            listener.onEvent("TRANSITION_ACTION", 0);
        }
    }

    /**
     * The row's delete action.
     */
    @Override
    public void onFileRemoved(File file) {
        // Wraps the single file in a list so it takes the same removal path as the menu delete.
        viewModel.removeFiles(Collections.singletonList(file));
    }

    @Override
    public void onData(YinPanViewModel.PageData data, Throwable error) {
        // Ends the load whatever the outcome, so paging and pulling to refresh work again after an
        // error.
        loading = false;
        refreshLayout.setRefreshing(false);
        if (error != null) {
            ErrorHandler.handle(getActivity(), error);
            // After an error, setLoading(false) stops the adapter from waiting for more pages.
            adapter.setLoading(false);
        } else {
            // Replaces the rows rather than appending, because onData answers a first-page reload;
            // an empty result also turns loading off.
            adapter.replaceFiles(data.files);
            adapter.setLoading(!data.files.isEmpty());
            // Formats both byte counts with Android's Formatter into the yinpan_storage string,
            // the used size first and the maximum second.
            storageView.setText(getString(R.string.yinpan_storage,
                    Formatter.formatFileSize(getActivity(), data.storage.usedInByte),
                    Formatter.formatFileSize(getActivity(), data.storage.maxStorageInByte)));
        }
    }

    @Override
    public void onPage(List<File> files, Throwable error) {
        // Clears loading without touching the pull spinner, because page loads never start it.
        loading = false;
        if (error != null) {
            ErrorHandler.handle(getActivity(), error);
            adapter.setLoading(false);
        } else if (files.isEmpty()) {
            // An empty page turns loading off, as an error does; a page with files is appended
            // after the rows already shown.
            adapter.setLoading(false);
        } else {
            adapter.appendFiles(files);
        }
    }

    @Override
    public void onList(List<File> files, Throwable error) {
        // Polling answers only refresh the previews; errors are ignored here and loading is left
        // alone.
        if (files != null) {
            adapter.updatePreviews(files);
        }
    }

    @Override
    public void onRefresh(List<File> files, Throwable error) {
        // On error the files stay in the list and the error is shown; on success they are removed
        // from it.
        if (error != null) {
            ErrorHandler.handle(getActivity(), error);
        } else {
            adapter.removeFiles(files);
        }
    }
}
