/*
 * Declares the Retrofit endpoints for rewards: searching and reading them, publishing one, listing
 * a user's own rewards and replies, and posting, reading and accepting replies. Each method
 * returns an RxJava Observable that Retrofit fills from the HTTP response, and no request goes out
 * until it is subscribed. Every authenticated call sends the session token as a query parameter,
 * and the path ids are filled in by their @Path name. The two getRewards overloads differ by their
 * first parameter: a String userId lists that user's rewards, while the other searches all of
 * them.
 */
package com.pelnolix.commonutils.internetrequest.api;

import com.pelnolix.commonutils.models.Reward;
import com.pelnolix.commonutils.models.RewardMe;
import com.pelnolix.commonutils.models.RewardReply;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Rewards (paid small tasks) and the replies that take them on.
 */
public interface RewardApi {
    /**
     * Top-level search; status "all" lists every state.
     */
    @GET("rewards")
    Observable<List<Reward>> getRewards(@Query("token") String token, @Query("query") String query, @Query("status") String status, @Query("pageNumber") int pageNumber);

    /**
     * Fetches one reward by its numeric id; unlike the user-scoped calls, the path carries no user
     * id.
     */
    @GET("rewards/{rewardId}")
    Observable<Reward> getReward(@Path("rewardId") int rewardId, @Query("token") String token);

    /**
     * Publishes a reward; the answer is the new Reward.
     */
    @POST("users/{userId}/rewards")
    Observable<Reward> createReward(@Path("userId") String userId, @Query("token") String token, @Query("title") String title, @Query("content") String content, @Query("priceInCent") int priceInCent);

    /**
     * The rewards that belong to this user, with their repliers.
     */
    @GET("users/{userId}/rewards")
    Observable<List<Reward>> getRewards(@Path("userId") String userId, @Query("token") String token, @Query("pageNumber") int pageNumber);

    /**
     * One entry per reply of this user, each with the reward it answers.
     */
    @GET("users/{userId}/reward-replies")
    Observable<List<RewardMe>> getRewardMes(@Path("userId") String userId, @Query("token") String token, @Query("pageNumber") int pageNumber);

    /**
     * Posts the answer as the given user; the response is typed as a String, not as a model.
     */
    @POST("users/{userId}/rewards/{rewardId}/replies")
    Observable<String> postReply(@Path("userId") String userId, @Path("rewardId") int rewardId, @Query("token") String token, @Query("content") String content);

    @GET("users/{userId}/rewards/{rewardId}/replies")
    Observable<List<RewardReply>> getReplies(@Path("userId") String userId, @Path("rewardId") int rewardId, @Query("token") String token);

    /**
     * Accepts the reply, done by the reward's creator.
     */
    @PUT("users/{userId}/rewards/{rewardId}/replies/{rewardReplyId}")
    Observable<String> passReply(@Path("userId") String userId, @Path("rewardId") int rewardId, @Path("rewardReplyId") int rewardReplyId, @Query("token") String token);
}
