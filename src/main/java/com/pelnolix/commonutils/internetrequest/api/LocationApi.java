/*
 * A single GET with the user id in the path and the token, latitude and longitude as float query
 * values; the answer is read as a Location.
 */
package com.pelnolix.commonutils.internetrequest.api;

import com.pelnolix.commonutils.models.Location;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Turns the user's coordinates into an address text and a university.
 */
public interface LocationApi {
    @GET("users/{userId}/location")
    Observable<Location> getLocationDescription(@Path("userId") String userId, @Query("token") String token, @Query("latitude") float latitude, @Query("longitude") float longitude);
}
