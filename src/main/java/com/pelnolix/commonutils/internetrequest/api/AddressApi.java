/*
 * Declares Retrofit endpoints for a user's addresses, each emitting the parsed response through an
 * RxJava Observable. When created from BaseRequest.retrofit, every call gains the /v2 prefix, a
 * signature and the version and app parameters in the interceptor.
 */
package com.pelnolix.commonutils.internetrequest.api;

import com.pelnolix.commonutils.models.Address;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AddressApi {
    @GET("users/{userid}/addresses/default")
    Observable<Address> getDefaultAddress(@Path("userid") String userId, @Query("token") String token);

    @GET("users/{userid}/addresses")
    Observable<List<Address>> getAddresses(@Path("userid") String userId, @Query("token") String token, @Query("delivererId") String delivererId);

    @PUT("users/{userid}/addresses/{addressid}")
    Observable<Address> updateAddress(@Path("userid") String userId, @Path("addressid") String addressId, @Query("token") String token, @Query("modifiedFields") String modifiedFields);

    @POST("users/{userid}/addresses")
    Observable<Address> createAddress(@Path("userid") String userid, @Query("token") String token, @Query("fields") String fields);

    /**
     * A String result is handled by the scalars converter, so the raw response body is emitted
     * unparsed.
     */
    @DELETE("users/{userid}/addresses/{addressid}")
    Observable<String> deleteAddress(@Path("userid") String userid, @Path("addressid") String addressid, @Query("token") String token);
}
