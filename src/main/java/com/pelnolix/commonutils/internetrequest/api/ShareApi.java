/*
 * Issues a single Retrofit call that reads a user's share info, with the session token as a query
 * parameter, and emits one Share through an Observable.
 */
package com.pelnolix.commonutils.internetrequest.api;

import com.pelnolix.commonutils.models.Share;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The web page and bonus that the user's invitation share carries.
 */
public interface ShareApi {
    @GET("users/{userId}/share")
    Observable<Share> getShareInfo(@Path("userId") String userId, @Query("token") String token);
}
