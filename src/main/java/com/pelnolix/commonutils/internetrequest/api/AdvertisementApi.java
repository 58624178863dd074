/*
 * Declares Retrofit endpoints for a user's home and banner advertisements, actions on
 * advertisement orders and attendance sign-in, each returning an RxJava Observable.
 */
package com.pelnolix.commonutils.internetrequest.api;

import com.pelnolix.commonutils.models.AdvertisementInfo;
import com.pelnolix.commonutils.models.SignInInfo;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AdvertisementApi {
    @GET("users/{userid}/home-advertisement")
    Observable<AdvertisementInfo> getHomeAdvertisement(@Path("userid") String userId, @Query("token") String token);

    /**
     * A POST with no body fields: Retrofit sends an empty body, which requestBodyToMap turns into
     * null, so only the query parameters are signed and the body is left unchanged.
     */
    @POST("users/{userid}/advertisement-orders/{advertisementOrderId}/actions")
    Observable<String> performAdvertisementAction(@Path("userid") String userId,
                                           @Path("advertisementOrderId") String advertisementOrderId,
                                           @Query("token") String token,
                                           @Query("action") String action);

    /**
     * Posts to the user's attendances collection with just the token, also with an empty body.
     */
    @POST("users/{userid}/attendances")
    Observable<SignInInfo> signIn(@Path("userid") String userId, @Query("token") String token);

    @GET("users/{userid}/banner-advertisements")
    Observable<List<AdvertisementInfo>> getBannerAdvertisements(@Path("userid") String userId, @Query("token") String token);
}
