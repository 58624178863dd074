/*
 * Loads a user's files and storage info through FileService and reports results to a single
 * Callback on the main thread. Each public load method builds an Rx chain ending in its own
 * subscriber class, which passes success to one Callback method with a null error, or failure to
 * the same method with null data. Results are delivered only while the model is active and a
 * callback is set. pause clears active and disposes the stored subscriptions; resume sets active
 * again without restarting polling. The user is read once from preferences in the constructor, and
 * every request uses its id and token.
 */
package com.pelnolix.yinpan;

import android.content.Context;

import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.StorageInfo;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.storage.FileService;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class YinPanViewModel {
    /**
     * Holds the first page of files together with the storage info, built by loadWithStorage.
     */
    public static class PageData {
        public List<File> files;
        public StorageInfo storage;
    }

    /**
     * Each method receives either data with a null error or null data with the error.
     */
    public interface Callback {
        void onData(PageData data, Throwable error);
        void onPage(List<File> files, Throwable error);
        void onList(List<File> files, Throwable error);
        void onRefresh(List<File> files, Throwable error);
    }

    private String tag = "YinPanViewModel";

    private Context context;
    private UserId user;

    private FileService repository = null;
    private io.reactivex.subjects.BehaviorSubject<List<File>> fileListSubject = null;
    private Disposable listDisposable = null;
    private Disposable pollDisposable = null;
    private Callback callback = null;

    /**
     * While false, results still arrive but isReady drops them.
     */
    private boolean active = true;

    public YinPanViewModel(Context context) {
        repository = FileService.getInstance();
        this.context = context;
        user = UserPreferences.getObject(context, UserId.class);
    }

    private boolean isNotDisposed(Disposable disposable) {
        return (disposable != null && !disposable.isDisposed());
    }

    /**
     * All four subscriber classes check this before each callback, so results that arrive after
     * pause or before setCallback are discarded.
     */
    private boolean isReady() {
        return (active && (callback != null));
    }

    public void startPolling() {
        // Fetches the file list every 2 seconds; a failed request is skipped
        pollDisposable = Observable.interval(2, TimeUnit.SECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(new Function<Long, ObservableSource<List<File>>>() {
                    @Override
                    public ObservableSource<List<File>> apply(Long tick) throws Exception {
                        // Each tick swallows its own request error, so a failed request does not
                        // end the stream; LATEST below keeps only the newest list when the main
                        // thread falls behind.
                        return repository
                                .getAllFiles(user.userId, user.token)
                                .onErrorResumeNext(Observable.empty());
                    }
                })
                .toFlowable(BackpressureStrategy.LATEST)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ListObserver());
    }

    private class ListObserver extends io.reactivex.subscribers.DisposableSubscriber {
        public void deliverFiles(List<File> files) {
            if (isReady()) {
                callback.onList(files, null);
            }
        }

        @Override
        public void onComplete() {

        }

        @Override
        public void onError(Throwable e) {
            if (isReady()) {
                callback.onList(null, e);
            }
        }

        @Override
        public void onNext(Object value) {
            deliverFiles((List<File>) value);
        }
    }

    public void loadPage(int page, String folderId) {
        // Asks for one page of 10 files in the folder; no subscription is stored, so pause does
        // not cancel it, though isReady drops its result.
        repository
                .getFiles(user.userId, user.token, 10, page, folderId)
                .toFlowable(BackpressureStrategy.LATEST)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new PageObserver());
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    private class PageObserver extends io.reactivex.subscribers.DisposableSubscriber {

        public void deliverPage(List<File> files) {
            if (isReady()) {
                callback.onPage(files, null);
            }
        }

        @Override
        public void onComplete() {

        }

        @Override
        public void onError(Throwable e) {
            if (isReady()) {
                callback.onPage((List<File>) null, e);
            }
        }

        @Override
        public void onNext(Object value) {
            deliverPage((List<File>) value);
        }
    }

    private class DataObserver extends io.reactivex.subscribers.DisposableSubscriber {

        public void deliverData(PageData value) {
            if (isReady()) {
                callback.onData(value, null);
            }
        }

        @Override
        public void onComplete() {

        }

        @Override
        public void onError(Throwable e) {
            if (isReady()) {
                callback.onData((PageData) null, e);
            }
        }

        @Override
        public void onNext(Object value) {
            deliverData((PageData) value);
        }
    }

    public void loadWithStorage(String folderId) {
        // zip emits one PageData only once both requests have emitted, always for page 0 with 10
        // files; if either request fails, onData gets the error.
        Observable.zip(repository.getFiles(user.userId, user.token, 10, 0, folderId),
                repository.getStorageInfo(user.userId, user.token),
                new BiFunction<List<File>, StorageInfo, PageData>() {
                    @Override
                    public PageData apply(List<File> files, StorageInfo storage) throws Exception {
                        PageData pd = new PageData();
                        pd.files = files;
                        pd.storage = storage;
                        return pd;
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .toFlowable(BackpressureStrategy.LATEST)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DataObserver());
    }

    private class RefreshObserver extends io.reactivex.subscribers.DisposableSubscriber {

        public void deliverRefresh(List<File> files) {
            if (isReady()) {
                callback.onRefresh(files, null);
            }
        }

        @Override
        public void onComplete() {

        }

        @Override
        public void onError(Throwable e) {
            if (isReady()) {
                callback.onRefresh(null, e);
            }
        }

        @Override
        public void onNext(Object value) {
            deliverRefresh((List<File>) value);
        }
    }

    public void removeFiles(List<File> files) {
        // The server's reply string is dropped and the same list passed in is reported to
        // onRefresh, so the caller learns which files were removed.
        repository
                .deleteFiles(user.userId, user.token, files)
                .map(new Function<String, List<File>>() {
                    @Override
                    public List<File> apply(String s) throws Exception {
                        return files;
                    }
                })
                .toFlowable(BackpressureStrategy.LATEST)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new RefreshObserver());
    }

    public void resume() {
        active = true;
    }

    /**
     * Only stored subscriptions are disposed; one-off loads keep running, and their results are
     * dropped because active is now false.
     */
    public void pause() {
        active = false;
        if (isNotDisposed(listDisposable)) {
            listDisposable.dispose();
        }
        if (isNotDisposed(pollDisposable)) {
            pollDisposable.dispose();
        }
    }
}
