/*
 * Lists the user's files page by page in a swipe-to-refresh, load-more list, and passes a chosen
 * file to the host's selection listener when its page count is positive. loadFiles is the only
 * fetch path, and page, loading and fileSubscriber coordinate it with refresh and load-more. Only
 * one request runs at a time, and a page of -1 stops further loading. A guest user gets no
 * request, and paging is closed at once. While the fragment is resumed, a two-second poll fetches
 * every file's id and page number and syncs the counts into the adapter. onPause disposes that
 * poll.
 */
package com.pelnolix.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.adapters.YinPanAdapter;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.FileApi;
import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.ErrorHandler;
import com.pelnolix.views.LoadMoreRecyclerView;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class PrintSelectFragment extends FileSelectBaseFragment implements YinPanAdapter.FileActionListener {

    protected LoadMoreRecyclerView recyclerView;

    private SwipeRefreshLayout refreshLayout;
    private YinPanAdapter adapter;
    private FileApi fileApi = null;
    /**
     * Subscription of the polling stream started in onResume.
     */
    private Disposable disposable = null;

    /**
     * Offset for the next request. 0 makes the response replace the list, and -1 means no more
     * data.
     */
    private int page = 0;
    /**
     * True while a page request is in flight; it blocks overlapping loads from refresh and
     * load-more.
     */
    private boolean loading = false;
    /**
     * Held so that a refresh can dispose the request still in flight.
     */
    private io.reactivex.observers.DisposableObserver<List<File>> fileSubscriber;

    /**
     * Read in onCreateView before the first load, and used by both the page requests and the poll.
     */
    private UserId user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_print_select, container, false);
        recyclerView = (LoadMoreRecyclerView) view.findViewById(R.id.recyclerView);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.sky_blue);

        adapter = new YinPanAdapter(getContext());
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 0;
                // Resets to 0 so currentPage is 0 and the response replaces the list; a page still
                // in flight is dropped.
                adapter.setLoading(true);
                if (loading) {
                    fileSubscriber.dispose();
                    loading = false;
                }
                loadFiles();
            }
        });

        // Must be set before loadFiles below, which reads user.userId.
        user = UserPreferences.getObject(getContext(), UserId.class);

        recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The offset is one less than the adapter's data count, so a count of 11 sends
                // offset 10. A count of 0 gives -1, and loadFiles then returns without a request.
                page = adapter.getDataCount() - 1;
                loadFiles();
            }
        });

        // Created once per fragment instance and reused when the view is recreated.
        if (fileApi == null) {
            fileApi = BaseRequest.retrofit.create(FileApi.class);
        }
        // Reset so that a recreated view loads from offset 0 and replaces the adapter contents.
        page = 0;
        loadFiles();

        return view;
    }

    private void loadFiles() {
        if (page == -1 || loading) return;

        loading = true;
        // Captured so the response decides between replace and append from the offset it asked
        // for, even if page changes before the response arrives.
        final int currentPage = page;

        if (!user.userId.equals("guest")) {
            // Requests up to 10 files starting at the current offset.
            fileApi.getFilesByOffset(user.userId, user.token, page, 10, false)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(fileSubscriber = new io.reactivex.observers.DisposableObserver<List<File>>() {
                        @Override
                        public void onNext(List<File> files) {
                            // An empty page ends paging and turns the adapter's loading state off.
                            // Non-empty pages leave page unchanged until the next load-more
                            // computes it.
                            if (files.size() == 0) {
                                page = -1;
                                adapter.setLoading(false);
                            } else {
                                if (currentPage == 0) {
                                    adapter.setFiles(files);
                                } else {
                                    adapter.appendFiles(files);
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            ErrorHandler.handle(getContext(), e);

                            // Cleared on error as well as on completion, so later refreshes and
                            // load-more calls are not ignored.
                            loading = false;
                            refreshLayout.setRefreshing(false);
                        }

                        @Override
                        public void onComplete() {
                            loading = false;
                            refreshLayout.setRefreshing(false);
                        }
                    });
        } else {

            // For the guest id, the spinner and loading state are cleared and paging is closed
            // without any request. The list keeps whatever it held before.
            adapter.setLoading(false);
            loading = false;
            refreshLayout.setRefreshing(false);
            page = -1;

            // 无更多数据
            return;
        }
    }

    @Override
    public void onFileAction(View view, File file) {
        // When no listener is attached, the tap is dropped and no toast appears.
        if (listener != null) {
            // A negative page count shows one toast and 0 shows another. Only a count above 0,
            // such as 12, reaches the listener.
            if (file.getPageNumber() < 0) {
                Toast.makeText(getContext(), R.string.error_file_zero_page, Toast.LENGTH_SHORT).show();
            } else if (file.getPageNumber() > 0) {
                listener.onFileSelected(view, file);
            } else {
                Toast.makeText(getContext(), R.string.error_file_ready, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Delegates to the adapter, which exists only after onCreateView has run.
     */
    public void addFile(File file) {
        adapter.addFile(file);
    }

    @Override
    public void onResume() {
        super.onResume();

        // refresh the page numbers of the listed files every 2 seconds
        disposable = Observable.interval(2, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<Long, ObservableSource<List<File>>>() {
                    @Override
                    public ObservableSource<List<File>> apply(Long aLong) throws Exception {
                        // Offset 0 with Integer.MAX_VALUE as the count, asking for two fields, so
                        // each tick covers every file. Errors become an empty stream, so one
                        // failed poll does not end the interval.
                        return fileApi.getFiles(user.userId, user.token, 0, Integer.MAX_VALUE, 0, "inspaceUserFileId,pageNumber", "", false)
                                .subscribeOn(Schedulers.io())
                                .onErrorResumeNext(Observable.empty());
                    }
                })
                .toFlowable(BackpressureStrategy.LATEST)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new io.reactivex.subscribers.ResourceSubscriber<List<File>>() {
                    @Override
                    public void onNext(List<File> files) {
                        adapter.syncPageNumbers(files);
                    }

                    @Override
                    public void onError(Throwable t) {}

                    @Override
                    public void onComplete() {}
                });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null when the fragment pauses before its first resume.
        if (disposable != null) {
            disposable.dispose();
        }
    }

}
