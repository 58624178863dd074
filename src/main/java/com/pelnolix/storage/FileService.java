/*
 * Wraps a FileApi client to read a user's storage, list files by page or all at once, and delete
 * files, returning RxJava Observables whose subscription runs on the io scheduler. One lazily
 * created instance holds the FileApi built in the constructor; every method forwards the user id
 * and jwt unchanged.
 */
package com.pelnolix.storage;

import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.FileApi;
import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.StorageInfo;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public class FileService {
    private static FileService instance = null;
    private FileApi fileApi = null;

    private FileService() {
        fileApi = BaseRequest.retrofit.create(FileApi.class);
    }

    /**
     * Checks null once without the lock and again inside it, so construction happens only for a
     * caller that still sees null while holding the lock.
     */
    public static FileService getInstance() {
        if(instance == null)
        {
            synchronized (FileService.class) {
                if(instance == null) {
                    instance = new FileService();
                }
            }
        }

        return instance;
    }

    public Observable<StorageInfo> getStorageInfo(String userId, String jwt) {
        // subscribeOn only moves the request onto the io scheduler; callers wanting results on
        // another thread must add observeOn themselves.
        return fileApi.getStorageInfo(userId, jwt).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    public Observable<List<File>> getFiles(String userId, String jwt, int perPage, int offset, String sort) {
        return fileApi.getFiles(userId, jwt, 0, perPage, offset, "", sort, false).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    public Observable<String> deleteFiles(String userId, String jwt, List<File> files) {
        // Ids are gathered in list order and sent as one JSON array string, e.g. files with ids 3
        // and 7 give "[3,7]", and an empty list gives "[]".
        List<Integer> ids = new ArrayList<>();
        for (File it : files) {
            ids.add(it.getInspaceUserFileId());
        }
        return fileApi.deleteFiles(userId, jwt, BaseRequest.gson.toJson(ids)).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    public Observable<List<File>> getAllFiles(String userId, String jwt) {
        // Puts Integer.MAX_VALUE and 0 where getFiles puts perPage and offset, and names
        // inspaceUserFileId,pageNumber as the fields where getFiles passes an empty string.
        return fileApi.getFiles(userId, jwt, 0, Integer.MAX_VALUE, 0, "inspaceUserFileId,pageNumber", "", false).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }
}
