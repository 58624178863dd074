/*
 * Declares Retrofit endpoints for a user's balance and paged journal entries, filtered by an int
 * journalType, each returning an RxJava Observable.
 */
package com.pelnolix.commonutils.internetrequest.api;

import com.pelnolix.commonutils.models.UserBalance;
import com.pelnolix.commonutils.models.UserJournal;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UserApi {
    @GET("users/{userid}/balance")
    Observable<UserBalance> getUserBalance(@Path("userid") String userid, @Query("token") String token);

    /**
     * journalType and pageNumber are sent as decimal text and signed.
     */
    @GET("users/{userid}/journals")
    Observable<List<UserJournal>> getUserJournals(@Path("userid") String userid, @Query("token") String token, @Query("journalType") int journalType, @Query("pageNumber") int pageNumber);
}
