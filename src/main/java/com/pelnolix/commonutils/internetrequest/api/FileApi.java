/*
 * Declares Retrofit endpoints for a user's files, storage usage and trash, each returning an
 * RxJava Observable. File ids are int in some calls and String in others; in the path both become
 * the same text.
 */
package com.pelnolix.commonutils.internetrequest.api;

import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.StorageInfo;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface FileApi {
    @GET("users/{userid}/files/{inspaceid}")
    Observable<File> getFile(@Path("userid") String userId, @Path("inspaceid") int inspaceId, @Query("token") String token);

    /**
     * A PUT on the same path as getFile; the new name is sent as a query parameter and signed.
     */
    @PUT("users/{userid}/files/{inspaceid}")
    Observable<String> renameFile(@Path("userid") String userId, @Path("inspaceid") int inspaceId, @Query("token") String token, @Query("newName") String newName);

    @GET("users/{userid}/storage")
    Observable<StorageInfo> getStorageInfo(@Path("userid") String userId, @Query("token") String token);

    /**
     * Shares its path with getFilesByOffset, which sends only offset and perPage; here pageNumber,
     * fields and sort are sent as well. isDeleted is sent as the text true or false.
     */
    @GET("users/{userId}/files")
    Observable<List<File>> getFiles(@Path("userId") String userId,
                             @Query("token") String token,
                             @Query("pageNumber") int pageNumber,
                             @Query("perPage") int perPage,
                             @Query("offset") int offset,
                             @Query("fields") String fields,
                             @Query("sort") String sort,
                             @Query("isDeleted") boolean isDeleted);

    @GET("users/{userId}/files")
    Observable<List<File>> getFilesByOffset(@Path("userId") String userId,
                                     @Query("token") String token,
                                     @Query("offset") int offset,
                                     @Query("perPage") int perPage,
                                     @Query("isDeleted") boolean isDeleted);

    /**
     * All ids go in one query value; its separator format is set by callers.
     */
    @DELETE("users/{userId}/files")
    Observable<String> deleteFiles(@Path("userId") String userId,
                            @Query("token") String token,
                            @Query("inspaceUserFileIdList") String inspaceUserFileIdList);

    /**
     * Posts to the same path that getFile and renameFile use, with an empty body.
     */
    @POST("users/{userid}/files/{inspaceid}")
    Observable<String> restoreFile(@Path("userid") String userId,
                            @Path("inspaceid") String inspaceId,
                            @Query("token") String token);

    @DELETE("users/{userid}/trash/{inspaceid}")
    Observable<String> deleteFromTrash(@Path("userid") String userId,
                                @Path("inspaceid") String inspaceId,
                                @Query("token") String token);
}
