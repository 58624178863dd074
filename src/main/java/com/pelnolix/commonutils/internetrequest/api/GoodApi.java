/*
 * Declares Retrofit endpoints to fetch, search, create and update goods and to list a user's or
 * seller's goods, each returning an RxJava Observable. Several calls change a good through query
 * parameters on the same PUT path.
 */
package com.pelnolix.commonutils.internetrequest.api;

import com.pelnolix.commonutils.models.Good;
import com.pelnolix.commonutils.models.GoodByMe;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface GoodApi {
    @GET("goods/{goodId}")
    Observable<Good> getGood(@Path("goodId") int goodId, @Query("token") String token);

    /**
     * The new price is an int count of cents, e.g. 1250 for 12.50, sent as decimal text.
     */
    @PUT("users/{userId}/goods/{goodId}/price")
    Observable<String> updateGoodPrice(@Path("userId") String userId, @Path("goodId") int goodId, @Query("token") String token, @Query("newPriceInCent") int newPriceInCent);

    /**
     * Same method, path and query names as OrderApi.updateOrder.
     */
    @PUT("users/{userId}/orders/{orderId}")
    Observable<String> updateOrderStatus(@Path("userId") String userId, @Path("orderId") String orderId, @Query("token") String token, @Query("operation") String operation, @Query("orderType") int orderType);

    /**
     * updateGoodFields and updateGood share this PUT path and differ only in sending fields or
     * operation.
     */
    @PUT("users/{userId}/goods/{goodId}")
    Observable<String> updateGoodFields(@Path("userId") String userId, @Path("goodId") int goodId, @Query("token") String token, @Query("fields") String fields);

    @GET("users/{userId}/goods")
    Observable<List<GoodByMe>> getMyGoods(@Path("userId") String userId, @Query("token") String token, @Query("pageNumber") int pageNumber, @Query("status") String status);

    @PUT("users/{userId}/goods/{goodId}")
    Observable<String> updateGood(@Path("userId") String userId, @Path("goodId") int goodId, @Query("token") String token, @Query("operation") String operation);

    @GET("sellers/{sellerId}/goods")
    Observable<List<Good>> getSellerGoods(@Path("sellerId") String sellerId, @Query("token") String token, @Query("pageNumber") int pageNumber);

    /**
     * A null query or goodStatus argument is left out of the URL by Retrofit, and so out of the
     * signature too.
     */
    @GET("goods")
    Observable<List<Good>> searchGoods(@Query("token") String token, @Query("query") String query, @Query("pageNumber") int pageNumber, @Query("goodStatus") String goodStatus);

    @POST("users/{userId}/goods")
    Observable<String> createGood(@Path("userId") String userId, @Query("token") String token, @Query("fields") String fields);
}
