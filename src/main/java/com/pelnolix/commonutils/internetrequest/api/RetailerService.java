/*
 * Retrofit interface for the shop endpoints; each method returns an Observable that sends its
 * request when subscribed. Listing shops and reading prices need no token. Creating orders, asking
 * for payment and updating orders take the user id in the path and the token as a query value.
 */
package com.pelnolix.commonutils.internetrequest.api;

import com.pelnolix.commonutils.models.AliPayRequest;
import com.pelnolix.commonutils.models.Order;
import com.pelnolix.commonutils.models.PrintingSpecification;
import com.pelnolix.commonutils.models.Retailer;
import com.pelnolix.commonutils.models.RetailerPriceNew;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Print shops, their prices and the print orders placed with them. Prices are in cents.
 */
public interface RetailerService {
    /**
     * Lists shops around the coordinates, one page for each pageNumber.
     */
    @GET("retailers")
    Observable<List<Retailer>> getNearbyRetailers(@Query("latitude") float latitude, @Query("longitude") float longitude, @Query("pageNumber") int pageNumber);

    @GET("retailers/{retailerId}")
    Observable<Retailer> getRetailer(@Path("retailerId") String retailerId);

    /**
     * isBusiness asks for the enterprise price list.
     */
    @GET("retailers/{retailerId}/price")
    Observable<RetailerPriceNew> getRetailerPrice(@Path("retailerId") String retailerId, @Query("isBusiness") boolean isBusiness, @Query("userId") String userId);

    /**
     * Same path without isBusiness, so that parameter is left out of the query.
     */
    @GET("retailers/{retailerId}/price")
    Observable<RetailerPriceNew> getRetailerPrice(@Path("retailerId") String retailerId, @Query("userId") String userId);

    /**
     * Takes no parameters and needs no login.
     */
    @GET("printing-specifications")
    Observable<List<PrintingSpecification>> getPrintingSpecifications();

    /**
     * retailerField, copyItems and printingItems are JSON texts, each signed whole.
     */
    @POST("users/{userId}/orders")
    Observable<Order> createOrder(@Path("userId") String userId, @Query("token") String token, @Query("retailerField") String retailerField, @Query("copyItems") String copyItems, @Query("printingItems") String printingItems);

    /**
     * The print-order form of OrderApi.getAlipayRequest: no orderType is sent. getAliPayRequest is
     * the same call.
     */
    @GET("alipay/{userId}/orders/{orderId}")
    Observable<AliPayRequest> getOrderAlipayRequest(@Path("userId") String userId, @Path("orderId") String orderId, @Query("token") String token, @Query("actualPriceInCent") int actualPriceInCent);

    @GET("alipay/{userId}/orders/{orderId}")
    Observable<AliPayRequest> getAliPayRequest(@Path("userId") String userId, @Path("orderId") String orderId, @Query("token") String token, @Query("actualPriceInCent") int actualPriceInCent);

    /**
     * operation is "cancel" or "confirm"; the print-order form of OrderApi.updateOrder.
     */
    @PUT("users/{userId}/orders/{orderId}")
    Observable<String> updateOrder(@Path("userId") String userId, @Path("orderId") String orderId, @Query("token") String token, @Query("operation") String operation);
}
