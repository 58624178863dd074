/*
 * Retrofit interface for stored files. It checks content by hash, finds the stored object behind a
 * file id, gets upload credentials and records an upload. Each call returns an RxJava Observable,
 * so nothing is sent until it is subscribed.
 */
package com.pelnolix.commonutils.internetrequest.api;

import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.OSSCredential;
import com.pelnolix.commonutils.models.OSSFile;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Object storage; fileTypeId is 0 cloud file, 1 portrait, 6 images, 7 verification photo.
 */
public interface DownloadApi {
    /**
     * md5 is the content hash; isExisted says whether the content is already stored.
     */
    @GET("oss-files/{md5}")
    Observable<OSSFile> checkFile(@Path("md5") String md5, @Query("fileTypeId") int fileTypeId);

    /**
     * Finds the stored object for an existing file id; no user or token is sent.
     */
    @GET("files/{fileId}/oss-file")
    Observable<OSSFile> getOssFile(@Path("fileId") String fileId);

    /**
     * getCredential and getOssCredential are the same call.
     */
    @GET("users/{userId}/oss-credential")
    Observable<OSSCredential> getCredential(@Path("userId") String userId, @Query("fileTypeId") int fileTypeId, @Query("token") String token);

    @GET("users/{userId}/oss-credential")
    Observable<OSSCredential> getOssCredential(@Path("userId") String userId, @Query("fileTypeId") int fileTypeId, @Query("token") String token);

    /**
     * Records the stored content under the user; the answer is the new File as JSON text.
     * uploadPortrait is the same call, read as a File.
     */
    @POST("users/{userId}/uploads")
    Observable<String> recordUpload(@Path("userId") String userId, @Query("token") String token, @Query("md5") String md5, @Query("fileTypeId") int fileTypeId, @Query("name") String name, @Query("extension") String extension);

    @POST("users/{userId}/uploads")
    Observable<File> uploadPortrait(@Path("userId") String userId, @Query("token") String token, @Query("md5") String md5, @Query("fileTypeId") int fileTypeId, @Query("name") String name, @Query("extension") String extension);
}
