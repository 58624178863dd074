/*
 * Declares Retrofit endpoints to fetch one copy, search copies and list a retailer's copies, paged
 * by pageNumber; none of them sends a token.
 */
package com.pelnolix.commonutils.internetrequest.api;

import com.pelnolix.commonutils.models.Copy;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CopyApi {
    @GET("copies/{copyId}")
    Observable<Copy> getCopy(@Path("copyId") String copyId);

    @GET("copies")
    Observable<List<Copy>> searchCopies(@Query("query") String query, @Query("pageNumber") int pageNumber);

    @GET("retailers/{retailerId}/copies")
    Observable<List<Copy>> getRetailerCopies(@Path("retailerId") String retailerId, @Query("pageNumber") int pageNumber);
}
