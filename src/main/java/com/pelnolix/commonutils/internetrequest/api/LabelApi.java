package com.pelnolix.commonutils.internetrequest.api;

import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.Label;

import io.a.k_2;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Label files come back as the same File model that FileApi uses.
 */
public interface LabelApi {
    @GET("users/{userid}/labels")
    k_2<List<Label>> getLabels(@Path("userid") String userId, @Query("token") String token);

    /**
     * labelid is a String path segment, and token is signed as usual.
     */
    @GET("users/{userid}/labels/{labelid}/files")
    k_2<List<File>> getLabelFiles(@Path("userid") String userId, @Path("labelid") String labelid, @Query("token") String token);
}
