/*
 * Declares Retrofit endpoints to count, list and post comments on a commentable object identified
 * by an int id, each returning an RxJava Observable.
 */
package com.pelnolix.commonutils.internetrequest.api;

import com.pelnolix.commonutils.models.Comment;
import com.pelnolix.commonutils.models.CommentCount;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CommentApi {
    @GET("commentable-objects/{commentableId}/comment-count")
    Observable<CommentCount> getCommentCount(@Path("commentableId") int commentableId, @Query("token") String token);

    @GET("commentable-objects/{commentableId}/comments")
    Observable<List<Comment>> getComments(@Path("commentableId") int commentableId, @Query("token") String token, @Query("pageNumber") int pageNumber);

    /**
     * The author's userId travels as a query parameter here rather than in the path, unlike the
     * user-scoped interfaces.
     */
    @POST("commentable-objects/{commentableId}/comments")
    Observable<Comment> postComment(@Path("commentableId") int commentableId, @Query("token") String token, @Query("userId") String userId, @Query("content") String content);
}
