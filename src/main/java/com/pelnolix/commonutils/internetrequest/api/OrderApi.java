/*
 * Declares Retrofit endpoints to list a user's orders by status, create a good order, fetch a
 * payment request and update an order, each returning an RxJava Observable.
 */
package com.pelnolix.commonutils.internetrequest.api;

import com.pelnolix.commonutils.models.AliPayRequest;
import com.pelnolix.commonutils.models.TotalOrder;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface OrderApi {
    @GET("users/{userId}/orders")
    Observable<List<TotalOrder>> getOrders(@Path("userId") String userId, @Query("token") String token, @Query("pageNumber") int pageNumber, @Query("status") String status);

    @POST("users/{userId}/good-orders")
    Observable<TotalOrder> createGoodOrder(@Path("userId") String userId, @Query("token") String token, @Query("fields") String fields);

    /**
     * Unlike the other order calls, this path starts with alipay rather than users; the price is
     * an int in cents.
     */
    @GET("alipay/{userId}/orders/{orderId}")
    Observable<AliPayRequest> getAlipayRequest(@Path("userId") String userId, @Path("orderId") String orderId, @Query("token") String token, @Query("actualPriceInCent") int actualPriceInCent, @Query("orderType") int orderType);

    /**
     * operation and orderType select the change; the call matches GoodApi.updateOrderStatus.
     */
    @PUT("users/{userId}/orders/{orderId}")
    Observable<String> updateOrder(@Path("userId") String userId, @Path("orderId") String orderId, @Query("token") String token, @Query("operation") String operation, @Query("orderType") int orderType);
}
