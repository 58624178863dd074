/*
 * Declares Retrofit endpoints to list a user's labels and the files under one label, each
 * returning an RxJava Observable; the file list parses into the same File model as FileApi.
 */
package com.pelnolix.commonutils.internetrequest.api;

import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.Label;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface LabelApi {
    @GET("users/{userid}/labels")
    Observable<List<Label>> getLabels(@Path("userid") String userId, @Query("token") String token);

    @GET("users/{userid}/labels/{labelid}/files")
    Observable<List<File>> getLabelFiles(@Path("userid") String userId, @Path("labelid") String labelid, @Query("token") String token);
}
