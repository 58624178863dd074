package com.pelnolix.commonutils.internetrequest.api;

import com.pelnolix.commonutils.models.Copy;

import io.a.k_2;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * None of these calls send a token. They are still signed with version, app and timestamp.
 */
public interface CopyApi {
    @GET("copies/{copyId}")
    k_2<Copy> getCopy(@Path("copyId") String copyId);

    @GET("copies")
    k_2<List<Copy>> searchCopies(@Query("query") String query, @Query("pageNumber") int pageNumber);

    @GET("retailers/{retailerId}/copies")
    k_2<List<Copy>> getRetailerCopies(@Path("retailerId") String retailerId, @Query("pageNumber") int pageNumber);
}
