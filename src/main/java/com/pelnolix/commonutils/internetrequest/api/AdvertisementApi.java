package com.pelnolix.commonutils.internetrequest.api;

import com.pelnolix.commonutils.models.AdvertisementInfo;
import com.pelnolix.commonutils.models.SignInInfo;

import io.a.k_2;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Every call carries userid as a path segment and token as a signed query parameter.
 */
public interface AdvertisementApi {
    @GET("users/{userid}/home-advertisement")
    k_2<AdvertisementInfo> getHomeAdvertisement(@Path("userid") String userId, @Query("token") String token);

    /**
     * This POST has no form fields, so action is signed from the query alone.
     */
    @POST("users/{userid}/advertisement-orders/{advertisementOrderId}/actions")
    k_2<String> performAdvertisementAction(@Path("userid") String userId,
                                           @Path("advertisementOrderId") String advertisementOrderId,
                                           @Query("token") String token,
                                           @Query("action") String action);

    /**
     * POST with no form fields; only token, version and app are signed.
     */
    @POST("users/{userid}/attendances")
    k_2<SignInInfo> signIn(@Path("userid") String userId, @Query("token") String token);

    @GET("users/{userid}/banner-advertisements")
    k_2<List<AdvertisementInfo>> getBannerAdvertisements(@Path("userid") String userId, @Query("token") String token);
}
