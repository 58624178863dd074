/*
 * Declares Retrofit endpoints to search bulletins, list a user's bulletins, fetch one, create one
 * and list replies, each returning an RxJava Observable; list calls are paged by pageNumber.
 */
package com.pelnolix.commonutils.internetrequest.api;

import com.pelnolix.commonutils.models.Bulletin;
import com.pelnolix.commonutils.models.ReplyBulletin;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface BulletinApi {
    /**
     * The int pageNumber is sent as its decimal text, so it is signed as a string like any other
     * query value.
     */
    @GET("bulletins")
    Observable<List<Bulletin>> searchBulletins(@Query("token") String token, @Query("query") String query, @Query("pageNumber") int pageNumber);

    @GET("users/{userId}/bulletins")
    Observable<List<Bulletin>> getUserBulletins(@Path("userId") String userId, @Query("token") String token, @Query("pageNumber") int pageNumber);

    @GET("bulletins/{bulletinId}")
    Observable<Bulletin> getBulletin(@Path("bulletinId") String bulletinId, @Query("token") String token);

    /**
     * Title, content and pictures all travel as query parameters rather than a body, so they are
     * URL-encoded and signed.
     */
    @POST("users/{userId}/bulletins")
    Observable<String> createBulletin(@Path("userId") String userId, @Query("token") String token, @Query("title") String title, @Query("content") String content, @Query("pictures") String pictures);

    /**
     * Other users' replies and the user's own replies use two different paths under the same user.
     */
    @GET("users/{userId}/bulletin-others-replies")
    Observable<List<ReplyBulletin>> getOthersReplies(@Path("userId") String userId, @Query("token") String token, @Query("pageNumber") int pageNumber);

    @GET("users/{userId}/bulletin-replies")
    Observable<List<ReplyBulletin>> getMyReplies(@Path("userId") String userId, @Query("token") String token, @Query("pageNumber") int pageNumber);
}
